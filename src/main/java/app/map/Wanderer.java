/*
 * Moves a vehicle one tile at a time, choosing each step from whether the neighbouring tiles hold
 * 40 or 36 to 39, and deactivates it once it leaves the area around the car. Positions are fixed
 * point with a tile 1 << 20 wide. tileX and tileY hold the current tile, stepX and stepY the unit
 * step to the next tile, and ticks the progress along that step out of 256. computeBounds must run
 * first: it sets the static spawn window shared by every instance, which spawn samples for a start
 * tile and in which updateVisible also keeps the vehicle alive. updateVisible adds speed to ticks
 * on each call, calls step on each whole tile and turns heading one notch at a time towards
 * targetHeading; mode 3 instead decays velocity and spin.
 */
package app.map;

public final class Wanderer extends Vehicle {
  public int mode;
  public boolean active = false;
  /**
   * Shared by all instances; step, spawn and computeBounds read tiles from it.
   */
  public static Screen map;
  public short tileX;
  public short tileY;
  public byte stepX;
  public byte stepY;
  /**
   * Progress through the current step, 0..255; reaching 256 completes it.
   */
  public int ticks;
  /**
   * Added to ticks on each call, so 19 takes about 14 calls per tile and 23 about 12.
   */
  public int speed;
  public byte targetHeading;
  /**
   * 16.16 heading used in mode 3, where bits 16..19 give heading.
   */
  public int angle;
  public int spinRate;
  /**
   * Spawn window in tiles, set by computeBounds; inBounds tells whether it has any area.
   */
  private static int minX;
  private static int minY;
  private static int maxX;
  private static int maxY;
  private static boolean inBounds;

  public Wanderer() {
    this.spriteSheet = 11;
    this.gatesPassed = -1;
  }

  public final void updateVisible(Car car, int viewWidth, int viewHeight) {
    // Shifting by 20 turns the fixed-point position into tile coordinates.
    int carTileX = car.posX >> 20;
    int carTileY = car.posY >> 20;
    // The vehicle stays alive while inside the spawn window or within half the view, rounded up,
    // of the car's tile; e.g. viewWidth 9 allows 5 tiles either side.
    if (this.tileX >= minX && this.tileX <= maxX && this.tileY >= minY && this.tileY <= maxY || this.tileX >= carTileX - (viewWidth + 1) / 2 && this.tileX <= carTileX + (viewWidth + 1) / 2 && this.tileY >= carTileY - (viewHeight + 1) / 2 && this.tileY <= carTileY + (viewHeight + 1) / 2) {
      if (this.mode == 3) {
        // Mode 3 shrinks velocity and spin to four fifths on each call and derives the tile from
        // the position, where the byte cast wraps tile values above 127.
        this.velX = this.velX * 4 / 5;
        this.velY = this.velY * 4 / 5;
        this.spinRate = this.spinRate * 4 / 5;
        this.angle += this.spinRate;
        this.heading = this.angle >> 16 & 15;
        this.tileX = (short)(byte)(this.posX >> 20);
        this.tileY = (short)(byte)(this.posY >> 20);
      } else {
        this.ticks += this.speed;
        // Subtracting 256 instead of zeroing carries the remainder into the next step.
        if (this.ticks >= 256) {
          this.step();
          this.ticks -= 256;
        }

        // turn the displayed heading one notch towards the travel direction
        if (this.heading != this.targetHeading) {
          // A gap over 8 means the short way crosses the 15-to-0 wrap, so 16 is added to the
          // smaller value first; e.g. heading 1 and target 15 make heading 17, which steps down to
          // 16 & 15 = 0.
          if (Math.abs(this.heading - this.targetHeading) > 8) {
            if (this.heading < 8) {
              this.heading += 16;
            } else {
              this.targetHeading += 16;
            }
          }

          if (this.heading > this.targetHeading) {
            this.heading = this.heading - 1 & 15;
          } else {
            this.heading = this.heading + 1 & 15;
          }

          this.targetHeading &= 15;
        }

        // tile centre plus the progress made along the current step
        this.posX = (this.stepX * this.ticks << 12) + (this.tileX * 2 + 1 << 19);
        // E.g. tileX 3, stepX 1 and ticks 128 give (128 << 12) + (7 << 19), halfway from the
        // centre of tile 3 to that of tile 4.
        this.posY = (this.stepY * this.ticks << 12) + (this.tileY * 2 + 1 << 19);
      }
    } else {
      // Only spawn sets active again.
      this.active = false;
    }
  }

