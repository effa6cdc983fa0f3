/*
 * Shows on a full-screen canvas the code of the key currently held, plus its game action when the
 * code is negative; key presses and repeats record the key and key releases clear it, each
 * followed by a repaint.
 */
package KeyTest;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class KeyTest_2 extends MIDlet {
    Display display = Display.getDisplay(this);
    Command exit;
    Canvas canvas;

    public KeyTest_2() { }

    public void destroyApp(boolean unconditional) { }

    public void pauseApp() { }

    public void startApp() {
        display = Display.getDisplay(this);
        canvas = new Canvas() {
            int KeyCode = 0;
            int KeyAction = -1;

            public void paint(Graphics g) {
                g.setColor(0xFFFFFF);
                // Only a 256x256 area is cleared to white before drawing.
                g.fillRect(0, 0, 256, 256);
                g.setColor(0);
                g.drawString("Press key", 0, 0, Graphics.TOP | Graphics.LEFT);
                // Both values at their reset state (after a release, or at start) means only the
                // prompt is drawn.
                if (KeyCode != 0 || KeyAction != -1) {
                    g.drawString("Key code: " + Integer.toString(KeyCode) + (KeyCode < 0 ? (" (" + Integer.toString(KeyAction) + ")") : ""), 0, 20, Graphics.TOP | Graphics.LEFT);
                }
            }

            public void keyPressed(int KeyCode) {
                this.KeyCode = KeyCode;
                // Non-negative codes get no game-action lookup; a negative code such as -1 is
                // mapped through getGameAction.
                if (KeyCode >= 0) {
                    KeyAction = -1;
                }
                else {
                    KeyAction = getGameAction(KeyCode);
                }
                repaint();
            }

            public void keyRepeated(int KeyCode) {
                keyPressed(KeyCode);
            }

            // Any release clears the display, whichever key was pressed.
            public void keyReleased(int KeyCode) {
                this.KeyCode = 0;
                KeyAction = -1;
                repaint();
            }
        };
        display.setCurrent(canvas);
    }
}
