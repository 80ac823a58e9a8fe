/*
 * Simulates one car's motion in fixed point, keeping a world velocity (velX, velY) and a heading.
 * Each update splits the world velocity into forward speed and lateralSpeed for the current
 * heading. It damps the sideways part, turns the heading around a pivot while steering, and moves
 * speed toward a target set by the input flags. It then rebuilds the world velocity, blending it
 * with the old one while steering. accelerate, brake and the steer methods only set flags, which
 * update reads once and then clears, so they must be called before each update.
 */
package app.map;

import bto.sh.Trig;

public final class Car extends Vehicle {
  public int maxSpeed;
  public int speed;
  public int lateralSpeed;

  private int accelLimit;
  private int brakeLimit;
  private int smoothing;
  private int friction;
  private boolean accelerating;
  private boolean braking;
  private int steerInput;
  private int targetSpeed;
  private int steerTicks;
  private boolean drifting = false;

  public Car() {
    heading = 0;
    velX = 0;
    velY = 0;
    // Units match speed: a car at rest reaches maxSpeed after about 8000000 / 393216 ≈ 21
    // accelerating updates.
    accelLimit = 393216;
    brakeLimit = 655360;
    maxSpeed = 8000000;
    smoothing = 75;
    friction = 200;
    accelerating = false;
    braking = false;
    steerInput = 0;
    targetSpeed = 0;
  }

  /**
   * Leaves speed and lateralSpeed alone, because update recomputes both from velX and velY first,
   * so zeroed velocity already means a stopped car.
   */
  public final void reset() {
    progress = 0;
    gatesPassed = 0;
    velX = 0;
    velY = 0;
    targetSpeed = 0;
    drifting = false;
    steerTicks = 0;
    accelerating = false;
    braking = false;
    steerInput = 0;
  }

  /**
   * Changes only the tuning; brakeLimit keeps its constructor value.
   */
  public final void configure(
      final int maxSpeed,
      final int accelLimit,
      final int friction,
      final int smoothing) {
    this.maxSpeed = maxSpeed;
    this.accelLimit = accelLimit;
    this.friction = friction;
    this.smoothing = smoothing;
  }

