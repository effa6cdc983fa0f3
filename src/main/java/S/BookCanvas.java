/*
 * Shows a book text stored as a resource one screenful at a time, with scrolling, bookmarks, text
 * search and a timed auto-scroll. start() resets the reading state and launches a thread. That
 * thread's run() loads and decodes the text, restores the saved line table and bookmarks from a
 * record store named after the book, then jumps to bookmark 0. stop() writes those back and saves
 * the global settings to the "$" store. lineLength() splits lines lazily, adding entries to
 * lineLengths as callers ask for higher indexes, and skipLines() keeps lineIndex and lineOffset
 * moving together over that table. The state field gates the rest: above zero means loading, so
 * keys are ignored and paint shows a progress bar, while zero means reading.
 */
package S;

import com.samsung.util.LCDLight;
import com.samsung.util.Vibration;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Commands and key codes both funnel into keyRepeated; one worker thread owns loading and
 * auto-scroll, and its loop ends as soon as the thread field no longer refers to it.
 */
final class BookCanvas extends Canvas implements Runnable, CommandListener {
  private final ML app;
  private final ScaledFont textView;
  private volatile Thread thread = null;
  /**
   * lineIndex is the index of the top visible line and lineOffset is that line's first character
   * in text; every move has to change both or paint draws the wrong characters.
   */
  private int maxX, maxY, linesPerScreen, lineOffset, lineIndex;
private final short initialSize = 128;
  /**
   * One signed byte per display line holding its character count, negative when the line ends
   * inside a word and is drawn with a hyphen; the array grows in steps of initialSize, so its
   * length is always a multiple of 128.
   */
  private byte[] lineLengths = new byte[initialSize];
  /**
   * lineCount counts entries already filled in lineLengths, and textPos is the character offset
   * where the next unsplit line begins.
   */
  private int lineLengthsCapacity = initialSize, lineCount = 0, textPos = 0;
  private byte lineHeight;
  private boolean waiting = false;
  /**
   * Slot 0 holds the reading position saved by stop(); slots 1 to 9 are set with '*' followed by a
   * digit, and every value is masked to 15 bits.
   */
  private char[] bookmarks = new char[10];
  /**
   * 1 after '*' means the next digit stores a bookmark; 2 after '#' means the next digit jumps to
   * that bookmark and '0' repeats the last search.
   */
  private byte pendingCommand = 0;
  /**
   * Positive while loading, where run() also uses it as a running character count for the progress
   * bar; 0 while reading; -1 during app.Next(), which makes stop() skip saving the line table.
   */
  private int state = 1;
  private int indent = 0;
  private String bookName;
  private Image logoImage = null, inlineImage = null, offscreen = null, backgroundImage = null;
  private String inlineImageName = "";
  public byte chapter = 0, autoScroll;
  private char[] text = null;
  private int textLength;
  /**
   * The numeric order matters: lineLength tests "<= CLASS_SOFT" for hyphenation and "<
   * CLASS_PUNCT" for syllable breaks.
   */
  private final byte CLASS_VOWEL = 0, CLASS_LETTER = 1, CLASS_SOFT = 2, CLASS_PUNCT = 3, CLASS_NEWLINE = 4, CLASS_OTHER = 5, CLASS_IMAGE = 6;
  private final String punctuation  = ",.-!?:;\"''";
  private final String vowels = "еаоияюэёыeyuioajуЕАОИЯЮЭЁЫEYUIOAJУ";
  private final String softSigns = "ьъйЬЪЙ";
  /**
   * Encoded bytes 0xA0 to 0xBF index the first 32 entries, and bytes 0x91 to 0x97 index the
   * entries from position 32 on.
   */
  private final String charTable = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--";
  /**
   * Optional remap table read from /Keys: a key code equal to entry i becomes action 101 + i, so
   * entry 4 yields 105, which is 'i', and opens the goto-bookmark prefix.
   */
  private byte[] keys = null;
 
  /**
   * BACK becomes 22, which closes the book; any other command becomes 21, which pages forward or
   * wakes a waiting auto-scroll.
   */
  public void commandAction(Command c, Displayable d) { keyRepeated(c.getCommandType() == Command.BACK ? 22 : 21); }

