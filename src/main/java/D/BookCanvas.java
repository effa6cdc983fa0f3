/*
 * Shows a book stored as a length-prefixed byte stream, read from a JAR resource or the phone file
 * system, and optionally XOR-decoded with a rotating key. loadBook maps the bytes to characters,
 * stores them in 256-character pages and checks a trailing checksum. lineLength splits the pages
 * into lines on demand and caches each width in lineWidths; paint, scroll and findText walk that
 * cache while keeping lineIndex and lineStart in step. start resets state and spawns a thread
 * whose run loads the book, restores bookmarks and cached widths from a record store named after
 * the book, then loops for auto-scroll. stop saves the position, the widths and the global
 * settings, and keyRepeated and the auto-scroll loop both lock on the canvas.
 */
package D;

import com.siemens.mp.game.ExtendedImage;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Vibrator;
import com.siemens.mp.io.File;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Канвас для чтения текста книги
 * с закладками и автопрокруткой. */

final class BookCanvas extends Canvas implements Runnable {

  /**
   * Owning midlet, used for its Display and for the dialog, search text and next-book calls made
   * from key handling and scrolling.
   */
  private final ML midlet;
  private final ScaledFont font;
  /**
   * The worker thread of the current book; run keeps going only while this field still refers to
   * it, so stop (setting null) or start (replacing it) ends an older loop.
   */
  private volatile Thread thread = null;

  private int maxX;        // Ширина экрана - 1
  private int height;          // Высота экрана

  private int linesPerPage;    // Сколько линий умещается на страницу
  /**
   * Must equal the sum of |lineLength(i)| for every i below lineIndex; scroll keeps the two in
   * step, and anything that sets one directly resets both to 0.
   */
  private int lineStart;       // Позиция первой видимой строки в тексте
  private int lineIndex;       // Индекс текущей строки
  private final short initialCapacity = 0x80;
  /**
   * lineLength stops a line at 126 characters, plus at most one trailing space, so every width
   * fits a signed byte and the sign can mark hyphenation.
   */
  private byte lineWidths[] = new byte[initialCapacity];             // Длины линий (в знаках) - см. lineLength ()
  private int lineWidthsCapacity = initialCapacity; // Длина массива lineWidths
  private int lineCount = 0;          // Количество линий в lineWidths
  /**
   * Offset in the text at which lineLength will measure the next uncached line.
   */
  private int textPos = 0;            // Позиция вычисления lineWidths
  private byte lineHeight;           // Расстояние между линиями на странице

  private boolean waiting = false;          // Поток автопрокрутки ждёт в run()

  /**
   * Slot 0 holds the line index saved by stop, and slots 1-9 hold line indices set by the digit
   * keys; all are masked to 15 bits before storing.
   */
  private char bookmarks[] = new char[10]; // Текущая позиция и закладки 1 - 9

  /** 0 => Обычное состояние.
      > 0 => Идёт загрузка (прогресс в знаках).
      -1 => Переход к следующей книге. */
  private int loadState = 1;

  /**
   * Applied only to lines starting with '|' and to inline images, which may be wider than the
   * screen.
   */
  private int pixel_offset = 0; // Горизонтальный сдвиг в пикселях (0 - 1000)
  private String bookname;      // Имя текущей книги
  private Image img = null;     // Логотип
  /**
   * Cache of the last inline image, reused while insertName matches the name read from the text.
   */
  private Image insertImage = null;// Загруженное изображение
  private ExtendedImage backBuffer = null;
  private Image backgroundImage = null;
  private String insertName = "";  // Имя загруженного изображения
  /**
   * Set by start from the numeric book name minus one, and saved in byte 8 of the settings record.
   */
  public byte chapter = 0;
  /**
   * Nonzero makes the run loop page forward every I.t milliseconds; keyRepeated toggles it and
   * hideNotify clears it.
   */
  public byte autoScroll;         // авто-скроллить?

  /** Текст книги, страницами по 256 знаков */
  private java.util.Vector pages = null;
  private int textlength;    // Количество знаков в книге

  // Категории знаков:
  private final byte
    char_vowel = 0,
    char_consonant = 1,
    char_soft = 2,
    char_punct = 3,
    char_newline = 4,
    char_other = 5,
    char_imgbreak = 6;

    /**
     * charClass looks characters up in these strings, and the category codes above are ordered so
     * that a test such as c <= char_soft or c < char_punct selects letters only.
     */
    private final String
      punctuation = ",.-!?:;\"''"
        , vowels = "\u0435\u0430\u043e\u0438\u044f\u044e\u044d\u0451\u044beyuioaj\u0443\u0415\u0410\u041e\u0418\u042f\u042e\u042d\u0401\u042bEYUIOAJ\u0423"
        , softSigns = "\u044c\u044a\u0439\u042c\u042a\u0419";

  // Знаки для кодов 0xA0 - 0xBF, а с индекса 32 - для кодов 0x91 - 0x97
  private final String extChars = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--";


  /** Конструктор: читает настройки, логотип и соответствие клавиш. */
  BookCanvas(ML midlet) {
    this.midlet = midlet;

    // Narrows I.t to 16 bits and I.b, I.r to 24 bits, the widths stop writes them with.
    I.t = (char) I.t;
    I.b &= 0xFFFFFF;
    I.r &= 0xFFFFFF;

    // Размерности экрана
    maxX = getWidth() - 1;
    height = getHeight();

    // The font covers the whole screen; its size is set per book in start.
    font = new ScaledFont(midlet, 0, 0, maxX + 1, height);

    try {
      RecordStore settingsStore =
        RecordStore.openRecordStore("$",true);
      if (settingsStore.getNumRecords() > 0) {
        // Only a 15-byte record, the layout stop writes, is applied; a record of any other length
        // leaves the current values.
        byte prefs[] = settingsStore.getRecord(1);
        // Prefs [0 - 1] => I.t
        // Prefs [8] => Текущая глава
        // Prefs [9 - 11] => I.b, Prefs [12 - 14] => I.r
        if (prefs.length == 15) {
          // Two bytes, little-endian: bytes 0x10 and 0x02 give 0x0210.
          I.t =
            (char)((prefs[0]&0xFF) + ((prefs[1]&0xFF)<<8));
          I.l = prefs[2];
          I.c = prefs[3];
          I.v = prefs[4];
          I.f = prefs[5];
          I.k = prefs[6];
          I.h = prefs[7];

          chapter = prefs[8];

          // Three bytes, little-endian: bytes 0x10, 0x20, 0x30 give 0x302010.
          I.b =
            (prefs[9]&0xFF)+
            ((prefs[10]&0xFF)<<8)+
            ((prefs[11]&0xFF)<<16);
          I.r =
            (prefs[12]&0xFF)+
            ((prefs[13]&0xFF)<<8)+
            ((prefs[14]&0xFF)<<16);
        }
      }
      settingsStore.closeRecordStore();
    } catch (Exception error) {}

    // Загрузить изображение Логотипа
    try {
      img = Image.createImage("/Images/_Reader.png");
      // Width is (maxX + 5) / 8 * 8, a multiple of 8; a 101-pixel screen gives 104. If creation
      // fails the buffer stays null and paint draws straight to the screen.
      backBuffer = new ExtendedImage(Image.createImage((maxX + 5) / 8 * 8, height) );
    } catch (Exception e) {}

    // Загрузить соответствие клавиш.
    try {
      InputStream istr = getClass().getResourceAsStream("/Keys");
      // The array is allocated before reading, so if the resource is missing it stays zero-filled,
      // and keyRepeated skips zero entries.
      keymode = new byte[26];
      istr.read(keymode, 0, 26);
      istr.close();
    } catch (Exception e) {
    }
  }

