/*
 * Renders a text resource as a paged, scrollable MIDP canvas, laying the text out into lines
 * lazily and mapping keys to scrolling, bookmarks, search and timed auto-scroll. ShowBook records
 * the resource name and calls start, which resets layout state and launches a worker thread; run
 * decodes the text, restores bookmarks and any saved line table from a record store named after
 * the resource, then drives auto-scrolling. lineLength fills lineLengths on demand from parsedPos,
 * and paint, scroll and findText all walk the text through that table using displayPos and
 * lineIndex. While ctIO is positive, keyRepeated ignores input and paint shows a progress screen
 * instead of the page. stop writes bookmarks, the line table and the shared record "$" back out.
 */
package L;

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

import mmpp.media.BackLight;
import mmpp.media.Vibration;

final class BookCanvas extends Canvas implements Runnable, CommandListener 
{ 
  private final ML owner;
  /**
   * run keeps looping only while this still refers to its own thread, so stop ends the worker by
   * setting it to null.
   */
  private volatile Thread ctThread = null; 
  private final ScaledFont ctRenderer;
  private int maxX;
  private int maxY;
  private int linesPerPage;
  /**
   * Index in text of the first character of the top visible line; it always equals the sum of the
   * absolute lengths of the lines before lineIndex, and scroll updates both together.
   */
  private int displayPos;
  private int lineIndex;

  private final short beginLineLengths = 128;
  /**
   * Character count per laid-out line; a negative entry marks a line broken inside a word that is
   * drawn with a trailing '-'. A line holds at most 127 characters (126 plus one absorbed space),
   * so it fits a signed byte.
   */
  private byte[] lineLengths = new byte[beginLineLengths];
  private int lineCapacity = beginLineLengths;
  /**
   * count is the number of lines laid out so far and parsedPos is the text index where layout
   * continues.
   */
  private int count = 0;
  private int parsedPos = 0;
  private byte ctLineHeight;
  /**
   * True only while the worker sits in wait(), so key handlers know a notify will wake it early.
   */
  private boolean waiting = false;
  /**
   * Slot 0 holds the top line saved by stop and restored by run; slots 1 to 9 are set and recalled
   * with star or pound followed by a digit, each stored as lineIndex & 0x7FFF.
   */
  private char[] bookmarks = new char[10];
  /**
   * 0 normally, 1 after star (or code 104) so the next digit stores a bookmark, 2 after pound (or
   * 105) so the next digit jumps to one and 0 repeats the last search.
   */
  private byte lineMode = 0;  
  /**
   * 1 while loading, then grown by each laid-out line's length to drive the progress bar; 2 when a
   * saved layout was restored; -1 during owner.Next(); 0 once the page is shown; findText uses it
   * as its search cursor.
   */
  private int ctIO = 1;
  /**
   * Horizontal offset, 0 to 1000, applied to pictures and to lines that begin with '|'.
   */
  private int hScroll = 0;
  private String ctFileName;
  private Image iconImage = null;
  private Image pictureImage = null;
  private Image backgroundImage = null;
  private String pictureName = "";

  public byte chapter = 0;     
  public byte autoScroll;
     
  private char[] text = null;  
  private int textLength;
  
  //characters classes
  private final byte VOWEL = 0; //vowel letter 
  /**
   * lineLength relies on this numeric order: classes up to SOFT_SIGN count as letters for hyphen
   * marks, and classes below PUNCTUATION_CLASS count as letters in the syllable check.
   */
  private final byte CONSONANT = 1;
  private final byte SOFT_SIGN = 2;
  private final byte PUNCTUATION_CLASS = 3;
  private final byte NEWLINE = 4;
  private final byte SPACE = 5; 
  private final byte PICTURE = 6;
    
  private final String punctuation = ",.-!?:;\"\''";  
  private final String vowels = "еаоияюэёыeyuioajуЕАОИЯЮЭЁЫEYUIOAJУ";
  private final String softSigns = "ьъйЬЪЙ";    
  /**
   * Replacement characters for encoded bytes 0xA0 to 0xBF (index byte minus 0xA0) and, from index
   * 32, for bytes 0x91 to 0x97.
   */
  private final String charTable = "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457`\'\u00AB\u00BB\u00B7--";
      
  /**
   * Entry i of the /Keys resource, when it equals a device key code, turns that key into internal
   * code 101 + i.
   */
  private byte[] keyCodes = null;
 
