package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static unnamed.Host.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Starts org.raldedex.Midlet in the host and walks the menu with keys, on the game's own frame
 * loop.
 */
public class MidletStartTest {

    static void waitFor(String what, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Holds a key over two frames of the game loop, then lets it go. */
    static void press(int keyCode) throws Exception {
        GameCanvas.instance.keyPressed(keyCode);
        Thread.sleep(200);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(200);
    }

    @Test
    public void startReachesTheMenuAndEveryEntryOpensItsPageAndReturns() throws Exception {
        Host.start("org.raldedex.Midlet");
        waitFor("the splash page", () -> GameCanvas.currentScreen instanceof MenuScreen);
        final MenuScreen menu = (MenuScreen) GameCanvas.currentScreen;
        assertEquals(0, menu.screenState);
        press(FIRE);
        waitFor("the main menu", () -> menu.screenState == 1);

        int[] pages = {6, 6, 4, 5, 7, 3};
        for (int entry = 0; entry < pages.length; entry++) {
            press(FIRE);
            final int page = pages[entry];
            waitFor("page " + page, () -> menu.screenState == page);
            if (page == 4 || page == 5) {
                press(DOWN);
                assertTrue("page " + page + " scrolls", menu.scrollOffset > 0);
            }
            press(RIGHT_SOFT);
            waitFor("the main menu again", () -> menu.screenState == 1);
            press(DOWN);
        }

        // A scroll button held down turns one page, not one a frame.
        GameCanvas.instance.pointerPressed(10, 10);
        int turns = 0;
        for (int i = 0, last = 0; i < 5; i++) {
            GameCanvas.instance.drawWrappedText(Fonts.smallFont.getIntro(), Image.createImage(320, 240).getGraphics(), 33, 150, 120, 5, 5, 15, 15);
            turns += GameCanvas.instance.scrollOffset != last ? 1 : 0;
            last = GameCanvas.instance.scrollOffset;
        }
        GameCanvas.instance.pointerReleased(10, 10);
        assertEquals(1, turns);

        // A tap on the sixth row, exit, opens its prompt.
        GameCanvas.instance.pointerPressed(160, 205);
        waitFor("exit confirm by touch", () -> menu.screenState == 3);
        GameCanvas.instance.pointerReleased(160, 205);
        press(RIGHT_SOFT);
        waitFor("the main menu again", () -> menu.screenState == 1);

        // The last entry, exit, confirmed leads to the quit page.
        press(UP);
        press(FIRE);
        waitFor("exit confirm", () -> menu.screenState == 3);
        press(LEFT_SOFT);
        waitFor("the quit page", () -> menu.screenState == 9);
    }
}
