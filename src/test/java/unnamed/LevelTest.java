/*
 * Drives level 1 to its end with key presses, one painted frame per loop step: it waits out the
 * load and any pause, closes dialogs with FIRE, and otherwise lets fight steer the hero, then
 * checks that the victory returns to level select with level 2 unlocked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import static unnamed.Host.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Plays level 1 from level select with the keys, as a player would.
 */
@RunWith(HostRunner.class)
public class LevelTest {

    /**
     * The key currently pressed, 0 for none; hold releases it before pressing another.
     */
    static int held;

    /** Holds one key at a time, as a player would. */
    static void hold(int keyCode) {
        if (held != keyCode) {
            if (held != 0) {
                GameCanvas.instance.keyReleased(held);
            }
            if (keyCode != 0) {
                GameCanvas.instance.keyPressed(keyCode);
            }
            held = keyCode;
        }
    }

    /** Walks to the nearest enemy and attacks it; with none left, walks on to the right. */
    static void fight(BattleCanvas battle) {
        Creature hero = BattleCanvas.heroes[0];
        Creature target = null;
        for (int i = 0; i < battle.visibleActors.length; i++) {
            Creature c = battle.visibleActors[i];
            // Only enemies with hp left and a state other than -1 count, and the nearest by
            // horizontal distance wins.
            if (c != null && c.type == 1 && c.hp > 0 && c.state != -1
                    && (target == null || Math.abs(c.x - hero.x) < Math.abs(target.x - hero.x))) {
                target = c;
            }
        }
        // With no target the hero walks right; otherwise rows are matched first to within 16
        // pixels, then the gap is closed to 40, then the hero turns if it faces away, taking face
        // 0 as facing left.
        if (target == null) {
            hold(RIGHT);
        } else if (Math.abs(target.y - hero.y) > 16) {
            hold(target.y < hero.y ? UP : DOWN);
        } else if (Math.abs(target.x - hero.x) > 40) {
            hold(target.x < hero.x ? LEFT : RIGHT);
        } else if ((target.x < hero.x) != (hero.face == 0)) {
            hold(target.x < hero.x ? LEFT : RIGHT);
        } else {
            hold(0);
            // FIRE is pressed and released before the next frame, after any held direction is let
            // go.
            GameCanvas.instance.keyPressed(FIRE);
            GameCanvas.instance.keyReleased(FIRE);
        }
    }

    @Test
    public void playsLevelOneToTheVictoryThatUnlocksLevelTwo() {
        BattleCanvas battle = BattleTest.startLevel();
        MenuScreen.maxLevelIndex = 0;
        int frames = 0;
        while (!(GameCanvas.currentScreen instanceof MenuScreen) && frames++ < 20000) {
            // No keys during the first 100 frames of the load or while screenMode is not 0.
            if (battle.frameCount < 100 || BattleCanvas.screenMode != 0) {
                hold(0);
            } else if (BattleCanvas.dialogShowing) {
                hold(0);
                Host.tap(FIRE);
            } else if (!BattleCanvas.inMenu && !battle.awaitingAction) {
                fight(battle);
            }
            Host.frames(1);
        }
        hold(0);
        Host.frames(1);
        assertEquals(6, ((MenuScreen) GameCanvas.currentScreen).screenState);
        assertEquals(1, MenuScreen.maxLevelIndex);
        // Cleared again so restoreLevel must bring level 2 back by itself.
        MenuScreen.maxLevelIndex = 0;
        BattleCanvas.restoreLevel();
        assertEquals("continue offers levels 1 and 2", 1, MenuScreen.maxLevelIndex);
    }
}