  // Прочитать название книги из ресурса
  private String readResource(String name) throws Exception {
    // Reads the first line of a resource book, at most 50 characters, decoding bytes the same way
    // loadBook does.
    StringBuffer buffer = new StringBuffer();

    InputStream in = getClass().getResourceAsStream("/".concat(name));
    // Длина книги
    int size = (in.read() +
      ((in.read()&0xFF)<<8)+
      ((in.read()&0xFF)<<16));
    // Ключ
    int userkey = 0;
    // Decoding is enabled by bit 8 of I.k, in every reader of book data.
    if ((I.k&8) != 0) userkey = -932998186;
    // Первый символ
    int wsymb = in.read();
    // Stops after 50 characters, after size characters, or at the first decoded value of 0x0A or
    // less.
    for (int r = 0; r < 50 && r < size; r++) {
      if (userkey != 0) {
        // XOR с младшим байтом ключа, ключ сдвигается циклически на 3 бита
        wsymb ^= (userkey&0xFF);
        // The masked arithmetic shift equals an unsigned shift, so the two halves together rotate
        // the key right by 3 bits.
        userkey = ((userkey << (32-3)) | (userkey >> 3)&(0xFFFFFFFF >>> 3));
      }
      // Codes from 0xC0 map onto consecutive characters starting at I.a, so 0xC5 becomes I.a + 5;
      // codes 0xA0-0xBF come from extChars.
      if (wsymb >= 0xC0) { // Russian letter
        wsymb = (char) (wsymb - 0xC0 + I.a);
      } else if (wsymb >= 0xA0) {
        wsymb = extChars.charAt(wsymb - 0xA0);
      }
      // Конец строки
      if (wsymb <= 0x0A) {
        // End of stream (-1) also stops here, since XOR with a byte from 0 to 255 leaves it
        // negative.
        break;
      }
      buffer.append((char) wsymb);
      wsymb = in.read();
    }
    in.close();
    return buffer.toString();
  }

  public String ReadTitle(String name) throws Exception {
    // Bit 2 of I.k selects the phone file system; otherwise the title comes from a JAR resource.
    if ((I.k&2) == 2) {
      StringBuffer buffer = new StringBuffer();
      // A negative result from File.exists is turned into an exception carrying the file name.
      if (File.exists(name)<0) throw new
        Exception(name);
      File file = new File();
      int handle = file.open(name);
      // Three size bytes plus up to 50 title bytes; the loop starts at index 3 to skip the size.
      byte data[] = new byte[50 + 3];
      // Прочитать первые 50 + 3 байта (3 байта - длина книги)
      int count = file.read(handle, data, 0, data.length);
      // Ключ дешифрации
      int userkey = 0;
      if ((I.k&8) != 0) userkey = -932998186;
      for (int r = 3; r < count; r++) {
        int wsymb = data[r];
        if (userkey != 0) {
          wsymb ^= (userkey&0xFF);
          userkey = ((userkey << (32-3)) | (userkey >> 3)&(0xFFFFFFFF >>> 3));
        }
        // Java bytes are signed, so a negative result is lifted by 256 into 0-255 before mapping.
        if (wsymb < 0) {
          wsymb += 256;
        }
        if (wsymb >= 0xC0) { // Russian letter
          wsymb = (char) (wsymb - 0xC0 + I.a);
        } else if (wsymb >= 0xA0) {
          wsymb = extChars.charAt(wsymb - 0xA0);
        }
        // Конец строки
        if (wsymb <= 0x0A) {
          break;
        }
        buffer.append((char) wsymb);
      }
      file.close(handle);
      return buffer.toString();
    }
    return readResource(name);
  }

  // Текст ==========================================================
  // Эмуляции для массива 'текст':
  private char charAt(int index) {
    // Index 700 reads page 700 >> 8 = 2 at offset 700 & 0xFF = 188.
    return ((char[]) pages.elementAt(index >> 8))[index & 0xFF];
  }

  /**
   * Writes one character into the paged text; loadBook uses it for image headers and
   * drawInlineImage to store measured image sizes.
   */
  private void setChar(int c, char charac) {
    // A picture entry that starts in a page's last slot runs into the next page, added here.
    if ((c >> 8) == pages.size()) pages.addElement(new char[(c >> 8) == (textlength >> 8) ? (textlength & 0xFF) : 256]);
    char page[] = (char[]) pages.elementAt(c >> 8);
    page[c & 0xFF] = charac;
  }

  // Text.substring
  private String textSubstring(int begin, int length) {
    // Copies the span straight from the page array when begin and begin + length share a page,
    // otherwise one character at a time; begin 250 with length 6 ends at 256, a new page, so it
    // takes the slow path.
    StringBuffer buffer = new StringBuffer();
    int page = begin >> 8;
    // Весь отрезок на одной странице
    if (page == (begin + length) >> 8) {
      buffer.append((char[]) pages.elementAt(page),
        begin & 0xFF, length);
    } else {
      while (length > 0) {
        buffer.append(charAt(begin++));
        length--;
      }
    }
    return buffer.toString();
  }

