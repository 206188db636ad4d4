package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Global helper class that bundles cross-cutting utilities:
 * string splitting, resource loading, HUD drawing, persistent storage,
 * grid checks, and math routines.
 */
public final class Util {
	/**
	 * Two offscreen 176x208 images plus their graphics handles.
	 */
	public static Image[] buffers;
	public static Graphics[] bufferGraphics;

	/** Scratch buffer that readString reads into. */
	public static byte[] readBuffer;

	/**
	 * Shared resource stream opened by openResource and closed by closeResource.
	 */
	public static DataInputStream dataStream;
	public static int sceneId;

	static {
		buffers = new Image[2];
		buffers[0] = Image.createImage(176, 208);
		buffers[1] = Image.createImage(176, 208);
		bufferGraphics = new Graphics[2];
		bufferGraphics[0] = buffers[0].getGraphics();
		bufferGraphics[1] = buffers[1].getGraphics();
		// Resources.font must already be loaded when Util is first used, since both buffers take
		// it during class initialisation.
		bufferGraphics[0].setFont(Resources.font);
		bufferGraphics[1].setFont(Resources.font);
		readBuffer = new byte[30720];
	}

	/**
	 * Shared random generator seeded with the current time.
	 */
	private static Random random = new Random(System.currentTimeMillis());

	/**
	 * Scratch stacks + buffer for split operations.
	 * splitStarts stores the outer delimiter positions, splitEnds the inner ones;
	 * digitBuffer holds the digits of a number being drawn.
	 */
	private static IntStack splitStarts = new IntStack(256);
	private static IntStack splitEnds = new IntStack(256);
	private static byte[] digitBuffer = new byte[9];

	/**
	 * Extra vertical gap applied by the text renderer between lines.
	 */
	public static int lineGap = 0;

	/** Lookup table marking ASCII letters and digits. */
	private static boolean[] alphanumeric = new boolean[256];

	static {
		// The table is indexed by character codes below 256.
		for (int i = 'a'; i <= 'z'; i++) {
			alphanumeric[i] = true;
		}
		for (int i = 'A'; i <= 'Z'; i++) {
			alphanumeric[i] = true;
		}
		for (int i = '0'; i <= '9'; i++) {
			alphanumeric[i] = true;
		}
	}

	private Util() {
	}

	/**
	 * Uniform random integer within [0, bound).
	 */
	public static int randomInt(int bound) {
		// bound must be positive; zero throws ArithmeticException.
		return Math.abs(random.nextInt()) % bound;
	}

	/**
	 * Generic delimiter search that also respects quoted strings when the separator
	 * is a space. Scans the source text, records the positions of each separator,
	 * and appends endIdx as the last anchor point.
	 */
	private static int splitIndices(String text, char delimiter, int startIdx, int endIdx, IntStack stack) {
		// inQuote is true while outside a quoted span, so separators count only there; a '"'
		// toggles it only when splitting on spaces, which keeps quoted tokens with spaces in one
		// piece.
		boolean inQuote = true;
		stack.clear();
		// Seeding with startIdx - 1 makes every token run from stack[k] + 1 to stack[k + 1]; for
		// "a b c" split on ' ' the stack ends as [-1, 1, 3, 5] and 3 is returned.
		stack.push(startIdx - 1);

		for (int i = startIdx; i < endIdx; ++i) {
			char c = text.charAt(i);
			if (delimiter == ' ' && c == '\"') {
				inQuote = !inQuote;
			}
			if (inQuote && c == delimiter) {
				stack.push(i);
			}
		}

		stack.push(endIdx);
		return stack.size - 1;
	}

