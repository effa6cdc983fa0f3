/*
 * Runs a reader MIDlet. On first start it lists chapter titles read by the BookCanvas from
 * resources "/1" up to "/255", stopping at the first failure. It shows a Splash canvas first when
 * that class loads. Chapter-list commands open a chapter in the canvas or build Help, About and
 * Settings forms, and searchDialog, Next and InfoDialog serve as public entry points. One
 * commandAction handles every screen, telling them apart by identity or title. On Back from the
 * settings form, the choices are packed into bit fields of I, including a rotation setting and bit
 * 2 of I.k. Labels come from Text, which splits I.g at '|'.
 */
package N;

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
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.midlet.MIDlet;

public class ML extends MIDlet implements CommandListener {
	public final boolean isColor=false;
	public final boolean isLight=false;
	public final boolean bPr=true;
	public final boolean bImg=true;
	
	// created before any Text() lookup below
	private BookCanvas book = new BookCanvas(this);

	/**
	 * Last text searched for, reused as the initial content of the next search box.
	 */
	public String lastText = "";
	/**
	 * Constraints of the search box when Find was last used, reapplied by searchDialog; 0 is
	 * TextField.ANY.
	 */
	private int searchConstraints = 0;

	private Display display;
	/**
	 * Entry i holds the title of resource "/" + (i+1).
	 */
	public final List ChapterList;

	private final Command
		cmdOpen     = new Command(Text( 1), Command.SCREEN, 1),
		cmdSettings = new Command(Text( 2), Command.SCREEN, 2),
		cmdHelp     = new Command(Text( 3), Command.SCREEN, 3),
		cmdAbout    = new Command(Text( 4), Command.SCREEN, 4),
		cmdExit     = new Command(Text( 5), Command.BACK,   1),
		cmdFind     = new Command(Text( 6), Command.OK,     1),
		cmdBack     = new Command(Text( 7), Command.BACK,   1)
	;
	
	public ML() {
		ChapterList = new List(Text(0), List.IMPLICIT);
		display = Display.getDisplay(this);
	}
	
	public void startApp() {
		// A non-null current screen means a resume after pause, so the existing screen is kept and
		// nothing is rebuilt.
		Displayable scr = display.getCurrent();
		if(scr == null) {
			boolean addSel=false;
			// Titles must be numbered without gaps, because the first failed read ends the loop.
			// cmdOpen is added once, and only if a title was found.
			for(int i=1; i<=255; ++i) {
				try {
					String t = book.ReadTitle("/" + Integer.toString(i));
					ChapterList.append(t, null);
					if(!addSel) {
						addSel=true;
						ChapterList.addCommand(cmdOpen);
					}
				}
				catch(Exception e) { break; }
			}
			ChapterList.addCommand(cmdExit);
			ChapterList.addCommand(cmdSettings);
			ChapterList.addCommand(cmdHelp);
			ChapterList.addCommand(cmdAbout);
			ChapterList.setCommandListener(this);
			// Selects the entry at book.chapter only when the list is non-empty.
			if(addSel) ChapterList.setSelectedIndex(book.chapter, true);
			scr = ChapterList;
			try {
				// Any failure to load or create the splash is swallowed, and the chapter list is
				// shown first. The two equals calls pass the splash the MIDlet and then its
				// follow-up screen, which starts its timer.
				Canvas splash = (Canvas)Class.forName("N.Splash").newInstance();
				splash.equals(this);
				splash.equals(ChapterList);
				scr = splash;
			}
			catch(Exception e) {}
		}
		display.setCurrent(scr);
	}
	
	public void pauseApp() {
		book.autoScroll=0;
	}

	public void destroyApp(boolean unconditional) {
		book.stop();
	}
	
	/**
	 * The platform does not call destroyApp after notifyDestroyed, so it is called first to stop
	 * the book.
	 */
	void exitRequested() {
		destroyApp(false);
		notifyDestroyed();
	}
	
