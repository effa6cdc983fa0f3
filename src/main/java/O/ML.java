package O;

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

public class ML extends MIDlet implements CommandListener {
    public final boolean isColor, isLight, bPr, bImg;

    private BookCanvas reader;
    
    /**
     * Last search text; it prefills the next search box and is what reader.findText receives.
     */
    public String lastText;
    /**
     * TextField constraints of the last search box, so the next box opens with the same input
     * mode.
     */
    private int searchFlags;
    
    private Display display;
    public final List ChapterList;
    private final Command openCommand;
    private final Command optionsCommand;
    private final Command helpCommand;
    private final Command aboutCommand;
    private final Command exitCommand;
    private final Command searchCommand;
    private final Command backCommand;
    private final Command jumpCommand;
    
    /**
     * Which screen sent the current command: 1 reader, 2 help or about, 3 options, 4 search, 5
     * info; 0 until a screen has been opened.
     */
    private byte mode;
    
    public ML() {
        isColor = false;
        isLight = false;
        
        bPr = true;
        bImg = true;
        
        reader = new BookCanvas(this);
        
        lastText = "";
        searchFlags = 0;
        
        ChapterList = new List(Text(0), List.IMPLICIT);
        openCommand = new Command(Text(1), Command.SCREEN, 1);
        optionsCommand = new Command(Text(2), Command.SCREEN, 2);
        helpCommand = new Command(Text(3), Command.SCREEN, 3);
        aboutCommand = new Command(Text(4), Command.SCREEN, 4);
        exitCommand = new Command(Text(5), Command.BACK, 1);
        searchCommand = new Command(Text(6), Command.OK, 1);
        backCommand = new Command(Text(7), Command.BACK, 1);
        jumpCommand = new Command(Text(16), Command.OK, 1);
        
        mode = 0;
        display = Display.getDisplay(this);
    }
    
    public void startApp() {
        // getCurrent is null only before anything has been shown, so the list and splash are built
        // once; on a resume after pauseApp the screen already current is shown again.
        Displayable d = display.getCurrent();
        if (d == null) {
            boolean added = false;
            // Chapters are resources "/1" up to "/255"; the first ReadTitle failure ends the scan,
            // so the numbering must have no gaps, and the open command appears only when at least
            // one title was read.
            for (int z=1; z<256; z++) {
                try {
                    String title = reader.ReadTitle("/" + Integer.toString(z));
                    ChapterList.append(title, null);
                    if (!added) {
                        added = true;
                        ChapterList.addCommand(openCommand);
                    }
                } catch (Exception e) {
                    break;
                }
            }
            ChapterList.addCommand(exitCommand);
            ChapterList.addCommand(optionsCommand);
            ChapterList.addCommand(helpCommand);
            ChapterList.addCommand(aboutCommand);
            ChapterList.setCommandListener(this);
            // Skipped for an empty list, where List.setSelectedIndex would throw.
            if (added) ChapterList.setSelectedIndex(reader.chapter, true);
            d = ChapterList;
            
    		try {
    			// Loaded by name so the reader still starts without the splash class; any failure
    			// here leaves the chapter list as the first screen.
    			Canvas splash = (Canvas)(Class.forName("O.Splash").newInstance());
    			splash.equals(this); // 1st call - set MIDlet
    			splash.equals(ChapterList); // 2nd call - set next Displayable and show splash
    			d = splash;
    		} catch (Exception e) {
    		}
        }
        display.setCurrent(d);
    }
    
    public void pauseApp() {
    	reader.autoScroll = 0;
    }
    
    public void destroyApp(boolean unconditional) {
        reader.stop();
    }
    
    /**
     * destroyApp is called by hand because the platform does not call it after notifyDestroyed.
     */
    void exitRequested() {
        destroyApp(false);
        notifyDestroyed();
    }
    
