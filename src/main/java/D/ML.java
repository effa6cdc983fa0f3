package D;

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

/** Main midlet class
  */
public class ML extends MIDlet implements CommandListener
 {
  public final boolean isColor =   // is color display
   false
   ;

  public final boolean isLight =   // is light display
   false
   ;

  public final boolean bPr =
   true
   ;

  public final boolean bImg =
   true
   ;

  private BookCanvas book = new BookCanvas(this);
  /**
   * Holds the last search entry, which becomes the starting text of the next search box; an empty
   * entry means no search runs.
   */
  public String lastText = "";
  private int textConstraints = 0;
  private Display display;
  /**
   * Row i of this list holds chapter i+1, because titles are appended in the order they are
   * probed, starting at 1.
   */
  public final List ChapterList = new List(Text(0), List.IMPLICIT);
  private final Command openCommand     = new Command(Text( 1), Command.SCREEN, 1);
  private final Command settingsCommand = new Command(Text( 2), Command.SCREEN, 2);
  private final Command helpCommand     = new Command(Text( 3), Command.SCREEN, 3);
  private final Command aboutCommand    = new Command(Text( 4), Command.SCREEN, 4);
  private final Command exitCommand     = new Command(Text( 5), Command.BACK,   1);
  private final Command findCommand     = new Command(Text( 6), Command.OK,     1);
  private final Command backCommand     = new Command(Text( 7), Command.BACK,   1);

  public ML()
   {
    display = Display.getDisplay(this);
   }

  public void startApp()
   {
    // getCurrent is null only before any screen has been set, so the list and splash are built
    // once; a restart after pauseApp shows whatever screen was current.
    Displayable screen = display.getCurrent();

    if (screen == null)
     {
      screen = ChapterList;                        // show chapter list

      boolean hasChapters = false;                 // no open command assigned

      // Probing stops at the first title that throws, so chapters must be numbered without gaps:
      // with chapters 1, 2 and 4, only the first two are listed.
      for (int i = 1; i <= 255; i++)               // generate chapter list
       {
        try
         {
          String title = book.ReadTitle(Integer.toString(i));

          ChapterList.append(title, null);
          
          if (!hasChapters)                        // was no open command
           {
            hasChapters = true;
            ChapterList.addCommand(openCommand);
           }
         }
        catch(Exception e) {break;}                // we are at end
       }

      ChapterList.addCommand(exitCommand);
      ChapterList.addCommand(settingsCommand);
      ChapterList.addCommand(helpCommand);
      ChapterList.addCommand(aboutCommand);
      ChapterList.setCommandListener(this);

      // book.chapter is used as a row index, so it must be below the number of chapters found.
      if (hasChapters) ChapterList.setSelectedIndex(book.chapter, true);

      try
       {                                           // splash screen, then ChapterList
        // Loading by name means a missing or failing splash class leaves the list as the first
        // screen. The two equals calls must run in this order: the first gives Splash the midlet,
        // and the second gives it the list and starts its three-second timer.
        Canvas splash = (Canvas)Class.forName("D.Splash").newInstance();
        splash.equals(this);
        splash.equals(ChapterList);
        screen = splash;
       }
      catch(Exception e) {}
     }

    display.setCurrent(screen);
   }

  public void pauseApp() {book.autoScroll = 0;}         // stop autoscroll thread
  public void destroyApp(boolean unconditional) {book.stop();}        // stop all threads

  /** Call from anywhere to exit application */
  void exitRequested() {destroyApp(false); notifyDestroyed();}

  public void commandAction(Command C, Displayable D)
   {
    if (D == ChapterList)
     {                                 // processing list menu keys
      if ((C == openCommand) || (C == List.SELECT_COMMAND))
       {                                                   // execute book
        display.setCurrent(book);
        // Selecting the first row opens chapter "1".
        book.ShowBook(Integer.toString(ChapterList.getSelectedIndex() + 1));
       } else

      if (C == exitCommand)                                // exit
       {
        exitRequested();
       } else

      if ((C == helpCommand)||(C == aboutCommand))         // show help/about screen
       {
        Form f = new Form(C.getLabel());
        if (C == aboutCommand)
         f.append(Text(40)+Text(41).trim()+Text(42));
        else
         f.append(Text(43));
        display.setCurrent(f);
        f.addCommand(backCommand);
        f.setCommandListener(this);
       } else

      if (C == settingsCommand)
       {
        Form f = new Form(C.getLabel());
        final String[] items = {Text(19),Text(20),Text(21),Text(22)};
        // commandAction reads these four groups back by their positions 0 to 3, so their order
        // must not change.
        f.append(new ChoiceGroup(Text(18), Choice.EXCLUSIVE, items, null));
        f.append(new ChoiceGroup(null, Choice.MULTIPLE, new String[]{Text(23),Text(39),Text(24)}, null));
        f.append(new ChoiceGroup(Text(25), Choice.MULTIPLE, new String[]{Text(26),Text(27)}, null));
        f.append(new ChoiceGroup(Text(29), Choice.EXCLUSIVE, new String[]{Text(30),Text(31)}, null));

        ( (ChoiceGroup)f.get(0) ).setSelectedIndex(I.f&3, true);
        ( (ChoiceGroup)f.get(1) ).setSelectedIndex(0, (I.f&4)!=0);
        ( (ChoiceGroup)f.get(1) ).setSelectedIndex(2, (I.l&2)!=0);
        ( (ChoiceGroup)f.get(1) ).setSelectedIndex(1, (I.f&0x80)!=0);
        ( (ChoiceGroup)f.get(2) ).setSelectedIndex(0, (I.l&1)!=0);
        ( (ChoiceGroup)f.get(2) ).setSelectedIndex(1, I.v!=0);
        ( (ChoiceGroup)f.get(3) ).setSelectedIndex(I.c, true);

        display.setCurrent(f);
        f.addCommand(backCommand);
        f.setCommandListener(this);
       }
     }
     else

    if (findCommand.getLabel().equals(D.getTitle()))
     {                       // processing Search text
      // Any command on the search box returns to the book. Only find saves the entry and its
      // constraints, then sets the box text to Text(10).
      if (C == findCommand)
       {
        TextBox t = (TextBox)D;
        lastText = t.getString();
        textConstraints = t.getConstraints();
        t.setString(Text(10));
       }

      display.setCurrent(book);

      if ((C == findCommand) && (lastText.length() > 0)) book.findText(lastText);

     }
    else

    if (C == backCommand)
     {                              // processing InfoDialog and Settings return key
      // The info form is matched by its title Text(12) and returns to the book. Every other form,
      // including help and about, returns to the list, and only the settings form is saved first.
      if (D.getTitle().equals(Text(12)))             // this is InfoDialog screen
       display.setCurrent(book);
      else
       {
        if (settingsCommand.getLabel().equals(D.getTitle()))
         {
          Form  f = (Form)D;
          ChoiceGroup g0 = (ChoiceGroup)f.get(0);
          ChoiceGroup g1 = (ChoiceGroup)f.get(1);
          ChoiceGroup g2 = (ChoiceGroup)f.get(2);
          ChoiceGroup g3 = (ChoiceGroup)f.get(3);

          // Group 0's index fills bits 0–1 of I.f, and group 1's items add 4 and 0x80 to I.f and 2
          // to I.l; group 2 gives 1 to I.l and sets I.v. For example, index 2 with the first box
          // checked gives I.f = 6. I.f is assigned, not masked, so any other bits it held are
          // cleared.
          I.f =             (byte)((g0.getSelectedIndex()&3) + (g1.isSelected(0)?4:0) );
          I.f |=            (byte)(g1.isSelected(1)?0x80:0)                            ;
          I.l =             (byte)(((g1.isSelected(2)?2:0)) + (g2.isSelected(0)?1:0))  ;
          I.v =             (byte)(g2.isSelected(1)?1:0)                         ;
          I.c =             (byte)g3.getSelectedIndex()                                ;
         }
        display.setCurrent(ChapterList);
       }
     }
   }

  public void searchDialog()
   {
    Displayable d = new TextBox(findCommand.getLabel(), lastText, 100, textConstraints);
    display.setCurrent(d);
    d.addCommand(findCommand);
    d.addCommand(backCommand);
    d.setCommandListener(this);
   }

  public void Next()
   {
    // i is the next row; at the last row (row 2 of 3, so i = 3) the midlet exits instead.
    int i = ChapterList.getSelectedIndex() + 1;
    if (i < ChapterList.size())
     {
      book.stop();
      ChapterList.setSelectedIndex(i, true);
      book.ShowBook(Integer.toString(i + 1));
     } else exitRequested();
   }

  public void InfoDialog(int lineIndex, int lineCount, int textLength, int scrollDelay, int linesPerPage)
   {
    final Form d = new Form(Text(12));         // create info form

    // time of day in minutes
    long t = (System.currentTimeMillis() + (((I.k&0x20) == 0) ? TimeZone.getDefault().getRawOffset() : 0)) / (1000 * 60) % (60 * 24);
    // estimated time for the remaining pages in seconds
    long left = ((long)(lineCount - lineIndex) * scrollDelay / linesPerPage) / 1000;

    // Minutes are zero-padded, so t = 605 prints 10:05. lineIndex = lineCount-1 shows 100
    // percent, and one line shows 0. linesPerPage must be nonzero.
    String s =
     Text(13) + t/60 + ":" + t%60/10 + t%60%10 + Text(14) + lineIndex + " ("+(lineCount>1?(lineIndex*100/(lineCount-1)):0)+Text(15)+
     lineCount + " ("+textLength+Text(37)+left/3600+":"+left%3600/60+":"+left%60+"\n"+Text(25)+":\n  "+scrollDelay+" ms";
    // For 600 remaining lines, a 5000 ms delay and 10 lines per page, left is 300 s and prints
    // 0:5:0, because these fields are not zero-padded. The clock adds the raw time-zone offset
    // unless bit 0x20 of I.k is set.
    d.append(s);                               // fill form

    display.setCurrent(d);                     // show form
    d.addCommand(backCommand);                 // add back button
    d.setCommandListener(this);                // add event handler
   }

  public static String Text(int i)
   {                                                          // get Text segment
    // Returns segment i of I.g, counting from 0. A segment counts only if a '|' closes it: with
    // "A|B|C|", Text(0) is "A" and Text(2) is "C". Text(3) or any higher index returns "", and so
    // does any index when I.g has no '|'.
    int a, b = I.g.indexOf('|');
    for (a = 0; --i >= 0;) {a = b+1; if ((b = I.g.indexOf('|', a)) == -1) break;}
    return (b == -1) ? "" : I.g.substring(a, b);
   }
 }
