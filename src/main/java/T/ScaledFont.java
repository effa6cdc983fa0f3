/*
 * Measures and draws text in a MIDP proportional font, using a table of per-character widths
 * instead of asking the font for each char. setSize picks the font (1 small, 2 medium, others
 * large) and rebuilds the table that charWidth and stringWidth read; the constructor calls it
 * first. drawString draws a line as is or spreads its words across clipWidth.
 */
package T;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScaledFont {	
	/**
	 * Cumulative table: the width of the char in slot i is widths[i+1] - widths[i] + 1, and any
	 * unmapped char uses slot 224, which gives 0 - 0 + 1 = 1.
	 */
	private short[] widths = null;
	private final String charTable = "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7\u0401\u00A9\u0404\u00AB\u00AC"
			+ "\u00AD\u00AE\u0407\u00B0\u00B1\u0406\u0456\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";
	//first entry: non-breaking space
	private Image glyphImage = null;
	private Font font = null;
	private byte size, height;
	private final ML midlet;
	private int clipX, clipY, clipWidth, clipHeight;

	public ScaledFont(final ML midlet, final int x, final int y, final int clipWidth, final int clipHeight) {
		this.midlet = midlet;
		this.clipX = x;
		this.clipY = y;
		this.clipHeight = clipHeight;
		this.clipWidth = clipWidth;

		setSize((byte) 1);
	}

	public void setClip(final int x, final int y, final int clipWidth, final int clipHeight) {
		this.clipX = x;
		this.clipY = y;
		this.clipHeight = clipHeight;
		this.clipWidth = clipWidth;
	}

	// maps a char to its slot in widths; unknown chars get the last slot
	private int charIndex(char ch) {
	        // ' '..'~' map to slots 0..94, the charTable chars to 95..126, and I.a..I.j to
	        // 127..190; for example, I.a gives 32 + 0 + 95 = 127.
	        if (ch >= ' ' && ch <= '~') {
	            return ch - 32;
	        } else
	        if (ch >= I.a && ch <= I.j) {
	            return 32 + (ch - I.a) + 95;
	        } else
	        if (ch >= ' ') {		/* check by extra table */	
	        		int extraCharIndex = charTable.indexOf(ch);
	        		if (extraCharIndex >= 0) {
	        			return extraCharIndex + 32 + 63;
	        		}
	        }
	    return widths.length - 2;
	}

	public byte getHeight() {
		return height;
	}

	public byte getSize() {
		return size;
	}
	
	public void setSize(final byte size) {
		font = null;
		widths = new short[32 * 7 + 2];
		widths[0] = 0;
		widths[224] = 0;
		widths[225] = 0;
		
		this.size = size == 0 ? 1 : size;

		glyphImage = null;
		font = Font.getFont(Font.FACE_PROPORTIONAL, (I.f & 4) != 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN, (this.size == 1 ? Font.SIZE_SMALL : this.size == 2 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE)); 
		height = (byte) (font.getHeight() - 1);
		// Slots are filled in ascending order, and each one builds on the entry before it; codes
		// 127..159 map to slot 224 and are skipped, so the chain stays intact.
		for (char ch = ' '; ch <= 255; ch++) {
			char glyphChar = ch;
			if (glyphChar >= 192) {		//192='А'
				glyphChar -= 192;
				glyphChar += I.a;
				
			} else
			if (glyphChar >= 160)		//non-breaking space and above
				glyphChar = charTable.charAt(ch - 160);
			
			int charIdx = charIndex(glyphChar);
			if (charIdx < widths.length - 2) {
				widths[charIdx + 1] = (short) (widths[charIdx] + font.charWidth(glyphChar) - 1);
			}
		}
	}

	private void drawRaw(final Graphics g, final String text, final int x, final int y) {
		g.setFont(font);
		g.drawString(text, x, y, Graphics.LEFT | Graphics.TOP);
	}

	public void drawString(Graphics g, String str, int x, int y, boolean justify)
	{
		if(justify)
		{
			while(str.endsWith(" "))
				str=str.substring(0,str.length()-1);
			// Justify only when there is a space and the text fits inside a margin of x on each
			// side. Each gap takes an even share of the space still left.
			if(str.indexOf(' ')>=0 && stringWidth(str)<clipWidth-x*2-1)
			{
				Vector words=new Vector();int wordsWidth=0,wordWidth=0,start=0;
				boolean inWord=false;
				// Going one past the end adds a virtual space that flushes the last word; each
				// word is stored as its text followed by its Integer width.
				for(int i=0;i<=str.length();i++)
				{
					char c=i<str.length()?str.charAt(i):' ';
					if(c!=' ')
					{
						if(!inWord){start=i;inWord=true;}
						wordWidth+=charWidth(c);
					}
					else if(inWord)
					{
						inWord=false;
						words.addElement(str.substring(start,i));
						words.addElement(new Integer(wordWidth));
						wordsWidth+=wordWidth;wordWidth=0;
					}
				}
				int n=words.size()/2;
				// A single word has no gap to stretch, so it is drawn plainly, without trailing
				// spaces.
				if(n>1)
				{
					int gaps=clipWidth-x*2-1-wordsWidth;
					for(int i=0;i<n;i++)
					{
						drawRaw(g,(String)words.elementAt(i*2),x,y);
						if(i+1<n)
						{
							// Leftover width is divided over the gaps still remaining, so the
							// remainder goes to the later gaps: 3 words with 11 px spare get 11/2
							// = 5, then 6/1 = 6.
							int space=gaps/(n-i-1);
							x+=((Integer)words.elementAt(i*2+1)).intValue()+space;gaps-=space;
						}
					}
					return;
				}
			}
		}
		drawRaw(g,str,x,y);
	}

	public int charWidth(char ch) {
		int idx = charIndex(ch);
		return widths[idx + 1] - widths[idx] + 1;
	}

	public int stringWidth(final String s) {
		int result = 0;
		for (int i = 0; i < s.length(); i++)
			result += charWidth(s.charAt(i));
		return result;
	}
}