  /**
   * Enters the next tile, then picks the next step from the tiles around it. Taking the rotated
   * step (leftX, leftY) lowers targetHeading by 4.
   */
  public final void step() {
    this.tileX += this.stepX;
    this.tileY += this.stepY;
    // (leftX, leftY) is the step turned a quarter; e.g. step (1, 0) gives (0, 1), matching a
    // change from heading 0 to heading 12 in setDirection.
    byte leftX = (byte)(-this.stepY);
    byte leftY = this.stepX;
    // Headings that are multiples of 4 move along an axis; the others move diagonally.
    if (this.targetHeading % 4 == 0) {
      byte tileLeft = map.tileAt(this.tileX + leftX, this.tileY + leftY);
      byte tileAhead = map.tileAt(this.tileX + this.stepX, this.tileY + this.stepY);
      // The checks run in order: turn onto a left tile of 40, cut diagonally left over a left tile
      // in 36..39, cut diagonally right over a tile ahead in 36..39, turn right if the tile ahead
      // is not 40, and otherwise keep straight on.
      if (tileLeft == 40) {
        this.stepX = leftX;
        this.stepY = leftY;
        this.targetHeading = (byte)(this.targetHeading - 4);
      } else if (tileLeft >= 36 && tileLeft < 40) {
        // The step plus left is diagonal, e.g. (1, 0) + (0, 1) = (1, 1).
        this.stepX = (byte)(this.stepX + leftX);
        this.stepY = (byte)(this.stepY + leftY);
        this.speed = 23;
        this.targetHeading = (byte)(this.targetHeading - 2);
      } else if (tileAhead >= 36 && tileAhead < 40) {
        this.stepX = (byte)(this.stepX - leftX);
        this.stepY = (byte)(this.stepY - leftY);
        this.speed = 23;
        this.targetHeading = (byte)(this.targetHeading + 2);
      } else if (tileAhead != 40) {
        this.stepX = (byte)(-leftX);
        this.stepY = (byte)(-leftY);
        this.targetHeading = (byte)(this.targetHeading + 4);
      }
    } else {
      // For a diagonal step, the halved sum of step and left gives its axis part; e.g. step (1,
      // -1) has left (1, 1) and half (1, 0).
      byte halfX = (byte)(leftX + this.stepX >> 1);
      byte halfY = (byte)(leftY + this.stepY >> 1);
      byte tile = map.tileAt(this.tileX + halfX, this.tileY + halfY);
      if (tile == 40) {
        // Integer division truncates towards zero, so step (1, -1) with half (1, 0) becomes (1, 0)
        // here, or (0, -1) in the next branch; a tile in 36..39 keeps the diagonal.
        this.stepX = (byte)((this.stepX + halfX) / 2);
        this.stepY = (byte)((this.stepY + halfY) / 2);
        this.speed = 19;
        this.targetHeading = (byte)(this.targetHeading - 2);
      } else if (tile < 36 || tile >= 40) {
        this.stepX = (byte)(this.stepX - halfX);
        this.stepY = (byte)(this.stepY - halfY);
        this.speed = 19;
        this.targetHeading = (byte)(this.targetHeading + 2);
      }
    }

    // Keeps targetHeading in 0..15 after the changes of 2 and 4.
    this.targetHeading &= 15;
  }

