/*
 * Starts the game once. The first startApp builds the GameCanvas, makes it current and runs its
 * loop on a new thread; later calls, pause and destroy do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    private GameCanvas canvas;

    protected final void startApp() {
        if (canvas == null) {
            Display display = Display.getDisplay(this);
            canvas = new GameCanvas(display);
            display.setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
    }
}