  BookCanvas(ML m) {
    // Trims the settings to the widths stop() writes into the 15-byte record: I.t to 16 unsigned
    // bits, I.h to a signed byte, and I.b and I.r to 24 bits.
    I.t = (char)I.t; I.h = (short)(byte)I.h; I.b &= 0xFFFFFF; I.r &= 0xFFFFFF;

    app = m;
    // The text view spans the full width, with maxX kept one less than the canvas width for
    // drawing, and a height of the canvas height plus I.h.
    textView = new ScaledFont(m, 0, 0, (maxX = getWidth() - 1) + 1, maxY = getHeight() + I.h);
    try {
      // The "$" store holds one 15-byte little-endian settings record; a record of any other
      // length is ignored and the defaults stay.
      RecordStore rs = RecordStore.openRecordStore("$", true);
      if (rs.getNumRecords() > 0) {
        byte[] data = rs.getRecord(1);
        if (data.length == 15) {
          I.t = (char)((data[0] & 0xFF) + ((data[1] & 0xFF) << 8));
          I.l = data[2]; I.c = data[3]; I.v = data[4]; I.f = data[5]; I.k = data[6];
          I.h = (short)data[7]; chapter = data[8];
          I.b = (data[9] & 0xFF) + ((data[10] & 0xFF) << 8) + ((data[11] & 0xFF) << 16);
          I.r = (data[12] & 0xFF) + ((data[13] & 0xFF) << 8) + ((data[14] & 0xFF) << 16);
        }
      }
      rs.closeRecordStore();
    } catch (Exception rse) {}
    // If an image or the key table is missing it stays null: paint then skips the logo, and
    // keyRepeated does no remapping.
    try { logoImage = Image.createImage("/Images/_Reader.png"); } catch (Exception e) {}
    try { InputStream is = getClass().getResourceAsStream("/Keys"); is.read(keys = new byte[26], 0, 26); is.close(); } catch (Exception e) {}
  }

  /**
   * Reads the 24-bit little-endian length header, then decodes at most 50 characters with the same
   * byte mapping as loadText, stopping early at any mapped value of 10 or below, such as a
   * newline.
   */
  public String ReadTitle(String path) throws Exception {
    int val, pwd = 0;
    InputStream is = getClass().getResourceAsStream(path);
    StringBuffer sb = new StringBuffer();
    int s = is.read() + ((is.read() & 255) << 8) + ((is.read() & 255) << 16);
    // When bit 8 of I.k is set, each byte is XORed with the key's low byte; the update below
    // rotates the 32-bit key right by 3, since the two shifted parts share no bits.
    if ((I.k & 8) != 0) pwd = 0x92492492;
    val = is.read();

    for (int i = pwd, l = 0; l < 50 && l < s; l++) {
      if (pwd != 0 && (i & 0xff) != 0) {
        val = val ^ (i & 0xff);
        i = (i << 29) ^ ((i >> 3) & 0x1fFFffFF);
      }

      // Bytes from 0xC0 upward map to consecutive characters starting at I.a, so 0xC5 becomes I.a
      // + 5.
      if (val >= 0xC0) val = (char)(val - 0xC0 + I.a); else
      if (val >= 0xA0 && val <= 0xBF) val = charTable.charAt(val - 0xA0);

      if (val <= 10) break;
      sb.append((char)val);
      val = is.read();
    }
    is.close();

    return sb.toString();
  }

  /**
   * Decodes the whole resource into text and returns whether the trailing checksum matched; any
   * failure, including a truncated file, falls back to the message from ML.Text(38).
   */
  private boolean loadText(String path) {
    boolean checksumOk = true; text = null; textLength = 0;
    try {
      InputStream is = getClass().getResourceAsStream(path); int ck = 0, val, r;
      int s = is.read() + ((is.read() & 255) << 8) + ((is.read() & 255) << 16);
      text = new char[s];
      r = is.read();
      // r always holds the byte read ahead, so when the loop ends it is the first byte after the
      // text, which is where the checksum digits start.
      for (int i = (I.k & 8) != 0 ? 0x92492492 : 0, l = 0; l < s;) {
        if (i != 0 && (val = i & 0xff) != 0) {
          r = r ^ val;
          i = (i << 29) ^ ((i >> 3) & 0x1fFFffFF);
        }

        // The checksum sums bytes after the XOR step but before character mapping.
        ck += r;
        if (r >= 0xC0) r = (char)(r - 0xC0 + I.a); else
        if (r >= 0xA0 && r <= 0xBF) { r = charTable.charAt(r - 0xA0); } else
        if (r >= 0x91 && r <= 0x97) { r =  charTable.charAt(r - 0x91 + 32); } else
        if (r == 1) {
          text[l++] = (char)r;
          r = is.read(); ck += r; text[l++] = (char)r; r = is.read(); ck += r;
        }
        text[l++] = (char)r; r = is.read();
      }

      // The sum, mixed with the length and a constant and cut to 31 bits, must follow the text as
      // base-58 digits, lowest first, each written as 'A' plus the digit; for example 59 expects
      // "BB", since 59 % 58 = 1 and 59 / 58 = 1.
      for (ck ^= s ^ 0xDAC6C4A6, ck &= 0x7fffffff; ck > 0; ck /= 58) {
        if ((char)r != (char)(ck % 58 + 'A')) {
          checksumOk = false; break;
        }
        r = (char)is.read();
      }
      is.close();
    } catch (Throwable re) {
      // Drops the partial array before collecting so the fallback text has room.
      text = null;
      System.gc();
      text = ML.Text(38).toCharArray();
    }
    textLength = text.length;
    return checksumOk;
  }

