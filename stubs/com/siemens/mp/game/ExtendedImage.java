// Stand-in for the Siemens phone's screen image: blitToScreen puts the image on the emulator's
// screen.
package com.siemens.mp.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ExtendedImage {
	private final Image image;

	public ExtendedImage(Image image) {
		this.image = image;
	}

	public Image getImage() {
		return image;
	}

	/**
	 * Draws the image onto the emulator's display image, reached through the emulator's own class
	 * loader, at the place where the emulator puts the canvas.
	 */
	public void blitToScreen(int x, int y) {
		try {
			ClassLoader emulator = Image.class.getClassLoader();
			Object device = emulator.loadClass("org.microemu.device.DeviceFactory").getMethod("getDevice").invoke(null);
			Object display = emulator.loadClass("org.microemu.device.Device").getMethod("getDeviceDisplay").invoke(device);
			Image screen = (Image) emulator.loadClass("org.microemu.device.DeviceDisplay").getMethod("getDisplayImage").invoke(display);
			java.lang.reflect.Field at = display.getClass().getDeclaredField("displayPaintable");
			at.setAccessible(true);
			Object canvas = at.get(display);
			x += canvas.getClass().getField("x").getInt(canvas);
			y += canvas.getClass().getField("y").getInt(canvas);
			screen.getGraphics().drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