  // ================================================================

  /** Загрузить книгу.
      Возвращает true, если контрольная сумма совпала */
  private boolean loadBook(String book) {

    // Clears the old text first so its pages can be collected before the new ones are allocated.
    pages = null; textlength = 0;

    InputStream bis_obj = null; // Вход книги
    boolean valid = true; // Контрольная сумма совпала

    int readpos = 0;
    boolean isFileSys = ((I.k&2) == 2);
    int handle = 0;
    File file = null;

    try {
      // skipped starts at 4 because buffer bytes 0-2 hold the size and byte 3 the first character.
      int size = 0, wsymb = 0, skipped = 4;

      // Free memory:
      System.gc();

      byte bytebuffer[] = null;
      if (isFileSys) {
         bytebuffer = new byte[1024];
      }

      // Открыть книгу
      if (isFileSys) {
        file = new File();
        handle = file.open(book);
        file.read(handle, bytebuffer, 0, bytebuffer.length);
        // Первые 3 байта - размер книги
        size =
          ((char)((bytebuffer[0]) + 256)&0xFF)+
          (((char)((bytebuffer[1]) + 256)&0xFF)<<8)+
          (((char)((bytebuffer[2]) + 256)&0xFF)<<16);
        // 4й байт - первый символ
        wsymb = (char)((bytebuffer[3]) + 256)&0xFF;
      } else { // resource:
        bis_obj = getClass().getResourceAsStream("/".concat(book));
        size = bis_obj.read() + ((bis_obj.read()&0xFF)<<8) +
          ((bis_obj.read()&0xFF)<<16);
        wsymb = (char) bis_obj.read();
      }

      textlength = size;
      // pages_size counts full 256-character pages: size 600 gives 2 full pages and a last page of
      // 600 & 0xFF = 88 characters, and a text under 256 gets one page of exactly its size.
      int pages_size = (size >> 8);
      pages = new java.util.Vector<char[]>(pages_size+1);
      int pagewsk = (pages_size == 0 ? (size&0xFF) : 256);
      int pagewskMIN = 0;
      char curpagetext[] = new char[pagewsk];
      pages.addElement(curpagetext);

      // The checksum adds the decoded byte values before they are mapped to characters.
      int sum_code = 0;

      // Ключ
      int userkey = 0;
      if ((I.k&8) != 0) userkey = -932998186;

      // Offset at which the next page begins; pagewskMIN holds the start of the current one.
      int nextArr = 256;
      // Reading stops at a zero byte, at end of a resource stream (-1), or once size characters
      // are stored.
      while ((wsymb > 0) && (readpos < size)) {
        if (userkey != 0) {
          // XOR с младшим байтом ключа, ключ сдвигается циклически на 3 бита
          wsymb ^= (userkey&0xFF);
          userkey = ((userkey << (32-3)) | (userkey >> 3)&(0xFFFFFFFF >>> 3));
        }
        if (wsymb < 0) {
          wsymb += 0x100;
        }
        // Контрольная сумма
        sum_code += wsymb;
        if (wsymb >= 0xC0) { // Russian letter
          wsymb = (char) (wsymb - 0xC0 + I.a);
        } else if (wsymb >= 0xA0) {
          wsymb = extChars.charAt(wsymb - 0xA0);
        } else if ((wsymb >= 0x91) && (wsymb <= 0x97)) {
          wsymb = extChars.charAt(wsymb - 0x91 + 32);
        } else if (wsymb == 0x01) {
          // Изображение: 0x01, высота, ширина, имя файла
          setChar(readpos++, (char) wsymb);
          int imgH = (isFileSys?
                (int) ((char)((bytebuffer[skipped++]) + 256)&0xFF) : bis_obj.read());
          sum_code += imgH;
          setChar(readpos++, (char) imgH);
          wsymb = (isFileSys?
                (int) (char)((bytebuffer[skipped++]) + 256)&0xFF : bis_obj.read());
          sum_code += wsymb;
        }

        // setChar may already have created the next page for an image header that crossed the
        // boundary, which is why the page is added only when missing.
        if (readpos >= nextArr) {
          // Размер последней страницы равен остатку текста,
          // размер других - 256
          pagewsk = (pages.size() == pages_size ? (size&0xFF) : 256);

          // Создать следующую страницу текста, если setChar её ещё не создал
          if (pages.size() << 8 <= readpos) pages.addElement(new char[pagewsk]);
          curpagetext = (char[]) pages.lastElement();

          pagewskMIN = nextArr;
          nextArr += 256;
        }

        // Сохраняем текущий символ.
        curpagetext[readpos++ - pagewskMIN] = (char) wsymb;

        // При необходимости читать очередной блок
        if (isFileSys && skipped > (1024-16) ) {
          // Перенести непрочитанный остаток в начало
          System.arraycopy(bytebuffer, skipped, bytebuffer, 0, 1024 - skipped);
          file.read(handle, bytebuffer, 1024-skipped, skipped);
          skipped = 0;
        }

        // Следующий символ
        wsymb = (isFileSys?
          (int)((char)((bytebuffer[skipped++]) + 256)&0xFF): bis_obj.read());

      }

      // Контрольная сумма записана после текста знаками 'A' + (0 - 57):
      sum_code ^= size;
      // wsymb already holds the first byte after the text. The masked sum is compared as base-58
      // digits, least significant first: a sum of 100 expects 'A' + 42 = 'k' and then 'A' + 1 =
      // 'B'.
      sum_code ^= 0xDAC6C4A6;
      sum_code &= 0x7FFFFFFF;
      while (sum_code > 0) {
        if ((char) wsymb != (char) ((sum_code % 0x3A) + 65)) {
          valid = false;
          break;
        } else {
          wsymb = (isFileSys?
            (int) (char)((bytebuffer[skipped++]) + 256)&0xFF: (int) (char)bis_obj.read());
          sum_code /= 0x3A;
        }
      }

    } catch (Throwable e) {
      // Any failure, including running out of memory, replaces the book with the single page
      // ML.Text(38); valid is left unchanged.
      pages = null;
      // Free memory
      System.gc();
      pages = new java.util.Vector<char[]>(1);
      pages.addElement(ML.Text(38).toCharArray());
      textlength = ML.Text(38).length();
    }
    // Закрыть книгу:
    try {
      // Closing errors, including a stream or file that never opened, are ignored.
      if (isFileSys) {
        file.close(handle);
      } else {
        bis_obj.close();
      }
    } catch (Throwable e) {
    }
    return valid;
  }

