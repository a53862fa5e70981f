/*
 * Runs a family of menu screens. setupScreen maps a screen id to a layout category, keeps the
 * non-null item rows, computes the geometry and the starting selection, and sets the footer
 * subtitle and soft keys. update runs once per frame: it advances animations, moves vybrany or the
 * text window on key presses, lets smooth scrolling settle, and either pushes history and hands
 * the selection to Config.selectItem or goes back. paintScreen draws the view for the category and
 * then the footer subtitle. All state is static and shared, so resetState must run before any
 * setupScreen call, and setupScreen must run before update and paintScreen. Sprites and alpha
 * strips come from request flags that loadResources acts on, and the painters need them to be
 * loaded. A loading screen with a moving bar and an optional tip box is also drawn here.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class MenuScreen implements KeyHandler {
	/**
	 * Current screen id. It indexes screenCategories and the per-screen saved-position arrays, and
	 * several branches test it directly.
	 */
	public static int screnId;
	/**
	 * Category of the current screen, read from screenCategories. It chooses the geometry, the
	 * item building, the painter and the per-frame animations.
	 */
	private static int screenCategory;
	/**
	 * Layout category for each screen id. The same value drives initTables, buildItems,
	 * paintScreen and requestResources, and the array length sets the size of the saved-position
	 * arrays in resetState.
	 */
	private static final int[] screenCategories = {0, 1, 2, 3, 0, 0, 4, 5, 4, 0, 0, 0, 0, 0, 3, 0, 10,
	9, 0, 0, 0, 0, 0, 8, 7, 0, 7, 6, 0, 0, 0, 9, 7, 0, 0, 10, 0, 0, 6, 0, 6, 0, 6, 6, 6, 10, 6, 6, 0, 11, 12, 0, 6, 6, 6, 6, 6};
	/**
	 * Per-screen parameters from the caller. Most painters read values[0] as the header text id,
	 * and the result screens read further slots as amounts, times or message ids.
	 */
	private static int[] values;
	/**
	 * Non-null item rows in the caller's order. What each column means depends on the category: a
	 * text id in list screens, car stats in the car screen, a letter code in name entry.
	 */
	public static int[][] rows;
	/**
	 * Lock flags indexed like rows. canSelect and canConfirm treat a null array as all rows
	 * enabled.
	 */
	private static boolean[] unlocked;
	/**
	 * Index of the selected row. In the text categories 6 and 7 it does not move, because
	 * cursorMode is off there.
	 */
	public static int vybrany;
	/**
	 * Number of scrollable lines. buildItems replaces it with the wrapped line count for
	 * categories 6 and 7.
	 */
	private static int rowCount;
	/**
	 * Size of the firstRow..lastRow window. It sets the scroll threshold at the middle of the
	 * window and the size of the scrollbar thumb.
	 */
	private static int visibleCount;
	/**
	 * First and last row of the settled window. Key handling shifts both together, so their
	 * distance stays visibleCount - 1.
	 */
	private static int firstRow;
	private static int lastRow;
	/**
	 * Window actually painted. updateSlider widens it past firstRow..lastRow while a smooth scroll
	 * is under way, so rows still sliding in or out get drawn too.
	 */
	private static int firstVisible;
	private static int lastVisible;
	/**
	 * Position of the firstVisible row. It is a y in vertical lists, an x in the carousel, and is
	 * subtracted from the screen height in the challenge list.
	 */
	private static int listRowY;
	/**
	 * Smooth-scroll offset that is still left. update shrinks it to about three quarters each
	 * frame until it reaches zero.
	 */
	private static int listOffsetY;
	/**
	 * Limits of the list area. In categories 1 and 10 these are x positions, because the items run
	 * horizontally.
	 */
	private static int listTop;
	private static int listBottom;
	/**
	 * Limits that updateSlider widens firstVisible and lastVisible up to.
	 */
	private static int clipTop;
	private static int clipBottom;
	/**
	 * Pitch between rows. In categories 1 and 10 it is a horizontal pitch, and in categories 1, 2
	 * and 3 it is one whole item per page.
	 */
	private static int rowH;
	/**
	 * When false, changing the window moves the rows at once, with no offset to glide.
	 */
	private static boolean smoothScroll;
	/**
	 * When false, next and prev stop at the ends of the list. When true, they jump to the other
	 * end, or scroll the text window in non-cursor mode.
	 */
	private static boolean wrapAround;
	private static boolean allowKeyRepeat;
	private static boolean pendingReset;
	/**
	 * True when the keys move vybrany. False in categories 6 and 7, where the keys scroll the
	 * window directly.
	 */
	private static boolean cursorMode;
	/**
	 * Key masks for previous and next. initTables swaps or replaces them by category.
	 */
	private static int prevKeyMask;
	private static int nextKeyMask;
	/**
	 * Whether setupScreen restores the position saved for this screen id. initTables resets it to
	 * false and turns it on for some screens.
	 */
	private static boolean rememberPosition;
	/**
	 * Scrollbar geometry computed in setupScreen. The thumb moves within scrollThumbRange pixels.
	 */
	private static int scrollTrackHeight;
	private static int scrollThumbHeight;
	private static int scrollThumbRange;
	private static int listLineHeight;
	/**
	 * Screen height copied in resetState. The header, content and footer are laid out inside it.
	 */
	public static int screenHeight;
	private static int headerTop;
	private static int headerHeight;
	private static int contentTop;
	private static int contentHeight;
	/**
	 * Top y of the footer subtitle line. When the game is paused it equals screenHeight, which
	 * leaves no footer.
	 */
	private static int footerY;
	private static int footerHeight;
	/**
	 * Soft key bits: 2 when the selection can be chosen, 1 when back is offered. Rebuilt by
	 * updateSoftKeys.
	 */
	public static int softKeys;
	/**
	 * Frame counter, reset by setupScreen. It drives the bar randomisation and the coin animation
	 * frames.
	 */
	private static int tick;
	/**
	 * Worked out once when the class initialises, from the screen size at that moment, with a
	 * floor of 2 pixels for margins and 1 pixel for gaps.
	 */
	private static final int marginX = Math.max(2, scaleWidth(2));
	private static final int marginY = Math.max(2, scaleHeight(2));
	private static final int gapX = Math.max(1, scaleWidth(1));
	private static final int gapY = Math.max(1, scaleHeight(1));
	/**
	 * Whether confirming a row records this screen on the history stack.
	 */
	public static boolean pushHistory;
	/**
	 * Whether the back key and the back soft key are active on this screen.
	 */
	public static boolean showExitOption;
	/**
	 * Depth of the history stack. historyMenus and historyPositions hold ten entries.
	 */
	public static int levels;
	/**
	 * Screen ids and selections pushed by update on confirm and popped by back.
	 */
	private static int[] historyMenus;
	private static int[] historyPositions;
	/**
	 * Per screen id, the row last confirmed there, or -1 for none. Other screens also read entries
	 * from it as choices: savedPositions[1], [2], [3] and [14].
	 */
	public static int[] savedPositions;
	/**
	 * Window bounds saved with savedPositions, so the list scroll comes back as well as the
	 * selection.
	 */
	public static int[] savedPositionsFirstRow;
	public static int[] savedPositionsLastRow;
	/**
	 * stripAccents replaces each of these characters with the char whose code is its index here:
	 * the first entry becomes code 0, the second code 1, and so on.
	 */
	public static char[] accentChars = {'\u010d', '\u010c', '\u017e', '\u017d', '\u016f', '\u016e', '\u0159', '\u0158', '\u00e9',
		'\u00c9', '\u00e0', '\u00c0', '\u00f3', '\u00d3', '\u00e7', '\u00c7', '\u00e3', '\u00c3', '\u00e1',
		'\u00c1', '\u00fa', '\u00da', '\u00ed', '\u00cd', '\u00f1', '\u00d1', '\u00e2', '\u00c2', '\u00ea',
		'\u00ca', '\u00ee', '\u00ce', '\u00f4', '\u00d4', '\u00fb', '\u00db', '\u00f6', '\u00d6', '\u00e8',
		'\u00c8', '\u00f2', '\u00d2', '\u00fc', '\u00dc', '\u00e4', '\u00c4', '\u00f5', '\u00d5', '\u00f9',
		'\u00d9'};
	/**
	 * While slideActive is 1, update doubles slideWidth each frame. The detail box or bottom box
	 * then clamps it to its own width and clears slideActive.
	 */
	private static int slideActive;
	private static int slideWidth;
	/**
	 * Width of one animated bar. buildItems sizes barHeights so the bars, spaced 1.5 bar widths
	 * apart, cover 60% of the screen width.
	 */
	private static int barWidth;
	private static int[] barHeights;
	/**
	 * Number of trailing bars whose colour steps by fadeStepR, fadeStepG and fadeStepB per bar.
	 */
	private static int fadeBars;
	private static int fadeStepR;
	private static int fadeStepG;
	private static int fadeStepB;
	private static int fadeColor;
	private static int barCursor;
	/**
	 * Pixel shift of the championship arrows. paintSelection adds one every arrowDelay frames and
	 * wraps it after an arrow width plus one.
	 */
	public static int arrowPhase;
	public static int arrowDelay = 2;
	/**
	 * Info box ticker state. 0 means rebuild the page layout, 1 means wait on a page, 2 means a
	 * wipe to the next page is running.
	 */
	private static int tickerState = 1;
	/**
	 * Frames left before the next page wipe starts.
	 */
	private static int tickerTimer;
	/**
	 * Range of infoRows lines on the current page.
	 */
	private static int tickerFirst;
	private static int tickerLast;
	/**
	 * Seam x of the running wipe, relative to the box. It starts at minus the fade strip width.
	 */
	private static int tickerX;
	/**
	 * Size of the info box text area. infoHeight is a whole number of font-1 lines, apart from the
	 * +2 in buildCarInfo.
	 */
	private static int infoWidth;
	private static int infoHeight;
	/**
	 * Extra top offset that centres the car info when its rows need less height than the box.
	 */
	private static int infoPadding;
	/**
	 * Lines per info page: infoHeight divided by the font-1 line height.
	 */
	private static int infoLines;
	/**
	 * Label and value pairs for the info box. A null row forces a page break when updateTicker
	 * re-wraps. After re-wrapping, each entry holds one line per column.
	 */
	private static String[][] infoRows;
	/**
	 * Set when the car selection moved, so the car info rebuilds once the scroll settles or before
	 * a confirm.
	 */
	private static boolean infoDirty = false;
	/**
	 * Horizontal bounds of the result text block, centred on the widest result line.
	 */
	private static int resultLeft;
	private static int resultRight;
	/**
	 * Label and value lines for the result animations, built by buildResultLines.
	 */
	private static String[] resultLines;
	/**
	 * Stage and step counter of the result reveal. updateResultAnim advances them, and the result
	 * painters show more lines as the stage rises.
	 */
	private static int animStep;
	private static int animStage;
	/**
	 * Wrapped text lines for category 6 screens.
	 */
	private static String[] listLines;
	/**
	 * Wrapped key and value cells for category 7. A null cell is blank.
	 */
	private static String[][] twoColumnRows;
	/**
	 * Column widths for category 7, split in proportion to the widest key and the widest value.
	 */
	private static int leftColWidth;
	private static int rightColWidth;
	/**
	 * 0 shows the values in the times table with thousands separators. Any other value formats
	 * them as times.
	 */
	public static int timeDisplayMode;
	/**
	 * Alternates between 0 and 1 every 30 updateTimesPage calls, switching the times table between
	 * placements and car names.
	 */
	private static int timesPage;
	private static int timesPageTimer;
	public static String defaultText = "";
	/**
	 * Footer text, or null for none. subtitleX is its scroll position and subtitleWidth its width
	 * in font 1.
	 */
	private static String subtitle;
	private static int subtitleWidth;
	private static int subtitleX;
	/**
	 * Pool of ten gradient strips. Slots are claimed by createStrip and freed by releaseStrip, and
	 * stripWidths keeps each slot's length.
	 */
	private static Sprite[] alphaStrips = new Sprite[10];
	private static int[][] stripData = new int[10][];
	private static int[] stripFlags = new int[10];
	private static int[] stripWidths = new int[10];
	/**
	 * Frames of price blinking left in the car menu. Odd values hide the price label.
	 */
	private static int priceBlink = 0;
	/**
	 * Pool slots of the fade strips drawn at the list edges and at the footer. They are created
	 * with the common resources.
	 */
	private static int edgeStripLeft;
	private static int edgeStripRight;
	private static int edgeStripTop;
	private static int edgeStripBottom;
	private static Sprite[] flagSprites;
	public static Sprite topPanel;
	private static Sprite lockSprite;
	private static Sprite[] scrollArrows;
	public static Sprite[] menuArrows;
	public static Sprite[] menuArrows2;
	/**
	 * Pool slot of the highlight fade on the selected main list row.
	 */
	private static int highlightStrip;
	private static Sprite mainMenuBackground;
	/**
	 * Pool slots of the strips drawn at the seam of an info page wipe.
	 */
	private static int tickerStripLeft;
	private static int tickerStripRight;
	private static Sprite[] carIcons;
	private static Sprite[] carLogos;
	private static Sprite carBackground;
	private static Sprite statOn;
	private static Sprite statOff;
	private static Sprite[] cornerSprites;
	private static Sprite[] locationIcons;
	private static Sprite[] championshipArrows;
	private static Sprite rhombus;
	private static Sprite[] challengeIcons;
	/**
	 * Coin animations: five kinds, each split into frames. Kinds 1 to 4 are recoloured from kind 0
	 * in loadResources.
	 */
	public static Sprite[][] coinSprites;
	/**
	 * Button corner sprites. Indices 0 to 3 serve style 0 and indices 4 to 7 serve style 1 in
	 * paintButton.
	 */
	private static Sprite[] gradientCorners;
	private static Sprite notAllowed;
	// Resource state bits: 1 = load requested, 2 = release requested, 4 = loaded
	private static int commonRes;
	private static int mainMenuRes;
	private static int championshipRes;
	private static int challengeRes;
	private static int carRes;
	private static int flagRes;
	private static int coinRes;
	private static int notAllowedRes;
	private static int cornerRes;
	private static int gradientRes;
	/**
	 * Wrapped loading tip lines, or null when the loading screen shows no tip box.
	 */
	public static String[] wrappedText;
	/**
	 * Tip box width and minimum height, fixed as percentages of the screen when the class
	 * initialises.
	 */
	private static final int tipBoxWidth = scaleWidth(76);
	private static final int tipBoxMinHeight = scaleHeight(33);
	/**
	 * Tip box height and text area height. initLoading grows both by the same amount when the tip
	 * needs more lines.
	 */
	private static int tipBoxHeight;
	private static int tipTextHeight;
	/**
	 * Left x of the moving loading bar. It starts just off the right edge and moves left.
	 */
	private static int loaderX;
	private static final int loaderWidth = scaleWidth(80);
	private static final int loaderFade = scaleWidth(20);
	/**
	 * Distance from the bar's fade-in start to its fade-out end. updateLoading restarts the bar
	 * once it has travelled this far past the left edge.
	 */
	private static final int loaderSpan = loaderWidth + (loaderFade << 1);
	/**
	 * Strip slots for the loading bar ends. -1 until initLoading first creates them, so they are
	 * created only once.
	 */
	private static int loaderStripLeft = -1;
	private static int loaderStripRight = -1;
	/**
	 * Time of the last loader step, which limits the steps to one per 10 ms.
	 */
	public static long lastAnimTime;

	/**
	 * Must run once before any setupScreen call, because setupScreen and update index the arrays
	 * allocated here.
	 */
	public static void resetState() {
		screenHeight = GameScreen.screenHeight;
		headerTop = 0;
		historyMenus = new int[10];
		historyPositions = new int[10];
		levels = 0;
		// One saved slot per screen id. -1 means nothing saved, so setupScreen picks the default
		// selection.
		savedPositions = new int[screenCategories.length];
		savedPositionsFirstRow = new int[screenCategories.length];
		savedPositionsLastRow = new int[screenCategories.length];
		for (int i = 0; i < savedPositions.length; ++i) {
			savedPositions[i] = -1;
		}
	}

	/**
	 * Sets up a screen. The order matters: initTables sets the geometry, the rows are compacted,
	 * buildItems may replace rowCount, and only then are the selection, window and scrollbar
	 * worked out from those values.
	 */
	public static void setupScreen(int screenId, int[] screenValues, int[][] items, boolean[] itemsUnlocked) {
		screnId = screenId;
		screenCategory = screenCategories[screnId];
		values = screenValues;
		unlocked = itemsUnlocked;
		// Runs before buildItems, because buildItems and the fit loop below rely on the category
		// geometry.
		initTables();
		rowCount = 0;
		if (items != null) {
			// Two passes compact the rows, dropping nulls but keeping order. For example, items
			// {a, null, b} give rowCount 2 and rows {a, b}.
			for (int i = items.length - 1; i >= 0; --i) {
				if (items[i] != null) {
					rowCount++;
				}
			}
			rows = new int[rowCount][];
			int j = rowCount;
			for (int i = items.length - 1; i >= 0; --i) {
				if (items[i] != null) {
					rows[--j] = items[i];
				}
			}
			// For categories 6 and 7 this overwrites rowCount with a line count, so the window and
			// scrollbar below count lines, not items.
			buildItems();
			// Restores the saved selection only when this screen remembers positions. A saved
			// index past the end falls back to row 0, but the saved window is kept.
			if (savedPositions[screnId] != -1 && rememberPosition) {
				vybrany = savedPositions[screnId];
				if (vybrany >= rowCount) {
					vybrany = 0;
				}
				firstRow = savedPositionsFirstRow[screnId];
				lastRow = savedPositionsLastRow[screnId];
			} else {
				vybrany = 0;
				// Default selection per screen id when nothing is restored.
				if (screnId == 5) {
					vybrany = 2;
				} else if (screnId == 34 || screnId == 33 || screnId == 4 || screnId == 51 || screnId == 19 || screnId == 20 || screnId == 48
						|| (screnId == 40 || screnId == 41) && Config.variant == 2 || screnId == 36 || screnId == 29 || screnId == 15) {
					vybrany = 1;
				}
				firstRow = 0;
				lastRow = 0;
				int offsetY = listTop;
				// lastRow becomes the last row whose bottom still fits by listBottom. With listTop
				// 55, listBottom 115 and rowH 12, rows 0 to 4 fit, because 55 + 60 = 115, so
				// lastRow is 4. If no row fits, it stays 0.
				for (int i = 0; i < rowCount; ++i) {
					if (offsetY + rowH <= listBottom) {
						lastRow = i;
					}
					offsetY += rowH;
				}
			}
			// Starts with no scroll offset, so the window is drawn in place.
			listOffsetY = 0;
			visibleCount = lastRow - firstRow + 1;
			listRowY = listTop;
			updateSlider();
			// The car screen and screen 10 lay out their info box now, because it depends on the
			// rows just set.
			if (screenCategory == 3 || screnId == 10) {
				updateMenuItem();
			}
			// Name entry puts the cursor just after the current name, capped at the last letter
			// cell.
			if (screenCategory == 10) {
				vybrany = Math.min(NameInput.nameLength, rows.length - 1);
			}
			// The track spans the content height less a gap at each end. Its inner part leaves out
			// both arrows and the fixed 2- and 1-pixel spacings around them. scrollArrows must
			// already be loaded.
			scrollTrackHeight = contentHeight - (gapY << 1);
			int trackInner = scrollTrackHeight - (scrollArrows[0].height << 1) - (2 << 1) - 2 - (1 << 1);
			// The thumb is proportional to the share of rows visible, with at least marginY
			// pixels. For example, an inner track of 100, with 5 of 20 rows visible, gives a thumb
			// of 25 and a range of 75. rowCount must be non-zero here.
			scrollThumbHeight = visibleCount * trackInner / rowCount;
			scrollThumbHeight = Math.max(marginY, scrollThumbHeight);
			scrollThumbRange = trackInner - scrollThumbHeight;
		}
		// Runs even when items is null, so the footer and soft keys match the new screen.
		updateSubtitle();
		updateSoftKeys();
		// Restarts the frame counter, so bar and coin animations begin fresh on each screen.
		tick = 0;
	}

	/**
	 * Sets the header, content and footer bands, the list bounds, the row pitch, the scrolling
	 * flags and the key masks for the current category. It also starts the result animations of
	 * categories 4, 5 and 11.
	 */
	private static void initTables() {
		headerHeight = 26;
		contentTop = headerTop + headerHeight;
		// Only the categories and ids that show a footer subtitle get a footer a text line tall.
		// All others keep a 1-pixel separator.
		if (screenCategory != 1 && screenCategory != 2 && screenCategory != 3 && screenCategory != 10 && screnId != 30 && screnId != 11) {
			footerHeight = 1;
		} else {
			footerHeight = (gapY << 1) + 2 + BitmapFont.lineHeight[1];
		}
		// When paused, the footer takes no space: footerY is the screen height and the content
		// reaches the bottom.
		footerY = (GameScreen.paused ? 0 : headerTop - footerHeight) + screenHeight;
		contentHeight = screenHeight - headerHeight - (GameScreen.paused ? 0 : footerHeight);
		pushHistory = true;
		showExitOption = true;
		pendingReset = false;
		rememberPosition = false;
		smoothScroll = true;
		wrapAround = true;
		// Categories 6 and 7 scroll text instead of moving a selection.
		cursorMode = screenCategory != 6 && screenCategory != 7;
		// Result, congratulations and car-bought screens, and the listed ids, are not pushed onto
		// the history and offer no back option.
		pushHistory = screenCategory != 4 && screenCategory != 5 && screenCategory != 11 && screenCategory != 12 && screnId != 42 && screnId != 46 && screnId != 56 && screnId != 9;
		// The same exclusions as pushHistory, plus screen 34, which is recorded in history but
		// offers no back.
		showExitOption = screenCategory != 4 && screenCategory != 5 && screenCategory != 11 && screenCategory != 12 && screnId != 42 && screnId != 46 && screnId != 34 && screnId != 56 && screnId != 9;
		switch (screenCategory) {
			case 0:
				if (screnId == 5) {
					listTop = contentTop + 29;
				} else if (screnId == 10) {
					listTop = contentTop + 29;
				} else {
					listTop = contentTop + 29;
				}
				// The list ends 4% of the screen above the content bottom, then is trimmed to
				// whole rows. Top 55, bottom 120 and line height 12 leave a remainder of 65 % 12 =
				// 5, so the bottom becomes 115.
				listBottom = contentTop + contentHeight - scaleHeight(4);
				listBottom -= (listBottom - listTop) % BitmapFont.lineHeight[0];
				clipTop = listTop;
				clipBottom = listBottom;
				rowH = BitmapFont.lineHeight[0];
				// Screens 5 and 10 start their side box sliding in from the right, 5 pixels wide.
				if (screnId == 5 || screnId == 10) {
					slideActive = 1;
					slideWidth = 5;
				}
				if (screnId == 5) {
					rememberPosition = true;
				}
				// Screen 10 keeps five font-1 lines under the list for its track info box.
				if (screnId == 10) {
					listBottom -= BitmapFont.lineHeight[1] * 5;
				}
				// Screens 12, 13 and 14 also remember their position, through the shared statement
				// after this test.
				if (screnId != 12 && screnId != 13 && screnId != 14) {
					break;
				}
				rememberPosition = true;
				break;
			case 1:
				// Horizontal carousel. listTop and listBottom are x positions 21% and 87% across,
				// and one item fills that span.
				listTop = scaleWidth(21);
				listBottom = scaleWidth(87);
				rowH = listBottom - listTop;
				clipTop = 0;
				clipBottom = GameScreen.screenWidth;
				rememberPosition = true;
				wrapAround = false;
				break;
			case 2: {
				// A single challenge box: a title line, a coin, margins and the button corners.
				// The list band is that box centred vertically in the content.
				int boxHeight = BitmapFont.lineHeight[1] + (gapY << 1) + coinSprites[0][0].height + marginY + (gradientCorners[0].height << 1) - 2 + scaleHeight(8);
				listBottom = contentTop + (contentHeight + boxHeight >> 1);
				listTop = contentTop + (contentHeight - boxHeight >> 1);
				rowH = listBottom - listTop;
				clipBottom = footerY - 1;
				clipTop = contentTop;
				rememberPosition = true;
				wrapAround = false;
				break;
			}
			case 3:
				// One car fills the whole band between the header and the footer.
				listTop = contentTop + gapY;
				listBottom = footerY - 1 - gapY;
				clipTop = listTop;
				clipBottom = listBottom;
				rowH = listBottom - listTop;
				rememberPosition = true;
				wrapAround = false;
				break;
			case 4:
				animStage = 0;
				// Screen 8 shows lap times, type 3. The other result screens show event
				// descriptions, type 1.
				if (screnId == 8) {
					buildResultLines(3);
					break;
				}
				buildResultLines(1);
				break;
			case 5:
				animStage = 11;
				buildResultLines(2);
				break;
			case 6:
			case 7:
				// Text screens leave room above and below for the scroll arrows, but clip to the
				// whole content band, so partly scrolled lines still show.
				listTop = contentTop + gapY + scrollArrows[0].height + 2;
				listBottom = contentTop + contentHeight - (gapY + scrollArrows[0].height + 2);
				rowH = BitmapFont.lineHeight[1];
				clipTop = contentTop;
				clipBottom = contentTop + contentHeight - 1;
				break;
			case 9:
				listTop = contentTop + gapY + scrollArrows[0].height + 2;
				listBottom = footerY - 1 - gapY - scrollArrows[0].height - 2;
				clipTop = contentTop;
				clipBottom = footerY - 1;
				// Each times row holds a padded font-2 box. The name column starts on page 0 and
				// flips after 30 frames.
				rowH = BitmapFont.lineHeight[2] + gapY * 4 + 2;
				timesPage = 0;
				timesPageTimer = 30;
				break;
			case 10:
				// Letter cells run across the screen between the side arrows. Each cell is a
				// font-1 cell plus margins, and the pitch adds one more margin.
				listTop = marginX + menuArrows2[0].width;
				listBottom = GameScreen.screenWidth - listTop + 1;
				rowH = BitmapFont.cellWidth[1] + (marginX << 1) + 2;
				rowH += marginX;
				smoothScroll = false;
				break;
			case 11:
				// 25 is past every stage updateResultAnim handles, so this screen stays still.
				animStage = 25;
				break;
			default:
				break;
		}
		// Default next and prev masks. Category 2 swaps them, matching paintChallenge, which
		// stacks rows upward from the bottom. The horizontal categories 1 and 10 use masks 8 and
		// 4.
		nextKeyMask = 2;
		prevKeyMask = 1;
		if (screenCategory == 2) {
			nextKeyMask = 1;
			prevKeyMask = 2;
		} else if (screenCategory == 1 || screenCategory == 10) {
			nextKeyMask = 8;
			prevKeyMask = 4;
		}
	}

	public static String stripAccents(String string) {
		StringBuffer sb = new StringBuffer(string);
		for (int length = sb.length(), i = 0; i < length; ++i) {
			char ch = sb.charAt(i);
			int index = Config.indexOfChar(accentChars, ch);
			if (index != -1) {
				sb.setCharAt(i, (char) index);
				continue;
			}
			ch = Character.toUpperCase(ch);
			if (ch == '\u00bf') {
				continue;
			}
			sb.setCharAt(i, ch);
		}
		return sb.toString();
	}

	/**
	 * Builds the data each category needs beyond the raw rows. Categories 6 and 7 also replace
	 * rowCount with their wrapped line count.
	 */
	private static void buildItems() {
		switch (screenCategory) {
			case 0: {
				listLineHeight = BitmapFont.lineHeight[0];
				barWidth = Math.max(scaleWidth(1), 2);
				// On a 240-pixel screen: barWidth is max(2, 2) = 2, the step is 3, and 60% is 144,
				// so 48 bars with fadeBars 24.
				barHeights = new int[scaleWidth(60) / (barWidth + (barWidth >> 1))];
				fadeBars = barHeights.length >> 1;
				int fromR = 45;
				int fromG = 37;
				int fromB = 24;
				// Spreads a fixed colour change over the fading bars. With 24 fading bars each
				// step is 1, because 45 / 24, 37 / 24 and 24 / 24 all truncate to 1.
				fadeStepR = fromR / fadeBars;
				fadeStepG = fromG / fadeBars;
				fadeStepB = fromB / fadeBars;
				break;
			}
			case 6: {
				// Wrap width leaves out the scrollbar and eight horizontal margins.
				int itemsWidth = GameScreen.screenWidth - scrollArrows[1].width - (marginX << 3);
				String string = Config.texts[rows[0][0]];
				// The text comes from the first row unless the screen id picks a formatted or
				// composed message. Names are passed through stripAccents first.
				if (screnId == 40 && rows[0][0] == 267) {
					string = Config.format(267, new String[]{stripAccents(Config.trackName), Config.trackNames[vybrany]});
				} else if (screnId == 47 && Config.playerName != null) {
					string = Config.format(285, new String[]{stripAccents(Config.playerName)});
				} else if ((screnId == 55 || screnId == 56) && Config.hostName != null) {
					string = Config.formatOne(279, stripAccents(Config.hostName));
				} else if (screnId == 38) {
					String version = Config.getAttribute("MIDlet-Version");
					if (version == null) {
						version = "?";
					}
					string = stripAccents(Config.formatOne(234, version));
				} else if (screnId == 54) {
					// Screen 54 joins the tip texts from id 235 onward with blank lines: six tips,
					// or four without full features.
					int tipCount = 6;
					if (!Config.fullFeatures) {
						tipCount -= 2;
					}
					StringBuffer sb = new StringBuffer();
					for (int i = 0; i < tipCount; ++i) {
						sb.append(Config.getText(235 + i));
						if (i < tipCount - 1) {
							sb.append("\n\n");
						}
					}
					string = sb.toString();
				}
				// Every wrapped line becomes a scroll row, so rowCount now counts lines.
				listLines = Config.wrapText(string, itemsWidth, 1);
				rowCount = listLines.length;
				break;
			}
			case 7: {
				int fontIndex = 1;
				Vector keyLinesList = new Vector<>();
				Vector valueLinesList = new Vector<>();
				rowCount = 0;
				leftColWidth = 0;
				rightColWidth = 0;
				// First pass: find the widest key and widest value in font 1, skipping pairs where
				// either is null. The value comes from career stats on screens 24 and 32, from
				// alternateTexts on 26, and otherwise from the text id in column 1.
				for (int i = 0; i < rows.length; ++i) {
					String key = Config.texts[rows[i][0]];
					String value;
					if (screnId != 24 && screnId != 32) {
						if (screnId == 26) {
							value = Config.alternateTexts[i];
						} else {
							value = Config.texts[rows[i][1]];
						}
					} else {
						value = CareerData.statValues[i];
					}
					if (key != null && value != null) {
						leftColWidth = Math.max(leftColWidth, BitmapFont.stringWidth2(fontIndex, key));
						rightColWidth = Math.max(rightColWidth, BitmapFont.stringWidth2(fontIndex, value));
					}
				}
				int columnsWidth = GameScreen.screenWidth - scrollArrows[1].width - marginX * 6;
				// Splits the usable width in proportion to the two maxima. With 200 pixels, a
				// widest key of 60 and a widest value of 40, the columns are 120 and 80.
				leftColWidth = columnsWidth * leftColWidth / (leftColWidth + rightColWidth);
				rightColWidth = columnsWidth - leftColWidth;
				// Second pass: wrap both columns. Each entry takes as many lines as its longer
				// column, plus one blank separator line.
				for (int i = 0; i < rows.length; ++i) {
					String key = Config.texts[rows[i][0]];
					String value;
					if (screnId != 24 && screnId != 32) {
						if (screnId == 26) {
							value = Config.alternateTexts[i];
						} else {
							value = Config.texts[rows[i][1]];
						}
					} else {
						value = CareerData.statValues[i];
					}
					String[] keyLines = Config.wrapText(key, leftColWidth, fontIndex);
					String[] valueLines = Config.wrapText(value, rightColWidth, fontIndex);
					keyLinesList.addElement(keyLines);
					valueLinesList.addElement(valueLines);
					rowCount += Math.max(keyLines.length, valueLines.length);
				}
				rowCount += rows.length;
				twoColumnRows = new String[rowCount][2];
				int line = 0;
				for (int i = 0; i < keyLinesList.size(); ++i) {
					String[] keyLines = (String[]) keyLinesList.elementAt(i);
					for (int j = 0; j < keyLines.length; ++j) {
						twoColumnRows[line + j][0] = keyLines[j];
					}
					String[] valueLines = (String[]) valueLinesList.elementAt(i);
					for (int j = 0; j < valueLines.length; ++j) {
						twoColumnRows[line + j][1] = valueLines[j];
					}
					// Advances past the entry and its blank separator row, which keeps null cells.
					line += Math.max(keyLines.length, valueLines.length) + 1;
				}
				// Leaves the last blank separator out of the scroll range. The array still holds
				// it.
				rowCount--;
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Clears to colour 0, runs the painter for the category, then always draws the footer, even on
	 * categories that set no subtitle.
	 */
	public static void paintScreen(Graphics g) {
		Config.prepareCanvas(g);
		g.setColor(0);
		GameScreen.fillRectangle(g, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
		switch (screenCategory) {
			case 0:
				paintList(g);
				break;
			case 1:
				paintSelection(g);
				break;
			case 2:
				paintChallenge(g);
				break;
			case 3:
				paintCarMenu(g);
				break;
			case 4:
				paintStatsText(g);
				break;
			case 5:
				paintEarnings(g);
				break;
			case 6:
				paintPlainList(g);
				break;
			case 7:
				paintTableRows(g);
				break;
			case 8:
				paintCoinGrid(g);
				break;
			case 9:
				paintTimes(g);
				break;
			case 10:
				paintNameEntry(g);
				break;
			case 11:
				paintCongratulations(g);
				break;
			case 12:
				paintCarBought(g);
				break;
			default:
				break;
		}
		paintSubtitle(g, 0, footerY, GameScreen.screenWidth, subtitle);
	}

	/**
	 * Main list: an optional background (except on screen 5), the header from values[0], the rows
	 * clipped to the list band, scroll arrows when rows lie above or below the window, and on
	 * screen 10 the track info box under the list.
	 */
	private static void paintList(Graphics graphics) {
		if (screnId != 5 && mainMenuBackground != null) {
			mainMenuBackground.drawAnchored(graphics, GameScreen.screenWidth, headerTop + headerHeight, 24);
		}
		paintHeader(graphics, values[0], -1, false);
		int highlightWidth = scaleWidth(60);
		int stripStep = 1;
		int stripX = scaleWidth(60);
		int textX = scaleWidth(5);
		int y = listRowY;
		Config.clipRect(graphics, 0, listTop, GameScreen.screenWidth, listBottom - listTop);
		for (int i = firstVisible; i <= lastVisible; ++i) {
			String string = Config.texts[rows[i][0]];
			// The selected row gets a filled block 60% wide. Animated bars run across it but skip
			// the text span, widened by one bar each side. A fade strip is stamped on every line
			// at the block's edge.
			if (vybrany == i) {
				graphics.setColor(16225053);
				GameScreen.fillRectangle(graphics, 0, y, highlightWidth, rowH);
				int stringWidth = BitmapFont.stringWidth2(0, string);
				paintBars(graphics, 0, y, textX - barWidth, textX + barWidth + stringWidth, scaleWidth(60));
				Config.clipRect(graphics, textX, y, GameScreen.screenWidth, rowH);
				for (int j = y; j < y + rowH; j += stripStep) {
					paintStrip(highlightStrip, graphics, stripX, j, 20);
				}
				Config.restoreClip(graphics);
				// Screen 5 draws its detail box from inside the loop, with the clip widened to the
				// whole screen so the box can sit outside the list band.
				if (screnId == 5) {
					Config.clipRect(graphics, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
					paintDetail(graphics);
					Config.restoreClip(graphics);
				}
			}
			BitmapFont.drawString(0, graphics, string, textX, y, 20);
			y += rowH;
		}
		Config.restoreClip(graphics);
		// Arrows appear only when rows are hidden above firstRow or below lastRow.
		if (firstRow > 0) {
			menuArrows[0].draw(graphics, textX, listTop - gapY - menuArrows[0].height);
		}
		if (lastRow < rows.length - 1) {
			menuArrows[1].draw(graphics, textX, listBottom + gapY);
		}
		if (screnId == 10) {
			paintBottomBox(graphics, listBottom + marginY + 0);
		}
	}

	/**
	 * Detail box for the selected row on screen 5. Its width fits the widest line or the coin,
	 * with a floor of 45% of the screen. It slides in from the right until slideWidth reaches that
	 * width.
	 */
	private static void paintDetail(Graphics graphics) {
		int boxHeight = (GameScreen.titleBarHeight > 0 ? GameScreen.titleBarHeight : BitmapFont.cellHeight[1]) + BitmapFont.cellHeight[1] * 2 + BitmapFont.lineHeight[1] * 4 + coinSprites[0][0].height + marginY * 3;
		int titleId = values[1];
		// savedPositions[1] and [2] are the rows last confirmed on screens 1 and 2. They pick the
		// event whose target rows[vybrany][1] describes.
		String targetText = CareerData.getEventDescription(savedPositions[1], savedPositions[2], rows[vybrany][1]);
		String rewardText = rows[vybrany][2] + Config.texts[190];
		String[] strings = {Config.texts[titleId], Config.texts[209], targetText, Config.texts[210], rewardText};
		int maxWidth = 0;
		for (int i = 0; i < strings.length; ++i) {
			maxWidth = Math.max(maxWidth, BitmapFont.stringWidth2(1, strings[i]));
		}
		int contentWidth = Math.max(maxWidth, coinSprites[0][0].width) + (marginX << 1);
		int boxWidth = Math.max(scaleWidth(45), contentWidth);
		if (slideWidth >= boxWidth) {
			slideWidth = boxWidth;
			slideActive = 0;
		}
		// While sliding, only slideWidth pixels of the box are on screen, measured from the right
		// edge less one gap.
		int x = GameScreen.screenWidth - gapX - slideWidth;
		int y = contentTop + (contentHeight - boxHeight >> 1) + GameScreen.detailOffsetY;
		paintPanel(graphics, x, y, boxWidth, boxHeight);
		int textY = y + (marginY + BitmapFont.cellHeight[1]);
		int centerX = x + (boxWidth - 1 >> 1);
		BitmapFont.drawString(1, graphics, Config.texts[titleId], centerX, textY, 17);
		textY += BitmapFont.cellHeight[1] + BitmapFont.cellHeight[1];
		BitmapFont.drawString(1, graphics, Config.texts[209], centerX, textY, 17);
		textY += BitmapFont.lineHeight[1];
		BitmapFont.drawString(1, graphics, targetText, centerX, textY, 17);
		textY += BitmapFont.lineHeight[1] + marginY;
		// Coin kinds are picked in reverse order of rows, so the last row uses kind 0. That needs
		// no more than five rows, since coinSprites has five kinds.
		paintAnimFrame(graphics, coinSprites[rows.length - 1 - vybrany], 0, centerX, textY, 17);
		textY += coinSprites[0][0].height + marginY;
		BitmapFont.drawString(1, graphics, Config.texts[210], centerX, textY, 17);
		BitmapFont.drawString(1, graphics, rewardText, centerX, textY + BitmapFont.lineHeight[1], 17);
	}

	/**
	 * Info box under the list on screen 10. It slides in from the right like the detail box, and
	 * once fully out it is centred.
	 */
	private static void paintBottomBox(Graphics graphics, int drawY) {
		int boxWidth = infoWidth + (marginX << 1) + 2;
		// Rounds the width up to even, so centring by halving the spare width lands evenly.
		if (boxWidth % 2 == 1) {
			++boxWidth;
		}
		int boxHeight = infoHeight + (marginY << 1) + 1;
		if (slideWidth >= boxWidth) {
			slideWidth = boxWidth;
			slideActive = 0;
		}
		int x = slideWidth < boxWidth ? GameScreen.screenWidth - marginX - slideWidth : GameScreen.screenWidth - boxWidth >> 1;
		paintPanel(graphics, x, drawY, boxWidth, boxHeight);
		// The text starts below the title bar drawn by paintPanel.
		paintScrollRows(graphics, x + (1 + marginX), drawY + (marginY + (GameScreen.titleBarHeight > 0 ? GameScreen.titleBarHeight : BitmapFont.cellHeight[1])));
	}

	/**
	 * Draws a box with a filled title bar. Four squares sit in two staggered rows at the right of
	 * the bar, with side lines and a bottom line around the body.
	 */
	private static void paintPanel(Graphics graphics, int x, int y, int w, int h) {
		graphics.setColor(0);
		GameScreen.fillRectangle(graphics, x, y, w, h);

		int headerH = GameScreen.titleBarHeight > 0 ? GameScreen.titleBarHeight : BitmapFont.cellHeight[1];
		graphics.setColor(16225053);
		GameScreen.fillRectangle(graphics, x, y, w, headerH);

		// Title bar decoration: staggered squares at the right end
		graphics.setColor(0);
		// Each square is half of the bar height left after a gap top and bottom, so two rows of
		// squares fill that space.
		int btnSize = headerH - (gapY << 1) >> 1;
		int btnY = y + gapY;
		GameScreen.fillRectangle(graphics, x + w - gapX - (btnSize << 2), btnY, btnSize, btnSize);
		GameScreen.fillRectangle(graphics, x + w - gapX - btnSize * 3, btnY + btnSize, btnSize, btnSize);
		GameScreen.fillRectangle(graphics, x + w - gapX - (btnSize << 1), btnY, btnSize, btnSize);
		GameScreen.fillRectangle(graphics, x + w - gapX - btnSize, btnY + btnSize, btnSize, btnSize);

		int bodyY = y + headerH;
		graphics.setColor(11316396);
		graphics.fillRect(x, bodyY, 1, h);
		graphics.fillRect(x + w - 1, bodyY, 1, h);
		graphics.setColor(16777215);
		graphics.fillRect(x, bodyY + h - 1, w, 1);
	}

	/**
	 * Every second frame, each bar gets a half-height of rowH / 8 plus Config.randomInt(rowH >>
	 * 2). For rowH 16 that is 2 plus randomInt(4).
	 */
	private static void updateBars() {
		if (barCursor == 0 && tick % 10 == 0) {
			barCursor = barHeights.length - 1;
		}
		if (tick % 2 == 0) {
			for (int i = 0; i < barHeights.length; ++i) {
				barHeights[i] = (rowH >> 3) + Config.randomInt(rowH >> 2);
			}
		}
	}

	/**
	 * Draws the bars centred on the row's middle, each twice its stored half-height tall, stepping
	 * 1.5 bar widths. The start colour equals the red, green and blue values below packed
	 * together. From the first fading bar on, each bar adds one fade step per component.
	 */
	private static void paintStripes(Graphics graphics, int startX, int y, int skipFrom, int skipTo, int width) {
		graphics.setColor(13266437);
		int x = startX;
		int centerY = y + (rowH >> 1);
		int step = barWidth + (barWidth >> 1);
		int red = 202;
		int green = 110;
		int blue = 5;
		for (int i = 0; i < barHeights.length; ++i) {
			if (i > barHeights.length - 1 - fadeBars) {
				red += fadeStepR;
				green += fadeStepG;
				blue += fadeStepB;
				fadeColor = red << 16 | green << 8 | blue;
				graphics.setColor(fadeColor);
			}
			// Bars whose x falls inside skipFrom..skipTo are left out, so they never cross the row
			// text.
			if (x < skipFrom || x > skipTo) {
				GameScreen.fillRectangle(graphics, x, centerY - barHeights[i], barWidth, barHeights[i] << 1);
			}
			x += step;
		}
	}

	private static void paintBars(Graphics graphics, int startX, int y, int skipFrom, int skipTo, int width) {
		paintStripes(graphics, startX, y, skipFrom, skipTo, width);
	}

	/**
	 * Tiles the not-allowed sprite over the rectangle, clipped so partial tiles at the right and
	 * bottom stay inside it.
	 */
	private static void paintNotAllowed(Graphics g, int x, int y, int width, int height) {
		Config.addClip(g, x, y, width, height);
		for (int tileX = x; tileX < x + width; tileX += notAllowed.width) {
			for (int tileY = y; tileY < y + height; tileY += notAllowed.height) {
				notAllowed.draw(g, tileX, tileY);
			}
		}
		Config.restoreClip(g);
	}

	/**
	 * Horizontal carousel of championships, one button per page starting at listRowY and stepping
	 * rowH. Each shows its best coin, or labels and an event count, plus moving arrows under the
	 * selected one, a locked overlay and a location icon or name.
	 */
	private static void paintSelection(Graphics graphics) {
		paintHeader(graphics, 112, -1, false);
		int step = rowH;
		int x = listRowY;
		int boxY = scaleHeight(16) + 0;
		int boxWidth = step - scaleWidth(10);
		int boxHeight = scaleHeight(67) + 0;
		short corner = gradientCorners[0].width;
		int innerWidth = boxWidth - (corner << 1) + 2;
		int innerY = boxY + corner;
		int labelWidth = scaleWidth(35);
		// Large screens add padding around the two labels and the count, and draw slanted frames
		// and a rhombus behind them.
		int labelHeight = BitmapFont.lineHeight[1] + (LayoutSettings.isLargeScreen ? gapY << 1 : 0);
		int topLabelY = innerY + (LayoutSettings.isLargeScreen ? marginY : 0);
		int countY = topLabelY + labelHeight + (LayoutSettings.isLargeScreen ? marginY : 0);
		int bottomLabelY = countY + BitmapFont.lineHeight[2] + (LayoutSettings.isLargeScreen ? marginY : 0);
		int innerHeight = bottomLabelY + labelHeight - innerY + (LayoutSettings.isLargeScreen ? marginY : 0);
		for (int i = firstVisible; i <= lastVisible; ++i) {
			int count = rows[i][1];
			int topText;
			int bottomText;
			// Text pair 113/114 is used when the count is 1, and 115/116 otherwise.
			if (count == 1) {
				topText = 113;
				bottomText = 114;
			} else {
				topText = 115;
				bottomText = 116;
			}
			int style = i == vybrany ? 0 : 1;
			if (!unlocked[i]) {}
			paintButton(graphics, x, boxY, boxWidth, boxHeight, style);
			int innerX = x + corner - 1;
			int[] results = CareerData.eventStates[i];
			// Best result is the smallest state below 5. A value from 0 to 4 shows that coin kind
			// instead of the labels.
			int best = 5;
			for (int j = 0; j < results.length; ++j) {
				if (results[j] < best) {
					best = results[j];
				}
			}
			if (best < 5 && best >= 0) {
				graphics.setColor(0);
				paintFrame(graphics, innerX, innerY, innerWidth, innerHeight);
				coinSprites[best][0].drawAnchored(graphics, innerX + (innerWidth - coinSprites[best][0].width >> 1), innerY + (innerHeight - coinSprites[best][0].height >> 1), 20);
			} else if (unlocked[i]) {
				graphics.setColor(0);
				paintFrame(graphics, innerX, innerY, innerWidth, innerHeight);
				if (LayoutSettings.isLargeScreen) {
					int clipY = topLabelY + labelHeight;
					Config.clipRect(graphics, 0, clipY, GameScreen.screenWidth, bottomLabelY - clipY);
					rhombus.drawAnchored(graphics, innerX + (innerWidth - rhombus.width >> 1), innerY + (innerHeight - rhombus.height >> 1), 20);
					Config.restoreClip(graphics);
				}
				int labelX = innerX + (innerWidth - labelWidth >> 1);
				paintStatRow(graphics, topText, labelX, topLabelY, labelWidth, labelHeight, LayoutSettings.isLargeScreen ? gapY : 0);
				BitmapFont.drawString(2, graphics, new StringBuffer().append("").append(count).toString(), innerX + (innerWidth >> 1), countY, 17);
				paintStatRow(graphics, bottomText, labelX, bottomLabelY, labelWidth, labelHeight, LayoutSettings.isLargeScreen ? gapY : 0);
			}
			if (!unlocked[i]) {}
			if (i == vybrany) {
				int arrowY = innerY + innerHeight + marginY + 1 + championshipArrows[0].height;
				boolean nextUnlocked = false;
				int next = 0;
				Config.clipRect(graphics, innerX, innerY + innerHeight + marginY + 1, innerWidth, championshipArrows[0].height);
				// The arrow pattern repeats every arrow width plus one, so the phase wraps at that
				// period with no visible jump.
				if (arrowPhase > championshipArrows[0].width + 1) {
					arrowPhase = 0;
				}
				if (i + 1 < unlocked.length) {
					nextUnlocked = unlocked[i + 1];
				}
				// The first item runs arrows one way across the whole width. A middle item whose
				// neighbour is unlocked runs them out both ways from the centre, each half clipped
				// on its own. Any other item runs them the opposite way.
				if (i == 0) {
					do {
						championshipArrows[0].drawAnchored(graphics, innerX + corner - championshipArrows[0].width + next + arrowPhase, arrowY, 33);
						next += championshipArrows[0].width + 1;
					} while (next < innerWidth + championshipArrows[0].width + 1);
				} else if (i != unlocked.length - 1 && nextUnlocked && unlocked[i]) {
					Config.clipRect(graphics, innerX, innerY + innerHeight + marginY + 1, innerWidth >> 1, championshipArrows[0].height);
					int left = -championshipArrows[0].width;
					do {
						championshipArrows[1].drawAnchored(graphics, innerX + (innerWidth >> 1) - left - arrowPhase, arrowY, 40);
						left += championshipArrows[0].width + 1;
					} while (left < (innerWidth >> 1) + championshipArrows[0].width + 1);
					Config.resetClip();
					Config.clipRect(graphics, innerX + (innerWidth >> 1), innerY + innerHeight + marginY + 1, innerWidth >> 1, championshipArrows[0].height);
					int right = -championshipArrows[0].width;
					do {
						championshipArrows[0].drawAnchored(graphics, innerX + (innerWidth >> 1) + right + arrowPhase, arrowY, 36);
						right += championshipArrows[0].width + 1;
					} while (right < (innerWidth >> 1) + championshipArrows[0].width + 1);
					Config.resetClip();
				} else {
					do {
						championshipArrows[1].drawAnchored(graphics, innerX + corner + innerWidth - next - arrowPhase, arrowY, 33);
						next += championshipArrows[0].width + 1;
					} while (next < innerWidth + championshipArrows[0].width + 1);
				}
				// The phase advances one pixel every second frame.
				arrowDelay--;
				if (arrowDelay <= 0) {
					arrowPhase++;
					arrowDelay = 2;
				}
				Config.restoreClip(graphics);
			}
			if (!unlocked[i]) {
				paintNotAllowed(graphics, x, boxY, boxWidth, boxHeight);
				graphics.setColor(0);
				paintFrame(graphics, innerX, innerY, innerWidth, innerHeight);
				BitmapFont.drawString(1, graphics, Config.texts[283], x + (boxWidth >> 1), innerY + (innerHeight - BitmapFont.lineHeight[1]) / 2, 17);
			}
			// Without location icons, the theme name is wrapped and drawn upward from the bottom
			// margin, last line first.
			if (locationIcons != null) {
				locationIcons[rows[i][2]].drawAnchored(graphics, x + (boxWidth >> 1), boxY + boxHeight - marginY, 33);
			} else {
				String[] themeLines = Config.wrapText(Config.texts[CareerData.themeNameIds[rows[i][2]]], boxWidth - 4, 1);
				int lineY = boxY + boxHeight - marginY - BitmapFont.lineHeight[1];
				for (int k = themeLines.length - 1; k >= 0; --k) {
					BitmapFont.drawString(1, graphics, themeLines[k], x + (boxWidth >> 1), lineY, 33);
					lineY -= BitmapFont.lineHeight[1];
				}
			}
			x += step;
		}
		// Fade strips on both screen edges across the content band soften the neighbouring items.
		for (int y = contentTop; y < contentTop + contentHeight - 1; ++y) {
			paintStrip(edgeStripLeft, graphics, 0, y, 20);
			paintStrip(edgeStripRight, graphics, GameScreen.screenWidth, y, 24);
		}
	}

	/**
	 * Filled rectangle with one extra row above and below, each inset one pixel, which gives cut
	 * corners.
	 */
	private static void paintFrame(Graphics graphics, int x, int y, int width, int height) {
		GameScreen.fillRectangle(graphics, x, y, width, height);
		GameScreen.fillRectangle(graphics, x + 1, y - 1, width - 2, 1);
		GameScreen.fillRectangle(graphics, x + 1, y + height, width - 2, 1);
	}

	/**
	 * On large screens, outlines a stretched hexagon whose slanted ends are height / 3 + 1 wide; a
	 * height of 15 gives 6. The text is centred in it, lowered by textOffsetY.
	 */
	private static void paintStatRow(Graphics graphics, int textId, int x, int y, int width, int height, int textOffsetY) {
		if (LayoutSettings.isLargeScreen) {
			int slant = height / 3 + 1;
			int upperY = y + slant;
			int bottomY = y + height - 1;
			int lowerY = bottomY - slant;
			graphics.setColor(16777215);
			graphics.drawLine(x - slant, upperY, x, y);
			graphics.drawLine(x - slant, upperY, x - slant, lowerY);
			graphics.drawLine(x - slant, lowerY, x, bottomY);
			graphics.drawLine(x, y, x + width, y);
			graphics.drawLine(x, bottomY, x + width, bottomY);
			int rightX = x + width;
			graphics.drawLine(rightX, y, rightX + slant, upperY);
			graphics.drawLine(rightX + slant, upperY, rightX + slant, lowerY);
			graphics.drawLine(rightX + slant, lowerY, rightX, bottomY);
		}
		String s = Config.texts[textId];
		BitmapFont.drawString(1, graphics, s, x + (width - BitmapFont.stringWidth2(1, s) >> 1), y + textOffsetY, 20);
	}

	/**
	 * Challenge list with one button per row. Rows stack upward from the bottom, because rowY
	 * starts at the screen height less listRowY and falls by rowH. The scrollbar thumb is inverted
	 * to match.
	 */
	private static void paintChallenge(Graphics graphics) {
		paintHeader(graphics, 117, -1, false);
		paintScrollbar(graphics, marginX, contentTop + gapY);
		int boxX = scaleWidth(12);
		int rowY = GameScreen.screenHeight - listRowY;
		short corner = gradientCorners[0].width;
		int iconSpace = challengeIcons[0].width + (marginX << 1);
		int boxWidth = scaleWidth(76) + 0;
		int boxHeight = rowH - scaleHeight(8);
		int innerWidth = scaleWidth(76) - iconSpace - corner + 1 + 0;
		int innerHeight = boxHeight - (corner << 1) + 2;
		int boxOffsetY = scaleHeight(4);
		int iconOffsetY = boxHeight - challengeIcons[0].height >> 1;
		Config.clipRect(graphics, 0, headerHeight, GameScreen.screenWidth, contentHeight);
		for (int i = firstVisible; i <= lastVisible; ++i) {
			int style = i == vybrany ? 0 : 1;
			int x = boxX;
			int y = rowY - rowH + boxOffsetY;
			if (!unlocked[i]) {}
			paintButton(graphics, x, y, boxWidth, boxHeight, style);
			if (!unlocked[i]) {}
			graphics.setColor(0);
			int innerX = x + corner - 1;
			int innerY = y + corner - 1;
			GameScreen.fillRectangle(graphics, innerX + 1, innerY, innerWidth - 2, innerHeight);
			GameScreen.fillRectangle(graphics, innerX, innerY + 1, innerWidth, innerHeight - 2);
			int centerX = innerX + (innerWidth >> 1);
			int centerY = innerY + (innerHeight >> 1);
			int medal = rows[i][2];
			// A medal of -1 means no result yet and shows text 118. Otherwise the coin animates
			// and the score for the championship saved at savedPositions[1] is drawn at the right.
			if (medal > -1) {
				int coinX = centerX - (coinSprites[0][0].height >> 1);
				int coinY = innerY + gapY + BitmapFont.lineHeight[1] + gapY;
				paintAnimFrame(graphics, coinSprites[medal], i, coinX, coinY, 20);
				String value = new StringBuffer().append("").append(CareerData.eventScores[savedPositions[1]][i]).toString();
				int valueX = innerX + innerWidth - marginX - BitmapFont.stringWidth2(1, value);
				int valueY = innerY + innerHeight - BitmapFont.lineHeight[1];
				BitmapFont.drawString(3, graphics, "$", valueX - gapX - BitmapFont.stringWidth2(3, "$"), innerY + innerHeight - BitmapFont.lineHeight[3] - gapY, 20);
				BitmapFont.drawString(1, graphics, value, valueX, valueY, 20);
			} else {
				BitmapFont.drawString(1, graphics, Config.texts[118], centerX, innerY + innerHeight - marginY, 33);
			}
			BitmapFont.drawString(1, graphics, Config.texts[rows[i][1]], centerX, innerY + gapY, 17);
			challengeIcons[rows[i][4]].draw(graphics, innerX + innerWidth + marginX, y + iconOffsetY);
			if (!unlocked[i]) {
				paintNotAllowed(graphics, x, y, boxWidth, boxHeight);
			}
			rowY -= rowH;
		}
		Config.restoreClip(graphics);
		// Fade strips along the top and bottom of the content band, from the buttons to the right
		// edge.
		for (int x = boxX; x < GameScreen.screenWidth; ++x) {
			paintStrip(edgeStripTop, graphics, x, contentTop, 20);
			paintStrip(edgeStripBottom, graphics, x, contentTop + contentHeight, 36);
		}
	}

	/**
	 * Car pages: the money label (not on screen 14), the scrollbar, and for each car its picture,
	 * price, four stat bars and the paged info box. During a scroll several cars are drawn one
	 * below another.
	 */
	private static void paintCarMenu(Graphics graphics) {
		paintHeader(graphics, 119, -1, false);
		String string = new StringBuffer().append(String.valueOf(CareerData.stats[0])).append(" ").append(Config.texts[190]).toString();
		int width = BitmapFont.stringWidth2(1, string);
		int moneyY = contentTop - marginY - BitmapFont.cellHeight[1] - gapY + (GameScreen.tightFont ? 0 : 3);
		if (screnId != 14) {
			graphics.setColor(16777215);
			// A white backing half as wide again as the text, with a black box inside it, behind
			// the money text.
			graphics.fillRect(GameScreen.screenWidth - marginX - 2 - width - (width >> 1) - 1, moneyY - 1, width + (width >> 1) + 3, BitmapFont.lineHeight[1]);
			graphics.setColor(0);
			int pad = width / 3;
			graphics.fillRect(GameScreen.screenWidth - marginX - 2 - width - pad, moneyY, width + pad + 1, BitmapFont.lineHeight[1] - 2);
			BitmapFont.drawString(1, graphics, string, GameScreen.screenWidth - marginX - 2 - width, moneyY - 1, 20);
		}
		int scrollX = marginX;
		int scrollY = listTop;
		paintScrollbar(graphics, scrollX, scrollY);
		int x = scrollX + (scrollArrows[1].width + marginX);
		int areaTop = scrollY + (scrollArrows[0].height + 2);
		int areaHeight = rowH - (scrollArrows[0].height + 2 << 1);
		Config.clipRect(graphics, 0, contentTop, GameScreen.screenWidth, contentHeight);
		int y = listRowY + scrollArrows[0].height + 2;
		for (int i = firstVisible; i <= lastVisible; ++i) {
			carBackground.draw(graphics, x, y);
			Sprite sprite = carIcons[rows[i][11]];
			sprite.draw(graphics, x + (carBackground.width >> 1) - (sprite.width >> 1), y + (carBackground.height >> 1) - (sprite.height >> 1));
			if (carLogos != null) {
				carLogos[rows[i][11]].draw(graphics, x + 1, y + 1);
			}
			// Screen 14 and rows with a negative column 12 show no price. On screen 3, locked cars
			// get a price box in another colour.
			if (screnId != 14 && rows[i][12] > -1) {
				String price = new StringBuffer().append(" ").append(CareerData.carCost[i]).append(" ").append(Config.texts[190]).toString();
				int priceWidth = BitmapFont.stringWidth2(1, price) + 2;
				int priceHeight = BitmapFont.cellHeight[1];
				graphics.setColor(16777215);
				graphics.fillRect(x + carBackground.width - priceWidth - 2, y + carBackground.height - priceHeight - 2, priceWidth + 2, priceHeight + 2);
				if (screnId == 3 && !unlocked[i]) {
					graphics.setColor(16711680);
				} else {
					graphics.setColor(0);
				}
				// While priceBlink runs it drops by one for each car drawn, and odd values hide
				// the box, so 8 gives four hidden frames.
				if (priceBlink <= 0 || (priceBlink & 1) == 0) {
					graphics.fillRect(x + carBackground.width - priceWidth - 1, y + carBackground.height - priceHeight - 1, priceWidth, priceHeight);
					BitmapFont.drawString(1, graphics, price, x + carBackground.width - 2, y + carBackground.height - (GameScreen.tightFont ? 2 : 0), 40);
				}
				if (priceBlink > 0) {
					priceBlink--;
				}
				lockSprite.draw(graphics, GameScreen.screenWidth - (marginX << 1) - lockSprite.width, y);
			}
			if (screnId == 3) {}
			int statY = y + (carBackground.height + marginY);
			paintStat(graphics, x + gapX, statY, 120, rows[i][1]);
			int offset = 0;
			// Right-hand stats are placed so their ten cells end one gap before the right margin,
			// and sit GameScreen.statGap lower than the left ones.
			int rightX = GameScreen.screenWidth - marginX - statOn.width * 10 - gapX;
			int statY2 = statY + (offset + GameScreen.statGap);
			paintStat(graphics, rightX, statY2, 121, rows[i][3]);
			int statY3 = statY2 + (BitmapFont.cellHeight[1] + statOn.height + (gapY << 1) + GameScreen.statGap);
			paintStat(graphics, x + gapX, statY3, 125, rows[i][2]);
			int offset2 = 0;
			int rightX2 = GameScreen.screenWidth - marginX - statOn.width * 10 - gapX;
			int statY4 = statY3 + (offset2 + GameScreen.statGap);
			paintStat(graphics, rightX2, statY4, 122, rows[i][4]);
			int infoY = statY4 + (BitmapFont.cellHeight[1] + statOn.height + gapY + marginY) + infoPadding;
			short corner = cornerSprites[0].width;
			paintCornerFrame(graphics, x, infoY, infoWidth + (corner << 1), infoHeight + corner);
			paintScrollRows(graphics, x + corner, infoY + (corner >> 1));
			// The next car starts below this car's info box plus room for the scroll arrows, so
			// cars in mid-scroll line up with the full page height.
			y = infoY + (infoHeight + corner) + (scrollArrows[0].height + 2 << 1) + GameScreen.carSpacing;
		}
		Config.restoreClip(graphics);
		for (int j = x; j < GameScreen.screenWidth; ++j) {
			paintStrip(edgeStripTop, graphics, j, contentTop, 20);
			paintStrip(edgeStripBottom, graphics, j, contentTop + contentHeight, 36);
		}
	}

	/**
	 * Label, then ten cells: the first value cells use the on sprite and the rest the off sprite.
	 * Values above 10 just fill all ten.
	 */
	private static void paintStat(Graphics g, int x, int y, int labelTextIdx, int value) {
		BitmapFont.drawString(1, g, Config.texts[labelTextIdx], x, y, 20);
		int barY = y + BitmapFont.cellHeight[1] + gapY + GameScreen.statGap;
		for (int i = 0; i < 10; ++i) {
			if (i < value) {
				statOn.draw(g, x + i * statOn.width, barY);
			} else {
				statOff.draw(g, x + i * statOn.width, barY);
			}
		}
	}

	/**
	 * Rebuilds the info box for the selection, works out lines per page, and runs updateTicker at
	 * once in state 0 so the rows are paginated before the next paint.
	 */
	private static void updateMenuItem() {
		if (screenCategory == 3) {
			buildCarInfo(vybrany);
		} else if (screnId == 10) {
			buildTrackInfo();
		}
		infoLines = infoHeight / BitmapFont.lineHeight[1];
		tickerState = 0;
		updateTicker();
	}

	private static void buildCarInfo(int index) {
		infoRows = new String[CareerData.carCost.length][];
		// Six label and value rows from car columns 5 to 10. Four values get a unit text appended.
		infoRows = new String[][]{{Config.texts[124], new StringBuffer().append(rows[index][5]).append("").toString()},
				{Config.texts[125], new StringBuffer().append(rows[index][6]).append(" ").append(Config.texts[130]).toString()},
				{Config.texts[126], new StringBuffer().append(rows[index][7]).append(" ").append(Config.texts[131]).toString()},
				{Config.texts[127], new StringBuffer().append(rows[index][8]).append(" ").append(Config.texts[132]).toString()},
				{Config.texts[128], new StringBuffer().append(rows[index][9]).append("").toString()},
				{Config.texts[129], new StringBuffer().append(rows[index][10]).append(" ").append(Config.texts[133]).toString()}};
		short corner = cornerSprites[0].width;
		int titleHeight = GameScreen.titleBarHeight > 0 ? GameScreen.titleBarHeight : BitmapFont.cellHeight[1];
		infoWidth = GameScreen.screenWidth - (scrollArrows[1].width + marginX * 3) - (corner << 1);
		// Box height is the page height minus the corner, the car picture, the gaps and margins,
		// two title-plus-stat heights and the arrow room. It is trimmed to whole lines, plus 2
		// pixels.
		infoHeight = rowH - corner - (carBackground.height + gapY * 3 + (marginY << 1) + (titleHeight + statOn.height << 1) + (scrollArrows[0].height + 2 << 1));
		infoHeight -= infoHeight % BitmapFont.lineHeight[1];
		infoHeight += 2;
		int textHeight = infoRows.length * BitmapFont.lineHeight[1];
		// When the six lines need less height, they are centred. With a line height of 12, text
		// takes 72. A box of 98 gives padding 13 and the box shrinks to 72.
		if (textHeight < infoHeight) {
			infoPadding = (infoHeight - textHeight) / 2;
			infoHeight = textHeight;
		}
	}

	private static void buildTrackInfo() {
		// savedPositions[14] is the car last confirmed on screen 14. Negative indices are clamped
		// to 0 before the table lookups.
		int car = savedPositions[14];
		byte location = CareerData.currentLocation;
		int track = CareerData.currentTrack;
		byte trackIndex = Tracks.trackIndex[location][track];
		int carIndex = Math.max(0, car);
		int locationIndex = Math.max(0, location);
		int trackId = Math.max(0, trackIndex);
		int bestTime = CareerData.bestTimes[trackId];
		String bestTimeText;
		if (bestTime == -1) {
			bestTimeText = "-:--.--";
		} else {
			String time = RaceScreen.formatTime(bestTime, true, false);
			bestTimeText = new StringBuffer().append(time).append(" (").append(Config.texts[CareerData.carNameIds[CareerData.bestTimeCars[trackId]]]).append(")").toString();
		}
		// The null fourth row forces a page break when updateTicker re-wraps, so best time and
		// record start a new page.
		infoRows = new String[][]{{Config.texts[146], Config.texts[CareerData.themeNameIds[locationIndex]]}, {Config.texts[147], Config.texts[Tracks.trackNameIds[trackId]]},
				{Config.texts[148], Config.texts[CareerData.carNameIds[carIndex]]}, null, {Config.texts[149], bestTimeText},
				{Config.texts[150], CareerData.recordTrack == trackId ? Config.texts[247] : Config.texts[248]}};
		infoWidth = GameScreen.screenWidth - scaleWidth(10);
		int titleHeight = GameScreen.titleBarHeight > 0 ? GameScreen.titleBarHeight : BitmapFont.cellHeight[1];
		// Height is the space between the list bottom and the footer, minus margins and one title
		// bar, trimmed to whole lines.
		infoHeight = footerY - 1 - (marginY << 1) - listBottom;
		infoHeight -= titleHeight + 1 + (marginY << 1);
		infoHeight -= infoHeight % BitmapFont.lineHeight[1];
	}

	/**
	 * Info box ticker. State 0 re-wraps the rows into pages if label and value do not fit side by
	 * side. State 1 waits about 30 frames. State 2 moves a wipe across the box and then shows the
	 * next page, going back to the first after the last.
	 */
	private static void updateTicker() {
		if (tickerState == 0) {
			int labelWidth = 0;
			int valueWidth = 0;
			for (int i = 0; i < infoRows.length; ++i) {
				if (infoRows[i] != null) {
					labelWidth = Math.max(labelWidth, BitmapFont.stringWidth2(1, infoRows[i][0]));
					valueWidth = Math.max(valueWidth, BitmapFont.stringWidth2(1, infoRows[i][1]));
				}
			}
			int labelSpace = labelWidth + gapX;
			int valueSpace = valueWidth + gapX;
			// When the widest label and widest value together are too wide, each column gives up
			// half the overflow and the rows are re-wrapped into single-line pairs.
			int overflow = labelSpace + valueSpace - infoWidth;
			if (overflow > 0) {
				int half = overflow >> 1;
				int[] widths = {labelSpace - half, valueSpace - half};
				String[][] lines = new String[infoRows.length << 1][2];
				int line = 0;
				for (int i = 0; i < infoRows.length; ++i) {
					if (infoRows[i] == null) {
						// A null row starts a new page
						if (line % infoLines != 0) {
							line += infoLines - line % infoLines;
						}
					} else {
						for (int col = 0; col < 2; ++col) {
							String[] wrapped = Config.wrapText(infoRows[i][col], widths[col], 1);
							if ((line + wrapped.length) % infoLines < line % infoLines && (line + wrapped.length) % infoLines != 0 && wrapped.length <= infoLines) {
								line += infoLines - line % infoLines;
							}
						}
						int end = 0;
						for (int col = 0; col < 2; ++col) {
							String[] wrapped = Config.wrapText(infoRows[i][col], widths[col], 1);
							// Doubles the line buffer when an entry would run past its end.
							if (line + wrapped.length > lines.length) {
								String[][] grown = new String[lines.length << 1][2];
								System.arraycopy(lines, 0, grown, 0, lines.length);
								lines = grown;
							}
							for (int k = 0; k < wrapped.length; ++k) {
								lines[line + k][col] = wrapped[k];
							}
							end = Math.max(end, line + wrapped.length);
						}
						line = end;
					}
				}
				// Keeps only the lines used, so pages are counted over the re-wrapped rows.
				infoRows = new String[line][2];
				System.arraycopy(lines, 0, infoRows, 0, line);
			}
			tickerFirst = 0;
			tickerLast = infoLines - 1;
			tickerTimer = 30;
			tickerState = 1;
		} else if (tickerState == 1) {
			// The test comes before the decrement, so a timer of 30 fires on the 31st call. Then
			// the wipe is armed, but it starts only when there is more than one page.
			if (tickerTimer-- == 0) {
				tickerTimer = 30;
				tickerX = -stripWidths[tickerStripLeft];
				if (infoRows.length > infoLines) {
					tickerState = 2;
				}
			}
		} else {
			// The wipe moves a seventh of the screen width per frame. Once the seam passes the box
			// and its fade strip, the next page becomes current and the timer, already reset,
			// starts the wait again.
			tickerX += GameScreen.screenWidth / 7;
			int end = infoWidth + stripWidths[tickerStripLeft];
			if (tickerX > end) {
				tickerState = 1;
				int frameHeight = infoHeight - (cornerSprites[0].height << 1);
				tickerFirst = tickerLast + 1;
				if (tickerFirst >= infoRows.length) {
					tickerFirst = 0;
				}
				tickerLast = tickerFirst + infoLines - 1;
			}
		}
	}

	/**
	 * During a wipe, the current page is drawn right of the seam and the next page left of it,
	 * with fade strips on both sides of the seam. Otherwise only the current page is drawn.
	 */
	private static void paintScrollRows(Graphics graphics, int x, int y) {
		if (tickerState == 2) {
			Config.addClip(graphics, x + tickerX, y, infoWidth - tickerX + stripWidths[tickerStripLeft], infoHeight);
		}
		paintRows(graphics, x, y, infoWidth, infoRows, tickerFirst, tickerLast);
		if (tickerState == 2) {
			Config.resetClip();
			Config.addClip(graphics, x, y, tickerX, infoHeight);
			int next = tickerLast + 1;
			if (next >= infoRows.length) {
				next = 0;
			}
			int last = Math.min(next + infoLines, infoRows.length - 1);
			paintRows(graphics, x, y, infoWidth, infoRows, next, last);
			Config.resetClip();
			Config.addClip(graphics, x, y, infoWidth + 1, infoHeight + 1);
			for (int lineY = y; lineY < y + infoHeight; ++lineY) {
				paintStrip(tickerStripRight, graphics, x + tickerX, lineY, 24);
				paintStrip(tickerStripLeft, graphics, x + tickerX, lineY, 20);
			}
			Config.restoreClip(graphics);
		}
	}

	/**
	 * Labels are drawn at x and values against x + width. Null rows and null cells leave a blank
	 * line. last is clamped to the array.
	 */
	private static void paintRows(Graphics graphics, int x, int y, int width, String[][] lines, int first, int last) {
		int font = 1;
		int end = Math.min(last, lines.length - 1);
		for (int i = first; i <= end; ++i) {
			if (lines[i] != null) {
				String label = lines[i][0];
				String value = lines[i][1];
				if (label != null) {
					BitmapFont.drawString(font, graphics, label, x, y, 20);
				}
				if (value != null) {
					BitmapFont.drawString(font, graphics, value, x + width, y, 24);
				}
			}
			y += BitmapFont.lineHeight[font];
		}
	}

	/**
	 * Builds the lines of a result screen. Type 1 shows two event descriptions from values[0] and
	 * [1], type 2 four amounts with unit texts, type 3 two times. A time of 0 or less shows a dash
	 * placeholder.
	 */
	private static void buildResultLines(int type) {
		String[] lines = null;
		int[] fonts = null;
		if (type == 1) {
			lines = new String[]{Config.texts[209], CareerData.getEventDescription(CareerData.currentTrack, CareerData.currentEvent, values[0]), Config.texts[180],
					CareerData.getEventDescription(CareerData.currentTrack, CareerData.currentEvent, values[1])};
			fonts = new int[]{0, 3, 0, 3};
		} else if (type == 2) {
			lines = new String[]{Config.texts[188], new StringBuffer().append(formatThousands(values[0])).append(Config.texts[190]).toString(), Config.texts[189],
					new StringBuffer().append(formatThousands(values[1])).append(Config.texts[190]).toString(), Config.texts[186],
					new StringBuffer().append(formatThousands(values[2])).append(Config.texts[191]).toString(), Config.texts[187],
					new StringBuffer().append(formatThousands(values[3])).append(Config.texts[191]).toString()};
			fonts = new int[]{1, 3, 1, 3, 1, 3, 1, 3};
		} else if (type == 3) {
			int time = values[0];
			int bestTime = values[1];
			lines = new String[]{Config.texts[209], time > 0 ? RaceScreen.formatTime(time, true, false) : "-:--.--", Config.texts[180],
					bestTime > 0 ? RaceScreen.formatTime(bestTime, true, false) : "-:--.--"};
			fonts = new int[]{0, 3, 0, 3};
		}
		int maxWidth = 0;
		for (int i = 0; i < lines.length; ++i) {
			int width = BitmapFont.stringWidth2(fonts[i], lines[i]);
			if (width > maxWidth) {
				maxWidth = width;
			}
		}
		// Centres the block on its widest line. With a 240-pixel screen and a 100-pixel line, the
		// left is 70 and the right 170.
		resultLeft = GameScreen.screenWidth - maxWidth >> 1;
		resultRight = GameScreen.screenWidth - (GameScreen.screenWidth - maxWidth >> 1);
		resultLines = lines;
	}

	/**
	 * Steps the reveal stage machine each frame. Slide stages grow animStep until it passes half
	 * the screen width, hold stages count 8 or 10 frames, and some stages last one frame. Stage 10
	 * ends category 4 and stage 25 ends category 5, since neither has a case.
	 */
	private static void updateResultAnim() {
		switch (animStage) {
			case 0:
			// Start stages reset the step and fall through, so the first slide frame runs at once.
			case 11:
				animStep = 0;
				animStage++;
				// falls through
			case 1:
			case 5:
				// Steps go 4, 8, 16, 32, 64, 128. On a 240-pixel screen 128 passes 120 after six
				// frames.
				if (animStep == 0) {
					animStep = 4;
				} else {
					animStep <<= 1;
				}
				if (animStep > GameScreen.screenWidth >> 1) {
					animStep = 0;
					animStage++;
				}
				break;
			case 2:
			case 4:
			case 6:
			case 13:
			case 19:
				if (++animStep == 8) {
					animStep = 0;
					animStage++;
				}
				break;
			case 3:
			case 7:
			case 9:
			case 14:
			case 16:
			case 20:
			case 22:
			case 24:
				animStage++;
				break;
			case 8:
			case 15:
			case 17:
			case 21:
			case 23:
				if (++animStep == 10) {
					animStep = 0;
					animStage++;
				}
				break;
			case 12:
			case 18:
				// A faster slide: 6, then times 8. On a 240-pixel screen, 384 passes 120 on the
				// third frame.
				if (animStep == 0) {
					animStep = 6;
				} else {
					animStep <<= 3;
				}
				if (animStep > GameScreen.screenWidth >> 1) {
					animStep = 0;
					animStage++;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Result screen: the labels slide in from the left at stages 1 and 5, the values appear from
	 * stages 3 and 7, and the message from values[2], with an optional second line from values[3]
	 * (-1 for none), from stage 9. Leftover height is shared between three gaps.
	 */
	private static void paintStatsText(Graphics graphics) {
		paintHeader(graphics, 179, -1, true);
		String message = Config.texts[values[2]];
		if (values[3] != -1) {
			message = new StringBuffer().append(message).append("\n").append(Config.texts[values[3]]).toString();
		}
		String[] lines = Config.wrapText(message, GameScreen.screenWidth - (marginX << 1), 0);
		int blockHeight = BitmapFont.lineHeight[0] * (lines.length + 2) + BitmapFont.cellHeight[0] + (BitmapFont.lineHeight[3] << 1);
		int spacing = (contentHeight - blockHeight) / 3;
		int y = contentTop + spacing;
		// At stage 0 only the header shows, until the first update starts the slide.
		if (animStage == 0) {
			return;
		}
		int x;
		if (animStage == 1) {
			x = animStep - BitmapFont.stringWidth2(0, resultLines[0]) - ((GameScreen.screenWidth >> 1) - resultLeft);
		} else {
			x = resultLeft;
		}
		BitmapFont.drawString(0, graphics, resultLines[0], x, y, 20);
		int y2 = y + BitmapFont.lineHeight[0];
		if (animStage >= 3) {
			BitmapFont.drawString(3, graphics, resultLines[1], x, y2, 20);
		}
		int y3 = y2 + BitmapFont.lineHeight[3] + BitmapFont.cellHeight[0];
		if (animStage >= 5) {
			if (animStage == 5) {
				x = animStep - BitmapFont.stringWidth2(0, resultLines[2]) - ((GameScreen.screenWidth >> 1) - resultLeft);
			} else {
				x = resultLeft;
			}
			BitmapFont.drawString(0, graphics, resultLines[2], x, y3, 20);
		}
		int y4 = y3 + BitmapFont.lineHeight[0];
		if (animStage >= 7) {
			BitmapFont.drawString(3, graphics, resultLines[3], x, y4, 20);
		}
		if (animStage >= 9) {
			int lineY = y4 + (BitmapFont.lineHeight[3] + spacing);
			for (int i = 0; i < lines.length; ++i) {
				int lineX = GameScreen.screenWidth - BitmapFont.stringWidth2(0, lines[i]) >> 1;
				BitmapFont.drawString(0, graphics, lines[i], lineX, lineY, 20);
				lineY += BitmapFont.lineHeight[0];
			}
		}
	}

	/**
	 * Earnings screen: the lines are placed against resultRight. The first and fifth lines move
	 * with animStep at stages 12 and 18, the others appear at stages 14 to 22, and the message
	 * from values[4] is drawn at the top from stage 24.
	 */
	private static void paintEarnings(Graphics graphics) {
		paintHeader(graphics, 179, -1, true);
		String[] lines = Config.wrapText(Config.texts[values[4]], GameScreen.screenWidth - (marginX << 1), 0);
		int textHeight = BitmapFont.lineHeight[0] * lines.length;
		int blockHeight = textHeight + (BitmapFont.lineHeight[1] << 2) + (BitmapFont.lineHeight[3] << 2);
		// Leftover height split into four gaps: two above the amounts and one between the two
		// amount groups.
		int spacing = (contentHeight - blockHeight) / 4;
		int y = contentTop + textHeight + (spacing << 1);
		if (animStage == 11) {
			return;
		}
		int x;
		if (animStage == 12) {
			x = animStep;
		} else {
			x = resultRight;
		}
		BitmapFont.drawString(1, graphics, resultLines[0], x, y, 24);
		int y2 = y + BitmapFont.lineHeight[1];
		if (animStage >= 14) {
			BitmapFont.drawString(3, graphics, resultLines[1], x, y2, 24);
		}
		int y3 = y2 + BitmapFont.lineHeight[3];
		if (animStage >= 16) {
			BitmapFont.drawString(1, graphics, resultLines[2], x, y3, 24);
			y3 += BitmapFont.lineHeight[1];
			BitmapFont.drawString(3, graphics, resultLines[3], x, y3, 24);
		}
		int y4 = y3 + (BitmapFont.lineHeight[3] + spacing);
		if (animStage >= 18) {
			if (animStage == 18) {
				x = animStep;
			} else {
				x = resultRight;
			}
			BitmapFont.drawString(1, graphics, resultLines[4], x, y4, 24);
		}
		int y5 = y4 + BitmapFont.lineHeight[1];
		if (animStage >= 20) {
			BitmapFont.drawString(3, graphics, resultLines[5], x, y5, 24);
		}
		int y6 = y5 + BitmapFont.lineHeight[3];
		if (animStage >= 22) {
			BitmapFont.drawString(1, graphics, resultLines[6], x, y6, 24);
			y6 += BitmapFont.lineHeight[1];
			BitmapFont.drawString(3, graphics, resultLines[7], x, y6, 24);
		}
		int endY = y6 + BitmapFont.lineHeight[3];
		if (animStage >= 24) {
			int lineY = contentTop + spacing;
			for (int i = 0; i < lines.length; ++i) {
				int lineX = GameScreen.screenWidth - BitmapFont.stringWidth2(0, lines[i]) >> 1;
				BitmapFont.drawString(0, graphics, lines[i], lineX, lineY, 20);
				lineY += BitmapFont.lineHeight[0];
			}
		}
	}

	/**
	 * Text 26, wrapped and centred on the whole screen, not just the content band.
	 */
	private static void paintCongratulations(Graphics graphics) {
		paintHeader(graphics, 179, -1, true);
		String[] lines = Config.wrapText(Config.texts[26], GameScreen.screenWidth - (marginX << 1), 0);
		int lineHeight = BitmapFont.lineHeight[0];
		for (int i = 0; i < lines.length; ++i) {
			BitmapFont.drawString(0, graphics, lines[i], GameScreen.screenWidth - BitmapFont.stringWidth2(0, lines[i]) >> 1, (GameScreen.screenHeight - lineHeight * lines.length >> 1) + lineHeight * i, 20);
		}
	}

	/**
	 * Text 27 filled with the name of the car at savedPositions[3], centred on the screen.
	 */
	private static void paintCarBought(Graphics graphics) {
		String text = Config.format(27, new String[]{Config.texts[CareerData.carNameIds[savedPositions[3]]]});
		paintHeader(graphics, 28, -1, false);
		String[] lines = Config.wrapText(text, GameScreen.screenWidth - (marginX << 1), 1);
		int lineHeight = BitmapFont.lineHeight[1];
		for (int i = 0; i < lines.length; ++i) {
			BitmapFont.drawString(1, graphics, lines[i], GameScreen.screenWidth - BitmapFont.stringWidth2(1, lines[i]) >> 1, (GameScreen.screenHeight - lineHeight * lines.length >> 1) + lineHeight * i, 20);
		}
	}

	/**
	 * Places 1 to 3 use suffix texts 204 to 206, and all others use 207. Place 2 gives "2" plus
	 * text 205.
	 */
	public static String formatPlace(int place) {
		int suffixId;
		if (place >= 1 && place <= 3) {
			suffixId = 204 + place - 1;
		} else {
			suffixId = 207;
		}
		return new StringBuffer().append(place).append(Config.texts[suffixId]).toString();
	}

	/**
	 * Adds a comma before each group of three digits, counting from the right. For 1234567: at
	 * length 7 a comma goes after "1", then at length 4 one goes after "1,234", which gives
	 * "1,234,567".
	 */
	public static String formatThousands(int value) {
		String s = String.valueOf(value);
		for (int length = s.length(); length >= 3; length--) {
			if (length % 3 == 1) {
				s = new StringBuffer().append(s.substring(0, s.length() - length + 1)).append(",")
						.append(s.substring(s.length() - length + 1)).toString();
			}
		}
		return s;
	}

	/**
	 * Text page: the scrollbar and an indented text column only when the lines do not all fit.
	 * Otherwise the text moves half the scrollbar width further left.
	 */
	private static void paintPlainList(Graphics graphics) {
		int font = 1;
		paintHeader(graphics, values[0], -1, false);
		int scrollX = marginX;
		int scrollY = contentTop + gapY;
		int textX;
		if (!(lastRow == rowCount - 1 && firstRow == 0)) {
			paintScrollbar(graphics, scrollX, scrollY);
			textX = scrollX + (scrollArrows[1].width + marginX);
		} else {
			textX = scrollX + (scrollArrows[1].width + marginX >> 1);
		}
		int y = listRowY;
		Config.clipRect(graphics, 0, contentTop, GameScreen.screenWidth, contentHeight);
		for (int i = firstVisible; i <= lastVisible; ++i) {
			BitmapFont.drawString(font, graphics, listLines[i], textX, y, 20);
			y += BitmapFont.lineHeight[1];
		}
		Config.restoreClip(graphics);
		for (int x = textX; x < GameScreen.screenWidth; ++x) {
			paintStrip(edgeStripTop, graphics, x, contentTop, 20);
			paintStrip(edgeStripBottom, graphics, x, contentTop + contentHeight, 36);
		}
	}

	/**
	 * Key and value table laid out like paintPlainList. When scrolling, values are placed against
	 * two margins from the right and the clip drops 3 pixels at the bottom.
	 */
	private static void paintTableRows(Graphics graphics) {
		int font = 1;
		paintHeader(graphics, values[0], -1, false);
		int scrollX = marginX;
		int scrollY = contentTop + gapY;
		boolean scrollable = !(lastRow == rowCount - 1 && firstRow == 0);
		int leftX;
		int rightX;
		if (scrollable) {
			paintScrollbar(graphics, scrollX, scrollY);
			leftX = scrollX + (scrollArrows[1].width + marginX);
			rightX = GameScreen.screenWidth - (marginX << 1);
		} else {
			leftX = scrollX + (scrollArrows[1].width + marginX >> 1);
			rightX = GameScreen.screenWidth - leftX;
		}
		int y = listRowY;
		int bottomInset;
		if (scrollable) {
			bottomInset = 3;
		} else {
			bottomInset = 0;
		}
		Config.clipRect(graphics, 0, contentTop, GameScreen.screenWidth, contentHeight - bottomInset);
		for (int i = firstVisible; i <= lastVisible; ++i) {
			int x = leftX;
			String key = twoColumnRows[i][0];
			if (key != null) {
				BitmapFont.drawString(font, graphics, key, x, y, 20);
			}
			String value = twoColumnRows[i][1];
			if (value != null) {
				BitmapFont.drawString(font, graphics, value, rightX, y, 24);
			}
			y += BitmapFont.lineHeight[1];
		}
		Config.restoreClip(graphics);
		for (int x = leftX; x < GameScreen.screenWidth; ++x) {
			paintStrip(edgeStripTop, graphics, x, contentTop, 20);
			paintStrip(edgeStripBottom, graphics, x, contentTop + contentHeight, 36);
		}
	}

	/**
	 * Counts for each of the five coin kinds in a framed grid. Cells are two coins wide, the grid
	 * has as many rows as five cells need, and it is centred vertically.
	 */
	private static void paintCoinGrid(Graphics graphics) {
		paintHeader(graphics, values[0], -1, false);
		int boxX = marginX;
		int top = contentTop;
		int boxWidth = GameScreen.screenWidth - boxX - marginX;
		int innerWidth = boxWidth - (marginX << 1) - 2;
		int cellWidth = coinSprites[0][0].width << 1;
		int columns = innerWidth / cellWidth;
		int leftover = innerWidth - cellWidth * columns;
		// Rows round up. With 200 pixels inside and 20-pixel coins, cells are 40 wide, giving 5
		// columns and 1 row.
		int gridRows = 5 / columns + (5 % columns > 0 ? 1 : 0);
		int cellHeight = coinSprites[0][0].height + marginY;
		int boxHeight = marginY + cellHeight * gridRows;
		int boxY = top + (contentHeight - boxHeight >> 1);
		paintCornerFrame(graphics, boxX, boxY, boxWidth, boxHeight);
		int startX = 0 + boxX + 1 + marginX;
		short coinWidth = coinSprites[0][0].width;
		short coinHeight = coinSprites[0][0].height;
		int y = boxY + 1 + marginY;
		int x = startX;
		for (int i = 0; i < 5; ++i) {
			coinSprites[i][0].drawAnchored(graphics, x, y, 20);
			BitmapFont.drawString(2, graphics, new StringBuffer().append("").append(CareerData.countEventsWithStars(i)).toString(), x + coinWidth + (coinWidth >> 1),
					y + (coinHeight >> 1), 3);
			// Wrapping follows the box edge and a margin between cells, so there may be fewer
			// cells per line than columns.
			x += cellWidth + marginX;
			if (x + cellWidth > boxX + boxWidth) {
				x = startX;
				y += cellHeight;
			}
		}
	}

	/**
	 * Times table: each row has a rank box, a name column and a value box at the right. The
	 * selected row is outlined, and the name column switches between placement and car name as
	 * timesPage flips.
	 */
	private static void paintTimes(Graphics graphics) {
		paintHeader(graphics, 211, -1, false);
		int scrollX = marginX;
		paintScrollbar(graphics, scrollX, contentTop + gapY);
		int y = listRowY;
		Config.clipRect(graphics, 0, clipTop, GameScreen.screenWidth, clipBottom - clipTop + 1);
		int rowX = scrollX + (scrollArrows[1].width + marginX);
		// The value box is as wide as a sample time in font 2 plus four gaps, so every row's box
		// has the same width.
		int timeWidth = BitmapFont.stringWidth2(2, "00:00.00") + (gapX << 2);
		for (int i = firstVisible; i <= lastVisible; ++i) {
			int x = rowX;
			int rowY = y;
			if (i == vybrany) {
				graphics.setColor(16777215);
				GameScreen.drawRectangle(graphics, x, rowY, GameScreen.screenWidth - x - 1, rowH - 1);
			}
			int boxX = x + (1 + gapX);
			int boxY = rowY + (1 + gapY);
			String rank = formatThousands(rows[i][0]);
			int rankWidth = Math.max(BitmapFont.stringWidth2(2, rank), BitmapFont.cellWidth[2]) + (gapX << 1);
			paintRoundedBox(graphics, 16777215, 8229265, boxX, boxY, rankWidth, BitmapFont.lineHeight[2] + (gapY << 1));
			BitmapFont.drawString(2, graphics, rank, boxX + gapX, boxY + gapY, 20);
			int nameX = boxX + (rankWidth + (gapX << 1));
			String name;
			if (timesPage == 0) {
				name = formatPlace(CareerData.placements[i]);
			} else {
				name = Config.texts[CareerData.carNameIds[rows[i][2]]];
			}
			BitmapFont.drawString(1, graphics, name, nameX, boxY, 20);
			int middleX = nameX + (GameScreen.screenWidth - nameX >> 1);
			paintRoundedBox(graphics, 16225053, 6894336, GameScreen.screenWidth - timeWidth - (gapX << 1), boxY, timeWidth, BitmapFont.lineHeight[2] + (gapY << 1));
			int value = rows[i][1];
			String valueText;
			if (timeDisplayMode == 0) {
				valueText = formatThousands(value);
			} else {
				valueText = RaceScreen.formatTime(value, true, false);
			}
			BitmapFont.drawString(2, graphics, valueText, GameScreen.screenWidth - (gapX << 2), boxY + gapY, 24);
			y += rowH;
		}
		Config.restoreClip(graphics);
		for (int x = rowX; x < GameScreen.screenWidth; ++x) {
			paintStrip(edgeStripTop, graphics, x, contentTop, 20);
			paintStrip(edgeStripBottom, graphics, x, contentTop + contentHeight, 36);
		}
	}

	/**
	 * Flips timesPage every 30 calls. update calls this only for screen 17 in category 9.
	 */
	public static void updateTimesPage() {
		if (--timesPageTimer == 0) {
			timesPageTimer = 30;
			timesPage = (timesPage + 1) % 2;
		}
	}

	/**
	 * One cell per letter, centred across the screen, with the selected cell filled. The letter is
	 * the char whose code is stored in the row.
	 */
	private static void paintNameEntry(Graphics graphics) {
		paintHeader(graphics, values[0], -1, false);
		int cellWidth = rowH - marginX;
		int cellHeight = BitmapFont.lineHeight[1] + (gapY << 1) + 2;
		int x = (GameScreen.screenWidth - (lastVisible + 2 - firstVisible) * rowH + (listRowY + marginX) * 2) / 2;
		int centerY = contentHeight / 2 + contentTop - cellHeight / 2;
		int arrowY = centerY - gapY / 2 - 2 + BitmapFont.lineHeight[1] / 2 - menuArrows2[1].height / 2;
		for (int i = firstVisible; i <= lastVisible; ++i) {
			int letter = rows[i][0];
			if (i == vybrany) {
				graphics.setColor(3355443);
				GameScreen.fillRectangle(graphics, x, centerY - cellHeight / 2, cellWidth, cellHeight);
			}
			graphics.setColor(8487297);
			GameScreen.drawRectangle(graphics, x, centerY - cellHeight / 2, cellWidth, cellHeight);
			BitmapFont.drawString(1, graphics, new StringBuffer().append("").append((char) letter).toString(), x + cellWidth / 2, centerY - BitmapFont.lineHeight[1] / 2,
					17);
			x += rowH;
		}
	}

	/**
	 * Fills the box, then sets its four corner pixels in cornerColor to soften the corners.
	 */
	private static void paintRoundedBox(Graphics graphics, int fillColor, int cornerColor, int x, int y, int width, int height) {
		graphics.setColor(fillColor);
		GameScreen.fillRectangle(graphics, x, y, width, height);
		graphics.setColor(cornerColor);
		int right = x + width - 1;
		int bottom = y + height - 1;
		graphics.drawLine(x, y, x, y);
		graphics.drawLine(right, y, right, y);
		graphics.drawLine(x, bottom, x, bottom);
		graphics.drawLine(right, bottom, right, bottom);
	}

	/**
	 * Black header band with flags on centred headers and the top panel on the others. A title id
	 * of -1 draws only the band and its bottom line, as the loading screen does. A left title that
	 * would not fit starts at 7% and is centred instead.
	 */
	private static void paintHeader(Graphics graphics, int titleId, int subtitleId, boolean centered) {
		int lineY = headerTop + headerHeight - 1;
		graphics.setColor(0);
		graphics.fillRect(0, 0, GameScreen.screenWidth, lineY);
		if (centered) {
			if (flagSprites != null) {
				flagSprites[0].draw(graphics, 0, headerTop);
				flagSprites[1].draw(graphics, GameScreen.screenWidth - flagSprites[1].width, headerTop);
			}
		} else if (topPanel != null) {
			topPanel.drawAnchored(graphics, GameScreen.screenWidth, 0, 24);
		}
		if (titleId != -1) {
			int width = BitmapFont.stringWidth2(1, Config.texts[titleId]);
			int x;
			int y;
			if (centered) {
				x = GameScreen.screenWidth - width >> 1;
				if (subtitleId == -1) {
					y = headerTop + (headerHeight - BitmapFont.lineHeight[1] >> 1);
				} else {
					y = headerTop + (headerHeight >> 1) - BitmapFont.lineHeight[1];
				}
			} else {
				x = scaleWidth(7);
				if (x + width >= GameScreen.screenWidth) {
					x = GameScreen.screenWidth - width >> 1;
				}
				y = lineY - marginY - BitmapFont.cellHeight[1];
				if (subtitleId != -1) {
					y -= BitmapFont.lineHeight[1];
				}
			}
			BitmapFont.drawString(1, graphics, Config.texts[titleId], x, y, 20);
			if (subtitleId != -1) {
				if (centered) {
					x = GameScreen.screenWidth - BitmapFont.stringWidth2(1, Config.texts[subtitleId]) >> 1;
				}
				BitmapFont.drawString(1, graphics, Config.texts[subtitleId], x, y + BitmapFont.lineHeight[1], 20);
			}
		}
		graphics.setColor(3355443);
		graphics.drawLine(0, lineY, GameScreen.screenWidth, lineY);
	}

	/**
	 * Outline with a corner sprite at each corner. All four corners are placed using the size of
	 * corner sprite 0.
	 */
	private static void paintCornerFrame(Graphics g, int x, int y, int width, int height) {
		short corner = cornerSprites[0].width;
		g.setColor(8487297);
		GameScreen.drawRectangle(g, x, y, width - 1, height - 1);
		cornerSprites[0].draw(g, x, y);
		cornerSprites[1].draw(g, x + width - corner, y);
		cornerSprites[2].draw(g, x, y + height - corner);
		cornerSprites[3].draw(g, x + width - corner, y + height - corner);
	}

	/**
	 * Rounded button with a vertical gradient. Style 0 uses one colour pair and corners 0 to 3.
	 * Any other style uses another pair and corners 4 to 7.
	 */
	private static void paintButton(Graphics graphics, int x, int y, int width, int height, int style) {
		int cornerIndex = 0;
		int topColor;
		int bottomColor;
		if (style == 0) {
			topColor = 16762508;
			bottomColor = 16225304;
		} else {
			topColor = 13027014;
			bottomColor = 9211020;
			cornerIndex = 4;
		}
		short corner = gradientCorners[0].height;
		int gradientTop = y + corner;
		int gradientBottom = y + height - corner - 1;
		// span is negative, since the top lies above the bottom, so the steps come out negative.
		// Red, green and blue then move from the bottom colour to the top colour as lines are
		// drawn upward. With height 30 and corner 5, the 20 lines from y+24 up to y+5 take 19
		// steps.
		int span = gradientTop - gradientBottom + 1;
		int rightX = x + width - corner;
		int middleX = x + corner;
		int middleWidth = width - (corner << 1);
		graphics.setColor(topColor);
		GameScreen.fillRectangle(graphics, middleX, y, middleWidth, corner);
		graphics.setColor(bottomColor);
		GameScreen.fillRectangle(graphics, middleX, gradientBottom + 1, middleWidth, corner);
		int topRed = topColor >> 16;
		int topGreen = topColor >> 8 & 0xff;
		int topBlue = topColor & 0xff;
		int bottomRed = bottomColor >> 16;
		int bottomGreen = bottomColor >> 8 & 0xff;
		int bottomBlue = bottomColor & 0xff;
		int deltaRed = bottomRed - topRed << 8;
		int deltaGreen = bottomGreen - topGreen << 8;
		int deltaBlue = bottomBlue - topBlue << 8;
		int steps = span - 1 << 8;
		int stepRed = (deltaRed << 8) / steps * 1;
		int stepGreen = (deltaGreen << 8) / steps * 1;
		int stepBlue = (deltaBlue << 8) / steps * 1;
		// 8.8 fixed-point colour components, drawn from the bottom line upwards
		int red = bottomRed << 8;
		int green = bottomGreen << 8;
		int blue = bottomBlue << 8;
		int lineY;
		for (lineY = gradientBottom - 1 + 1; lineY >= gradientTop; lineY--) {
			graphics.setColor((red & 0xff00) << 8 | green & 0xff00 | blue >> 8);
			graphics.fillRect(x, lineY, width, 1);
			red += stepRed;
			green += stepGreen;
			blue += stepBlue;
		}
		int remaining = gradientTop - lineY;
		if (remaining > 0) {
			graphics.setColor((red & 0xff00) << 8 | green & 0xff00 | blue >> 8);
			graphics.fillRect(x, gradientTop, width, 1 - remaining);
		}
		// Corners go on last, covering the square ends of the gradient lines.
		gradientCorners[cornerIndex].draw(graphics, x, y);
		gradientCorners[cornerIndex + 1].draw(graphics, rightX, y);
		gradientCorners[cornerIndex + 2].draw(graphics, x, gradientBottom + 1);
		gradientCorners[cornerIndex + 3].draw(graphics, rightX, gradientBottom + 1);
	}

	/**
	 * Arrow sprite 1 sits at the top and sprite 0 at the bottom, with an outlined track between
	 * them. The thumb moves with firstRow. In category 2 it is inverted, because that list stacks
	 * upward.
	 */
	private static void paintScrollbar(Graphics graphics, int x, int y) {
		short arrowWidth = scrollArrows[1].width;
		int bottom = y + scrollTrackHeight - 1;
		boolean scrollable = !(lastRow == rowCount - 1 && firstRow == 0);
		scrollArrows[1].draw(graphics, x, y);
		int trackTop = y + (scrollArrows[1].height + 2);
		int trackBottom = bottom - scrollArrows[0].height - 2;
		graphics.setColor(14671839);
		GameScreen.drawRectangle(graphics, x, trackTop, arrowWidth - 1, trackBottom - trackTop);
		graphics.setColor(8882572);
		graphics.drawLine(x, trackTop, x, trackTop);
		graphics.drawLine(x + arrowWidth - 1, trackTop, x + arrowWidth - 1, trackTop);
		graphics.drawLine(x, trackBottom, x, trackBottom);
		graphics.drawLine(x + arrowWidth - 1, trackBottom, x + arrowWidth - 1, trackBottom);
		int thumbOffset = 0;
		if (scrollable) {
			int max = Math.max(rowCount - visibleCount, 1);
			// Thumb offset is firstRow times the range over the rows that can scroll. A range of
			// 75 with firstRow 5, 20 rows and 5 visible gives 25. The max guards the divisor
			// against zero.
			thumbOffset = firstRow * scrollThumbRange / max;
			if (screenCategory == 2) {
				thumbOffset = scrollThumbRange - thumbOffset;
			}
		}
		graphics.setColor(16225053);
		int inset = 1;
		GameScreen.fillRectangle(graphics, x + 1 + inset, trackTop + 1 + inset + thumbOffset, arrowWidth - 2 - (inset << 1), scrollThumbHeight);
		scrollArrows[0].draw(graphics, x, trackBottom + 2 + 1);
	}

	/**
	 * Each frame shows for two ticks: with 4 frames, tick 5 gives 5 % 8 / 2 = 2. index plays no
	 * part.
	 */
	private static void paintAnimFrame(Graphics graphics, Sprite[] frames, int index, int x, int y, int anchor) {
		frames[tick % (frames.length << 1) / 2].drawAnchored(graphics, x, y, anchor);
	}

	/**
	 * Picks the footer text for the category and selection. Locked championships and challenges
	 * show a lock message. The scroll restarts from the right edge only when the text changed.
	 */
	private static void updateSubtitle() {
		String previous = subtitle;
		subtitle = null;
		boolean hasSubtitle = false;
		if (screenCategory == 0 && screnId != 5 && rows[vybrany].length > 1) {
			subtitle = Config.texts[rows[vybrany][1]];
			hasSubtitle = true;
		}
		if (screenCategory == 1) {
			if (!unlocked[vybrany]) {
				subtitle = Config.texts[24];
			} else {
				subtitle = Config.texts[rows[vybrany][0]];
			}
			hasSubtitle = true;
		}
		if (screenCategory == 2) {
			if (!unlocked[vybrany]) {
				subtitle = Config.texts[25];
			} else {
				subtitle = Config.texts[rows[vybrany][0]];
			}
			hasSubtitle = true;
		} else if (screenCategory == 10) {
			subtitle = Config.texts[169];
			hasSubtitle = true;
		} else if (screenCategory == 3) {
			subtitle = Config.texts[CareerData.carNameIds[rows[vybrany][0]]];
			hasSubtitle = true;
		} else if (screnId == 30) {
			subtitle = Config.texts[214];
			hasSubtitle = true;
		}
		if (hasSubtitle) {
			subtitleWidth = BitmapFont.stringWidth2(1, subtitle);
			if (previous == null || !previous.equals(subtitle)) {
				subtitleX = GameScreen.screenWidth;
			}
		}
	}

	/**
	 * Scrolls a fortieth of the screen width per frame, twice as fast while key 16384 is held.
	 * Once the text is fully off the left, it moves right by one period: the screen width or the
	 * text width plus 25%, whichever is larger. A 300-pixel text on a 240-pixel screen has a
	 * period of 360.
	 */
	private static void scrollSubtitle() {
		if (subtitle != null) {
			int speed = GameScreen.screenWidth / 40;
			if (Config.isKeyHeld(16384)) {
				speed <<= 1;
			}
			subtitleX -= speed;
			if (subtitleX < -subtitleWidth) {
				subtitleX += Math.max(GameScreen.screenWidth, subtitleWidth + scaleWidth(25));
			}
		}
	}

	/**
	 * Only text too wide for the footer scrolls, with less width available when paused, to leave
	 * room for the soft keys. A second copy one period later fills the gap. Fade strips at both
	 * ends cover one font-1 cell of height.
	 */
	private static void paintSubtitle(Graphics graphics, int x, int y, int width, String text) {
		graphics.setColor(8487297);
		graphics.drawLine(0, y, GameScreen.screenWidth, y);
		if (subtitle == null) {
			return;
		}
		int textY = y + 1 + gapY;
		if (BitmapFont.stringWidth2(1, text) >= GameScreen.screenWidth - (GameScreen.paused ? Config.softkeySprites[0].width + 2 << 1 : 0)) {
			BitmapFont.drawString(1, graphics, text, x + subtitleX, textY, 20);
			if (x + subtitleX < 0) {
				BitmapFont.drawString(1, graphics, text, x + subtitleX + Math.max(GameScreen.screenWidth, subtitleWidth + scaleWidth(25)), textY, 20);
			}
		} else {
			BitmapFont.drawString(1, graphics, text, GameScreen.screenWidth >> 1, textY, 17);
		}
		int fadeHeight = BitmapFont.cellHeight[1];
		int lineY = textY;
		for (int i = 0; i < fadeHeight; ++i) {
			paintStrip(edgeStripLeft, graphics, x, lineY, 20);
			paintStrip(edgeStripRight, graphics, x + width, lineY, 24);
			lineY++;
		}
	}

	/**
	 * Claims the first empty slot of ten for a new strip, records its length and returns the slot
	 * index for paintStrip and releaseStrip.
	 */
	private static int createStrip(int length, int direction, int color, boolean reversed) {
		int slot = -1;
		for (int i = 0; i < 10; ++i) {
			if (alphaStrips[i] == null) {
				slot = i;
				alphaStrips[slot] = new Sprite(length, direction, color, reversed);
				break;
			}
		}
		if (slot == -1) {
			System.out.println("increase Menu.MAX_ALPHA_STRIPS");
		}
		stripWidths[slot] = length;
		return slot;
	}

	private static void paintStrip(int index, Graphics graphics, int x, int y, int anchor) {
		alphaStrips[index].drawAnchored(graphics, x, y, anchor);
	}

	/**
	 * Frees the slot for reuse. The stored width stays until the slot is claimed again.
	 */
	private static void releaseStrip(int index) {
		alphaStrips[index] = null;
	}

	/**
	 * Builds one colour per pixel, with alpha in the top byte stepping in 8.8 fixed point from 0
	 * at the last index to 255 at the first; reversed flips it. For length 3 the alphas are 255,
	 * 127, 0. color is ORed in, so its top byte should be clear.
	 */
	public static int[] createGradient(int length, int color, boolean reversed) {
		int[] colors = new int[length];
		int alpha = 0;
		int step = 16711680 / (length - 1 << 8);
		if (reversed) {
			alpha = 65280;
			step = -step;
		}
		for (int i = length - 1; i >= 0; i--) {
			colors[i] = (alpha & 0xff00) << 16 | color;
			alpha += step;
		}
		return colors;
	}

	/**
	 * Integer percentage of the screen size, truncated: 7% of 240 is 16.
	 */
	public static int scaleWidth(int percent) {
		return percent * GameScreen.screenWidth / 100;
	}

	public static int scaleHeight(int percent) {
		return percent * GameScreen.screenHeight / 100;
	}

	/**
	 * One menu frame. On an interruption it saves career data and reopens the current menu.
	 * Otherwise it advances the animations, lets the scroll settle, handles next and prev, then
	 * confirm or back, and finally refreshes the info box, slider, subtitle and soft keys.
	 */
	public static void update() {
		if (Config.isInterrupted(0)) {
			CareerData.save();
			Config.openMenu(screnId);
			return;
		}
		tick++;
		scrollSubtitle();
		if (screenCategory == 3 || screnId == 10) {
			updateTicker();
		}
		if (screenCategory == 4 || screenCategory == 5 || screenCategory == 11) {
			updateResultAnim();
		}
		if (screenCategory == 0) {
			updateBars();
		}
		if (screenCategory == 9 && screnId == 17) {
			updateTimesPage();
		}
		// The offset keeps about three quarters each frame, with integer halves and quarters: 16,
		// 12, 9, 6, 4, 3, 1, 0. The slider is recomputed each time.
		if (listOffsetY != 0) {
			listOffsetY = listOffsetY / 2 + listOffsetY / 4;
			updateSlider();
		}
		if (slideActive == 1) {
			slideWidth <<= 1;
		}
		boolean moved = false;
		if (screenCategory == 10) {
			NameInput.update();
		}
		boolean nextPressed = false;
		// Cursor lists react once per press. Scrolling text reacts while the key is held.
		if (cursorMode && !allowKeyRepeat) {
			if (Config.isKeyPressed(nextKeyMask)) {
				nextPressed = true;
			}
		} else if (Config.isKeyHeld(nextKeyMask)) {
			nextPressed = true;
		}
		// The carousel does not advance past a locked championship. Name entry handles its own
		// keys in NameInput.update.
		if (screenCategory == 1 && !unlocked[vybrany]) {
			nextPressed = false;
		}
		if (screenCategory == 10) {
			nextPressed = false;
		}
		if (nextPressed) {
			if (cursorMode) {
				Config.clearKeys();
			}
			if (cursorMode && vybrany < rowCount - 1) {
				vybrany++;
				// The window scrolls once the selection passes the middle. With firstRow 0 and 5
				// visible, selecting row 3 shifts the window to rows 1 to 5. Adding rowH to the
				// offset makes the rows glide up.
				int threshold = firstRow + (visibleCount >> 1) + 1;
				if (vybrany >= threshold && lastRow < rowCount - 1) {
					firstRow++;
					lastRow++;
					if (smoothScroll) {
						listOffsetY += rowH;
					}
				}
				moved = true;
			} else if (cursorMode && wrapAround && vybrany == rowCount - 1) {
				// On screens 31 and 17, moving past the end saves the position and runs action -27
				// instead of wrapping.
				if (screnId == 31 || screnId == 17) {
					savedPositions[screnId] = vybrany;
					Config.handleAction(-27);
					return;
				}
				vybrany = 0;
				firstRow = 0;
				lastRow = firstRow + visibleCount - 1;
				moved = true;
			} else if (!cursorMode && wrapAround && lastRow < rowCount - 1) {
				lastRow++;
				firstRow++;
				if (smoothScroll) {
					listOffsetY = rowH;
				}
				moved = true;
			}
		}
		boolean prevPressed = false;
		if (cursorMode && !allowKeyRepeat) {
			if (Config.isKeyPressed(prevKeyMask)) {
				prevPressed = true;
			}
		} else if (Config.isKeyHeld(prevKeyMask)) {
			prevPressed = true;
		}
		if (screenCategory == 10) {
			prevPressed = false;
		}
		if (prevPressed) {
			if (cursorMode && vybrany > 0) {
				vybrany--;
				// The prev threshold is the middle of the window without the +1 used for next, so
				// scrolling up starts one row earlier.
				int threshold = Math.max(firstRow + (visibleCount >> 1), firstRow);
				if (vybrany < threshold && firstRow > 0) {
					firstRow--;
					lastRow--;
					if (smoothScroll) {
						listOffsetY -= rowH;
					}
				}
				moved = true;
			} else if (cursorMode && wrapAround && vybrany == 0) {
				if (screnId == 31 || screnId == 17) {
					savedPositions[screnId] = vybrany;
					Config.handleAction(-27);
					return;
				}
				// Wraps to the last row with the window ending on it.
				vybrany = rowCount - 1;
				firstRow = vybrany - visibleCount + 1;
				lastRow = vybrany;
				moved = true;
			} else if (!cursorMode && wrapAround && firstRow > 0) {
				lastRow--;
				firstRow--;
				if (smoothScroll) {
					listOffsetY = -rowH;
				}
				moved = true;
			}
		}
		boolean firePressed = Config.isKeyPressed(64);
		// Keys 16, 32 and 64 confirm. Key 128 goes back only when none of them is pressed and back
		// is offered.
		if (!Config.isKeyPressed(16) && !Config.isKeyPressed(32) && !firePressed) {
			if (Config.isKeyPressed(128) && showExitOption) {
				if (levels > 0) {
					GameScreen.midiControl(3, 9);
				}
				// Screen 18 goes back by setting Config.nextState to 20 instead of using the
				// history. Screens 28 and 21 also change the mode before going back.
				if (screnId == 18) {
					Config.nextState = 20;
					return;
				}
				if (screnId == 28 || screnId == 21) {
					Config.changeMode(0);
				}
				back();
				return;
			}
		} else {
			// Rebuilds the car info that a scroll left pending before acting on the confirm.
			if (infoDirty) {
				buildCarInfo(vybrany);
				infoDirty = false;
			}
			// Name entry confirms only with key 64 and only when the name is not empty.
			if (screenCategory == 10) {
				if (!firePressed) {
					return;
				}
				if (NameInput.getName().length() == 0) {
					return;
				}
			}
			if (canConfirm()) {
				GameScreen.midiControl(3, 8);
			}
			// On result screens, the first confirm jumps to the final stage, and a later confirm
			// goes on to the selection.
			if (screenCategory == 4 && animStage != 10) {
				animStage = 10;
				return;
			}
			if (screenCategory == 5 && animStage != 25) {
				animStage = 25;
				return;
			}
			if (canSelect()) {
				// Records where to come back to. Confirming a different row on screen 1 clears
				// screen 2's saved row, so it starts from its default.
				if (pushHistory) {
					historyMenus[levels] = screnId;
					historyPositions[levels] = vybrany;
					levels++;
					if (screnId == 1 && savedPositions[screnId] != vybrany) {
						savedPositions[2] = -1;
					}
					savedPositions[screnId] = vybrany;
					savedPositionsFirstRow[screnId] = firstRow;
					savedPositionsLastRow[screnId] = lastRow;
				}
				Config.selectItem(screnId, vybrany);
				return;
			}
			// A confirm on a car that cannot be selected on screen 3 starts the price blink.
			if (screnId == 3) {
				priceBlink = 8;
			}
		}
		// Key 16384 ends the info page wait early.
		if (infoRows != null && Config.isKeyPressed(16384)) {
			tickerTimer = 0;
		}
		if (moved) {
			updateSlider();
			// Changing the car marks the info box for a rebuild. Unless a wipe is running, the box
			// returns to its first page with a shorter 15-frame wait.
			if (screenCategory == 3) {
				infoDirty = true;
				if (tickerState != 2) {
					tickerTimer = 15;
					tickerFirst = 0;
					tickerLast = tickerFirst + infoLines - 1;
				}
			}
			updateSubtitle();
			updateSoftKeys();
		}
		// The rebuild waits until the glide is less than half a row from settling.
		if (infoDirty && Math.abs(listOffsetY) < rowH >> 1) {
			buildCarInfo(vybrany);
			infoDirty = false;
		}
	}

	/**
	 * Pops one history level and reopens that menu. Afterwards it restores the saved selection and
	 * window for screnId, or, if none is saved there, works out which rows fit again.
	 */
	public static void back() {
		if (levels > 0) {
			levels--;
			Config.openMenu(historyMenus[levels]);
			if (savedPositions[screnId] == -1) {
				int offsetY = listTop;
				for (int i = 0; i < rowCount; ++i) {
					if (offsetY + rowH <= listBottom) {
						lastRow = i;
					}
					offsetY += rowH;
				}
			} else {
				vybrany = historyPositions[levels];
				firstRow = savedPositionsFirstRow[screnId];
				lastRow = savedPositionsLastRow[screnId];
			}
			updateSlider();
		}
	}

	/**
	 * Works out the painted range from the window. With smooth scrolling it adds rows above while
	 * the first drawn row starts below clipTop, and rows below until the bottom reaches
	 * clipBottom. With listTop and clipTop at 55, an offset of 12 and rowH 12, one row above is
	 * added and drawn from y 55.
	 */
	private static void updateSlider() {
		firstVisible = firstRow;
		lastVisible = lastRow;
		listRowY = listTop;
		if (smoothScroll) {
			int y;
			for (y = listTop + listOffsetY; y > clipTop && firstVisible > 0; y -= rowH) {
				firstVisible--;
			}
			listRowY = y;
			for (int bottom = listTop + rowH * visibleCount + listOffsetY; bottom < clipBottom && lastVisible < rowCount - 1; bottom += rowH) {
				lastVisible++;
			}
		}
	}

	/**
	 * Selects index and centres the window on it, clamped to the end. With 20 rows, 5 visible and
	 * index 18, the window becomes rows 15 to 19.
	 */
	public static void select(int index, int options) {
		vybrany = index;
		firstRow = Math.max(0, index - (visibleCount >> 1));
		lastRow = firstRow + visibleCount - 1;
		if (rowCount - lastRow - 1 <= 0) {
			lastRow = rowCount - 1;
			firstRow = Math.max(0, lastRow - visibleCount + 1);
		}
		updateSlider();
	}

	private static void updateSoftKeys() {
		softKeys = 0;
		if (canSelect()) {
			softKeys |= 2;
		}
		if (levels > 0 && showExitOption) {
			softKeys |= 1;
		}
	}

	/**
	 * A row can be chosen when it is unlocked, or no lock flags exist, and Config.getAction does
	 * not return -22 for it.
	 */
	private static boolean canSelect() {
		boolean enabled = rows == null || unlocked == null || unlocked[vybrany];
		boolean hasAction = Config.getAction(screnId, vybrany) != -22;
		return enabled && hasAction;
	}

	/**
	 * Like canSelect, but action -16 is also left out. update plays the confirm sound only when
	 * this passes.
	 */
	private static boolean canConfirm() {
		boolean enabled = rows == null || unlocked == null || unlocked[vybrany];
		int action = Config.getAction(screnId, vybrany);
		return enabled && action != -22 && action != -16;
	}

	public static void popHistory(int count) {
		levels = Math.max(levels - count, 0);
	}

	/**
	 * These three methods preset the history to fixed screen-id stacks of two, one and three
	 * levels. Saved positions are left unchanged.
	 */
	public static void setHistoryMain() {
		historyMenus[0] = 0;
		historyMenus[1] = 1;
		levels = 2;
	}

	public static void setHistoryRoot() {
		historyMenus[0] = 0;
		levels = 1;
	}

	public static void setHistoryCareer() {
		historyMenus[0] = 0;
		historyMenus[1] = 10;
		historyMenus[2] = 11;
		levels = 3;
	}

	public static void clearHistory() {
		levels = 0;
	}

	/**
	 * Needs levels above 0, because it reads the top entry.
	 */
	public static int previousMenu() {
		return historyMenus[levels - 1];
	}

	/**
	 * True when a load was requested and the group is not loaded yet.
	 */
	private static boolean needsLoad(int state) {
		return (state & 4) != 4 && (state & 1) == 1;
	}

	/**
	 * True when the group is loaded, a release was requested, and no new load request came. State
	 * 7, for example, stays loaded because the load request wins.
	 */
	private static boolean needsUnload(int state) {
		return (state & 4) == 4 && (state & 1) != 1 && (state & 2) == 2;
	}

	private static boolean anyNeedsLoad() {
		return needsLoad(commonRes) || needsLoad(mainMenuRes) || needsLoad(championshipRes) || needsLoad(challengeRes) || needsLoad(carRes)
				|| needsLoad(flagRes) || needsLoad(coinRes) || needsLoad(notAllowedRes) || needsLoad(cornerRes) || needsLoad(gradientRes);
	}

	/**
	 * Always requests the common group. It then requests every group, or only those the category
	 * of screenId draws with. Nothing loads until loadResources runs.
	 */
	public static void requestResources(boolean all, int screenId) {
		commonRes |= 1;
		if (all) {
			mainMenuRes |= 1;
			championshipRes |= 1;
			challengeRes |= 1;
			carRes |= 1;
			flagRes |= 1;
			gradientRes |= 1;
			notAllowedRes |= 1;
			coinRes |= 1;
			cornerRes |= 1;
		} else {
			switch (screenCategories[screenId]) {
				case 0:
					mainMenuRes |= 1;
					if (screenId == 5) {
						coinRes |= 1;
					}
					break;
				case 1:
					championshipRes |= 1;
					gradientRes |= 1;
					notAllowedRes |= 1;
					break;
				case 2:
					challengeRes |= 1;
					gradientRes |= 1;
					notAllowedRes |= 1;
					coinRes |= 1;
					break;
				case 3:
					carRes |= 1;
					notAllowedRes |= 1;
					cornerRes |= 1;
					break;
				case 4:
				case 5:
					flagRes |= 1;
					break;
				case 8:
					coinRes |= 1;
					cornerRes |= 1;
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Marks five groups for release. The common, main menu, flag, corner and gradient groups stay
	 * loaded.
	 */
	public static void releaseResources() {
		coinRes |= 2;
		notAllowedRes |= 2;
		championshipRes |= 2;
		challengeRes |= 2;
		carRes |= 2;
	}

	/**
	 * Applies the pending requests group by group. The archive is loaded only if some group needs
	 * loading. Each group ends up 4 when loaded or 0 when released, and the &= 4 after each clears
	 * requests that were not acted on. An exception ends the pass, and later groups keep their
	 * state.
	 */
	public static void loadResources() {
		try {
			if (anyNeedsLoad()) {
				ResourceLoader.loadArchive("/res_0.pak");
			}
			// Common assets come first. They load career data and the scroll arrows, whose size
			// sets the edge strip length and which the car group's ticker strips use.
			if (needsLoad(commonRes)) {
				CareerData.loadData();
				CareerData.load();
				menuArrows = new Sprite("menuarrows.png").splitByWidth(2);
				menuArrows2 = new Sprite("menuarrows2.png").splitByWidth(2);
				try {
					// An optional sprite. If it is missing it stays null, and paintHeader skips
					// it.
					topPanel = new Sprite("toppanel.png");
				} catch (Exception ex) {}
				scrollArrows = AnimatedSprite.loadSprites("scrollbar_arrow");
				int stripLength = gapY + scrollArrows[1].height;
				edgeStripLeft = createStrip(stripLength, 0, 0, false);
				edgeStripRight = createStrip(stripLength, 0, 0, true);
				edgeStripTop = createStrip(stripLength, 1, 0, false);
				edgeStripBottom = createStrip(stripLength, 1, 0, true);
				GameScreen.midiControl(4, 0);
				GameScreen.midiControl(4, 8);
				GameScreen.midiControl(4, 9);
				commonRes = 4;
			}
			commonRes &= 4;
			if (needsLoad(notAllowedRes)) {
				notAllowed = new Sprite("not_allowed.png");
				notAllowedRes = 4;
			} else if (needsUnload(notAllowedRes)) {
				notAllowed = null;
				notAllowedRes = 0;
			}
			notAllowedRes &= 4;
			if (needsLoad(cornerRes)) {
				cornerSprites = AnimatedSprite.loadSprites("corner");
				cornerRes = 4;
			} else if (needsUnload(cornerRes)) {
				cornerSprites = null;
				cornerRes = 0;
			}
			cornerRes &= 4;
			if (needsLoad(gradientRes)) {
				gradientCorners = AnimatedSprite.loadSprites("gradient_corners");
				gradientRes = 4;
			} else if (needsUnload(gradientRes)) {
				gradientCorners = null;
				gradientRes = 0;
			}
			gradientRes &= 4;
			if (needsLoad(coinRes)) {
				byte[] coinData = ResourceLoader.readResource("coin_0.png");
				Sprite coin = new Sprite(coinData, "coin_novice");
				// The coin strip holds square frames, so the frame count is its width over its
				// height.
				int frames = coin.width / coin.height;
				coinSprites = new Sprite[5][frames];
				coinSprites[0][0] = coin;
				// The other coins are recoloured copies of the first one
				for (int i = 1; i < 5; ++i) {
					byte[] palette = ResourceLoader.readResource(new StringBuffer().append("coin_").append(i).append(".plte").toString());
					coinSprites[i][0] = new Sprite(Config.applyPalette(coinData, palette), new StringBuffer().append("coin ").append(i).toString());
				}
				for (int i = 0; i < coinSprites.length; ++i) {
					coinSprites[i] = coinSprites[i][0].splitByWidth(frames);
				}
				coinRes = 4;
			} else if (needsUnload(coinRes)) {
				coinSprites = null;
				coinRes = 0;
			}
			coinRes &= 4;
			if (needsLoad(mainMenuRes)) {
				try {
					mainMenuBackground = new Sprite("mainmenu_bg.png");
				} catch (Exception ex) {}
				highlightStrip = createStrip(scaleWidth(20), 0, 16225053, false);
				mainMenuRes = 4;
			} else if (needsUnload(mainMenuRes)) {
				releaseStrip(highlightStrip);
				mainMenuRes = 0;
			}
			mainMenuRes &= 4;
			if (needsLoad(championshipRes)) {
				try {
					locationIcons = AnimatedSprite.loadSprites("location_icons");
				} catch (Exception ex) {}
				rhombus = new Sprite("rhombus.png");
				championshipArrows = new Sprite("championship_arrows.png").splitByWidth(2);
				championshipRes = 4;
			} else if (needsUnload(championshipRes)) {
				locationIcons = null;
				rhombus = null;
				championshipArrows = null;
				championshipRes = 0;
			}
			championshipRes &= 4;
			if (needsLoad(challengeRes)) {
				challengeIcons = AnimatedSprite.loadSprites("challenge_icons");
				challengeRes = 4;
			} else if (needsUnload(challengeRes)) {
				// Keeps the icon at RaceScreen.gameMode, because the loading tip still draws it.
				for (int i = 0; i < challengeIcons.length; ++i) {
					// The icon for the current challenge type is kept. The loading tip still draws
					// challengeIcons[RaceScreen.gameMode] after this set is released.
					if (i != RaceScreen.gameMode) {
						challengeIcons[i] = null;
					}
				}
				challengeRes = 0;
			}
			challengeRes &= 4;
			if (needsLoad(carRes)) {
				// Each ticker strip is half the width left of the screen after the scrollbar and
				// three margins.
				int stripLength = GameScreen.screenWidth - (scrollArrows[0].width + marginX * 3) >> 1;
				tickerStripLeft = createStrip(stripLength, 0, 0, false);
				tickerStripRight = createStrip(stripLength, 0, 0, true);
				carIcons = AnimatedSprite.loadSprites("car_icons");
				carLogos = AnimatedSprite.loadSprites("car_logos");
				carBackground = new Sprite("car_selection_bg.png");
				statOn = new Sprite("stat_on.png");
				statOff = new Sprite("stat_off.png");
				lockSprite = new Sprite("lock.png");
				carRes = 4;
			} else if (needsUnload(carRes)) {
				releaseStrip(tickerStripLeft);
				releaseStrip(tickerStripRight);
				carIcons = null;
				carLogos = null;
				carBackground = null;
				statOn = null;
				statOff = null;
				lockSprite = null;
				carRes = 0;
			}
			carRes &= 4;
			if (needsLoad(flagRes)) {
				try {
					flagSprites = AnimatedSprite.loadSprites("flag");
				} catch (Exception ex) {}
				flagRes = 4;
			} else if (needsUnload(flagRes)) {
				flagSprites = null;
				flagRes = 0;
			}
			flagRes &= 4;
		} catch (Exception ex) {}
	}

	/**
	 * Moves the loader back to just off the right edge. With a tip, it picks a random tip (6, or 4
	 * without full features), prefixes text 241, wraps it beside the mode icon and grows the box
	 * when the lines need more height. gradientCorners and the mode icon must be loaded.
	 */
	public static void initLoading(boolean showTip) {
		loaderX = GameScreen.screenWidth + loaderFade;
		if (loaderStripLeft == -1) {
			loaderStripLeft = createStrip(loaderFade, 0, 16225053, true);
		}
		if (loaderStripRight == -1) {
			loaderStripRight = createStrip(loaderFade, 0, 16225053, false);
		}
		if (showTip) {
			tipBoxHeight = tipBoxMinHeight;
			short corner = gradientCorners[0].width;
			int inset = corner - 1;
			int iconSpace = challengeIcons[RaceScreen.gameMode].width + (marginX << 1);
			int textWidth = tipBoxWidth - iconSpace - inset;
			int tipCount = 6;
			if (!Config.fullFeatures) {
				tipCount -= 2;
			}
			int tipId = 235 + Config.randomInt(tipCount);
			wrappedText = Config.wrapText(stripAccents(new StringBuffer().append(Config.texts[241]).append(Config.texts[tipId]).toString()), textWidth - scaleWidth(2), 1);
			tipTextHeight = tipBoxMinHeight - (corner << 1) + 2;
			int linesHeight = BitmapFont.lineHeight[1] * wrappedText.length;
			// The box and the text area grow by the same amount.
			if (tipTextHeight < linesHeight) {
				int extra = linesHeight - tipTextHeight;
				tipBoxHeight += extra;
				tipTextHeight += extra;
			}
		} else {
			wrappedText = null;
		}
	}

	/**
	 * Falls back to "..." while the texts are not loaded yet.
	 */
	public static void paintLoading(Graphics graphics) {
		paintLoadingText(graphics, Config.texts != null ? Config.texts[249] : "...");
	}

	/**
	 * Simple mode shows only centred text. Otherwise it draws the header once common assets are
	 * loaded, the moving bar behind the text when bitmap font 1 is loaded, and the tip box.
	 * Without font 1, the text uses the system font at screen centre, anchored top and horizontal
	 * centre.
	 */
	public static void paintLoadingText(Graphics graphics, String text) {
		Config.clearScreen(graphics, 0);
		if (!Config.simpleLoading) {
			int lineY = headerTop + headerHeight - 1;
			if (commonRes == 4) {
				paintHeader(graphics, -1, -1, false);
			}
			int textX = scaleWidth(7);
			int textY = lineY - marginY - BitmapFont.cellHeight[1];
			if (!Config.hideLoadingText) {
				if (BitmapFont.loaded[1]) {
					int barY = textY - marginY;
					int barHeight = BitmapFont.cellHeight[1] + (marginY << 1);
					graphics.setColor(16225053);
					GameScreen.fillRectangle(graphics, loaderX, barY, loaderWidth, barHeight);
					for (int y = barY; y < barY + barHeight; ++y) {
						paintStrip(loaderStripLeft, graphics, loaderX, y, 24);
						paintStrip(loaderStripRight, graphics, loaderX + loaderWidth, y, 20);
					}
				}
				if (BitmapFont.loaded[1]) {
					BitmapFont.drawString(1, graphics, text, textX, textY, 20);
				} else {
					graphics.setColor(16777215);
					graphics.drawString(text, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 17);
				}
			}
			if (wrappedText != null) {
				int boxX = scaleWidth(12);
				// The tip box is centred in the height below the first 25 pixels.
				int boxY = 25 + (GameScreen.screenHeight - 25 - tipBoxHeight >> 1);
				paintButton(graphics, boxX, boxY, tipBoxWidth, tipBoxHeight, 0);
				int inset = gradientCorners[0].width - 1;
				int iconSpace = challengeIcons[RaceScreen.gameMode].width + (marginX << 1);
				int textWidth = tipBoxWidth - iconSpace - inset;
				graphics.setColor(0);
				int textBoxX = boxX + tipBoxWidth - inset - textWidth;
				int tipY = boxY + inset;
				GameScreen.fillRectangle(graphics, textBoxX, tipY, textWidth, tipTextHeight);
				for (int i = 0; i < wrappedText.length; ++i) {
					BitmapFont.drawString(1, graphics, wrappedText[i], textBoxX + (textWidth >> 1), tipY, 17);
					tipY += BitmapFont.lineHeight[1];
				}
				int iconY = tipBoxHeight - challengeIcons[RaceScreen.gameMode].height >> 1;
				challengeIcons[RaceScreen.gameMode].draw(graphics, boxX + marginX, boxY + iconY);
			}
			return;
		}
		if (BitmapFont.loaded[1]) {
			BitmapFont.drawString(1, graphics, text, GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) - BitmapFont.lineHeight[1], 17);
		} else {
			graphics.setColor(16777215);
			graphics.drawString(text, GameScreen.screenWidth >> 1, GameScreen.screenHeight - graphics.getFont().getBaselinePosition() >> 1, 17);
		}
	}

	/**
	 * At most one step per 10 ms while loading is animated. It asks for a repaint and moves the
	 * bar left by 10% of the width, restarting off the right edge once the bar and both fades are
	 * past the left.
	 */
	public static void updateLoading() {
		if (Config.loadingAnimated && System.currentTimeMillis() - lastAnimTime >= 10L) {
			Config.requestRepaint();
			loaderX -= scaleWidth(10);
			if (loaderX + loaderSpan < 0) {
				loaderX = GameScreen.screenWidth + loaderFade;
			}
			lastAnimTime = System.currentTimeMillis();
		}
	}
}
