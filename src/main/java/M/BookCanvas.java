/*
 * Shows a book on a MIDP canvas. A worker thread decodes a single-byte text resource into chars,
 * breaks it into lines on demand, and then serves timed auto-scrolling. lineLength builds and
 * caches the width of each line in a growing byte array. paint, scrollLines and findText walk that
 * array, summing absolute lengths from topChar. start resets this state and launches the worker;
 * stop ends the worker and saves bookmarks, the line cache and a settings record to RMS.
 * keyRepeated and the auto-scroll loop lock the canvas, so paging from keys and from the timer
 * never interleaves.
 */
package M;

import com.motorola.multimedia.Lighting;
import com.motorola.multimedia.Vibrator;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class BookCanvas extends Canvas implements Runnable
{
  private final ML midlet;
  private final ScaledFont font;
  private volatile Thread th = null;
  /**
   * topChar is the index in text of the first char of topLine, kept equal to the sum of the
   * absolute lengths of all lines above it.
   */
  private int width, height, linesPerPage, topChar, topLine;
  private final short initialSize = 128;
  /**
   * One signed byte per laid-out line; a negative value marks a line that is drawn with a trailing
   * hyphen.
   */
  private byte [] lineLengths = new byte [initialSize];
  /**
   * Allocated length of lineLengths; it grows in steps of initialSize (128).
   */
  private int lineCapacity = initialSize;
  /**
   * lineCount lines have been laid out so far, consuming the first laidOut chars of text.
   */
  private int lineCount = 0;
  private int laidOut = 0;
  private byte lineHeight;
  /**
   * True only while the worker sits in wait(), so key handlers call notify only when it can have
   * an effect.
   */
  private boolean waiting = false;
  /**
   * Slot 0 holds the reading position that stop saves; slots 1 to 9 are user bookmarks addressed
   * by digit keys.
   */
  private char [] book_marks = new char [10];
  /**
   * 1 after '*' (the next digit stores a bookmark), 2 after '#' (the next digit jumps to one, or
   * '0' repeats the search).
   */
  private byte bookmode = 0;
  /* 1 while loading, 2 when cached layout was found, -1 while switching chapters, 0 while reading */
  private int state = 1;
  /**
   * Horizontal pixel offset, kept within 0..1000, applied to pictures and to lines that start with
   * '|'.
   */
  private int hoffs = 0;
  private String bname;
  private Image logo = null, limage = null, background = null;
  private String limage_name = "";
  /**
   * Set by the exit key; the actual exit waits for keyReleased, and any later key press clears it.
   */
  private boolean exitPending = false;

  public byte chapter = 0, autoScroll;
  private char [] text = null;
  private int textLength;

  /* character classes used for line breaking */
  private final byte VOWEL = 0, LETTER = 1, SIGN = 2, PUNCT = 3, NEWLINE = 4, OTHER = 5, PICTURE = 6;

  /**
   * punkt, gl and zn are the character sets that charClass tests, in that order of priority: gl,
   * then zn, then punkt.
   */
  private final String punkt = ",.-!?:;\"''";
  private final String gl = "\u0435\u0430\u043e\u0438\u044f\u044e\u044d\u0451\u044beyuioaj\u0443\u0415\u0410\u041e\u0418\u042f\u042e\u042d\u0401\u042bEYUIOAJ\u0423";
  private final String zn = "\u044c\u044a\u0439\u042c\u042a\u0419";
  /**
   * Decoded bytes 0xA0..0xBF index this string at byte - 0xA0, and bytes 145..151 index it at
   * 32..38; for example, byte 0xA7 reads index 7.
   */
  private final String extraChars =
  "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--";
  /**
   * Up to 26 key codes read from /Keys; a key matching entry j is handled as code 101 + j.
   */
  private byte [] keyMap = null;

  BookCanvas(ML midlet)
  {
    this.midlet = midlet;
    // clamp settings to the ranges stored in the settings record
    I.t = (char) I.t;
    I.h = (short) (byte) I.h;
    I.b &= 0xffffff;
    I.r &= 0xffffff;
    // width is one less than the canvas width; drawing code adds the 1 back when it fills the
    // whole screen.
    width = getWidth() - 1;
    height = getHeight() + I.h;
    font = new ScaledFont(midlet, 0, 0, width + 1, height);
    try
      {
        final RecordStore rs = RecordStore.openRecordStore
        ("$", true);
        // Record 1 of store "$" is read only when it has exactly 15 bytes, the layout that stop
        // writes.
        if (rs.getNumRecords() > 0)
          {
            final byte i [] = rs.getRecord(1);
            if (i.length == 15)
              {
                // Two little-endian bytes; for example, 0xE8, 0x03 gives 1000.
                I.t = (char) ((i [0] & 0xff) + ((i [1] & 0xff) << 8));
                I.l = i [2]; I.c = i [3]; I.v = i [4]; I.f = i [5];
                I.k = i [6]; I.h = (short) i [7]; chapter = i [8];
                // Three little-endian bytes make a 24-bit value.
                I.b = (i [9] & 0xff) + ((i [10] & 0xff) << 8) + ((i [11] & 0xff) << 16);
                I.r = (i [12] & 0xff) + ((i [13] & 0xff) << 8) + ((i [14] & 0xff) << 16);
              }
          }
        rs.closeRecordStore();
      }
    catch (Exception e)
      {}
    try
      {
        logo = Image.createImage("/Images/_Reader.png");
      }
    catch (Exception i)
      {}
    try /* optional key code remapping */
      {
        final InputStream bs =
        this.getClass().getResourceAsStream("/Keys");
        // The array exists before the read, so if /Keys is absent the read throws and keyMap stays
        // all zero; keyRepeated skips zero entries.
        keyMap = new byte [26];
        bs.read(keyMap, 0, 26);
        bs.close();
      }
    catch (Exception e) {}
  }

  /**
   * Decodes the header length and then at most 50 chars in the same way as loadText, stopping
   * early at any char of value 10 or below, such as a newline or the picture marker.
   */
  public String ReadTitle(final String name) throws Exception
  {
    final InputStream bs =
    this.getClass().getResourceAsStream(name);
    final StringBuffer res = new StringBuffer();
    // The length header is 24-bit little-endian; bytes 0x10, 0x27, 0x00 give 10000.
    final int n = bs.read() + ((bs.read() & 0xff) << 8) +
    ((bs.read() & 0xff) << 16);
    // text may be scrambled with a rotating XOR key
    int key = (I.k & 8) != 0 ? -1840700270 : 0;
    int i = bs.read();
    for (int count = 0; count < 50 && count < n; count++)
      {
        // XORs the byte with the key's low byte, then rotates the 32-bit key right by 3 bits.
        if (key != 0)  { i ^= key & 0xff; key = (key << 29) | ((key >> 3) & 0x1fffffff); }
        // Bytes of 0xC0 and above map to consecutive chars starting at I.a; for example, 0xC5
        // becomes I.a + 5.
        if (i >= 0xc0) { i = (char) (i - 0xc0 + I.a); }
        else
          if (i >= 160) { i = extraChars.charAt(i - 0xa0); }
          else
            if (i >= 145 && i <= 151) { i = extraChars.charAt((i - 145) + 32); }
        if (i <= 10) { break; }
        res.append((char) i);
        i = bs.read();
      }
    bs.close();
    return res.toString();
  }

  /**
   * Decodes the whole resource into text. It returns false only when the trailing checksum
   * differs; a read failure instead puts message 38 into text and returns true.
   */
  private boolean loadText(final String name)
  {
    boolean checksumOk = true;
    text = null;
    textLength = 0;
    try
      {
        int sum = 0;
        final InputStream bs =
        this.getClass().getResourceAsStream(name);
        final int n = bs.read() + ((bs.read() & 0xff) << 8) + ((bs.read() & 0xff) << 16);
        text = new char [n];
        int key = (I.k & 8) != 0 ? -1840700270 : 0;
        int N = 0;
        int i = bs.read();
        // N counts output chars; a picture marker writes three of them in one pass.
        while (N < n)
          {
            if (key != 0)
              {
                i ^= key & 0xff;
                key = (key << 29) | ((key >> 3) & 0x1fffffff);
              }
            // The checksum adds each byte after un-XORing and before mapping to chars.
            sum += i;
            if (i >= 0xc0) { i = (char) (i - 0xc0 + I.a); }
            else
              {
                if (i >= 160) { i = extraChars.charAt(i - 0xa0); }
                else
                  if (i >= 145 && i <= 151)
                     { i = extraChars.charAt((i - 145) + 32); }
                  else if (i == 1)
                    { /* picture marker followed by two size bytes */
                      // The two size bytes after marker 1 are stored raw, with no XOR or mapping,
                      // and the key does not advance over them.
                      text [N++] = ((char) i);
                      i = bs.read(); sum += i; text [N++] = ((char) i);
                      i = bs.read(); sum += i; }
              }
            text [N++] = ((char) i);
            i = bs.read();
          }
        // trailing checksum written in base 58
        for (int l = (sum ^ n ^ 0xdac6c4a6) & 0x7fffffff; l > 0; l /= 58)
          { if ((char) i != (char) (l % 58 + 65)) { checksumOk = false; break; }
            // The checksum l = (sum ^ n ^ constant) & 0x7fffffff is compared in base 58, least
            // significant digit first, each digit written as 'A' + digit; l = 59 expects "BB", and
            // l = 0 checks nothing.
            i = ((char) bs.read()); }
        bs.close();
      }
    catch (Throwable e)
      {
        // Missing resources or running out of memory both end up here; text is released before the
        // fallback message is built.
        text = null; System.gc();
        text = ML.Text(38).toCharArray();
      }
    // textLength is set from the array actually held, so it also covers the fallback message.
    textLength = text.length;
    return checksumOk;
  }

  /**
   * Picture lines hold marker 1, then the height and width as chars, then a seven-char image name.
   * It returns true when the line is a picture, so the caller draws no text for it.
   */
  private boolean drawPicture(final Graphics k, final String line, final int x, final int y)
  {
    if (line.length() < 10 || text [x] != 1) { return false; }
    // Once either size char differs from 1, a picture that ends above y = 0 counts as handled
    // without loading the image.
    if (text [x + 1] != 1 || text [x + 2] != 1)
      {
        if (y + text [x + 1] <= 0) { return true; }
      }
    final String i2 = new String(text, x + 3, 7);
    // The last image loaded is kept in limage and limage_name; if loading fails, false is returned
    // and the line is drawn as text.
    if (this.limage_name != i2)
      { try
          {
            this.limage = Image.createImage
            ("/".concat(String.valueOf(String.valueOf(i2))));
            this.limage_name = i2;
          }
        catch (Exception e)
          { this.limage = null; this.limage_name = "";
            return false; }
        // The real image size is written back into text, so later visibility checks use real
        // pixels.
        text [x + 1] = ((char) this.limage.getHeight());
        text [x + 2] = ((char) this.limage.getWidth()); }
    if (y + text [x + 1] > 0)
      {
        // Centred in the text width, then shifted left by hoffs.
        k.drawImage(this.limage, Math.max(0, (width - text [x + 2]) >> 1) -
        hoffs, y, Graphics.TOP | Graphics.LEFT);
      }
    return true;
  }

  public void paint(final Graphics k)
  {
    int i, j, x;
    int y;
    k.setColor(0xffffff);
    // The background image is tiled from the top-left corner until it covers the screen.
    if (background != null)
      {
        final int i2 = background.getWidth();
        final int i3 = background.getHeight();
        y = 0;
        while (y < height)
          { x = 0;
            while (x < width + 1)
              {
                k.drawImage(background, x, y, Graphics.TOP | Graphics.LEFT);
                x += i2;
              }
            y += i3;
          }
      }
    else
      k.fillRect(0, 0, width + 1, height);
    k.setColor(0);
    if (state == 0)
      {
        // The top y is the larger of the low nibble of I.o and the offset that centres
        // linesPerPage lines vertically.
        int i2 = Math.max(I.o & 15, height + ((I.o >> 16) & 15) - linesPerPage * lineHeight >> 1);
        y = I.o >> 8 & 15;
        x = topChar;
        // a picture that starts above the top line may still reach into the screen
        int back = x;
        // Looks back up to 20 lines, the most a picture can span in lineLength, for a picture
        // drawn at a negative y; it stops at the first one found.
        j = -1;
        while (j >= -20 && topLine + j >= 0)
          { i = Math.abs(lineLength(topLine + j));
            back -= i;
            if (drawPicture(k, new String(text, back, i), back, i2 + j * lineHeight)) { break; }
            --j;
          }
        final boolean p = (I.f & 0x80) != 0 ? true : false;
        j = 0;
        // Lines are drawn only while a whole line still fits above the bottom edge.
        while (i2 + lineHeight <= height)
          {
            int l = lineLength(topLine + j);
            if (l == 0) { break; }
            final boolean i5 = l < 0;
            if (i5) { l = -l; }
            // A trailing newline stays in the line length but is not drawn.
            final boolean i6 = (text [x + l - 1] == '\n') ? true : false;
            String str = new String(text, x, l - (i6 ? 1 : 0));
            if (drawPicture(k, str, x, i2)) { str = ""; }
            // Lines starting with '|' shift by hoffs, and the final drawString flag is false for
            // them and for lines ending a paragraph.
            final boolean barLine = text [x] == '|';
            this.font.drawString(k, i5 ? String.valueOf
            (String.valueOf(str)).concat("-") : str,
            y - (barLine ? hoffs : 0), i2,
            p && !i6 && !barLine);
            x += l;
            i2 += lineHeight;
            ++j;
          }
        // Scrollbar: a two-pixel column on the right. The thumb spans topLine..topLine+j scaled to
        // height-6; with height 206, 101 lines, topLine 50 and j 10 it runs from 101 to 122.
        // max(1, ...) avoids dividing by zero for a one-line book.
        k.setColor(0);
        k.fillRect(width - 1, 0, 2, height);
        i = ((height - 6) * topLine) / Math.max(1, lineCount - 1) + 1;
        j = ((height - 6) * (topLine + j)) / Math.max(1, lineCount - 1) + 2;
        k.setColor(0xffffff);
        k.fillRect(width - 1, i, 2, (j - i) + 3);
        k.setColor(0);
        k.fillRect(width - 1, i + 1, 2, (j - i) + 1);
        return;
      }
    // Loading screen: logo, title and message 8, then a progress bar.
    if (logo != null)
      {
        k.drawImage(logo, 1, 8 + (lineHeight - 10) / 2, Graphics.VCENTER | Graphics.LEFT);
      }
    this.font.drawString(k, "BookReader", 18, 5, false);
    this.font.drawString(k, ML.Text(8), 2, 5 + lineHeight, false);
    if (text == null || textLength <= 0)
      { return; }
    k.setColor(0xffffff);
    k.fillRect(4, (lineHeight * 2) + 8, width - 8, 8);
    k.setColor(0);
    k.drawRoundRect(3, (lineHeight * 2) + 7, width - 7, 9, 2, 2);
    k.setColor(0);
    // The bar's length is (width - 10) * state / textLength, so when half the chars are laid out,
    // half the bar is filled.
    k.fillRect(5, (lineHeight * 2) + 8 + 1, ((width - 10) * state) /
    textLength, 6);
  }

  /**
   * A first press is handled exactly like an auto-repeat.
   */
  public void keyPressed(final int n1) { keyRepeated(n1); }
  public void keyReleased(final int i)
  {
    // Only a release that follows the exit key leaves the book; the position is saved by stop
    // before the chapter list is shown.
    if (!exitPending) { return; } else { exitPending = false; }
    stop();
    Display.getDisplay(midlet).setCurrent(midlet.ChapterList);
  }

  /**
   * Moves topLine by j lines, forward or back, keeping topChar in step. Moving forward stops at
   * the last existing line, because lineLength returns 0 past the end of the text.
   */
  private void scrollLines(int j)
  {
    if (j > 0)
      {
        while (j > 0 && lineLength(topLine + 1) != 0)
          { topChar += Math.abs(lineLength(topLine));
            ++topLine; --j; }
        // If forward lines remain unused and bit 0 of I.k is set, midlet.Next is called with state
        // at -1. The finally block restores state to 1 even if Next throws.
        if (j > 0 & (I.k & 1) != 0)
          {
            state = -1;
            try
              { midlet.Next(); }
            finally
              { state = 1; }
          }
      }
    else
      { while (topLine > 0 && j < 0)
          {
            --topLine; ++j;
            // Going back, the line is decremented first, so the length subtracted is that of the
            // line now at the top.
            topChar -= Math.abs(lineLength(topLine));
          }
      }
  }

  /**
   * bname is both the resource name and the RMS store name, and it must parse as a byte; "3" gives
   * chapter 2.
   */
  public void ShowBook(String string) { bname = string; start(); }

  /**
   * Resets all layout and position state, then starts the worker. A non-numeric bname throws from
   * parseByte before any thread starts.
   */
  synchronized void start()
  {
    hoffs = 0;
    text = null;
    textLength = 0; topChar = 0;
    topLine = 0; state = 1;
    lineLengths = new byte [initialSize];
    lineCapacity = initialSize;
    lineCount = 0; laidOut = 0;
    autoScroll = 0;
    chapter = (byte) (Byte.parseByte(bname) - 1);
    font.setSize((byte) (I.f & 3));
    // Line pitch is the font height plus bits 16..19 of I.o.
    lineHeight = (byte) (font.getHeight() +
    ((I.o >> 16) & 15));
    linesPerPage = (height + ((I.o >> 16) & 15) - (I.o & 15) * 2)
    / lineHeight;
    // Bookmarks are cleared here; the worker reloads them from this book's record store.
    int i = book_marks.length - 1;
    while (i >= 0)
      { book_marks [i] = 0; --i; }
    try
      {
        background = ((I.k & 16) != 0 ?
        Image.createImage("/Images/Back.png") : null);
      }
    catch (Exception i2) {}
    // run checks th against its own thread, so replacing th leaves an older worker to exit its
    // loop.
    th = new Thread(this);
    th.start();
  }

  synchronized void stop()
  {
    if (th != null)
      {
        autoScroll = 0;
        // Clearing th makes the worker's loops end.
        th = null;
        try
          {
            // The current top line goes to slot 0, masked to 15 bits, and run scrolls back to it
            // on the next start.
            book_marks [0] = (char) (topLine & 0x7fff);
            // The store is deleted and rebuilt, so it holds exactly the bookmark record, the
            // header and the line array written below.
            try
              { RecordStore.deleteRecordStore(bname); }
            catch (Exception e) {}
            RecordStore rs = RecordStore.openRecordStore(bname,
            true);
            // bookmarks record, then layout header and line lengths
            byte rec [] = new byte [20];
            // Each bookmark is stored as two little-endian bytes, 20 bytes in all.
            int i = book_marks.length - 1;
            while (i >= 0)
              { char z = book_marks [i]; rec [i * 2] = ((byte) z);
                rec [i * 2 + 1] = ((byte) (z >> 8)); --i; }
            rs.addRecord(rec, 0, rec.length);
            // The layout cache is skipped while state is -1, that is, during a chapter switch
            // inside scrollLines.
            if (state >= 0)
              {
                // I.f and I.c head the record; run reuses the cache only when both still match.
                rec [0] = I.f; rec [1] = I.c;
                rec [2] = (byte) (lineCount & 0xff);
                rec [3] = (byte) ((lineCount >> 8) & 0xff);
                rec [4] = (byte) ((lineCount >> 16) & 0xff);
                rec [5] = (byte) (this.lineCapacity & 0xff);
                rec [6] = (byte) ((this.lineCapacity >> 8) & 0xff);
                rec [7] = (byte) ((this.lineCapacity >> 16) & 0xff);
                rec [8] = (byte) (laidOut & 0xff);
                rec [9] = (byte) ((laidOut >> 8) & 0xff);
                rec [10] = (byte) ((laidOut >> 16) & 0xff);
                rs.addRecord(rec, 0, 11);
                // The whole array is saved, including unused capacity, while the header keeps the
                // count of lines that are valid.
                rs.addRecord(this.lineLengths, 0, lineLengths.length);
              }
            rs.closeRecordStore();
          }
        catch (Exception e) {}
      }
    // The 15-byte settings record is rewritten on every stop, even when no worker was running,
    // using the layout the constructor reads.
    try
      {
        RecordStore.deleteRecordStore("$");
        final RecordStore rs = RecordStore.openRecordStore
        ("$", true);
        final byte bytes [] = new byte [15];
        bytes [0] = (byte) (I.t & 0xff);
        bytes [1] = (byte) ((I.t >> 8) & 0xff);
        bytes [2] = I.l; bytes [3] = I.c;
        bytes [4] = I.v; bytes [5] = I.f;
        bytes [6] = I.k; bytes [7] = (byte) I.h;
        bytes [8] = chapter;
        bytes [9] = (byte) (I.b & 0xff);
        bytes [10] = (byte) ((I.b >> 8) & 0xff);
        bytes [11] = (byte) ((I.b >> 16) & 0xff);
        bytes [12] = (byte) (I.r & 0xff);
        bytes [13] = (byte) ((I.r >> 8) & 0xff);
        bytes [14] = (byte) ((I.r >> 16) & 0xff);
        rs.addRecord(bytes, 0, bytes.length);
        rs.closeRecordStore();
      }
    catch (Exception e) {}
    // Dropping the text and background lets the collector reclaim them right away.
    state = 1; text = null; textLength = 0; background = null;
    System.gc();
  }

  public void run()
  {
    final Thread current = Thread.currentThread();
    try
      {
        // The whole load runs under the canvas lock; keyRepeated also ignores keys while state is
        // above 0.
        if (current == th)
          {
            synchronized (this)
              { repaint();
            // A checksum mismatch replaces the text with message 9.
            if (!loadText("/".concat(String.valueOf(String.valueOf(bname)))))
              {
                text = (ML.Text(9)).toCharArray();
                textLength = text.length;
              }
            try
              {
                // Passing false makes a book with no store throw, so the cache is skipped and full
                // layout follows.
                RecordStore rs = RecordStore.openRecordStore(this.bname, false);
                RecordEnumeration e = rs.enumerateRecords(null, null, true);
                while (e.hasNextElement())
                  {
                    byte [] b = e.nextRecord();
                    // Records are told apart by length: 11 bytes is the layout header, 20 bytes is
                    // the bookmarks, and anything else is taken as the line array.
                    switch (b.length)
                      {
                        case 11:
                          {
                            // A header saved under different I.f or I.c values is ignored, and
                            // lineCount stays 0.
                            if (b [0] != I.f || b [1] != I.c)
                              { break; }
                            lineCount = (b [2] & 0xff) + ((b [3] & 0xff) << 8) + ((b [4] & 0xff) << 16);
                            lineCapacity = (b [5] & 0xff) + ((b [6] & 0xff) << 8) + ((b [7] & 0xff) << 16);
                            laidOut = (b [8] & 0xff) + ((b [9] & 0xff) << 8) + ((b [10] & 0xff) << 16);
                            // State 2 tells the code below that the cached layout is valid.
                            state = 2;
                            break;
                          }
                        case 20:
                          {
                            int i = book_marks.length - 1;
                            while (i >= 0)
                             {
                               book_marks [i] = ((char) ((b [i * 2] & 0xff) +
                               ((b [i * 2 + 1] & 0xff) << 8)));
                               --i;
                             }
                            break;
                          }
                          default: { this.lineLengths = b; }
                      }
                  }
                rs.closeRecordStore();
              }
            catch (Exception e)
              {}
            if (state != 2)
              {
                // lay out the whole text, showing progress
                int len;
                // Without a cache, every line is laid out now. state adds up the chars for the
                // progress bar, and the screen repaints every 100 lines.
                for (int line = 0; (len = lineLength(line)) != 0; line++)
                  { state += Math.abs(len);
                    if ((line % 100) == 0) { repaint(); }
                  }
              }
            // Restores the saved top line, then state 0 turns on reading mode and key handling.
            scrollLines(book_marks [0]);
            state = 0; repaint();
              }
          }
        while (current == th)
          {
            // While auto-scroll is off, or I.t is not positive, the loop just yields.
            if (this.autoScroll <= 0 || I.t <= 0)
              {
                Thread.yield(); continue;
              }
            synchronized (this)
              {
                if ((I.l & 1) > 0)
                  { Lighting.backlightOn(); }
                waiting = true;
                // Sleeps I.t milliseconds, unless a key handler calls notify first to page at once
                // or to cancel.
                this.wait(I.t);
                waiting = false;
                // After waking, auto-scroll may have been switched off, or stop may have replaced
                // th.
                if (autoScroll <= 0 || th != current)
                  { continue; }
                if (I.v > 0)
                  {
                    try
                      { Vibrator.vibrateFor(75); }
                    catch (Exception f) {}
                  }
                // Pages forward through the same path as key '9'. That path clears autoScroll
                // because it was on, so the next line sets it back to 1.
                keyRepeated('9');
                autoScroll = 1;
              }
          }
      }
    catch (Exception e) {}
  }

  public void keyRepeated(int n1)
  {
    // Keys are ignored while loading (state 1 or 2).
    if (state > 0) { return; }
    // The autoscroll worker moves the text under this lock too, so the two never interleave.
    synchronized (this) {
    exitPending = false;
    if (keyMap != null)
      {
        // Entries above 128 are treated as negative key codes; for example, entry 0 turns a
        // matching key into 101 (exit) and entry 1 into 102 (info).
        for (int j = 0; j < keyMap.length; ++j)
          { int k = keyMap [j]; if (k > 128) { k -= 256; }
        if (k == n1 && k != 0) { n1 = 101 + j; break; } }
      }
    /* second key of a bookmark or search command */
    if (bookmode == 0 || (n1 != '*' && (n1 < '0' || n1 > '9')
    && n1 != 103)) { }
    else
      {
        // Only '*', '0'..'9' and 103 complete a pending bookmark or search command; '*' cancels it
        // and stops auto-scroll.
        if (n1 == '*')
          {
            Lighting.backlightOff();
            autoScroll = 0; bookmode = 0; return;
          }
        // After '#', '0' repeats the last search starting one line down, so the current match is
        // not found again. After '*', a digit 1..9 stores topLine in that slot.
        if (n1 == '0' || n1 == 103)
          {
            if (bookmode == 2)
              if (midlet.lastText.length() > 0)
                {
                  scrollLines(1);
                  findText(midlet.lastText);
                }
          }
        else
          if (bookmode == 1)
            { book_marks [n1 - '1' + 1] = ((char) (topLine & 0x7fff)); }
          else
            {
              // After '#', a digit jumps to its slot, scrolling from the start of the text.
              topLine = topChar = 0;
              scrollLines(book_marks [n1 - '1' + 1]);
            }
        // Code 0 makes the switch below do nothing.
        n1 = 0;
      }
    bookmode = 0;
    try
      {
        // j records whether auto-scroll was running; any handled key except the speed keys cancels
        // it at the end.
        boolean j = this.autoScroll != 0;
        boolean faster = false;
        switch (n1)
          {
            case -22: case -14: case 102:
              {
                this.autoScroll = 0;
                midlet.InfoDialog(topLine, lineCount, textLength,
                I.t, linesPerPage);
                break;
              }
            // With auto-scroll on, this key only wakes the worker to page now; with it off, it
            // falls through to page forward.
            case -21: case 119:
              if (j)
                {
                  if (this.waiting) synchronized (this) { this.notify(); }
                  return;
                }
            case -13: case '9': case 'p': case 'q':
              { this.scrollLines(linesPerPage); break; }
            case -20: case 101:
              {
                // The exit finishes in keyReleased.
                exitPending = true; return;
              }
            case -12: case '3': case 'n': case 'o':
              { this.scrollLines(-linesPerPage); break; }
            case -11: case '8': case 'l': case 'm':
              { this.scrollLines(1); break; }
            case -10: case '2': case 'j': case 'k':
              { this.scrollLines(-1); break; }
            case 0:
              break;
            case '#': case 'i':
              {
                this.bookmode = 2;
                break;
              }
            case '*': case 'h':
              {
                this.bookmode = 1;
                break;
              }
            case '0': case 'g':
              {
                midlet.searchDialog();
                break;
              }
            case '1': case 'r':
              {
                if (hoffs > 0) { hoffs = 0; break; }
                if (topLine > 0) { topChar = topLine = 0; }
                break;
              }
            // '6', 'v' and 'y' fall through to the '4' case with faster set.
            case '6': case 'v': case 'y':
              faster = true;
            case '4': case 'u': case 'x':
                {
                  char s = this.text [this.topChar];
                  // Codes below 'x' ('4', '6', 'u', 'v') change I.t by 100 within 100..65000, when
                  // auto-scroll is on or the top line is plain text. 'x', 'y', or a top line that
                  // starts with a newline, '|' or a picture marker adjust hoffs by 20 within
                  // 0..1000.
                  if (n1 < 'x' && (j || (s != 0x0a
                   && s != 0x7c && s != 0x01)))
                    {
                      I.t = Math.max(100, Math.min(65000, I.t + (faster ? -100 : 100)));
                    }
                  else
                    {
                      hoffs = Math.max(0, Math.min(1000, hoffs + (faster ? 20 : -20)));
                    }
                  // Clearing j keeps a speed change from cancelling auto-scroll.
                  j = false;
                  break;
                }
            case '5': case 't':
              {
                // Toggles auto-scroll; switching it on also pages forward at once.
                this.autoScroll = (byte) (j ? 0 : 1);
                if (!j)
                  { this.scrollLines(linesPerPage);
                    repaint();
                  }
                else
                  { if (this.waiting)
                      synchronized (this) { this.notify(); }
                  }
                return;
              }
            case '7': case 's':
              {
                // Jumps to the last line that has been laid out.
                scrollLines(lineCount - topLine - 1);
                break;
              }
                    // Other keys are mapped through game actions to the matching digit key; FIRE
                    // maps to the exit code. The recursive call takes the same lock again.
                    default: switch (this.getGameAction(n1))
                      {
                        case UP: this.keyRepeated('2'); break;
                        case LEFT: this.keyRepeated('3'); break;
                        case RIGHT: this.keyRepeated('9'); break;
                        case DOWN: this.keyRepeated('8'); break;
                        case FIRE: this.keyRepeated(-20); break;
                        default: break;
                      }
                    return;
          }
        repaint();
        // Bit 1 of I.l turns the backlight on after each handled key.
        if ((I.l & 2) > 0)
          { Lighting.backlightOn(); }
        if (j)
          {
            this.autoScroll = 0;
            if (this.waiting) synchronized (this) { this.notify(); }
          }
      }
    catch (Exception e) {}
    } // synchronized
  }

  /**
   * Auto-scroll stops whenever the canvas is hidden.
   */
  protected void hideNotify() { autoScroll = 0; }

  /**
   * The order of the checks decides chars in more than one set; letters are the ranges I.a..I.j,
   * A..Z and a..z, and marker 1 is PICTURE.
   */
  private byte charClass(final char char1)
  {
    if (char1 == '\n') { return NEWLINE; }
    else
      {
        if (gl.indexOf(char1) >= 0) { return VOWEL; }
        else
          {
            if (zn.indexOf(char1) >= 0) { return SIGN; }
            else
              {
                if (punkt.indexOf(char1) >= 0) { return PUNCT; }
                else
                  {
                    if ((char1 >= I.a && char1 <= I.j)
                    || (char1 >= 'A' && char1 <= 'Z')
                    || (char1 >= 'a' && char1 <= 'z')) { return LETTER; }
                    else
                      {
                        if (char1 == '\01') { return PICTURE; }
                        else
                          { return OTHER; }
                      }
                  }
              }
          }
      }
  }

  /* Returns the length of the given line, laying out text as needed; negative means the line ends with a hyphen. */
  private int lineLength(final int i)
  {
    // Lines already laid out are returned from the cache.
    if (lineCount > i) { return lineLengths [i]; }
    // Lays out lines until line i exists or the text runs out; past the end it returns 0, which
    // callers treat as the end of the text.
    while (lineCount <= i && laidOut < textLength)
      {
        if (this.lineCount >= this.lineCapacity)
          {
            final byte bytes [] = new byte
            [this.lineCapacity + initialSize];
            System.arraycopy(this.lineLengths, 0, bytes, 0, this.lineCapacity);
            this.lineCapacity += initialSize;
            lineLengths = bytes;
          }
        lineLengths [this.lineCount] = 0;
        // k is where this line starts, y is how many chars have been scanned, and x is how many
        // chars the line will take (the last allowed break).
        final int k = this.laidOut;
        int y = 0;
        int x = 0;
        byte vowels = 0, letters = 0, next = OTHER;
        final int spaceWidth = font.charWidth(' ');
        // The usable width loses twice the nibble at bits 8..11 of I.o, plus 1; width 175 with
        // nibble 2 gives 170. A line starting with '|' gets 999 added, so only the loop bound
        // width - 1 limits it.
        final int limit = width - (I.o >> 7 & 0x1e) +
        ((k < this.textLength && this.text [k] == 0x7c) ?
      999 : -1);
        int i1 = 1;
        /* cycle by letters */
        while (i1 < width - 1 && k + y < this.textLength)
          {
            final char eleft = this.text [k + y];
            final byte border = (eleft == ' ' ? OTHER
            : this.charClass(eleft));
            // A newline ends the line and belongs to it.
            if (border == NEWLINE)
              {
                ++y; x = y;
                break;
              }
            // A picture at the start of a line claims 30 chars. For a tall picture the chars are
            // split over extra lines so that it spans enough rows: height 100 with lineHeight 20
            // gives i8 = 3, stored as 27, 1, 1 and then 1 from the final step, 30 chars in all.
            if (border == PICTURE && y == 0)
              {
                y = 30; x = y;
                final int i7 = this.text [k + 1] - this.lineHeight * 2;
                if (i7 > 0)
                  {
                    // tall pictures take several lines
                    final int i8 = Math.min(20, i7 / this.lineHeight + ((i7 % this.lineHeight) == 0 ? 0 : 1));
                    this.laidOut += y - 1;
                    this.lineLengths [this.lineCount] = ((byte) (y - i8));
                    ++this.lineCount;
                    if (this.lineCount + i8 >= this.lineCapacity)
                      {
                        final byte bytes [] = new
                        byte [this.lineCapacity + initialSize];
                        System.arraycopy(this.lineLengths, 0, bytes, 0, this.lineCapacity);
                        this.lineCapacity += initialSize;
                        lineLengths = bytes;
                      }
                    int i10 = 1;
                    while (i10 < i8)
                      {
                        this.lineLengths [this.lineCount] = 1;
                        this.lineCount += 1;
                        ++i10;
                      }
                    y = 1; x = 1;
                  }
                break;
              }
            // When I.c is above 0, a break may fall inside a word once a vowel has been seen:
            // before a letter that is followed by a vowel, or after more than three letters before
            // a letter, vowel or sign.
            if (I.c > 0)
              {
                // syllable based hyphenation
                switch (border)
                  {
                    case VOWEL: ++vowels;
                        break;
                    case LETTER: ++letters; if (vowels > 0
                    && k + y + 1 < this.textLength
                    && (letters > 1 && (next = this.charClass(this.text [k + y + 1])) == VOWEL
                        || letters > 3 && next < PUNCT))
                        { letters = 1; vowels = 0; x = y; } break;
                    case SIGN: ++letters; break;
                    case OTHER: x = y; vowels = letters = 0; break;
                    default: break;
                  }
              }
            final int w = (eleft == ' ' ? spaceWidth : this.font.charWidth(eleft));
            // If the char fits it is taken; a space or other OTHER char marks a break right after
            // itself.
            if ((i1 + w) <= limit)
              {
                ++y;
                if (border == OTHER)
                  { x = y; letters = vowels = 0; }
                i1 += w;
                continue;
              }
            // If no break point was found, the line is cut just before the char that overflows.
            if (x == 0)
              { x = y; }
            break;
          }
        // At the end of the text, or when nothing set a break, the line takes everything scanned.
        if (x == 0 || k + y >= textLength) { x = y; }
        boolean b3 = false;
        // A space at the break joins this line unless the previous char is a newline. A break
        // between two word chars (class SIGN or lower) marks the line as hyphenated.
        if (textLength > k + x + 1)
          {
            final char char1 = this.text [k + x];
            final byte f1 = charClass(this.text [k + x - 1]);
            if (char1 == ' ' && f1 != NEWLINE)
              ++x;
            else
              b3 = (f1 <= SIGN && charClass(char1) <= SIGN);
          }
        this.laidOut += x;
        this.lineLengths [this.lineCount] = ((byte) (b3 ? (-(x)) : (x)));
        ++this.lineCount;
      }
    return lineCount > i ? lineLengths [i] : 0;
  }

  private char useUnifier(final char char1)
  {
    if (char1 >= '\u0430' && char1 <= '\u044f') { return ((char) (char1 - 32)); }
    if (char1 == '\u0451') { return '\u0401'; }
    else
      {
        return Character.toUpperCase(char1);
      }
  }

  public void findText(String input)
  {
    if (input.charAt(0) == '%' || input.charAt(0) == '#')
      {
        try
          {
            int i = Integer.valueOf(input.substring(1)).intValue();
            if (input.charAt(0) == '%')
              { i = ((lineCount - 1) * ((i < 0) ? 0 : ((i > 100) ? 100 : i))) / 100; }
            topLine = 0;
            topChar = 0;
            scrollLines(i);
            return;
          }
        catch (Exception e)
          {}
      }
    final int l = input.length();
    int i;
    String s1 = "";
    // The search pattern is uppercased once here; each text char is uppercased as it is compared.
    for (i = 0; i < l; ++i)
      {
        s1 = String.valueOf(String.valueOf(s1)).concat
        (String.valueOf(String.valueOf(useUnifier(input.charAt(i)))));
      }
    // Search.
    state = 1; boolean b2 = false; state = topChar;
    // Scans from topChar, so a match on the current top line is found as well.
    while (state <= textLength - l)
      {
        b2 = true;
        for (i = 0; i < l; ++i)
          { if (useUnifier(text [state + i]) != s1.charAt(i))
            { b2 = false; break; }
          }
        if (b2) { break; }
        else
          { ++state; }
      }
    if (b2)
      {
        // Sums line lengths from topLine until they pass the match index; that line then becomes
        // the top line.
        int P = topChar, A;
        int j = topLine;
        while ((A = lineLength(j)) != 0)
          {
            P += Math.abs(A);
            if (P > state)
              {
                scrollLines(j - topLine);
                break;
              }
            ++j;
          }
      }
    else
      {
        final Display d = Display.getDisplay(midlet);
        // The alert returns to this canvas when dismissed.
        d.setCurrent(new Alert(null, ML.Text(11), null, AlertType.INFO), this);
      }
    // state is reset to 0 to leave search mode and turn keys back on.
    state = 0; repaint();
  }
}
