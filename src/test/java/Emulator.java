import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts GameMIDlet once in MicroEmulator's Headless runner and waits on what it shows. */
final class Emulator {
    private static Display display;
    private static GameCanvas started;

    static synchronized Display display() throws Exception {
        if (display == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameMIDlet" });
            display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
            started = (GameCanvas) waitForCurrent(GameCanvas.class);
        }
        return display;
    }

    /** The game screen that GameMIDlet showed and runs. */
    static GameCanvas started() throws Exception {
        display().setCurrent(started);
        waitForCurrent(started);
        return started;
    }

    /** A new game screen, shown but not run by a thread: the test steps it. */
    static GameCanvas newGame() throws Exception {
        GameCanvas game = new GameCanvas(display());
        display.setCurrent(game);
        waitForCurrent(game);
        // the hidden screens' threads have ended their last frame
        Thread.sleep(100);
        GameCanvas.frameCounter = 1;
        return game;
    }

    static Displayable waitForCurrent(Object expected) throws Exception {
        for (int i = 0; i < 200; i++) {
            Displayable d = display.getCurrent();
            if (d == expected || expected instanceof Class && ((Class<?>) expected).isInstance(d)) {
                return d;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("not shown: " + expected + ", shown: " + display.getCurrent());
    }

    /** The game screen as painted, as 0xRRGGBB pixels, a row after another. */
    static int[] pixels(GameCanvas game) {
        Image image = Image.createImage(game.getWidth(), game.getHeight());
        game.paint(image.getGraphics());
        return rgb(image);
    }

    /** An image's 0xRRGGBB pixels, a row after another. */
    static int[] rgb(Image image) {
        int[] rgb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    /** The texts a score screen paints, one a line. */
    static String text(ScoreCanvas screen) {
        final StringBuffer text = new StringBuffer();
        screen.paint(new Graphics() {
            public void drawString(String str, int x, int y, int anchor) {
                text.append(str).append('\n');
            }

            public void setColor(int rgb) {
            }

            public void fillRect(int x, int y, int width, int height) {
            }

            public void drawRect(int x, int y, int width, int height) {
            }

            public void setClip(int x, int y, int width, int height) {
            }
        });
        return text.toString();
    }
}
