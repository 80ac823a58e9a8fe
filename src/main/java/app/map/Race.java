package app.map;

import java.io.DataInputStream;

import bto.sh.Trig;
import midtown.mobiles.sony_t630.ImageBank;
import mobiles.sony_t630.SoundCanvas;

/**
 * The race model: the hero, the other cars, the track and the race's state. States: 0 countdown,
 * 1 driving, 2 won, 3 failed, 4 paused.
 */
public final class Race {
  /** Opponents in modes 2 and 3. */
  private static final int RACERS = 3;
  /** Traffic cars on the lanes near the hero, in every mode. */
  private static final int TRAFFIC = 4;
  /** Gate tests and wall tests are made at least this often, in milliseconds of movement. */
  private static final int MOVE_STEP = 20;
  /** Cars closer than this many pixels on both axes touch. */
  private static final int TOUCH = 14;

  public Car hero;
  /** The car whose HUD is drawn: the hero. */
  public Car hudCar;
  /** The hero and the opponents, in race order. */
  public Vehicle[] vehicles;
  public int state;
  public int mode;
  /** Ticks left before the results show. */
  public int countdown;
  /** The hero's race time in hundredths. */
  public int raceTime;
  /** The clock in milliseconds: time left, or in mode 3 time taken. */
  public int timer;
  public int loadStage;
  public long startTime;
  public Screen track;
  /** The car chosen, 0 to 3. */
  public int car;
  /** The string id telling what the last race unlocked, or -1. */
  public int unlockMessage = -1;

  private PathFollower[] opponents;
  private Wanderer[] traffic;
  private short[] pathX;
  private short[] pathY;
  private int startX;
  private int startY;
  private int startDirection;
  private int timeLimit;
  private long pausedAt;

  /**
   * Modes 0 and 1 are driven alone.
   */
  public boolean isSingleMode() {
    return mode < 2;
  }

  /**
   * Takes the next step of loading the race of CellIndex.trackIndex; true once all are done.
   */
  public boolean load() {
    switch (loadStage) {
      case 0:
        ImageBank.loadTrackImages(3 + car, mode);
        break;
      case 1:
        readTrack();
        break;
      case 2:
        makeCars();
        break;
      default:
        return true;
    }
    loadStage++;
    return false;
  }

  /**
   * Reads /res/track<stage>.bin: the map, the start, the route's nodes and their sequence.
   */
  private void readTrack() {
    final boolean single = isSingleMode();
    try {
      final DataInputStream in = new DataInputStream(
          getClass().getResourceAsStream("/res/track" + CellIndex.trackIndex + ".bin"));
      track = new Screen(in);
      Wanderer.map = track;
      startX = in.readShort();
      startY = in.readShort();
      startDirection = in.readByte();
      CellIndex.columns = (track.width * 16 + CellIndex.cellSize - 1) / CellIndex.cellSize;
      CellIndex.cellNodeStarts = new int[CellIndex.columns * CellIndex.columns];
      CellIndex.cellNodeCounts = new int[CellIndex.columns * CellIndex.columns];
      // Modes 1 and 3 take the nodes in order; single modes drive to points, the others through gates.
      RouteTracker.mode = (byte) (mode & 1);
      RouteTracker.shapeMode = (byte) (single ? 1 : 0);
      RouteTracker.hitRadius = single ? 12 : 4;
      RouteTracker.loadNodes(in, CellIndex.columns, CellIndex.cellSize, !single);
      RouteTracker.loadSequence(in);
      RouteTracker.setLaneCount((single ? 0 : RACERS) + 1);
      in.close();
    } catch (Exception error) {
      Midtown.showAlert("Track loading", "Cannot load track " + CellIndex.trackIndex + " - " + error);
    }
  }

  private void makeCars() {
    hero = new Car();
    hudCar = hero;
    hero.spriteSheet = 3 + car;
    hero.length = 12 << 16;
    final int[] stats = CellIndex.statBars[car];
    hero.configure(4000000 + 500000 * stats[0], 196608 + 49152 * stats[1], 30 * stats[2],
        30 * stats[3]);
    Settings.difficulty = CellIndex.trackIndex;
    opponents = new PathFollower[isSingleMode() ? 0 : RACERS];
    vehicles = new Vehicle[opponents.length + 1];
    vehicles[0] = hero;
    for (int i = 0; i < opponents.length; i++) {
      opponents[i] = new PathFollower();
      opponents[i].spriteSheet = 7 + car;
      opponents[i].lane = i + 1;
      opponents[i].setSpeedLevel(i);
      vehicles[i + 1] = opponents[i];
    }
    // The opponents drive through the gate centres in sequence order.
    pathX = new short[RouteTracker.sequenceLength];
    pathY = new short[RouteTracker.sequenceLength];
    for (int i = 0; i < pathX.length; i++) {
      final int node = RouteTracker.sequence[i];
      pathX[i] = (short) ((RouteTracker.startX[node] + RouteTracker.endX[node]) / 2);
      pathY[i] = (short) ((RouteTracker.startY[node] + RouteTracker.endY[node]) / 2);
    }
    traffic = new Wanderer[TRAFFIC];
    for (int i = 0; i < TRAFFIC; i++) {
      traffic[i] = new Wanderer();
    }
    CellIndex.opponents = new Vehicle[opponents.length + TRAFFIC];
  }

