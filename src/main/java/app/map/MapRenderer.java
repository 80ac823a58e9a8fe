/*
 * Renders a tile-map view into a screen region and overlays vehicles, checkpoint markers, a radar,
 * gauges and state-dependent panels. setViewport sizes the view and creates an off-screen buffer
 * one tile wider and taller than the view. setMap, loadTileImages and setGameState must supply the
 * tiles, tile images and game state before paint runs. updateCamera writes the shared static
 * camera from a vehicle's position. paint's drawMap keeps the buffer as a ring indexed by
 * columnOffset and rowOffset, so a one-tile move redraws one column or row before the buffer is
 * copied to the screen in up to four clipped pieces.
 */
package app.map;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import bto.sh.Trig;
import midtown.mobiles.sony_t630.GameScreen;
import midtown.mobiles.sony_t630.ImageBank;

public final class MapRenderer {
	/**
	 * drawHud skips the radar while this is false.
	 */
	public static boolean showRadar = true;
	private int frameCount = 0;
	/**
	 * Top-left of the view in world pixels; updateCamera writes it and the drawing code subtracts
	 * it to turn world positions into screen positions.
	 */
	public static int cameraX;
	public static int cameraY;
	private static int screenWidth;
	private static int screenHeight;
	/**
	 * Map view size in pixels; the height leaves out the 32-pixel panel that paint fills at the
	 * bottom of the screen.
	 */
	public static int viewWidth;
	public static int viewHeight;
	private int originX;
	private int originY;
	/**
	 * Back-buffer size in tiles, set by setViewport; the buffer image is columnCount * 16 by
	 * rowCount * 16 pixels.
	 */
	public static int columnCount;
	public static int rowCount;
    /**
     * Buffer column and row that hold the view's leftmost and topmost tile. The ring runs from
     * here to the buffer edge and continues from 0, so view column c sits in buffer column
     * (columnOffset + c) % columnCount.
     */
    private int columnOffset = 0;
    private int rowOffset = 0;
    /**
     * Camera tile at the previous drawMap. With Integer.MIN_VALUE, the first difference tileX -
     * lastTileX overflows to a large negative value, so the first drawMap fills the whole buffer.
     */
    private int lastTileX = Integer.MIN_VALUE;
    private int lastTileY = Integer.MIN_VALUE;
	private Race gameState;
    private byte[] tileMap;
    private int mapWidth;
    private int mapHeight;
    private Image[] tileImages;
    private Image backBuffer;
    private Graphics bufferGraphics;
    /**
     * Tile coordinates of up to six map tiles to redraw into the buffer on the next paint; only
     * the first dirtyCount entries are read, and drawDirtyTiles clears the count.
     */
    public static byte[] dirtyX = new byte[6];
    public static byte[] dirtyY = new byte[6];
    public static byte dirtyCount = 0;
    /**
     * Tile coordinates of the floating message; paint multiplies them by 16 to get world pixels,
     * and as bytes they hold only -128 to 127.
     */
    public static byte messageX;
    public static byte messageY;
    /**
     * showMessage sets this to 1000, and paint draws the message only while it is positive.
     */
    public static short messageTimer;
    public static String message;
	/**
	 * Radar size in pixels, half the map size in tiles.
	 */
	private int radarHalfWidth;
	private int radarHalfHeight;
	private Image radarImage;
	/**
	 * Vertical camera shift in pixels; it only steps by one toward -20, 0 or 20, so it stays
	 * within -20 to 20.
	 */
	private int lookOffset;
	/**
	 * When true, the next drawMap refills the whole buffer; recreateBuffer sets it after replacing
	 * the buffer image.
	 */
	public boolean needsFullRedraw;

	public MapRenderer() {
        // One slot per tile strip; the upper bits of a tile byte pick the slot.
        this.tileImages = new Image[7];
        this.needsFullRedraw = false;
		this.frameCount = 0;
	}

	/**
	 * Records where the map is drawn on screen and derives view and buffer sizes. The buffer is
	 * created only while none exists, so changed sizes take effect through recreateBuffer.
	 */
	public final void setViewport(final int ox, final int oy, final int sw, final int sh) {
		// x for the background display
		this.originX = ox;
		// y
		this.originY = oy;
		MapRenderer.screenWidth = sw;
		MapRenderer.screenHeight = sh;
		MapRenderer.viewWidth = sw;
		// The bottom 32 rows of the screen are left for the panel that paint fills.
		MapRenderer.viewHeight = sh - 32;
		// One tile more than the screen needs, so a partly scrolled view is still covered; e.g. a
		// 128 by 160 screen gives (128 + 15) / 16 + 1 = 9 columns and (160 + 15) / 16 + 1 - 2 = 9
		// rows for the 128-pixel view height.
		MapRenderer.columnCount = (sw + 16 - 1) / 16 + 1;
		MapRenderer.rowCount = (sh + 16 - 1) / 16 + 1;
		// The two rows removed match the 32-pixel panel below the view.
		MapRenderer.rowCount -= 2;
		if (this.backBuffer == null) {
			this.backBuffer = Image.createImage(MapRenderer.columnCount * 16, MapRenderer.rowCount * 16);
			this.bufferGraphics = this.backBuffer.getGraphics();
		}
	}

	public final void loadTileImages() {
		for (int i = 0; i < 7; ++i) {
			// Bank images 12 to 18 fill slots 0 to 6.
			this.tileImages[i] = ImageBank.getImage(12 + i);
		}
	}

    public final void setGameState(final Race gameState) {
        this.gameState = gameState;
    }

    public final void setMap(final Screen map) {
        this.tileMap = map.tiles;
        this.mapWidth = map.width;
        this.mapHeight = map.height;
		// One radar pixel stands for two tiles, which drawRadar relies on when it scales
		// positions.
		this.radarHalfWidth = map.width / 2;
		this.radarHalfHeight = map.height / 2;
		this.radarImage = Screen.radarImage;
    }

    public final void resetScroll() {
        this.columnOffset = 0;
        this.rowOffset = 0;
        // The camera is clamped to tile 0 or more, so a previous tile of -2 makes the next drawMap
        // see a jump of at least two tiles and refill the buffer.
        this.lastTileX = -2;
        this.lastTileY = -2;
    }

