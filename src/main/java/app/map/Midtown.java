/*
 * Runs the MIDlet lifecycle and a fixed-step loop on its own thread. startApp builds the display,
 * canvas and Race once. Each later startApp only resumes the race clock. Each loop pass bumps
 * CellIndex.tick, lets handleScreen react to the keys of the current screen, then repaints and
 * waits for the paint before sleeping. Every screen change goes through changeScreen, which resets
 * the selection, drops pending keys and stamps screenStart for the timed screens.
 */
package app.map;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import midtown.mobiles.sony_t630.GameScreen;
import midtown.mobiles.sony_t630.ImageBank;
import mobiles.sony_t630.SoundCanvas;

/**
 * The MIDlet: makes the canvas and the race, and runs the game loop, which handles the keys of
 * the screen shown (CellIndex.screen) about every 50 ms.
 */
public final class Midtown extends MIDlet implements Runnable {
  /** GameScreen's action slots. */
  private static final int UP = 0;
  private static final int DOWN = 1;
  private static final int LEFT = 2;
  private static final int RIGHT = 3;
  private static final int SELECT = 4;
  private static final int STAR = 5;
  private static final int POUND = 6;
  private static final int BACK = 7;
  /** The slot each digit key also sets, or -1. */
  private static final int[] DIGIT_SLOTS = {-1, -1, UP, -1, LEFT, SELECT, RIGHT, -1, DOWN, -1};
  /** The screens of main menu items 4 to 7. */
  private static final int[] MENU_SCREENS = {9, 11, 15, 10};
  private static final int TICK = 50;

  public static Race activeGame;
  private static Midtown instance;

  private Display display;
  private GameScreen canvas;
  private volatile boolean running;
  /**
   * Stays -1 until startApp loads the music.
   */
  private int music = -1;
  private long screenStart;
  /**
   * 0 until screen 1 first sees the canvas report a full page; the 3 s wait runs from then.
   */
  private long pageFullAt;

  protected void startApp() {
    // A non-null canvas means setup already ran, so a call after pauseApp only shifts the race
    // clock.
    if (canvas != null) {
      activeGame.resume();
      return;
    }
    display = Display.getDisplay(this);
    canvas = new GameScreen();
    activeGame = new Race();
    canvas.setModel(activeGame);
    display.setCurrent(canvas);
    // showAlert does nothing until this is set.
    instance = this;
    ImageBank.loadMenuImages();
    music = SoundCanvas.loadMusic("/res/music.mid");
    CellIndex.splashStart = System.currentTimeMillis();
    changeScreen(2, 0);
    running = true;
    // running is set before the thread starts so the loop's first test passes; destroyApp clears
    // it, and it is volatile so this thread sees that.
    new Thread(this).start();
  }

  protected void pauseApp() {
    activeGame.pause();
  }

  protected void destroyApp(final boolean unconditional) {
    running = false;
  }

  /**
   * Shows a message over the canvas for three seconds.
   */
  public static void showAlert(final String title, final String text) {
    if (instance != null) {
      final Alert alert = new Alert(title, text, null, AlertType.ERROR);
      alert.setTimeout(3000);
      instance.display.setCurrent(alert, instance.canvas);
    }
  }

  public void run() {
    long last = System.currentTimeMillis();
    while (running) {
      final long now = System.currentTimeMillis();
      // Milliseconds since the previous pass, sleep included; the first pass gives about 0.
      final int dt = (int) (now - last);
      last = now;
      CellIndex.tick++;
      handleScreen(now, dt);
      canvas.repaint();
      canvas.serviceRepaints();
      // Time left in the 50 ms step: if handling and painting took 30 ms the thread sleeps 20; if
      // they took 60 it still sleeps 1.
      final long rest = TICK - (System.currentTimeMillis() - now);
      try {
        Thread.sleep(rest > 0 ? rest : 1);
      } catch (InterruptedException e) {
      }
    }
  }

