package unnamed;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts MicroEmulator headless on a 320x240 device, with the game's classes on the system class
 * loader, so the tests reach the same statics as the game.
 */
final class Host {

    /** The key codes MicroEmulator sends for the arrows, Enter and the two soft keys. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static Image screen;

    /** Starts the host, and the MIDlet when one is named. */
    static synchronized void start(String midlet) {
        if (screen == null) {
            String[] args = midlet == null
                    ? new String[] {"--appclassloader", "system", "--resizableDevice", "320", "240"}
                    : new String[] {"--appclassloader", "system", "--resizableDevice", "320", "240", midlet};
            Headless.main(args);
            screen = Image.createImage(320, 240);
        }
    }

    /**
     * Starts a game canvas that is not on the display, so its own loop paints nothing and the
     * test paints each frame.
     */
    static GameCanvas canvas(Scene scene) {
        start(null);
        return new GameCanvas(scene);
    }

    static void frames(int count) {
        for (int i = 0; i < count; i++) {
            GameCanvas.instance.paint(screen.getGraphics());
        }
    }

    /** Presses a key for one painted frame, then releases it. */
    static void tap(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        frames(1);
        GameCanvas.instance.keyReleased(keyCode);
    }
}