    /**
     * Positions are 16.16 fixed point, so >> 16 gives pixels. The camera centres on the player,
     * then moves vertically by lookOffset.
     */
    public final void updateCamera(final Vehicle player) {
        final int playerX = player.posX >> 16;
        final int playerY = player.posY >> 16;
        final int oldX = MapRenderer.cameraX;
        final int oldY = MapRenderer.cameraY;
		// Centre the view on the vehicle, e.g. x = 500 with a 128-pixel view puts the camera at
		// 436.
		MapRenderer.cameraX = playerX - (MapRenderer.viewWidth >> 1);
		MapRenderer.cameraY = playerY - (MapRenderer.viewHeight >> 1);
		int lookScroll = 0;
		// Vertical speed beyond 2000000 in either direction aims the shift 20 pixels toward the
		// direction of travel, showing more of the map ahead.
		if (player.velY < -2000000) {
			lookScroll = -20;
		} else if (player.velY > 2000000) {
			lookScroll = 20;
		}
		// lookOffset moves one pixel per call toward lookScroll, so the 20-pixel shift takes 20
		// calls to build up or fade.
		if (lookScroll > this.lookOffset) {
			++this.lookOffset;
		} else if (lookScroll < this.lookOffset) {
			--this.lookOffset;
		}
		MapRenderer.cameraY += this.lookOffset;
		// Keeps the view inside the map, which is mapWidth * 16 pixels wide; e.g. a 64-tile map
		// and a 128-pixel view allow x from 0 to 1024 - 128 - 1 = 895.
		final int maxX = (this.mapWidth << 4) - MapRenderer.viewWidth - 1;
		if (MapRenderer.cameraX > maxX) {
			MapRenderer.cameraX = maxX;
		} else if (MapRenderer.cameraX < 0) {
			MapRenderer.cameraX = 0;
		}
		final int maxY = (this.mapHeight << 4) - MapRenderer.viewHeight - 1;
		if (MapRenderer.cameraY > maxY) {
			MapRenderer.cameraY = maxY;
		} else if (MapRenderer.cameraY < 0) {
			MapRenderer.cameraY = 0;
		}
		// smooth large jumps by moving only halfway
		if (Math.abs(MapRenderer.cameraX - oldX) > 8 || Math.abs(MapRenderer.cameraY - oldY) > 8) {
			// + binds tighter than >>, so this is the mean of the old and new values, e.g. 100 and
			// 120 give 110; the result lies between the two positions.
			MapRenderer.cameraX = oldX + MapRenderer.cameraX >> 1;
			MapRenderer.cameraY = oldY + MapRenderer.cameraY >> 1;
		}
	}

	/**
	 * Shows the w by h region at sx, sy of src at dx, dy by clipping to the target and offsetting
	 * the whole image. Rectangles wholly off screen are skipped. The clip
	 * is left set, so later unclipped drawing must reset it.
	 */
	private final void drawClippedImage(final Graphics g, final Image src, int dx, final int dy, final int w, final int h, final int sx, final int sy) {
		// A rectangle whose right edge is at 0 or less, or whose left edge is at the screen width
		// or beyond, shows nothing; the same test applies vertically, against the whole screen and
		// not only the map view.
		if (dx <= -w || dx >= MapRenderer.screenWidth || dy <= -h || dy >= MapRenderer.screenHeight) {
			return;
		}
		g.setClip(dx, dy, w, h);
		g.drawImage(src, dx - sx, dy - sy, Graphics.LEFT | Graphics.TOP);
	}

	// draws into the ring-buffered back buffer, repeating in the wrapped parts
	private final void drawWrappedTile(final Image src, final int dx, final int dy, final int w, final int h, final int sx, final int sy) {
        final int fracX = MapRenderer.cameraX & 0xF;
        final int fracY = MapRenderer.cameraY & 0xF;
        final int visibleWidth = MapRenderer.columnCount - this.columnOffset << 4;
        final int visibleHeight = MapRenderer.rowCount - this.rowOffset << 4;
        // These wrap tests match the ones in drawMap, so a tile is drawn into exactly the buffer
        // pieces that drawMap copies to the screen.
        final boolean needsXWrap = visibleWidth - fracX < MapRenderer.viewWidth;
        final boolean needsYWrap = visibleHeight - fracY < MapRenderer.viewHeight;
        final int cameraTileX = MapRenderer.cameraX >> 4 << 4;
        final int cameraTileY = MapRenderer.cameraY >> 4 << 4;
        final int bufColumnOffsetPx = this.columnOffset << 4;
        final int bufRowOffsetPx = this.rowOffset << 4;
        final int bufWidth = MapRenderer.columnCount << 4;
        final int bufHeight = MapRenderer.rowCount << 4;
	    // dx and dy are world pixels, and the buffer column at columnOffset holds cameraTileX, so
	    // world x maps to bufColumnOffsetPx + dx - cameraTileX. E.g. with 9 columns and
	    // columnOffset 3, visibleWidth is 96; a tile 112 pixels right of cameraTileX lands at 48 +
	    // 112 = 160, past the 144-pixel buffer. Only the wrapped copy at 112 - 96 = 16 is drawn,
	    // which is buffer column 1, and (3 + 7) % 9 = 1.
	    int originScreenX = bufColumnOffsetPx + dx - cameraTileX;
	    int originScreenY = bufRowOffsetPx + dy - cameraTileY;
	    if (originScreenX > -w && originScreenX < bufWidth && originScreenY > -h && originScreenY < bufHeight) {
	        this.bufferGraphics.setClip(bufColumnOffsetPx + dx - cameraTileX, bufRowOffsetPx + dy - cameraTileY, w, h);
            // Narrowing the clip to the buffer region from the offsets onward stops this copy from
            // spilling into the wrapped region, which holds other tiles.
            this.bufferGraphics.clipRect(bufColumnOffsetPx, bufRowOffsetPx, visibleWidth, visibleHeight);
            this.bufferGraphics.drawImage(src, bufColumnOffsetPx + dx - cameraTileX - sx, bufRowOffsetPx + dy - cameraTileY - sy, Graphics.LEFT | Graphics.TOP);
	    }
		// Right-wrapped copy, limited to buffer columns left of columnOffset.
		if (needsXWrap) {
			originScreenX = dx - cameraTileX - visibleWidth;
			originScreenY = bufRowOffsetPx + dy - cameraTileY;
	        if (originScreenX > -w && originScreenX < bufWidth && originScreenY > -h && originScreenY < bufHeight) {
		        this.bufferGraphics.setClip(dx - cameraTileX - visibleWidth, bufRowOffsetPx + dy - cameraTileY, w, h);
	            this.bufferGraphics.clipRect(0, bufRowOffsetPx, bufColumnOffsetPx, visibleHeight);
	            this.bufferGraphics.drawImage(src, dx - cameraTileX - visibleWidth - sx, bufRowOffsetPx + dy - cameraTileY - sy, Graphics.LEFT | Graphics.TOP);
	        }
	        // Copy wrapped in both axes, limited to the buffer's top-left corner before both
	        // offsets.
	        if (needsYWrap) {
				originScreenX = dx - cameraTileX - visibleWidth;
				originScreenY = dy - cameraTileY - visibleHeight;
		        if (originScreenX > -w && originScreenX < bufWidth && originScreenY > -h && originScreenY < bufHeight) {
			        this.bufferGraphics.setClip(dx - cameraTileX - visibleWidth, dy - cameraTileY - visibleHeight, w, h);
		            this.bufferGraphics.clipRect(0, 0, bufColumnOffsetPx, bufRowOffsetPx);
		            this.bufferGraphics.drawImage(src, dx - cameraTileX - visibleWidth - sx, dy - cameraTileY - visibleHeight - sy, Graphics.LEFT | Graphics.TOP);
		        }
	        }
        }
		// Bottom-wrapped copy, limited to buffer rows above rowOffset and columns from
		// columnOffset on.
		if (needsYWrap) {
			originScreenX = bufColumnOffsetPx + dx - cameraTileX;
			originScreenY = dy - cameraTileY - visibleHeight;
	        if (originScreenX > -w && originScreenX < bufWidth && originScreenY > -h && originScreenY < bufHeight) {
		        this.bufferGraphics.setClip(bufColumnOffsetPx + dx - cameraTileX, dy - cameraTileY - visibleHeight, w, h);
	            this.bufferGraphics.clipRect(bufColumnOffsetPx, 0, visibleWidth, bufRowOffsetPx);
	            this.bufferGraphics.drawImage(src, bufColumnOffsetPx + dx - cameraTileX - sx, dy - cameraTileY - visibleHeight - sy, Graphics.LEFT | Graphics.TOP);
	        }
        }
	}

