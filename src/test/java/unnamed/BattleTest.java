package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static unnamed.Host.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Starts level 1 from level select and plays it through the game's own frame function.
 */
@RunWith(HostRunner.class)
public class BattleTest {

    BattleCanvas battle;

    /** Confirms the first level on the level select page; the battle shows on the next frame. */
    static BattleCanvas startLevel() {
        MenuScreen menu = new MenuScreen();
        menu.screenState = 6;
        menu.isNewGame = true;
        if (GameCanvas.instance == null) {
            Host.canvas(menu);
        } else {
            GameCanvas.setScreen(menu, false);
        }
        Host.frames(2);
        Host.tap(FIRE);
        Host.frames(1);
        return (BattleCanvas) GameCanvas.currentScreen;
    }

    /** Closes the dialogs of the running script until the input lock is gone. */
    static void closeDialogs() {
        for (int i = 0; i < 200 && (BattleCanvas.dialogShowing || BattleCanvas.inMenu); i++) {
            if (BattleCanvas.dialogShowing) {
                Host.tap(FIRE);
            } else {
                Host.frames(1);
            }
        }
        assertFalse(BattleCanvas.inMenu);
    }

    @Before
    public void startLevelOne() {
        battle = startLevel();
    }

    @Test
    public void loadsWithin100FramesAfterLevelSelect() {
        Host.frames(99);
        assertEquals(100, battle.frameCount);
        assertEquals(62, TileScene.sceneId);
        assertEquals(21, BattleCanvas.heroes[0].characterImgId);
        assertTrue(battle.visibleActors.length > 1);
        assertTrue("the start script shows its dialog", BattleCanvas.dialogShowing);
    }

    @Test
    public void heldDirectionMovesTheHeroUntilReleased() {
        Host.frames(100);
        closeDialogs();
        Creature hero = BattleCanvas.heroes[0];
        int start = hero.x;
        GameCanvas.instance.keyPressed(RIGHT);
        Host.frames(2);
        int early = hero.x;
        Host.frames(4);
        assertTrue(early > start);
        assertTrue(hero.x > early);
        GameCanvas.instance.keyReleased(RIGHT);
        Host.frames(1);
        int stopped = hero.x;
        Host.frames(4);
        assertEquals(stopped, hero.x);
        assertFalse(hero.hasState(1));
    }

    @Test
    public void secondPressWithin500msDashes() throws Exception {
        Host.frames(100);
        closeDialogs();
        Creature hero = BattleCanvas.heroes[0];
        Host.tap(RIGHT);
        Thread.sleep(600);
        Host.tap(RIGHT);
        assertFalse("a press after 500 ms disarms the dash", hero.hasState(8));
        Host.tap(RIGHT);
        GameCanvas.instance.keyPressed(RIGHT);
        assertTrue(hero.hasState(8));
    }

    @Test
    public void enemyThatSeesTheHeroApproachesAndAttacks() {
        Host.frames(100);
        closeDialogs();
        Creature hero = BattleCanvas.heroes[0];
        Creature enemy = null;
        for (int i = 0; i < battle.visibleActors.length; i++) {
            if (battle.visibleActors[i] != null && battle.visibleActors[i].type == 1) {
                enemy = battle.visibleActors[i];
                break;
            }
        }
        GameCanvas.instance.keyPressed(RIGHT);
        for (int i = 0; i < 100 && !enemy.activated; i++) {
            Host.frames(1);
        }
        GameCanvas.instance.keyReleased(RIGHT);
        Host.frames(1);
        int distance = Math.abs(enemy.x - hero.x);
        int closest = distance;
        int hp = hero.hp;
        for (int i = 0; i < 2000 && hero.hp == hp; i++) {
            Host.frames(1);
            closest = Math.min(closest, Math.abs(enemy.x - hero.x));
        }
        assertTrue(closest < distance);
        assertTrue(hero.hp < hp);
    }

    @Test
    public void pauseKeyOpensThePauseMenuAndResumeReturns() {
        Host.frames(100);
        closeDialogs();
        Host.tap(LEFT_SOFT);
        Host.frames(1);
        assertEquals(1, BattleCanvas.screenMode);
        assertTrue(BattleCanvas.inMenu);
        Host.tap(FIRE);
        Host.frames(1);
        assertEquals(0, BattleCanvas.screenMode);
        assertFalse(BattleCanvas.inMenu);

        GameCanvas.instance.hideNotify();
        Host.frames(1);
        assertEquals(1, BattleCanvas.screenMode);
        GameCanvas.instance.showNotify();
        Host.tap(FIRE);
        Host.frames(1);
        assertEquals(0, BattleCanvas.screenMode);
        assertFalse(BattleCanvas.inMenu);
    }
}