  /**
   * Returns true whenever the line starts with a picture marker and has at least 10 characters, so
   * paint prints no text for it even if nothing is drawn. It loads the picture when its size is
   * still unknown, with both placeholders at 1, or when its bottom edge is below the top of the
   * screen.
   */
  private boolean drawImageLine(Graphics g, String s, int offset, int y) {
    if (s.length() < 10 || text[offset] != 1) return false;

    if ((text[offset + 1] == 1 && text[offset + 2] == 1) || y + text[offset + 1] > 0) {
      String iname = new String(text, offset + 3, 7);
      if (inlineImageName != iname) {
        try {
          inlineImage = Image.createImage("/" + iname);
          inlineImageName = iname;
        } catch (Exception e) { inlineImage = null; inlineImageName = ""; return false; }
        // Writing the real size back into text lets lineLength and later paints know the picture's
        // height.
        text[offset + 1] = (char)inlineImage.getHeight(); text[offset + 2] = (char)inlineImage.getWidth();
      }
      // Centres the picture horizontally, shifted by indent: with maxX 175 and width 100 it goes
      // to x = 37.
      if (y + text[offset + 1] > 0)
        g.drawImage(inlineImage, Math.max(0, maxX - text[offset + 2] >> 1) - indent, y, Graphics.TOP | Graphics.LEFT);
    }
    return true;
  }

  public void paint(Graphics screen) {
    Graphics g = screen;
    // When I.h is 3 or more, drawing goes to an offscreen image that is copied to the screen at
    // the end.
    if (I.h >= 3) {
      if (offscreen == null) offscreen = Image.createImage(maxX + 1, maxY + 10);
      g = offscreen.getGraphics();
    }
    g.setClip(0, 0, maxX + 1, maxY + 10); g.setColor(0xffffff);
    if (backgroundImage != null) {
      int bh = backgroundImage.getHeight(), bw = backgroundImage.getWidth();
      for (int bx, by = 0; by < maxY; by  += bh)
        for (bx = 0; bx < maxX + 1; bx += bw)
          g.drawImage(backgroundImage, bx, by, Graphics.TOP | Graphics.LEFT);
    } else
      g.fillRect(0, 0, maxX + 1, maxY);

    g.setColor(0x000000);
    if (state == 0) {
      // py starts at the top margin or lower, when that centres linesPerScreen lines vertically;
      // the margin and spacing come from the low nibble and from bits 16 to 19 of I.o, and
      // leftMargin from bits 8 to 11.
      int py = Math.max(I.o & 0xF, maxY + (I.o >> 16 & 0xF) - linesPerScreen * lineHeight >> 1), leftMargin = (I.o >> 8) & 0xF, offs, end = lineOffset, ll, ml, justify = 0, lines = 0, startOffset = lineOffset;
      boolean barLine, newLine;
      String fText;

      // a picture starting above the screen may still reach into view
      for (offs = -1; offs >= -20 && lineIndex + offs >= 0; offs--) {
        ll = Math.abs(lineLength(lineIndex + offs));
        end -= ll;
        if (drawImageLine(g, new String(text, end, ll), end, py + offs * lineHeight)) break;
      }

      if (0 != (I.f & 0x80)) justify = 1;

      // Draws only lines that fit completely; a length of 0 means the text has ended.
      for (; py + lineHeight <= maxY; py += lineHeight) {
        if ((ml = lineLength(lineIndex + lines)) == 0) break;
        ll = ml < 0 ? -ml : ml;
        // A line ending in a newline is drawn without it and never justified; a line starting with
        // '|' moves left by indent and is not justified either; a negative length adds a hyphen.
        newLine = text[startOffset + ll - 1] == '\n';
        fText = new String(text, startOffset, ll - (newLine ? 1 : 0));
        if (drawImageLine(g, fText, startOffset, py)) fText = "";
        barLine = text[startOffset] == '|';
        textView.drawString(g, ml < 0 ? fText + "-" : fText, leftMargin - (barLine ? indent : 0), py, 0 != justify && !newLine && !barLine);
        startOffset += ll;
        lines++;
      }

      // Scroll bar on the two rightmost columns: with maxY 200, lineCount 101, lineIndex 50 and 10
      // lines shown, the thumb runs from 194*50/100+1 = 98 to 194*60/100+2 = 118.
      g.setColor(0x000000); g.fillRect(maxX - 1, 0, 2, maxY);
      offs = (maxY - 6) * lineIndex / Math.max(1, lineCount - 1) + 1; end = (maxY - 6) * (lineIndex + lines) / Math.max(1, lineCount - 1) + 2;
      g.setColor(0xffffff); g.fillRect(maxX - 1, offs, 2, end - offs + 3);
      g.setColor(0x000000); g.fillRect(maxX - 1, offs + 1, 2, end - offs + 1);
    } else {
      // Splash screen shown while state is positive.
      if (logoImage != null) g.drawImage(logoImage, 1, 8 + (lineHeight - 10) / 2, Graphics.LEFT | Graphics.VCENTER);
      textView.drawString(g, "BookReader", 18, 5, false);
      textView.drawString(g, ML.Text(8), 2, 5 + lineHeight, false);

      // During loading state counts the characters already split, so the bar fills as (maxX - 10)
      // * state / textLength.
      if (text != null && textLength > 0) {
        g.setColor(0xFFFFFF); g.fillRect(4, lineHeight * 2 + 8, maxX - 8, 8);
        g.setColor(0x000000); g.drawRoundRect(3, lineHeight * 2 + 7, maxX - 7, 9, 2, 2); 
        g.setColor(0x000000); g.fillRect(5, lineHeight * 2 + 9, (maxX - 10) * state / textLength, 6);
      }
    }
    if (I.h >= 3) { screen.setClip(0, 0, maxX + 1, maxY + 10); screen.drawImage(offscreen, 0, 0, Graphics.TOP | Graphics.LEFT); }
  }