	public static final void showMessage(final int x, final int y, final int time) {
		MapRenderer.messageTimer = 1000;
		MapRenderer.messageX = (byte) x;
		MapRenderer.messageY = (byte) y;
		final int absTime = Math.abs(time);
		// The value is shown with two digits after the point dropped to one: 1234 gives "+12.3s"
		// and -250 gives "-2.5s"; a value not above zero gets the minus sign.
		MapRenderer.message = ((time > 0) ? "+" : "-") + absTime / 100 + "." + absTime / 10 % 10 + "s";
	}

	/**
	 * Tiles are drawn through drawWrappedTile so each lands in its current ring position,
	 * including tiles seen only in wrapped pieces. paint calls this after drawMap has copied the
	 * buffer, so a redrawn tile reaches the screen on the next paint.
	 */
	private final void drawDirtyTiles() {
		for (int dirtyIndex = 0; dirtyIndex < MapRenderer.dirtyCount; ++dirtyIndex) {
		    final int tileIndex = MapRenderer.dirtyX[dirtyIndex] + MapRenderer.dirtyY[dirtyIndex] * this.mapWidth;
		    final byte tile = this.tileMap[tileIndex];
		    final int tx = MapRenderer.dirtyX[dirtyIndex] << 4;
		    final int ty = MapRenderer.dirtyY[dirtyIndex] << 4;
		    // Same byte layout as drawTile: tile >> 3 picks the strip and tile & 7 the 16-pixel
		    // frame within it.
		    final Image tileImg = this.tileImages[tile >> 3];
		    final int tileOffset = (tile & 0x7) * 16;
		    this.drawWrappedTile(tileImg, tx, ty, 16, 16, tileOffset, 0);
		}
		MapRenderer.dirtyCount = 0;
	}