    public void commandAction(Command c, Displayable d) {
        if (d == ChapterList) {
			// SELECT_COMMAND arrives when an item of the IMPLICIT list is picked, so picking a
			// title opens it like the open command.
			if (c == openCommand || c == List.SELECT_COMMAND) {
			    // open file
			    display.setCurrent(reader);
			    // Chapters are 1-based: list index 0 is resource "/1", so ShowBook gets "1".
			    reader.ShowBook(Integer.toString(ChapterList.getSelectedIndex()+1));
			    
			    reader.addCommand(jumpCommand);
			    reader.addCommand(backCommand);
			    mode = 1;
			    // From here the reader canvas handles its own commands, including the jump and
			    // back commands just added.
			    reader.setCommandListener(reader);
			} else if (c == exitCommand) {
			    exitRequested();
			} else if (c == helpCommand || c == aboutCommand) {
			    Form f = new Form(c.getLabel());
			    if (c == aboutCommand) {
			        f.append(
			            Text(40) + Text(41).trim()
			            +Text(42)
			        );
			    } else { // show help
			        f.append(Text(43));
			    }
			    display.setCurrent(f);
			    f.addCommand(backCommand);
			    mode = 2;
			    f.setCommandListener(this);
			} else if (c == optionsCommand) {
			    Form f = new Form(c.getLabel());
			    ChoiceGroup cg;
			    String[] cgs = {Text(19), Text(20), Text(21), Text(22)};
			    f.append(cg=new ChoiceGroup(Text(18), Choice.EXCLUSIVE, cgs, null));
			    // The first group's index is kept in the low two bits of I.f, so only its four
			    // choices fit.
			    cg.setSelectedIndex(I.f & 0x3, true);
			    String[] cgb = {Text(23), Text(39)};
			    f.append(cg=new ChoiceGroup(null, Choice.MULTIPLE, cgb, null));
			    // Bits 0x4 and 0x80 of I.f mirror the two checkboxes of the second group; bit 0x4
			    // of I.k mirrors the single box of the third.
			    cg.setSelectedIndex(0, 0 != (I.f & 0x4));
			    cg.setSelectedIndex(1, 0 != (I.f & 0x80));
			    String[] cgk = {Text(28)};
			    f.append(cg=new ChoiceGroup(Text(25), Choice.MULTIPLE, cgk, null));
			    cg.setSelectedIndex(0, 0 != (I.k & 0x4));
			    String[] cgi = {Text(30), Text(31)};
			    f.append(cg=new ChoiceGroup(Text(29), Choice.EXCLUSIVE, cgi, null));
			    cg.setSelectedIndex(I.c, true);
			    display.setCurrent(f);
			    f.addCommand(backCommand);
			    mode = 3;
			    f.setCommandListener(this);
			}
        } else if (mode == 4) { // search dialog
            if (c == searchCommand) {
                TextBox t = (TextBox)d;
                lastText = t.getString();
                searchFlags = t.getConstraints();
                t.setString(Text(10));
            }
            display.setCurrent(reader);
            if (c == searchCommand && lastText.length() > 0)
                reader.findText(lastText);
        } else if (c == backCommand) {
            if (mode == 5) { // info dialog
                display.setCurrent(reader);
            } else {
	            // Only the options form is read back; help and about forms (mode 2) just return to
	            // the list.
	            if (mode == 3) { // options
	                Form f = (Form)d;
	                // Indexes 0 to 3 follow the append order in the options builder, so both
	                // places must change together.
	                ChoiceGroup cg0 = (ChoiceGroup)f.get(0);
	                ChoiceGroup cg1 = (ChoiceGroup)f.get(1);
	                ChoiceGroup cg2 = (ChoiceGroup)f.get(2);
	                ChoiceGroup cg3 = (ChoiceGroup)f.get(3);

	                // Rebuilds I.f, clearing every bit but 0x3, 0x4 and 0x80. Example: index 2
	                // with both boxes checked sets 0x2, 0x4 and 0x80, which the builder reads back
	                // as the same choices.
	                I.f = (byte)((cg0.getSelectedIndex() & 0x3)
	                	+ (cg1.isSelected(0) ? 0x4 : 0));

	                I.f |= cg1.isSelected(1) ? 0x80 : 0;
	                
	                // Only bit 0x4 of I.k changes; its other bits are kept.
	                if (cg2.isSelected(0))
	                	I.k |= 0x4;
	                else
	                	I.k &= ~0x4;

	                I.c = (byte)cg3.getSelectedIndex();
	            }
	            display.setCurrent(ChapterList);
            }
        }
    }
    
