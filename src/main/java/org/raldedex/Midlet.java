/*
 * Serves as the MIDlet entry point. The constructor stores the instance and the Display in static
 * fields, clears GameCanvas.paused and builds a GameCanvas that starts on a LogoScreen. startApp
 * shows that canvas and resumes it, and pauseApp pauses it.
 */
package org.raldedex;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.LogoScreen;

public class Midlet extends MIDlet
{
	public static GameCanvas canvas;
	public static Midlet instance;
	public static Display dis;
	
	public Midlet() {		
		instance = this;
		dis = Display.getDisplay(this);
		GameCanvas.paused=false;
		canvas = new GameCanvas(new LogoScreen());
	}
	
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}
	protected void pauseApp() {
		canvas.pauseGame();
		
	}

	protected void startApp() {
		dis.setCurrent(canvas);
		canvas.resumeGame();
	}

}