	/**
	 * Draw order sets the layering: map, vehicles, checkpoint markers and message, then the bottom
	 * panel and the overlay for gameState.state on top. Many steps leave their own clip set, so
	 * each later step sets the clip it needs.
	 */
	public final void paint(final Graphics g) {
		++this.frameCount;
		this.drawMap(g);
		if (MapRenderer.dirtyCount > 0) {
			this.drawDirtyTiles();
		}
		if (this.gameState.hudCar.active) {
			this.drawHud(g, this.gameState.hudCar);
		}
		for (int i = 0; i < CellIndex.opponentCount; ++i) {
		    final Vehicle vehicle = CellIndex.opponents[i];
		    final int vehicleScreenX = (vehicle.posX >> 16) - MapRenderer.cameraX;
		    final int vehicleScreenY = (vehicle.posY >> 16) - MapRenderer.cameraY;
		    // Opponents are culled with an 18-pixel margin around the map view, so a car partly
		    // past the edge is still drawn.
		    if (vehicleScreenX + 18 >= 0 && vehicleScreenX - 18 < MapRenderer.viewWidth && vehicleScreenY + 18 >= 0 && vehicleScreenY - 18 < MapRenderer.viewHeight) {
                this.drawVehicle(g, vehicle);
            }
        }
		// The hero is drawn after the opponents so it appears on top.
		this.drawVehicle(g, this.gameState.hero);
		for (int i = 0; i < 4; ++i) {
			this.drawSpritesForCell(g, CellIndex.cellIndices[i]);
		}
		g.setColor(16776960);
		// Clipping to the map view keeps the message text out of the bottom panel.
		g.setClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
		if (MapRenderer.messageTimer > 0) {
			g.drawString(MapRenderer.message, (MapRenderer.messageX << 4) - MapRenderer.cameraX, (MapRenderer.messageY << 4) - MapRenderer.cameraY, Graphics.LEFT | Graphics.TOP);
		}
		g.setClip(0, 0, MapRenderer.screenWidth, MapRenderer.screenHeight);
		g.setColor(0);
		// Black strip under the map view; the HUD and panels of the states below are drawn over
		// it.
		g.fillRect(0, MapRenderer.screenHeight - 32, MapRenderer.screenWidth, 32);
		switch (this.gameState.state) {
            case 0:
                this.drawHud(g, this.gameState.hero);
                // Whole seconds left of a 4000 ms countdown from startTime. Division truncates
                // toward zero, so at 1500 ms elapsed it shows 2, and from 3001 to 4999 ms it is 0
                // and strings[24] is shown instead.
                final long time = (this.gameState.startTime + 4000L - System.currentTimeMillis()) / 1000L;
                GameScreen.drawOutlinedText(g, MapRenderer.screenWidth / 2, MapRenderer.screenHeight / 3, (time != 0L) ? ("" + time) : TextTable.strings[24], 16251046, CellIndex.titleFont, 3);
                break;
            case 1:
                this.drawHud(g, this.gameState.hero);
                // The hint blinks: hintTimer >> 2 & 2 is zero while bit 3 of hintTimer is clear,
                // so it shows for 8 counts and hides for 8. In mode 1 it also needs odd hero
                // progress.
                if (CellIndex.hintTimer > 0 && (CellIndex.hintTimer >> 2 & 0x2) == 0x0 && (this.gameState.mode != 1 || (this.gameState.hero.progress & 0x1) != 0x0)) {
                    this.drawCenteredMessage(g);
                    break;
                }
                break;
            case 2:
                if (this.gameState.countdown <= 0) {
                    // Panel height covers margins, the title, and one large-font line for each of
                    // the table's opponentCount + 1 vehicles plus its header; modes 2 and 3 add 30
                    // for two more lines.
                    int contentHeight = 11 + CellIndex.titleFont.getHeight() + (CellIndex.largeFont.getHeight() + 1) * (CellIndex.opponentCount + 2);
                    final int length = MapRenderer.screenWidth - 6;
                    if (this.gameState.mode == 2 || this.gameState.mode == 3) {
                        contentHeight += 30;
                    } else {
                        contentHeight += 4;
                    }
                    GameScreen.drawButton(g, MapRenderer.screenWidth / 2, MapRenderer.screenHeight / 2, length, contentHeight);
                    int startY = (MapRenderer.screenHeight - contentHeight) / 2 + 3;
                    GameScreen.drawOutlinedText(g, MapRenderer.screenWidth / 2, startY, TextTable.strings[TextTable.resultTitleKeys[this.gameState.mode]], 16248684, CellIndex.titleFont, 1);
                    GameScreen.drawBadge(g, MapRenderer.screenWidth, MapRenderer.screenHeight, TextTable.strings[22], CellIndex.smallFont, 40);
                    startY += CellIndex.titleFont.getHeight() + 2 + 3;
                    if (this.gameState.mode == 2 || this.gameState.mode == 3) {
                        final int timeX = MapRenderer.screenWidth - 6;
                        final int lineHeight = 13;
                        GameScreen.drawShadowText(g, 6, startY, TextTable.strings[75], 16248684, CellIndex.smallFont, 20);
                        GameScreen.drawShadowText(g, timeX, startY, GameScreen.formatTime(this.gameState.raceTime), 16777215, CellIndex.smallFont, 24);
                        startY += lineHeight;
                        GameScreen.drawShadowText(g, 6, startY, TextTable.strings[76], 16248684, CellIndex.smallFont, 20);
                        // The second time comes from stageTimes row 1 in mode 2 and row 0 in mode
                        // 3, at the current track.
                        GameScreen.drawShadowText(g, timeX, startY, GameScreen.formatTime(CellIndex.stageTimes[(this.gameState.mode == 2) ? 1 : 0][CellIndex.trackIndex]), 16777215, CellIndex.smallFont, 24);
                        startY += 14;
                    }
                    this.drawResultTable(g, startY, length);
                    break;
                }
                break;
            case 3:
                if (this.gameState.countdown <= 0) {
                    int contentHeight = 8 + CellIndex.titleFont.getHeight() + (CellIndex.largeFont.getHeight() + 1) * (CellIndex.opponentCount + 2);
                    final int length = MapRenderer.screenWidth - 6;
                    GameScreen.drawButton(g, MapRenderer.screenWidth / 2, MapRenderer.screenHeight / 2, length, contentHeight);
                    int startY = (MapRenderer.screenHeight - contentHeight) / 2 + 3;
                    GameScreen.drawOutlinedText(g, MapRenderer.screenWidth / 2, startY, TextTable.strings[TextTable.failTitleKeys[this.gameState.mode]], 16711680, CellIndex.titleFont, 1);
                    startY += CellIndex.titleFont.getHeight() + 2 + 3;
                    GameScreen.drawBadge(g, MapRenderer.screenWidth, MapRenderer.screenHeight, TextTable.strings[22], CellIndex.smallFont, 40);
                    // The second badge appears only outside single mode.
                    if (!this.gameState.isSingleMode()) {
                        GameScreen.drawBadge(g, MapRenderer.screenWidth, MapRenderer.screenHeight, TextTable.strings[23], CellIndex.smallFont, 36);
                    }
                    this.drawResultTable(g, startY, length);
                }
                break;
            case 4: {
                final int contentHeight = 8 + CellIndex.titleFont.getHeight() + (CellIndex.largeFont.getHeight() + 2) * 3;
                final int length = MapRenderer.screenWidth - 6;
                int startY = (MapRenderer.screenHeight - contentHeight) / 2 + 3;
                GameScreen.drawButton(g, MapRenderer.screenWidth / 2, MapRenderer.screenHeight / 2, length, contentHeight);
                GameScreen.drawOutlinedText(g, MapRenderer.screenWidth / 2, startY, TextTable.strings[25], 16251046, CellIndex.titleFont, 1);
                startY += 3 + CellIndex.titleFont.getHeight();
                for (int i = 0; i < 3; ++i) {
                    // The entry at pauseSelection is drawn in a different colour from the other
                    // two.
                    GameScreen.drawShadowText(g, MapRenderer.screenWidth / 2, startY, TextTable.strings[TextTable.pauseMenuKeys[i]], (CellIndex.pauseSelection == i) ? 16159488 : 16251046, CellIndex.smallFont, 1);
                    startY += CellIndex.largeFont.getHeight() + 1;
                }
                GameScreen.drawBadge(g, MapRenderer.screenWidth, MapRenderer.screenHeight, TextTable.strings[17], CellIndex.smallFont, 40);
            }
		}
	}

