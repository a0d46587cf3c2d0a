import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import ui.render.DrawUtils;
import ui.render.FrameTimer;
import ui.render.TextPager;
import ui.render.UiConstants;

/**
 * The canvas that runs the game: its loop thread loads the sheets, the sprites and the stages,
 * then each frame reads the keys, ticks the current screen and paints it. The screens are the
 * logo, play, the question after a fall, the caption between the two stages (13) and the
 * ending (12).
 */
public class Game extends Canvas implements Runnable, UiConstants {

	static final int screenLogo = 0;
	static final int screenPlay = 1;
	static final int screenConfirm = 2;
	static final int screenEnding = 12;
	static final int screenNextStage = 13;

	/** Milliseconds a frame lasts. */
	static final int framePeriod = 50;
	/** The player's step, pixels times 256 a tick, and how far ahead of it the camera looks. */
	static final int walkSpeed = 3 << 8;
	static final int cameraLead = 32;

	static Graphics graphics;
	static DirectGraphics directGraphics;
	static Random random = FrameTimer.random;

	static int tileSize = 16;
	static int tileHeight = 16;
	/** The map's width and height in tiles, from the stage file. */
	static int[] mapWidth = {0};
	static int[] mapHeight = {0};
	/** The entity kept on screen and the one the camera follows: both the player. */
	static int playerIndex = 0;
	static int focusIndex = 0;

	static int visibleCount;
	static boolean cameraSnapped;
	static boolean cameraScrolled;
	static int stageProgress;
	static boolean advanceRequested;
	static int dropTick;
	static boolean transitionActive;
	static int screenState = screenLogo;

	static Image spriteSheet0, spriteSheet1, spriteSheet2, spriteSheet3, spriteSheet4, spriteSheet5, spriteSheet6,
			spriteSheet7, spriteSheet8, spriteSheet9, spriteSheet10, spriteSheet11, spriteSheet12, spriteSheet13,
			spriteSheet14, spriteSheet15, spriteSheet16, spriteSheet17, spriteSheet18, spriteSheet19, spriteSheet20,
			spriteSheet21, spriteSheet22, spriteSheet23, spriteSheet24, spriteSheet25, spriteSheet26, spriteSheet27,
			spriteSheet28, spriteSheet29, spriteSheet30, spriteSheet31, spriteSheet32, spriteSheet33, spriteSheet34,
			spriteSheet35, spriteSheet36, spriteSheet37, spriteSheet38, spriteSheet39, spriteSheet40, spriteSheet46,
			spriteSheet47, spriteSheet48;
	static Image[] spriteSheetGroup = new Image[11];
	static Image digitImage;
	static Image largeDigitImage;
	static Image logo;

	static Level level;
	/** Each stage file as read, and its length. */
	static byte[][] stageData = new byte[2][];
	static int[] stageLength = new int[2];
	static boolean fadingIn;

	static volatile boolean running;
	static volatile boolean paused;
	static Thread loop;

	/** Bit (1 << game action) of each action held, and the two soft keys. */
	int keysHeld;
	boolean leftSoftHeld;
	boolean rightSoftHeld;

	static final String[] credits = {"剧终", "", "感谢您的游玩", "", "策划", "程序", "美术", "音乐"};

	/** Shows the canvas; the first call starts the loop, a later one ends a pause. */
	public void startGame() {
		Display display = Display.getDisplay(cMIDlet.instance);
		// Setting it again would hide and show it, and the hiding would pause it again.
		if (display.getCurrent() != this) {
			setFullScreenMode(true);
			display.setCurrent(this);
		}
		paused = false;
		if (loop == null) {
			running = true;
			loop = new Thread(this);
			loop.start();
		}
	}

	public void hideNotify() {
		paused = true;
	}

	static void shutdown() {
		running = false;
	}

