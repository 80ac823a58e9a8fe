package bto.sh;

import java.util.Random;

public final class MathUtil {

  private static final Random generator = new Random();

  /**
   * Integer square root, rounded down; 0 for values of 0 or less.
   */
  public static final int sqrt(final int value) {
    if (value <= 0) {
      return 0;
    }
    int root = 0;
    int bit = 1 << 30;
    int rest = value;
    while (bit > rest) {
      bit >>= 2;
    }
    while (bit != 0) {
      if (rest >= root + bit) {
        rest -= root + bit;
        root = (root >> 1) + bit;
      } else {
        root >>= 1;
      }
      bit >>= 2;
    }
    return root;
  }

  /**
   * A random int from 0 to Integer.MAX_VALUE.
   */
  public static final int random() {
    return generator.nextInt() >>> 1;
  }
}