    /**
     * Lists vehicles in the order of gameState.vehicles, numbered from 1. The three columns sit at
     * startX + padding, the screen centre, and the mirror of the left edge.
     */
    private final void drawResultTable(final Graphics g, int startY, final int maxWidth) {
        final int startX = (MapRenderer.screenWidth - maxWidth) / 2;
        final int padding = 2;
        GameScreen.drawShadowText(g, startX + padding, startY, TextTable.strings[32], 16251046, CellIndex.smallFont, 20);
        GameScreen.drawShadowText(g, MapRenderer.screenWidth / 2, startY, TextTable.strings[33], 16251046, CellIndex.smallFont, 17);
        GameScreen.drawShadowText(g, MapRenderer.screenWidth - startX - padding, startY, TextTable.strings[34], 16251046, CellIndex.smallFont, 24);
        startY += CellIndex.smallFont.getHeight() + 4;
        for (int i = 0; i < CellIndex.opponentCount + 1; ++i) {
            final Vehicle vehicle = this.gameState.vehicles[i];
            String driverName;
            // The hero's name is the input text, or strings[33] when that is empty; other names
            // come from driverNames by lane, so lane must be at least 1.
            if (vehicle == this.gameState.hero) {
                if (CellIndex.input.getText().equals("")) {
                    driverName = TextTable.strings[33];
                } else {
                    driverName = CellIndex.input.getText();
                }
            } else {
                driverName = CellIndex.driverNames[vehicle.lane - 1];
            }
            GameScreen.drawShadowText(g, startX + padding + 5, startY, Integer.toString(i + 1), 16777215, CellIndex.smallFont, 20);
            // The hero's name blinks: it is hidden while bit 2 of tick is set, 4 ticks at a time.
            if (vehicle != this.gameState.hero || (CellIndex.tick & 0x4) == 0x0) {
                GameScreen.drawShadowText(g, MapRenderer.screenWidth / 2, startY, driverName, 16777215, CellIndex.smallFont, 17);
            }
            GameScreen.drawShadowText(g, MapRenderer.screenWidth - startX - padding - 5, startY, Integer.toString(vehicle.progress), 16777215, CellIndex.smallFont, 24);
            startY += CellIndex.smallFont.getHeight();
        }
    }

    /**
     * In RouteTracker mode 1 only the hero's next checkpoint is drawn, whatever cellIndex is. Otherwise
     * the cell's sprites with flag bit 0 set are drawn.
     */
    private final void drawSpritesForCell(final Graphics g, final int cellIndex) {
        if (RouteTracker.mode == 1 && this.gameState.hero.progress < RouteTracker.sequenceLength) {
            final int spriteIndex = RouteTracker.sequence[this.gameState.hero.progress];
            this.drawSprite(g, spriteIndex);
        } else {
            // A cell's sprites are consecutive indices starting at cellNodeStarts[cellIndex].
            for (int i = 0; i < CellIndex.cellNodeCounts[cellIndex]; ++i) {
                final int spriteIndex = CellIndex.cellNodeStarts[cellIndex] + i;
                if ((RouteTracker.flags[spriteIndex] & 0x1) != 0x0) {
                    this.drawSprite(g, spriteIndex);
                }
            }
        }
    }

    private final void drawSprite(final Graphics g, final int i) {
        // Checkpoint i is a gate from (startX, startY) to (endX, endY) in world pixels. Outside
        // single mode it is drawn as a line, thickened by two copies shifted one pixel left and
        // up, plus a bobbing marker above its midpoint.
        if (!this.gameState.isSingleMode()) {
            final int x1 = RouteTracker.startX[i] - MapRenderer.cameraX;
            final int y1 = RouteTracker.startY[i] - MapRenderer.cameraY;
            final int x2 = RouteTracker.endX[i] - MapRenderer.cameraX;
            final int y2 = RouteTracker.endY[i] - MapRenderer.cameraY;
            g.setColor(65280);
            g.setClip(0, 0, MapRenderer.viewWidth, MapRenderer.viewHeight);
            g.drawLine(x1, y1, x2, y2);
            g.drawLine(x1 - 1, y1, x2 - 1, y2);
            g.drawLine(x1, y1 - 1, x2, y2 - 1);
        }
        int x = (RouteTracker.startX[i] + RouteTracker.endX[i]) / 2 - MapRenderer.cameraX;
        int y = (RouteTracker.startY[i] + RouteTracker.endY[i]) / 2 - MapRenderer.cameraY;
        if (this.gameState.isSingleMode()) {
            x -= 15;
            y -= 10;
            // In single mode a 31 by 19 image is centred on the midpoint: image 25 in mode 0,
            // image 26 otherwise.
            final Image checkpointImage = (this.gameState.mode == 0) ? ImageBank.getImage(25) : ImageBank.getImage(26);
            this.drawClippedImage(g, checkpointImage, x, y, 31, 19, 0, 0);
        } else {
            x -= 7;
            // x - 7 centres the 15-pixel marker, and y - 29 puts its 26-pixel height just above
            // the midpoint.
            y -= 29;
            // (tick >> 1) % 4 with 3 folded back to 1 gives the bob sequence 0, 1, 2, 1, each step
            // held for two ticks.
            int animOffset = (CellIndex.tick >> 1) % 4;
            if (animOffset == 3) {
                animOffset = 1;
            }
            this.drawClippedImage(g, ImageBank.getImage(24), x, y + animOffset, 15, 26, 0, 0);
        }
    }

	private final void drawVehicle(final Graphics g, final Vehicle vehicle) {
        // 589824 is 9 << 16, so the sprite's corner is 9 pixels up and left of the vehicle
        // position.
        final int vehicleX = (vehicle.posX - 589824 >> 16) - MapRenderer.cameraX;
        final int vehicleY = (vehicle.posY - 589824 >> 16) - MapRenderer.cameraY;
        ImageBank.drawSprite(g, vehicleX, vehicleY, vehicle.heading, vehicle.spriteSheet);
	}