  public void keyPressed(int keyCode) { keyRepeated(keyCode); }
  private void skipLines(int linesNumber) {
    if (linesNumber > 0)
      while (linesNumber > 0 && lineLength(lineIndex + 1) != 0) { lineOffset += Math.abs(lineLength(lineIndex)); lineIndex++; linesNumber--; }
    else
      while (lineIndex > 0 && linesNumber < 0) { lineIndex--; lineOffset -= Math.abs(lineLength(lineIndex)); linesNumber++; }

    // Forward steps left over at the end of the text go to app.Next() when bit 1 of I.k is set.
    if (linesNumber > 0 & (I.k & 1) != 0) {
      state = -1;
      try { app.Next(); } finally { state = 1; }
    }
  }

  /**
   * The name is both the resource path and the record store name, and it must parse as a byte: "3"
   * gives chapter 2, and a non-number throws.
   */
  public void ShowBook(String userChapter) {
    bookName = userChapter;
    start();
  }

  /**
   * Clears the position and the line table, since line breaks depend on the font size and spacing
   * chosen here. It then starts a fresh worker thread; any older one exits because it no longer
   * matches the thread field.
   */
  synchronized void start() {
    indent = 0; text = null; textLength = 0; lineOffset = lineIndex = 0; state = 1;
    lineLengths = new byte[initialSize]; lineLengthsCapacity = initialSize; lineCount = textPos = autoScroll = 0;
    chapter = (byte)(Byte.parseByte(bookName) - 1);
        
    textView.setSize((byte)(I.f & 3));
    lineHeight = (byte)(textView.getHeight() + (I.o >> 16 & 0xF));
    // With maxY 208, spacing 2, margin 2 and a 14-pixel font, lineHeight is 16 and linesPerScreen
    // is (208 + 2 - 4) / 16 = 12.
    linesPerScreen = (maxY + (I.o >> 16 & 0xF) - (I.o & 0xF) * 2) / lineHeight;
    for (int i = bookmarks.length - 1; i >= 0; i--) bookmarks[i] = 0;
    try { backgroundImage = ((I.k & 0x10) == 0) ? null : Image.createImage("/Images/Back.png"); } catch (Exception e) {}
    thread = new Thread(this);
    thread.start();
  }

