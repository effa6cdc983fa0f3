/*
 * Hands every Graphics call on to the graphics of an off-screen image of the given size, and logs
 * in text only the strings, images and regions drawn, so a test can read what a screen showed
 * through Phone.text.
 */
package harness;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Paints into a real image and records each string ("x,y:text") and image ("x,y:image WxH") drawn. */
public class Recorder extends Graphics {
	/**
	 * Image.createImage with a width and height gives a mutable image, which is what lets
	 * getGraphics be called on it.
	 */
	public final Image image;
	/**
	 * Entries are kept in drawing order, and each is added before the call is passed on, so an
	 * entry stays even if the drawing itself throws.
	 */
	public final List<String> drawn = new ArrayList<String>();
	/**
	 * Clip, color and font state live only here, so every getter reports what the image's graphics
	 * hold.
	 */
	private final Graphics g;

	public Recorder(int w, int h) {
		image = Image.createImage(w, h);
		g = image.getGraphics();
	}

	/**
	 * Drawing "Hi" at 3,4 logs "3,4:Hi" and leaves out the anchor; Phone.text cuts at the first
	 * colon, so colons inside the text survive.
	 */
	public void drawString(String s, int x, int y, int a) { drawn.add(x + "," + y + ":" + s); g.drawString(s, x, y, a); }
	public void drawImage(Image i, int x, int y, int a) { drawn.add(x + "," + y + ":image " + i.getWidth() + "x" + i.getHeight()); g.drawImage(i, x, y, a); }
	/**
	 * The source offset is not logged, and the entry has no ":image " in it, so Phone.text keeps
	 * it as "region WxH t".
	 */
	public void drawRegion(Image i, int sx, int sy, int w, int h, int t, int x, int y, int a) { drawn.add(x + "," + y + ":region " + w + "x" + h + " " + t); g.drawRegion(i, sx, sy, w, h, t, x, y, a); }
	public int getClipHeight() { return g.getClipHeight(); }
	public int getClipWidth() { return g.getClipWidth(); }
	public int getClipX() { return g.getClipX(); }
	public int getClipY() { return g.getClipY(); }
	public int getColor() { return g.getColor(); }
	public int getDisplayColor(int c) { return g.getDisplayColor(c); }
	public Font getFont() { return g.getFont(); }
	public void clipRect(int x, int y, int w, int h) { g.clipRect(x, y, w, h); }
	public void copyArea(int sx, int sy, int w, int h, int x, int y, int a) { g.copyArea(sx, sy, w, h, x, y, a); }
	/**
	 * Shapes, lines and RGB data are drawn but never logged.
	 */
	public void drawArc(int x, int y, int w, int h, int s, int e) { g.drawArc(x, y, w, h, s, e); }
	public void drawLine(int x, int y, int x2, int y2) { g.drawLine(x, y, x2, y2); }
	public void drawRGB(int[] d, int o, int s, int x, int y, int w, int h, boolean a) { g.drawRGB(d, o, s, x, y, w, h, a); }
	public void drawRect(int x, int y, int w, int h) { g.drawRect(x, y, w, h); }
	public void drawRoundRect(int x, int y, int w, int h, int aw, int ah) { g.drawRoundRect(x, y, w, h, aw, ah); }
	public void fillArc(int x, int y, int w, int h, int s, int e) { g.fillArc(x, y, w, h, s, e); }
	public void fillRect(int x, int y, int w, int h) { g.fillRect(x, y, w, h); }
	public void fillRoundRect(int x, int y, int w, int h, int aw, int ah) { g.fillRoundRect(x, y, w, h, aw, ah); }
	public void fillTriangle(int x, int y, int x2, int y2, int x3, int y3) { g.fillTriangle(x, y, x2, y2, x3, y3); }
	public void setClip(int x, int y, int w, int h) { g.setClip(x, y, w, h); }
	public void setColor(int c) { g.setColor(c); }
	public void setFont(Font f) { g.setFont(f); }
	public void translate(int x, int y) { g.translate(x, y); }
}
