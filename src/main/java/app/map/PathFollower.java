/*
 * Steers a vehicle along a polyline of up to 40 waypoints kept in map units, while positions are
 * 16.16 fixed point (posX >> 16 gives the map coordinate). setPath loads the waypoints and their
 * segment lengths, and setSpeedLevel fixes the top speed and the per-call acceleration. advance is
 * then called repeatedly: it turns headingScaled towards the next waypoint, sets velX and velY,
 * and moves pathIndex on once the vehicle is within 12 units of a segment's end. recordPosition
 * re-anchors the path at the current position and slows the vehicle for a while, and isStuck
 * reports when advance has seen little movement for a long run of calls.
 */
package app.map;

import bto.sh.Trig;

public final class PathFollower extends Vehicle {
  /**
   * Indexed by speed level 0..3, as BOOST_TABLE is.
   */
  private static final int[] SPEED_TABLE = new int[]{18000, 21000, 23000, 26000};
  private static final int[] BOOST_TABLE = new int[]{400, 400, 500, 550};
  /**
   * Speed factor out of 256, indexed by the absolute turn 0..8 in sixteenths, so sharper turns
   * slow the vehicle and a turn of 7 or 8 stops it.
   */
  private static final int[] ATTENUATION_TABLE = new int[]{256, 220, 180, 120, 60, 20, 10, 0, 0};
  private int baseSpeed;
  private int boost;
  private int lastPosX;
  private int lastPosY;
  private int lastHeading;
  private int stuckCount;
  private int slowTimer;
  /**
   * Holds waypoints 0..pathLength; segLength[k] is the rounded length from waypoint k to waypoint
   * k+1.
   */
  private short[] pathX = new short[40];
  private short[] pathY = new short[40];
  private short[] segLength = new short[40];
  private int pathLength = 0;
  private int pathIndex;
  private int speed = 0;
  public int bonus;
  /**
   * Headings from the last two advance calls, used to damp flicker.
   */
  private int lastDir;
  private int prevDir;

  public final void setSpeedLevel(int level) {
    // Factors are taken relative to profile 2, so at that difficulty the tables apply unchanged;
    // e.g. level 1 then gives baseSpeed 21000 and boost 400.
    int profile = Settings.difficulty;
    this.baseSpeed = SPEED_TABLE[level];
    this.baseSpeed *= Settings.speedFactors[profile][0];
    this.baseSpeed /= Settings.speedFactors[2][0];
    this.boost = BOOST_TABLE[level];
    this.boost *= Settings.speedFactors[profile][1];
    this.boost /= Settings.speedFactors[2][1];
  }

  public final void place(int x, int y, int direction) {
    super.place(x, y, direction);
    // headingScaled counts directions the other way round from heading, in 16.16 fixed point;
    // advance inverts this with 16 - index. Direction 0 stays 0 because 16 would be out of range.
    this.headingScaled = (direction == 0 ? 0 : 16 - direction) << 16;
    this.lastDir = this.heading;
    this.prevDir = this.heading;
    this.speed = 0;
  }

  public final void setVelocity(int vx, int vy) {
    // Kept before halving; advance lets speed grow from it by at most boost. Speeds are a 256th
    // of velocities, as advance sets them.
    this.speed = bto.sh.MathUtil.sqrt((vx >> 8) * (vx >> 8) + (vy >> 8) * (vy >> 8));
    if (this.slowTimer > 0) {
      vx >>= 1;
      vy >>= 1;
    }

    this.velX = vx;
    this.velY = vy;
  }

  public final void setPath(short[] xs, short[] ys, boolean fromCurrent) {
    // If the path already starts at the current position, prepending that position would give a
    // zero-length first segment.
    if (fromCurrent && xs[0] == (short)(this.posX >> 16) && ys[0] == (short)(this.posY >> 16)) {
      fromCurrent = false;
    }

    int offset = fromCurrent ? 1 : 0;
    if (fromCurrent) {
      this.pathX[0] = (short)(this.posX >> 16);
      this.pathY[0] = (short)(this.posY >> 16);
    }

    int k;
    // Callers must keep xs.length + offset within the 40-entry arrays, and ys must be as long as
    // xs.
    for(k = 0; k < xs.length; ++k) {
      this.pathX[offset + k] = xs[k];
      this.pathY[offset + k] = ys[k];
    }

    for(k = 0; k < xs.length + offset - 1; ++k) {
      int dx = this.pathX[k + 1] - this.pathX[k];
      int dy = this.pathY[k + 1] - this.pathY[k];
      this.segLength[k] = (short)bto.sh.MathUtil.sqrt(dx * dx + dy * dy);
    }

    // pathLength counts segments, one fewer than the points.
    this.pathLength = xs.length - 1 + offset;
    this.pathIndex = 0;
    this.slowTimer = 0;
    this.stuckCount = 0;
  }

  public final boolean isStuck() {
    // True after more than 20 consecutive advance calls inside the 5-unit box with an unchanged
    // heading.
    return this.stuckCount > 20;
  }