  /**
   * Returns true when the line begins with an image entry (0x01, height, width and a 7-character
   * name, hence the minimum length of 10), even if nothing is drawn; it draws only when the image
   * bottom, y plus its height, lies below the top edge.
   */
  private boolean drawInlineImage(Graphics g,
      String lineText, int lineStart, int y) {
    if ((lineText.length() >= 10) && (charAt(lineStart) == 1)) {
      // Размеры 1, 1 - изображение ещё не загружалось
      if ((charAt(lineStart+1) == 1 && charAt(lineStart+2) == 1)
        || y + charAt(lineStart+1) > 0) {
        String image_name = textSubstring(lineStart + 3, 7);
        // After loading, the real height and width are written back over the stored bytes, so
        // later line splitting reserves rows for the image.
        if (insertName != image_name) {
          try {
            insertImage =
              Image.createImage( "/".concat(image_name));
            insertName = image_name;
          } catch (Exception ee) {
            insertImage = null;
            insertName = "";
            return false;
          }
          setChar(lineStart+1, (char) (insertImage.getHeight()));
          setChar(lineStart+2, (char) (insertImage.getWidth()));
        }
        if (y + charAt(lineStart+1) > 0) {
          // dont allow image to abandon the bound
          int x = Math.max(0, maxX - charAt(lineStart+2)) >> 1;
          g.drawImage(insertImage, x - pixel_offset, y,
            g.LEFT|g.TOP);
        }
      }
      return true;
    }
    return false;
  }

  /** Рисование видимых строк или экрана загрузки */
  public void paint(Graphics screen) {

    // Draws into the back buffer when there is one and copies it to the screen at the end.
    Graphics g = screen;

    if (backBuffer != null) {
      g = backBuffer.getImage().getGraphics();
    }

    // -1 has every bit set, so this is white.
    g.setColor(-1);

    // Рисование фона
    if (backgroundImage != null) {
      int picDimx = backgroundImage.getWidth();
      int picDimy = backgroundImage.getHeight();
      // Tiles the background from the top-left corner across the whole screen.
      for (int y = 0; y < height; y += picDimy) {
        for (int x = 0; x < maxX + 1; x += picDimx) {
          g.drawImage(backgroundImage, x, y, g.LEFT|g.TOP);
        }
      }
    } else {
      g.fillRect(0, 0, maxX + 1, height);
    }

    g.setColor(0x000000);

    if (loadState == 0) {

      // Позиция текста
      int pos = lineStart;
      // Вертикальное позиционирование страницы
      int line = 0,
        y = Math.max((I.o&0xF),
          (height + ((I.o>>16)&0xF) - (linesPerPage * lineHeight))>>1);

      // The left margin comes from bits 8-11 of I.o, and the top margin from bits 0-3.
      int x = (I.o >> 8) & 0xF;

      // Изображение из предыдущих строк может
      // заходить на страницу:
      int backpos = pos;
      int prevwidth = 0;
      for (int k = -1; k >= -20; k--) {
        if (!(((lineIndex + k) >= 0))) break;
        prevwidth = Math.abs(lineLength(lineIndex+k));
        backpos -= prevwidth;

        if (drawInlineImage(g, textSubstring(backpos, prevwidth),
          backpos, y + k*lineHeight)) {
          break;
        }
      }

      boolean justify = ((I.f&0x80) != 0);

      // Draws only lines that fit completely; a width of 0 means the text has ended.
      while ((y + lineHeight) <= height) {
        // Получение ширины линии
        int width = lineLength(lineIndex+line);
        if (width == 0) break;

        boolean hyphenated = false;
        if (hyphenated = width < 0) width = -width;

        // A line ending in '\n' drops the newline from the drawn text and is not justified.
        boolean linewrapped = (charAt(pos+width-1) != '\n');

        // Отрисовка изображения
        String line_str = textSubstring(pos, width - (linewrapped ? 0 : 1));
        boolean inlineimgactive = drawInlineImage(g, line_str, pos, y);

        if (inlineimgactive) line_str = "";

        // Lines starting with '|' are neither justified nor wrapped, and are shifted left by
        // pixel_offset.
        boolean quote = line_str.length() > 0 && line_str.charAt(0) == '|';

        // Отрисовка линии
        font.drawString(g, (hyphenated?
          line_str.concat("-"): line_str),
          x - (quote? pixel_offset: 0), y, justify && linewrapped && !quote);

        pos += width;
        line++;
        y += lineHeight;
      }
      // Линия прокрутки
      g.setColor(0x000000);
      g.fillRect(maxX-1, 0, 2, height);

      int lastLine = Math.max(1, lineCount - 1);
      // Thumb position is proportional to the line index: with height 160, lineIndex 50, 10
      // visible lines and 201 lines, ystart = 154 * 50 / 200 + 1 = 39 and yend = 154 * 60 / 200 +
      // 2 = 48.
      int ystart = (height - 6) * lineIndex / lastLine + 1;
      int yend = (height - 6) * (lineIndex + line) / lastLine + 2;

      g.setColor(-1);
      // The white rectangle is one pixel taller at each end than the black one, so the thumb is
      // black with white caps.
      g.fillRect(maxX-1, ystart, 2, yend - ystart + 3);
      g.setColor(0x000000);
      g.fillRect(maxX-1, ystart + 1, 2, yend - ystart + 1);

    } else {
      // Anchor 6 is LEFT | VCENTER.
      if (img != null) g.drawImage(img, 1, 8 + ((lineHeight - 10) / 2), 6);

      font.drawString(g, "BookReader", 18, 5, false);

      font.drawString(g, ML.Text(8), 2, 5 + lineHeight, false);

      // Отрисовка индикатора загрузки книги:
      if (pages != null && textlength > 0) {
        g.setColor(-1);
        g.fillRect(4, (2 * lineHeight) + 8, maxX - 8, 8);

        g.setColor(0x000000);
        g.drawRoundRect(3, (2 * lineHeight) + 7, maxX - 7,
          9, 2, 2);

        g.fillRect(5, (2 * lineHeight) + 9,
          ((maxX - 10) * loadState) / textlength, 6);
      }
    }

    // Скопировать backBuffer на экран
    if (backBuffer != null) {
      backBuffer.blitToScreen(0, 0);
    }
  }

