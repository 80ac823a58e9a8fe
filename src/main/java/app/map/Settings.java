package app.map;

/**
 * Opponent strength: the race sets difficulty to the stage, which picks a row of speedFactors.
 */
public final class Settings {
  public static int difficulty = 2;
  /** Per difficulty {speed, boost} in percent; row 2 leaves PathFollower's tables as they are. */
  public static int[][] speedFactors = {{80, 80}, {90, 90}, {100, 100}, {110, 115}};
}
