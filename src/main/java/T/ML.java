/*
 * Runs the book reader application. At first start it lists book titles from resources and shows a
 * splash screen if one can be created. It then routes commands from the list and from the
 * settings, help, about, search and info screens. Screens other than the chapter list are
 * recognized by their titles. Settings are packed into bits of I.f, I.l and I.k and into I.v and
 * I.c. Text supplies labels by index, and Next moves the reader on to the following book.
 */
package T;

import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class ML extends MIDlet implements CommandListener
{
	public final boolean isColor,isLight;
	public final boolean bPr,bImg;
	public ML()
	{
		isColor=false;isLight=false;
		bPr=true;bImg=true;
		reader=new BookCanvas(this);
		lastText="";searchFlags=0;
		ChapterList=new List(Text(0),Choice.IMPLICIT);
		cmdOpen=new Command(Text(1),Command.SCREEN,1);
		cmdSettings=new Command(Text(2),Command.SCREEN,2);
		cmdHelp=new Command(Text(3),Command.SCREEN,3);
		cmdAbout=new Command(Text(4),Command.SCREEN,4);
		cmdExit=new Command(Text(5),Command.BACK,1);
		cmdSearch=new Command(Text(6),Command.OK,1);
		cmdBack=new Command(Text(7),Command.BACK,1);
		cmdMenu=new Command(Text(16),Command.OK,1);
		display=Display.getDisplay(this);
	}
	public void startApp()
	{
		// A null current screen means first start; on resume the current screen is shown again.
		Displayable sc=display.getCurrent();
		if(sc==null)
		{
			boolean hasBooks=false;
			// Books are resources /1 to /255. The first title that can't be read ends the scan, so
			// book numbers must be contiguous.
			for(int i=1;i<=255;i++)
				try
				{
					String title=reader.ReadTitle("/"+Integer.toString(i));
					ChapterList.append(title,null);
					if(!hasBooks)
					{
						hasBooks=true;
						ChapterList.addCommand(cmdOpen);
					}
				}
				catch (Exception e){ break; }
			// With I.h nonzero, the reader gets menu and back commands and handles them itself.
			if(I.h!=0)
			{
				reader.addCommand(cmdMenu);
				reader.addCommand(cmdBack);
				reader.setCommandListener(reader);
			}
			ChapterList.addCommand(cmdExit);
			ChapterList.addCommand(cmdSettings);ChapterList.addCommand(cmdHelp);ChapterList.addCommand(cmdAbout);			
			ChapterList.setCommandListener(this);
			if(hasBooks) ChapterList.setSelectedIndex(reader.chapter,true);
			sc=ChapterList;
			try
			{
				// Creating Splash by name means any failure leaves the list as the first screen.
				// The midlet must be passed before the list, matching the two calls Splash.equals
				// expects.
				Canvas splash=(Canvas)Class.forName("T.Splash").newInstance();
				splash.equals(this);
				splash.equals(ChapterList);
				sc=splash;
			}
			catch(Exception e){}
		}
		display.setCurrent(sc);
	}
	public void pauseApp() 
	{
		reader.autoScroll=0;
	}
	public void destroyApp(boolean u) 
	{
		reader.stop();
	}
	void exitRequested()
	{
		destroyApp(false);
		notifyDestroyed();
	}
  	public void commandAction(Command c, Displayable d)
	{
		if(d==ChapterList)
		{
			if(c==cmdOpen || c==List.SELECT_COMMAND)
			{
                // List index 0 is book 1, matching the resource numbering.
                String str=Integer.toString(ChapterList.getSelectedIndex()+1);
            	reader.ShowBook(str);
            }
			else if(c==cmdExit)
            {
                exitRequested();
            }
			else if(c==cmdHelp || c==cmdAbout)
            {
                Form f=new Form(c.getLabel());
                if(c==cmdAbout)
                {
					f.append(Text(40)+Text(41).trim()+Text(42));
                }
                else
                {
                    f.append(Text(43));
                }
                display.setCurrent(f);
                f.addCommand(cmdBack);
                f.setCommandListener(this);
            }
			else if(c==cmdSettings)
            {
                Form f=new Form(c.getLabel());
				{
					// Items are appended in the order font size, rotation, page options, auto
					// scroll, hyphenation (positions 0–4); the Back handler reads them back by
					// these positions.
					ChoiceGroup fontSize=new ChoiceGroup(Text(18),Choice.EXCLUSIVE,new String[]{Text(19),Text(20),Text(21),Text(22)},null);
					f.append(fontSize);
					// Font size sits in bits 0–1 of I.f, rotation in bits 3–4, and the page
					// options in I.f 0x04, I.f 0x80 and I.l 0x02.
					fontSize.setSelectedIndex(I.f&0x03,true);
				}
				{
					ChoiceGroup rotate=new ChoiceGroup(null,Choice.EXCLUSIVE,new String[]{"0°","+90°","-90°"},null);
					f.append(rotate);
					rotate.setSelectedIndex((I.f>>3)&0x03,true);
				}
				{
					ChoiceGroup page=new ChoiceGroup(null,Choice.MULTIPLE,new String[]{Text(23),Text(39),Text(24)},null);
					f.append(page);
					page.setSelectedIndex(0,(I.f&0x04)!=0);
					page.setSelectedIndex(2,(I.l&0x02)!=0);
					page.setSelectedIndex(1,(I.f&0x80)!=0);
				}
				{
					ChoiceGroup autoScrollOptions=new ChoiceGroup(Text(25),Choice.MULTIPLE,new String[]{Text(26),Text(27),Text(28)},null);
					f.append(autoScrollOptions);
					autoScrollOptions.setSelectedIndex(0,(I.l&0x01)!=0);
					autoScrollOptions.setSelectedIndex(1,I.v!=0);
					autoScrollOptions.setSelectedIndex(2,(I.k&0x04)!=0);
				}
				{
					ChoiceGroup hyphenation=new ChoiceGroup(Text(29),Choice.EXCLUSIVE,new String[]{Text(30),Text(31)},null);
					f.append(hyphenation);
					hyphenation.setSelectedIndex(I.c,true);
				}
                display.setCurrent(f);
                f.addCommand(cmdBack);
                f.setCommandListener(this);
            }
		}
		else
		if(cmdSearch.getLabel().equals(d.getTitle()))
		{
			if(c==cmdSearch)
			{
				TextBox tb=(TextBox)d;
				// The constraints are saved so the next search box reuses them.
				lastText=tb.getString();searchFlags=tb.getConstraints();
				tb.setString(Text(10));
			}
			display.setCurrent(reader);
			// The reader is shown before findText runs; an empty text skips the search.
			if(c==cmdSearch && lastText.length()>0) reader.findText(lastText);
		}
		else if(c==cmdBack)
		{
			// Back on the info form returns to the reader; from any other form it returns to the
			// list, saving settings first if the form is the settings form.
			if(d.getTitle().equals(Text(12)))
				display.setCurrent(reader);
			else
			{
				if(d.getTitle().equals(cmdSettings.getLabel()))
				{
					Form f=(Form)d;
					ChoiceGroup fontSize=(ChoiceGroup)f.get(0);
					ChoiceGroup page=(ChoiceGroup)f.get(2);
					ChoiceGroup autoScrollOptions=(ChoiceGroup)f.get(3);
					ChoiceGroup hyphenation=(ChoiceGroup)f.get(4);
					// I.f is rebuilt from scratch, so its other bits are cleared. Font size 2,
					// rotation 1 and page option 0 give 2+4|8 = 0x0E.
					I.f=(byte)((fontSize.getSelectedIndex()&0x03)+(page.isSelected(0)?0x04:0));
					ChoiceGroup rotate=(ChoiceGroup)f.get(1);
					I.f|=(rotate.getSelectedIndex()<<3)|(page.isSelected(1)?0x80:0);
					I.l=(byte)((autoScrollOptions.isSelected(0)?0x01:0)+(page.isSelected(2)?0x02:0));
					I.v=(byte)(autoScrollOptions.isSelected(1)?1:0);
					// Only bit 0x04 of I.k changes; its other bits are kept.
					if(autoScrollOptions.isSelected(2)) I.k|=0x04; else I.k&=(~0x04);
					I.c=(byte)hyphenation.getSelectedIndex();
				}
				display.setCurrent(ChapterList);
			}
		}
	}
	private Display display;
	public final List ChapterList;
	private final Command cmdOpen,cmdSettings,cmdHelp,cmdAbout,cmdExit,cmdSearch,cmdBack,cmdMenu;
	private BookCanvas reader;
	public String lastText;
	public void searchDialog()
	{
		// The box is prefilled with the last search text and uses the last constraints.
		Displayable tb=new TextBox(cmdSearch.getLabel(),lastText,100,searchFlags);
		display.setCurrent(tb);
		tb.addCommand(cmdSearch);tb.addCommand(cmdBack);
		tb.setCommandListener(this);
	}
    public void Next()
    {
        // List index n is book n+1; after the last entry the application exits.
        int n=ChapterList.getSelectedIndex()+1;
        if(n<ChapterList.size())
        {
            reader.stop();
            ChapterList.setSelectedIndex(n,true);
            reader.ShowBook(Integer.toString(n+1));
        }
        else
            exitRequested();
    }
	private int searchFlags;
    public void InfoDialog(int lineIndex,int lineCount,int textLength,int scrollDelay,int linesPerPage)
    {
        Form f=new Form(Text(12));
        long t=(System.currentTimeMillis()+((I.k&0x20)==0?TimeZone.getDefault().getRawOffset():0))/60000%(24*60);
        // Seconds remaining; linesPerPage must be nonzero.
        long secondsLeft=((long)scrollDelay*(lineCount-lineIndex)/linesPerPage/1000);
        // A lineCount of 1 or less shows 0 percent instead of dividing by zero.
        f.append(Text(13)+(t/60)+":"+(t%60/10)+""+(t%60%10)+Text(14)+lineIndex+" ("+(lineCount>1?lineIndex*100/(lineCount-1):0)+Text(15)+lineCount+" ("+textLength+Text(37)+(secondsLeft/3600)+":"+(secondsLeft%3600/60)+":"+(secondsLeft%60)+"\n"+Text(25)+":\n  "+scrollDelay+" ms");
        display.setCurrent(f);
        f.addCommand(cmdBack);
        f.setCommandListener(this);
    }
	public static String Text(int idx)
	{
		// Returns field idx of I.g, counting from 0, where each field must end in '|'. With a|b|,
		// idx 1 gives b and idx 2 gives an empty string because no '|' follows.
		int from=0,to=-1;
		while(idx>=0)
		{
			from=to+1;
			to=I.g.indexOf('|',from);
			if(to==-1)
				break;
			idx--;
		}
		return to==-1?"":I.g.substring(from,to);
	}
}
