/*
 * Loads the game's text, a packed resource index, fonts, sprite images with their frame tables,
 * sounds and the saved record, then draws the dialog box, HUD slots, pause panel and menus from
 * that shared static state. loadAll runs the loading steps in a fixed order and bumps
 * Game.fadeTarget after each so a progress display can advance. The index from loadIndex must be
 * in place before any loadBytes call, because packed files are read from numbered "/binN"
 * resources through openEntry and loadBytes, which share binStream, binPos and binIndex. Menus
 * come from menuTable rows, and setMenu, drawMenu, handleInput, activateItem and performAction all
 * read and change currentMenu, selectedPos and selectedIndex.
 */
import com.nokia.mid.ui.DirectGraphics;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameResources {
	/**
	 * Text table indexed by text id, filled by loadStrings. loadAll and wrapText later rewrite
	 * some entries in place with '|' breaks, so callers see wrapped text for those ids.
	 */
	public static String[] texts;
	/**
	 * Most bytes held by one "/binN" file, read from the index header. loadBytes moves to the next
	 * numbered file once this many bytes of the current one are used up.
	 */
	private static int chunkSize;
	private static int entryCount;
	/**
	 * Parallel arrays, one slot per index entry, addressed by the index findEntry returns: byte
	 * length, bin file number and starting byte offset inside that bin.
	 */
	private static int[] entryLengths;
	private static int[] entryBins;
	private static int[] entryOffsets;
	private static String[] entryNames;
	/**
	 * Stream and read position shared by openEntry and loadBytes. binIndex names the "/binN" file
	 * currently open and advances when an entry spills into the next file.
	 */
	private static InputStream binStream;
	private static int binPos;
	private static int entryIndex;
	private static int binIndex;
	public static boolean allComplete;
	public static boolean hasContinue;
	/**
	 * Settings flags stored as 0 (on) or 1 (off). performAction flips them with 1 - value, and
	 * drawMenu uses them to pick text 96 or 97.
	 */
	public static int musicOff;
	public static int effectsOff;
	public static int vibrateOff;
	/**
	 * Highest unlocked level. It sizes the level-select menu built by setMenu(10) and is saved as
	 * byte 6 of the record.
	 */
	public static byte furthestLevel;
	/**
	 * Completion percentage per level, 13 entries allocated by initDefaults. saveGame sets
	 * allComplete only when every entry is 100.
	 */
	public static byte[] percents;
	// Filled by GameData.init: settings[18] and settings[19] pick the cell of table that holds the
	// start health.
	public static byte[] settings;
	public static byte[][] table;
	public static Random random = new Random();
	/**
	 * Image ids are positions in this array. Names starting with '*' are never loaded (loadImage
	 * returns -1), and a leading '_' or ':' is stripped before building file names. Direction
	 * groups such as "bruceu" at index 8 are laid out so drawFrame can add a direction 0 to 4 to
	 * the group index.
	 */
	private static final String[] resourceNames = { "shadow", "pickups", "faces", "subgame1", "subgame2", "subgame3",
			"hostages", "van2", "bruceu", "_bruceur", "brucer", "_brucedr", "bruced", "*brucedl", "*brucel",
			"*bruceul", "legsu", "_legsur", "legsr", "_legsdr", "legsd", "*legsdl", "*legsl", "*legsul", "door",
			"enemyu", "_enemyur", "enemyr", "_enemydr", "enemyd", "*spare", "*spare", "*spare", ":fxu", "_fxur", ":fxr",
			"_fxdr", ":fxd", "*fxdl", "*fxl", "*fxul", "title", "titlehi", "pictures",
			"props", "bdie", "liftdoor", "edie", "carpet01", "floor01", "floor02", "floor03", "outside", "tops01",
			"tops02", "walls01", "walls03", "walls04", "shelves", "concretefloor", "concretefloor2", "garageexit",
			"van", "lobby01", "toilet", "scenery", "office", "lift", "construct" };
	public static final int resourceCount = resourceNames.length;
	/**
	 * Per-id image data. imageWidths caches the sheet width that mirrored drawing needs, and
	 * loadImage sets imageKinds to 0 after each load.
	 */
	public static Image[] images;
	public static int[] imageWidths;
	public static byte[] imageKinds;
	public static boolean[] imageCached;
	/**
	 * Two bytes per frame number: the resource index of its group and a record number. Each record
	 * is six bytes in that resource's entry in frameFiles: sheet x, sheet y, width, height, shift
	 * x, shift y.
	 */
	public static byte[] frameData;
	public static byte[][] frameFiles;
	/**
	 * Scratch values overwritten by every drawFrame, frameWidth and frameHeight call.
	 */
	private static byte frameX;
	private static byte frameY;
	private static byte frameWidth;
	private static byte frameHeight;
	private static byte frameShiftX;
	private static byte frameShiftY;
	private static byte frameGroup;
	private static byte frameDirection;
	private static int frameOffset;
	private static int clipX;
	private static int clipY;
	/**
	 * PNG recolouring state: the CRC lookup table, the bytes of the image being loaded, and the
	 * palette chunk's data offset, length and entry count found by checkPng.
	 */
	private static int[] crcTable;
	private static byte[] pngData;
	private static int dataStart;
	private static int dataLength;
	private static int paletteSize;
	/**
	 * Digit strip loaded by loadNumbers. It holds 11 equal cells stacked vertically, and
	 * drawNumber uses cells 0 to 9.
	 */
	private static Image numberImage;
	private static int digitWidth;
	private static int digitHeight;
	/**
	 * One player per entry of trackNames. playSound puts a sound id in currentTrack, and
	 * resumeMusic starts that player and then moves nextTrack into currentTrack.
	 */
	public static Player[] players;
	public static int currentTrack;
	public static int nextTrack;
	/**
	 * Two bytes per track: a type (1 loads as WAV and prefetches, 0 loads as MIDI and realizes)
	 * and a volume level. For example, track 4 "4.wav" has type 1 and volume 60.
	 */
	public static byte[] trackSettings = { 0, 20, 1, 50, 0, 50, 0, 50, 1, 60, 0, 50, 0, 60 };
	/**
	 * Vibration length in milliseconds for each sound id passed to playSound. 0 means that sound
	 * does not vibrate.
	 */
	public static short[] vibrationLengths = { 0, 150, 1000, 100, 100, 0, 100 };
	public static final String[] trackNames = { "title.mid", "1.wav", "explosion.mid", "item.mid", "4.wav", "move.mid",
			"open.mid" };
	/**
	 * Wrapped text of the open dialog, or null when no dialog is shown. showDialog does nothing
	 * while it is non-null.
	 */
	public static String dialogText = null;
	public static int dialogWidth;
	public static int dialogHeight;
	public static int dialogX;
	public static int dialogY;
	/**
	 * Vertical pixel shift of the dialog text. It is 0 at the top and becomes negative as
	 * scrollDialog moves down by lineHeight steps.
	 */
	public static int scrollOffset = 0;
	public static int textIndent;
	public static int iconOffset;
	public static boolean autoClose;
	public static Image fontImage;
	public static BitmapFont font;
	private static int lineHeight;
	public static int headerIndex;
	public static int iconFrame;
	public static int autoCloseTimer;
	public static int autoCloseDelay;
	public static int leftChoice;
	public static int rightChoice;
	public static boolean canScrollUp;
	public static boolean canScrollDown;
	private static int panelX;
	private static int panelY;
	private static int blinkCounter;
	/**
	 * Per-slot HUD state, seven entries created by initSlots. slotState uses the codes listed
	 * above drawSlots, and slotSpeed is the horizontal step in pixels per frame.
	 */
	public static int[] slotX;
	public static int[] slotSpeed;
	public static int[] slotY;
	public static int[] slotState;
	public static int[] slotTimer;
	public static int[] slotType;
	public static int[] slotValue;
	public static String scrollText;
	public static int currentMenu;
	public static int menuAction;
	public static int menuType;
	public static int itemCount;
	public static int textX;
	public static int textY;
	public static int listX;
	public static int listY;
	public static int listWidth;
	public static int listHeight;
	public static int scrollPos;
	public static int rowHeight;
	public static int selectedPos;
	public static int selectedIndex;
	public static int actionCount;
	public static boolean canScrollUpText;
	public static boolean canScrollDownText;
	/**
	 * Each row is [title id, type, then pairs of (text id, target)]. Type 200 is a left/right
	 * choice list; type 201 shows the text whose id sits at position 2 as scrolling text. For
	 * example, row 3 {89, 201, 90} shows texts[90], which appendVersion extended with the version
	 * string. Targets below 100 open that menu row, and 100 to 199 run performAction.
	 */
	public static final int[][] menuTable = { { 51, 200, 49, 102, 56, 2, 93, 4, 89, 3, 50, 103 },
			{ 51, 200, 52, 10, 49, 102, 56, 2, 93, 4, 89, 3, 50, 103 }, { 56, 200, 91, 109, 92, 110 }, { 89, 201, 90 },
			{ 93, 201, 94 }, { 91, 201, 91 }, { 92, 201, 92 }, { 95, 200, 52, 108, 56, 2, 50, 103 },
			{ 1000, 200, 1000, 112 }, { 95, 200, 52, 108, 56, 2, 50, 103, 110, 113 }, { 52, 200, 1001, 111 },
			{ 51, 200, 52, 10, 49, 102, 128, 114, 56, 2, 93, 4, 89, 3, 50, 103 },
			{ 51, 200, 49, 102, 128, 114, 56, 2, 93, 4, 89, 3, 50, 103 } };
	/**
	 * Title-screen sparkles, three of them, with positions and velocities in 8.8 fixed point. Each
	 * one eases its velocity toward targetVel for stepsLeft frames and then picks a new target.
	 */
	public static int[] particleX;
	public static int[] particleY;
	public static int[] velocityX;
	public static int[] velocityY;
	public static int[] targetVelX;
	public static int[] targetVelY;
	public static int[] stepsLeft;

	/**
	 * Order matters here. appendVersion reads a plain resource before the index exists, every
	 * later step reads through loadBytes, initDefaults allocates percents before loadSave fills
	 * it, and saveGame then writes the record back, which creates it on first run. The final wraps
	 * fit texts 0 to 47 into 117 pixels, and texts 122 and 132 into the 112-pixel width drawPanel
	 * uses.
	 */
	public static final void loadAll() {
		appendVersion();
		Game.fadeTarget++;
		loadIndex("/res-head.bin");
		Game.fadeTarget++;
		loadFonts();
		Game.fadeTarget++;
		GameData.init();
		initDefaults();
		Game.fadeTarget++;
		loadSave();
		Game.fadeTarget++;
		saveGame();
		Game.fadeTarget++;
		loadNumbers();
		Game.fadeTarget++;
		initResources();
		Game.fadeTarget++;
		loadSounds();
		for (int index = 0; index < 48; index++) {
			texts[index]=wrapText(texts[index], font, 117);
		}
		texts[132]=wrapText(texts[132], font, 112);
		texts[122]=wrapText(texts[122], font, 112);
	}

	/**
	 * Drops the image, index, sound and digit references. After this the index is gone, so
	 * loadBytes cannot be used until loadIndex runs again.
	 */
	public static final void releaseAll() {
		clearImages();
		clearIndex();
		releaseSounds();
		releaseNumbers();
	}

	/**
	 * Loads every text, then appends "v", the MIDlet-Version application property and three '|'
	 * breaks to text 90.
	 */
	public static final void appendVersion() {
		loadStrings("tx");
		texts[90] = new StringBuffer().append(texts[90]).append("v")
		.append(GameCanvas2.midlet.getAppProperty("MIDlet-Version")).append("|||")
		.toString();
	}

	/**
	 * Reads the resource "/" + name: it skips a 2-byte header, then reads 139 UTF-16 strings in
	 * order. Any exception closes the stream and returns false, which leaves the texts array
	 * freshly allocated but only partly filled.
	 */
	private static boolean loadStrings(String name) {
		boolean loaded = false;
		// The file holds 139 texts, one for each slot.
		texts = new String[139];
		InputStream stream = null;
		try {
			stream = name.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
			stream.skip(2L);
			if (stream == null) {
				return loaded;
			}
			for (int i = 0; i < 139; i++) {
				texts[i] = readString(stream);
			}
			stream.close();
			System.gc();
			loaded = true;
		} catch (Exception e) {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e2) {

				}
			}
			return false;
		}
		return loaded;
	}

	// Reads one UTF-16LE line, ended by NUL, tab, LF or CR
	private static String readString(InputStream inputStream) throws Exception {
		// Each character takes two bytes, low byte first. After the terminator the next two bytes,
		// one more code unit, are skipped as well.
		String text = "";
		while (true) {
			int read = inputStream.read() | inputStream.read() << 8;
			if (read == 0 || read == 9 || read == 10 || read == 13) {
				break;
			}
			text = new StringBuffer().append(text).append((char) read).toString();
		}
		inputStream.skip(2);
		return text;
	}

	/**
	 * Reads single-byte characters up to a CR (13), then skips the one byte after it. The CR is
	 * not part of the result.
	 */
	public static final String readLine(InputStream inputStream) throws Exception {
		String line = "";
		while (true) {
			int read = inputStream.read();
			if (read != 13) {
				line = new StringBuffer().append(line).append((char) read).toString();
			}
			if (read == 13) {
				inputStream.skip(1L);
				return line;
			}

		}
	}

	// Inserts '|' line breaks so that no line is wider than the given width
	public static final String wrapText(String text, BitmapFont bitmapFont, int maxWidth) {
		// Works on a copy ending in '|'. Spaces become '|' at the last position that still fits.
		// For example, if every character measures 5 pixels and maxWidth is 20, "ab cd ef" becomes
		// "ab|cd|ef||": "ab cd" measures 25, so the space after "ab" breaks; the same happens
		// after "cd"; and "ef" fits before the added '|'.
		StringBuffer stringBuffer = new StringBuffer(text);
		stringBuffer.append('|');
		int lastBreak = 0;
		int lineStart = 0;
		// lineStart marks the start of the current line, and lastBreak the last space or '|' at
		// which the line still fitted. Each outer pass ends one line and restarts just after that
		// break.
		while (lineStart < stringBuffer.length()) {
			int position = lastBreak;
			while (true) {
				if (position < stringBuffer.length() && stringBuffer.charAt(position) != ' ') {
					if (stringBuffer.charAt(position) == '|'
							&& bitmapFont.measureRange(stringBuffer.toString(), lineStart, position - lineStart) < maxWidth) {
						lastBreak = position;
						break;
					}
					position++;
				} else {
					// When the text up to this space is too wide, or the end has been reached, the
					// last space that still fit (lastBreak) is turned into a break.
					if (bitmapFont.measureRange(stringBuffer.toString(), lineStart, position - lineStart) >= maxWidth || position >= stringBuffer.length()) {
						stringBuffer.setCharAt(lastBreak, '|');
						break;
					}
					lastBreak = position;
					position++;
				}
			}
			lineStart = lastBreak + 1;
			lastBreak = lineStart;
		}
		// A second '|' is added, so the result ends with two breaks. countLines includes both.
		stringBuffer.append('|');
		return stringBuffer.toString();
	}

	/**
	 * Reads byte-wide characters from offset up to a CR (13). Callers skip the string length plus
	 * 2 to pass the CR and the byte after it.
	 */
	public static final String readStringAt(byte[] bytes, int offset) {
		String text = "";
		while (bytes[offset] != 13) {
			text = new StringBuffer().append(text).append((char) bytes[offset]).toString();
			offset++;
		}
		return text;
	}

	/**
	 * The index resource is plain text. Its first two numbers are chunkSize and entryCount, and
	 * then each entry is a name line followed by its length, bin number and offset, each written
	 * as a decimal line. A missing resource leaves the old arrays unchanged, and any exception is
	 * ignored.
	 */
	public static final void loadIndex(String name) {
		try {
			InputStream stream = GameCanvas2.midlet.getClass().getResourceAsStream(name);
			if (stream != null) {
				chunkSize = readInt(stream);
				entryCount = readInt(stream);
				entryNames = new String[entryCount];
				entryLengths = new int[entryCount];
				entryBins = new int[entryCount];
				entryOffsets = new int[entryCount];
				for (int index = 0; index < entryCount; index++) {
					entryNames[index] = readLine(stream);
					entryLengths[index] = readInt(stream);
					entryBins[index] = readInt(stream);
					entryOffsets[index] = readInt(stream);
				}
				stream.close();
			}
			System.gc();
		} catch (Exception e) {
		}
	}

	public static final void clearIndex() {
		entryNames = null;
		entryLengths = null;
		entryBins = null;
		entryOffsets = null;
	}

	/**
	 * Parses decimal digits up to a CR and consumes the byte after it. For example, "42" then CR
	 * and one more byte gives 4, then 4 * 10 + 2 = 42. Other characters are not rejected; they are
	 * folded in as digit - 48.
	 */
	private static int readInt(InputStream inputStream) throws Exception {
		int value = 0;
		while (true) {
			int read = inputStream.read();
			if (read != 13) {
				value = (value * 10) + (read - 48);
			}
			if (read == 13) {
				inputStream.read();
				break;
			}

		}
		return value;
	}

	/**
	 * Linear search by exact name. It returns -1 when the name is not indexed.
	 */
	private static int findEntry(String name) {
		int index = 0;
		while (index < entryCount) {
			if (entryNames[index] != null && name.equals(entryNames[index])) {
				return index;
			}
			index++;
		}
		return -1;
	}

	// Reads a packed entry, continuing into the following "/binN" files when it spans several
	public static final byte[] loadBytes(String name) {
		byte[] bytes = null;
		try {
			// openEntry positions binStream at the entry and returns its length. If the name is
			// unknown, openEntry throws, the exception is caught below, and null is returned.
			bytes = new byte[openEntry(name)];
			int length = bytes.length;
			int offset = 0;
			// binLeft is limited to what remains of the current bin file. For example, with
			// chunkSize 1000, offset 900 and length 250, 100 bytes come from this bin and the
			// other 150 from "/bin" + (binIndex + 1), starting at its byte 0.
			int binLeft = length <= chunkSize - binPos ? length : chunkSize - binPos;
			while (true) {
				// read may return fewer bytes than asked. binLeft counts what is still due from this
				// file, so the loop keeps reading until that part is filled.
				int read = binStream.read(bytes, offset, binLeft);
				offset += read;
				binLeft -= read;
				length -= read;
				if (binLeft <= 0) {
					closeBin();
					if (length > 0) {
						binIndex++;
						binStream = GameCanvas2.midlet.getClass()
								.getResourceAsStream(new StringBuffer().append("/bin").append(binIndex).toString());
						binPos = 0;
						binLeft = length < chunkSize ? length : chunkSize;
						continue;
					}
					return bytes;
				}
			}
		} catch (Exception e) {
		}
		return bytes;
	}

	/**
	 * Opens the bin file that holds the entry and skips offset bytes one read at a time, so binPos
	 * matches the stream position. It returns the entry length, which loadBytes uses to size its
	 * array. An unknown name makes the array access throw.
	 */
	public static final int openEntry(String name) throws Exception {
		entryIndex = findEntry(name);
		binStream = GameCanvas2.midlet.getClass()
				.getResourceAsStream(new StringBuffer().append("/bin").append(entryBins[entryIndex]).toString());
		binIndex = entryBins[entryIndex];
		if (binStream != null) {
			for (int index = 0; index < entryOffsets[entryIndex]; index++) {
				binStream.read();
			}
			binPos = entryOffsets[entryIndex];
		}
		return entryLengths[entryIndex];
	}

	/**
	 * Closes and forgets the current bin stream, so the next openEntry starts from a fresh stream.
	 */
	public static final void closeBin() throws Exception {
		if (binStream != null) {
			binStream.close();
			binStream = null;
		}
		System.gc();
	}

	/**
	 * Defaults used before a save is read: best time 1:30, every setting on, level 0 and 13 zeroed
	 * percentages.
	 */
	public static final void initDefaults() {
		Game.bestMinutes = 1;
		Game.bestSeconds = 30;
		allComplete = false;
		hasContinue = false;
		furthestLevel = 0;
		musicOff = 0;
		effectsOff = 0;
		vibrateOff = 0;
		Game.level = 0;
		percents = new byte[13];
	}

	// Record layout: 17 setting bytes, 13 level percentages, completion flag, best time
	public static final boolean loadSave() {
		// 33 bytes: 17 state and setting bytes, 13 percentages, 1 completion flag, and best
		// minutes and seconds.
		byte[] record = new byte[33];
		RecordStore recordStore;
		int records;
		try {
			// Opening with create set to true means the first run finds zero records, which keeps
			// the defaults from initDefaults. Only record 1 is read.
			recordStore = RecordStore.openRecordStore("-DM-DieHard-", true);
			records = recordStore.getNumRecords();
		} catch (Exception e) {

			return false;
		}
		if (records != 0) {
			try {
				recordStore.getRecord(1, record, 0);
			} catch (Exception e2) {
				return false;
			}
			hasContinue = record[0] == 1;
			musicOff = record[1];
			effectsOff = record[2];
			vibrateOff = record[3];
			// Game.flags and Game.score are stored as two bytes, high byte first, and rebuilt here
			// as shorts.
			Game.flags = (short) ((record[4] & 255) << 8 | record[5] & 255);
			furthestLevel = record[6];
			// The level is restored from the saved furthestLevel byte, which also counts how many
			// levels the level-select menu offers.
			Game.level = furthestLevel;
			Game.actionsPool = record[7];
			Game.levelTimer = record[8];
			Game.grenades = record[9];
			Game.score = (short) ((record[10] & 255) << 8 | record[11] & 255);
			Game.lives = record[12];
			Game.bonusFound = record[13] != 0;
			Game.shotsLeft = record[14];
			Game.clipsLeft = record[15];
			Game.bonusCollected = record[16] != 0;
			int offset = 17;
			// percents must already be allocated at 13 entries by initDefaults. This loop leaves offset
			// at 30, which points at the completion flag.
			for (int index = 0; index < percents.length; index++) {
				percents[index] = record[offset++];
			}
			allComplete = record[offset++] != 0;
			Game.bestMinutes = record[offset++];
			Game.bestSeconds = record[offset];
		}
		try {
			if (recordStore != null) {
				recordStore.closeRecordStore();
			}
		} catch (Exception ex) {
			return false;
		}
		return true;
	}

	/**
	 * Builds the same 33-byte layout loadSave reads. allComplete is recomputed as every entry in
	 * percents equalling 100.
	 */
	public static final boolean saveGame() {
		byte[] record = new byte[33];
		record[0] = !hasContinue ? (byte) 0 : (byte) 1;
		record[1] = (byte) musicOff;
		record[2] = (byte) effectsOff;
		record[3] = (byte) vibrateOff;
		record[4] = (byte) (Game.flags >> 8 & 255);
		record[5] = (byte) (Game.flags & 255);
		record[6] = furthestLevel;
		record[7] = Game.actionsPool;
		record[8] = Game.levelTimer;
		record[9] = Game.grenades;
		record[10] = (byte) (Game.score >> 8 & 255);
		record[11] = (byte) (Game.score & 255);
		record[12] = Game.lives;
		record[13] = !Game.bonusFound ? (byte) 0 : (byte) 1;
		record[14] = Game.shotsLeft;
		record[15] = Game.clipsLeft;
		record[16] = !Game.bonusCollected ? (byte) 0 : (byte) 1;
		int offset = 17;
		allComplete = true;
		for (int index = 0; index < percents.length; index++) {
			record[offset++] = percents[index];
			if (percents[index] != 100) {
				allComplete = false;
			}
		}
		record[offset++] = !allComplete ? (byte) 0 : (byte) 1;
		record[offset++] = Game.bestMinutes;
		record[offset] = Game.bestSeconds;
		RecordStore recordStore = null;
		try {
			recordStore  = RecordStore.openRecordStore("-DM-DieHard-", true);

			// Record 1 is overwritten when exactly one record exists; otherwise a new record is
			// added. The finally block closes the store on both success and failure.
			if (recordStore.getNumRecords() == 1) {
				recordStore.setRecord(1, record, 0, record.length);
			} else {
				recordStore.addRecord( record, 0, record.length);
			}
		
			} catch (Exception e) {

				return false;
			}
			finally {
				try {
					if (recordStore != null) {
						recordStore.closeRecordStore();
					}
					
				} catch (Exception e2) {
				}
			}
		
		
		return true;
	}

	/**
	 * Returns a value from min up to max - 1. For example, randomRange(-128, 128) takes
	 * abs(nextInt() % 256), which is 0 to 255, and adds -128, giving -128 to 127. Equal bounds
	 * return min without using the generator.
	 */
	public static final int randomRange(int min, int max) {
		if (max - min == 0) {
			return min;
		}
		return Math.abs(random.nextInt() % (max - min)) + min;
	}

	/**
	 * The CRC table must exist before any recoloured PNG is loaded, and the image arrays before
	 * loadList loads the images named in "core.lst".
	 */
	public static final void initResources() {
		Game.fadeTarget++;
		buildCrcTable();
		images = new Image[resourceCount];
		imageWidths = new int[resourceCount];
		imageCached = new boolean[resourceCount];
		imageKinds = new byte[resourceCount];
		Game.fadeTarget++;
		loadFrames();
		Game.fadeTarget++;
		loadList("core.lst");
	}

	/**
	 * Looks up an image with kind 0, loading it if needed, and returns its id or -1.
	 */
	public static final int imageId(String name) {
		return findImage(name, (byte) 0);
	}

	/**
	 * Returns the id at once when the name is loaded with the requested kind; otherwise it falls
	 * through to loadImage.
	 */
	public static final int findImage(String name, byte kind) {
		int index = 0;
		while (index < resourceCount) {
			if (resourceNames[index].compareTo(name) == 0 && images[index] != null && imageKinds[index] == kind) {
				return index;
			}
			index++;
		}
		return loadImage(name, kind);
	}

	/**
	 * Returns -1 for names starting with '*', for names not in resourceNames, and when the image
	 * is already loaded with the requested kind; findImage catches that last case first and
	 * returns its id. Loads pass palette 0, so the PNG bytes are used unmodified.
	 */
	public static final int loadImage(String name, byte kind) {
		int index = 0;
		if (name.charAt(0) == '*') {
			return -1;
		}
		while (index < resourceNames.length && resourceNames[index].compareTo(name) != 0) {
			index++;
		}
		if (index == resourceNames.length) {
			return -1;
		}
		if (images[index] != null && imageCached[index]) {
			return index;
		}
		if (images[index] != null && imageKinds[index] == kind) {
			return -1;
		}
		images[index] = null;
		if (name.charAt(0) == '_') {
			name = name.substring(1);
		}
		if (name.charAt(0) == ':') {
			name = name.substring(1);
		}
		try {
			pngData = null;
			loadPng(name, 0);
			imageCached[index] = false;
			int offset = 0;
			while (true) {
				// Scans the PNG bytes for a chunk tag. Either way imageCached ends up false, so
				// the imageCached check above never returns early.
				if (offset >= pngData.length - 4) {
					break;
				} else if (pngData[offset] == 116 && pngData[offset + 1] == 82 && pngData[offset + 2] == 78 && pngData[offset + 3] == 83) {
					imageCached[index] = false;
					break;
				} else {
					offset++;
				}
			}
			if (pngData != null) {
				images[index] = Image.createImage(pngData, 0, pngData.length);
				imageWidths[index] = images[index].getWidth();
				imageKinds[index] = 0;
				return index;
			}
			return -1;
		} catch (Exception e) {
			images[index] = null;
		}
		return -1;
	}

	/**
	 * The list holds pairs of CR-ended lines: an image name, then its kind as a decimal byte. Each
	 * image loaded advances Game.fadeTarget by one.
	 */
	public static final void loadList(String name) {
		int offset = 0;
		byte[] list = loadBytes(name);
		while (offset < list.length) {
			String imageName = readStringAt(list, offset);
			offset += imageName.length() + 2;
			String kind = readStringAt(list, offset);
			offset += kind.length() + 2;
			loadImage(imageName, Byte.parseByte(kind));
			Game.fadeTarget++;
		}
	}

	/**
	 * Finds the first matching name and calls collectGarbage, which only requests a garbage
	 * collection; the image slot is left as it is.
	 */
	public static final void releaseImageNamed(String name) {
		for (int index = 0; index < resourceNames.length; index++) {
			if (resourceNames[index].compareTo(name) == 0) {
				collectGarbage(index);
				return;
			}
		}
	}

	public static final void collectGarbage(int index) {
		System.gc();
	}

	/**
	 * Matches by reference against the loaded images and, as with releaseImageNamed, only requests
	 * garbage collection.
	 */
	public static final void releaseImage(Image image) {
		for (int index = 0; index < resourceNames.length; index++) {
			if (images[index] == image) {
				collectGarbage(index);
				return;
			}
		}
	}

	public static final void clearImages() {
		images = null;
		imageWidths = null;
		frameFiles = null;
		frameData = null;
	}

	/**
	 * Loads name + ".fr" for every resource, stripping a leading '_' or ':'. A name absent from
	 * the index, such as the '*' names, gets null, because loadBytes returns null when openEntry
	 * fails.
	 */
	public static final void loadFrames() {
		frameData = loadBytes("frames.bin");
		int index = 0;
		frameFiles = new byte[resourceNames.length][];
		while (true) {
			if (index >= resourceNames.length) {
				break;
			} else if (resourceNames[index].charAt(0) == '_') {
				frameFiles[index] = loadBytes(new StringBuffer().append(resourceNames[index].substring(1)).append(".fr").toString());
			} else if (resourceNames[index].charAt(0) == ':') {
				frameFiles[index] = loadBytes(new StringBuffer().append(resourceNames[index].substring(1)).append(".fr").toString());
			} else {
				frameFiles[index] = loadBytes(new StringBuffer().append(resourceNames[index]).append(".fr").toString());
			}
			index++;
		}
	}

	// Directions above 4 reuse the mirrored sprite sheet and draw it flipped horizontally
	public static final void drawFrame(Graphics graphics, int frame, int direction, int x, int y) {
		// The frame number picks two bytes of frameData. The record number times 6 is the byte
		// offset of that frame's record in the group's .fr data.
		frameGroup = frameData[frame << 1];
		frameOffset = frameData[(frame << 1) + 1] * 6;
		frameDirection = (byte) direction;
		// Direction 5 folds to 3, 6 to 2 and 7 to 1. For a group starting at "bruceu" (index 8),
		// direction 6 draws "brucer" (index 10) flipped, because the '*' entries for the
		// left-facing directions are never loaded.
		if (direction > 4) {
			direction = 8 - direction;
		}
		frameX = frameFiles[frameGroup + direction][frameOffset++];
		frameY = frameFiles[frameGroup + direction][frameOffset++];
		frameWidth = frameFiles[frameGroup + direction][frameOffset++];
		frameHeight = frameFiles[frameGroup + direction][frameOffset++];
		frameShiftX = frameFiles[frameGroup + direction][frameOffset++];
		frameShiftY = frameFiles[frameGroup + direction][frameOffset];
		// In state 5 the game-area clip is used; any other state resets to the full clip. The
		// frame clip below is intersected with that.
		if (Game.state == 5) {
			GameCanvas2.setGameClip(graphics);
		} else {
			GameCanvas2.resetClip(graphics);
		}
		if (frameDirection > 4) {
			// Mirrored frames are drawn through canvasGraphics with FLIP_HORIZONTAL, and x is
			// measured from the right edge of the sheet so the flip lands at the same anchor.
			graphics.clipRect(x - (frameWidth - frameShiftX), y - frameShiftY, frameWidth, frameHeight);
			GameCanvas2.canvasGraphics.drawImage(images[frameGroup + direction], x - (imageWidths[frameGroup + direction] - (frameX + frameShiftX)), y - (frameY + frameShiftY), Graphics.TOP | Graphics.LEFT, DirectGraphics.FLIP_HORIZONTAL);
			return;
		}
		// The sheet is drawn offset so that the frame's cell at (frameX, frameY) lands at x -
		// frameShiftX, y - frameShiftY, and the clip exposes only that cell.
		clipX = x - frameShiftX;
		clipY = y - frameShiftY;
		if (x < 0) {
			frameWidth = (byte) (frameWidth + x);
			x = 0;
		}
		if (y < 0) {
			frameHeight = (byte) (frameHeight + y);
			y = 0;
		}
		if (clipX + frameWidth >= 0 && clipY + frameHeight >= 0) {
			graphics.clipRect(clipX, clipY, frameWidth, frameHeight);
			graphics.drawImage(images[frameGroup + direction], x - (frameX + frameShiftX), y - (frameY + frameShiftY), Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Reads the width byte of the frame's record in the group's first (direction 0) frame file,
	 * without drawing. frameHeight reads the height byte the same way.
	 */
	public static final int frameWidth(int frame) {
		frameGroup = frameData[frame << 1];
		frameOffset = frameData[(frame << 1) + 1] * 6;
		return frameFiles[frameGroup][frameOffset + 2];
	}

	public static final int frameHeight(int frame) {
		frameGroup = frameData[frame << 1];
		frameOffset = frameData[(frame << 1) + 1] * 6;
		return frameFiles[frameGroup][frameOffset + 3];
	}

	// CRC-32 table used to fix up the PNG palette chunk after recolouring
	private static void buildCrcTable() {
		// Each entry is the byte value run through eight rounds of shift right, xoring in the
		// constant when the low bit was set.
		int value = 0;
		crcTable = new int[256];
		while (value < 256) {
			int crc = value;
			for (int bit = 0; bit < 8; bit++) {
				if ((crc & 1) != 0) {
					crc = -306674912 ^ (crc >>> 1);
				} else {
					crc >>>= 1;
				}
			}
			crcTable[value] = crc;
			value++;
		}
	}

	/**
	 * With palette 0 the file bytes are kept as loaded. Otherwise name + ".p" + palette supplies
	 * RGB triples written into the palette chunk in order, and the chunk CRC is recomputed so
	 * createImage accepts the data. Exceptions are printed and leave the bytes partly changed.
	 */
	private static void loadPng(String name, int palette) {
		pngData = loadBytes(new StringBuffer().append(name).append(".png").toString());
		if (palette != 0) {
			try {
				checkPng();
				byte[] colors = loadBytes(new StringBuffer().append(name).append(".p").append(palette).toString());
				for (int offset = 0; offset < colors.length; offset += 3) {
					setPaletteColor(offset / 3, colors[offset], colors[offset + 1], colors[offset + 2]);
				}
				writeCrc(dataStart, dataLength);
			} catch (Exception e) {
				System.out.println(new StringBuffer().append("fook:").append(e).toString());
			}
		}
	}

	/**
	 * The CRC covers the 4-byte chunk type just before the data, plus the data, and is written
	 * high byte first right after the data. For example, with start 41 and length 48 it covers
	 * bytes 37 to 88 and is stored at 89 to 92.
	 */
	private static void writeCrc(int start, int length) {
		int crc = -1;
		int from = start - 4;
		int count = length + 4;
		int offset = 0;
		while (offset < count) {
			crc = crcTable[(pngData[from + offset] ^ crc) & 255] ^ (crc >>> 8);
			offset++;
		}
		int checksum = crc ^ -1;
		int end = from + count;
		pngData[end + 0] = (byte) ((checksum >>> 24) & 255);
		pngData[end + 1] = (byte) ((checksum >>> 16) & 255);
		pngData[end + 2] = (byte) ((checksum >>> 8) & 255);
		pngData[end + 3] = (byte) (checksum & 255);
	}

	// Checks for an indexed-colour PNG and locates its PLTE chunk
	private static void checkPng() throws Exception {
		if (pngData == null) {
			throw new Exception();
		} else if (pngData[0] != -119) {
			throw new Exception();
		} else if (pngData[1] != 80) {
			throw new Exception();
		} else if (pngData[2] != 78) {
			throw new Exception();
		} else if (pngData[3] != 71) {
			throw new Exception();
		} else if (pngData[4] != 13) {
			throw new Exception();
		} else if (pngData[5] != 10) {
			throw new Exception();
		} else if (pngData[6] != 26) {
			throw new Exception();
		} else if (pngData[7] != 10) {
			throw new Exception();
		} else {
			// offset skips the 8-byte signature, the length and type of the first chunk, its data, and
			// its CRC, which lands on the second chunk.
			int offset = (((((pngData[8] & 255) << 24) | ((pngData[9] & 255) << 16)) | ((pngData[10] & 255) << 8)) | (pngData[11] & 255)) + 20;
			// The first chunk's type must match a fixed constant, and byte 25, the colour-type
			// field of that chunk's data, must be 3.
			if ((((((pngData[12] & 255) << 24) | ((pngData[13] & 255) << 16)) | ((pngData[14] & 255) << 8)) | (pngData[15] & 255)) != 1229472850) {
				throw new Exception();
			} else if (pngData[25] != 3) {
				throw new Exception();
			} else {
				// Walks each chunk as 8 header bytes, its data, and a 4-byte CRC, recording the
				// chunk whose type matches the palette constant. Its length must be a multiple of
				// 3, and dataStart staying 0 means none was found.
				while (offset < pngData.length) {
					int chunkLength = ((((pngData[offset] & 255) << 24) | ((pngData[offset + 1] & 255) << 16)) | ((pngData[offset + 2] & 255) << 8)) | (pngData[offset + 3] & 255);
					if ((((((pngData[offset + 4] & 255) << 24) | ((pngData[offset + 5] & 255) << 16)) | ((pngData[offset + 6] & 255) << 8)) | (pngData[offset + 7] & 255)) == 1347179589) {
						dataStart = offset + 8;
						dataLength = chunkLength;
						paletteSize = dataLength / 3;
						if (paletteSize * 3 != dataLength) {
							throw new Exception();
						}
					}
					offset += 8 + chunkLength + 4;
				}
				if (dataStart == 0) {
					throw new Exception();
				}
			}
		}
	}

	public static final void setPaletteColor(int index, int red, int green, int blue) {
		if (index < paletteSize) {
			// Converts a palette index into a byte offset: dataStart + 3 * index. Indices past
			// paletteSize are ignored.
			index += dataStart + (index << 1);
			// For index 2 and dataStart 41, index becomes 2 + 41 + 4 = 47, so red, green and blue
			// go to bytes 47, 48 and 49.
			pngData[index++] = (byte) red;
			pngData[index++] = (byte) green;
			pngData[index] = (byte) blue;
		}
	}

	/**
	 * The strip is one digit wide and eleven cells tall, so the cell height is the image height
	 * divided by 11.
	 */
	public static final void loadNumbers() {
		byte[] bytes = loadBytes("numbers.png");
		numberImage = Image.createImage(bytes, 0, bytes.length);
		digitWidth = numberImage.getWidth();
		digitHeight = numberImage.getHeight() / 11;
	}

	public static final void releaseNumbers() {
		numberImage = null;
	}

	// Draws the digits right to left, starting from the last digit's position
	public static final void drawNumber(Graphics graphics, int x, int y, int value) {
		// x starts as the left of the leftmost digit and is moved to the last digit. For example,
		// 345 is first shifted 4 pixels left, then moved right two widths; 5 is drawn there, then
		// 4 and 3 one width further left each. The do-while draws a single 0 for value 0.
		if (value > 99) {
			x -= 4;
		}
		if (value >= 1000) {
			x += digitWidth * 3;
		} else if (value >= 100) {
			x += digitWidth + digitWidth;
		} else if (value > 9) {
			x += digitWidth;
		}
		do {
			int digit = value % 10;
			graphics.setClip(x, y, digitWidth, digitHeight);
			// The strip is drawn raised by digitHeight * digit, so cell number digit sits in the
			// one-digit clip.
			graphics.drawImage(numberImage, x, y - (digitHeight * digit), Graphics.TOP | Graphics.LEFT);
			x -= digitWidth;
			value /= 10;
		} while (value != 0);
	}

	/**
	 * A track whose resource fails to load keeps a null player. setVolume is still called for it,
	 * and the exception from the null player is swallowed there.
	 */
	public static final void loadSounds() {
		byte type;
		players = new Player[trackNames.length];
		for (int track = 0; track < trackNames.length; track++) {
			type = trackSettings[track << 1];
			if (type == 1) {
				try {
					InputStream resourceAsStream = trackNames.getClass()
							.getResourceAsStream(new StringBuffer().append("/").append(trackNames[track]).toString());
					players[track] = Manager.createPlayer(resourceAsStream, "audio/x-wav");
					players[track].prefetch();
				} catch (Exception e) {
				}
			} else if (type == 0) {
				try {
					InputStream resourceAsStream = trackNames.getClass()
							.getResourceAsStream(new StringBuffer().append("/").append(trackNames[track]).toString());
					players[track] = Manager.createPlayer(resourceAsStream, "audio/midi");
					players[track].realize();
				} catch (Exception e2) {
				}
			}
			setVolume(players[track], trackSettings[(track << 1) + 1]);
		}
	}

	/**
	 * Sets the level when the player exposes a VolumeControl. A missing control or any exception
	 * leaves the volume unchanged.
	 */
	public static final void setVolume(Player player, int level) {
		try {
			VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
			if (volumeControl == null) {
				return;
			}
			volumeControl.setLevel(level);
		} catch (Exception e) {
		}
	}

	/**
	 * Starts the queued sound, then moves nextTrack into currentTrack and clears nextTrack, so the
	 * same sound is not started again on the next call unless playSound queues it.
	 */
	public static final void resumeMusic() {
		if (currentTrack != -1) {
			try {
				players[currentTrack].start();
			} catch (Exception e) {
			}
			currentTrack = nextTrack;
			nextTrack = -1;
		}
	}

	/**
	 * Vibration depends only on vibrateOff. The sound is only queued in currentTrack when music is
	 * on, and resumeMusic starts it later.
	 */
	public static final void playSound(int sound) {
		if (vibrateOff == 0 && vibrationLengths[sound] != 0) {
			Display.getDisplay(GameCanvas2.midlet).vibrate(vibrationLengths[sound]);
		}
		if (musicOff == 0) {
			currentTrack = sound;
		}
	}

	/**
	 * Stops every player and clears both queued tracks. Null players throw inside the loop and are
	 * skipped by the catch.
	 */
	public static final void stopSounds() {
		if (players != null) {
			for (int i = 0; i < players.length; i++) {
				try {
					players[i].stop();
				} catch (Exception e) {
				}
			}
		}
		currentTrack = -1;
		nextTrack = -1;
	}

	public static final void releaseSounds() {
		players = null;
	}

	/**
	 * lineHeight is the font height plus 2, which is the step scrollDialog uses.
	 */
	public static final void loadFonts() {
		byte[] bytes = loadBytes("sfont.png");
		fontImage = Image.createImage(bytes, 0, bytes.length);
		font = new BitmapFont("small.fnt", fontImage);
		lineHeight = font.lineHeight() + 2;
	}

	/**
	 * Text scrolling in the canvas is reset only for dialogs that were not auto-closing.
	 */
	public static final void closeDialog() {
		dialogText = null;
		Game.dialogOpen = false;
		scrollOffset = 0;
		if (!autoClose) {
			GameCanvas2.resetTextScroll();
		}
	}

	public static final void setAutoClose(boolean enabled, int delay) {
		autoClose = enabled;
		autoCloseTimer = 0;
		autoCloseDelay = delay;
	}

	/**
	 * Counts '|' breaks. wrapText output ends with two of them, so "ab|cd||" gives 4.
	 */
	public static final int countLines(String text) {
		int count = 0;
		for (int index = 0; index < text.length(); index++) {
			if (text.charAt(index) == '|') {
				count++;
			}
		}
		return count;
	}

	/**
	 * Game.dialogs row columns: 0 is the icon number or -1, 1 the text id (masked to 0 to 255), 2
	 * and 3 the left and right choice events, and 4 an auto-close delay. An icon uses frame icon +
	 * 36 and header text icon + 64, and shifts the text 36 pixels right.
	 */
	public static final void showDialog(int row, int width, int height, int indent, boolean autoHeight) {
		if (dialogText == null) {
			GameCanvas2.resetTextScroll();
			autoClose = false;
			Game.dialogOpen = true;
			if (Game.dialogs[row][0] != -1) {
				iconFrame = Game.dialogs[row][0] + 36;
				headerIndex = Game.dialogs[row][0] + 64;
				iconOffset = 36;
			} else {
				iconFrame = -1;
				headerIndex = -1;
				iconOffset = 0;
			}
			dialogWidth = width;
			textIndent = indent;
			// Wrap width is the box width minus both indents and the icon column. For example,
			// width 160, indent 4 and an icon give 160 - 8 - 36 = 116 pixels.
			dialogText = wrapText(texts[Game.dialogs[row][1] & 255], font,
					(width - (indent + indent)) - iconOffset);
			if (autoHeight) {
				dialogHeight = (countLines(dialogText) + 1) * (font.lineHeight() + 4);
			} else {
				dialogHeight = height;
			}
			canScrollUp = false;
			canScrollDown = false;
			// A nonzero delay makes the dialog close by itself, and it then offers no choices.
			if (Game.dialogs[row][4] != 0) {
				setAutoClose(true, Game.dialogs[row][4]);
				rightChoice = -1;
				leftChoice = -1;
				return;
			}
			leftChoice = Game.dialogs[row][2];
			rightChoice = Game.dialogs[row][3];
		}
	}

	public static final void showMessage(int row, int width, int height, int indent) {
		showDialog(row, width, height, indent, false);
	}

	/**
	 * Direction 0 scrolls up by moving scrollOffset toward 0; any other value scrolls down. Each
	 * step needs the matching flag set by drawDialog.
	 */
	public static final void scrollDialog(byte direction) {
		if (direction == 0) {
			if (canScrollUp) {
				scrollOffset += lineHeight;
			}
		} else if (canScrollDown) {
			scrollOffset -= lineHeight;
		}
	}

	/**
	 * Side 0 is the left choice and 1 the right. A side without a choice sends no event.
	 */
	public static final void chooseOption(byte side) {
		int event = -1;
		if (side == 0 && leftChoice != -1) {
			event = leftChoice;
		}
		if (side == 1 && rightChoice != -1) {
			event = rightChoice;
		}
		if (event != -1) {
			Game.onEvent(event);
		}
	}

	/**
	 * Auto-close counts draw calls. With delay 30 the box is drawn 31 times and closes on the 32nd
	 * call. The x and y arguments are replaced below: the box is centred at x 88, with its top at
	 * 88 minus half the dialog height.
	 */
	public static final void drawDialog(Graphics graphics, int x, int y, byte b) {
		int headerHeight = 0;
		int boxHeight = dialogHeight;
		dialogX = x;
		dialogY = y;
		if (autoClose) {
			if (autoCloseTimer > autoCloseDelay) {
				autoCloseTimer = 0;
				closeDialog();
				return;
			}
			autoCloseTimer++;
		}
		// A header adds a 16-pixel band above the text, which makes the box taller.
		if (headerIndex != -1) {
			headerHeight = 16;
			boxHeight = dialogHeight + 16;
			dialogY -= 16;
		}
		dialogX = 88 - (dialogWidth >> 1);
		dialogY = (104 - (dialogHeight >> 1)) - 16;
		graphics.setColor(2236962);
		graphics.fillRect(dialogX, dialogY, dialogWidth, boxHeight);
		graphics.setColor(13421772);
		graphics.drawRect(dialogX, dialogY, dialogWidth, boxHeight);
		// Text starts 9 pixels below the header and is moved by scrollOffset. The returned value
		// is treated as the y below the last line and compared with the box bottom to decide
		// whether more text lies below.
		int textBottom = font.drawWrapped(graphics, dialogText, (dialogX + iconOffset) + textIndent, (dialogY + 9) + headerHeight + scrollOffset,
				(dialogX + iconOffset) + textIndent, dialogY + 9 + headerHeight, dialogY + boxHeight - (9 + (font.lineHeight() - 2)));
		canScrollDownText = false;
		canScrollUpText = false;
		if (textBottom >= (dialogY + boxHeight) - (9 - (font.lineHeight() - 2))) {
			canScrollDown = true;
		} else {
			canScrollDown = false;
		}
		if (headerIndex != -1) {
			graphics.setColor(13421772);
			graphics.drawLine(dialogX + iconOffset, dialogY, dialogX + iconOffset, dialogY + boxHeight);
			graphics.drawLine(dialogX + iconOffset, dialogY + headerHeight, (dialogX + iconOffset) + (dialogWidth - iconOffset),
					dialogY + headerHeight);
			font.drawString(graphics, texts[headerIndex], dialogX + iconOffset + textIndent, dialogY + 2, 0);
			if (iconFrame != -1) {
				drawFrame(graphics, iconFrame, 0, dialogX + 3, dialogY + 3);
				GameCanvas2.resetClip(graphics);
			}
		}
		// Up-scrolling is offered only once the text has been moved down (scrollOffset negative).
		if (scrollOffset == 0) {
			canScrollUp = false;
		}
		if (scrollOffset < 0) {
			canScrollUp = true;
		}
		if (canScrollUp) {
			drawArrow(graphics, 0, 8, (dialogX + (dialogWidth >> 1)) + (iconOffset >> 1),
					dialogY + headerHeight, 13421772);
		}
		if (canScrollDown) {
			drawArrow(graphics, 1, 8, (dialogX + (dialogWidth >> 1)) + (iconOffset >> 1),
					dialogY + headerHeight, 13421772);
		}
		if (leftChoice != -1) {
			// Choice ids index Game.levelFrames to find the label text shown on the soft-key
			// buttons.
			drawLeftButton(graphics, Game.levelFrames[leftChoice]);
		}
		if (rightChoice != -1 && !autoClose) {
			drawRightButton(graphics, Game.levelFrames[rightChoice]);
		}
	}

	/**
	 * Points at x 90 or less, x 160 or more, or y 10 or less are skipped. The shape is six
	 * one-pixel rows (4, 6, 6, 6, 6, 4 wide), each clipping the "titlehi" image (id 42) drawn at
	 * 103, 5, so the sparkle shows that image's pixels over the title.
	 */
	public static final void drawSparkle(Graphics graphics, int x, int y) {
		if (x <= 90 || x >= 160 || y <= 10) {
			return;
		}
		graphics.setClip(x + 1, y, 4, 1);
		graphics.drawImage(images[42], 103, 5, 0);
		int stripY = y + 1;
		for (int strip = 0; strip < 4; strip++) {
			graphics.setClip(x, stripY, 6, 1);
			graphics.drawImage(images[42], 103, 5, 0);
			stripY++;
		}
		graphics.setClip(x + 1, stripY, 4, 1);
		graphics.drawImage(images[42], 103, 5, 0);
	}

	/**
	 * The label is centred in an 80 by 16 box on the right of the soft-key row at y 176. Nothing
	 * is drawn while a dialog auto-closes.
	 */
	public static final void drawRightButton(Graphics graphics, int textId) {
		if (!autoClose) {
			GameCanvas2.setGameClip(graphics);
			graphics.setColor(2236962);
			graphics.fillRect(96, 176, 80, 16);
			graphics.setColor(13421772);
			graphics.drawRect(96, 176, 80, 16);
			font.drawString(graphics, texts[textId], 96 + (80 - font.stringWidth(texts[textId]) >> 1), 178, 0);
		}
	}

	/**
	 * Same as the right button but at x 0, with the label centred using (80 - width) >> 1.
	 */
	public static final void drawLeftButton(Graphics graphics, int textId) {
		if (!autoClose) {
			GameCanvas2.setGameClip(graphics);
			graphics.setColor(2236962);
			graphics.fillRect(0, 176, 80, 16);
			graphics.setColor(13421772);
			graphics.drawRect(0, 176, 80, 16);
			font.drawString(graphics, texts[textId], 80 - font.stringWidth(texts[textId]) >> 1, 178, 0);
		}
	}

	// Draws a triangle arrow: 0 up, 1 down, 2 left, 3 right
	public static final void drawArrow(Graphics graphics, int direction, int size, int x, int y, int color) {
		if (!autoClose) {
			int lineX = x;
			int lineY = y;
			int length;
			graphics.setColor(color);
			switch (direction) {
			case 0:
				lineY = y + 2;
				for (length = 0; length <= size; length += 2) {
					graphics.drawLine(lineX, lineY, lineX + length, lineY);
					lineX--;
					lineY++;
				}
				return;
			case 1:
				lineX = x - (size >> 1);
				lineY = (y + dialogHeight) - size;
				for (length = size; length >= 0; length -= 2) {
					graphics.drawLine(lineX, lineY, lineX + length, lineY);
					lineX++;
					lineY++;
				}
				return;
			case 2:
				lineY = y + (size >> 1);
				for (length = 0; length <= size; length += 2) {
					graphics.drawLine(lineX, lineY, lineX, lineY + length);
					lineX++;
					lineY--;
				}
				return;
			case 3:
				for (length = size; length >= 0; length -= 2) {
					graphics.drawLine(lineX, lineY, lineX, lineY + length);
					lineX++;
					lineY++;
				}
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Slots that are sliding in (0) or shown (3) are left alone. Otherwise the slot restarts from
	 * x 178 at y 160 - slot * 20, so slot 5 sits at y 60.
	 */
	public static final void setSlot(int slot, boolean blink) {
		if (slotState[slot] != 0 && slotState[slot] != 3) {
			slotY[slot] = 160 - (slot * 20);
			slotX[slot] = 178;
			blinkCounter = 0;
			if (blink) {
				// Slot 0 is the health frame, which slides up from the bottom at x 4, y 194. The
				// other slots either blink at x 144 when blink is set, or slide in from the right.
				if (slot == 0) {
					slotState[slot] = 0;
				} else {
					slotX[slot] = 144;
					slotState[slot] = 2;
				}
			} else {
				slotState[slot] = 0;
			}
			if (slot == 0) {
				slotX[slot] = 4;
				slotY[slot] = 194;
			}
		}
	}

	// Slot states: 0 sliding in, 1 sliding out, 2 blinking, 3 shown, 4 hidden
	public static final void drawSlots(Graphics graphics) {
		// Values are refreshed from the game every frame before drawing. Only slots 0 to 5 are
		// stepped; slot 6 gets a type and value but is not drawn here.
		slotType[0] = 9;
		slotValue[0] = Game.player.health;
		slotType[1] = 10;
		slotValue[1] = Game.grenades;
		slotType[2] = 11;
		slotValue[2] = Game.score;
		slotType[3] = 12;
		slotValue[3] = Game.tokens;
		slotType[4] = 13;
		slotValue[4] = Game.lives;
		slotType[5] = 14;
		slotValue[5] = Game.bombsLeft;
		slotType[6] = 15;
		slotValue[6] = Game.score;
		for (int i = 0; i < 6; i++) {
			if (slotState[i] == 0) {
				if (i == 0) {
					// Slot 0 moves up from the bottom edge; the other slots move in from the right.
					if (slotY[i] > 192 - (frameHeight(9) + 2)) {
						slotY[i] = slotY[i] - 4;
					} else {
						slotY[i] = 192 - (frameHeight(9) + 2);
						slotState[i] = 3;
					}
				} else {
					// Other slots accelerate by 1 per frame up to 4 and stop at x 144.
					if (slotSpeed[i] < 4) {
						slotSpeed[i] = slotSpeed[i] + 1;
					}
					if (slotX[i] > 144) {
						slotX[i] = slotX[i] - slotSpeed[i];
					} else {
						slotSpeed[i] = 4;
						slotState[i] = 3;
					}
				}
			}
			// Sliding out is held while the pause menu is open. Hidden slots end in state 4 at x
			// 176 or y 194.
			if (slotState[i] == 1 && !Game.pauseMenuOpen) {
				if (slotSpeed[i] > 4) {
					slotSpeed[i] = slotSpeed[i] - 1;
				}
				if (i == 0) {
					if (slotY[i] < 194) {
						slotY[i] = slotY[i] + 4;
					} else {
						slotY[i] = 194;
						slotSpeed[i] = 4;
						slotState[i] = 4;
					}
				} else if (slotX[i] < 176) {
					slotX[i] = slotX[i] + slotSpeed[i];
				} else {
					slotSpeed[i] = 2;
					slotState[i] = 4;
				}
			}
			if (slotState[i] == 2) {
				if (slotTimer[i] < 90) {
					slotTimer[i] = slotTimer[i] + 1;
				} else {
					slotTimer[i] = 0;
					slotState[i] = 1;
				}
			}
			if (slotState[i] == 3) {
				// Slot 0 keeps calling Game.changeHealth(0) and starts its 90-frame countdown only
				// once the displayed health equals the player's health.
				if (i == 0) {
					Game.changeHealth(0);
				}
				if (i != 0 || Game.displayHealth == Game.player.health) {
					if (slotTimer[i] < 90) {
						slotTimer[i] = slotTimer[i] + 1;
					} else {
						slotTimer[i] = 0;
						slotState[i] = 1;
					}
				}
			}
			// Slots at x 176 or beyond are off screen and skipped.
			if (slotState[i] != 4 && slotX[i] < 176) {
				int value;
				if (slotState[i] == 2) {
					// For the first 20 frames of a blink the value shown is one higher. After that
					// the shared blinkCounter draws the button on 4 calls and skips 5 (counts 4 to
					// 8), so the blinking slots flash together.
					if (slotTimer[i] < 20) {
						value = slotValue[i] + 1;
						Game.drawButton(graphics, slotX[i], slotY[i], value, slotType[i]);
					} else {
						value = slotValue[i];
						if (blinkCounter < 8) {
							if (blinkCounter < 4) {
								Game.drawButton(graphics, slotX[i], slotY[i], value, slotType[i]);
								blinkCounter++;
							} else {
								blinkCounter++;
							}
						} else {
							blinkCounter = 0;
						}
					}
				} else if (i != 0) {
					Game.drawButton(graphics, slotX[i], slotY[i], slotValue[i], slotType[i]);
				} else {
					drawFrame(graphics, 9, 0, slotX[i], slotY[i]);
				}
			}
		}
	}

	/**
	 * All seven slots start hidden (state 4) at x 176 with speed 2.
	 */
	public static final void initSlots() {
		slotX = new int[7];
		slotY = new int[7];
		slotState = new int[7];
		slotTimer = new int[7];
		slotType = new int[7];
		slotValue = new int[7];
		slotSpeed = new int[7];
		panelX = 24;
		panelY = 32;
		for (int i = 0; i < slotX.length; i++) {
			slotX[i] = 176;
			slotY[i] = 160 - (i * 20);
			slotState[i] = 4;
			slotType[i] = 0;
			slotValue[i] = 0;
			slotTimer[i] = 0;
			slotSpeed[i] = 2;
		}
	}

	public static final void drawHud(Graphics graphics) {
		drawSlots(graphics);
	}

	/**
	 * Draws in coordinates translated to the panel's content origin and undoes the translation
	 * afterwards. Game.pauseToggle switches between the counters page and the goals page.
	 */
	public static final void drawPanel(Graphics graphics) {
		panelX = 8;
		panelY = 8;
		graphics.setColor(2236962);
		graphics.fillRect(panelX, panelY, 128, 144);
		graphics.setColor(13421772);
		graphics.drawRect(panelX, panelY, 128, 144);
		graphics.drawRect(panelX + 2, panelY + 2, 124, 140);
		graphics.translate(panelX + 8, panelY);
		if (!Game.pauseToggle) {
			Game.drawButton(graphics, 0, 60, Game.shotsLeft, 21);
			Game.drawButton(graphics, 64, 60, Game.clipsLeft, 23);
			Game.drawButton(graphics, 0, 20, Game.bombsLeft, 14);
			Game.drawButton(graphics, 64, 20, Game.movesLeft, 15);
			if (Game.bonusFound) {
				Game.drawButton(graphics, 0, 80, -1, 19);
			}
			GameCanvas2.resetClip(graphics);
			font.drawString(graphics, texts[101], 0, 20 - (font.lineHeight() + 4), 0);
			font.drawString(graphics, texts[100], 0, 60 - (font.lineHeight() + 4), 0);
			GameCanvas2.resetClip(graphics);
			font.drawWrapped(graphics, texts[132], 0, 100, 0, 0, 144);
		} else {
			GameCanvas2.resetClip(graphics);
			font.drawWrapped(graphics, texts[122], 0, 20 - (font.lineHeight() + 4), 0, 0, 144);
			String goals = new StringBuffer().append(Game.describeAchievement(Game.primaryAch)).append("|")
					.append(Game.describeAchievement(Game.secondaryAch))
					.append("|").append(Game.describeAchievement(Game.tertiaryAch)).toString();
			// The three achievement descriptions are joined with '|' and rewrapped at 112 pixels
			// on every draw.
			goals = wrapText(goals, font, 112);
			font.drawWrapped(graphics, goals, 0, 40, 0, 0, 128);
		}
		graphics.translate(-(panelX + 8), -panelY);
		drawRightButton(graphics, 58);
	}

	/**
	 * Also loads the "title" and "titlehi" images that drawBackground and drawSparkle index
	 * directly as ids 41 and 42.
	 */
	public static final void initMenu() {
		setMenu(0);
		actionCount = 0;
		rowHeight = font.lineHeight() + 4;
		listX = 4;
		listY = 12;
		listWidth = 90;
		listHeight = 110;
		textX = 12;
		textY = 12;
		initParticles();
		imageId("title");
		imageId("titlehi");
	}

	public static final void setMenu(int menu) {
		if (menu == 10) {
			// Level select: one entry per unlocked level, highest first
			currentMenu = menu;
			menuAction = menuTable[currentMenu][0];
			menuType = menuTable[currentMenu][1];
			// Lists furthestLevel + 1 levels. Each entry pairs text 119 with a level number, counting
			// down from furthestLevel to 0.
			itemCount = furthestLevel + 1;
			int levelNumber = furthestLevel;
			// For example, furthestLevel 2 gives itemCount 3 and the row {action, type, 119, 2,
			// 119, 1, 119, 0}. Because menuAction was read from the existing row, the header
			// survives each rebuild.
			int[] row = new int[((itemCount + itemCount) + 2)];
			row[0] = menuAction;
			row[1] = menuType;
			for (int index = 2; index < row.length; index += 2) {
				row[index] = 119;
				row[index + 1] = levelNumber;
				levelNumber--;
			}
			// The generated row replaces menuTable[10], so the menu size follows the latest
			// furthestLevel.
			menuTable[currentMenu] = row;
			System.gc();
			scrollPos = 0;
			canScrollUpText = false;
			canScrollDownText = false;
			selectedPos = 3;
			selectedIndex = 0;
			return;
		}
		// Menu 7 is swapped for row 9, which adds one more pair (110 then 113), when the secret is
		// unlocked.
		if (menu == 7) {
			actionCount = 0;
			if (Game.secretUnlocked) {
				menu = 9;
			}
		}
		currentMenu = menu;
		// Menu 0 is redirected by save state: a continue gives row 1 (adds a level-select entry),
		// or row 11 when everything is complete, and no continue with everything complete gives
		// row 12.
		if (currentMenu == 0) {
			if (hasContinue) {
				if (allComplete) {
					currentMenu = 11;
				} else {
					currentMenu = 1;
				}
			} else if (allComplete) {
				currentMenu = 12;
			} else {
				currentMenu = 0;
			}
		}
		menuAction = menuTable[currentMenu][0];
		menuType = menuTable[currentMenu][1];
		// Pairs after the two header values give the item count. selectedPos points at the target
		// of the selected pair, so 3 is the first item's target and each item adds 2.
		itemCount = menuTable[currentMenu].length - 2 >> 1;
		scrollPos = 0;
		canScrollUpText = false;
		canScrollDownText = false;
		// Text menus have no selectable item. selectedPos -1 stops handleInput from activating
		// anything on fire.
		if (menuType == 201) {
			scrollText = wrapText(texts[menuTable[currentMenu][2]], font, listWidth);
			selectedPos = -1;
			selectedIndex = -1;
			return;
		}
		selectedPos = 3;
		selectedIndex = 0;
	}

	/**
	 * Clears the 176 by 208 screen, draws the title image (id 41) at the origin and leaves a
	 * full-screen clip.
	 */
	public static final void drawBackground(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		graphics.drawImage(images[41], 0, 0, 0);
		graphics.setClip(0, 0, 176, 208);
	}

	/**
	 * Random offsets of 0 to 69 (x) and 0 to 89 (y) pixels, shifted into 8.8 fixed point.
	 */
	public static final int randomPosX() {
		return randomRange(0, 70) << 8;
	}

	public static final int randomPosY() {
		return randomRange(0, 90) << 8;
	}

	public static final void resetParticle(int index) {
		particleX[index] = randomPosX();
		particleY[index] = randomPosY();
		velocityX[index] = randomRange(-128, 128);
		velocityY[index] = randomRange(-128, 128);
		retargetParticle(index);
	}

	public static final void initParticles() {
		particleX = new int[3];
		particleY = new int[3];
		velocityX = new int[3];
		velocityY = new int[3];
		targetVelX = new int[3];
		targetVelY = new int[3];
		stepsLeft = new int[3];
		for (int index = 0; index < 3; index++) {
			resetParticle(index);
		}
	}

	/**
	 * Picks a random destination and spreads the distance over 16 to 31 frames. For example,
	 * moving from 10 to 50 pixels (2560 to 12800) over 20 steps gives a target velocity of 512, or
	 * 2 pixels per frame.
	 */
	public static final void retargetParticle(int index) {
		stepsLeft[index] = randomRange(16, 32);
		targetVelX[index] = (randomPosX() - particleX[index]) / stepsLeft[index];
		targetVelY[index] = (randomPosY() - particleY[index]) / stepsLeft[index];
	}

	public static final void updateParticles(Graphics graphics) {
		for (int i = 0; i < 3; i++) {
			// Velocity moves toward the target by 16 (1/16 pixel) per frame, so direction changes
			// are eased rather than instant.
			if (velocityX[i] > targetVelX[i]) {
				velocityX[i] = velocityX[i] - 16;
			} else if (velocityX[i] < targetVelX[i]) {
				velocityX[i] = velocityX[i] + 16;
			}
			if (velocityY[i] > targetVelY[i]) {
				velocityY[i] = velocityY[i] - 16;
			} else if (velocityY[i] < targetVelY[i]) {
				velocityY[i] = velocityY[i] + 16;
			}
			particleX[i] = particleX[i] + velocityX[i];
			particleY[i] = particleY[i] + velocityY[i];
			stepsLeft[i]--;
			if (stepsLeft[i] == 0) {
				retargetParticle(i);
			}
			// Positions are offset by 90 and 10 into the title area, where drawSparkle's bounds
			// accept them.
			drawSparkle(graphics, (particleX[i] >> 8) + 90, (particleY[i] >> 8) + 10);
			GameCanvas2.resetClip(graphics);
		}
	}

	public static final void drawMenu(Graphics graphics) {
		int bottom;
		int textId;
		// When paused, the menu draws over the game with no background and keeps the bottom 16
		// rows clear (bottom 192).
		if (!Game.paused) {
			drawBackground(graphics);
			updateParticles(graphics);
			graphics.setClip(0, 0, 176, 208);
			bottom = 208;
		} else {
			graphics.setClip(0, 0, 176, 192);
			bottom = 192;
		}
		int arrowColor;
		String text;
		if (menuType == 200) {
			textId = menuTable[currentMenu][2 + (selectedIndex << 1)];
			graphics.setColor(0);
			graphics.fillRect(-2, bottom - (rowHeight << 1), 178, rowHeight << 1);
			graphics.setColor(8947848);
			graphics.drawRect(-2, bottom - (rowHeight << 1), 178, font.lineHeight() + 4);
			if (currentMenu == 8) {
				font.drawString(graphics, texts[111], 88 - (font.stringWidth(texts[111]) >> 1),
						(bottom - (rowHeight << 1)) + 2, 0);
			} else if (currentMenu == 10) {

				// In level select the selected target is the level number. Level 0 shows text 121,
				// level 1 text 120, and level n shows text 119 followed by n - 1, plus the level's
				// saved percentage.
				int percent = percents[menuTable[currentMenu][selectedPos]];
				if (menuTable[currentMenu][selectedPos] == 0) {
					text = texts[121];
				} else if (menuTable[currentMenu][selectedPos] == 1) {
					text = texts[120];
				} else {
					text = new StringBuffer().append(texts[119]).append(" ")
							.append(menuTable[currentMenu][selectedPos] - 1).toString();
				}
				if (percent == 100) {
					text = new StringBuffer().append(text).append(" (100%) {").toString();
				} else {
					text = new StringBuffer().append(text).append(" (").append(percent).append("%) ")
							.append("}").toString();
				}
				font.drawString(graphics, text, 88 - (font.stringWidth(text) >> 1),
						(bottom - (rowHeight << 1)) + 2, 0);
			} else {
				font.drawString(graphics, texts[textId], 88 - (font.stringWidth(texts[textId]) >> 1),
						(bottom - (rowHeight << 1)) + 2, 0);
			}
			// Each side arrow appears only when there is an item in that direction, and arrowColor
			// changes while the key is held.
			arrowColor = 16711680;
			if (GameCanvas2.isHeld(GameCanvas2.keyLeft)) {
				arrowColor = 16777215;
			}
			if (selectedIndex > 0) {
				drawArrow(graphics, 2, 8, 2,
						(bottom - (rowHeight << 1)) + 2, arrowColor);
			}
			arrowColor = 16711680;
			if (GameCanvas2.isHeld(GameCanvas2.keyRight)) {
				arrowColor = 16777215;
			}
			if (selectedIndex < itemCount - 1) {
				drawArrow(graphics, 3, 8, 169, (bottom - (rowHeight << 1)) + 2, arrowColor);
			}
			text = null;
			// Settings items show their current state beneath: target 109 shows text 96 + musicOff
			// and 110 shows 96 + vibrateOff, so text 96 is shown when the setting is on and 97
			// when off.
			if (menuTable[currentMenu][selectedPos] == 109) {
				text = texts[96 + musicOff];
			}
			if (menuTable[currentMenu][selectedPos] == 110) {
				text = texts[96 + vibrateOff];
			}
			if (text != null) {
				font.drawString(graphics, text, 88 - (font.stringWidth(text) >> 1), bottom - (font.lineHeight() + 2), 0);
			}
		} else if (menuType == 201 && scrollText != null) {
			int textBottom = font.drawWrapped(graphics, scrollText, textX, textY + scrollPos, listWidth, listY,
					listY + listHeight);
			canScrollDownText = false;
			canScrollUpText = false;
			// The second test overrides the first. With the defaults, down-scrolling is offered
			// only when the text ends at y 160 (12 + 110 + 38) or lower.
			if (textBottom >= (listY + listHeight) - (font.lineHeight() + 2)) {
				canScrollDownText = true;
			}
			if (textBottom < (listY + listHeight) + 38) {
				canScrollDownText = false;
			}
			if (scrollPos < 0) {
				canScrollUpText = true;
			}
			if (canScrollUpText) {
				 arrowColor = 16711680;
				if (GameCanvas2.isHeld(GameCanvas2.keyUp)) {
					arrowColor = 16777215;
				}
				drawArrow(graphics, 0, 5, listX + (listWidth >> 1), listY - 8, arrowColor);
			}
			if (canScrollDownText) {
				 arrowColor = 16711680;
				if (GameCanvas2.isHeld(GameCanvas2.keyDown)) {
					arrowColor = 16777215;
				}
				drawArrow(graphics, 1, 5, listX + (listWidth >> 1), listY + listHeight + 8, arrowColor);
			}
			graphics.setColor(8947848);
			graphics.drawLine(-2, bottom - rowHeight, 178, bottom - rowHeight);
		}
		// Soft-key labels: the confirm menu (8) shows texts 59 and 60. Other menus show text 98 on
		// the right once a submenu was entered (actionCount above 0), and text 99 on the left for
		// choice lists.
		text = texts[98];
		if (currentMenu == 8) {
			text = texts[59];
			font.drawString(graphics, text, 2, bottom - (font.lineHeight() + 2), 0);
			text = texts[60];
			font.drawString(graphics, text,
					176 - (font.stringWidth(text) + 2),
							bottom - (font.lineHeight() + 2), 0);
		} else {
			if (actionCount > 0) {
				font.drawString(graphics, text, 176 - (font.stringWidth(text) + 2),
						bottom - (font.lineHeight() + 2), 0);
			}
			if (menuType == 200) {
				text = texts[99];
				font.drawString(graphics, text, 2, bottom - (font.lineHeight() + 2), 0);
			}
		}
	}

	// Entries below 100 open another menu, 100..199 run an action
	public static final void activateItem(int index) {
		// Targets of 200 or more, or negative, do nothing. actionCount counts submenu steps, which
		// lets handleInput and drawMenu offer the back key.
		int itemId = menuTable[currentMenu][index];
		if (itemId >= 0 && itemId < 100) {
			setMenu(itemId);
			actionCount++;
		}
		if (itemId >= 100 && itemId < 200) {
			performAction(itemId);
		}
	}

	public static final void performAction(int action) {
		int index;
		switch (action) {
		// New game: with a saved continue it first opens confirm menu 8. Otherwise it clears all
		// percentages and levels, enters state 5 and saves.
		case 102:
			if (hasContinue) {
				setMenu(8);
				return;
			}
			hasContinue = false;
			index = 0;
			while (index < percents.length) {
				percents[index] = 0;
				index++;
			}
			Game.level = 0;
			furthestLevel = 0;
			Game.inLevel = false;
			Game.setState(5, 5, false);
			saveGame();
			return;
		case 103:
			// From any of the top-level rows (0, 1, 11, 12) it enters state 7; from any other menu
			// it sets fadeState 5.
			if (currentMenu == 0 || currentMenu == 1 || currentMenu == 11 || currentMenu == 12) {
				Game.inLevel = false;
				Game.setState(7, 7, false);
				return;
			}else {
			Game.fadeState = 5;
			Game.inLevel = false;
			return;
			}
		case 104:
		case 105:
		case 106:
		case 107:
			return;
		case 108:
			Game.resumeGame();
			return;
		case 109:
			// Turning music off also stops every player. Both toggles save immediately so the
			// setting persists.
			musicOff = 1 - musicOff;
			if (musicOff == 1) {
				stopSounds();
			}
			saveGame();
			return;
		case 110:
			vibrateOff = 1 - vibrateOff;
			saveGame();
		
			return;
		case 111:
			Game.inLevel = false;
			Game.setState(5, 5, false);
			return;
		case 112:
			Game.inLevel = false;
			return;
		case 113:
			Game.resumeGame();
			Game.inLevel = false;
			Game.fadeState = 0;
			if (Game.level == 12) {
				Game.fadeState = 5;
				Game.inLevel = false;
				return;
			}
			return;
		case 114:
			// Sets the level to Byte.MAX_VALUE before starting state 5.
			Game.level = Byte.MAX_VALUE;
			Game.inLevel = false;
			Game.setState(5, 5, false);
			return;
		}
	}

	public static final void handleInput() {
		// Held up or down scrolls text by one line (font height + 2) per frame while drawMenu
		// allows it.
		if (GameCanvas2.isHeld(GameCanvas2.keyUp)) {
			if (canScrollUpText) {
				scrollPos += font.lineHeight() + 2;
			}
		} else if (GameCanvas2.isHeld(GameCanvas2.keyDown) && canScrollDownText) {
			scrollPos -= font.lineHeight() + 2;
		}
		if (GameCanvas2.wasPressed(GameCanvas2.keyLeft)) {
			if (selectedPos > 3) {
				if (Game.paused) {
					playSound(5);
				}
				selectedPos -= 2;
				selectedIndex--;
			}
		} else if (GameCanvas2.wasPressed(GameCanvas2.keyRight)) {
			if (Game.paused) {
				playSound(5);
			}
			if (selectedPos < menuTable[currentMenu].length - 2) {
				selectedPos += 2;
				selectedIndex++;
			}
		}
		// Key code 12 acts like fire. On confirm menu 8, fire wipes the saved progress and starts
		// level 0; on level select it starts the level stored in the selected target.
		if (GameCanvas2.wasPressed(GameCanvas2.keyFire) || GameCanvas2.wasPressed(12)) {
			if (currentMenu == 8) {
				hasContinue = false;
				for (int i = 0; i < percents.length; i++) {
					percents[i] = 0;
				}
				Game.level = 0;
				furthestLevel = 0;
				Game.inLevel = false;
				Game.setState(5, 5, false);
				saveGame();
			} else  if (currentMenu == 10) {
				Game.level = (byte) menuTable[currentMenu][selectedPos];
				Game.inLevel = false;
				Game.setState(5, 5, false);
			} else if (selectedPos > -1) {
				if (Game.paused) {
					playSound(5);
				}
				activateItem(selectedPos);
			}
		}

		// Key code 13 goes back from menus 2, 3, 4, 8 and 10, but only after a submenu step or on
		// menu 8: to pause menu 7 while paused, otherwise to the main menu.
		if (GameCanvas2.wasPressed(13)) {
			if (actionCount > 0 || currentMenu == 8) {
				switch (currentMenu) {
				case 2:
				case 3:
				case 4:
				case 8:
				case 10:
					if (Game.paused) {
						actionCount = 0;
						setMenu(7);
						return;
					}
					actionCount = 0;
					setMenu(0);
					return;
				}
			}
		}
	}
	
}
