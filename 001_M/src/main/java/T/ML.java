package T;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.midlet.MIDlet;

public class ML extends MIDlet implements CommandListener {	
    private BS reader = new BS(this);
    public String lastText = "";
    private int index;
    private Display display;
    public final List ChapterList = new List(Text(0), List.IMPLICIT);
    private final Command openCommand = new Command(Text(1), Command.SCREEN, 1);
    private final Command settingsCommand = new Command(Text(2), Command.SCREEN, 2);
    private final Command helpCommand = new Command(Text(3), Command.SCREEN, 3);
    private final Command aboutCommand = new Command(Text(4), Command.SCREEN, 4);
    private final Command exitCommand = new Command(Text(5), Command.BACK, 1);
    private final Command findCommand = new Command(Text(6), Command.OK, 1);
    private final Command backCommand = new Command(Text(7), Command.BACK, 1);
    private final Command nextCommand = new Command(Text(16), Command.OK, 1);
    
    public final boolean isColor = false;
    public final boolean isLight = true;
    public final boolean bPr = false;
    public final boolean bImg = false;

    public ML() {
	    display = Display.getDisplay(this);
    }

    /**
     * The chapter list is built only on the first start. A resume after pauseApp shows again
     * whatever screen was current.
     */
    public void startApp() {
	Displayable current = this.display.getCurrent();
	if (current == null) {
            boolean isPrevBook = false;

            // Books are read as "/1", "/2", ... and the first failing read ends the scan, so
            // numbering must have no gaps. List index i holds book i+1.
            for(int i = 1; i <= 255; i++) {
        		String currentBook = "/" + Integer.toString(i);
                try {
                    String title = reader.ReadTitle(currentBook);
                    
					ChapterList.append(title, null);

                    // The open command is added once, with the first title found.
                    if (!isPrevBook) {
                        ChapterList.addCommand(openCommand);
                        isPrevBook = true;
                    }
                } catch (Exception e) {
                    break;
                }
            }
            if (Config.menuMode != 0) {
            	reader.addCommand(nextCommand);
                reader.addCommand(backCommand);
                reader.setCommandListener(reader);
            }
            ChapterList.addCommand(exitCommand);
            ChapterList.addCommand(settingsCommand);
            ChapterList.addCommand(helpCommand);
            ChapterList.addCommand(aboutCommand);
            ChapterList.setCommandListener(this);
            // Skipped on an empty list, where setting a selection would fail.
            if (isPrevBook)
            	ChapterList.setSelectedIndex(reader.chapter, true);
            current = this.ChapterList;
	}
	display.setCurrent(current);
    }

    /**
     * Stops auto-scrolling while paused; startApp does not restart it.
     */
    public void pauseApp() {
	reader.autoScroll = 0;
    }
    public void destroyApp(boolean unconditional) {
	reader.stop();
    }

    void exitRequested() {
	this.destroyApp(false);
	this.notifyDestroyed();
    }

