/*
 * Runs a full-screen MIDP Canvas game: a logo and loading screen, an animated icon menu, options,
 * scrollable help text, scenario-driven dialog frames with a two-axis aiming mini-game, and finish
 * and error screens. paint and keyPressed dispatch on the static currentScreen. Each screen change
 * is staged in the *Requested fields and then carried out by an OperationThread, which shrinks the
 * current menu field, swaps in the new items and grows the field again. Resource loading,
 * animation loops, music control and timed pauses run on short-lived OperationThread instances
 * that coordinate through static flags and the owner's fields. Settings come from key=value
 * resources: loadConfFile reads them and initializeConstants turns them into static fields before
 * the table is dropped, so fonts and imgArrows must already exist, while scenario frames are
 * parsed into a Vector indexed by frame id and walked by nextGameStep on each FIRE.
 */
package unnamed;

import font.FontMapper;
import font.VectorFont;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * Layout uses the fixed SCREEN_WIDTH and SCREEN_HEIGHT constants; getWidth and getHeight appear
 * only in the menu-field clipping and border lines.
 */
public class GameScreen extends Canvas {

	/* soft key codes, read from the configuration */
	private static int KEY_SOFTKEY1;
	/**
	 * Compared against the raw key code and its negation in keyPressed_GameDialog to open the
	 * in-game menu, while KEY_SOFTKEY1 is turned into FIRE by getGameAction.
	 */
	private static int KEY_SOFTKEY2;
	private static int KEY_SOFTKEY3;

	
	/***********************
	 * UI/Screens handling *
	 ***********************/

	/* screen IDs */
	private static final int SCREEN_LOGO = 1;
	private static final int SCREEN_MENU_MAIN = 3;
	/**
	 * showHelpAbout switches to SCREEN_MENU_HELP for both texts, but this id is still dispatched
	 * by paint and keyPressed and mapped to HELP_FIELD_HEIGHT by OperationThread.
	 */
	private static final int SCREEN_MENU_ABOUT = 4;
	private static final int SCREEN_MENU_HELP = 5;
	private static final int SCREEN_MENU_OPTIONS = 6;
	private static final int SCREEN_GAME_DIALOG = 10;
	/**
	 * Entered from nextGameStepImpl when an 'E' frame is reached; its field opens and closes like
	 * the menu fields.
	 */
	private static final int SCREEN_FINISH_GAME = 89;
	/**
	 * Set directly by showErrorScreen without a thread or animation, so it works even before
	 * configuration is loaded; any key then ends the midlet.
	 */
	private static final int SCREEN_ERROR = 99;

	/* clothes gathered by the player */
	private  static final int NUMBER_OF_CLOTHES_PARTS = 4;
	/**
	 * Top-left corners, on the 128x160 image buffer, of the four clothes overlays; index i is
	 * drawn when bit POWERS[i] is set in currentClothes.
	 */
	private static final int[] CLOTHES_PARTS_POSITIONS_X = {31, 11,43, 45};
	private static final int[] CLOTHES_PARTS_POSITIONS_Y = {32, 58, 35, 109};
	/* default screen size */
	private static final int SCREEN_WIDTH = 128;
	/**
	 * Drawing code positions everything from these constants: the screen centre is (64, 80), and
	 * menu fields extend up and down from row 80.
	 */
	private static final int SCREEN_HEIGHT = 160;

	/* colors in RRGGBB format */
	private static int COLOR_WHITE = 0xFFFFFF;
	private static int COLOR_BLACK = 0;
	/**
	 * Fill colour for the HUD marker bars in the aiming phases.
	 */
	private static int COLOR_HUD_ACTIVE = 0;

	/* game screen mode */
	public static boolean gameStarted = false;
	
	/* set while the canvas is hidden */
	public static boolean gamePaused = false; 
	
	/* random generator */
	public Random rnd = new Random();

	/* set of icons for the screen */
	
	/* used in menus */
	private Image imgIconsMain = null;
	
	/* portraits for lady's head */
	private Image imgFaces = null;
	
	/* menu arrows */
	private Image imgArrows = null;
	
	/* HUD on Arcade mode */
	private Image imgHud = null;

	/* film frame shown after a won arcade */
	private Image imgFilmFrame = null;

	/* used for transparency */
	private Image imgTransparent = null;
	
	/* clothes gathered by the player during the game */
	private Image[] imgClothesParts = new Image[NUMBER_OF_CLOTHES_PARTS];
	
	/* decides which part of the game is active */
	private static int currentScreen = -1;
	
	/* this stack contains previous screens in order to return in some states */
	private Stack previousScreenStack = new Stack();
	
	/* configuration values, titles, strings from configuration file */
	Hashtable conf = new Hashtable();
	
	/* frames loaded from the scenario file */
	private Vector scenario = null;
	
	/* last selection per frame (index + 1), one integer per frame */
	private int[] framesStates;	

	/**
	 * Raised by pause before it starts an OP_SLEEP thread and cleared by that thread after the
	 * sleep, which releases pause's busy-wait.
	 */
	public static boolean isSleeping = false;

	/* logo text flashing */
	public static int FLASH_INTERVAL = 750;
	/**
	 * OP_FLASH flips flashState every FLASH_INTERVAL ms and repaints; paint_LogoScreen draws the
	 * press prompt only while it is true, and keyPressed_LogoScreen ends the loop through
	 * stopFlashing.
	 */
	public static boolean flashState = false;
	public static boolean isFlashing = false;
	public static boolean stopFlashing = false;

	/* menu field size requested by screen changes */
	public int menuFieldHeightCurrentMax = -1;
	/**
	 * Half-height the next menuOpenAnimation grows toward; filled by the three-argument
	 * OperationThread constructor from the target screen.
	 */
	public int menuFieldHeightRequested = -1;
	public long previousBeginTime = 0L;

	/* fonts used to draw any text */
	private VectorFont fontHelpPlain;
	/**
	 * fontHelpPlain is given the same object as fontDialog in the constructor, so both names draw
	 * identically.
	 */
	private VectorFont fontHelpBold;
	private VectorFont fontMenu;
	private VectorFont fontDialog;
	private FontMapper fontMapper;
	
	/**
	 * The main constructor, loads all Fonts, needed to display any text. 
	 */
	public GameScreen() {
	
		/* loads fonts and provides mapping for text in the game */
		try {
			// Fonts come first because initializeConstants, loadScenario and every paint method
			// wrap or draw text through them.
			fontDialog = new VectorFont("/ls_11.font");
			fontMenu = new VectorFont("/ls_12_b.font");
			fontHelpPlain = fontDialog;
			fontHelpBold = new VectorFont("/ls_11_b.font");
			
			// Maps Java strings into the int arrays that VectorFont draws and wraps; it is also
			// installed as the default mapper.
			fontMapper = new FontMapper("/charset.txt.JUTF", true);

			FontMapper.setDefault(fontMapper);
			
			// Space, backslash and asterisk are mapped in one call; their codes come back packed
			// in the first int, one byte each starting from the lowest, and are unpacked as the
			// word-split, line-break and bold-marker codes. This is why error messages here use a
			// backslash to start a new line.
			int[] specialChars = fontMapper.mapString(" \\*");
			SPLIT_CHAR_INT = specialChars[0] & 0xff;
			BREAK_LINE_CHAR_INT = (specialChars[0] >> 8) & 0xff;
			SPECIAL_CHAR_BOLD = (specialChars[0] >> 16) & 0xff;
			
		} catch (Exception ex) {
			showErrorScreen("Can't load vector fonts!\\" + ex.getMessage()); 
			System.out.println("Can't load vector fonts!");
			// Returning skips the SCREEN_LOGO assignment, so the SCREEN_ERROR set by
			// showErrorScreen stays current.
			return;
		}
		
		// The logo screen is current from construction; loading itself starts only when startApp
		// is called.
		currentScreen = SCREEN_LOGO;
		this.setFullScreenMode(true);
	}

	/**
	 * Must run after loadConfFile has filled conf and after imgArrows is loaded, since help and
	 * about wrapping subtract the arrow sheet width. An absent or malformed numeric key shows the
	 * error screen and yields 0, and the remaining constants are still read.
	 */
	public void initializeConstants(){
		
		//Menu
		MENU_FIELD_HEIGHT = getConfInt("MENU_FIELD_HEIGHT");
		MENU_FIELD_BORDER_COLOR = getConfInt("MENU_FIELD_BORDER_COLOR");
		MENU_TEXT_MARGIN = getConfInt("MENU_TEXT_MARGIN");
		MENU_ICONS_POSITION = getConfInt("MENU_ICONS_POSITION");
		MENU_ANIMATION_BASE_INTERVAL = getConfInt("MENU_ANIMATION_BASE_INTERVAL");
		MENU_ANIMATION_OPENING_SPEED = getConfInt("MENU_ANIMATION_OPENING_SPEED");
		MENU_ANIMATION_CLOSING_SPEED = getConfInt("MENU_ANIMATION_CLOSING_SPEED");
		MENU_ANIMATION_OPENING_MIN_SPEED = getConfInt("MENU_ANIMATION_OPENING_MIN_SPEED");
		MENU_ICONS_WIDTH = getConfInt("MENU_ICONS_WIDTH");
		MENU_ICONS_SMALL_WIDTH = getConfInt("MENU_ICONS_SMALL_WIDTH");
		MENU_ARROW_MOVEMENT_SIZE = getConfInt("MENU_ARROW_MOVEMENT_SIZE");
		MENU_ARROW_MOVEMENT_STEP = getConfInt("MENU_ARROW_MOVEMENT_STEP");

		//Menu items
		TEXT_MENU_MAIN_START = fontMapper.mapString(getConfString("TEXT_MENU_MAIN_START"));
		TEXT_MENU_INSTRUCTIONS = fontMapper.mapString(getConfString("TEXT_MENU_INSTRUCTIONS"));
		TEXT_MENU_ABOUT = fontMapper.mapString(getConfString("TEXT_MENU_ABOUT"));
		TEXT_MENU_EXIT = fontMapper.mapString(getConfString("TEXT_MENU_EXIT"));
		TEXT_MENU_CONTINUE = fontMapper.mapString(getConfString("TEXT_MENU_CONTINUE"));
		TEXT_MENU_OPTIONS = fontMapper.mapString(getConfString("TEXT_MENU_OPTIONS"));
		TEXT_MENU_GOTO_MAIN = fontMapper.mapString(getConfString("TEXT_MENU_GOTO_MAIN"));
		TEXT_MENU_ARCADE = fontMapper.mapString(getConfString("TEXT_MENU_ARCADE"));
		TEXT_MENU_FOTO_DEBUG = fontMapper.mapString(getConfString("TEXT_MENU_FOTO_DEBUG"));
		TEXT_MUSIC_ON = fontMapper.mapString(getConfString("TEXT_MUSIC_ON"));
		TEXT_MUSIC_OFF = fontMapper.mapString(getConfString("TEXT_MUSIC_OFF"));

		// Each icon index is parallel to its item and picks a MENU_ICONS_WIDTH-wide column of
		// imgIconsMain.
		MENU_ITEMS_MAIN = new int[][]{TEXT_MENU_MAIN_START, TEXT_MENU_OPTIONS,
				TEXT_MENU_INSTRUCTIONS, TEXT_MENU_ABOUT, TEXT_MENU_EXIT};
		MENU_ITEMS_MAIN_ICONS_INDEXES = new int[]{0, 3, 1, 2, 5};
		MENU_ITEMS_MAIN_WITH_ARCADE = new int[][]{TEXT_MENU_ARCADE,
				TEXT_MENU_MAIN_START, TEXT_MENU_OPTIONS,
				TEXT_MENU_INSTRUCTIONS, TEXT_MENU_ABOUT, TEXT_MENU_EXIT};
		MENU_ITEMS_MAIN_ARCADE_ICONS_INDEXES = new int[]{6, 0, 3, 1, 2, 5};
		MENU_ITEMS_INGAME = new int[][]{TEXT_MENU_CONTINUE, TEXT_MENU_OPTIONS,
				TEXT_MENU_INSTRUCTIONS, TEXT_MENU_ABOUT, TEXT_MENU_GOTO_MAIN};
		MENU_ITEMS_INGAME_ICONS_INDEXES = new int[]{6, 3, 1, 2, 4};
		// Off sits at index 0 and on at index 1, matching the selection showEnableSound preselects
		// from isEnabledMusic.
		MENU_ITEMS_ENABLE_SOUND = new int[][]{TEXT_MUSIC_OFF, TEXT_MUSIC_ON};
		MENU_ITEMS_ENABLE_SOUND_ICONS_INDEXES = new int[]{8, 7};
		
		// Option labels stay Strings because paint_Options appends the current value and maps the
		// text on every paint; rows are matched by reference to these fields.
		OPTION_TEXT_MUSIC = getConfString("OPTION_TEXT_MUSIC");
		OPTION_TEXT_SOUND = getConfString("OPTION_TEXT_SOUND");
		OPTION_TEXT_ENABLE_SOUND = getConfString("OPTION_TEXT_ENABLE_SOUND");
		OPTION_TEXT_OK = getConfString("OPTION_TEXT_OK");
		OPTION_TEXT_OFF = getConfString("OPTION_TEXT_OFF");
		OPTION_TEXT_YES = getConfString("OPTION_TEXT_YES");
		OPTION_TEXT_NO = getConfString("OPTION_TEXT_NO");

		// paint_Options draws index 0 lowest, so OK is the bottom row and music the top one.
		OPTIONS_TEXTS = new String[] { OPTION_TEXT_OK, OPTION_TEXT_ENABLE_SOUND, OPTION_TEXT_MUSIC };
		optionInterline = 6;
		// Half of the full block height; with a 12 px font: ((12 + 6) * 3 + 2 * 6) / 2 = 33.
		OPTIONS_FIELD_HEIGHT = (fontMenu.getHeight() + optionInterline) * OPTIONS_TEXTS.length + 2 * optionInterline;
		OPTIONS_FIELD_HEIGHT /= 2;
		
		HELP_FIELD_HEIGHT = getConfInt("HELP_FIELD_HEIGHT");
		HELP_TEXT_WIDTH  = getConfInt("HELP_TEXT_WIDTH");
		// Lines are wrapped to HELP_TEXT_WIDTH percent of the screen width minus one arrow sprite
		// width, leaving room for the scroll marks at the right.
		HELP_TEXT_LINES = fontHelpPlain.wrapString(fontMapper.mapString(getConfString("help.text")), SCREEN_WIDTH * HELP_TEXT_WIDTH / 100 - imgArrows.getWidth() / 2,
				SPLIT_CHAR_INT, BREAK_LINE_CHAR_INT);
		// Number of whole lines that fit the full field; with a half-height of 50 and an 11 px
		// font, 100 / 11 = 9 lines.
		helpTextLinesOnScreen = HELP_FIELD_HEIGHT * 2 / (fontHelpPlain.getHeight() + HELP_TEXT_INTERLINE );
		// The half-height is then adjusted to fit exactly those lines plus margins: (9 * 11 + 2 *
		// 1 + 1) / 2 + 1 = 52 for the example above.
		HELP_FIELD_HEIGHT= (helpTextLinesOnScreen * (fontHelpPlain.getHeight() + HELP_TEXT_INTERLINE) + 2 * HELP_TEXT_TOP_MARGIN + 1) / 2 + 1;
	
	
		ABOUT_TEXT_LINES = fontHelpPlain.wrapString(fontMapper.mapString(getConfString("ABOUT_TEXT")), SCREEN_WIDTH * HELP_TEXT_WIDTH / 100 - imgArrows.getWidth() / 2,
				SPLIT_CHAR_INT, BREAK_LINE_CHAR_INT);
		ABOUT_FIELD_HEIGHT = getConfInt("ABOUT_FIELD_HEIGHT");
		
		ARCADE_ARROW_OFFSET_X = getConfInt("ARCADE_ARROW_OFFSET_X");
		ARCADE_ARROW_OFFSET_Y = getConfInt("ARCADE_ARROW_OFFSET_Y");
		ARCADE_ARROW_MOVEMENT_SIZE = getConfInt("ARCADE_ARROW_MOVEMENT_SIZE");
		ARCADE_ARROW_MOVEMENT_SPEED = getConfInt("ARCADE_ARROW_MOVEMENT_SPEED");
		ARCADE_ARROW_MOVEMENT_STEP = getConfInt("ARCADE_ARROW_MOVEMENT_STEP");
		WINNING_AREA_RADIUS = getConfInt("WINNING_AREA_RADIUS");
		
		ARCADE_PARAM_MARG_X = getConfInt("ARCADE_PARAM_MARG_X");
		ARCADE_PARAM_MARG_Y = getConfInt("ARCADE_PARAM_MARG_Y");
		// Parsed as base-16 text, so a value like FF8800 becomes 0xFF8800.
		ARCADE_PARAM_COLOR = getConfHex("ARCADE_PARAM_COLOR");
		ARCADE_PARAM_TEXT_1 = fontMapper.mapString(getConfString("ARCADE_PARAM_TEXT_1"));
		ARCADE_PARAM_TEXT_2 = fontMapper.mapString(getConfString("ARCADE_PARAM_TEXT_2"));
		
		// Keys HINT_TEXT_0 up to HINT_TEXT_(count - 1) are read; drawHint indexes this array by
		// hint id, and the game code requests ids 0 to 3.
		int hintsCount = getConfInt("HINTS_COUNT");
		
		HINTS_TEXTS = new int[hintsCount][];
		for (int i = 0 ; i < hintsCount; ++i){
			HINTS_TEXTS[i] = fontMapper.mapString( getConfString("HINT_TEXT_" + i));
		}
		
		FINISH_FIELD_HEIGHT = getConfInt("FINISH_FIELD_HEIGHT");
		FINISH_MARGIN = getConfInt("FINISH_MARGIN");
		FINISH_END_TEXT = fontMapper.mapString(getConfString("FINISH_END_TEXT"));
		
		LOGO_TEXT_LOADING = fontMapper.mapString(getConfString("LOGO_TEXT_LOADING"));
		// Wrapped at 121 px; only the first two lines are kept for the logo screen.
		int[][] pressTextLines = fontHelpPlain.wrapString(fontMapper.mapString(getConfString("LOGO_TEXT_PRESS")), 121, SPLIT_CHAR_INT, BREAK_LINE_CHAR_INT);
		
		LOGO_TEXT_PRESS = pressTextLines[0];
		// LOGO_BAR_COLOR is read only when the press text fits on one line.
		if (pressTextLines.length > 1){
			LOGO_TEXT_PRESS_2 = pressTextLines[1];
		}
		else 
			LOGO_BAR_COLOR = getConfHex("LOGO_BAR_COLOR");
		
		LOGO_BAR_WIDTH = getConfInt("LOGO_BAR_WIDTH");
		LOGO_BAR_HEIGHT = getConfInt("LOGO_BAR_HEIGHT");
		LOGO_BAR_POS = getConfInt("LOGO_BAR_POS");
		LOGO_TEXT_POS = getConfInt("LOGO_TEXT_POS");
		
		// Parsed as decimal ints and compared with raw key codes, so the configuration holds the
		// device key codes themselves.
		KEY_SOFTKEY1 = getConfInt("KEY_SOFTKEY1");
		KEY_SOFTKEY2 = getConfInt("KEY_SOFTKEY2");
		KEY_SOFTKEY3 = getConfInt("KEY_SOFTKEY3");
	}
	
