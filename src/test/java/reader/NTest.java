package reader;

import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import harness.Phone;

public class NTest extends ReaderTest {
	protected String variant() {
		return "N";
	}

	protected String[] fields() {
		return new String[] {"state", "lineIndex", "linesPerPage", "lineCount"};
	}

	@Test
	public void atMinus90DegreesTheLinesRunUpTheScreen() throws Exception {
		Phone p = phone = new Phone("N.ML");
		p.unlock();
		p.command("Настройки");
		((ChoiceGroup) ((Form) p.waitFor(Form.class)).get(1)).setSelectedIndex(2, true);
		p.command("Назад");
		reopen(1);
		Image page = p.paint().image;
		// Count the blank rows and columns inside a 3-pixel border (the scroll bar lies on it).
		int w = page.getWidth(), h = page.getHeight(), blankRows = 0, blankColumns = 0;
		int[] px = new int[w * h], dark = new int[w + h];
		page.getRGB(px, 0, w, 0, 0, w, h);
		for (int y = 3; y < h - 3; y++)
			for (int x = 3; x < w - 3; x++)
				if ((px[y * w + x] & 0xFF) < 128) { dark[x]++; dark[w + y]++; }
		for (int x = 3; x < w - 3; x++) if (dark[x] == 0) blankColumns++;
		for (int y = 3; y < h - 3; y++) if (dark[w + y] == 0) blankRows++;
		// The gaps between lines are blank columns now, where at 0 degrees they are blank rows.
		assertTrue(blankColumns + " blank columns, " + blankRows + " blank rows", blankColumns > 2 * blankRows + 10);
	}
}
