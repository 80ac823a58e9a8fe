/*
 * Drives the hero with the arrow keys and checks the stage and car lists, the race built from
 * them, walls and the pause menu. Positions are 16.16, so >> 16 gives pixels and >> 20 tiles of 16
 * pixels; Races.pause stops the game before positions are read so that none changes mid-update.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class RaceTest {

  @Test
  public void lockedStagesAndCarsCannotBeChosen() {
    MenuScreensTest.openMenuItem(3);
    Phone.waitFor(7);
    // Stage 3 is locked on a fresh start, so SELECT stays on the list; car 3 likewise stays on
    // screen 8.
    Races.choose(3);
    Phone.press("SELECT");
    assertEquals(7, CellIndex.screen);
    Races.choose(0);
    Phone.press("SELECT");
    Phone.waitFor(8);
    Races.choose(3);
    Phone.press("SELECT");
    assertEquals(8, CellIndex.screen);
    // SOFT1 steps back one screen at a time, and the menu keeps the highlight on item 3.
    Phone.press("SOFT1");
    Phone.waitFor(7);
    Phone.press("SOFT1");
    Phone.waitFor(4);
    assertEquals(3, CellIndex.selection);
  }

  @Test
  public void theChosenCarAndStageMakeTheRace() {
    final Race race = Races.start(0, 0, 0);
    final int[] stats = CellIndex.statBars[0];
    // Top speed is 4000000 plus 500000 per point of the car's first stat bar.
    assertEquals(4000000 + 500000 * stats[0], race.hero.maxSpeed);
    assertEquals(3, race.hero.spriteSheet);
    assertEquals(48, race.track.width);
    // The radar image is half the map's 48 tiles wide.
    assertEquals(24, Screen.radarImage.getWidth());
    assertEquals(8, RouteTracker.sequenceLength);
    assertEquals(90000, race.timer, 1000);
    Races.quit();
  }

  @Test
  public void arrowsDriveTheCarAndWallsStopIt() {
    final Race race = Races.start(0, 0, 0);
    final int startX = race.hero.posX;
    Phone.hold("UP", 800);
    assertTrue(race.hero.posX - startX > 16 << 16);
    Phone.hold("LEFT", 250);
    // LEFT turns anticlockwise from east (0), to headings 1 to 7.
    assertTrue(race.hero.heading > 0 && race.hero.heading < 8);
    final int speed = race.hero.speed;
    Phone.hold("DOWN", 300);
    assertTrue(race.hero.speed < speed);

    // Row 3 is the edge of the top road, row 2 a wall.
    race.hero.place(20 * 16 + 8, 3 * 16 + 8, 4);
    // Heading 4 points up, into the wall, so the car stops inside row 3, only above the centre it
    // started from.
    Phone.hold("UP", 1000);
    Races.pause();
    assertEquals(3, race.hero.posY >> 20);
    assertTrue(race.hero.posY < (3 * 16 + 8) << 16);
    Races.quit();
  }

  @Test
  public void aCarSteeredIntoAWallStaysOutOfItAndCanBackAway() {
    final Race race = Races.start(0, 0, 0);
    // Heading east a pixel below the wall of row 2, slow, middling and fast, then steering into it.
    for (int run = 0; run < 3; run++) {
      // Each run starts a pixel below row 2's wall heading east, builds speed with 150, 550 and
      // 950 ms of throttle, then steers left into the wall.
      race.hero.place(20 * 16 + 8, 3 * 16 + 1, 0);
      Phone.hold("UP", 150 + 400 * run);
      Phone.hold("LEFT", 1500);
      Races.pause();
      // Tiles of 32 and above are road, so the car ended outside the wall.
      assertTrue(race.track.tileAt(race.hero.posX >> 20, race.hero.posY >> 20) >= 32);
      final int x = race.hero.posX;
      final int y = race.hero.posY;
      // SELECT resumes, and reversing must then move the car over 8 pixels, so it isn't held by
      // the wall.
      Phone.press("SELECT");
      Races.waitState(1);
      Phone.hold("DOWN", 1000);
      assertTrue(Math.abs(race.hero.posX - x) + Math.abs(race.hero.posY - y) > 8 << 16);
    }
    Races.quit();
  }

  @Test
  public void pauseStopsTheClockAndOffersContinueRestartAndQuit() {
    final Race race = Races.start(0, 0, 0);
    Phone.press("SOFT1");
    Races.waitState(4);
    final int timer = race.timer;
    // Three seconds in pause don't reach the clock; the 1000 ms delta allows for the ticks around
    // them.
    Phone.sleep(3000);
    Phone.press("SELECT");
    Races.waitState(1);
    Phone.ticks(2);
    assertEquals(timer, race.timer, 1000);

    // POUND pauses as SOFT1 does.
    Phone.press("POUND");
    Races.waitState(4);
    Phone.press("SELECT");
    Races.waitState(1);
    // Another screen over the canvas, such as the phone's call screen, pauses the race too.
    final Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
    final Displayable canvas = display.getCurrent();
    display.setCurrent(new Form("Call"));
    Races.waitState(4);
    display.setCurrent(canvas);
    Phone.ticks(6);
    // Returning to the canvas leaves the race paused until the player chooses.
    assertEquals(4, race.state);
    // DOWN moves the pause highlight to restart, so go() runs the countdown again.
    Phone.press("DOWN");
    Phone.press("SELECT");
    Races.go();
    Races.quit();
  }
}