  /**
   * Rewrites the book's store from scratch with a 20-byte bookmark record, and, unless state is
   * -1, an 11-byte header and the line table. run() tells these apart by length alone, and the
   * line table's length is always a multiple of 128.
   */
  synchronized void stop() {
    if (thread != null) {
      autoScroll = 0; thread = null;

      try {
        bookmarks[0] = (char)(lineIndex & 0x7FFF);
        try { RecordStore.deleteRecordStore(bookName); } catch (Exception e) {}

        RecordStore rs = RecordStore.openRecordStore(bookName, true);
        char value; byte[] data = new byte[bookmarks.length * 2];

        for (int i = bookmarks.length - 1; i >= 0; i--) {
          value = bookmarks[i]; data[i * 2] = (byte)value; data[i * 2 + 1] = (byte)(value >> 8);
        }
        rs.addRecord(data, 0, data.length);

        if (state >= 0) {
          // The header keeps I.f and I.c because both change how lines split; run() reuses the
          // table only when they still match.
          data[0] = I.f; data[1] = I.c;
          data[2] = (byte)(lineCount & 0xFF); data[3] = (byte)((lineCount >> 8) & 0xFF); data[4] = (byte)((lineCount >> 16) & 0xFF);
          data[5] = (byte)(lineLengthsCapacity & 0xFF); data[6] = (byte)((lineLengthsCapacity >> 8) & 0xFF); data[7] = (byte)((lineLengthsCapacity >> 16) & 0xFF);
          data[8] = (byte)(textPos & 0xFF); data[9] = (byte)((textPos >> 8) & 0xFF); data[10] = (byte)((textPos >> 16) & 0xFF);
          rs.addRecord(data, 0, 11);
          rs.addRecord(lineLengths, 0, lineLengths.length);
        }

        rs.closeRecordStore();
      } catch (Exception e) {}
    }

    // The settings record is rewritten even when no book thread was running.
    try {
      RecordStore.deleteRecordStore("$");
      RecordStore rs = RecordStore.openRecordStore("$", true);
      byte[] data = new byte[15];
      data[0] = (byte)(I.t & 0xFF); data[1] = (byte)((I.t >> 8) & 0xFF); data[2] = I.l; data[3] = I.c; data[4] = I.v; data[5] = I.f; data[6] = I.k; data[7] = (byte)I.h; data[8] = chapter;
      data[9] = (byte)(I.b & 0xFF); data[10] = (byte)((I.b >> 8) & 0xFF); data[11] = (byte)((I.b >> 16) & 0xFF);
      data[12] = (byte)(I.r & 0xFF); data[13] = (byte)((I.r >> 8) & 0xFF); data[14] = (byte)((I.r >> 16) & 0xFF);

      rs.addRecord(data, 0, data.length);
      rs.closeRecordStore();
    } catch (Exception e) {}
    state = 1; text = null; textLength = 0; backgroundImage = null; System.gc();
  }

  /**
   * Loads under the lock, then loops as the auto-scroll timer until stop() or start() replaces the
   * thread field.
   */
  public void run() {
    Thread localThread = Thread.currentThread();
    try {
      if (localThread == thread) {
        RecordStore rs = null;
        synchronized (this) {
          repaint(0, 0, maxX + 1, maxY);
          // A checksum mismatch replaces the text with the message from ML.Text(9).
          if (loadText("/" + bookName) == false) { text = ML.Text(9).toCharArray(); textLength = text.length; };
          try { rs = RecordStore.openRecordStore(bookName, false); RecordEnumeration re = rs.enumerateRecords(null, null, true);
            while (re.hasNextElement()) {
              byte[] data = re.nextRecord();
              switch (data.length) {
                case 11: if (data[0] != I.f || data[1] != I.c) break;
                  // A matching header restores the split progress, and state 2 marks the saved
                  // table as usable so the full split below is skipped.
                  lineCount = (data[2] & 0xFF) + ((data[3] & 0xFF) << 8) + ((data[4] & 0xFF) << 16); lineLengthsCapacity = (data[5] & 0xFF) + ((data[6] & 0xFF) << 8) + ((data[7] & 0xFF) << 16); textPos = (data[8] & 0xFF) + ((data[9] & 0xFF) << 8) + ((data[10] & 0xFF) << 16); state = 2;
                  break;
                case 20: for (int i = bookmarks.length - 1; i >= 0; i--) bookmarks[i] = (char)((data[i * 2] & 0xFF) + ((data[i * 2 + 1] & 0xFF) << 8)); break;
                default: lineLengths = data;
              }
            }
            rs.closeRecordStore();
          } catch (Exception e) {}

          // Without a saved table every line is split now, each length added to state for the
          // progress bar, with a repaint every 200 lines.
          if (state != 2) for (int i = 0, sl; (sl = lineLength(i)) != 0; i++) { state += Math.abs(sl); if (i % 200 == 0) repaint(); }
          skipLines((int)bookmarks[0]);
          state = 0;

          repaint(0, 0, maxX + 1, maxY); serviceRepaints();
        }
      }

      // Each cycle waits I.t milliseconds; keyRepeated can end the wait early through notify while
      // waiting is true, and when auto-scroll is off the loop only yields.
      while (localThread == thread)
        if (autoScroll > 0 && I.t > 0) {
          synchronized (this) {
            if ((I.l & 1) > 0) LCDLight.on(30 * 1000);
            waiting = true; wait(I.t); waiting = false;
            if (autoScroll > 0 && thread == localThread) {
              if (I.v > 0) try { Vibration.start(100, 20); } catch (Exception err) {}
              // The simulated page-forward key clears autoScroll because scrollMode was set, so it
              // is switched back on here.
              keyRepeated('9'); autoScroll = 1;
            }
          }
        } else
          Thread.yield();
    } catch (Exception ie) {}
  }

