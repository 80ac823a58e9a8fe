/*
 * Tests helpers outside a race: Trig.direction against its own tables, MathUtil.sqrt and random,
 * NameInput's multi-tap, TextTable's wrapping of the credits and Screen's reading of a map. The
 * phone starts first because the wrap check measures with CellIndex.smallFont.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import bto.sh.MathUtil;
import bto.sh.Trig;

/** The rules under the jobs: directions, roots, the name entry, text wrapping and the map. */
public class RulesTest {

  @BeforeClass
  public static void startThePhoneForItsFonts() {
    Phone.start();
  }

  @Test
  public void directionsCountClockwiseOnScreenAndMatchTheTables() {
    assertEquals(0, Trig.direction(5, 0));
    assertEquals(2, Trig.direction(5, 5));
    assertEquals(4, Trig.direction(0, 5));
    assertEquals(8, Trig.direction(-5, 0));
    assertEquals(12, Trig.direction(0, -5));
    // (100, -20) lies slightly above east on screen, so 15 wins over 0: dot products 237*100 +
    // 98*20 = 25660 against 25600.
    assertEquals(15, Trig.direction(100, -20));
    for (int i = 0; i < 16; i++) {
      // Each table entry maps back to its own index.
      assertEquals(i, Trig.direction(Trig.cos[i], Trig.sin[i]));
    }
  }

  @Test
  public void squareRootsRoundDownAndRandomsAreNotNegative() {
    assertEquals(0, MathUtil.sqrt(0));
    assertEquals(0, MathUtil.sqrt(-9));
    assertEquals(3, MathUtil.sqrt(15));
    assertEquals(4, MathUtil.sqrt(16));
    // 46340 squared is 2147395600, under Integer.MAX_VALUE; 46341 squared, 2147488281, is over it.
    assertEquals(46340, MathUtil.sqrt(Integer.MAX_VALUE));
    for (int i = 0; i < 1000; i++) {
      assertTrue(MathUtil.random() >= 0);
    }
  }

  @Test
  public void nameEntryCyclesLettersKeepsTenAndDeletes() {
    final NameInput name = new NameInput();
    // On key 7 the fifth tap reaches the digit '7' and the sixth wraps back to 'p'.
    for (int i = 0; i < 5; i++) {
      name.press(7);
    }
    assertEquals('7', name.getChar());
    name.press(7);
    assertEquals('p', name.getChar());
    // Key 0 commits the pending letter without adding one; key 1 puts a space straight into the
    // text.
    name.press(0);
    assertEquals("p", name.getText());
    name.press(1);
    assertEquals("p ", name.getText());
    assertEquals(0, name.getChar());
    // Alternating 2 and 3 commits a letter on each press; the text stops at ten characters, so the
    // last four presses add nothing.
    for (int i = 0; i < 12; i++) {
      name.press(i % 2 == 0 ? 2 : 3);
    }
    assertEquals("p adadadad", name.getText());
    assertEquals(0, name.getChar());
    // The first delete removes the last committed letter; after 9, the second removes only the
    // pending 'w'.
    name.delete();
    name.press(9);
    name.delete();
    assertEquals("p adadada", name.getText());
  }

  @Test
  public void creditsWrapToTheWidthWithHeadingsHighlighted() {
    final String[] lines = new String[150];
    final boolean[] highlight = new boolean[150];
    // Wraps to 40 pixels after 3 blank lines; highlighted headings keep no leading '*'.
    final int count = TextTable.loadText("/res/credits.txt", lines, highlight, 40, 3);
    assertEquals("", lines[0]);
    assertEquals("", lines[2]);
    assertEquals("City", lines[3]);
    assertTrue(highlight[3]);
    assertTrue(count > 14);
    for (int i = 0; i < count; i++) {
      // A single word wider than 40 pixels can only stand alone, so only lines with a space are
      // held to the width.
      assertTrue(lines[i], lines[i].indexOf(' ') == -1
          || CellIndex.smallFont.stringWidth(lines[i]) <= 40);
      assertFalse(lines[i].startsWith("*"));
    }
    assertFalse(highlight[count - 1]);
  }

  @Test
  public void theMapIsWallOutsideAndItsRadarShowsRoads() throws IOException {
    // Width 4, height 2, then eight tiles row by row: 32 at (2, 0) and 40 at (3, 1).
    final byte[] file = {4, 2, 0, 0, 32, 0, 0, 0, 0, 40};
    final Screen map = new Screen(new DataInputStream(new ByteArrayInputStream(file)));
    assertEquals(32, map.tileAt(2, 0));
    assertEquals(40, map.tileAt(3, 1));
    // Cells past either side of the map read as 0, not road.
    assertEquals(0, map.tileAt(4, 1));
    assertEquals(0, map.tileAt(-1, 0));
    final int[] radar = new int[2];
    // At half the map's width, radar pixel 1 covers the road at (2, 0) and pixel 0 only tiles of
    // 0, so their colours differ.
    Screen.radarImage.getRGB(radar, 0, 2, 0, 0, 2, 1);
    assertTrue(radar[0] != radar[1]);
  }
}
