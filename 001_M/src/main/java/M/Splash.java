package M;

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

/**
 * Shows an image for three seconds or until a key press, then asks for Config.pin when it is
 * non-zero.
 */
class Splash extends Canvas implements CommandListener {
  private ML midlet = null;
  private Displayable nextScreen = null;
  private Image splashImage;
  private Timer timer;

  Splash() {
    super();
    splashImage = null;
    timer = null;
  }

  // First call passes the midlet, second call the screen to show after the splash
  public boolean equals(Object o) {
    if(midlet==null) {
      midlet = (ML)o;
      try {
        // Without the image the splash is plain black.
        splashImage = Image.createImage("/Images/_Splash.png");
      } catch(Exception e) {
      }
    } else if(nextScreen==null) {
      nextScreen = (Displayable)o;
      scheduleSplash();
    }
    return false;
  }
  
  private void scheduleSplash() {
    if(timer!=null) timer.cancel();
    timer = new Timer();
    TimerTask task = new TimerTask() {
      public void run() {
        if(timer!=null) proceed();
      }
    };
    repaint();
    timer.schedule(task, 3000);
  }
  
  private void proceed() {
    timer.cancel();
    if(Config.pin!=0) {
      // An empty or non-numeric entry fails parseInt and shows the same error as a wrong PIN.
      TextBox passwd = new TextBox(ML.Text(34), "", 9, TextField.NUMERIC | TextField.PASSWORD);
      Display.getDisplay(midlet).setCurrent(passwd);
      passwd.addCommand(new Command(ML.Text(5), Command.BACK, 1));
      passwd.addCommand(new Command(ML.Text(35), Command.OK, 1));
      passwd.setCommandListener(this);
    } else
      Display.getDisplay(midlet).setCurrent(nextScreen);
  }
  
  public void commandAction(Command c, Displayable d) {
    if(c.getCommandType()==Command.OK) {
      try {
        if(Integer.parseInt(((TextBox)d).getString())==Config.pin) {
          Display.getDisplay(midlet).setCurrent(nextScreen);
          return;
        }
      } catch(NumberFormatException e) {
      }
      // After the alert the same password box returns for another try.
      Display.getDisplay(midlet).setCurrent(
        new Alert(ML.Text(34), ML.Text(36), null, AlertType.ERROR), d);
    } else {
      // Any command other than OK exits.
      midlet.exitRequested();
    }
  }
  
  public void paint(Graphics g) {
    int x = getWidth();
    // The image is centered within the height extended by heightOffset, not within the visible
    // canvas.
    int y = getHeight() + Config.heightOffset;
    g.setColor(0x000000);
    g.fillRect(0, 0, x, y);
    if(splashImage!=null) {
      x/=2; y/=2;
      g.drawImage(splashImage, x, y, Graphics.VCENTER | Graphics.HCENTER);
    }
  }
  
  protected void keyPressed(int keyCode) {
    proceed();
  }
}