  /**
   * Handles every key and command; while state is positive, during loading or a search, input is
   * ignored.
   */
  public void keyRepeated(int action) {
    if (state > 0) return;

    if (keys != null)
      for (int i = 0, j; i < keys.length; i++) {
        j = keys[i];
        if (j > 0x80) j -= 256;
        if (j == action && j != 0) { action = 101 + i; break; }
      }

    // A pending prefix consumes only '*', digits and 'g'; any other key cancels it and runs
    // normally.
    if (pendingCommand != 0 && (action == '*' || (action >= '0' && action <= '9') || action == 'g')) {
      if (action == '*') { LCDLight.off(); autoScroll = 0; pendingCommand = 0; return; }
      if (action == '0' || action == 'g') {
        if (pendingCommand == 2 && app.lastText.length() > 0) { skipLines(1); findText(app.lastText); }
      } else if (pendingCommand == 1) {
        // Digit d stores the top line in slot d, so '3' writes bookmarks[3].
        bookmarks[action - '1' + 1] = (char)(lineIndex & 0x7FFF);
      } else {
        lineOffset = lineIndex = 0; skipLines(bookmarks[action - '1' + 1]);
      }

      action = 0;
    }
    pendingCommand = 0;

    try {
      boolean scrollMode = autoScroll != 0, faster = false;

      switch (action) {
        // Negative codes, digits and letters are alternative keys for the same actions; letters
        // from 'e' upward are what the /Keys remap produces.
        case -1: case '2': case 'j': case 'k': skipLines(-1); break;
        case -2: case '8': case 'l': case 'm': skipLines(1); break;
        case -3: case '3': case 'n': case 'o': skipLines(-linesPerScreen); break;
        // While auto-scrolling this wakes the timer for an immediate page turn; otherwise it falls
        // through to page forward.
        case 'w': case 21: if (scrollMode) { if (waiting) synchronized (this) { notify(); } return; }
        case -4: case '9': case 'p': case 'q': skipLines(linesPerScreen); break;
        case -5: case 'f': autoScroll = 0; app.InfoDialog(lineIndex, lineCount, textLength, I.t, linesPerScreen); break;
        case -8: case -6: case 22: case 'e': stop(); Display.getDisplay(app).setCurrent(app.ChapterList); return;

        // Switching on turns one page at once; switching off wakes the waiting thread so it sees
        // autoScroll at 0.
        case '5': case 't': autoScroll = (scrollMode ? (byte)0 : (byte)1);
          if (!scrollMode) { skipLines(linesPerScreen); repaint(0, 0, maxX + 1, maxY); serviceRepaints(); }
          else if (waiting) synchronized (this) { notify(); }
          return;

        case '7': case 's': skipLines(lineCount - lineIndex - 1); break;

        case '6': case 'v': case 'y': faster = true;
        case '4': case 'u': case 'x': {
          char firstChar = text[lineOffset];
          // '4' and '6', or 'u' and 'v', change I.t by 100 within 100 to 65000 while scrolling or
          // on plain text lines, for example 1000 becomes 900 on '6'; otherwise, and always for
          // 'x' and 'y', they change indent by 20 within 0 to 1000.
          if (action < 'x' && (scrollMode || (firstChar != '\n' && firstChar != '|' && firstChar != 1))) I.t = Math.max(100, Math.min(65000, I.t + (faster ? -100 : 100)));
          else indent = Math.max(0, Math.min(1000, indent + (faster ? 20 : -20)));
          // Clearing scrollMode keeps auto-scroll running after a speed change.
          scrollMode = false; break;
        }

        // The first press clears indent; once indent is 0, it jumps to the top.
        case '1': case 'r': if (indent > 0) { indent = 0; break; };
          if (lineIndex > 0) lineOffset = lineIndex = 0; break;
        case '*': case 'h': pendingCommand = 1; break;
        case 'i': case '#': pendingCommand = 2; break;
        case '0': case 'g': app.searchDialog(); break;
        case 0: break;
        default:
          // Unmapped key codes are tried as game actions and replayed as the matching digit, or as
          // 22 for FIRE.
          switch (getGameAction(action)) {
            case UP: keyRepeated('2'); break;
            case LEFT: keyRepeated('3'); break;
            case RIGHT: keyRepeated('9'); break;
            case DOWN: keyRepeated('8'); break;
            case FIRE: keyRepeated(22); break;
          }
          return;
      }

      repaint(0, 0, maxX + 1, maxY); serviceRepaints();
      if ((I.l & 2) > 0) LCDLight.on(30 * 1000);
      // Any other key pressed while auto-scrolling stops it and releases the waiting thread.
      if (scrollMode) { autoScroll = 0; if (waiting) synchronized (this) { notify(); } }
    } catch (Exception e) {}
  }
  protected void hideNotify() { autoScroll = 0; }

