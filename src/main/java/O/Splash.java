/*
 * Shows a centred image on a black canvas for three seconds, or until a key is pressed, then moves
 * to the screen ML supplied. ML passes in the MIDlet and the next screen through two equals calls,
 * and the second call starts the timer. When I.z is nonzero a masked numeric box comes first and
 * only a number equal to I.z leads on; a wrong entry raises an alert, and the box's back command
 * ends the MIDlet.
 */
package O;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class Splash extends Canvas implements CommandListener {

	private ML midlet = null;
	private Displayable nextScreen = null;
	private Image splashImage = null;

	private Timer timer = null;

	public boolean equals(Object arg) {
		if (midlet == null) {

			// First call to equals(arg) - set midlet and exit
			midlet = (ML) arg;
			try {
				// If loading fails, paint draws only the black background.
				splashImage = Image.createImage("/Images/_Splash.png");
			} catch (Exception e) {}
		} else if (nextScreen == null) {

			// Subsequent call - set nextScreen and display after a delay
			nextScreen = (Displayable) arg;
			scheduleFinish();
		}

		// Reply irrelevant
		return false;
	}

	private void scheduleFinish() {

		// Cancel any active timer
		if (timer != null) {
			timer.cancel();
		}

		// Clear timer; set another to complete after a delay
		timer = new Timer();
		// A cancelled Timer cannot schedule again, so a new one is made each time.
		TimerTask task = new TimerTask() {
			public void run() {
				if (timer != null) {
					finishSplash();
				}
			}
		};

		// Schedule
        repaint();
 		timer.schedule(task, 3000);
	}
		
	private void finishSplash() {
		// Cancelling keeps the timed task from finishing a second time after a key press already
		// did.
		timer.cancel();

		// Finish now
                if(I.z!=0){
		    // At most nine characters, so any entry stays below Integer.MAX_VALUE and parseInt
		    // cannot overflow.
		    Displayable nextS = new TextBox(ML.Text(34), "", 9, TextField.NUMERIC | TextField.PASSWORD);
		    Display.getDisplay(midlet).setCurrent(nextS);
		    nextS.addCommand(new Command(ML.Text(5), Command.BACK, 1));
		    nextS.addCommand(new Command(ML.Text(35), Command.OK, 1));
		    nextS.setCommandListener(this);
                }else{
		    Display.getDisplay(midlet).setCurrent(nextScreen);
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType()==Command.OK) {
			try {
				// An empty or non-numeric entry throws NumberFormatException and falls through to
				// the alert.
				if (Integer.parseInt(((TextBox)d).getString())==I.z) {
					Display.getDisplay(midlet).setCurrent(nextScreen);
					return;
				}
			} catch (NumberFormatException e) {
				
			}
			Alert a=new Alert(ML.Text(34), ML.Text(36), null, AlertType.ERROR);
			// Once the alert is dismissed, the same entry box returns for another try.
			Display.getDisplay(midlet).setCurrent(a, d);
		} else {
			midlet.exitRequested();
		}
    }

	public void paint(Graphics g) {
		int w = getWidth();
		int h = getHeight();
		int x = w / 2;
		int y = h / 2;
		
		// Fill the background
		g.setColor(0);
		g.fillRect(0, 0, w, h);

		// Draw splash screen image
		if (splashImage != null) {
			g.drawImage(splashImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
		}
	}

	public void keyPressed(int keyCode) {
		finishSplash();
	}
}
