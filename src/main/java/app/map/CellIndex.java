package app.map;

import javax.microedition.lcdui.Font;

/**
 * State shared by the MIDlet, the canvas, the renderer and the route tracker: the screen shown,
 * the map grid cells, fonts, texts of the menus and the player's progress.
 */
public final class CellIndex {
  /** The screen GameScreen draws and Midtown handles. */
  public static int screen;
  public static int selection;
  public static int tick;
  public static int hintTimer;
  public static int pauseSelection;
  public static int levelOffset;
  public static int trackIndex;
  public static long splashStart;
  public static int[] splashImages = {0, 1, 2};

  /**
   * The map is cut into columns by columns cells of cellSize pixels; cellIndices are the 2 x 2
   * cells under the camera, and the route nodes of cell i are cellNodeCounts[i] nodes from
   * cellNodeStarts[i].
   */
  public static int cellSize;
  public static int columns;
  public static int cellX;
  public static int cellY;
  public static int[] cellIndices = new int[4];
  public static int[] cellNodeStarts;
  public static int[] cellNodeCounts;

  public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  public static Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  public static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);

  /** The racers, then the traffic in view, that the renderer draws beside the hero. */
  public static int opponentCount;
  public static Vehicle[] opponents = new Vehicle[0];
  public static String[] driverNames = {
    TextTable.strings[49], TextTable.strings[50], TextTable.strings[51]
  };
  public static String[] headers = {
    TextTable.strings[9], TextTable.strings[10], TextTable.strings[11], TextTable.strings[12]
  };
  /** Key names put before the control texts of the help screen. */
  public static String[] infoLabels = {"2/Up: ", "8/Down: ", "4 6/Left Right: ", "#/Left soft key: "};

  /** Cars the player cannot choose yet; car 0 is open. */
  public static boolean[] locked = {false, true, true, true};
  /** Per car, 1 to 8: speed, acceleration, grip, handling. */
  public static int[][] statBars = {{3, 6, 4, 6}, {4, 4, 5, 4}, {6, 5, 5, 3}, {8, 6, 6, 5}};
  /** Per mode and stage: 0 locked, 1 open, 2 won. */
  public static int[][] statuses = {{1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}, {1, 0, 0, 0}};
  /** Best times in hundredths, row 0 for mode 3 and row 1 for mode 2; 0 is none yet. */
  public static int[][] stageTimes = new int[2][4];

  /** The player's name, typed on the options screen. */
  public static NameInput input = new NameInput();
}