  protected void showNotify() { repaint(0, 0, maxX + 1, maxY); serviceRepaints(); }

  /**
   * Tests run in order, so characters listed as vowels or soft signs inside the I.a to I.j range
   * keep those classes; callers treat a space as CLASS_OTHER before calling.
   */
  private byte charClass(char ch) {
    if (ch == '\n') return CLASS_NEWLINE;
    if (vowels.indexOf(ch) >= 0) return CLASS_VOWEL;
    if (softSigns.indexOf(ch) >= 0) return CLASS_SOFT;
    if (punctuation.indexOf(ch) >= 0) return CLASS_PUNCT;
    if ((ch >= I.a && ch <= I.j) || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) return CLASS_LETTER;
    if (ch == 1) return CLASS_IMAGE;
    return CLASS_OTHER;
  }

  /**
   * Returns the length of line idx, splitting more text on demand until that line exists, and
   * returns 0 once idx is past the end of the text.
   */
  private int lineLength(int idx) {
    if (lineCount > idx) return lineLengths[idx];
    while (lineCount <= idx && textPos < textLength) {
      if (lineCount >= lineLengthsCapacity) { byte[] bs = new byte[lineLengthsCapacity + initialSize]; System.arraycopy(lineLengths, 0, bs, 0, lineLengthsCapacity); lineLengthsCapacity += initialSize; lineLengths = bs; }
      lineLengths[lineCount] = 0;
      int start = textPos, i = 0, breakIdx = 0, spw = textView.charWidth(' '), chw;
      byte vowelCount = 0, consonantCount = 0, nextType = CLASS_OTHER;
      // (I.o >> 7 & 30) is twice the left margin from bits 8 to 11. Lines starting with '|' are
      // bounded only by the loop's screen-width test.
      int availableWidth = maxX - (I.o >> 7 & 30) + (start < textLength && text[start] == '|' ? 999 : -1);

      for (int currentX = 1; currentX < maxX - 1 && start + i < textLength;) {
        char ch = text[start + i];
        byte chType = ch == ' ' ? CLASS_OTHER : charClass(ch);
        if (chType == CLASS_NEWLINE) { breakIdx = ++i; break; }

        if (chType == CLASS_IMAGE && i == 0) {
          // A picture line counts as 30 characters.
          i = 30; breakIdx = i;
          int height = text[start + 1] - lineHeight * 2;
          // a picture taller than two lines is followed by filler lines of length 1
          if (height > 0) {
            // With lineHeight 16 and a picture 70 high, height is 38 and linesToSkip is 3, giving
            // lines of 27, 1 and 1 characters plus a final line of 1, which is 30 in all. The cap
            // of 20 keeps the first line at 10 or more characters, the minimum drawImageLine
            // accepts.
            int linesToSkip = Math.min(20, height / lineHeight + (height % lineHeight == 0 ? 0 : 1));
            textPos += i - 1; lineLengths[lineCount] = (byte)(i - linesToSkip); lineCount++;
            if (lineCount + linesToSkip >= lineLengthsCapacity) { byte[] bs = new byte[lineLengthsCapacity + initialSize]; System.arraycopy(lineLengths, 0, bs, 0, lineLengthsCapacity); lineLengthsCapacity += initialSize; lineLengths = bs; }
            for (int k = 1; k < linesToSkip; k++) { lineLengths[lineCount] = 1; lineCount++; }
            i = 1; breakIdx = 1;
          }
          break;
        }

        // syllable based word splitting
        if (I.c > 0) switch (chType) {
          // A break is marked before a consonant once a vowel has been seen and either two
          // consonants are followed by a vowel or more than three are followed by any letter: in
          // "garden" it falls before 'd', giving "gar-den".
          case CLASS_VOWEL: vowelCount++; break;
          case CLASS_LETTER:
            consonantCount++;
            if (vowelCount > 0 && start + i + 1 < textLength
                && (consonantCount > 1 && (nextType = charClass(text[start + i + 1])) == CLASS_VOWEL || consonantCount > 3 && nextType < CLASS_PUNCT)) {
              consonantCount = 1; vowelCount = 0; breakIdx = i;
            }
            break;
          case CLASS_SOFT: consonantCount++; break;
          case CLASS_OTHER: breakIdx = i; vowelCount = 0; consonantCount = 0; break;
        }

        chw = ch == ' ' ? spw : textView.charWidth(ch);
        // A character that fits is taken; after a space the break point moves past it.
        if (currentX + chw <= availableWidth) {
          i++;
          if (chType == CLASS_OTHER) { breakIdx = i; consonantCount = 0; vowelCount = 0; }
          currentX += chw;
          continue;
        }
        if (breakIdx == 0) breakIdx = i;
        break;
      }
      // If there is no break point, or the text ends, the line is cut hard at the width.
      if (breakIdx == 0 || start + i >= textLength) breakIdx = i;

      boolean hyphen = false;
      // A space at the break stays on this line; a break between two letters is marked negative
      // for a hyphen.
      if (textLength > start + breakIdx + 1) {
        char ch = text[start + breakIdx];
        byte prevType = charClass(text[start + breakIdx - 1]);
        if (ch == ' ' && prevType != CLASS_NEWLINE) breakIdx++;
        else hyphen = prevType <= CLASS_SOFT && charClass(ch) <= CLASS_SOFT;
      }
      textPos += breakIdx;
      lineLengths[lineCount] = (byte)(hyphen ? -breakIdx : breakIdx);
      lineCount++;
    }

    return lineCount > idx ? lineLengths[idx] : 0;
  }

/*
&#1072;	а
&#1073;	б
&#1074;	в
&#1075;	г
&#1076;	д
&#1077;	е
&#1078;	ж
&#1079;	з
&#1080;	и
&#1082;	к
&#1081;	й
&#1083;	л
&#1084;	м
&#1085;	н
&#1086;	о

&#1087;	п
&#1088;	р
&#1089;	с
&#1090;	т
&#1091;	у
&#1092;	ф
&#1093;	х
&#1094;	ц
&#1095;	ч
&#1096;	ш
&#1097;	щ
&#1100;	ь
&#1099;	ы
&#1098;	ъ
&#1101;	э
&#1102;	ю
&#1103;	я

&#1105;	ё
*/
  private char toUpperCase(char c) { if (c >= 0x430 && c <= 0x44F) return (char)(c - 0x20); else if (c == 0x451) return 0x401; else return Character.toUpperCase(c); }

