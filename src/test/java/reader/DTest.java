package reader;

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
}
