package app.map;

/**
 * Picks a race from the main menu as a player does, and moves the hero for the tests.
 */
final class Races {

  static Race race() {
    return Midtown.activeGame;
  }

  /** From the main menu through stage, car, briefing, loading and ready screens to driving. */
  static Race start(final int mode, final int stage, final int car) {
    MenuScreensTest.openMenuItem(mode);
    Phone.waitFor(7);
    choose(stage);
    Phone.press("SELECT");
    Phone.waitFor(8);
    choose(car);
    Phone.press("SELECT");
    Phone.waitFor(17);
    Phone.press("SELECT");
    return go();
  }

  /** From loading (6) or ready (20) to driving. */
  static Race go() {
    Phone.waitFor(20);
    Phone.press("5");
    Phone.waitFor(5);
    // The four seconds of countdown pass at once.
    race().startTime -= 4000;
    waitState(1);
    return race();
  }

  static void choose(final int index) {
    while (CellIndex.selection != index) {
      Phone.press(CellIndex.selection < index ? "RIGHT" : "LEFT");
    }
  }

  static void waitState(final int state) {
    final long end = System.currentTimeMillis() + 5000;
    while (race().state != state && System.currentTimeMillis() < end) {
      Phone.sleep(20);
    }
    if (race().state != state) {
      throw new AssertionError("race state " + race().state + " instead of " + state);
    }
  }

  /** Puts the vehicle on pixel x, y without touching its memory of the gates. */
  static void put(final Vehicle vehicle, final int x, final int y) {
    vehicle.velX = 0;
    vehicle.velY = 0;
    vehicle.posX = x << 16;
    vehicle.posY = y << 16;
  }

  /** Puts the hero on the centre of node and waits for the camera and the race to see it. */
  static void visit(final int node) {
    put(race().hero, centreX(node), centreY(node));
    Phone.ticks(12);
  }

  /** Moves the vehicle across the gate of node, from one side to the other. */
  static void cross(final Vehicle vehicle, final int node) {
    final int normalX = Integer.signum(RouteTracker.startY[node] - RouteTracker.endY[node]);
    final int normalY = Integer.signum(RouteTracker.endX[node] - RouteTracker.startX[node]);
    put(vehicle, centreX(node) - 3 * normalX, centreY(node) - 3 * normalY);
    Phone.ticks(12);
    put(vehicle, centreX(node) + 3 * normalX, centreY(node) + 3 * normalY);
    Phone.ticks(3);
  }

  static int centreX(final int node) {
    return (RouteTracker.startX[node] + RouteTracker.endX[node]) / 2;
  }

  static int centreY(final int node) {
    return (RouteTracker.startY[node] + RouteTracker.endY[node]) / 2;
  }

  /** After the race: OK on the results, then through the briefing and stages to the main menu. */
  static void toMainMenuAfterTheRace() {
    final long end = System.currentTimeMillis() + 5000;
    while (CellIndex.screen == 5 && System.currentTimeMillis() < end) {
      Phone.press("SOFT2");
    }
    Phone.waitFor(17);
    Phone.press("SOFT2");
    if (CellIndex.screen == 18) {
      Phone.press("SOFT2");
    }
    Phone.waitFor(7);
    Phone.press("SOFT1");
    Phone.waitFor(4);
  }

  /** Pauses the race, so that a test reads the cars between two moves, not inside one. */
  static void pause() {
    Phone.press("SOFT1");
    waitState(4);
  }

  /** Back to the main menu through the pause menu's quit. */
  static void quit() {
    if (race().state != 4) {
      pause();
    }
    while (CellIndex.pauseSelection < 2) {
      Phone.press("DOWN");
    }
    Phone.press("SELECT");
    Phone.waitFor(4);
  }
}
