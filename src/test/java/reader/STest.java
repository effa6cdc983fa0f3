/*
 * Runs the inherited reader tests on variant S and checks that its ScaledFont's ToDisp turns
 * Cyrillic letters into single-byte codes.
 */
package reader;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.junit.Test;

import harness.Phone;

public class STest extends ReaderTest {
	protected String variant() {
		return "S";
	}

	protected String[] fields() {
		return new String[] {"state", "lineIndex", "linesPerScreen", "lineCount"};
	}

	@Test
	public void singleByteTextTakesEveryCyrillicLetterToItsCode() throws Exception {
		phone = new Phone("S.ML");
		setting("a").set(null, (short) 0x41);
		Class<?> sf = Class.forName("S.ScaledFont");
		Constructor<?> c = sf.getDeclaredConstructor(Class.forName("S.ML"), int.class, int.class, int.class, int.class);
		c.setAccessible(true);
		Method toDisp = sf.getDeclaredMethod("ToDisp", String.class);
		toDisp.setAccessible(true);
		// Each letter maps as its code point minus 0x410 plus 0xC0: А 0x410 to 0xC0, п 0x43F to
		// 0xEF, р 0x440 to 0xF0, я 0x44F to 0xFF.
		assertEquals("\u00C0\u00EF\u00F0\u00FF", toDisp.invoke(c.newInstance(phone.midlet, 0, 0, 176, 208), "Апря"));
	}
}