	/* key repeat ignoring */
	private boolean keysBlocked = false;
	
	/**
	 * After the current screen paints, keysBlocked is cleared, so keyPressed accepts at most one
	 * key between repaints. Ids outside the switch, like the -1 set on exit, paint nothing.
	 */
	public void paint(Graphics g) {
		
		switch (currentScreen) {
		case SCREEN_LOGO:
			paint_LogoScreen(g);
			break;
		case SCREEN_MENU_MAIN:
			paint_Menu(g);
			break;
		case SCREEN_MENU_ABOUT:
			paint_HelpAbout(g);
			break;
		case SCREEN_MENU_HELP:
			paint_HelpAbout(g);
			break;
		case SCREEN_MENU_OPTIONS:
			paint_Options(g);
			break;
 
		case SCREEN_GAME_DIALOG:
			paint_GameDialog(g);
			break;
		case SCREEN_FINISH_GAME:
			paint_Finish(g);
			break;
		case SCREEN_ERROR:
			paint_ErrorScreen(g);
			break;
		}
		keysBlocked = false;
	}

	/**
	 * Presses are dropped while a previous press has not yet been followed by a paint, or while
	 * OP_CHANGE_SCREEN is resizing the field.
	 */
	protected void keyPressed(int key) {
	
		if (keysBlocked || isAnimationFieldResizeInProgress) {
			return;
		}
		
		keysBlocked = true;
		
		switch (currentScreen) {
		case SCREEN_LOGO:
			keyPressed_LogoScreen(key);
			break;
		case SCREEN_MENU_MAIN:
			keyPressed_Menu(key);
			break;
		case SCREEN_MENU_ABOUT:
			keyPressed_HelpAbout(key);
			break;
		case SCREEN_MENU_HELP:
			keyPressed_HelpAbout(key);
			break;
		case SCREEN_MENU_OPTIONS:
			keyPressed_Options(key);
			break;

		case SCREEN_GAME_DIALOG:
			keyPressed_GameDialog(key);
			break;
		case SCREEN_FINISH_GAME:
			keyPressed_Finish(key);
			break;
		case SCREEN_ERROR:
			keyPressed_ErrorScreen(key);
			break;
		}
	}

	/**
	 * Repeats are dropped while the icon thread is still scrolling toward a different item, and
	 * FIRE repeats are dropped so a held select key triggers its action once; other repeats go
	 * through keyPressed and its blocking.
	 */
	protected void keyRepeated(int key) {
		
		if (isAnimationIconsInProgress && itemSelected != itemDest){
			return;
		}
		
		if (getGameAction(key) == Canvas.FIRE) {
			return;
		} //prevent enter keys repeating
		keyPressed(key);
	}
	
	/**
	 * Soft key 1 maps to FIRE before the platform mapping; codes the platform rejects with
	 * IllegalArgumentException map to 0, which no key handler matches.
	 */
	public int getGameAction(int key) {
		
		/* the first soft key acts as fire */
		if (key == KEY_SOFTKEY1)
			return Canvas.FIRE;
		
		try {
			return super.getGameAction(key);
		} catch (IllegalArgumentException er) {
			return 0;
		}
	}

	
	/******************************
	 * Music and memory management *
	 ******************************/	
	
	/* maximal available volume for MIDI player */
	public static int VOLUME_MAX = 10;
	
	/* current volume for MIDI player */
	public static int volumeMusic = VOLUME_MAX / 2;
	
	/* Button to get back to arcade mode*/
	public static boolean isContinueIconEnabled = false;
	  
	/* arcade mode frame id*/
	public static int continueFrameId = -1;
	
	/* actual load from the internal storage */
	public static void loadSettings(){
		// Reads record 1 of the Settings store as a boolean and then an int, the order
		// writeSettings writes them. Opening without creation throws when the store does not exist
		// yet, which lands in the RecordStoreException branch and restores defaults: music on,
		// volume 5, Continue item off.
		try {
			
			RecordStore rs = RecordStore.openRecordStore("Settings", false);
			
			byte [] input = rs.getRecord(1);
			
			ByteArrayInputStream bais = new ByteArrayInputStream(input);
			
			DataInputStream dis = new DataInputStream(bais);
						
			isEnabledMusic = dis.readBoolean();
			volumeMusic = dis.readInt();
			
			dis.close();	
			rs.closeRecordStore();
			
		}catch (RecordStoreException ex) {
			isEnabledMusic = true;
			isContinueIconEnabled = false;
			continueFrameId = -1;
			volumeMusic = VOLUME_MAX / 2;
        }
		catch (IOException ex){
            // An IOException leaves whatever fields were already read and only prints the trace.
            ex.printStackTrace();
        }
	}
 
	
	/* actual storing to RMS */
	public static void writeSettings(){
		// The store is deleted first so the recreated one holds a single record, which in a new
		// store gets id 1 as loadSettings expects; on first run the delete fails and is only
		// printed.
		try {
			RecordStore.deleteRecordStore("Settings");
			} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("Settings", true);
			
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bao);
			
			dos.writeBoolean(isEnabledMusic);
			dos.writeInt(volumeMusic);
			
			dos.flush();
			
			rs.addRecord(bao.toByteArray(), 0, bao.toByteArray().length);
			