  /**
   * Puts every car on the start, the opponents 24 pixels apart behind the hero, and starts the
   * countdown.
   */
  public void start() {
    hero.place(startX, startY, startDirection);
    hero.reset();
    hero.active = true;
    for (int i = 0; i < opponents.length; i++) {
      final int back = 24 * (i + 1);
      opponents[i].place(startX - back * Trig.cos[startDirection] / 256,
          startY + back * Trig.sin[startDirection] / 256, startDirection);
      opponents[i].setPath(pathX, pathY, true);
      CellIndex.opponents[i] = opponents[i];
    }
    for (int i = 0; i < TRAFFIC; i++) {
      traffic[i].active = false;
    }
    CellIndex.opponentCount = opponents.length;
    timeLimit = mode == 2 ? 20000 : 90000;
    timer = mode == 3 ? 0 : timeLimit;
    MapRenderer.messageTimer = 0;
    state = 0;
    startTime = System.currentTimeMillis();
  }

  /**
   * Runs the race for dt milliseconds. The controls of the hero are given before.
   */
  public void update(final int dt) {
    final long now = System.currentTimeMillis();
    if (state == 0 && now - startTime >= 4000L) {
      // The clock starts when the countdown ends.
      startTime += 4000L;
      state = 1;
      CellIndex.hintTimer = 60;
    } else if (state == 1) {
      drive(dt, now);
    } else if (state == 2 || state == 3) {
      countdown--;
    }
  }

  private void drive(final int dt, final long now) {
    final int heroX = hero.posX;
    final int heroY = hero.posY;
    hero.update(track, dt);
    // Turning about a pivot moves the hero too; a turn that puts its centre on a wall keeps it put.
    if (onWall(hero)) {
      hero.posX = heroX;
      hero.posY = heroY;
    }
    for (int i = 0; i < opponents.length; i++) {
      final PathFollower opponent = opponents[i];
      if (opponent.progress >= RouteTracker.sequenceLength) {
        opponent.velX = 0;
        opponent.velY = 0;
      } else {
        opponent.advance();
        if (opponent.isStuck()) {
          opponent.recordPosition();
        }
      }
    }
    // Moves in short steps, so no car passes through a wall or over a gate between two tests.
    for (int rest = dt; rest > 0; rest -= MOVE_STEP) {
      final int step = Math.min(rest, MOVE_STEP);
      for (int i = 0; i < vehicles.length; i++) {
        move(vehicles[i], step);
        passGates(vehicles[i]);
      }
      // Knocked traffic slides; driving traffic keeps to its lane tiles.
      for (int i = 0; i < TRAFFIC; i++) {
        if (traffic[i].active && traffic[i].mode == 3) {
          move(traffic[i], step);
        }
      }
    }
    for (int i = 0; i < opponents.length; i++) {
      // Cars that touch while closing in swap velocities, as equal masses do.
      if (touches(hero, opponents[i])
          && (long) (hero.velX - opponents[i].velX) * (opponents[i].posX - hero.posX)
          + (long) (hero.velY - opponents[i].velY) * (opponents[i].posY - hero.posY) > 0) {
        final int velX = hero.velX;
        final int velY = hero.velY;
        hero.velX = opponents[i].velX;
        hero.velY = opponents[i].velY;
        opponents[i].setVelocity(velX, velY);
      }
    }
    driveTraffic();
    RouteTracker.updateTarget(hero);
    // Race order: a stable sort by progress, so the first to reach a count stays ahead.
    for (int i = 1; i < vehicles.length; i++) {
      final Vehicle vehicle = vehicles[i];
      int j = i;
      while (j > 0 && vehicles[j - 1].progress < vehicle.progress) {
        vehicles[j] = vehicles[j - 1];
        j--;
      }
      vehicles[j] = vehicle;
    }
    if (MapRenderer.messageTimer > 0) {
      MapRenderer.messageTimer -= dt;
    }
    if (CellIndex.hintTimer > 0) {
      CellIndex.hintTimer--;
    }
    final int elapsed = (int) (now - startTime);
    timer = mode == 3 ? elapsed : timeLimit - elapsed;
    if (hero.progress >= RouteTracker.sequenceLength) {
      // In mode 3 the race is lost when an opponent finished first and so leads the order.
      finish(mode != 3 || vehicles[0] == hero, elapsed);
    } else if (mode != 3 && timer <= 0) {
      timer = 0;
      finish(false, elapsed);
    }
  }