	private final void drawMap(final Graphics g) {
	    // Whole tiles and pixel remainder of the camera, e.g. cameraX 37 is tile 2 plus 5 pixels.
	    final int tileX = MapRenderer.cameraX >> 4;
	    final int tileY = MapRenderer.cameraY >> 4;
	    final int fracX = MapRenderer.cameraX & 0xF;
	    final int fracY = MapRenderer.cameraY & 0xF;
	    final int deltaTileX = tileX - this.lastTileX;
	    final int deltaTileY = tileY - this.lastTileY;
	    // A move of more than one tile in either axis, or a forced redraw, refills every buffer
	    // cell from the camera's tile and restarts the ring at offset 0; smaller moves reuse the
	    // buffer.
	    if (deltaTileX > 1 || deltaTileX < -1 || deltaTileY > 1 || deltaTileY < -1 || this.needsFullRedraw) {
	        this.needsFullRedraw = false;
	        int mapIndex = tileX + tileY * this.mapWidth;
	        // After each run of columnCount tiles, this skips the rest of the map row to reach the
	        // next row's first visible tile.
	        final int mapWidthOffset = this.mapWidth - MapRenderer.columnCount;
	        for (int y = 0; y < MapRenderer.rowCount; ++y) {
	            for (int x = 0; x < MapRenderer.columnCount; ++x, ++mapIndex) {
	                this.drawTile(this.bufferGraphics, mapIndex, x << 4, y << 4);
	            }
	            mapIndex += mapWidthOffset;
	        }
	        this.columnOffset = 0;
	        this.rowOffset = 0;
	    }
	    else {
	        // The column shift uses the old tile row because the buffer still holds the old rows.
	        // The row shift then uses the new tile column because the columns are already updated.
	        // This order keeps a diagonal one-tile move correct, corner tile included.
	        if (deltaTileX == 1) {
	            this.scrollColumnRight(this.bufferGraphics, tileX, this.lastTileY);
	        }
	        else if (deltaTileX == -1) {
	            this.scrollColumnLeft(this.bufferGraphics, tileX, this.lastTileY);
	        }
	        if (deltaTileY == 1) {
	            this.scrollRowDown(this.bufferGraphics, tileX, tileY);
	        }
	        else if (deltaTileY == -1) {
	            this.scrollRowUp(this.bufferGraphics, tileX, tileY);
	        }
	    }
	    this.lastTileX = tileX;
	    this.lastTileY = tileY;
	    // Screen position for the left edge of buffer column columnOffset, shifted left by the
	    // sub-tile remainder.
	    int screenX = this.originX - fracX;
	    int screenY = this.originY - fracY;
	    final int bufferWidth = MapRenderer.columnCount - this.columnOffset << 4;
	    final int bufferOffsetX = this.columnOffset << 4;
	    final int bufferHeight = MapRenderer.rowCount - this.rowOffset << 4;
	    final int bufferOffsetY = this.rowOffset << 4;
	    // Screen width covered by buffer columns from columnOffset to the right edge; any
	    // remainder comes from column 0 on. E.g. 9 columns, columnOffset 3, fracX 5 and a
	    // 128-pixel view: 96 - 5 = 91, so the second piece fills screen x 91 to 127 from column 0,
	    // drawn at screenX + 96.
	    final int clipWidth1 = bufferWidth - fracX;
	    final int clipHeight1 = bufferHeight - fracY;
	    final boolean wrapX = clipWidth1 < MapRenderer.viewWidth;
	    final boolean wrapY = clipHeight1 < MapRenderer.viewHeight;
	    // blit the ring buffer in up to four pieces
	    g.setClip(this.originX, this.originY, Math.min(clipWidth1, MapRenderer.viewWidth), Math.min(clipHeight1, MapRenderer.viewHeight));
	    g.drawImage(this.backBuffer, screenX - bufferOffsetX, screenY - bufferOffsetY, Graphics.LEFT | Graphics.TOP);
	    if (wrapX) {
	        g.setClip(this.originX + clipWidth1, this.originY, MapRenderer.viewWidth - clipWidth1, Math.min(clipHeight1, MapRenderer.viewHeight));
	        g.drawImage(this.backBuffer, screenX + bufferWidth, screenY - bufferOffsetY, Graphics.LEFT | Graphics.TOP);
	        // Bottom-right piece, the buffer's top-left corner, needed only when both axes wrap.
	        if (wrapY) {
	            g.setClip(this.originX + clipWidth1, this.originY + clipHeight1, MapRenderer.viewWidth - clipWidth1, MapRenderer.viewHeight - clipHeight1);
	            g.drawImage(this.backBuffer, screenX + bufferWidth, screenY + bufferHeight, Graphics.LEFT | Graphics.TOP);
	        }
	    }
	    // Bottom piece: buffer rows above rowOffset, columns from columnOffset on.
	    if (wrapY) {
	        g.setClip(this.originX, this.originY + clipHeight1, Math.min(clipWidth1, MapRenderer.viewWidth), MapRenderer.viewHeight - clipHeight1);
	        g.drawImage(this.backBuffer, screenX - bufferOffsetX, screenY + bufferHeight, Graphics.LEFT | Graphics.TOP);
	    }
	}

	private final void scrollColumnLeft(final Graphics g, final int tileX, final int tileY) {
        // For a one-tile move left, the offset steps back first, wrapping from 0 to columnCount -
        // 1. The buffer column it now names held the column leaving on the right and is refilled
        // with map column tileX.
        --this.columnOffset;
        if (this.columnOffset == -1) {
            this.columnOffset = MapRenderer.columnCount - 1;
        }
        int mapIndex = tileX + tileY * this.mapWidth;
        final int screenX = this.columnOffset << 4;
        // Rows are filled in view order from tileY down: buffer rows from rowOffset to the end,
        // then rows 0 to rowOffset - 1, one map row further each time.
        for (int y = this.rowOffset; y < MapRenderer.rowCount; ++y) {
            this.drawTile(g, mapIndex, screenX, y << 4);
            mapIndex += this.mapWidth;
        }
        for (int y = 0; y < this.rowOffset; ++y) {
            this.drawTile(g, mapIndex, screenX, y << 4);
            mapIndex += this.mapWidth;
        }
	}

	private final void scrollColumnRight(final Graphics g, final int tileX, final int tileY) {
        // For a one-tile move right, map column tileX + columnCount - 1 goes into the buffer
        // column at the current offset, which held the column leaving on the left. Only then does
        // the offset advance, wrapping to 0.
        int mapIndex = tileX + MapRenderer.columnCount - 1 + tileY * this.mapWidth;
        final int screenX = this.columnOffset << 4;
        for (int y = this.rowOffset; y < MapRenderer.rowCount; ++y) {
            this.drawTile(g, mapIndex, screenX, y << 4);
            mapIndex += this.mapWidth;
        }
        for (int y = 0; y < this.rowOffset; ++y) {
            this.drawTile(g, mapIndex, screenX, y << 4);
            mapIndex += this.mapWidth;
        }
        ++this.columnOffset;
        if (this.columnOffset == MapRenderer.columnCount) {
            this.columnOffset = 0;
        }
	}

