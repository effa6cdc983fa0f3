package reader;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import harness.Phone;

/** The jobs of one reader variant, run through its MIDlet as the emulator runs it headless. */
public abstract class ReaderTest {
	/** The package of the variant. */
	protected abstract String variant();

	/** The reading canvas' fields: loading state (0 when ready), top line, lines a page, lines laid out. */
	protected abstract String[] fields();

	protected Phone phone;
	protected Canvas book;

	/** Starts the MIDlet, gives the PIN and opens chapter n; waits until it is laid out. */
	protected Canvas read(int n) throws Exception {
		phone = new Phone(variant() + ".ML");
		phone.unlock();
		return reopen(n);
	}

	protected Canvas reopen(int n) throws Exception {
		book = phone.open(n);
		assertTrue(Phone.until(() -> state(0) == 0));
		return book;
	}

	protected int state(int i) throws Exception {
		return (Integer) Phone.field(book, fields()[i]);
	}

	/** What the book's page draws: "x,y:text" and "x,y:image WxH". */
	protected java.util.List<String> drawn() throws Exception {
		return phone.paint().drawn;
	}

	/** The strings that the book's page draws, one a line. */
	protected String page() throws Exception {
		return Phone.text(drawn());
	}

	protected int top() throws Exception {
		return state(1);
	}

	/** Whether the splash goes on to the PIN box at the sample PIN (T's skips it). */
	protected boolean asksPin() {
		return true;
	}

	@Test
	public void startAsksThePinAndShowsTheChapterList() throws Exception {
		Phone p = new Phone(variant() + ".ML");
		assertTrue(p.waitFor(Canvas.class).getClass().getName().endsWith(".Splash"));
		p.key('1');
		List list;
		if (asksPin()) {
			for (String wrong : new String[] {"", "1234"}) {
				p.pin(wrong);
				Alert a = (Alert) p.waitFor(Alert.class);
				assertEquals("Пароль неверен", a.getString());
				p.command("OK");
				p.waitFor(TextBox.class);
			}
			list = (List) p.pin("16909060");
		} else {
			list = (List) p.waitFor(List.class);
		}
		assertEquals(3, list.size());
		assertEquals("Глава первая. Деревня у реки", list.getString(0));
		assertEquals("Глава вторая. Картинка", list.getString(1));
		assertEquals("Глава третья. Дорога", list.getString(2));
	}

	@Test
	public void aChapterIsLaidOutInHyphenatedLines() throws Exception {
		read(1);
		String page = page();
		assertTrue(page, page.startsWith("Глава первая. Деревня у реки\nУтро выдалось"));
		assertTrue(page, page.matches("(?s).*[а-я]-\n.*"));
		assertTrue(state(3) > 3 * state(2));
		// A page is what the screen holds: '9' moves by the lines drawn, all of them on the screen.
		java.util.List<String> lines = drawn();
		lines.removeIf(line -> line.contains(":image "));
		String last = lines.get(lines.size() - 1);
		assertEquals(state(2), lines.size());
		assertTrue(last, Integer.parseInt(last.split("[,:]")[1]) < book.getHeight());
	}

	@Test
	public void aDamagedChapterSaysSo() throws Exception {
		File damaged = new File(ReaderTest.class.getResource("/").toURI().resolve("4"));
		byte[] chapter = new byte[135];
		try (InputStream in = ReaderTest.class.getResourceAsStream("/3"); FileOutputStream out = new FileOutputStream(damaged)) {
			in.read(chapter);
			chapter[10]++;
			out.write(chapter);
		}
		try {
			read(4);
			assertTrue(page().startsWith("Книга повреждена"));
		} finally {
			damaged.delete();
		}
	}

	@Test
	public void keysMoveByLinePageAndToTheEnds() throws Exception {
		read(1);
		int page = state(2);
		int[] keys = {'8', '8', '9', '3', '2', '7', '1', book.getKeyCode(Canvas.DOWN)};
		int[] tops = {1, 2, 2 + page, 2, 1, state(3) - 1, 0, 1};
		for (int i = 0; i < keys.length; i++) {
			phone.key(keys[i]);
			assertEquals("after key " + keys[i], tops[i], top());
		}
	}