    public void commandAction(Command c, Displayable d) {
		if (d == ChapterList) {
		    if (c == openCommand || c == List.SELECT_COMMAND) {
		    	reader.ShowBook(Integer.toString(ChapterList.getSelectedIndex() + 1));
		    } else if (c == exitCommand) {
		    	this.exitRequested();
		    } else if (c == helpCommand || c == aboutCommand) {
		    	Form f = new Form(c.getLabel());
		    	// The about text trims entry 41, a run of spaces, between entries 40 and 42.
		    	if (c == aboutCommand)
		    		f.append(Text(40) + Text(41).trim() + Text(42));
		    	else 
		    		f.append(Text(43));			//help screen
		    	Display.getDisplay(this).setCurrent(f);
		    	f.addCommand(backCommand);

		    	f.setCommandListener(this);
		    } else if (c == settingsCommand) {
				Form f = new Form(c.getLabel());
	
				String[] displayValues  = {Text(19), Text(20), Text(21), Text(22)}; //Size: Tiny/Small/Medium/Large
				ChoiceGroup settingGroup = new ChoiceGroup(Text(18), Choice.EXCLUSIVE, displayValues, null);
				settingGroup.setSelectedIndex(Config.displayFlags & 3, true);
				f.append(settingGroup);
				
				// Alignment is deleted right after the flags are set, leaving Bold at 0 and Always
				// light at 1. The save code reads that order.
				String[] modeValues = {Text(23), Text(39), Text(24)	}; //Bold, Alignment, Always light
				ChoiceGroup modesGroup = new ChoiceGroup(null, Choice.MULTIPLE, modeValues, null);
				modesGroup.setSelectedIndex(0,(Config.displayFlags & 4) != 0);
				modesGroup.setSelectedIndex(2,(Config.styleFlags & 2) != 0);
				modesGroup.delete(1);
				f.append(modesGroup);
	
				// Smooth is deleted the same way, so only highlight and vibrate remain.
				String[] autoValues = {Text(26), Text(27), Text(28)	}; //"Auto:" highlight, vibrate, smooth
				ChoiceGroup autoGroup = new ChoiceGroup(Text(25), Choice.MULTIPLE, autoValues, null);
				autoGroup.setSelectedIndex(0,(Config.styleFlags & 1) != 0);
				autoGroup.setSelectedIndex(1,Config.extraOption != 0);
				autoGroup.delete(2);
				f.append(autoGroup);
				
				String[] typeValues = {Text(30), Text(31)}; 	  //Hyphenation: by words/by syllables
				ChoiceGroup typeGroup= new ChoiceGroup(Text(29), Choice.EXCLUSIVE, typeValues, null);
				typeGroup.setSelectedIndex(Config.option, true);
				f.append(typeGroup);
	
				Display.getDisplay(this).setCurrent(f);			
				f.addCommand(backCommand);
				
				f.setCommandListener(this);
		    }
		} else if (c == backCommand) {
		    // Screens titled with entry 12 go back to the reader. All others go back to the
		    // chapter list, and only the settings form, found by its title, is saved first.
		    if (((Screen) d).getTitle().equals(Text(12))) {
		    	Display.getDisplay(this).setCurrent(reader);
		    } else {
		    	if (((Screen) d).getTitle().equals(settingsCommand.getLabel())) {
			    	Form f = (Form) d;
					// Item order follows the append order in the settings branch, so changing one
					// needs the other.
					ChoiceGroup displaySettings	= (ChoiceGroup) f.get(0);
					ChoiceGroup modes 			= (ChoiceGroup) f.get(1);
					ChoiceGroup autochanges 	= (ChoiceGroup) f.get(2);
					ChoiceGroup types 			= (ChoiceGroup) f.get(3);
							
					// Bold with size index 2 gives 4 + 2 = 6.
					Config.displayFlags = (byte)(4 * (modes.isSelected(0) ? 1 : 0) + (displaySettings.getSelectedIndex() & 3));
					Config.styleFlags = (byte)(1 * (autochanges.isSelected(0) ? 1 : 0) + 2 * (modes.isSelected(1) ? 1 : 0));
					Config.extraOption = (byte)(1 * (autochanges.isSelected(1) ? 1 : 0));
					Config.option = (byte)types.getSelectedIndex();
			    }
			    Display.getDisplay(this).setCurrent(ChapterList);
		    }
		}
    }    

	public void searchDialog() {
	}

	/**
	 * Moves to the next book in the list, or exits after the last one.
	 */
	public void Next() {
		int current = ChapterList.getSelectedIndex();
		int next = current+1;
		
		if (next < ChapterList.size()) {
		    reader.stop();
		    this.ChapterList.setSelectedIndex(next, true);
		    reader.ShowBook(Integer.toString(ChapterList.getSelectedIndex() + 1));
		} else {
		    this.exitRequested();
		}
	}

	public void InfoDialog(int bookId, int length, int progress, int percent, int positionInBook) {
	}
	
	/**
	 * Returns the entry between the idx-th and (idx+1)-th '|', so Text(1) is "Читать". A negative
	 * idx, or one past the last '|', gives an empty result, so every entry must end with '|'.
	 */
	public static String Text(int idx) {
	    int start = 0;
	    int end = -1;
	
	    for (; idx >= 0; idx--) {
	        start = end + 1;
	        end = Config.texts.indexOf('|', start);
	        if (end == -1) {
	            break;
	        }
	    }
	    return ((end == -1) ? "" : Config.texts.substring(start, end));
	}
}