	public void run() {
		try {
			loadResources();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		while (running) {
			long start = System.currentTimeMillis();
			if (!paused) {
				handleInput();
				tick();
				repaint();
				serviceRepaints();
			}
			try {
				Thread.sleep(computeOffset((int) (System.currentTimeMillis() - start)));
			} catch (InterruptedException e) {
			}
		}
	}

	static void loadResources() throws Exception {
		spriteSheet0 = sheet(0); spriteSheet1 = sheet(1); spriteSheet2 = sheet(2); spriteSheet3 = sheet(3);
		spriteSheet4 = sheet(4); spriteSheet5 = sheet(5); spriteSheet6 = sheet(6); spriteSheet7 = sheet(7);
		spriteSheet8 = sheet(8); spriteSheet9 = sheet(9); spriteSheet10 = sheet(10); spriteSheet11 = sheet(11);
		spriteSheet12 = sheet(12); spriteSheet13 = sheet(13); spriteSheet14 = sheet(14); spriteSheet15 = sheet(15);
		spriteSheet16 = sheet(16); spriteSheet17 = sheet(17); spriteSheet18 = sheet(18); spriteSheet19 = sheet(19);
		spriteSheet20 = sheet(20); spriteSheet21 = sheet(21); spriteSheet22 = sheet(22); spriteSheet23 = sheet(23);
		spriteSheet24 = sheet(24); spriteSheet25 = sheet(25); spriteSheet26 = sheet(26); spriteSheet27 = sheet(27);
		spriteSheet28 = sheet(28); spriteSheet29 = sheet(29); spriteSheet30 = sheet(30); spriteSheet31 = sheet(31);
		spriteSheet32 = sheet(32); spriteSheet33 = sheet(33); spriteSheet34 = sheet(34); spriteSheet35 = sheet(35);
		spriteSheet36 = sheet(36); spriteSheet37 = sheet(37); spriteSheet38 = sheet(38); spriteSheet39 = sheet(39);
		spriteSheet40 = sheet(40); spriteSheet46 = sheet(46); spriteSheet47 = sheet(47); spriteSheet48 = sheet(48);
		// Types 41 to 45 draw from the group's entries 6 to 10.
		for (int i = 6; i <= 10; i++) {
			spriteSheetGroup[i] = sheet(35 + i);
		}
		digitImage = Image.createImage("/digits.png");
		largeDigitImage = Image.createImage("/digits_large.png");
		logo = Image.createImage("/logo.png");

		InputStream is = Game.class.getResourceAsStream("/sprites.bin");
		AnimatedSprite[] sprites = new AnimatedSprite[readShort(is)];
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = new AnimatedSprite();
			sprites[i].load(is);
		}
		is.close();
		Level.sprites = sprites;

		for (int n = 0; n < stageData.length; n++) {
			is = Game.class.getResourceAsStream("/stage" + n + ".bin");
			stageData[n] = new byte[4 + Level.max * 19];
			stageLength[n] = readBytes(is, stageData[n], 0, stageData[n].length);
			is.close();
		}
		level = new Level();
	}

	static Image sheet(int type) throws IOException {
		return Image.createImage("/sheet" + type + ".png");
	}

	/** Loads stage n into the level, puts the camera on the player and plays it. */
	static void startStage(int n) {
		byte[] data = stageData[n];
		mapWidth[0] = readShortAt(data, 0);
		mapHeight[0] = readShortAt(data, 2);
		byte[] records = new byte[stageLength[n] - 4];
		System.arraycopy(data, 4, records, 0, records.length);
		level.clearEntities();
		Level.truncate();
		level.loadLayout(records, records.length);
		level.updateEntities();
		screenState = screenPlay;
	}

	protected void paint(Graphics g) {
		graphics = g;
		directGraphics = DirectUtils.getDirectGraphics(g);
		if (level != null) {
			draw();
		}
	}

	protected void keyPressed(int keyCode) {
		setKey(keyCode, true);
	}

	protected void keyReleased(int keyCode) {
		setKey(keyCode, false);
	}