	/**
	 * Splits a table dump into rows, and each row into tokens.
	 * Surrounding double quotes are stripped from tokens.
	 */
	public static Object[] splitTable(String data, char innerDelim, char rowDelim) {
		// The first delimiter separates rows and the second separates tokens within a row; only
		// segments closed by the first delimiter become rows, so "1 2;3 4;" yields two rows and
		// text after the last one is not kept.
		Object[] rows = new Object[splitIndices(data, innerDelim, 0, data.length(), splitStarts) - 1];

		for (int i = 0; i < rows.length; ++i) {
			int count = splitIndices(data, rowDelim, splitStarts.get(i) + 1, splitStarts.get(i + 1), splitEnds);
			String[] entries = new String[count];

			for (int j = 0; j < entries.length; ++j) {
				int start = splitEnds.get(j) + 1;
				// One leading and one trailing '"' are removed, so a quoted token with inner
				// spaces comes back without its quotes.
				if (data.charAt(start) == 34) {
					++start;
				}

				int end = splitEnds.get(j + 1);
				if (data.charAt(end - 1) == 34) {
					--end;
				}

				entries[j] = data.substring(start, end);
			}

			rows[i] = entries;
		}

		return rows;
	}

	/**
	 * Reads a UTF-8 string laid out as [len][bytes]; a length byte of 255
	 * is followed by a 16-bit length with its bytes swapped.
	 * Returns null for a zero length or on error.
	 */
	public static String readString(DataInputStream stream) {
		try {
			int length;
			if ((length = stream.readUnsignedByte()) <= 0) {
				return null;
			} else {
				if (length == 255) {
					int raw;
					// The two bytes after the 255 marker are read big-endian and then swapped,
					// making the length little-endian: bytes 0x34 0x12 give 0x1234, which is 4660.
					length = (raw = stream.readUnsignedShort()) >> 8 & 255 | (raw & 255) << 8;
				}

				// Lengths above the 30720-byte readBuffer throw inside the try and return null.
				// The buffer is shared, but it is copied into the new String at once.
				stream.readFully(readBuffer, 0, length);
				return new String(readBuffer, 0, length, "UTF-8");
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Reads one string and splits it with splitTable(';', ' ').
	 * Returns null when the string is missing or empty.
	 */
	public static Object[] readSplitRow(DataInputStream stream) {
		String line;
		return (line = readString(stream)) != null && line.length() > 0 ? splitTable(line, ';', ' ') : null;
	}

	/**
	 * Builds a RingBuffer directly from a split dump line.
	 * Returns null when the string is missing or empty.
	 */
	public static RingBuffer readMeta(DataInputStream stream) {
		String line;
		if ((line = readString(stream)) != null && line.length() > 0) {
			Object[] rows = splitTable(line, ';', ' ');
			return new RingBuffer(rows);
		} else {
			return null;
		}
	}

	/**
	 * Converts the first row of a delimited string into a short[].
	 * Returns null when no string could be read.
	 */
	public static short[] readShortArray(DataInputStream stream) {
		Object[] rows;
		if ((rows = readSplitRow(stream)) != null) {
			String[] tokens;
			short[] values = new short[(tokens = (String[]) rows[0]).length];

			for (int i = 0; i < tokens.length; ++i) {
				values[i] = (short) Integer.parseInt(tokens[i]);
			}

			return values;
		} else {
			return null;
		}
	}

	/**
	 * Integer counterpart to readShortArray.
	 * Shares the same error handling so callers have a consistent pattern.
	 */
	public static int[] readIntArray(DataInputStream stream) {
		Object[] rows;
		if ((rows = readSplitRow(stream)) != null) {
			String[] tokens;
			int[] values = new int[(tokens = (String[]) rows[0]).length];

			for (int i = 0; i < tokens.length; ++i) {
				values[i] = Integer.parseInt(tokens[i]);
			}

			return values;
		} else {
			return null;
		}
	}

	/**
	 * Opens the shared resource stream, either on the given path (-1) or on
	 * the numbered file derived from it, and resets sceneId to -1.
	 */
	public static void openResource(String prefix, int sceneStart) {
		// -1 uses prefix as the full path; any other value builds a numbered path with
		// resourcePath.
		if (sceneStart == -1) {
			dataStream = new DataInputStream(prefix.getClass().getResourceAsStream(prefix));
			sceneId = -1;
		} else {
			prefix = resourcePath(prefix, sceneStart);
			dataStream = new DataInputStream(prefix.getClass().getResourceAsStream(prefix));
			sceneId = -1;
		}
	}

	/**
	 * Closes the shared stream so the next consumer can bind a fresh one.
	 */
	public static void closeResource() {
		if (dataStream != null) {
			try {
				dataStream.close();
				dataStream = null;
			} catch (IOException e) {
				IOException error = e;
				e.printStackTrace();
			}
		}

	}

	/**
	 * Translates a resource name + identifier into a path such as map/12.map:
	 * the name up to its first '.', then '/' and the id, then an extension
	 * chosen by the name (.map, .sce or .png).
	 */
	private static String resourcePath(String category, int id) {
		StringBuffer sb = new StringBuffer(79);

		// category must contain '.'; for example "scene.dat" with id 3 gives "scene/3.sce".
		sb.append(category.substring(0, category.indexOf("."))).append('/').append(id);
		if (category.indexOf("mapdata") > -1) {
			sb.append(".map");
		} else  {
			if (category.indexOf("scene") > -1) {
				sb.append(".sce");
			} else {
				sb.append(".png");
			}
		}

		return sb.toString();
	}

	/**
	 * Parses a signed decimal integer from src[start, len), handling an optional '-'.
	 */
	public static int parseIntAt(String src, int start, int len) {
		int i = 1;
		if (src.charAt(start) == 45) {
			i = -1;
			++start;
		}

		int value = 0;

		// len is an exclusive end index and digits are summed right to left; "lv_-12" from index 3
		// gives -12, and an empty range gives 0.
		for (int place = 1; len > start; place *= 10) {
			value += (src.charAt(--len) - 48) * place;
		}

		return value * i;
	}

	/**
	 * Pixel width of a character: 8 up to U+0100, 16 above.
	 */
	private static int charWidth(char c) {
		return c <= '\u0100' ? 8 : 16;
	}

	/**
	 * Computes the pixel width of a string, skipping the '|', '(' and ')' markup.
	 */
	public static int textWidth(String text) {
		if (text == null) {
			return 0;
		} else {
			int width = 0;

			for (int i = 0; i < text.length(); ++i) {
				char c;
				// '|', '(' and ')' take no width, matching drawText where they only break lines or
				// change colour; "(Hi)" measures 16.
				if ((c = text.charAt(i)) != '|' && c != 41 && c != 40) {
					width += charWidth(c);
				}
			}

			return width;
		}
	}

	/**
	 * Renders a number using the "ascii" sprite.
	 * Handles an optional sign and alignment (0 left, 1 centre, 2 right).
	 */
	public static void drawNumber(int number, boolean signed, int align, Graphics g, int x, int y) {
		SpriteImage ascii;
		if ((ascii = ResourceCache.getSprite("ascii")) == null) {
			return;
		}

		boolean sign = number >= 0;
		number = Math.abs(number);
		int count = 0;

		if (number == 0) {
			++count;
			digitBuffer[0] = 0;
		} else {
			for (; number > 0; number /= 10) {
				digitBuffer[count++] = (byte) (number % 10);
			}
		}

		if (signed) {
			// digitBuffer holds nine glyphs, so values may have at most nine digits, or eight when
			// a sign is added.
			digitBuffer[count++] = (byte) (sign ? 10 : 11);
		}

		int drawX = x;
		if (align == 1) {
			// Centring shifts by half the glyph run: three glyphs at 8 pixels start at x - 12.
			drawX = x - 8 * count / 2;
		} else if (align == 2) {
			drawX = x - 8 * count;
		}

		for (int i = count - 1; i >= 0; --i) {
			// Digits are stored least significant first and drawn in reverse. Adding 15 reuses the
			// frames drawText uses for '0'..'9', and a sign glyph (10 or 11) is stored last, so it
			// is drawn first.
			ascii.drawFrame(g, digitBuffer[i] + 15, drawX, y + 1);
			drawX += 8;
		}

		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Draws the absolute value of a number using a custom SpriteImage.
	 */
	public static void drawNumberWithFont(int number, int align, SpriteImage font, Graphics g, int x, int y) {
		number = Math.abs(number);
		int count = 0;

		if (number == 0) {
			++count;
			digitBuffer[0] = 0;
		} else {
			for (; number > 0; number /= 10) {
				digitBuffer[count++] = (byte) (number % 10);
			}
		}

		int step = font.getWidth();
		int drawX = x;

		if (align == 1) {
			drawX = x - (step * count / 2);
		} else if (align == 2) {
			drawX = x - (step * count);
		}

		for (int i = count - 1; i >= 0; --i) {
			font.drawFrame(g, digitBuffer[i], drawX, y);
			drawX += step;
		}

		g.setClip(0, 0, 176, 208);
	}

	/**
	 * Text renderer with '|' line breaks, wrapping at maxWidth and
	 * start-line/max-line controls. Text between '(' and ')' is highlighted.
	 * Returns the total line count so callers can reserve space for scrolling.
	 */
	public static int drawText(String text, int maxWidth, int startLine, int maxLines, Graphics g, int x, int y) {
		SpriteImage ascii = ResourceCache.getSprite("ascii");
		int line = 0;
		int drawX = x;

		// A zero width or line limit means effectively unlimited (999).
		if (maxWidth == 0) {
			maxWidth = 999;
		}

		if (maxLines == 0) {
			maxLines = 999;
		}

		g.setColor(16777215);

		for (int i = 0; i < text.length(); ++i) {
			char c = text.charAt(i);
			switch (c) {
				case '(':
					g.setColor(16773250);
					break;
				case ')':
					g.setColor(16777215);
					break;
				case '|':
					drawX = x;
					if (line >= startLine) {
						// y moves down only once the visible start line is reached, so skipped
						// lines take no vertical space.
						y += 18 + lineGap;
					}
					++line;
					break;
				default:
					if (drawX + charWidth(c) > x + maxWidth) {
						drawX = x;
						if (line >= startLine) {
							y += 18 + lineGap;
						}
						++line;
					}

					if (line >= startLine && line <= startLine + maxLines - 1 && c != ' ') {
						if (c > 255) {
							g.setClip(0, 0, 176, 208);
							g.drawChar(c, drawX, y - 2, 0);
						} else {
							// ASCII glyphs map to sprite frame c - 33, so '!' is frame 0 and '0'
							// is frame 15; spaces are skipped. Characters above 255 use the device
							// font with a full clip.
							ascii.drawFrame(g, c - 33, drawX, y + 1);
						}
					}

					drawX += charWidth(c);
					break;
			}
		}

		g.setClip(0, 0, 176, 208);
		return line + 1;
	}

	/**
	 * Refills the vector with one Item per name, taking the optional
	 * descriptions and menu pages from the parallel arrays.
	 */
	public static void fillItems(Vector items, String[] names, String[] descriptions, int[] pages) {
		items.removeAllElements();

		// Non-null descriptions and pages must be at least as long as names; with no pages each
		// Item gets page -1.
		for (int i = 0; i < names.length; ++i) {
			Item item;
			(item = new Item(0, (byte) 0, names[i], descriptions == null ? "" : descriptions[i], (short) 0, null, null)).page = (byte) (pages == null ? -1 : pages[i]);
			items.addElement(item);
		}

	}

	/**
	 * Maps positive to 1, negative to -1, and zero to 0.
	 */
	public static int sign(int value) {
		return value > 0 ? 1 : (value < 0 ? -1 : 0);
	}

	/**
	 * Parses the number that follows the first underscore of a key.
	 * Returns -1 when no underscore exists.
	 */
	public static int parseSuffixNumber(String key) {
		int index;
		// The number runs from just after the first '_' to the end of the key.
		return (index = key.indexOf('_', 0)) < 0 ? -1 : parseIntAt(key, index + 1, key.length());
	}

	/**
	 * Clamps a value between 0 and max.
	 */
	public static int clamp(int value, int max) {
		return value < 0 ? 0 : (value > max ? max : value);
	}

	/**
	 * Draws an outlined horizontal bar for a fighter stat, optionally with numbers above it.
	 * enemy selects stats 3/2 with a red palette, otherwise stats 5/4 with a blue one;
	 * showNumbers draws the current value, hideMax suppresses the maximum.
	 * Width/height define the bar geometry.
	 */
	public static void drawBar(Fighter fighter, boolean enemy, boolean showNumbers, boolean hideMax, Graphics g, int x, int y, int width, int height) {
		int current;
		int max;
		int bg;
		int fg;
		if (enemy) {
			current = fighter.getStat(3, 0);
			max = fighter.getStat(2, 3);
			bg = 16711680;
			fg = 16777133;
		} else {
			current = fighter.getStat(5, 0);
			max = fighter.getStat(4, 3);
			bg = 4539822;
			fg = 2672337;
		}

		int offset = 0;
		if (showNumbers) {
			SpriteImage statefont = ResourceCache.getSprite("statenum");
			drawNumberWithFont(current, 0, statefont, g, x, y);
			if (!hideMax) {
				statefont.drawFrame(g, 10, x + 21, y);
				drawNumberWithFont(max, 0, statefont, g, x + 26, y);
			}
			offset += 8;
		}

		g.setClip(0, 0, 176, 208);
		g.setColor(3606022);
		g.drawRect(x - 1, y + offset, width + 1, height + 1);
		g.setColor(bg);
		g.fillRect(x, y + offset + 1, width, height);

		g.setColor(fg);
		int fill = 0;
		// The fill is scaled to the bar width and never drops below one pixel while current is
		// non-zero: current 1, max 200, width 50 gives 0, raised to 1. max must not be 0.
		if (fighter != null && (fill = current * width / max) < 1 && current != 0) {
			fill = 1;
		}

		g.fillRect(x, y + offset + 1, fill, height);
	}

	/**
	 * Like drawBar but vertically oriented, without outline and labels.
	 */
	public static void drawBarSimple(Fighter fighter, boolean showState, Graphics g, int x, int y, int width, int height) {
		int current;
		int max;
		int bg;
		int fg;
		if (showState) {
			current = fighter.getStat(3, 0);
			max = fighter.getStat(2, 3);
			bg = 16711680;
			fg = 16777133;
		} else {
			current = fighter.getStat(5, 0);
			max = fighter.getStat(4, 3);
			bg = 4539822;
			fg = 2672337;
		}

		g.setClip(0, 0, 176, 208);
		g.setColor(bg);
		g.fillRect(x, y + 1, width, height);
		g.setColor(fg);
		int fill = 0;
		if (fighter != null && (fill = current * height / max) < 1 && current != 0) {
			fill = 1;
		}

		// The fill grows upward from the bottom edge, so its top sits at height - fill below y +
		// 1.
		g.fillRect(x, y + (height - fill) + 1, width, fill);
	}

	/**
	 * Draws a filled rectangle whose corner pixels are left out.
	 */
	public static void drawFrame(Graphics g, int x, int y, int w, int h) {
		int x2 = x + w;
		int y2 = y + h;
		g.drawLine(x + 1, y, x2 - 1, y);
		g.drawLine(x + 1, y2, x2 - 1, y2);
		g.drawLine(x, y + 1, x, y2 - 1);
		g.drawLine(x2, y + 1, x2, y2 - 1);

		// The outline skips the four corner pixels and the fill covers only the interior, so the
		// corners stay unpainted.
		g.fillRect(x + 1, y + 1, w - 1, h - 1);
	}

	/**
	 * Draws a border + corner sprites around a UI region.
	 * Frames 0-3 of the sprite are the top-left, top-right, bottom-left and bottom-right corners.
	 */
	public static void drawBox(Graphics g, SpriteImage sprite, int x, int y, int width, int height) {
		g.setClip(0, 0, 176, 208);
		g.drawRect(x, y, width, height);
		int w = sprite.getWidth();
		int h = sprite.getHeight();
		sprite.drawFrame(g, 0, x, y);
		sprite.drawFrame(g, 1, x + width - w, y);
		sprite.drawFrame(g, 2, x, y + height - h);
		sprite.drawFrame(g, 3, x + width - w, y + height - h);
	}

	/**
	 * Draws star icons for items of type 10-19 using the "star" sprite:
	 * values[2] % 10 stars with frame values[2] / 10, laid out leftwards from x.
	 */
	public static void drawStars(Item item, Graphics g, int x, int y) {
		switch (item.kind) {
			default:
				return;
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
				short stars = item.effects[2];
				SpriteImage star;
				int w = (star = ResourceCache.getSprite("star")).getWidth();
				// effects[2] packs the star count in its ones digit and the sprite frame in its
				// tens: 23 draws three stars with frame 2.
				int count = stars % 10;

				for (int i = 1; i <= count; ++i) {
					// Stars are placed right to left from x + 3, each w + 1 pixels further left.
					star.drawFrame(g, stars / 10, x + 3 - i * (w + 1), y + 1);
				}

				g.setClip(0, 0, 176, 208);
		}
	}

	/**
	 * Deletes a persistent RecordStore if it exists.
	 * replaceStore calls this before writing a fresh copy.
	 */
	private static boolean deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Writes data to the persistent store with the given name:
	 * adds the record to an empty store, otherwise overwrites record 1.
	 */
	public static boolean saveStore(String name, byte[] data, int length) {
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
				store.addRecord(data, 0, length);
			} else {
				// MIDP numbers a store's first record 1, so the record added to an empty store is
				// the one overwritten here and read back by loadStore.
				store.setRecord(1, data, 0, length);
			}

			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			closeStore(store);
			return false;
		}
	}

	/**
	 * Deletes and immediately recreates a store; the flag sets the
	 * authorization mode that lets other MIDlet suites access it.
	 */
	public static boolean replaceStore(String name, byte[] data, int length, boolean shared) {
		// Deleting first restarts record numbering, so the single record added below gets ID 1. A
		// failed delete of a missing store is ignored.
		deleteStore(name);
		// 1 and 0 are RecordStore.AUTHMODE_ANY and AUTHMODE_PRIVATE; the store is opened as not
		// writable by other suites.
		int authMode = shared ? 1 : 0;
		RecordStore store = null;

		try {
			(store = RecordStore.openRecordStore(name, true, authMode, false)).addRecord(data, 0, length);
			store.closeRecordStore();
			return true;
		} catch (Exception e) {
			closeStore(store);
			return false;
		}
	}

	/**
	 * Reads record 1 of an existing store; returns null on error.
	 */
	public static byte[] loadStore(String name) {
		RecordStore store = null;
		try {
			byte[] record = (store = RecordStore.openRecordStore(name, false)).getRecord(1);
			store.closeRecordStore();
			return record;
		} catch (Exception e) {
			closeStore(store);
			return null;
		}
	}

	/**
	 * Reads record 1 of a store owned by another MIDlet suite (vendor, suite name);
	 * returns null on error.
	 */
	public static byte[] loadStoreWith(String name, String vendor, String suite) {
		RecordStore store = null;
		try {
			byte[] record = (store = RecordStore.openRecordStore(name, vendor, suite)).getRecord(1);
			store.closeRecordStore();
			return record;
		} catch (Exception e) {
			closeStore(store);
			return null;
		}
	}

	/**
	 * Closes a store that a failed read or write left open.
	 */
	private static void closeStore(RecordStore store) {
		try {
			// store is null when opening failed, and the resulting exception is swallowed along
			// with any close failure.
			store.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Elapsed-time counter: an offset plus the time since setElapsed was called.
	 */
	private static long startTime;
	private static long elapsedOffset;

	public static void setElapsed(long elapsed) {
		elapsedOffset = elapsed;
		startTime = System.currentTimeMillis();
	}

	public static long getElapsed() {
		// After setElapsed(5000), two seconds later this returns about 7000.
		return System.currentTimeMillis() - startTime + elapsedOffset;
	}

	/**
	 * Low-level array serializers. Arrays are written as a length
	 * followed by the elements; null is encoded as -1.
	 *
	 * Serializes short arrays; mirrors readShorts.
	 */
	public static void writeShorts(DataOutputStream stream, short[] values) throws Exception {
		if (values == null) {
			stream.writeInt(-1);
			return;
		}

		stream.writeInt(values.length);

		for (int i = 0; i < values.length; ++i) {
			stream.writeShort(values[i]);
		}

	}

	public static short[] readShorts(DataInputStream stream) throws Exception {
		int length;
		// Any negative length, not only -1, is read back as null.
		if ((length = stream.readInt()) < 0) {
			return null;
		} else {
			short[] values = new short[length];

			for (int i = 0; i < values.length; ++i) {
				values[i] = stream.readShort();
			}

			return values;
		}
	}

	/**
	 * Serializers for int arrays. Same scheme as shorts: store -1 when the array is null.
	 */
	public static void writeInts(DataOutputStream stream, int[] values) throws Exception {
		if (values == null) {
			stream.writeInt(-1);
			return;
		}

		stream.writeInt(values.length);

		for (int i = 0; i < values.length; ++i) {
			stream.writeInt(values[i]);
		}

	}

	public static int[] readInts(DataInputStream stream) throws Exception {
		int length;
		if ((length = stream.readInt()) < 0) {
			return null;
		} else {
			int[] values = new int[length];

			for (int i = 0; i < values.length; ++i) {
				values[i] = stream.readInt();
			}

			return values;
		}
	}

	/**
	 * Always reports the pair as valid.
	 */
	public static boolean isValid(String first, String second) {
		return true;
	}



	/**
	 * Writes a string to the named store with writeUTF.
	 */
	public static void saveUtf(String name, String value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(64);
		DataOutputStream out = new DataOutputStream(bytes);

		try {
			out.writeUTF(value);
		} catch (Exception e) {
		}

		byte[] data = bytes.toByteArray();
		saveStore(name, data, data.length);
	}

	/**
	 * Inverse helper: reads the record and returns a UTF string.
	 * Missing or unreadable stores resolve to "".
	 */
	public static String loadUtf(String name) {
		byte[] data = loadStore(name);

		try {
			// A null record from loadStore also ends in the catch and yields "".
			ByteArrayInputStream bytes = new ByteArrayInputStream(data);
			DataInputStream in = new DataInputStream(bytes);
			return in.readUTF();
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Simple integer save wrappers that delegate to saveUtf/loadUtf.
	 */
	public static void saveInt(String name, int value) {
		saveUtf(name, String.valueOf(value));
	}

	public static int loadInt(String name) {
		String text;
		// Only a missing or unreadable record maps to 0; any other text goes to parseInt
		// unchanged.
		return !(text = loadUtf(name)).equals("") ? Integer.parseInt(text) : 0;
	}

	/**
	 * True when the cell lies inside the map and its tile value is below 7.
	 */
	public static boolean isPassable(Actor actor, int col, int row) {
		// Cells outside the map always count as blocked.
		if (col >= 0 && col <= actor.mapWidth - 1 && row >= 0 && row <= actor.mapHeight - 1) {
			int index;
			return (!((index = row * actor.mapWidth + col) < 0 && index >= actor.mapData.length) && actor.mapData[index] < 7);
		} else {
			return false;
		}
	}
}