	public void commandAction(Command c, Displayable s) {
		if(s == ChapterList) {
			if((c == cmdOpen) || (c == List.SELECT_COMMAND)) {
				display.setCurrent(book);
				// List index 0 maps to resource number 1, so index 2 passes "3".
				book.ShowBook(Integer.toString(ChapterList.getSelectedIndex()+1));
			}
			else if(c == cmdExit) exitRequested();
			else if((c==cmdHelp) || (c==cmdAbout)) {
				Form f = new Form(c.getLabel());
				
				if(c == cmdAbout) f.append(
new StringBuffer()
.append(Text(40))
.append(Text(41).trim()).append(Text(42))
.toString());
				
				else f.append(
Text(43) //Help Text
);
				
				display.setCurrent(f);
				f.addCommand(cmdBack);
				f.setCommandListener(this);
			}
			else if(c == cmdSettings) {
				Form settings = new Form(c.getLabel());
				
				 // The exclusive choice is read from bits 0–1 of I.f, at most 3, which matches the
				 // four entries.
				 String[] imgHorSelect={Text(19),Text(20),Text(21),Text(22)};
				ChoiceGroup fontSize = new ChoiceGroup(Text(18), Choice.EXCLUSIVE,imgHorSelect,null);
				settings.append(fontSize);
				fontSize.setSelectedIndex(I.f & 0x03, true);


				String[] imgRotate={"0\u00b0","+90\u00b0","-90\u00b0"};
				ChoiceGroup imgRotateSelect = new ChoiceGroup(null, Choice.EXCLUSIVE,imgRotate,null);
				settings.append(imgRotateSelect);
				// Rotation lives in bits 3–4 of I.f, which must hold 0 to 2 because the group has
				// three entries; otherwise setSelectedIndex throws.
				imgRotateSelect.setSelectedIndex((I.f>>3) & 3, true);


				String[] imgSelect={Text(23),Text(39),Text(24)};
				ChoiceGroup imgLabel = new ChoiceGroup(null, Choice.MULTIPLE,imgSelect,null);
				settings.append(imgLabel);
				// Flags 0 and 1 come from bits 2 and 7 of I.f, and flag 2 from bit 1 of I.l.
				imgLabel.setSelectedIndex(0, (I.f & 0x04) != 0);
				imgLabel.setSelectedIndex(2, (I.l & 2) != 0);	
				imgLabel.setSelectedIndex(1, (I.f & 0x80) != 0);

				String[] nStatus={Text(26),Text(27),Text(28)};
				ChoiceGroup noteStatus = new ChoiceGroup(Text(25), Choice.MULTIPLE,nStatus,null);
				settings.append(noteStatus);
				// Note options mirror bit 0 of I.l, whether I.v is non-zero, and bit 2 of I.k.
				noteStatus.setSelectedIndex(0, (I.l & 1) != 0);
				noteStatus.setSelectedIndex(1, (I.v != 0));
				noteStatus.setSelectedIndex(2, (I.k & 4) != 0);

				//Hyphenation
				 String[] hyphenationModes={Text(30),Text(31)};
				ChoiceGroup hyphenation = new ChoiceGroup(Text(29), Choice.EXCLUSIVE,hyphenationModes,null);
				settings.append(hyphenation);
				// I.c must be 0 or 1 because the group has two entries.
				hyphenation.setSelectedIndex(I.c, true);

				display.setCurrent(settings);
				settings.addCommand(cmdBack);
				settings.setCommandListener(this);
			}
		}
		else if(cmdFind.getLabel().equals(s.getTitle())) {
			if(c == cmdFind) {
				TextBox tb = (TextBox)s;
				lastText = tb.getString();
				searchConstraints = tb.getConstraints();
				tb.setString(Text(10));
			}
			display.setCurrent(book);
			// An empty query only returns to the book.
			if((c == cmdFind) && (lastText.length() > 0))
				book.findText(lastText);
		}
		else if(c == cmdBack) {
			// The info form, titled Text(12), returns to the book; Help, About and Settings forms
			// return to the chapter list.
			if(((Screen)s).getTitle().equals(Text(12))) display.setCurrent(book);
			else {
				if(cmdSettings.getLabel().equals(s.getTitle())) {
					// Items are read by position, which is 0 horizontal, 1 rotation, 2 flags, 3
					// note status, 4 hyphenation. This must follow the append order in the settings
					// branch.
					ChoiceGroup fontSize = (ChoiceGroup)((Form)s).get(0); //imgHorizontal,imgCenter,imgSingleLine,imgProgress
					ChoiceGroup imgLabel = (ChoiceGroup)((Form)s).get(2); //changeAlign,scroll,note

					ChoiceGroup imgRotateSelect=(ChoiceGroup)((Form)s).get(1); //0, +90, -90 degrees
					

					ChoiceGroup noteStatus= (ChoiceGroup)((Form)s).get(3);//note Status
					ChoiceGroup hyphenation = (ChoiceGroup)((Form)s).get(4); //Hyphenation

					// I.f is rebuilt from scratch, so bits 5 and 6 end up cleared. Example: choice
					// index 2, flag 0, rotation index 1 and flag 1 give 2+4 = 6, then 6|(1<<3) =
					// 14, then 14|0x80 = 0x8E.
					I.f = (byte)(			

					 (fontSize.getSelectedIndex()&3)				  // imgHorizontal=2bit
					+(imgLabel.isSelected(0)?4:0)				 // imgCenter=4bit
					);
					
					I.f |= (imgRotateSelect.getSelectedIndex()<<3);


					I.f |= (imgLabel.isSelected(1)?0x80:0);						  //Scroll
			
					// I.l packs note option 0 into bit 0 and flag 2 into bit 1; I.v becomes 1 or 0
					// for note option 1.
					I.l = (byte)(
					 (noteStatus.isSelected(0)?1:0)
			         +(imgLabel.isSelected(2)?2:0)                //paragraph
					);

					I.v = (byte)(
					(noteStatus.isSelected(1)?1:0)
					);


					// Only bit 2 of I.k changes; its other bits, including the bit 32 checked by
					// InfoDialog, keep their values.
					if(noteStatus.isSelected(2))
					{
						I.k|=0x04;
					}
					else{
							I.k&=~0x04;
					    }

					I.c = (byte)(// changed hyphenation
					hyphenation.getSelectedIndex()
					);
				}
				display.setCurrent(ChapterList);
			}
		}
	}