  /** Обработка ключа */
  public void keyPressed(int keyCode) {
    // A first press is handled exactly like a repeat.
    keyRepeated(keyCode);
  }

  /* Прокрутить книгу на value строк.
     Отрицательное значение => назад
  **/
  private void scroll(int value) {
    if (value > 0) {
      // Moves forward only while another line follows, so the last line can reach the top but no
      // further; lineStart moves by each absolute width.
      while (value > 0 && lineLength(lineIndex + 1) != 0) {
        lineStart += Math.abs(lineLength(lineIndex));
        lineIndex ++;
        value --;

      }
      // Lines still left to scroll mean the end was reached; with bit 1 of I.k set the next book
      // is opened. loadState is -1 during the call, so a stop that runs meanwhile skips saving the
      // line widths, and it is set back to 1 afterwards.
      if (value > 0 & (I.k&1) != 0) {
          // Конец книги - открыть следующую
          try {

            loadState = -1;

            midlet.Next();

          } finally {
            loadState = 1;
          }
      }
    } else while (lineIndex > 0 && value < 0) {
      // прокрутить назад
      lineIndex --;
      lineStart -= Math.abs(lineLength(lineIndex));
      value ++;
    }
  }

  /** Загрузка и отображение книги */
  public void ShowBook(final String book) {
    // The book name is also the record store name and is parsed as the chapter number in start.
    bookname = book;
    start();
  }

  /** Загрузка и подготовка */
  synchronized void start() {

    pixel_offset = 0;

    // Drops the old text and line cache before loading; loadState 1 makes keys be ignored and
    // paint show the loading screen.
    pages = null; textlength = 0;
    lineStart = 0;
    lineIndex = 0;
    loadState = 1;
    lineWidths = null;
    lineWidthsCapacity = initialCapacity;
    lineCount = 0;
    textPos = 0;
    autoScroll = 0;

    lineWidths = new byte[initialCapacity];

    // Текущая глава по имени книги

    chapter = (byte) (Byte.parseByte(bookname) - 1);

    // Инициализировать шрифт и размеры страницы

    font.setSize((byte)(I.f&0x3));
    // Line height is the font height plus the gap in bits 16-19 of I.o.
    lineHeight = (byte) (font.getHeight() + ((I.o >> 16)&0xF));
    // The gap is added once because the last line needs none, and the top margin is counted twice:
    // height 160, gap 2, margin 2 and font 13 give (162 - 4) / 15 = 10 lines.
    linesPerPage =
      (height + ((I.o >> 16) & 0xF) - ((I.o &0xF)*2)) / lineHeight;

    for (int bmr = bookmarks.length; bmr > 0; ) {
      bookmarks[--bmr] = 0;
    }

    try {
      // Загрузка фона
      backgroundImage = (I.k&0x10) != 0 ?
          Image.createImage("/Images/Back.png") : null;
    } catch (Exception e) {
    }

    // Запуск книги
    thread = null;
    // A previous worker sees thread no longer equal to itself and leaves its loop.
    thread = new Thread(this);
    thread.start();
  }

  /** Остановить всё, сохранить позицию и настройки
      и освободить ресурсы. */

  synchronized void stop() {
    // Book data is saved only while a book thread is running; settings are saved in any case.
    if (thread != null) {
      autoScroll = 0;

      thread = null;
      try {
        // сохранение текущей позиции и закладок
        bookmarks[0] = (char) (lineIndex & 0x7FFF);

        try {
          // The store is deleted and rebuilt, so it holds only the records written below.
          RecordStore.deleteRecordStore(bookname);
        } catch (Exception e) {}

        RecordStore bmrks =
            RecordStore.openRecordStore(bookname,true);
        // Bookmarks go in as 20 bytes, two little-endian bytes each.
        byte pp[] = new byte[20];
        for (int r = bookmarks.length; r > 0; ) {
          --r;
          pp[r*2] = (byte)(bookmarks[r]);
          pp[r*2+1] = (byte)(bookmarks[r]>>8);
        }
        bmrks.addRecord(pp, 0, pp.length);
        // An 11-byte record (I.f, I.c, then lineCount, lineWidthsCapacity and textPos as three
        // bytes each) is followed by the widths array. run tells them apart by length, and the
        // array length is a multiple of 128, so it never matches 20 or 11.
        if (loadState >= 0) {
          pp[0] = I.f;
          pp[1] = I.c;

          pp[2] = (byte) (lineCount&0xFF);
          pp[3] = (byte) ((lineCount>>8)&0xFF);
          pp[4] = (byte) ((lineCount>>16)&0xFF);

          pp[5] = (byte) (lineWidthsCapacity&0xFF);
          pp[6] = (byte) ((lineWidthsCapacity>>8)&0xFF);
          pp[7] = (byte) ((lineWidthsCapacity>>16)&0xFF);

          pp[8] = (byte) (textPos&0xFF);
          pp[9] = (byte) ((textPos>>8)&0xFF);
          pp[10] = (byte)((textPos>>16)&0xFF);

          bmrks.addRecord(pp, 0, 11);
          bmrks.addRecord(lineWidths, 0, lineWidths.length);
        }
        bmrks.closeRecordStore();
      } catch (Exception error) {}
    }
    // Written in the same 15-byte layout the constructor reads.
    try {
      // Сохранить настройки:
      RecordStore.deleteRecordStore("$");
      RecordStore prefs =
            RecordStore.openRecordStore("$",true);
      byte p[] = new byte[15];
      p[0] = (byte) (I.t&0xFF);
      p[1] = (byte) ((I.t>>8)&0xFF);
      p[2] = I.l;
      p[3] = I.c;
      p[4] = I.v;
      p[5] = I.f;
      p[6] = I.k;
      p[7] = (byte) I.h;
      p[8] = chapter;
      p[9] = (byte) (I.b&0xFF);
      p[10] = (byte) ((I.b>>8)&0xFF);
      p[11] = (byte) ((I.b>>16)&0xFF);

      p[12] = (byte) (I.r&0xFF);
      p[13] = (byte) ((I.r>>8)&0xFF);
      p[14] = (byte) ((I.r>>16)&0xFF);

      prefs.addRecord(p, 0, p.length);
      prefs.closeRecordStore();
    } catch (Exception error) {}

    loadState = 1;
    pages = null; lineWidths = null;
    textlength=0;
    backgroundImage = null;
    System.gc();
  }


