/*
 * Checks the Wanderer traffic cars that join CellIndex.opponents after the three PathFollower
 * racers. waitForTraffic drives the hero east until one is in mode 1, and the tests follow that
 * car's tiles, its reaction to a hit and its removal at the end.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrafficTest {

  @Test
  public void trafficAppearsOnTheLanesAfterTheRacersAndKeepsToThem() {
    final Race race = Races.start(2, 0, 0);
    // Traffic reads the race's own map.
    assertSame(race.track, Wanderer.map);
    final Wanderer car = waitForTraffic(race);
    assertEquals(11, car.spriteSheet);
    for (int i = 0; i < 3; i++) {
      assertTrue(CellIndex.opponents[i] instanceof PathFollower);
    }
    for (int i = 0; i < 40 && car.active; i++) {
      // While active, the traffic car stays on tiles 36 to 40.
      final int tile = race.track.tileAt(car.tileX, car.tileY);
      assertTrue(tile >= 36 && tile <= 40);
      Phone.ticks(1);
    }
    // Running the time-attack clock out ends the race, with opponentCount back at the three
    // racers.
    race.startTime -= 60000;
    Races.waitState(3);
    assertEquals(3, CellIndex.opponentCount);
    Races.toMainMenuAfterTheRace();
  }

  @Test
  public void theHeroKnocksTrafficSpinningAndLosesHalfItsSpeed() {
    final Race race = Races.start(0, 0, 0);
    final Wanderer car = waitForTraffic(race);
    final int heading = car.heading;
    Races.put(race.hero, car.posX >> 16, car.posY >> 16);
    // The hero sits on the car moving down at 48 pixels a second (3 << 20 in 16.16).
    race.hero.velY = 3 << 20;
    Phone.ticks(2);
    // The hit sets mode 3 and pushes the car down, and leaves the hero under half its speed, 3 <<
    // 19 being 24 pixels a second.
    assertEquals(3, car.mode);
    assertTrue(car.velY > 0);
    assertTrue(race.hero.velY < 3 << 19);
    Phone.ticks(6);
    assertNotEquals(heading, car.heading);
    Races.quit();
  }

  /** Drives east along the start road until a traffic car is in play, and returns it. */
  private static Wanderer waitForTraffic(final Race race) {
    for (int i = 0; i < 40; i++) {
      for (int j = 0; j < CellIndex.opponentCount; j++) {
        if (CellIndex.opponents[j] instanceof Wanderer && ((Wanderer) CellIndex.opponents[j]).mode == 1) {
          return (Wanderer) CellIndex.opponents[j];
        }
      }
      Phone.hold("UP", 100);
    }
    throw new AssertionError("no traffic");
  }
}
