import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class Hyperfactory extends MIDlet{
	static Hyperfactory instance;
	Display display;
	// Size of a full-screen canvas, read before GameCanvas is made.
	int width,height;
	MenuCanvas menu;
	Controller controller;
	GameFont largeFont,smallFont;
	GameCanvas canvas;
	public Hyperfactory(){
		instance=this;
	}
	protected void startApp(){
		// Made once; on a resume the current screen stays.
		if(display!=null)return;
		display=Display.getDisplay(this);
		largeFont=new GameFont(Font.SIZE_MEDIUM);
		smallFont=new GameFont(Font.SIZE_SMALL);
		menu=new MenuCanvas();
		width=menu.getWidth();
		height=menu.getHeight();
		canvas=new GameCanvas();
		controller=new Controller();
		display.setCurrent(menu);
		controller.start();
	}
	protected void pauseApp(){
	}
	protected void destroyApp(boolean unconditional){
		controller.stop();
	}
}