  BookCanvas(ML app) 
  {
    owner = app;
    // Narrows these values to the widths stop writes them in (16 bits, one signed byte, 24 bits),
    // so a save and reload gives back the same numbers.
    I.t = (char) I.t;
    I.h = (short) (byte) I.h;
    I.b &= 0xFFFFFF;
    I.r &= 0xFFFFFF;    
        
     //text size
    maxX = getWidth() - 1;
    maxY = getHeight();

    ctRenderer = new ScaledFont(app, 0, 0, maxX + 1, maxY);     
    
    try
    {
      // Record 1 of "$" is applied only when it has exactly 15 bytes; otherwise the current values
      // stay in place.
      RecordStore ctRS = RecordStore.openRecordStore("$", true);
      if(ctRS.getNumRecords() > 0)
      {
        byte[] rec = ctRS.getRecord(1);   
        if(rec.length == 15)
        { 
          // Little-endian 16-bit value; e.g. rec[0] = 0xE8 and rec[1] = 0x03 give 1000.
          I.t = (char)((rec[0] & 0xFF) + ((rec[1] & 0xFF) << 8));
          I.l = rec[2];
          I.c = rec[3];           
          I.v = rec[4];
          I.f = rec[5];
          I.k = rec[6]; 
          I.h = (short) rec[7]; 
          chapter = rec[8];
          // Little-endian 24-bit values, matching how stop writes them.
          I.b = (rec[9] & 0xFF) + ((rec[10] & 0xFF) << 8) + ((rec[11] & 0xFF) << 16);
          I.r = (rec[12] & 0xFF) + ((rec[13] & 0xFF) << 8) + ((rec[14] & 0xFF) << 16);          
        }
      } 
      ctRS.closeRecordStore();      
    } catch(Exception ignored){}
    
   //книга
    try{iconImage = Image.createImage("/Images/_Reader.png");} catch (Exception ignored){}
   //custom key codes
    try{
      InputStream is = getClass().getResourceAsStream("/Keys"); 
      // The array is allocated before reading, so if the resource cannot be read it stays all
      // zero; zero entries never match a key, leaving every key unmapped.
      keyCodes = new byte[26]; 
      is.read(keyCodes, 0, keyCodes.length);  
      is.close();
    }catch(Exception ignored){}
    
  }

  /**
   * Back commands act like key -7 (leave to the chapter list); any other command acts like key -6
   * (page down or wake auto-scroll).
   */
  public void commandAction(Command c, Displayable d) {
    if (c.getCommandType() == Command.BACK) {
          keyRepeated(-7);
    } else {
          keyRepeated(-6);
    }
  }
    
  /**
   * Reads at most 50 characters of the resource's first line, using the same 3-byte length header
   * and byte decoding as loadText but stopping at the first byte of 0x0A or below.
   */
  public String ReadTitle(String FileName) throws Exception    
  {
    InputStream is = getClass().getResourceAsStream(FileName);
    StringBuffer sb = new StringBuffer();
    int length = is.read() + ((is.read() & 0xFF) << 8) + ((is.read() & 0xFF) << 16);
    // When bit 8 of I.k is set, each byte is XORed with the low byte of a 32-bit value that is
    // rotated right by 3 after every byte.
    int sequence = (I.k & 8) == 0 ? 0 : 0x92492492;  //crypt
    int c = is.read();
    for(int i = 0; i < 50 && i < length; i++)
    {            
      // After unmasking, bytes from 0xC0 map to a run of characters starting at I.a and bytes 0xA0
      // to 0xBF go through charTable.
      if (sequence != 0)
      {
        c ^= sequence & 0xFF;
        sequence = (sequence << (32 - 3)) | ((sequence >> 3) & 0x1FFFFFFF);            
      }
      //byte 
      if (c >= 0xC0) c = (char) (c - 0xC0 + I.a);
      else if (c >= 0xA0) c = charTable.charAt(c - 0xA0);
      //end of line
      if (c <= 0x0A) break;
             
      sb.append((char)c);
      c = is.read();        
    }
    is.close(); 
    return sb.toString();
  }  
  
  /**
   * Decodes the whole resource into text and returns false only when the trailing signature does
   * not match; if reading fails, text becomes ML.Text(38) and the result stays true.
   */
  private boolean loadText(final String FileName)  
  {
    boolean isvalidData = true;
    text = null;
    textLength = 0;
    try
    {
      int check = 0;
      InputStream is = getClass().getResourceAsStream(FileName);
     //length
      int length = is.read() + ((is.read() & 0xFF) << 8) + ((is.read() & 0xFF) << 16);
      text = new char[length]; 
      int sequence = (I.k & 8) == 0 ? 0 : 0x92492492;  //crypt
      int i = 0;
      int c = is.read(); 
      while(i < length)
      {
        if (sequence != 0)
        {
          c ^= sequence & 0xFF;
          sequence = (sequence << (32 - 3)) | ((sequence >> 3) & 0x1FFFFFFF);
        }         
        // The checksum sums the unmasked bytes before character mapping, picture bytes included.
        check += c;
        //byte
        if (c >= 0xC0)
        {
          // e.g. byte 0xC2 becomes I.a + 2.
          c = (char) (c - 0xC0 + I.a);
        }
        else if (c >= 0xA0) c = charTable.charAt(c - 0xA0);
        else if (c >= 0x91 && c <= 0x97) c = charTable.charAt(c - 0x91 + 32);
        else if (c == 1)
        {
          //picture marker followed by two size bytes
          text[i++] = (char) c;
          // After a picture marker the two following bytes are stored unmapped; drawPicture later
          // overwrites them with the image height and width.
          int n = is.read();
          check += n;
          text[i++] = (char) n;
          c = is.read();
          check += c; 
        }  
        text[i++] = (char) c;
        c = is.read();
      } 
     
      // The value (check ^ length ^ 0xDAC6C4A6) & 0x7FFFFFFF is compared digit by digit in base
      // 58, least significant first, each digit as 'A' + digit; e.g. 60 expects the bytes 'C' then
      // 'B'.
      for(i = (check ^ length ^ 0xDAC6C4A6) & 0x7FFFFFFF; i > 0; i /= 58) 
      {
        if ((char) c != (char) (i % 58 + 65)) //signature
        {
          isvalidData = false;   
          break;
        }
        c = (char) is.read(); 
      }
      is.close();  
    }catch(Throwable err){
      text = null;
      System.gc(); 
      text = ML.Text(38).toCharArray();      
    }  
    textLength = text.length;   
    return isvalidData;
  }   
  
