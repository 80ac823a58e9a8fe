/*
 * Draws every menu, text and race screen of the game on an MIDP Canvas, and turns key and
 * soft-command events into action and digit flags for the rest of the program. drawContent picks a
 * painter from the shared CellIndex.screen value, reading layout and progress data from CellIndex
 * and strings from TextTable, and it paints only when the dirty flag is set or a second has
 * passed. Input arrives through keyPressed, keyReleased and commandAction, all funnelled through
 * setKeyState into latched flags that the game loop reads with isKeyHeld, consumeKey or
 * consumeDigit and clears with resetKeyPresses or releaseAllKeys. setModel must supply the Race
 * before setUpScene, refreshScene or any screen that reads race. The text painters share one wrap
 * buffer, filled by wrapText and drawn by drawTextLines.
 */
package midtown.mobiles.sony_t630;

import app.map.CellIndex;
import app.map.MapRenderer;
import app.map.Midtown;
import app.map.Race;
import app.map.TextTable;
import mobiles.sony_t630.SoundCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends SoundCanvas implements CommandListener {

    /**
     * Canvas size, captured once in the constructor; every layout below is computed from these two
     * values.
     */
    private int screenWidth;
    private int screenHeight;

    /**
     * Static copy of screenWidth, so the static drawBadge can place right-aligned boxes without an
     * instance.
     */
    private static int canvasWidth;
    private MapRenderer renderer;
    /**
     * Scratch buffer reused by formatTime, which clears it at the start of each call.
     */
    private static StringBuffer textBuffer = new StringBuffer();
    private Race race;
    /**
     * One slot per action (0 up, 1 down, 2 left, 3 right, 4 fire, 5 star, 6 pound, 7 help), true
     * while the key is down and following both press and release.
     */
    private boolean[] keyHeld = new boolean[8];
    /**
     * Latches true on a press and is not cleared by the release, so a tap shorter than a game tick
     * is still seen until consumeKey, resetKeyPresses or releaseAllKeys clears it.
     */
    private boolean[] keyPressedFlag = new boolean[8];

    /**
     * Set by any key press and cleared only by resetKeyPresses.
     */
    public boolean anyKeyActive;

    /**
     * Indexed by key code minus KEY_NUM0. It is set on every digit press, including the digits
     * also mapped to directions, and only consumeDigit clears it.
     */
    private boolean[] digitPressed = new boolean[10];
    private boolean[] digitTyped = new boolean[10];

    private Command helpCommand;
    private Command okCommand;

    /**
     * Output of wrapText, read by drawTextLines. Wrapping to more than 25 lines would overrun it,
     * and drawScrollingText adds one extra blank entry after the wrapped text.
     */
    private String[] lines = new String[25];
    /**
     * Compared by reference, not by content, to decide whether the previous wrap can be reused.
     */
    private String lastText;
    private int lineCount;

    public int messageId = -1;

    private String[] creditLines;
    private boolean[] creditHighlight;

    public int creditCount;

    /**
     * Start time of the credits scroll. It is public and is not assigned in this class, so whoever
     * opens the credits screen must set it.
     */
    public long scrollStart;
    /**
     * Zero until the first scrolling-text frame sets it; the scroll position is measured from this
     * moment.
     */
    private long introStart;

    /**
     * Raised once the last wrapped line of the scrolling intro has entered the drawn range;
     * nothing in this class clears it.
     */
    public boolean pageFull;
    /**
     * Set by loadCredits so that the next credits frame paints the whole screen, including header
     * and badge; later frames repaint only the scrolling band.
     */
    private boolean headerPending;

    /**
     * Source rectangles {x, y, width, height} of the three 16x16 stage-status icons on image sheet
     * 31.
     */
    public static final int[] iconWon = {0, 0, 16, 16};
    public static final int[] iconOpen = {16, 0, 16, 16};
    public static final int[] iconLocked = {32, 0, 16, 16};
    /**
     * Source rectangles of two 20x12 frames on sheet 35; the option bars and stat bars tile frame
     * 1 as their fill.
     */
    public static final int[][] barFrames = {{0, 0, 20, 12}, {20, 0, 20, 12}};
    /**
     * Top-left positions of 9x9 arrow glyphs on sheet 35. drawOptionBar uses pair 0 and 1 for
     * centered bars and pair 2 and 3 otherwise.
     */
    public static final int[][] iconOffsets = {{0, 12}, {9, 12}, {18, 12}, {28, 12}};
    /**
     * Number of dots drawn after the loading label; it grows by one per loading frame until it
     * reaches race.loadStage.
     */
    public static int dotCount = 0;

    /**
     * The order matches action slots 0 to 4, so the index of a matching game action is the action
     * slot itself.
     */
    private static final int[] gameActionCodes = {
        Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE
    };

    /**
     * Both start at 9 and the constructor replaces them with each font's height minus 3; they set
     * the line spacing of the text and menu painters.
     */
    private static int largeRowHeight = 9;
    private static int smallRowHeight = 9;

    /**
     * Evaluated once, when the class is initialised, from the starting smallRowHeight of 9. It is
     * therefore 14 and does not follow the font-based value set later.
     */
    public static final int footerHeight = smallRowHeight + 4 + 1;

    /**
     * When false, drawContent returns without painting. Key presses, showNotify and the animated
     * screens set it.
     */
    public boolean dirty;

    /**
     * Used by the one-second forced repaint in drawContent.
     */
    private long lastPaintTime;

    /**
     * Sizes the map cell from the longer screen side, creates the renderer, derives the row
     * heights from the shared fonts and registers the two soft commands.
     */
    public GameScreen() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        canvasWidth = screenWidth;
        // Rounds the longer side up past the next multiple of 16, so a cell always exceeds the
        // screen: 176 gives (11 + 1) * 16 = 192, and exactly 128 gives 144 rather than 128.
        if (screenWidth >= screenHeight) {
            CellIndex.cellSize = ((screenWidth >> 4) + 1) << 4;
        } else {
            CellIndex.cellSize = ((screenHeight >> 4) + 1) << 4;
        }
        renderer = new MapRenderer();
        largeRowHeight = CellIndex.largeFont.getHeight() - 3;
        smallRowHeight = CellIndex.smallFont.getHeight() - 3;
        // Both commands have empty labels; commandAction turns them into the pseudo key codes -100
        // and -200.
        helpCommand = new Command("", Command.HELP, 1);
        okCommand = new Command("", Command.OK, 0);
        addCommand(helpCommand);
        addCommand(okCommand);
        setCommandListener(this);
        lastPaintTime = System.currentTimeMillis();
    }

    /**
     * Sends a press and an immediate release through setKeyState. The release clears keyHeld but
     * the latched keyPressedFlag stays, so help reaches action 7 and OK reaches fire (action 4)
     * like a short key tap.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == helpCommand) {
            setKeyState(-100, true);
            setKeyState(-100, false);
        } else if (command == okCommand) {
            setKeyState(-200, true);
            setKeyState(-200, false);
        }
    }

    public final void loadTileImages() {
        renderer.loadTileImages();
    }

    public final void setModel(Race model) {
        race = model;
    }

    /**
     * True while the key is down or after an unconsumed press. Unlike consumeKey, this check
     * clears nothing.
     */
    public final boolean isKeyHeld(int key) {
        return keyHeld[key] || keyPressedFlag[key];
    }

    public final boolean hasDigitInput() {
        // Loops over the key codes of '0' to '9'; the array index is the code minus KEY_NUM0.
        for (int i = Canvas.KEY_NUM0; i <= Canvas.KEY_NUM9; i++) {
            if (digitPressed[i - Canvas.KEY_NUM0] || digitTyped[i - Canvas.KEY_NUM0]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true at most once per press, because it clears both the held and the latched flag. A
     * key still held down reads false until it is pressed again.
     */
    public final boolean consumeKey(int action) {
        if (keyHeld[action] || keyPressedFlag[action]) {
            keyHeld[action] = false;
            keyPressedFlag[action] = false;
            return true;
        }
        return false;
    }

    /**
     * Returns the key code (KEY_NUM0 to KEY_NUM9), not the digit value, of the lowest pending
     * digit and clears only that digit. It returns -1 when none is pending, so several pending
     * digits come back over several calls.
     */
    public final int consumeDigit() {
        for (int i = Canvas.KEY_NUM0; i <= Canvas.KEY_NUM9; i++) {
            if (digitPressed[i - Canvas.KEY_NUM0] || digitTyped[i - Canvas.KEY_NUM0]) {
                digitPressed[i - Canvas.KEY_NUM0] = false;
                digitTyped[i - Canvas.KEY_NUM0] = false;
                return i;
            }
        }
        return -1;
    }

    /**
     * Requires setModel first, since it reads race.track. It sets a full-screen viewport and hands
     * the race state and the track to the renderer.
     */
    public final void setUpScene() {
        renderer.setViewport(0, 0, screenWidth, screenHeight);
        renderer.setGameState(race);
        renderer.setMap(race.track);
    }

    /**
     * Moves the camera onto the hero, resets scrolling and recomputes the cell block, ready for
     * the first race frame.
     */
    public final void refreshScene() {
        renderer.updateCamera(race.hero);
        renderer.updateCamera(race.hero);
        renderer.resetScroll();
        updateCellIndices();
    }

    private final void fillBackground(Graphics graphics, int color) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Skips painting unless dirty is set or more than 1000 ms have passed since the last paint.
     * Screens that set dirty again after drawing (1, 2, 3, 5, 6, 10, 20) animate on every call;
     * static screens redraw only after input, showNotify or the one-second timeout.
     */
    protected final void drawContent(Graphics graphics) {
        if (System.currentTimeMillis() - lastPaintTime > 1000L) {
            dirty = true;
        }
        if (!isShown() || !dirty) {
            return;
        }
        dirty = false;
        lastPaintTime = System.currentTimeMillis();
        // Screens 5, 6, 10 and 20 paint over what is already there: the race view covers the
        // screen itself, screen 10 does its own fill, and screens 6 and 20 redraw only a small
        // strip.
        if (CellIndex.screen != 5 && CellIndex.screen != 6 && CellIndex.screen != 20 && CellIndex.screen != 10) {
            fillBackground(graphics, 0x101A55);
        }
        switch (CellIndex.screen) {
            case 1:
                drawScrollingText(graphics);
                dirty = true;
                return;
            case 2:
                drawSplash(graphics);
                dirty = true;
                return;
            case 3:
                drawCenteredText(graphics);
                dirty = true;
                return;
            case 4:
                drawMainMenu(graphics);
                return;
            // The race view: the camera follows the hero, the four visible map cells are
            // refreshed, then the renderer paints.
            case 5:
                dirty = true;
                renderer.updateCamera(race.hero);
                updateCellIndices();
                renderer.paint(graphics);
                return;
            case 6:
                dirty = true;
                drawLoading(graphics);
                return;
            case 7:
                drawStageSelection(graphics);
                return;
            case 8:
                drawCarSelection(graphics);
                return;
            case 9:
                drawOptions(graphics);
                return;
            case 10:
                drawCredits(graphics);
                dirty = true;
                return;
            case 11:
                drawRecords(graphics, 0);
                return;
            case 12:
                drawRecords(graphics, 1);
                return;
            case 13:
                drawTotals(graphics);
                return;
            case 15:
                drawHelp(graphics);
                return;
            case 16:
                drawAbout(graphics);
                return;
            case 17:
                drawBriefing(graphics);
                return;
            case 18:
                drawMessage(graphics);
                return;
            case 19:
                drawExitQuestion(graphics);
                break;
            case 20:
                dirty = true;
                drawBlinkPrompt(graphics);
                return;
        }
        return;
    }

    /**
     * Converts the camera position to a cell column and row. When the cell changes, it stores the
     * row-major indices of the 2x2 block of cells the view can overlap.
     */
    private final void updateCellIndices() {
        int lastCellX = CellIndex.cellX;
        int lastCellY = CellIndex.cellY;
        CellIndex.cellX = MapRenderer.cameraX / CellIndex.cellSize;
        CellIndex.cellY = MapRenderer.cameraY / CellIndex.cellSize;
        // Pulls the cell back by one at the last column or row, so that x + 1 and y + 1 stay
        // inside the grid; the row bound also uses columns.
        if (CellIndex.cellX >= CellIndex.columns - 1) {
            CellIndex.cellX--;
        }
        if (CellIndex.cellY >= CellIndex.columns - 1) {
            CellIndex.cellY--;
        }
        // The same cell as last time leaves the stored indices as they are.
        if (lastCellX == CellIndex.cellX && lastCellY == CellIndex.cellY) {
            return;
        }
        // The order is top-left, below, right, below-right. With columns 8, cellSize 144 and the
        // camera at (300, 100), cellX is 2 and cellY is 0, giving 2, 10, 3 and 11.
        CellIndex.cellIndices[0] = CellIndex.cellY * CellIndex.columns + CellIndex.cellX;
        CellIndex.cellIndices[1] = (CellIndex.cellY + 1) * CellIndex.columns + CellIndex.cellX;
        CellIndex.cellIndices[2] = CellIndex.cellY * CellIndex.columns + CellIndex.cellX + 1;
        CellIndex.cellIndices[3] = (CellIndex.cellY + 1) * CellIndex.columns + CellIndex.cellX + 1;
    }

    // Splits text into lines narrower than maxWidth; the result is cached for the same string instance.
    private final int wrapText(String text, int maxWidth) {
        // maxWidth is not part of the cache key, so the same string instance wrapped at a
        // different width returns the old lines. Alternating two strings, as drawAbout does,
        // rewraps each of them on every frame.
        if (lastText == text) {
            return lineCount;
        }
        lastText = text;
        lineCount = 0;
        int start = 0;
        int breakIndex = 0;
        // Each pass emits one line from start to end. A breakIndex of -1 means no space is left
        // after the previous line, so the remainder becomes one line whatever its width.
        while (start < text.length()) {
            int end;
            if (breakIndex == -1) {
                end = text.length();
            } else {
                end = breakIndex;
                // Advances end to the furthest space whose prefix from start is narrower than
                // maxWidth. The search begins at end + 1, so the space a line starts with is
                // skipped.
                while (true) {
                    breakIndex = text.indexOf(' ', end + 1);
                    if (breakIndex == -1) {
                        break;
                    }
                    if (!(CellIndex.smallFont.stringWidth(text.substring(start, breakIndex)) < maxWidth)) {
                        break;
                    }
                    end = breakIndex;
                }
                // When no space follows and the whole remainder fits, the remainder is taken now
                // instead of on a later pass.
                if (breakIndex == -1
                        && CellIndex.smallFont.stringWidth(text.substring(start, text.length())) < maxWidth) {
                    end = text.length();
                }
            }
            // Breaks fall on spaces and start is set to the break, so every line after the first
            // begins with a space. For example, "aa bb cc" with room only for "aa bb" gives "aa
            // bb" and " cc".
            lines[lineCount] = text.substring(start, end);
            start = end;
            lineCount++;
        }
        return lineCount;
    }

    /**
     * Draws the lines from the last wrapText call in smallFont, each row smallRowHeight + padding
     * below the previous one; wrapText must be called first.
     */
    private final void drawTextLines(Graphics graphics, int x, int y, int anchor, int padding) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(CellIndex.smallFont);
        for (int i = 0; i < lineCount; i++) {
            graphics.drawString(lines[i], x, y + i * (smallRowHeight + padding), anchor);
        }
    }

    /**
     * The rightLabel badge passes 40 (RIGHT | BOTTOM) and sits at the right edge; the leftLabel
     * badge passes 36 (LEFT | BOTTOM) and sits at the left edge.
     */
    private final void drawHeader(Graphics graphics, boolean fillScreen, int headerIndex, int leftLabel, int rightLabel) {
        // A header index draws an 18 px top bar showing that string, and fillScreen adds the side
        // bar starting 18 px down; -1 in any index skips that part.
        if (headerIndex != -1) {
            int barHeight = 18;
            drawTopBar(graphics, TextTable.strings[headerIndex], barHeight);
        }
        int sideWidth = 18;
        if (fillScreen) {
            drawSideBar(graphics, sideWidth);
        }
        if (rightLabel != -1) {
            drawBadge(graphics, screenWidth, screenHeight, TextTable.strings[rightLabel], CellIndex.smallFont, 40);
        }
        if (leftLabel != -1) {
            drawBadge(graphics, 0, screenHeight, TextTable.strings[leftLabel], CellIndex.smallFont, 36);
        }
    }

    /**
     * Scrolls the wrapped intro text up by one largeFont line every 600 ms, drawing only the lines
     * inside the visible window.
     */
    private final void drawScrollingText(Graphics graphics) {
        if (introStart == 0L) {
            introStart = System.currentTimeMillis();
        }
        fillBackground(graphics, 0xFFFFFF);
        graphics.setColor(0);
        graphics.setFont(CellIndex.largeFont);
        int lineIndex = wrapText(TextTable.strings[16], screenWidth);
        // Adds a blank line after the text; lineIndex now counts it, so pageFull waits for one
        // extra line.
        lines[lineIndex++] = "";
        long elapsed = System.currentTimeMillis() - introStart;
        // With a font height of 12 and 1500 ms elapsed, pixelOffset is 30 and firstLine is 1, so y
        // starts at 20 - (30 - 12) = 2.
        int pixelOffset = (int) (elapsed * CellIndex.largeFont.getHeight() / 600L);
        int firstLine = Math.max(0, (int) (elapsed / 600L) - 1);
        // The window spans the screen height in lines plus two: with height 120 and font 12, it
        // draws lines firstLine to firstLine + 11.
        int lastLine = Math.min(lineIndex, firstLine + (screenHeight / CellIndex.largeFont.getHeight() + 1) + 1);
        if (lastLine == lineIndex) {
            pageFull = true;
        }
        int y = 20 - (pixelOffset - firstLine * CellIndex.largeFont.getHeight());
        for (int i = firstLine; i < lastLine; i++) {
            graphics.drawString(lines[i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            // Rows are placed 2 px closer than the scroll step, which uses the full font height.
            y += CellIndex.largeFont.getHeight() - 2;
        }
    }

    /**
     * Centres the wrapped text vertically using smallRowHeight per line; drawTextLines then draws
     * in smallFont and adds 1 px per row.
     */
    private final void drawCenteredText(Graphics graphics) {
        fillBackground(graphics, 0xFFFFFF);
        graphics.setColor(0);
        graphics.setFont(CellIndex.largeFont);
        int lineCount = wrapText(TextTable.strings[121], screenWidth);
        drawTextLines(graphics, screenWidth / 2, (screenHeight - lineCount * smallRowHeight) / 2, Graphics.HCENTER | Graphics.TOP, 1);
    }

    /**
     * Advances dotCount by one per frame while it is behind race.loadStage, so the dots follow
     * loading progress; nothing is drawn once the two match.
     */
    private final void drawLoading(Graphics graphics) {
        if (dotCount < race.loadStage) {
            dotCount++;
            // Taken only when dotCount was -1 before the increment. It paints the full loading
            // page: background, header, side bar, the mode-specific text and the label.
            if (dotCount == 0) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x192466);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawHeader(graphics, true, 37, -1, -1);
                // The width left of the 20 px side bar. The text is centred in it and placed
                // between the 18 px top bar and a 15 px bottom margin.
                int textWidth = getContentWidth();
                int lineCount = wrapText(TextTable.strings[TextTable.loadingTextIds[race.mode]], textWidth);
                graphics.setColor(0xFFFFFF);
                drawTextLines(graphics, textWidth / 2, 18 + (screenHeight - lineCount * smallRowHeight - 18 - 15) / 2, Graphics.HCENTER | Graphics.TOP, 1);
                drawShadowText(graphics, 5, screenHeight - 8, TextTable.strings[36], 0xFFFFFF, CellIndex.smallFont, 6);
            } else {
                // Otherwise only the label strip at the bottom left is cleared and redrawn, with
                // one dot per counted stage, each 5 px apart.
                int textWidth = CellIndex.smallFont.stringWidth(TextTable.strings[36]);
                int barHeight = smallRowHeight;
                graphics.setClip(5, screenHeight - 8 - barHeight / 2, textWidth, barHeight);
                graphics.setColor(0x192466);
                graphics.fillRect(5, screenHeight - 8 - barHeight / 2, textWidth, barHeight);
                drawShadowText(graphics, 5, screenHeight - 8, TextTable.strings[36], 0xFFFFFF, CellIndex.smallFont, 6);
                int dotX = 5 + CellIndex.smallFont.stringWidth(TextTable.strings[36]);
                for (int i = 0; i < dotCount; i++) {
                    drawShadowText(graphics, dotX, screenHeight - 8, ".", 0xFFFFFF, CellIndex.smallFont, 6);
                    dotX += 5;
                }
            }
        }
    }

    /**
     * Blinks a prompt at the bottom left. The strip is filled with the background every frame, and
     * the text is drawn only when bit 4 of tick is 0, giving 16 ticks visible and 16 hidden.
     */
    private final void drawBlinkPrompt(Graphics graphics) {
        int textWidth = CellIndex.smallFont.stringWidth(TextTable.strings[1]);
        int barHeight = smallRowHeight + 3;
        graphics.setClip(5, screenHeight - 9 - barHeight / 2, textWidth, barHeight + 1);
        graphics.setColor(0x192466);
        graphics.fillRect(5, screenHeight - 9 - barHeight / 2, textWidth, barHeight + 1);
        if ((CellIndex.tick >> 4 & 1) == 0) {
            drawShadowText(graphics, 5, screenHeight - 8, TextTable.strings[1], 0xFFFFFF, CellIndex.smallFont, 6);
        }
    }

    /**
     * Shows each splash image for 2 seconds, counted from CellIndex.splashStart; 4500 ms elapsed
     * shows index 2. After the last image, only the white fill is drawn.
     */
    private final void drawSplash(Graphics graphics) {
        fillBackground(graphics, 0xFFFFFF);
        int elapsed = (int) ((System.currentTimeMillis() - CellIndex.splashStart) / 2000L);
        if (elapsed < CellIndex.splashImages.length) {
            graphics.drawImage(ImageBank.getImage(CellIndex.splashImages[elapsed]), screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Scrolls the credit lines up by one largeFont height per second, inside the band between the
     * 18 px top bar and the footer. loadCredits must run first, since creditLines is read here.
     */
    private final void drawCredits(Graphics graphics) {
        if (headerPending) {
            fillBackground(graphics, 0x101A55);
        } else {
            graphics.setColor(0x101A55);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 18, screenWidth, screenHeight - 18 - footerHeight);
        }
        // Clipping to the band keeps scrolled lines off the header and badge, which later frames
        // do not repaint.
        graphics.setClip(0, 18, screenWidth, screenHeight - 18 - footerHeight);
        long elapsed = System.currentTimeMillis() - scrollStart;
        int pixelOffset = (int) (elapsed * CellIndex.largeFont.getHeight() / 1000L);
        int firstLine = Math.max(0, (int) (elapsed / 1000L) - 1);
        // The number of lines that can intersect the band; lastLine adds one more for the partly
        // hidden line below.
        int visibleLines = (screenHeight - 18 - footerHeight) / CellIndex.largeFont.getHeight() + 1;
        int lastLine = Math.min(creditCount, firstLine + visibleLines + 1);
        int y = 18 - (pixelOffset - firstLine * CellIndex.largeFont.getHeight());
        graphics.setFont(CellIndex.smallFont);
        // Each line's colour comes from creditHighlight. Rows advance by the smallFont height
        // while the scroll uses the largeFont height.
        for (int i = firstLine; i < lastLine; i++) {
            if (creditHighlight[i]) {
                graphics.setColor(0xF7EF6C);
            } else {
                graphics.setColor(0xFFFFFF);
            }
            graphics.drawString(creditLines[i], screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += CellIndex.smallFont.getHeight();
        }
        if (headerPending) {
            drawHeader(graphics, false, 7, -1, -1);
            drawBadge(graphics, 0, screenHeight, TextTable.strings[27], CellIndex.smallFont, 36);
            headerPending = false;
        }
    }

    /**
     * Lists each help string prefixed with its label, and splits the last entry over two rows.
     */
    private final void drawHelp(Graphics graphics) {
        drawHeader(graphics, false, 41, 27, 29);
        int y = 20;
        for (int i = 0; i < TextTable.infoTextIds.length; i++) {
            String line = CellIndex.infoLabels[i] + TextTable.strings[TextTable.infoTextIds[i]];
            // Splits at the first space at or after the middle of the entry. The entry must
            // contain such a space or substring throws, and the second half keeps that leading
            // space.
            if (i == TextTable.infoTextIds.length - 1) {
                int breakAt = line.indexOf(" ", line.length() / 2);
                drawShadowText(graphics, canvasWidth / 2, y, line.substring(0, breakAt), 0xFFFFFF, CellIndex.smallFont, 1);
                drawShadowText(graphics, canvasWidth / 2, y + CellIndex.smallFont.getHeight() - 3, line.substring(breakAt, line.length()), 0xFFFFFF, CellIndex.smallFont, 1);
            } else {
                drawShadowText(graphics, screenWidth / 2, y, line, 0xFFFFFF, CellIndex.smallFont, 1);
                y += smallRowHeight;
            }
        }
    }

    /**
     * Draws two wrapped texts: the first under the top bar from y 18, the second bottom-aligned so
     * that its last row ends 4 px above the footer.
     */
    private final void drawAbout(Graphics graphics) {
        drawHeader(graphics, false, 41, 27, 22);
        graphics.setColor(0xFFFFFF);
        wrapText(TextTable.strings[122], screenWidth - 2);
        drawTextLines(graphics, canvasWidth / 2, 18, Graphics.HCENTER | Graphics.TOP, 1);
        int lineCount = wrapText(TextTable.strings[123], screenWidth - 2);
        int textY = screenHeight - footerHeight - lineCount * smallRowHeight - 4;
        drawTextLines(graphics, canvasWidth / 2, textY, Graphics.HCENTER | Graphics.TOP, 1);
    }

    /**
     * Draws the option labels on the left and their current values in a second column at the
     * middle of the screen. It uses the same row step as drawMenuItem, so the two columns line up.
     */
    private final void drawOptions(Graphics graphics) {
        // The right badge (string 17) appears only when item 3 is selected.
        drawHeader(graphics, false, 6, 27, CellIndex.selection == 3 ? 17 : -1);
        int y = 33;
        for (int i = 0; i < TextTable.optionTextIds.length; i++) {
            y = drawMenuItem(graphics, y, 0, TextTable.strings[TextTable.optionTextIds[i]], i == CellIndex.selection,
                    i == CellIndex.selection ? 0xF69300 : 0xFFFFFF);
        }
        // Row 0 shows the text being entered, then any pending character after a space, then a
        // blinking cursor.
        String display = CellIndex.input.getText();
        char inputChar = CellIndex.input.getChar();
        if (inputChar != 0) {
            display = display + " " + inputChar;
        }
        // True when tick % 10 is 6 to 9, so the cursor shows for 4 ticks out of every 10.
        boolean showCursor = CellIndex.tick % 10 > 5;
        if (CellIndex.selection == 0 && showCursor) {
            display = display + "_";
        }
        drawShadowText(graphics, screenWidth / 2 + 5, 33, display, 0xFFFFFF, CellIndex.largeFont, 16);
        y = 33 + (largeRowHeight + 2);
        String soundLabel = SoundCanvas.soundEnabled ? TextTable.strings[43] : TextTable.strings[44];
        drawShadowText(graphics, screenWidth / 2 + 5, y, soundLabel, 0xFFFFFF, CellIndex.largeFont, 16);
        y += largeRowHeight + 2;
        String vibeLabel = SoundCanvas.vibrationEnabled ? TextTable.strings[43] : TextTable.strings[44];
        drawShadowText(graphics, screenWidth / 2 + 5, y, vibeLabel, 0xFFFFFF, CellIndex.largeFont, 16);
        if (CellIndex.selection == 0) {
            drawShadowText(graphics, 10, screenHeight - 25, TextTable.strings[42], 0xFFFFFF, CellIndex.largeFont, 2);
        }
    }

    /**
     * Lists the four stage times of one race mode with their sum below a two-colour rule. The bar
     * shows its left arrow only for mode 1 and its right arrow for every mode.
     */
    private final void drawRecords(Graphics graphics, int mode) {
        drawHeader(graphics, false, 5, -1, 22);
        int y = 20;
        drawOptionBar(graphics, 0, 20, screenWidth * 5 / 6 + 15, mode == 1, true,
                TextTable.strings[TextTable.modeNameIds[mode]], CellIndex.smallFont, false);
        y += 17;
        int total = 0;
        for (int i = 0; i < 4; i++) {
            // Mode 0 takes its stage names from stageNameBase[3] and mode 1 from stageNameBase[2].
            int stageIndex = TextTable.stageNameBase[mode == 0 ? 3 : 2];
            int subStage = stageIndex + i;
            int stageTime = CellIndex.stageTimes[mode][i];
            drawShadowText(graphics, 1, y, TextTable.strings[subStage], 0xFFFFFF, CellIndex.largeFont, 4);
            drawShadowText(graphics, screenWidth, y, formatTime(stageTime), 0xF7F8A6, CellIndex.largeFont, 8);
            total += stageTime;
            y += largeRowHeight + 2;
        }
        y++;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xF7F8A6);
        graphics.drawLine(1, y, screenWidth - 1, y);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(1, y + 1, screenWidth - 1, y + 1);
        y += 5;
        drawShadowText(graphics, 1, y, TextTable.strings[72], 0xFFFFFF, CellIndex.largeFont, 4);
        drawShadowText(graphics, screenWidth, y, formatTime(total), 0xF7F8A6, CellIndex.largeFont, 8);
    }

    /**
     * Shows each of the two modes' four-stage totals, using two rows per mode, then the combined
     * total of all eight times.
     */
    private final void drawTotals(Graphics graphics) {
        drawHeader(graphics, false, 5, -1, 22);
        int y = 20;
        drawOptionBar(graphics, 0, 20, screenWidth * 5 / 6 + 5, true, false,
                TextTable.strings[69], CellIndex.smallFont, false);
        y += 17;
        int combined = 0;
        for (int mode = 0; mode < 2; mode++) {
            int sum = 0;
            for (int stage = 0; stage < 4; stage++) {
                sum += CellIndex.stageTimes[mode][stage];
            }
            drawShadowText(graphics, 1, y, TextTable.strings[TextTable.modeNameIds[mode]], 0xFFFFFF, CellIndex.largeFont, 4);
            y += largeRowHeight;
            drawShadowText(graphics, screenWidth, y, formatTime(sum), 0xF7F8A6, CellIndex.largeFont, 8);
            y += largeRowHeight + 2;
            combined += sum;
        }
        y++;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xF7F8A6);
        graphics.drawLine(1, y, screenWidth - 1, y);
        graphics.setColor(0xFFFFFF);
        graphics.drawLine(1, y + 1, screenWidth - 1, y + 1);
        y += 5;
        drawShadowText(graphics, 1, y, TextTable.strings[72], 0xFFFFFF, CellIndex.largeFont, 4);
        drawShadowText(graphics, screenWidth, y, formatTime(combined), 0xF7F8A6, CellIndex.largeFont, 8);
    }

    /**
     * Shows the selected stage of the current race mode: its name bar, a row of four status icons
     * with a frame round the selection, and either a locked notice or, in modes 2 and 3, the
     * stored time.
     */
    private final void drawStageSelection(Graphics graphics) {
        String timeText = "";
        int headerIndex;
        switch (race.mode) {
            case 0:
            case 1:
                headerIndex = TextTable.modeTitleIds[race.mode];
                break;
            case 2:
                headerIndex = 3;
                timeText = formatTime(CellIndex.stageTimes[1][CellIndex.selection]);
                break;
            default:
                headerIndex = 4;
                timeText = formatTime(CellIndex.stageTimes[0][CellIndex.selection]);
                break;
        }
        // The right badge is hidden while the selected stage has status 0.
        drawHeader(graphics, false, headerIndex, 27, CellIndex.statuses[race.mode][CellIndex.selection] == 0 ? -1 : 17);
        int labelIndex = TextTable.stageNameBase[race.mode] + CellIndex.selection;
        // Modes 0 and 1 show one fixed arrow each. Other modes hide the left arrow on stage 0 and
        // the right arrow on stage 3.
        if (race.mode == 0 || race.mode == 1) {
            drawOptionBar(graphics, 0, 24, screenWidth, race.mode == 0, race.mode == 1,
                    TextTable.strings[labelIndex], CellIndex.smallFont, true);
        } else {
            drawOptionBar(graphics, 0, 24, screenWidth, CellIndex.selection != 0, CellIndex.selection != 3,
                    TextTable.strings[labelIndex], CellIndex.smallFont, false);
        }
        if (CellIndex.statuses[race.mode][CellIndex.selection] == 0) {
            drawShadowText(graphics, screenWidth / 2, 93, TextTable.strings[30], 0xFF0000, CellIndex.smallFont, 17);
        } else if (race.mode == 2 || race.mode == 3) {
            drawShadowText(graphics, screenWidth / 2, 93, timeText, 0xFFFFFF, CellIndex.smallFont, 1);
        }
        // Four 16 px slots centred as a 64 px row; the frame drawn below sits 1 px left of the
        // selected slot.
        int iconStart = screenWidth / 2 - 32;
        for (int i = 0; i < 4; i++) {
            int[] icon = iconOpen;
            // Status 0 uses iconLocked, status 2 iconWon, anything else iconOpen. Each icon is
            // a 16x16 cell of sheet 31, drawn with the sheet shifted by the cell's offset and
            // clipped to its slot.
            if (CellIndex.statuses[race.mode][i] == 0) {
                icon = iconLocked;
            } else if (CellIndex.statuses[race.mode][i] == 2) {
                icon = iconWon;
            }
            graphics.setClip(iconStart + i * 16, 67, 16, 16);
            graphics.drawImage(ImageBank.getImage(31), iconStart + i * 16 - icon[0], 67 - icon[1], Graphics.LEFT | Graphics.TOP);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(iconStart + CellIndex.selection * 16 - 1, 67, 16, 16);
    }

    /**
     * Shows the selected car's name bar and four car icons. An unlocked car also gets four stat
     * bars in two columns; a locked car shows "???" and a notice instead.
     */
    private final void drawCarSelection(Graphics graphics) {
        drawHeader(graphics, false, 48, 27, CellIndex.locked[CellIndex.selection] ? -1 : 17);
        String label = CellIndex.locked[CellIndex.selection] ? "???" : TextTable.strings[TextTable.carNameIds[CellIndex.selection]];
        drawOptionBar(graphics, 0, 24, screenWidth, CellIndex.selection > 0, CellIndex.selection < 3,
                label, CellIndex.smallFont, false);
        int iconStart = screenWidth / 2 - 47;
        for (int i = 0; i < 4; i++) {
            // The icons are 16 px frames in a row on sheet 36: locked cars use frame 4 and the
            // others their own index. Slots are 26 px apart, starting at screenWidth / 2 - 47.
            int index = CellIndex.locked[i] ? 4 : i;
            graphics.setClip(iconStart + i * 26, 52, 16, 16);
            graphics.drawImage(ImageBank.getImage(36), iconStart + i * 26 - index * 16, 52, Graphics.LEFT | Graphics.TOP);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(iconStart + CellIndex.selection * 26 - 1, 51, 16, 16);
        if (CellIndex.locked[CellIndex.selection]) {
            drawShadowText(graphics, screenWidth / 2, 80, TextTable.strings[30], 0xFF0000, CellIndex.smallFont, 17);
        } else {
            for (int barIndex = 0; barIndex < 2; barIndex++) {
                // statBars values scale in eight steps to the bar length screenWidth / 2 - 6. With
                // width 176 that length is 82, so a value of 5 gives 5 * 82 / 8 = 51 px.
                int barWidth = CellIndex.statBars[CellIndex.selection][barIndex] * (screenWidth / 2 - 6) / 8;
                int barY = 78 + 14 * barIndex;
                tileImage(graphics, ImageBank.getImage(35), 4, barY + 1, barWidth, barFrames[1]);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(76319884);
                graphics.fillRect(barWidth + 4, barY, screenWidth / 2 - 6 - barWidth - 1, 13);
                graphics.setColor(0);
                graphics.drawRect(3, barY, screenWidth / 2 - 6, 13);
                graphics.drawLine(barWidth + 4 - 1, barY, barWidth + 4 - 1, barY + 13);
                drawShadowText(graphics, 6, barY + 1, TextTable.strings[TextTable.statNameIds[barIndex]], 0xFFFFFF, CellIndex.largeFont, 16);
            }
            // The right-column bars use stats 2 and 3 and grow leftward from the right edge,
            // mirroring the left column.
            for (int barIndex = 0; barIndex < 2; barIndex++) {
                int barWidth = CellIndex.statBars[CellIndex.selection][2 + barIndex] * (screenWidth / 2 - 6) / 8;
                int barY = 78 + 14 * barIndex;
                tileImage(graphics, ImageBank.getImage(35), screenWidth - 4 - barWidth, barY + 1, barWidth, barFrames[1]);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(9211020);
                graphics.fillRect(screenWidth / 2 + 2, barY, screenWidth / 2 - 6 - barWidth - 1, 13);
                graphics.setColor(0);
                graphics.drawRect(screenWidth / 2 + 2, barY, screenWidth / 2 - 6, 13);
                graphics.drawLine(screenWidth - 5 - barWidth, barY, screenWidth - 5 - barWidth, barY + 13);
                drawShadowText(graphics, screenWidth - 6, barY + 1, TextTable.strings[TextTable.statNameIds[2 + barIndex]], 0xFFFFFF, CellIndex.largeFont, 24);
            }
        }
    }

    /**
     * Draws an orange box, text width plus 5 px padding each side, with its top footerHeight above
     * y. Bit 8 (RIGHT) of flags alone sets the horizontal place: the right edge of canvasWidth
     * when set, else x 0. The x argument does not move it.
     */
    public static final void drawBadge(Graphics graphics, int x, int y, String text, Font font, int flags) {
        int textWidth = font.stringWidth(text);
        int boxWidth = textWidth + 5 * 2;
        int boxX;
        if ((flags & 8) != 0) {
            boxX = canvasWidth - boxWidth;
        } else {
            boxX = 0;
        }
        // footerHeight is 14, so with y at screenHeight the box occupies the bottom rows of the
        // screen; the text is inset 5 px across and 1 px down.
        int boxY = y - footerHeight;
        int boxHeight = smallRowHeight + 5;
        graphics.setClip(boxX, boxY, boxWidth, boxHeight);
        graphics.setColor(0);
        graphics.drawRect(boxX, boxY, boxWidth - 1, boxHeight - 1);
        graphics.setColor(0xF79400);
        graphics.fillRect(boxX + 1, boxY + 1, boxWidth - 2, boxHeight - 2);
        boxX += 5;
        boxY++;
        graphics.setClip(boxX, boxY, textWidth, smallRowHeight);
        graphics.setColor(0);
        graphics.setFont(font);
        graphics.drawString(text, boxX, boxY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws text with a 1 px black outline made of four diagonal copies, then the colour on top.
     * Bit 1 centres horizontally, bit 2 centres vertically, and otherwise bit 32 puts y at the
     * bottom; other bits leave x and y as the top-left.
     */
    public static final void drawOutlinedText(Graphics graphics, int x, int y, String text, int color, Font font, int flags) {
        int textWidth = font.stringWidth(text) + 2;
        if ((flags & 1) != 0) {
            x -= textWidth / 2;
        }
        if ((flags & 2) != 0) {
            y -= font.getHeight() / 2;
        } else if ((flags & 32) != 0) {
            y -= font.getHeight();
        }
        graphics.setClip(x - 1, y - 1, textWidth, font.getHeight() + 2);
        graphics.setFont(font);
        graphics.setColor(0);
        graphics.drawString(text, x - 1, y - 1, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(text, x - 1, y + 1, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        graphics.drawString(text, x + 1, y - 1, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws text with a black copy 1 px down and right. Bit 1 centres and otherwise bit 8
     * right-aligns on x, while bits 2 and 32 work as in drawOutlinedText; flags 16 and 4 therefore
     * leave the position as the top-left.
     */
    public static final void drawShadowText(Graphics graphics, int x, int y, String text, int color, Font font, int flags) {
        // Two extra pixels cover the shadow, so the clip does not cut it off.
        int textWidth = font.stringWidth(text) + 2;
        if ((flags & 1) != 0) {
            x -= textWidth / 2;
        } else if ((flags & 8) != 0) {
            x -= textWidth;
        }
        if ((flags & 2) != 0) {
            y -= font.getHeight() / 2;
        } else if ((flags & 32) != 0) {
            y -= font.getHeight();
        }
        graphics.setClip(x, y, textWidth, font.getHeight());
        graphics.setColor(0);
        graphics.setFont(font);
        graphics.drawString(text, x + 1, y + 1, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(color);
        graphics.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws a bevelled grey box centred on the point, with light lines along the top and left
     * edges and dark lines along the bottom and right.
     */
    public static final void drawButton(Graphics graphics, int centerX, int centerY, int width, int height) {
        int x = centerX - width / 2;
        int y = centerY - height / 2;
        graphics.setColor(0xAAAAAA);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(x + 1, y + 1, 1, 1);
        graphics.setColor(0xDEDEAD);
        graphics.drawRect(x + 3, y + 1, width - 4, 1);
        graphics.drawRect(x + 1, y + 3, 1, height - 4);
        graphics.setColor(0x6B6B52);
        graphics.drawRect(x + 3, y + height - 2, width - 4, 0);
        graphics.drawRect(x + 2, y + height - 1, width - 3, 0);
        graphics.drawRect(x + width - 2, y + 3, 0, height - 4);
        graphics.drawRect(x + width - 1, y + 2, 0, height - 3);
    }

    /**
     * Fills the bar in a solid colour except its bottom 5 px, which get image 33 tiled across; one
     * extra tile covers a width that is not a multiple of the tile width.
     */
    private final void drawTopBar(Graphics graphics, String title, int height) {
        graphics.setClip(0, 0, screenWidth, height);
        graphics.setColor(0x1550C8);
        graphics.fillRect(0, 0, screenWidth, height - 5);
        Image tile = ImageBank.getImage(33);
        int tileWidth = tile.getWidth();
        int tileCount = screenWidth / tileWidth + 1;
        for (int i = 0; i < tileCount; i++) {
            graphics.drawImage(tile, i * tileWidth, height - 5, Graphics.LEFT | Graphics.TOP);
        }
        // Titles narrower than 115 px get a 10 px indent, wider ones only 3 px.
        int offsetX = CellIndex.titleFont.stringWidth(title) < 115 ? 10 : 3;
        drawOutlinedText(graphics, offsetX, height / 2, title, 0xFFFFFF, CellIndex.titleFont, 2);
    }

    /**
     * Repeats one source frame {x, y, width, height} across the given width by clipping to each
     * cell. A width of 50 with a frame width of 20 draws two full cells and a clipped 10 px cell.
     */
    private final void tileImage(Graphics graphics, Image image, int x, int y, int width, int[] frame) {
        int drawX = x;
        int remaining = width;
        while (remaining >= frame[2]) {
            graphics.setClip(drawX, y, frame[2], frame[3]);
            graphics.drawImage(image, drawX - frame[0], y - frame[1], Graphics.LEFT | Graphics.TOP);
            drawX += frame[2];
            remaining -= frame[2];
        }
        if (remaining > 0) {
            graphics.setClip(drawX, y, remaining, frame[3]);
            graphics.drawImage(image, drawX - frame[0], y - frame[1], Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws a 13 px bar filled with tiled frame 1, optional left and right arrows clipped from
     * sheet 35, and the text centred on top.
     */
    private final void drawOptionBar(Graphics graphics, int x, int y, int width, boolean showLeft, boolean showRight, String text, Font font, boolean centered) {
        tileImage(graphics, ImageBank.getImage(35), x + 1, y + 1, width - 2, barFrames[1]);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0);
        graphics.drawRect(x, y, width - 1, 12);
        // Centered bars use arrow pair 0 and 1 at the top; the other style uses pair 2 and 3 and
        // shifts them 1 px down.
        int arrowIndex = centered ? 0 : 2;
        int offset = centered ? 0 : 1;
        if (showLeft) {
            graphics.setClip(x + 4, y + 2 + offset, 9, 9);
            graphics.drawImage(ImageBank.getImage(35), x + 4 - iconOffsets[arrowIndex + 1][0], y + 2 - iconOffsets[arrowIndex + 1][1] + offset, Graphics.LEFT | Graphics.TOP);
        }
        if (showRight) {
            graphics.setClip(x + width - 13, y + 2 + offset, 9, 9);
            graphics.drawImage(ImageBank.getImage(35), x + width - 13 - iconOffsets[arrowIndex][0], y + 2 - iconOffsets[arrowIndex][1] + offset, Graphics.LEFT | Graphics.TOP);
        }
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setFont(font);
        graphics.drawString(text, x + width / 2, y, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * The width left of the 20 px side bar that drawSideBar paints at the right edge.
     */
    private final int getContentWidth() {
        return screenWidth - 20;
    }

    // Formats a time in hundredths of a second as m:ss.hh.
    public static final String formatTime(int time) {
        textBuffer.setLength(0);
        textBuffer.append(time / 6000);
        // Seconds and hundredths are padded to two digits: 12345 gives 2, ":0" and 3, then "." and
        // 45, which reads "2:03.45".
        textBuffer.append(time % 6000 / 100 > 9 ? ":" : ":0");
        textBuffer.append(time % 6000 / 100);
        textBuffer.append(time % 100 > 9 ? "." : ".0");
        textBuffer.append(time % 100);
        return textBuffer.toString();
    }

    /**
     * Shows the race briefing text for the current mode and state, with the side bar and a title
     * from CellIndex.headers. The left badge appears only in state 0.
     */
    private final void drawBriefing(Graphics graphics) {
        drawHeader(graphics, true, -1, race.state == 0 ? 27 : -1, 22);
        int headerIndex = race.mode == 0 ? 0 : 3;
        drawTopBar(graphics, CellIndex.headers[headerIndex], 18);
        int textWidth = getContentWidth();
        graphics.setColor(0xFFFFFF);
        int messageKey;
        // State 0 shows the start text, 3 (a failed race) the fail text and any other state the
        // finish text, each offset by levelOffset.
        switch (race.state) {
            case 0:
                messageKey = TextTable.startTextBase[race.mode] + CellIndex.levelOffset;
                break;
            case 3:
                messageKey = TextTable.failTextBase[race.mode] + CellIndex.levelOffset;
                break;
            default:
                messageKey = TextTable.finishTextBase[race.mode] + CellIndex.levelOffset;
                break;
        }
        int lineCount = wrapText(TextTable.strings[messageKey], textWidth);
        drawTextLines(graphics, textWidth / 2, 24 + (screenHeight - lineCount * smallRowHeight - 18 - 15) / 2, Graphics.HCENTER | Graphics.TOP, 1);
    }

    /**
     * Starts the question's first row at the middle of the area between the 18 px top bar and a 15
     * px bottom margin, with no extra row spacing.
     */
    private final void drawExitQuestion(Graphics graphics) {
        drawHeader(graphics, false, 26, 27, 22);
        wrapText(TextTable.strings[62], screenWidth);
        int y = 18 + (screenHeight - 18 - 15) / 2;
        graphics.setColor(0xFFFFFF);
        drawTextLines(graphics, screenWidth / 2, y, Graphics.HCENTER | Graphics.TOP, 0);
    }

    private final void drawMessage(Graphics graphics) {
        drawHeader(graphics, false, 59, -1, 22);
        int textWidth = getContentWidth();
        graphics.setColor(0xFFFFFF);
        // messageId indexes TextTable.strings and starts at -1, so it must be set before screen 18
        // is drawn.
        wrapText(TextTable.strings[messageId], textWidth);
        // The lines start 50 px down, centred in the width left of the side bar.
        drawTextLines(graphics, textWidth / 2, 50, Graphics.HCENTER | Graphics.TOP, 1);
    }

    /**
     * Paints an orange 16 px strip 4 px inside the column that starts 20 px from the right edge,
     * from y downward, then tiles image 34 over that column.
     */
    private final void drawSideBar(Graphics graphics, int y) {
        graphics.setClip(screenWidth - 20, y, screenWidth, screenHeight);
        graphics.setColor(0xEC7321);
        graphics.fillRect(screenWidth - 20 + 4, y, 16, screenHeight - y);
        Image tile = ImageBank.getImage(34);
        int tileHeight = tile.getHeight();
        int tileCount = screenHeight / tileHeight + 1;
        for (int i = 0; i < tileCount; i++) {
            graphics.drawImage(tile, screenWidth - 20, y + i * tileHeight, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws one menu label at x 5 and returns the y of the next row, largeRowHeight + 2 lower.
     */
    private final int drawMenuItem(Graphics graphics, int y, int x, String label, boolean selected, int color) {
        drawShadowText(graphics, 5, y, label, color, CellIndex.largeFont, 16);
        return y + largeRowHeight + 2;
    }

    /**
     * Draws the main menu: a 28 px top bar with no title, the side bar, image 30 at the top right,
     * two badges, and the menu items from y 30 with the selected one in orange.
     */
    private final void drawMainMenu(Graphics graphics) {
        int headerHeight = 28;
        drawTopBar(graphics, "", headerHeight);
        drawSideBar(graphics, headerHeight);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(ImageBank.getImage(30), screenWidth - 2, 0, Graphics.RIGHT | Graphics.TOP);
        drawBadge(graphics, screenWidth, screenHeight, TextTable.strings[17], CellIndex.smallFont, 40);
        drawBadge(graphics, 0, screenHeight, TextTable.strings[8], CellIndex.smallFont, 36);
        int y = 30;
        for (int i = 0; i < TextTable.mainMenuIds.length; i++) {
            y = drawMenuItem(graphics, y, 0, TextTable.strings[TextTable.mainMenuIds[i]], i == CellIndex.selection,
                    i == CellIndex.selection ? 0xF69300 : 0xFFFFFF);
        }
    }

    /**
     * Reads the credits file into at most 150 lines wrapped to screenWidth - 10, passing along the
     * number of lines that fit the scroll band, and stores the count for drawCredits.
     */
    public final void loadCredits() {
        int maxLines = 150;
        creditLines = new String[maxLines];
        creditHighlight = new boolean[maxLines];
        int availableHeight = screenHeight - 18 - footerHeight;
        int maxVisibleLines = availableHeight / largeRowHeight;
        creditCount = TextTable.loadText("/res/credits.txt", creditLines, creditHighlight, screenWidth - 10, maxVisibleLines);
        // Makes the next credits frame repaint the full screen, header and badge included.
        headerPending = true;
    }

    /**
     * Drops the credit arrays so they can be collected; screen 10 must not be drawn again before
     * loadCredits runs.
     */
    public final void unloadCredits() {
        creditLines = null;
        creditHighlight = null;
        System.gc();
    }

    /**
     * Setting dirty makes the static screens repaint after any key press.
     */
    protected final void keyPressed(int keyCode) {
        anyKeyActive = true;
        setKeyState(keyCode, true);
        dirty = true;
    }

    /**
     * A release does not set dirty and leaves digit flags and latched presses in place.
     */
    protected final void keyReleased(int keyCode) {
        setKeyState(keyCode, false);
    }

    // Maps a key to an action slot: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 star, 6 pound, 7 help.
    private final void setKeyState(int keyCode, boolean pressed) {
        int action = -1;
        // Digits 2, 4, 5, 6 and 8 act as up, left, fire, right and down. The other digits get no
        // action here and fall through to the game-action lookup.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            switch (keyCode) {
                case Canvas.KEY_NUM2:
                    action = 0;
                    break;
                case Canvas.KEY_NUM4:
                    action = 2;
                    break;
                case Canvas.KEY_NUM5:
                    action = 4;
                    break;
                case Canvas.KEY_NUM6:
                    action = 3;
                    break;
                case Canvas.KEY_NUM8:
                    action = 1;
                    break;
            }
            if (pressed) {
                digitPressed[keyCode - Canvas.KEY_NUM0] = true;
            }
        } else {
            switch (keyCode) {
                // -200 and -100 are the pseudo codes that commandAction sends for the OK and help
                // commands.
                case -200:
                    action = 4;
                    break;
                case -100:
                    action = 7;
                    break;
                case Canvas.KEY_POUND:
                    action = 6;
                    break;
                case Canvas.KEY_STAR:
                    action = 5;
                    break;
            }
        }
        // Keys not mapped above are looked up by their platform game action; codes with no
        // matching action are ignored.
        if (action == -1) {
            int gameAction = getGameAction(keyCode);
            for (int i = 0; i < gameActionCodes.length; i++) {
                if (gameAction == gameActionCodes[i]) {
                    action = i;
                    break;
                }
            }
        }
        // A release clears only keyHeld; keyPressedFlag keeps a press until it is consumed.
        if (action != -1) {
            keyHeld[action] = pressed;
            if (pressed) {
                keyPressedFlag[action] = true;
            }
        }
    }

    /**
     * Clears latched presses and anyKeyActive but keeps keyHeld, so keys that are still down keep
     * reading as held.
     */
    public final void resetKeyPresses() {
        for (int i = 0; i < keyHeld.length; i++) {
            keyPressedFlag[i] = false;
        }
        anyKeyActive = false;
    }

    /**
     * Clears the held and latched action flags; digit flags and anyKeyActive are left as they are.
     */
    public final void releaseAllKeys() {
        for (int i = 0; i < keyHeld.length; i++) {
            keyHeld[i] = false;
            keyPressedFlag[i] = false;
        }
    }

    /**
     * Pauses the running game whenever the canvas leaves the screen.
     */
    protected final void hideNotify() {
        Midtown.activeGame.pause();
    }

    /**
     * Rebuilds the renderer's buffer when a renderer exists, resumes the game and forces a full
     * repaint.
     */
    protected final void showNotify() {
        if (renderer != null) {
            renderer.recreateBuffer();
        }
        Midtown.activeGame.resume();
        dirty = true;
    }
}