	private final void scrollRowUp(final Graphics g, final int tileX, final int tileY) {
        // Row counterpart of scrollColumnLeft: the offset steps back first, then the buffer row it
        // names gets map row tileY, filled in view order from columnOffset.
        --this.rowOffset;
        if (this.rowOffset == -1) {
            this.rowOffset = MapRenderer.rowCount - 1;
        }
        int mapIndex = tileX + tileY * this.mapWidth;
        final int screenY = this.rowOffset << 4;
        for (int x = this.columnOffset; x < MapRenderer.columnCount; ++x) {
            this.drawTile(g, mapIndex, x << 4, screenY);
            ++mapIndex;
        }
        for (int x = 0; x < this.columnOffset; ++x) {
            this.drawTile(g, mapIndex, x << 4, screenY);
            ++mapIndex;
        }
	}

	private final void scrollRowDown(final Graphics g, final int tileX, final int tileY) {
        // Row counterpart of scrollColumnRight: map row tileY + rowCount - 1 goes into the row at
        // the current offset before the offset advances.
        int mapIndex = tileX + (tileY + MapRenderer.rowCount - 1) * this.mapWidth;
        final int screenY = this.rowOffset << 4;
        for (int x = this.columnOffset; x < MapRenderer.columnCount; ++x) {
            this.drawTile(g, mapIndex, x << 4, screenY);
            ++mapIndex;
        }
        for (int x = 0; x < this.columnOffset; ++x) {
            this.drawTile(g, mapIndex, x << 4, screenY);
            ++mapIndex;
        }
        ++this.rowOffset;
        if (this.rowOffset == MapRenderer.rowCount) {
            this.rowOffset = 0;
        }
	}

    private final void drawTile(final Graphics graphics, final int mapIndex, final int screenX, final int screenY) {
        // Indices outside the tile array are skipped and leave that buffer cell as it was.
        if (mapIndex < 0 || mapIndex >= this.tileMap.length) {
            return;
        }
        final byte tileIndex = this.tileMap[mapIndex];
        graphics.setClip(screenX, screenY, 16, 16);
        // The strip is shifted left 16 pixels per frame under a 16 by 16 clip; e.g. byte 26 draws
        // frame 2 of strip 3, shifted 32 pixels.
        graphics.drawImage(this.tileImages[tileIndex >> 3], screenX - ((tileIndex & 0x7) << 4), screenY, Graphics.LEFT | Graphics.TOP);
    }

	private final void drawHud(final Graphics g, final Car player) {
	    // Gauge level 0 to 7 while |speed| is at most maxSpeed, e.g. half of maxSpeed gives 3;
	    // maxSpeed must be non-zero.
	    final int speedLevel = Math.abs(player.speed) * 7 / player.maxSpeed;
	    final Image img = ImageBank.getImage(20);
	    final int halfHeight = img.getHeight() / 2;
	    final int imageWidth = img.getWidth();
	    int screenX = 1;
	    int screenY = MapRenderer.screenHeight - halfHeight - 1;
	    // Image 20 stacks two gauges. Its top half is drawn in full, then its bottom half over the
	    // same place, cut to 4 + 3 * speedLevel pixels; e.g. 7 gives 25.
	    g.setClip(screenX, screenY, imageWidth, halfHeight);
	    g.drawImage(img, screenX, screenY, Graphics.LEFT | Graphics.TOP);
	    g.setClip(screenX, screenY, 4 + speedLevel * 3, halfHeight);
	    screenY -= halfHeight;
	    g.drawImage(img, screenX, screenY, Graphics.LEFT | Graphics.TOP);
	    g.setClip(0, 0, MapRenderer.screenWidth, MapRenderer.screenHeight);
	    screenX = 38;
	    screenY = 100;
	    g.drawImage(ImageBank.getImage(22), screenX, screenY, Graphics.LEFT | Graphics.TOP);
		// the time blinks when it runs low in mode 2
		if (this.gameState.mode != 2 || this.gameState.timer > 10000 || (CellIndex.tick >> 3 & 0x1) == 0x0) {
			// At or below 10000 in mode 2 the time is hidden while bit 3 of tick is set, 8 ticks
			// at a time.
			screenX = 57;
			screenY = 101;
			this.drawClippedImage(g, ImageBank.getImage(23), screenX, screenY, 4, 10, 70, 0);
			// timer counts milliseconds here: 83500 gives 1 minute and 23 seconds.
			final int minutes = this.gameState.timer / 60000;
			final int seconds = this.gameState.timer / 1000 % 60;
			ImageBank.drawNumber(g, minutes, 50, 100, 23, 7, 1, false);
			ImageBank.drawNumber(g, Math.max(0, seconds), 60, 100, 23, 7, 2, true);
		}
		screenX = 38;
		screenY = 115;
		this.drawClippedImage(g, ImageBank.getImage(27), screenX, screenY, 10, 10, 0, 0);
		int checkpointsPassed = player.progress;
		int checkpointTotal = RouteTracker.sequenceLength;
		if (this.gameState.mode == 1) {
			// Mode 1 counts in pairs, so progress 5 of 12 shows as 2 of 6.
			checkpointsPassed /= 2;
			checkpointTotal /= 2;
		}
		ImageBank.drawNumber(g, checkpointsPassed, 50, 115, 23, 7, 1, false);
		this.drawClippedImage(g, ImageBank.getImage(23), 58, 115, 4, 10, 74, 0);
		// Totals of 10 or more start at x 69 instead of 63.
		screenX = (checkpointTotal < 10) ? 63 : 69;
		screenY = 115;
		ImageBank.drawNumber(g, checkpointTotal, screenX, screenY, 23, 7, 1, false);
		// The arrow needs checkpoints left and is not drawn in mode 2. It points at
		// RouteTracker.target, using the gate's midpoint in shapeMode 0 and its start point
		// otherwise.
		if (this.gameState.hero.progress < RouteTracker.sequenceLength && this.gameState.mode != 2) {
			final int centerIndex = RouteTracker.target;
			int targetX;
			int targetY;
			if (RouteTracker.shapeMode == 0) {
				targetX = (RouteTracker.startX[centerIndex] + RouteTracker.endX[centerIndex] >> 1) - (player.posX >> 16);
				targetY = (RouteTracker.startY[centerIndex] + RouteTracker.endY[centerIndex] >> 1) - (player.posY >> 16);
			} else {
				targetX = RouteTracker.startX[centerIndex] - (player.posX >> 16);
				targetY = RouteTracker.startY[centerIndex] - (player.posY >> 16);
			}
			final int heading = Trig.direction(targetX, targetY);
			// Picks one of eight arrow icons; e.g. a direction of 3 gives (3 + 1) >> 1 = 2 and
			// icon (8 - 2) % 8 = 6, and 0 gives icon 0.
			final int iconIndex = (8 - (heading + 1 >> 1)) % 8;
			g.setClip(0, 0, MapRenderer.screenWidth, MapRenderer.screenHeight);
			ImageBank.drawArrowIcon(g, 14, 102, iconIndex);
		}
		if (MapRenderer.showRadar) {
		    this.drawRadar(g, player);
        }
	}

