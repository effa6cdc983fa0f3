/*
 * Builds the chapter list of a MIDlet book reader and handles the commands of the screens it
 * creates with one listener. On first start it asks the reader for titles of the resources "/1",
 * "/2" and so on, up to "/255", stopping at the first failure. If a Splash class can be loaded, it
 * is shown before the list. commandAction recognizes the chapter list by identity and the menu,
 * find box, info and settings screens by their titles, so those titles must stay distinct.
 * Settings are read from and written back to fields of I, and the search text and constraints
 * carry over between search dialogs.
 */
package L;

import java.util.TimeZone;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

// midlet class
public class ML extends MIDlet implements CommandListener {
	public final boolean isColor,isLight, bPr,bImg;
	private BookCanvas reader=new BookCanvas(this);
	public final List ChapterList;
	/**
	 * Last search string, used as the initial content of the next search box.
	 */
	public String lastText="";
	/**
	 * Constraints of the last search box, reused by searchDialog; 0 at start.
	 */
	private int searchFlags=0;
	private Display display;
	private final Command
	 openCommand=new Command(Text(1), Command.SCREEN, 1),
	 settingsCommand=new Command(Text(2), Command.SCREEN, 2),
	 helpCommand=new Command(Text(3), Command.SCREEN, 3),
	 aboutCommand=new Command(Text(4), Command.SCREEN, 4),
	 exitCommand;
	private final Command findOkCommand=new Command(Text(6), Command.OK, 1);
	private final Command backCommand;
	private final Command findCommand=new Command(Text(16),Command.OK,1);
	private final Command menuCommand=new Command(Text(17),Command.OK,1);
	public ML() {
		isColor=false;
		isLight=false;
		bPr=true;
		bImg=true;
		       exitCommand=new Command(Text(5), Command.BACK, 1);
		       backCommand=new Command(Text(7), Command.BACK, 1);
		ChapterList=new List(Text(0), List.IMPLICIT);
		display=Display.getDisplay(this);
	}
	public void startApp() {
		// A screen that is already current means startApp is resuming after pauseApp, so it is
		// shown again without rebuilding the list.
		Displayable startWith=display.getCurrent();
		if(startWith==null){
			boolean hasCommand=false;
			// Any exception from ReadTitle ends the scan, so chapters must be numbered without
			// gaps; files 1, 2 and 4 give only two entries.
			for (int i = 1; i <= 255; i++) {
				String name="/"+Integer.toString(i);
				try {
					String Title=reader.ReadTitle(name);
					ChapterList.append(Title, null);
					// openCommand is added once, and only if at least one chapter exists.
					if (!hasCommand) {
						hasCommand=true;
						ChapterList.addCommand(openCommand);
					}
				}
				catch (Exception e) {
					break;
				}
			}
			// When I.h is nonzero, settings, help, about and exit are reached through one menu
			// command that opens a List instead of four separate commands.
			if(I.h!=0){
				ChapterList.addCommand(menuCommand);
			}else{
				ChapterList.addCommand(exitCommand);
				ChapterList.addCommand(settingsCommand);
				ChapterList.addCommand(helpCommand);
				ChapterList.addCommand(aboutCommand);
			}
			ChapterList.setCommandListener(this);
			// Selecting on an empty list would fail, so this runs only when titles were found;
			// reader.chapter must be below the list size.
			if (hasCommand) {
				ChapterList.setSelectedIndex(reader.chapter,true);
			}
			startWith=ChapterList;
			try {
				// The splash is created by name, so if it cannot be loaded the chapter list is
				// shown directly. The two equals calls must come in this order: midlet first, then
				// the next screen, which starts its timer.
				Splash splash=(Splash)Class.forName("L.Splash").newInstance();
				splash.equals(this);
				splash.equals(ChapterList);
				startWith = splash;
			} catch (Exception e) {
//NoSplash
			}
		}
		display.setCurrent(startWith);
	}
	public void pauseApp() {
		reader.autoScroll=0;
	}
	public void destroyApp(boolean unconditional) {
		reader.stop();
	}
	void exitRequested() {
		destroyApp(false);notifyDestroyed();
	}
	public void commandAction(Command command, Displayable displayable) {
		          if(displayable==ChapterList){
			if (command == openCommand || command == List.SELECT_COMMAND
			) {
				display.setCurrent(reader);
				// List indexes are 0-based and resource names 1-based, so index 0 opens "1".
				reader.ShowBook(Integer.toString(ChapterList.getSelectedIndex()+1));
				if(I.h==0){
					reader.addCommand(findCommand);
					reader.addCommand(backCommand);
					reader.setCommandListener(reader);
				}
			} else if (command == exitCommand) {
				exitRequested();
			} else if (command == helpCommand || command == aboutCommand) {
				Form help = new Form(command.getLabel());
				if (command == aboutCommand) {
					help.append(Text(40) + Text(41).trim() + Text(42)
					);
				} else {
					help.append(Text(43));
				}
				display.setCurrent(help);
				help.addCommand(backCommand);
				help.setCommandListener(this);
			} else if(command == settingsCommand){//Settings
				Form settings = new Form(command.getLabel());
				ChoiceGroup fontSize=new ChoiceGroup(Text(18), Choice.EXCLUSIVE, new String[]{Text(19), Text(20), Text(21), Text(22)}, null);
				settings.append(fontSize);
				// The low two bits of I.f pick one of the four font size entries.
				fontSize.setSelectedIndex(I.f & 0x3 , true);
				// Check 0 maps to I.f bit 2, check 1 to I.f bit 7 and check 2 to I.l bit 1, so the
				// index order differs from the bit order.
				ChoiceGroup checks=new ChoiceGroup(null, ChoiceGroup.MULTIPLE, new String[]{Text(23),Text(39),Text(24)}, null);
				settings.append(checks);
					checks.setSelectedIndex(0, (I.f&4) != 0);
					checks.setSelectedIndex(2, (I.l&2) != 0);
					checks.setSelectedIndex(1, (I.f&0x80) != 0);
				ChoiceGroup skins=new ChoiceGroup(Text(25), ChoiceGroup.MULTIPLE, new String[]{Text(26),Text(27)}, null);
				settings.append(skins);
					skins.setSelectedIndex(0, (I.l&1) != 0);
					skins.setSelectedIndex(1, I.v != 0);
				ChoiceGroup hyphenation=new ChoiceGroup(Text(29), Choice.EXCLUSIVE, new String[]{Text(30), Text(31)}, null);
				settings.append(hyphenation);
				hyphenation.setSelectedIndex(I.c, true);
				display.setCurrent(settings);
				settings.addCommand(backCommand);
				settings.setCommandListener(this);
			} else if (command==menuCommand) {
				List menu=new List(command.getLabel(), List.IMPLICIT);
				menu.append(settingsCommand.getLabel(), null);
				menu.append(helpCommand.getLabel(), null);
				menu.append(aboutCommand.getLabel(), null);
				menu.append(exitCommand.getLabel(), null);
				menu.addCommand(menuCommand);
				menu.addCommand(backCommand);
				menu.setCommandListener(this);
				display.setCurrent(menu);
			}
		         }else if(menuCommand.getLabel().equals(((Screen)displayable).getTitle())){
		        	 display.setCurrent(ChapterList);
		        	 if(command!=backCommand){
		        	 // Indexes follow the order in which the menu entries were appended. The
		        	 // chosen command is dispatched again as if it came from ChapterList, so
		        	 // settings, help or about replace the list that was just shown.
		        	 switch(((List)displayable).getSelectedIndex()){		
		        	 case 0: command=settingsCommand; break;
		        	 case 1: command=helpCommand;     break;
		        	 case 2: command=aboutCommand;    break;
		        	 case 3:
		    		         command=exitCommand; break;  
		        	 }                commandAction(command, ChapterList);
		        	 }
		         }else if(findOkCommand.getLabel().equals(((Screen)displayable).getTitle())){
			// Only OK stores the text and constraints. Back returns to the reader without
			// searching.
			if(command==findOkCommand){
				TextBox tb = (TextBox) displayable;
				lastText=tb.getString();
				searchFlags=tb.getConstraints();
				tb.setString(Text(10));
			}
			display.setCurrent(reader);
			// An empty search string runs no search.
			if (command == findOkCommand && lastText.length() > 0){
				reader.findText(lastText);//search
			}
		}else if (command == backCommand) {
				// The info form returns to the reader. Every other screen's Back goes to the
				// chapter list.
				if(((Screen)displayable).getTitle().equals(Text(12))){//information
					display.setCurrent(reader);
				}
				else {
				// Settings are saved only when leaving the form with Back. The get(0..3) indexes
				// depend on the order in which the groups were appended.
				if(settingsCommand.getLabel().equals(((Form)displayable).getTitle())){//settings
					//Settings
					Form settings = (Form)displayable;
					ChoiceGroup fontSize =(ChoiceGroup)settings.get(0);
					ChoiceGroup checks =(ChoiceGroup)settings.get(1);
					ChoiceGroup skins  =(ChoiceGroup)settings.get(2);
					ChoiceGroup hyphenation  =(ChoiceGroup)settings.get(3);
					// Bits 0-1 hold the font size choice, bit 2 the first check and bit 7 the second.
					// For example, choice 2 with both checks gives 2+4, then 0x86.
					I.f = (byte)((fontSize.getSelectedIndex()&3)+(checks.isSelected(0) ? 4:0));
					I.f|= (checks.isSelected(1) ? 0x80:0);
					// Bit 0 is the first skin option and bit 1 the third check, so both set gives
					// 3.
					I.l = (byte)((skins.isSelected(0) ? 1:0)+(checks.isSelected(2) ? 2:0));
					I.v = (byte)(skins.isSelected(1) ? 1:0);
					I.c = (byte)hyphenation.getSelectedIndex();
				}
				display.setCurrent(ChapterList);
				}
			}
	}

