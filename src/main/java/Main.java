import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet
{
  public static Main instance = null;
  public static GameCanvas gameCanvas = null;
  
  public Main() {
    instance = this;
  }
  
  public void startApp()
  {
    // The first start builds and initialises the canvas; a later start after pauseApp only resumes
    // it through showNotify, keeping its state.
    if (gameCanvas == null) {
      gameCanvas = new GameCanvas();
      // The Display is made here before the loop thread asks for it: MicroEmulator's getDisplay is
      // not synchronized, and two first callers at once would each get a Display of their own.
      Display.getDisplay(instance);
      gameCanvas.start();
    }
    else {
      gameCanvas.showNotify();
    }
    Display.getDisplay(instance).setCurrent(gameCanvas);
  }
  
  public void pauseApp()
  {
    if (gameCanvas == null) return;
    gameCanvas.hideNotify();
    if (GameCanvas.gameStatus == 10) GameCanvas.setGameStatus(11);
    GameCanvas.stopMusic();
  }
  
  public void destroyApp(boolean unconditional) {
    if (gameCanvas != null) {
      GameCanvas.quitRequested = true;
      GameCanvas.stopMusic();
      // With the canvas cleared, a later startApp would build and initialise a new canvas.
      gameCanvas = null;
    }
    try
    {
      Thread.sleep(1000L);
    } catch (InterruptedException e) {
    }
    notifyDestroyed();
  }
}