  /**
   * A line of at least 10 characters starting with marker 1 carries a 7-character image name at
   * offsets 3 to 9. It returns true for such a line even when nothing is drawn, so paint
   * suppresses its text; it returns false when the image fails to load, so the line is drawn as
   * text.
   */
  private boolean drawPicture(Graphics g, String line, int start, int y)
  {
    if (line.length() >= 10 && text[start] == 1)
    {
      if ((text[start + 1] == 1 && text[start + 2] == 1) || (y + (int) text[start + 1] > 0))  
      {
        String name = new String(text, start + 3, 7);
        if (pictureName != name)
        { 
          try {
            pictureImage = Image.createImage("/".concat(name));
            pictureName = name;
          } catch (Exception ignored){
            pictureImage = null;
            pictureName = "";
            return false;
          }  
          text[start + 1] = (char) pictureImage.getHeight();  
          text[start + 2] = (char) pictureImage.getWidth();
        } 
        
        // Centres the image and shifts it by hScroll; e.g. maxX 175 and width 100 give x = 37, and
        // an image wider than maxX starts at 0.
        if (y + text[start + 1] > 0) g.drawImage(pictureImage, Math.max(0, (maxX - (int) text[start + 2]) >> 1) - hScroll, y, Graphics.LEFT|Graphics.TOP);
      }  
      return true;
    } return false;    
  }    
    
  public void paint(Graphics g) 
  {        
    g.setColor(0xFFFFFF);
    // The page is filled white, or tiled with the background image when start loaded one.
    if (backgroundImage == null)
    {
      g.fillRect(0, 0, maxX + 1, maxY);
    } else {
      int width = backgroundImage.getWidth();
      int height = backgroundImage.getHeight();
      for(int y = 0; y < maxY; y += height)
      {
        for (int x = 0; x < (maxX + 1); x += width) g.drawImage(backgroundImage, x, y, Graphics.LEFT|Graphics.TOP);
      }      
    }  
    
    g.setColor(0);
    // Only when ctIO is 0 is the page drawn; otherwise the loading screen shows progress.
    if(ctIO == 0) 
    {
      int p = displayPos;        // begin draw pos
      int line = 0;                 

      //margin
      int vMargin = Math.max(I.o & 0xF, 
          (maxY + ((I.o >> 16) & 0xF) - linesPerPage * ctLineHeight) >> 1);      
      int leftMargin = ((I.o >> 8) & 0xF);
      
      //picture in previous part of line
      int pos = p;
      int len;
      // Walks back up to 20 lines to find a picture that began above the page and may still reach
      // into it, drawing it at a negative y and stopping at the first picture found.
      for(int i = -1; i >= -20; i--) 
      {
        if(lineIndex + i < 0) break;   
        pos -= (len = Math.abs(lineLength(lineIndex + i)));
        if(drawPicture(g, new String(text, pos, len), pos, vMargin + i * ctLineHeight)) break;
      }
      
      
      //main lines
      boolean justify = (I.f & 128) != 0;
      boolean endsWithNewline;
      while (vMargin + ctLineHeight <= maxY) 
      {
        // A length of 0 means the text is exhausted, so drawing stops before the bottom of the
        // screen.
        if((len = lineLength(lineIndex + line)) == 0) break;
        boolean hyphated = len < 0;
        if (hyphated) len = -len;
        // A trailing newline is left out of the drawn text and turns off justification for that
        // line.
        endsWithNewline = text[p + len - 1] == '\n';                                               
        String lineText = new String(text, p, len - (endsWithNewline ? 1 : 0));
        if(drawPicture(g, lineText, p, vMargin)) lineText = "";
        // Lines beginning with '|' follow hScroll and are never justified.
        boolean barLine = text[p] == '|';
        //hScroll 
        int x = leftMargin - (barLine ? hScroll : 0);
        ctRenderer.drawString(g, hyphated ? lineText.concat("-") : lineText, x, vMargin, justify && !endsWithNewline && !barLine);
        p+= len;
        line ++;
        vMargin += ctLineHeight; 
      } 

      //scroll
      g.setColor(0);
      // The scrollbar thumb spans lineIndex to the last drawn line, scaled over count - 1; e.g.
      // maxY 208, count 101, lineIndex 50 puts its top at 202 * 50 / 100 + 1 = 102. Math.max
      // avoids division by zero for a single line.
      g.fillRect(maxX - 1, 0, 2, maxY);
      int thumbTop = (maxY - 6) * lineIndex / Math.max(1, count - 1) + 1;
      int thumbBottom = (maxY - 6) * (lineIndex + line) / Math.max(1, count - 1) + 2; 
      g.setColor(0xFFFFFF);
      g.fillRect(maxX - 1, thumbTop, 2, thumbBottom - thumbTop + 3);
      g.setColor(0);
      g.fillRect(maxX - 1, thumbTop + 1, 2, thumbBottom - thumbTop + 1);
    } else {
      int topMargin = 5;
      if (iconImage != null) g.drawImage(iconImage, 1, 8 + (ctLineHeight - 10) / 2, Graphics.LEFT | Graphics.VCENTER);
      ctRenderer.drawString(g, "BookReader", 18, topMargin, false);      
      ctRenderer.drawString(g, ML.Text(8), 2, topMargin + ctLineHeight, false);
    //rect
      if(text != null && textLength > 0)
      {
        g.setColor(0xFFFFFF); 
        g.fillRect(4, ctLineHeight * 2 + 8, maxX - 8, 8);
        g.setColor(0); 
        g.drawRoundRect(3, ctLineHeight * 2 + 7, maxX - 7, 9, 2, 2);
        // Bar width grows with characters laid out; e.g. maxX 175, ctIO 500 and textLength 1000
        // give 82 pixels.
        int progressWidth = (maxX - 10) * ctIO / textLength;
        g.setColor(0);
        g.fillRect(5, ctLineHeight * 2 + 9, progressWidth, 6);
      }
    }    
    
  }//paint()
   
  
  public void keyPressed(int key)
  {
      keyRepeated(key);
  }
  