	/** A field of the variant's settings class I. */
	protected java.lang.reflect.Field setting(String name) throws Exception {
		java.lang.reflect.Field f = Class.forName(variant() + ".I").getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** Gives the search box a query, as a user types it and presses Найти. */
	protected void search(String query) throws Exception {
		phone.key('0');
		TextBox box = (TextBox) phone.waitFor(TextBox.class);
		box.setString(query);
		phone.command("Найти");
		assertTrue(Phone.until(() -> phone.screen() != box && state(0) == 0));
	}

	@Test
	public void autoscrollRunsAndStopsAndChangesItsPace() throws Exception {
		read(1);
		java.lang.reflect.Field delay = setting("t");
		delay.set(null, 300);
		phone.key('5');
		assertTrue(Phone.until(() -> top() >= 2));
		phone.key('4');
		assertEquals(400, delay.get(null));
		phone.key('6');
		phone.key('6');
		assertEquals(200, delay.get(null));
		phone.key('5');
		int stopped = top();
		Thread.sleep(800);
		assertEquals(stopped, top());
		// While autoscroll waits out a long delay, 'w' turns the page at once.
		delay.set(null, 20000);
		phone.key('5');
		Thread.sleep(500);
		int waiting = top();
		phone.key('w');
		assertTrue(Phone.until(() -> top() > waiting));
	}

	@Test
	public void bookmarksAndPositionsAreKept() throws Exception {
		read(1);
		phone.keys("99*3");
		int marked = top();
		phone.keys("1#3");
		assertEquals(marked, top());
		phone.key('8');
		phone.key('e');
		phone.waitFor(List.class);
		reopen(1);
		assertEquals(marked + 1, top());
		phone = phone.restart();
		phone.unlock();
		reopen(1);
		assertEquals(marked + 1, top());
		phone.keys("1#3");
		assertEquals(marked, top());
		// A second '*' ends the bookmark command: the digit after it moves as usual.
		phone.keys("1**8");
		assertEquals(1, top());
	}

	@Test
	public void searchFindsTextLinesAndPercents() throws Exception {
		read(1);
		search("ПАРОМЩИК");
		int first = top();
		assertTrue(first > 0);
		phone.keys("#0");
		assertTrue(top() > first);
		search("%50");
		assertEquals((state(3) - 1) / 2, top());
		search("#20");
		assertEquals(20, top());
		search("ксилофон");
		assertTrue(page().replace("-\n", "").contains("ксилофон"));
		int found = top();
		search("бегемот");
		assertEquals(found, top());
		phone.keys("#0");
		assertEquals("Текст не найден", ((Alert) phone.waitFor(Alert.class)).getString());
	}

	@Test
	public void infoFormAndBackToTheBook() throws Exception {
		read(1);
		phone.key('f');
		Form info = (Form) phone.waitFor(Form.class);
		assertEquals("Информация", info.getTitle());
		phone.command("Назад");
		assertSame(book, phone.waitFor(Canvas.class));
	}

	@Test
	public void theEndOpensTheNextChapterAndTheLastExits() throws Exception {
		read(2);
		setting("k").set(null, (byte) ((Byte) setting("k").get(null) | 1));
		phone.keys("79");
		assertTrue(Phone.until(() -> page().startsWith("Глава третья")));
		book = (Canvas) phone.screen();
		assertTrue(Phone.until(() -> state(0) == 0));
		phone.keys("79");
		assertTrue(Phone.until(() -> phone.ended()));
	}

	@Test
	public void backToTheListHelpAboutAndExit() throws Exception {
		read(1);
		phone.key('e');
		phone.waitFor(List.class);
		for (String form : new String[] {"Помощь", "O программе"}) {
			phone.command(form);
			assertEquals(form, phone.waitFor(Form.class).getTitle());
			phone.command("Назад");
			phone.waitFor(List.class);
		}
		phone.command("Выход");
		assertTrue(phone.ended());
	}

	/** Opens the settings form from the chapter list, sets each named option on or off, and goes back. */
	protected void settings(String... options) throws Exception {
		phone.command("Настройки");
		Form form = (Form) phone.waitFor(Form.class);
		for (String option : options) {
			boolean on = !option.startsWith("-");
			String name = option.substring(on ? 0 : 1);
			boolean found = false;
			for (int i = 0; i < form.size(); i++) {
				if (!(form.get(i) instanceof ChoiceGroup)) continue;
				ChoiceGroup group = (ChoiceGroup) form.get(i);
				for (int j = 0; j < group.size(); j++) {
					if (group.getString(j).equals(name)) {
						group.setSelectedIndex(j, on);
						found = true;
					}
				}
			}
			assertTrue(name, found);
		}
		phone.command("Назад");
		phone.waitFor(List.class);
	}

	/** Lays out chapter 1 again and gives the page's strings; back on the chapter list after. */
	protected String layout() throws Exception {
		reopen(1);
		String page = page();
		phone.key('e');
		phone.waitFor(List.class);
		return page;
	}

	@Test
	public void settingsChangeTheLayoutAndAreKept() throws Exception {
		read(1);
		phone.key('e');
		phone.waitFor(List.class);
		settings("мелкий", "-Жирный", "-Выравнивание", "по слогам");
		String small = layout();
		int smallLines = state(2);
		settings("крупный");
		String large = layout();
		assertTrue(state(2) < smallLines);
		settings("Жирный");
		assertNotEquals(large, layout());
		settings("мелкий", "-Жирный", "по словам");
		assertTrue(small.matches("(?s).*[а-я]-\n.*") && !layout().matches("(?s).*[а-я]-\n.*"));
		settings("Выравнивание");
		reopen(1);
		assertTrue(drawn().size() > 2 * state(2));
		Object f = setting("f").get(null), c = setting("c").get(null);
		phone = phone.restart();
		phone.unlock();
		assertEquals(f, setting("f").get(null));
		assertEquals(c, setting("c").get(null));
	}

	/** Writes chapter 4 in the chapter format, checksum included, as the book's last chapter. */
	protected File chapter(String text) throws Exception {
		File file = new File(ReaderTest.class.getResource("/").toURI().resolve("4"));
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		int n = text.length(), sum = 0;
		out.write(new byte[] {(byte) n, (byte) (n >> 8), (byte) (n >> 16)});
		for (char c : text.toCharArray()) {
			int b = c >= 0x410 ? c - 0x410 + 0xC0 : c;
			sum += b;
			out.write(b);
		}
		for (int s = (sum ^ n ^ 0xDAC6C4A6) & 0x7FFFFFFF; s > 0; s /= 58) out.write('A' + s % 58);
		java.nio.file.Files.write(file.toPath(), out.toByteArray());
		return file;
	}

	@Test
	public void oneLineLastWordsAndLongBarLinesAreLaidOut() throws Exception {
		try {
			chapter("Одна строка\n");
			read(4);
			assertTrue(page(), page().contains("Одна строка"));
			// The last word has no new line after it; it is shown and found.
			chapter("Первая строка\nпоследнее слово");
			read(4);
			assertTrue(page(), page().contains("последнее слово"));
			search("СЛОВО");
			assertSame(book, phone.screen());
			// A '|' line may hold more characters than a byte counts.
			String bar = String.join("", java.util.Collections.nCopies(14, "0123456789 "));
			chapter("|" + bar + "\nКонец\n");
			read(4);
			assertTrue(page(), page().replace("\n", "").contains(bar.trim()) && page().contains("\nКонец"));
		} finally {
			chapter("").delete();
		}
	}

	/** Where the page's first line of text starts. */
	private int firstX() throws Exception {
		for (String s : drawn()) if (!s.contains(":image ")) return Integer.parseInt(s.substring(0, s.indexOf(',')));
		return -1;
	}

	@Test
	public void barLinesShiftSidewaysAndPicturesShow() throws Exception {
		read(1);
		search("|Таблица");
		assertTrue(page().startsWith("|Таблица"));
		int x = firstX();
		phone.key('6');
		phone.key('6');
		assertEquals(x - 40, firstX());
		phone.key('4');
		phone.key('1');
		assertEquals(x, firstX());
		phone.key('e');
		reopen(2);
		// The picture has rows of its own: no text line is drawn in a line row that it fills.
		java.util.List<String> drawn = drawn();
		String picture = drawn.stream().filter(d -> d.endsWith(":image 40x30")).findFirst().orElse(null);
		assertNotNull(drawn.toString(), picture);
		drawn.removeIf(d -> d.contains(":image ") || d.endsWith(":"));
		int y = y(picture), line = y(drawn.get(1)) - y(drawn.get(0));
		for (String d : drawn) assertTrue(picture + " " + drawn, y(d) + line > y + 30 || y(d) < y);
	}

	private static int y(String drawn) {
		return Integer.parseInt(drawn.split("[,:]")[1]);
	}
}
