package app.map;

import java.util.Vector;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the game once per test JVM in MicroEmulator's headless phone and presses its buttons
 * as a player would: SOFT1 and SOFT2 are the soft keys, then UP, DOWN, LEFT, RIGHT, SELECT, the
 * digits, ASTERISK and POUND.
 */
final class Phone {
  private static boolean started;

  static synchronized void start() {
    if (!started) {
      System.setProperty("java.awt.headless", "true");
      Headless.main(new String[] {"--appclassloader", "system", "app.map.Midtown"});
      started = true;
    }
  }

  /** Starts the game and passes the splash, title and intro screens to the main menu. */
  static void toMainMenu() {
    start();
    for (int i = 0; i < 10 && CellIndex.screen != 4; i++) {
      press("5");
    }
    waitFor(4);
  }

  static void press(final String name) {
    hold(name, 60);
  }

  /** Holds the button down for millis, then waits a few ticks for the game loop. */
  static void hold(final String name, final long millis) {
    final J2SEButton button = button(name);
    final J2SEInputMethod input = (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
    input.buttonPressed(button, '\0');
    sleep(millis);
    input.buttonReleased(button, '\0');
    ticks(3);
  }

  /** Waits for the game loop to run count more times. */
  static void ticks(final int count) {
    final int end = CellIndex.tick + count;
    final long limit = System.currentTimeMillis() + 5000;
    while (CellIndex.tick < end && System.currentTimeMillis() < limit) {
      sleep(10);
    }
  }

  static void waitFor(final int screen) {
    final long end = System.currentTimeMillis() + 10000;
    while (CellIndex.screen != screen && System.currentTimeMillis() < end) {
      sleep(20);
    }
    if (CellIndex.screen != screen) {
      throw new AssertionError("screen " + CellIndex.screen + " instead of " + screen);
    }
  }

  static void sleep(final long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new RuntimeException(e);
    }
  }

  private static J2SEButton button(final String name) {
    final Vector[] lists = {DeviceFactory.getDevice().getButtons(), DeviceFactory.getDevice().getSoftButtons()};
    for (int l = 0; l < lists.length; l++) {
      for (int i = 0; i < lists[l].size(); i++) {
        final J2SEButton button = (J2SEButton) lists[l].elementAt(i);
        if (button.getName().equals(name)) {
          return button;
        }
      }
    }
    throw new IllegalArgumentException(name);
  }
}
