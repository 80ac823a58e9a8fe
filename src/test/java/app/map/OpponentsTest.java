/*
 * Checks the three opponents of a race: where they start, that they stay on tiles of 32 and above,
 * that RouteTracker counts their gates on their own lanes, that a touch swaps velocities and that
 * an opponent finishing first loses the street race. The opponent helper finds a car by lane
 * because race.vehicles is reordered by ranking, as the assertSame on vehicles[0] shows.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OpponentsTest {

  @Test
  public void threeOpponentsStartBehindTheHeroAndDriveTowardsTheGates() {
    final Race race = Races.start(3, 0, 0);
    assertEquals(4, race.vehicles.length);
    for (int lane = 1; lane <= 3; lane++) {
      final Vehicle opponent = opponent(race, lane);
      assertTrue(opponent instanceof PathFollower);
      assertEquals(7, opponent.spriteSheet);
      // Each opponent shares the hero's row within a pixel and starts over 20 pixels west of it.
      assertEquals(race.hero.posY >> 16, opponent.posY >> 16, 1);
      assertTrue(opponent.posX < race.hero.posX - (20 << 16));
    }
    final int startX = opponent(race, 3).posX;
    Phone.ticks(40);
    assertTrue(opponent(race, 3).posX - startX > 32 << 16);
    for (int i = 0; i < 60; i++) {
      for (int lane = 1; lane <= 3; lane++) {
        final Vehicle opponent = opponent(race, lane);
        // posX >> 20 turns 16.16 pixels into tiles of 16 pixels for tileAt.
        assertTrue(race.track.tileAt(opponent.posX >> 20, opponent.posY >> 20) >= 32);
      }
      Phone.ticks(1);
    }
    Races.quit();
  }

  @Test
  public void opponentsPassGatesOnTheirOwnLanesAndLeadTheRanking() {
    final Race race = Races.start(3, 0, 0);
    final Vehicle opponent = opponent(race, 2);
    // Gate 1 first gains the opponent nothing; gate 0 then counts and puts it first in vehicles,
    // while target stays on gate 0, the hero's next gate.
    Races.cross(opponent, RouteTracker.sequence[1]);
    assertEquals(0, opponent.progress);
    Races.cross(opponent, RouteTracker.sequence[0]);
    assertEquals(1, opponent.progress);
    assertSame(opponent, race.vehicles[0]);
    assertEquals(RouteTracker.sequence[0], RouteTracker.target);
    assertEquals(0, race.hero.progress);
    Races.quit();

    // Time attack takes gates in any order, and an opponent's crossing sets bit 0 of that gate's
    // flags.
    final Race anyOrder = Races.start(2, 0, 0);
    final int node = RouteTracker.sequence[5];
    Races.cross(opponent(anyOrder, 1), node);
    assertEquals(1, opponent(anyOrder, 1).progress);
    assertTrue((RouteTracker.flags[node] & 1) != 0);
    Races.quit();
  }

  @Test
  public void touchingAnOpponentSwapsVelocities() {
    final Race race = Races.start(3, 0, 0);
    Phone.ticks(30);
    final Vehicle opponent = opponent(race, 3);
    // The hero, at rest 10 pixels east of the moving opponent, touches it and picks up velocity
    // from the swap.
    Races.put(race.hero, (opponent.posX >> 16) + 10, opponent.posY >> 16);
    Phone.ticks(2);
    assertNotEquals(0, race.hero.velX);
    Races.quit();
  }

  @Test
  public void streetRaceIsLostWhenAnOpponentFinishesFirst() {
    final Race race = Races.start(3, 0, 0);
    final Vehicle opponent = opponent(race, 1);
    for (int i = 0; i < RouteTracker.sequenceLength; i++) {
      Races.cross(opponent, RouteTracker.sequence[i]);
    }
    assertEquals(RouteTracker.sequenceLength, opponent.progress);
    final int x = opponent.posX;
    // An opponent with the whole route done stops moving.
    Phone.ticks(6);
    assertEquals(x, opponent.posX);
    for (int i = 0; i < RouteTracker.sequenceLength; i++) {
      Races.cross(race.hero, RouteTracker.sequence[i]);
    }
    // The hero completing the route afterwards still loses, and opponentCount holds the three
    // racers at the end.
    Races.waitState(3);
    assertEquals(3, CellIndex.opponentCount);
    Races.toMainMenuAfterTheRace();
  }

  private static Vehicle opponent(final Race race, final int lane) {
    for (int i = 0; i < race.vehicles.length; i++) {
      // Skips the hero, whose lane is 0, and fails the test when no car has lane.
      if (race.vehicles[i].lane == lane && race.vehicles[i] != race.hero) {
        return race.vehicles[i];
      }
    }
    throw new AssertionError("no opponent on lane " + lane);
  }
}