  /* Загрузка книги, затем цикл автопрокрутки */
  public void run() {
    // Only the thread that start most recently stored in thread loads the book.
    Thread curThread = Thread.currentThread();
    try {
    if (curThread == thread) {
      synchronized (this) {
        repaint();
        // A checksum mismatch replaces the text with the single page ML.Text(9).
        if (!loadBook(bookname)) {
          pages = null; pages = new java.util.Vector<char[]>(1);
          pages.addElement(ML.Text(9).toCharArray());
          textlength = ML.Text(9).length();
        }
        // Restore bookmarks, параметры и ширину строк
        try {
          RecordStore bmrks =
              RecordStore.openRecordStore(bookname,false);
          byte prefs[];
          // The enumeration order is not fixed by the record store API, so records are identified
          // by their length.
          RecordEnumeration renumW = bmrks.enumerateRecords(null,null,true);
          while (renumW.hasNextElement()) {
            switch ((prefs=renumW.nextRecord()).length) {
              case 20:
                for (int r = bookmarks.length; r > 0; ) {
                  --r;
                  bookmarks[r] = (char)
                    ((prefs[r*2]&0xFF)+
                    ((prefs[r*2+1]&0xFF)<<8));
                }
                break;
              case 11:
                // Ширины строк годны только при том же шрифте и переносах
                if (prefs[0] == I.f &&
                  prefs[1] == I.c) {

                  lineCount = (int)
                    ((prefs[2]&0xFF)+((prefs[3]&0xFF)<<8)+
                    ((prefs[4]&0xFF)<<16));
                  lineWidthsCapacity = (int)
                    ((prefs[5]&0xFF)+((prefs[6]&0xFF)<<8)+
                    ((prefs[7]&0xFF)<<16));
                  textPos = (int)
                    ((prefs[8]&0xFF)+((prefs[9]&0xFF)<<8)+
                    ((prefs[10]&0xFF)<<16));
                  // loadState 2 marks the cached widths as usable, so the full split below is
                  // skipped.
                  loadState = 2;
                }
                break;
              default:
                lineWidths = prefs;
                break;
            }
          }
          bmrks.closeRecordStore();
        } catch (Exception e) {
        }
        // Разбить весь текст на строки, показывая прогресс
        if (loadState != 2) {
          int len = 0;
          for (int y = 0; (len=lineLength(y)) != 0; y++) {
            loadState += Math.abs(len);
            if ((y % 100) == 0) repaint();
          }
        }
        // Уйти на сохраненную позицию
        scroll(bookmarks[0]);
        // From here on keys are accepted and paint shows the text.
        loadState = 0;
        repaint();
      }
    }
    while (curThread == thread) {
      if (this.autoScroll > 0 && I.t > 0) {
        synchronized (this) {
          if ((I.l&1) > 0) Light.setLightOn();
          waiting = true;
          // wait releases the lock, so keyRepeated can run and notify to end the wait early.
          wait(I.t);
          waiting = false;
          if (this.autoScroll > 0 && thread == curThread) {
            if (I.v > 0) try {
              Vibrator.triggerVibrator(30);
            } catch (Exception e) {}
            // перелистнуть страницу
            keyRepeated(57);
            this.autoScroll = 1;
          }
        }
      } else {
        Thread.yield();
      }
    }
    } catch (Exception e) {
    }
  }



  // 1 - ждём номер закладки для сохранения, 2 - для перехода
  private byte pendingKeyAction = 0;
  /**
   * Up to 26 remapped key codes; a match at index r is handled as code 101 + r.
   */
  private byte keymode[] = null;

