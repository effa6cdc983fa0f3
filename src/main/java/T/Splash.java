/*
 * Shows a splash image for three seconds, or until a key press, then switches to the screen passed
 * in. It first asks for a numeric code unless I.z is 0 or 0x01020304, and uses full screen only
 * when I.h is 0. ML passes itself and then the chapter list through equals, which always returns
 * false. The first call stores the midlet and loads the image; the second stores the next screen
 * and starts the timer.
 */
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

class Splash extends Canvas implements CommandListener
{
	private ML midlet=null;
	private Displayable nextDisplayable=null;
	private Image splashImage=null;
	private Timer timer=null;
	Splash()
	{
		setFullScreenMode((byte)I.h==0);
	}
	public boolean equals(Object obj)
	{
		if(midlet==null)
		{
			midlet=(ML)obj;
			try{splashImage=Image.createImage("/Images/_Splash.png");}
			catch(Exception e){}
		}
		else
		if(nextDisplayable==null)
		{			
			nextDisplayable=(Displayable)obj;
			startTimer();
		}
		return false;
	}
	private void startTimer()
	{
		// Cancelling any earlier timer leaves only one pending switch.
		if( timer != null) { timer.cancel(); }
		timer = new Timer();
		TimerTask task=new TimerTask(){
			public void run() { if(timer!=null) showNext(); }
		};
		repaint();		
		timer.schedule(task,3000);
	}
	private void showNext()
	{
		// Cancelling also stops the pending task when a key press arrives first.
		timer.cancel();
		if(I.z==0 || I.z==0x01020304)
			Display.getDisplay(midlet).setCurrent(nextDisplayable);
		else
		{
			// Accepts at most 9 digits, shown masked.
			Displayable sf=new TextBox(ML.Text(34),"",9,TextField.NUMERIC|TextField.PASSWORD);
			Display.getDisplay(midlet).setCurrent(sf);
			sf.addCommand(new Command(ML.Text(5),Command.BACK,1));
			sf.addCommand(new Command(ML.Text(35),Command.OK,1));
			sf.setCommandListener(this);
		}
	}
	public void commandAction(Command c,Displayable d)
	{
		if(c.getCommandType()==Command.OK)
		{
			boolean ok=false;
			// Non-numeric input leaves ok false, so it fails like a wrong code; the alert then
			// returns to the same box.
			try {ok=I.z==Integer.parseInt(((TextBox)d).getString());	}
			catch (NumberFormatException e) {}
			if(ok)
			{
				Display.getDisplay(midlet).setCurrent(nextDisplayable);
			}
			else
			{
				Alert a=new Alert(ML.Text(34),ML.Text(36),null,AlertType.ERROR);
				Display.getDisplay(midlet).setCurrent(a,d);
			}
		}
		else
		{
			// Any command that is not of type OK exits.
			midlet.exitRequested();
		}
	}
	public void paint(Graphics gr)
	{
		int cw=getWidth();
		int ch=getHeight();
		gr.setColor(0x000000);
		gr.fillRect(0,0,cw,ch);
		if(splashImage!=null)
			gr.drawImage(splashImage,cw/2,ch/2,Graphics.HCENTER|Graphics.VCENTER);
	}
	public void keyPressed(int keyCode)
	{
		showNext();
	}
}
