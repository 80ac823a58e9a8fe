/*
 * Plays one race in each mode that Races.start takes as its first argument: 0 delivery, 1 rescue,
 * 2 time attack, 3 street race. The hero is put on or moved across RouteTracker's nodes, and
 * startTime is moved back to run the clock forward. Race state 2 follows a completed route and
 * state 3 a timeout.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import midtown.mobiles.sony_t630.GameScreen;

public class ModesTest {

  @Test
  public void deliveryTakesPointsInAnyOrderAndAWinOpensTheNextStageAndCar() {
    final Race race = Races.start(0, 0, 0);
    Races.visit(RouteTracker.sequence[3]);
    assertEquals(1, race.hero.progress);
    // Visiting the same point again adds nothing.
    Races.visit(RouteTracker.sequence[3]);
    assertEquals(1, race.hero.progress);
    for (int i = 0; i < RouteTracker.sequenceLength; i++) {
      Races.visit(RouteTracker.sequence[i]);
    }
    Races.waitState(2);
    // A win writes 2 for the stage played and 1 for the next one, and unlocks the second car.
    assertEquals(2, CellIndex.statuses[0][0]);
    assertEquals(1, CellIndex.statuses[0][1]);
    assertFalse(CellIndex.locked[1]);

    Phone.press("SOFT2");
    assertEquals(5, CellIndex.screen);
    // The results need some ticks before SOFT2 leaves them; the briefing then leads to screen 18,
    // showing message 58, and on to the stage list.
    Phone.ticks(25);
    Phone.press("SOFT2");
    Phone.waitFor(17);
    Phone.press("SOFT2");
    Phone.waitFor(18);
    final GameScreen canvas = (GameScreen) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    assertEquals(58, canvas.messageId);
    Phone.press("SOFT2");
    Phone.waitFor(7);
    Phone.press("SOFT1");
    Phone.waitFor(4);
  }

  @Test
  public void rescueTakesItsPointsInOrderAndFailsWhenTimeRunsOut() {
    final Race race = Races.start(1, 0, 0);
    Races.visit(RouteTracker.sequence[1]);
    assertEquals(0, race.hero.progress);
    Races.visit(RouteTracker.sequence[0]);
    assertEquals(1, race.hero.progress);
    assertEquals(RouteTracker.sequence[1], RouteTracker.target);
    // Moving startTime back 90 s runs the rescue clock to zero, which loses the race.
    race.startTime -= 90000;
    Races.waitState(3);
    assertEquals(0, race.timer);
    Races.toMainMenuAfterTheRace();
  }

  @Test
  public void timeAttackGatesAddEightSecondsAndALostRaceCanBeRetried() {
    final Race race = Races.start(2, 0, 0);
    // Time attack starts near 20 s and each gate adds 8 s; the wide deltas allow for ticks passing
    // meanwhile.
    assertEquals(20000, race.timer, 1000);
    Races.cross(race.hero, RouteTracker.sequence[2]);
    assertEquals(1, race.hero.progress);
    assertEquals(28000, race.timer, 2000);
    assertTrue(MapRenderer.messageTimer > 0);
    race.startTime -= 30000;
    Races.waitState(3);
    Phone.ticks(25);
    // SOFT1 on the lost results retries the race, which go() starts again with no progress.
    Phone.press("SOFT1");
    Races.go();
    assertEquals(0, race.hero.progress);
    Races.quit();
  }

  @Test
  public void streetRaceGatesCountInOrderWithTheClockCountingUpAndKeepTheBestTime() {
    final Race race = Races.start(3, 0, 0);
    Phone.sleep(1000);
    assertTrue(race.timer >= 1000);
    // The second gate taken first counts nothing, as street race gates count only in order.
    Races.cross(race.hero, RouteTracker.sequence[1]);
    assertEquals(0, race.hero.progress);
    for (int i = 0; i < RouteTracker.sequenceLength; i++) {
      Races.cross(race.hero, RouteTracker.sequence[i]);
    }
    Races.waitState(2);
    assertTrue(race.raceTime > 0);
    // The finish time becomes the stored best time.
    assertEquals(race.raceTime, CellIndex.stageTimes[0][0]);
    Races.toMainMenuAfterTheRace();
  }
}
