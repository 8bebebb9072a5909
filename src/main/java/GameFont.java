import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one size and its own colour; setStyle picks plain (0), bold (1), italic (2) or
 * bold italic (3).
 */
public final class GameFont{
	private static final int COLOR=0xFF7000;
	private final int size;
	private Font font;
	GameFont(int size){
		this.size=size;
		setStyle(Font.STYLE_PLAIN);
	}
	void setStyle(int style){
		font=Font.getFont(Font.FACE_PROPORTIONAL,style,size);
	}
	void drawString(Graphics g,String text,int x,int y,int anchor){
		g.setFont(font);
		g.setColor(COLOR);
		g.drawString(text,x,y,anchor);
	}
}