	void setKey(int keyCode, boolean down) {
		if (keyCode == -6) {
			leftSoftHeld = down;
		} else if (keyCode == -7) {
			rightSoftHeld = down;
		} else if (down) {
			keysHeld |= 1 << getGameAction(keyCode);
		} else {
			keysHeld &= ~(1 << getGameAction(keyCode));
		}
	}

	boolean held(int action) {
		return (keysHeld & (1 << action)) != 0;
	}

	public void handleInput() {
		if (screenState == screenPlay) {
			Actor player = Level.entities[focusIndex];
			int dx = held(LEFT) ? -1 : held(RIGHT) ? 1 : 0;
			int dy = held(UP) ? -1 : held(DOWN) ? 1 : 0;
			player.driftX = dx * walkSpeed;
			player.driftY = dy * walkSpeed;
			if (dx != 0) {
				player.facing = dx;
			}
			player.leadX = player.facing * cameraLead;
			player.leadY = dy * cameraLead;
		} else if (screenState == screenConfirm) {
			if (leftSoftHeld || held(FIRE)) {
				level.updateEntities();
				screenState = screenPlay;
			} else if (rightSoftHeld) {
				cMIDlet.instance.destroyApp(true);
			}
		} else if (screenState == screenEnding && rightSoftHeld) {
			TextPager.startSlideOut();
		}
	}

	public void tick() {
		if (screenState != screenPlay) {
			return;
		}
		// Reaching the map's right end ends the stage; moveCamera then changes the screen.
		if ((Level.entities[focusIndex].posX >> 8) >= mapWidth[0] * tileSize - 24) {
			if (stageProgress == 0) {
				advanceRequested = true;
			} else if (stageProgress == 2) {
				stageProgress = 3;
				advanceRequested = true;
			}
		}
		level.updateVisible();
	}

	public void draw() {
		Graphics g = graphics;
		switch (screenState) {
			case screenLogo:
				if (DrawUtils.drawStage(g, logo)) {
					startStage(0);
					fadingIn = true;
				}
				break;
			case screenNextStage:
				fillScreen(0);
				TextPager.drawOutlinedString(g, "第二关", -1, screenHeight / 2, 16777215, 0, 20);
				if (DrawUtils.runTransition(g, true, 0)) {
					startStage(1);
					stageProgress = 2;
					transitionActive = false;
				}
				break;
			case screenEnding:
				fillScreen(0);
				if (TextPager.drawScrollingCredits(g, credits)) {
					stageProgress = 0;
					transitionActive = false;
					screenState = screenLogo;
				}
				break;
			default:
				fillScreen(3158064);
				level.renderEntities();
				if (screenState == screenConfirm) {
					TextPager.drawOutlinedString(g, "从本关开头重来吗？", -1, screenHeight / 2, 16777215, 0, 20);
					TextPager.drawFooterButtons(g, "是", "否");
				} else if (fadingIn && DrawUtils.runTransition(g, false, 0)) {
					fadingIn = false;
				}
				break;
		}
	}

	public int computeOffset(int elapsed) {
		return elapsed < framePeriod ? framePeriod - elapsed : 0;
	}

	/** After a fall: the level freezes and asks whether to play the stage again. */
	static void setConfirmState() {
		screenState = screenConfirm;
		Level.entities[focusIndex].dead = true;
	}

	static void fillScreen(int color) {
		DrawUtils.clearScreen(graphics, color);
	}

	static int readShort(InputStream is) throws IOException {
		return (short) ((is.read() << 8) | is.read());
	}

	static int readByte(InputStream is) throws IOException {
		return is.read();
	}

	/** Reads until it has len bytes or the stream ends; returns the count read. */
	static int readBytes(InputStream is, byte[] buf, int off, int len) throws IOException {
		int count = 0;
		while (count < len) {
			int n = is.read(buf, off + count, len - count);
			if (n < 0) {
				break;
			}
			count += n;
		}
		return count;
	}

	static int readShortAt(byte[] buf, int off) {
		return (short) (((buf[off] & 255) << 8) | (buf[off + 1] & 255));
	}
}
