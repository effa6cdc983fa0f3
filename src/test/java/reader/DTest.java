package reader;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.List;

import org.junit.Test;

import harness.Phone;

public class DTest extends ReaderTest {
	protected String variant() {
		return "D";
	}

	protected String[] fields() {
		return new String[] {"loadState", "lineIndex", "linesPerPage", "lineCount"};
	}

	/** D paints its page into an ExtendedImage and blits that; without it the page is drawn straight onto the recorder. */
	protected java.util.List<String> drawn() throws Exception {
		java.lang.reflect.Field f = book.getClass().getDeclaredField("backBuffer");
		f.setAccessible(true);
		Object blit = f.get(book);
		f.set(book, null);
		try {
			return phone.paint().drawn;
		} finally {
			f.set(book, blit);
		}
	}

	@Test
	public void withKBit1TheChaptersComeFromTheFileSystem() throws Exception {
		File folder = Files.createTempDirectory("chapters").toFile();
		Files.copy(getClass().getResourceAsStream("/3"), new File(folder, "1").toPath());
		System.setProperty("siemens.files", folder.getPath());
		phone = new Phone("D.ML");
		phone.unlock();
		setting("k").set(null, (byte) ((Byte) setting("k").get(null) | 2));
		phone = phone.restart();
		List list = phone.unlock();
		assertEquals(1, list.size());
		assertEquals("Глава третья. Дорога", list.getString(0));
		reopen(1);
		assertTrue(page().startsWith("Глава третья. Дорога\nДорога к городу"));
	}

	@Test
	public void aPictureEntryInAPagesLastSlotLoads() throws Exception {
		// D keeps the text in pages of 256 characters; the entry starts in the first page's last slot.
		StringBuilder text = new StringBuilder("Картинка на краю\n");
		while (text.length() < 255) text.append("слово ");
		text.setLength(255);
		text.append("\u0001\u001e(pic.png                   \nПосле картинки\n");
		try {
			chapter(text.toString());
			read(4);
			assertTrue(page(), page().startsWith("Картинка на краю"));
		} finally {
			chapter("").delete();
		}
	}
}
