/**
 * Drives the running level: about 11 times a second it has the display call the GameCanvas's
 * tick() on its event thread, in turn with key events, while state is not 0.
 */
public final class Controller implements Runnable{
	// 0 while the menu shows, 1 while a level runs.
	int state;
	private volatile boolean running;
	private final Hyperfactory factory;
	private final Runnable step=new Runnable(){
		public void run(){
			if(state!=0)factory.canvas.tick();
		}
	};
	Controller(){
		factory=Hyperfactory.instance;
	}
	void start(){
		running=true;
		new Thread(this).start();
	}
	void stop(){
		running=false;
	}
	public void run(){
		while(running){
			factory.display.callSerially(step);
			try{Thread.sleep(90);}
			catch(InterruptedException e){}
		}
	}
}
