package T;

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
	private Displayable returnScreen = null;
	private Image splashImage = null;
	private Timer timer = null;

	Splash() {
		this.setFullScreenMode((byte) Config.menuMode == 0);
	}
	
	/**
	 * Used as a setter, not a comparison. The first call takes the ML, the second takes the screen
	 * to show afterwards and starts the 3-second timer, and later calls do nothing. Always returns
	 * false.
	 */
	public boolean equals(Object obj) {
		if (midlet == null) {
			midlet = (ML) obj;
			try {
				// A missing image leaves splashImage null, and paint then draws only black.
				splashImage = Image.createImage("/Images/_Splash.png");
			} catch (Exception e) {}
		} else if (returnScreen == null) {
			returnScreen = (Displayable) obj;
			startTimer();
		}
		return false;
	}

	private void startTimer() {
		// Cancels a pending timer so only one task can fire.
		if (timer != null)
			timer.cancel();
		timer = new Timer();

		TimerTask timerTask = new TimerTask() {
			public void run() {
				if (timer != null)
					finishSplash();
			}
		};
		this.repaint();
		timer.schedule(timerTask, 3 * 1000);
	}

	private void finishSplash() {
		timer.cancel();

		// Reached from the timer or from any key press.
		if (Config.pinCode != 0 && Config.pinCode != 0x01020304) {
			Displayable codeInput = new TextBox(ML.Text(34), "", 9, TextField.PASSWORD | TextField.NUMERIC);

			Display.getDisplay(midlet).setCurrent(codeInput);
			codeInput.addCommand(new Command(ML.Text(5), Command.BACK, 1));
			codeInput.addCommand(new Command(ML.Text(35), Command.OK, 1));
			codeInput.setCommandListener(this);
		} else {
			Display.getDisplay(midlet).setCurrent(returnScreen);
		}
	}

	public void commandAction(Command c, Displayable d) {
		// A wrong or non-numeric entry shows an alert, then returns to the same text box. Any
		// other command exits.
		if (c.getCommandType() == Command.OK) {
		    try {
				int pinCode = Integer.parseInt(((TextBox) d).getString());
				if (pinCode == Config.pinCode) {
				    Display.getDisplay(midlet).setCurrent(returnScreen);
				    return;
				}
		    } catch (NumberFormatException nfe) {}
		    Alert errorMessage = new Alert(ML.Text(34), ML.Text(36), null, AlertType.ERROR);
		    Display.getDisplay(midlet).setCurrent(errorMessage, d);
		} else {
			midlet.exitRequested();
		}
    }

	public void paint(Graphics g) {
		int width = this.getWidth();
		int height = this.getHeight();

		g.setColor(0);
		g.fillRect(0, 0, width, height);
		if (splashImage != null)
			g.drawImage(splashImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	public void keyPressed(int keyCode) {
		finishSplash();
	}
}