  private void scroll(int lines)
  {
    if(lines > 0) 
    {
      while(lines > 0 && lineLength(lineIndex + 1) != 0)
      {
        displayPos += Math.abs(lineLength(lineIndex));
        lineIndex ++;
        lines --;
      } 
      // Lines left over at the end move on through owner.Next() when bit 1 of I.k is set; ctIO is
      // -1 during that call and back to 1 afterwards, even if it throws.
      if (lines > 0 & (I.k & 1) != 0) 
      {
        ctIO = -1;
        try{owner.Next();}
        finally{ctIO = 1;}
      }
    } else 
    {
      while(lineIndex > 0 && lines < 0)
      {
        lines ++;
        lineIndex --;
        displayPos -= Math.abs(lineLength(lineIndex));
      } 
    }      
  }
  
  public void ShowBook(final String FileName)
  {
    ctFileName = FileName; 
    start();
  }
  
  /**
   * Needs ctFileName set first, since the name is parsed as a number; e.g. "3" sets chapter 2, and
   * a non-numeric name throws before any thread starts.
   */
  synchronized void start()
  { 
    hScroll = 0;
    text = null;
    textLength = 0;
    displayPos = 0;
    lineIndex = 0;
    ctIO = 1;
    // The layout cache is reset because the font size and spacing are re-read below.
    lineLengths = new byte[beginLineLengths];
    lineCapacity = beginLineLengths;
    count = 0;
    parsedPos = 0;
    autoScroll = 0;
    
    chapter = (byte) (Byte.parseByte(ctFileName) - 1);
    ctRenderer.setSize((byte)(I.f & 3)); 
    
    ctLineHeight = (byte)(ctRenderer.getHeight() + ((I.o >> 16) & 0xF));   
    // e.g. maxY 208, spacing 2, top margin 4 and 16-pixel lines give (208 + 2 - 8) / 16 = 12 lines
    // per page.
    linesPerPage = (maxY + ((I.o >> 16) & 0xF) - (I.o & 0xF) * 2) / ctLineHeight;
    
    for(int i = bookmarks.length - 1; i >= 0; i--) 
    {
      bookmarks[i] = 0;
    }
    
    try
    {
      backgroundImage = (I.k & 16) != 0 ? Image.createImage("/Images/Back.png") : null;
    } catch (Exception ignored){}    
    
    ctThread = new Thread(this);
    ctThread.start();  
  }
  