	public void searchDialog(){
		// The box holds at most 100 characters and keeps the previous text and constraints.
		TextBox t = new TextBox(findOkCommand.getLabel(), lastText, 100, searchFlags);
		display.setCurrent(t);
		t.addCommand(findOkCommand);
		t.addCommand(backCommand);
		t.setCommandListener(this);
	}
	public void Next() {
		// With 5 chapters and index 4 selected, Next is 5, which is not below 5, so the app exits.
		int Next=ChapterList.getSelectedIndex() + 1;
		if(Next<ChapterList.size()){
			reader.stop();
			ChapterList.setSelectedIndex(Next,true);
			reader.ShowBook(Integer.toString(Next+1));
		}else
		        exitRequested();
	}
	public void InfoDialog(int lineIndex,int lineCount,int textLength,int scrollDelay,int linesPerPage) {
			Form info = new Form(Text(12));;
			// Milliseconds, plus the raw zone offset unless bit 0x20 of I.k is set, are turned
			// into minutes and taken mod 1440 to give minutes since midnight. For example, 750
			// becomes 12:30.
			long time=(System.currentTimeMillis()+((I.k&0x20)!=0 ? 0:TimeZone.getDefault().getRawOffset()))/60000%1440;
			// linesPerPage must be nonzero. The result is scrollDelay scaled by the chapters left, from ms to
			// seconds.
			long eta=((long)scrollDelay*(lineCount-lineIndex)/linesPerPage)/1000;
		info.append(Text(13)+(time/60)+":"+(time%60/10)+(time%60%10)+Text(14)+lineIndex
		+" ("+(lineCount>1 ? lineIndex*100/(lineCount-1) : 0)+Text(15)+lineCount+" ("+textLength+Text(37)
		+eta/3600+":"+(eta%3600/60)+":"+(eta%60)
		+"\n"+Text(25)+":\n  "
		+scrollDelay+" ms");
		display.setCurrent(info);
		info.addCommand(backCommand);
		info.setCommandListener(this);
	}
	// Returns the n-th '|'-terminated entry of the text table I.g
       public static String Text(int n) {
	// The loop runs n+1 times, each pass moving past the next '|'. For "a|b|" and n=1 it returns
	// "b". An index beyond the last '|' returns "".
	int start = 0, pos = -1;
	for(; n >= 0; n--) {
		start = pos + 1;
		if ((pos=I.g.indexOf('|', start)) == -1)
			break;
	}
	return (pos == -1) ? "" : I.g.substring(start, pos);
        }
}
