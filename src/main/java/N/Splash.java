/*
 * Shows a full-screen black canvas with an optional centred image until three seconds pass or a
 * key is pressed. It then shows the next screen, or first requires a number equal to I.z. It is
 * configured through equals: the first call stores the ML and loads the image, and the second
 * stores the next screen and starts the timer. Later calls are ignored, and each returns false.
 */
package N;

import com.nokia.mid.ui.FullCanvas;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class Splash extends FullCanvas implements CommandListener {
	private ML ml=null;
	private Displayable nextScreen=null;
	private Image splashImage=null;
	private Timer timer = null;

	public boolean equals(Object arg) {
		if(ml==null){
			ml=(ML)arg;
			try {
				splashImage=Image.createImage("/Images/_Splash.png");
			}
			catch(Exception e) {}
		}
		else if(nextScreen==null) {
			nextScreen=(Displayable)arg;
			startTimer();
		}
		return(false);
	}

	/**
	 * Cancels any earlier timer so at most one task is pending.
	 */
	private void startTimer() {
		if(timer != null)timer.cancel();
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			public void run() {
				if(timer != null) proceed();
			}
		};
		repaint();
		timer.schedule(timerTask, 3000);
	}

	/**
	 * Cancelling stops the pending timeout once a key has already moved on. When I.z is 0 no
	 * number is requested.
	 */
	private void proceed() {
		timer.cancel();
		if(I.z != 0) {
			// Masked numeric entry of at most 9 digits, which keeps parseInt within int range.
			Displayable tb = new TextBox(ML.Text(34), "", 9, TextField.PASSWORD | TextField.NUMERIC);
			Display.getDisplay(ml).setCurrent(tb);
			tb.addCommand(new Command(ML.Text(5), Command.BACK,   1));
			tb.addCommand(new Command(ML.Text(35), Command.OK,   1));
			tb.setCommandListener(this);
		}
		else Display.getDisplay(ml).setCurrent(nextScreen);
	}

	public void commandAction(Command cmd, Displayable s) {
		// OK with a matching number continues. An empty, non-numeric or different entry shows an
		// error alert and returns to the box. Any other command exits the MIDlet.
		if(cmd.getCommandType()==Command.OK) {
			try{
				if(Integer.parseInt(((TextBox)s).getString()) == I.z) {
					Display.getDisplay(ml).setCurrent(nextScreen);
					return;
				}
			} catch(NumberFormatException e) {}

			Display.getDisplay(ml).setCurrent(
				new Alert(ML.Text(34), ML.Text(36), null, AlertType.ERROR),
				s
			);
		}
		else ml.exitRequested();
	}

	public void paint(Graphics g) {
		int width = getWidth();
		// The full canvas height is used, so the image is centred on the whole screen.
		int height = getHeight();
		g.setColor(0);
		g.fillRect(0,0,width, height);

		if(splashImage!=null){
			g.drawImage(splashImage,width/2,height/2,g.VCENTER|g.HCENTER);
		}
	}

	public void keyPressed(int keycode) {
		proceed();
	}
}
