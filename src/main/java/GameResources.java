import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameResources {
	public static String[] texts;
	private static int chunkSize;
	private static int entryCount;
	private static int[] entryLengths;
	private static int[] entryBins;
	private static int[] entryOffsets;
	private static String[] entryNames;
	private static InputStream binStream;
	private static int binPos;
	private static int entryIndex;
	private static int binIndex;
	public static boolean allComplete;
	public static boolean hasContinue;
	public static int musicOff;
	public static int effectsOff;
	public static int vibrateOff;
	public static byte furthestLevel;
	public static byte[] percents;
	// Filled by GameData.init: settings[18] and settings[19] pick the cell of table that holds the
	// start health.
	public static byte[] settings;
	public static byte[][] table;
	public static Random random = new Random();
	private static final String[] resourceNames = { "shadow", "pickups", "faces", "subgame1", "subgame2", "subgame3",
			"hostages", "van2", "bruceu", "_bruceur", "brucer", "_brucedr", "bruced", "*brucedl", "*brucel",
			"*bruceul", "legsu", "_legsur", "legsr", "_legsdr", "legsd", "*legsdl", "*legsl", "*legsul", "door",
			"enemyu", "_enemyur", "enemyr", "_enemydr", "enemyd", "*spare", "*spare", "*spare", ":fxu", "_fxur", ":fxr",
			"_fxdr", ":fxd", "*fxdl", "*fxl", "*fxul", "title", "titlehi", "pictures",
			"props", "bdie", "liftdoor", "edie", "carpet01", "floor01", "floor02", "floor03", "outside", "tops01",
			"tops02", "walls01", "walls03", "walls04", "shelves", "concretefloor", "concretefloor2", "garageexit",
			"van", "lobby01", "toilet", "scenery", "office", "lift", "construct" };
	public static final int resourceCount = resourceNames.length;
	public static Image[] images;
	public static int[] imageWidths;
	public static byte[] imageKinds;
	public static boolean[] imageCached;
	public static byte[] frameData;
	public static byte[][] frameFiles;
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
	private static int[] crcTable;
	private static byte[] pngData;
	private static int dataStart;
	private static int dataLength;
	private static int paletteSize;
	private static Image numberImage;
	private static int digitWidth;
	private static int digitHeight;
	public static Player[] players;
	public static int currentTrack;
	public static int nextTrack;
	public static byte[] trackSettings = { 0, 20, 1, 50, 0, 50, 0, 50, 1, 60, 0, 50, 0, 60 };
	public static short[] vibrationLengths = { 0, 150, 1000, 100, 100, 0, 100 };
	public static final String[] trackNames = { "title.mid", "1.wav", "explosion.mid", "item.mid", "4.wav", "move.mid",
			"open.mid" };
	public static String dialogText = null;
	public static int dialogWidth;
	public static int dialogHeight;
	public static int dialogX;
	public static int dialogY;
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
	public static final int[][] menuTable = { { 51, 200, 49, 102, 56, 2, 93, 4, 89, 3, 50, 103 },
			{ 51, 200, 52, 10, 49, 102, 56, 2, 93, 4, 89, 3, 50, 103 }, { 56, 200, 91, 109, 92, 110 }, { 89, 201, 90 },
			{ 93, 201, 94 }, { 91, 201, 91 }, { 92, 201, 92 }, { 95, 200, 52, 108, 56, 2, 50, 103 },
			{ 1000, 200, 1000, 112 }, { 95, 200, 52, 108, 56, 2, 50, 103, 110, 113 }, { 52, 200, 1001, 111 },
			{ 51, 200, 52, 10, 49, 102, 128, 114, 56, 2, 93, 4, 89, 3, 50, 103 },
			{ 51, 200, 49, 102, 128, 114, 56, 2, 93, 4, 89, 3, 50, 103 } };
	public static int[] particleX;
	public static int[] particleY;
	public static int[] velocityX;
	public static int[] velocityY;
	public static int[] targetVelX;
	public static int[] targetVelY;
	public static int[] stepsLeft;

	public static final void loadAll() {
		appendVersion();
		// fadeTarget is stepped after each loading stage, which makes it a progress counter. The
		// order also matters: the index must load before anything uses loadBytes, and the font
		// must load before wrapText runs.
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
		// The first 48 texts are pre-wrapped to 117 pixels, and texts 132 and 122 to 112 pixels,
		// the width that drawPanel draws them at.
		for (int index = 0; index < 48; index++) {
			texts[index]=wrapText(texts[index], font, 117);
		}
		texts[132]=wrapText(texts[132], font, 112);
		texts[122]=wrapText(texts[122], font, 112);
	}

	public static final void releaseAll() {
		clearImages();
		clearIndex();
		releaseSounds();
		releaseNumbers();
	}

	public static final void appendVersion() {
		loadStrings("tx");
		// Appends the MIDlet-Version application property. The trailing bars add blank lines when
		// the text is wrapped and drawn.
		texts[90] = new StringBuffer().append(texts[90]).append("v")
		.append(GameCanvas2.midlet.getAppProperty("MIDlet-Version")).append("|||")
		.toString();
	}

	private static boolean loadStrings(String name) {
		boolean loaded = false;
		// The file holds 139 texts, one for each slot.
		texts = new String[139];
		InputStream stream = null;
		try {
			stream = name.getClass().getResourceAsStream(new StringBuffer().append("/").append(name).toString());
			// Skips a 2-byte header before the first string.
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
		String str = "";
		while (true) {
			// Two bytes are combined low byte first, so each loop step reads one 16-bit character.
			int read = inputStream.read() | inputStream.read() << 8;
			if (read == 0 || read == 9 || read == 10 || read == 13) {
				break;
			}
			str = new StringBuffer().append(str).append((char) read).toString();
		}
		// Skips the second half of the two-character line ending, so the next call starts on the
		// next line.
		inputStream.skip(2);
		return str;
	}

	public static final String readLine(InputStream inputStream) throws Exception {
		String str = "";
		while (true) {
			int read = inputStream.read();
			if (read == 13) {

			} else {
				str = new StringBuffer().append(str).append((char) read).toString();
			}
			// A line ends at CR. The following byte is skipped as the LF of the pair, and CR is
			// never added to the result.
			if (read == 13) {
				inputStream.skip(1L);
				return str;
			}

		}
	}

	// Inserts '|' line breaks so that no line is wider than the given width
	public static final String wrapText(String text, BitmapFont bitmapFont, int i) {
		// '|' marks line breaks. The trailing '|' added here ensures the last word is measured and
		// can be broken like any other.
		StringBuffer stringBuffer = new StringBuffer(text);
		stringBuffer.append('|');
		int i2 = 0;
		int i3 = 0;
		while (i3 < stringBuffer.length()) {
			int i4 = i2;
			while (true) {
				// Scans to the next space or the end. An existing '|' that still fits the width
				// becomes the new line start, so breaks already in the text are kept.
				if (i4 < stringBuffer.length() && stringBuffer.charAt(i4) != ' ') {
					if (stringBuffer.charAt(i4) == '|'
							&& bitmapFont.measureRange(stringBuffer.toString(), i3, i4 - i3) < i) {
						i2 = i4;
						break;
					}
					i4++;
				} else {
					// When the text up to this space is too wide, or the end has been reached, the
					// last space that still fit (i2) is turned into a break.
					if (bitmapFont.measureRange(stringBuffer.toString(), i3, i4 - i3) >= i || i4 >= stringBuffer.length()) {
						stringBuffer.setCharAt(i2, '|');
						break;
					}
					i2 = i4;
					i4++;
				}
			}
			i3 = i2 + 1;
			i2 = i3;
		}
		// A final '|' is added so that countLines sees one bar per line. For example, "a b" that
		// fits on one line comes back as "a b||".
		stringBuffer.append('|');
		return stringBuffer.toString();
	}

	public static final String readStringAt(byte[] bArr, int i) {
		String str = "";
		// Reads up to CR without checking bounds, so every string in the array must end with CR.
		// loadList then steps over CR and the byte after it.
		while (bArr[i] != 13) {
			str = new StringBuffer().append(str).append((char) bArr[i]).toString();
			i++;
		}
		return str;
	}

	public static final void loadIndex(String name) {
		try {
			InputStream inputStreamNew;
			if ((inputStreamNew = GameCanvas2.midlet.getClass().getResourceAsStream(name)) != null) {
				chunkSize = readInt(inputStreamNew);
				entryCount = readInt(inputStreamNew);
				entryNames = new String[entryCount];
				entryLengths = new int[entryCount];
				entryBins = new int[entryCount];
				entryOffsets = new int[entryCount];
				for (int index = 0; index < entryCount; index++) {
					entryNames[index] = readLine(inputStreamNew);
					entryLengths[index] = readInt(inputStreamNew);
					entryBins[index] = readInt(inputStreamNew);
					entryOffsets[index] = readInt(inputStreamNew);
				}
				inputStreamNew.close();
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
	 * Parses decimal digits up to CR, then consumes one more byte, which is taken to be the LF of
	 * a CRLF pair. For example, "42\r\n" gives 42.
	 */
	private static  int readInt(InputStream inputStream) throws Exception {
		int i = 0;
		while (true) {
			int read = inputStream.read();
			if (read == 13) {

			} else {
				i = (i * 10) + (read - 48);
			}
			if (read == 13) {
				inputStream.read();
				break;
			}

		}
		return i;
	}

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
		byte[] bArr = null;
		try {
			bArr = new byte[openEntry(name)];
			int length = bArr.length;
			int i = 0;
			// The first read is limited to what remains in the current bin file from binPos. For
			// example, with a 1000-byte chunk, an offset of 900 and a 300-byte entry, 100 bytes
			// come from this file and 200 from the next.
			int i2 = length <= chunkSize - binPos ? length : chunkSize - binPos;
			while (true) {
				// read may return fewer bytes than asked. i2 counts what is still due from this
				// file, so the loop keeps reading until that part is filled.
				int read = binStream.read(bArr, i, i2);
				i += read;
				i2 -= read;
				length -= read;
				if (i2 <= 0) {
					closeBin();
					// Bytes are still owed, so the entry carries on at offset 0 of the next
					// numbered bin file, reading at most one chunk from it.
					if (length > 0) {
						binIndex++;
						binStream = GameCanvas2.midlet.getClass()
								.getResourceAsStream(new StringBuffer().append("/bin").append(binIndex).toString());
						binPos = 0;
						i2 = length < chunkSize ? length : chunkSize;
						continue;
					}
					return bArr;
				}
			}
		} catch (Exception e) {
		}
		return bArr;
	}

	public static final int openEntry(String name) throws Exception {
		// findEntry returns -1 for an unknown name. Indexing with that value throws, and loadBytes
		// then catches the exception and returns null.
		entryIndex = findEntry(name);
		binStream = GameCanvas2.midlet.getClass()
				.getResourceAsStream(new StringBuffer().append("/bin").append(entryBins[entryIndex]).toString());
		binIndex = entryBins[entryIndex];
		if (binStream != null) {
			// The stream is advanced byte by byte to the entry's offset, so binPos matches the
			// real stream position that the chunk arithmetic in loadBytes relies on.
			for (int index = 0; index < entryOffsets[entryIndex]; index++) {
				binStream.read();
			}
			binPos = entryOffsets[entryIndex];
		}
		return entryLengths[entryIndex];
	}

	public static final void closeBin() throws Exception {
		if (binStream != null) {
			binStream.close();
			binStream = null;
		}
		System.gc();
	}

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
		byte[] bArr = new byte[33];
		RecordStore recordStore;
		int i;
		try {
			recordStore = RecordStore.openRecordStore("-DM-DieHard-", true);
			i = recordStore.getNumRecords();
		} catch (Exception e) {

			return false;
		}
		// An empty store is a first run, so the defaults set by initDefaults stay in place.
		// loadAll calls saveGame straight afterwards, so record 1 then exists.
		if (i != 0) {
			try {
				recordStore.getRecord(1, bArr, 0);
			} catch (Exception e2) {
				return false;
			}
			hasContinue = bArr[0] == 1;
			musicOff = bArr[1];
			effectsOff = bArr[2];
			vibrateOff = bArr[3];
			// Rebuilds a 16-bit value from a high and a low byte. Each byte is masked with 255 so
			// that a negative byte does not sign-extend into the high bits. For example, bytes
			// 0x01 and 0xF4 give 500.
			Game.flags = (short) (((short) ((bArr[4] & 255) << 8))
					| bArr[5] & 255);
			furthestLevel = bArr[6];
			// The level is restored from the saved furthestLevel byte, which also counts how many
			// levels the level-select menu offers.
			Game.level = furthestLevel;
			Game.actionsPool = bArr[7];
			Game.levelTimer = bArr[8];
			Game.grenades = bArr[9];
			Game.score = (short) (((short) ((bArr[10] & 255) << 8))
					| bArr[11] & 255);
			Game.lives = bArr[12];
			Game.bonusFound = bArr[13] != 0;
			Game.shotsLeft = bArr[14];
			Game.clipsLeft = bArr[15];
			Game.bonusCollected = bArr[16] != 0;
			i = 17;
			// percents must already be allocated at 13 entries by initDefaults. This loop leaves i
			// at 30, which points at the completion flag.
			for (int length = 0; length < percents.length; length++) {
				percents[length] = bArr[i++];
			}
			allComplete = bArr[i++] != 0;
			Game.bestMinutes = bArr[i++];
			Game.bestSeconds = bArr[i];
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

	public static final boolean saveGame() {
		byte[] bArr = new byte[33];
		bArr[0] = !hasContinue ? (byte) 0 : (byte) 1;
		bArr[1] = (byte) musicOff;
		bArr[2] = (byte) effectsOff;
		bArr[3] = (byte) vibrateOff;
		bArr[4] = (byte) (Game.flags >> 8 & 255);
		bArr[5] = (byte) (Game.flags & 255);
		bArr[6] = furthestLevel;
		bArr[7] = Game.actionsPool;
		bArr[8] = Game.levelTimer;
		bArr[9] = Game.grenades;
		bArr[10] = (byte) (Game.score >> 8 & 255);
		bArr[11] = (byte) (Game.score & 255);
		bArr[12] = Game.lives;
		bArr[13] = !Game.bonusFound ? (byte) 0 : (byte) 1;
		bArr[14] = Game.shotsLeft;
		bArr[15] = Game.clipsLeft;
		bArr[16] = !Game.bonusCollected ? (byte) 0 : (byte) 1;
		int rcc = 17;
		// allComplete is recomputed on every save: it is true only when all 13 percentages are
		// exactly 100.
		allComplete = true;
		for (int index = 0; index < percents.length; index++) {
			bArr[rcc++] = percents[index];
			if (percents[index] != 100) {
				allComplete = false;
			}
		}
		bArr[rcc++] = !allComplete ? (byte) 0 : (byte) 1;
		bArr[rcc++] = Game.bestMinutes;
		bArr[rcc] = Game.bestSeconds;
		RecordStore recordStore = null;
		try {
			recordStore  = RecordStore.openRecordStore("-DM-DieHard-", true);

			// The store holds at most one record. It is overwritten once it exists and added only
			// on the first save, so its record id stays 1.
			if (recordStore.getNumRecords() == 1) {
				recordStore.setRecord(1, bArr, 0, bArr.length);
			} else {
				recordStore.addRecord( bArr, 0, bArr.length);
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

	public static final int randomRange(int i, int i2) {
		if (i2 - i == 0) {
			return i;
		}
		return Math.abs(random.nextInt() % (i2 - i)) + i;
	}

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

	public static final int imageId(String str) {
		return findImage(str, (byte) 0);
	}

	public static final int findImage(String name, byte b) {
		int index = 0;
		while (index < resourceCount) {
			// Returns an image that is already loaded only when its kind matches. Otherwise
			// loading is tried again.
			if (resourceNames[index].compareTo(name) == 0 && images[index] != null && imageKinds[index] == b) {
				return index;
			}
			index++;
		}
		return loadImage(name, b);
	}

	public static final int loadImage(String name, byte kind) {
		int index = 0;
		// Names starting with '*' have no sheet of their own and never load. The '_' and ':'
		// prefixes are stripped to find the file name, while the full name still selects the slot.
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
		// A slot already holding an image of the requested kind reports -1 rather than its index.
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
			int length = 0;
			while (true) {
				// Scans the PNG bytes for a chunk tag. Either way imageCached ends up false, so
				// line 561 never returns early.
				if (length >= pngData.length - 4) {
					break;
				} else if (pngData[length] == 116 && pngData[length + 1] == 82 && pngData[length + 2] == 78 && pngData[length + 3] == 83) {
					imageCached[index] = false;
					break;
				} else {
					length++;
				}
			}
			if (pngData != null) {
				images[index] = Image.createImage(pngData, 0, pngData.length);
				imageWidths[index] = images[index].getWidth();
				// Every image loaded here is recorded as kind 0, whatever kind was requested.
				imageKinds[index] = 0;
				return index;
			}
			return -1;
		} catch (Exception e) {
			images[index] = null;
		}
		return -1;
	}

	public static final void loadList(String name) {
		int i2 = 0;
		byte[] loadBytes = loadBytes(name);
		while (i2 < loadBytes.length) {
			String readStringAt = readStringAt(loadBytes, i2);
			// Each list record is two CR-LF lines: an image name, then its kind parsed as a byte.
			// Adding 2 skips the line ending.
			i2 += readStringAt.length() + 2;
			String readStringAt2 = readStringAt(loadBytes, i2);
			i2 += readStringAt2.length() + 2;
			loadImage(readStringAt, Byte.parseByte(readStringAt2));
			Game.fadeTarget++;
		}
	}

	public static final void releaseImageNamed(String name) {
		for (int i = 0; i < resourceNames.length; i++) {
			if (resourceNames[i].compareTo(name) == 0) {
				collectGarbage(i);
				return;
			}
		}
	}

	public static final void collectGarbage(int i) {
		System.gc();
	}

	public static final void releaseImage(Image image) {
		for (int i = 0; i < resourceNames.length; i++) {
			if (images[i] == image) {
				collectGarbage(i);
				return;
			}
		}
	}

	public static final void clearImages() {
		images = null;
		imageWidths = null;
		frameFiles = (byte[][]) null;
		frameData = null;
	}

	/**
	 * frames.bin holds two bytes per frame id: a sheet index and a record number. Each sheet's .fr
	 * file stores 6-byte records: x, y, width, height, shift x, shift y.
	 */
	public static final void loadFrames() {
		frameData = loadBytes("frames.bin");
		int i = 0;
		frameFiles = new byte[resourceNames.length][];
		while (true) {
			if (i >= resourceNames.length) {
				// The '_' and ':' names load the same .fr file as their unprefixed form, so
				// mirrored or alternate slots share frame data.
				break;
			} else if (resourceNames[i].charAt(0) == '_') {
				frameFiles[i] = loadBytes(new StringBuffer().append(resourceNames[i].substring(1)).append(".fr").toString());
			} else if (resourceNames[i].charAt(0) == ':') {
				frameFiles[i] = loadBytes(new StringBuffer().append(resourceNames[i].substring(1)).append(".fr").toString());
			} else {
				frameFiles[i] = loadBytes(new StringBuffer().append(resourceNames[i]).append(".fr").toString());
			}
			i++;
		}
	}

	// Directions above 4 reuse the mirrored sprite sheet and draw it flipped horizontally
	public static final void drawFrame(Graphics graphics, int i, int i2, int i3, int i4) {
		// For example, frame id 9 reads frameData[18] as the sheet and frameData[19] times 6 as
		// the record offset.
		frameGroup = frameData[i << 1];
		frameOffset = frameData[(i << 1) + 1] * 6;
		frameDirection = (byte) i2;
		// Directions 5 to 7 map onto 3 to 1, so the sheet for direction d serves 8 - d as well.
		if (i2 > 4) {
			i2 = 8 - i2;
		}
		frameX = frameFiles[frameGroup + i2][frameOffset++];
		frameY = frameFiles[frameGroup + i2][frameOffset++];
		frameWidth = frameFiles[frameGroup + i2][frameOffset++];
		frameHeight = frameFiles[frameGroup + i2][frameOffset++];
		frameShiftX = frameFiles[frameGroup + i2][frameOffset++];
		frameShiftY = frameFiles[frameGroup + i2][frameOffset];
		if (Game.state == 5) {
			GameCanvas2.setGameClip(graphics);
		} else {
			GameCanvas2.resetClip(graphics);
		}
		if (frameDirection > 4) {
			// Mirrored frames are drawn through canvasGraphics with transform flag 8192, and x is
			// measured from the right edge of the sheet so the flip lands at the same anchor.
			graphics.clipRect(i3 - (frameWidth - frameShiftX), i4 - frameShiftY, frameWidth, frameHeight);
			GameCanvas2.canvasGraphics.drawImage(images[frameGroup + i2], i3 - (imageWidths[frameGroup + i2] - (frameX + frameShiftX)), i4 - (frameY + frameShiftY), 20, 8192);
			return;
		}
		clipX = i3 - frameShiftX;
		clipY = i4 - frameShiftY;
		int i5 = i3;
		// Trims the clip width or height by the amount an unmirrored frame sticks past the top or
		// left edge, and clamps the origin to 0. frameWidth and frameHeight are bytes, so large
		// frames wrap.
		if (i5 < 0) {
			frameWidth = (byte) (frameWidth + i5);
			i5 = 0;
		}
		i3 = i4;
		if (i3 < 0) {
			frameHeight = (byte) (frameHeight + i3);
			i3 = 0;
		}
		// Nothing is drawn when the clipped frame lies wholly above or left of the screen.
		if (clipX + frameWidth >= 0 && clipY + frameHeight >= 0) {
			graphics.clipRect(clipX, clipY, frameWidth, frameHeight);
			graphics.drawImage(images[frameGroup + i2], i5 - (frameX + frameShiftX), i3 - (frameY + frameShiftY), 20);
		}
	}

	/**
	 * These helpers read frame records from the first sheet of the group only, with no direction
	 * offset.
	 */
	public static final int frameWidth(int i) {
		frameGroup = frameData[i << 1];
		frameOffset = frameData[(i << 1) + 1] * 6;
		return frameFiles[frameGroup][frameOffset + 2];
	}

	public static final int frameHeight(int i) {
		frameGroup = frameData[i << 1];
		frameOffset = frameData[(i << 1) + 1] * 6;
		return frameFiles[frameGroup][frameOffset + 3];
	}

	// CRC-32 table used to fix up the PNG palette chunk after recolouring
	private static void buildCrcTable() {
		int i = 0;
		crcTable = new int[256];
		while (i < 256) {
			int i2 = i;
			for (int i3 = 0; i3 < 8; i3++) {
				if ((i2 & 1) != 0) {
					// This is the reflected CRC-32 polynomial used by PNG. Each table entry is a
					// byte value shifted through eight rounds.
					i2 = -306674912 ^ (i2 >>> 1);
				} else {
					i2 >>>= 1;
				}
			}
			crcTable[i] = i2;
			i++;
		}
	}

	private static void loadPng(String name, int pixelSet) {
		pngData = null;
		pngData = loadBytes(new StringBuffer().append(name).append(".png").toString());
		if (pixelSet != 0) {
			try {
				checkPng();
				byte[] loadBytes = loadBytes(new StringBuffer().append(name).append(".p").append(pixelSet).toString());
				// Each .pN file holds RGB triples. Entry k overwrites palette colour k, and
				// writeCrc then restores the chunk checksum so the PNG stays valid.
				for (int i = 0; i < loadBytes.length; i += 3) {
					setPaletteColor(i / 3, loadBytes[i], loadBytes[i + 1], loadBytes[i + 2]);
				}
				writeCrc(dataStart, dataLength);
			} catch (Exception e) {
				System.out.println(new StringBuffer().append("fook:").append(e).toString());
			}
		}
	}

	private static void writeCrc(int i, int i2) {
		int i3 = -1;
		// The CRC covers the 4-byte chunk type plus the data, so it starts 4 bytes before
		// dataStart. The result is written big-endian straight after the data.
		int i4 = i - 4;
		int i5 = i2 + 4;
		int i6 = 0;
		while (i6 < i5) {
			i3 = crcTable[(pngData[i4 + i6] ^ i3) & 255] ^ (i3 >>> 8);
			i6++;
		}
		int i7 = i3 ^ -1;
		i = i4 + i5;
		pngData[i + 0] = (byte) ((i7 >>> 24) & 255);
		pngData[i + 1] = (byte) ((i7 >>> 16) & 255);
		pngData[i + 2] = (byte) ((i7 >>> 8) & 255);
		pngData[i + 3] = (byte) (i7 & 255);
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
			// i skips the 8-byte signature, the length and type of the first chunk, its data, and
			// its CRC, which lands on the second chunk.
			int i = (((((pngData[8] & 255) << 24) | ((pngData[9] & 255) << 16)) | ((pngData[10] & 255) << 8)) | (pngData[11] & 255)) + 20;
			if ((((((pngData[12] & 255) << 24) | ((pngData[13] & 255) << 16)) | ((pngData[14] & 255) << 8)) | (pngData[15] & 255)) != 1229472850) {
				throw new Exception();
			} else if (pngData[25] != 3) {
				throw new Exception();
			} else {
				while (i < pngData.length) {
					int i2 = ((((pngData[i] & 255) << 24) | ((pngData[i + 1] & 255) << 16)) | ((pngData[i + 2] & 255) << 8)) | (pngData[i + 3] & 255);
					if ((((((pngData[i + 4] & 255) << 24) | ((pngData[i + 5] & 255) << 16)) | ((pngData[i + 6] & 255) << 8)) | (pngData[i + 7] & 255)) == 1347179589) {
						dataStart = i + 8;
						dataLength = i2;
						paletteSize = dataLength / 3;
						if (paletteSize * 3 != dataLength) {
							throw new Exception();
						}
					}
					// A chunk occupies its 4-byte length, 4-byte type, its data, and a 4-byte CRC.
					i += 8 + i2 + 4;
				}
				// dataStart is static and never reset, so after one successful check this test no
				// longer catches a missing palette.
				if (dataStart == 0) {
					throw new Exception();
				}
			}
		}
	}

	public static final void setPaletteColor(int index, int i2, int i3, int i4) {
		if (index < paletteSize) {
			// Converts a palette index into a byte offset: dataStart + 3 * index. Indices past
			// paletteSize are ignored.
			index += dataStart + (index << 1);
			pngData[index++] = (byte) i2;
			pngData[index++] = (byte) i3;
			pngData[index] = (byte) i4;
		}
	}

	public static final void loadNumbers() {
		byte[] bytes = loadBytes("numbers.png");
		numberImage = Image.createImage(bytes, 0, bytes.length);
		digitWidth = numberImage.getWidth();
		// The numbers image is one digit wide and holds 11 glyphs stacked vertically.
		digitHeight = numberImage.getHeight() / 11;
	}

	public static final void releaseNumbers() {
		numberImage = null;
	}

	// Draws the digits right to left, starting from the last digit's position
	public static final void drawNumber(Graphics graphics, int i, int i2, int i3) {
		int i4 = i;
		// Values above 99 are shifted 4 pixels left. x then moves to the slot of the last digit:
		// for example, 345 starts two digit widths to the right.
		if (i3 > 99) {
			i4 -= 4;
		}
		int i5 = i4;
		if (i3 <= 9) {
			i4 = i5;
		} else if (i3 < 100) {
			i4 = i5 + digitWidth;
		} else if (i3 < 1000) {
			i4 = i5 + (digitWidth + digitWidth);
		} else {
			i4 = i5 + (digitWidth * 3);
		}
		i5 = i4;
		int i6 = i3;
		// The do-while draws at least one digit, so 0 is drawn as "0".
		do {
			i3 = i6 % 10;
			graphics.setClip(i5, i2, digitWidth, digitHeight);
			// The image is raised by digit × digitHeight so that the clip window shows only that
			// glyph.
			graphics.drawImage(numberImage, i5, i2 - (digitHeight * i3), 20);
			i5 -= digitWidth;
			i6 /= 10;
		} while (i6 != 0);
	}

	public static final void loadSounds() {
		byte b;
		players = new Player[trackNames.length];
		for (int i = 0; i < trackNames.length; i++) {
			// trackSettings holds pairs of (type, volume): 1 is a WAV that is prefetched, and 0 is
			// a MIDI that is realized. For example, track 1 is a WAV at level 20.
			b = trackSettings[i << 1];
			if (b == 1) {
				try {
					InputStream resourceAsStream = trackNames.getClass()
							.getResourceAsStream(new StringBuffer().append("/").append(trackNames[i]).toString());
					players[i] = Manager.createPlayer(resourceAsStream, "audio/x-wav");
					players[i].prefetch();
				} catch (Exception e) {
				}
			} else if (b == 0) {
				try {
					InputStream resourceAsStream = trackNames.getClass()
							.getResourceAsStream(new StringBuffer().append("/").append(trackNames[i]).toString());
					players[i] = Manager.createPlayer(resourceAsStream, "audio/midi");
					players[i].realize();
				} catch (Exception e2) {
				}
			}
			// setVolume catches everything, so a track that failed to load and has a null player
			// is simply left without a volume.
			setVolume(players[i], trackSettings[(i << 1) + 1]);
		}
	}

	public static final void setVolume(Player player, int i) {
		try {
			VolumeControl volumeControl = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
			if (volumeControl == null) {
				return;
			}
			volumeControl.setLevel(i);
		} catch (Exception e) {
		}
	}

	public static final void resumeMusic() {
		if (currentTrack != -1) {
			try {
				players[currentTrack].start();
			} catch (Exception e) {
			}
			// After starting, the pending nextTrack becomes current and the pending slot is
			// cleared.
			currentTrack = nextTrack;
			nextTrack = -1;
		}
	}

	public static final void playSound(int i) {
		if (vibrateOff == 0 && vibrationLengths[i] != 0) {
			Display.getDisplay(GameCanvas2.midlet).vibrate(vibrationLengths[i]);
		}
		if (musicOff == 0) {
			// playSound only records the track to play. resumeMusic performs the start. Vibration
			// follows its own setting and is skipped for zero lengths.
			currentTrack = i;
		}
	}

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

	public static final void loadFonts() {
		byte[] bytes = loadBytes("sfont.png");
		fontImage = Image.createImage(bytes, 0, bytes.length);
		font = new BitmapFont("small.fnt", fontImage);
		lineHeight = font.lineHeight() + 2;
	}

	public static final void closeDialog() {
		dialogText = null;
		Game.dialogOpen = false;
		scrollOffset = 0;
		if (!autoClose) {
			GameCanvas2.resetTextScroll();
		}
	}

	public static final void setAutoClose(boolean z, int i) {
		autoClose = z;
		autoCloseTimer = 0;
		autoCloseDelay = i;
	}

	public static final int countLines(String dialogText) {
		int i = 0;
		for (int i2 = 0; i2 < dialogText.length(); i2++) {
			if (dialogText.charAt(i2) == '|') {
				i++;
			}
		}
		return i;
	}

	public static final void showDialog(int i, int i2, int i3, int i4, boolean z) {
		if (dialogText == null) {
			GameCanvas2.resetTextScroll();
			autoClose = false;
			Game.dialogOpen = true;
			// Column 0 of the script row is a speaker index or -1. It selects an icon frame (+36)
			// and a header text (+64), and reserves 36 pixels for the icon.
			if (Game.dialogs[i][0] != -1) {
				iconFrame = Game.dialogs[i][0] + 36;
				headerIndex = Game.dialogs[i][0] + 64;
				iconOffset = 36;
			} else {
				iconFrame = -1;
				headerIndex = -1;
				iconOffset = 0;
			}
			dialogWidth = i2;
			textIndent = i4;
			// Text is wrapped to the dialog width less both indents and the icon column. The text
			// id is masked to 0..255.
			dialogText = wrapText(texts[(short) (Game.dialogs[i][1] & 255)], font,
					(i2 - (i4 + i4)) - iconOffset);
			if (z) {
				// Auto-height is one extra line beyond the count of '|' breaks, with each line at
				// the font height plus 4.
				dialogHeight = (countLines(dialogText) + 1) * (font.lineHeight() + 4);
			} else {
				dialogHeight = i3;
			}
			canScrollUp = false;
			canScrollDown = false;
			// A nonzero column 4 is an auto-close delay in frames. Such dialogs offer no choices.
			if (Game.dialogs[i][4] != 0) {
				setAutoClose(true, Game.dialogs[i][4]);
				rightChoice = -1;
				leftChoice = -1;
				return;
			}
			leftChoice = Game.dialogs[i][2];
			rightChoice = Game.dialogs[i][3];
		}
	}

	public static final void showMessage(int i, int i3, int i5, int i7) {
		showDialog(i, i3, i5, i7, false);
	}

	/**
	 * Direction 0 raises scrollOffset, moving the text down. It is allowed only while canScrollUp
	 * is set, and drawDialog sets that flag once the offset is negative.
	 */
	public static final void scrollDialog(byte b) {
		if (b == 0) {
			if (canScrollUp) {
				scrollOffset += lineHeight;
			}
		} else if (canScrollDown) {
			scrollOffset -= lineHeight;
		}
	}

	public static final void chooseOption(byte b) {
		int i = -1;
		if (b == 0 && leftChoice != -1) {
			i = leftChoice;
		}
		if (b == 1 && rightChoice != -1) {
			i = rightChoice;
		}
		if (i != -1) {
			Game.onEvent(i);
		}
	}

	public static final void drawDialog(Graphics graphics, int i, int i5, byte b) {
		int i7 = 0;
		int i8 = dialogHeight;
		dialogX = i;
		dialogY = i5;
		if (autoClose) {
			// The timer counts draw calls, so the dialog closes on the draw after autoCloseDelay +
			// 1 increments.
			if (autoCloseTimer > autoCloseDelay) {
				autoCloseTimer = 0;
				closeDialog();
				return;
			}
			autoCloseTimer++;
		}
		if (headerIndex != -1) {
			i7 = 16;
			i8 = dialogHeight + 16;
			dialogY -= 16;
		}
		// The passed position is overwritten here. The box is always centred at 88 across and 16
		// above 104 down.
		dialogX = 88 - (dialogWidth >> 1);
		dialogY = (104 - (dialogHeight >> 1)) - 16;
		graphics.setColor(2236962);
		graphics.fillRect(dialogX, dialogY, dialogWidth, i8);
		graphics.setColor(13421772);
		graphics.drawRect(dialogX, dialogY, dialogWidth, i8);
		i = font.drawWrapped(graphics, dialogText, (dialogX + iconOffset) + textIndent, (dialogY + 9) + i7 + scrollOffset,
				(dialogX + iconOffset) + textIndent, dialogY + 9 + i7, dialogY + i8 - (9 + (font.lineHeight() - 2)));
		canScrollDownText = false;
		canScrollUpText = false;
		// The end of the text reaching the lower margin means more lines are hidden below.
		if (i >= (dialogY + i8) - (9 - (font.lineHeight() - 2))) {
			canScrollDown = true;
		} else {
			canScrollDown = false;
		}
		if (headerIndex != -1) {
			graphics.setColor(13421772);
			graphics.drawLine(dialogX + iconOffset, dialogY, dialogX + iconOffset, dialogY + i8);
			graphics.drawLine(dialogX + iconOffset, dialogY + i7, (dialogX + iconOffset) + (dialogWidth - iconOffset),
					dialogY + i7);
			font.drawString(graphics, texts[headerIndex], dialogX + iconOffset + textIndent, dialogY + 2, 0);
			if (iconFrame != -1) {
				drawFrame(graphics, iconFrame, 0, dialogX + 3, dialogY + 3);
				GameCanvas2.resetClip(graphics);
			}
		}
		if (scrollOffset == 0) {
			canScrollUp = false;
		}
		if (scrollOffset < 0) {
			canScrollUp = true;
		}
		if (canScrollUp) {
			drawArrow(graphics, 0, 8, (dialogX + (dialogWidth >> 1)) + (iconOffset >> 1),
					dialogY + i7, 13421772);
		}
		if (canScrollDown) {
			drawArrow(graphics, 1, 8, (dialogX + (dialogWidth >> 1)) + (iconOffset >> 1),
					dialogY + i7, 13421772);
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

	public static final void drawSparkle(Graphics graphics, int i, int i2) {
		// Sparkles are drawn only inside the band that x 90..160 and y above 10 covers.
		if (i <= 90 || i >= 160 || i2 <= 10) {
			return;
		}
		// Builds a 6x6 rounded plus shape from one-pixel-high clip strips of the titlehi image.
		graphics.setClip(i + 1, i2, 4, 1);
		graphics.drawImage(images[42], 103, 5, 0);
		int i3 = i2 + 1;
		for (int i4 = 0; i4 < 4; i4++) {
			graphics.setClip(i, i3, 6, 1);
			graphics.drawImage(images[42], 103, 5, 0);
			i3++;
		}
		graphics.setClip(i + 1, i3, 4, 1);
		graphics.drawImage(images[42], 103, 5, 0);
	}

	public static final void drawRightButton(Graphics graphics, int i) {
		if (!autoClose) {
			GameCanvas2.setGameClip(graphics);
			graphics.setColor(2236962);
			graphics.fillRect(96, 176, 80, 16);
			graphics.setColor(13421772);
			graphics.drawRect(96, 176, 80, 16);
			font.drawString(graphics, texts[i], 96 + (80 - font.stringWidth(texts[i]) >> 1), 178, 0);
		}
	}

	public static final void drawLeftButton(Graphics graphics, int i) {
		if (!autoClose) {
			GameCanvas2.setGameClip(graphics);
			graphics.setColor(2236962);
			graphics.fillRect(0, 176, 80, 16);
			graphics.setColor(13421772);
			graphics.drawRect(0, 176, 80, 16);
			font.drawString(graphics, texts[i], 80 - font.stringWidth(texts[i]) >> 1, 178, 0);
		}
	}

	// Draws a triangle arrow: 0 up, 1 down, 2 left, 3 right
	public static final void drawArrow(Graphics graphics, int i, int i4, int i5, int i6, int i8) {
		if (!autoClose) {
			int i2,i3;
			int i9 = i5;
			i2 = i6;
			
			graphics.setColor(i8);
			switch (i) {
			case 0:
				i5 = i6 + 2;
				for (i3 = 0; i3 <= i4; i3 += 2) {
					graphics.drawLine(i9, i5, i9 + i3, i5);
					i9--;
					i5++;
				}
				return;
			case 1:
				// The down arrow is placed dialogHeight below y, so it only lines up inside
				// dialogs.
				i5 = i9 - (i4 >> 1);
				i6 = (i2 + dialogHeight) - i4;
				for (i3 = i4; i3 >= 0; i3 -= 2) {
					graphics.drawLine(i5, i6, i5 + i3, i6);
					i5++;
					i6++;
				}
				return;
			case 2:
				i5 = i6 + (i4 >> 1);
				for (i3 = 0; i3 <= i4; i3 += 2) {
					graphics.drawLine(i9, i5, i9, i5 + i3);
					i9++;
					i5--;
				}
				return;
			case 3:
				for (i3 = i4; i3 >= 0; i3 -= 2) {
					graphics.drawLine(i9, i2, i9, i2 + i3);
					i9++;
					i2++;
				}
				return;
			default:
				return;
			}
		}
	}

	public static final void setSlot(int i, boolean z) {
		// Only slots that are sliding out, blinking or hidden are reset. Slots that are sliding in
		// or shown are left alone.
		if (slotState[i] != 0 && slotState[i] != 3) {
			slotY[i] = 160 - (i * 20);
			slotX[i] = 178;
			blinkCounter = 0;
			if (z) {
				// Slot 0 is the health frame, which slides up from the bottom at x 4, y 194. The
				// other slots either blink at x 144 when z is set, or slide in from the right.
				if (i == 0) {
					slotState[i] = 0;
				} else {
					slotX[i] = 144;
					slotState[i] = 2;
				}
			} else {
				slotState[i] = 0;
			}
			if (i == 0) {
				slotX[i] = 4;
				slotY[i] = 194;
			}
		}
	}

	// Slot states: 0 sliding in, 1 sliding out, 2 blinking, 3 shown, 4 hidden
	public static final void drawSlots(Graphics graphics) {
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
		// Only slots 0 to 5 are animated, although slot 6 is filled in too.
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
					// Slots ease in: their speed grows by 1 per frame up to 4.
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
				// A slot blinks or is shown for 90 frames, then slides out.
				if (slotTimer[i] < 90) {
					slotTimer[i] = slotTimer[i] + 1;
				} else {
					slotTimer[i] = 0;
					slotState[i] = 1;
				}
			}
			if (slotState[i] == 3) {
				if (i == 0) {
					Game.changeHealth(0);
				}
				// The health slot waits until the displayed health has caught up with the real
				// value before starting its 90-frame timer.
				if (i != 0 || Game.displayHealth == Game.player.health) {
					if (slotTimer[i] < 90) {
						slotTimer[i] = slotTimer[i] + 1;
					} else {
						slotTimer[i] = 0;
						slotState[i] = 1;
					}
				}
			}
			if (slotState[i] != 4 && slotX[i] < 176) {
				int i2;
				if (slotState[i] == 2) {
					// For the first 20 blinking frames the slot shows value + 1. After that it
					// shows the real value, visible 4 frames out of every 9.
					if (slotTimer[i] < 20) {
						i2 = slotValue[i] + 1;
						Game.drawButton(graphics, slotX[i], slotY[i], i2, slotType[i]);
					} else {
						i2 = slotValue[i];
						if (blinkCounter < 8) {
							if (blinkCounter < 4) {
								Game.drawButton(graphics, slotX[i], slotY[i], i2, slotType[i]);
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
			String wrapText = Game.describeAchievement(Game.primaryAch);
			wrapText = new StringBuffer()
					.append(new StringBuffer().append(wrapText).append("|")
							.append(Game.describeAchievement(Game.secondaryAch)).toString())
					.append("|").append(Game.describeAchievement(Game.tertiaryAch)).toString();
			wrapText = wrapText(wrapText, font, 112);
			font.drawWrapped(graphics, wrapText, 0, 40, 0, 0, 128);
		}
		graphics.translate(-(panelX + 8), -panelY);
		drawRightButton(graphics, 58);
	}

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

	public static final void setMenu(int i) {
		if (i == 10) {
			// Level select: one entry per unlocked level, highest first
			currentMenu = i;
			menuAction = menuTable[currentMenu][0];
			menuType = menuTable[currentMenu][1];
			// Lists furthestLevel + 1 levels. Each entry pairs text 119 with a level number, counting
			// down from furthestLevel to 0.
			itemCount = furthestLevel + 1;
			int i4 = furthestLevel;
			int i5 = itemCount;
			int[] iArr = new int[((i5 + i5) + 2)];
			iArr[0] = menuAction;
			iArr[1] = menuType;
			for (int i2 = 2; i2 < iArr.length; i2 += 2) {
				iArr[i2] = 119;
				iArr[i2 + 1] = i4;
				i4--;
			}
			// The generated row replaces menuTable[10], so the menu size follows the latest
			// furthestLevel.
			menuTable[currentMenu] = iArr;
			System.gc();
			scrollPos = 0;
			canScrollUpText = false;
			canScrollDownText = false;
			// selectedPos indexes the row directly. Item k is the pair at 2 + 2k, and position 3
			// is the target of item 0.
			selectedPos = 3;
			selectedIndex = 0;
			return;
		}
		if (i == 7) {
			actionCount = 0;
			if (Game.secretUnlocked) {
				i = 9;
			}
		}
		currentMenu = i;
		// Menu 0 is replaced by one of four main menus, depending on whether there is a saved game
		// and whether every level is complete.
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
		// Rows are the action, the type, then (text, target) pairs. For example, a row of 12
		// entries has 5 items.
		itemCount = menuTable[currentMenu].length - 2 >> 1;
		scrollPos = 0;
		canScrollUpText = false;
		canScrollDownText = false;
		// Type 201 rows show a scrolling text page built from their first text id, with no
		// selectable items.
		if (menuType == 201) {
			scrollText = wrapText(texts[menuTable[currentMenu][2]], font, listWidth);
			selectedPos = -1;
			selectedIndex = -1;
			return;
		}
		selectedPos = 3;
		selectedIndex = 0;
	}

	public static final void drawBackground(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		graphics.drawImage(images[41], 0, 0, 0);
		graphics.setClip(0, 0, 176, 208);
	}

	public static final int randomPosX() {
		// Positions are fixed point with 8 fractional bits. For example, 70 << 8 is 17920, which
		// becomes 70 pixels after >> 8.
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

	public static final void retargetParticle(int index) {
		stepsLeft[index] = randomRange(16, 32);
		// Picks a fresh random target and the per-step velocity that reaches it in 16 to 31 steps.
		targetVelX[index] = (randomPosX() - particleX[index]) / stepsLeft[index];
		targetVelY[index] = (randomPosY() - particleY[index]) / stepsLeft[index];
	}

	public static final void updateParticles(Graphics graphics) {
		for (int i = 0; i < 3; i++) {
			// Velocity moves by 16 per frame toward the target, so particles curve rather than
			// snap.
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
			drawSparkle(graphics, (particleX[i] >> 8) + 90, (particleY[i] >> 8) + 10);
			GameCanvas2.resetClip(graphics);
		}
	}

	public static final void drawMenu(Graphics graphics) {
		int i;
		int i2;
		if (!Game.paused) {
			drawBackground(graphics);
			updateParticles(graphics);
			graphics.setClip(0, 0, 176, 208);
			i = 208;
		} else {
			graphics.setClip(0, 0, 176, 192);
			i = 192;
		}
		int i3;
		int length;
		int i4;
		String string;
		if (menuType == 200) {
			i2 = menuTable[currentMenu][2 + (selectedIndex << 1)];
			graphics.setColor(0);
			graphics.fillRect(-2, i - (rowHeight << 1), 178, rowHeight << 1);
			graphics.setColor(8947848);
			graphics.drawRect(-2, i - (rowHeight << 1), 178, font.lineHeight() + 4);
			if (currentMenu == 8) {
				font.drawString(graphics, texts[111], 88 - (font.stringWidth(texts[111]) >> 1),
						(i - (rowHeight << 1)) + 2, 0);
			} else if (currentMenu == 10) {

				// For level select, the target value is the level number. Level 0 and level 1 have
				// their own names, and higher levels show as "119 text" with the number minus 1.
				i2 = percents[menuTable[currentMenu][selectedPos]];
				if (menuTable[currentMenu][selectedPos] == 0) {
					string = new StringBuffer().append(texts[121]).toString();
				} else if (menuTable[currentMenu][selectedPos] == 1) {
					string = new StringBuffer().append(texts[120]).toString();
				} else {
					string = new StringBuffer().append(texts[119]).append(" ")
							.append(menuTable[currentMenu][selectedPos] - 1).toString();
				}
				if (i2 == 100) {
					string = new StringBuffer().append(string).append(" (100%) {").toString();
				} else {
					string = new StringBuffer().append(string).append(" (").append(i2).append("%) ")
							.append("}").toString();
				}
				font.drawString(graphics, string, 88 - (font.stringWidth(string) >> 1),
						(i - (rowHeight << 1)) + 2, 0);
			} else {
				font.drawString(graphics, texts[i2], 88 - (font.stringWidth(texts[i2]) >> 1),
						(i - (rowHeight << 1)) + 2, 0);
			}
			i3 = 16711680;
			if (GameCanvas2.isHeld(17)) {
				i3 = 16777215;
			}
			if (selectedIndex > 0) {
				drawArrow(graphics, 2, 8, 2,
						(i - (rowHeight << 1)) + 2, i3);
			}
			i3 = 16711680;
			if (GameCanvas2.isHeld(18)) {
				i3 = 16777215;
			}
			if (selectedIndex < itemCount - 1) {
				length = rowHeight;
				i4 =i - (length + length);
				drawArrow(graphics, 3, 8, 169, i4 + 2, i3);
			}
			string = null;
			if (menuTable[currentMenu][selectedPos] == 109) {
				string = texts[96 + musicOff];
			}
			if (menuTable[currentMenu][selectedPos] == 110) {
				string = texts[96 + vibrateOff];
			}
			if (string != null) {
				font.drawString(graphics, string, 88 - (font.stringWidth(string) >> 1), i - (font.lineHeight() + 2), 0);
			}
		} else if (menuType == 201 && scrollText != null) {
			int textBottom = font.drawWrapped(graphics, scrollText, textX, textY + scrollPos, listWidth, listY,
					listY + listHeight);
			canScrollDownText = false;
			canScrollUpText = false;
			if (textBottom >= (listY + listHeight) - (font.lineHeight() + 2)) {
				canScrollDownText = true;
			}
			// Scrolling down is disallowed once the text ends less than 38 pixels past the list
			// bottom, which overrides the check above.
			if (textBottom < (listY + listHeight) + 38) {
				canScrollDownText = false;
			}
			if (scrollPos < 0) {
				canScrollUpText = true;
			}
			if (canScrollUpText) {
				 i3 = 16711680;
				if (GameCanvas2.isHeld(GameCanvas2.keyUp)) {
					i3 = 16777215;
				}
				drawArrow(graphics, 0, 5, listX + (listWidth >> 1), listY - 8, i3);
			}
			if (canScrollDownText) {
				 i3 = 16711680;
				if (GameCanvas2.isHeld(GameCanvas2.keyDown)) {
					i3 = 16777215;
				}
				drawArrow(graphics, 1, 5, listX + (listWidth >> 1), listY + listHeight + 8, i3);
			}
			graphics.setColor(8947848);
			graphics.drawLine(-2, i - rowHeight, 178, i - rowHeight);
		}
		string = texts[98];
		if (currentMenu == 8) {
			string = texts[59];
			font.drawString(graphics, string, 2, i - (font.lineHeight() + 2), 0);
			string = texts[60];
			font.drawString(graphics, string,
					176 - (font.stringWidth(string) + 2),
							i - (font.lineHeight() + 2), 0);
		} else {
			if (actionCount > 0) {
				font.drawString(graphics, string, 176 - (font.stringWidth(string) + 2),
						i - (font.lineHeight() + 2), 0);
			}
			if (menuType == 200) {
				string = texts[99];
				font.drawString(graphics, string, 2, i - (font.lineHeight() + 2), 0);
			}
		}
	}

	// Entries below 100 open another menu, 100..199 run an action
	public static final void activateItem(int index) {
		int itemId;
		// Values 200 and above, the type markers, do nothing when activated.
		if ((itemId = menuTable[currentMenu][index]) >= 0 && itemId < 100) {
			setMenu(itemId);
			actionCount++;
		}
		if (itemId >= 100 && itemId < 200) {
			performAction(itemId);
		}
	}

	public static final void performAction(int action) {
		int length;
		switch (action) {
		case 102:
			// With a save present, starting a new game first goes to the confirmation menu, 8.
			if (hasContinue) {
				setMenu(8);
				return;
			}
			hasContinue = false;
			length = 0;
			while (length < percents.length) {
				percents[length] = 0;
				length++;
			}
			Game.level = 0;
			furthestLevel = 0;
			Game.inLevel = false;
			Game.setState(5, 5, false);
			saveGame();
			return;
		case 103:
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
			// Byte.MAX_VALUE is used as a level marker for this action.
			Game.level = Byte.MAX_VALUE;
			Game.inLevel = false;
			Game.setState(5, 5, false);
			return;
		}
	}

	public static final void handleInput() {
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
		// On the confirmation menu the fire key wipes progress and starts level 0. On level select
		// it starts the chosen level without saving.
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

		if (GameCanvas2.wasPressed(13)) {
			// Back works only once a submenu has been entered, returning to the pause menu or the
			// main menu.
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
