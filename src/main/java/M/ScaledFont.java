/*
 * Measures and draws text in a proportional platform font whose size and boldness come from the
 * settings flags, and can justify a line across the width. setSize fills a table of cumulative
 * glyph positions that glyphIndex, charWidth and stringWidth read, so it has to run before any
 * measuring; the constructor calls it. drawString uses those widths to spread words.
 */
package M;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScaledFont
{
  private final ML owner;
  
  private Image fontImage = null;
  private Font font = null;
  private byte height; // Font height
  private byte size; // font size
  private final int x, y, h, w;
  
  private short[] glyphPositions = null;

  private final String extraChars = "\u00a0" + "\u040e\u045e" + "\u0408" + "\u00a4" +
    "\u0490" + "\u00a6" + "\u00a7" + "\u0401" + "\u00a9" + "\u0404" + "\u00ab" +
    "\u00ac\u00ad\u00ae\u0407" + "\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7" +
    "\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457";

  public ScaledFont(ML owner, int x, int y, int w, int h)
  {
    this.owner = owner;
    this.x = x; this.y = y; this.h = h; this.w = w;

    setSize((byte)1); // default size
  }

  /**
   * Maps printable ASCII to 0..94, the 32 extra characters to 95..126 and the 64 Cyrillic codes to
   * 127..190; control and unknown characters share slot 224.
   */
  private int glyphIndex(char c)
  {
    if(c >= 32 && c <= 126) // latin symbols
      return c - 32;
    else if(c >= I.a && c <= I.j)
      return c - I.a + 32 + 95;
    else if(c < 32)
      return glyphPositions.length - 2; // invalid char
    else
    {
      int pos = extraChars.indexOf(c);
      if(pos >= 0) return pos + 95;
      else return glyphPositions.length - 2; // invalid char
    }      
  }

  public byte getHeight()
  {
    return height;
  }

  public byte getSize()
  {
    return size;
  }

  public void setSize(byte newSize)
  {
    font = null;
    glyphPositions = new short[226];
    glyphPositions[0] = 0;

    // Slots 224 and 225 both stay zero, so an unknown character measures 0-0+1 = 1 pixel.
    glyphPositions[224] = 0;

    glyphPositions[225] = 0;

    size = (newSize == 0) ? 1 : newSize;
    fontImage = null;
    font = Font.getFont(Font.FACE_PROPORTIONAL,
                        ((I.f & 4) != 0) ? 1 : 0,
                        (size == 1) ? 8 : ((size == 2) ? 0 : 16) );
    height = (byte)(font.getHeight() - 1);
    // Walks a single-byte code page: 32..126 as is, 160..191 through extraChars, 192..255 to
    // Cyrillic, while 127..159 hit the unknown slot and are skipped. Indices come out in rising
    // order, so each end position builds on the previous one.
    for(char ch=' '; ch<256; ch++)
    {
      char c = ch;
      if(c >= 192)
        c = (char)(c - 192 + I.a);
      else if(c >= 160)
        c = extraChars.charAt(c - 160);

      int index = glyphIndex(c);
      if(index < glyphPositions.length - 2)
        glyphPositions[index+1] = (short)(glyphPositions[index] + font.charWidth(c) - 1);
    }
  }
  
  private void paintText(Graphics g, String str, int x, int y)
  {
    g.setFont(font);
      g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
  }
  
  public void drawString(Graphics g, String str, int x, int y, boolean justify)
  {
    if(justify)
    {
      while(str.endsWith(" "))
        str=str.substring(0,str.length()-1);
      // Justify only when there is a space and the text fits inside a margin of x on each
      // side. Each gap takes an even share of the space still left.
      if(str.indexOf(' ')>=0 && stringWidth(str)<w-x*2-1)
      {
        Vector words=new Vector();int wordsWidth=0,wordWidth=0,start=0;
        boolean inWord=false;
        for(int i=0;i<=str.length();i++)
        {
          // A virtual space after the last character closes the final word.
          char c=i<str.length()?str.charAt(i):' ';
          if(c!=' ')
          {
            if(!inWord){start=i;inWord=true;}
            wordWidth+=charWidth(c);
          }
          else if(inWord)
          {
            inWord=false;
            // Words and their widths alternate in the vector, hence the halving and the i*2
            // indices below.
            words.addElement(str.substring(start,i));
            words.addElement(new Integer(wordWidth));
            wordsWidth+=wordWidth;wordWidth=0;
          }
        }
        int n=words.size()/2;
        // A single word has no gap to widen, so it falls through to plain drawing.
        if(n>1)
        {
          // These are the pixels left over after the words. Each gap takes them divided by the
          // gaps still left, so remainders go rightward: 10 pixels over 3 gaps gives 3, 3, 4.
          int gaps=w-x*2-1-wordsWidth;
          for(int i=0;i<n;i++)
          {
            paintText(g,(String)words.elementAt(i*2),x,y);
            if(i+1<n)
            {
              int space=gaps/(n-i-1);
              x+=((Integer)words.elementAt(i*2+1)).intValue()+space;gaps-=space;
            }
          }
          return;
        }
      }
    }
    paintText(g,str,x,y);
  }
  
  public int charWidth(char c)
  {
    int index = glyphIndex(c);
    // The table stores each glyph's last column, so the width is the difference plus one.
    return glyphPositions[index+1] - glyphPositions[index] + 1;
  }
  
  public int stringWidth(String str)
  {
    int width = 0;
    for(int i=0; i<str.length(); i++) width += charWidth(str.charAt(i));
    return width;
  }
}
