package reader;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

import harness.Phone;

/** The jobs of one reader variant, run through its MIDlet as the emulator runs it headless. */
public abstract class ReaderTest {
	protected abstract String variant();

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
}
