/*
 * Runs one maze level on a full-screen MIDP canvas. The player walks a map of 128-pixel tiles
 * toward a goal zone that depends on the level, while a timer runs, and the final time is turned
 * into a score. loadLevel sets the level's geometry and a window of six tile codes, two columns by
 * three rows, and preloads those tiles. Each tick call advances the timer, tests the goal, moves
 * the player with pixel collision against the six window tiles, scrolls the camera, slides the
 * window and requests a repaint. The key handlers set the flags and direction that tick and paint
 * read. paint draws one of five screens (pause, score, menu, play, win) and loads any missing
 * window tile when it is needed.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class GameCanvas extends Canvas{
	/**
	 * paint checks paused first, then finished (win image), then showingScore, then menuOpen. The
	 * first flag that is set decides the screen.
	 */
	private boolean paused,showingScore,finished,active,menuOpen;
	
	
	/**
	 * playerX/playerY and mapX/mapY are map pixels, with mapX/mapY as the camera's top-left
	 * corner. moveDir and lastKey use 1 up, 2 down, 3 right, 4 left, and moveDir 0 means idle.
	 * frameStep cycles 0..3 while moving. elapsedTime goes up once every 11 unpaused ticks.
	 * menuSel runs from 0 to 3.
	 */
	private int scoreSel,frameStep,playerX,playerY,moveTick,moveDir,lastKey,mapX,mapY,speed,offsetX,offsetY,mapWidth,
	mapHeight,screenWidth,screenHeight,tilesPerRow,menuSel,frameCounter,elapsedTime,score,finalTime,hudWidth,
	hudHeight,hudGoalX,hudGoalY;
	
	
	
	
	/**
	 * Indexed by row*tilesPerRow+column. Only tiles in the current window are kept; the others are
	 * null.
	 */
	private Image[] tileImages;
	/**
	 * These package-visible images and the sprite are never assigned in this class. paint,
	 * drawBorders and checkCollision need them set, and borderImages must hold at least four
	 * images.
	 */
	Image[] borderImages;
	Image playerImage,hudBar,hudPlayerMarker,hudGoalMarker;
	private Image winImage;
	/**
	 * Used only as a collision probe. checkCollision moves it before each test.
	 */
	Sprite playerSprite;
	// Visible tiles, each encoded as row*100+column
	private int[] tileIndices=new int[6];
	/**
	 * Built on the first paint of the score screen and dropped by releaseResources.
	 */
	private String[] scoreLines;
	/**
	 * Reused on every play frame and emptied after drawing, so the clock text needs no new buffer
	 * each frame.
	 */
	private StringBuffer timeBuf;
	Hyperfactory factory;
	/**
	 * speed is the number of pixels moved per step. A step happens every second tick while a
	 * direction key is held.
	 */
	public GameCanvas(){
		factory=Hyperfactory.instance;
		setFullScreenMode(true);
		speed=7;
		screenWidth=factory.width;
		screenHeight=factory.height;
	}
	/**
	 * After this call tileIndices, tileImages and timeBuf are null, so loadLevel must run before
	 * the next tick or paint. The other images nulled here are not restored by loadLevel.
	 */
	final void releaseResources(){

		borderImages=null;
		winImage=null;
		timeBuf = null;
		scoreLines = null;
		playerImage = null;
		playerSprite = null;
		tileImages = null;
		hudGoalMarker = null;
		hudPlayerMarker = null;
		menuOpen=false;
		elapsedTime=0;
		frameCounter=0;
		score=0;
		tileIndices = null;
		System.gc();
	}
	/**
	 * Resets every state flag and counter, then fills in the chosen level's geometry. Tile codes
	 * are row*100+column. For example, level 1's 80 entries hold 10 columns by 8 rows, covering
	 * 1172×984 pixels, and its window {0,1,100,101,200,201} maps to indices 0,1,10,11,20,21.
	 */
	public final  void loadLevel(){
		timeBuf=new StringBuffer("");
		active=false;menuOpen=false;elapsedTime=0;frameCounter=0;score=0;paused=false;showingScore=false;finished=false;scoreSel=0;moveDir=0;frameStep=0;
		// No case matches a level outside 0..11, so the previous level's arrays and sizes would
		// stay in place.
		switch(factory.menu.level){
		case 0:
			tileImages=new Image[121];
			mapWidth=1328;
			mapHeight=1312;
			tileIndices=new int[]{3,4,103,104,203,204};
			hudWidth=52;
			hudHeight=51;
			hudGoalX=59;
			hudGoalY=32;
			playerX=525;
			playerY=150;
			mapX=446;
			mapY=48;
			offsetX=13;
			offsetY=22;
			tilesPerRow=11;
			break;
		case 1:
			tileImages=new Image[80];
			mapWidth=1172;
			mapHeight=984;
			tileIndices=new int[]{0,1,100,101,200,201};
			hudWidth=46;
			hudHeight=38;
			hudGoalX=59;
			hudGoalY=32;
			playerX=183;
			playerY=183;
			mapX=100;
			mapY=60;
			offsetX=83;
			offsetY=55;
			tilesPerRow=10;
			break;
		case 2:
			tileImages=new Image[126];
			mapWidth=1722;
			mapHeight=1098;
			tileIndices=new int[]{302,303,402,403,502,503};
			hudWidth=67;
			hudHeight=43;
			hudGoalX=80;
			hudGoalY=32;
			playerX=405;
			playerY=545;
			mapX=328;
			mapY=430;
			offsetX=21;
			offsetY=33;
			tilesPerRow=14;
			break;
		case 3:
			tileImages=new Image[110];
			mapWidth=1314;
			mapHeight=1260;
			tileIndices=new int[]{6,7,106,107,206,207};
			hudWidth=51;
			hudHeight=49;
			hudGoalX=30;
			hudGoalY=43;
			playerX=850;
			playerY=182;
			mapX=768;
			mapY=80;
			offsetX=82;
			offsetY=54;
			tilesPerRow=11;
			break;
		case 4:
			tileImages=new Image[143];
			mapWidth=1396;
			mapHeight=1596;
			tileIndices=new int[]{102,103,202,203,302,303};
			hudWidth=55;
			hudHeight=62;
			hudGoalX=65;
			hudGoalY=68;
			playerX=400;
			playerY=300;
			mapX=320;
			mapY=180;
			offsetX=16;
			offsetY=44;		
			tilesPerRow=11;
			break;
		case 5:
			tileImages=new Image[140];			
			mapWidth=1262;
			mapHeight=1760;
			tileIndices=new int[]{301,302,401,402,501,502};
			hudWidth=49;
			hudHeight=69;
			hudGoalX=52;
			hudGoalY=54;
			playerX=275;
			playerY=575;
			mapX=200;
			mapY=450;
			offsetX=19;
			offsetY=63;		
			tilesPerRow=10;
			break;
			
		case 6:
			tileImages=new Image[143];
			mapWidth=1378;
			mapHeight=1684;
			tileIndices=new int[]{204,205,304,305,404,405};
			hudWidth=54;
			hudHeight=66;
			hudGoalX=16;
			hudGoalY=51;
			playerX=710;
			playerY=410;
			mapX=620;
			mapY=290;
			offsetX=70;
			offsetY=26;		
			tilesPerRow=11;
			break;
		case 7:
			tileImages=new Image[112];
			mapWidth=1748;
			mapHeight=992;
			// Negative codes lie above the map. tileIndex returns -1000 for them, so they are
			// skipped until moving down adds 100 to every code.
			tileIndices=new int[]{-94,-93,6,7,106,107};
			hudWidth=68;
			hudHeight=39;
			hudGoalX=63;
			hudGoalY=32;
			playerX=965;
			playerY=75;
			mapX=890;
			mapY=0;
			offsetX=69;
			offsetY=75;		
			tilesPerRow=14;
			break;
		case 8:
			tileImages=new Image[117];
			mapWidth=1154;
			mapHeight=1614;
			tileIndices=new int[]{101,102,201,202,301,302};
			hudWidth=76;
			hudHeight=63;
			hudGoalX=53;
			hudGoalY=68;
			playerX=205;
			playerY=275;
			mapX=128;
			mapY=150;
			offsetX=77;
			offsetY=19;		
			tilesPerRow=9;
			break;
		case 9:
			tileImages=new Image[126];
			mapWidth=1786;
			mapHeight=1130;
			tileIndices=new int[]{3,4,103,104,203,204};
			hudWidth=70;
			hudHeight=44;
			hudGoalX=29;
			hudGoalY=40;
			playerX=545;
			playerY=155;
			mapX=470;
			mapY=40;
			offsetX=33;
			offsetY=27;		
			tilesPerRow=14;
			break;
		case 10:
			tileImages=new Image[140];
			mapWidth=1780;
			mapHeight=1284;
			tileIndices=new int[]{-93,-92,7,8,107,108};
			hudWidth=70;
			hudHeight=50;
			hudGoalX=62;
			hudGoalY=44;
			playerX=1030;
			playerY=105;
			mapX=950;
			mapY=0;
			offsetX=6;
			offsetY=105;		
			tilesPerRow=14;
			break;
			
		case 11:
			tileImages=new Image[112];
			mapWidth=1760;
			mapHeight=952;
			tileIndices=new int[]{-92,-91,8,9,108,109};
			hudWidth=70;
			hudHeight=38;
			hudGoalX=65;
			hudGoalY=36;
			playerX=1155;
			playerY=90;
			mapX=1080;
			mapY=0;
			offsetX=3;
			offsetY=90;		
			tilesPerRow=14;
			break;
		}
		
		// Preloads the six window tiles from "/map<level>/map<index>.png". A tile that fails to
		// load stays null, and paint tries it again.
		for(int n=0;n<tileIndices.length;++n){
			int i=0;
			if((i=tileIndex(tileIndices[n]))>=0 && i<tileImages.length){
				try{tileImages[i]=Image.createImage("/map"+factory.menu.level+"/map"+i+".png");}
				catch(IOException e){}
			}
		}
	}
	/**
	 * Draws border 0 at the top, border 1 at the bottom, and borders 2 and 3 down the left and
	 * right edges, starting just below border 0.
	 */
	private void drawBorders(Graphics g){
		g.drawImage(borderImages[0],0 ,0,Graphics.TOP|Graphics.LEFT);
		g.drawImage(borderImages[1],0 ,factory.height-borderImages[1].getHeight(),Graphics.TOP|Graphics.LEFT);
		g.drawImage(borderImages[2],0 ,borderImages[0].getHeight(),Graphics.TOP|Graphics.LEFT);
		g.drawImage(borderImages[3],factory.width-borderImages[3].getWidth(),borderImages[0].getHeight(),Graphics.TOP|Graphics.LEFT);
	}
	public final void paint(Graphics g){
		int i=0,x=0,y=0;

		// The screen is not cleared, so the grey PAUSE strip is drawn over the last frame.
		if(paused ){
			g.setColor(0X9E,0X9E,0X9E);
			g.fillRect(0,(factory.height)/2, 176, 20);
			factory.largeFont.setStyle(1);
			factory.largeFont.drawString(g,"PAUSE",(factory.width)/2,factory.height/2+6,Graphics.HCENTER|Graphics.TOP);
			return;
		}
		if(!finished){		
			if(showingScore){
				if(scoreLines==null){
					scoreLines = new String[]{
							"Submit your score" ,
							"to compete with" ,
							"gamers all around" ,
							"World.This feature" ,
							"will depend on" ,
							"carrier networks and " ,
							"handset compatibility!" };	
				}
				g.setColor(0xffffff);
				g.fillRect(0, 0, factory.width,factory.height);
				drawBorders(g);
				factory.largeFont.setStyle(0);
				factory.largeFont.drawString(g,"Score:",50,30,Graphics.HCENTER|Graphics.TOP);
				factory.largeFont.drawString(g,String.valueOf(score),120,30,Graphics.HCENTER|Graphics.TOP);			
				factory.largeFont.drawString(g,"Time:",50,45,Graphics.HCENTER|Graphics.TOP);
				factory.largeFont.drawString(g,String.valueOf(finalTime),120,45,Graphics.HCENTER|Graphics.TOP);
				
				factory.smallFont.setStyle(0);
				for(i=0;i<scoreLines.length;++i){
					factory.smallFont.drawString(g,scoreLines[i],25,75+i*15 ,Graphics.TOP|Graphics.LEFT);
				}
				factory.largeFont.setStyle(2);
				factory.largeFont.drawString(g,"Menu(*)",0,factory.height,Graphics.BOTTOM|Graphics.LEFT);
				factory.largeFont.drawString(g,"Submit(#)", factory.width,factory.height,Graphics.BOTTOM|Graphics.RIGHT);				
				return;	
			}
			// The menu is also drawn without clearing: a 100×80 box at the bottom left with four
			// 20-pixel rows. The row at 20*menuSel is highlighted.
			if(menuOpen){
				g.setColor(0);
				g.drawRect(0,screenHeight-80,100,80);
				g.setColor(0x464646);
				g.fillRect(1,screenHeight-80+1,99, 20);
				g.fillRect(1,screenHeight-80+41,99, 20);
					
				g.setColor(0x646464);
				g.fillRect(1,screenHeight-80+21,99, 20);
				g.fillRect(1,screenHeight-80+61,99, 19);
				g.setColor(0x9999);
				g.fillRect(1,screenHeight-80+1+(20*menuSel),99, 20);
				factory.smallFont.setStyle(2);
				factory.smallFont.drawString(g,"Continue",18,screenHeight-80+1+5,Graphics.TOP|Graphics.LEFT);
				factory.smallFont.drawString(g,"New Game",18,screenHeight-80+21+5,Graphics.TOP|Graphics.LEFT);
				factory.smallFont.drawString(g,"Main Menu",18,screenHeight-80+41+5,Graphics.TOP|Graphics.LEFT);
				factory.smallFont.drawString(g,"Quit Game", 18,screenHeight-80+61+5,Graphics.TOP|Graphics.LEFT);
				return;
			}
			g.setColor(0xffffff);
			g.fillRect(0, 0, factory.width,factory.height);
			factory.smallFont.setStyle(1);			
			// Memory is shown in units of 1000 bytes.
			factory.smallFont.drawString(g,"memory:"+((Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory())/1000)+"K/"+Runtime.getRuntime().totalMemory()/1000+"K",20,50,Graphics.TOP|Graphics.LEFT);
			for(int n=0;n<tileIndices.length;++n){
				// Turns the tile code into an array index. For example, code 203 with tilesPerRow
				// 11 gives 3+2*11=25.
				if((i=(tileIndices[n]%100)+(tileIndices[n]/100)*tilesPerRow)>=0 && i<tileImages.length){
					// Rows that were shifted in by tick are loaded here, on the first frame that
					// shows them.
					if(tileImages[i]==null){
						try{
							tileImages[i]=Image.createImage("/map"+factory.menu.level+"/map"+i+".png");
						}
						catch(IOException e){}
					}
					if(tileImages[i]!=null){
						// A tile's screen position is its map pixel position minus the camera. For
						// example, index 25 with 11 per row is at (3*128, 2*128), so it is drawn
						// at (384-mapX, 256-mapY).
						g.drawImage(tileImages[i],((i%tilesPerRow)<<7)-mapX,((i/tilesPerRow)<<7)-mapY,Graphics.TOP|Graphics.LEFT);
						g.setColor(0xff0000);
					}
				}
			}	
			// The walking frame is drawn 26 pixels above the player image.
			g.drawImage(playerImage,playerX-mapX,playerY-mapY,Graphics.TOP|Graphics.LEFT);	
			y=playerY-mapY-26;
			switch(moveDir){			
			case 1:		
				g.drawImage(factory.menu.upFrames[frameStep],playerX-mapX,y,Graphics.TOP|Graphics.LEFT);
				break;
			case 2:
				g.drawImage(factory.menu.downFrames[frameStep],playerX-mapX,y,Graphics.TOP|Graphics.LEFT);
				break;
			case 3:
				g.drawImage(factory.menu.rightFrames[frameStep],playerX-mapX,y,Graphics.TOP|Graphics.LEFT);
				break;
			case 4:
				g.drawImage(factory.menu.leftFrames[frameStep],playerX-mapX,y,Graphics.TOP|Graphics.LEFT);	
				break;
			// When idle, frame 4 of the last released direction is shown. The initial lastKey of 0
			// uses the down frames.
			case 0:
				switch(lastKey){
				case 1:
					g.drawImage(factory.menu.upFrames[4],playerX-mapX,y,Graphics.TOP|Graphics.LEFT);		
					break;
				case 2:
					g.drawImage(factory.menu.downFrames[4],playerX-mapX,y,Graphics.TOP|Graphics.LEFT);
					break;
				case 3:
					g.drawImage(factory.menu.rightFrames[4],playerX-mapX,y,Graphics.TOP|Graphics.LEFT);
					break;
				case 4:
					g.drawImage(factory.menu.leftFrames[4],playerX-mapX,y,Graphics.TOP|Graphics.LEFT);	
					break;
				case 0:
					g.drawImage(factory.menu.downFrames[4],playerX-mapX,y,Graphics.TOP|Graphics.LEFT);
					break;
				}				
				break;
			}
			drawBorders(g);

			g.drawImage(hudBar,screenWidth-hudWidth-2,2,Graphics.TOP |Graphics.LEFT);
			// The goal marker sits at 2/3 of hudGoalX/hudGoalY. For example, level 0's 59 becomes
			// 118/3 = 39 pixels into the bar.
			g.drawImage(hudGoalMarker,screenWidth-hudWidth-2+(hudGoalX<<1)/3,2+(hudGoalY<<1)/3,Graphics.TOP |Graphics.LEFT);
			// Placed from the camera position mapX/mapY, not from the player, scaled by the
			// HUD-to-map ratio. For example, level 0 starts at mapX 446, which gives 446*52/1328 =
			// 17.
			g.drawImage(hudPlayerMarker,screenWidth-hudWidth-2-6+mapX*hudWidth/mapWidth,4+mapY*hudHeight/mapHeight,Graphics.TOP |Graphics.LEFT);
			// Splits elapsedTime by 60. For example, 125 reads "TIME  2 :5", with no zero padding.
			i=(elapsedTime)/60;
			x=(elapsedTime)%60;
			factory.largeFont.setStyle(0);
			timeBuf.append("TIME  ");
			timeBuf.append(i);		
			timeBuf.append(" :");
			timeBuf.append(x);
			factory.largeFont.drawString(g,timeBuf.toString(),25,6,Graphics.TOP|Graphics.LEFT);	
			timeBuf.delete(0,timeBuf.length());
			factory.largeFont.setStyle(3);			
			factory.largeFont.drawString(g,"Menu(*)", 0,factory.height,Graphics.BOTTOM|Graphics.LEFT);
			factory.largeFont.drawString(g,"Pause(#)", factory.width,factory.height,Graphics.BOTTOM|Graphics.RIGHT);
			return;
		}
		else{
			// Loaded once and kept until releaseResources.
			if(winImage==null){try{winImage=Image.createImage("/go_win.png");}catch(IOException e){}}
			if(winImage!=null){g.drawImage(winImage,factory.width/2-64,factory.height/2-64,Graphics.TOP|Graphics.LEFT); 
			}
		}
	}
	public final  void keyPressed(int k){
		// Game actions are checked first. Every matched case returns, so the raw key switch below
		// runs only for keys with no matching action.
		switch(getGameAction(k)){
		case Canvas.UP:
		case Canvas.KEY_NUM2:
			if(paused)return;
			// Pre-decrements and clamps at 0. The down case clamps at 3, which matches the four
			// menu rows.
			if(menuOpen){menuSel=--menuSel<=0? 0:menuSel;return;}
			if(!showingScore){
				moveDir=1;
				moveTick=0;
			}
			else{
				if(scoreSel==1) scoreSel=0;
			}
			return;
		case Canvas.DOWN:
		case Canvas.KEY_NUM8:			
			if(paused)return;
			if(menuOpen){menuSel=++menuSel>=3? 3:menuSel;return;}
			if(!showingScore){
				moveDir=2;
				moveTick=0;
			}
			else{
				if(scoreSel==0) scoreSel=1;
			}
			return;
		case Canvas.LEFT:
		case Canvas.KEY_NUM4:			
			if(!paused && !showingScore && !menuOpen){
				moveDir=4;
				moveTick=0;
				// Left and right restart the walking frames; up and down keep the current
				// frameStep.
				frameStep=0;
			}
			return;
		case Canvas.RIGHT:
		case Canvas.KEY_NUM6:
			if(!paused && !showingScore && !menuOpen){
				moveDir=3;
				moveTick=0;
				frameStep=0;
			}
			return;
		case Canvas.FIRE:
		case Canvas.KEY_NUM5:
			if(paused)return;
			// Selection 0 closes the menu, 1 restarts the level, 2 returns to factory.menu, and 3
			// exits the MIDlet. menuSel is then reset to 0.
			if(menuOpen){
				switch(menuSel){
				case 0:
					menuOpen=false;
					break;
				case 1:				
					loadLevel();
					break;
				// Frees this level's data before the display switches away.
				case 2:
					releaseResources();
					factory.menu.reset();								
					factory.menu.selection=0;
					factory.menu.mode=1;				
					factory.controller.state=0;
					factory.display.setCurrent(factory.menu);	
					break;
				case 3:
					factory.destroyApp(true);
					factory.notifyDestroyed();
					break;
				}
				menuSel=0;return;				
			}
			// finished is cleared so paint moves from the win image to the score screen. tick
			// already set showingScore.
			if(finished){
				finished=false;
				showingScore=true;
				return;
			}
			return;
			
		}
		// '#' is not blocked by paused, so it is the only key that can end a pause.
		switch(k){
		case -6:
		case '*':			
			if(paused )return;
			if(showingScore){
				releaseResources();
				factory.menu.reset();								
				factory.menu.selection=0;
				factory.menu.mode=1;				
				factory.controller.state=0;
				factory.display.setCurrent(factory.menu);	
				return;		
			}
			menuOpen=true;
			return;
		case -7:
		case '#':
			if(showingScore){
				releaseResources();
				factory.menu.reset();								
				factory.menu.selection=0;
				factory.menu.mode=1;				
				factory.controller.state=0;
				factory.display.setCurrent(factory.menu);	
				return;	
			}
			paused=!paused;
			break;
		
		}
	}
	/**
	 * Stops movement and records the released direction for the idle frame. tick wraps frameStep
	 * before it reaches 4, so the reset here sets it to 0.
	 */
	public final void keyReleased(int k){
		switch ( getGameAction(k)){
		case Canvas.DOWN:
		case Canvas.KEY_NUM8:
			if(showingScore)return;
			lastKey=2;
			moveDir=0;
			if(frameStep<4){frameStep=0;return;}
			frameStep=4;
			return;

		case Canvas.UP:
		case Canvas.KEY_NUM2:
			if(showingScore)return;
			lastKey=1;
			moveDir=0;
			if(frameStep<4){frameStep=0;return;}
			frameStep=4;			
			return;
		case Canvas.RIGHT:
		case Canvas.KEY_NUM6:
			if(showingScore)return;
			lastKey=3;
			moveDir=0;
			if(frameStep<4){frameStep=0;return;}
			frameStep=4;
			return;
		case Canvas.LEFT:
		case Canvas.KEY_NUM4:
			if(showingScore)return;
			lastKey=4;
			moveDir=0;
			if(frameStep<4){
				frameStep=0;
				return;
			}
			frameStep=4;
			return;
		}
	}
	/**
	 * Tests the player at the proposed offset (x,y) against window slot n. The sprite is placed at
	 * the player plus (10,4) in map pixels, and the tile at its map corner is found via <<7.
	 * Pixel-level collision is used. A slot whose tile is unloaded or out of range never blocks.
	 */
	private boolean checkCollision(int x,int y,int n){
		int t=tileIndices[n]%100+tileIndices[n]/100*tilesPerRow;		
		int x0=t%tilesPerRow<<7;
		int y0=t/tilesPerRow<<7;
		if(t<0 || t>=tileImages.length)return false;
		if(tileImages[t]!=null){
			playerSprite.setPosition(playerX+x+10,playerY+y+4);
			return playerSprite.collidesWith(tileImages[t],x0,y0,true);
		}
		else return false;		
	}
	/**
	 * The order matters: timer, goal test, scoring, then movement, then repaint. Because
	 * showingScore makes later ticks return early, the score is computed once.
	 */
	public final void tick(){
		// While paused, on the score screen or in the in-game menu, time and movement stop; only a
		// repaint is requested.
		if(paused || showingScore || menuOpen){repaint();return;}
		// Every 11th tick adds 1 to elapsedTime. For example, 110 ticks add 10.
		if(!showingScore && !paused){ 
	        frameCounter++;
	        if(frameCounter>10){
	            System.gc();
	            elapsedTime++;
	            frameCounter=0;
	        }
		}
        // Each level finishes when the player enters a band near the goal. For example, level 1
        // needs playerX>=1065 and playerY in 550..610.
        switch(factory.menu.level){
        case 0:
        	if(playerX>=1100 && playerX<=1140 && playerY>=700)finished=true;       
            break;
        case 1:
        	if(playerX>=1065 && playerY<=610 && playerY>=550)finished=true;
            break;           
        case 2:
        	if(playerX>=1400 && playerY<=580 && playerY>=530)finished=true; 
            break;
        case 3:
        	if(playerX>=450 && playerY<=800 && playerY>=750)finished=true;
            break;
        case 4:
        	if(playerX>=1095 && playerY<=1230 && playerY>=1180)finished=true;
            break;
        case 5:
        	if(playerX>=840 && playerY<=1030 && playerY>=980)finished=true;
            break;
        case 6:
        	if(playerX<=300 && playerY<=970 && playerY>=920)finished=true;
            break;
        case 7:
        	if(playerY>=560 && playerX<=1180 && playerX>=1140)finished=true;
            break;
        case 8:
        	if(playerX>=860 && playerY<=1330 && playerY>=1280)finished=true;
            break;
        case 9:
        	if(playerX<=500 && playerY<=750 && playerY>=700)finished=true;
            break;
        case 10:
        	if(playerY>=830 && playerX<=1120 && playerX>=1070)finished=true;
            break;
        case 11:
        	if(playerY>=640 && playerX<=1170 && playerX>=1120)finished=true;
            break;
        }
        if(finished)showingScore=true;
        if(showingScore){
        	moveTick=0;
        	frameStep=0;
        	finalTime=elapsedTime;
        	elapsedTime=0;
        	// For example, finalTime 900 gives 450*300/1200+50 = 162, 450 gives 500+125 = 625, 200
        	// gives 1000+166 = 1166, and 0 gives the maximum of 2000.
        	if(finalTime>1200)score=50;
        	else if(finalTime>600 && finalTime<=1200)score=450*(1200-finalTime)/1200+50;
        	else if(finalTime<=600 && finalTime>300)score=500+500*(600-finalTime)/600;
        	else if(finalTime<=300 && finalTime>150)score=1000+500*(300-finalTime)/300;
        	else score=1500+500*(150-finalTime)/150;
        }
		// A step moves speed pixels only if none of the six window tiles collides. The walking
		// frame still advances when a step is blocked.
		switch(moveDir){		
		case 1:
			++moveTick;
			if(moveTick==2){
				moveTick=0;				
				frameStep++;
				if(frameStep==4)frameStep=0;
				if(playerY<=10)break;
				if(!checkCollision(0,-speed,2))if(!checkCollision(0,-speed,3)) if(!checkCollision(0,-speed,0))if(!checkCollision(0,-speed,1))if(!checkCollision(0,-speed,4))if(!checkCollision(0,-speed,5)){
					playerY-=speed;
					// The camera follows only while the player is away from the map edges. For
					// example, with a 180-pixel-high screen, it scrolls while 60 <= playerY <
					// mapHeight-60.
					if(playerY>=(factory.height)/3 && playerY<mapHeight-(factory.height)/3)mapY-=speed;
					offsetY-=speed;										
					// The screen top of the bottom row (slot 4). Once that row is wholly below the
					// screen, it is released and every code moves up one row.
					int y0=((tileIndex(tileIndices[4]))/tilesPerRow<<7)-(mapY);
					// Bottom row scrolled off screen: drop it and shift the window up one row
					if(y0>(factory.height)){							
						{	
							releaseTiles(4,5);
							int n;
							for(n=0;n<tileIndices.length;){
								tileIndices[n]-=100;++n;								
							}
						}
					}
					// Keeps the position inside a tile by wrapping it by 128 at a tile edge.
					if(offsetY<=0)offsetY+=128;
				}
			}
			break;
		case 2:			
			++moveTick;
			if(moveTick==2){
				moveTick=0;				
				frameStep++;
				if(frameStep==4)frameStep=0;
				if(playerY>mapHeight-10)break;
				if(!checkCollision(0,speed,2))if(!checkCollision(0,speed,3))if(!checkCollision(0,speed,4))if(!checkCollision(0,speed,5))if(!checkCollision(0,speed,0))if(!checkCollision(0,speed, 1)){
					playerY+=speed;
					if(playerY>=(factory.height)/3 && playerY<mapHeight-(factory.height)/3)mapY+=speed;
					offsetY+=speed;
					int y0=((tileIndex(tileIndices[0]))/tilesPerRow<<7)-mapY;
					// When the top row has moved more than one whole tile height above the screen,
					// it is dropped and every code moves down one row.
					if(y0<-128){
							releaseTiles(0,1);
							int n;
							for(n=0;n<tileIndices.length;){
								tileIndices[n]+=100;++n;
								
							}
					}
					if(offsetY>=128)offsetY-=128;
				}
			}
			break;
		case 3:						
			++moveTick;
			if(moveTick==2){
				moveTick=0;			 
				frameStep++;
				if(frameStep==4)frameStep=0;
				if(playerX>=mapWidth-10)break;
				if(!checkCollision(speed,0, 2)) if(!checkCollision(speed,0, 3)) if(!checkCollision(speed,0,0 ))  if(!checkCollision(speed,0,1 ))if(!checkCollision(speed,0, 4))if(!checkCollision(speed,0, 5)) {
					playerX+=speed;
					if(playerX>=(factory.width)/3 && playerX<mapWidth-(factory.width)/3)mapX+=speed;
					offsetX+=speed;
					int x0=((tileIndex(tileIndices[2]))%tilesPerRow<<7)-mapX;
					// When only 24 pixels or less of the left column (slot 2) are still visible,
					// that column (slots 0, 2, 4) is released and every code moves one column
					// right.
					if(x0<-104){			
						{
							releaseThreeTiles(0,2,4);							
							int n;
							for(n=0;n<tileIndices.length;){
								tileIndices[n]+=1;++n;							
							}
						}
					}					
					if(offsetX>=128)offsetX-=128;
				}
			}
			break;
		case 4:			
			++moveTick;
			if(moveTick==2){
				moveTick=0;						
				frameStep++;
				if(frameStep==4)frameStep=0;
				if(playerX<=10)break;
				if(!checkCollision(-speed, 0,2))if(!checkCollision(-speed, 0, 3)) if(!checkCollision(-speed,0,0))  if(!checkCollision(-speed,0, 1))  if(!checkCollision(-speed,0, 4))if(!checkCollision(-speed,0, 5)) {
					playerX-=speed;
					if(playerX>=(factory.width)/3 && playerX<mapWidth-(factory.width)/3)mapX-=speed;
					offsetX-=speed;							
					int x0=((tileIndex(tileIndices[3]))%tilesPerRow<<7)-mapX;
					// When the right column (slot 3) starts within the last 24 pixels of the
					// screen or beyond it, that column is released and every code moves one column
					// left.
					if(x0>(factory.width)-24){			
						{
								releaseThreeTiles(1,3,5);
							int n;
							for(n=0;n<tileIndices.length;){
								tileIndices[n]-=1;++n;							
							}
						}
					}
					if(offsetX<=0)offsetX+=128;
				}
			}
			break;
		}
         repaint();
	}
	// Converts a row*100+column tile code into an index of tileImages, or -1000 if it lies outside the map
	private  int  tileIndex(int code) {
		if(code<0)return -1000;
		if(code%100>=tilesPerRow)return -1000;
		return code%100+code/100*tilesPerRow;
	} 
	/**
	 * Nulls the images for two window slots so they can be collected. Slots outside the map are
	 * skipped.
	 */
	private void releaseTiles(int index1, int  index2){
		int i=0;
		if((i=tileIndex(tileIndices[index1]))>=0 && i<tileImages.length){
			tileImages[i]=null;
		}	
		if((i=tileIndex(tileIndices[index2]))>=0 && i<tileImages.length){
			tileImages[i]=null;
		}
		
		System.gc();
	}
	/**
	 * Same as releaseTiles, but for a whole window column of three slots.
	 */
	private void releaseThreeTiles(int index1, int  index2,int index3){
		int i=0;
		if((i=tileIndex(tileIndices[index1]))>=0 && i<tileImages.length){
			tileImages[i]=null;
		}	
		if((i=tileIndex(tileIndices[index2]))>=0 && i<tileImages.length){
			tileImages[i]=null;
		}	
		if((i=tileIndex(tileIndices[index3]))>=0 && i<tileImages.length){
			tileImages[i]=null;
		}		
		System.gc();
	}
}
