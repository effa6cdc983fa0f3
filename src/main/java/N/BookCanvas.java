/*
 * Shows one book chapter on a full-screen canvas and lets the keypad scroll, search, bookmark and
 * autoscroll it. ShowBook calls start(), which resets the view, sizes the font for the current
 * rotation and launches run() on a worker thread. run() decodes the resource into bookBuffer,
 * restores bookmarks and any cached line breaks from a record store named after the chapter,
 * splits the rest through lineLength, then loops driving autoscroll. paint and keyRepeated work on
 * the charOffset/lineIndex pair that moveLines keeps in step, and keys and the worker take turns
 * on this object's lock. stop() writes bookmarks, the split cache and the global settings back to
 * record stores.
 */
package N;

import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

 final class BookCanvas extends FullCanvas implements Runnable {
   /* Book text canvas
    * Loads, splits into lines, renders and scrolls the book text
    */    
   final private ML host;
   private ScaledFont font;
   /**
    * stop() and a new start() end the running worker by replacing this field, because run() loops
    * only while its own thread is the one stored here.
    */
   private volatile Thread worker = null;
   
   private int maxX;
   private int height;
   private int linesPerPage;
   private int charOffset;          // Start of current page in chars, from start of book
   private int lineIndex;           // Current line in book

   private final short recordBlock = 128;               // Growth step of lineLengths
   /**
    * Entries are signed bytes, which works because the splitter caps a line at 126 chars, so the
    * negative hyphen mark still fits. The array grows only in steps of 128, so its length never
    * equals the 11- or 20-byte records that stop() stores beside it.
    */
   private byte[] lineLengths = new byte[recordBlock];  // Line lengths; negative means hyphenated line
   private int lineLengthsCapacity = recordBlock;       // Capacity of lineLengths
   private int lineCount = 0;                           // number of lines split so far
   private int textPos = 0;                             // how many chars are already split into lines
   
   private byte lineHeight;
   private boolean waiting = false;
   /**
    * These are stored as chars and masked to 15 bits when written; slots 1..9 belong to the digit
    * keys 1..9 pressed after '*' or '#'.
    */
   private char[] bookmarks = new char[10]; // line bookmarks, [0] is the last position
   /**
    * Set to 1 after '*' (set bookmark) or 2 after '#' (jump to bookmark or repeat search); the
    * next key clears it.
    */
   private byte pendingKey = 0;
   /**
    * Besides counting loading progress, state is set to 2 by run() when a cached split is found,
    * to -1 by moveLines around host.Next(), and used by findText as its scan position. Any
    * non-zero value makes drawPage show the loading screen, and any positive one makes keyRepeated
    * ignore keys.
    */
   private int state = 1;            // 0 - ready, >0 - loading progress
   /**
    * Counts how far the smooth-scroll buffer has moved up; it resets to 0 after
    * height/lineHeight*lineHeight pixels.
    */
   private int scrollPixels = 0;     // Lines smooth scrolling
   /**
    * Applies only to lines starting with '|', which the splitter lets run wide; keys 4 and 6
    * change it in steps of 20 within 0..1000.
    */
   private int indentX = 0;          // Horizontal text shift
   private String bookName;          // recent book
   private Image logoImage = null;   // Header logo
   private Image inlineImage = null; // Inlined image in text
   /**
    * An off-screen page twice the text area high, used only for smooth autoscroll; setting it to
    * null makes drawPage rebuild it on the next paint.
    */
   private Image scrollBuffer = null;
   private Image turnedScreen = null; // The page at +90 or -90 degrees, drawn turned onto the canvas
   /**
    * The number of lines drawn by the last drawPage, which sets the length of the scrollbar thumb.
    */
   private int pageLineCount = 0;
   private Image back = null;
   private String inlineImage_name = "";
   private boolean exiting = false;
   
   public byte chapter;
   public byte autoScroll;             // Auto scrolling
   private char[] bookBuffer = null;
   private int textLength;

   /**
    * lineLength's switch uses these values as the literals 0, 1, 2 and 5, and its hyphen tests
    * rely on vowel, letter and soft sign being the three lowest.
    */
   private final byte CLASS_VOWEL = 0;       // Letters for correct word hypenation
   private final byte CLASS_LETTER = 1;
   private final byte CLASS_SOFTSIGN = 2;
   private final byte CLASS_PUNCT = 3;
   private final byte CLASS_RETURN = 4; 
   private final byte CLASS_SPACE = 5;
   private final byte CLASS_IMAGE = 6;   
   private final String punctSymbols = ",.-!?:;\"''";
   private final String vowelSymbols = "еаоияюэёыeyuioajуЕАОИЯЮЭЁЫEYUIOAJУ";
   private final String softSymbols = "ьъйЬЪЙ";   
   /**
    * Codes 160..191 map to indexes 0..31 and codes 145..151 to indexes 32..38.
    */
   private final String specialSymbols = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--";  // symbols for codes 160..191 and 145..151
   /**
    * An optional 26-byte table read from /Keys: a key code found at index i becomes command code
    * i+101, one of the alternate codes keyRepeated's switch handles, and entries of 0 never match.
    */
   private byte[] keyConfusion = null;

   BookCanvas(ML runner) {
      super();
      host = runner;
      RecordStore db;
      // These lines trim the settings to the widths the 15-byte "$" record stores: t to 16 bits, h
      // to 8, and b and r to 24.
      I.t = (char)I.t;
      I.h = (byte)I.h;
      I.b = I.b & 0xFFFFFF;
      I.r = I.r & 0xFFFFFF;
      maxX = this.getWidth() - 1;
      height = this.getHeight();
      font = new ScaledFont(runner, 0, 0, maxX + 1, height);

      try {
         // The "$" store holds one 15-byte little-endian settings record in the layout that stop()
         // writes; a record of any other length, or any failure, leaves the defaults in place.
         db = RecordStore.openRecordStore("$", true);
         if (db.getNumRecords()>0) {
            byte[] data = db.enumerateRecords(null,null,true).nextRecord();
            if (data.length == 15) {
               I.t = (char)( (data[0] & 0xFF) + ((data[1] & 0xFF)<<8) );
               I.l = data[2];
               I.c = data[3];
               I.v = data[4];
               I.f = data[5];
               I.k = data[6];
               I.h = (byte)data[7];
               chapter = data[8]; // Last opened chapter
               I.b = (data[9] & 0xFF) + ((data[10] & 0xFF)<<8) + ((data[11] & 0xFF)<<16);
               I.r = (data[12] & 0xFF) + ((data[13] & 0xFF)<<8) + ((data[14] & 0xFF)<<16);
            }
         }
         db.closeRecordStore();
      } catch (Exception error) {}

      // A missing logo leaves logoImage null, and the loading screen then draws without it.
      try {logoImage = Image.createImage("/Images/_Reader.png");} catch (Exception e) {};
      try {
         // If /Keys is missing, reading the null stream throws after the array has been allocated,
         // leaving its entries at 0.
         InputStream fileStream = getClass().getResourceAsStream("/Keys");
         keyConfusion = new byte[26];
         fileStream.read(keyConfusion, 0, 26);
         fileStream.close();
      } catch (Exception error){}
   }     //BookCanvas()

   /**
    * Decodes at most the first 50 chars of a chapter the way loadText does and stops before the
    * first code of 10 or less, so the title is the text before the first line break. The 3-byte
    * little-endian size at the head only bounds the loop.
    */
   public String ReadTitle(String filename) 	throws Exception
   {
      InputStream fileStream = getClass().getResourceAsStream(filename);
      StringBuffer title = new StringBuffer();
      int textSize = (fileStream.read()) + ((fileStream.read()&0xFF)<<8) + ((fileStream.read()&0xFF)<<16); // Text size
      int key = (I.k & 8)!=0 ? -1840700270 : 0;     // Confusion key
      
      int data = fileStream.read();
      for (int chunk=0; chunk < 50 && chunk < textSize; chunk++) {
         // When bit 3 of I.k is set, each byte is XORed with the low byte of a rolling key that
         // rotates right by 3 bits after every byte; when the bit is clear, bytes are used as
         // read.
         if (key != 0) {
            data ^= key & 0xFF;
            key = key<<29 | key>>>3 & 0x1FFFFFFF;
         }
         // Bytes of 192 and up become letters counted from I.a (197 becomes I.a+5), bytes 160..191
         // and 145..151 come from specialSymbols, and all other bytes are kept as they are.
         if (data>=192)
            data = (char)(data - 192 + I.a);
         else if (data>=160)
            data = specialSymbols.charAt(data - 160);
         else if (data>=145 && data<=151)
            data = specialSymbols.charAt(data - 145 + 32);
         if (data > 10) {       // Stop on first Enter
            title.append((char)(data));
            data = fileStream.read();
         }
         else break;
      }
      fileStream.close();
      return title.toString();
   }    // ReadTitle    

   /**
    * Reads the whole chapter into bookBuffer and returns whether the trailer matches the checksum.
    * On any Throwable, including running out of memory, the buffer becomes ML.Text(38) and true is
    * still returned.
    */
   private boolean loadText(String filename) {
      int checksum = 0;
      boolean bookGood = true;
      bookBuffer = null;
      textLength = 0;
      try {
         InputStream fileStream = this.getClass().getResourceAsStream(filename);
         int textSize = (fileStream.read()) + ((fileStream.read()&0xFF)<<8) + ((fileStream.read()&0xFF)<<16); // Text size
         bookBuffer = new char[textSize];
         int key = (I.k & 8)!=0 ? -1840700270 : 0;      // Confusion key
         int i = 0;
         int data = fileStream.read();
         
         while (i<textSize) {
            if (key != 0) {
               data ^= key & 0xFF;
               key = key<<29 | key>>>3 & 0x1FFFFFFF;
            }
            // The checksum adds each byte after the XOR step but before the character mapping.
            checksum += data;
            if (data>=192)
               data = (char)(data - 192 + I.a);
            else if (data>=160)
               data = specialSymbols.charAt(data - 160);
            else if (data>=145 && data<=151)  // Hard symbols for artifitial font
               data = specialSymbols.charAt(data - 145 + 32);
            else if (data == 1) {
               // Byte 1 starts an inline image: the height and width bytes after it are stored and
               // summed as read, without the XOR step and without advancing the key, while the
               // chars after them go through the loop as usual.
               bookBuffer[i++] = (char)data;
               data = fileStream.read(); // Inline image height
               checksum += data;
               bookBuffer[i++] = (char)data;
               data = fileStream.read(); // Inline image width
               checksum += data;
            } 
            bookBuffer[i++] = (char)data;
            data = fileStream.read();
         }
         // The trailer after the text spells the masked checksum in base 58, lowest digit first,
         // with each digit d written as the char 65+d; a value of 59 must be followed by "BB".
         // Checking ends once the value reaches 0.
         checksum = (checksum ^ textSize ^ (int)0xDAC6C4A6) & 0x7FFFFFFF;
         while (checksum>0) {
            if ((char)data != (char)(checksum%58+65)) {
               bookGood = false;
               break;
            }
            checksum /= 58;
            data = (char)fileStream.read();
         }
         fileStream.close();
      } catch (Throwable error) {bookBuffer = null; System.gc(); bookBuffer = ML.Text(38).toCharArray(); }
      // textLength follows whichever array ended up in bookBuffer, the text or the fallback
      // message.
      textLength = bookBuffer.length;
      return bookGood;
   }  // loadText

   /**
    * A line counts as an image when it has at least 10 chars and starts with marker 1; the next
    * slots hold the height, the width and a 7-char resource name. It returns true for every such
    * line except when loading the image fails, so callers blank its text and the backward search
    * stops there.
    */
   private boolean drawInlineImage(Graphics g, String line, int lineStart, int y, int clipY) {
      if (line.length()<10 || bookBuffer[lineStart] != 1) return false;
      // Update inline image; it should be defined so sizes might be retrieved on rendering only
      if (bookBuffer[lineStart + 1]==1 && bookBuffer[lineStart + 2]==1 || y + bookBuffer[lineStart + 1] > 0) {
         String Fname = new String(bookBuffer, lineStart + 3, 7);
         if (inlineImage_name != Fname) {
            try {
               inlineImage = Image.createImage("/".concat(Fname));
               inlineImage_name = Fname;
            } catch (Exception e) {
               inlineImage = null;
               inlineImage_name = "";
               return false;
            }
            // The real sizes replace the slots, so later paints test visibility and centre the
            // image with the loaded height and width.
            bookBuffer[lineStart + 1] = (char)inlineImage.getHeight();
            bookBuffer[lineStart + 2] = (char)inlineImage.getWidth();
         }
         if (y + bookBuffer[lineStart + 1] > 0) {
            g.setClip(0, 0, maxX + 1, clipY);
            // Centres the image at (maxX - width) >> 1, never below 0, shifted by indentX; for
            // example, maxX 175 and width 100 give x 37.
            g.drawImage(inlineImage, Math.max(0, maxX - bookBuffer[lineStart + 2] >> 1) - indentX, y, 20);
         }
      }
      return true;
   }  //drawInlineImage
   
   private void drawScrollbar(Graphics g, int offset) {
      if (offset<=0) {
         g.drawImage(scrollBuffer, 0, offset, 20);
      }
      g.setColor(0);
      g.fillRect(maxX - 1, 0, 2, height);
      int sy1 = (height-6) * lineIndex / Math.max(1, lineCount-1) + 1;
      int sy2 = (height-6) * (lineIndex+pageLineCount) / Math.max(1, lineCount-1) + 2;
      g.setColor(0xFFFFFF);
      g.fillRect(maxX - 1, sy1, 2, sy2 - sy1 + 3);
      g.setColor(0);
      g.fillRect(maxX - 1, sy1 + 1, 2, sy2 - sy1 + 1);
   } // drawScrollbar
   
   /**
    * run() calls paint(null) to re-render the smooth-scroll buffer off screen; drawPage then does
    * no drawing on g.
    */
   public void paint(Graphics g) {
      // At +90 or -90 degrees (bits 3-4 of I.f are 1 or 2) the page is drawn into turnedScreen,
      // which has the turned screen's size, and put on the canvas rotated. Anchor 20 is TOP|LEFT.
      if (g != null && turnedScreen != null) {
         drawPage(turnedScreen.getGraphics());
         g.drawRegion(turnedScreen, 0, 0, maxX + 1, height, (I.f & 24) == 8 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270, 0, 0, 20);
      } else drawPage(g);
   }

   /**
    * In smooth autoscroll the page is drawn into scrollBuffer at twice the screen height, and
    * while scrollPixels > 0 the existing buffer is only blitted shifted, not redrawn. If the
    * buffer can't be created, bit 2 of I.k is cleared and the frame is skipped, so later frames
    * draw directly.
    */
   private void drawPage(Graphics g) {
      int y, clipY = height;
      Graphics g1 = g;
      if (state == 0 && autoScroll>0 && (I.k & 4)!=0) {
         clipY += height;
         if (scrollBuffer == null) {
            try {
               scrollBuffer = Image.createImage(maxX - 1, clipY);
            } catch (Exception e) {
               I.k &= 255 - 4;
               return;
            }
         } else if (scrollPixels>0) {
            drawScrollbar(g, -scrollPixels);
            return;
         }
         g1 = scrollBuffer.getGraphics();
      }
      g1.setColor(0xFFFFFF);
      // A background image is tiled over the area when there is one; otherwise the area is filled
      // white.
      if (back!=null) {
         int xx, yy, w, h;
         w = back.getWidth();
         h = back.getHeight();
         for (yy=0; yy<clipY; yy+=h) {
            for (xx=0; xx<maxX; xx+=w)
               g1.drawImage(back, xx, yy, 20);
         }
      } else g1.fillRect(0,0, maxX + 1, clipY);

      g1.setColor(0);
      if (state == 0) {                 //draw pageBody
         int i, leftX, lineLength, ofs;
         int lineStart = charOffset;
         pageLineCount = 0;
         // The first line starts at the top margin (I.o bits 0-3), or lower so the page's lines
         // sit centred; height 208, spacing 2, 14 lines of 14 px and margin 3 give max(3,
         // (208+2-196)>>1) = 7. leftX comes from I.o bits 8-11.
         y = Math.max(I.o & 15, height + (I.o>>16 & 15) - linesPerPage * (int)lineHeight >> 1);
         leftX = (I.o>>8) & 15;
         
         // Draw image from preceeding line (required for large images on the screen top)
         int prevStart = lineStart;
         // Walks back up to 20 lines so that an image whose marker line has scrolled above the top
         // still draws its lower part at a negative y; 20 matches the splitter's cap on extra
         // image lines.
         for (i = -1; i >= -20 && lineIndex + i >= 0; i--) {
            int delta = lineLength(lineIndex + i);
            prevStart -= Math.abs(delta);
            String line = new String(bookBuffer, prevStart, Math.abs(delta));
            if (drawInlineImage(g1, line, prevStart, y + i * (int)lineHeight, clipY)) break;
         }

         boolean justify = (I.f & 128)!= 0;
         // Lines are drawn only while they fully fit, so in smooth mode the doubled clipY fills
         // two pages.
         while ( (y + lineHeight) <= clipY) {
            lineLength = lineLength(lineIndex + pageLineCount);
            // A length of 0 from lineLength means the text has ended.
            if (lineLength == 0) break;
            boolean hypen = lineLength<0;
            if (hypen) lineLength = -lineLength;
            // A trailing newline is not drawn and marks a paragraph end, which is never justified;
            // a negative length marks a hyphenated line, which gets '-' appended.
            boolean endLine = bookBuffer[lineStart + lineLength - 1] == '\n';
            String line = new String(bookBuffer, lineStart, lineLength - (endLine?1:0));
            if (drawInlineImage(g1, line, lineStart, y, clipY)) line = ""; // Image drawn
            // Lines starting with '|' shift left by indentX and are never justified, and the
            // splitter lets them run past the screen width.
            boolean indented = bookBuffer[lineStart] == '|';
            ofs = leftX - (indented?indentX:0);
            font.drawString(g1, hypen?line.concat("-"):line, ofs, y, justify & !endLine & !indented);
            lineStart += lineLength;
            y += (int)lineHeight;
            pageLineCount++;
         }
         // With g null nothing reaches the screen; otherwise an offset of 0 blits the freshly
         // drawn buffer, while an offset of 1 only draws the scrollbar.
         if (g != null) {
            if (g1 != g)
               drawScrollbar(g, 0);
            else drawScrollbar(g, 1);
         }
         return;
      }

      // Any non-zero state shows the loading screen: the logo, the header texts, and a bar filled
      // to (maxX-10)*state/textLength. The textLength test below keeps that division away from
      // zero.
      if (logoImage!=null)    //draw header background
         g1.drawImage(logoImage, 1, 8 + ((int)lineHeight - 10)/2, 6);
      
      font.drawString(g1, "BookReader", 18, 5, false);
      font.drawString(g1, ML.Text(8), 2, 5 + lineHeight, false);
      if (bookBuffer!=null && textLength>0) {        // draw status bar if have something
         g1.setColor(0xFFFFFF);
         g1.fillRect(4, 8 + 2 * (int)lineHeight, maxX - 8, 8);
         g1.setColor(0);
         g1.drawRoundRect(3, 7 + 2 * (int)lineHeight, maxX - 7, 9, 2, 2);
         g1.setColor(0); 
         g1.fillRect(5, 9 + 2 * (int)lineHeight, (maxX - 10) * state / textLength, 6);
      }
   }     //Paint
   
   /**
    * Presses share the handling of repeats, so holding a key repeats its action.
    */
   public void keyPressed(int n) {
      keyRepeated(n);
   }    //keyPressed

   /**
    * The exit armed by -7 or 101, or by any key without a game action, happens on release; a
    * different key pressed in between clears it. stop() saves the state before the chapter list is
    * shown.
    */
   public void keyReleased(int n) {
      if (exiting==true) {
         exiting = false;
         stop();
         Display.getDisplay(host).setCurrent(host.ChapterList);
      }
   }

   private void moveLines(int N) {      // move the view by N lines; at the book end may open the next one
      if (N>0) {
         while (N>0 && lineLength(lineIndex + 1) != 0) {
            charOffset += Math.abs(lineLength(lineIndex));
            lineIndex++;
            N--;
         }

         if (N>0 & (I.k & 1)!=0) {
            state = -1;
            try {
               host.Next();
            }
            finally {
               state = 1;
            }
         }
      } else
         while (lineIndex>0 && N<0) {
            N++;
            lineIndex--;
            charOffset -= Math.abs(lineLength(lineIndex));
         }
   }      //moveLines

   /**
    * bookName serves as the resource name and the record store name, and, parsed as a byte, as the
    * chapter number plus 1; a name that isn't a byte makes start() throw.
    */
   public void ShowBook (String filename) {
      bookName = filename;
      start();
   }

   /**
    * Resets the view and the split state so that the new worker reloads everything; a previous
    * worker stops at its next loop test, because worker no longer holds its thread.
    */
   synchronized void start() {
      indentX = 0;
      bookBuffer = null;
      textLength = 0;
      charOffset = 0;
      lineIndex = 0;
      state = 1;
      lineLengths = new byte[recordBlock];
      lineLengthsCapacity = recordBlock;
      lineCount = 0;
      textPos = 0;
      autoScroll = 0;
      chapter = (byte)(Byte.parseByte(bookName) - 1);         // Chapter number
      // At +90 or -90 degrees the lines run along the canvas height, and a page holds the lines
      // that fit across the canvas width.
      boolean turned = (I.f & 24) != 0;
      maxX = (turned ? getHeight() : getWidth()) - 1;
      height = turned ? getWidth() : getHeight();
      turnedScreen = turned ? Image.createImage(maxX + 1, height) : null;
      font = new ScaledFont(host, 0, 0, maxX + 1, height);
      // Bits 0-1 of I.f choose the font size.
      font.setSize( (byte)(I.f & 3) );
      // The line pitch is the font height plus the spacing in I.o bits 16-19, and linesPerPage
      // subtracts the top margin twice. Height 208, font 12, spacing 2 and margin 3 give
      // lineHeight 14 and (208+2-6)/14 = 14 lines.
      lineHeight = (byte)(font.getHeight() + (I.o >> 16 & 15));
      linesPerPage =  (height + (I.o >> 16 & 15)- (I.o & 15) * 2) / lineHeight; 
      // Bookmarks are cleared here, and run() reloads the saved ones before moving to
      // bookmarks[0].
      for (int i=bookmarks.length-1; i>=0; i--) bookmarks[i] = 0;

      try {
         // Bit 4 of I.k turns on the tiled background; if the image fails to load, back keeps its
         // previous value.
         back = (I.k & 16)!=0 ? Image.createImage("/Images/Back.png") : null;
      } catch(Exception error) { }
      worker = new Thread(this);
      worker.start();
   }     // start()
   
   /**
    * Only while a worker is running are the bookmarks and the split cache saved, into a freshly
    * recreated store named after the chapter. That store gets a 20-byte bookmark record and then,
    * when state is not negative, an 11-byte header and the lineLengths array. run() tells these
    * records apart by length alone.
    */
   synchronized void stop() {
      if (worker!=null) {
         autoScroll = 0;
         worker = null;
         try {
            // The current line becomes bookmark 0, from which run() resumes.
            bookmarks[0] = (char)(lineIndex & 32767);
            try {RecordStore.deleteRecordStore(bookName); } catch (Exception error) {}
            RecordStore db = RecordStore.openRecordStore(bookName, true);
            byte [] data = new byte[20];
            for (int i=bookmarks.length-1; i>=0; i--) {
               int ch = bookmarks[i];
               data[i * 2] = (byte)ch;
               data[i * 2 + 1] = (byte)(ch>>8);
            }
            db.addRecord(data, 0, data.length);
            if (state>=0) {
               // The cache is tagged with I.f and I.c, and run() uses it only when both still
               // match; the counts are kept to 3 bytes each.
               data[0] = I.f;
               data[1] = I.c;
               data[2] = (byte)(lineCount & 0xff);
               data[3] = (byte)((lineCount >> 8) & 0xff);
               data[4] = (byte)((lineCount >> 16) & 0xff);
               data[5] = (byte)(lineLengthsCapacity & 0xff);
               data[6] = (byte)((lineLengthsCapacity >> 8) & 0xff);
               data[7] = (byte)((lineLengthsCapacity >> 16) & 0xff);
               data[8] = (byte)(textPos & 0xff);
               data[9] = (byte)((textPos >> 8) & 0xff);
               data[10] = (byte)((textPos >> 16) & 0xff);
               db.addRecord(data, 0, 11);
               db.addRecord(lineLengths, 0, lineLengths.length);
            }            
            db.closeRecordStore();
         } catch (Exception error) {}
      }

      // The settings are saved whether or not a worker ran, in the layout the constructor reads
      // back.
      try {
         try {RecordStore.deleteRecordStore("$"); } catch (Exception error) {}
         RecordStore db = RecordStore.openRecordStore("$", true);
         byte [] data = new byte[15];
         data[0] = (byte)(I.t & 0xff);
         data[1] = (byte)((I.t >> 8) & 0xff);
         data[2] = I.l;
         data[3] = I.c;
         data[4] = I.v;
         data[5] = I.f;
         data[6] = I.k;
         data[7] = (byte)I.h;
         data[8] = chapter;
         data[9] = (byte)(I.b & 0xff);
         data[10] = (byte)((I.b >> 8) & 0xff);
         data[11] = (byte)((I.b >> 16) & 0xff);
         data[12] = (byte)(I.r & 0xFF);
         data[13] = (byte)((I.r >> 8) & 0xFF);
         data[14] = (byte)((I.r >> 16) & 0xFF);

         db.addRecord(data, 0, data.length);
         db.closeRecordStore();
      }
      catch (Exception error) {}
      // Afterwards a paint shows the loading screen, and the text is released.
      state = 1;
      bookBuffer = null;
      textLength = 0;
      back = null;      
      System.gc();
   }     // stop()

   /**
    * Does its work only on the thread stored in worker. The lock is held for the whole load, and
    * after that the thread loops on autoscroll until worker changes; any exception ends it
    * silently.
    */
   public void run() {
      Thread current = Thread.currentThread();
      try {
         if (current == worker) synchronized (this) {          // Prepare first loading
         repaint();

         boolean fileIsReady = loadText("/".concat(bookName));

         // A bad checksum replaces the text with ML.Text(9).
         if (fileIsReady==false) {
            bookBuffer = ML.Text(9).toCharArray();
            textLength = bookBuffer.length;
         }
         
         try {
            RecordStore db = RecordStore.openRecordStore(bookName, false);
            RecordEnumeration recordEnumeration = db.enumerateRecords(null, null, true);
            while (recordEnumeration.hasNextElement()) {
               byte [] data = recordEnumeration.nextRecord();
               switch (data.length) {
                  case 11:           // Split state for the current layout
                     // The cached counts are taken only when I.f and I.c match the values saved
                     // with them; state 2 then skips the full split.
                     if (data[0] == I.f && data[1] == I.c) {
                        lineCount = (data[2] & 0xFF) + ((data[3] & 0xFF)<<8) + ((data[4] & 0xFF)<<16);
                        lineLengthsCapacity = (data[5] & 0xFF) + ((data[6] & 0xFF)<<8) + ((data[7] & 0xFF)<<16);
                        textPos = (data[8] & 0xFF) + ((data[9] & 0xFF)<<8) + ((data[10] & 0xFF)<<16);
                        state = 2;
                     }
                     break;
                  case 20: //bookmarks
                     for (int i=bookmarks.length-1; i>=0; i--) bookmarks[i] = (char)(int)( (data[i * 2] & 0xFF) + ((data[i * 2 + 1] & 0xFF)<<8) );
                     break;
                  default: // line lengths
                     lineLengths = data;
                     break;
               }
               
            }            
            db.closeRecordStore();
         } catch (Exception error) {}

            // Without a cache the whole text is split here, with each line's length added to state
            // for the progress bar and a repaint every 100 lines.
            if (state != 2) {      // lineLengths not cached
               int len;
               for (int i = 0; (len=lineLength(i)) != 0; i++) {        // Split the whole book, showing progress
                  state += Math.abs(len);
                  if (i % 100 == 0) repaint();
               }

            }
            
            // lineIndex and charOffset are still 0 at this point, so this moves to the saved line.
            moveLines(bookmarks[0]);
            scrollPixels = 0;
            scrollBuffer = null;
            // Setting state to 0 turns on keys and page drawing.
            state = 0;            
            repaint();
         } //synchronized

         int lastScrollValue = autoScroll, delay;
         while (current == worker) {
            if (autoScroll > 0) {
               boolean smoothScrolling = (I.k & 4)!=0;
               synchronized (this) {
                  if (autoScroll != lastScrollValue)
                     lastScrollValue = autoScroll;
                  // Bit 0 of I.l keeps the light on during autoscroll; it is switched on for each
                  // page, and in smooth mode for each screen.
                  if ((I.l & 1) > 0 && scrollPixels == 0) DeviceControl.setLights(0, 100);
                  if (autoScroll!=0) {
                     waiting = true;
                     // Page mode waits I.t ms per page, while smooth mode waits I.t/height ms per
                     // pixel, at least 1, so that a screen takes about I.t: 6000 over 208 gives 28
                     // ms.
                     delay = smoothScrolling ? Math.max(1, I.t/height) : I.t;
                     // wait releases the lock so keys can run meanwhile, and a key's notify ends
                     // the wait early.
                     wait(delay);                     
                     waiting = false;
                  }
                  if (autoScroll>0) {
                     // I.v vibrates on each page turn, and in smooth mode on each new screen.
                     if (smoothScrolling) {
                        // Every lineHeight pixels lineIndex advances by one. After
                        // height/lineHeight*lineHeight pixels (196 with height 208 and lineHeight
                        // 14) the offset resets, and paint(null) redraws the buffer from the new
                        // top line.
                        scrollPixels++;
                        if (scrollPixels % lineHeight == 0) {
                           moveLines(1);
                        }
                        if (scrollPixels >= height / lineHeight * lineHeight) {
                           scrollPixels = 0;
                           paint(null);
                           if (I.v > 0) try {DeviceControl.startVibra(50, 100);} catch (Exception e) {}
                        }
                        repaint();
                     } else {
                        // Page mode turns the page by handling the '9' key (57), and since
                        // keyRepeated ends autoscroll after any navigation, autoScroll is set back
                        // to 1.
                        if (I.v > 0) try {DeviceControl.startVibra(50, 100);} catch (Exception e) {}
                        keyRepeated(57);
                        autoScroll = 1;
                     }
                  }
               }
            } else {
               lastScrollValue = autoScroll;
               // While autoscroll is off, the loop only yields.
               Thread.yield();
            }
         } //while
      }
      catch (Exception error){}
   } //run

   /**
    * Keys are ignored while state is positive. Raw codes found in keyConfusion first become i+101,
    * so the phone codes and these alternates reach the same cases.
    */
   public void keyRepeated(int n) {
      if (state > 0) return;    // still loading
      // The autoscroll worker moves the text under this lock too, so the two never interleave.
      synchronized (this) {
      exiting = false;
      if (keyConfusion!=null)
         for (int i=0; i<keyConfusion.length; i++) {
            int b = keyConfusion[i];
            if (b > 128) b-=256;
            if (b==n && b!=0) {
               n = i + 101;
               break;
            }
         }
      
      // A digit, '*' or code 103 right after '*' or '#' completes a two-key command; a second '*'
      // switches the light off and stops autoscroll.
      if (pendingKey != 0 && (n == 42 || n >= 48 && n <= 57 || n == 103)) { 
         if (n == 42) {
            DeviceControl.setLights(0, 0);
            autoScroll = 0;
            pendingKey = 0;
            return;
         }
         // '#' then '0' first moves down one line, so the search starts past the current top line
         // and finds the next match.
         if (n == 48 || n == 103) {
            if (pendingKey == 2 && host.lastText.length()>0) {
               moveLines(1);
               findText(host.lastText);
            }
         }
         else if (pendingKey == 1) bookmarks[n - 49 + 1] = (char)(lineIndex & 32767);
         else {
            // A jump restarts from the top and moves forward by the saved line count; the keys
            // '1'..'9' (49..57) select slots 1..9.
            lineIndex = charOffset = 0;
            moveLines(bookmarks[n - 49 + 1]);
         }
         // The two-key command is used up here, and n 0 reaches the empty case.
         n = 0;
      }
      pendingKey = 0;

      try {
         // Records whether autoscroll was on when the key arrived; most handled keys end with
         // autoscroll off and the worker woken.
         boolean navigating = (autoScroll != 0);
         boolean rightKey = false;        // Direction for delay and indent changes
         char sym;
         switch (n) {
            case -2:                // 'Down'
            case 56:
            case 108:
            case 109:
               moveLines(1);
               break;
            case -1:                // 'Up'
            case 50:
            case 106:
            case 107:
               moveLines(-1);
               break;
            case -3:                //'Left'
            case 51:
            case 110:
            case 111:
               moveLines(-linesPerPage);
               break;
            case -6:
            case 119:
               // During autoscroll this key skips ahead instead of stopping: smooth mode jumps
               // linesPerPage-1 lines, and the waiting worker is woken to continue at once.
               if (navigating==true) {
                  if ((I.k&4)!=0)
                     moveLines(linesPerPage-1);
                  if (waiting)
                     synchronized (this) {
                        this.notify();
                     }
                  return;
               }
               // falls through to the next page
            case -4:                //'Right'
            case 57:
            case 112:
            case 113:
               moveLines(linesPerPage);               
               break;

            case 102:
            case -5:
               autoScroll = 0;
               host.InfoDialog(lineIndex,lineCount,textLength,I.t,linesPerPage);    // Info dialog
               break;
            case 0:
               break;
            case 48:                //"0"
            case 103:
               autoScroll = 0;
               host.searchDialog();
               break;
            case 35:
            case 105:
               pendingKey = 2;   // Jump to bookmark or repeat search
               break;
            case 42:
            case 104:
               pendingKey = 1;      // Bookmark set
               break;
            case 55:
            case 115:
               // Jumps to the last line split so far.
               moveLines(lineCount - lineIndex - 1);
               break;
            case 49:
            case 114:
               // The first press of '1' undoes a horizontal shift, and only when there is no shift
               // does it go to the top.
               if (indentX>0) {
                  indentX = 0;
                  break;
               }
               if (lineIndex>0) {
                  lineIndex = 0;
                  charOffset = 0;
               }
               break;
            case -7:
            case 101:
               // The exit itself happens in keyReleased.
               exiting = true;
               return;
            
            //AutoScroll start/stop
            case 53:
            case 116:
               // Toggles autoscroll, and starting it in page mode turns a page at once; clearing
               // scrollBuffer makes drawPage rebuild it.
               autoScroll = navigating ? (byte)0 : (byte)1;
               if (!navigating && (I.k & 4)==0) moveLines(linesPerPage);     // jump to next page on starting autoscroll
               scrollPixels = 0;
               scrollBuffer = null;
               repaint();          // Reform the scrolling buffer
               return;
            case 54:
            case 118:
            case 121:
               rightKey = true;
            case 52:
            case 117:
            case 120:
            //Scroll delay or indent change
               sym = bookBuffer[charOffset];
               if (n < 120 && (navigating || sym != '\n' && sym != '|' && sym != (char)1))
                  I.t = (char)Math.max(100, Math.min(65000, I.t + (rightKey ? -100 : 100) ) );
               else indentX = Math.max(0, Math.min(1000, indentX + (rightKey ? 20 : -20) ) );
               navigating = false;
               break;
            default:            //Check MIDP stable key codes now
               // Other codes fall back to MIDP game actions and re-enter as the matching digit; a
               // key with no game action is handled as -7 and so arms the exit.
               switch (getGameAction(n)) {
                  case Canvas.UP:       keyRepeated('2'); break;
                  case Canvas.LEFT:     keyRepeated('3'); break;
                  case Canvas.RIGHT:    keyRepeated('9'); break;
                  case Canvas.DOWN:     keyRepeated('8'); break;
                  case Canvas.FIRE:     keyRepeated(-5); break;
                  default:              keyRepeated(-7);
               }
               return;
         } //switch
               
      // Any other navigation during autoscroll drops the smooth buffer and stops autoscroll,
      // waking the worker so it sees the change.
      if (navigating) {
         scrollPixels = 0;
         scrollBuffer = null;
      }
      repaint();
      // Bit 1 of I.l keeps the light on while reading.
      if ((I.l & 2) > 0) DeviceControl.setLights(0, 100);

      if (navigating) {
         autoScroll = 0;
         if (waiting)
            synchronized (this) {
               this.notify();
            }
      }
      } catch (Exception error){}
      } // synchronized
   } // keyRepeated

   protected void hideNotify() {
      // Autoscroll stops whenever the canvas is hidden.
      autoScroll=0;
   }

   protected void showNotify() {
      repaint();
   }

   /**
    * The checks run in order, so listed vowels win over the letter ranges. A newline is
    * CLASS_RETURN and marker 1 is CLASS_IMAGE, while anything else unlisted, digits included,
    * counts as CLASS_SPACE, which is a break point.
    */
   private byte charClass(char ch) {
      if (ch == '\n') return (byte)CLASS_RETURN;
      else if (vowelSymbols.indexOf(ch)>=0) return (byte)CLASS_VOWEL;
      else if (softSymbols.indexOf(ch)>=0) return (byte)CLASS_SOFTSIGN;
      else if (punctSymbols.indexOf(ch)>=0) return (byte)CLASS_PUNCT;
      else if (ch>=I.a && ch<=I.j) return (byte)CLASS_LETTER; else
      if (ch>=65 && ch<=90) return (byte)CLASS_LETTER; else
      if (ch>=97 && ch<=122) return (byte)CLASS_LETTER;
      else if (ch == 1) return (byte)CLASS_IMAGE;
      else return (byte)CLASS_SPACE;
   }

   /**
    * Returns the stored length of line lineNum (negative if the line ends in a hyphen), splitting
    * more text from textPos on demand; 0 means past the end. Each pass appends one line, and
    * lineLengths grows by 128 when full.
    */
   private int lineLength(int lineNum) {
      if (lineCount > lineNum) return lineLengths[lineNum];

      // Split further lines until the requested one is known
      while (lineCount <= lineNum && textPos < textLength) {
         if (lineCount >= lineLengthsCapacity) {
            byte [] newPList = new byte [lineLengthsCapacity + recordBlock];
            System.arraycopy(lineLengths, 0, newPList, 0, lineLengthsCapacity);
            lineLengthsCapacity += recordBlock;
            lineLengths = newPList;
         }

         lineLengths[lineCount] = 0;
         int header = textPos;
         int len, lineLen = 0, ch, spaceLen = 0, curClass, nextClass = CLASS_SPACE;
         int tailSymbols = 0, vowelSymbols = 0;
         int spaceLength = font.charWidth(' ');
         // The usable width is maxX minus both side margins, minus 1; (I.o>>7)&30 is twice I.o
         // bits 8-11, so a margin of 3 removes 6. Lines starting with '|' get 999 extra pixels and
         // so are effectively not wrapped.
         int maxStringLength = maxX - (I.o>>7 & 30) + (header < textLength && bookBuffer[header] == '|' ? 999 : -1);

         // The 126-char cap keeps lengths and their negatives within a byte.
         for (int lineWidth = 1; lineWidth < maxStringLength && header + lineLen < textLength && lineLen < 126;) {     // splitting loop
            ch = bookBuffer[header + lineLen];
            
            curClass = ch == ' ' ? CLASS_SPACE : charClass((char) ch);
            // A newline ends the line and is counted in it.
            if (curClass == CLASS_RETURN) {
               lineLen++;
               spaceLen = lineLen;
               break;
            }
            if (curClass == CLASS_IMAGE && lineLen == 0) {
               // An image marker at a line start takes 30 chars. If the image is taller than two
               // lines, the extra height is spread over up to 20 following lines: with lineHeight
               // 14 and height 60, the 32 extra px need 3 lines, giving lengths 27, 1, 1 and then
               // 1.
               lineLen = 30;
               spaceLen = lineLen;
               int extraHeight = bookBuffer[header + 1] - lineHeight * 2;
               if (extraHeight>0) {            // draw image on two or more next lines
                  int extraLines = Math.min(20, extraHeight/lineHeight + (extraHeight % lineHeight == 0 ? 0 : 1));
                  textPos += lineLen - 1;
                  lineLengths[lineCount++] = (byte)(lineLen - extraLines);
                  if (lineCount + extraLines >= lineLengthsCapacity) { // Resize again for taller images
                     byte [] newPList = new byte [lineLengthsCapacity + recordBlock];
                     System.arraycopy(lineLengths, 0, newPList, 0, lineLengthsCapacity);
                     lineLengthsCapacity += recordBlock;
                     lineLengths = newPList;
                  }
                  for (int i1=1; i1<extraLines; i1++)
                     lineLengths[lineCount++] = 1;
                  lineLen = 1;
                  spaceLen = 1;
               }
               break;
            }
            // With hyphenation on (I.c > 0), vowels and the letters after them since the last
            // break are counted. A letter after a vowel becomes a break point (the line may end
            // before it) when at least two letters have been counted and the next char is a vowel,
            // or more than three and the next is any letter class.
            if (I.c > 0) switch (curClass) {
               case 0:
                  vowelSymbols++;
                  break;
               case 1:
                  tailSymbols++;
                  if (vowelSymbols>0 && header + lineLen + 1<textLength &&
                       ( (tailSymbols>1 && (nextClass = charClass(bookBuffer[header + lineLen + 1])) == 0) || tailSymbols>3 && nextClass<3)

                     ) {
                     tailSymbols=1;
                     vowelSymbols=0;         // Assumptional hypenation
                     spaceLen = lineLen;
                  }
                  break;
               case 2:
                  tailSymbols++;
                  break;
               case 5:
                  spaceLen = lineLen;       // Jump on the next word
                  tailSymbols = vowelSymbols = 0;
                  break;
            }
            len = ch == ' ' ? spaceLength : font.charWidth((char)ch);
            // When the next char doesn't fit and no break point has been found, the word is cut
            // where it overflows.
            if (!(lineWidth + len <= maxStringLength)) {
               if (spaceLen == 0) spaceLen = lineLen;
               break;
            }
            lineLen++;
            lineWidth += len;
            if (curClass == CLASS_SPACE) {
               spaceLen = lineLen;
               tailSymbols = vowelSymbols = 0;
            }
         } //for

         // The last line of the text takes everything that remains.
         if (spaceLen == 0 || header + lineLen >= textLength)
            spaceLen = lineLen;

         boolean hypernated = false;
         // After the break, a following space joins this line unless the line ended in a newline.
         // Otherwise the break is marked as a hyphen when letter classes lie on both sides, as in
         // won|der.
         if (textLength > header + spaceLen + 1) {
            ch = bookBuffer[header + spaceLen];
            int lastClass = charClass(bookBuffer[header + spaceLen - 1]);
            if (ch == ' ' && lastClass!=CLASS_RETURN)
               spaceLen++;
            else hypernated = lastClass<=2 && charClass((char)ch)<=2;
         }
         textPos += spaceLen;
         lineLengths[lineCount++] = (byte)(hypernated ? -spaceLen : spaceLen);
      } //linecycle
      return lineCount > lineNum ? lineLengths[lineNum] : 0;
   } //lineLength()

   /**
    * Maps Cyrillic lower-case letters (1072..1103) and 1105 to their capitals directly, and sends
    * every other char through Character.toUpperCase.
    */
   private char toUpper(char ch) {
      if (ch >= 1072 && ch <= 1103) return (char)(ch - 32);
      if (ch == (char)1105) return (char)1025;
      return Character.toUpperCase(ch);
   }

   public void findText(String query) {
      int chIndex;
      int limit;

      if (query.charAt(0)=='%' || query.charAt(0)=='#') {
         try {
            int n = Integer.valueOf(query.substring(1));
            if (query.charAt(0)=='%') n = (lineCount - 1) * (n<0 ? 0 : (n>100 ? 100 : n)) / 100;
            lineIndex = charOffset = 0;
            moveLines(n);
            return;
         } catch (Exception error) {}
      }

      String upperQuery = "";
      for (chIndex=0, limit=query.length(); chIndex < limit; chIndex++) {
         upperQuery = upperQuery.concat(String.valueOf(toUpper(query.charAt(chIndex))));
      }

      state = 1;
      limit = textLength - upperQuery.length();

      boolean found = false;
      // The scan is case-insensitive and starts at the current page, using state as its index, so
      // a repaint meanwhile shows the loading screen.
      for (state = charOffset; state <= limit; state++) {
         found = true;
         for (chIndex = 0; chIndex < upperQuery.length(); chIndex++) {
            if (toUpper(bookBuffer[state + chIndex]) != upperQuery.charAt(chIndex)) {
               found = false;
               break;
            }
         }

         if (found) break;
      }
      if (found) {
         int pos = charOffset;
         int len = 0;
         // The line that contains the match becomes the top line.
         for (int line = lineIndex; (len = lineLength(line))!=0; line++) {
            pos += Math.abs(len);
            if (pos>state) {
               moveLines(line - lineIndex);
               break;
            }
         }
      } else {
         // The not-found alert returns to this canvas when dismissed.
         Alert searchStatus = new Alert(null, ML.Text(11), null, AlertType.INFO);
         Display.getDisplay(host).setCurrent(searchStatus, this);
      }
   state = 0;
   repaint();
   }   // findText

} // end of BookCanvas class