    public void searchDialog() {
	    // A fresh box each time, capped at 100 characters and prefilled with the last text and
	    // constraints.
	    TextBox t = new TextBox(searchCommand.getLabel(), lastText, 100, searchFlags);

	    display.setCurrent(t);
	    t.addCommand(searchCommand);
	    t.addCommand(backCommand);
	    mode = 4;
	    t.setCommandListener(this);
    }
    /**
     * Moves to the chapter after the selected one and exits the MIDlet after the last. Example:
     * with index 0 selected, i is 1, index 1 is selected and ShowBook gets "2".
     */
    public void Next() {
	    int i = ChapterList.getSelectedIndex() + 1;
	    if (i < ChapterList.size()) {
	    	reader.stop();
            ChapterList.setSelectedIndex(i, true);
            reader.ShowBook(Integer.toString(i+1));
	    } else {
    		exitRequested();
    	}
    }
    
    public void InfoDialog(int lineIndex, int lineCount, int textLength, int scrollDelay, int linesPerPage) {
	    Form f = new Form(Text(12));
	    
	    // Minutes since midnight, local time from getRawOffset (daylight saving not included)
	    // unless bit 0x20 of I.k is set, then UTC. Example: 754 is shown as 12:34, the minutes
	    // split into tens and units for two digits.
	    long d=(System.currentTimeMillis()+(0 == (I.k&0x20) ? TimeZone.getDefault().getRawOffset() : 0))/60000%1440;
	    // Remaining seconds; linesPerPage must not be zero. For example scrollDelay 200,
	    // lineCount-lineIndex 3000 and linesPerPage 1 give 600 s, shown as 0:10:0.
	    long secondsLeft = (long)scrollDelay*(lineCount-lineIndex)/linesPerPage/1000;
	    // Dividing by lineCount-1 makes the last lineIndex read 100. A lineCount of 0 or 1 shows 0
	    // instead of dividing by zero.
	    f.append(Text(13) + (d/60) + ':' + (d%60/10) + (d%60%10) + Text(14) + lineIndex + " (" +
	            (lineCount>1 ? lineIndex*100/(lineCount-1) : 0) + Text(15) +
	            lineCount + " (" + textLength + Text(37) +
	            secondsLeft/3600 + ':' + (secondsLeft%3600/60) + ':' + (secondsLeft%60) +
	            "\n"+Text(25)+":\n  "+scrollDelay+" ms");
	    display.setCurrent(f);
	    
	    // Mode 5 makes the back command return to the reader rather than the list.
	    mode = 5;

	    f.addCommand(backCommand);
	    f.setCommandListener(this);
    }
    
    /**
     * Returns entry number offs of I.g, each entry ended by '|': every loop step moves st past the
     * previous '|' and finds the next. Example: for "a|b|c|", Text(1) ends with st 2, end 3 and
     * returns "b". Text after the last '|', an offs past the end, or a negative offs gives "".
     */
    public static String Text(int offs) {
        int st = 0, end = -1;
        for (; offs >= 0; offs--) {
            st = end + 1;
            end = I.g.indexOf('|', st);
            if (end == -1) break;
        }
        
        return (end == -1 ? "" : I.g.substring(st, end)); 
    }
}