	public void searchDialog() {
		// The title equal to cmdFind's label lets commandAction recognise this box. It opens with
		// the last query and constraints and holds at most 100 characters.
		Displayable tb = new TextBox(cmdFind.getLabel(), lastText, 100, searchConstraints);
		display.setCurrent(tb);
		tb.addCommand(cmdFind);
		tb.addCommand(cmdBack);
		tb.setCommandListener(this);
	}
	
	public void Next() {
		// s is the index of the next entry and s+1 its resource number, so from index 0 it shows
		// "2". From the last chapter the MIDlet exits.
		int s = ChapterList.getSelectedIndex()+1;
		if(s < ChapterList.size()) {
			book.stop();
			ChapterList.setSelectedIndex(s, true);
			book.ShowBook(Integer.toString(s+1));
		}
		else exitRequested();
	}
	
	public void InfoDialog(int lineIndex, int lineCount,int textLength, int scrollDelay, int linesPerPage) {
		Form f = new Form(Text(12));
		long t = System.currentTimeMillis();
		// t ends as minutes since midnight, with the raw zone offset added unless bit 32 of I.k is
		// set. Example: 605 prints as 10:05, minutes split into tens and units for two digits.
		if((I.k & 32)==0)
			t+=TimeZone.getDefault().getRawOffset();
		t/=60000; t%=1440;
		// This is the remaining time in seconds. With scrollDelay 60000, lineIndex 500, lineCount
		// 1000 and linesPerPage 2000 it gives 15. linesPerPage must not be 0.
		long secondsLeft=(long)scrollDelay*(lineCount-lineIndex)/linesPerPage/1000;
		f.append(
new StringBuffer()
.append(Text(13))
.append(t/60).append(":").append(t%60/10).append(t%60%10)
.append(Text(14))
.append(lineIndex).append(" (").append(lineCount>1 ? lineIndex*100/(lineCount-1) : 0).append(Text(15))
.append(lineCount).append(" (")
.append(textLength).append(Text(37)).append(secondsLeft/3600).append(":").append(secondsLeft%3600/60).append(":").append(secondsLeft%60)
.append("\n").append(Text(25)).append(":\n  ").append(scrollDelay).append(" ms")
.toString()
);
		display.setCurrent(f);
		f.addCommand(cmdBack);
		f.setCommandListener(this);
	}

	/**
	 * Returns field number no (from 0) of I.g, each field ending with '|'. For "A|B|C|", Text(1)
	 * passes two separators and returns "B". A negative no, a number past the last '|', or
	 * trailing text gives "".
	 */
	public static String Text(int no) {int s=0;
		int e=-1;
		for(;no>=0;--no) {
			s=e+1;
			e=I.g.indexOf('|',s);
			if(e==-1) break;
		}
		if(e==-1) return "";
		else return I.g.substring(s,e);
	}
}