  private void handleScreen(final long now, final int dt) {
    final int screen = CellIndex.screen;
    // Read every tick, so a digit typed on any screen but the name row is dropped; -1 when none.
    final int digit = canvas.consumeDigit();
    final Race race = activeGame;
    // Music keeps looping except while racing (5), loading (6) and waiting to start (20).
    if (screen != 5 && screen != 6 && screen != 20) {
      SoundCanvas.loopMusic(music);
    }
    switch (screen) {
      case 2:
        // The splash lasts 2000 ms per image: 3 images give 6000 ms.
        if (anyKey() || now - CellIndex.splashStart >= CellIndex.splashImages.length * 2000L) {
          changeScreen(3, 0);
        }
        break;
      case 3:
        if (anyKey() || now - screenStart >= 3000L) {
          changeScreen(1, 0);
        }
        break;
      case 1:
        if (canvas.pageFull && pageFullAt == 0) {
          pageFullAt = now;
        }
        if (anyKey() || pageFullAt != 0 && now - pageFullAt >= 3000L) {
          changeScreen(4, 0);
        }
        break;
      case 4:
        CellIndex.selection = move(CellIndex.selection, TextTable.mainMenuIds.length - 1, UP, DOWN);
        if (key(SELECT)) {
          final int item = CellIndex.selection;
          // Items 0 to 3 are race modes, kept in race.mode. Items 4 to 7 open MENU_SCREENS[item -
          // 4], so item 6 opens screen 15.
          if (item < 4) {
            race.mode = item;
            changeScreen(7, 0);
          } else {
            changeScreen(MENU_SCREENS[item - 4], 0);
            if (item == 7) {
              canvas.loadCredits();
              canvas.scrollStart = now;
            }
          }
        } else if (key(BACK)) {
          changeScreen(19, 0);
        }
        break;
      case 9:
        if (CellIndex.selection == 0) {
          // The name row: a digit types a letter and does not act as the key it also is.
          if (digit != -1) {
            // The key character minus '0' gives the digit 0 to 9.
            CellIndex.input.press(digit - '0');
            if (DIGIT_SLOTS[digit - '0'] != -1) {
              canvas.consumeKey(DIGIT_SLOTS[digit - '0']);
            }
          }
          if (key(STAR)) {
            CellIndex.input.delete();
          }
          // The cursor blinks.
          canvas.dirty = true;
        } else if (key(LEFT) | key(RIGHT) | key(SELECT)) {
          if (CellIndex.selection == 1) {
            SoundCanvas.soundEnabled = !SoundCanvas.soundEnabled;
            SoundCanvas.stopMusic(music);
          } else {
            SoundCanvas.vibrationEnabled = !SoundCanvas.vibrationEnabled;
          }
        }
        // Rows 0 to 2: name, sound, vibration.
        CellIndex.selection = move(CellIndex.selection, 2, UP, DOWN);
        if (key(BACK)) {
          // The selection passed back marks the main menu item that opened this screen: 4 options,
          // 5 help pages, 6 screen 15, 7 credits.
          changeScreen(4, 4);
        }
        break;
      case 10:
        // Restarts the scroll after (creditCount + 1) seconds, e.g. 11000 ms for 10 credits.
        if (now - canvas.scrollStart >= (canvas.creditCount + 1) * 1000L) {
          canvas.scrollStart = now;
        }
        if (key(BACK) || key(SELECT)) {
          canvas.unloadCredits();
          changeScreen(4, 7);
        }
        break;
      case 11:
      case 12:
      case 13:
        // Pages 11 to 13 step with LEFT and RIGHT and stop at both ends.
        if (key(LEFT) && screen > 11) {
          changeScreen(screen - 1, 0);
        } else if (key(RIGHT) && screen < 13) {
          changeScreen(screen + 1, 0);
        } else if (key(BACK) || key(SELECT)) {
          changeScreen(4, 5);
        }
        break;
      case 15:
        if (key(SELECT)) {
          changeScreen(16, 0);
        } else if (key(BACK)) {
          changeScreen(4, 6);
        }
        break;
      case 16:
        if (key(BACK)) {
          changeScreen(15, 0);
        } else if (key(SELECT)) {
          changeScreen(4, 6);
        }
        break;
      case 7:
        CellIndex.selection = move(CellIndex.selection, 3, LEFT, RIGHT);
        // A stage with status 0 is locked and cannot be picked.
        if (key(SELECT) && CellIndex.statuses[race.mode][CellIndex.selection] != 0) {
          CellIndex.levelOffset = CellIndex.selection;
          CellIndex.trackIndex = CellIndex.selection;
          changeScreen(8, race.car);
        } else if (key(BACK)) {
          changeScreen(4, race.mode);
        }
        break;
      case 8:
        CellIndex.selection = move(CellIndex.selection, 3, LEFT, RIGHT);
        if (key(SELECT) && !CellIndex.locked[CellIndex.selection]) {
          race.car = CellIndex.selection;
          // State 0 marks the race as not yet run, so screen 17 offers to start it rather than
          // showing results.
          race.state = 0;
          changeScreen(17, 0);
        } else if (key(BACK)) {
          changeScreen(7, CellIndex.trackIndex);
        }
        break;
      case 17:
        if (race.state == 0) {
          if (key(SELECT)) {
            startLoading();
          } else if (key(BACK)) {
            changeScreen(8, race.car);
          }
        } else if (key(SELECT)) {
          if (race.unlockMessage != -1) {
            canvas.messageId = race.unlockMessage;
            changeScreen(18, 0);
          } else {
            changeScreen(7, CellIndex.trackIndex);
          }
        }
        break;
      case 18:
        if (key(SELECT)) {
          changeScreen(7, CellIndex.trackIndex);
        }
        break;
      case 6:
        // One step of loading a tick, each after its dot is drawn.
        if (GameScreen.dotCount >= race.loadStage && race.load()) {
          canvas.setUpScene();
          canvas.loadTileImages();
          race.start();
          // Makes the canvas pick the cells under the camera anew.
          CellIndex.cellX = -1;
          canvas.refreshScene();
          changeScreen(20, 0);
        }
        break;
      case 20:
        if (anyKey()) {
          race.state = 0;
          // Restarts the 4000 ms countdown from this key press, not from when loading ended.
          race.startTime = now;
          changeScreen(5, 0);
        }
        break;
      case 5:
        handleRace(race, dt);
        break;
      case 19:
        if (key(SELECT)) {
          destroyApp(true);
          notifyDestroyed();
        } else if (key(BACK)) {
          changeScreen(4, 0);
        }
        break;
    }
  }

