package app.map;

/**
 * What the race, the renderer and the route tracker share of every car. Positions are 16.16
 * fixed-point pixels and velocities 16.16 pixels per second.
 */
public class Vehicle {
  public int posX;
  public int posY;
  public int velX;
  public int velY;
  /** Sprite frame 0..15, counted anticlockwise from east. */
  public int heading;
  public int headingScaled;
  /** Checkpoints passed in this race. */
  public int progress;
  /** Gate tests passed, counted by RouteTracker. */
  public int gatesPassed;
  /** The ImageBank index of the sprite sheet. */
  public int spriteSheet;
  /** The lane of RouteTracker's flags: 0 for the hero, i + 1 for opponent i. */
  public int lane;
  /** The last node RouteTracker tested, and the side of it the car was on. */
  public int lastNode;
  public boolean lastSide;
  /** The car's length, 16.16: Car.update turns it about a point half of it behind or 3/4 ahead. */
  public int length;
  public boolean active;

  /**
   * Puts the car at pixel x, y facing direction, at rest, with no gate tested yet.
   */
  public void place(final int x, final int y, final int direction) {
    posX = x << 16;
    posY = y << 16;
    heading = direction;
    headingScaled = direction << 16;
    velX = 0;
    velY = 0;
    lastNode = -1;
  }
}
