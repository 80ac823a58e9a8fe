/*
 * Opens the options, records, help and credits items of the main menu and checks the keys of each
 * screen. openMenuItem steps the highlight with UP and DOWN and selects, and canvas reaches the
 * game's current canvas through MicroEmulator, so a test can read and move its scroll state.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

import midtown.mobiles.sony_t630.GameScreen;
import mobiles.sony_t630.SoundCanvas;

public class MenuScreensTest {

  /** Moves the main menu highlight to item and selects it. */
  static void openMenuItem(final int item) {
    Phone.toMainMenu();
    // Steps one item at a time towards item, so it lands on it from any starting highlight.
    while (CellIndex.selection != item) {
      Phone.press(CellIndex.selection < item ? "DOWN" : "UP");
    }
    Phone.press("SELECT");
  }

  static GameScreen canvas() {
    return (GameScreen) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
  }

  @Test
  public void optionsTypeTheNameByMultiTapAndToggleSoundAndVibration() {
    openMenuItem(4);
    Phone.waitFor(9);
    // Two taps of 2 cycle to 'b', which stays pending in getChar and out of getText until the 1100
    // ms pause commits it.
    Phone.press("2");
    Phone.press("2");
    assertEquals('b', CellIndex.input.getChar());
    assertEquals("", CellIndex.input.getText());
    Phone.sleep(1100);
    assertEquals("b", CellIndex.input.getText());
    assertEquals(0, CellIndex.input.getChar());
    Phone.press("8");
    assertEquals('t', CellIndex.input.getChar());
    // A different key commits the pending 't' at once and starts a new pending letter.
    Phone.press("9");
    assertEquals("bt", CellIndex.input.getText());
    Phone.press("ASTERISK");
    Phone.press("ASTERISK");
    assertEquals("b", CellIndex.input.getText());
    // 2, 8 and 5 typed letters without moving the highlight or selecting.
    assertEquals(0, CellIndex.selection);
    assertEquals(9, CellIndex.screen);

    // The second row is sound: SELECT turns it off and LEFT on again; the third is vibration, off
    // after RIGHT.
    Phone.press("DOWN");
    Phone.press("SELECT");
    assertFalse(SoundCanvas.soundEnabled);
    Phone.press("LEFT");
    assertTrue(SoundCanvas.soundEnabled);
    Phone.press("DOWN");
    Phone.press("RIGHT");
    assertFalse(SoundCanvas.vibrationEnabled);
    Phone.press("SOFT1");
    Phone.waitFor(4);
    // The name typed here survives leaving the options screen.
    assertEquals("b", CellIndex.input.getText());
  }

  @Test
  public void recordsPageLeftAndRightBetweenTheirThreePages() {
    openMenuItem(5);
    Phone.waitFor(11);
    // LEFT on the first page (11) and RIGHT on the last (13) leave the page unchanged.
    Phone.press("LEFT");
    assertEquals(11, CellIndex.screen);
    Phone.press("RIGHT");
    Phone.waitFor(12);
    Phone.press("RIGHT");
    Phone.waitFor(13);
    Phone.press("RIGHT");
    assertEquals(13, CellIndex.screen);
    Phone.press("LEFT");
    Phone.waitFor(12);
    // SOFT2 returns to the menu with the records item still highlighted.
    Phone.press("SOFT2");
    Phone.waitFor(4);
    assertEquals(5, CellIndex.selection);
  }

  @Test
  public void helpLeadsToAboutAndBack() {
    openMenuItem(6);
    Phone.waitFor(15);
    Phone.press("SOFT2");
    Phone.waitFor(16);
    Phone.press("SOFT1");
    Phone.waitFor(15);
    Phone.press("SOFT2");
    Phone.waitFor(16);
    Phone.press("SOFT2");
    // The help item is still highlighted on return, so SELECT reopens help.
    Phone.waitFor(4);
    Phone.press("SELECT");
    Phone.waitFor(15);
    Phone.press("SOFT1");
    Phone.waitFor(4);
  }

  @Test
  public void creditsScrollFromBelowStartOverAndUnloadOnBack() {
    openMenuItem(7);
    Phone.waitFor(10);
    final GameScreen canvas = canvas();
    // Blank lines first, then the eleven lines of credits.txt.
    assertTrue(canvas.creditCount > 11);
    // Moving scrollStart back by creditCount seconds and two more puts it past the end of the
    // scroll, so the next ticks restart it and less than a second has passed since the new start.
    canvas.scrollStart = System.currentTimeMillis() - (canvas.creditCount + 2) * 1000L;
    Phone.ticks(3);
    assertTrue(System.currentTimeMillis() - canvas.scrollStart < 1000);
    Phone.press("SOFT1");
    Phone.waitFor(4);
    assertEquals(7, CellIndex.selection);
  }
}