			dos.close();
			rs.closeRecordStore();
			
			
		} catch (RecordStoreNotOpenException ex) {
			ex.printStackTrace();
        } catch (RecordStoreException ex) {
			ex.printStackTrace();
        }
		catch (IOException ex){
            ex.printStackTrace();
        }
	}	
	
	/* logo screen */
	private int loadingProgress = 0;
	/**
	 * Set by the OP_DELAYED_SECOND_LOGO thread after BRAND_LOGO_DISPLAY_TIME ms; until then
	 * paint_LogoScreen shows only the brand logo.
	 */
	private boolean requestSecondLogoDisplayed = false;
	private Image imgLogoBrand = null;
	private Image imgLogoGame = null;
	private static int BRAND_LOGO_DISPLAY_TIME = 1500;

	
	/* midi player */
	public static boolean isEnabledMusic = false;
	/**
	 * Shared by the music operations and by hideNotify/showNotify; replaced when OP_START_MUSIC
	 * has to rebuild it.
	 */
	public static Player playerMusic = null;

	/**
	 * Loading runs on its own thread so the event thread stays free to paint the logo and progress
	 * bar while resources load.
	 */
	public void startApp() {
		new OperationThread(this, OperationThread.OP_LOADING_APP).start();
	}
	
	/* operation thread */
	private static class OperationThread extends Thread {
		/**
		 * Each instance carries one operation, runs it once in run and ends; the animation
		 * operations loop until their static stop flag is set.
		 */
		public static final int OP_DELAYED_SECOND_LOGO = 0;
		public static final int OP_LOADING_APP = 1;
		public static final int OP_OPEN_MENU_ANIMATION = 2;
		public static final int OP_CLOSE_MENU_ANIMATION = 3;
		public static final int OP_CHANGE_SCREEN = 4;
		public static final int OP_ANIMATE_ICONS = 5;
		public static final int OP_ANIMATE_GAME = 6;
		public static final int OP_FLASH = 7;
		public static final int OP_SLEEP = 8;
		public static final int OP_ANIMATE_COLORS = 9;
		public static final int OP_START_MUSIC = 10;
		public static final int OP_STOP_MUSIC = 11;
		public static final int OP_EXIT = 99;
		public int operation = -1;
		/**
		 * Target screen for OP_CHANGE_SCREEN; for OP_SLEEP the same field holds the sleep time in
		 * ms passed by pause.
		 */
		public int nextScreen = -1;

		private final GameScreen owner;

		public OperationThread(GameScreen screen, int requiredOperation) {
			owner = screen;
			operation = requiredOperation;
		}

		/**
		 * Used for screen changes and sleeps. It runs on the caller's thread and prepares the
		 * resize before the thread starts: menu-style targets set the requested half-height, other
		 * targets keep the previous one.
		 */
		public OperationThread(GameScreen screen, int requiredOperation, int requestedScreen) {
			owner = screen;
			operation = requiredOperation;
			nextScreen = requestedScreen;
			// The last painted height becomes the closing reference, so menuCloseAnimation shrinks
			// by a fixed fraction of the field actually on screen.
			screen.menuFieldHeightCurrentMax = screen.menuFieldHeightCurrentBlocked; 
			switch (requestedScreen) {
			case GameScreen.SCREEN_MENU_MAIN:
				screen.menuFieldHeightRequested = MENU_FIELD_HEIGHT;
				break;
			case GameScreen.SCREEN_MENU_ABOUT:
				screen.menuFieldHeightRequested = HELP_FIELD_HEIGHT;
				break;
			case GameScreen.SCREEN_MENU_HELP:
				screen.menuFieldHeightRequested = HELP_FIELD_HEIGHT;
				break;
			case GameScreen.SCREEN_MENU_OPTIONS:
				screen.menuFieldHeightRequested = OPTIONS_FIELD_HEIGHT;
				break;
			case GameScreen.SCREEN_FINISH_GAME:
				screen.menuFieldHeightRequested = FINISH_FIELD_HEIGHT;
				break;
			}
		}

		/**
		 * The lock is this thread object, so separate operations do not exclude each other; they
		 * coordinate only through the static flags and owner fields.
		 */
		public synchronized void run() {

			try {
				switch (operation) {
					
				// Clearing isSleeping afterwards is what lets pause return.
				case OP_SLEEP:
					isSleeping = true;
					sleep(nextScreen);
					isSleeping = false;
					break;

				case OP_DELAYED_SECOND_LOGO:

					/* brand logo is shown for a while before the game logo */
					sleep(BRAND_LOGO_DISPLAY_TIME);
					owner.requestSecondLogoDisplayed  = true;
					owner.repaint();

					break;

				// Order matters: the music player, brand logo and arrows come first, then
				// configuration is read and turned into constants, then the game logo, scenario
				// and images load while loadingProgress drives the bar. A failure of the brand
				// logo, the game logo or any later image shows the error screen and ends loading.
				case OP_LOADING_APP:

					owner.loadMusicPlayer();

					try {
						owner.imgLogoBrand = Image.createImage("/brand_logo.png");
					} catch (IOException ex) {
						ex.printStackTrace();
						owner.showErrorScreen("Can't load brand logo.");
						return;
					}

					owner.repaint();

					try {
						// Loaded before initializeConstants, which subtracts the arrow sheet width
						// when wrapping help and about text.
						owner.imgArrows = Image.createImage("/arrows.png");
					} catch (IOException ex) {
						ex.printStackTrace();
					}

					/* reads configuration strings */
					owner.conf = owner.loadConfFile();
					owner.initializeConstants();
					// From here conf is null, so every getConf lookup has to happen inside
					// initializeConstants.
					owner.conf.clear();
					owner.conf = null; /* allow to release memory */
					System.gc();
					/* switch to the game logo after a delay */
					new OperationThread(owner, OP_DELAYED_SECOND_LOGO).start();

					// paint_LogoScreen switches to this image only after the delayed-logo thread
					// has set its flag and this field is non-null, so loading continues during the
					// brand-logo delay.
					try {
						owner.imgLogoGame = Image.createImage("/title.png");
					} catch (IOException ex) {
						ex.printStackTrace();
						owner.showErrorScreen("Can't load game logo.");
						return;
					}
					owner.repaint();

					// Progress values are fixed milestones after each resource; the bar fill width
					// is loadingProgress * 2 * LOGO_BAR_WIDTH / 100.
					try {
						/* heavy first step: scenario loading */ 
						owner.loadingProgress = 10;
						owner.repaint();
						owner.loadScenario();
						// scenario.size() is the highest frame id plus one, so framesStates has
						// one slot per possible frame id.
						owner.framesStates = new int[owner.scenario.size()];
						owner.loadingProgress = 35;
						owner.repaint();
						owner.imgFaces = Image.createImage("/heads.png");
						owner.loadingProgress = 40;
						owner.repaint();
						owner.imgIconsMain = Image.createImage("/icons_main.png");
						owner.loadingProgress = 45;
						owner.repaint();
						owner.imgTransparent = Image.createImage("/transparent.png");
						owner.loadingProgress = 55;
						owner.repaint();
						owner.imgLadyBlured = Image.createImage("/Zb.png");
						owner.loadingProgress = 65;
						owner.repaint();
						owner.imgHud = Image.createImage("/hud.png");
						owner.loadingProgress = 70;
						owner.repaint();
						/*film - girl effect*/
						owner.imgFilmFrame = Image.createImage("/film.png");
						owner.loadingProgress = 75;
						owner.repaint();
						/* allow to display some text */
						sleep(500);
						/* load clothes */
						owner.imgClothesParts[0] = Image.createImage("/part1.png");
						owner.loadingProgress = 80;
						owner.repaint();
						owner.imgClothesParts[1] = Image.createImage("/part2.png");
						owner.loadingProgress = 85;
						owner.repaint();
						owner.imgClothesParts[2] = Image.createImage("/part3.png");
						owner.loadingProgress = 90;
						owner.repaint();
						owner.imgClothesParts[3] = Image.createImage("/part4.png");
						owner.loadingProgress = 95;
						owner.repaint();
						owner.loadingProgress = 99;
						owner.repaint();

						/* allow to display some text */
						sleep(500);

					} catch (IOException ex) {
						ex.printStackTrace();
						// The message includes the last milestone reached, which tells which
						// resource failed to load.
						owner.showErrorScreen("error loading resources at " + owner.loadingProgress + ".#"+ ex.getMessage());
						return;
					}
					// Reaching 100 replaces the loading bar by the flashing press prompt and
					// enables keyPressed_LogoScreen.
					owner.loadingProgress = 100;
					new OperationThread(owner, OP_FLASH).start();
					owner.repaint();
					/* finally wait for user input to move on */

					break;

				case OP_OPEN_MENU_ANIMATION:

					menuOpenAnimation();

					break;

				case OP_CLOSE_MENU_ANIMATION:

					menuCloseAnimation();
					
					break;
				case OP_CHANGE_SCREEN:
					
					// A change requested while another is running is dropped, not queued.
					if (isAnimationFieldResizeInProgress == true)
						return;
					
					// keyPressed and the per-screen key handlers ignore input while this is set.
					isAnimationFieldResizeInProgress = true;
					
					/* close the menu field of the current screen */
					if ((currentScreen == SCREEN_MENU_MAIN)	|| (currentScreen == SCREEN_MENU_ABOUT) 
					|| (currentScreen == SCREEN_MENU_HELP) || (currentScreen == SCREEN_MENU_OPTIONS) || (currentScreen == SCREEN_FINISH_GAME)) {
						// The old screen id is still current, so its painter draws the shrinking
						// field with the old items.
						menuCloseAnimation();
					}
					
					// Switched only after closing; the new screen paints with a field height of 0
					// until menuOpenAnimation grows it.
					currentScreen = nextScreen;
					owner.repaint();
					
					// A requested selection is applied once and reset, so later screen changes
					// without a request keep the current selection.
					if (owner.itemSelectedRequested >= 0) {
						owner.itemSelected = owner.itemSelectedRequested;
						owner.itemDest = owner.itemSelectedRequested;
						owner.itemSelectedRequested = -1;
					}

					owner.items = new int[owner.itemsRequested.length][];
					owner.itemsSecondLines = new int[owner.itemsRequested.length][];
					
					for (int i = 0; i < owner.itemsRequested.length; ++i) {

						// Each label is wrapped to the width between the side arrows; e.g. with a
						// 16 px arrow sheet and a 4 px movement range: 128 - 8 - 6 - 16 - 4 = 94
						// px. Only the first two lines are kept.
						int[][] menu_lines = owner.fontMenu.wrapString(owner.itemsRequested[i], SCREEN_WIDTH - MENU_ARROW_MOVEMENT_SIZE * 2
								- MENU_ARROW_SIDE_MARGIN * 2 - owner.imgArrows.getWidth() - 4, owner.SPLIT_CHAR_INT, owner.BREAK_LINE_CHAR_INT);
						if (menu_lines.length == 1) {
							owner.items[i] = menu_lines[0];
							owner.itemsSecondLines[i] = null;
						} else {
							owner.items[i] = menu_lines[0];
							owner.itemsSecondLines[i] = menu_lines[1];
						}
					}

					// The unwrapped arrays are kept because keyPressed_Menu identifies actions by
					// reference to the TEXT_MENU_* arrays.
					owner.itemsNonWrap = owner.itemsRequested;
					owner.itemsIconIndexes = owner.itemsIconIndexesRequested;
					owner.menuTypeCurrent = owner.menuTypeRequested;

					// currentScreen already equals nextScreen here, so every test is on the
					// target; the game dialog opens no field.
					if (nextScreen == SCREEN_MENU_MAIN || currentScreen == SCREEN_MENU_ABOUT || currentScreen == SCREEN_MENU_HELP
							|| currentScreen == SCREEN_MENU_OPTIONS  || currentScreen == SCREEN_FINISH_GAME) {
						menuOpenAnimation();
					}
					// Only these screens use the scrolling icons or arrowOffset, so only they need
					// the icon thread; the flag check avoids starting a second loop.
					if ((nextScreen == SCREEN_MENU_MAIN) || (nextScreen == SCREEN_MENU_HELP) || (nextScreen == SCREEN_MENU_OPTIONS)) {
						if (isAnimationIconsInProgress == false) {
							new OperationThread(owner, OP_ANIMATE_ICONS).start();
						}
					}
					// Cleared only after the open animation has finished, which keeps key input
					// blocked during the whole change.
					isAnimationFieldResizeInProgress = false;
					break;

				case OP_ANIMATE_ICONS:
					
					// Only one icon loop runs at a time; a second request returns at once.
					if (isAnimationIconsInProgress == true) {	
						return;
					}
					
					isAnimationIconsInProgress = true;
					owner.arrowMovementDirection = MENU_ARROW_MOVEMENT_STEP;
					owner.arrowOffset = 0;
					stopMenuAnimation = false;

					while (!stopMenuAnimation) {

						// One loop drives three effects per tick: icon scrolling on the main menu,
						// the bouncing side arrows and the pulsing options frame colour. It keeps
						// running across screens until stopMenuAnimation is set.
						if (currentScreen == SCREEN_MENU_MAIN) {
							if ((owner.itemDest != owner.itemSelected) || (owner.itemOffset != 0)) {

								// direction is the sign of the remaining item distance, or the
								// sign that brings a leftover offset back to zero.
								int direction = 1;
								if (owner.itemDest != owner.itemSelected) {
									direction = (owner.itemDest - owner.itemSelected) / Math.abs(owner.itemDest - owner.itemSelected);
								} else if (owner.itemOffset != 0) {
									direction = -owner.itemOffset / Math.abs(owner.itemOffset);
								}
								// distance is the remaining pixel travel; the step is a sixth of
								// it but at least MENU_ICONS_ANIMATION_MIN_SPEED. With 32 px icons
								// and a 10 px gap the slot is 42 px, and offsets go 7, 12, 17, 21,
								// 25 and on by 4 until the tenth step reaches 45.
								int distance = (owner.itemDest - owner.itemSelected) * (MENU_ICONS_WIDTH + owner.interIcon) - owner.itemOffset;
								int step = direction * Math.max(Math.abs(distance / MENU_ICONS_ANIMATION_SPEED), MENU_ICONS_ANIMATION_MIN_SPEED);

								owner.itemOffset += step;

								// When a whole slot has been passed, itemSelected advances by
								// whole slots and only the remainder stays in itemOffset; in the
								// example offset 45 moves the selection by one and leaves 3.
								if (Math.abs(owner.itemOffset) >= Math.abs(MENU_ICONS_WIDTH + owner.interIcon)) {
									owner.itemSelected += owner.itemOffset / (MENU_ICONS_WIDTH + owner.interIcon);
									owner.itemOffset -= (owner.itemOffset / (MENU_ICONS_WIDTH + owner.interIcon))
											* (MENU_ICONS_WIDTH + owner.interIcon);
									// On arrival both indices are wrapped into range with mod,
									// since keyPressed_Menu may have pushed itemDest past either
									// end, and the remainder is discarded.
									if (owner.itemSelected == owner.itemDest) {
										owner.itemSelected = owner.mod(owner.itemSelected, owner.items.length);
										owner.itemDest = owner.itemSelected;
										owner.itemOffset = 0;
								}
								} else if ((owner.itemSelected == owner.itemDest) && (owner.itemOffset * direction > 0)) {
									owner.itemOffset = 0;
								}

							}
						}

						// arrowOffset bounces between 0 and MENU_ARROW_MOVEMENT_SIZE; frameColor
						// moves by FRAME_COLOR_STEP per tick and reverses at the same moments, so
						// the options frame brightens and darkens in step with the arrows.
						owner.arrowOffset += owner.arrowMovementDirection;
						owner.frameColor += owner.frameColorChangeDirection;

						if ((owner.arrowOffset <= 0) || (owner.arrowOffset >= MENU_ARROW_MOVEMENT_SIZE)) {
							owner.arrowMovementDirection = -owner.arrowMovementDirection;
							owner.frameColorChangeDirection = -owner.frameColorChangeDirection;
						}

						owner.repaint();

						sleep(MENU_ANIMATION_BASE_INTERVAL);
					}
					// Flags are reset so a later OP_ANIMATE_ICONS can start a new loop.
					isAnimationIconsInProgress = false;
					stopMenuAnimation = false;
					break;

				case OP_ANIMATE_GAME:

					System.out.println("OP_GAME started");
					// stopAnimateGame is set by the in-game menu, the go-to-main item and the
					// finish screen; continuing the game starts a new loop.
					stopAnimateGame = false;
					
					// Each pass handles one tick: the dialog animation outside the aiming phases,
					// the time-based HUD marker during them.
					while (!stopAnimateGame) {
						if (owner.arcadeState != ARCADE_STATE_HORIZONTAL
								&& owner.arcadeState != ARCADE_STATE_VERTICAL) {
							doAnimateDialog();
						} else {
							doAnimateArcade();
						}
					}
					stopAnimateGame = false;
					System.out.println("    OP_GAME stopped");
					
					break;

				case OP_FLASH:
					
					isFlashing = true;
					
					flashState = true;
					// flashState flips, then the thread sleeps and repaints, giving alternating
					// visible and hidden periods of FLASH_INTERVAL each.
					while (!stopFlashing) {
						flashState = !flashState;
						sleep(FLASH_INTERVAL);
						owner.repaint();
					}
					isFlashing = false;
					stopFlashing = false;
					break;

				// volumeMusic runs from 1 to VOLUME_MAX and VolumeControl levels run from 0 to
				// 100, hence the factor 10.
				case OP_START_MUSIC:
					
					try{
						playerMusic.start();
						
						try {
							VolumeControl vc = (VolumeControl) playerMusic.getControl("VolumeControl");
							if (vc != null) {
								vc.setLevel(volumeMusic * 10);
							}
						} catch (Exception ex){
							// volume setting failure is ignored
						}

					} catch (Exception ex){
						
						/* stop existing player */
						playerMusic.close();
					    System.gc();
					    /* reload player */
					    owner.loadMusicPlayer();
					    /* try to start again */		
					    try{
							// After a failed start the player is closed and rebuilt by
							// loadMusicPlayer, then started once more; a second MediaException is
							// ignored.
							playerMusic.start();
							VolumeControl vc = (VolumeControl) playerMusic.getControl("VolumeControl");
							if (vc != null) {
								vc.setLevel(volumeMusic * 10);
							}
						} catch (MediaException mediaEx){
							// second start failure is ignored
						}
						
					}
					break;
				
				case OP_STOP_MUSIC:
					
					try{
						// Any stop failure is ignored, leaving isEnabledMusic as the caller set
						// it.
						playerMusic.stop();
					} catch (Exception ex){
						// stop failure is ignored
					}
					break;
				
				case OP_EXIT:
					
					// The field closes before the app is destroyed, and currentScreen -1 makes
					// paint draw nothing afterwards.
					menuCloseAnimation();
					Thread.sleep(200);
					currentScreen = -1;
					Main.currentMidlet.destroyApp(false);
					break;
				
				}
		
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}

		private void menuOpenAnimation() throws InterruptedException {
			// Each tick grows the field by requested / OPENING_SPEED, at least OPENING_MIN_SPEED,
			// and clamps at the target; e.g. 40 with speed 5 and minimum 3 opens in five 8 px
			// steps.
			while (owner.menuFieldHeightCurrent < owner.menuFieldHeightRequested) {
				int step = Math.max(owner.menuFieldHeightRequested / MENU_ANIMATION_OPENING_SPEED, MENU_ANIMATION_OPENING_MIN_SPEED);
				owner.menuFieldHeightCurrent += step;

				owner.menuFieldHeightCurrent = Math.min(owner.menuFieldHeightCurrent, owner.menuFieldHeightRequested);
				owner.repaint();
				sleep(MENU_ANIMATION_BASE_INTERVAL);
			}
		}

		private void menuCloseAnimation() throws InterruptedException {
			// With no requested height yet, the current one is recorded as the requested value.
			if (owner.menuFieldHeightRequested < 0) {
				owner.menuFieldHeightRequested = owner.menuFieldHeightCurrent;
			}
			while (owner.menuFieldHeightCurrent > 0) {
				// Each tick removes a fixed share of the height captured when the change began;
				// e.g. 40 with speed 4 closes in four 10 px steps, the last clamped to 0.
				int step = (owner.menuFieldHeightCurrentMax / MENU_ANIMATION_CLOSING_SPEED);
				owner.menuFieldHeightCurrent -= step;
				owner.menuFieldHeightCurrent = Math.max(owner.menuFieldHeightCurrent, 0);
				
				owner.repaint();
				sleep(MENU_ANIMATION_BASE_INTERVAL);
			}
		}

		
		private void doAnimateDialog() throws InterruptedException {

			// Only the player's turn animates: the box colour pulses and the choice arrows bounce,
			// one repaint per MENU_ANIMATION_BASE_INTERVAL.
			if (owner.whosTalking == TALKING_PLAYER) {
				/* color changes */
				owner.colorDialogPlayer += owner.colorChangeDirection;
				// COLOR_CHANGE_STEP adds 5 to both the green and blue bytes; from 0xffcccc the
				// eleventh step passes 0xffffff and is clamped, then the direction reverses.
				if (owner.colorDialogPlayer <= COLOR_DIALOG_BKG_PLAYER_DARK) {
					owner.colorDialogPlayer = COLOR_DIALOG_BKG_PLAYER_DARK;
					owner.colorChangeDirection = -owner.colorChangeDirection;
				}
				if (owner.colorDialogPlayer >= COLOR_DIALOG_BKG_PLAYER_LIGHT) {
					owner.colorDialogPlayer = COLOR_DIALOG_BKG_PLAYER_LIGHT;
					owner.colorChangeDirection = -owner.colorChangeDirection;
				}
				/* arrows movement */
				owner.arrowDialogOffset += owner.arrowDialogMovementDirection;
				// The offset runs from 0 to 500 in steps of 50 and paint divides it by 100, so the
				// arrows move up to 5 px in half-pixel ticks.
				if (owner.arrowDialogOffset < 0) {
					owner.arrowDialogOffset = 0;
					owner.arrowDialogMovementDirection = -owner.arrowDialogMovementDirection;
				}
				if (owner.arrowDialogOffset > DIALOG_ARROW_MOVEMENT_SIZE){
					owner.arrowDialogOffset = DIALOG_ARROW_MOVEMENT_SIZE;
					owner.arrowDialogMovementDirection = -owner.arrowDialogMovementDirection;
				}
				/* call re-paint of dialog */
				owner.repaint();
				/* this will define all animation speed */
				sleep(MENU_ANIMATION_BASE_INTERVAL);
			} else if (owner.arcadeState != ARCADE_STATE_HORIZONTAL && owner.arcadeState != ARCADE_STATE_VERTICAL) {
				// Other speakers only sleep, so the loop in OP_ANIMATE_GAME does not spin.
				sleep(MENU_ANIMATION_BASE_INTERVAL);
			}
		}

		/**
		 * The marker position comes from the wall clock, not a counter. Time within each
		 * ARCADE_ARROW_MOVEMENT_STEP ms is scaled to 0..4 * SIZE and folded into a triangle wave;
		 * with SIZE 10 and STEP 2000, 0 ms gives offset -10, 1000 ms gives +10 and 1500 ms gives
		 * 0.
		 */
		private void doAnimateArcade() throws InterruptedException {
			/* always generate time based animation */
			int position = (int) ((System.currentTimeMillis() % ARCADE_ARROW_MOVEMENT_STEP)
					* (ARCADE_ARROW_MOVEMENT_SIZE * 4) / ARCADE_ARROW_MOVEMENT_STEP);
			if (position > ARCADE_ARROW_MOVEMENT_SIZE * 2) {
				position = (ARCADE_ARROW_MOVEMENT_SIZE * 4) - position;
			}
			// The offset therefore ranges from -SIZE to +SIZE and is the value paint_GameDialog
			// captures.
			owner.arrowHudOffset = position - ARCADE_ARROW_MOVEMENT_SIZE;
			owner.repaint();
			/* decide on its speed with premade constant */
			sleep(ARCADE_ARROW_MOVEMENT_SPEED);
			yield();
		}
	}
	
	/**
	 * Music start and stop run on their own threads so player calls do not block the caller.
	 */
	public void musicStart(){ 
		new OperationThread(this, OperationThread.OP_START_MUSIC).start();
	} 
	public void musicStop(){
		new OperationThread(this, OperationThread.OP_STOP_MUSIC).start();
	}
	/**
	 * Creates a player for the bundled MIDI resource, realizes it, sets it to loop without end
	 * (loop count -1) and applies the stored volume; a creation failure shows the error screen.
	 */
	public void loadMusicPlayer(){

		try {

			playerMusic = Manager.createPlayer(getClass().getResourceAsStream("/melody.mid"), "audio/midi");
			
			if (playerMusic == null) {
				isEnabledMusic = false;
				return;
			}

			playerMusic.realize();
			playerMusic.setLoopCount(-1);
		} catch (Exception e) {
			e.printStackTrace();
			showErrorScreen("Can't load music file!\\" + e.getMessage());
			return;
		}

		VolumeControl vc = (VolumeControl) playerMusic.getControl("VolumeControl");

		if (vc != null) {
			vc.setLevel(volumeMusic * 10);
		}
	}
	
	
	/****************************
	 * Decoration / Logo screen *
	 ****************************/

	/* at the start of the application screen shows progress bar */	
	private static int[] LOGO_TEXT_LOADING;
	/**
	 * Second line of the wrapped press prompt, or null when the prompt fits on one line.
	 */
	private static int[] LOGO_TEXT_PRESS =  null;
	private static int[] LOGO_TEXT_PRESS_2 =  null;
	private static int LOGO_BAR_POS;
	private static int LOGO_BAR_COLOR;
	private static int LOGO_TEXT_POS;
	private static int LOGO_BAR_WIDTH;
	private static int LOGO_BAR_HEIGHT; 

	/**
	 * Shows the brand logo on white until the delay flag is set and the game logo is loaded; then
	 * the game logo with loading text and bar below 100 %, or the flashing press prompt once
	 * loading reached 100.
	 */
	private void paint_LogoScreen(Graphics g) {
		
		System.gc();
		if (requestSecondLogoDisplayed == true && imgLogoGame != null) {
			/* loading or start display! */
			g.drawImage(imgLogoGame, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);
			
			if (loadingProgress < 100) {			
				g.setColor(COLOR_WHITE); 
				
				drawStringOutlined(g, LOGO_TEXT_LOADING, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.HCENTER | Graphics.BOTTOM, COLOR_BLACK, fontHelpPlain );
				
				g.setColor(COLOR_BLACK);
				// The bar is centred on x 64 and LOGO_BAR_WIDTH is half its length; e.g. width 40
				// at 35 % fills 35 * 80 / 100 = 28 px from x 24, inside a black and a white frame.
				g.drawRect(SCREEN_WIDTH / 2 - LOGO_BAR_WIDTH - 1, SCREEN_HEIGHT / 2 + LOGO_BAR_HEIGHT + 1,  2 * (LOGO_BAR_WIDTH + 2) - 3, LOGO_BAR_HEIGHT + 1);
				g.setColor(COLOR_WHITE);
				g.drawRect(SCREEN_WIDTH / 2 - LOGO_BAR_WIDTH - 2, SCREEN_HEIGHT / 2 + LOGO_BAR_HEIGHT - 1 + 1, 2 * (LOGO_BAR_WIDTH + 2) - 1, LOGO_BAR_HEIGHT + 3);
				g.fillRect(SCREEN_WIDTH / 2 - LOGO_BAR_WIDTH, SCREEN_HEIGHT / 2 + LOGO_BAR_HEIGHT - 1 + 2 + 1, loadingProgress * 2 * LOGO_BAR_WIDTH / 100, LOGO_BAR_HEIGHT);
			} else if (flashState == true){
				g.setColor(COLOR_WHITE);
								
				// One line is centred on the screen middle; two lines sit just above and below it.
				if (LOGO_TEXT_PRESS_2 == null || LOGO_TEXT_PRESS_2.length == 0){
					drawStringOutlined(g, LOGO_TEXT_PRESS, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2 - fontDialog.getHeight() / 2 + 1, Graphics.HCENTER | Graphics.TOP, COLOR_BLACK, fontHelpPlain );
				}else{
					drawStringOutlined(g, LOGO_TEXT_PRESS, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2 - fontDialog.getHeight() + 1, Graphics.HCENTER | Graphics.TOP, COLOR_BLACK, fontHelpPlain );
					drawStringOutlined(g, LOGO_TEXT_PRESS_2, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2 + 1, Graphics.HCENTER | Graphics.TOP, COLOR_BLACK, fontHelpPlain );
				}
			}			
		} else if (imgLogoBrand != null) {
			/* brand logo */
			g.setColor(COLOR_WHITE);
			g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			g.drawImage(imgLogoBrand, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);
		}
	}
	
	private void keyPressed_LogoScreen(int key) {
		
		// Keys do nothing until loading is complete and the game logo is on screen.
		if (loadingProgress == 100 && requestSecondLogoDisplayed == true) {
			stopFlashing = true;
			imgLogoBrand = null;
			// The title image is handed to the background fields and the logo references are
			// dropped; showMenuMain later reloads title.png because imgLogoGame is then null.
			imgCurrentBackground = imgLogoGame;
			imgCurrentImage = imgLogoGame;
			imgLogoGame = null;
			System.gc();
			// The first menu after the logo is the music on/off choice, which then opens the main
			// menu.
			showEnableSound();
		}
	}
	
	/***************************************
	 * Icons menu + selectable text labels *
	 ***************************************/

	/* icons size */
	private static int MENU_ICONS_ON_SCREEN = 3;
	/**
	 * Width of one icon column in imgIconsMain; an icon index times this width gives its x offset
	 * in the sheet.
	 */
	private static int MENU_ICONS_WIDTH;
	private static int MENU_ICONS_SMALL_WIDTH;
	/**
	 * The icon step per tick is the remaining distance divided by this, and at least
	 * MENU_ICONS_ANIMATION_MIN_SPEED pixels.
	 */
	private static int MENU_ICONS_ANIMATION_SPEED = 6;
	private static int MENU_ICONS_ANIMATION_MIN_SPEED = 4;
	
	/* range of the side arrows movement */
	private static int MENU_ARROW_MOVEMENT_SIZE;
	
	/* arrows shift per animation step */
	private static int MENU_ARROW_MOVEMENT_STEP;
	
	/* distance from screen border */
	private static int MENU_ARROW_SIDE_MARGIN = 3;
	
	/**
	 * Mapped labels, also used as action identifiers compared by reference.
	 */
	private static int[] TEXT_MENU_MAIN_START ;
	private static int[] TEXT_MENU_INSTRUCTIONS;
	private static int[] TEXT_MENU_ABOUT ;
	private static int[] TEXT_MENU_EXIT ;
	private static int[] TEXT_MENU_CONTINUE;
	private static int[] TEXT_MENU_OPTIONS ;
	private static int[] TEXT_MENU_GOTO_MAIN;
	private static int[] TEXT_MENU_ARCADE;
	private static int[] TEXT_MENU_FOTO_DEBUG;
	private static int[] TEXT_MUSIC_ON;
	private static int[] TEXT_MUSIC_OFF;

	/* menu types */
	public static final int MENU_TYPE_MAIN = 1;
	public static final int MENU_TYPE_INGAME = 2;
	public static final int MENU_TYPE_ENABLE_SOUND = 3;
	/**
	 * Copied from menuTypeRequested during a screen change; MENU_TYPE_ENABLE_SOUND changes the
	 * icon clipping in paint_Menu and makes LEFT/RIGHT jump without scrolling.
	 */
	private int menuTypeCurrent = 0;
	private int menuTypeRequested = 0;
	
	/* screen background and image */
	private Image imgCurrentBackground = null;
	/* can contain background for menu or current image for dialog */
	private Image imgCurrentImage = null;
	
	/* indicates current selected menu element */
	private int itemSelected = 0;
	
	/* indicates destination menu element */
	private int itemDest = 0;
	
	/* text of selected elements */
	
	private int itemSelectedRequested = -1;
	/**
	 * First wrapped line of each label; itemsSecondLines holds the second line or null, and
	 * itemsNonWrap the unwrapped arrays.
	 */
	private int[][] items = null; //composite
	private int[][] itemsNonWrap = null; //non composite
	private int[][] itemsSecondLines = null;
	private int[] itemsIconIndexes = null;
	
	/**
	 * Staged by the show methods and copied into the live fields only after the old field has
	 * closed, so the closing animation still paints the old menu.
	 */
	private int[][] itemsRequested = null;
	private int[] itemsIconIndexesRequested = null;
	
	/* current menu height */
	private int menuFieldHeightCurrent = 0;
	
	/* just to store previous state of menu size */
	private int menuFieldHeightCurrentBlocked = 0; 
	
	/* used in synchronous code */
	public static boolean isAnimationFieldResizeInProgress = false;
	/**
	 * Set while an OP_ANIMATE_ICONS loop runs; stopMenuAnimation asks that loop to end.
	 */
	public static boolean isAnimationIconsInProgress = false;
	public static boolean stopMenuAnimation = false;
	
	/* interval between icon middle points */
	private int interIcon;
	
	/* icon position offset */
	private int itemOffset = 0;
	
	/* side arrows shift (used for animation) */
	private int  arrowOffset = 0;
	
	/* direction of shifting (positive/negative) */
	private int arrowMovementDirection;
	

	
	/**
	 * Prefers the title image still held in imgLogoGame and otherwise reloads title.png; a failed
	 * reload leaves no background image.
	 */
	private void showMenuMain(boolean reset) {
		keysBlocked = true;
		
		if (imgLogoGame != null) {
			imgCurrentImage = imgLogoGame;
			imgLogoGame = null;
		} else {
			/* reload the title image */
			imgCurrentImage = null;
			System.gc();

			try {
				imgCurrentImage = Image.createImage("/title.png");
			} catch (IOException ex) {
				ex.printStackTrace();
			}
			
		}

		menuTypeRequested = MENU_TYPE_MAIN;
		// The arcade list has one more item in front, so the icon index arrays differ as well.
		if (isContinueIconEnabled) {
			itemsRequested = MENU_ITEMS_MAIN_WITH_ARCADE;
			itemsIconIndexesRequested = MENU_ITEMS_MAIN_ARCADE_ICONS_INDEXES;
		} else {
			itemsRequested = MENU_ITEMS_MAIN;
			itemsIconIndexesRequested = MENU_ITEMS_MAIN_ICONS_INDEXES;
		}
		// Gap that spreads three icons over the screen width; e.g. 32 px icons give (128 - 96) / 3
		// = 10 px.
		interIcon = (SCREEN_WIDTH - MENU_ICONS_WIDTH * MENU_ICONS_ON_SCREEN) / MENU_ICONS_ON_SCREEN;

		isImageBlured = false;
		
		// reset puts the selection on the first item once the change runs.
		if (reset)
			itemSelectedRequested = 0;
		new OperationThread(this, OperationThread.OP_CHANGE_SCREEN, SCREEN_MENU_MAIN).start();
		keysBlocked = false;
	}

	private void showInGameMain(boolean reset) {
		// The game screen is remembered so Continue can pop it; addElement adds to the top of the
		// Stack just as push does.
		previousScreenStack.addElement(new Integer(currentScreen));
		if (reset)
			itemSelectedRequested = 0;
		menuTypeRequested = MENU_TYPE_INGAME;
		itemsRequested = MENU_ITEMS_INGAME;
		itemsIconIndexesRequested = MENU_ITEMS_INGAME_ICONS_INDEXES;
		// Stops the dialog/arcade loop while the menu is shown; Continue starts a new one.
		stopAnimateGame = true;

		new OperationThread(this, OperationThread.OP_CHANGE_SCREEN, SCREEN_MENU_MAIN).start();
	}

	private void showEnableSound() {

		if (isEnabledMusic) {
			itemSelectedRequested = 1;
		} else {
			itemSelectedRequested = 0;
		}
		menuTypeRequested = MENU_TYPE_ENABLE_SOUND;
		itemsRequested = MENU_ITEMS_ENABLE_SOUND;
		itemsIconIndexesRequested = MENU_ITEMS_ENABLE_SOUND_ICONS_INDEXES;
		// The gap uses the icon sheet height in place of MENU_ICONS_WIDTH.
		interIcon = (SCREEN_WIDTH - imgIconsMain.getHeight() * MENU_ICONS_ON_SCREEN) / MENU_ICONS_ON_SCREEN;
		
		new OperationThread(this, OperationThread.OP_CHANGE_SCREEN, SCREEN_MENU_MAIN).start();
	}
	
	/**
	 * Values set by initializeConstants; field heights here are half-heights around the screen
	 * middle.
	 */
	private static int MENU_FIELD_HEIGHT;
	private static int MENU_FIELD_BORDER_COLOR;
	private static int MENU_TEXT_MARGIN;
	private static int MENU_ICONS_POSITION;
	private static int MENU_ANIMATION_BASE_INTERVAL;
	private static int MENU_ANIMATION_OPENING_SPEED;
	private static int MENU_ANIMATION_CLOSING_SPEED;
	private static int MENU_ANIMATION_OPENING_MIN_SPEED;

	/**
	 * Item lists paired with icon index lists of equal length; items.length sets the size of the
	 * circular icon strip.
	 */
	private static int[][] MENU_ITEMS_MAIN;	
	private static int[] MENU_ITEMS_MAIN_ICONS_INDEXES ;
	private static int[][] MENU_ITEMS_MAIN_WITH_ARCADE;	
	private static int[] MENU_ITEMS_MAIN_ARCADE_ICONS_INDEXES ;
	private static int[][] MENU_ITEMS_INGAME;
	private static int[] MENU_ITEMS_INGAME_ICONS_INDEXES;
	private static int[][] MENU_ITEMS_ENABLE_SOUND;
	private static int[] MENU_ITEMS_ENABLE_SOUND_ICONS_INDEXES;

	/* draws the icon menu with the label of the selected item */
	private void paint_Menu(Graphics g) {
		/* draws anything under menu */
		if (!paint_MenuBackground(g)) {
			return;
		}
		
		/* draw center icon */
		int iconX = SCREEN_WIDTH / 2 - MENU_ICONS_WIDTH / 2;
		int cursorPosY = SCREEN_HEIGHT / 2 - MENU_FIELD_HEIGHT + MENU_ICONS_POSITION;
		
		/* the sound menu shows only the selected icon */
		if (menuTypeCurrent == MENU_TYPE_ENABLE_SOUND){
			// The sound choice shows only the selected icon: the clip is limited to the icon frame
			// and to the current field, so it shrinks during the close animation.
			g.setClip(iconX - 2, Math.max(cursorPosY - 2, SCREEN_HEIGHT / 2 - menuFieldHeightCurrentBlocked + 1), 
					MENU_ICONS_WIDTH + 4, Math.min(imgIconsMain.getHeight() + 4, 2 * menuFieldHeightCurrentBlocked -1));			
		}
		
		
		// Five slots from -2 to +2 are drawn for three visible ones, so partly scrolled neighbours
		// fill the edges; mod wraps indices, making the strip circular, e.g. with two items and
		// item 0 selected, slot -1 shows item 1.
		for (int i = -(MENU_ICONS_ON_SCREEN / 2) - 1; i <= MENU_ICONS_ON_SCREEN / 2 + 1; ++i) {
			drawSprite(g, imgIconsMain, iconX + i * (MENU_ICONS_WIDTH + interIcon) - itemOffset, cursorPosY, MENU_ICONS_WIDTH, imgIconsMain.getHeight(), 
					itemsIconIndexes[mod(i + itemSelected, items.length)] * MENU_ICONS_WIDTH, 0);
		}
		
		// Restores the field clip so the frame and label below are clipped to the field again.
		if (menuTypeCurrent == MENU_TYPE_ENABLE_SOUND){
			g.setClip(0, SCREEN_HEIGHT / 2 - menuFieldHeightCurrentBlocked + 1, SCREEN_WIDTH, 2 * menuFieldHeightCurrentBlocked -1);
		}
		
		g.drawRect(iconX - 4, cursorPosY - 4, MENU_ICONS_WIDTH + 7, imgIconsMain.getHeight() + 7);
		g.drawRect(iconX - 3, cursorPosY - 3, MENU_ICONS_WIDTH + 5, imgIconsMain.getHeight() + 5);
		
		/* draws generic parts */
		cursorPosY =  SCREEN_HEIGHT / 2 + MENU_FIELD_HEIGHT - MENU_TEXT_MARGIN;
		
		// The label follows itemDest, not itemSelected, so the text changes at the key press while
		// the icons are still scrolling; a two-line label is lifted half a line so both lines stay
		// in the field.
		if (itemsSecondLines[mod(itemDest, items.length)] != null && itemsSecondLines[mod(itemDest, items.length)].length != 0) {
			fontMenu.drawString(g, items[mod(itemDest, items.length)], SCREEN_WIDTH / 2,cursorPosY - fontMenu.getHeight() / 2, 
					Graphics.HCENTER | Graphics.BOTTOM);
			fontMenu.drawString(g, itemsSecondLines[mod(itemDest, items.length)], SCREEN_WIDTH / 2, cursorPosY + fontMenu.getHeight() / 2,
					Graphics.HCENTER | Graphics.BOTTOM);
		}
		else {
			fontMenu.drawString(g, items[mod(itemDest, items.length)], SCREEN_WIDTH / 2, cursorPosY, Graphics.HCENTER | Graphics.BOTTOM);
		}
		
		
				
		// The arrows are centred on the label line, moved up by half the font height and a quarter
		// of the arrow sheet height.
		cursorPosY -= fontMenu.getHeight() / 2 + imgArrows.getHeight() / 4;
		
		// The top-left quarter of the arrow sheet is drawn at the left edge and the top-right
		// quarter at the right edge, both moved inward by arrowOffset; the bottom quarters serve
		// the help scroll marks.
		drawSprite(g, imgArrows, 0 + MENU_ARROW_SIDE_MARGIN + arrowOffset, cursorPosY, imgArrows.getWidth() / 2, imgArrows.getHeight() / 2, 0, 0);
		drawSprite(g, imgArrows, SCREEN_WIDTH - MENU_ARROW_SIDE_MARGIN - arrowOffset - imgArrows.getWidth() / 2, cursorPosY, imgArrows.getWidth() / 2, imgArrows.getHeight() / 2,
				imgArrows.getWidth() / 2, 0);
		
		drawMenuBorders(g);
	}

	/**
	 * Draws the current image over the whole screen; when a field is open it clips to the field,
	 * overlays imgTransparent and leaves that clip for the caller. Returns false when the field is
	 * closed so callers draw only the background.
	 */
	public boolean paint_MenuBackground(Graphics g) {
		/* draws background */
		if (imgCurrentImage != null) {
			g.drawImage(imgCurrentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		}
		if (menuFieldHeightCurrent == 0) {
			return false;
		}

		g.setColor(MENU_FIELD_BORDER_COLOR);
		// The painted height is recorded here; borders, clipping and the next screen change's
		// closing step all read this copy rather than the value the thread keeps changing.
		menuFieldHeightCurrentBlocked = menuFieldHeightCurrent;
		int top = SCREEN_HEIGHT / 2 - menuFieldHeightCurrentBlocked;

		g.setClip(0, top, getWidth(), 2 * menuFieldHeightCurrentBlocked);
		g.drawImage(imgTransparent, 0, 0, 0);
		
		return true;
	}
	
	private void drawMenuBorders(Graphics g){
		
		// The field clip left by paint_MenuBackground is removed before the border lines are
		// drawn.
		g.setClip(0, 0, getWidth(), getHeight());
		g.setColor(COLOR_BLACK);
		int top = SCREEN_HEIGHT / 2 - menuFieldHeightCurrentBlocked;
		int bottom = SCREEN_HEIGHT / 2 + menuFieldHeightCurrentBlocked;
		
		g.drawLine(0, top, getWidth(), top);
		g.drawLine(0, bottom - 1, getWidth(), bottom - 1);
	}
	
	private void keyPressed_Menu(int key) {
		if (isAnimationFieldResizeInProgress) {
			return;
		}
		// Keys are ignored once the pending scroll spans a full cycle, so itemDest cannot run
		// items.length or more slots ahead.
		if (Math.abs(itemSelected - itemDest) >= items.length) {
			return;
		}
		

		switch (getGameAction(key)) {
		
		case Canvas.LEFT:
			// The sound menu moves both indices at once, so it jumps without scrolling; other
			// menus move only itemDest and the icon thread scrolls toward it. Both may leave the
			// range until FIRE or arrival wraps them.
			if (menuTypeCurrent == MENU_TYPE_ENABLE_SOUND) {
				itemDest = --itemSelected;
			}
			else --itemDest;
			break;
		case Canvas.RIGHT:
			if (menuTypeCurrent == MENU_TYPE_ENABLE_SOUND) {
				itemDest = ++itemSelected;
			}
			else ++itemDest;
			break;
		case Canvas.FIRE:
			// FIRE acts only after scrolling has ended, then wraps both indices into range before
			// looking up the action.
			if (itemSelected == itemDest) {
				itemDest = itemSelected = mod(itemSelected, items.length);
				
				if (itemsNonWrap[itemSelected] == TEXT_MENU_MAIN_START) {
					showGameScreen(true);
					} else if (itemsNonWrap[itemSelected] == TEXT_MENU_ARCADE) {
						showGameScreen(continueFrameId);
					} else if (itemsNonWrap[itemSelected] == TEXT_MENU_FOTO_DEBUG) {
						// Starts the game directly at frame 58.
						showGameScreen(58);
					}
				else if (itemsNonWrap[itemSelected] == TEXT_MENU_CONTINUE) {
					// Returns to the screen pushed by showInGameMain and restarts the game loop
					// stopped there.
					new OperationThread(this, OperationThread.OP_CHANGE_SCREEN, ((Integer) previousScreenStack.pop()).intValue())
							.start();
					new OperationThread(this, OperationThread.OP_ANIMATE_GAME).start();
				} else if (itemsNonWrap[itemSelected] == TEXT_MENU_ABOUT) {
					showHelpAbout(SCREEN_MENU_ABOUT);
					return; 
				} else if (itemsNonWrap[itemSelected] == TEXT_MENU_INSTRUCTIONS) {
					showHelpAbout(SCREEN_MENU_HELP);
		
					return;
				} else if (itemsNonWrap[itemSelected] == TEXT_MENU_OPTIONS) {
					showOptions();
					return;
				} else if (itemsNonWrap[itemSelected] == TEXT_MENU_GOTO_MAIN) {
					// Clears the per-game dialog and arcade state before the main menu opens;
					// continueFrameId and framesStates are left as they are until a game or arcade
					// is started again.
					stopAnimateGame = true; //stop dialogs/arcade animation
					currentFrame = null;
					currentImageId = -1; //to reload image
					isArcadeModeActive = false;
					whosTalking = -1;
					arcadeState = -1;
					currentClothes = ARCADE_CLOTHES_INITIAL;
					requestedArcadeNextFrame = -1;
					playerTextSelected = 0;
					currentClothesVisible = false;
					isContinueIconEnabled = false;
					isImageBlured = false;
					showMenuMain(true);
				} else if (itemsNonWrap[itemSelected] == TEXT_MENU_EXIT) {					
					// The icon loop is stopped and given 50 ms before the exit thread closes the
					// field and destroys the midlet.
					stopMenuAnimation = true;
					pause(50);	
					new OperationThread(this, OperationThread.OP_EXIT).start();
					return;
				} else if (itemsNonWrap[itemSelected] == TEXT_MUSIC_OFF) {					
					// gameStarted lets hideNotify and showNotify manage the music from now on;
					// choosing on also starts the player.
					isEnabledMusic = false;
					gameStarted = true;
					
					showMenuMain(true);
				} else if (itemsNonWrap[itemSelected] == TEXT_MUSIC_ON) {					
					isEnabledMusic = true;
					gameStarted = true;
					new OperationThread(this, OperationThread.OP_START_MUSIC).start();
					
					showMenuMain(true);
					}				
			}
			break;			
		}
	}

	
	/***********************
	 * Menu with options *
	 **********************/

	/* indicates current selected options menu element */
	private int optionItemSelected = 0;
	
	/* current menu height for options menu */
	private static int OPTIONS_FIELD_HEIGHT;

	/**
	 * Option labels; rows are recognised by reference to these fields inside OPTIONS_TEXTS.
	 */
	private static String OPTION_TEXT_MUSIC;
	private static String OPTION_TEXT_SOUND;
	private static String OPTION_TEXT_ENABLE_SOUND;
	private static String OPTION_TEXT_OK;
	private static String OPTION_TEXT_OFF;
	private static String OPTION_TEXT_YES;
	private static String OPTION_TEXT_NO;
	private static String[] OPTIONS_TEXTS;


	/**
	 * Vertical spacing in pixels between option rows, set to 6 by initializeConstants.
	 */
	private int optionInterline;
	
	/* frame color and hight light */
	public int FRAME_COLOR_DARK =  0x202020;
	public int FRAME_COLOR_STEP = 0x101010;
	private int frameColor = FRAME_COLOR_DARK;
	private int frameColorChangeDirection = FRAME_COLOR_STEP; 
	public boolean isFrameColorAnimating = false;
	public static boolean stopFrameColorAnimation = false;
	

	private void showOptions() {
			
		optionItemSelected = 0;		
		// OK pops this entry to return to the screen that opened the options.
		previousScreenStack.push(new Integer(currentScreen));
		new OperationThread(this, OperationThread.OP_CHANGE_SCREEN, SCREEN_MENU_OPTIONS).start();
		
		new OperationThread(this, OperationThread.OP_ANIMATE_COLORS).start();
		}
	
	private void paint_Options(Graphics g) {
		
		if (!paint_MenuBackground(g)) {
			return;
		}
			 		
		for (int i = 0; i < OPTIONS_TEXTS.length; ++i) {
			// Rows are laid out from the bottom up: index i sits (length - 1 - i) rows below the
			// first; with a 12 px font and OPTIONS_FIELD_HEIGHT 33 the music, sound and OK rows
			// start at 55, 73 and 91.
			int top = SCREEN_HEIGHT / 2 - OPTIONS_FIELD_HEIGHT + 3 * optionInterline / 2 - 1  + (OPTIONS_TEXTS.length - 1 -i) * (fontMenu.getHeight() + optionInterline);
			
			String text = OPTIONS_TEXTS[i];
			
			// Values are appended at paint time, so the music row shows the volume as a number
			// from 1 to VOLUME_MAX.
			if (OPTIONS_TEXTS[i] == OPTION_TEXT_MUSIC) {
				text += ": " + volumeMusic;
			}
			else if (OPTIONS_TEXTS[i] == OPTION_TEXT_ENABLE_SOUND){
				if (isEnabledMusic)
					text += ": " + OPTION_TEXT_YES;
				else
					text += ": " + OPTION_TEXT_NO;
			}
			 
			fontMenu.drawString(g, fontMapper.mapString(text), SCREEN_WIDTH / 2, top,
						Graphics.HCENTER | Graphics.TOP);
			
			// The selected row gets a double frame in the pulsing frameColor; rows other than OK
			// also get side arrows moving at half the bounce.
			if (optionItemSelected == i) {
				g.setColor(frameColor);		
				g.drawRect(2, top, SCREEN_WIDTH - 5, fontMenu.getHeight() + 1);
				g.drawRect(1, top - 1, SCREEN_WIDTH - 3,fontMenu.getHeight() + 3);
				
				if (optionItemSelected > 0) {
					drawSprite(g, imgArrows, MENU_ARROW_SIDE_MARGIN + arrowOffset / 2, 
							top + 1 + fontMenu.getHeight() / 2 - imgArrows.getHeight() / 4, imgArrows.getWidth() / 2, imgArrows.getHeight() / 2, 0, 0);
					drawSprite(g, imgArrows, SCREEN_WIDTH - MENU_ARROW_SIDE_MARGIN - arrowOffset / 2 - imgArrows.getWidth() / 2,
							top + 1 + fontMenu.getHeight() / 2 - imgArrows.getHeight() / 4, imgArrows.getWidth() / 2, imgArrows.getHeight() / 2, imgArrows.getWidth() / 2, 0);
				}
				g.setColor(COLOR_BLACK);
				
			}
		}
		
		drawMenuBorders(g);
	}
		
	private void keyPressed_Options(int key) {

		if (isAnimationFieldResizeInProgress) {
			return;
		}

		switch (getGameAction(key)) {
		case UP:
			// UP raises the index, which moves the selection to the row drawn above; both
			// directions wrap with mod.
			optionItemSelected = mod(++optionItemSelected, OPTIONS_TEXTS.length);
			repaint();
			break;
		case DOWN:
			optionItemSelected = mod(--optionItemSelected, OPTIONS_TEXTS.length);
			repaint();
			break;
		case LEFT:
			// LEFT lowers the volume but not below 1 and RIGHT raises it up to VOLUME_MAX; on the
			// sound row both keys toggle music and start or stop the player.
			if (OPTIONS_TEXTS[optionItemSelected] == OPTION_TEXT_MUSIC) {
				if (volumeMusic > 1){
					volumeMusic--;
				}
			}
			if (OPTIONS_TEXTS[optionItemSelected] == OPTION_TEXT_ENABLE_SOUND) {
				isEnabledMusic = !isEnabledMusic;
				if (isEnabledMusic)
					new OperationThread(this, OperationThread.OP_START_MUSIC).start();
				else
					new OperationThread(this, OperationThread.OP_STOP_MUSIC).start();
			}
			repaint();
			break;
		case RIGHT:
			if (OPTIONS_TEXTS[optionItemSelected] == OPTION_TEXT_MUSIC) {
				if (volumeMusic < VOLUME_MAX){
					volumeMusic++;
				}
			}
			if (OPTIONS_TEXTS[optionItemSelected] == OPTION_TEXT_ENABLE_SOUND) {
				isEnabledMusic = !isEnabledMusic;
				if (isEnabledMusic)
					new OperationThread(this, OperationThread.OP_START_MUSIC).start();
				else
					new OperationThread(this, OperationThread.OP_STOP_MUSIC).start();
			}
			repaint();
			break;
			
		case FIRE:
			// FIRE acts only on the OK row and returns to the screen pushed by showOptions.
			if (OPTIONS_TEXTS[optionItemSelected] == OPTION_TEXT_OK) {
				new OperationThread(this, OperationThread.OP_CHANGE_SCREEN, ((Integer) previousScreenStack.pop()).intValue()).start();
				stopFrameColorAnimation = true;
			}
			break;
		}	
		
		// Volume changes are applied to the running player at once, as volumeMusic * 10.
		if (isEnabledMusic) {
			switch (getGameAction(key)) {
			case LEFT:
			case RIGHT:
				
				try {
					VolumeControl vc = (VolumeControl) playerMusic.getControl("VolumeControl");
					if (vc != null) {
						vc.setLevel(volumeMusic * 10);
					}
				} catch (Exception ex){
					// volume setting failure is ignored
				}
				break;
			}
		}				
	}


	/**********************************
	 * Textual information about game *
	 **********************************/

	public static int HELP_FIELD_HEIGHT; 
	private static int ABOUT_FIELD_HEIGHT; 
	/**
	 * Extra pixels between help lines; 0 packs lines at the font height.
	 */
	private static int HELP_TEXT_INTERLINE = 0;
	public static int HELP_TEXT_WIDTH;
	private int[][] HELP_TEXT_LINES = null;
	private int[][] ABOUT_TEXT_LINES = null;
	/**
	 * Points at either the help or the about lines; helpTextFirstLine is the index of the top
	 * visible line.
	 */
	private int[][] helpAboutTextLines = null;
	private int helpTextFirstLine = 0;
	/**
	 * Computed in initializeConstants from the field height; it also bounds scrolling.
	 */
	private int helpTextLinesOnScreen = 0;
	private int HELP_TEXT_TOP_MARGIN = 1;

	/* special character identify start of bold for subsequent text */
	private int SPECIAL_CHAR_BOLD;
	/**
	 * Codes unpacked in the constructor from the mapped space, backslash and asterisk.
	 */
	private int BREAK_LINE_CHAR_INT;
	private int SPLIT_CHAR_INT;

	private void showHelpAbout(int type) {
		
		System.gc();
		// Pushed so FIRE can return to the calling screen.
		previousScreenStack.addElement(new Integer(currentScreen));

		// Both texts are shown on SCREEN_MENU_HELP with HELP_FIELD_HEIGHT; only the lines differ.
		helpAboutTextLines = (type == SCREEN_MENU_HELP) ? HELP_TEXT_LINES : ABOUT_TEXT_LINES;

		helpTextFirstLine = 0;

		/* both texts use the help screen */
		new OperationThread(this, OperationThread.OP_CHANGE_SCREEN, SCREEN_MENU_HELP).start();
	}

	private void paint_HelpAbout(Graphics g) {
	
		/* draws anything under menu */
		if (!paint_MenuBackground(g)) {
			return;
		}

		VectorFont currentLineFont = null; 
		
		g.setColor(COLOR_BLACK);
		// Draws up to helpTextLinesOnScreen lines starting at the scroll position.
		for (int i = 0; i < helpTextLinesOnScreen && i < helpAboutTextLines.length; ++i) {

			int[] line = helpAboutTextLines[i + helpTextFirstLine];		
			
			// A line whose first code matches the bold marker is drawn in the bold font with the
			// marker removed.
			if (line != null && line.length > 0
					&& (line[0] & 0xff) == SPECIAL_CHAR_BOLD) {
				int[] stripped = new int[line.length-1];
				System.arraycopy(line, 1, stripped, 0, stripped.length);
				line = stripped;
				currentLineFont = fontHelpBold;
			} else {
				currentLineFont = fontHelpPlain;
			}
			
			// Lines are placed against the fully open field; the check below hides those outside
			// the current animated field, so text appears as the field opens.
			int top = SCREEN_HEIGHT / 2 - HELP_FIELD_HEIGHT + HELP_TEXT_TOP_MARGIN + i * (fontHelpPlain.getHeight() + HELP_TEXT_INTERLINE);
			/* draw only if it fits into the field, otherwise it would be cut off while scrolling */
			if (top + fontHelpPlain.getHeight() > SCREEN_HEIGHT / 2 - menuFieldHeightCurrentBlocked
						&& top < SCREEN_HEIGHT / 2 + menuFieldHeightCurrentBlocked) {
				currentLineFont.drawString(g, line, SCREEN_WIDTH / 2 - imgArrows.getWidth() / 4, top,
						Graphics.HCENTER | Graphics.TOP);
			}
		}
		// The bottom-left quarter of the arrow sheet is drawn at the top right when lines are
		// hidden above, and the bottom-right quarter at the bottom right when lines remain below.
		if (helpTextFirstLine > 0) {
			drawSprite(g, imgArrows, SCREEN_WIDTH - imgArrows.getWidth() / 2 - 2, SCREEN_HEIGHT / 2 - HELP_FIELD_HEIGHT + arrowOffset / 2, 
					imgArrows.getWidth() / 2, imgArrows.getHeight() / 2, 0, imgArrows.getHeight() / 2);
		}
		if (helpTextFirstLine < helpAboutTextLines.length - helpTextLinesOnScreen) {
			drawSprite(g, imgArrows, SCREEN_WIDTH - imgArrows.getWidth() / 2 - 2, SCREEN_HEIGHT / 2 + HELP_FIELD_HEIGHT - imgArrows.getHeight() / 2 -  arrowOffset / 2, 
					imgArrows.getWidth() / 2, imgArrows.getHeight() / 2, imgArrows.getWidth() / 2, imgArrows.getHeight() / 2);
		}
		
		drawMenuBorders(g);
	}

	private void keyPressed_HelpAbout(int key) {
		if (isAnimationFieldResizeInProgress) {
			return;
		}

		switch (getGameAction(key)) {
		case UP:
			// Scrolling moves one line and stops at 0 and at length - helpTextLinesOnScreen.
			if (helpTextFirstLine > 0) {
				--helpTextFirstLine;
			}
			repaint();
			break;
		case DOWN:
			if (helpTextFirstLine < helpAboutTextLines.length - helpTextLinesOnScreen) {
				++helpTextFirstLine;
			}
			repaint();
			break;
			
		case FIRE:
			// Returns to the screen pushed by showHelpAbout.
			new OperationThread(this, OperationThread.OP_CHANGE_SCREEN, ((Integer) previousScreenStack.pop()).intValue()).start();
			break;
		}
	}

	/****************************************
	 * Show finish game and close the midlet*
	 *****************************************/

	private static int FINISH_FIELD_HEIGHT; 
	private static int FINISH_MARGIN;
	private static int [] FINISH_END_TEXT;

	
	/**
	 * Same change that nextGameStepImpl starts itself when it reaches an 'E' frame.
	 */
	private void showFinish() {
		new OperationThread(this, OperationThread.OP_CHANGE_SCREEN, SCREEN_FINISH_GAME).start();
	}
	
	private void paint_Finish(Graphics g){
		/* draws anything under menu */
		if (!paint_MenuBackground(g)) {
			return;
		}
		int cursorPosY = SCREEN_HEIGHT / 2 - FINISH_FIELD_HEIGHT + FINISH_MARGIN ;
		
		// The first line of the frame's first lady text is shown at the top unless it starts with
		// the first mapped code of "(-)"; without it the end text alone is vertically centred.
		if (currentFrame != null && currentFrame.textLady[0][0][0] != fontMapper.mapString("(-)")[0])
			{
			fontMenu.drawString(g, currentFrame.textLady[0][0], SCREEN_WIDTH / 2,cursorPosY, 
					Graphics.HCENTER | Graphics.TOP);
			cursorPosY = SCREEN_HEIGHT / 2 + FINISH_FIELD_HEIGHT - FINISH_MARGIN ;
			} else  {
				cursorPosY = SCREEN_HEIGHT / 2 + fontMenu.getHeight() / 2;
		}
			
		fontMenu.drawString(g, FINISH_END_TEXT, SCREEN_WIDTH / 2,cursorPosY, 
				Graphics.HCENTER | Graphics.BOTTOM);	
		
		drawMenuBorders(g);
	}
	
	private void keyPressed_Finish(int key) {
		if (isAnimationFieldResizeInProgress) {
			return;
		}

		switch (getGameAction(key)) {
			
		case FIRE:		
			//Go to title screen
		stopAnimateGame = true; //stop dialogs/arcade animation
		// Ends the game loop and clears the frame and clothes before the main menu opens with its
		// first item selected.
		currentFrame = null;
		currentClothesVisible = false;
		currentClothes = ARCADE_CLOTHES_INITIAL;
		imgCurrentBackground = null;
		System.gc();
		showMenuMain(true);
		break;
				
		}

	}
	
	/**********************
	 * Game dialog drawing
	 * Including Arcade mode
	 **********************/

	public static int COLOR_DIALOG_BKG_PLAYER_LIGHT = 0xffffff; 
	/**
	 * The player's box pulses between DARK and LIGHT while choices are offered; the other colours
	 * are chosen by head id in paint_GameDialog.
	 */
	public static int COLOR_DIALOG_BKG_PLAYER_DARK = 0xffcccc;
	public static int COLOR_DIALOG_BKG_OTHER_MAN = 0xccccff;
	public static int COLOR_DIALOG_BKG_OTHER_WOMAN = 0xffffcc;
	public static int COLOR_DIALOG_BKG_INFO = 0xffffff;
	public static int COLOR_CHANGE_STEP = 0x0505;

	/* dialog text positioning */
	private static int[] ARCADE_PARAM_TEXT_1 ;
	/**
	 * Labels drawn at the top right of the image buffer during the horizontal and vertical aiming
	 * phases.
	 */
	private static int[] ARCADE_PARAM_TEXT_2 ;
	private static int ARCADE_PARAM_MARG_X, ARCADE_PARAM_MARG_Y, ARCADE_PARAM_COLOR;

	private static int DIALOG_ARROW_MARGIN = 1;
	/**
	 * The dialog arrow offset is kept in hundredths of a pixel: a range of 500 and a step of 50
	 * mean 0 to 5 px in half-pixel moves.
	 */
	private static int DIALOG_ARROW_MOVEMENT_STEP = 50;
	private static int DIALOG_ARROW_MOVEMENT_SIZE = 500;
	
	/* arcade mode specific */
	private static int ARCADE_ARROW_OFFSET_X;
	private static int ARCADE_ARROW_OFFSET_Y;
	private static int ARCADE_ARROW_MOVEMENT_SIZE;
	private static int ARCADE_ARROW_MOVEMENT_SPEED;
	private static int ARCADE_ARROW_MOVEMENT_STEP;
	private static int WINNING_AREA_RADIUS;
	/**
	 * All four clothes bits set, so every part is drawn at the start.
	 */
	private static int ARCADE_CLOTHES_INITIAL = 0xf;
	
	/**
	 * Speaker of the box currently shown; it also selects which half of a frame's head ids
	 * applies.
	 */
	public static final int TALKING_NON = 0;
	public static final int TALKING_PLAYER = 1;
	public static final int TALKING_LADY = 2;
	public static final int TALKING_INFO = 3;
	
	/* arrow position and animation */
	private int arrowDialogOffset = 0;
	
	/* direction of shifting (positive/negative) */
	private int arrowDialogMovementDirection;
	
	/* stops constantly running animation of game */
	public static boolean stopAnimateGame = false;
	
	/* dialogs and arcades */
	private int colorDialogPlayer;
	private int colorChangeDirection;
	
	/**
	 * While true, each paint copies the live arrowHudOffset into the offset of the current axis;
	 * clearing it freezes the captured value that is checked against WINNING_AREA_RADIUS.
	 */
	private boolean enableHudArrowCapture = false;
	/* position of the HUD markers in arcade mode, always updated */
	private int arrowHudOffset = -13;
	/**
	 * Captured offsets per axis, each from -ARCADE_ARROW_MOVEMENT_SIZE to
	 * +ARCADE_ARROW_MOVEMENT_SIZE.
	 */
	private int arrowHudOffsetHorizontal = -13;
	private int arrowHudOffsetVertical = -13;
	private int arrowHudMovementDirection;
	
	/* Current frame loaded from scenario */
	private FrameOfScenario currentFrame = null;
	
	/* store previous frame for it to be able to go backwards */
	private int previousFrameId = 0;
	
	/* who is talking NON, PLAYER, LADY, INFO */
	private int whosTalking = 0;
	
	/* item selected insude frame (relative id) */
	private int playerTextSelected = 0;
	
	/* precomputed wrapped array of strings */
	private int[][][] currentTextShownWrapped = null;
	
	/* current mode */
	private boolean isArcadeModeActive = false;
	
	/* below var is set up if arcade dialog is displayed to display it to affect on next move*/
	private boolean isArcadeDialogDiscard = false;
	
	/* arcade won or lost */
	private boolean isArcadeGameWon = false;
	
	/* blurred overlay shown after a failed arcade */
	private Image imgLadyBlured = null;
	
	/* id of current image included to image file name */
	private int  currentImageId = -1;
	
	/* state for arcade, also dialog */
	private int arcadeState = ARCADE_STATE_NONE;
	/**
	 * An arcade frame moves through DIALOG, PROMPT, HORIZONTAL, VERTICAL and PRESENTATION, one
	 * step per call of nextGameStepImpl; NONE means no arcade is running.
	 */
	private static final int ARCADE_STATE_NONE = -1;
	private static final int ARCADE_STATE_DIALOG = 1;
	private static final int ARCADE_STATE_HORIZONTAL = 2;
	private static final int ARCADE_STATE_VERTICAL = 3;
	private static final int ARCADE_STATE_PRESENTATION = 4;
	private static final int ARCADE_STATE_PROMPT = 5;
		
	/* shows dimmed image (for failed arcade */
	private boolean isImageBlured = false;
	/* shown clothes parts on the current image */
	private int currentClothes;
	/**
	 * Clothes are drawn when this is set or while any arcade state is active; switchCurrentFrameTo
	 * clears it when the next frame uses another image.
	 */
	private boolean currentClothesVisible = false;
	/* next frame id in case of arcade */
	private int requestedArcadeNextFrame = -1;
	/* how much should dialog box be shown */
	private int boxHeight = 0;
	/* bit masks for clothes parts */
	public static final int [] POWERS = {1,2,4,8,16,32,64,128};
	
	/**
	 * Stops the music only if it is playing, and only after the sound choice has been made.
	 */
	protected void hideNotify() {
		gamePaused = true;
		if (gameStarted && isEnabledMusic && playerMusic != null){
			if (playerMusic.getState() == Player.STARTED)
				musicStop();
		}
			

	}
	 
    
	/**
	 * Restarts the music only if it is enabled and not already playing.
	 */
	protected void showNotify() {
		if (gameStarted && isEnabledMusic && playerMusic != null){
			if (playerMusic.getState() != Player.STARTED)
				musicStart();
		}
		gamePaused = false;
	 }
    
	
	/**
	 * Resets the dialog animation and clothes, starts the change to the game screen and then runs
	 * the first step on the calling thread while that change proceeds. Passing true also clears
	 * the current frame and the remembered selections.
	 */
	public void showGameScreen(boolean newGame){
		colorChangeDirection = COLOR_CHANGE_STEP;
		colorDialogPlayer = COLOR_DIALOG_BKG_PLAYER_LIGHT;
		arrowDialogMovementDirection = DIALOG_ARROW_MOVEMENT_STEP;
		arrowDialogOffset = 0;
		currentClothes = ARCADE_CLOTHES_INITIAL;
		isContinueIconEnabled = false;
		new OperationThread(this, OperationThread.OP_CHANGE_SCREEN, SCREEN_GAME_DIALOG).start();
		if (newGame){
			currentFrame = null;
			whosTalking = -1;
			currentImageId = 0;
			// A new array drops every remembered choice from earlier play.
			framesStates = null;System.gc();
			framesStates = new int[scenario.size()];
		}

		// With no current frame this loads the first scenario frame; otherwise it advances from
		// the current one.
		nextGameStep();

		// The game loop runs until stopAnimateGame is set.
		new OperationThread(this, OperationThread.OP_ANIMATE_GAME).start();
	}

	public void showGameScreen(int initialFrame){
		// A placeholder 'I' frame with id 0 whose only next id is the requested frame, so the
		// following step moves there.
		currentFrame = new FrameOfScenario(0, 0, 'I', 1, 1);
		currentFrame.nextId[0] = initialFrame;
		// -1 never equals a frame image id, so the next image request reloads the background.
		currentImageId = -1; //force reloading
		framesStates[70] = 0;
		showGameScreen(false);
	}
	
	/**
	 * HUD marker geometry: bars 10 px long and 2 px thick, 4 px apart per offset unit.
	 */
	private int HUD_LINES_HEIGHT = 10;
	private int HUD_LINES_WIDTH = 2;
	private int HUD_LINES_SPACE = 4;
	
	private int HUD_CENTER_SIZE = HUD_LINES_HEIGHT;
	/**
	 * Extra gap on either side of the centre: (10 + 2 - 8) / 2 = 2 px, with HUD_OFFSET -1 centring
	 * the 2 px bar.
	 */
	private int HUD_CENTER_SPACE = (HUD_CENTER_SIZE + HUD_LINES_WIDTH - HUD_LINES_SPACE * 2) / 2;
	private int HUD_OFFSET = -HUD_LINES_WIDTH / 2;

	/**
	 * Last drawn marker rectangles and offsets, written by paint_GameDialog.
	 */
	private int prevArrowHudOffsetHorizontal = 0;
	private int prevArrowHudOffsetVertical = 0;
	private int prevArrowHX = 0;
	private int prevArrowHY = 0;
	private int prevArrowHW = 0;
	private int prevArrowHH = 0;
	private int prevArrowVX = 0;
	private int prevArrowVY = 0;
	private int prevArrowVW = 0;
	private int prevArrowVH = 0;
	
	public void paint_GameDialog(Graphics g) {
		
		/* capture the moving marker while input is enabled */
		if (enableHudArrowCapture && arcadeState == ARCADE_STATE_HORIZONTAL){
			// Capture follows the phase: horizontal first, then vertical, while the other axis
			// keeps its last value.
			arrowHudOffsetHorizontal = arrowHudOffset;
		} else if (enableHudArrowCapture && arcadeState == ARCADE_STATE_VERTICAL){ 
			arrowHudOffsetVertical = arrowHudOffset;
		}

		/* draw the prepared background */
		g.drawImage(imgCurrentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		
		// Dialog layout constants: no extra line spacing, text one pixel higher, and 5 px of
		// padding in the box.
		final int DIALOG_TEXT_INTERLINE = 0;
		final int DIALOG_TEXT_OFFSET = -1; 
		final int DIALOG_BOX_ADDITIONAL_SPACE = 5;
		
		if (currentTextShownWrapped != null){
			// Box height comes from the shown text; e.g. two 11 px lines give 2 * 11 + 5 = 27, so
			// the box starts at row 133.
			boxHeight = currentTextShownWrapped[playerTextSelected].length * (fontDialog.getHeight() + DIALOG_TEXT_INTERLINE) + DIALOG_BOX_ADDITIONAL_SPACE + 2 * DIALOG_TEXT_INTERLINE;
		} else {
			boxHeight = 0;
		}
		int upperBox = SCREEN_HEIGHT - boxHeight;
		
		/* draw HUD if needed */
		if (isArcadeModeActive && shownHintId < 0){
			// Hidden while a hint is shown. The horizontal bar is drawn in both aiming phases and
			// stays frozen during the vertical one; the vertical bar only in the vertical phase.
			if (arcadeState == ARCADE_STATE_HORIZONTAL || arcadeState == ARCADE_STATE_VERTICAL){
				
				if (arrowHudOffsetHorizontal != 0){
					// Bar x is the centre plus offset * 4 px plus a 2 px gap on the offset's side;
					// e.g. offset 3 gives 64 - 1 + 12 + 2 = 77 plus ARCADE_ARROW_OFFSET_X, offset
					// 0 gives 63.
					prevArrowHX = SCREEN_WIDTH / 2 + HUD_OFFSET + ARCADE_ARROW_OFFSET_X + (arrowHudOffsetHorizontal * HUD_LINES_SPACE) + (arrowHudOffsetHorizontal / Math.abs(arrowHudOffsetHorizontal) * HUD_CENTER_SPACE);
				} else {
					prevArrowHX = SCREEN_WIDTH / 2 + HUD_OFFSET + ARCADE_ARROW_OFFSET_X;
				}

				prevArrowHH = HUD_LINES_HEIGHT;
				prevArrowHY = SCREEN_HEIGHT / 2 - (prevArrowHH >> 1) + ARCADE_ARROW_OFFSET_Y;
				
				g.setColor(COLOR_HUD_ACTIVE);
				g.fillRect(prevArrowHX, prevArrowHY, HUD_LINES_WIDTH, prevArrowHH);
				
				prevArrowHudOffsetHorizontal = arrowHudOffsetHorizontal;
				
				
			}
			if (arcadeState == ARCADE_STATE_VERTICAL){
				
				if (arrowHudOffsetVertical != 0){
					// The vertical bar uses the same spacing along y around row 80.
					prevArrowVY = SCREEN_HEIGHT / 2 + HUD_OFFSET + ARCADE_ARROW_OFFSET_Y + (arrowHudOffsetVertical * HUD_LINES_SPACE) + (arrowHudOffsetVertical / Math.abs(arrowHudOffsetVertical) * HUD_CENTER_SPACE);
				} else {
					prevArrowVY = SCREEN_HEIGHT / 2 + HUD_OFFSET + ARCADE_ARROW_OFFSET_Y;
				}

				prevArrowVW = HUD_LINES_HEIGHT;
				prevArrowVX = SCREEN_WIDTH / 2 - (prevArrowVW >> 1) + ARCADE_ARROW_OFFSET_X;
				
				g.setColor(COLOR_HUD_ACTIVE);
				g.fillRect(prevArrowVX, prevArrowVY, prevArrowVW, HUD_LINES_WIDTH);
				prevArrowHudOffsetVertical = arrowHudOffsetVertical;
				
			}
		}

		// The dialog box is drawn outside the aiming phases whenever someone speaks.
		if (arcadeState != ARCADE_STATE_HORIZONTAL && arcadeState != ARCADE_STATE_VERTICAL && whosTalking != TALKING_NON){
			
			/* decide on we should show arrows near icon or not */

			boolean blinking = false;
			
			// Choice arrows blink when the player picks among several texts of a D or C frame, or
			// among more than three texts of an arcade dialog; J and V frames never blink.
			if (whosTalking == TALKING_PLAYER && (currentFrame.type == 'D' || currentFrame.type == 'C' || 
					currentFrame.type == 'J' || currentFrame.type == 'V') && currentFrame.selectionsCount > 1){
				blinking = true;
			}
			if (whosTalking == TALKING_PLAYER &&  arcadeState == ARCADE_STATE_DIALOG && currentFrame.selectionsCount > 3){
				blinking = true;
			}	

			if (whosTalking == TALKING_PLAYER && (currentFrame.type == 'J' || currentFrame.type == 'V')){
				blinking = false;
			}

			if (whosTalking == TALKING_PLAYER || whosTalking == TALKING_INFO){
				//Draw portrait
				if (currentFrame.headIds[playerTextSelected] >= 0){
					// The portrait column is head id times the face height, so faces are square
					// cells in one row of the sheet; a negative id draws none.
					drawSprite(g, imgFaces, 5, upperBox - 1 - imgFaces.getHeight(), imgFaces.getHeight(), imgFaces.getHeight(), (imgFaces.getHeight() * (currentFrame.headIds[playerTextSelected])), 0);
				}
				if (blinking){
					g.setColor(colorDialogPlayer);
				} else {
					if (currentFrame.headIds[playerTextSelected] >= 0){
						g.setColor(COLOR_DIALOG_BKG_PLAYER_DARK);
					} else {
						g.setColor(COLOR_DIALOG_BKG_INFO);
					}
				}
			} else if (whosTalking == TALKING_LADY && (currentFrame.headIds[playerTextSelected + currentFrame.selectionsCount] >= 0)){
				// The lady's head id sits selectionsCount places after the player's for the same
				// selection.
				drawSprite(g, imgFaces, 5, upperBox - 1 - imgFaces.getHeight(), imgFaces.getHeight(), imgFaces.getHeight(), (imgFaces.getHeight() * currentFrame.headIds[playerTextSelected + currentFrame.selectionsCount]), 0);	
			}

			// The box colour follows the speaker's head id: 0 the player colour (pulsing when
			// blinking), 1 and 2 COLOR_DIALOG_BKG_OTHER_WOMAN, 3 to 5 COLOR_DIALOG_BKG_OTHER_MAN,
			// anything else including -1 the info colour; it overrides the colour chosen above.
			switch (currentFrame.headIds[playerTextSelected + (whosTalking == TALKING_LADY ? currentFrame.selectionsCount : 0)]) {
				case 0:
					if (blinking) {
						g.setColor(colorDialogPlayer);
						break;
					}
					g.setColor(COLOR_DIALOG_BKG_PLAYER_DARK);
					break;
				case 1:
				case 2:
					g.setColor(COLOR_DIALOG_BKG_OTHER_WOMAN);
					break;
				case 3:
				case 4:
				case 5:	
					g.setColor(COLOR_DIALOG_BKG_OTHER_MAN);
					break;
				default:
					g.setColor(COLOR_DIALOG_BKG_INFO);
					break;
			}
				
			/* Rounded Rectangle */		
			g.fillRoundRect(0, upperBox - 1, 127, SCREEN_HEIGHT - upperBox, 12, 12);
			// A white outer and a black inner outline are drawn over the filled box.
			g.setColor(COLOR_WHITE);
			g.drawRoundRect(0, upperBox - 1, 127, SCREEN_HEIGHT - upperBox, 12, 12);
			g.setColor(COLOR_BLACK);
			g.drawRoundRect(1, upperBox, 125, SCREEN_HEIGHT - upperBox - 2, 12, 12);
			
			g.setColor(COLOR_BLACK);
				
			/* texts */
			if (currentTextShownWrapped!= null)
				drawTextLines(g,currentTextShownWrapped[playerTextSelected], SCREEN_WIDTH / 2,(SCREEN_HEIGHT + upperBox + DIALOG_TEXT_OFFSET)/2, fontDialog, true, DIALOG_TEXT_INTERLINE);
			
			/* arrows indicating choice */
			if (blinking){
				// The arrows move inward by arrowDialogOffset / 100, i.e. 0 to 5 px.
				drawSprite(g, imgArrows, DIALOG_ARROW_MARGIN + arrowDialogOffset / 100 + 1, (SCREEN_HEIGHT + upperBox) /2 - imgArrows.getHeight() / 4 - 1, imgArrows.getWidth() / 2, imgArrows.getHeight() / 2, 0, 0);
				drawSprite(g, imgArrows, SCREEN_WIDTH - DIALOG_ARROW_MARGIN - imgArrows.getWidth() / 2 - arrowDialogOffset / 100, (SCREEN_HEIGHT + upperBox) /2 - imgArrows.getHeight() / 4 - 1, imgArrows.getWidth() / 2, imgArrows.getHeight() / 2, imgArrows.getWidth() / 2, 0);
			}
		}
		// Drawn last so an active hint overlays the image, HUD and box.
		drawHint(g, shownHintId);
	}
		
	/* Hints and help section */
	private int shownHintId = -1;
	/**
	 * One flag per hint id so most hints show only once per run; hint 1 is reset before each
	 * display and so repeats.
	 */
	public static boolean[] hintUsed = new boolean[10];
	private static int[][] HINTS_TEXTS;
	
	/**
	 * Only records the id; the next paint draws the hint and keyPressed_GameDialog clears it.
	 */
	public void enableShowHint(int requestedHintId){
		shownHintId = requestedHintId;
		
	}
	
	public void drawHint(Graphics g, int hintId){
		if (hintId >= 0){
			// The hint is wrapped on every paint to 115 px and centred as a block on row 80, in
			// white with a black outline.
			int [][] hintLines = fontDialog.wrapString(HINTS_TEXTS[hintId], SCREEN_WIDTH - 13, SPLIT_CHAR_INT, BREAK_LINE_CHAR_INT);
			for (int i = 0; i < hintLines.length; ++i){
				g.setColor(COLOR_WHITE); 
				drawStringOutlined(g, hintLines[i], SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2 - hintLines.length * fontDialog.getHeight() / 2 + i * fontDialog.getHeight(), Graphics.HCENTER | Graphics.TOP, COLOR_BLACK, fontHelpPlain );
			}
		}
	}
	
	public void keyPressed_GameDialog(int key) {
		// Hint 3 covers the start of the horizontal phase; the first key only dismisses it,
		// redraws the image with the HUD and turns on the capture that was held back.
		if (shownHintId == 3){
			arrowHudOffset = -100;
			shownHintId = -1; //disable hint			
			requestImageUpdate(currentFrame.imageId, true);
			enableHudArrowCapture = true;
			
			return;
		}
		shownHintId = -1; //disable hint
		// Soft key 2 may arrive as either sign of the configured code.
		if (key == KEY_SOFTKEY2 || key == -KEY_SOFTKEY2) {
			//Go to in game menu 
			showInGameMain(true);
		} else if(getGameAction(key) == Canvas.FIRE) {
			nextGameStep();
		} else {
			
			// Only the player's turn of a D or C frame offers choices; an arcade dialog offers
			// selectionsCount - 2, matching the two texts loadScenario adds after an arcade
			// frame's choices.
			int selectionCount = -1; //no choice
			if((currentFrame.type == 'D' || currentFrame.type == 'C') 
					&& whosTalking == TALKING_PLAYER){
				selectionCount = currentFrame.selectionsCount;
			}
			if (currentFrame.type == 'A' && arcadeState == ARCADE_STATE_DIALOG
					&& whosTalking == TALKING_PLAYER){
				selectionCount = currentFrame.selectionsCount - 2;
			}
			//allow to select dialog selections
			if (selectionCount > 0){
				// LEFT and RIGHT cycle the choice with wrap-around and redraw.
				switch (getGameAction(key)) {
				case LEFT:
					playerTextSelected = mod(--playerTextSelected, selectionCount);
					repaint();
					return;
				case RIGHT:
					playerTextSelected = mod(++playerTextSelected, selectionCount);
					repaint();
					return;
				}
			}
			/* no hint for arcade frames */
			if (currentFrame.type == 'A'){
				// Arcade frames never show hint 1.
				return;
			}
			
			// Arrow keys choose nothing here, so they show no hint.
			int action = getGameAction(key);
			if (action == Canvas.UP ||
				action == Canvas.DOWN ||
				action == Canvas.LEFT ||
				action == Canvas.RIGHT	) {
				return;
			}
			
			// Any other key shows hint 1 unless the player is choosing among several texts.
			if (!(whosTalking == TALKING_PLAYER && currentFrame.textPlayer.length > 1)){
				hintUsed[1] = false;
				enableShowHint(1);
				repaint();
			}
		}	
	}

	/* this is main change to new dialog or any action for arcade mode, we just call events onto other functions */
	public void nextGameStep(){
		// After each step an 'E' frame stops here unless the player is speaking; a shown text
		// whose first code matches the first mapped code of "(-)" is passed over by stepping
		// again.
		nextGameStepImpl();
		if (currentFrame.type == 'E' && whosTalking != TALKING_PLAYER){
			return;
		}
		/* frames marked with "(-)" are skipped */
		if (currentTextShownWrapped != null && currentTextShownWrapped[playerTextSelected][0][0] == fontMapper.mapString("(-)")[0]){
			nextGameStep();
		}
	}
	
	/**
	 * One FIRE press advances the dialog by one step: from the player's text to the lady's,
	 * through the arcade phases, or to the next frame, and then refreshes the image buffer.
	 */
	private void nextGameStepImpl(){

		// During aiming, FIRE is ignored while capture is off, i.e. while hint 3 is shown or
		// between phases.
		if ((arcadeState == ARCADE_STATE_HORIZONTAL || arcadeState == ARCADE_STATE_VERTICAL) && !enableHudArrowCapture){
			/* ignore, waiting for HUD animation finish */
			return;
		}
		
		// Each text pair is split at '#' when loaded; this FIRE shows the second half in the
		// lady's turn.
		if (whosTalking == TALKING_PLAYER){
			whosTalking = TALKING_LADY;
			currentTextShownWrapped = currentFrame.textLady;
			repaint();
			return;
		}
		
		if (isArcadeModeActive){ 
			// The chosen option is stored as selection + 1, its clothes mask is taken from
			// nextId[2 * selection + 1], and the player text two from the end is shown as the
			// prompt.
			if (arcadeState == ARCADE_STATE_DIALOG){
				arcadeState = ARCADE_STATE_PROMPT; 
				whosTalking = TALKING_PLAYER;
				currentTextShownWrapped = currentFrame.textPlayer;
				currentClothes = currentFrame.nextId[2 * playerTextSelected + 1];
				framesStates[currentFrame.id] = playerTextSelected+1;
				playerTextSelected = currentTextShownWrapped.length - 2; //remmeber to pass next frame from below by keypess
				requestImageUpdate(currentFrame.imageId, true);
				repaint();
				return;
			} else if (arcadeState == ARCADE_STATE_PROMPT){
				playerTextSelected = framesStates[currentFrame.id] - 1;
				requestedArcadeNextFrame = 2 * playerTextSelected + 2;
				arcadeState = ARCADE_STATE_HORIZONTAL;
				enableHudArrowCapture = true;
				// The first time, hint 3 is shown and capture stays off until a key dismisses it.
				if (!hintUsed[3]){
					enableShowHint(3);
					hintUsed[3] = true;
					enableHudArrowCapture = false;
				}
				whosTalking = TALKING_INFO;
				requestImageUpdate(currentFrame.imageId, true);
				repaint();
				return;
			} else if (arcadeState == ARCADE_STATE_HORIZONTAL){
				enableHudArrowCapture = false;
				repaint();
				// serviceRepaints draws the frozen horizontal marker before the 700 ms pause
				// blocks this thread.
				serviceRepaints();
				whosTalking = TALKING_INFO;
				pause(700);	
				arcadeState = ARCADE_STATE_VERTICAL;
				// The vertical capture starts from the marker's current live position.
				arrowHudOffsetVertical = arrowHudOffset;
				requestImageUpdate(currentFrame.imageId, false);
				enableHudArrowCapture = true;
				return;
			} else if (arcadeState == ARCADE_STATE_VERTICAL){
				enableHudArrowCapture = false;
				repaint();
				serviceRepaints();
				pause(350);
				
				// A win needs both captured offsets within the radius; e.g. with radius 2, offsets
				// -1 and 3 lose.
				if (Math.abs(arrowHudOffsetHorizontal) <= WINNING_AREA_RADIUS && Math.abs(arrowHudOffsetVertical) <= WINNING_AREA_RADIUS){
					isArcadeGameWon = true;
					isImageBlured = false;
				} else {
					isArcadeGameWon = false;
					isImageBlured = true;
				}

				// The lady's text at selectionsCount - 2 is shown over the image with the film
				// frame for a win or the blurred overlay for a loss.
				arcadeState = ARCADE_STATE_PRESENTATION; 
				
				whosTalking = TALKING_LADY;
				playerTextSelected = currentFrame.selectionsCount - 2;
				currentTextShownWrapped = currentFrame.textLady;
				requestImageUpdate(currentFrame.imageId, true);
				repaint();
				return;
			} else if (arcadeState == ARCADE_STATE_PRESENTATION){
				// A win shows the player's last text and leaves arcade mode with
				// requestedArcadeNextFrame still set, so the step after the lady's reply jumps to
				// the chosen frame.
				if (isArcadeGameWon){
					playerTextSelected = currentFrame.selectionsCount - 1;
					whosTalking = TALKING_PLAYER;
					currentTextShownWrapped = currentFrame.textPlayer;
					isArcadeModeActive = false;
					isContinueIconEnabled = false;
					repaint();
					return;
				} else {
					/* lost: arcade can be restarted from the main menu */
					isArcadeModeActive = false;
				}
				if (isArcadeGameWon){
					arcadeState = ARCADE_STATE_NONE;
				}
				// A loss clears the requested frame, enables the Continue item and falls through
				// to advance through nextId[0].
				requestedArcadeNextFrame = -1;
				isContinueIconEnabled = true;
				playerTextSelected = 0;
				whosTalking = TALKING_PLAYER;	
			}
		}
		
		if (currentFrame == null){
			// A new game starts from element 0 of the scenario.
			currentFrame = (FrameOfScenario) scenario.firstElement();
			whosTalking = TALKING_PLAYER;
			isImageBlured = false;
		} else if (!isArcadeModeActive){
			// An end frame opens the finish screen, which shows the lady's text.
			if (currentFrame.type == 'E'){
				currentTextShownWrapped = currentFrame.textLady;
				new OperationThread(this, OperationThread.OP_CHANGE_SCREEN, SCREEN_FINISH_GAME).start();
				return;
			}
			if (currentFrame.type == 'J'){
				// Jump frames pick their target from the stored choice of the frame named in
				// nextId[0]: stored selection + 1, plus one more; e.g. a stored 2 selects
				// nextId[3], an unvisited frame (0) selects nextId[1].
				requestedArcadeNextFrame = framesStates[currentFrame.nextId[0]] + 1;
			}
			// A pending jump uses that slot; otherwise the next frame is the one paired with the
			// current selection.
			if (requestedArcadeNextFrame > 0){
				switchCurrentFrameTo(currentFrame.nextId[requestedArcadeNextFrame]);
				requestedArcadeNextFrame = -1;
				if (currentFrame.type != 'A' && arcadeState == ARCADE_STATE_PRESENTATION){
					arcadeState = ARCADE_STATE_NONE;
				}
			} else {
				if (!isArcadeModeActive && currentFrame.type != 'A' && arcadeState == ARCADE_STATE_PRESENTATION){
					arcadeState = ARCADE_STATE_NONE;
				}
				switchCurrentFrameTo(currentFrame.nextId[playerTextSelected]);
			}
			// After a 999 back-step, an arcade frame re-enters its dialog with the earlier
			// selection and is shown at once by a recursive step; any other frame is passed over
			// to its successor for the current selection.
			if (isArcadeDialogDiscard){
				isArcadeDialogDiscard = false;
				if (currentFrame.type == 'A'){
					isArcadeModeActive = true;
					whosTalking = TALKING_LADY;
					arcadeState = ARCADE_STATE_DIALOG;
					if (framesStates[currentFrame.id] > 0){
						playerTextSelected = framesStates[currentFrame.id] - 1;
					}
					/* recursive call to re-show dialog after player make his choice */
					nextGameStep();
					return;
				}
				currentFrame = (FrameOfScenario) scenario.elementAt(currentFrame.nextId[playerTextSelected]);
			}
		}
		
		// Choice frames make the player speak and show hint 0 or hint 2 once; other frames speak
		// as info and show hint 0 once.
		if (!isArcadeModeActive){
			if (currentFrame.type == 'D' || currentFrame.type == 'C'
					|| currentFrame.type == 'J' || currentFrame.type == 'V'
					|| (currentFrame.type == 'A' && arcadeState == ARCADE_STATE_DIALOG)){
				whosTalking = TALKING_PLAYER;
				if (currentFrame.type == 'J' || currentFrame.type == 'V'){
					if (!hintUsed[0]){
							enableShowHint(0);
							hintUsed[0] = true;
						}
				} else {
					if (!hintUsed[2] && currentFrame.textPlayer.length > 1){
						enableShowHint(2);
						hintUsed[2] = true;
					}
				}
			} else {
				/* suppose we just have information tips */
				whosTalking = TALKING_INFO;
				if (!hintUsed[0]){
					enableShowHint(0);
					hintUsed[0] = true;
				}
			}
	
			if (currentFrame.type == 'A'){
				isArcadeModeActive = true;
				arcadeState = ARCADE_STATE_DIALOG;
				whosTalking = TALKING_PLAYER;
				currentClothesVisible = true;
				
				// The first arcade frame reached is remembered for the Continue item of the main
				// menu.
				if (continueFrameId < 0){ //remember the first arcade frame for the continue item
					continueFrameId = currentFrame.id;
					isContinueIconEnabled = true;
				}
				
			}
			/* restore previous selection for replayed frames */
			if (currentFrame.type == 'J'){
				// The stored value is used as the selection directly; V frames use their own
				// stored value, limited to the last choice.
				playerTextSelected = framesStates[currentFrame.nextId[0]];
			} else if (currentFrame.type == 'V') { 
				playerTextSelected = framesStates[currentFrame.id];
				if (playerTextSelected >= currentFrame.selectionsCount){
					playerTextSelected = currentFrame.selectionsCount - 1;
				}
			} else {
				playerTextSelected = 0;
			}
			
			/* display clothes immediatedly */
			if (currentFrame.type == 'C'){
				// Clothes frames take their mask from the extra id after the choices and show it
				// at once.
				currentClothes = currentFrame.nextId[currentFrame.selectionsCount];
				currentClothesVisible = true;
			}
		}

		// The player's texts are shown first and the buffer is rebuilt for the frame's image.
		currentTextShownWrapped = currentFrame.textPlayer;
		/* just update the whole image with currently loaded background */
		requestImageUpdate(currentFrame.imageId, false);
		repaint();
	}
	
	private int previousDiscardedArcadeSelection = -1;
	
	/**
	 * Records the outgoing frame's choice as selection + 1 (arcade frames store theirs in the
	 * DIALOG step) and moves to the given frame; id 999 returns to the previous frame and marks
	 * the step for nextGameStepImpl's back-step handling.
	 */
	private void switchCurrentFrameTo(int nextFrameId){

		if (currentFrame.type != 'A'){
			framesStates[currentFrame.id] = playerTextSelected+1;
		}
		if (nextFrameId == 999){
			/* 999 goes back to the previous frame */
			nextFrameId = previousFrameId;
			isArcadeDialogDiscard = true;
		}
		previousFrameId = currentFrame.id;
		currentFrame = (FrameOfScenario) scenario.elementAt(nextFrameId);
		// Clothes from another image are hidden on the new frame.
		if (currentFrame.imageId != currentImageId){
			currentClothesVisible = false;
		}
	}
	
	/**
	 * Builds the composited screen in a mutable 128x160 buffer: background, clothes overlays,
	 * presentation overlay and HUD when forced or when the image changes, then the label corner in
	 * each aiming phase.
	 */
	public void requestImageUpdate(int requestedImageId, boolean forceUpdate){
		
		System.gc();
		
		// getGraphics needs a mutable image, so an immutable one, such as the title loaded from a
		// resource, is replaced by a blank buffer.
		if (imgCurrentImage == null || !imgCurrentImage.isMutable()) {
			imgCurrentImage = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
		}
		
		// Image id '@' means keep the current background.
		if (requestedImageId == '@'){
			// The id '@' keeps the current background.
			requestedImageId = currentImageId;
		}
		
		/* update background if changed */
		if (currentImageId != requestedImageId){
			// The background file is named by the image id character, e.g. id 'K' loads /K.png; a
			// new background always forces the redraw.
			imgCurrentBackground = null;
			forceUpdate = true; //force to draw current image onto image buffer
			System.gc();
			
			try {
				imgCurrentBackground = Image.createImage("/" + (char) requestedImageId + ".png");
			} catch (IOException ex) {
				ex.printStackTrace();
				showErrorScreen("Cant load /" + (char) requestedImageId + ".png");
				return;
			}
			currentImageId = currentFrame.imageId;
		}
		
		if (forceUpdate){
				
			Graphics g = imgCurrentImage.getGraphics();
			g.drawImage(imgCurrentBackground, 0, 0, 0);
			
			if (arcadeState == ARCADE_STATE_PRESENTATION || arcadeState == ARCADE_STATE_HORIZONTAL || arcadeState == ARCADE_STATE_VERTICAL || arcadeState == ARCADE_STATE_DIALOG ||
					arcadeState == ARCADE_STATE_PROMPT || currentClothesVisible){
				// Parts are drawn from the highest index down, so part 0 ends on top; e.g. mask
				// 0x5 draws parts 2 and then 0.
				for (int part = NUMBER_OF_CLOTHES_PARTS - 1; part >= 0; --part){
					if ((currentClothes & POWERS[part]) > 0){
						g.drawImage(imgClothesParts[part], CLOTHES_PARTS_POSITIONS_X[part], CLOTHES_PARTS_POSITIONS_Y[part], 0);
					}
				}
			}
			/* Png film strip frame for girl effect*/
			if (arcadeState == ARCADE_STATE_PRESENTATION){
				// Presentation adds the film frame for a win or the blurred image for a loss.
				if (isImageBlured){
					if (imgLadyBlured != null)
						g.drawImage(imgLadyBlured, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);
				} else {
					if (imgFilmFrame != null)
						g.drawImage(imgFilmFrame, SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, Graphics.VCENTER | Graphics.HCENTER);
				}
			}
			// The HUD image is left out while a hint is visible.
			if (isArcadeModeActive && (arcadeState == ARCADE_STATE_HORIZONTAL || arcadeState == ARCADE_STATE_VERTICAL)){
				if (imgHud != null && shownHintId < 0)
					g.drawImage(imgHud, 0, SCREEN_HEIGHT / 2 - imgHud.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
			}
		}		
	
		// Only the label area is redrawn: the background is copied under a clip just larger than
		// the label, then the outlined label is drawn right-aligned to x 125.
		if ((arcadeState == ARCADE_STATE_HORIZONTAL || arcadeState == ARCADE_STATE_VERTICAL) && shownHintId < 0){

			int[] paintParamString = null;
			VectorFont fontDescription = fontHelpBold;
			if (arcadeState == ARCADE_STATE_HORIZONTAL){
				paintParamString = ARCADE_PARAM_TEXT_1;
				
			}
			else if (arcadeState == ARCADE_STATE_VERTICAL){
				paintParamString = ARCADE_PARAM_TEXT_2;
			}
			int stringWidth = fontDescription.getStringWidth(paintParamString);
			int stringHeight = fontDescription.getHeight();
			
			
			int stringPosX = 125 - stringWidth;
			int stringPosY = 2; 
			Graphics  g = imgCurrentImage.getGraphics();
			g.setClip(stringPosX - 1, stringPosY - 1, stringWidth + 2, stringHeight + 2);
			g.drawImage(imgCurrentBackground, 0, 0, 0);
			
			g.setColor(0x00ff00);
			drawStringOutlined(g, paintParamString, stringPosX, stringPosY, Graphics.TOP | Graphics.LEFT, COLOR_BLACK, fontDescription);

			g.setColor(COLOR_BLACK);
			// Clip reset so later drawing into the buffer is not limited to the label.
			g.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		}
	}
	
	
	private String errorMessage = null;
	
	private void showErrorScreen(String errorMessage) {
		// Takes effect without a thread or field animation, replacing whatever screen was current.
		currentScreen = SCREEN_ERROR;
		this.errorMessage = errorMessage;
		repaint();
	}

	private void paint_ErrorScreen(Graphics g) {
		g.setColor(COLOR_WHITE);
		g.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
		g.setColor(COLOR_BLACK);
		// Messages are mapped and wrapped to 115 px on each paint; a backslash in them starts a
		// new line.
		drawTextLines(g, fontDialog.wrapString(fontMapper.mapString(errorMessage), 115, SPLIT_CHAR_INT, BREAK_LINE_CHAR_INT), SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, fontDialog, true, 0);
	}

	private void keyPressed_ErrorScreen(int key) {
		// Any key ends the midlet.
		Main.currentMidlet.destroyApp(true);
	}
	
	
	/**************************
	 * Utility draw functions *
	 **************************/
	
	/* draws a sprite from image, but inside current clipping rect in graphics */
	public void drawSprite(Graphics g, Image img, int posX, int posY, int width, int height, int offsetX, int offsetY) {
		// Draws the width-by-height window at (offsetX, offsetY) of img at (posX, posY) by
		// clipping to the window's intersection with the current clip; e.g. offset (16, 0) with a
		// 16x16 window shows the top-right quarter of a 32x32 sheet.
		final int x = g.getClipX();
		final int y = g.getClipY();
		final int w = g.getClipWidth();
		final int h = g.getClipHeight();
		/* clipping rectangle computation to get diff from old rect */
		final int xp = Math.max(posX, x);
		final int yp = Math.max(posY, y);
		final int xr = Math.min(posX + width, x + w);
		final int yr = Math.min(posY + height, y + h);
		g.setClip(xp, yp, xr - xp, yr - yp);
		
		/* Otherwise would be exception */
		if (xp < 0 || yp < 0 || xr - xp <= 0 || yr - yp <= 0) {
			// An empty intersection, or one starting at a negative coordinate, restores the clip
			// and draws nothing.
			g.setClip(x, y, w, h);
			g.clipRect(x, y, w, h);
			return;
		}
		
		/* draw image with given offset */
		g.clipRect(xp, yp, xr - xp, yr - yp);
		// The image is shifted so the chosen window lands on the target position.
		g.drawImage(img, posX - offsetX, posY - offsetY, Graphics.TOP | Graphics.LEFT);
		/* restore clip region */
		g.setClip(x, y, w, h);
		// The clip active on entry is restored, so callers keep their own clipping.
		g.clipRect(x, y, w, h);
	}

	public void drawTextLines(Graphics g, int[][] textLines, int posX, int posY, VectorFont font, boolean isCenteredVertically, int interline) {
	
		int topY;
		if	(isCenteredVertically) {
			
			// A centred block starts half its height above posY; e.g. two 11 px lines around row
			// 146 start at 135.
			topY =  posY - textLines.length * (font.getHeight() + interline) / 2;
		} else {
			
			topY = posY;
		}
		
		for (int i = 0; i < textLines.length; ++i) {
			font.drawString(g, textLines[i], posX, topY + i * (font.getHeight() + interline), Graphics.HCENTER | Graphics.TOP);
		}
	}

	//compute modulo of input parameters, negative values shift values into positive range too 
	public int mod(int value, int modulus) {
		
		// With a positive modulus, results lie in 0 to modulus - 1 for any value; e.g. mod(-1, 5)
		// = (-1 + 5) % 5 = 4 and mod(-7, 5) = (-7 + 10) % 5 = 3. A zero modulus throws
		// ArithmeticException.
		if (value >= 0) {
			return value % modulus;
		} else {
			return (value + (-value / modulus + 1) * modulus) % modulus;
		}
	}
	
	public void drawStringOutlined(Graphics g, int[] string, int posX, int posY, int align, int colorOutline, VectorFont font){
	
		int colorPrev = g.getColor();
		// Text is drawn in the outline colour at the one-pixel neighbours, then in the caller's
		// colour on top, which the graphics context keeps afterwards.
		g.setColor(colorOutline);
		font.drawString(g, string, posX + 1, posY + 1,  align);
		font.drawString(g, string, posX - 1, posY, align);
		font.drawString(g, string, posX + 1, posY, align);
		font.drawString(g, string, posX, posY - 1, align);
		font.drawString(g, string, posX, posY + 1, align);

		font.drawString(g, string, posX - 1, posY - 1, align);
		font.drawString(g, string, posX - 1, posY + 1, align);
		font.drawString(g, string, posX + 1, posY - 1, align);
		font.drawString(g, string, posX + 1, posY + 1,  align);

		g.setColor(colorPrev);
		font.drawString(g, string, posX, posY,  align);
		
		
	}
	
	
	/* loads dialog frames from the scenario file */
	public void loadScenario() {
		
		// Each frame is one UTF header followed by its texts. Header layout: chars 1-3 id, char 5
		// image id, char 6 type, char 8 text count, from char 10 two head letters per text ('A' is
		// 0), then three-digit next ids at a 4-char stride. E.g. a D frame with two texts has head
		// letters at 10-13 and ids at 15-17 and 19-21.
		InputStream is = getClass().getResourceAsStream("scenario.txt.JUTF");
		if (is == null) {
			showErrorScreen("Scenario file missing!");
			return;
		}
		
		DataInputStream dis = new DataInputStream(is);
		if (dis == null) {
			showErrorScreen("Scenario file missing!");
			return;
		}
		
		// The vector is grown to each id as frames arrive, so index equals frame id and gaps stay
		// null.
		scenario = new Vector(100);
		
		String header = null;
		
		FrameOfScenario frame = null;
		String text = null;
		try {
			while (true) { 
				header = dis.readUTF();
				
				// Empty records are skipped.
				if (header.length() == 0) {
					continue;
				}
				
				int id = Integer.parseInt(header.substring(1, 4));
				// A repeated id stops loading with an error.
				if (scenario.size() > id && scenario.elementAt(id) != null) {
					showErrorScreen("Frame " + id + " already exists!");
					return;
				}
				
				final int imageId = header.charAt(5);
				final int type = header.charAt(6);
				int count = header.charAt(8) - '0'; // amount of dialog text record in frame of scenario
				int paramCount = count;
				// Arcade frames with n choices hold n + 2 texts and 2n + 1 ids: nextId[0] is the
				// target after a loss, then a clothes mask and a next frame per choice; n = 2
				// gives ids [loss, mask0, next0, mask1, next1].
				if (type == 'A') {
					paramCount = 2 * count + 1;
					count += 2;
				} else if (type == 'C') {
					// Clothes frames add one id after the choices for the clothes mask.
					paramCount = count + 1;
				} else if (type == 'J') {
					// Jump frames add one text and two ids.
					paramCount++;
					paramCount++;
					count++;
				}
				frame = new FrameOfScenario(id, imageId, type, count, paramCount);
		
				// count here already includes the extra texts, so head ids and id offsets follow
				// the adjusted count.
				for (int i = 0; i < count * 2; ++i) {
					frame.headIds[i] = header.charAt(10 + i) - 'A';
				}

				for (int i = 0; i < paramCount; ++i) {
					frame.nextId[i] = Integer.parseInt(header.substring(count * 2 + 11 + i * 4, count * 2 + 14 + i * 4));
				}
			
				for (int i = 0; i < count; ++i) {
					text = dis.readUTF();
					if (type == 'I') {
						// 'I' frames keep the whole text as player text, 16 px narrower than the
						// screen.
						final int textWidth = SCREEN_WIDTH - 16; // 112
						frame.textPlayer[i] = fontDialog.wrapString(fontMapper.mapString(text), textWidth, SPLIT_CHAR_INT, BREAK_LINE_CHAR_INT);
					} else {
						int textWidthSecond = SCREEN_WIDTH - 16;
						int textWidthFirst = textWidthSecond;
						// First halves are narrower when the choice arrows are drawn, matching the
						// blinking rule in paint_GameDialog.
						if (count > 1 && (type == 'D' || type == 'C' || type == 'J' || type == 'V')
								|| count > 3 && type == 'A'){						
							textWidthFirst = SCREEN_WIDTH - imgArrows.getWidth() - 12;
						}
						
						// Each text is split at its first '#': before it the player's part, after
						// it the lady's; a text without '#' throws StringIndexOutOfBoundsException
						// and ends loading with the header error.
						int[] textMappedFirst = fontMapper.mapString(text.substring(0, text.indexOf('#')));
						int[] textMappedSecond = fontMapper.mapString(text.substring(text.indexOf('#') + 1));
						frame.textPlayer[i] = fontDialog.wrapString(textMappedFirst, textWidthFirst, SPLIT_CHAR_INT, BREAK_LINE_CHAR_INT);
						frame.textLady[i] = fontDialog.wrapString(textMappedSecond, textWidthSecond, SPLIT_CHAR_INT, BREAK_LINE_CHAR_INT);
					}
				}
				
				if (scenario.size() < id + 1) {
					scenario.setSize(id + 1);
				}
				scenario.setElementAt(frame, id);
			}
		} catch (EOFException ex) { 
		} catch (NumberFormatException ex) {
			// Parse failures show the offending header on the error screen.
			ex.printStackTrace();
			showErrorScreen("Can't parse some numbers at\\" + header);
			return;
		} catch (StringIndexOutOfBoundsException ex) {
			ex.printStackTrace();
			showErrorScreen("Can't parse header at\\" + header);
			return;
		} catch (IOException ex) {
			ex.printStackTrace();
			showErrorScreen("Can't read frame at\\" + header);
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
			showErrorScreen("Unknown error.\\" + ex.getMessage());
			return;
		} finally {
			try { dis.close(); } catch (IOException ex) {}
			dis = null;
			is = null;
		}
	}
	
	/* loads configuration strings like: key=value */
	public Hashtable loadConfFile() {
		
		// Reads three resource files in order and splits each line at its first '='; a key
		// repeated in a later file replaces the earlier value, and lines without '=' are skipped.
		DataInputStream dis = null;
		Hashtable hash = new Hashtable();
		String [] conf_files = {"/lang.txt.JUTF", "/conf.txt.JUTF", "/about.txt.JUTF"};
		int i = -1;
		
		for (i = 0; i < conf_files.length; i++){
			try {
				dis = new DataInputStream(getClass().getResourceAsStream(conf_files[i]));
				if (dis == null) {
					showErrorScreen("Can't load conf file!");
					return null;
				}
				
				String line = null;
				// readUTF does not return null; each file's loop ends when the EOFException
				// reaches the IOException catch.
				while ((line = dis.readUTF()) != null) {
					
					if (line.length() > 0 && line.indexOf('=') >= 0) {
						hash.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
					}
				}
			}	
			catch (IOException ex) {
			} finally {
				try { dis.close(); } catch (IOException ex) {}
			}
		}
		return hash;
	}
	
	/**
	 * parseInt of an absent key throws, so an absent or non-numeric value shows the error screen
	 * and returns 0.
	 */
	public int getConfInt(Object name){
		try {
			return Integer.parseInt((String)conf.get(name));
		} catch (Exception ex) {
			showErrorScreen("Can't read " + name);
			return 0;
		}
	}
	
	/**
	 * Same as getConfInt but base 16.
	 */
	public int getConfHex(Object name){
		try {
			return Integer.parseInt((String)conf.get(name), 16);
		} catch (Exception ex) {
			showErrorScreen("Can't read " + name);
			return 0;
		}
	}
	
	public String getConfString(Object name){
		String val = (String)conf.get(name);
		// An absent key shows the error screen and returns null to the caller.
		if (val == null) {
			showErrorScreen("Can't read '" + name);
			return null;
		}
		return val;
	}
	/**
	 * Blocks the calling thread, busy-waiting until an OP_SLEEP thread has slept for time ms;
	 * isSleeping is raised before that thread starts so the wait cannot end early.
	 */
	public void pause(int time) {
		
		GameScreen.isSleeping = true;
		
		new OperationThread(this, OperationThread.OP_SLEEP, time).start();
		
		while (GameScreen.isSleeping) {
			System.out.print("");
		}
		System.out.println("");
	
	}
	

}
