/*
 * Drives the main menu only through Phone's key presses and reads the highlight, screen number and
 * loop tick from CellIndex. The exit test leaves the MIDlet closed, which the name order keeps for
 * last.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** Quitting ends the game, so that test runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

  @Test
  public void arrowsMoveTheHighlightWithinTheEightItems() {
    Phone.toMainMenu();
    Phone.press("DOWN");
    Phone.press("DOWN");
    assertEquals(2, CellIndex.selection);
    Phone.press("UP");
    assertEquals(1, CellIndex.selection);
    // Nine presses from item 1 or 7 go past either end, so the highlight stops at 7 and at 0
    // instead of wrapping.
    for (int i = 0; i < 9; i++) {
      Phone.press("DOWN");
    }
    assertEquals(7, CellIndex.selection);
    for (int i = 0; i < 9; i++) {
      Phone.press("UP");
    }
    assertEquals(0, CellIndex.selection);
  }

  @Test
  public void exitQuestionGoesBackOrQuits() {
    Phone.toMainMenu();
    Phone.press("SOFT1");
    // SOFT1 on the menu opens the exit question (screen 19); SOFT1 there returns to the menu,
    // SOFT2 quits.
    Phone.waitFor(19);
    Phone.press("SOFT1");
    Phone.waitFor(4);
    Phone.press("SOFT1");
    Phone.waitFor(19);
    Phone.press("SOFT2");
    Phone.sleep(300);
    // Once the game has quit, its loop no longer advances the tick, so two reads 200 ms apart
    // match.
    final int tick = CellIndex.tick;
    Phone.sleep(200);
    assertEquals(tick, CellIndex.tick);
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof Midtown);
  }
}
