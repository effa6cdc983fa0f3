package E;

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

/** Класс заставки.
  Канва показывает заставку из файла /Images/_Splash.png, потом показывает nextScreen (список глав). */

class Splash extends Canvas implements CommandListener
 {
  /**
   * equals acts as a setter. The first call takes the midlet and loads the image. The second takes
   * nextScreen and starts the timer. Later calls are ignored, and it always returns false.
   */
  private ML midlet = null;                         // мидлет, задаётся при первом вызове equals
  private Displayable nextScreen = null;
  private Image splashImage = null;
  private Timer timer = null;                       // таймер, управляющий показом заставки

  /** Установка начальных данных на экране заставки
    @param data если в midlet == null, то midlet, иначе nextScreen
   */

  public boolean equals(Object data)
   {
    if (midlet == null)
     {                                              // данных о вызвавшем мидлете нет
      midlet = (ML)data;                            // позаботимся об этом
      // A missing image leaves only the black fill.
      try {splashImage = Image.createImage("/Images/_Splash.png");} catch(Exception e) {}
                                                    // create splash image
     }                                              // обеспечиваем запуск таймера
    else if (nextScreen == null)
     {                                              // start Timer on next call
      nextScreen = (Displayable)data;               // сохраним следующий экран
      startTimer();                                 // запустим таймер
     }
    return false;
   }

  private void startTimer()
   {
    if (timer != null) timer.cancel();              // останавливаем прежний таймер
    timer = new Timer();
    TimerTask task = new TimerTask()                // создадим задачу для таймера
     {
      public void run() {if (timer != null) showAfterSplash();}
                                                    // переключимся на nextScreen после срабатывания
     };
    repaint();                                      // calls paint()
    // After 3000 ms showAfterSplash runs on the timer thread. A key press runs it sooner.
    timer.schedule(task, 3000);                     // scheduling the task - 3 sec
   }

  // shows further in timer or any key pressed
  private void showAfterSplash()
   {
    // timer is set before any key can arrive, because the second equals call starts it before the
    // canvas is shown. Cancelling keeps the task from firing after a key.
    timer.cancel();                                 // останавливаем таймер

    // With a nonzero I.z, nextScreen is shown only once a matching number is typed.
    if (I.z != 0)
     {                                              // задан код доступа
      // The nine-digit limit keeps parseInt inside int range: 999999999 is below 2147483647.
      TextBox ed = new TextBox
       (
        ML.Text(34),
        "",
        9,                                          // max length = 9
        TextField.PASSWORD | TextField.NUMERIC      // numeric password
       );

      Display.getDisplay(midlet).setCurrent(ed);    // show text editor

      ed.addCommand(new Command(ML.Text(5),
                                Command.BACK, 1));  // command priority = 1

      ed.addCommand(new Command(ML.Text(35),
                                Command.OK, 1));

      ed.setCommandListener(this);
     }
    else
     {                                              // код доступа не задан
      Display.getDisplay(midlet).setCurrent(nextScreen);
                                                    // switch to next screen - chapters list
     }
   }

  public void commandAction(Command c, Displayable d)
   {
    // Only OK tests the number. The other command exits.
    if (c.getCommandType() == Command.OK)
     {                                              // нажали enter
      try
       {                                            // проверим введенный код
        // Leading zeros still match, so "007" equals 7. Empty input throws and reaches the alert.
        if (Integer.parseInt(((TextBox)d).getString()) == I.z)
         {
          Display.getDisplay(midlet).setCurrent(nextScreen);
                                                    // switch to next screen - chapters list
          return;
         }
       } catch(NumberFormatException e) {}
      // The alert returns to the same box for another attempt.
      Display.getDisplay(midlet).setCurrent
       (                                            // show alert screen after enter
        new Alert
         (
          ML.Text(34),
          ML.Text(36),
          null,
          AlertType.ERROR                           // message pane type
         ),
        d                                           // show this screen after alert message
       );
     }
    else midlet.exitRequested();                    // клавиша выхода - exit midlet
   }

  /** Заполнение экрана заставки
    @param g Graphics*/

  public void paint(Graphics g)
   {
    // I.h is added to the height, so the image centre moves down by I.h/2. Example: a 160 canvas
    // with I.h 20 centres at 90.
    int width = getWidth(), height = getHeight() + I.h;
    g.setColor(0);                                  // black
    g.fillRect(0, 0, width, height);                // fill black screen
    if (splashImage != null) g.drawImage            // display image in center of screen
     (
      splashImage,                                  // back image
      width / 2, height / 2,                        // x, y of center of screen
      Graphics.HCENTER | Graphics.VCENTER           // align - center
     );
   }

  /** Клавиша нажата - показать следующий экран
    @param keyCode нажатая клавиша */
  protected void keyPressed(int keyCode) {showAfterSplash();}
 }
