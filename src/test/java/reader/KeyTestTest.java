/*
 * Drives the KeyTest MIDlet on the headless phone and checks the canvas text while a key is held
 * and after it is released.
 */
package reader;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import harness.Phone;

public class KeyTestTest {
	@Test
	public void aHeldKeyShowsItsCodeAndReleaseClearsIt() throws Exception {
		Phone p = new Phone("KeyTest.KeyTest_2");
		p.waitFor(Canvas.class);
		p.press('5');
		assertEquals("Press key\nKey code: 53\n", p.text());
		p.release('5');
		assertEquals("Press key\n", p.text());
	}

	@Test
	public void aNegativeCodeShowsItsGameAction() throws Exception {
		Phone p = new Phone("KeyTest.KeyTest_2");
		// A game-action key also shows the action's number in brackets.
		int up = ((Canvas) p.waitFor(Canvas.class)).getKeyCode(Canvas.UP);
		p.press(up);
		assertEquals("Press key\nKey code: " + up + " (" + Canvas.UP + ")\n", p.text());
	}
}
