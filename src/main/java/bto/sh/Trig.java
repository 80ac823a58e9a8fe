package bto.sh;

/**
 * Sixteen directions of 22.5 degrees, values scaled by 256. Direction 4 points up on screen for
 * sprite headings (sin[4] = 256) and down for direction(), which counts clockwise in screen
 * coordinates.
 */
public final class Trig {

  public static final int[] cos = {
    256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98, 0, 98, 181, 237
  };
  public static final int[] sin = {
    0, 98, 181, 237, 256, 237, 181, 98, 0, -98, -181, -237, -256, -237, -181, -98
  };

  /**
   * The direction 0..15 nearest to (dx, dy) with y pointing down: (1, 0) gives 0, (0, 1) gives 4,
   * (-1, 0) gives 8 and (0, -1) gives 12. It is the one whose unit vector has the largest dot
   * product with (dx, dy); (0, 0) gives 0.
   */
  public static final byte direction(final int dx, final int dy) {
    int best = 0;
    long bestDot = Long.MIN_VALUE;
    for (int i = 0; i < 16; i++) {
      final long dot = (long) dx * cos[i] + (long) dy * sin[i];
      if (dot > bestDot) {
        bestDot = dot;
        best = i;
      }
    }
    return (byte) best;
  }
}
