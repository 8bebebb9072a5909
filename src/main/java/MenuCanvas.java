import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The main menu: the twelve levels and Quit Game. Starting a level loads the images GameCanvas
 * draws, and reset() drops them again on the way back.
 */
public final class MenuCanvas extends Canvas{
	private static final int LEVELS=12;
	// level: the level being played, 0..11. mode 1 is the main menu, 0 while a level runs.
	int level,selection,mode;
	// Five frames each: 0..3 walking, 4 standing.
	Image[] upFrames,downFrames,rightFrames,leftFrames;
	Hyperfactory factory;
	public MenuCanvas(){
		factory=Hyperfactory.instance;
		setFullScreenMode(true);
		mode=1;
	}
	protected void paint(Graphics g){
		g.setColor(0xffffff);
		g.fillRect(0,0,getWidth(),getHeight());
		factory.smallFont.setStyle(1);
		factory.smallFont.drawString(g,"Select level",getWidth()/2,2,Graphics.HCENTER|Graphics.TOP);
		factory.smallFont.setStyle(0);
		for(int i=0;i<=LEVELS;++i){
			if(i==selection){
				g.setColor(0x464646);
				g.fillRect(40,18+i*15,96,15);
			}
			factory.smallFont.drawString(g,i<LEVELS? "Level "+(i+1):"Quit Game",getWidth()/2,19+i*15,Graphics.HCENTER|Graphics.TOP);
		}
	}
	protected void keyPressed(int k){
		if(mode!=1)return;
		switch(getGameAction(k)){
		case Canvas.UP:
			if(selection>0)selection--;
			break;
		case Canvas.DOWN:
			if(selection<LEVELS)selection++;
			break;
		case Canvas.FIRE:
			if(selection==LEVELS){
				factory.destroyApp(true);
				factory.notifyDestroyed();
				return;
			}
			try{startLevel();}
			catch(IOException e){throw new RuntimeException(e.toString());}
			return;
		}
		repaint();
	}
	private void startLevel() throws IOException{
		GameCanvas c=factory.canvas;
		level=selection;
		mode=0;
		upFrames=loadFrames("/up.png");
		downFrames=loadFrames("/down.png");
		rightFrames=loadFrames("/right.png");
		leftFrames=loadFrames("/left.png");
		c.borderImages=new Image[]{Image.createImage("/border_top.png"),Image.createImage("/border_bottom.png"),
				Image.createImage("/border_left.png"),Image.createImage("/border_right.png")};
		c.playerImage=Image.createImage("/player.png");
		c.playerSprite=new Sprite(c.playerImage);
		c.hudBar=Image.createImage("/map"+level+"/hud.png");
		c.hudPlayerMarker=Image.createImage("/marker_player.png");
		c.hudGoalMarker=Image.createImage("/marker_goal.png");
		c.loadLevel();
		factory.controller.state=1;
		factory.display.setCurrent(c);
	}
	// Cuts a strip of five frames side by side.
	private Image[] loadFrames(String name) throws IOException{
		Image strip=Image.createImage(name);
		int w=strip.getWidth()/5;
		Image[] frames=new Image[5];
		for(int i=0;i<5;++i){
			frames[i]=Image.createImage(strip,i*w,0,w,strip.getHeight(),Sprite.TRANS_NONE);
		}
		return frames;
	}
	/**
	 * Drops the images startLevel loaded into the menu, as releaseResources does for the canvas.
	 */
	final void reset(){
		upFrames=null;
		downFrames=null;
		rightFrames=null;
		leftFrames=null;
		System.gc();
	}
}
