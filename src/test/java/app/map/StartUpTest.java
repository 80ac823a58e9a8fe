/*
 * Passes the start-up screens 2, 3 and 1 with the key each needs, ending on the main menu with its
 * first item highlighted.
 */
package app.map;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartUpTest {

  @Test
  public void splashTitleAndIntroPassByKeyToTheMainMenu() {
    Phone.start();
    Phone.waitFor(2);
    Phone.press("5");
    Phone.waitFor(3);
    Phone.press("SOFT2");
    Phone.waitFor(1);
    Phone.press("UP");
    Phone.waitFor(4);
    assertEquals(0, CellIndex.selection);
  }
}
