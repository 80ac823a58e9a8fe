package app.map;

/**
 * The race model: the hero, the other cars, the track and the race's state. States: 0 countdown,
 * 1 driving, 2 won, 3 failed, 4 paused.
 */
public final class Race {
  public Car hero;
  /** The car whose HUD is drawn: the hero. */
  public Car scene;
  /** The hero and the opponents, in race order. */
  public Vehicle[] vehicles;
  public int state;
  public int mode;
  /** Ticks left before the results show. */
  public int countdown;
  /** The hero's race time in hundredths. */
  public int bonus;
  /** The clock in milliseconds: time left, or in mode 3 time taken. */
  public int timer;
  public int loadStage;
  public long startTime;
  public Screen track;
  private long pausedAt;

  /**
   * Modes 0 and 1 are driven alone.
   */
  public boolean isSingleMode() {
    return mode < 2;
  }

  /**
   * Stops the clock; from state 1 it opens the pause menu (state 4).
   */
  public void pause() {
    if (state == 1) {
      state = 4;
      pausedAt = System.currentTimeMillis();
    }
  }

  /**
   * Moves the start of the clock on by the time spent paused, so the clock does not jump.
   */
  public void resume() {
    if (state == 4) {
      final long now = System.currentTimeMillis();
      startTime += now - pausedAt;
      pausedAt = now;
    }
  }
}
