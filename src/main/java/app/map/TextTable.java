package app.map;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The game's texts: line i of /res/strings.txt is strings[i]. The arrays hold string ids.
 */
public final class TextTable {

  public static String[] strings;

  public static final int[] mainMenuIds = {0, 2, 3, 4, 6, 5, 41, 7};
  public static final int[] modeTitleIds = {0, 2};
  public static final int[] modeNameIds = {4, 3};
  public static final int[] optionTextIds = {46, 47, 52};
  public static final int[] carNameIds = {18, 19, 20, 21};
  public static final int[] statNameIds = {38, 39, 40, 45};
  public static final int[] loadingTextIds = {53, 54, 55, 56};
  public static final int[] stageNameBase = {89, 93, 97, 101};
  public static final int[] startTextBase = {105, 109, 113, 117};
  public static final int[] finishTextBase = {124, 128, 132, 136};
  public static final int[] failTextBase = {140, 144, 148, 152};
  public static final int[] infoTextIds = {85, 86, 87, 88};
  public static final int[] resultTitleKeys = {77, 78, 79, 80};
  public static final int[] failTitleKeys = {81, 82, 83, 84};
  public static final int[] pauseMenuKeys = {13, 14, 15};
  public static final int[] modeHintKeys = {63, 64, 65, 66};

  static {
    final Vector lines = readLines("/res/strings.txt");
    strings = new String[lines.size()];
    lines.copyInto(strings);
  }

  /**
   * Fills lines with maxVisibleLines blank entries, so the text scrolls in from below, then the
   * lines of the UTF-8 file at path wrapped to maxWidth in CellIndex.smallFont. A line starting
   * with '*' is a heading: the '*' is dropped and its highlight entries are true. Returns the
   * number of entries used.
   */
  public static int loadText(final String path, final String[] lines, final boolean[] highlight,
      final int maxWidth, final int maxVisibleLines) {
    int count = 0;
    while (count < maxVisibleLines) {
      lines[count] = "";
      highlight[count++] = false;
    }
    final Vector source = readLines(path);
    final Font font = CellIndex.smallFont;
    for (int i = 0; i < source.size(); i++) {
      String text = (String) source.elementAt(i);
      final boolean heading = text.startsWith("*");
      if (heading) {
        text = text.substring(1);
      }
      // Greedy wrap: a line takes words while they fit; a word wider than maxWidth stands alone.
      String line = "";
      int start = 0;
      do {
        int end = text.indexOf(' ', start);
        if (end == -1) {
          end = text.length();
        }
        final String word = text.substring(start, end);
        final String joined = line.length() == 0 ? word : line + " " + word;
        if (line.length() > 0 && font.stringWidth(joined) > maxWidth) {
          lines[count] = line;
          highlight[count++] = heading;
          line = word;
        } else {
          line = joined;
        }
        start = end + 1;
      } while (start <= text.length());
      lines[count] = line;
      highlight[count++] = heading;
    }
    return count;
  }

  private static Vector readLines(final String path) {
    final Vector lines = new Vector();
    try {
      final InputStream in = TextTable.class.getResourceAsStream(path);
      final InputStreamReader reader = new InputStreamReader(in, "UTF-8");
      final StringBuffer line = new StringBuffer();
      int c;
      while ((c = reader.read()) != -1) {
        if (c == '\n') {
          lines.addElement(line.toString());
          line.setLength(0);
        } else if (c != '\r') {
          line.append((char) c);
        }
      }
      if (line.length() > 0) {
        lines.addElement(line.toString());
      }
      reader.close();
    } catch (Exception error) {
      Midtown.showAlert("Text loading", "Cannot load " + path + " - " + error.getMessage());
    }
    return lines;
  }
}
