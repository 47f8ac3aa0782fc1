package N;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* небольшая обёртка для стандартного или своего собственного
* моношрифта, с корректной обработкой весов отдельных символов
*/
final class SF
{
	// таблица символов (дельты-координаты левого и правого края)
	// таблица символов и непосредственно Custom-шрифт или системный
	private short charTable[] = null;
	private final String symbols = "\u00A0\u040E\u045E\u0408\u00A4\u0490\u00A6\u00A7" +
		"\u0401\u00A9\u0404\u00AB\u00AC\u00AD\u00AE\u0407\u00B0\u00B1\u0406\u0456" +
		"\u0491\u00B5\u00B6\u00B7\u0451\u2116\u0454\u00BB\u0458\u0405\u0455\u0457";
	private Image glyphImage = null;
	private Font font = null;
	// текущий размер и высота собственно шрифта
	private byte
		size,
		height;
	private final ML owner;

	public SF(ML ref)
	{
		owner = ref;
		setSize((byte)1);
	}

	// реальный индекс (в glyphImage/charTable) для символа
	private int glyphIndex(char ch)
	{
		if (ch >= 32 && ch <= 126)
			// ASCII
			return ch - 32;
		else if (ch >= '\u0410' && ch <= '\u044f')
			// cyrillic
			return ch - '\u0410' + 32 + 95;
		else if (ch < 32)
			// управляющие символы — последний, пустой знак
			return charTable.length - 2;
		int i;
		if ((i = symbols.indexOf(ch)) >= 0) return i + 95;
		// всё остальное — тоже последний знак
		return charTable.length - 2;
	}

	// получить высоту шрифта
	public byte getHeight()
	{
		return height;
	}
	// получить размер шрифта
	public byte getSize()
	{
		return size;
	}
	// установить размер шрифта
	public void setSize(byte to)
	{
		font = null;
		if (to == 0)
		{
			try
			{
				glyphImage =
					Image.createImage("/Images/Font" + to + ".gif");
				String sFont = "";
				int i, iChar;
				short cCodes;
				iChar = 0;
				// в каждом символе sFont упакованы ширины двух знаков по 4 бита
				for (charTable = new short[226], charTable[0] = 0, i = 0;
					i < sFont.length();
					i++)
				{
					cCodes = (short)sFont.charAt(i);
					charTable[iChar + 1] = (short)(charTable[iChar] + (cCodes & 0xf));
					charTable[iChar + 2] = (short)(charTable[iChar + 1] + ((cCodes & 0xf0) >> 4));
					iChar += 2;
				}
				size = to;
				height = (byte)glyphImage.getHeight();
				return;
			}
			catch (Exception e)
			{ // нет картинки шрифта — берём системный
				to = 1;
			}
		}
		// иначе
		size = (to == 0 ? 1 : to);
		glyphImage = null;
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
			size == 1 ? Font.SIZE_SMALL :
			size == 2 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
		height = (byte)(font.getHeight() - (size == 1 ? 0 : 1));
		int c;
		char ch;
		for (charTable = new short[226], charTable[0] = 0, charTable[224] = 0, charTable[225] = 0,
			c = 32;
			c <= 255;
			c++)
		{
			// коды 0xC0..0xFF — кириллица, 0xA0..0xBF — дополнительные символы
			ch = (char)c;
			if (ch >= '\u00c0')
				ch = (char)(ch - 192 + '\u0410');
			else if (ch >= '\u00a0')
				ch = symbols.charAt(ch - 160);
			int i = glyphIndex(ch);
			if (i < charTable.length - 2)
				charTable[i + 1] = (short)(charTable[i] + font.charWidth(ch) - 1);
		}
	}

	// нарисовать строку
	public void drawString(Graphics g, String str, int x, int y)
	{
		int w, i, c;
		if (glyphImage != null)
		{
			short shift;
			// сохранить старый clip
			int cHeight = g.getClipHeight();
			int cWidth = g.getClipWidth();
			int cX = g.getClipX();
			int cY = g.getClipY();
			// каждый символ вырезается клипом из картинки шрифта
			for (i = 0; i < str.length(); i++)
			{
				c = glyphIndex(str.charAt(i));
				shift = charTable[c];
				w = charTable[c + 1] - shift;
				g.setClip(x, y, w, height);
				g.drawImage(glyphImage, x - shift, y, Graphics.TOP | Graphics.LEFT);
				x += w + 1;
			}
			// восстановить старый clip
			g.setClip(cX, cY, cWidth, cHeight);
		}
		else
		{
			g.setFont(font);
			g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// вес определённого символа в текущем шрифте
	public int charWidth(char ch)
	{
		int i = glyphIndex(ch);
		return charTable[i + 1] - charTable[i] + 1;
	}

	// вес строки str в текущем шрифте
	public int stringWidth(String str)
	{
		int i, w = 0;
		for (i = 0; i < str.length(); i++)
			w += charWidth(str.charAt(i));
		return w;
	}
}
// EOF