  /**
   * Clearing ctThread ends the worker's loop; the per-book store is deleted and rewritten so old
   * records never pile up.
   */
  synchronized void stop() 
  {
    if(ctThread != null) 
    {
      autoScroll = 0;
      ctThread = null;
      
      try
      { 
       //save bookmarks
        bookmarks[0] = (char) (lineIndex & 0x7FFF);
        
        try {
          RecordStore.deleteRecordStore(ctFileName);
        } catch (Exception ignored){} 

        RecordStore ctRS = RecordStore.openRecordStore(ctFileName, true);
       
        // run tells the saved records apart by length: 20 bytes are bookmarks, 11 bytes are the
        // layout header, anything else is the line table, which is always a multiple of 128 bytes.
        byte[] rec = new byte[10 * 2];
        for(int i = bookmarks.length - 1; i >= 0; i--)
        {
          final char n = bookmarks[i];
          rec[i * 2] = (byte) n;
          rec[i * 2 + 1] = (byte) (n >> 8);
        }        
        ctRS.addRecord(rec, 0, rec.length);      
        // While ctIO is negative (during owner.Next()) the layout is not saved, so only bookmarks
        // are kept.
        if(ctIO >= 0) 
        {
          rec[0] = I.f;
          rec[1] = I.c;
          rec[2] = (byte)(count & 0xFF);
          rec[3] = (byte)((count >> 8) & 0xFF);
          rec[4] = (byte)((count >> 16) & 0xFF);
          rec[5] = (byte)(lineCapacity & 0xFF);
          rec[6] = (byte)((lineCapacity >> 8) & 0xFF);
          rec[7] = (byte)((lineCapacity >> 16) & 0xFF);
          rec[8] = (byte)(parsedPos & 0xFF);
          rec[9] = (byte)((parsedPos >> 8) & 0xFF);
          rec[10] = (byte)((parsedPos >> 16) & 0xFF);
          ctRS.addRecord(rec, 0, 11);        
         //массив с длиной строк
          ctRS.addRecord(lineLengths, 0, lineLengths.length);
        }
        ctRS.closeRecordStore();
      } catch(Exception ignored){}       
    }
    
   //save
    try
    {    
      // "$" is rewritten on every call, even when no worker was running.
      RecordStore.deleteRecordStore("$");
      RecordStore ctRS = RecordStore.openRecordStore("$", true);
      byte[] rec = new byte[15];  
      rec[0] = (byte)(I.t & 0xFF);
      rec[1] = (byte)((I.t >> 8) & 0xFF);
      rec[2] = I.l;
      rec[3] = I.c;    
      rec[4] = I.v;
      rec[5] = I.f;
      rec[6] = I.k;                   
      rec[7] = (byte) I.h;
      rec[8] = chapter;
      rec[9] = (byte)(I.b & 0xFF);
      rec[10] = (byte)((I.b >> 8) & 0xFF);
      rec[11] = (byte)((I.b >> 16) & 0xFF);
      rec[12] = (byte)(I.r & 0xFF);
      rec[13] = (byte)((I.r >> 8) & 0xFF);
      rec[14] = (byte)((I.r >> 16) & 0xFF);
      ctRS.addRecord(rec, 0, rec.length);
      ctRS.closeRecordStore();
    } catch(Exception ignored){}
    //clear
    ctIO = 1;
    text = null;
    textLength = 0;
    backgroundImage = null;
    System.gc();         
  }
  
  /**
   * The first block runs under the lock so key handling cannot move the view while the text loads
   * and lays out.
   */
  public void run() 
  {
    final Thread thisThread = Thread.currentThread();
    try{
      if (thisThread == ctThread) 
      {      
        synchronized(this) 
        {
          repaint();
          if (!loadText("/".concat(ctFileName)))
          {
            text = ML.Text(9).toCharArray();
            textLength = text.length;            
          }      
          
          //restore bookmarks and line layout
          try
          {
            RecordStore ctRS = RecordStore.openRecordStore(ctFileName, false);
            RecordEnumeration e = ctRS.enumerateRecords(null, null, true);
            while(e.hasNextElement()) 
            {
              final byte[] bytes = e.nextRecord();
              switch (bytes.length)
              {
                case 10 * 2: 
                  for(int i = bookmarks.length - 1; i >= 0; i--)
                  {
                    bookmarks[i] = (char)((bytes[i * 2] & 0xFF) + ((bytes[i * 2 + 1] & 0xFF) << 8));
                  }
                  break;
                case 11:
                  // The saved layout is reused only when I.f and I.c match their saved values;
                  // otherwise count stays 0 and lineLength lays the text out again over the loaded
                  // array.
                  if(bytes[0] == I.f && bytes[1] == I.c) 
                  {
                    count = (bytes[2] & 0xFF) + ((bytes[3] & 0xFF) << 8) + ((bytes[4] & 0xFF) << 16);
                    lineCapacity = (bytes[5] & 0xFF) + ((bytes[6] & 0xFF) << 8) + ((bytes[7] & 0xFF) << 16);
                    parsedPos = (bytes[8] & 0xFF) + ((bytes[9] & 0xFF) << 8) + ((bytes[10] & 0xFF) << 16);
                    ctIO = 2;
                  } 
                  break;
                default: lineLengths = bytes; 
              }
            } 
            ctRS.closeRecordStore();        
          } catch(Exception ignored){}
          
          int length;
          if (ctIO != 2)
          {
            // Laying out every line here makes count final before the page is shown, and the
            // running total of lengths in ctIO drives the progress bar, repainted every 100 lines.
            for(int i = 0; (length = lineLength(i)) != 0; i++)
            {
              ctIO += Math.abs(length);
              if(i % 100 == 0) repaint();
            }   
          }    
          scroll(bookmarks[0]); 
          ctIO = 0;
          repaint();
        } //synchronized(this)
      } // if (thisThread == ctThread)

      while (thisThread == ctThread) 
      {
        // Each cycle waits I.t milliseconds, or less if a key handler calls notify, then turns the
        // page through keyRepeated; when auto-scroll is off the loop only yields.
        if (autoScroll > 0 && I.t > 0) synchronized(this)
        {
          // When bit 1 of I.l is set, the backlight is kept on for 30 seconds each cycle.
          if ((I.l & 1) > 0) BackLight.on(30000);
          waiting = true;
          wait(I.t);
          waiting = false;            
          if (autoScroll > 0 && ctThread == thisThread) 
          {      
            if (I.v > 0 ) 
            {
              try{Vibration.start(0, 75);} catch(Exception ignored){} 
            }      
            keyRepeated(KEY_NUM9);
            // keyRepeated clears autoScroll because it was set on entry, so it is set back here to
            // keep scrolling.
            autoScroll = 1; //mark autoscroll status
          } 
        } else 
        {
          Thread.yield();  
        }
      } // while
    } catch (Exception err) {}
  }

