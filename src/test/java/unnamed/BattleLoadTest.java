package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static unnamed.Host.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Keys during the loads of a battle, in a JVM of its own: the first load after level select starts
 * with no heroes at all, as when the game has just started.
 */
@RunWith(HostRunner.class)
public class BattleLoadTest {

    @Test
    public void directionKeysWhileABattleLoadsLeaveTheHeroAlone() {
        BattleCanvas battle = BattleTest.startLevel();
        for (int load = 0; load < 2; load++) {
            // Between step 20, which releases the previous scene's actors, and step 70, which
            // builds the heroes anew
            Host.frames(30);
            GameCanvas.instance.keyPressed(RIGHT);
            Host.frames(10);
            GameCanvas.instance.keyReleased(RIGHT);
            Host.frames(100 - battle.frameCount);
            assertEquals(100, battle.frameCount);
            BattleTest.closeDialogs();
            if (load == 0) {
                // the script command that moves level 1 from scene 62 to scene 60
                battle.executeCommand(117, new Object[] {Integer.valueOf(60)}, 1, 0, null);
            }
        }
        assertEquals(60, TileScene.sceneId);
        Creature hero = BattleCanvas.heroes[0];
        int start = hero.x;
        GameCanvas.instance.keyPressed(RIGHT);
        Host.frames(6);
        GameCanvas.instance.keyReleased(RIGHT);
        assertTrue(hero.x > start);
    }
}
