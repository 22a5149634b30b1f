/*
 * Creates the screen once and keeps it across pauses; a later start only makes it current again.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    public GameScreen screen = null;

    /**
     * The first start creates the screen, loads its music and starts its frame loop; a start after
     * pauseApp only shows the screen again.
     */
    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            // The sound is loaded before the thread starts, so it is ready on the first frame.
            screen.loadSound();
            new Thread(screen).start();
        }
        Display.getDisplay(this).setCurrent(screen);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
