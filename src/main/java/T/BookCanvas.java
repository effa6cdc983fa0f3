package T;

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
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/*
 * Основной класс отображения книги
 * Light and vibration use MIDP 2.0's Display.flashBacklight and Display.vibrate. Bits 3-4 of I.f
 * turn the page: 0 upright, 1 by +90 degrees (Sprite.TRANS_ROT90, clockwise), 2 by -90 degrees
 * (TRANS_ROT270). A turned page is laid out for the turned screen, painted into pageImage and
 * drawn turned onto the canvas.
 */
final class BookCanvas extends Canvas implements Runnable, CommandListener {
	private final ML app;
	private final ScaledFont textView;
	private volatile Thread worker = null;
	private int viewWidth, viewHeight, linesPerPage, textOffset, lineIndex;
	private final short initialCapacity = 128;
	/**
	 * One entry per laid-out line holding its character count, negative when the line ends in a
	 * hyphen. Only the first lineCount entries are valid, and the array grows in steps of
	 * initialCapacity.
	 */
	private byte lineLengths[] = new byte[initialCapacity];
	/**
	 * textPos is the first character not yet assigned to a line.
	 */
	private int lineLengthsCapacity = initialCapacity, lineCount = 0, textPos = 0;
	private byte lineHeight;
	private boolean waiting = false; // Поток в "спящем" режиме
	/**
	 * Index 0 holds the line to reopen at, and indices 1 to 9 hold the bookmarks for keys 1 to 9.
	 * Values are line indices cut to 15 bits.
	 */
	private char bookmarks[] = new char[10];
	private byte keyMode = 0; // 1 - установка закладки, 2 - переход к закладке или повтор поиска
	/**
	 * progress is 0 once the book is ready and positive while loading or searching, when keys are
	 * ignored. It is 2 when the layout came from the record store and -1 while the next chapter
	 * loads.
	 */
	private int progress = 1, scrollOffset = 0, indentPx = 0;
	private String bookName;
	private Image logoImage = null; // Пиктограмма приложения
	private Image inlineImage = null, scrollBuffer = null, backgroundImage = null, pageImage = null;
	private int visibleLine = 0;
	private String inlineImageName = "";
	private long lastTickSec = 0; // Время последнего сигнала подсветки (в секундах)
	public byte chapter = 0; // Номер текущей главы
	public byte autoScroll;
	private char text[] = null;
	private int textLength;
	// Классы символов
	private final byte CLASS_VOWEL = 0, CLASS_LETTER = 1, CLASS_SIGN = 2, CLASS_PUNCT = 3, CLASS_NEWLINE = 4, CLASS_OTHER = 5, CLASS_IMAGE = 6;
	private final String PUNCTUATION = ",.-!?:;\"''", SOFT_SIGNS = "ьъйЬЪЙ",
			VOWELS = "еаоияюэёыeyuioajуЕАОИЯЮЭЁЫEYUIOAJУ";
	private byte keyMap[] = null;
	// Символы для кодов 160..191, а с индекса 32 - для кодов 145..151
	private final String SYMBOL_TABLE = "\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457`'\u00ab\u00bb\u00b7--";
	
	BookCanvas(ML app) {
		this.app = app;
		// Cuts these settings to the widths the 15-byte settings record stores: 16 bits for I.t and
		// 24 bits for I.b and I.r. I.h keeps its 0x0100: Splash tests only its low byte and ML the
		// whole short, so the splash is full-screen and the reader still gets its commands.
		I.t = (char)I.t;
		I.b &= 0xffffff;
		I.r &= 0xffffff;
		textView = new ScaledFont(app, 0, 0, getWidth(), getHeight());
		// Загружаем общие параметры приложения
		try {
			RecordStore p = RecordStore.openRecordStore("$", true);
			if (p.getNumRecords() > 0) {
				byte[] b = p.enumerateRecords(null, null, true).nextRecord();
				// Only a record of exactly the length stop() writes is accepted; any other length leaves
				// the defaults.
				if (b.length == 15) {
					// Numbers are little-endian, e.g. bytes 0xE8 and 0x03 give I.t = 1000.
					I.t = (char)((b[0] & 0xff) + ((b[1] & 0xff) << 8));
					I.l = b[2];
					I.c = b[3];
					I.v = b[4];
					I.f = b[5];
					I.k = b[6];
					// b[7] holds the low byte of I.h, which is not restored.
					chapter = b[8];
					I.b = (b[9] & 0xff) + ((b[10] & 0xff) << 8) + ((b[11] & 0xff) << 16);
					I.r = (b[12] & 0xff) + ((b[13] & 0xff) << 8) + ((b[14] & 0xff) << 16);
				}
			}
			p.closeRecordStore();
		} catch (Exception e) {}
		// The view size depends on the rotation restored above.
		setView();
		// Загружаем пиктограмму и переназначение клавиш
		try {
			logoImage = Image.createImage("/Images/_Reader.png");
		} catch (Exception e) {}
		try {
			InputStream s = getClass().getResourceAsStream("/Keys");
			keyMap = new byte[26];
			// There is a single read, so a short file leaves the remaining entries zero, and zero
			// entries never match a key. If the resource is missing, the map stays allocated with no
			// usable entries.
			s.read(keyMap, 0, keyMap.length);
			s.close();
		} catch (Exception e) {
		}
	}

	/*
	 * Размеры страницы с учётом поворота экрана
	 */
	private void setView() {
		// The last pixel column is kept out of viewWidth, while textView still gets the full width.
		// At +90 or -90 degrees the page's width is the canvas height and its height the canvas
		// width.
		boolean turned = (I.f & 0x18) != 0;
		int w = turned ? getHeight() : getWidth();
		viewWidth = w - 1;
		viewHeight = turned ? getWidth() : getHeight();
		textView.setClip(0, 0, w, viewHeight);
	}