  private void handleRace(final Race race, final int dt) {
    switch (race.state) {
      case 1:
        // break skips the controls, but update(dt) below still runs; it does nothing in state 4.
        if (key(BACK) || key(POUND)) {
          race.pause();
          break;
        }
        if (canvas.isKeyHeld(UP)) {
          race.hero.accelerate();
        } else if (canvas.isKeyHeld(DOWN)) {
          race.hero.brake();
        }
        if (canvas.isKeyHeld(LEFT)) {
          race.hero.steerLeft();
        } else if (canvas.isKeyHeld(RIGHT)) {
          race.hero.steerRight();
        }
        // A tap released before this tick has counted once.
        canvas.resetKeyPresses();
        break;
      case 2:
      case 3:
        if (race.countdown > 0) {
          // Keys pressed before the results show do not skip them.
          canvas.resetKeyPresses();
        } else {
          if (key(SELECT)) {
            leaveRace(17, 0);
          } else if (race.state == 3 && !race.isSingleMode() && key(BACK)) {
            startLoading();
          }
        }
        break;
      case 4:
        // Rows 0 resume, 1 restart, 2 quit to the menu.
        CellIndex.pauseSelection = move(CellIndex.pauseSelection, 2, UP, DOWN);
        if (key(SELECT)) {
          if (CellIndex.pauseSelection == 0) {
            race.resume();
            // resume only moves startTime on; the state must be set back to driving here.
            race.state = 1;
          } else if (CellIndex.pauseSelection == 1) {
            startLoading();
          } else {
            leaveRace(4, race.mode);
          }
        }
        break;
    }
    // Runs in every race state, so the countdown, the results delay and the clock advance.
    race.update(dt);
  }

  /** Loads the race anew: screen 6. */
  private void startLoading() {
    SoundCanvas.stopMusic(music);
    // Stage 0 makes load start over, reading the track and making the cars anew.
    activeGame.loadStage = 0;
    GameScreen.dotCount = -1;
    // The next pause menu opens on resume.
    CellIndex.pauseSelection = 0;
    changeScreen(6, 0);
  }

  /** Gives the memory of the race images back to the menus. */
  private void leaveRace(final int screen, final int selection) {
    // Race images are freed before the menu images load, so both sets are never held at once.
    ImageBank.releaseGameImages();
    ImageBank.loadMenuImages();
    changeScreen(screen, selection);
  }

  private void changeScreen(final int screen, final int selection) {
    CellIndex.screen = screen;
    CellIndex.selection = selection;
    // A key pressed on the old screen must not act on the new one.
    canvas.releaseAllKeys();
    canvas.anyKeyActive = false;
    canvas.dirty = true;
    screenStart = System.currentTimeMillis();
  }

  /**
   * True once for a press of the slot; the screen is then drawn again.
   */
  private boolean key(final int slot) {
    if (canvas.consumeKey(slot)) {
      canvas.dirty = true;
      return true;
    }
    return false;
  }

  private boolean anyKey() {
    boolean pressed = canvas.anyKeyActive;
    // Every slot up to BACK is consumed, so the press that skips a screen does not act on the
    // next.
    for (int slot = 0; slot <= BACK; slot++) {
      pressed |= canvas.consumeKey(slot);
    }
    canvas.anyKeyActive = false;
    return pressed;
  }

  /**
   * Steps value down with the less key and up with the more key, within 0 to last.
   */
  private int move(final int value, final int last, final int less, final int more) {
    // LESS is tested first, so if it was pressed at 0 a MORE press in the same tick can still step
    // up. Neither key wraps: at 0 a LESS press is dropped.
    if (key(less) && value > 0) {
      return value - 1;
    }
    if (key(more) && value < last) {
      return value + 1;
    }
    return value;
  }
}
