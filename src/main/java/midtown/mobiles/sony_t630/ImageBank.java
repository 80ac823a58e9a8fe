/*
 * Caches the images listed in the path table, each loaded on first use and addressed by its
 * position in that table. The draw helpers clip to a small window and offset a sprite sheet so
 * that only one frame or digit shows. The load and unload groups swap the menu set for the race
 * set, setting entries to null and requesting garbage collection to free memory. A failed load
 * raises an alert and leaves the entry null, so getImage can return null.
 */
package midtown.mobiles.sony_t630;

import app.map.Midtown;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBank {

  private static Image[] images;
  /**
   * Callers refer to these by position, so reordering the list changes which image every index
   * means.
   */
  private static final String[] imagePaths = new String[] {
      "/res/intro1.png",
      "/res/intro2.png",
      "/res/intro3.png",
      "/res/car_mini.png",
      "/res/car_ambulance.png",
      "/res/car_avalanche.png",
      "/res/car_majestic.png",
      "/res/car_mini2.png",
      "/res/car_ambulance2.png",
      "/res/car_avalanche2.png",
      "/res/car_majestic2.png",
      "/res/car_traffic.png",
      "/res/tiles1.png",
      "/res/tiles2.png",
      "/res/tiles3.png",
      "/res/tiles4.png",
      "/res/tiles5.png",
      "/res/tiles6.png",
      "/res/tiles7.png",
      "/res/crash.png",
      "/res/speed_bar.png",
      "/res/speed_unit.png",
      "/res/stopwatch.png",
      "/res/yellow_digits.png",
      "/res/checkpoint.png",
      "/res/checkpoint_deliv.png",
      "/res/checkpoint_para.png",
      "/res/checkpoint_icon.png",
      "/res/arrows.png",
      "/res/pattern.png",
      "/res/logo.png",
      "/res/icones_race.png",
      "/res/minimap_arrows.png",
      "/res/menu_title_grdt.png",
      "/res/menu_border_grdt.png",
      "/res/menu_tiles.png",
      "/res/car_previews.png",
      "/res/tires.png",
  };

  static {
    images = new Image[imagePaths.length];
    for (int i = 0; i < imagePaths.length; i++) {
      images[i] = null;
    }
  }

  /**
   * Lazy: the first request loads the image, and later requests return the cached one.
   */
  public static final Image getImage(final int index) {
    if (images[index] == null) {
      loadImage(index);
    }
    return images[index];
  }

  public static final void drawArrowIcon(
      final Graphics g,
      final int clipX,
      final int clipY,
      final int icon) {
    // A 10x10 window centred on clipX, with the sheet shifted 10 px per icon.
    g.setClip(clipX - 5, clipY, 10, 10);
    // For icon 2 the sheet is drawn at clipX-25, so its columns 20 to 29 fill the window.
    g.drawImage(getImage(28), clipX - 5 - (10 * icon), clipY, Graphics.LEFT | Graphics.TOP);
  }

  public static final void drawSprite(
      final Graphics g,
      final int clipX,
      final int clipY,
      final int frame,
      final int imageIndex) {
    int frameSize;
    int frameIndex;
    // The traffic sheet (index 11) has 16 px frames and each frame value is halved, so two
    // consecutive values share one frame; the other sheets use 18 px frames.
    if (imageIndex == 11) {
      frameSize = 16;
      frameIndex = frame >> 1;
    } else {
      frameSize = 18;
      frameIndex = frame;
    }
    // Frames are laid out four per row in the sheet.
    final int frameX = frameIndex & 3;
    final int frameY = frameIndex >> 2;
    g.setClip(clipX, clipY, frameSize, frameSize);
    g.drawImage(getImage(imageIndex),
        clipX - (frameX * frameSize),
        clipY - (frameY * frameSize),
        Graphics.LEFT | Graphics.TOP);
  }

  public static final void loadImage(final int index) {
    if (images[index] != null) {
      return;
    }
    final String path = imagePaths[index];
    try {
      images[index] = Image.createImage(path);
    } catch (final Exception error) {
      Midtown.showAlert(
          "Image loading",
          "Cannot load " + path + " - " + error.getMessage());
    }
  }

  /**
   * Only drops the reference; the next getImage reloads it from the resource.
   */
  public static final void unloadImage(final int index) {
    images[index] = null;
    System.gc();
  }

  /**
   * Draws digits right to left, and at least one digit even for 0. Each step moves left by
   * digitWidth-1, so neighbouring digits overlap by one column. With x 0, width 3 and digitWidth
   * 8, the value 42 puts '2' at 16 and '4' at 9, and padding fills 2.
   */
  public static final void drawNumber(
      final Graphics g,
      int value,
      final int x,
      final int y,
      final int imageIndex,
      final int digitWidth,
      final int width,
      final boolean padLeft) {
    final Image image = getImage(imageIndex);
    final int totalWidth = width * digitWidth;
    g.setClip(x, y, totalWidth, image.getHeight());

    int digits = 0;
    int rightX = x + totalWidth - 1;
    do {
      final int digit = value % 10;
      value = value / 10;
      rightX -= digitWidth - 1;
      digits++;
      g.setClip(rightX, y, digitWidth, image.getHeight());
      g.drawImage(image, rightX - (digit * digitWidth), y, Graphics.LEFT | Graphics.TOP);
    } while (value > 0);

    if (padLeft) {
      for (int pad = digits; pad < width; pad++) {
        rightX -= digitWidth - 1;
        g.setClip(rightX, y, digitWidth, image.getHeight());
        // The sheet is unshifted, so padding shows digit 0 as leading zeros.
        g.drawImage(image, rightX, y, Graphics.LEFT | Graphics.TOP);
      }
    }
  }

  public static final void unloadMenuImages() {
    unloadImage(30);
    unloadImage(31);
    unloadImage(33);
    unloadImage(34);
    unloadImage(35);
    unloadImage(36);
  }

  /**
   * Frees the car, tile and HUD sheets but keeps the traffic sheet loaded, since loadImage does
   * nothing when it is already cached.
   */
  public static final void releaseGameImages() {
    for (int i = 3; i < 11; i++) {
      unloadImage(i);
    }
    for (int i = 0; i < 7; i++) {
      unloadImage(12 + i);
    }
    unloadImage(20);
    unloadImage(22);
    unloadImage(23);
    unloadImage(27);
    unloadImage(28);
    loadImage(11);
  }

  public static final void loadMenuImages() {
    loadImage(30);
    loadImage(31);
    loadImage(33);
    loadImage(34);
    loadImage(35);
    loadImage(36);
  }

  /**
   * Frees the menu set, then loads the HUD, the traffic sheet, both sprites of the chosen car and
   * all seven tile sheets. It loads one checkpoint image by type: 0 gives 25, 1 gives 26 and any
   * other value gives 24.
   */
  public static final void loadTrackImages(
      final int carImage,
      final int checkpointType) {
    unloadImage(30);
    unloadImage(31);
    unloadImage(33);
    unloadImage(34);
    unloadImage(35);
    unloadImage(36);

    loadImage(20);
    loadImage(22);
    loadImage(23);
    loadImage(27);
    loadImage(28);
    loadImage(11);

    loadImage(carImage);
    // Index carImage+4 is the opponents' sprite of the same car.
    loadImage(carImage + 4);

    for (int i = 0; i < 7; i++) {
      loadImage(12 + i);
    }

    if (checkpointType == 0) {
      loadImage(25);
    } else if (checkpointType == 1) {
      loadImage(26);
    } else {
      loadImage(24);
    }

    System.gc();
  }

}
