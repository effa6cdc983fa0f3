package harness;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs one MIDlet headless in this JVM, as the emulator runs it, and acts as its user. Record
 * stores are files under a folder of this JVM's own; a new Phone starts with none, a restart keeps
 * them. Each start gives the settings class I its first values again, as a phone's restart does.
 */
public class Phone {
	private static File home;
	private static final Map<Field, Object> firstValues = new HashMap<Field, Object>();
	public final MIDlet midlet;
	private final String midletClass;

	public Phone(String midletClass) throws Exception {
		this(midletClass, true);
	}

	private Phone(String midletClass, boolean newStores) throws Exception {
		this.midletClass = midletClass;
		if (home == null) {
			home = File.createTempFile("phone", "");
			home.delete();
			System.setProperty("user.home", home.getPath());
			System.setProperty("java.awt.headless", "true");
		}
		if (newStores) delete(new File(home, ".microemulator"));
		settings(midletClass.substring(0, midletClass.indexOf('.')) + ".I");
		Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", midletClass});
		midlet = MIDletBridge.getCurrentMIDlet();
	}

	private static void delete(File f) {
		File[] files = f.listFiles();
		if (files != null) for (File c : files) delete(c);
		f.delete();
	}

	/** Keeps the first values of I's fields, and puts them back at each later start. */
	private static void settings(String name) throws Exception {
		Class<?> c;
		try {
			c = Class.forName(name);
		} catch (ClassNotFoundException e) {
			return;
		}
		for (Field f : c.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) continue;
			f.setAccessible(true);
			if (firstValues.containsKey(f)) f.set(null, firstValues.get(f));
			else firstValues.put(f, f.get(null));
		}
	}

	/** Leaves through the MIDlet's exit (which saves) and starts it again on the same record stores. */
	public Phone restart() throws Exception {
		MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
		return new Phone(midletClass, false);
	}

	/** Whether the MIDlet has ended. */
	public boolean ended() {
		return MIDletBridge.getMIDletContext(midlet) == null;
	}

	public DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
	}

	public Displayable screen() {
		return Display.getDisplay(midlet).getCurrent();
	}

	/** Waits until the current screen is of the given class (Displayable: any screen but a canvas), up to 10 s. */
	public Displayable waitFor(Class<?> type) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Displayable d = screen();
			Thread.sleep(50);
			if (type.isInstance(d) && d == screen() && !(type == Displayable.class && d instanceof Canvas)) return d;
		}
		throw new AssertionError("expected " + type.getSimpleName() + ", have " + screen());
	}

	/** Waits until the condition holds, up to 5 s; gives whether it does. */
	public static boolean until(java.util.concurrent.Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			try {
				if (condition.call()) return true;
			} catch (Exception e) {
				// not yet: asked again
			}
			Thread.sleep(50);
		}
		return condition.call();
	}

	/** Waits until the events given so far have been handled. */
	public void sync() throws InterruptedException {
		if (ended()) return;
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				done.countDown();
			}
		});
		for (int i = 0; i < 100 && !ended(); i++) if (done.await(50, java.util.concurrent.TimeUnit.MILLISECONDS)) return;
	}

	public void press(int code) throws InterruptedException {
		display().keyPressed(code);
		sync();
	}

	public void release(int code) throws InterruptedException {
		if (!ended()) display().keyReleased(code);
		sync();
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
		java.lang.reflect.Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		for (Object o : (java.util.Vector<?>) m.invoke(d)) {
			final Command c = (Command) o;
			if (c.getLabel().equals(label)) {
				action(c, d);
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + d);
	}

	/** Gives a command on the event thread, as the emulator does, and waits until it is handled. */
	public void action(final Command c, final Displayable d) throws InterruptedException {
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				display().commandAction(c, d);
			}
		});
		sync();
	}

	/** Answers the PIN box; gives the screen that follows. */
	public Displayable pin(String value) throws Exception {
		TextBox box = (TextBox) waitFor(TextBox.class);
		box.setString(value);
		command("Ввод");
		Thread.sleep(100);
		return screen();
	}

	/** Skips the splash and gives the right PIN where the box comes: the chapter list. */
	public List unlock() throws Exception {
		waitFor(Canvas.class);
		key('1');
		return (List) (waitFor(Displayable.class) instanceof TextBox ? pin("16909060") : waitFor(List.class));
	}

	/** Opens chapter n (1-based) from the chapter list as a user selects it. */
	public Canvas open(int n) throws Exception {
		List list = (List) waitFor(List.class);
		list.setSelectedIndex(n - 1, true);
		action(List.SELECT_COMMAND, list);
		return (Canvas) waitFor(Canvas.class);
	}

	/** Paints the current screen as the phone would and records what it draws; a canvas' failure is thrown. */
	public Recorder paint() throws Exception {
		Displayable d = screen();
		Recorder r = new Recorder(d.getWidth(), d.getHeight());
		if (!(d instanceof Canvas)) display().paint(r);
		else try {
			java.lang.reflect.Method m = Canvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
			m.setAccessible(true);
			m.invoke(d, r);
		} catch (java.lang.reflect.InvocationTargetException e) {
			throw new AssertionError("paint failed", e.getCause());
		}
		return r;
	}

	/** The strings that a screen drew, one a line, without their places and the images. */
	public static String text(java.util.List<String> drawn) {
		StringBuilder b = new StringBuilder();
		for (String s : drawn) if (!s.contains(":image ")) b.append(s.substring(s.indexOf(':') + 1)).append('\n');
		return b.toString();
	}

	public String text() throws Exception {
		return text(paint().drawn);
	}

	/** A field of an object of the program, read by name. */
	public static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}
}