	private final void drawRadar(final Graphics g, final Car player) {
		if (this.radarImage == null) {
			return;
		}
		// Radar corner in the bottom right of the screen. World positions shrink by 32 to match,
		// which >> 21 does on 16.16 values and >> 5 does on pixels, so all dots share the image's
		// scale.
		final int radarScreenX = MapRenderer.screenWidth - this.radarHalfWidth - 1;
		final int radarScreenY = MapRenderer.screenHeight - this.radarHalfHeight - 1;
		g.setClip(radarScreenX + 1, radarScreenY + 1, this.radarHalfWidth, this.radarHalfHeight);
		final int playerRadarX = player.posX >> 21;
		final int playerRadarY = player.posY >> 21;
		g.drawImage(this.radarImage, radarScreenX + 1, radarScreenY + 1, Graphics.LEFT | Graphics.TOP);
		g.setColor(65280);
		// Outside RouteTracker mode 1, every flagged checkpoint in the sequence gets a dot and the
		// target's dot blinks. In mode 1 only the hero's next one is shown, always allowed to
		// blink.
		if (RouteTracker.mode != 1) {
			for (int i = 0; i < RouteTracker.sequenceLength; ++i) {
			    final int spriteIndex = RouteTracker.sequence[i];
			    if ((RouteTracker.flags[spriteIndex] & 0x1) != 0x0) {
			        final boolean isCurrent = spriteIndex == RouteTracker.target;
			        this.drawRadarDot(g, spriteIndex, radarScreenX, radarScreenY, isCurrent);
                }
            }
		} else if (this.gameState.hero.progress < RouteTracker.sequenceLength) {
		    final int spriteIndex = RouteTracker.sequence[this.gameState.hero.progress];
		    this.drawRadarDot(g, spriteIndex, radarScreenX, radarScreenY, true);
        }
		g.setClip(radarScreenX + 1, radarScreenY + 1, MapRenderer.viewWidth, MapRenderer.viewHeight);
		g.setColor(16728128);
        for (int i = 0; i < CellIndex.opponentCount; ++i) {
            final Vehicle vehicle = CellIndex.opponents[i];
            final int vx = radarScreenX + (vehicle.posX >> 21);
            final int vy = radarScreenY + (vehicle.posY >> 21);
            // Each opponent is a 3 by 3 outline.
            g.drawRect(vx - 1, vy - 1, 2, 2);
        }
		g.setColor(0);
		// The player's box is drawn last so it stays on top of the other dots.
		g.drawRect(radarScreenX + playerRadarX - 1, radarScreenY + playerRadarY - 1, 2, 2);
	}

    private final void drawRadarDot(final Graphics g, final int spriteIndex, final int radarScreenX, final int radarScreenY, final boolean isCurrentSprite) {
        final int cx = (RouteTracker.startX[spriteIndex] + RouteTracker.endX[spriteIndex]) / 2 >> 5;
        final int cy = (RouteTracker.startY[spriteIndex] + RouteTracker.endY[spriteIndex]) / 2 >> 5;
        // Dots are 3 pixels, or 5 for the current checkpoint while bit 3 of tick is set;
        // subtracting size >> 1, 1 or 2, centres them.
        int size = 3;
        if (isCurrentSprite) {
            final int blink = (CellIndex.tick >> 3 & 0x1);
            if (blink != 0x0) {
                size = 5;
            }
        }
        g.setClip(radarScreenX + 1, radarScreenY + 1, MapRenderer.viewWidth, MapRenderer.viewHeight);
        g.fillRect(radarScreenX + cx - (size >> 1), radarScreenY + cy - (size >> 1), size, size);
    }

    private final void drawCenteredMessage(final Graphics g) {
	    // Draws the current mode's hint on one line, or on two when it is wider than five sixths
	    // of the view.
	    final int key = TextTable.modeHintKeys[this.gameState.mode];
		String text = TextTable.strings[key];
		int y = MapRenderer.viewHeight / 3;
		final int centerX = MapRenderer.viewWidth / 2;
		final int maxWidth = MapRenderer.viewWidth * 5 / 6;
		final Font font = CellIndex.smallFont;
		// split a too wide text at a space near the middle
		if (font.stringWidth(text) > maxWidth) {
			// The space search starts two characters before the middle, e.g. index 8 for 20
			// characters, then falls back to the first space. With no space the text stays on one
			// line, and a second line starts with the space found.
			int split = text.indexOf(" ", text.length() / 2 - 2);
			if (split == -1) {
				split = text.indexOf(" ");
			}
			if (split != -1) {
				GameScreen.drawShadowText(g, centerX, y, text.substring(0, split), 16248684, font, 3);
				text = text.substring(split);
				y += CellIndex.smallFont.getHeight() + 4;
			}
		}
		GameScreen.drawShadowText(g, centerX, y, text, 16248684, font, 3);
	}

	public final void recreateBuffer() {
		// Rebuilds the buffer at the current columnCount and rowCount; nothing happens before the
		// first buffer exists.
		if (this.backBuffer != null) {
			this.backBuffer = null;
			// Dropping the old image and calling System.gc first lets its memory be reclaimed
			// before the new image is allocated; needsFullRedraw then makes drawMap refill it.
			System.gc();
			this.backBuffer = Image.createImage(MapRenderer.columnCount * 16, MapRenderer.rowCount * 16);
			this.bufferGraphics = this.backBuffer.getGraphics();
			this.needsFullRedraw = true;
		}
	}

}