  /**
   * Moves the car by its velocity; a car whose centre lands on a wall goes back and stops.
   */
  private void move(final Vehicle vehicle, final int step) {
    final int oldX = vehicle.posX;
    final int oldY = vehicle.posY;
    vehicle.posX += (int) ((long) vehicle.velX * step / 1000);
    vehicle.posY += (int) ((long) vehicle.velY * step / 1000);
    if (onWall(vehicle)) {
      vehicle.posX = oldX;
      vehicle.posY = oldY;
      vehicle.velX = 0;
      vehicle.velY = 0;
      if (vehicle == hero) {
        SoundCanvas.vibrate(100, 100);
      }
    }
  }

  /** True when the car's centre is on a wall tile. */
  private boolean onWall(final Vehicle vehicle) {
    return track.tileAt(vehicle.posX >> 20, vehicle.posY >> 20) < 32;
  }

  /**
   * Spawns traffic on the lanes ahead of the hero and drives it while near; the hero knocks a
   * driving car spinning and loses half its speed. Traffic in play is listed after the racers in
   * CellIndex.opponents, so it is drawn and shown on the radar.
   */
  private void driveTraffic() {
    final int viewWidth = MapRenderer.viewWidth >> 4;
    final int viewHeight = MapRenderer.viewHeight >> 4;
    Wanderer.computeBounds(hero, viewWidth, viewHeight);
    int count = opponents.length;
    for (int i = 0; i < TRAFFIC; i++) {
      final Wanderer car = traffic[i];
      if (car.active) {
        car.updateVisible(hero, viewWidth, viewHeight);
      } else {
        car.spawn();
      }
      if (car.active && car.mode == 1 && touches(hero, car)) {
        car.mode = 3;
        car.velX = hero.velX;
        car.velY = hero.velY;
        car.angle = car.heading << 16;
        car.spinRate = 3 << 16;
        hero.velX /= 2;
        hero.velY /= 2;
        SoundCanvas.vibrate(200, 200);
      }
      if (car.active) {
        CellIndex.opponents[count++] = car;
      }
    }
    CellIndex.opponentCount = count;
  }

  private void passGates(final Vehicle vehicle) {
    if (vehicle.progress < RouteTracker.sequenceLength && RouteTracker.tryAdvance(vehicle)) {
      // In any order (RouteTracker mode 0) the tracker counts only gatesPassed.
      if (RouteTracker.mode == 0) {
        vehicle.progress++;
      }
      if (vehicle == hero && mode == 2) {
        timeLimit += 8000;
        final int gate = hero.lastNode;
        MapRenderer.showMessage((RouteTracker.startX[gate] + RouteTracker.endX[gate]) >> 5,
            (RouteTracker.startY[gate] + RouteTracker.endY[gate]) >> 5, 800);
      }
    }
  }

  private static boolean touches(final Vehicle a, final Vehicle b) {
    return Math.abs((a.posX - b.posX) >> 16) < TOUCH && Math.abs((a.posY - b.posY) >> 16) < TOUCH;
  }

  /**
   * Ends the race: won, or failed (state 3). A win keeps the best time in modes 2 and 3, marks the
   * stage won, opens the next stage and unlocks the next car.
   */
  private void finish(final boolean won, final int elapsed) {
    state = won ? 2 : 3;
    countdown = 20;
    RouteTracker.clearFlags();
    CellIndex.opponentCount = opponents.length;
    raceTime = elapsed / 10;
    unlockMessage = -1;
    if (won) {
      final int stage = CellIndex.trackIndex;
      if (mode >= 2) {
        final int[] times = CellIndex.stageTimes[3 - mode];
        if (times[stage] == 0 || raceTime < times[stage]) {
          times[stage] = raceTime;
        }
      }
      CellIndex.statuses[mode][stage] = 2;
      if (stage < 3 && CellIndex.statuses[mode][stage + 1] == 0) {
        CellIndex.statuses[mode][stage + 1] = 1;
        unlockMessage = 57;
      }
      if (stage < 3 && CellIndex.locked[stage + 1]) {
        CellIndex.locked[stage + 1] = false;
        unlockMessage = 58;
      }
    }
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
