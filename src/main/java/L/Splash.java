/*
 * Shows a black screen with an optional centered image until three seconds pass or a key is
 * pressed, then moves to the screen it was given. Set-up happens through two equals calls: the
 * midlet first, then the next screen, which starts the timer. When I.z is nonzero, a numeric
 * password box appears first, and only an entry equal to I.z leads on. A wrong or non-numeric
 * entry shows an error alert and returns to the box, and the other command exits through the
 * midlet.
 */
package L;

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
	
	public boolean equals(Object oc){
/* Used as initializer: the first call sets the midlet, the second the next screen */
		if (midlet==null) {
			midlet=(ML)oc;
			try {
			// If the image cannot be loaded, splashImage stays null and paint draws only black.
			splashImage = Image.createImage("/Images/_Splash.png");
			} catch(Exception e) {
			}
		} else if (nextScreen==null) {
			nextScreen =(Displayable)oc;
			startTimer();
		}
		return false;
	}
	
	private void startTimer() {
		if (timer!=null) 
		    timer.cancel();

		timer = new Timer();


		this.repaint();

		// The task runs once on the timer's thread after 3000 ms.
		timer.schedule(new TimerTask() {
			public void run() {
				if (timer!=null) {
					finishSplash();
				}
			}
			}, 3000);
	}

	private void finishSplash() {
		// Cancelling here stops the pending task when a key press ends the splash first.
		timer.cancel();
		if(I.z != 0) {		// Needs password ?
			TextBox t = new TextBox(ML.Text(34), "", 9, TextField.NUMERIC | TextField.PASSWORD);
			Display.getDisplay(midlet).setCurrent(t);
			t.addCommand(new Command(ML.Text(5), Command.BACK, 1));
			t.addCommand(new Command(ML.Text(35), Command.OK, 1));
			t.setCommandListener(this);
		} else
			Display.getDisplay(midlet).setCurrent(nextScreen);
	}

	public void commandAction(Command c, Displayable d) {
		if (c.getCommandType() == Command.OK) {
			try {			// Password check
				// An entry of at most 9 digits always fits in an int, so only an empty box throws
				// here.
				if (Integer.parseInt(((TextBox)d).getString()) == I.z) {
					Display.getDisplay(midlet).setCurrent(nextScreen);
					return;
				}
			} catch (NumberFormatException e) {
				// Empty or invalid password
			}
			// The two-argument setCurrent shows the alert and then returns to the password box.
			Display.getDisplay(midlet).setCurrent(new Alert(ML.Text(34), ML.Text(36), null, AlertType.ERROR), d);
		} else {	// exit command
			midlet.exitRequested();
		}
	}

	public void paint(Graphics g) {
		int width = this.getWidth();
		int height = this.getHeight();
		g.setColor(0x00000000);
		g.fillRect(0, 0, width, height);
		if (splashImage != null) {
			g.drawImage(splashImage, width / 2, height / 2, Graphics.VCENTER | Graphics.HCENTER);
		}       
	}

	protected void keyPressed(int arg0) {
		// Any key ends the splash early.
		finishSplash();
	}
}