  /** Обработка клавиш */
  public void keyRepeated(int keyCode) {
    // Keys are ignored while loading or searching (loadState > 0).
    if (loadState > 0)
      {return;}
    // The autoscroll worker moves the text under this lock too, so the two never interleave.
    synchronized (this) {

    if (keymode != null) {
      int r = 0;
      // Переназначенные клавиши получают коды 101 + r
      while (r < keymode.length) {
        int keyc1 = keymode[r];
        if (keyc1 > 0x80) keyc1 -= 0x100;
        if (keyc1 == keyCode && keyc1 != 0) {
          keyCode = 101 + r;
          break;
        }
        r++;

      }
    }

    // Режим ввода номера закладки:
    if (pendingKeyAction != 0 && (keyCode == (int) '*' ||
        (keyCode >= (int) '0' && keyCode <= (int) '9') ||
       (keyCode == 103))) {

      // '*' in this mode turns the light off and stops auto-scroll.
      if (keyCode == (int) '*') {
        Light.setLightOff();
        autoScroll = 0;
        pendingKeyAction = 0;
        return;
      } else if (keyCode == (int) '0' || (keyCode == 103)) {
        // Повторить поиск
        if (pendingKeyAction == 2) {
          if (midlet.lastText.length() > 0) {
            scroll(1);
            findText(midlet.lastText);
          }
        }
      } else {
        if (pendingKeyAction == 1) {
          // The slot equals the digit: '3' uses slot 3.
          bookmarks[keyCode - (int) '1' + 1] = (char) (lineIndex & 0x7FFF);
        } else {
          // Jumps are absolute, so the position is reset to the start before scrolling.
          lineIndex = 0; lineStart = 0;
          scroll(bookmarks[keyCode - (int) '1' + 1]);
        }
      }
      // Code 0 falls through to the empty case, which only repaints.
      keyCode = 0;

    }

    // Any other key cancels the pending bookmark action.
    pendingKeyAction = 0;

    try {
      boolean was_autoScroll = (autoScroll != 0);
      boolean minus = false;

      switch (keyCode) {
          case -1:
          case 119:
            // При автопрокрутке - перелистнуть сразу
            if (was_autoScroll) {
              if (waiting) synchronized (this) { notify(); }
              return;
            }
          case 57:
          case 112:
          case 113:
          case -14:
          case -62:
            // Страница вниз
            scroll(linesPerPage);break;
          case 51:
          case 110:
          case 111:
          case -13:
          case -61:
            // Страница вверх
            scroll(-linesPerPage);break;
          case 56:
          case 108:
          case 109:
          case -60:
            // Строка вниз
            scroll(1);break;
          case 50:
          case 106:
          case 107:
          case -59:
            // Строка вверх
            scroll(-1);break;
          case '5':
          case 116:
          case -6:
            // Включение / выключение автопрокрутки
            autoScroll = (was_autoScroll? (byte) 0: (byte) 1);
            if (!was_autoScroll){
              scroll(linesPerPage);
              repaint();
            } else if (waiting) {
              synchronized (this) { notify(); }
            }
            return;
          case 'f':
          case -11:
            // Информация о книге
            autoScroll = 0;
            midlet.InfoDialog(lineIndex, lineCount, textlength, I.t, linesPerPage);
            break;
          // 101 is the code given to the first entry of keymode.
          case 101:
          case -4:
            // left_soft
            stop();
            Display.getDisplay(midlet).setCurrent(midlet.ChapterList);
            return;
          case 0:
            break;
          case '#':
          case 105:
            // Переход к закладке
            pendingKeyAction = 2;
            break;
          case '*':
          case 104:
            // Сохранение закладки
            pendingKeyAction = 1;
            break;
          case '0':
          case 103:
            midlet.searchDialog();
            break;
          case '1':
          case 114:
            // Сбросить сдвиг, иначе - в начало книги
            if (pixel_offset > 0) {
              pixel_offset = 0;
              break;
            }
            if (lineIndex > 0) {
              lineIndex = 0; lineStart = 0;
            }
            break;
          case 54:
          case 118:
          case 121:
            // Falls through to the shared handler with the sign reversed.
            minus = true;
          case '4':
          case 117:
          case 120:
            {
              char chr = charAt(lineStart);
              // Codes below 120 change the auto-scroll delay when auto-scroll is on or the top
              // line is not a newline, '|' or image line; otherwise they shift the view. The delay
              // moves by 100 within 100-65000 (150 with '6' gives 100), the offset by 20 within
              // 0-1000.
              if (keyCode < 120 && (was_autoScroll ||
                  (chr != '\n' && chr != '|' && chr != 1) )) {
                // Скорость автопрокрутки
                I.t = Math.max(100, Math.min(65000, I.t + (minus? -100: 100)));
              } else {
                // Pixel offset
                pixel_offset = Math.max(0,
                  Math.min(1000, pixel_offset + (minus? 20: -20)));
              }
            }

            // Adjusting speed or offset does not end auto-scroll.
            was_autoScroll = false;
            break;
          case '7':
          case 115:
            // В конец книги
            scroll(lineCount - lineIndex - 1);
            break;

          default:
            // Game actions re-enter with the digit codes: UP line up, DOWN line down, LEFT page
            // up, RIGHT page down, FIRE as -1. The lock is reentrant, so the nested call proceeds.
            switch (getGameAction(keyCode)) {
                case Canvas.UP: keyRepeated((int)'2'); break;
                case Canvas.LEFT: keyRepeated((int)'3'); break;
                case Canvas.RIGHT: keyRepeated((int)'9'); break;
                case Canvas.DOWN: keyRepeated((int)'8'); break;
                case Canvas.FIRE: keyRepeated(-1); break;
            }
            return;
      }

      repaint();
      if ((I.l&2) > 0) Light.setLightOn();
      if (was_autoScroll) {
        // Любая клавиша выключает автопрокрутку
        autoScroll = 0;
        if (waiting) synchronized (this) { notify(); }
      }
    } catch (Exception error) {}
    } // synchronized
  }

  /** Hide notify - stop autoScroll mode */
  protected void hideNotify() {
    // Auto-scroll stops whenever the canvas is hidden.
    autoScroll = 0;
  }

  protected void showNotify() {
    repaint();
  }

  /** Получение категории char */
  private byte charClass(char c) {
    // The checks run in order, so newline wins over the sets and the sets over the letter ranges;
    // callers map spaces to char_other before calling.
    if (c == 0x0A) return char_newline;
    if (vowels.indexOf(c) >= 0) return char_vowel;
    if (softSigns.indexOf(c) >= 0) return char_soft;
    if (punctuation.indexOf(c) >= 0) return char_punct;
    if ((c >= I.a && c <= I.j) ||
        (c >= 'A' && c <= 'Z') ||
        (c >= 'a' && c <= 'z')) return char_consonant;
    if (c == 1) return char_imgbreak;
    return char_other;
  }

