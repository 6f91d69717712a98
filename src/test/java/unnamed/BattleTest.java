package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static unnamed.Host.*;

import javax.microedition.lcdui.Image;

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

    /** The n-th enemy of the given image in visibleActors. */
    Creature enemy(int image, int n) {
        for (int i = 0; i < battle.visibleActors.length; i++) {
            Creature c = battle.visibleActors[i];
            if (c != null && c.type == 1 && c.characterImgId == image && n-- == 0) {
                return c;
            }
        }
        throw new AssertionError("no enemy " + image);
    }

    /** Puts a creature at (x, y), standing. */
    static void place(Creature c, int x, int y) {
        c.x = c.endx = x;
        c.y = c.endy = y;
    }

    /**
     * Puts the hero at heroX facing the enemy at enemyX, swings the sword and waits for the hit;
     * returns the enemy's hp before it.
     */
    static int swing(Creature hero, int heroX, Creature enemy, int enemyX) {
        place(hero, heroX, 200);
        hero.face = 1;
        place(enemy, enemyX, 200);
        int hp = enemy.hp;
        Host.tap(FIRE);
        for (int i = 0; i < 10 && enemy.hp == hp; i++) {
            Host.frames(1);
        }
        assertTrue(enemy.hp < hp);
        return hp;
    }

    @Test
    public void eachHitTakesItsDamageOnceFromTheRoomItWasCastWith() {
        Host.frames(100);
        closeDialogs();
        Creature hero = BattleCanvas.heroes[0];
        // A sword hit next to an enemy: the hp lost is the damage shown.
        Creature near = enemy(31, 0);
        int hp = swing(hero, 64, near, 94);
        assertEquals(-near.damageShown, hp - near.hp);

        // An effect cast with skill 0 step 0 hits an enemy once.
        Creature first = enemy(31, 1);
        hp = first.hp;
        hero.skillId = 0;
        hero.comboStep = 0;
        new Projectile(hero, 0, 0, Creature.effectSheet).attack(first);
        int damage = hp - first.hp;
        assertTrue(damage > 0);
        assertEquals(-first.damageShown, damage);
        // Another is cast the same way, and the hero goes on to skill 3 while it flies: it still
        // does the damage of the room it was cast with.
        Projectile shot = new Projectile(hero, 0, 0, Creature.effectSheet);
        hero.skillId = 3;
        hp = near.hp;
        shot.attack(near);
        assertEquals(damage, hp - near.hp);
        // Nor does it hit the same enemy again once the hero is on the next step.
        hero.comboStep = 1;
        shot.attack(near);
        assertEquals(damage, hp - near.hp);
    }

    @Test
    public void aDeadAllyDropsItsItemOnceAndStaysDead() {
        Host.frames(100);
        closeDialogs();
        Creature ally = enemy(31, 0);
        ally.type = 2;
        ally.hasDrop = true;
        ally.drops = new int[][] {{100, BattleCanvas.items[0].spriteId}};
        int drops = BattleCanvas.droppedItems.size();
        ally.adjustHp(-ally.hp);
        ally.receiveHit(ally.x - 20, 1, BattleCanvas.skills[0].rooms[0]);
        for (int i = 0; i < 100 && ally.state != -1; i++) {
            Host.frames(1);
        }
        assertEquals(-1, ally.state);
        Host.frames(5);
        assertEquals(drops + 1, BattleCanvas.droppedItems.size());
    }

    @Test
    public void anEnemyThatPicksTheStepAheadTakesIt() {
        Host.frames(100);
        closeDialogs();
        Creature enemy = enemy(32, 0);
        place(enemy, battle.cameraX + 200, 200);
        enemy.activated = true;
        for (int i = 0; i < 300; i++) {
            // as an action leaves it when it ends
            enemy.ai.busy = false;
            enemy.ai.actionTimer = 0;
            enemy.ai.waitTicks = 0;
            place(enemy, battle.cameraX + 200, 200);
            enemy.removeState(1);
            Host.frames(1);
            if (enemy.ai.busy && enemy.ai.actionType == 6) {
                int x = enemy.x;
                Host.frames(2);
                assertEquals(x + enemy.speed, enemy.x);
                return;
            }
        }
        fail("the enemy never picked action 6");
    }

    @Test
    public void aScriptedPanAboveTheSkyTopEnds() {
        Host.frames(100);
        closeDialogs();
        // Vertical mode 1 with a 100 pixel sky: the camera can rise to y -100, and row 0 would
        // centre it at y -120.
        int mode = TileScene.renderMode;
        TileScene.renderMode = 1;
        TileMap.buffer = Image.createImage(320, 100);
        try {
            battle.executeCommand(110, new Object[] {Integer.valueOf(10), Integer.valueOf(0)}, 2, 0, null);
            for (int i = 0; i < 100 && battle.followPending; i++) {
                Host.frames(1);
            }
            assertFalse(battle.followPending);
            assertEquals(-100, battle.cameraY);
        } finally {
            TileScene.renderMode = mode;
            TileMap.buffer = null;
        }
    }

    @Test
    public void thePowerEffectEndsAtTheAttackItStartedFrom() {
        Host.frames(100);
        closeDialogs();
        Creature hero = BattleCanvas.heroes[0];
        SpriteDef role = BattleCanvas.roles[hero.charIndex];
        int attack = role.attack;
        try {
            for (int use = 0; use < 2; use++) {
                hero.applyEffect(4);
                assertEquals(attack + attack / 2, role.attack);
                hero.powerStart -= 20001;
                Host.frames(1);
                assertFalse(hero.hasEffect(4));
                assertEquals(attack, role.attack);
            }
        } finally {
            role.attack = attack;
        }
    }

    @Test
    public void theLightEffectWithFreeSpawnSlotsRevivesAndResumes() {
        Host.frames(100);
        closeDialogs();
        // A category 1 enemy at 0 hp is left out of the visible actors; the light brings it back.
        Creature boss = enemy(32, 0);
        SpriteDef role = BattleCanvas.roles[boss.charIndex];
        int category = role.category;
        try {
            role.category = 1;
            boss.hp = 0;
            battle.executeCommand(118, new Object[] {Integer.valueOf(Creature.arenaMinX), Integer.valueOf(Creature.arenaMaxX)}, 2, 0, null);
            // Two spawns waiting for the field to clear leave two free slots.
            battle.executeCommand(119, new Object[] {Integer.valueOf(2), Integer.valueOf(battle.visibleActors.length + 2), Integer.valueOf(0)}, 3, 0, null);
            battle.executeCommand(130, new Object[] {Integer.valueOf(1)}, 1, 0, null);
            for (int i = 0; i < 200 && (battle.lightShowing || battle.actionPending); i++) {
                Host.frames(1);
            }
            assertFalse(battle.lightShowing);
            assertFalse(battle.actionPending);
            assertEquals(1, boss.ap.animIndex);
        } finally {
            role.category = category;
        }
    }

    @Test
    public void anAttackStepAndAHitPushMoveTowardTheirLimit() {
        Host.frames(100);
        closeDialogs();
        Creature hero = BattleCanvas.heroes[0];
        Creature enemy = enemy(31, 0);
        swing(hero, 70, enemy, 100);
        int hit = enemy.x;
        Host.frames(5);
        // The sword swing moves the hero 0 pixels; each frame of the hit pushes the enemy 5 pixels
        // away from it.
        assertEquals(70, hero.x);
        assertTrue(enemy.x > hit);
    }
}