	/**
	 * Back goes through the same path as key -7, and any other command goes through -6.
	 */
	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.BACK) {
			keyRepeated(-7);
		} else {
			keyRepeated(-6);
		}
	}

	/*
	 * Возвращаем название book из файла
	 */
	public String ReadTitle(String book) throws Exception {
		// The file starts with a three-byte little-endian character count. The title is at most 50
		// characters and ends at the first code of 10 or less.
		InputStream s = getClass().getResourceAsStream(book);
		StringBuffer title = new StringBuffer();
		// Для зашифрованных книг (бит 8 в I.k) байты складываются с ключом по XOR
		int textLength = s.read() + ((s.read() & 0xff) << 8) + ((s.read() & 0xff) << 16),
			XOR = (I.k & 8) != 0 ? 0x92492492 : 0,
			c = s.read();
		
		for (int i = 0; i < 50 && i < textLength; i++) {
			if (XOR != 0) {
				// The key is applied one byte at a time and rotated right by 3 bits after each byte, so
				// every byte read must pass through here to stay in step.
				c ^= XOR & 0xff;
				XOR = XOR << 29 | (XOR >> 3 & 0x1fffffff);
			}

			if (c >= 192) {
				c = (char)(c - 192 + I.a);
			} else if (c >= 160) {
				c = SYMBOL_TABLE.charAt(c - 160);
			} else if (c >= 145 && c <= 151) {
				c = SYMBOL_TABLE.charAt(c - 145 + 32);
			}

			if (c <= 10) {
				break;
			}
			title.append((char)c);
			c = s.read();
		}
		s.close();
		return title.toString();
	}

	/*
	 *  Загрузка текста книги (чтение файла формата *.txt, byte encoding)
	 *  Если поступает повреждённый файл, возвращается false
	 */
	private boolean loadBook(String book)
	{
		boolean result = true;
		text = null;
		textLength = 0;
		try {
			int checkSum = 0;
			InputStream s = getClass().getResourceAsStream(book);
			int textLength = s.read() + ((s.read() & 0xff) << 8) + ((s.read() & 0xff) << 16),
			i, sym, XOR;
			text = new char[textLength];
			XOR = (I.k & 8) != 0 ? 0x92492492 : 0;
			// The next byte is read in the loop update, so after the loop sym already holds the first
			// byte of the checksum trailer.
			for (i = 0, sym = s.read(); i < textLength; sym = s.read()) {
				if (XOR != 0) {
					sym ^= XOR & 0xff;
					XOR = XOR << 29 | (XOR >> 3 & 0x1fffffff);
				}

				// The checksum adds the decrypted bytes before they are mapped to characters, including
				// the two bytes that follow an image marker.
				checkSum += sym;
				// Символы преобразуем
				if (sym >= 192) {
					sym = (char)(sym - 192 + I.a);
				} else if (sym >= 160) {
					sym = SYMBOL_TABLE.charAt(sym - 160);
				} else if (sym >= 145 && sym <= 151) {
					sym = SYMBOL_TABLE.charAt(sym - 145 + 32);
				} else if (sym == 1) {
					// Маркер картинки: следующие два символа копируются без преобразования
					text[i++] = (char)sym;
					sym = s.read();
					checkSum += sym;
					text[i++] = (char)sym;
					sym = s.read();
					checkSum += sym;
				}
				text[i++] = (char)sym;
			}
			// Проверяем чексумму
			checkSum = (checkSum ^ textLength ^ 0xDAC6C4A6) & 0x7fffffff;
			// The trailer is the masked checksum in base 58, least significant digit first, each digit
			// stored unencrypted as 'A' plus its value. E.g. a value of 59 must be followed by "BB". The
			// mask keeps the value non-negative so the loop ends, and a value of 0 needs no trailer.
			while (checkSum > 0) {
				if ((char)sym != (char)((checkSum % 58) + 65)) {
					result = false;
					break;
				}
				checkSum /= 58;
				sym = (char)s.read();
			}
			s.close();
		} catch (Throwable e) {
			// Если памяти не хватает, возникает исключение OutOfMemoryError
			text = null;
			System.gc();
			text = ML.Text(38).toCharArray();
		}
		textLength = text.length;
		return result;
	}

	/*
	 * Отрисовка встроенной картинки, если строка line начинается с маркера (символ с кодом 1).
	 * position указывает на маркер, за ним идут высота, ширина картинки и имя файла из 7 символов
	 */
	private boolean drawInlineImage(Graphics g, String line, int position, int top, int clipHeight) {
		// A marker line holds the marker, the picture height, its width and a 7-character file name,
		// so it needs at least 10 characters. This returns true for every marker line, drawn or not,
		// so callers suppress its text.
		if (line.length() >= 10 && text[position] == (char)1) {
			// The picture is loaded when both size characters are still 1, or when its bottom edge would
			// reach the visible area.
			if ((text[position + 1] == (char)1 && text[position + 2] == (char)1) || top + text[position + 1] > 0) {
				String imageName = new String(text, position + 3, 7);
				if (inlineImageName != imageName) {
					try {
						inlineImage = Image.createImage("/" + imageName);
						inlineImageName = imageName;
					} catch (Exception e) {
						inlineImage = null;
						inlineImageName = "";
						return false;
					}
					// The real size is written back into the text, where lineLength reads the height to
					// decide how many lines the picture spans.
					text[position + 1] = (char)inlineImage.getHeight();
					text[position + 2] = (char)inlineImage.getWidth();
				}
				if (top + text[position + 1] > 0) {
					g.setClip(0, 0, viewWidth + 1, clipHeight);
					// The picture is centred horizontally, or placed at the left edge when wider than the
					// view, then shifted by indentPx.
					g.drawImage(inlineImage, Math.max(0, (viewWidth - text[position + 2]) / 2) - indentPx, top, Graphics.TOP | Graphics.LEFT);
				}
			}
			return true;
		} else {
			return false;
		}
	}

	/*
	 * Отрисовка скроллбара
	 */
	private void drawScrollbar(Graphics g, int scrollbarOrigin) {
		int top, bottom;
		// A non-positive origin copies the double-height buffer shifted up by that many pixels; paint
		// passes 1 when nothing is buffered.
		if (scrollbarOrigin <= 0) {
			g.drawImage(scrollBuffer, 0, scrollbarOrigin, Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0);
		g.fillRect(viewWidth - 1, 0, 2, viewHeight);
		// Scales lineIndex to the track. E.g. viewHeight 206, lineCount 101 and lineIndex 50 give top
		// = 200 * 50 / 100 + 1 = 101.
		top    = (viewHeight - 6) * (lineIndex) / Math.max(1, lineCount - 1) + 1;
		bottom = (viewHeight - 6) * (lineIndex + linesPerPage) / Math.max(1, lineCount - 1) + 1 + 1;
		g.setColor(0xffffff);
		g.fillRect(viewWidth - 1, top, 2, bottom - top + 3);
		g.setColor(0);
		g.fillRect(viewWidth - 1, top + 1, 2, bottom - top + 1);
	}

	/*
	 *  Отрисовка экрана.
	 */
	public void paint(Graphics g) {
		// A turned page is painted into pageImage, which has the page's size, and drawn turned so
		// that it fills the canvas.
		int turn = (I.f >> 3) & 3;
		if (turn == 0) {
			paintPage(g);
			return;
		}
		if (pageImage == null || pageImage.getWidth() != viewWidth + 1 || pageImage.getHeight() != viewHeight) {
			pageImage = null;
			pageImage = Image.createImage(viewWidth + 1, viewHeight);
		}
		paintPage(pageImage.getGraphics());
		g.drawRegion(pageImage, 0, 0, viewWidth + 1, viewHeight,
				turn == 1 ? Sprite.TRANS_ROT90 : Sprite.TRANS_ROT270, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	/*
	 *  Отрисовка страницы в координатах страницы; g2 == null перерисовывает только буфер
	 *  плавного автоскроллинга.
	 */
	private void paintPage(Graphics g2) {
		// In smooth auto-scroll the text is drawn once into a buffer two screens high. While
		// scrollOffset is positive, only that buffer is copied, shifted, with no new layout.
		int pageHeight = viewHeight;
		Graphics g = g2;
		// Плавный автоскроллинг (бит 4 в I.k) рисует через буфер двойной высоты
		if (progress == 0 && autoScroll > 0 && (I.k & 4) != 0) {
			pageHeight += viewHeight;
			if (scrollBuffer == null) {
				try {
					scrollBuffer = Image.createImage(viewWidth - 1, pageHeight);
				} catch (Exception oome) {
					// If the buffer can't be created, smooth scrolling is switched off in I.k, which stop()
					// saves, and this frame is skipped.
					I.k &= ~4;
					return;
				}
			} else if (scrollOffset > 0) {
				drawScrollbar(g2, -scrollOffset);
				return;
			}
			g = scrollBuffer.getGraphics();
		}
		g.setColor(0xffffff);
		if (backgroundImage != null) {
			int imageWidth = backgroundImage.getWidth(), imageHeight = backgroundImage.getHeight();
			for (int y = 0; y < pageHeight; y += imageHeight) {
				for (int x = 0; x < viewWidth; x += imageWidth) {
					g.drawImage(backgroundImage, x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		} else {
			g.fillRect(0, 0, viewWidth + 1, pageHeight);
		}
		g.setColor(0);
		if (progress == 0) {
			int n, i, j = textOffset;
			// I.o packs fields in 4-bit groups: bits 0-3 the minimum top margin, bits 8-11 the
			// horizontal text shift and bits 16-19 extra line spacing. The spacing is added back once
			// because the last line needs none. E.g. viewHeight 208, spacing 2, lineHeight 18 and 11
			// lines give (208 + 2 - 198) / 2 = 6.
			visibleLine = 0;
			// Центрируем текст
			int vstart = Math.max((I.o) & 0xf,
					(viewHeight + ((I.o >> 16) & 0xf) - (linesPerPage * lineHeight)) / 2),
					lineShiftX = (I.o >> 8) & 0xf;
			// Дорисовываем картинки из предыдущих строк, которые заходят на экран
			for (n = -1, i = j; n >= -20 && lineIndex + n >= 0; n--) {
				i -= Math.abs(lineLength(lineIndex + n));
				if (drawInlineImage(g, new String(text, i, Math.abs(lineLength(lineIndex + n))), i, vstart + n * lineHeight, pageHeight)) {
					break;
				}
			}
			// i is reused here as the justify flag from bit 0x80 of I.f.
			i = (I.f & 0x80) != 0 ? 1 : 0;
			// Only whole lines are drawn, and in the double-height buffer this fills two screens.
			for (n = 0; vstart + lineHeight <= pageHeight &&
					(n = lineLength(lineIndex + visibleLine)) != 0; vstart += lineHeight) {
				//  Проверка на перенос строки
				boolean b = n < 0;
				if (b) {
					n = -n;
				}
				// A trailing newline is not drawn, and a paragraph's last line is not justified.
				int p = text[j + n - 1] == '\n' ? 1 : 0;
				String s = new String(text, j, n - p);
				// Если в строке картинка, рисуем её вместо текста
				if (drawInlineImage(g, s, j, vstart, pageHeight)) {
					s = "";
				}
				// Строки, начинающиеся с '|', сдвигаются на indentPx и не выравниваются по ширине
				boolean indented = text[j] == '|';
				boolean justify = (i != 0 && p == 0 && !indented);
				textView.drawString(g, b ? s + "-" : s, lineShiftX - (indented ? indentPx : 0),
						vstart, justify);
				j += n;
				visibleLine++;
			}
			// g2 is null when the worker refills the buffer, so the scrollbar waits for the next
			// repaint.
			if (g2 != null) {
				drawScrollbar(g2, g != g2 ? 0 : 1);
			}
			return;
		}

		if (logoImage != null) {
			g.drawImage(logoImage, 1, 8 + (lineHeight - 10) / 2, Graphics.LEFT | Graphics.VCENTER);
		}
		textView.drawString(g, "BookReader", 22, 5, false);
		textView.drawString(g, ML.Text(8), 2, 5 + lineHeight, false);
		if (text != null && textLength > 0) {
			g.setColor(0xffffff);
			g.fillRect(4, lineHeight * 2 + 8, viewWidth - 8, 8);
			g.setColor(0);
			g.drawRoundRect(3, lineHeight * 2 + 7, viewWidth - 7, 9, 2, 2);
			g.setColor(0);
			// progress counts laid-out characters here. E.g. viewWidth 175, progress 5000 and textLength
			// 20000 give a bar 165 * 5000 / 20000 = 41 pixels wide.
			g.fillRect(5, lineHeight * 2 + 9, (viewWidth - 10) * progress / textLength, 6);
		}
	}

	public void keyPressed(int keyCode) {
		keyRepeated(keyCode);
	}

	private void scroll(int lines) {
		if (lines > 0) {
			// Скроллирование вперёд
			while (lines > 0 && lineLength(lineIndex + 1) != 0) {
				textOffset += Math.abs(lineLength(lineIndex));
				lineIndex++;
				lines--;
			}
			// Загрузка следующей главы
			if ((lines > 0) & ((I.k & 1) != 0)) {
				progress = -1;
				try {
					app.Next();
				} finally {
					progress = 1;
				}
			}
		} else {
			// Скроллирование назад
			while (lineIndex > 0 && lines < 0) {
				lineIndex--;
				lines++;
				textOffset -= Math.abs(lineLength(lineIndex));
			}
		}
	}

	public void ShowBook(String book) {
		bookName = book;
		start();
		// ML's open command and Next() only call ShowBook, so the canvas shows itself.
		Display.getDisplay(app).setCurrent(this);
	}

	/*
	 *  Запуск рендеринга и обработки книги
	 */
	synchronized void start() {
		indentPx = 0;
		text = null;
		textLength = 0;
		textOffset = lineIndex = 0;
		progress = 1;
		lineLengths = new byte[initialCapacity];
		lineLengthsCapacity = initialCapacity;
		lineCount = textPos = 0;
		autoScroll = 0;
		scrollOffset = 0;
		scrollBuffer = null;
		// The rotation may have changed since the last chapter.
		setView();
		// bookName must be a decimal number that fits a byte; chapter is one less.
		chapter = (byte)(Byte.parseByte(bookName) - 1);
		textView.setSize((byte)(I.f & 3));
		// lineHeight is the font height plus the extra spacing from I.o.
		lineHeight = (byte)(textView.getHeight() + ((I.o >> 16) & 0xf));
		// E.g. viewHeight 208, spacing 2, margin 4 and lineHeight 18 give (208 + 2 - 8) / 18 = 11
		// lines.
		linesPerPage = (viewHeight + ((I.o >> 16) & 0xf) - (I.o & 0xf) * 2) / lineHeight;
		for (int i = bookmarks.length - 1; i >= 0; i--) {
			bookmarks[i] = 0;
		}
		try {
			backgroundImage = ((I.k & 0x10) != 0)
					? Image.createImage("/Images/Back.png") : null;
		} catch (Exception ome) {}
		// A previous worker is not joined; it leaves its loops once it is no longer the current
		// worker.
		worker = new Thread(this);
		worker.start();
	}

	/*
	 *  Остановка рендеринга
	 *  Сохранение данных о книге
	 */
	synchronized void stop() {
		if (worker != null) {
			autoScroll = 0;
			worker = null;
			// Сохраняем данные о книге
			try {
				// The current line is saved as bookmark 0 so the book reopens here.
				bookmarks[0] = (char)(lineIndex & 0x7fff);
				try {
					// The store is recreated so it holds only these records. run() tells them apart by
					// length alone: 20 bytes for bookmarks, 11 for the layout header, and anything else is
					// lineLengths. lineLengths has a length that is a multiple of 128, so it is never 11 or
					// 20.
					RecordStore.deleteRecordStore(bookName);
				} catch (Exception e) {
				}
				RecordStore p = RecordStore.openRecordStore(bookName, true);
				byte[] b = new byte[2 * bookmarks.length];
				for (int i = bookmarks.length - 1; i >= 0; i--) {
					b[i * 2] = (byte)bookmarks[i];
					b[i * 2 + 1] = (byte)(bookmarks[i] >> 8);
				}
				p.addRecord(b, 0, b.length);
				// The layout is saved together with I.f and I.c, and run() reuses it only when both still
				// match, since font and hyphenation change the line breaks.
				if (progress >= 0) {
					b[0] = I.f;
					b[1] = I.c;
					// Counts are stored in three little-endian bytes.
					b[2] = (byte)(lineCount & 255);
					b[3] = (byte)((lineCount >> 8) & 255);
					b[4] = (byte)((lineCount >> 16) & 255);
					b[5] = (byte)(lineLengthsCapacity & 255);
					b[6] = (byte)((lineLengthsCapacity >> 8) & 255);
					b[7] = (byte)((lineLengthsCapacity >> 16) & 255);
					b[8] = (byte)(textPos & 255);
					b[9] = (byte)((textPos >> 8) & 255);
					b[10] = (byte)((textPos >> 16) & 255);
					p.addRecord(b, 0, 11);
					p.addRecord(lineLengths, 0, lineLengths.length);
				}
				p.closeRecordStore();
			} catch (Exception e) {
			}
		}
		// Общие параметры
		try {
			try {
				RecordStore.deleteRecordStore("$");
			} catch (Exception e) {
			}
			RecordStore p = RecordStore.openRecordStore("$", true);
			byte[] b = new byte[15];
			b[0] = (byte)(I.t & 255);
			b[1] = (byte)((I.t >> 8) & 255);
			b[2] = I.l;
			b[3] = I.c;
			b[4] = I.v;
			b[5] = I.f;
			b[6] = I.k;
			b[7] = (byte)I.h;
			b[8] = chapter;
			b[9] = (byte)(I.b & 255);
			b[10] = (byte)((I.b >> 8) & 255);
			b[11] = (byte)((I.b >> 16) & 255);
			b[12] = (byte)(I.r & 255);
			b[13] = (byte)((I.r >> 8) & 255);
			b[14] = (byte)((I.r >> 16) & 255);
			p.addRecord(b, 0, b.length);
			p.closeRecordStore();
		} catch (Exception e) {
		}
		// Освобождаем память
		progress = 1;
		text = null;
		textLength = 0;
		backgroundImage = null;
		scrollBuffer = pageImage = null;
	}

	/*
	 *  Подсветка или вибратор средствами MIDP 2.0
	 */
	private void signal(int type) {
		// 0 turns the light off, 1 turns it on until a little past the next 5-second tick, and 2
		// vibrates briefly. Phones without these return false, which is ignored.
		try {
			Display d = Display.getDisplay(app);
			if (type == 2) {
				d.vibrate(200);
			} else {
				d.flashBacklight(type == 0 ? 0 : 7000);
			}
		} catch (Exception e) {
		}
	}

	/*
	 *  Загрузка книги и цикл автоскроллинга
	 */
	public void run() {
		Thread executingThread = Thread.currentThread();
		try {
			long nowSec;
			// Only the current worker loads. Loading holds the monitor, so notify calls from key
			// handling wait until it ends.
			if (executingThread == worker) {
				synchronized (this) {
					repaint();
					if (!loadBook("/" + bookName)) {
						text = ML.Text(9).toCharArray();
						textLength = text.length;
					}
					try {
						RecordStore p = RecordStore.openRecordStore(bookName, true);
						RecordEnumeration en = p.enumerateRecords(null, null, true);
						while (en.hasNextElement()) {
							byte b[] = en.nextRecord();
							switch (b.length) {
								case 11:
									if (b[0] == I.f && b[1] == I.c) {
										lineCount = (b[2] & 0xff) + ((b[3] & 0xff) << 8) + ((b[4] & 0xff) << 16);
										lineLengthsCapacity = (b[5] & 0xff) + ((b[6] & 0xff) << 8) + ((b[7] & 0xff) << 16);
										textPos = (b[8] & 0xff) + ((b[9] & 0xff) << 8) + ((b[10] & 0xff) << 16);
										progress = 2;
									}
									break;
								case 20:
									for (int i = bookmarks.length - 1; i >= 0; i--) {
										bookmarks[i] = (char)((b[i * 2] & 0xff) + ((b[i * 2 + 1] & 0xff) << 8));
									}
									break;
								default:
									lineLengths = b;
									break;
							}
						}
						p.closeRecordStore();
					} catch (Exception e) {
					}
					// Without a saved layout the whole text is laid out now. progress grows by each line's
					// length for the progress bar, which is repainted every 100 lines.
					if (progress != 2) {
						// Разбиваем весь текст на строки, показывая прогресс
						int j = 0, n;
						while ((n = lineLength(j)) != 0) {
							progress += Math.abs(n);
							if (j % 100 == 0) {
								repaint();
							}
							j++;
						}
					}
					// Returns to bookmark 0, which is 0 for a book without saved data.
					scroll(bookmarks[0]);
					progress = 0;
					repaint();
				}
			}
			// Цикл автоскроллинга
			byte u = autoScroll;
			while (executingThread == worker) {
				// Каждые 5 секунд включаем подсветку, если она включена в настройках
				if ((nowSec = System.currentTimeMillis() / 1000) > lastTickSec + 5) {
					// keyRepeated sets lastTickSec to 0, so the next pass takes a tick at once and the
					// 5-second period restarts. Bit 0 of I.l keeps the light on during auto-scroll, and
					// bit 1 keeps it on always.
					lastTickSec = nowSec;
					if ((I.l & (autoScroll > 0 ? 3 : 2)) > 0) {
						signal(1);
					}
				}
				if (autoScroll > 0) {
					boolean flag = (I.k & 4) != 0;
					synchronized (this) {
						if (autoScroll != u) {
							u = autoScroll;
						}
						if (autoScroll != 0) {
							waiting = true;
							// Smooth mode waits per pixel, so a screen takes about I.t ms. The minimum of 1
							// avoids wait(0), which would wait until notified. E.g. I.t 5000 and viewHeight 200
							// give 25 ms. Keys call notify to cut the wait short.
							this.wait(flag ? Math.max(1, I.t / viewHeight) : I.t);
							waiting = false;
						}
						if (autoScroll > 0) {
							if (I.v > 0 && !flag) {
								signal(2);
							}
							if (flag) {
								// Each whole line of pixels moves lineIndex on by one.
								if (++scrollOffset % lineHeight == 0) {
									scroll(1);
								}
								// After a screen's worth of whole lines the offset restarts and the buffer is
								// redrawn from the new position. E.g. viewHeight 208 and lineHeight 18 give 198
								// pixels.
								if (scrollOffset >= (viewHeight / lineHeight) * lineHeight) {
									scrollOffset = 0;
									paintPage(null);
								}
								repaint();
							} else {
								// Page mode turns the page through the key 9 path. That call ends auto-scroll, as
								// any key does, so it is turned back on.
								keyRepeated(Canvas.KEY_NUM9);
								autoScroll = 1;
							}
						}
						continue;
					}
				}
				// With auto-scroll off, the loop keeps polling with yield until the worker is replaced.
				u = autoScroll;
				Thread.yield();
			}
		} catch (Exception e) {
		}
	}

	/*
	 *  Обработчик нажатия кнопок
	 */
	public void keyRepeated(int keyCode) {
		// Пока книга загружается, клавиши не обрабатываются
		if (progress > 0) {
			return;
		}
		// The autoscroll worker moves the text under this lock too, so the two never interleave.
		synchronized (this) {
		// Переназначение клавиш: i-й байт файла /Keys задаёт клавишу для кода 101 + i
		if (keyMap != null) {
			// Entry i holds a device key code, and a match becomes 101 + i, so codes 101 to 126 are the
			// remapped keys. Zero entries are skipped.
			for (int i = 0; i < keyMap.length; i++) {
				byte b = keyMap[i];
				if (b > 128) {
					b -= 256;
				}
				if (b == keyCode && b != 0) {
					keyCode = 101 + i;
					break;
				}
			}
		}
		// Закладки или поиск
		if (keyMode != 0 && (keyCode == KEY_STAR ||
				(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == 103)) {
			// Остановка автоскроллинга
			if (keyCode == KEY_STAR) {
				signal(0);
				autoScroll = 0;
				keyMode = 0;
				return;
			}
			// KEY_NUM1 to KEY_NUM9 select bookmarks 1 to 9. keyMode 1 stores the current line; otherwise
			// the view restarts at line 0 and scrolls to the bookmark.
			if (keyCode != KEY_NUM0 && keyCode != 103) {
				if (keyMode == 1) {
					bookmarks[(keyCode - KEY_NUM1) + 1] = (char)(lineIndex & 0x7fff);
				} else {
					lineIndex = 0;
					textOffset = 0;
					scroll(bookmarks[(keyCode - KEY_NUM1) + 1]);
				}
			} else if (keyMode == 2 && app.lastText.length() > 0) {
				// Повторный поиск фразы
				scroll(1);
				// The search resumes one line later so the current match isn't found again.
				findText(app.lastText);
			}
			// The key is consumed, and the switch below then only repaints.
			keyCode = 0;
		}
		// keyMode lasts for one key only.
		lastTickSec = keyMode = 0;
		try {
			// Any key that reaches the end of this method stops auto-scroll; keys 4 and 6 clear this
			// flag to keep it running.
			boolean AutoscrollOver = (autoScroll != 0);
			boolean faster = false;
			// Коды от 101 и выше - клавиши, переназначенные через /Keys
			switch (keyCode) {
				case -8:
				case 102:
					autoScroll = 0;
					app.InfoDialog(lineIndex, lineCount, textLength, I.t, linesPerPage);
					break;
				case -7:
				case 101:
					Display.getDisplay(app).setCurrent(app.ChapterList);
					stop();
					return;
				case -6:
				case 119:
					// During auto-scroll this wakes the worker to advance at once; otherwise it falls
					// through to a page forward.
					if (AutoscrollOver) {
						if (waiting) {
							synchronized (this) {
								this.notify();
							}
						}
						return;
					}
					// Иначе листаем страницу вперёд
				case -4:
				case Canvas.KEY_NUM9:
				case 112:
				case 113:
					scroll(linesPerPage);
					break;
				case -5:
				case Canvas.KEY_NUM5:
				case 116:
					// Toggles auto-scroll, and starting it in page mode turns a page at once. The smooth
					// buffer is always dropped so it is rebuilt.
					autoScroll = (AutoscrollOver ? (byte)0 : (byte)1);
					if (!AutoscrollOver && (I.k & 4) == 0) {
						scroll(linesPerPage);
					} else if (waiting) {
						synchronized (this) {
							this.notify();
						}
					}
					scrollOffset = 0;
					scrollBuffer = null;
					repaint();
					return;
				case -3:
				case Canvas.KEY_NUM3:
				case 110:
				case 111:
					scroll(-linesPerPage);
					break;
				case -2:
				case Canvas.KEY_NUM8:
				case 108:
				case 109:
					scroll(1);
					break;
				case -1:
				case Canvas.KEY_NUM2:
				case 106:
				case 107:
					scroll(-1);
					break;
				case 0:
					break;
				case KEY_POUND:
				case 105:
					keyMode = 2;
					break;
				case KEY_STAR:
				case 104:
					keyMode = 1;
					break;
				case Canvas.KEY_NUM0:
				case 103:
					app.searchDialog();
					break;
				case Canvas.KEY_NUM1:
				case 114:
					// A first press only clears the horizontal shift, and a second goes to the start of the
					// chapter.
					if (indentPx > 0) {
						indentPx = 0;
						break;
					}
					if (lineIndex > 0) {
						lineIndex = textOffset = 0;
					}
					break;
				// Клавиши 4 и 6 меняют скорость автоскроллинга или горизонтальный сдвиг
				case Canvas.KEY_NUM6:
				case 118:
				case 121:
					faster = true;
				case Canvas.KEY_NUM4:
				case 117:
				case 120:
					{
						char c = text[textOffset];
						// Keys 120 and 121 always change the shift. The others change the auto-scroll period
						// by 100 ms, limited to 100..65000 so it fits the 16 bits saved. When auto-scroll is
						// off and the current line starts with a newline, '|' or a picture marker, they shift
						// by 20 pixels instead, limited to 0..1000.
						if (keyCode < 120 && (AutoscrollOver || c != '\n' && c != '|' && c != (char)1)) {
							I.t = Math.max(100, Math.min(65000, I.t + (faster ? -100 : 100)));
						} else {
							indentPx = Math.max(0, Math.min(1000, indentPx + (faster ? 20 : -20)));
						}
						AutoscrollOver = false;
						break;
					}
				case Canvas.KEY_NUM7:
				case 115:
					scroll(lineCount - lineIndex - 1);
					break;
				// Прочие клавиши эмулируют курсор
				default:
					// Game actions map to the number-key actions, and FIRE acts like -7.
					switch (getGameAction(keyCode)) {
						case UP:
							keyRepeated(KEY_NUM2);
							break;
						case LEFT:
							keyRepeated(KEY_NUM3);
							break;
						case RIGHT:
							keyRepeated(KEY_NUM9);
							break;
						case DOWN:
							keyRepeated(KEY_NUM8);
							break;
						case FIRE:
							keyRepeated(-7);
							break;
						default:
							break;
					}
					return;
			}
			repaint();
			System.gc();
			if (AutoscrollOver) {
				autoScroll = 0;
				if (waiting) {
					synchronized (this) {
						this.notify();
					}
				}
			}
		} catch (Exception e) {}
		} // synchronized
	}

	/*
	 *  Обработчики служебных событий
	 */
	protected void hideNotify() {
		// Auto-scroll stops when the canvas is hidden.
		autoScroll = 0;
	}
	protected void showNotify() {
		repaint();
	}

	/*
	 *  Определение класса текущего символа
	 */
	private byte charClass(char ch) {
		// The order of tests matters, and the class numbers are ordered so lineLength can test for
		// letters with <= CLASS_SIGN and for letters or vowels with < CLASS_PUNCT.
		if (ch == '\n')
			return CLASS_NEWLINE;
		if (VOWELS.indexOf(ch) >= 0)
			return CLASS_VOWEL;
		if (SOFT_SIGNS.indexOf(ch) >= 0)
			return CLASS_SIGN;
		if (PUNCTUATION.indexOf(ch) >= 0)
			return CLASS_PUNCT;
		if ((ch >= I.a && ch <= I.j) || (ch >= 'A' && ch <= 'Z') || (ch >= 'a' && ch <= 'z'))
			return CLASS_LETTER;
		if (ch == 1)
			return CLASS_IMAGE;
		return CLASS_OTHER;
	}

	/*
	 *  Функция разбивает текст на строки и возвращает длину строки i
	 *  (отрицательная длина - строка с переносом, 0 - строк больше нет).
	 *  При включённых переносах (I.c > 0) слова разбиваются по слогам
	 */
	private int lineLength(int i) {
		// Lines are laid out lazily and cached, so a request past the laid-out part lays out just
		// enough lines. 0 means the text ends before line i.
		if (lineCount > i) {
			return lineLengths[i];
		}
		while (lineCount <= i && textPos < textLength) {
			// Расширяем массив lineLengths, когда он заполнится
			if (lineCount >= lineLengthsCapacity) {
				byte[] b = new byte[lineLengthsCapacity + initialCapacity];
				System.arraycopy(lineLengths, 0, b, 0, lineLengthsCapacity);
				lineLengthsCapacity += initialCapacity;
				lineLengths = b;
			}
			lineLengths[lineCount] = 0;
			// Символ, с которого начинается строка
			int beginPosition = textPos, currentX = 1;
			// j - длина строки, b - возможное место разрыва
			int j = 0, b = 0;
			byte vowelCount = 0, syllableCount = 0, nextClass = CLASS_OTHER;
			// The shift from bits 8-11 of I.o is taken off both sides, plus one more pixel, e.g. a shift
			// of 3 takes 6 pixels. Lines starting with '|' get 999 more.
			int spaceWidth = textView.charWidth(' ');
			// Доступная ширина строки; строки, начинающиеся с '|', по ширине не ограничиваются
			int availableWidth = viewWidth - ((I.o >> 7) & 0x1e) +
					((beginPosition < textLength && text[beginPosition] == '|') ? 999 : -1);
			while (currentX < availableWidth && beginPosition + j < textLength && j < 126)
			{
				char ch = text[beginPosition + j];
				// A space is classed as other, which makes it a break point.
				byte symbolClass = ch == ' ' ? CLASS_OTHER : charClass(ch);
				// Конец абзаца: символ новой строки остаётся в строке
				if (symbolClass == CLASS_NEWLINE) {
					j++;
					b = j;
					break;
				}
				// Строка с картинкой занимает 30 символов текста
				if (symbolClass == CLASS_IMAGE && j == 0) {
					// A marker line takes 30 characters of text.
					j = 30;
					b = j;
					// Высота картинки сверх двух строк
					int k = text[beginPosition + 1] - 2 * (lineHeight);
					if (k > 0) {
						// Картинка растягивается на несколько строк
						int lines = Math.min(20, k / (lineHeight) + (k % (lineHeight) == 0 ? 0 : 1));
						// textPos takes 29 here, and the last character is added below with b = 1.
						textPos += j - 1;
						lineLengths[lineCount] = (byte)(j - lines);
						lineCount++;
						// Makes room for the extra entries in one step, since lines is at most 20.
						if (lineCount + lines >= lineLengthsCapacity) {
							byte[] b2 = new byte[lineLengthsCapacity + initialCapacity];
							System.arraycopy(lineLengths, 0, b2, 0, lineLengthsCapacity);
							lineLengthsCapacity += initialCapacity;
							lineLengths = b2;
						}
						for (k = 1; k < lines; ++k) {
							lineLengths[lineCount] = 1;
							lineCount++;
						}
						j = b = 1;
					}

					break;
				}

				// Hyphenation only: a break may go before a consonant that starts a new syllable after a
				// vowel, and after punctuation.
				if (I.c > 0) {
					switch (symbolClass) {
						case CLASS_VOWEL:
							vowelCount++;
							break;
						case CLASS_LETTER:
							syllableCount++;
							// Разрыв слова перед согласной, за которой идёт гласная,
							// или после нескольких согласных подряд
							if (vowelCount > 0 && beginPosition + j + 1 < textLength &&
									(syllableCount > 1 && (nextClass = charClass(text[beginPosition + j + 1])) == CLASS_VOWEL ||
									 syllableCount > 3 && nextClass < CLASS_PUNCT)) {
								syllableCount = 1;
								vowelCount = 0;
								b = j;
							}
							break;
						case CLASS_SIGN:
							syllableCount++;
							break;
						case CLASS_PUNCT:
							b = j + 1;
							vowelCount = 0;
							syllableCount = 0;
							break;
						case CLASS_OTHER:
							b = j;
							vowelCount = syllableCount = 0;
							break;
						default:
							break;
					}
				}
				// Ширина символа
				int w = ch == ' ' ? spaceWidth : textView.charWidth(ch);
				if (currentX + w <= availableWidth) {
					currentX += w;
					j++;
					if (symbolClass == CLASS_OTHER) {
						b = j;
						syllableCount = vowelCount = 0;
					}
				} else {
					// Подходящего места для разрыва не нашлось
					if (b == 0) {
						b = j;
					}
					break;
				}
			}
			// If nothing suggested a break, or the text ends, the line breaks where the width ran out.
			if (b == 0 || beginPosition + j >= textLength) {
				b = j;
			}
			boolean p = false;
			// A space at the break stays on this line so the next line doesn't start with it. Otherwise
			// a hyphen is shown only when both sides of the break are letters, that is classes up to
			// CLASS_SIGN.
			if (textLength > beginPosition + b + 1) {
				// Пробел на месте разрыва уходит в текущую строку, иначе проверяем, нужен ли дефис
				char c1 = text[beginPosition + b], c2 = text[beginPosition + b - 1];
				byte cl2 = charClass(c2);
				if (c1 == ' ' && cl2 != CLASS_NEWLINE) {
					b++;
				} else {
					p = cl2 <= CLASS_SIGN && charClass(c1) <= CLASS_SIGN;
				}
			}
			textPos += b;
			// Lengths are stored as bytes, and a negative value marks a hyphenated line.
			lineLengths[lineCount] = (byte)(p ? -b : b);
			lineCount++;
		}
		return lineCount > i ? lineLengths[i] : 0;
	}

	/*
	 * Перевод символа в верхний регистр с учётом кириллицы
	 */
	private char toUpperCyr(char ch) {
		// Cyrillic а..я is one contiguous range; ё lies outside it and is handled on its own.
		if (ch >= 'а' && ch <= 'я') {
			return (char)(ch - 'а' + 'А');
		}
		if (ch == 'ё') {
			return 'Ё';
		}
		return Character.toUpperCase(ch);
	}

	/*
	 *  Функция, которая перемещает курсор на строчку searchPhrase.
	 */
	public void findText(String searchPhrase) {
		// Если ввели число, переходим на указанную строку или процент текста
		if (searchPhrase.charAt(0) == '%' || searchPhrase.charAt(0) == '#') {
			// '%N' goes to N percent of the lines, with N clamped to 0..100, and '#N' goes to line N.
			// E.g. '%50' with 201 lines gives line 100. If the number doesn't parse, the whole phrase,
			// prefix included, is searched as text. searchPhrase must be non-empty.
			try {
				int lineNumber = Integer.valueOf(searchPhrase.substring(1)).intValue();
				if (searchPhrase.charAt(0) == '%') {
					lineNumber = (lineCount - 1) * (lineNumber < 0 ? 0 : (lineNumber > 100 ? 100 : lineNumber)) / 100;
				}
				lineIndex = textOffset = 0;
				scroll(lineNumber);
				return;
			} catch (Exception e) {
			}
		}
		// Ищем текст
		int searchPhraseLength = searchPhrase.length();
		String searchPhrase2 = "";
		// The phrase is upper-cased once, and each text character is upper-cased as it is compared.
		for (int i = 0; i < searchPhraseLength; ++i) {
			searchPhrase2 = searchPhrase2 + toUpperCyr(searchPhrase.charAt(i));
		}
		progress = 1;
		int k = 0;
		boolean r = false;

		// progress serves as the search position, which keeps keys ignored meanwhile. The search
		// starts at the current line.
		for (progress = textOffset; progress <= textLength - searchPhraseLength; progress++) {
			r = true;
			for (k = 0; k < searchPhraseLength; k++) {
				if (toUpperCyr(text[progress + k]) != searchPhrase2.charAt(k)) {
					r = false;
					break;
				}
			}
			if (r) {
				break;
			}
		}
		if (r) {
			int n, currentTextOffset = textOffset;
			// Finds the line whose end passes the match and scrolls there.
			for (k = lineIndex; (n = lineLength(k)) != 0; k++) {
				currentTextOffset += Math.abs(n);
				if (currentTextOffset > progress) {
					scroll(k - lineIndex);
					break;
				}
			}
		} else {
			// The alert returns to this canvas when dismissed.
			Display.getDisplay(app).setCurrent(new Alert(null, ML.Text(11), null, AlertType.INFO), this);
		}
		progress = 0;
		repaint();
	}
}