  public void findText(String g) {
    int p, l, find = 0;
    String up = "";

    if (g.charAt(0) == '%' || g.charAt(0) == '#') { try { p = Integer.valueOf(g.substring(1)).intValue(); if (g.charAt(0) == '%') p = (lineCount - 1) * Math.max(0, Math.min(100, p)) / 100; lineIndex = lineOffset = 0; skipLines(p); return; } catch (Exception err) {} }

    for (l = 0; l < g.length(); l++) up = up + toUpperCase(g.charAt(l));
    l = g.length();

    // state holds the search position meanwhile
    state = 1;
    // Case-insensitive scan from the top visible line onward, comparing against the upper-cased
    // query.
    for (state = lineOffset; state <= textLength - l; state++) {
      find = 1;
      for (p = 0; p < l; p++) if (toUpperCase(text[state + p]) != up.charAt(p)) { find = 0; break; }
      if (find != 0) break;
    }

    if (find != 0) {
      find = lineOffset;
      // Adds up line lengths from the current line until passing the match, then scrolls so the
      // line holding it is at the top.
      for (p = lineIndex; (l = lineLength(p)) != 0; p++) if ((find += Math.abs(l)) > state) { skipLines(p - lineIndex); break; }
    } else {
      // When nothing is found, an alert is shown and the display then returns to this canvas.
      Display.getDisplay(app).setCurrent(new Alert(null, ML.Text(11), null, AlertType.INFO), this);
    }
    state = 0; repaint(0, 0, maxX + 1, maxY); serviceRepaints();
  }
}
