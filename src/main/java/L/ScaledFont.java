/*
 * Measures and draws text with a bitmap font (a five-row strip image plus a table of glyph
 * widths), or with a proportional system font when those resources can't be loaded. glyphIndex
 * turns each char into a slot, and pos holds running x offsets per slot. charWidth and stringWidth
 * read those offsets, and drawGlyphs uses them to clip each glyph out of the strip. drawString can
 * justify a line by spreading the spare width over the gaps between words.
 */
package L;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScaledFont							// Font
{
	private final ML midlet;
	private final int clipX,clipY,clipWidth,clipHeight;
	private Image f1;
	private Font f2;
	private final String extraChars="\u00a0\u040e\u045e\u0408\u00a4\u0490\u00a6\u00a7\u0401\u00a9\u0404\u00ab\u00ac\u00ad\u00ae\u0407\u00b0\u00b1\u0406\u0456\u0491\u00b5\u00b6\u00b7\u0451\u2116\u0454\u00bb\u0458\u0405\u0455\u0457";
	/**
	 * pos[i] is the left x of slot i, and pos[i+1]-pos[i] is its width without the 1-pixel gap;
	 * pos[224] and pos[225] stay 0, so the catch-all slot 224 measures 1 pixel and draws nothing.
	 */
	private short[] pos;
	private byte size,height;

	public ScaledFont(ML m,int x,int y,int w,int h)
	{
		f1=null;f2=null;
		midlet=m;
		clipX=x;clipY=y;clipHeight=h;clipWidth=w;
		setSize((byte)1);
	}
	/**
	 * Slots are assigned as follows: ASCII 0x20..0x7E go to 0..94, extraChars to 95..126, I.a..I.j
	 * to 127 onward, and anything else to 224. For example, 'A' becomes 33 and 0x0411 becomes 128.
	 */
	private int glyphIndex(char c)
	{
		if(c>=0x20 && c<=0x7E)
		{
			return c-0x20;
		}
		else if(c>=I.a && c<=I.j)
		{
			return 0x20+0x7E-0x20+1+c-I.a;
		}
		else if(c<0x20)
		{
			return pos.length-2;
		}
		else
		{
			int idx=extraChars.indexOf(c);
			if(idx>=0)
				return 0x7E-0x20+1+idx;
			else
				return pos.length-2;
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
	public void setSize(byte index)
	{
		f2=null;pos=new short[226];
		pos[0]=0;pos[224]=0;pos[225]=0;
		try
		{
			// When I.a is 0x41, the strip is drawn over white and frozen into an immutable copy,
			// so transparent pixels come out white.
			if(I.a==0x41)
			{
				Image fn=Image.createImage("/Images/Font"+index+".png");				
				f1=Image.createImage(fn.getWidth(),fn.getHeight());
				Graphics gf=f1.getGraphics();
				gf.setColor(0xFFFFFF);gf.fillRect(0,0,fn.getWidth(),fn.getHeight());
				gf.drawImage(fn,0,0,Graphics.TOP|Graphics.LEFT);
				fn=null;
				f1=Image.createImage(f1);
			}
			else
			{
				f1=Image.createImage("/Images/Font"+index+".png");
			}
			InputStream fw=getClass().getResourceAsStream("/Images/Font"+index+".width");
			// The 194 width bytes become running sums; widths 3 and 5 give pos[1]=3 and pos[2]=8.
			byte[] buf=new byte[194];
			fw.read(buf);fw.close();
			for(int i=0;i<buf.length;i++)
			{
				pos[i+1]=(short)(pos[i]+buf[i]);
			}
			size=index;height=(byte)(f1.getHeight()/5);
		}
		catch(Exception e)
		{
			// no bitmap font available: fall back to the system font
			f1=null;
			size=index==0?(byte)1:index;
			f2=Font.getFont(Font.FACE_PROPORTIONAL,(I.f&0x04)==0?Font.STYLE_PLAIN:Font.STYLE_BOLD,size==1?Font.SIZE_SMALL:size==2?Font.SIZE_MEDIUM:Font.SIZE_LARGE);
			height=(byte)(f2.getHeight()-1);
			// Codes 0x20..0xFF follow ToDisp's byte order: 0xA0..0xBF stand for extraChars, 0xC0
			// and up for letters from I.a, and 0x7F..0x9F hit slot 224 and are skipped. With the
			// default letter range, slots rise with the code, so each pos[i] is set before
			// pos[i+1] is summed from it. Widths are stored one less to match the +1 that
			// charWidth adds.
			for(char c=0x20;c<=0xFF;c++)
			{
				char ch=c;
				if(ch>=0xC0){ch-=0xC0;ch+=I.a;}
				else if(c>=0xA0)
				{
					ch=extraChars.charAt(ch-0xA0);
				}
				int i=glyphIndex(ch);
				if(i<pos.length-2)
					pos[i+1]=(short)(pos[i]+f2.charWidth(ch)-1);
			}
		}
	}
	public String ToDisp(String s)
	{
		if(I.a!=0x41)
			return s;
		// map Unicode Cyrillic letters to their single-byte positions
		String res="";
		for(int i=0;i<s.length();i++)
		{
			char c=s.charAt(i);
			if(c>=0x410 && c<=0x43F)
			{
				c=(char)((short)c-0x410+0xC0);
			}
			else if(c>=0x440 && c<=0x44F)
			{
				c=(char)((short)c-0x440+0xF0);
			}
			res+=c;
		}
		return res;
	}
	public int charWidth(char c)
	{
		int i=glyphIndex(c);
		return pos[i+1]-pos[i]+1;
	}
	public int stringWidth(String str)
	{
			int res=0;
			for(int i=0;i<str.length();i++)
				res+=charWidth(str.charAt(i));
			return res;
	}

	/**
	 * The row is the last posc entry not above the slot, and posx becomes an offset within that
	 * row. Slot 50 is in row 1, so the strip is drawn at x-(pos[50]-pos[44]) and y-height, clipped
	 * to that one glyph.
	 */
	private void drawGlyphs(Graphics gr,String str,int x,int y)
	{
		if(f1!=null)
		{
			for(int i=0;i<str.length();i++)
			{
				char chr=str.charAt(i);
				int idx=glyphIndex(chr);
				int posx=pos[idx],wid=pos[idx+1]-posx,posy=0;
				// first glyph index of each row in the font image
				int[] posc={0,44,84,127,155};
				for(int k=4;k>0;k--)
				{
					if(idx>=posc[k])
					{
						posy=k;
						posx-=pos[posc[k]];
						break;
					}
				}				
				gr.setClip(x,y,wid,height);
				gr.drawImage(f1,x-posx,y-posy*height,Graphics.TOP|Graphics.LEFT);
				x+=wid+1;
			}
			gr.setClip(clipX,clipY,clipWidth,clipHeight);

		}
		else
		{
			gr.setFont(f2);			
			gr.drawString(ToDisp(str),x,y,Graphics.TOP|Graphics.LEFT);
		}
		
	}
	public void drawString(Graphics gr,String str,int x,int y,boolean justify)
	{
		if(justify)
		{
			while(str.endsWith(" "))
			{
				str=str.substring(0,str.length()-1);
			}
			int sp=str.indexOf(' ');
			if(sp>=0 && stringWidth(str)<clipWidth-x*2-1)
			{
				Vector sp2=new Vector();int sw=0,spos=0,swid=0;
				boolean space=sp>0;int ln=str.length();
				for(int i=0;i<ln;i++)
				{
					char c=str.charAt(i);
					if(c==' ')
					{
						if(space)
						{
							space=false;
							sp2.addElement(new Integer(spos));							
							sp2.addElement(new Integer(i));
							sp2.addElement(new Integer(swid));
							sw+=swid;
							swid=0;
						}
						continue;
					}
					else
					{
						if(!space)
						{
							spos=i;space=true;
						}
						swid+=charWidth(c);
					}
				}
				if(space)
				{
					sp2.addElement(new Integer(spos));
					sp2.addElement(new Integer(ln));
					sp2.addElement(new Integer(swid));
					sw+=swid;
				}
				ln=sp2.size()/3;
				if(ln>1)
				{
					// The spare width is dealt out gap by gap, with the remainder carried right:
					// 10 pixels over 3 gaps give 3, 3 and 4.
					int scw=clipWidth-x*2-1-sw;
					for(int i=0;i<ln;i++)
					{
						drawGlyphs(gr,str.substring(((Integer)sp2.elementAt(i*3)).intValue(),((Integer)sp2.elementAt(i*3+1)).intValue()),x,y);
						if(i+1<ln)
						{
							int sy=scw/(ln-i-1);
							x+=((Integer)sp2.elementAt(i*3+2)).intValue()+sy;scw-=sy;
						}
					}
					return;
				}
			}

		}
		drawGlyphs(gr,str,x,y);
	}
}