  public final void spawn() {
    // computeBounds must have run; its inBounds check also keeps the modulo divisors below above
    // zero.
    if (inBounds) {
      // Tries up to three random tiles in the window and uses only a tile of 40.
      for (int attempt = 0; attempt < 3; ++attempt) {
        short x = (short)(bto.sh.MathUtil.random() % (maxX - minX) + minX);
        short y = (short)(bto.sh.MathUtil.random() % (maxY - minY) + minY);
        if (map.tileAt(x, y) == 40) {
          this.tileX = x;
          this.tileY = y;
          this.mode = 1;
          byte up = map.tileAt(x, y - 1);
          byte down = map.tileAt(x, y + 1);
          byte left = map.tileAt(x - 1, y);
          byte right = map.tileAt(x + 1, y);
          // Each neighbour in 36..39 adds 5 and each other non-40 neighbour adds 1, so a score
          // over 4 means at least one neighbour in 36..39.
          int score = 0;
          if (up >= 36 && up < 40) {
            score += 5;
          } else if (up != 40) {
            ++score;
          }

          if (down >= 36 && down < 40) {
            score += 5;
          } else if (down != 40) {
            ++score;
          }

          if (left >= 36 && left < 40) {
            score += 5;
          } else if (left != 40) {
            ++score;
          }

          if (right >= 36 && right < 40) {
            score += 5;
          } else if (right != 40) {
            ++score;
          }

          // With all four neighbours at 40, spawn gives up without placing the vehicle or trying
          // again.
          if (score == 0) {
            return;
          }

          // Picks a start direction from the pattern of neighbours in 36..39.
          if (score > 4) {
            if (up == 36) {
              this.setDirection(6);
            } else if (up == 38) {
              if (left == 38) {
                this.setDirection(10);
              } else if (left == 40) {
                this.setDirection(8);
              } else {
                this.setDirection(12);
              }
            } else if (left == 38) {
              this.setDirection(10);
            } else if (left == 37) {
              if (down == 37) {
                this.setDirection(14);
              } else if (down == 40) {
                this.setDirection(12);
              } else {
                this.setDirection(0);
              }
            } else if (down == 37) {
              this.setDirection(14);
            } else if (down == 39) {
              if (right == 39) {
                this.setDirection(2);
              } else if (right == 40) {
                this.setDirection(0);
              } else {
                this.setDirection(4);
              }
            } else if (right == 39) {
              this.setDirection(2);
            } else if (right == 36) {
              if (up == 36) {
                this.setDirection(6);
              } else if (up == 40) {
                this.setDirection(4);
              } else {
                this.setDirection(8);
              }
            }
          } else if (map.tileAt(x + 1, y) != 40) {
            if (map.tileAt(x, y - 1) != 40) {
              this.setDirection(8);
            } else {
              this.setDirection(4);
            }
          } else if (map.tileAt(x, y - 1) != 40) {
            if (map.tileAt(x - 1, y) != 40) {
              this.setDirection(12);
            } else {
              this.setDirection(8);
            }
          } else if (map.tileAt(x - 1, y) != 40) {
            if (map.tileAt(x, y + 1) != 40) {
              this.setDirection(0);
            } else {
              this.setDirection(12);
            }
          } else if (map.tileAt(x, y + 1) != 40) {
            if (map.tileAt(x + 1, y) != 40) {
              this.setDirection(4);
            } else {
              this.setDirection(0);
            }
          }

          // Places the vehicle at the tile centre, offset by ticks along the new step.
          this.posX = (this.stepX * this.ticks << 12) + (this.tileX * 2 + 1 << 19);
          this.posY = (this.stepY * this.ticks << 12) + (this.tileY * 2 + 1 << 19);
          this.speed = 19;
          this.active = true;
          return;
        }
      }

    }
  }

  public static final void computeBounds(Car car, int viewWidth, int viewHeight) {
    int carTileX = car.posX >> 20;
    int carTileY = car.posY >> 20;
    // Builds a view-sized window in tiles around the car; e.g. viewWidth 9 spans carTileX - 4 to
    // carTileX + 4.
    minX = carTileX - (viewWidth - 1) / 2;
    minY = carTileY - (viewHeight - 1) / 2;
    maxX = carTileX + (viewWidth - 1) / 2;
    maxY = carTileY + (viewHeight - 1) / 2;
    // shift the spawn area one view ahead in the car's direction
    if (car.heading >= 2 && car.heading <= 14) {
      // Headings 3..5 shift the window by -Y, 7..9 by -X, 11..13 by +Y, and 0, 1 and 15 by +X;
      // headings 2, 6, 10 and 14 turn spawning off.
      if (car.heading > 2 && car.heading < 6) {
        minY -= viewHeight;
        maxY -= viewHeight;
      } else if (car.heading > 6 && car.heading < 10) {
        minX -= viewWidth;
        maxX -= viewWidth;
      } else {
        if (car.heading <= 10 || car.heading >= 14) {
          inBounds = false;
          return;
        }

        minY += viewHeight;
        maxY += viewHeight;
      }
    } else {
      minX += viewWidth;
      maxX += viewWidth;
    }

    // Raises minX to 3, or else lowers maxX to map.width - 3; the Y bounds follow the same rule
    // below.
    if (minX < 3) {
      minX = 3;
    } else if (maxX > map.width - 3) {
      maxX = map.width - 3;
    }

    if (minY < 3) {
      minY = 3;
    } else if (maxY > map.height - 3) {
      maxY = map.height - 3;
    }

    // A window with no width or height turns spawning off; otherwise spawn's modulo would divide
    // by zero.
    inBounds = maxX - minX > 0 && maxY - minY > 0;
  }

  private final void setDirection(int direction) {
    this.heading = direction;
    this.targetHeading = (byte)direction;
    // stepX is 1 for headings 0..2 and 14..15, -1 for 6..10, else 0; stepY is -1 for 2..6 and 1
    // for 10..14, so headings 2, 6, 10 and 14 give diagonal steps, such as (1, -1) for heading 2.
    if (this.heading > 2 && this.heading < 14) {
      if (this.heading >= 6 && this.heading <= 10) {
        this.stepX = -1;
      } else {
        this.stepX = 0;
      }
    } else {
      this.stepX = 1;
    }

    if (this.heading >= 2 && this.heading <= 6) {
      this.stepY = -1;
    } else if (this.heading >= 10 && this.heading <= 14) {
      this.stepY = 1;
    } else {
      this.stepY = 0;
    }

  }
}
