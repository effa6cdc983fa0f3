package harness;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs one MIDlet headless in this JVM, as the emulator runs it, and acts as its user. */
public class Phone {
	public final MIDlet midlet;

	public Phone(String midletClass) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] {"--appclassloader", "system", midletClass});
		MIDlet m = null;
		for (int i = 0; i < 200 && (m = MIDletBridge.getCurrentMIDlet()) == null; i++) Thread.sleep(50);
		midlet = m;
	}

	public DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public Displayable screen() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until the current screen is of the given class (or has the given title), up to 10 s. */
	public Displayable waitFor(Class<?> type) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Displayable d = screen();
			if (d != null && type.isInstance(d)) return d;
			Thread.sleep(50);
		}
		throw new AssertionError("expected " + type.getSimpleName() + ", have " + screen());
	}

	public void press(int code) throws InterruptedException {
		display().keyPressed(code);
		Thread.sleep(30);
	}

	public void release(int code) throws InterruptedException {
		display().keyReleased(code);
		Thread.sleep(30);
	}

	public void key(int code) throws InterruptedException {
		press(code);
		release(code);
	}

	public void keys(String s) throws InterruptedException {
		for (char c : s.toCharArray()) key(c);
	}

	/** Gives the command with this label on the current screen. */
	public void command(String label) throws Exception {
		Displayable d = screen();
		for (Object o : commands(d)) {
			Command c = (Command) o;
			if (c.getLabel().equals(label)) {
				display().commandAction(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	@SuppressWarnings("unchecked")
	static java.util.Vector<Object> commands(Displayable d) throws Exception {
		java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		return (java.util.Vector<Object>) m.invoke(d);
	}

	/** Skips the splash and answers the PIN box; gives the screen that follows. */
	public Displayable pin(String value) throws Exception {
		TextBox box = (TextBox) waitFor(TextBox.class);
		box.setString(value);
		command("Ввод");
		Thread.sleep(100);
		return screen();
	}

	/** Paints the current screen as the phone would and records what it draws. */
	public Recorder paint() {
		javax.microedition.lcdui.Displayable d = screen();
		Recorder r = new Recorder(d.getWidth(), d.getHeight());
		display().paint(r);
		return r;
	}

	/** The strings that the current screen draws, joined. */
	public String text() {
		StringBuilder b = new StringBuilder();
		for (String s : paint().drawn) b.append(s.substring(s.indexOf(':') + 1)).append('\n');
		return b.toString();
	}
}
