package reader;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;

import harness.Phone;
import harness.Recorder;

public class TTest extends ReaderTest {
	protected String variant() {
		return "T";
	}

	protected String[] fields() {
		return new String[] {"progress", "lineIndex", "linesPerPage", "lineCount"};
	}

	/** T's splash skips the PIN box when I.z is the sample PIN 0x01020304. */
	protected boolean asksPin() {
		return false;
	}

	@Test
	public void atPlus90ThePageIsDrawnTurned() throws Exception {
		Phone p = new Phone("T.ML");
		p.waitFor(Canvas.class);
		p.key('1');
		p.waitFor(List.class);
		Recorder upright = openChapter1(p, 0);
		p.command("Назад");
		p.waitFor(List.class);
		Recorder turned = openChapter1(p, 1);
		Canvas c = (Canvas) p.screen();
		assertFalse(upright.drawn.toString().contains("region"));
		assertTrue(turned.drawn.toString(), turned.drawn.contains(
				"0,0:region " + c.getHeight() + "x" + c.getWidth() + " " + Sprite.TRANS_ROT90));
		// Lines of text leave blank rows between them upright and blank columns when turned.
		assertTrue(inkRuns(upright, false) > 4 && inkRuns(upright, true) < 4);
		assertTrue(inkRuns(turned, true) > 4 && inkRuns(turned, false) < 4);
	}

	/** Sets the rotation in the settings form (0: 0°, 1: +90°), opens chapter 1 and paints it. */
	private static Recorder openChapter1(Phone p, int rotation) throws Exception {
		p.command("Настройки");
		((ChoiceGroup) ((Form) p.waitFor(Form.class)).get(1)).setSelectedIndex(rotation, true);
		p.command("Назад");
		((List) p.waitFor(List.class)).setSelectedIndex(0, true);
		p.command("Читать");
		Canvas c = (Canvas) p.waitFor(Canvas.class);
		java.lang.reflect.Field progress = c.getClass().getDeclaredField("progress");
		progress.setAccessible(true);
		for (int i = 0; i < 200 && progress.getInt(c) != 0; i++) Thread.sleep(50);
		return p.paint();
	}

	/** Counts the runs of columns (or rows) holding dark pixels, 4 pixels off each edge. */
	private static int inkRuns(Recorder r, boolean columns) {
		int w = r.image.getWidth(), h = r.image.getHeight();
		int[] px = new int[w * h];
		r.image.getRGB(px, 0, w, 0, 0, w, h);
		int runs = 0;
		boolean inRun = false;
		for (int a = 4; a < (columns ? w : h) - 4; a++) {
			boolean ink = false;
			for (int b = 4; b < (columns ? h : w) - 4 && !ink; b++) {
				ink = (px[columns ? b * w + a : a * w + b] & 0xff) < 0x80;
			}
			if (ink && !inRun) runs++;
			inRun = ink;
		}
		return runs;
	}
}