  // Длина строки line в знаках (отрицательная - строка с переносом),
  // 0 - строк больше нет. Строки вычисляются по мере надобности.
  private int lineLength(int line) {
    // Lines already measured come from the cache; otherwise lines are measured in order until the
    // one asked for exists or the text runs out.
    if (lineCount > line) {
      return lineWidths[line];
    }
    while (lineCount <= line && textPos < textlength) {

      // Расширяется при необходимости
      if (lineCount >= lineWidthsCapacity) {
        // The cache grows by 128 entries at a time.
        byte newWidths[] = new byte[lineWidthsCapacity +
          initialCapacity];
        System.arraycopy(lineWidths, 0, newWidths, 0,
          lineWidthsCapacity);
        lineWidthsCapacity += initialCapacity;
        lineWidths = newWidths;
      }
      lineWidths[lineCount] = 0;

      int startPos = textPos;
      // Длина строки
      int len = 0;
      int breakPos = 0;
      // Гласные с начала слога
      byte lastvowels = 0;
      // Согласные с начала слога
      byte lastlconsonants = 0;
      // Класс следующего знака
      byte c2 = char_other;
      int spaceWidth = font.charWidth(' ');
      char pagepatch[] = null;
      // s, e - начало и конец текущей страницы
      int s = 0, e = 0;
      // Доступная ширина
      int width = maxX -
        ((I.o >> 7) & 0x1E) - 1;
      int x = 1;
      while (x < width && len < 126) {
        int curPos = startPos + len;
        if (curPos >= textlength) break;
        // обновление страницы
        if (curPos >= e) {
          // Keeps the current page array and its bounds so characters are read without a lookup
          // per character.
          pagepatch = (char[]) pages.elementAt(curPos >> 8);
          s = curPos & 0x7FFFFF00;
          e = s + 256;
        }
        char currentChar = pagepatch[curPos-s];
        // Строка с '|' не переносится
        if (len == 0 &&
          (currentChar == '|')) {
          // A line starting with '|' gets an effectively unlimited width, so only a newline or the
          // 126-character limit ends it.
          width = maxX + 999;
        }
        byte c = (currentChar == ' '? char_other: charClass(currentChar));
        // Особые случаи:
        // новая линия, изображение
        if (c == char_newline) {
          // The newline is counted in the line and ends it.
          breakPos = ++len;
          break;
        }
        if (c == char_imgbreak && len == 0) {
          // An image entry takes 30 characters. If its height exceeds two line heights it is
          // spread over several cached lines: height 80 with lineHeight 15 gives osd_max 4, so the
          // widths are 26, 1, 1, 1 and a final 1, still 30 characters in total.
          breakPos = len = 30;
          int strheight = charAt(startPos+1) - (lineHeight*2);
          if (strheight > 0) {
            // Изображение занимает несколько строк
            int osd_max = Math.min(20, (strheight/lineHeight) +
              ((strheight % lineHeight) == 0? 0: 1) );
            textPos += len - 1;
            lineWidths[lineCount] = (byte) (len-osd_max);
            lineCount ++;
            // Makes room for the extra image rows before writing them.
            if (lineCount+osd_max >= lineWidthsCapacity) {
              byte newWidths[] = new byte[lineWidthsCapacity +
                initialCapacity];
              System.arraycopy(lineWidths, 0, newWidths, 0,
                lineWidthsCapacity);
              lineWidthsCapacity += initialCapacity;
              lineWidths = newWidths;
            }
            for (int i = 1; i < osd_max; i++) {
              lineWidths[lineCount] = 1;
              lineCount ++;
            }
            len = 1; breakPos = 1;
          }
          break;
        }
        // Переносы по слогам
        if (I.c > 0) {
          if (c == char_vowel) {
            lastvowels ++;
          } else if (c == char_consonant) {
            lastlconsonants ++;
            if (lastvowels > 0 && curPos + 1 < textlength &&
                ((lastlconsonants > 1 &&
                  (c2 = charClass(charAt(curPos + 1))) == char_vowel)
                || (lastlconsonants > 3 && c2 < char_punct))) {
              lastlconsonants = 1;
              lastvowels = 0;
              breakPos = len;
            }
          } else if (c == char_soft) {
            lastlconsonants ++;
          } else if (c == char_other) {
            // Spaces and other non-letters make the position before them a break point, and the
            // one after them once they fit.
            breakPos = len;
            lastvowels = 0;
            lastlconsonants = 0;
          }
        }
        int charWidth = (currentChar == ' '? spaceWidth:
          font.charWidth(currentChar));
        // When a character no longer fits, the line ends at the last break point, or after the
        // characters that fit if there is none.
        if (x + charWidth <= width) {
          len++;
          if (c == char_other) {
            breakPos = len;
            lastlconsonants = 0; lastvowels = 0;
          }
          x += charWidth;
        } else {
          if (breakPos == 0) breakPos = len;
          break;
        }
      }
      // When no break point was found, or the text ends, the line ends after the characters that fit.
      if (breakPos == 0 || startPos + len >= textlength) {
        breakPos = len;
      }
      boolean hyphenated = false;
      // Looks at the character at the break only when at least one more follows it.
      if (textlength > (startPos + breakPos + 1)) {
        char c1 = charAt(startPos+breakPos);
        byte prevClass = charClass(charAt(startPos+breakPos-1));
        // A space at the break is kept at the end of this line; a break between two letters is
        // drawn with a hyphen, stored as a negative width.
        if (c1 == ' ' && prevClass != char_newline) {
          // Пробел в конце строки включается в неё
          breakPos ++;
        } else {
          hyphenated = (prevClass <= char_soft) &&
            (charClass(c1) <= char_soft);
        }
      }
      textPos += breakPos;

      lineWidths[lineCount] = (byte) (hyphenated? -breakPos: breakPos);
      lineCount ++;
    }
    return (lineCount > line? (int) lineWidths[line]: 0);
  }

  // Перевод в верхний регистр с учётом русских букв
  private char toUpperRu(char c) {
    // Lowercase Cyrillic а-я are 32 code points above their capitals, and ё is mapped on its own.
    if ((c >= '\u0430') && (c <= '\u044F'))
      return (char) (c - 32);
    if (c == '\u0451') return '\u0401';
    return Character.toUpperCase((c));
  }

  /** Поиск текста; "%n" - переход в процентах, "#n" - к строке */
  public void findText(String Text) {

    // Text must not be empty, since charAt(0) would throw. "%n" goes to a percentage of the lines
    // and "#n" to line n; if the number does not parse, the whole text, prefix included, is
    // searched for.
    if (Text.charAt(0) == '%' || Text.charAt(0) == '#') {
      try {
        int tmp = Integer.valueOf(Text.substring(1)).intValue();

        if (Text.charAt(0) == '%') {
          // проценты (0 = начало, 100 = конец)
          tmp = (tmp < 0? 0: (tmp > 100? 100: tmp))
            * (lineCount-1) / 100;
        }

        lineIndex = 0; lineStart = 0;

        scroll(tmp);

        return;
      } catch (Exception tf) {
      }
    }

    String s = "";
    int texlen = Text.length();
    for (int i = 0; i < texlen; i++) {
      // The pattern is upper-cased once; the text is upper-cased character by character while
      // comparing.
      s = s.concat(String.valueOf(toUpperRu(Text.charAt(i))));
    }

    // A positive loadState blocks keys and makes paint show the search position on the progress
    // bar.
    loadState = 1;
    // loadState служит позицией поиска
    boolean found = false;
    // Searches from the top line of the page, so a repeated search first scrolls one line to move
    // past the previous match.
    for (loadState = lineStart;
       loadState <= textlength - texlen; loadState ++) {
      found = true;
      for(int j = 0; j < texlen; j++) {
        if (toUpperRu(charAt(loadState + j)) !=   s.charAt(j)) {
          found = false;
          break;
        }
      }
      if (found) {
        break;
      }
    }

    if (found) {
      int pos = lineStart; int width;
      // Adds line widths from the current line until reaching the line that contains the match,
      // then scrolls by the difference.
      for (int index = lineIndex; (width=lineLength(index)) != 0; index++) {
        pos += Math.abs(width);
        if (pos > loadState) {
          scroll(index - lineIndex);
          break;
        }
      }
    } else {
      // The alert shows ML.Text(11), then the display returns to this canvas.
      Display.getDisplay(midlet).setCurrent(new Alert(null,
        ML.Text(11),
        null, AlertType.INFO), this);
    }
    loadState = 0;
    repaint();

  }

}