  public final void update(final Screen screen, final int dt) {
    toCarVelocity();

    int turn;
    // Keeps (128 + friction/2)/256 of the sideways speed per update; friction 200 keeps 228/256,
    // about 89%.
    lateralSpeed = (lateralSpeed >> 8) * (128 + (friction >> 1));
    if (steerInput != 0) {
      steerTicks++;
      final int absSpeed = Math.abs(speed);
      // The pivot offset depends on speed: behind the car when slow, none at middle speeds, and
      // 3/4 of length ahead when fast.
      if (absSpeed < 2000000) {
        turn = -length >> 17;
      } else if (absSpeed < 4000000) {
        turn = 0;
      } else {
        turn = ((length * 6) / 8) >> 16;
      }

      // Rotate around a pivot offset from the car's position.
      int headingBoost;
      // Shifts to the pivot, rotates there, then shifts back.
      final int pivotX = posX + ((turn * Trig.cos[headingScaled >> 16]) << 8);
      final int pivotY = posY - ((turn * Trig.sin[headingScaled >> 16]) << 8);
      // Up to half maxSpeed the car turns without drifting, but once it is drifting it must fall
      // to a quarter before leaving that state. Below a tenth the rate grows with speed; with
      // maxSpeed 8000000 and speed 400000, 400000*5/800000 = 2 gives 2<<16.
      if (absSpeed <= maxSpeed / 2
          && (!drifting || absSpeed <= maxSpeed / 4)) {
        if (absSpeed < maxSpeed / 10) {
          drifting = false;
          headingBoost = (Math.abs(speed) * 5) / (maxSpeed / 10) << 16;
        } else {
          drifting = false;
          headingBoost = 240298;
        }
      } else if (steerTicks <= 3) {
        headingBoost = 240298;
      } else if (steerTicks <= 5) {
        headingBoost = 540672;
      } else {
        drifting = true;
        headingBoost = 720896;
      }

      int headingTurn;
      // The first steered tick turns a fixed half step (1<<15); later ticks scale with dt, e.g. dt
      // 50 at 240298 gives 12014900>>10 = 11733.
      if (steerTicks == 1) {
        headingTurn = steerInput << 15;
      } else {
        headingTurn = (steerInput * ((dt * headingBoost) >> 10));
      }

      int newHeading = headingScaled + headingTurn;
      // Wraps into [0, 1048576), so heading stays 0..15.
      if (newHeading >= 1048576) {
        newHeading -= 1048576;
      } else if (newHeading < 0) {
        newHeading += 1048576;
      }

      headingScaled = newHeading;
      // Re-placing the car from the pivot at the new heading makes it swing around the pivot
      // rather than its own position.
      posX = pivotX - ((turn * Trig.cos[headingScaled >> 16]) << 8);
      posY = pivotY + ((turn * Trig.sin[headingScaled >> 16]) << 8);
    } else {
      steerTicks = 0;
      drifting = false;
      // Snaps to the middle of the current heading step so the next turn starts centred.
      headingScaled = (heading << 16) + 32768;
    }

    heading = headingScaled >> 16;
    // Accelerating while in reverse (target below -10000) brakes toward 0 at brakeLimit. Braking
    // while going forward stops at 0, and braking from a standstill reverses at half accelLimit.
    if (accelerating) {
      if (targetSpeed >= -10000) {
        targetSpeed = Math.max(speed + accelLimit, targetSpeed);
      } else {
        targetSpeed = Math.min(speed + brakeLimit, 0);
      }
    } else if (braking) {
      if (targetSpeed > 0) {
        targetSpeed = Math.max(speed - brakeLimit, 0);
      } else {
        targetSpeed = Math.min(speed - accelLimit / 2, targetSpeed);
      }
    }

    // Reverse is capped at half maxSpeed, and a target within 10000 of zero becomes exactly 0 so
    // the car can come to rest.
    if (targetSpeed > maxSpeed) {
      targetSpeed = maxSpeed;
    } else if (targetSpeed < (-maxSpeed >> 1)) {
      targetSpeed = -maxSpeed >> 1;
    } else if (Math.abs(targetSpeed) < 10000) {
      targetSpeed = 0;
    }

    // Speed rises by at most accelLimit and falls by at most brakeLimit per update.
    if (speed < targetSpeed) {
      speed = Math.min(speed + accelLimit, targetSpeed);
    } else {
      speed = Math.max(speed - brakeLimit, targetSpeed);
    }

    if (Math.abs(lateralSpeed) < 10000) {
      lateralSpeed = 0;
    }

    final int oldVelX = velX;
    final int oldVelY = velY;
    toWorldVelocity();

    // Weight out of 256 for the new velocity while steering; with smoothing 75 it is 165 when
    // slow, 135 at medium speed and 75 when fast, so fast cars keep more of their old direction.
    if (Math.abs(speed) < maxSpeed / 4) {
      turn = (256 + smoothing) >> 1;
    } else if (Math.abs(speed) < maxSpeed / 2) {
      turn = (256 + 2 * smoothing) / 3;
    } else {
      turn = smoothing;
    }
    if (steerInput != 0) {
      velX = ((255 - turn) * (oldVelX >> 8)) + (turn * (velX >> 8));
      velY = (255 - turn) * (oldVelY >> 8) + turn * (velY >> 8);
      steerInput = 0;
    }

    accelerating = false;
    braking = false;
    steerInput = 0;
  }

  public final void accelerate() {
    accelerating = true;
    braking = false;
  }

  public final void brake() {
    accelerating = false;
    braking = true;
  }

  public final void steerLeft() {
    steerInput = 1;
  }

  public final void steerRight() {
    steerInput = -1;
  }

  /**
   * Rotates (speed, lateralSpeed) by the heading; the >>8 on each operand keeps the product from
   * overflowing int.
   */
  private final void toWorldVelocity() {
    velX = (speed >> 8) * Trig.cos[headingScaled >> 16]
        + (lateralSpeed >> 8) * Trig.sin[headingScaled >> 16];
    velY = -(speed >> 8) * Trig.sin[headingScaled >> 16]
        + (lateralSpeed >> 8) * Trig.cos[headingScaled >> 16];
  }

  /**
   * Inverse of toWorldVelocity for the same heading.
   */
  private final void toCarVelocity() {
    speed = (velX >> 8) * Trig.cos[headingScaled >> 16]
        - (velY >> 8) * Trig.sin[headingScaled >> 16];
    lateralSpeed = (velX >> 8) * Trig.sin[headingScaled >> 16]
        + (velY >> 8) * Trig.cos[headingScaled >> 16];
  }

}