  public final void recordPosition() {
    // Past the first waypoint, the previous waypoint is replaced by the current position and
    // pathIndex steps back to it, so the follower heads for the same target from where it is now.
    if (this.pathIndex > 0) {
      this.pathX[this.pathIndex - 1] = (short)(this.posX >> 16);
      this.pathY[this.pathIndex - 1] = (short)(this.posY >> 16);
      int dx = this.pathX[this.pathIndex - 1] - this.pathX[this.pathIndex];
      int dy = this.pathY[this.pathIndex - 1] - this.pathY[this.pathIndex];
      short length = (short)bto.sh.MathUtil.sqrt(dx * dx + dy * dy);
      this.segLength[this.pathIndex - 1] = length == 0 ? 1 : length;
      --this.pathIndex;
    } else if (this.pathX[0] != (short)(this.posX >> 16) && this.pathY[0] != (short)(this.posY >> 16) && this.pathLength < 39) {
      // insert the current position as a new first waypoint
      for(int k = this.pathLength + 1; k >= 1; --k) {
        this.pathX[k] = this.pathX[k - 1];
        this.pathY[k] = this.pathY[k - 1];
        this.segLength[k] = this.segLength[k - 1];
      }

      this.pathX[0] = (short)(this.posX >> 16);
      this.pathY[0] = (short)(this.posY >> 16);
      int dx = this.pathX[1] - this.pathX[0];
      int dy = this.pathY[1] - this.pathY[0];
      this.segLength[0] = (short)bto.sh.MathUtil.sqrt(dx * dx + dy * dy);
      ++this.pathLength;
    }

    // advance halves the velocity while this counts down; because it decrements before testing,
    // that lasts 9 calls.
    this.slowTimer = 10;
    this.stuckCount = 0;
  }

  public final void advance() {
    if (this.pathIndex < this.pathLength) {
      short fromX = this.pathX[this.pathIndex];
      short fromY = this.pathY[this.pathIndex];
      short toX = this.pathIndex < this.pathLength ? this.pathX[this.pathIndex + 1] : fromX;
      short toY = this.pathIndex < this.pathLength ? this.pathY[this.pathIndex + 1] : fromY;
      // Aims at the next waypoint from the current position, not from the segment start.
      byte targetDir = Trig.direction(toX - (this.posX >> 16), toY - (this.posY >> 16));
      int turn = targetDir - (this.headingScaled >> 16);
      // Wraps the difference into -8..8 so the vehicle turns the short way; e.g. a target of 1
      // against an index of 15 gives -14, wrapped to 2.
      if (turn < -8) {
        turn += 16;
      } else if (turn > 8) {
        turn -= 16;
      }

      if (turn < 0) {
        // 32000 is just under half of 65536, so a turn of one direction takes three calls.
        this.headingScaled -= 32000;
      } else if (turn > 0) {
        this.headingScaled += 32000;
      }

      // 1048576 is 16 << 16, keeping the index in 0..15.
      if (this.headingScaled >> 16 < 0) {
        this.headingScaled += 1048576;
      } else if (this.headingScaled >> 16 >= 16) {
        this.headingScaled -= 1048576;
      }

      this.heading = 16 - (this.headingScaled >> 16);
      if (this.heading == 16) {
        this.heading = 0;
      }

      // suppress flickering back and forth between two headings
      if (this.heading == this.prevDir && this.heading != this.lastDir) {
        // For computed headings 4, 5, 4 in turn, the third call has prevDir 4 and lastDir 5, so it
        // keeps 5.
        this.heading = this.lastDir;
      }

      this.prevDir = this.lastDir;
      this.lastDir = this.heading;
      int targetSpeed = ATTENUATION_TABLE[Math.abs(turn)];
      // E.g. baseSpeed 21000 and a turn of 2 give 21000 * 180 >> 8 = 14765.
      targetSpeed = this.baseSpeed * targetSpeed >> 8;
      int segDx = toX - fromX;
      int segDy = toY - fromY;
      int segLen = this.segLength[this.pathIndex];
      // projected distance along the current segment
      int progress = segLen == 0 ? 0 : (segDx * ((this.posX >> 16) - fromX) + segDy * ((this.posY >> 16) - fromY)) / segLen;
      // Within 12 units of the segment end the index moves on; this call leaves the velocity
      // unchanged and skips the stuck check.
      if (progress >= segLen - 12) {
        ++this.pathIndex;
      } else {
        // speed can rise by at most boost per call but can drop at once.
        targetSpeed = Math.min(targetSpeed, this.speed + this.boost);
        this.velX = Trig.cos[this.headingScaled >> 16] * targetSpeed;
        this.velY = Trig.sin[this.headingScaled >> 16] * targetSpeed;
        if (this.slowTimer > 0) {
          --this.slowTimer;
        }

        if (this.slowTimer > 0) {
          this.velX >>= 1;
          this.velY >>= 1;
        }

        // Stored before halving, as in setVelocity.
        this.speed = targetSpeed;
        // The reference position and heading stay fixed until the vehicle leaves the 5-unit box or
        // turns, so stuckCount counts consecutive calls inside it.
        if (Math.abs((this.posX >> 16) - (this.lastPosX >> 16)) < 5 && Math.abs((this.posY >> 16) - (this.lastPosY >> 16)) < 5 && this.heading == this.lastHeading) {
          ++this.stuckCount;
        } else {
          this.lastPosX = this.posX;
          this.lastPosY = this.posY;
          this.lastHeading = this.heading;
          this.stuckCount = 0;
        }

      }
    }
  }
}
