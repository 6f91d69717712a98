/*
 * Splash scene drawn on a fixed 320x240 layout. In state 0 it shows the game logo and one logo
 * image on black until frameCounter reaches 20. State 1 then draws the background and runs three
 * timed phases of logo images before switching to a MenuScreen. Images come from skipAnimation and
 * are released by onVisibilityChanged, so renderContent needs them loaded first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LogoScreen extends Scene {

    Image[] logoImages;
    Image gameLogo;
    Image background;
    Image extraImage;
    private int frameCounter;
    int phaseTimer;
    int phase = 0;
    int index1 = 4;
    int index2 = 5;
    int index3 = 6;
    public boolean animating = true;
    public int state;

    /**
     * Loads only the images that are still null, so repeat calls reuse what is already loaded. A
     * load failure is printed and can leave later images null. Then it sets the inherited
     * frameCount to 110.
     */
    public void skipAnimation() {
        try {
            if (gameLogo == null) {
                gameLogo = GraphicsUtil.loadImage(gameLogo, "/gameLogo.png");
            }
            if (logoImages == null) {
                logoImages = new Image[7];
                int i = 0;
                while (i < logoImages.length) {
                    // Images are named /logo0.png to /logo6.png by position.
                    logoImages[i] = GraphicsUtil.loadImage(logoImages[i], "/logo" + i + ".png");
                    i++;
                }
            }
            if (background == null) {
                background = GraphicsUtil.loadImage(background, "/bg.png");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        frameCount = 110;
    }

    /**
     * Releases every loaded image whatever the visible flag says, and nulls the fields so
     * skipAnimation will reload them.
     */
    public void onVisibilityChanged(boolean visible) {
        if (logoImages != null) {
            int i2 = 0;
            while (i2 < logoImages.length) {
                GraphicsUtil.release(logoImages[i2]);
                logoImages[i2] = null;
                i2++;
            }
            logoImages = null;
        }
        if (background != null) {
            GraphicsUtil.release(background);
            background = null;
        }
        if (gameLogo != null) {
            GraphicsUtil.release(gameLogo);
            gameLogo = null;
        }
        if (extraImage != null) {
            GraphicsUtil.release(extraImage);
            extraImage = null;
        }
    }

    protected boolean isReady() {
        return false;
    }

    protected void renderContent(Graphics g) {
        advanceFrameCounter();
        switch (state) {
            case 0:
                if (frameCounter < 20) {
                    g.setColor(0);
                    g.fillRect(0, 0, 320, 240);
                    // The logo is centred, raised 40 pixels, with logo image 2 placed below it.
                    g.drawImage(gameLogo, 160 - (gameLogo.getWidth() / 2), 120 - (gameLogo.getHeight() / 2) - 40, 0);
                    g.drawImage(logoImages[2], 160 - (logoImages[2].getWidth() / 2), (120 + (gameLogo.getHeight() / 2)) - 20, 0);
                    return;
                }
                frameCounter = 41;
                state = 1;
                return;
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, 320, 240);
                g.drawImage(background, (320 - background.getWidth()) / 2, (240 - background.getHeight()) / 2, 0);
                // Phase 0 lasts 8 frames and phase 1 lasts 11; phase 2 lasts 10 and then leaves
                // the scene.
                switch (phase) {
                    case 0:
                        g.drawImage(logoImages[0], 86, (240 - logoImages[0].getHeight()) / 2 - 2 + 10, 0);
                        g.drawImage(logoImages[1], 137, (240 - logoImages[1].getHeight()) / 2 - 5 + 13, 0);
                        g.drawImage(logoImages[2], 186, (240 - logoImages[2].getHeight()) / 2 - 5 + 16, 0);
                        phaseTimer++;
                        if (phaseTimer == 8) {
                            phaseTimer = 0;
                            phase = 1;
                        }
                        return;
                    case 1:
                        phaseTimer++;
                        if (phaseTimer == 11) {
                            phaseTimer = 0;
                            phase = 2;
                        }
                        g.drawImage(logoImages[index1], 85, ((240 - logoImages[1].getHeight()) / 2 - 10) + 12, 0);
                        g.drawImage(logoImages[index2], 137, ((240 - logoImages[1].getHeight()) / 2 - 10) + 12, 0);
                        g.drawImage(logoImages[index3], 189, ((240 - logoImages[1].getHeight()) / 2 - 10) + 12, 0);
                        // Each slot cycles through images 3 to 6. Starting at 4, 5 and 6, the
                        // slots stay one image apart; after the first frame they hold 5, 6 and 3.
                        index1++;
                        if (index1 > 6) {
                            index1 = 3;
                        }
                        index2++;
                        if (index2 > 6) {
                            index2 = 3;
                        }
                        index3++;
                        if (index3 > 6) {
                            index3 = 3;
                        }
                        return;
                    case 2:
                        g.drawImage(logoImages[3], 85, ((240 - logoImages[3].getHeight()) / 2) + 14, 0);
                        g.drawImage(logoImages[2], 138, ((240 - logoImages[2].getHeight()) / 2 - 8) + 20, 0);
                        g.drawImage(logoImages[3], 189, ((240 - logoImages[3].getHeight()) / 2) + 15, 0);
                        phaseTimer++;
                        if (phaseTimer == 10) {
                            // The menu starts at screen state 0, and changeScene is called with
                            // false.
                            MenuScreen menu = new MenuScreen();
                            menu.screenState = 0;
                            this.changeScene(menu, false);
                            return;
                        }
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * The counter moves only while animating is true, so clearing it holds state 0 on screen.
     */
    public void advanceFrameCounter() {
        if (animating) {
            this.frameCounter++;
        }
    }

    public void onPause() {
    }
}
