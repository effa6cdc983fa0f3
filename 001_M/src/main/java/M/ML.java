package M;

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

/**
 * Chapters are resources named "/1", "/2" and so on. List index i shows resource i+1.
 */
public class ML extends MIDlet implements CommandListener {
  public final boolean isColor = false,
  isLight = true,
  bPr = false,
  bImg = false;
  private BS book = new BS(this);
  public final List ChapterList = new List(Text(0), Choice.IMPLICIT);
  public String lastText = "";
  private int counter = 0;
  private final Command openCommand = new Command(Text(1), Command.SCREEN, 1);
  private final Command settingsCommand = new Command(Text(2), Command.SCREEN, 2);
  private final Command helpCommand = new Command(Text(3), Command.SCREEN, 3);
  private final Command aboutCommand = new Command(Text(4), Command.SCREEN, 4);
  private final Command exitCommand = new Command(Text(5), Command.BACK, 1);
  private final Command searchCommand = new Command(Text(6), Command.OK, 1);
  private final Command backCommand = new Command(Text(7), Command.BACK, 1);
  private Display display = Display.getDisplay(this);

  // Show list of chapters
  public void startApp() {
    Displayable current = display.getCurrent();
    // Only the first start builds the list. A resume after pauseApp shows the screen that was
    // current.
    if(current == null) {
      boolean ok = false;
      // The first title that fails to read ends the scan, so chapter resources must be numbered
      // without gaps.
      for(int i = 1; i <= 255; i++) // at most 255 chapters
        try {
          String Title = book.ReadTitle("/" + String.valueOf(Integer.toString(i)));
          ChapterList.append(Title, null);
          if(!ok) {
            ok = true;
            ChapterList.addCommand(openCommand);
          }
        } catch(Exception e) {
          break;
        }
      ChapterList.addCommand(exitCommand);
      ChapterList.addCommand(settingsCommand);
      ChapterList.addCommand(helpCommand);
      ChapterList.addCommand(aboutCommand);
      ChapterList.setCommandListener(this);
      // An empty list cannot take a selection, so book.chapter is applied only when at least one
      // title was read.
      if(ok)
        ChapterList.setSelectedIndex(book.chapter, true);
      current = ChapterList;
    }
    display.setCurrent(current);
  }
  public void pauseApp() {
    // Autoscroll stays off after a resume.
    book.autoScroll=0; // Automatically stop autoscroll
  }
  public void destroyApp(boolean unconditional) {
    book.stop();
  }
  void exitRequested() {
    destroyApp(false);
    notifyDestroyed();
  }
  // Handle user input
  public void commandAction(Command c, Displayable d) {
    if(d==ChapterList) { // Commands of the chapter list
      if(c==openCommand||c==List.SELECT_COMMAND) { // Open the selected chapter
        display.setCurrent(book);
        // The list index is 0-based and resources are 1-based, so the third entry opens "/3".
        book.ShowBook(Integer.toString(ChapterList.getSelectedIndex()+1));
      } else if(c==exitCommand) { // "Exit" button is pressed
        exitRequested();
      } else if(c==helpCommand||c==aboutCommand) {
        Form form = new Form(c.getLabel());
        
        if(c==aboutCommand) {
          // Author line and program site
          form.append(String.valueOf(new StringBuffer(String.valueOf(Text(40))).append(Text(41).trim()).append(Text(42))));
        } else {
          form.append(Text(43));
        }

        display.setCurrent(form);
        form.addCommand(backCommand);
        form.setCommandListener(this);
      } else if(c==settingsCommand) {
        Form setForm = new Form(c.getLabel());

        ChoiceGroup bookSettings = new ChoiceGroup(Text(18), ChoiceGroup.EXCLUSIVE,
          new String[]{Text(19), Text(20), Text(21), Text(22)},
          null
        );
        setForm.append(bookSettings);
        // Bits 0-1 pick one of the four size entries.
        bookSettings.setSelectedIndex(Config.settings & 3, true);
        
        ChoiceGroup layoutSettings = new ChoiceGroup(null, Choice.MULTIPLE,
          new String[]{Text(23), Text(39), Text(24)}, null);
        setForm.append(layoutSettings);
        layoutSettings.setSelectedIndex(0, (Config.settings & 4) != 0); // bold
        layoutSettings.setSelectedIndex(2, (Config.flags2 & 2) != 0); // always light
        // The selections above use the three-item layout. After the delete, "always light" is item
        // 1, and the save code reads it from there.
        layoutSettings.delete(1); // hide the alignment option

        ChoiceGroup autoScroll = new ChoiceGroup(Text(25), Choice.MULTIPLE,
          new String[] {Text(26), Text(27)}, null);
        setForm.append(autoScroll);
        autoScroll.setSelectedIndex(0, (Config.flags2 & 1) != 0);
        autoScroll.setSelectedIndex(1, Config.optionFlag != 0);

        ChoiceGroup screenOptions = new ChoiceGroup(Text(29), Choice.EXCLUSIVE,
          new String[] {Text(30), Text(31)}, null);
        	setForm.append(screenOptions);
        screenOptions.setSelectedIndex(Config.viewMode, true);

        display.setCurrent(setForm);
        setForm.addCommand(backCommand);
        setForm.setCommandListener(this);
      }
    } else if(c==backCommand) {
      // The back command is shared by the info screen and every form. A title equal to Text(12)
      // returns to the book.
      if(((Screen)d).getTitle().equals(Text(12))) {
        display.setCurrent(book); // info alert
      } else {
        if(((Form)d).getTitle()==settingsCommand.getLabel()) {
          Form form = (Form)d;
          // These indices follow the append order of the settings form.
          ChoiceGroup
            bookColors = (ChoiceGroup) form.get(0),
          layoutSettings = (ChoiceGroup) form.get(1),
          autoScroll = (ChoiceGroup) form.get(2),
          screenOptions = (ChoiceGroup) form.get(3)
            ;
          
          // The value is rebuilt from scratch: with size 1 and bold off, the default 0x41 is saved
          // as 0x01.
          Config.settings = (byte)(
            (bookColors.getSelectedIndex() & 3) +
            ((layoutSettings.isSelected(0)) ? 4 : 0)
            );
          // the alignment option was removed, so "always light" is item 1
          Config.flags2 = (byte)(
            (layoutSettings.isSelected(1) ? 2 : 0) +
            (autoScroll.isSelected(0) ? 1 : 0)
            );
          Config.optionFlag = (byte)(autoScroll.isSelected(1) ? 1 : 0);
          Config.viewMode = (byte)screenOptions.getSelectedIndex();
        }
        display.setCurrent(ChapterList);
      }
    }
  }
  // Search
  public void searchDialog() {
  }

  public void InfoDialog(int h1, int h2, int h3, int h4, int h5) {
  }
  /**
   * Returns the index-th '|'-separated entry of Config.texts. Text(0) is "Список глав" and Text(1)
   * is "Читать". A negative index or one past the last entry gives "".
   */
  public static String Text(int index)
  {
    int txtStart = 0;
    int txtPos = -1;
    for(int i=0; i<=index; i++)
    {
      txtStart = txtPos + 1;
      txtPos = Config.texts.indexOf('|', txtStart);
      if(txtPos == -1) break;
    }
    return (txtPos == -1) ? "" : Config.texts.substring(txtStart, txtPos);
  }

 /**
  * Moves to the next chapter, stopping the book first. At the last chapter it exits the
  * application.
  */
 public void Next() {
    int index=ChapterList.getSelectedIndex()+1;
    if(index<ChapterList.size()) {
      book.stop();
      ChapterList.setSelectedIndex(index,true);
      book.ShowBook(Integer.toString(index+1));
    } else {
      exitRequested();
    }
  }
}
