package app.map;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * The track map: width * height tile bytes, row by row. Tiles below 32 are walls.
 */
public final class Screen {
  public byte[] tiles;
  public int width;
  public int height;
  /** One pixel per 2 x 2 tiles of the last map loaded, road where any of them is road. */
  public static Image radarImage;

  /**
   * Reads a byte width, a byte height and the tiles, and makes radarImage.
   */
  public Screen(final DataInputStream in) throws IOException {
    width = in.readByte();
    height = in.readByte();
    tiles = new byte[width * height];
    in.readFully(tiles);
    final int radarWidth = width / 2;
    final int radarHeight = height / 2;
    final int[] pixels = new int[radarWidth * radarHeight];
    for (int y = 0; y < radarHeight; y++) {
      for (int x = 0; x < radarWidth; x++) {
        final boolean road = tileAt(2 * x, 2 * y) >= 32 || tileAt(2 * x + 1, 2 * y) >= 32
            || tileAt(2 * x, 2 * y + 1) >= 32 || tileAt(2 * x + 1, 2 * y + 1) >= 32;
        pixels[y * radarWidth + x] = road ? 0xFFC8C8C8 : 0xFF285028;
      }
    }
    radarImage = Image.createRGBImage(pixels, radarWidth, radarHeight, false);
  }

  /**
   * The tile at column x, row y; 0 (a wall) outside the map.
   */
  public byte tileAt(final int x, final int y) {
    if (x < 0 || y < 0 || x >= width || y >= height) {
      return 0;
    }
    return tiles[y * width + x];
  }
}