  public void keyRepeated(int keyCode) 
  { 
    if (ctIO > 0) return;
    // The autoscroll worker moves the text under this lock too, so the two never interleave.
    synchronized (this) {
    //кастомные клавишы
    if (keyCodes != null) 
    {
      for(int i = 0; i < keyCodes.length; i ++)
      {
        int code = keyCodes[i];
        // e.g. a match at entry 6 becomes code 107, which scrolls up one line like KEY_NUM2.
        if (code > 0x80) code -= 256;
        if (code == keyCode && code != 0)
        {
          keyCode = 101 + i;
          break;
        }  
      } 
    }  
    
   //bookmarks
    if (lineMode != 0 && (keyCode == KEY_STAR || (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == 103))
    {  
      if (keyCode == KEY_STAR)
      {
        BackLight.off();
        autoScroll = 0;
        lineMode = 0;
        return;
      }
      if (keyCode != KEY_NUM0 && keyCode != 103)
      {
        if (lineMode == 1)
        {        
          bookmarks[keyCode - KEY_NUM1 + 1] = (char) (lineIndex & 0x7FFF);
        } else
        { 
          lineIndex = 0;
          displayPos = 0;
          scroll(bookmarks[keyCode - KEY_NUM1 + 1]);
        }
      } else if (lineMode == 2 && owner.lastText.length() > 0) 
      {
        scroll(1);
        findText(owner.lastText);
      }
      keyCode = 0;
    }
    lineMode = 0;
    
    try
    {   
      boolean wasAutoScrolling = autoScroll != 0;
      boolean fast = false;
      switch(keyCode)
      {
        case -10:
        case -5:
        case 102:              
          autoScroll = 0;
          owner.InfoDialog(lineIndex, count,  textLength, I.t,  linesPerPage);
          break;
        
        case -7:
        case 101: 
          stop();
          Display.getDisplay(owner).setCurrent(owner.ChapterList); 
          return;                    
        
        case -6:
        case 119:
          // While auto-scrolling, this key only wakes the worker to turn the page now; otherwise
          // it falls through to page down.
          if (wasAutoScrolling) 
          {
            if (waiting) 
            {
              synchronized(this) {notify();}
            }
            return;
          }  
        case -4:
        case KEY_NUM9:
        case 112:
        case 113:
          scroll(linesPerPage);    
          break;
        case -3:
        case KEY_NUM3:
        case 110:
        case 111:
          scroll(-linesPerPage);  
          break;
        case -2:
        case KEY_NUM8:
        case 108:
        case 109:
          scroll(1);
          break;
        case -1:
        case KEY_NUM2:
        case 106:
        case 107:
          scroll(-1);
          break;

        case 0:
          break;

        //lineMode
        case KEY_POUND:
        case 105:
          lineMode = 2; 
          break;
        case KEY_STAR:
        case 104:
          lineMode = 1;
          break;
              
        //search
        case KEY_NUM0:
        case 103: 
          owner.searchDialog();
          break;

        case KEY_NUM1:
        case 114:
          // First press clears horizontal scroll; a further press jumps to the top.
          if (hScroll > 0)
          {
            hScroll = 0;
            break;
          }
          if (lineIndex > 0) 
          {
            lineIndex = 0;
            displayPos = 0;
          }
          break;

        case KEY_NUM6:
        case 118:
        case 121:
          fast = true;
        case KEY_NUM4:
        case 117:
        case 120:
        {
          final char c = text[displayPos];
          // Keys 4 and 6 change I.t by 100 (6 shortens it), clamped 100 to 65000, while
          // auto-scrolling or when the top character is not a newline, '|' or picture marker;
          // otherwise, and always for codes 120 and 121, they shift hScroll by 20 within 0 to
          // 1000.
          if (keyCode < 120 && (wasAutoScrolling || (c != '\n' && c != '|' && c != 1))) 
          {
            I.t = Math.max(100, Math.min(65000, I.t + (fast ? -100 : 100)));
          } else {
            hScroll = Math.max(0, Math.min(1000, hScroll + (fast ? 20 : -20)));
          }
          // Clearing this keeps auto-scroll running after a speed change.
          wasAutoScrolling = false;
          break;
        }

        case KEY_NUM5:
        case 116:
          // Toggles auto-scroll; starting it turns a page at once. Returning early skips the code
          // below that would stop auto-scroll again.
          autoScroll = wasAutoScrolling ? (byte) 0 : (byte) 1;
          if (!wasAutoScrolling) 
          {
            scroll(linesPerPage);
            repaint();
          } else if (waiting) 
          {
            synchronized(this) {notify();}
          }
          return; 

        case KEY_NUM7:
        case 115:
          scroll(count - lineIndex - 1); 
          break;  
                          
        default: //other keys
          // Unmapped keys are retried through their game action, and FIRE leaves like the back
          // command.
          int gameAction = getGameAction(keyCode);
          switch(gameAction)
          {
            case UP: keyRepeated(KEY_NUM2); break;
            case LEFT: keyRepeated(KEY_NUM3); break;            
            case RIGHT: keyRepeated(KEY_NUM9); break;
            case DOWN: keyRepeated(KEY_NUM8); break;             
            case FIRE: keyRepeated(-7); break;
          }  
          return;                  
      } 
      
      repaint();        
      if((I.l & 2) > 0) BackLight.on(30000); 
      // Any other key while auto-scrolling stops it and wakes the worker.
      if (wasAutoScrolling)
      {
        autoScroll = 0;
        if(waiting) 
        {
          synchronized(this) {notify();}
        }
      }  
    }  catch (Exception ignored) {}    
    } // synchronized
  }  
    
  protected void hideNotify() 
  { 
    // Auto-scroll stops whenever the canvas is hidden.
    autoScroll = 0; //stop auto scrolling
  }

  protected void showNotify() 
  {
    repaint();
  }
    
  /**
   * Vowels are tested before the consonant range, so a listed vowel inside I.a to I.j counts as a
   * vowel; anything unmatched, digits included, counts as SPACE.
   */
  private byte charClass(char ch)
  {
    if (ch == '\n') return NEWLINE;
    //vowels
    if (vowels.indexOf(ch) >= 0) 
    {
      return VOWEL;
    } else 
    //soft signs
    if (softSigns.indexOf(ch) >= 0) 
    {
      return SOFT_SIGN;
    } else     
    //punctuation
    if (punctuation.indexOf(ch) >= 0) 
    {      
      return PUNCTUATION_CLASS;
    } else  
    //consonant
    if ((ch >= I.a && ch <= I.j) || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z')) 
    {
      return CONSONANT;
    } else
    if (ch == 1)
    {
      return PICTURE;      
    } else
    //space
    return SPACE;    
  }
   
  /**
   * Returns a cached length, or lays out further lines until the index exists or the text runs
   * out; past the end it returns 0. Each line fills up to allx pixels and 126 characters, with b
   * tracking the last break point.
   */
  private int lineLength(int index) 
  {    
    if(count > index) return (int)lineLengths[index];
    while (count <= index && parsedPos < textLength )
    {
     //extend lineLengths if necessary
      if (count >= lineCapacity) 
      {
        byte tmp[] = new byte[lineCapacity + beginLineLengths];
        System.arraycopy(lineLengths, 0, tmp, 0, lineCapacity);
        lineCapacity += beginLineLengths;
        lineLengths = tmp;
      }
        
      lineLengths[count] = 0; 
      final int start = parsedPos;
      int strChars = 0;  
      int b = 0;      
      byte cv = 0;  
      byte cc = 0;  
      byte pgroup = SPACE;  
      
      int dx = ctRenderer.charWidth(' '); 
      // ((I.o >> 7) & 30) is twice the left margin; e.g. margin 3 and maxX 175 give 175 - 6 - 1 =
      // 168, while a line starting with '|' gets 999 more pixels.
      int allx = maxX - ((I.o >> 7) & 30) + (start < textLength && (text[start] == '|') ? 999 : -1);
      int cx = 1; 
      while (cx < allx && start + strChars < textLength && strChars < 126)
      {
        char c = text[start + strChars];   
        byte group = c == ' ' ? SPACE : charClass(c);     
        if(group == NEWLINE) 
        {
          strChars++;
          b = strChars;
          break;  
        } else if (group == PICTURE && strChars == 0)
        {        
         //picture: reserve lines for its height
          strChars = 30;
          b = strChars;
          // A picture takes 30 characters; when its height exceeds two line heights by h, it is
          // split into n + 1 entries to reserve rows. e.g. height 70 with 16-pixel lines gives h =
          // 38, n = 3 and entries 27, 1, 1, 1.
          int h = (int)text[start + 1] - ctLineHeight * 2;  
          if (h > 0)
          {
            int n = Math.min(20, h / ctLineHeight + (h % ctLineHeight == 0 ? 0 : 1));         
            parsedPos += strChars - 1;
            lineLengths[count] = (byte) (strChars - n);
            count ++;
           //extend lineLengths if necessary
            if (count + n >= lineCapacity) 
            {
              byte tmp[] = new byte[lineCapacity + beginLineLengths];
              System.arraycopy(lineLengths, 0, tmp, 0, lineCapacity);
              lineCapacity += beginLineLengths;
              lineLengths = tmp;
            }
            
            for(int i = 1; i < n; i++)
            {
              lineLengths[count] = 1;
              count ++;
            } 
            strChars = 1;    
            b = 1;
          }
          break;
        }  else { 
          if (I.c > 0) 
          { 
            switch(group)
            {
              case VOWEL: cv++; break;
              case SPACE: cv = 0; cc = 0; b = strChars; break;      
              case SOFT_SIGN:
              case CONSONANT: 
                cc++;
                //syllable break between consonants,
                //checked against the next symbol
                if (group == CONSONANT && cv > 0 && (start + strChars + 1 < textLength) && (cc > 1 && 
                   (pgroup = charClass(text[start + strChars + 1])) == VOWEL || (cc > 3 && pgroup < PUNCTUATION_CLASS))) 
                {
                  cv = 0;
                  cc = 1;
                  b = strChars;
                }  break;          
            }   
          }            
        } 
          
       //width of next symbol 
        int bx = c == ' ' ? dx : ctRenderer.charWidth(c);
          
        if (cx + bx <= allx)
        {                  
          strChars += 1;
          if (group == SPACE)
          {
            b = strChars;
            cc = 0;
            cv = 0;                
          } 
          cx += bx;
        } else 
        {
          if (b == 0) b = strChars;   
          break;
        }  
          
      }
       
      // Without a break point, or at the end of the text, the line takes every character that fit.
      if (b == 0 || start + strChars >= textLength) b = strChars; 

      int hyphen = 0;
      // A space at the break is absorbed into this line; otherwise a break between two letters
      // marks the line for a hyphen, and the last line never gets one.
      if (textLength > start + b + 1) 
      {    
        char c = text[start + b];
       //before this symbol 
        byte prev = charClass(text[start + b - 1]); 
        if (c == ' ' && prev != NEWLINE) 
        {
          b ++; 
        } else hyphen = (prev <= SOFT_SIGN && charClass(c) <= SOFT_SIGN ? 1 : 0);
      }    
      
      parsedPos += b;
      lineLengths[count] = (byte) (hyphen != 0 ? -b : b);
      count ++;
    }
    return count > index ? (int) lineLengths[index] : 0;
  }
    
  private char toUpper(char c)
  { 
    // Cyrillic а to я shift by a fixed offset and ё is handled apart because it lies outside that
    // range.
    if (c >= 'а' && c <= 'я') return (char)(c - 'а' + 'А'); else
    if (c == 'ё') return 'Ё'; else                    
    return Character.toUpperCase(c);  
  }       
  
  public void findText(final String s) 
  {
   //jump to line number or percent
    if (s.charAt(0) == '%' || s.charAt(0) == '#')
    {  
      try{
        int p = Integer.valueOf(s.substring(1));
        if (s.charAt(0) == '%') p = (count - 1) * (p < 0 ? 0 : (p > 100 ? 100 : p)) / 100;
        lineIndex = 0;
        displayPos = 0;
        scroll(p);
        return;                
      } catch(Exception e){}
    }  
    
    int i;
    int length = s.length();
    String key = "";
    for (i = 0; i < length; i++)
    {
       key = key.concat(String.valueOf(toUpper(s.charAt(i))));
    }  
    
    ctIO = 1;
    boolean found = false;    
    // Case-insensitive scan from the top visible character; using ctIO as the cursor makes keys
    // ignored and shows the progress screen meanwhile.
    for(ctIO = displayPos; ctIO <= textLength - length; ctIO++)
    {      
      i = 0;
      found = true;  
      do 
      {
        if(toUpper(text[ctIO + i]) != key.charAt(i))
        {
          found = false;
          break;
        }  
      } while(++i < length);  
      
      if (found) break;    
    }  
    
    //found
    if(found) 
    {  
      int sl; 
      int p = displayPos;
      // Sums line lengths from the top line until passing the match, then scrolls it to the top;
      // e.g. displayPos 1000, lines of 40 and 38, match at 1050 gives scroll(1).
      for(i = lineIndex; (sl = lineLength(i)) != 0; i++)
      {
        p += Math.abs(sl);
        if(p > ctIO) 
        {
          scroll(i - lineIndex);
          break;
        }  
      }    
    } else Display.getDisplay(owner).setCurrent(new Alert(null, ML.Text(11), null,
        AlertType.INFO), this);   
    
    ctIO = 0;
    repaint();    
  } 
  
}
