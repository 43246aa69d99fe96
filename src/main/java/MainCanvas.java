/*
 * Runs the application shell around GameScene: a thread started by the constructor loads fonts,
 * settings, scores, texts and images while a splash screen shows progress, then moves through a
 * state machine of splash, background slideshow, language picker, menu, about text, game, name
 * entry, score list and exit. Each frame, run() handles at most one key through processInput,
 * advances GameScene while a game is running, and repaints. paint() draws the current state, first
 * into an off-screen buffer when a transition is active, then reveals that buffer with a stripe or
 * slide effect. All screen state is in static fields shared by the game thread and the paint and
 * key callbacks; the painting and inputBusy flags, checked under a lock on the class, keep drawing
 * and key handling from overlapping. Settings are saved in the "Cfg" record and scores in one
 * table per game mode.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends FullCanvas implements Runnable {

	/**
	 * The application object; run() and the splash key handler call its destroyApp to quit.
	 */
	public static Init app;

	public static Gfx util;
	private static GameScene scene;

	private static Random random = new Random();
	private static int lastKey;
	public static Thread gameThread;
	private static Font largeFont;
	public static Font smallFont;
	public static int smallFontHeight;
	public static int charWidth;
	public static int labelWidth;
	private static int okWidth;
	private static int cancelWidth;
	public static KeyState keyInput;
	public static HighScores[] scoreTables;
	/**
	 * Game mode ids; scoreTables[i] holds the scores of mode scoreIds[i] and is stored under the
	 * record name "HiS" plus that id.
	 */
	public static int[] scoreIds = new int[] { 0, 1 };
	public static HighScores currentScores;
	public static DeviceInfo device;
	public static SoundPlayer sound;
	public static Localizer texts;
	public static TextPanel aboutView = new TextPanel();
	public Display display;
	public static int width;
	public static int height;

	/**
	 * Target frame length in milliseconds; run() sleeps for whatever part of it the frame did not
	 * use.
	 */
	private static int frameDelay = 80;
	/**
	 * Splash progress in percent, 0 to 100; setProgress only ever raises it.
	 */
	private static int progress;
	private static String message;
	/**
	 * Colour cycle shared by drawWheel, the name-entry cursor and the score rows; every index into
	 * it wraps at palette.length.
	 */
	public static final int[] palette = {
		0x202020, 0x404040, 0x606060, 0x808080, 0xa0a0a0,
		0xc0c0c0, 0xe0e0e0, 0xf0f0f0, 0xffffff, 0xf0f0f0,
		0xe0e0e0, 0xc0c0c0, 0xa0a0a0, 0x808080, 0x606060,
		0x404040
	};

	/**
	 * Index into Localizer.getLanguages(); saved in the config record.
	 */
	public static int selectedLang;
	private static int lastSelected;
	private static int listOffsetY;
	/**
	 * A value of -1 means the language list layout (itemGap, listOffsetY) has not been computed
	 * yet.
	 */
	private static int itemGap = -1;

	private static int lastScrollPos = -1;

	public static Image menuBackground;
	
	/**
	 * 0 shows the main menu items, 1 shows the game mode chooser.
	 */
	private static int subMenu = 0;
	/**
	 * Main menu item 0 to 6; item 0 (resume) is only reachable while canContinue is 1.
	 */
	private static int menuCursor = 1;
	/**
	 * Mode picked in the chooser, 0 to 3; values below 3 start a game, 3 is the back entry.
	 */
	private static int pendingMode;
	private static int gameMode;
	private static int selectedIndex;
	private static String menuText;
	private static int menuTopY;
	public static String softKeyLabel;
	private static String okLabel;
	private static String cancelLabel;
	private static int letterWidth;

	/**
	 * How many arrow characters drawWheel draws on each side of currentText.
	 */
	private static int visibleCount;
	private static int scrollOffset;
	private static int textX;
	private static int textY;
	private static int scrollFrame;
	/**
	 * Current screen, one of the STATE_ constants; change it only through setState so transitions,
	 * labels and frameDelay follow.
	 */
	private static int state = 0;
	private static String currentText;

	private static byte loaded;
	/**
	 * 1 while paint() is drawing; run() waits on it and processInput refuses keys while it is set.
	 */
	private static byte painting;
	private static byte paused;
	public static byte soundOff;
	private static byte savedFlag2;
	private static byte canContinue;
	private static byte hasConfig;
	private static byte needRedraw = 1;
	private static byte showLoading;
	private static byte startLanguage;
	
	/**
	 * Starts true so paint() draws nothing before run() has read the screen size; processInput
	 * also sets it while a key is handled so paint() skips that moment.
	 */
	public static boolean inputBusy = true;
	/**
	 * Requests a full-screen redraw; each draw method clears it after painting everything, and
	 * otherwise repaints only its changing area.
	 */
	public static boolean dirty = true;
	/**
	 * Tells drawMainMenu to rebuild the whole menu screen once after entering STATE_MENU.
	 */
	private static byte resetMenu = 1;

	private static Image logoTop;
	private static Image logoBottom;

	private static long splashStart;

	private static int introMusic = -1;
	private static int bgMusic = -1;
	private static final String[] musicExts =
		new String[] { ".mid", ".mp3", ".wav", ".mmf" };

	private static Image bgImage;
	/**
	 * Number appended to "/bi" for the current slideshow image; drawBackground increments it to
	 * load the next one.
	 */
	private static short bgIndex = 1;
	private static int[] bgColors = new int[] { 0};


	private static long bgStart;
	private static Font scoreFont;
	private static String scoreHeader;
	private static StringBuffer[] scoreLines;
	private static int headerX;
	private static int headerY;
	private static int headerEndX;
	private static int colorIndex;
	private static int lineWidth;
	private static int totalHeight;
	/**
	 * Vertical offset of the score list inside its viewport, animated by drawScoreList.
	 */
	private static int scrollY = -1;
	private static int scrollDir;
	private static int cellWidth;
	private static int lineHeight;
	private static int lineX;
	private static int listTop;
	private static int viewHeight;
	private static int charsPerLine;
	private static int fixedWidth;
	private static int scoreDigits;

	/**
	 * confirmName and nameDone split saving a name over two frames, so the wait text is on screen
	 * before the scores are written.
	 */
	private static byte confirmName;
	private static byte nameDone;
	private static String alphabet;
	private static String titleLine1;
	private static String titleLine2;
	/**
	 * Prefills the name entry; replaced by the name read from the config record.
	 */
	private static String playerName = "TINA!";
	private static Font nameFont;
	private static int highlightRow = -1;
	private static int titleX1;
	private static int titleX2;
	private static int titleY1;
	private static int titleY2;
	private static int newScore;
	private static int cursorPos;
	private static int alphaIndex;
	private static char[] nameChars;
	private static int charCell;
	private static int titleHeight;
	private static int charGap;
	private static int nameStartX;
	private static int nameY;
	private static int cursorWidth;
	private static int cursorPulse;
	public static int menuX;
	public static int menuY;
	/**
	 * True while a screen transition is running; paint() then draws through frameBuffer.
	 */
	public static boolean transitioning;

	private static int transitionType;
	/**
	 * When 1, a slide moves along one axis only, alternating between X and Y.
	 */
	private static byte transitionFlip;
	private static int transitionFrame;
	private static int flipPhase;

	private static final int STATE_GAME = 5;

	/**
	 * Last four transition types, oldest first, used to avoid repeats; -1 marks an empty slot.
	 */
	private static int[] recentTransitions;
	/**
	 * One flip value per transition type (8 in all), toggled on each use so a type alternates its
	 * variant.
	 */
	private static byte[] transitionFlips;
	private static Image frameBuffer;
	private static Graphics bufferGraphics;
	/**
	 * Indexed by transitionFrame 0 to 20 in drawSlide; each entry is the percentage of the image
	 * size already moved into view.
	 */
	private static final byte[] easeTable = {
		0x01, 0x02, 0x04, 0x07, 0x0B,
		0x10, 0x16, 0x1D, 0x25, 0x2D,
		0x35, 0x3D, 0x45, 0x4D, 0x55,
		0x5A, 0x5E, 0x60, 0x62, 0x63,
		0x64
	};

	/**
	 * The values stored in state; paint() and processInput switch on them.
	 */
	private static final int STATE_SPLASH = 0;
	private static final int STATE_LANG = 2;
	private static final int STATE_BACKGROUND = 1;
	private static final int STATE_ABOUT = 4;
	private static final int STATE_SCORES = 7;
	private static final int STATE_MENU = 3;

	private static final int STATE_NAME = 6;

	private static final int STATE_EXIT = 8;
	/**
	 * Set to 1 to end the loop in run().
	 */
	private static byte exitRequested;
	private static Graphics activeGraphics;

	/**
	 * Makes drawMainMenu recompute the menu text position and repaint the area below it.
	 */
	private static byte redrawMenu = 1;

	/**
	 * Shows this canvas, loads the two splash logo halves and starts the thread that runs run();
	 * everything else is loaded there.
	 */
	public MainCanvas(Init init, Display disp) {
		util = new Gfx(this);
		Gfx.setCanvas(this);
		app = init;
		display = disp;
		display.setCurrent(this);
		
		logoTop = Gfx.loadImage("/de1.png");
		logoBottom = Gfx.loadImage("/de2.png");
		// The name entry always has exactly five letters; handleNameKey clamps cursorPos to 4 to
		// match.
		nameChars = new char[5];
		scene = new GameScene(this, 0, 0);
		System.gc();
		gameThread = new Thread (this);			
		gameThread.start();
		
	}

	public final void run () {
		// paint() returns at once here because inputBusy is still true.
		repaint();
		serviceRepaints();

		width = getWidth();
		height = getHeight();
		GameScene.setSize(width, height);

		// Clearing inputBusy before loading lets each setProgress call repaint the splash screen.
		inputBusy = false;
		initResources();

		// The soft key label position starts at the bottom-right corner until setState(STATE_GAME)
		// places it.
		menuX = width;
		menuY = height;

		while (exitRequested == 0) {
			long startTime = System.currentTimeMillis();
			// Waits for a running paint() so the key handlers and the game update never change
			// state mid-draw.
			while (painting == 1) {
				Thread.yield();
			}
			processInput();
			// The game only advances while not paused; hideNotify and showNotify set paused.
			if (state == STATE_GAME && paused == 0) {
				GameScene.updateState();
			}
			repaint();
			serviceRepaints();

			// With frameDelay 80 and 30 ms of work the thread sleeps 50 ms; a frame that takes
			// longer than frameDelay gets no sleep.
			long elapsed = System.currentTimeMillis() - startTime;
			if (elapsed < frameDelay) {
				try {
					Thread.sleep(frameDelay - elapsed);
				} catch (Exception ex) {
				}
			}
		}
		// Reached after exitRequested is set, from the menu, the exit state or paint() after the
		// exit transition.
		if (sound != null) {
			sound.stop();
		}
		app.destroyApp(false);
	}

	private void initResources() {
		// Loading runs only once.
		if (loaded == 1) {
			return;
		}
		smallFont = Gfx.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		charWidth = Gfx.charWidth(smallFont, ' ');
		smallFontHeight = smallFont.getHeight();

		// Picks font sizes by screen size: both sides over 230 pixels gives large fonts, over 120
		// gives medium, else small; a 240 by 320 screen gets large.
		if (height > 120 && width > 120) {
			if (height > 230 && width > 230) {
				largeFont = Gfx.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
				scoreFont = Gfx.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
				nameFont = Gfx.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
			} else {
				largeFont = Gfx.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				scoreFont = Gfx.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
				nameFont = Gfx.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
			}
		} else {
			largeFont = Gfx.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			scoreFont = Gfx.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			nameFont = Gfx.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		}

		recentTransitions = new int[4];
		transitionFlips = new byte[8];

		for (int i = 0; i < recentTransitions.length; ++i) {
			recentTransitions[i] = -1;
		}
		// Each transition type starts with a random flip value.
		for (int i = 0; i < transitionFlips.length; ++i) {
			if ((random.nextInt() & 1) != 0) {
				transitionFlips[i] = 1;
			}
		}

		// Each call raises the splash bar; a call with a value no higher than the current one
		// changes nothing, including its text.
		setProgress(0, "[init Menu]");
		keyInput = new KeyState(this);
		softKeyLabel = "Stop";
		setProgress(5, null);

		hasConfig = readConfig();
		setProgress(10, null);

		sound = new SoundPlayer(4 + GameScene.playerCount);
		// Muting is restored only when a config record was read successfully.
		if (hasConfig == 1 && soundOff == 1) {
			sound.setMuted(true);
		}

		setProgress(15, null);
		setProgress(14, "[init Device]");
		device = new DeviceInfo(display);

		setProgress(17, null);
		setProgress(21, "[reading Scores]");

		// Creates one table per mode with room for 10 entries.
		scoreTables = new HighScores[scoreIds.length];
		for (int i = 0; i < scoreIds.length; i++) {
			scoreTables[i] = 
				new HighScores(
					"HiS" + scoreIds[i], 10);
		}

		setProgress(28, null);
		// currentScores is pointed at each empty table before GameScene.initScores is called for
		// it.
		for (int i = 0; i < scoreTables.length; ++i) {
			if (scoreTables[i].getCount() == 0) {
				setProgress(31, "[init Scores]");
				currentScores = scoreTables[i];
				GameScene.initScores();
			}
		}

		setProgress(38, "[loading Language]");
		texts = new Localizer("/t");

		setProgress(42, null);
		// A saved language is applied only if its index is still within the available languages.
		if (hasConfig == 1 && selectedLang < Localizer.getLanguageCount()) {
			Localizer.setLanguage((String) Localizer.getLanguages().elementAt(selectedLang));
		}

		setProgress(45, "[loading Images]");
		menuBackground = Gfx.loadImage("/m.jpg");

		setProgress(49, null);
		// First slideshow image is "/bi1"; if it is missing, advanceSplash skips the slideshow.
		bgImage = Gfx.loadImage("/bi" + bgIndex);

		setProgress(70, null);
		scene.loadAssets();

		// Width of '>' spaces the arrow characters drawn by drawWheel.
		letterWidth = Gfx.charWidth(largeFont, '>');

		setProgress(100, "");
		System.gc();
		// Marks the end of loading; drawSplash moves on one second later.
		splashStart = System.currentTimeMillis();
		loaded = 1;
	}

	/**
	 * Record layout: a nonzero marker byte, int language index, byte soundOff, byte savedFlag2,
	 * UTF player name. Returns 1 only when every field was read; a missing record or a zero marker
	 * returns 0, and a read failure keeps the fields read before it but still returns 0.
	 */
	private static byte readConfig() {
		int result = 0;
		byte[] data;
		
		if ((data = Gfx.readRecord("Cfg")) == null) {
			return 0;
		}

		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		DataInputStream dataIn = new DataInputStream(stream);
		try {
			if (dataIn.readByte() != 0) {
				selectedLang = dataIn.readInt();
				soundOff = dataIn.readByte();
				savedFlag2 = dataIn.readByte();
				playerName = dataIn.readUTF();
				result = 1;
			}
		} catch (Exception ex) {
		}

		try {
			dataIn.close();
		} catch (Exception ex) {
		}
		try {
			stream.close();
		} catch (Exception ex) {
		}
		return (byte)result;
	}

	/**
	 * Writes the layout readConfig expects, with marker 1; hasConfig becomes 1 only when the write
	 * call returned without an exception.
	 */
	private static void writeConfig() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(bytes);

		try {
			dataOut.writeByte(1);
			dataOut.writeInt(selectedLang);
			dataOut.writeByte(soundOff);
			dataOut.writeByte(savedFlag2);
			dataOut.writeUTF(playerName);
			Gfx.writeRecord("Cfg", bytes.toByteArray());
			hasConfig = 1;
		} catch (Exception ex) {
		}

		try {
			dataOut.close();
		} catch (Exception ex) {
		}
		try {
			bytes.close();
		} catch (Exception ex) {
		}
	}

	public final void setProgress(int value, String text) {
		// While the splash is showing, key input is polled here too, so the right soft key can
		// quit during loading.
		if (state == STATE_SPLASH) {
			processInput();
		}
		if (value <= progress) {
			return;
		}
		if (value > 100) {
			progress = 100;
		} else
			progress = value;
		if (text != null)
			message = text;
		repaint();
		serviceRepaints();
	}

	/**
	 * Stores the new size and forces a full redraw of the current screen.
	 */
	public final void sizeChanged(int newWidth, int newHeight) {
		if (scene != null)
			GameScene.setSize(newWidth, newHeight);
		width= newWidth;
		height = newHeight;
		dirty = true;
		needRedraw = 1;
	}

	/**
	 * If pendingMode matches no entry of scoreIds, currentScores ends null. Setting canContinue
	 * lets the menu offer to resume this game later.
	 */
	private void startGame() {

		gameMode = pendingMode;
		for (int i = 0; i < scoreTables.length; i++) {
			if (gameMode == scoreIds[i]) {
				selectedIndex = i;
				currentScores = scoreTables[selectedIndex];
				break;
			}
			currentScores = null;
		}

		GameScene.startGame(pendingMode);
		setState(STATE_GAME);
		paused = 0;
		canContinue = 1;
	}

	/**
	 * A getRank of 0 means the score does not enter the table, so the list is shown directly.
	 * Otherwise the name-entry fields are reset; clearing alphabet makes drawNameEntry redo its
	 * layout. canContinue is cleared so the menu no longer offers to resume.
	 */
	public final void endGame(boolean showScores, int score) {
		canContinue = 0;
		if (showScores) {
			if (currentScores.getRank(score) == 0)
				setState(STATE_SCORES);
			else {
				cursorPos = 0;
				alphabet = null;
				nameDone = 0;
				confirmName = 0;
				newScore = score;
				setState(STATE_NAME);
			}
		} else {
			setState(STATE_MENU);
		}
	}

	private static void setState(int newState) {
		// Entering the current state again does nothing, keeping the running transition and screen
		// state.
		if (state == newState) {
			return;
		}

		// Name entry and the game start no new transition. Splash to slideshow and exit use a
		// stripe effect, slideshow to menu a slide, and any other change a random type.
		if (newState == STATE_NAME || newState == STATE_GAME) {

		} else if (newState == STATE_BACKGROUND && state == STATE_SPLASH) {
			pickTransition((byte)1);
		} else if (newState == STATE_MENU && state == STATE_BACKGROUND) {
			pickTransition((byte)2);
		} else if (newState == STATE_EXIT) {
			pickTransition((byte)1);
		} else {
			resetTransition();
		}

		needRedraw = 1;
		if (newState == STATE_GAME || newState == STATE_SCORES
			|| newState == STATE_ABOUT || newState == STATE_LANG) {

			// While no language is set, the literal label is used instead of a text lookup.
			if (newState == STATE_LANG && Localizer.getLanguage() == null) {
				softKeyLabel = "ok";
			} else {
				softKeyLabel = Localizer.get("m");
			}
		}

		if (newState == STATE_GAME) {
			// Places the soft key label at the bottom-right, one space width from the edge.
			labelWidth = smallFont.stringWidth(softKeyLabel);
			menuX = width - labelWidth - charWidth;
			menuY = height - smallFontHeight;
		} else if (newState == STATE_NAME) {
			okLabel = Localizer.get("mok");
			cancelLabel = Localizer.get("mca");
			okWidth = smallFont.stringWidth(okLabel);
			cancelWidth = smallFont.stringWidth(cancelLabel);
		}

		// If gameMode matches no id, selectedIndex ends at 0.
		if (newState == STATE_SCORES) {
			for (int i = 0; i < scoreTables.length; i++) {
				if (gameMode == scoreIds[i]) {
					selectedIndex = i;
					break;
				}
				selectedIndex = 0;
			}
			currentScores = scoreTables[selectedIndex];
		}

		if (newState == STATE_MENU) {
			resetMenu = 1;
		} else if (newState == STATE_SCORES) {
			scoreLines = null;
		}

		state = newState;
		dirty = true;

		// The game sets its own frame rate through GameScene.frameDelay; all other screens run at
		// 80 ms per frame.
		if (state == STATE_GAME) {
			frameDelay = GameScene.frameDelay;
		} else {
			frameDelay = 80;
		}

		System.gc();
	}

	/**
	 * When hidden mid-game, the game is paused, held keys are cleared and sound stops.
	 */
	public final void hideNotify() {
	        dirty = true;
		if (state == STATE_GAME && paused == 0) {
			if (scene != null)
				GameScene.pause();
			paused = 1;
		}
		if (keyInput != null) {
			KeyState.keyFlags = 0;
		}
		if (sound != null) {
			sound.stop();
		}
	}

	/**
	 * Coming back from a game always shows the menu, with the game paused and resumable, and
	 * cancels any transition.
	 */
	public final void showNotify() {
		dirty = true;
	        transitioning = false;
		if (state == STATE_GAME) {
			if (paused == 0){
				if (scene != null)
					GameScene.pause();
				paused = 1;
			}
			setState(STATE_MENU);
		}

		if (keyInput != null) {
			KeyState.keyFlags = 0;
		}
	}

	/**
	 * Moves the buffered frame in from off-screen: bit 0 of mode picks entry from the left or the
	 * right, bit 1 from the top or the bottom. The offset is the eased fraction of the size minus
	 * the full size, so it shrinks toward 0 as frames pass.
	 */
	private static void drawSlide(Graphics graphics, Image image, int mode) {
		int offsetX = 0;
		int offsetY = 0;
		int imgWidth = image.getWidth();
		int imgHeight = image.getHeight();

		// flipPhase toggles once at the start of each slide, so flipped slides alternate between
		// moving along X and moving along Y.
		if (transitionFrame == 0) {
			flipPhase ^= 1;
		}

		if (transitionFlip == 0 || flipPhase == 0) {
			if ((mode & 1) == 0) {
				offsetX = imgWidth * easeTable[transitionFrame] / 100 - imgWidth;
			} else {
				offsetX = imgWidth - imgWidth * easeTable[transitionFrame] / 100;
			}
		}

		if (transitionFlip == 0 || flipPhase != 0) {
			if ((mode & 2) == 0) {
				offsetY = imgHeight * easeTable[transitionFrame] / 100 - imgHeight;
			} else {
				offsetY = imgHeight - imgHeight * easeTable[transitionFrame] / 100;
			}
		}

		graphics.setClip(0, 0, imgWidth, imgHeight);
		graphics.drawImage(image, offsetX, offsetY, 0);

		// The slide ends after frame 20, the last index of easeTable.
		if (++transitionFrame > 20) {
			transitioning = false;
		}
	}

	/**
	 * Reveals the buffered frame in 15-pixel bands, each band growing one pixel per frame and
	 * starting one frame after the previous band. dir 0 runs from the top, 1 from the bottom, 2
	 * from the left, 3 from the right.
	 */
	private static void drawStripes(Graphics graphics, Image image, int dir) {
		int offset = 0;
		int span;
		int band;

		if (dir < 2) {
			span = height;
		} else {
			span = width;
		}

		for (int pos = 0; pos < span; pos += 15) {
			// At frame 5, the band at 0 is 5 pixels, the band at 15 is 4, and the band at 75 has
			// not started, so the loop stops there.
			if ((band = transitionFrame - pos / 15) <= 0) {
				break;
			}

			// Bands past 16 frames are counted in offset and repainted together with the next
			// growing band in one larger clip.
			if (band > 16) {
				++offset;
				continue;
			}

			if (offset != 0) {
				++offset;
				if (dir == 0) {
					graphics.setClip(0, 0, width, band * offset);
				} else if (dir == 1) {
					graphics.setClip(0, height - pos - 15, width, height);
				} else if (dir == 2) {
					graphics.setClip(0, 0, band * offset, height);
				} else {
					graphics.setClip(width - pos - 15, 0, width, height);
				}
				graphics.drawImage(image, 0, 0, 0);
				offset = 0;
				continue;
			}

			if (dir == 0) {
				graphics.setClip(0, pos, width, band);
			} else if (dir == 1) {
				graphics.setClip(0, height - pos - 15, width, band);
			} else if (dir == 2) {
				graphics.setClip(pos, 0, band, height);
			} else {
				graphics.setClip(width - pos - 15, 0, band, height);
			}
			graphics.drawImage(image, 0, 0, 0);
		}

		// Runs until the last band has had 15 frames; for a span of 320, 320 / 15 is 21, so the
		// effect ends after frame 36.
		if (++transitionFrame > 15 + span / 15) {
			transitioning = false;
		}
	}


	private static void resetTransition() {
		pickTransition((byte)0);
	}

	/**
	 * Type 0 draws a random type 0 to 7 not among the last four used; type 1 gives a stripe type 0
	 * to 3, type 2 a slide type 4 to 7.
	 */
	private static void pickTransition(byte type) {
		transitioning = true;
		transitionFrame = 0;

		if (type == 0) {
			// pick a random transition not among the recently used ones
			int idx;
			do {
				// 256 is a multiple of 8, so each of the eight types is equally likely; with four
				// types excluded the loop ends on average within two draws.
				transitionType = (random.nextInt() & 0xff) % 8;
				for (idx = 0; idx < recentTransitions.length; idx++) {
					if (transitionType == recentTransitions[idx]) {
						break;
					}
				}
			} while (idx != recentTransitions.length);
		} else {
			transitionType = random.nextInt() & 3;
			if (type == 2) {
				transitionType += 4;
			}
		}

		int i;
		// Shifts the history left and appends the new type, dropping the oldest.
		for (i = 0; i < recentTransitions.length - 1; i++) {
			recentTransitions[i] = recentTransitions[i + 1];
		}
		recentTransitions[i] = transitionType;
		transitionFlip = transitionFlips[transitionType];

		// Toggles the stored flip so the next use of this type gets the other variant.
		if (transitionFlip == 1) {
			transitionFlips[transitionType] = 0;
		} else {
			transitionFlips[transitionType] = 1;
		}
	}

	public final void paint(Graphics graphics) {
		// The check and set happen under the class lock so paint() never runs while processInput
		// is handling a key, or twice at once.
		synchronized (MainCanvas.class) {
			if (painting == 1 || inputBusy) {
				return;
			}

			painting = 1;
		}

		// The buffer is created at the first paint, at the screen size known then.
		if (frameBuffer == null) {
			frameBuffer = 
				Image.createImage(
					width, height);
			bufferGraphics = frameBuffer.getGraphics();
		}
		// During a transition the state draws into the buffer; the effect below copies it to the
		// screen.
		if (bufferGraphics != null && transitioning) {
			activeGraphics = bufferGraphics;
		} else {
			activeGraphics = graphics;
		}
		if (largeFont != null) {
			Gfx.setFont(activeGraphics, largeFont);
		}
		activeGraphics.setClip(0, 0, width, height);

		switch (state) {
			case STATE_SPLASH:
				drawSplash(activeGraphics);
				break;
			case STATE_LANG:
				drawLanguageMenu(activeGraphics);
				break;
			case STATE_BACKGROUND:
				drawBackground(activeGraphics);
				break;
			case STATE_ABOUT:
				drawAbout(activeGraphics);
				break;
			case STATE_MENU:
				drawMainMenu(activeGraphics);
				break;
			case STATE_GAME:
				if (paused == 0) {
					drawGameBoard(activeGraphics);
				}
				break;
			case STATE_NAME:
				drawNameEntry(activeGraphics);
				drawButtons(activeGraphics);
				break;
			case STATE_SCORES:
				drawScoreList(activeGraphics);
				break;
			// The exit screen fills black once, then ends the loop as soon as its transition has
			// finished.
			case STATE_EXIT:
				if (dirty) {
					Gfx.setColorRgb(activeGraphics, 0, 0, 0);
					activeGraphics.fillRect(0, 0, width, height);
				}
				if (!transitioning) {
					exitRequested = 1;
				}
				break;
			default:
				break;
		}

		if (bufferGraphics != null && transitioning) {
			activeGraphics = graphics;
			if (transitionType < 4) {
				drawStripes(activeGraphics, frameBuffer, transitionType);
			} else {
				drawSlide(activeGraphics, frameBuffer, transitionType - 4);
			}
		}

		painting = 0;
	}

	/**
	 * Both buttons use the width of the wider label plus one space; cancel sits bottom-right and
	 * ok bottom-left, each label centred in its button.
	 */
	private static void drawButtons(Graphics graphics) {
		if (state != STATE_NAME) {
			return;
		} else {
			int buttonWidth;
			if (cancelWidth > okWidth) {
				buttonWidth = cancelWidth + charWidth;
			} else {
				buttonWidth = okWidth + charWidth;
			}
			Gfx.setFont(graphics, smallFont);
			Gfx.setColor(graphics, 0xFF0000);
			graphics.fillRoundRect(width - buttonWidth, height - smallFontHeight, buttonWidth,
					smallFontHeight, 5, 5);
			Gfx.setColor(graphics, 0xffffff);
			Gfx.drawString(graphics, cancelLabel, width - buttonWidth
					+ (buttonWidth - cancelWidth) / 2, height - smallFontHeight, 0);

			Gfx.setColor(graphics, 0xFF0000);
			graphics.fillRoundRect(0, height - smallFontHeight,
					buttonWidth, smallFontHeight, 5, 5);
			Gfx.setColor(graphics, 0xffffff);
			Gfx.drawString(graphics, okLabel, (buttonWidth - okWidth) / 2,
					height - smallFontHeight, 0);
		}
	}

	/**
	 * dirty is cleared after the board has had one full repaint; frameDelay follows
	 * GameScene.frameDelay every frame.
	 */
	private static void drawGameBoard(Graphics graphics) {
		GameScene.paint(graphics, dirty);

		if (state == STATE_GAME) {
			dirty = false;
			frameDelay = GameScene.frameDelay;
		}
	}

	private final void drawSplash(Graphics graphics) {
		Gfx.setFont(graphics, Gfx.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		Gfx.setColor(graphics, 0xffffff);

		int screenWidth = getWidth();
		int screenHeight = getHeight();
		// Moves on one second after loading ended; splashStart stays 0 until initResources
		// finishes.
		if (splashStart != 0L &&
		    splashStart + 1000L < System.currentTimeMillis()) {
			advanceSplash();
			return;
		}

		graphics.fillRect(0, 0, screenWidth, screenHeight);

		if (logoTop != null) {
			// Centres both logos as one block with a 3-pixel gap; on a 320-pixel screen with logos
			// 100 and 40 high, the top logo is at y 88 and the lower one at 191.
			int centerY =
				(screenHeight -
				 (logoTop.getHeight() + logoBottom.getHeight() + 3)) /
				2;
			Gfx.drawImage(graphics, logoTop, 0, centerY, 1);
		}

		if (logoBottom != null && progress != 0) {
			// the progress bar reveals the lower logo from the middle outwards
			int barInset =
				(logoBottom.getWidth() - logoBottom.getWidth() * progress / 100) / 2;
			int logoY =
				(screenHeight -
				 (logoTop.getHeight() + logoBottom.getHeight() + 3)) /
				2 +
				logoTop.getHeight() + 3;
			int logoX = (screenWidth - logoBottom.getWidth()) / 2;

			Gfx.drawImage(graphics, logoBottom, logoX, logoY, 0);

			if (progress < 100) {
				Gfx.setColor(graphics, 0xffffff);
				graphics.fillRect(logoX, logoY, barInset, logoBottom.getHeight());
				Gfx.setColor(graphics, 0xffffff);
				graphics.fillRect(
					logoX + logoBottom.getWidth() - barInset, logoY, barInset,
					logoBottom.getHeight());
			}
		}

		if (message != null) {
			Gfx.setColor(graphics, 0);
		}
	}

	/**
	 * Shows the slideshow images one after another: bgStart is set once no transition is running,
	 * and 4 seconds later the next "/bi" image is loaded, for example "/bi4" after bgIndex 3. When
	 * no further image exists, skipBackground leaves the slideshow.
	 */
	private void drawBackground(Graphics graphics) {
		if (bgStart == 0L && !transitioning) {
			bgStart = System.currentTimeMillis();
		}

		if (bgImage == null || (!(transitioning) && bgStart != 0L) &&
		    bgStart + 4000L < System.currentTimeMillis()) {
			if ((bgImage = Gfx.loadImage("/bi" + ++bgIndex)) == null) {
				skipBackground();
			} else {
				dirty = true;
				bgStart = 0L;
			}
		} else {
			// A full redraw fills the background colour and restarts the background track if one
			// was loaded.
			if (dirty) {
				dirty = false;
				Gfx.setColor(graphics, bgColors[(bgIndex - 1) % bgColors.length]);
				graphics.fillRect(0, 0, width, height);
				if (bgMusic >= 0) {
					sound.play(bgMusic, 1);
				}
			}
			Gfx.drawImage(graphics, bgImage, 0, 0, 3);
		}
	}

	private void drawLanguageMenu(Graphics graphics) {
		Font font;
		int fontHeight = (font = Gfx.currentFont(graphics)).getHeight();

		// Confirming a language takes two paints: this one shows the wait text, the next one below
		// applies the language, opens the menu and saves the config.
		if (showLoading == 1) {
			showLoading = 0;
			Gfx.setColor(graphics, 0);
			graphics.fillRect(0, 0, width, height);
			Gfx.setColor(graphics, -1 );

			String text;
			if ((text = Localizer.getWaitText(selectedLang)) == null) {
				text = "...";
			}
			Gfx.drawString(graphics, text,
				(width - font.stringWidth(text)) / 2,
				(height - font.getHeight()) / 2, 0);
			return;
		}

		if (startLanguage == 1) {
			startLanguage = 0;
			Localizer.setLanguage((String) Localizer.getLanguages().elementAt(selectedLang));
			refreshMenuText();
			setState(STATE_MENU);
			writeConfig();
			return;
		}

		if (dirty || selectedLang != lastSelected) {
			int count;
			Vector vector;
			count = Localizer.getLanguageCount();
			vector = Localizer.getLanguages();

			lastSelected = selectedLang;
			dirty = false;

			// Spreads rows over the screen with gaps capped at one font height; for height 320,
			// font 20 and 4 languages, the gap is 80 capped to 20 and the list starts at y 90.
			if (itemGap < 0) {
				itemGap = (height - fontHeight * count) / (count - 1);
				if (itemGap > fontHeight) {
					itemGap = fontHeight;
				} else if (itemGap < 0) {
					itemGap = 0;
				}
				listOffsetY = height - fontHeight * count - (count - 1) * itemGap;
				listOffsetY /= 2;
				if (listOffsetY < 0) {
					listOffsetY = 0;
				}
			}

			Gfx.setColor(graphics, 0);
			graphics.fillRect(0, 0, width, height);
			Gfx.setColor(graphics, -1);

			for (int i = 0; i < count; i++) {
				String line;
				line = (String) vector.elementAt(i);
				// The selected row is not drawn here; its position is stored for drawWheel, which
				// draws it with arrows every frame.
				if (i == selectedLang) {
					textX = (width - font.stringWidth(line)) / 2;
					textY = listOffsetY + i * (fontHeight + itemGap);
					// Enough arrows to fill the left margin: textX 60 with 8-pixel arrows gives 8.
					visibleCount = textX / letterWidth + 1;
					currentText = line;
				} else {
					Gfx.setColor(graphics, -1);
					Gfx.drawString(graphics, line, 0, listOffsetY + i *
						(fontHeight + itemGap), 129);
				}
			}
		}
		drawWheel(graphics, palette, -1, false);
	}

	/**
	 * Picks the text shown for the current menu item and makes drawMainMenu reposition it.
	 */
	private static void refreshMenuText() {
		redrawMenu = 1;
		if (subMenu == 0) {
			switch (menuCursor) {
				case 0:
					// Without a resumable game, item 0 falls through to item 1 and moves the
					// cursor there.
					if (canContinue == 1) {
						menuText = Localizer.get("mre");
						return;
					}
					menuCursor = 1;
				case 1:
					menuText = Localizer.get("mst");
					return;
				case 2:
					menuText = Localizer.get("mhe");
					return;
				case 3:
					menuText = Localizer.get("mso") + " " +
						(soundOff == 1 ? Localizer.get("off") : Localizer.get("on"));
					return;
				case 4:
					menuText = Localizer.get("msc");
					return;
				case 5:
					menuText = Localizer.get("mla");
					return;
				case 6:
					menuText = Localizer.get("mqu");
					return;
				default:
					break;
			}
		} else if (subMenu == 1) {
			if (pendingMode < 3) {
				menuText = Localizer.get("mmo" + pendingMode);
				return;
			}
			menuText = Localizer.get("mba");
		}
	}

	/**
	 * Draws currentText at textX, textY with visibleCount arrow characters on each side. The
	 * arrows move one pixel per frame and their colours step through the palette each frame.
	 * forward points the arrows toward the text and moves them inward; otherwise they point and
	 * move outward. A color of -1 draws the text in the palette colour where the left run ended.
	 */
	private static void drawWheel(Graphics graphics, int[] colors, int color, boolean forward) {
		int colorBase = scrollFrame;
		// Starts the left run one and a half letters plus visibleCount letters left of the text;
		// textX 60, letter 8 and visibleCount 8 give -16.
		int startX = textX - letterWidth - letterWidth / 2 - visibleCount * letterWidth;

		if (++scrollFrame >= colors.length) {
			scrollFrame = 0;
		}

		if (forward) {
			if (++scrollOffset >= letterWidth) {
				scrollOffset = 0;
			}
		} else {
			if (--scrollOffset < 0) {
				scrollOffset = letterWidth - 1;
			}
		}

		for (int i = 0; i < visibleCount; i++) {
			if (forward) {
				if (--colorBase < 0) {
					colorBase = colors.length - 1;
				}
				Gfx.setColor(graphics, colors[colorBase]);
				Gfx.drawChar(graphics, '>', startX + i * letterWidth + scrollOffset, textY, 0);
			} else {
				colorBase++;
				if (colorBase >= colors.length) {
					colorBase = 0;
				}
				Gfx.setColor(graphics, colors[colorBase]);
				Gfx.drawChar(graphics, '<', startX + i * letterWidth + scrollOffset, textY, 0);
			}
		}

		if (color == -1) {
			Gfx.setColor(graphics, colors[colorBase]);
		} else {
			Gfx.setColor(graphics, color);
		}
		Gfx.drawString(graphics, currentText, textX, textY, 128);

		int rightX = width - textX + letterWidth + letterWidth / 2;

		for (int j = 0; j < visibleCount; j++) {
			if (forward) {
				Gfx.setColor(graphics, colors[colorBase]);
				Gfx.drawChar(graphics, '<', rightX + j * letterWidth - scrollOffset, textY, 0);
				colorBase++;
				if (colorBase >= colors.length) {
					colorBase = 0;
				}
			} else {
				Gfx.setColor(graphics, colors[colorBase]);
				Gfx.drawChar(graphics, '>', rightX + j * letterWidth - scrollOffset, textY, 0);
				if (--colorBase < 0) {
					colorBase = colors.length - 1;
				}
			}
		}
	}

	private static void drawAbout(Graphics graphics) {
		// The text is built and laid out once per visit, since setState sets needRedraw. The extra
		// line is added only when the application descriptor defines the publisher property.
		if (needRedraw == 1) {
			lastScrollPos = -1;
			needRedraw = 0;
			aboutView.clear();
			aboutView.append(Localizer.get("h"));
			if (app.getAppProperty("GAME-Publisher") != null) {
				aboutView.append(
						"\n\n" +
						"About\n\n" +
						"%b" + "Sazzles" + "%b\n\n" +
						"(c) 2017\n"
							+ "Brightfold Games\n\n"
							+ "Published by "
							+ app
									.getAppProperty("GAME-Publisher")
							+ ".\n\n"
							+ "Game developed by Brightfold Games.\n\n"
							+ "V1.7.3");
			} else {
				aboutView.append("\n\n" + "About\n\n" + "%b" + "Sazzles" + "%b\n\n" + "(c) 2017\n"
						+ "Brightfold Games\n\n"	+ "V1.7.3");
			}
			Gfx.layoutText(aboutView, width, height);
		}

		// The page is repainted only after a full redraw request or when the scroll position
		// changed.
		if (dirty || lastScrollPos != aboutView.scrollPos) {
			lastScrollPos = aboutView.scrollPos;
			dirty = false;

			Gfx.setColor(graphics, 0x05518C);
			graphics.fillRect(0, 0, width, height);
			Gfx.setColor(graphics, 0xffffff);
			aboutView.paint(graphics, true, true);
		}

	}

	/**
	 * Returns 0 for a character not in the alphabet, so such a letter starts cycling from the
	 * first alphabet entry.
	 */
	private static int indexOfChar(char ch) {
		for (int i = 0; i < alphabet.length(); i++) {
			if (alphabet.charAt(i) == ch) {
				return i;
			}
		}
		return 0;
	}

	private static void fillBackground(Graphics graphics) {
		Gfx.setColor(graphics, 0x1970BD);
		graphics.fillRect(0, 0, width, height);
	}

	/**
	 * Layout is computed once per entry, after endGame has cleared alphabet.
	 */
	private void drawNameEntry(Graphics graphics) {
		Gfx.setFont(graphics, nameFont);

		if (alphabet == null) {
			alphabet = Localizer.get("sch");
			titleLine1 = Localizer.get("sti");
			titleLine2 = Localizer.get("sgr") + " " + currentScores.getRank(newScore);

			int i;
			// Copies up to five letters of the saved name and fills the rest with the first
			// alphabet character.
			for (i = 0; i < nameChars.length && i < playerName.length(); i++) {
				nameChars[i] = playerName.charAt(i);
			}
			for (; i < nameChars.length; i++) {
				nameChars[i] = alphabet.charAt(0);
			}
			alphaIndex = indexOfChar(nameChars[0]);

			charCell = 0;

			// Each letter cell is as wide as the widest alphabet character, rounded up to an even
			// width.
			for (int j = 0; j < alphabet.length(); j++) {
				int cw = Gfx.charWidth(nameFont, alphabet.charAt(j));
				if (cw > charCell) {
					charCell = cw;
				}
			}

			if ((charCell & 1) != 0) {
				charCell = charCell + 1;
			}

			titleHeight = nameFont.getHeight();
			cursorWidth = charCell;
			cursorWidth &= ~1;

			// Spreads the five cells, leaving one cell of margin on each side, with gaps at most
			// one cell wide; width 240 and cell 20 give a gap of 25 capped to 20 and a start at x
			// 30.
			charGap = width - charCell * nameChars.length - 2 * charCell;
			if (charGap > 0) {
				charGap = charGap / (nameChars.length - 1);
				if (charGap > charCell) {
					charGap = charCell;
				}
			} else {
				charGap = 0;
			}

			nameStartX =
				(width - charCell * nameChars.length - charGap * (nameChars.length - 1)) /
				2;
			titleX1 = (width - largeFont.stringWidth(titleLine1)) / 2;
			titleX2 = (width - largeFont.stringWidth(titleLine2)) / 2;
			// The name sits two thirds down the screen, with the two title lines spaced above it.
			nameY = (height * 2) / 3;
			titleY1 = (nameY - 2 * titleHeight) / 2;
			titleY2 = (nameY - titleY1 - titleHeight) / 2 + titleY1;
		}

		// First frame after confirmation: shows the wait text and arms nameDone, so the save
		// happens on the next paint.
		if (confirmName == 1) {
			confirmName = 0;
			nameDone = 1;
			fillBackground(graphics);

			String text;
			if ((text = Localizer.getWaitText(selectedLang)) == null) {
				text = "...";
			}
			Gfx.setFont(graphics, smallFont);
			Gfx.setColor(graphics, 0xC3D3E2);
			Gfx.drawString(graphics, text, 0, 0, 131);
			return;
		}

		if (nameDone == 1) {
			nameDone = 0;
			// The rank is taken before the insert, so rank minus one is the row the new entry will
			// occupy in the list.
			highlightRow = currentScores.getRank(newScore) - 1;
			playerName = new String(nameChars);
			writeConfig();
			currentScores.insert(playerName.trim(), newScore);
			currentScores.save();
			setState(STATE_SCORES);
			return;
		}

		// Without a full redraw only the band around the name row, with its cursor arrows, is
		// repainted.
		if (dirty) {
			dirty = false;
			graphics.setClip(0, 0, width, height);
		} else {
			graphics.setClip(
				nameStartX - charCell, nameY - titleHeight,
				charCell * (nameChars.length + 2) + (nameChars.length - 1) * charGap,
				3 * nameFont.getHeight());
		}

		fillBackground(graphics);

		Gfx.setColor(graphics, 0xC3D3E2);

		for (int i = 0; i < nameChars.length; i++) {
			int inset = 1 + (charCell - Gfx.charWidth(nameFont, nameChars[i])) / 2;
			Gfx.setColor(graphics, 0xC3D3E2);
			Gfx.drawChar(graphics, nameChars[i],
				nameStartX + i * charCell + i * charGap + inset,
				nameY, 128);
		}

		if (++colorIndex >= palette.length) {
			colorIndex = 0;
		}

		Gfx.setFont(graphics, largeFont);
		Gfx.setColor(graphics, 0xC3D3E2);
		Gfx.drawString(graphics, titleLine1, titleX1, titleY1, 128);
		Gfx.drawString(graphics, titleLine2, titleX2, titleY2, 128);
		Gfx.setFont(graphics, nameFont);

		Gfx.setColor(graphics, palette[colorIndex]);

		// The cursor arrows move away from the letter one pixel per frame, from 2 up to
		// cursorWidth / 4 + 2, then jump back.
		if (cursorPulse++ >= cursorWidth / 4 + 2) {
			cursorPulse = 2;
		}

		int cursorInset = 1 + (charCell - Gfx.charWidth(nameFont, nameChars[cursorPos])) / 2;
		int cursorX = nameStartX + cursorPos * charCell + cursorPos * charGap;
		int off;

		// arrows above and below the selected letter, three pixels thick
		for (off = -1; off < 2; off++) {
			graphics.drawLine(
				cursorX + off,
				nameY - cursorPulse,
				cursorX + cursorWidth / 2 + off,
				nameY - cursorPulse - cursorWidth / 2);
			graphics.drawLine(
				cursorX + cursorWidth / 2 + off,
				nameY - cursorPulse - cursorWidth / 2,
				cursorX + cursorWidth + off,
				nameY - cursorPulse);
			graphics.drawLine(
				cursorX + off,
				nameY + cursorPulse + titleHeight,
				cursorX + cursorWidth / 2 + off,
				nameY + cursorPulse + titleHeight + cursorWidth / 2);
			graphics.drawLine(
				cursorX + cursorWidth / 2 + off,
				nameY + cursorPulse + titleHeight + cursorWidth / 2,
				cursorX + cursorWidth + off,
				nameY + cursorPulse + titleHeight);
		}

		Gfx.setColor(graphics, palette[colorIndex]);
		Gfx.drawChar(graphics, nameChars[cursorPos], cursorX + cursorInset, nameY, 128);
	}

	/**
	 * Builds the table text once per visit and scrolls it up through the viewport, with rows
	 * coloured in moving bands of the palette. The header names the mode and shows arrows when
	 * other tables are available to either side.
	 */
	private static void drawScoreList(Graphics graphics) {
		Gfx.setFont(graphics, scoreFont);

		if (scoreLines == null) {
			int pad = 0;
			// Zero when 'W' and '.' are equally wide, as in a true monospace font; then every
			// character sits in a cell the width of 'W'.
			fixedWidth = Gfx.charWidth(scoreFont, 'W') - Gfx.charWidth(scoreFont, '.');
			StringBuffer nameBuf = new StringBuffer(16);
			StringBuffer scoreBuf = new StringBuffer(16);

			scoreLines = new StringBuffer[currentScores.getCount()];
			for (int i = 0; i < scoreLines.length; i++) {
				scoreLines[i] = new StringBuffer(20);
			}

			for (int i = 1; i <= currentScores.getCount(); i++) {
				nameBuf.setLength(0);
				nameBuf.append(currentScores.getName(i));
				// Names are padded with dots to five characters and cut to five.
				for (int len = nameBuf.length(); len < 5; len++) {
					nameBuf.append('.');
				}
				nameBuf.setLength(5);

				scoreBuf.setLength(0);
				scoreBuf.append(currentScores.getScore(i));

				// The first entry's score length sets the score column. Width 240, 'W' 12 wide and
				// a 5-digit top score give 20 - 5 - 5 = 10 less one, so 9 dots and 19-character
				// lines.
				if (i == 1) {
					scoreDigits = scoreBuf.length();
					if (fixedWidth == 0) {
						pad = width / Gfx.charWidth(scoreFont, 'W') - scoreDigits - 5;
					} else {
						pad =
							width / (Gfx.charWidth(scoreFont, 'W') - 1) - scoreDigits - 5;
					}
					if (--pad < 0) {
						pad = 0;
					}
				} else {
					// Lower scores are left-padded with dots to the digit count of the first
					// score.
					for (int len = scoreBuf.length(); len < scoreDigits; len++) {
						scoreBuf.insert(0, '.');
					}
				}

				scoreLines[i - 1].append(nameBuf);
				for (int dot = 0; dot < pad; dot++) {
					scoreLines[i - 1].append('.');
				}
				scoreLines[i - 1].append(scoreBuf);
			}

			scoreHeader = Localizer.get("mmo" + selectedIndex);
			headerX = (width - scoreFont.stringWidth(scoreHeader)) / 2;
			headerEndX = headerX + scoreFont.stringWidth(scoreHeader);

			lineHeight = scoreFont.getHeight();

			if (fixedWidth == 0) {
				cellWidth = Gfx.charWidth(scoreFont, 'W');
			} else {
				cellWidth = Gfx.charWidth(scoreFont, 'W') - 1;
			}

			totalHeight = scoreLines.length * lineHeight;
			lineWidth = cellWidth * scoreLines[0].length();
			lineX = (width - lineWidth) / 2;
			charsPerLine = scoreLines[0].length();
			// The list viewport starts three lines down and ends one line above the bottom; rows
			// are then spaced one and a half lines apart.
			listTop = 3 * lineHeight;
			viewHeight = height - listTop - lineHeight;
			lineHeight += lineHeight / 2;
			totalHeight = scoreLines.length * lineHeight;

			// A short list gets its rows spread further apart to fill the viewport.
			if (totalHeight < viewHeight) {
				lineHeight +=
					(viewHeight - totalHeight - 1) / scoreLines.length;
				totalHeight = scoreLines.length * lineHeight;
			}

			// The list starts just below the viewport and scrolls up one pixel per frame.
			scrollY = viewHeight;
			scrollDir = 0;
			headerY = (listTop - lineHeight) / 2;
			if (headerY <= 0) {
				headerY = 1;
			}
		}

		if (dirty) {
			dirty = false;
			graphics.setClip(0, 0, width, height);
			fillBackground(graphics);
			graphics.setClip(0, listTop - 1, width, viewHeight + 1);
		} else {
			graphics.setClip(0, listTop - 1, width, viewHeight + 1);
			fillBackground(graphics);
		}

		if (++colorIndex >= palette.length) {
			colorIndex = 0;
		}

		// A list that fits stops scrolling once its top reaches 0; a taller list scrolls until its
		// end is in view and then back down to 0, over and over.
		if (scrollDir == 0) {
			if (viewHeight - totalHeight > 0) {
				if (--scrollY <= 0) {
					scrollDir ^= 1;
				}
			} else if (--scrollY < viewHeight - totalHeight) {
				scrollDir ^= 1;
			}
		} else {
			if (viewHeight - totalHeight < 0) {
				if (++scrollY >= 0) {
					scrollDir ^= 1;
				}
			}
		}

		{
			int charInset = 0;
			int spare = 0;
			for (int i = 0; i < scoreLines.length; i++) {
				int rowY = scrollY + listTop + i * lineHeight;
				// Rows wholly outside the viewport are skipped.
				if (listTop > rowY + lineHeight || listTop + viewHeight < rowY) {
					continue;
				}

				if (fixedWidth == 0) {
					Gfx.setColor(graphics, 0x606060);
					Gfx.drawString(graphics, scoreLines[i].toString(), lineX - 1, rowY - 1, 0);
				}

				// Even rows step forward through the palette and odd rows start half a palette
				// away and step backward, so adjacent rows move in opposite colour directions.
				if ((i & 1) == 0) {
					int color = colorIndex;
					for (int j = 0; j < charsPerLine; j++) {
						char ch = scoreLines[i].charAt(j);

						if (fixedWidth != 0) {
							charInset =	(cellWidth - Gfx.charWidth(scoreFont, ch)) / 2;
						}
						if (i == highlightRow) {
							// The new entry's row has 0xF00000 ORed into its colour, raising its
							// red component.
							Gfx.setColor(graphics, palette[color] | 15 << 20);
						} else {
							Gfx.setColor(graphics, palette[color]);
						}
						Gfx.drawChar(graphics, ch, lineX + j * cellWidth + charInset, rowY, 0);
						if (++color >= palette.length) {
							color = 0;
						}
					}
				} else {
					int color = (colorIndex + palette.length / 2) % palette.length;
					for (int j = 0; j < charsPerLine; j++) {
						char ch = scoreLines[i].charAt(j);
						if (fixedWidth != 0) {
							charInset = (cellWidth - Gfx.charWidth(scoreFont, ch)) / 2;
						}
						if (i == highlightRow) {
							Gfx.setColor(graphics, palette[color] | 15 << 20);
						} else {
							Gfx.setColor(graphics, palette[color]);
						}
						Gfx.drawChar(graphics, ch, lineX + j * cellWidth + charInset,
								scrollY + listTop + i * lineHeight, 0);
						if (--color < 0) {
							color = palette.length - 1;
						}
					}
				}
			}
		}

		graphics.setClip(0, 0, width, height);
		int bannerY;
		if (height < 100) {
			bannerY = 0;
		} else {
			bannerY = 1;
		}

		// The header arrows move outward one pixel per frame up to the width of '>', then jump
		// back.
		if (cursorPulse++ >= Gfx.charWidth(scoreFont, '>')) {
			cursorPulse = 0;
		}

		graphics.setClip(0, bannerY * lineHeight, width, lineHeight);
		fillBackground(graphics);
		graphics.setClip(0, 0, width, height);
		Gfx.setColor(graphics, palette[colorIndex]);
		Gfx.drawString(graphics, scoreHeader, headerX, headerY, 128);

		// Arrows are shown only toward tables that exist, matching what handleScoreKey allows.
		if (selectedIndex > 0) {
			Gfx.drawChar(graphics, '<', headerX - 1 - Gfx.charWidth(scoreFont, '<') - 3 - cursorPulse, headerY - 1, 0);
		}
		if (selectedIndex < scoreTables.length - 1) {
			Gfx.drawChar(graphics, '>', headerEndX - 1 + 3 + cursorPulse, headerY - 1, 0);
		}
	}

	/**
	 * Keeps only the last nonzero key for processInput; KeyState also receives every press and
	 * release.
	 */
	public final void keyPressed(int keyCode) {
		if (keyInput != null) {
			KeyState.setKeyFlag(keyCode);
		}
		if (keyCode != 0) {
			lastKey = keyCode;
		}
	}

	public final void keyReleased(int keyCode) {
		if (keyInput != null) {
			KeyState.clearKeyFlag(keyCode);
		}
	}

	/**
	 * Takes the last key atomically and sets inputBusy while the handler runs. Only the most
	 * recent key since the previous frame is handled; any earlier press in between is lost.
	 */
	private void processInput() {
		int key;
		synchronized (MainCanvas.class) {
			if (lastKey == 0 || keyInput == null || painting == 1 ||
			    inputBusy) {
				return;
			}

			key = lastKey;
			lastKey = 0;
			inputBusy = true;
		}

		switch (state) {
			case STATE_SPLASH:
				handleSplashKey(key);
				break;
			case STATE_BACKGROUND:
				handleBackgroundKey();
				break;
			case STATE_LANG:
				handleLanguageKey(key);
				break;
			case STATE_MENU:
				handleMenuKey(key);
				break;
			case STATE_ABOUT:
				handleAboutKey(key);
				break;
			case STATE_GAME:
				handleGameKey(key);
				break;
			case STATE_SCORES:
				handleScoreKey(key);
				break;
			case STATE_NAME:
				handleNameKey(key);
				break;
			case STATE_EXIT:
				exitRequested = 1;
				break;
		}

		inputBusy = false;
	}

	/**
	 * Goes to the slideshow when its first image exists; otherwise to the menu if there is one
	 * language or a valid saved one, else to the language picker starting at the default language.
	 * The logos are dropped and the first "/bj" track found, trying the extensions in order, is
	 * loaded for the slideshow.
	 */
	private void advanceSplash() {
		if (bgImage != null) {
			bgStart = 0L;
			setState(STATE_BACKGROUND);
		} else if (Localizer.getLanguageCount() <= 1 || (hasConfig == 1 && selectedLang < Localizer.getLanguageCount())) {
			setState(STATE_MENU);
		} else {
			selectedLang = Localizer.defaultLanguage;
			setState(STATE_LANG);
		}

		logoTop = null;
		logoBottom = null;
		if (introMusic >= 0) {
			sound.stopTrack(introMusic);
		}
		if (bgImage != null) {
			int i;
			for (i = 0; i < musicExts.length; i++) {
				if (Gfx.findResource(
					"/bj" + musicExts[i]) != null) {
					bgMusic = sound.load("/bj" + musicExts[i]);
					break;
				}
			}
		}
		System.gc();
	}

	/**
	 * The right soft key quits even during loading; any other key skips the splash once loading
	 * has finished.
	 */
	private void handleSplashKey(int keyCode) {
		if (keyInput == null) {
			return;
		}
		if (KeyState.isRightSoftKey(keyCode)) {
			if (sound != null) {
				sound.stop();
			}
			exitRequested = 1;
			app.destroyApp(false);
			return;
		}

		if (loaded == 1) {
			advanceSplash();
		}
	}

	/**
	 * Uses the same routing as advanceSplash after the slideshow ends or is skipped, and stops its
	 * music.
	 */
	private void skipBackground() {
		if (Localizer.getLanguageCount() <= 1 || (hasConfig == 1 && selectedLang < Localizer.getLanguageCount())) {
				setState(STATE_MENU);
		} else {
			selectedLang = Localizer.defaultLanguage;
			setState(STATE_LANG);
		}
		if (bgMusic >= 0) {
			sound.stopTrack(bgMusic);
		}

		bgImage = null;
		System.gc();
	}

	private void handleBackgroundKey() {
		skipBackground();
	}

	/**
	 * Up and down stop at the ends of the list without wrapping.
	 */
	private void handleLanguageKey(int keyCode) {
		if (KeyState.isUp(keyCode)) {
			if (selectedLang > 0) {
				selectedLang--;
			}
		} else if (KeyState.isDown(keyCode)) {
			if (++selectedLang >= Localizer.getLanguageCount()) {
				selectedLang = Localizer.getLanguageCount() - 1;
			}
		} else if (KeyState.isLeftSoftKey(keyCode) || KeyState.isFire(keyCode) ||
			KeyState.isRightSoftKey(keyCode)) {
			// The language is reloaded when there is no config yet, no language is set, or another
			// one was picked; otherwise the menu opens directly.
			if (hasConfig == 0 ||
			Localizer.getLanguage() == null ||
				Localizer.getLanguage().compareTo(
					(String) Localizer.getLanguages().elementAt(selectedLang)) != 0) {
				startLanguage = 1;
				showLoading = 1;
				repaint();
				serviceRepaints();
				// The forced repaint above shows the wait text before the next frame applies the
				// language.
				try {
					Thread.sleep(10L);
				} catch (Exception ex) {
				}
			} else {
				setState(STATE_MENU);
			}
		}
	}

	private void handleMenuKey(int keyCode) {
		// The cursor wraps over 0 to 6 and skips resume without a paused game, and the language
		// item when there is only one language; one skip is enough because those items are not
		// adjacent. From 6, down gives 0, then 1 if no game is paused.
		if (KeyState.isDown(keyCode) || KeyState.isRight(keyCode)) {
			if (subMenu == 0) {
				if (++menuCursor >= 7) {
					menuCursor = 0;
				}
				if ((menuCursor == 0 && canContinue == 0) ||
			        (menuCursor == 5 && Localizer.getLanguageCount() <= 1)) {
					if (++menuCursor >= 7)
						menuCursor = 0;
				}
			} else if (subMenu == 1 && ++pendingMode > 3) {
				pendingMode = 0;
			}
			refreshMenuText();
		} else if (KeyState.isUp(keyCode) || KeyState.isLeft(keyCode)) {
			if (subMenu == 0) {
				if (--menuCursor < 0) {
					menuCursor = 6;
				}
				if ((menuCursor == 0 && canContinue == 0) ||
			        (menuCursor == 5 && Localizer.getLanguageCount() <= 1)) {
					if (--menuCursor < 0)
						menuCursor = 6;
				}
			} else if (subMenu == 1 && --pendingMode < 0) {
				pendingMode = 3;
			}
			refreshMenuText();
		} else if (KeyState.isLeftSoftKey(keyCode) || KeyState.isFire(keyCode)) {
			if (subMenu == 0) {
				switch (menuCursor) {
					// Resumes the paused game after the same table lookup as startGame.
					case 0:
						for (int i = 0; i < scoreTables.length; i++) {
							if (gameMode == scoreIds[i]) {
								selectedIndex = i;
								currentScores = scoreTables[selectedIndex];
								break;
							}
							currentScores = null;
						}
						GameScene.resume();
						resetTransition();
						paused = 0;
						setState(STATE_GAME);
						break;
					case 1:
						subMenu = 1;
						pendingMode = 0;
						refreshMenuText();
						break;
					case 2:
						setState(STATE_ABOUT);
						break;
					case 3:
						if (soundOff == 1) {
							soundOff = 0;
							sound.setMuted(false);
						} else {
							soundOff = 1;
							sound.setMuted(true);
						}
						writeConfig();
						refreshMenuText();
						break;
					case 4:
						setState(STATE_SCORES);
						break;
					case 5:
						setState(STATE_LANG);
						break;
					case 6:
						sound.stop();
						// Without a frame buffer no exit transition can be shown, so the loop ends
						// at once.
						if (frameBuffer == null) {
							exitRequested = 1;
						} else {
							setState(STATE_EXIT);
						}
						break;
				}
			} else if (subMenu == 1) {
				// Choosing a mode returns the main menu to cursor 0; the back entry just redraws,
				// and refreshMenuText moves the cursor to 1 when nothing can be resumed.
				menuCursor = 0;
				subMenu = 0;
				if (pendingMode < 3) {
					startGame();
				} else {
					refreshMenuText();
				}
			}
		}
	}

	private void handleAboutKey(int keyCode) {
		if (KeyState.isUp(keyCode)) {
			aboutView.scroll(-1);
		} else if (KeyState.isDown(keyCode)) {
			aboutView.scroll(1);
		} else if (KeyState.isLeft(keyCode)) {
			aboutView.pageUp();
		} else if (KeyState.isRight(keyCode)) {
			aboutView.pageDown();
		} else {
			// Any key other than the four directions closes the about screen.
			aboutView.clear();
			setState(STATE_MENU);
		}
	}

	private void handleGameKey(int keyCode) {
		// The right soft key pauses and opens the menu; canContinue stays 1, so the game can be
		// resumed.
		if (KeyState.isRightSoftKey(keyCode)) {
			GameScene.pause();
			setState(STATE_MENU);
			return;
		}

		// The left soft key acts as the device's fire key when KeyState knows one.
		if (KeyState.isLeftSoftKey(keyCode) && KeyState.hasFireKey()) {
			keyCode = KeyState.getFireKey();
		}

		GameScene.handleInput(keyCode);
	}

	private void handleNameKey(int keyCode) {
		// Cancelling leaves without saving the name or the score.
		if (KeyState.isRightSoftKey(keyCode)) {
			setState(STATE_MENU);
			return;
		}

		// Left and right move between the five letters without wrapping; up and down cycle the
		// current letter through the alphabet with wrap-around.
		if (KeyState.isLeft(keyCode)) {
			if (cursorPos > 0) {
				cursorPos--;
			}
			alphaIndex = indexOfChar(nameChars[cursorPos]);
		} else if (KeyState.isRight(keyCode)) {
			if (++cursorPos >= 5) {
				cursorPos = 4;
			}
			alphaIndex = indexOfChar(nameChars[cursorPos]);
		} else if (KeyState.isDown(keyCode)) {
			if (alphaIndex > 0) {
				alphaIndex--;
			} else {
				alphaIndex = alphabet.length() - 1;
			}
			nameChars[cursorPos] = alphabet.charAt(alphaIndex);
		} else if (KeyState.isUp(keyCode)) {
			if (++alphaIndex >= alphabet.length()) {
				alphaIndex = 0;
			}
			nameChars[cursorPos] = alphabet.charAt(alphaIndex);
		} else if (KeyState.isLeftSoftKey(keyCode) || KeyState.isFire(keyCode)) {
			confirmName = 1;
		}
	}

	private void handleScoreKey(int keyCode) {
		if (KeyState.isLeftSoftKey(keyCode) || KeyState.isRightSoftKey(keyCode) ||
			KeyState.isFire(keyCode)) {
			setState(STATE_MENU);
			scoreLines = null;
			highlightRow = -1;
			System.gc();
			return;
		}

		// Switching tables clears the built lines and highlight, so drawScoreList rebuilds for the
		// new mode.
		if (KeyState.isLeft(keyCode)) {
			if (selectedIndex > 0) {
				dirty = true;
				currentScores = scoreTables[--selectedIndex];
				scoreLines = null;
				highlightRow = -1;
			}
		} else if (KeyState.isRight(keyCode)) {
			if (selectedIndex + 1 < scoreTables.length) {
				dirty = true;
				currentScores = scoreTables[++selectedIndex];
				scoreLines = null;
				highlightRow = -1;
			}
		}
	}

	private static void drawMainMenu(Graphics graphics) {
		int renderY = 0;

		// Stops game music once when the menu appears.
		if (sound != null && GameScene.musicPlaying == 1) {
			GameScene.musicPlaying = 0;
			sound.stop();
		}

		// A full menu redraw clears the screen and computes menuTopY once, as the line just above
		// the bottom edge of the centred menu background, kept on screen.
		if (resetMenu == 1 || dirty || menuText == null) {
			if (needRedraw == 1) {
				needRedraw = 0;
			}

			Gfx.setColor(graphics, 0);
			graphics.fillRect(0, 0, width, height);
			refreshMenuText();
			dirty = true;
			resetMenu = 0;
			if (menuTopY == 0) {
				if (menuBackground != null) {
					menuTopY = (height - menuBackground.getHeight()) / 2 + menuBackground.getHeight()
				 - Gfx.currentFont(graphics).getHeight();
				} else {
					menuTopY = height - Gfx.currentFont(graphics).getHeight();
				}
				if (menuTopY + Gfx.currentFont(graphics).getHeight() > height) {
					menuTopY = height - Gfx.currentFont(graphics).getHeight();
				}
			}
		}

		// After the menu text changes, its position is recomputed and the area below it is cleared
		// and refilled from the menu background.
		if (redrawMenu == 1) {
			redrawMenu = 0;
			textX = (width - Gfx.currentFont(graphics).stringWidth(menuText)) / 2;
			textY = menuTopY;
			visibleCount = textX / letterWidth + 1;
			currentText = menuText;
			Gfx.setColor(graphics, 0);
			graphics.fillRect(0, textY, width, height - textY);

			if (dirty) {
				renderY = GameScene.paintMenu(graphics, true);
			} else {
				graphics.setClip(0, textY, width, height - textY);
				if (GameScene.menuBg != null) {
					Gfx.drawImage(graphics, GameScene.menuBg,
						GameScene.xBg, GameScene.yBg, 0);
				}
			}
		} else {
			renderY = GameScene.paintMenu(graphics, dirty);
		}

		// A nonzero y returned by GameScene.paintMenu overrides the text row.
		if (renderY != 0) {
			textY = renderY;
		}

		graphics.setClip(0, 0, width, height);
		dirty = false;
		drawWheel(graphics, palette, -1, true);
	}

}
