/*
 * Runs one battle scene on a 320 × 240 view. loadContent builds the stage, the static data tables,
 * the heroes and the images over frames 3 to 99. After that, renderContent dispatches on the
 * static screenMode: mode 0 draws and drives the battle, modes 1, 2 and 4 draw the pause menu, a
 * text list and a confirm screen, and mode 5 draws the loading screen. Script commands reach
 * executeCommand, which mostly sets flags, timers or camera targets; the frame drawing code then
 * animates them and calls invokeCallback when each one ends, so the script can proceed. Combat
 * runs from drawActors or updateProjectiles through applyHit and dealDamage, which read the static
 * skills, roles and states tables shared with other scenes.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Battle scene. It draws the stage, actors, HUD, dialog and in-battle menus according to
 * screenMode, runs script commands through executeCommand, and loads its data in steps keyed by
 * loadStep.
 */
public class BattleCanvas extends Scene
{
    /**
     * Tile stage that supplies the actors, entities, script, spawn type list and pixel size.
     * releaseResources unloads it, and load step 20 builds a new one.
     */
    public TileScene stage;
    /**
     * Top-left corner of the 320 × 240 view in world pixels; world positions are drawn at x −
     * cameraX and y − cameraY. updateCamera moves it toward a centred target each frame.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Vertical offset of the world. renderContent draws the world shifted by −viewOffsetY, while
     * the HUD, menus and loading screens translate back.
     */
    public int viewOffsetY;
    /**
     * Set to the scene that last ran load step 20.
     */
    public static BattleCanvas instance;
    /**
     * Set when a scripted camera move completes in updateCamera. Command 110 clears it when it
     * starts a new move.
     */
    public boolean cameraLocked;
    /**
     * After load frame 70 this is the same array object as stage.actors, so changes through either
     * name are shared. It holds every creature of the stage, visible or not.
     */
    public Creature[] actors;
    /**
     * Creatures that are drawn, sorted and hit-tested. Slots may be null, and drawActors fills
     * null and dead slots from the spawn queues. Several commands replace the array with a
     * one-longer copy to append a creature.
     */
    public Creature[] visibleActors;
    /**
     * Direction mask of the press that armed a dash, or 0 when none is armed; see
     * registerDirectionKey.
     */
    public int pendingKeyMask;
    /**
     * Time of the arming press, compared against the 500 ms dash window.
     */
    public long keyPressTime;
    public long frameStartTime;
    /**
     * heroes[0] is the player's creature, the stage actor with characterImgId 21. The array is
     * rebuilt at load frame 70.
     */
    public static Creature[] heroes;
    /**
     * Static tables read at load frames 40 to 69 and kept across battles while not null. skills is
     * indexed by a creature's skillId and roles by its charIndex.
     */
    public static Level[] skills;
    public static SpriteDef[] roles;
    /**
     * Looked up through Creature.stateForAction on the target's action; dealDamage reads
     * damageRate and critBonus from the entry.
     */
    public static StreamRecord[] states;
    public static UnitData[] items;
    public static LevelData[] buffs;
    public static RecordData[] hurtEffects;
    /**
     * Last creature the hero damaged, set in applyHit.
     */
    public Creature lastTarget;
    Image[] uiImages;
    Image gameOverImage;
    Image endingImage;
    /**
     * Script step resumed by invokeCallback whenever a timed effect, dialog or camera move ends.
     * Load frame 96 sets it from the stage script.
     */
    public Callback callback;
    /**
     * Number of right spawns still to be placed. Command 129 raises it; spawnRight counts it down
     * and uses the new value as the index into rightSpawnQueue, spawnX and spawnY.
     */
    public int pendingRightSpawns;
    /**
     * Right spawns are placed only while activeCount is at most rightSpawnThreshold and under
     * rightSpawnLimit. Command 129 sets both to 1, so one creature falls in at a time.
     */
    public int rightSpawnThreshold;
    public int rightSpawnLimit;
    /**
     * True once renderContent has built every creature of rightSpawnQueue; right spawning waits
     * for it.
     */
    public boolean rightSpawnsDone;
    public Creature[] rightSpawnQueue;
    /**
     * Next slot of rightSpawnQueue to build, advanced by up to two per frame in renderContent.
     */
    int rightSpawnIndex;
    /**
     * Positions for right spawns: x is in world pixels, and y is added to cameraY when the
     * creature is placed.
     */
    int[] spawnX;
    int[] spawnY;
    /**
     * Left spawns still queued by command 119, counted down by spawnLeft.
     */
    public int pendingLeftSpawns;
    /**
     * Left spawns are placed only while activeCount ≤ leftSpawnThreshold and activeCount <
     * maxActiveActors.
     */
    public int leftSpawnThreshold;
    public int maxActiveActors;
    public boolean leftSpawnsDone;
    /**
     * Creatures built for command 119, up to two per frame, each with a random type from
     * stage.spawnTypeIds.
     */
    public Creature[] leftSpawnQueue;
    /**
     * Build cursor for leftSpawnQueue. Load frames 50 to 69 also use it to hold table record
     * counts, and command 119 resets it to 0.
     */
    int leftSpawnIndex;
    /**
     * Creatures in play that count against the spawn limits. collectVisibleActors sets it to the
     * visible creatures minus those of types 2 to 6; spawns, reveals and command 114 adjust it.
     */
    public int activeCount;
    public int frameCounter;
    Image arrowsImage;
    /**
     * Arrow hint state: −1 hides it, and 0 makes drawArrowHint blink the arrow. Commands 118 and
     * 120 set it, and it returns to −1 once the view lies inside the arena.
     */
    public int overlayState;
    /**
     * Frame counter for the arrow blink, wrapped back to 0 after 65535.
     */
    int overlayTimer;
    /**
     * While this is true and the camera follows the hero, updateCamera clamps the view to the
     * arena bounds instead of the whole stage.
     */
    public boolean cameraFollowing;
    public int comboCount;
    /**
     * Hero hits counted in the current combo. It drives the combo counter, the energy gain in
     * renderContent and the 2097152 effect in applyHit.
     */
    public short comboHits;
    public boolean showCombo;
    /**
     * Start time of the current combo, or 0 when none is running. The combo is cleared 5000 ms
     * after it.
     */
    public long comboStartTime;
    /**
     * Set at the start of every world frame and cleared by the first counted hero hit, so
     * comboHits rises by at most one per frame.
     */
    public boolean firstStrikeReady;
    /**
     * Projectiles drawn under the HUD, while the projectiles vector is drawn over it. Both vectors
     * are rebuilt at load frame 96.
     */
    public Vector skillShots;
    public Vector projectiles;
    /**
     * World point the camera centres on when not following the hero. It comes from command 110 and
     * is already clamped so the view stays on the stage.
     */
    public int followTargetX;
    public int followTargetY;
    /**
     * Chooses the camera target: the hero when true, followTargetX and followTargetY when false.
     */
    boolean followHero;
    /**
     * Set while a scripted camera move is in progress. updateCamera clears it and resumes the
     * script when the view arrives.
     */
    boolean followPending;
    /**
     * When true, black replaces the stage, though actors and the HUD are still drawn over it.
     * Movement keys and several commands clear it.
     */
    public boolean blackScreen;
    /**
     * Wrapped text of the current dialog from command 100; the fields below hold the bubble's
     * screen position, size, line count and side.
     */
    String[] dialogLines;
    Image dialogImage;
    int dialogX;
    int dialogY;
    int dialogWidth;
    int dialogHeight;
    int dialogLineCount;
    boolean dialogBubbleLeft;
    /**
     * While true, renderContent draws the dialog and handleInput ignores player input.
     */
    public static boolean dialogShowing;
    /**
     * Index of the first dialog line shown when the text needs more than one page.
     */
    int dialogScroll;
    public static int menuSelection;
    public static Vector messageQueue;
    /**
     * Index of the last skill whose fileId is 30, found while reading the skills table.
     */
    int spellSkillIndex;
    public static Vector eventQueue;
    /**
     * Shows the target panel in drawHud for actors[targetActorIndex]. It is cleared when that
     * actor's hp drops to 0 or below.
     */
    boolean targetSelected;
    /**
     * Index into actors of the selected target, or −1 when none. It is not an index into
     * visibleActors.
     */
    int targetActorIndex;
    /**
     * While true, input is ignored and applyHit does nothing. Command 122 and the pause key set
     * it, and the transform sequence clears it at its end.
     */
    public static boolean inMenu;
    /**
     * Selects what renderContent draws: 0 the battle, 1 the pause menu, 2 the text list of
     * drawOptionsMenu, 4 the confirm screen of paintExitOrLoading, 5 the loading screen. Any other
     * value draws nothing.
     */
    public static int screenMode;
    public static int resultTier;
    /**
     * Animation data and player loaded on first use by commands 130 and 131. The light effect and
     * the banner share them.
     */
    public AnimationData animData;
    public AnimationPlayer effectPlayer;
    Image lightImage;
    /**
     * Horizontal step between the light columns, grown by 2 per frame from 0 up to 10.
     */
    int lightSpread;
    /**
     * Frames counted after effectPlayer finishes. Both the light effect and the banner end on the
     * third such frame and reset it.
     */
    short lightTimer;
    /**
     * Set when the light effect ends and a category-1 actor starts animation 18. drawActors
     * switches that actor to animation 1 once it finishes and resumes the script.
     */
    boolean actionPending;
    public boolean specialMode;
    public long lastTickTime;
    public static boolean gameOverShown;
    public short bannerTimer;
    /**
     * Starts a 1-pixel jitter in drawSmallShake. Critical hits set it, and so does every frame of
     * the transform sequence.
     */
    public boolean screenShaking;
    /**
     * Frame counter shared by the horizontal shake, the small shake and the banner; each resets it
     * to 0 when it ends.
     */
    public static short animFrame;
    /**
     * Timed ±5 pixel jitter from command 126, lasting shakeDuration ms from shakeStartTime.
     * fadingIn uses the same two timing fields.
     */
    public boolean horizontalShaking;
    public long shakeStartTime;
    public int shakeDuration;
    public boolean bannerShowing;
    /**
     * Set by knockback hits (hitType 4). While it is set, the combo timer is not checked, so the
     * combo cannot expire. It is cleared once the hero's state bit 2 is clear.
     */
    public static boolean autoAttackPaused;
    /**
     * While true, blackScreen flips every frame and handleInput ignores input.
     */
    public static boolean flashToggle;
    /**
     * Once slowApplied is true, the speed cut in applyHit is skipped; debuffApplied guards the
     * attack cut in the same method.
     */
    public boolean slowApplied;
    public boolean debuffApplied;
    /**
     * Timed wait from command 128. drawFadeScreen ends it after shakeDuration ms and resumes the
     * script.
     */
    boolean fadingIn;
    boolean lightShowing;
    /**
     * letterboxing keeps drawLetterbox running, the opening and closing flags choose the
     * direction, and letterboxHeight is the bar height in pixels, from 0 to 50.
     */
    boolean letterboxing;
    boolean letterboxOpening;
    boolean letterboxClosing;
    int letterboxHeight;
    public boolean cutInReady;
    public boolean skipIntro;
    /**
     * While true, every visible creature with characterImgId 9 has its hp set to 0 on each frame.
     */
    public boolean sealActive;
    /**
     * Set by command 134. It makes the transform sequence slower, moves the hero and changes
     * creatures with characterImgId 39.
     */
    boolean forceRecall;
    /**
     * Recomputed each world frame: skill one needs energy of at least 10, and skill two at least
     * 75. They gate the key handling and the HUD icons.
     */
    boolean canUseSkillOne;
    boolean canUseSkillTwo;
    Image menuBg;
    Image[] wordBlocks;
    Image[] itemIcons;
    Image[] menuButtons;
    Image mainWord;
    /**
     * Pause menu row, 0 to 2, wrapping at both ends.
     */
    private byte menuCursor;
    public boolean pauseRequested;
    public boolean resumeRequested;
    /**
     * Set by commands 117 and 125 when leaving the battle. It makes the end of the fade or of the
     * title card draw the loading screen, and it is cleared at load frame 99.
     */
    boolean exitPending;
    /**
     * While true, handleInput ignores input. The fade and the title card clear it when they end.
     */
    public boolean transitionActive;
    /**
     * Value of inMenu saved when the pause menu opens and restored when play resumes.
     */
    public static boolean menuWasOpen;
    /**
     * Transform progress from 0 to 44 and its direction; see drawHud.
     */
    int transformProgress;
    boolean transformReversing;
    /**
     * While true, handleInput clears keys and does nothing else, and applyHit ignores hits on
     * creatures with characterImgId 21. Skill two sets it, and load frame 3 clears it.
     */
    public boolean awaitingAction;
    /**
     * Transform sequence running; handleInput returns early while it is set.
     */
    public boolean skillActive;
    Image backdropImage;
    Image headIcon;
    /**
     * Progress marker within load frames 20 and 69, advanced before each sub-step.
     */
    int loadStep;
    /**
     * Selects which text the loading screens show. Commands 117 and 125 set it.
     */
    boolean victory;
    boolean showTitleCard;
    public static boolean skillUnlocked;
    /**
     * Index 0 is a strip of digit glyphs 21 pixels wide, and index 1 is the label drawn after the
     * combo count.
     */
    Image[] numeralImages = new Image[2];
    /**
     * Options text scroll in 5-pixel units. menuScrollMax is recomputed on each draw from the line
     * count.
     */
    int menuScroll;
    int menuScrollMax;
    /**
     * Frame counter for the animated loading text, cycling through 0 to 13.
     */
    short loadingDots;
    /**
     * Set by skill two. finishSpecialAttack fires the follow-up skill once the hero's windup
     * animation ends.
     */
    public boolean attackFinishPending;
    public static int itemCounter;
    public static Vector droppedItems = new Vector();
    public int wave;
    public boolean firstGuardDown;
    public boolean secondGuardDown;
    public long lastComboTime;
    public long deathTime;
    public boolean specialDead;
    public boolean eliteKilled;

    /**
     * Writes s as UTF-8 into record 1 of the debug record store, creating the store on first use.
     * Each call replaces the previous message, so only the latest survives. Errors are printed and
     * otherwise ignored.
     */
    public void saveDebugLog(final String s) {
        try {
            final byte[] bytes = s.getBytes("UTF-8");
            final RecordStore store = RecordStore.openRecordStore("fengShenDebug", true);
            // Record IDs start at 1, so an empty store needs addRecord before setRecord(1) can
            // work.
            if (store.getNumRecords() == 0) {
                store.addRecord(bytes, 0, bytes.length);
            }
            else {
                store.setRecord(1, bytes, 0, bytes.length);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Places a queued creature just off the visible view. y is random from 80 to pixelHeight − 50
     * when stage.displayKind > 0, and otherwise starts at 220. x depends on where the view is:
     * near the stage's left end the creature comes from the right, near the right end from the
     * left, and elsewhere from either side at random.
     */
    private void positionSpawn(final Creature creature) {
        if (this.stage.displayKind > 0) {
            creature.y = GraphicsUtil.randomInt(80, this.stage.pixelHeight - 50);
        }
        else {
            creature.y = GraphicsUtil.randomInt(220, this.stage.pixelHeight - 50);
        }
        // When cameraX ≤ 270, x lies from cameraX + 320 to cameraX + 340, just past the right
        // edge. Example: cameraX 100 gives 420 to 440.
        if (this.cameraX <= 270) {
            creature.x = GraphicsUtil.randomInt(this.cameraX + 320, this.cameraX + 320 + 20);
        }
        else if (this.cameraX + 320 >= this.stage.pixelWidth - 20) {
            creature.x = GraphicsUtil.randomInt(Math.max(0, this.cameraX - 320), this.cameraX - 10);
        }
        else if (GraphicsUtil.randomInt(0, 100) % 2 == 0) {
            creature.x = GraphicsUtil.randomInt(this.cameraX + 320, Math.min(this.stage.pixelWidth - 30, this.cameraX + 640));
        }
        else {
            creature.x = GraphicsUtil.randomInt(this.cameraX - 60, this.cameraX - 10);
        }
    }
    
    /**
     * Moves the next left-queue creature into slot n. The queue is consumed from its end: with
     * pendingLeftSpawns 3, the creature at index 2 is taken and 2 remain. The creature is
     * positioned off screen, activated at once and counted in activeCount.
     */
    private void spawnLeft(final int n) {
        --this.pendingLeftSpawns;
        this.visibleActors[n] = this.leftSpawnQueue[this.pendingLeftSpawns];
        this.positionSpawn(this.visibleActors[n]);
        this.visibleActors[n].activated = true;
        ++this.activeCount;
    }
    
    /**
     * Uses the same countdown indexing. The matching spawnX and spawnY entries from command
     * 129 give the x, and the y below cameraY, where the creature appears. It then falls
     * (dropping) until drawActors lands it.
     */
    private void spawnRight(final int n) {
        --this.pendingRightSpawns;
        this.visibleActors[n] = this.rightSpawnQueue[this.pendingRightSpawns];
        this.visibleActors[n].x = this.spawnX[this.pendingRightSpawns];
        this.visibleActors[n].y = this.spawnY[this.pendingRightSpawns] + this.cameraY;
        this.visibleActors[n].dropping = true;
        // Facing 0 starts animation 17 and facing 1 animation 16 for the fall. drawActors switches
        // to 1 or 0 on landing and only then sets activated.
        if (this.visibleActors[n].face == 0) {
            this.visibleActors[n].ap.start(17);
        }
        else if (this.visibleActors[n].face == 1) {
            this.visibleActors[n].ap.start(16);
        }
        ++this.activeCount;
    }
    
    /**
     * Both pausing and resuming leave the battle in pause menu mode 1, so play continues only once
     * the player leaves the menu.
     */
    public void onPause() {
        BattleCanvas.screenMode = 1;
    }
    
    public void onResume() {
        BattleCanvas.screenMode = 1;
    }
    
    /**
     * Alternates a −5 and a +5 pixel translate each frame, chosen by animFrame's parity. It runs
     * before the stage is drawn, so the offset moves everything drawn after it in renderContent.
     * Once shakeDuration ms have passed since shakeStartTime, it stops, resets animFrame and
     * resumes the script.
     */
    public void drawHorizontalShake(final Graphics graphics) {
        if (this.horizontalShaking) {
            ++BattleCanvas.animFrame;
            if (BattleCanvas.animFrame % 2 == 0) {
                graphics.translate(-5, 0);
            }
            else {
                graphics.translate(5, 0);
            }
            if (System.currentTimeMillis() - this.shakeStartTime < this.shakeDuration) {
                this.horizontalShaking = true;
            }
            else {
                this.horizontalShaking = false;
                BattleCanvas.animFrame = 0;
                this.invokeCallback();
            }
        }
    }
    
    /**
     * Draws nothing itself; it only times the command 128 wait. When shakeDuration ms have passed
     * since shakeStartTime, it resumes the script, clears transitionActive and, when leaving the
     * battle, draws the loading screen over this frame.
     */
    public void drawFadeScreen(final Graphics graphics) {
        if (this.fadingIn) {
            if (System.currentTimeMillis() - this.shakeStartTime < this.shakeDuration) {
                this.fadingIn = true;
            }
            else {
                this.fadingIn = false;
                this.invokeCallback();
                this.transitionActive = false;
                if (this.exitPending) {
                    this.drawLoadingScreen(graphics);
                }
            }
        }
    }
    
    /**
     * Jitters the view by one pixel for five frames. animFrame runs from 1 to 5, and the fifth
     * frame clears screenShaking and resets the counter but still translates. The transform
     * sequence sets screenShaking every frame, so during it the jitter keeps running.
     */
    public void drawSmallShake(final Graphics graphics) {
        if (this.screenShaking) {
            ++BattleCanvas.animFrame;
            if (BattleCanvas.animFrame > 4) {
                this.screenShaking = false;
                BattleCanvas.animFrame = 0;
            }
            if (BattleCanvas.animFrame % 2 == 0) {
                graphics.translate(-1, 0);
            }
            else {
                graphics.translate(1, 0);
            }
        }
    }
    
    /**
     * Draws two sets of lightImage columns from the first category-1 actor in actors and plays
     * effectPlayer. Three frames after the effect finishes, it ends by bringing that actor into
     * play. With no category-1 actor, the columns start at the screen origin.
     */
    public void drawLightEffect(final Graphics graphics) {
        if (!this.lightShowing) {
            return;
        }
        int leftX = 0;
        int leftY = 0;
        int rightX = 0;
        int rightY = 0;
        // Screen position of the first actor whose role category is 1; both sets of columns start
        // there.
        for (int i = 0; i < this.actors.length; ++i) {
            if (BattleCanvas.roles[this.actors[i].charIndex].category == 1) {
                leftX = this.actors[i].x - this.cameraX;
                leftY = this.actors[i].y - this.cameraY;
                rightX = this.actors[i].x - this.cameraX;
                rightY = this.actors[i].y - this.cameraY;
                break;
            }
        }
        // Right set: three columns, each lightSpread further right, of 11 images that rise 24
        // pixels and move 11 right per step. Example: lightSpread 10 starts the columns at x + 10,
        // x + 20 and x + 30.
        for (int j = 0; j < 3; ++j) {
            leftX += this.lightSpread;
            for (int k = 0; k < 11; ++k) {
                graphics.drawImage(this.lightImage, leftX + k * 11, leftY - k * 24, 0);
            }
        }
        // The left set mirrors the start offsets leftward, while each column still leans right.
        for (int j = 0; j < 3; ++j) {
            rightX -= this.lightSpread;
            for (int k = 0; k < 11; ++k) {
                graphics.drawImage(this.lightImage, rightX + k * 11, rightY - k * 24, 0);
            }
        }
        if (this.lightSpread < 10) {
            this.lightSpread += 2;
        }
        // leftX has been advanced three times, so the effect plays at the actor's x + 3 ×
        // lightSpread.
        if (this.effectPlayer != null) {
            this.effectPlayer.paint(leftX, leftY, graphics);
        }
        if (this.effectPlayer.isFinished()) {
            ++this.lightTimer;
            if (this.lightTimer > 2) {
                this.lightShowing = false;
                this.lightSpread = 0;
                this.lightTimer = 0;
                // Only the first category-1 actor is reset: it gets state 0, is added to
                // visibleActors if missing, starts animation 18, and actionPending is set so
                // drawActors finishes the sequence.
                for (int i = 0; i < this.actors.length; ++i) {
                    if (BattleCanvas.roles[this.actors[i].charIndex].category == 1) {
                        this.actors[i].state = 0;
                        boolean missing = true;
                        for (int j = 0; j < this.visibleActors.length; ++j) {
                            if (this.actors[i] == this.visibleActors[j]) {
                                missing = false;
                                break;
                            }
                        }
                        if (missing) {
                            final Creature[] visibleActors = this.visibleActors;
                            this.visibleActors = new Creature[visibleActors.length + 1];
                            System.arraycopy(visibleActors, 0, this.visibleActors, 0, visibleActors.length);
                            this.visibleActors[visibleActors.length] = this.actors[i];
                            ++this.activeCount;
                        }
                        this.actors[i].ap.start(18);
                        this.actionPending = true;
                        return;
                    }
                }
            }
        }
    }
    
    /**
     * Walks every visibleActors slot once per frame. It finishes the light-effect sequence,
     * refills empty or dead slots from the spawn queues, applies the seal, moves falling spawns,
     * runs melee hit tests and draws. The slot order is the draw order, which sortVisibleActors
     * keeps sorted by y.
     */
    public void drawActors(final Graphics graphics) {
        // These two are computed once before the loop, so spawns placed during this pass do not
        // re-test the thresholds; the limit tests inside the loop read the updated activeCount.
        final boolean canSpawnRight = this.activeCount <= this.rightSpawnThreshold;
        final boolean canSpawnLeft = this.activeCount <= this.leftSpawnThreshold;
        for (int i = 0; i < this.visibleActors.length; ++i) {
            // Second half of the light effect: once a category-1 actor's animation 18 ends, it
            // switches to animation 1 and the script resumes.
            if (this.actionPending && this.visibleActors[i] != null && BattleCanvas.roles[this.visibleActors[i].charIndex].category == 1 && this.visibleActors[i].ap != null && this.visibleActors[i].ap.isFinished()) {
                this.visibleActors[i].ap.start(1);
                this.actionPending = false;
                this.invokeCallback();
            }
            // An empty slot takes a right spawn when the right queue is built, under its limit and
            // not empty. Otherwise it takes a left spawn under the same kind of tests. If neither
            // applies, the slot is skipped this frame.
            if (this.visibleActors[i] == null) {
                if (canSpawnRight && this.rightSpawnsDone && this.activeCount < this.rightSpawnLimit && this.pendingRightSpawns > 0) {
                    this.spawnRight(i);
                }
                else {
                    if (!canSpawnLeft || !this.leftSpawnsDone || this.activeCount >= this.maxActiveActors || this.pendingLeftSpawns <= 0) {
                        continue;
                    }
                    this.spawnLeft(i);
                }
            }
            else if (this.visibleActors[i].state == -1 && this.visibleActors[i].type != 2 && this.visibleActors[i].characterImgId != 9) {
                if (canSpawnRight && this.rightSpawnsDone && this.activeCount <= this.rightSpawnLimit && this.pendingRightSpawns > 0) {
                    this.spawnRight(i);
                }
                else {
                    if (!canSpawnLeft || !this.leftSpawnsDone || this.activeCount >= this.maxActiveActors || this.pendingLeftSpawns <= 0) {
                        continue;
                    }
                    this.spawnLeft(i);
                }
            }
            if (this.visibleActors[i].characterImgId == 9 && this.sealActive) {
                this.visibleActors[i].hp = 0;
            }
            // Falling spawn: velocityY grows by 1 each frame, so starting from 0 the creature
            // falls 0, 1, 2, 3 … pixels, 15 in total after six frames. It lands once its screen y
            // reaches a random value from 150 to 200, drawn again every frame.
            if (this.visibleActors[i].dropping) {
                this.visibleActors[i].y += this.visibleActors[i].velocityY;
                ++this.visibleActors[i].velocityY;
                if (this.visibleActors[i].y - this.cameraY >= GraphicsUtil.randomInt(150, 200)) {
                    this.visibleActors[i].dropping = false;
                    if (this.visibleActors[i].face == 0) {
                        this.visibleActors[i].ap.start(1);
                    }
                    else if (this.visibleActors[i].face == 1) {
                        this.visibleActors[i].ap.start(0);
                    }
                    this.visibleActors[i].activated = true;
                }
            }
            // Creatures in action 64 are neither drawn nor hit-tested. Only creatures with state
            // bit 2 set test their attack boxes against others.
            if (this.visibleActors[i].action != 64) {
                if ((this.visibleActors[i].state & 0x2) != 0x0) {
                    this.checkMeleeHits(i, graphics);
                }
                this.visibleActors[i].draw(graphics);
            }
        }
    }
    
    /**
     * Plays effectPlayer at (80, 150), then jitters the view 5 pixels down or up each frame and
     * fills a black band from y −50 to 50. Three frames after the effect finishes, it resets
     * animFrame, hides itself and resumes the script.
     */
    public void drawBanner(final Graphics graphics) {
        if (this.effectPlayer != null) {
            this.effectPlayer.paint(80, 150, graphics);
        }
        ++BattleCanvas.animFrame;
        if (BattleCanvas.animFrame % 2 == 0) {
            graphics.translate(0, 5);
        }
        else {
            graphics.translate(0, -5);
        }
        graphics.setColor(0);
        graphics.fillRect(0, -50, 320, 100);
        if (this.effectPlayer.isFinished()) {
            ++this.lightTimer;
            if (this.lightTimer > 2) {
                this.lightTimer = 0;
                this.bannerShowing = false;
                BattleCanvas.animFrame = 0;
                this.invokeCallback();
            }
        }
    }
    
    /**
     * Bars grow or shrink by 5 pixels per frame between 0 and 50, so opening takes 10 frames. On
     * scenes 60, 62, 90 and 92, the view also slides up one pixel per frame while opening
     * (stopping once past −10) and back while closing. Closing resets viewOffsetY to 0.
     */
    public void drawLetterbox(final Graphics graphics) {
        graphics.translate(0, this.viewOffsetY);
        if (this.letterboxOpening) {
            switch (TileScene.sceneId) {
                case 60:
                case 62:
                case 90:
                case 92: {
                    if (this.viewOffsetY >= -10) {
                        --this.viewOffsetY;
                        break;
                    }
                    break;
                }
            }
            this.letterboxHeight += 5;
            if (this.letterboxHeight >= 50) {
                this.letterboxOpening = false;
            }
        }
        if (this.letterboxClosing) {
            this.letterboxHeight -= 5;
            switch (TileScene.sceneId) {
                case 60:
                case 62:
                case 90:
                case 92: {
                    if (this.viewOffsetY <= 0) {
                        ++this.viewOffsetY;
                        break;
                    }
                    break;
                }
            }
            if (this.letterboxHeight <= 0) {
                this.letterboxClosing = false;
                this.letterboxing = false;
                this.viewOffsetY = 0;
            }
        }
        // Drawn in screen space: the translate at the start undoes renderContent's −viewOffsetY
        // offset. The clip is widened so the bars cover the shifted area, then reset to 320 × 270.
        graphics.setClip(-5, -20, 330, 300);
        graphics.setColor(0);
        // The top bar is letterboxHeight tall. The bottom bar starts that far above 240 and is 10
        // pixels taller, so it also covers the strip below 240.
        graphics.fillRect(0, 0, 330, this.letterboxHeight);
        graphics.fillRect(0, 240 - this.letterboxHeight, 330, this.letterboxHeight + 10);
        graphics.translate(0, -this.viewOffsetY);
        graphics.setClip(0, 0, 320, 270);
    }
    
    /**
     * Draws one frame in the mode chosen by screenMode. Mode 0 also drives the battle in this
     * order: energy checks, effects, actor movement and drawing, combo timing, HUD, dialog,
     * camera, sorting, spawn building, input and the pause key.
     */
    @Override
    protected void renderContent(final Graphics graphics) {
        graphics.translate(0, -this.viewOffsetY);
        switch (BattleCanvas.screenMode) {
            case 0: {
                try {
                    // Skill thresholds: energy 10 for skill one and 75 for skill two.
                    if (BattleCanvas.heroes[0].stamina >= 10) {
                        this.canUseSkillOne = true;
                    }
                    else {
                        this.canUseSkillOne = false;
                    }
                    if (BattleCanvas.heroes[0].stamina >= 75) {
                        this.canUseSkillTwo = true;
                    }
                    else {
                        this.canUseSkillTwo = false;
                    }
                    // flashToggle strobes the screen by flipping blackScreen every frame.
                    if (BattleCanvas.flashToggle) {
                        this.blackScreen = !this.blackScreen;
                    }
                    // The shake translations are applied before the stage, so they move the whole
                    // world image.
                    this.drawHorizontalShake(graphics);
                    this.drawFadeScreen(graphics);
                    this.drawSmallShake(graphics);
                    if (this.blackScreen) {
                        graphics.setColor(0);
                        graphics.fillRect(0, 0, 320, 240);
                    }
                    else {
                        // A fixed-colour strip at y 210 to 240 is drawn first, and the stage then
                        // draws over it.
                        graphics.setColor(221, 174, 153);
                        graphics.fillRect(0, 210, 320, 30);
                        this.stage.render(graphics, this.cameraX, this.cameraY);
                    }
                    // Allows one combo count for this frame; applyHit clears it on the first
                    // counted hero hit.
                    this.firstStrikeReady = true;
                    this.drawLightEffect(graphics);
                    for (int i = 0; i < this.actors.length; ++i) {
                        // Actors outside visibleActors also get walkTo here.
                        if (this.actors[i].autoMove) {
                            // lastX and lastY are the walk target set by commands 102 and 124.
                            this.actors[i].walkTo(this.actors[i].lastX, this.actors[i].lastY);
                            boolean offScreen = true;
                            for (int j = 0; j < this.visibleActors.length; ++j) {
                                if (this.actors[i].equals(this.visibleActors[j])) {
                                    offScreen = false;
                                }
                            }
                            // Creatures in visibleActors skip stepMove here.
                            if (offScreen) {
                                this.actors[i].stepMove();
                            }
                        }
                    }
                    this.drawActors(graphics);
                    // The knockback pause lasts until the hero's state bit 2 clears.
                    if ((BattleCanvas.heroes[0].state & 0x2) == 0x0) {
                        BattleCanvas.autoAttackPaused = false;
                    }
                    // skillShots holds Projectile objects too. They are drawn here, under the
                    // HUD; the projectiles vector is drawn from drawHud, over it.
                    this.updateProjectiles(graphics, this.skillShots);
                    // Stage layer sprites are drawn after the actors, so they overlap them.
                    this.stage.renderLayerSprites(graphics, this.cameraX, this.cameraY);
                    if (this.bannerShowing) {
                        this.drawBanner(graphics);
                    }
                    // Combo window of 5000 ms from the first counted hit: a combo started at 1000
                    // ms is cleared at 6000 ms. While autoAttackPaused is set, the check is
                    // skipped and the combo stays.
                    if (!BattleCanvas.autoAttackPaused) {
                        if (System.currentTimeMillis() - this.comboStartTime < 5000L) {
                            this.showCombo = true;
                        }
                        else {
                            this.comboStartTime = 0L;
                            this.comboHits = 0;
                            this.showCombo = false;
                        }
                    }
                    if (this.comboHits != 0) {
                        this.drawComboCount(graphics, this.comboHits);
                    }
                    // With a target selected and more than 20 combo hits, energy rises by 3 per
                    // frame and is pinned once it reaches max_stamina.
                    if (this.targetSelected && this.comboHits > 20) {
                        if (BattleCanvas.heroes[0].stamina >= BattleCanvas.heroes[0].max_stamina) {
                            BattleCanvas.heroes[0].stamina = BattleCanvas.heroes[0].max_stamina;
                        }
                        else {
                            BattleCanvas.heroes[0].stamina += 3;
                        }
                    }
                    // The HUD is drawn in screen space: the view offset is undone for it and then
                    // restored.
                    graphics.translate(0, this.viewOffsetY);
                    this.drawHud(graphics);
                    graphics.translate(0, -this.viewOffsetY);
                    if (this.letterboxing) {
                        this.drawLetterbox(graphics);
                    }
                    if (BattleCanvas.dialogShowing) {
                        this.drawDialogBubble(graphics);
                        this.drawDialog(graphics);
                    }
                    // Camera and sorting are updated after drawing, so their effect shows on the
                    // next frame.
                    this.updateCamera();
                    this.sortVisibleActors();
                    // The arrow hint appears only when no menu, dialog or letterbox is active.
                    if (this.overlayState != -1 && !BattleCanvas.inMenu && !BattleCanvas.dialogShowing && !this.letterboxing) {
                        this.drawArrowHint(graphics);
                    }
                    // Build queued spawns two per frame
                    if (this.rightSpawnQueue != null && !this.rightSpawnsDone) {
                        int built = 0;
                        while (this.rightSpawnIndex < this.pendingRightSpawns) {
                            // Right spawns are always characterImgId 0. A creature whose id
                            // matches no role gets no charIndex, name or resources.
                            this.rightSpawnQueue[this.rightSpawnIndex] = new Creature(1);
                            this.rightSpawnQueue[this.rightSpawnIndex].characterImgId = 0;
                            for (int k = 0; k < BattleCanvas.roles.length; ++k) {
                                if (this.rightSpawnQueue[this.rightSpawnIndex].characterImgId == BattleCanvas.roles[k].typeId) {
                                    this.rightSpawnQueue[this.rightSpawnIndex].charIndex = k;
                                    this.rightSpawnQueue[this.rightSpawnIndex].name = BattleCanvas.roles[k].typeName;
                                    this.rightSpawnQueue[this.rightSpawnIndex].level = BattleCanvas.roles[k].level;
                                    this.rightSpawnQueue[this.rightSpawnIndex].loadResources();
                                    break;
                                }
                            }
                            ++this.rightSpawnIndex;
                            if (this.rightSpawnIndex == this.pendingRightSpawns) {
                                this.rightSpawnsDone = true;
                            }
                            if (++built == 2) {
                                break;
                            }
                        }
                    }
                    if (this.leftSpawnQueue != null && !this.leftSpawnsDone) {
                        int built = 0;
                        while (this.leftSpawnIndex < this.pendingLeftSpawns) {
                            this.leftSpawnQueue[this.leftSpawnIndex] = new Creature(1);
                            // Each left spawn takes a random type from stage.spawnTypeIds.
                            this.leftSpawnQueue[this.leftSpawnIndex].characterImgId = this.stage.spawnTypeIds[GraphicsUtil.randomInt(0, this.stage.spawnTypeIds.length - 1)];
                            for (int l = 0; l < BattleCanvas.roles.length; ++l) {
                                if (this.leftSpawnQueue[this.leftSpawnIndex].characterImgId == BattleCanvas.roles[l].typeId) {
                                    this.leftSpawnQueue[this.leftSpawnIndex].charIndex = l;
                                    this.leftSpawnQueue[this.leftSpawnIndex].name = BattleCanvas.roles[l].typeName;
                                    this.leftSpawnQueue[this.leftSpawnIndex].level = BattleCanvas.roles[l].level;
                                    this.leftSpawnQueue[this.leftSpawnIndex].loadResources();
                                    break;
                                }
                            }
                            ++this.leftSpawnIndex;
                            if (this.leftSpawnIndex == this.pendingLeftSpawns) {
                                this.leftSpawnsDone = true;
                            }
                            if (++built == 2) {
                                break;
                            }
                        }
                    }
                    if (BattleCanvas.gameOverShown) {
                        this.drawGameOver(graphics);
                    }
                    if (this.showTitleCard) {
                        this.drawEndingBanner(graphics);
                    }
                    // Input is read after drawing. finishSpecialAttack then checks whether skill
                    // two's windup has ended.
                    this.handleInput();
                    this.finishSpecialAttack(graphics);
                    // That key or the left soft key opens the pause menu. inMenu is saved and then
                    // set, so applyHit and input stay blocked until the menu restores it.
                    if (!this.isJustPressed(131072) && !GameCanvas.isLeftSoftKey()) {
                        break;
                    }
                    BattleCanvas.screenMode = 1;
                    BattleCanvas.menuWasOpen = BattleCanvas.inMenu;
                    BattleCanvas.inMenu = true;
                    break;
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    break;
                }
            }
            case 1: {
                // Menu modes undo the world offset so they are drawn in screen space.
                if (this.viewOffsetY != 0) {
                    graphics.translate(0, this.viewOffsetY);
                }
                this.drawMainMenu(graphics);
                break;
            }
            case 2: {
                if (this.viewOffsetY != 0) {
                    graphics.translate(0, this.viewOffsetY);
                }
                this.updateOptionsScroll();
                this.drawOptionsMenu(graphics);
                break;
            }
            case 4: {
                if (this.viewOffsetY != 0) {
                    graphics.translate(0, this.viewOffsetY);
                }
                this.paintExitOrLoading(graphics);
                break;
            }
            case 5: {
                // drawLoadingScreen undoes the view offset itself.
                this.drawLoadingScreen(graphics);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Runs once after the skill-two windup animation ends. It fires the role's skills[3][1] if energy
     * covers its cost, and clears attackFinishPending either way.
     */
    private void finishSpecialAttack(final Graphics graphics) {
        if (this.attackFinishPending && BattleCanvas.heroes[0].ap.isFinished()) {
            switch (BattleCanvas.heroes[0].variant) {
                case 0: {
                    if (BattleCanvas.heroes[0].stamina >= BattleCanvas.skills[BattleCanvas.roles[BattleCanvas.heroes[0].charIndex].skills[3][1]].staminaCost) {
                        BattleCanvas.heroes[0].useSkill(BattleCanvas.roles[BattleCanvas.heroes[0].charIndex].skills[3][1]);
                        break;
                    }
                    break;
                }
                case 1: {
                    if (BattleCanvas.heroes[0].stamina >= BattleCanvas.skills[BattleCanvas.roles[BattleCanvas.heroes[0].charIndex].skills[3][1]].staminaCost) {
                        BattleCanvas.heroes[0].useSkill(BattleCanvas.roles[BattleCanvas.heroes[0].charIndex].skills[3][1]);
                        break;
                    }
                    break;
                }
            }
            // Cleared even when energy fell short, so the attack does not retry. awaitingAction is
            // left as it is here.
            this.attackFinishPending = false;
        }
    }
    
    /**
     * Title card from command 127. The image loads on first use and then blinks over a black band
     * from y 70 to 170. When bannerTimer passes 25, the card closes, the script resumes and, when
     * leaving the battle, the loading screen is drawn.
     */
    private void drawEndingBanner(final Graphics graphics) {
        if (this.endingImage == null) {
            try {
                this.endingImage = GraphicsUtil.loadImage(this.endingImage, "/gxtg.png");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, 70, 320, 100);
        ++this.bannerTimer;
        // bannerTimer values 1 and 2 show the image, 3 hides it, and the pattern repeats.
        if (this.bannerTimer % 3 != 0) {
            graphics.drawImage(this.endingImage, (320 - this.endingImage.getWidth()) / 2, 100, 0);
        }
        if (this.bannerTimer > 25) {
            this.invokeCallback();
            this.showTitleCard = false;
            this.transitionActive = false;
            if (this.exitPending) {
                this.drawLoadingScreen(graphics);
            }
        }
    }
    
    /**
     * Uses the same blinking band with the game-over image. After bannerTimer passes 10, it
     * switches to a MenuScreen in state 1 and clears gameOverShown, so the switch is not repeated.
     */
    private void drawGameOver(final Graphics graphics) {
        if (this.gameOverImage == null) {
            try {
                this.gameOverImage = GraphicsUtil.loadImage(this.gameOverImage, "/gameover.png");
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        graphics.setColor(0);
        graphics.fillRect(0, 70, 320, 100);
        ++this.bannerTimer;
        if (this.bannerTimer % 3 != 0) {
            graphics.drawImage(this.gameOverImage, (320 - this.gameOverImage.getWidth()) / 2, 100, 0);
        }
        if (this.bannerTimer > 10) {
            final MenuScreen menuScreen = new MenuScreen();
            menuScreen.screenState = 1;
            this.changeScene(menuScreen, false);
            BattleCanvas.gameOverShown = false;
        }
    }
    
    /**
     * Mode 4 screen. Without a confirm press, it draws a tiled background, the two corner icons
     * and a centred prompt; the back key or the right soft key returns to the pause menu from the
     * next frame. A confirm press switches to a MenuScreen in state 1 and paints a black screen
     * with white text for this frame.
     */
    public void paintExitOrLoading(final Graphics graphics) {
        if (!this.isJustPressed(131072) && !this.isJustPressed(5243392) && !GameCanvas.isLeftSoftKey()) {
            if (this.isJustPressed(65536) || GameCanvas.isRightSoftKey()) {
                BattleCanvas.screenMode = 1;
            }
            try {
                if (this.menuBg == null) {
                    this.menuBg = GraphicsUtil.loadImage(this.menuBg, "/menuBg.png");
                }
                if (this.itemIcons == null) {
                    this.itemIcons = new Image[2];
                    for (int i = 0; i < this.itemIcons.length; ++i) {
                        this.itemIcons[i] = GraphicsUtil.loadImage(this.itemIcons[i], new StringBuffer().append("/item").append(i).append(".png").toString());
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            // Ten by eight tiles of 32 pixels cover 320 × 256, more than the 240-pixel height.
            for (int j = 0; j < 8; ++j) {
                for (int k = 0; k < 10; ++k) {
                    graphics.drawImage(this.menuBg, k * 32, j * 32, 0);
                }
            }
            graphics.drawImage(this.itemIcons[0], 0, 240 - this.itemIcons[0].getHeight(), 0);
            graphics.drawImage(this.itemIcons[1], 320 - this.itemIcons[1].getWidth(), 240 - this.itemIcons[1].getHeight(), 0);
            graphics.setColor(0);
            // x centres the text by its measured width. Anchor 68 is LEFT | BASELINE in MIDP
            // Graphics, so 107 is the baseline.
            graphics.drawString("\u786e\u5b9a\u9000\u51fa\u6e38\u620f?", (320 - Fonts.smallFont.getFont().stringWidth("\u786e\u5b9a\u9000\u51fa\u6e38\u620f?")) / 2, 107, 68);
            return;
        }
        final MenuScreen menuScreen = new MenuScreen();
        menuScreen.screenState = 1;
        this.changeScene(menuScreen, false);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 320, 240);
        graphics.setColor(16777215);
        graphics.drawString("\u8f7d\u5165\u4e2d...", (320 - Fonts.smallFont.getFont().stringWidth("\u8f7d\u5165\u4e2d...")) / 2, 107, 68);
    }
    
    /**
     * When Projectile.draw returns true, the projectile ends. Kind 2 heals the hero 5% of max_hp
     * (max_hp 250 heals 12); kind 3 adds 1 energy up to the maximum. i is not advanced after a
     * removal, because the next element shifts into slot i.
     */
    private void updateProjectiles(final Graphics graphics, final Vector vector) {
        int i = 0;
        while (i < vector.size()) {
            final Projectile projectile = (Projectile)vector.elementAt(i);
            if (projectile.draw(graphics)) {
                switch (projectile.kind) {
                    case Projectile.ROLE_SKILL_FORWARD: {
                        BattleCanvas.heroes[0].adjustHp(BattleCanvas.heroes[0].max_hp * 5 / 100);
                        break;
                    }
                    case Projectile.ROLE_SKILL_BACKWARD: {
                        BattleCanvas.heroes[0].stamina = Math.min(BattleCanvas.heroes[0].max_stamina, BattleCanvas.heroes[0].stamina + 1);
                        break;
                    }
                }
                projectile.release();
                vector.removeElementAt(i);
                continue;
            }
            // A projectile still in flight tests its attack boxes (type 1) for the current frame
            // against the body boxes (type 0) of each visible creature, at the projectile's
            // position.
            final short[] attackBoxes = projectile.view.data.getBoxes(1, projectile.view.animIndex, projectile.view.frameIndex);
            for (int j = 0; j < this.visibleActors.length; ++j) {
                // Skipped targets are empty slots, dead creatures, creatures in state 131072, the
                // owner's own type and type 4. attack is called on every frame of overlap.
                if (this.visibleActors[j] != null && this.visibleActors[j].state != -1 && !this.visibleActors[j].hasState(131072) && this.visibleActors[j].type != projectile.owner.type && this.visibleActors[j].type != 4 && this.hitBoxesOverlap(attackBoxes, this.visibleActors[j].sheet.getBoxes(0, this.visibleActors[j].ap.animIndex, this.visibleActors[j].ap.frameIndex), projectile.x, projectile.y, this.visibleActors[j])) {
                    projectile.attack(this.visibleActors[j]);
                }
            }
            ++i;
        }
    }
    
    /**
     * The arrow is drawn at the right edge and centred vertically: (240 − height) >> 1, since
     * subtraction binds tighter than the shift, so a 40-pixel image sits at y 100. It is shown for
     * 5 of every 10 frames.
     */
    private void drawArrowHint(final Graphics graphics) {
        if (this.overlayState == 0 && this.overlayTimer % 10 < 5) {
            graphics.drawImage(this.arrowsImage, 320 - this.arrowsImage.getWidth(), 240 - this.arrowsImage.getHeight() >> 1, 0);
        }
        // Once the whole view lies inside the arena, the hint is hidden and camera clamping to the
        // arena resumes.
        if (this.cameraX >= Creature.arenaMinX && this.cameraX + 320 <= Creature.arenaMaxX) {
            this.overlayState = -1;
            this.cameraFollowing = true;
        }
        if (this.overlayTimer > 65535) {
            this.overlayTimer = 0;
        }
        else {
            ++this.overlayTimer;
        }
    }
    
    /**
     * Bars are 88 pixels wide at full value, so hp 150 of 300 draws 44. max_hp and max_stamina must
     * not be 0.
     */
    private void drawHud(final Graphics graphics) {
        final int hudX = 0;
        final int hudY = 0;
        // uiImages[1] is the hero frame at the top-left. The hp bar is drawn in red at (90, 4) and
        // energy in blue at (90, 14), both 6 pixels high.
        graphics.drawImage(this.uiImages[1], hudX, hudY, 0);
        graphics.setColor(16711680);
        graphics.fillRect(hudX + 90, hudY + 4, BattleCanvas.heroes[0].hp * 88 / BattleCanvas.heroes[0].max_hp, 6);
        graphics.setColor(255);
        graphics.fillRect(hudX + 90, hudY + 14, BattleCanvas.heroes[0].stamina * 88 / BattleCanvas.heroes[0].max_stamina, 6);
        final int panelX = 0;
        // Transform sequence. transformProgress rises by 11 per frame to 44, the hero's variant flips
        // once between 0 and 1, then transformProgress falls back to 0. A normal run goes 0, 11, 22, 33,
        // 44, 33, 22, 11, 0. With forceRecall it falls by 2 per frame, taking 22 frames from 44.
        // The screen shakes for the whole sequence.
        if (this.skillActive) {
            if (!this.forceRecall) {
                // The hero's hit-effect overlay plays during the sequence, except with
                // forceRecall.
                BattleCanvas.heroes[0].animHitEffect.paint(BattleCanvas.heroes[0].x - this.cameraX, BattleCanvas.heroes[0].y - this.cameraY, graphics);
            }
            this.screenShaking = true;
            if (this.transformReversing) {
                if (this.forceRecall) {
                    this.transformProgress -= 2;
                }
                else {
                    this.transformProgress -= 11;
                }
                if (this.transformProgress <= 0) {
                    this.skillActive = false;
                    this.transformReversing = false;
                    BattleCanvas.inMenu = false;
                    if (BattleCanvas.heroes[0].face == 0) {
                        BattleCanvas.heroes[0].ap.start(1);
                    }
                    else {
                        BattleCanvas.heroes[0].ap.start(0);
                    }
                    // End of a forced recall: each visible creature with characterImgId 39 returns
                    // to animation 0 and moves 50 pixels left, and then the script resumes.
                    if (this.forceRecall) {
                        for (int i = 0; i < this.visibleActors.length; ++i) {
                            if (this.visibleActors[i].characterImgId == 39) {
                                this.visibleActors[i].ap.start(0);
                                this.visibleActors[i].x -= 50;
                            }
                        }
                        this.invokeCallback();
                    }
                    this.forceRecall = false;
                }
            }
            else {
                this.transformProgress += 11;
            }
            // Only the frame that reaches 44 flips the variant. After that, transformReversing keeps
            // transformProgress below 44.
            if (this.transformProgress >= 44) {
                this.transformReversing = true;
                switch (BattleCanvas.heroes[0].variant) {
                    case 0: {
                        BattleCanvas.heroes[0].setVariant(1);
                        break;
                    }
                    case 1: {
                        BattleCanvas.heroes[0].setVariant(0);
                        break;
                    }
                }
                // At the peak of a forced recall, the hero plays animation 40 and steps 20 pixels
                // left, and characterImgId 39 creatures start animation 11. Otherwise the hero
                // plays animation 16 again.
                if (this.forceRecall) {
                    BattleCanvas.heroes[0].ap.start(40);
                    BattleCanvas.heroes[0].x -= 20;
                    for (int i = 0; i < this.visibleActors.length; ++i) {
                        if (this.visibleActors[i].characterImgId == 39) {
                            this.visibleActors[i].ap.start(11);
                        }
                    }
                }
                else {
                    BattleCanvas.heroes[0].ap.start(16);
                }
            }
        }
        // The bottom panel is aligned to the screen bottom. The skill icons over it show only
        // while energy covers the skill.
        final int panelY = 240 - this.uiImages[2].getHeight();
        graphics.drawImage(this.uiImages[2], panelX, panelY, 0);
        if (this.canUseSkillOne) {
            graphics.drawImage(this.uiImages[3], 55, 200, 0);
        }
        if (this.canUseSkillTwo) {
            graphics.drawImage(this.uiImages[4], 92, 200, 0);
        }
        final int targetX = 9;
        final int targetY = 60;
        // A defeated target hides the panel, and targetActorIndex stays as it was.
        if (this.targetActorIndex != -1 && this.actors[this.targetActorIndex].hp <= 0) {
            this.targetSelected = false;
        }
        if (this.targetSelected) {
            // The portrait is loaded once and kept until load step 20 or releaseResources frees
            // it. Its path is /h plus the id after the remapping below.
            if (this.headIcon == null) {
                int iconId = this.actors[this.targetActorIndex].characterImgId;
                // Some actor types share another type's portrait
                switch (this.actors[this.targetActorIndex].characterImgId) {
                    case 22: {
                        iconId = 10;
                        break;
                    }
                    case 23: {
                        iconId = 18;
                        break;
                    }
                    case 25: {
                        iconId = 13;
                        break;
                    }
                    case 27:
                    case 50: {
                        iconId = 14;
                        break;
                    }
                    case 28: {
                        iconId = 16;
                        break;
                    }
                }
                try {
                    this.headIcon = GraphicsUtil.loadImage(this.headIcon, new StringBuffer().append("/h").append(iconId).append(".png").toString());
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            GraphicsUtil.drawClipped(graphics, this.uiImages[0], 0, 0, this.uiImages[0].getWidth(), this.uiImages[0].getHeight(), targetX, targetY, 320, 240);
            graphics.drawImage(this.headIcon, targetX + 15, targetY + 2, 0);
            graphics.setColor(16711680);
            // The target hp bar is 134 pixels at full hp, so hp 50 of 200 draws 33.
            graphics.fillRect(targetX + 70, targetY + 10, this.actors[this.targetActorIndex].hp * 134 / this.actors[this.targetActorIndex].max_hp, 5);
        }
        // Projectiles in this vector are drawn over the HUD.
        this.updateProjectiles(graphics, this.projectiles);
    }
    
    /**
     * Tests the attacker's attack boxes for its current frame against the body boxes of every
     * other visible creature and applies hits. Skipped are empty slots, creatures in state 64, the
     * attacker's own type, type 4, and creatures in state 131072 unless their role typeId is 42,
     * 43, 44, 46 or 47. The type test also skips the attacker itself.
     */
    public void checkMeleeHits(final int index, final Graphics graphics) {
        final short[] attackBoxes = this.visibleActors[index].sheet.getBoxes(1, this.visibleActors[index].ap.animIndex, this.visibleActors[index].ap.frameIndex);
        for (int i = 0; i < this.visibleActors.length; ++i) {
            if (this.visibleActors[i] != null && !this.visibleActors[i].hasState(64) && this.visibleActors[i].type != this.visibleActors[index].type && (!this.visibleActors[i].hasState(131072)
                    || BattleCanvas.roles[this.visibleActors[i].charIndex].typeId == 42 || BattleCanvas.roles[this.visibleActors[i].charIndex].typeId == 43 || BattleCanvas.roles[this.visibleActors[i].charIndex].typeId == 44
                    || BattleCanvas.roles[this.visibleActors[i].charIndex].typeId == 46 || BattleCanvas.roles[this.visibleActors[i].charIndex].typeId == 47) && this.visibleActors[i].type != 4) {
                final short[] bodyBoxes = this.visibleActors[i].sheet.getBoxes(0, this.visibleActors[i].ap.animIndex, this.visibleActors[i].ap.frameIndex);
                if (bodyBoxes != null && attackBoxes != null && this.hitBoxesOverlap(attackBoxes, bodyBoxes, this.visibleActors[index].x, this.visibleActors[index].y, this.visibleActors[i])) {
                    // Role types 42, 43, 44, 46, 47 and 99 fall through without bounced or
                    // applyHit, so melee never hurts them.
                    switch (BattleCanvas.roles[this.visibleActors[i].charIndex].typeId) {
                        case 42:
                        case 43:
                        case 44:
                        case 46:
                        case 47:
                        case 99: {
                            break;
                        }
                        default: {
                            // bounced is set before applyHit, which may still reject the hit.
                            this.visibleActors[i].bounced = true;
                            this.applyHit(this.visibleActors[index], this.visibleActors[i]);
                            // drawDamage is only used when showDamage is set. Otherwise the
                            // critical flag that dealDamage may have set is cleared here.
                            if (this.visibleActors[i].showDamage) {
                                this.visibleActors[i].drawDamage(graphics);
                                break;
                            }
                            this.visibleActors[i].floatUp = false;
                            break;
                        }
                    }
                }
            }
        }
    }
    
    // Boxes are stored as x, y, width, height quadruples
    private boolean hitBoxesOverlap(final short[] attackBoxes, final short[] bodyBoxes, final int x, final int y, final Creature target) {
        // Box offsets are added to each owner's position, and every attack box is tested against
        // every body box; the first overlap returns true. A target with any bit of 2240 in its
        // state is never hit. A trailing group shorter than four values is ignored.
        if (!target.hasState(2240) && bodyBoxes != null && attackBoxes != null) {
            for (int i = 0; i + 3 < attackBoxes.length; i += 4) {
                for (int j = 0; j + 3 < bodyBoxes.length; j += 4) {
                    if (this.rectsOverlap(attackBoxes[i] + x, attackBoxes[i + 1] + y, attackBoxes[i + 2], attackBoxes[i + 3], bodyBoxes[j] + target.x, bodyBoxes[j + 1] + target.y,
                            bodyBoxes[j + 2], bodyBoxes[j + 3])) {
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }
    
    /**
     * Decides whether this attack frame may deal damage. State 32768 on the target blocks it
     * unless the attacker has effect 1048576 or the frame's hitType is 4. A target with hp ≤ 0
     * takes no damage, and one attack may damage a target only once.
     */
    private boolean canDamage(final Creature attacker, final Room frame, final Creature target) {
        if (!attacker.hasEffect(1048576) && target.hasState(32768) && frame.hitType != 4) {
            return false;
        }
        if (target.hp <= 0) {
            return false;
        }
        // With no recorded hitter the hit is allowed. Otherwise it is refused only when attacker,
        // animation and comboStep all match the record and the record is not older than
        // attackStartTime. A new attack has a newer start time, so it can hit again.
        if (target.lastHitBy == null) {
            return true;
        }
        // The same attack frame may hit a target only once
        if (target.lastHitBy == attacker && target.lastHitAnim == attacker.ap.animIndex && target.lastHitStep == attacker.comboStep && target.lastHitTime >= attacker.attackStartTime) {
            return false;
        }
        return true;
    }
    
    /**
     * Decides whether a hit counts toward the hero's combo. The rules match canDamage, except that
     * state 32 on the target always allows the hit, state 65536 refuses it, and hp is not checked.
     */
    private boolean canHit(final Creature attacker, final Room frame, final Creature target) {
        if (target.hasState(32)) {
            return true;
        }
        if (!attacker.hasEffect(1048576) && target.hasState(32768) && frame.hitType != 4) {
            return false;
        }
        if (target.hasState(65536)) {
            return false;
        }
        if (target.lastHitBy == null) {
            return true;
        }
        if (target.lastHitBy == attacker && target.lastHitAnim == attacker.ap.animIndex && target.lastHitStep == attacker.comboStep && target.lastHitTime >= attacker.attackStartTime) {
            return false;
        }
        return true;
    }
    
    /**
     * Applies one attack frame from attacker to target: combo counting, on-hit buffs, damage and
     * the hit reaction. It returns with no effect when the target is type 21 while awaitingAction
     * is set, when a menu is open, or when the attacker's skillId or comboStep lies outside
     * the skill tables.
     */
    private void applyHit(final Creature attacker, final Creature target) {
        if (target.characterImgId == 21 && this.awaitingAction) {
            return;
        }
        if (BattleCanvas.inMenu) {
            return;
        }
        if (attacker.skillId >= BattleCanvas.skills.length) {
            return;
        }
        if (attacker.comboStep >= BattleCanvas.skills[attacker.skillId].rooms.length) {
            return;
        }
        final Room frame = BattleCanvas.skills[attacker.skillId].rooms[attacker.comboStep];
        // A characterImgId 1 target with none of the 100390 state bits gains state 32768 and loses
        // state 1 on one value of randomInt(0, 10). The switch happens before the damage checks,
        // so it already affects this hit.
        if (target.characterImgId == 1 && !target.hasState(100390) && GraphicsUtil.randomInt(0, 10) == 6) {
            target.addState(32768);
            target.removeState(1);
        }
        // Combo counting: only the hero's first counted hit in a frame raises comboHits and starts
        // the combo clock.
        if (this.canHit(attacker, frame, target) && attacker == BattleCanvas.heroes[0] && this.firstStrikeReady) {
            this.firstStrikeReady = false;
            ++this.comboHits;
            final long now = System.currentTimeMillis();
            if (this.comboStartTime == 0L) {
                this.comboStartTime = now;
            }
            if (target.charIndex >= BattleCanvas.roles.length) {
                return;
            }
            // A living category-1 target counts hero hits, and the eighth hit resets it and does
            // nothing more. Example: hits 1 to 7 land normally, and hit 8 calls reset.
            if (BattleCanvas.roles[target.charIndex].category == 1 && target.hp > 0) {
                ++target.hitCount;
                if (target.hitCount >= 8) {
                    target.reset();
                    return;
                }
            }
        }
        boolean critical = false;
        if (this.canDamage(attacker, frame, target)) {
            if (attacker == BattleCanvas.heroes[0]) {
                this.lastTarget = target;
            }
            // Effect 2097152 on the attacker gives 8 energy per damaging hit while comboHits is 20
            // to 119, the values whose quotient by 20 is 1 to 5.
            if (attacker.hasEffect(2097152)
                    && (this.comboHits / 20 == 1 || this.comboHits / 20 == 2 || this.comboHits / 20 == 3 || this.comboHits / 20 == 4 || this.comboHits / 20 == 5)) {
                attacker.addEnergy(8);
            }
            // Buff 8388608 on the target costs the attacker 2% of max_hp per damaging hit; max_hp
            // 250 loses 5. The 40% speed cut only happens while slowApplied is still false.
            if (target.hasEffect(8388608)) {
                attacker.adjustHp(-attacker.max_hp * 2 / 100);
                if (!this.slowApplied) {
                    attacker.speed -= attacker.speed * 40 / 100;
                    this.slowApplied = true;
                }
            }
            // This lowers attack on the shared roles entry, so every creature with that
            // charIndex is affected. Each qualifying hit takes another 20%: 100, then 80, then
            // 64.
            if (target.hasEffect(16777216) && !this.debuffApplied) {
                BattleCanvas.roles[attacker.charIndex].attack -= BattleCanvas.roles[attacker.charIndex].attack * 20 / 100;
            }
            // These checks sit after the buffs, so an out-of-range charIndex still lets the buffs
            // apply but skips damage and the hit reaction.
            if (target.charIndex >= BattleCanvas.roles.length) {
                return;
            }
            if (attacker.charIndex >= BattleCanvas.roles.length) {
                return;
            }
            critical = this.dealDamage(attacker, target);
        }
        // A target in state 4096 only plays a hit effect: row 1 of the frame's effectTable when
        // floatUp is set, else row 0, and also row 0 when the table is too short. The value 255 in
        // column 1 selects effect 0. No hit reaction follows.
        int effectRow = 0;
        if (target.hasState(4096)) {
            target.turret = false;
            target.activated = true;
            target.addState(16);
            if (target.floatUp) {
                effectRow = 1;
            }
            if (effectRow >= frame.effectTable.length) {
                effectRow = 0;
            }
            if (frame.effectTable[effectRow][1] == 255) {
                target.animHitEffect.start(0);
            }
            else {
                target.animHitEffect.start(frame.effectTable[effectRow][1]);
            }
            return;
        }
        // Hit reaction by the frame's hitType: 3 stuns, 5 freezes, 6 silences, 4 knocks the target
        // back from the attacker and pauses the combo timeout, and any other value is a normal
        // hit. Only 4 and the normal hit play the attack effect, which receives the critical flag.
        switch (frame.hitType) {
            case 3: {
                target.stun();
                break;
            }
            case 4: {
                target.knockback(attacker.face, attacker.x);
                target.playAttackEffect(critical, frame);
                BattleCanvas.autoAttackPaused = true;
                // Skills with fileId 10 also stop the knocked-back target from sliding.
                if (BattleCanvas.skills[attacker.skillId].fileId == 10) {
                    target.sliding = false;
                }
                break;
            }
            case 5: {
                target.freeze();
                break;
            }
            case 6: {
                target.silence();
                break;
            }
            default: {
                target.receiveHit(attacker.x, attacker.face, BattleCanvas.skills[attacker.skillId].rooms[attacker.comboStep]);
                target.playAttackEffect(critical, frame);
                break;
            }
        }
    }
    
    // Returns true when the hit was critical
    private boolean dealDamage(final Creature attacker, final Creature target) {
        // Dead targets and targets in state 64 or 4096 take nothing, and the result is false.
        // Defence scaling comes from the target's role entry, and damageRate from the state table
        // entry for its current action.
        if (target.hp > 0 && !target.hasState(64) && !target.hasState(4096)) {
            final Room frame = BattleCanvas.skills[attacker.skillId].rooms[attacker.comboStep];
            final SpriteDef attackerRole = BattleCanvas.roles[attacker.charIndex];
            final SpriteDef targetRole = BattleCanvas.roles[target.charIndex];
            final StreamRecord targetState = Creature.stateForAction(target.action);
            final int percent = 100;
            // levelFactor depends only on the attacker's role level, so the same defence
            // blunts weak attackers more. Level 0 gives 50; level 10 gives 90.
            final int levelFactor = 50 + 4 * BattleCanvas.roles[attacker.charIndex].level;
            // Damage is power × damageRate × (physical term + magic term) × 100 / 10000, where
            // each term is scaled by levelFactor / (defence + levelFactor) and every division
            // truncates. Example: level 5 gives levelFactor 70. Attack 60 against defence 70
            // then gives 60 × 70 / 140 = 30. With physicalRatio 1, magicRatio 0, power 1 and
            // damageRate 100, the hit does 30. A negative result is clamped to 0.
            int damage = Math.max(0,
                    frame.power * targetState.damageRate * (frame.physicalRatio * attackerRole.attack * levelFactor / (targetRole.defence + levelFactor) + frame.magicRatio * attackerRole.magicAttack * levelFactor / (targetRole.magicDefence + levelFactor)) * percent / 10000);
            // Effect 8 adds 15% and effect 33554432 takes away 15%, each truncated. For example,
            // 40 becomes 46, and with both effects 46 loses 6 and returns to 40.
            if (target.hasEffect(8)) {
                damage += damage * 15 / 100;
            }
            if (target.hasEffect(33554432)) {
                damage -= damage * 15 / 100;
            }
            boolean critical = false;
            // critMode 1 always doubles the damage. critMode 2 doubles it when randomInt(0, 100)
            // is below 10 plus the state's critBonus. Other values never crit. A crit also lifts
            // the target (floatUp) and shakes the screen.
            switch (frame.critMode) {
                case 1: {
                    damage *= 2;
                    target.floatUp = true;
                    this.screenShaking = true;
                    critical = true;
                    break;
                }
                case 2: {
                    if (GraphicsUtil.randomInt(0, 100) < 10 + targetState.critBonus) {
                        damage *= 2;
                        target.floatUp = true;
                        this.screenShaking = true;
                        critical = true;
                    }
                    break;
                }
            }
            // The attacker, time, animation and comboStep are recorded for the repeat check in
            // canDamage and canHit.
            target.adjustHp(-damage);
            target.lastHitBy = attacker;
            target.lastHitTime = System.currentTimeMillis();
            target.lastHitAnim = attacker.ap.animIndex;
            target.lastHitStep = attacker.comboStep;
            return critical;
        }
        return false;
    }
    
    // Keeps the visible actors sorted by y so nearer ones are drawn last
    public void sortVisibleActors() {
        // Insertion sort that leaves null slots wherever the shifts put them. Each creature moves
        // to just after the nearest earlier creature with y ≤ its own, and the slots between shift
        // right by one; equal y keeps the earlier order. Example: y values [50, null, 30] become
        // [30, 50, null]. A creature reaches index 0 only when slot 0 holds a creature with larger
        // y; with slot 0 null and no earlier y ≤ its own, it stays where it is.
        final int length = this.visibleActors.length;
        for (int i = 0; i < length; ++i) {
            if (this.visibleActors[i] != null) {
                final int y = this.visibleActors[i].y;
                for (int j = i - 1; j >= 0; --j) {
                    if (this.visibleActors[j] != null) {
                        final int otherY = this.visibleActors[j].y;
                        if (y >= otherY) {
                            if (j < i - 1) {
                                final Creature moved = this.visibleActors[i];
                                System.arraycopy(this.visibleActors, j + 1, this.visibleActors, j + 2, i - j - 1);
                                this.visibleActors[j + 1] = moved;
                            }
                            break;
                        }
                        if (j == 0 && y < otherY) {
                            final Creature moved = this.visibleActors[i];
                            System.arraycopy(this.visibleActors, 0, this.visibleActors, 1, i - j);
                            this.visibleActors[0] = moved;
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Compares the centre distance with half the summed sizes on each axis, so touching edges
     * count as overlap. Example: (0, 0, 10, 10) and (10, 0, 10, 10) have centres 10 apart and a
     * half-sum of 10, so they overlap. Halving truncates, so odd sizes lose half a pixel.
     */
    public boolean rectsOverlap(final int x1, final int y1, final int w1, final int h1, final int x2, final int y2, final int w2, final int h2) {
        if (Math.abs(x1 + w1 / 2 - (x2 + w2 / 2)) <= w1 + w2 >> 1
                && Math.abs(y1 + h1 / 2 - (y2 + h2 / 2)) <= h1 + h2 >> 1) {
            return true;
        }
        return false;
    }
    
    public void updateCamera() {
        // While the hero is in state 32 and alive, the camera holds still.
        if (BattleCanvas.heroes[0].hasState(32) && BattleCanvas.heroes[0].state != -1) {
            return;
        }
        final int previousX = this.cameraX;
        int speed;
        int targetX;
        int targetY;
        // Camera speed is the hero's speed, doubled while dashing (state 8) or during a scripted
        // return to the hero. A fixed target always uses double speed.
        if (this.followHero) {
            speed = BattleCanvas.heroes[0].speed;
            if (BattleCanvas.heroes[0].hasState(8) || this.followPending) {
                speed *= 2;
            }
            targetX = BattleCanvas.heroes[0].x;
            targetY = BattleCanvas.heroes[0].y;
        }
        else {
            speed = BattleCanvas.heroes[0].speed * 2;
            targetX = this.followTargetX;
            targetY = this.followTargetY;
        }
        // Keeps the target 160 pixels from the view's left edge, moving at most speed pixels per
        // frame. Example: with cameraX 100, target 300 and speed 4, the gap is 200, so cameraX
        // becomes min(140, 104) = 104.
        if (targetX - this.cameraX > 160) {
            this.cameraX = Math.min(targetX - 160, this.cameraX + speed);
        }
        else if (targetX - this.cameraX < 160) {
            this.cameraX = Math.max(targetX - 160, this.cameraX - speed);
        }
        // The view is clamped to the arena while following the hero with cameraFollowing set, and
        // to the whole stage otherwise.
        if (this.cameraFollowing && this.followHero) {
            this.cameraX = Math.max(Creature.arenaMinX, this.cameraX);
            this.cameraX = Math.min(this.cameraX, Creature.arenaMaxX - 320);
        }
        else {
            this.cameraX = Math.max(0, this.cameraX);
            this.cameraX = Math.min(this.cameraX, this.stage.pixelWidth - 320);
        }
        // The far background layer scrolls one pixel in each frame the camera moved, never below
        // 0.
        if (previousX != this.cameraX && this.stage.farLayer != null) {
            if (this.cameraX > previousX) {
                ++this.stage.farLayer.scrollX;
            }
            else {
                this.stage.farLayer.scrollX = Math.max(0, this.stage.farLayer.scrollX - 1);
            }
        }
        int minY = 0;
        int maxY = 0;
        // Vertical bounds: render mode 0 allows 0 to pixelHeight − 240. Mode 1 also allows the
        // buffer's height above the stage top. Other modes leave both bounds at 0.
        switch (TileScene.renderMode) {
            case 0: {
                minY = 0;
                maxY = this.stage.pixelHeight - 240;
                break;
            }
            case 1: {
                maxY = Math.max(-TileMap.buffer.getHeight(), this.stage.pixelHeight - 240);
                minY = Math.min(-TileMap.buffer.getHeight(), this.stage.pixelHeight - 240);
                break;
            }
        }
        // Uses the same centring at 120 pixels from the top. When moving up, a non-null
        // TileMap.buffer also stops the camera at minus the buffer height.
        if (targetY - this.cameraY < 120) {
            this.cameraY = Math.max(targetY - 120, this.cameraY - speed);
            if (TileMap.buffer != null) {
                this.cameraY = Math.max(-TileMap.buffer.getHeight(), this.cameraY);
            }
        }
        else if (targetY - this.cameraY > 120) {
            this.cameraY = Math.min(targetY - 120, this.cameraY + speed);
        }
        this.cameraY = Math.min(this.cameraY, maxY);
        this.cameraY = Math.max(minY, this.cameraY);
        // A scripted move finishes when the camera reaches the target exactly, or, when following
        // the hero, also at either arena edge. The camera then locks and the script resumes.
        if (this.followPending) {
            if (this.followHero) {
                if (this.cameraX == Creature.arenaMinX || this.cameraX == Creature.arenaMaxX - 320 || this.cameraX + 160 == BattleCanvas.heroes[0].x) {
                    this.followPending = false;
                    this.cameraLocked = true;
                    this.invokeCallback();
                }
            }
            else if (this.followTargetX - 160 == this.cameraX && this.followTargetY - 120 == this.cameraY) {
                this.followPending = false;
                this.cameraLocked = true;
                this.invokeCallback();
            }
        }
    }
    
    /**
     * Only actions in mask 0x154f are handled, once loading is over. During a dash (state 8), the
     * press is only remembered, so that releasing the key ends the dash.
     */
    public void onKeyPressed(final int keyCode) {
        final int action = GameCanvas.keyCodeToMask(keyCode);
        if ((action & 0x154f) != 0 && this.frameCount >= 100) {
            if (BattleCanvas.heroes[0].hasState(8)) {
                this.pendingKeyMask = action;
                return;
            }
            this.registerDirectionKey(action);
        }
    }
    
    /**
     * During a dash, releasing a key that shares a bit with the armed mask disarms it, restarts
     * the timer and shows the idle animation; other releases are ignored. Outside a dash, an armed
     * mask older than 500 ms is dropped, and the hero returns to idle unless awaitingAction is
     * set.
     */
    public void onKeyReleased(final int keyCode) {
        final int action = GameCanvas.keyCodeToMask(keyCode);
        if ((action & 0x154f) != 0 && this.frameCount >= 100) {
            if (BattleCanvas.heroes[0].hasState(8)) {
                if ((this.pendingKeyMask & action) != 0) {
                    this.pendingKeyMask = 0;
                    this.keyPressTime = System.currentTimeMillis();
                    if (!this.awaitingAction) {
                        BattleCanvas.heroes[0].setIdleAnim();
                    }
                }
                return;
            }
            if (this.pendingKeyMask != 0 && System.currentTimeMillis() - this.keyPressTime > 500L) {
                this.pendingKeyMask = 0;
            }
            if (!this.awaitingAction) {
                BattleCanvas.heroes[0].setIdleAnim();
            }
        }
    }
    
    /**
     * Turns held and newly pressed keys into one hero action per frame. Input is dropped and the
     * key state cleared while awaitingAction is set, while the hero has any of the 1572 state
     * bits, or while a dialog, menu, strobe or transition is active. While the transform runs, it
     * returns without clearing.
     */
    private void handleInput() {
        if (this.awaitingAction) {
            GameCanvas.clearKeyState();
            return;
        }
        if (!BattleCanvas.heroes[0].hasState(1572) && !BattleCanvas.dialogShowing && !BattleCanvas.inMenu && !BattleCanvas.flashToggle && !this.transitionActive) {
            if (this.skillActive) {
                return;
            }
            // Movement is tested in the order −y, +y, −x, +x and wins over attacks. Each direction
            // moves toward a point two steps of speed away, and any movement clears blackScreen.
            if (this.isPressed(65)) {
                this.blackScreen = false;
                BattleCanvas.heroes[0].moveToward(BattleCanvas.heroes[0].x, BattleCanvas.heroes[0].y - BattleCanvas.heroes[0].speed * 2);
            }
            else if (this.isPressed(4098)) {
                this.blackScreen = false;
                BattleCanvas.heroes[0].moveToward(BattleCanvas.heroes[0].x, BattleCanvas.heroes[0].y + BattleCanvas.heroes[0].speed * 2);
            }
            else if (this.isPressed(260)) {
                this.blackScreen = false;
                BattleCanvas.heroes[0].moveToward(BattleCanvas.heroes[0].x - BattleCanvas.heroes[0].speed * 2, BattleCanvas.heroes[0].y);
            }
            else if (this.isPressed(1032)) {
                this.blackScreen = false;
                BattleCanvas.heroes[0].moveToward(BattleCanvas.heroes[0].x + BattleCanvas.heroes[0].speed * 2, BattleCanvas.heroes[0].y);
            }
            else if (this.isJustPressed(5243392)) {
                switch (BattleCanvas.heroes[0].variant) {
                    case 0: {
                        // A dashing hero with enough energy uses the skill in the role's skills[2][1],
                        // and the dash ends. Otherwise the hero uses the basic attack in
                        // skills[0][1]. Both variants read the same rows.
                        if (BattleCanvas.heroes[0].stamina >= BattleCanvas.skills[BattleCanvas.roles[BattleCanvas.heroes[0].charIndex].skills[2][1]].staminaCost && BattleCanvas.heroes[0].hasState(8)) {
                            BattleCanvas.heroes[0].useSkill(BattleCanvas.roles[BattleCanvas.heroes[0].charIndex].skills[2][1]);
                            BattleCanvas.heroes[0].removeState(8);
                            break;
                        }
                        BattleCanvas.heroes[0].useSkill(BattleCanvas.roles[BattleCanvas.heroes[0].charIndex].skills[0][1]);
                        break;
                    }
                    case 1: {
                        if (BattleCanvas.heroes[0].stamina >= BattleCanvas.skills[BattleCanvas.roles[BattleCanvas.heroes[0].charIndex].skills[2][1]].staminaCost && BattleCanvas.heroes[0].hasState(8)) {
                            BattleCanvas.heroes[0].useSkill(BattleCanvas.roles[BattleCanvas.heroes[0].charIndex].skills[2][1]);
                            BattleCanvas.heroes[0].removeState(8);
                            break;
                        }
                        BattleCanvas.heroes[0].useSkill(BattleCanvas.roles[BattleCanvas.heroes[0].charIndex].skills[0][1]);
                        break;
                    }
                }
            }
            else if (!this.isJustPressed(32) && !GameCanvas.isSlotOneTouched()) {
                if (!this.isJustPressed(128) && !GameCanvas.isSlotTwoTouched()) {
                    if (this.isJustPressed(16384) && BattleCanvas.skillUnlocked) {
                        // Starts the transform. drawHud then advances it each frame and flips the
                        // hero's variant at its peak.
                        this.skillActive = true;
                        BattleCanvas.heroes[0].ap.start(16);
                        BattleCanvas.heroes[0].animHitEffect.start(9);
                    }
                }
                else if (this.canUseSkillTwo) {
                    // Skill two blacks out the screen and sets awaitingAction, so input is
                    // ignored. It also puts the hero in state 4096, so hits on the hero only take
                    // the effect branch of applyHit. finishSpecialAttack fires the skill when the
                    // windup animation ends.
                    this.blackScreen = true;
                    BattleCanvas.heroes[0].setIdleAnim();
                    switch (BattleCanvas.heroes[0].face) {
                        case 0: {
                            BattleCanvas.heroes[0].ap.start(15);
                            break;
                        }
                        case 1: {
                            BattleCanvas.heroes[0].ap.start(14);
                            break;
                        }
                    }
                    this.attackFinishPending = true;
                    this.awaitingAction = true;
                    BattleCanvas.heroes[0].addState(4096);
                }
            }
            else if (this.canUseSkillOne) {
                switch (BattleCanvas.heroes[0].variant) {
                    case 0: {
                        if (BattleCanvas.heroes[0].stamina >= BattleCanvas.skills[BattleCanvas.roles[BattleCanvas.heroes[0].charIndex].skills[1][1]].staminaCost) {
                            BattleCanvas.heroes[0].useSkill(BattleCanvas.roles[BattleCanvas.heroes[0].charIndex].skills[1][1]);
                        }
                        break;
                    }
                    case 1: {
                        if (BattleCanvas.heroes[0].stamina >= BattleCanvas.skills[BattleCanvas.roles[BattleCanvas.heroes[0].charIndex].skills[1][1]].staminaCost) {
                            BattleCanvas.heroes[0].useSkill(BattleCanvas.roles[BattleCanvas.heroes[0].charIndex].skills[1][1]);
                        }
                        break;
                    }
                }
                // The cost is read from the hero's skillId as it stands after useSkill. Energy
                // floors at 0.
                BattleCanvas.heroes[0].stamina -= BattleCanvas.skills[BattleCanvas.heroes[0].skillId].staminaCost;
                if (BattleCanvas.heroes[0].stamina < 0) {
                    BattleCanvas.heroes[0].stamina = 0;
                }
            }
            return;
        }
        GameCanvas.clearKeyState();
    }
    
    // A second press of the same direction within 500 ms starts a dash
    private void registerDirectionKey(final int mask) {
        // The first press arms the dash. A second press sharing a bit within 500 ms starts it and
        // leaves the mask set for onKeyReleased. Any other press disarms, and the next press
        // arms again.
        if (this.pendingKeyMask == 0) {
            this.pendingKeyMask = mask;
            this.keyPressTime = System.currentTimeMillis();
            return;
        }
        if ((this.pendingKeyMask & mask) != 0 && System.currentTimeMillis() - this.keyPressTime < 500L) {
            BattleCanvas.heroes[0].addState(8);
        }
        else {
            this.pendingKeyMask = 0;
            this.keyPressTime = 0L;
        }
    }
    
    /**
     * Reads the whole named resource into memory and wraps it for typed reads; the caller closes
     * the stream.
     */
    private DataInputStream openResource(final String name) throws IOException {
        final byte[] data = TileScene.readResource(name);
        return new DataInputStream(new ByteArrayInputStream(data));
    }
    
    /**
     * Runs one step per loadStep value, each once; values between steps do nothing. Step 20
     * releases the previous battle, but not the static tables, and builds the stage. Steps 40 to
     * 69 read each static table only while it is null, so the tables persist until
     * releaseResources(true). An exception in any step is written to the debug record, prefixed
     * with "=" and the step number, and loading continues.
     */
    public void loadContent() {
        try {
            // Clears any awaitingAction left from before the load, so input works again in the new
            // battle.
            if (this.frameCount == 3) {
                this.awaitingAction = false;
            }
            if (this.frameCount == 20) {
                // Frame 20 releases the previous battle's images and actors, then builds and loads
                // a new stage. releaseResources(false) leaves stage null, so a new TileScene is
                // always created here.
                this.loadStep = 1;
                BattleCanvas.screenMode = 0;
                if (this.backdropImage != null) {
                    GraphicsUtil.release(this.backdropImage);
                    this.backdropImage = null;
                }
                this.loadStep = 2;
                if (this.headIcon != null) {
                    GraphicsUtil.release(this.headIcon);
                    this.headIcon = null;
                }
                this.loadStep = 3;
                BattleCanvas.instance = this;
                this.releaseResources(false);
                this.loadStep = 4;
                if (this.stage == null) {
                    this.stage = new TileScene();
                }
                this.loadStep = 5;
                this.stage.load();
                this.loadStep = 6;
            }
            if (this.frameCount == 30) {
                this.loadStep = 7;
                this.letterboxing = false;
                this.letterboxOpening = false;
                this.letterboxClosing = false;
                this.letterboxHeight = 0;
            }
            if (this.frameCount == 40 && BattleCanvas.skills == null) {
                final DataInputStream stream = this.openResource("skill.bin");
                // Each table file starts with an unsigned byte count, 0 to 255, followed by that
                // many records.
                final int count = stream.readUnsignedByte();
                BattleCanvas.skills = new Level[count];
                for (int i = 0; i < count; ++i) {
                    BattleCanvas.skills[i] = new Level(stream);
                    if (BattleCanvas.skills[i].fileId == 30) {
                        this.spellSkillIndex = i;
                    }
                }
                stream.close();
            }
            if (this.frameCount == 50 && BattleCanvas.roles == null) {
                final DataInputStream stream = this.openResource("role.bin");
                // leftSpawnIndex is borrowed as the record count here and in the tables that
                // follow.
                this.leftSpawnIndex = stream.readUnsignedByte();
                BattleCanvas.roles = new SpriteDef[this.leftSpawnIndex];
                for (int i = 0; i < this.leftSpawnIndex; ++i) {
                    BattleCanvas.roles[i] = new SpriteDef(stream);
                }
                stream.close();
            }
            if (this.frameCount == 60 && BattleCanvas.buffs == null) {
                final DataInputStream stream = this.openResource("buff.bin");
                this.leftSpawnIndex = stream.readUnsignedByte();
                BattleCanvas.buffs = new LevelData[this.leftSpawnIndex];
                for (int i = 0; i < this.leftSpawnIndex; ++i) {
                    BattleCanvas.buffs[i] = new LevelData(stream);
                }
                stream.close();
            }
            if (this.frameCount == 65 && BattleCanvas.items == null) {
                final DataInputStream stream = this.openResource("item.bin");
                this.leftSpawnIndex = stream.readUnsignedByte();
                BattleCanvas.items = new UnitData[this.leftSpawnIndex];
                for (int i = 0; i < this.leftSpawnIndex; ++i) {
                    BattleCanvas.items[i] = new UnitData(stream);
                }
                stream.close();
            }
            if (this.frameCount == 67) {
                // spawnX and spawnY hold at most 4 right spawns from command 129 until the
                // next load.
                this.spawnX = new int[4];
                this.spawnY = new int[4];
                if (BattleCanvas.messageQueue == null) {
                    BattleCanvas.messageQueue = new Vector<>();
                }
                if (BattleCanvas.eventQueue == null) {
                    BattleCanvas.eventQueue = new Vector<>();
                }
            }
            if (this.frameCount == 68 && BattleCanvas.hurtEffects == null) {
                final DataInputStream stream = this.openResource("HurtEffect.bin");
                this.leftSpawnIndex = stream.readUnsignedByte();
                BattleCanvas.hurtEffects = new RecordData[this.leftSpawnIndex];
                for (int i = 0; i < this.leftSpawnIndex; ++i) {
                    BattleCanvas.hurtEffects[i] = new RecordData(stream);
                }
                stream.close();
            }
            if (this.frameCount == 69) {
                this.loadStep = 8;
                if (BattleCanvas.states == null) {
                    this.loadStep = 9;
                    final DataInputStream stream = this.openResource("state.bin");
                    this.leftSpawnIndex = stream.readUnsignedByte();
                    this.loadStep = 10;
                    BattleCanvas.states = new StreamRecord[this.leftSpawnIndex];
                    this.loadStep = 11;
                    for (int i = 0; i < this.leftSpawnIndex; ++i) {
                        BattleCanvas.states[i] = new StreamRecord(stream);
                    }
                    this.loadStep = 12;
                    stream.close();
                    this.loadStep = 13;
                }
                this.loadStep = 14;
            }
            if (this.frameCount == 70) {
                this.loadStep = 15;
                final int extraHeroes = 0;
                int nextSlot = 1;
                // Frame 70 links actors to the stage's array and gives each actor the index of the
                // role whose typeId matches its characterImgId. The actor with characterImgId 21
                // becomes heroes[0] with type 2, and roles with authority 0 fill further hero
                // slots.
                this.actors = this.stage.actors;
                if (this.actors != null) {
                    BattleCanvas.heroes = new Creature[extraHeroes + 1];
                }
                this.activeCount = 0;
                for (int i = 0; i < this.actors.length; ++i) {
                    for (int j = 0; j < BattleCanvas.roles.length; ++j) {
                        if (this.actors[i].characterImgId != BattleCanvas.roles[j].typeId) {
                            continue;
                        }
                        if (this.actors[i].characterImgId == 21) {
                            // The stage's own hero takes over the stats of the current one
                            if (BattleCanvas.heroes[0] != null) {
                                this.actors[i].hp = BattleCanvas.heroes[0].hp;
                                this.actors[i].max_hp = BattleCanvas.heroes[0].max_hp;
                                this.actors[i].attack = BattleCanvas.heroes[0].attack;
                                this.actors[i].armor = BattleCanvas.heroes[0].armor;
                                this.actors[i].level = BattleCanvas.heroes[0].level;
                                this.actors[i].experience = BattleCanvas.heroes[0].experience;
                                this.actors[i].gold = BattleCanvas.heroes[0].gold;
                                BattleCanvas.heroes[0] = null;
                            }
                            BattleCanvas.heroes[0] = this.actors[i];
                            BattleCanvas.heroes[0].type = 2;
                        }
                        else if (BattleCanvas.roles[j].authority == 0) {
                            BattleCanvas.heroes[nextSlot] = this.actors[i];
                            BattleCanvas.heroes[nextSlot].type = 2;
                            ++nextSlot;
                        }
                        // An actor whose typeId matches no role keeps its charIndex and loads no
                        // resources.
                        this.actors[i].charIndex = j;
                        this.actors[i].loadResources();
                        break;
                    }
                }
                // Extra heroes start 20 pixels above heroes[0].
                for (int i = 1; i < BattleCanvas.heroes.length; ++i) {
                    BattleCanvas.heroes[i].x = BattleCanvas.heroes[0].x;
                    BattleCanvas.heroes[i].y = BattleCanvas.heroes[0].y - 20;
                }
            }
            // Frames 80 to 95 load the HUD, arrow, combo digit and dialog images.
            if (this.frameCount == 80) {
                this.uiImages = new Image[5];
                for (int i = 0; i < this.uiImages.length; ++i) {
                    this.uiImages[i] = GraphicsUtil.loadImage(this.uiImages[i], new StringBuffer().append("/ui").append(i).append(".png").toString());
                }
            }
            if (this.frameCount == 90) {
                this.arrowsImage = GraphicsUtil.loadImage(this.arrowsImage, "/arrows.png");
                this.numeralImages = new Image[2];
                for (int i = 0; i < this.numeralImages.length; ++i) {
                    this.numeralImages[i] = GraphicsUtil.loadImage(this.numeralImages[i], new StringBuffer().append("/doubleAtt").append(i).append(".png").toString());
                }
            }
            if (this.frameCount == 95) {
                this.dialogImage = GraphicsUtil.loadImage(this.dialogImage, "/sayBlock.png");
            }
            if (this.frameCount == 96) {
                // Frame 96 clears the spawn counts, centres the camera on the hero within the
                // stage and vertical bounds, resets the arena to the full stage width and most
                // battle state, and then collects the visible actors.
                this.pendingLeftSpawns = 0;
                this.pendingRightSpawns = 0;
                this.cameraX = BattleCanvas.heroes[0].x - 160;
                this.cameraX = Math.max(0, this.cameraX);
                this.cameraX = Math.min(this.stage.pixelWidth - 320, this.cameraX);
                this.cameraY = BattleCanvas.heroes[0].y - 120;
                int maxY = 0;
                int minY = 0;
                switch (TileScene.renderMode) {
                    case 0: {
                        minY = 0;
                        maxY = this.stage.pixelHeight - 240;
                        break;
                    }
                    case 1: {
                        maxY = Math.max(-TileMap.buffer.getHeight(), this.stage.pixelHeight - 240);
                        minY = Math.min(-TileMap.buffer.getHeight(), this.stage.pixelHeight - 240);
                        break;
                    }
                }
                this.cameraY = Math.max(minY, this.cameraY);
                this.cameraY = Math.min(maxY, this.cameraY);
                Creature.arenaMinX = 0;
                Creature.arenaMaxX = this.stage.pixelWidth;
                this.frameCounter = 0;
                this.wave = 0;
                this.overlayState = -1;
                this.comboCount = 0;
                this.cameraFollowing = true;
                this.leftSpawnsDone = false;
                this.followHero = true;
                this.followPending = false;
                this.skillShots = new Vector<>();
                this.projectiles = new Vector<>();
                this.blackScreen = false;
                BattleCanvas.flashToggle = false;
                this.targetActorIndex = -1;
                this.collectVisibleActors();
                // Each stage entity of type 4 creates a script through setCallback; with several,
                // the last one created is kept.
                for (int i = 0; i < this.stage.entities.length; ++i) {
                    if (this.stage.entities[i].type == 4) {
                        try {
                            this.setCallback(this.stage.script.create(i, null));
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            this.saveDebugLog(new StringBuffer().append("=").append(this.frameCount).append(ex.toString()).toString());
            ex.printStackTrace();
        }
        // Frame 97 sorts the visible actors by y. Frame 99 clears exitPending and the view offset,
        // just before onKeyPressed starts accepting keys at frame 100.
        if (this.frameCount == 97) {
            this.sortVisibleActors();
        }
        if (this.frameCount == 99) {
            this.exitPending = false;
            this.viewOffsetY = 0;
        }
    }
    
    /**
     * Runs the loading step for the current frameCount, the same as loadContent.
     */
    public void skipAnimation() {
        this.loadContent();
    }
    
    /**
     * Rebuilds visibleActors from actors. It takes living creatures whose current frame overlaps
     * the arena horizontally (category-1 roles also need hp > 0), plus every type 2 and type 3
     * creature regardless of position. activeCount becomes the number collected minus those of
     * types 2 to 6: for example, 5 collected with one type 2 and one type 4 gives 3.
     */
    private void collectVisibleActors() {
        int count = 0;
        int allies = 0;
        this.activeCount = 0;
        final Creature[] found = new Creature[this.actors.length];
        for (int i = 0; i < this.actors.length; ++i) {
            if (this.actors[i] != null && this.actors[i].state != -1 && (BattleCanvas.roles[this.actors[i].charIndex].category != 1 || this.actors[i].hp > 0)) {
                // The frame's bounds come from prevFrame of the current animation; x − rect[0] is
                // used as the left edge and rect[2] as the width.
                final short frameId = this.actors[i].ap.data.sequenceFrames[this.actors[i].ap.animIndex][this.actors[i].ap.prevFrame];
                final int[] rect = this.actors[i].ap.data.frameBounds[frameId];
                if (this.isInBounds(this.actors[i].x - rect[0], rect[2]) || this.actors[i].type == 2 || this.actors[i].type == 3) {
                    found[count] = this.actors[i];
                    ++count;
                    switch (this.actors[i].type) {
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6: {
                            ++allies;
                            break;
                        }
                    }
                }
            }
        }
        this.visibleActors = new Creature[count];
        this.activeCount = count - allies;
        System.arraycopy(found, 0, this.visibleActors, 0, count);
    }
    
    /**
     * Inclusive overlap of the span from left to left + width with arenaMinX to arenaMaxX, so
     * touching an edge counts.
     */
    private boolean isInBounds(final int left, final int width) {
        if (left <= Creature.arenaMaxX && left + width >= Creature.arenaMinX) {
            return true;
        }
        return false;
    }
    
    /**
     * Carries out one script command: command is the opcode, and args from index start onward are
     * its arguments, boxed as Integer or String. Most commands only set fields that the frame
     * drawing then animates; those that wait, such as dialog, shakes, camera moves and banners,
     * end through invokeCallback. The result is true for some commands and false for others.
     */
    public boolean executeCommand(final int command, final Object[] args, final int count, final int start, final Callback source) {
        switch (command) {
            case 100: {
                this.blackScreen = false;
                // Command 100, dialog: the arguments are the text and the speaker id. The text
                // wraps to 146 pixels, and one line gives a 52-pixel bubble while more lines give
                // 78.
                final Object text = args[start];
                final Integer speakerId = (Integer)args[start + 1];
                final int speakerIndex = this.stage.indexOfActor(speakerId);
                final String message = (String)text;
                BattleCanvas.dialogShowing = true;
                this.dialogWidth = 140;
                this.dialogLines = GraphicsUtil.wrapText(message, this.dialogWidth + 6, Fonts.smallFont.getFont());
                this.dialogLineCount = this.dialogLines.length;
                if (this.dialogLineCount <= 1) {
                    this.dialogHeight = 52;
                }
                else {
                    this.dialogHeight = 78;
                }
                for (int i = 0; i < this.actors.length; ++i) {
                    if (this.actors[i].index != speakerIndex) {
                        continue;
                    }
                    // The bubble sits above the speaker's head, starting 5 pixels left of its x;
                    // speakers with characterImgId 21 get it 20 pixels lower. On the left half of
                    // the screen the bubble extends right from the speaker; otherwise it extends
                    // left and is kept in view.
                    final int bubbleX = this.actors[i].x - 5;
                    int bubbleY = this.actors[i].y - this.cameraY - this.actors[i].ap.getHeight() + 5;
                    if (this.actors[i].characterImgId == 21) {
                        bubbleY += 20;
                    }
                    this.dialogY = bubbleY - this.dialogHeight;
                    if (bubbleX - this.cameraX <= 160) {
                        this.dialogX = bubbleX - this.cameraX;
                        this.dialogBubbleLeft = true;
                        if (this.dialogX < 0) {
                            this.dialogX = 0;
                        }
                    }
                    else {
                        // Example: a speaker at screen x 300 gives 295 − 140 = 155, and 155 + 140
                        // is not over 310, so it stays. At 320 it would be 175, past the limit, so
                        // it is set to 320 − 140 − 20 = 160.
                        this.dialogX = bubbleX - this.cameraX - this.dialogWidth;
                        this.dialogBubbleLeft = false;
                        if (this.dialogX + this.dialogWidth > 310) {
                            this.dialogX = 320 - this.dialogWidth - 20;
                        }
                    }
                    break;
                }
                // If no actor matches the speaker, the bubble keeps its previous position.
                return true;
            }
            case 101: {
                final int id = (Integer)args[start];
                for (int i = 0; i < this.visibleActors.length && (this.visibleActors[i] == null || this.visibleActors[i].index != id); ++i) {}
                return true;
            }
            case 102: {
                // Command 102, walk: the arguments are actor id, tile column and tile row. A
                // visible actor is retargeted in place.
                final Object idArg = args[start];
                final Object columnArg = args[start + 1];
                final Object rowArg = args[start + 2];
                final int id = (Integer)idArg;
                final int column = (Integer)columnArg;
                final int row = ((Integer)rowArg).intValue() - this.stage.displayKind;
                for (int i = 0; i < this.visibleActors.length; ++i) {
                    if (this.visibleActors[i] != null && this.visibleActors[i].index == id) {
                        // Converts a tile to the centre of a 16 × 8 tile, with rows counted from
                        // displayKind. Example: column 3, row 10 and displayKind 2 give (56, 72).
                        this.visibleActors[i].lastX = column * 16 + 8;
                        this.visibleActors[i].lastY = row * 8 + 8;
                        this.visibleActors[i].autoMove = true;
                        // silentArrival false means walk; command 124 sets it true. Clearing state 8
                        // cancels a dash.
                        this.visibleActors[i].silentArrival = false;
                        this.visibleActors[i].removeState(8);
                        return true;
                    }
                }
                // An actor not yet visible is appended to a one-longer copy of visibleActors and
                // brought to state 0. Only type 1 creatures count in activeCount.
                for (int i = 0; i < this.actors.length; ++i) {
                    if (this.actors[i].index == id) {
                        this.actors[i].lastX = column * 16 + 8;
                        this.actors[i].lastY = row * 8 + 8;
                        this.actors[i].autoMove = true;
                        this.actors[i].silentArrival = false;
                        final Creature[] visibleActors = this.visibleActors;
                        this.visibleActors = new Creature[visibleActors.length + 1];
                        System.arraycopy(visibleActors, 0, this.visibleActors, 0, visibleActors.length);
                        this.visibleActors[visibleActors.length] = this.actors[i];
                        this.actors[i].state = 0;
                        if (this.actors[i].type == 1) {
                            ++this.activeCount;
                        }
                        return true;
                    }
                }
                return true;
            }
            case 103: {
                // Command 103 places the actor directly on the centre of the given tile, with no
                // walk.
                final int id = (Integer)args[start];
                final int column = (Integer)args[start + 1];
                final int row = ((Integer)args[start + 2]).intValue() - this.stage.displayKind;
                final int index = this.stage.indexOfActor(id);
                this.actors[index].x = column * 16 + 8;
                this.actors[index].y = row * 8 + 8;
                break;
            }
            case 110: {
                // Columns are 16 pixels and rows 8, with rows shifted by displayKind. Unlike the
                // move commands, no half tile is added.
                final int targetX = ((Integer)args[start]).intValue() * 16;
                final int targetY = ((Integer)args[start + 1]).intValue() * 8 - this.stage.displayKind * 8;
                // The target is clamped to the range 160 to pixelWidth − 160, so the camera that
                // centres it stays on the stage. Example: column 5 gives 80, which is clamped to
                // 160.
                this.followTargetX = Math.min(this.stage.pixelWidth - 160, targetX);
                this.followTargetX = Math.max(160, this.followTargetX);
                if (TileScene.renderMode == 1) {
                    final int max = Math.max(-TileMap.buffer.getHeight(), this.stage.pixelHeight - 240);
                    final int min = Math.min(-TileMap.buffer.getHeight(), this.stage.pixelHeight - 240);
                    // In render mode 1, the y target is clamped to the camera's vertical range
                    // plus 120; when that range is a single value, that value is used.
                    if (max == min) {
                        this.followTargetY = max + 120;
                    }
                    else {
                        this.followTargetY = Math.min(max + 120, targetY);
                        this.followTargetY = Math.max(min + 120, this.followTargetY);
                    }
                }
                else {
                    this.followTargetY = Math.min(this.stage.pixelHeight - 120, targetY);
                    this.followTargetY = Math.max(120, this.followTargetY);
                }
                // The camera switches to the fixed target and unlocks; updateCamera resumes the
                // script on arrival.
                this.followHero = false;
                this.followPending = true;
                this.cameraLocked = false;
                return true;
            }
            case 111: {
                // Command 111 returns the camera to the hero at double speed, and the script
                // resumes when it arrives.
                this.followPending = true;
                this.followHero = true;
                return true;
            }
            case 112: {
                // Command 112: mode 0 plays the given animation on the actor with resetWhenDone
                // set; other modes do nothing.
                final Object idArg = args[start];
                final Object modeArg = args[start + 1];
                final int id = (Integer)idArg;
                final int index = this.stage.indexOfActor(id);
                final int animation = (Integer)args[start + 2];
                switch ((Integer)modeArg) {
                    case 0: {
                        this.actors[index].ap.start(animation);
                        this.actors[index].resetWhenDone = true;
                        return false;
                    }
                    default: {
                        return false;
                    }
                }
            }
            case 114: {
                // Command 114, by mode. Mode 0 reveals the actor (state 0, clears 64, adds 8192)
                // and appends it to visibleActors if missing. Mode 2 hides it (adds 64, state −1)
                // and lowers activeCount if it was visible. Mode 1 reveals it without adding it to
                // visibleActors and selects it as the target.
                final int id = (Integer)args[start];
                final int mode = (Integer)args[start + 1];
                final int index = this.stage.indexOfActor(id);
                if (mode == 0) {
                    this.stage.actors[index].state = 0;
                    this.stage.actors[index].removeState(64);
                    this.stage.actors[index].addState(8192);
                    boolean missing = true;
                    for (int i = 0; i < this.visibleActors.length; ++i) {
                        if (this.stage.actors[index] == this.visibleActors[i]) {
                            missing = false;
                            break;
                        }
                    }
                    if (missing) {
                        final Creature[] visibleActors = this.visibleActors;
                        this.visibleActors = new Creature[visibleActors.length + 1];
                        System.arraycopy(visibleActors, 0, this.visibleActors, 0, visibleActors.length);
                        this.visibleActors[visibleActors.length] = this.stage.actors[index];
                        ++this.activeCount;
                    }
                    break;
                }
                if (mode == 2) {
                    this.stage.actors[index].addState(64);
                    this.stage.actors[index].state = -1;
                    for (int i = 0; i < this.visibleActors.length; ++i) {
                        if (this.stage.actors[index] == this.visibleActors[i]) {
                            --this.activeCount;
                            return false;
                        }
                    }
                    return false;
                }
                if (mode == 1) {
                    this.stage.actors[index].state = 0;
                    this.stage.actors[index].removeState(64);
                    this.stage.actors[index].addState(8192);
                    this.targetSelected = true;
                    this.targetActorIndex = index;
                }
                break;
            }
            case 117: {
                // Command 117 moves to the given scene. It resets frameCount, which the loading
                // steps in loadContent are keyed on, and shows the loading screen.
                this.victory = false;
                TileScene.sceneId = (Integer)args[start];
                this.frameCount = 0;
                BattleCanvas.screenMode = 5;
                this.exitPending = true;
                return true;
            }
            case 118: {
                // Command 118 sets the arena. If the view now extends past it, clamping stops and
                // the arrow hint takes state 0 when the view starts left of the arena, else state
                // 1. Visible actors are then recollected for the new bounds.
                Creature.arenaMinX = (Integer)args[start];
                Creature.arenaMaxX = (Integer)args[start + 1];
                if (this.cameraX < Creature.arenaMinX || this.cameraX + 320 > Creature.arenaMaxX) {
                    this.cameraFollowing = false;
                    if (this.cameraX < Creature.arenaMinX) {
                        this.overlayState = 0;
                    }
                    else {
                        this.overlayState = 1;
                    }
                }
                this.collectVisibleActors();
                this.sortVisibleActors();
                break;
            }
            case 119: {
                // Command 119 queues a left wave: count, maximum active, and the threshold at or
                // below which a new creature enters. Example: 6, 3, 2 queue six creatures, keep at
                // most three active and add one whenever activeCount is 2 or less. visibleActors
                // grows to maxActiveActors with null slots for drawActors to fill.
                this.pendingLeftSpawns = (Integer)args[start];
                this.maxActiveActors = (Integer)args[start + 1];
                this.leftSpawnThreshold = (Integer)args[start + 2];
                this.leftSpawnQueue = new Creature[this.pendingLeftSpawns];
                this.leftSpawnIndex = 0;
                this.leftSpawnsDone = false;
                if (this.visibleActors.length < this.maxActiveActors) {
                    final Creature[] visibleActors = this.visibleActors;
                    this.visibleActors = new Creature[this.maxActiveActors];
                    System.arraycopy(visibleActors, 0, this.visibleActors, 0, visibleActors.length);
                }
                break;
            }
            case 120: {
                // Command 120 shows the arrow hint in the given state and stops arena clamping
                // until the view fits the arena.
                this.overlayState = (Integer)args[start];
                this.cameraFollowing = false;
                break;
            }
            case 121: {
                // Command 121 sets the target actor. Mode 1 also shows the target panel; other
                // modes leave targetSelected as it was.
                final Object idArg = args[start];
                final Object modeArg = args[start + 1];
                final int id = (Integer)idArg;
                this.targetActorIndex = this.stage.indexOfActor(id);
                if (((Integer)modeArg).intValue() == 1) {
                    this.targetSelected = true;
                }
                break;
            }
            case 122: {
                // Command 122: bit 0 of the argument set blocks input and hits through inMenu, and
                // bit 0 clear unblocks them.
                if (this.blackScreen) {
                    this.blackScreen = false;
                }
                if ((((Integer)args[start]).intValue() & 1) != 0) {
                    BattleCanvas.inMenu = true;
                    break;
                }
                BattleCanvas.inMenu = false;
                break;
            }
            case 124: {
                // Command 124 works like command 102 but sets silentArrival, and it returns false
                // where command 102 returns true.
                final Object idArg = args[start];
                final Object columnArg = args[start + 1];
                final Object rowArg = args[start + 2];
                final int id = (Integer)idArg;
                final int column = (Integer)columnArg;
                final int row = ((Integer)rowArg).intValue() - this.stage.displayKind;
                for (int i = 0; i < this.visibleActors.length; ++i) {
                    if (this.visibleActors[i] != null && this.visibleActors[i].index == id) {
                        this.visibleActors[i].lastX = column * 16 + 8;
                        this.visibleActors[i].lastY = row * 8 + 8;
                        this.visibleActors[i].autoMove = true;
                        this.visibleActors[i].silentArrival = true;
                        this.visibleActors[i].removeState(8);
                        return false;
                    }
                }
                for (int i = 0; i < this.actors.length; ++i) {
                    if (this.actors[i].index == id) {
                        this.actors[i].lastX = column * 16 + 8;
                        this.actors[i].lastY = row * 8 + 8;
                        this.actors[i].autoMove = true;
                        this.actors[i].silentArrival = true;
                        final Creature[] visibleActors = this.visibleActors;
                        this.visibleActors = new Creature[visibleActors.length + 1];
                        System.arraycopy(visibleActors, 0, this.visibleActors, 0, visibleActors.length);
                        this.visibleActors[visibleActors.length] = this.actors[i];
                        this.actors[i].state = 0;
                        if (this.actors[i].type == 1) {
                            ++this.activeCount;
                        }
                        return false;
                    }
                }
                return true;
            }
            case 125: {
                this.victory = true;
                int tier = 0;
                // Scene 56 gives tier 2, scene 60 tier 1 and scene 85 tier 3; any other scene
                // gives 0. maxLevelIndex only rises. It is saved before switching to MenuScreen
                // state 6.
                switch (TileScene.sceneId) {
                    case 56: {
                        tier = 2;
                        if (MenuScreen.maxLevelIndex < 2) {
                            MenuScreen.maxLevelIndex = 2;
                        }
                        break;
                    }
                    case 60: {
                        tier = 1;
                        if (MenuScreen.maxLevelIndex < 1) {
                            MenuScreen.maxLevelIndex = 1;
                        }
                        break;
                    }
                    case 85: {
                        tier = 3;
                        if (MenuScreen.maxLevelIndex < 3) {
                            MenuScreen.maxLevelIndex = 3;
                        }
                        break;
                    }
                }
                BattleCanvas.screenMode = 5;
                this.exitPending = true;
                BattleCanvas.resultTier = tier;
                saveLevel();
                final MenuScreen menuScreen = new MenuScreen();
                menuScreen.screenState = 6;
                menuScreen.levelIndex = tier;
                this.changeScene(menuScreen, false);
                break;
            }
            case 126: {
                // Command 126: horizontal shake for the given number of seconds, so 2 gives 2000
                // ms.
                this.shakeDuration = ((Integer)args[start]).intValue() * 1000;
                this.shakeStartTime = System.currentTimeMillis();
                this.horizontalShaking = true;
                return true;
            }
            case 127: {
                // Command 127 shows the title card; drawEndingBanner resumes the script.
                this.showTitleCard = true;
                return true;
            }
            case 128: {
                // Command 128 waits the given number of seconds through drawFadeScreen, sharing
                // the timing fields with command 126.
                this.shakeDuration = ((Integer)args[start]).intValue() * 1000;
                this.shakeStartTime = System.currentTimeMillis();
                this.fadingIn = true;
                return true;
            }
            case 129: {
                // Command 129 adds one right spawn at the given x and y, with y taken relative to
                // the camera when the creature is placed. Each call rebuilds the queue for every
                // pending spawn, and visibleActors gets at least one slot.
                ++this.pendingRightSpawns;
                this.rightSpawnLimit = 1;
                this.rightSpawnThreshold = 1;
                this.spawnX[this.pendingRightSpawns - 1] = (Integer)args[start];
                this.spawnY[this.pendingRightSpawns - 1] = (Integer)args[start + 1];
                this.rightSpawnQueue = new Creature[this.pendingRightSpawns];
                this.rightSpawnIndex = 0;
                this.rightSpawnsDone = false;
                if (this.visibleActors.length < this.rightSpawnLimit) {
                    final Creature[] visibleActors = this.visibleActors;
                    this.visibleActors = new Creature[this.rightSpawnLimit];
                    System.arraycopy(visibleActors, 0, this.visibleActors, 0, visibleActors.length);
                }
                break;
            }
            case 130: {
                // Command 130 with bit 0 set starts the light effect, loading /142.a and light.png
                // on first use. With bit 0 clear, each visible creature with characterImgId 13
                // plays animation 15 or 14 by facing, and cutInReady is set.
                if ((((Integer)args[start]).intValue() & 1) != 0) {
                    this.lightShowing = true;
                    if (this.animData == null) {
                        try {
                            this.animData = GraphicsUtil.loadResource(this.animData, "/142.a");
                        }
                        catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (this.effectPlayer == null) {
                        this.effectPlayer = new AnimationPlayer(this.animData);
                    }
                    this.effectPlayer.start(0);
                    try {
                        this.lightImage = GraphicsUtil.loadImage(this.lightImage, "/light.png");
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                else {
                    for (int i = 0; i < this.visibleActors.length; ++i) {
                        if (this.visibleActors[i].characterImgId == 13) {
                            if (this.visibleActors[i].face == 0) {
                                this.visibleActors[i].ap.start(15);
                            }
                            else {
                                this.visibleActors[i].ap.start(14);
                            }
                        }
                    }
                    this.cutInReady = true;
                }
                return true;
            }
            case 131: {
                // Command 131 plays the banner; drawBanner resumes the script when the effect
                // ends.
                if (this.animData == null) {
                    try {
                        this.animData = GraphicsUtil.loadResource(this.animData, "/142.a");
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                if (this.effectPlayer == null) {
                    this.effectPlayer = new AnimationPlayer(this.animData);
                }
                this.effectPlayer.start(0);
                this.bannerShowing = true;
                return true;
            }
            case 132: {
                // Command 132: bit 0 set opens the letterbox, and bit 0 clear closes it.
                if (this.blackScreen) {
                    this.blackScreen = false;
                }
                if ((((Integer)args[start]).intValue() & 1) != 0) {
                    this.letterboxOpening = true;
                }
                else {
                    this.letterboxClosing = true;
                }
                this.letterboxing = true;
                break;
            }
            case 134: {
                // Command 134 arms a forced recall for the next transform and turns the hero to
                // face 0.
                this.forceRecall = true;
                BattleCanvas.heroes[0].face = 0;
                return true;
            }
            case 135: {
                return true;
            }
            default: {
                break;
            }
        }
        // Unknown commands and commands that break out of the switch return false.
        return false;
    }
    
    public void setCallback(final Callback callback) {
        this.callback = callback;
    }
    
    /**
     * Resumes the script unless there is none or it has finished. Errors are printed, so drawing
     * continues.
     */
    public void invokeCallback() {
        try {
            if (this.callback != null && !this.callback.finished) {
                this.callback.proceed();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Frees the battle's objects and images. With full set, it also clears the static tables, role
     * data, shared creature sheets and heroes; a partial release keeps them, so the next load
     * skips reading them.
     */
    public void releaseResources(final boolean full) {
        if (full) {
            BattleCanvas.skills = null;
            BattleCanvas.states = null;
            BattleCanvas.items = null;
            BattleCanvas.buffs = null;
            BattleCanvas.hurtEffects = null;
            if (BattleCanvas.roles != null) {
                for (int i = 0; i < BattleCanvas.roles.length; ++i) {
                    if (BattleCanvas.roles[i] != null) {
                        BattleCanvas.roles[i].release();
                    }
                }
            }
            if (Creature.altSheet != null) {
                GraphicsUtil.release(Creature.altSheet);
                Creature.altSheet = null;
            }
            if (Creature.effectSheet != null) {
                GraphicsUtil.release(Creature.effectSheet);
                Creature.effectSheet = null;
            }
            if (Creature.skillSheet != null) {
                GraphicsUtil.release(Creature.skillSheet);
                Creature.skillSheet = null;
            }
            BattleCanvas.heroes = null;
        }
        // actors is the stage's array, so its entries are released and cleared here before the
        // stage is unloaded.
        if (this.actors != null) {
            for (int i = 0; i < this.actors.length; ++i) {
                this.actors[i].release();
                this.actors[i] = null;
            }
            this.actors = null;
        }
        if (this.stage != null) {
            this.stage.unload();
            this.stage = null;
        }
        if (this.skillShots != null) {
            this.skillShots.removeAllElements();
            this.skillShots = null;
        }
        if (this.projectiles != null) {
            this.projectiles.removeAllElements();
            this.projectiles = null;
        }
        if (BattleCanvas.messageQueue != null) {
            BattleCanvas.messageQueue.removeAllElements();
            BattleCanvas.messageQueue = null;
        }
        if (this.leftSpawnQueue != null) {
            for (int i = 0; i < this.leftSpawnQueue.length; ++i) {
                if (this.leftSpawnQueue[i] != null) {
                    this.leftSpawnQueue[i].release();
                    this.leftSpawnQueue[i] = null;
                }
            }
            this.leftSpawnQueue = null;
        }
        if (this.rightSpawnQueue != null) {
            for (int i = 0; i < this.rightSpawnQueue.length; ++i) {
                if (this.rightSpawnQueue[i] != null) {
                    this.rightSpawnQueue[i].release();
                    this.rightSpawnQueue[i] = null;
                }
            }
            this.rightSpawnQueue = null;
        }
        if (this.visibleActors != null) {
            for (int i = 0; i < this.visibleActors.length; ++i) {
                if (this.visibleActors[i] != null) {
                    if (this.visibleActors[i].type == 2 && full) {
                        this.visibleActors[i].release();
                    }
                    else {
                        this.visibleActors[i].release();
                    }
                    this.visibleActors[i] = null;
                }
            }
            this.visibleActors = null;
        }
        if (this.uiImages != null) {
            for (int i = 0; i < this.uiImages.length; ++i) {
                GraphicsUtil.release(this.uiImages[i]);
                this.uiImages[i] = null;
            }
            this.uiImages = null;
        }
        GraphicsUtil.release(this.arrowsImage);
        this.arrowsImage = null;
        if (this.gameOverImage != null) {
            GraphicsUtil.release(this.gameOverImage);
            this.gameOverImage = null;
        }
        if (this.endingImage != null) {
            GraphicsUtil.release(this.endingImage);
            this.endingImage = null;
        }
        if (this.numeralImages != null) {
            for (int i = 0; i < this.numeralImages.length; ++i) {
                GraphicsUtil.release(this.numeralImages[i]);
                this.numeralImages[i] = null;
            }
            this.numeralImages = null;
        }
        GraphicsUtil.release(this.dialogImage);
        this.dialogImage = null;
        if (this.lightImage != null) {
            GraphicsUtil.release(this.lightImage);
            this.lightImage = null;
        }
        if (this.effectPlayer != null) {
            this.effectPlayer = null;
        }
        if (this.animData != null) {
            GraphicsUtil.release(this.animData);
            this.animData = null;
        }
        if (this.menuBg != null) {
            GraphicsUtil.release(this.menuBg);
            this.menuBg = null;
        }
        if (this.mainWord != null) {
            GraphicsUtil.release(this.mainWord);
            this.mainWord = null;
        }
        if (this.wordBlocks != null) {
            for (int i = 0; i < this.wordBlocks.length; ++i) {
                GraphicsUtil.release(this.wordBlocks[i]);
                this.wordBlocks[i] = null;
            }
            this.wordBlocks = null;
        }
        if (this.itemIcons != null) {
            for (int i = 0; i < this.itemIcons.length; ++i) {
                GraphicsUtil.release(this.itemIcons[i]);
                this.itemIcons[i] = null;
            }
            this.itemIcons = null;
        }
        if (this.menuButtons != null) {
            for (int i = 0; i < this.menuButtons.length; ++i) {
                GraphicsUtil.release(this.menuButtons[i]);
                this.menuButtons[i] = null;
            }
            this.menuButtons = null;
        }
        if (this.backdropImage != null) {
            GraphicsUtil.release(this.backdropImage);
            this.backdropImage = null;
        }
        if (this.headIcon != null) {
            GraphicsUtil.release(this.headIcon);
            this.headIcon = null;
        }
    }
    
    /**
     * Draws n as up to three digits, right-aligned so the ones digit sits at x 218, y 90. Each
     * digit uses a 21 × 27 clip and shifts the strip so that digit's glyph lands in it. Example: n
     * 37 draws the 3 with the strip at 197 − 63 = 134 and the 7 at 218 − 147 = 71.
     */
    public void drawComboCount(final Graphics graphics, final int n) {
        if (n == 0) {
            return;
        }
        final int y = 90;
        final int offsetX = 70;
        // Each digit is clipped out of a horizontal strip of 21-pixel glyphs
        if (n < 10) {
            graphics.setClip(148 + offsetX, y, 21, 27);
            graphics.drawImage(this.numeralImages[0], 148 - n * 21 + offsetX, y, 0);
        }
        else if (n < 100) {
            graphics.setClip(127 + offsetX, y, 21, 27);
            graphics.drawImage(this.numeralImages[0], 127 - n / 10 * 21 + offsetX, y, 0);
            graphics.setClip(148 + offsetX, y, 21, 27);
            graphics.drawImage(this.numeralImages[0], 148 - n % 10 * 21 + offsetX, y, 0);
        }
        else {
            graphics.setClip(106 + offsetX, y, 21, 27);
            graphics.drawImage(this.numeralImages[0], 106 - n / 100 * 21 + offsetX, y, 0);
            graphics.setClip(127 + offsetX, y, 21, 27);
            graphics.drawImage(this.numeralImages[0], 127 - n % 100 / 10 * 21 + offsetX, y, 0);
            graphics.setClip(148 + offsetX, y, 21, 27);
            graphics.drawImage(this.numeralImages[0], 148 - n % 100 % 10 * 21 + offsetX, y, 0);
        }
        // The label follows at x 238, y 85, and the clip is reset to the full screen afterwards.
        graphics.setClip(168 + offsetX, 85, this.numeralImages[1].getWidth(), this.numeralImages[1].getHeight());
        graphics.drawImage(this.numeralImages[1], 168 + offsetX, 85, 0);
        graphics.setClip(0, 0, 320, 240);
    }
    
    /**
     * Draws the dialog text and handles its key. Once all the text has been shown, a press closes
     * the dialog, resets the scroll and resumes the script.
     */
    private void drawDialog(final Graphics graphics) {
        graphics.setColor(0);
        boolean reachedEnd = false;
        graphics.setClip(0, 0, 320, 240);
        if (this.dialogLineCount <= 1) {
            graphics.drawString(this.dialogLines[0], this.dialogX + 5, this.dialogY + 10, 0);
            if (this.isJustPressed(5243392)) {
                BattleCanvas.dialogShowing = false;
                this.dialogScroll = 0;
                this.invokeCallback();
            }
        }
        else {
            // The page size is how many lines fit in 68 pixels, for example 4 with a 17-pixel line
            // height.
            final int visibleLines = 68 / Fonts.lineHeight;
            if (this.dialogLineCount <= visibleLines) {
                for (int i = 0; i < this.dialogLines.length; ++i) {
                    graphics.drawString(this.dialogLines[i], this.dialogX + 5, this.dialogY + 10 + i * Fonts.lineHeight, 0);
                }
                if (this.isJustPressed(5243392)) {
                    BattleCanvas.dialogShowing = false;
                    this.dialogScroll = 0;
                    this.invokeCallback();
                }
            }
            else {
                for (int j = 0; j < visibleLines; ++j) {
                    if (j + this.dialogScroll < this.dialogLines.length) {
                        graphics.drawString(this.dialogLines[j + this.dialogScroll], this.dialogX + 5, this.dialogY + 10 + j * Fonts.lineHeight, 0);
                    }
                    else {
                        reachedEnd = true;
                    }
                }
                if (this.isJustPressed(5243392)) {
                    if (reachedEnd) {
                        BattleCanvas.dialogShowing = false;
                        this.invokeCallback();
                        this.dialogScroll = 0;
                    }
                    else {
                        this.dialogScroll += visibleLines - 1;
                    }
                }
            }
        }
    }
    
    /**
     * Builds the bubble from 26-pixel tiles of dialogImage, taken at x 0, 27 and 54 and at y 0 or
     * 27. It draws a top row, a middle row for multi-line text, and a bottom row 26 or 52 pixels
     * down. The left and right forms differ only in the pieces and transforms at both ends of the
     * bottom row.
     */
    private void drawDialogBubble(final Graphics graphics) {
        graphics.setColor(0);
        int bottomOffset = 26;
        if (this.dialogLineCount > 1) {
            bottomOffset = 52;
        }
        graphics.setClip(0, -20, 320, 150);
        if (this.dialogBubbleLeft) {
            ImageUtils.drawImageRegion(this.dialogImage, 54, 0, 26, 26, 2, this.dialogX, this.dialogY, graphics);
            int top;
            // Filler pieces run while under dialogWidth − 26, then an end piece follows. With
            // width 140, fillers go at 26, 52, 78 and 104, and the end piece at 130.
            for (top = 26; top < this.dialogWidth - 26; top += 26) {
                GraphicsUtil.drawClipped(graphics, this.dialogImage, 27, 0, 26, 26, this.dialogX + top, this.dialogY, 320, 240);
            }
            GraphicsUtil.drawClipped(graphics, this.dialogImage, 54, 0, 26, 26, this.dialogX + top, this.dialogY, 320, 240);
            if (this.dialogLineCount > 1) {
                int middle = 26;
                GraphicsUtil.drawClipped(graphics, this.dialogImage, 0, 27, 26, 26, this.dialogX, this.dialogY + 26, 320, 240);
                for (; middle < this.dialogWidth - 26; middle += 26) {
                    GraphicsUtil.drawClipped(graphics, this.dialogImage, 27, 27, 26, 26, this.dialogX + middle, this.dialogY + 26, 320, 240);
                }
                GraphicsUtil.drawClipped(graphics, this.dialogImage, 54, 27, 26, 26, this.dialogX + middle, this.dialogY + 26, 320, 240);
            }
            int bottom = 26;
            ImageUtils.drawImageRegion(this.dialogImage, 0, 0, 26, 26, 1, this.dialogX, this.dialogY + bottomOffset, graphics);
            for (; bottom < this.dialogWidth - 26; bottom += 26) {
                ImageUtils.drawImageRegion(this.dialogImage, 27, 0, 26, 26, 1, this.dialogX + bottom, this.dialogY + bottomOffset, graphics);
            }
            ImageUtils.drawImageRegion(this.dialogImage, 54, 0, 26, 26, 1, this.dialogX + bottom, this.dialogY + bottomOffset, graphics);
        }
        else {
            ImageUtils.drawImageRegion(this.dialogImage, 54, 0, 26, 26, 2, this.dialogX, this.dialogY, graphics);
            int top;
            for (top = 26; top < this.dialogWidth - 26; top += 26) {
                GraphicsUtil.drawClipped(graphics, this.dialogImage, 27, 0, 26, 26, this.dialogX + top, this.dialogY, 320, 240);
            }
            GraphicsUtil.drawClipped(graphics, this.dialogImage, 54, 0, 26, 26, this.dialogX + top, this.dialogY, 320, 240);
            if (this.dialogLineCount > 1) {
                int middle = 26;
                GraphicsUtil.drawClipped(graphics, this.dialogImage, 0, 27, 26, 26, this.dialogX, this.dialogY + 26, 320, 240);
                for (; middle < this.dialogWidth - 26; middle += 26) {
                    GraphicsUtil.drawClipped(graphics, this.dialogImage, 27, 27, 26, 26, this.dialogX + middle, this.dialogY + 26, 320, 240);
                }
                GraphicsUtil.drawClipped(graphics, this.dialogImage, 54, 27, 26, 26, this.dialogX + middle, this.dialogY + 26, 320, 240);
            }
            int bottom = 26;
            ImageUtils.drawImageRegion(this.dialogImage, 54, 0, 26, 26, 3, this.dialogX, this.dialogY + bottomOffset, graphics);
            for (; bottom < this.dialogWidth - 26; bottom += 26) {
                ImageUtils.drawImageRegion(this.dialogImage, 27, 0, 26, 26, 1, this.dialogX + bottom, this.dialogY + bottomOffset, graphics);
            }
            ImageUtils.drawImageRegion(this.dialogImage, 0, 0, 26, 26, 3, this.dialogX + bottom, this.dialogY + bottomOffset, graphics);
        }
    }
    
    /**
     * Pause menu. Images load on first use, and load errors are ignored silently. Input is read
     * before drawing: back or the right soft key resumes play, masks 65 and 4098 move the cursor
     * back and forward with wrap-around, and touch areas and confirm keys pick a row. The rows are
     * then drawn with the cursor row highlighted.
     */
    private void drawMainMenu(final Graphics graphics) {
        try {
            if (this.menuBg == null) {
                this.menuBg = GraphicsUtil.loadImage(this.menuBg, "/menuBg.png");
            }
            if (this.itemIcons == null) {
                this.itemIcons = new Image[2];
                for (int i = 0; i < this.itemIcons.length; ++i) {
                    this.itemIcons[i] = GraphicsUtil.loadImage(this.itemIcons[i], new StringBuffer().append("/item").append(i).append(".png").toString());
                }
            }
            if (this.wordBlocks == null) {
                this.wordBlocks = new Image[2];
                for (int j = 0; j < this.wordBlocks.length; ++j) {
                    this.wordBlocks[j] = GraphicsUtil.loadImage(this.wordBlocks[j], new StringBuffer().append("/wordBlock").append(j).append(".png").toString());
                }
            }
            if (this.menuButtons == null) {
                this.menuButtons = new Image[2];
                for (int k = 0; k < this.menuButtons.length; ++k) {
                    this.menuButtons[k] = GraphicsUtil.loadImage(this.menuButtons[k], new StringBuffer().append("/gameMenu").append(k).append(".png").toString());
                }
            }
            if (this.mainWord == null) {
                this.mainWord = GraphicsUtil.loadImage(this.mainWord, "/mainWord3.png");
            }
        }
        catch (Exception ex) {}
        if (this.isJustPressed(65536) || GameCanvas.isRightSoftKey()) {
            BattleCanvas.screenMode = 0;
            BattleCanvas.inMenu = BattleCanvas.menuWasOpen;
        }
        if (this.isJustPressed(65)) {
            if (this.menuCursor > 0) {
                --this.menuCursor;
            }
            else {
                this.menuCursor = 2;
            }
        }
        if (this.isJustPressed(4098)) {
            if (this.menuCursor < 2) {
                ++this.menuCursor;
            }
            else {
                this.menuCursor = 0;
            }
        }
        // Touch areas are 124 × 36 at x 58 and y 60, 120 and 180, for rows 0, 1 and 2.
        if (GameCanvas.isPointerInside(58, 60, 124, 36)) {
            BattleCanvas.screenMode = 0;
            BattleCanvas.inMenu = BattleCanvas.menuWasOpen;
        }
        if (GameCanvas.isPointerInside(58, 120, 124, 36)) {
            BattleCanvas.screenMode = 2;
        }
        if (GameCanvas.isPointerInside(58, 180, 124, 36)) {
            BattleCanvas.screenMode = 4;
        }
        if (this.isJustPressed(5243392) || this.isJustPressed(131072) || GameCanvas.isLeftSoftKey()) {
            // Row 0 resumes play and restores inMenu, row 1 opens mode 2 (drawOptionsMenu), and
            // row 2 opens mode 4 (paintExitOrLoading).
            switch (this.menuCursor) {
                case 0: {
                    BattleCanvas.screenMode = 0;
                    BattleCanvas.inMenu = BattleCanvas.menuWasOpen;
                    break;
                }
                case 1: {
                    BattleCanvas.screenMode = 2;
                    break;
                }
                case 2: {
                    BattleCanvas.screenMode = 4;
                    break;
                }
            }
        }
        for (int l = 0; l < 8; ++l) {
            for (int n = 0; n < 10; ++n) {
                graphics.drawImage(this.menuBg, n * 32, l * 32, 0);
            }
        }
        graphics.drawImage(this.itemIcons[0], 0, 240 - this.itemIcons[0].getHeight(), 0);
        graphics.drawImage(this.itemIcons[1], 320 - this.itemIcons[1].getWidth(), 240 - this.itemIcons[1].getHeight(), 0);
        // Three row blocks at y 40, 100 and 160, the highlight block over the cursor row, two
        // button labels on the first rows and mainWord on the third.
        for (int i = 0; i < 3; ++i) {
            graphics.drawImage(this.wordBlocks[0], (320 - this.wordBlocks[0].getWidth()) / 2, 40 + i * 60, 0);
        }
        graphics.drawImage(this.wordBlocks[1], (320 - this.wordBlocks[1].getWidth()) / 2, 40 + this.menuCursor * 60, 0);
        for (int i = 0; i < 2; ++i) {
            graphics.drawImage(this.menuButtons[i], (320 - this.menuButtons[i].getWidth()) / 2, 52 + i * 60, 0);
        }
        graphics.drawImage(this.mainWord, (320 - this.mainWord.getWidth()) / 2, 172, 0);
    }
    
    /**
     * Draws the scrollable text list over the tiled background. The list has 24 entries spaced 21
     * pixels from y 25, centred at x 160 (anchor 33 is HCENTER | TOP), and shifted up by
     * menuScroll × 5.
     */
    public void drawOptionsMenu(final Graphics graphics) {
        final String[] lines = { "", "\u6309\u952e\u8bf4\u660e", "\u624b\u673a\u5bfc\u5411\u952e", "\u4e0a  \u4e0a\u79fb", "\u4e0b  \u4e0b\u79fb", "\u5de6  \u5de6\u79fb", "\u53f3  \u53f3\u79fb", "\u4e2d  \u786e\u5b9a", "", "\u5de6\u8f6f\u952e", "\u7cfb\u7edf\u83dc\u5355", "\u53f3\u8f6f\u952e", "\u8fd4\u56de\u4e0a\u4e00\u6b65", "\u6570\u5b57\u952e\u90e8\u5206", "2 \u4e0a\u79fb", "8 \u4e0b\u79fb", "4 \u5de6\u79fb", "6 \u53f3\u79fb", "5 \u786e\u5b9a", "\u6280\u80fd\u6309\u952e\u53ef\u7528\u65f6", "\u6309\u201c1\u201d\u91ca\u653e\u6280\u80fd", "\u65e0\u53cc\u6309\u952e\u53ef\u7528\u65f6", "\u6309\u201c3\u201d\u91ca\u653e\u65e0\u53cc", "" };
        final int length = lines.length;
        final int scrollStep = 5;
        try {
            if (this.menuBg == null) {
                this.menuBg = GraphicsUtil.loadImage(this.menuBg, "/menuBg.png");
                if (this.itemIcons == null) {
                    this.itemIcons = new Image[2];
                    for (int i = 0; i < this.itemIcons.length; ++i) {
                        this.itemIcons[i] = GraphicsUtil.loadImage(this.itemIcons[i], new StringBuffer().append("/item").append(i).append(".png").toString());
                    }
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        for (int j = 0; j < 8; ++j) {
            for (int k = 0; k < 10; ++k) {
                graphics.drawImage(this.menuBg, k * 32, j * 32, 0);
            }
        }
        // Scroll limit is (24 × 23 − 240) / 5 = 62 steps, computed with a 23-pixel spacing.
        this.menuScrollMax = (length * 23 - 240) / scrollStep;
        // Clipped to 217 pixels so the list stays above the bottom label.
        graphics.setClip(0, 0, 320, 217);
        for (int i = 0; i < length; ++i) {
            graphics.setColor(0);
            graphics.drawString(lines[i], 160, 25 + i * 21 - this.menuScroll * scrollStep, 33);
        }
        graphics.setClip(0, 0, 320, 240);
        graphics.drawString("\u8fd4\u56de", 320 - Fonts.smallFont.getFont().stringWidth("\u8fd4\u56de") - 5, 235, 68);
    }
    
    /**
     * Back returns to the pause menu and resets the scroll. The other keys move menuScroll by 15,
     * which is 75 pixels. The checks come before the step, so one step from 60 reaches 75, past
     * the limit of 62, and one step back from 15 reaches 0.
     */
    public void updateOptionsScroll() {
        if (this.isJustPressed(65536) || GameCanvas.isRightSoftKey()) {
            BattleCanvas.screenMode = 1;
            this.menuScroll = 0;
        }
        else if (this.isJustPressed(65)) {
            if (this.menuScroll > 0) {
                this.menuScroll -= 15;
            }
        }
        else if (this.isJustPressed(4098) && this.menuScroll < this.menuScrollMax) {
            this.menuScroll += 15;
        }
    }
    
    /**
     * Stores maxLevelIndex as a single byte in record 1, overwritten on each save. Values above
     * 127 would read back negative.
     */
    public static void saveLevel() {
        try {
            final RecordStore store = RecordStore.openRecordStore("fs_level", true);
            final byte[] data = new byte[1];
            data[0] = (byte)MenuScreen.maxLevelIndex;
            // setRecord(1) needs an existing record, so the first save adds it instead.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, 1);
            }
            else {
                store.addRecord(data, 0, 1);
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads back the byte stored by saveLevel, or 0 when the store has no records. Opening creates
     * the store if needed.
     */
    public static int loadLevel() {
        byte level = 0;
        try {
            final RecordStore store = RecordStore.openRecordStore("fs_level", true);
            if (store.getNumRecords() > 0) {
                level = store.getRecord(1)[0];
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return level;
    }
    
    /**
     * Sets MenuScreen.maxLevelIndex from the saved value.
     */
    public static void restoreLevel() {
        MenuScreen.maxLevelIndex = loadLevel();
    }
    
    /**
     * The fill starts at −20 and is 280 high, so it covers the view when viewOffsetY shifts it.
     */
    protected void drawLoadingScreen(final Graphics graphics) {
        if (this.viewOffsetY != 0) {
            graphics.translate(0, this.viewOffsetY);
        }
        // The text is centred by its measured width at y 210; the victory text differs from the
        // plain one.
        if (!this.victory) {
            graphics.setColor(0);
            graphics.fillRect(0, -20, 320, 280);
            graphics.setColor(16777215);
            graphics.drawString("\u8f7d\u5165\u4e2d\u3002\u3002\u3002", (320 - Fonts.smallFont.getFont().stringWidth("\u8f7d\u5165\u4e2d\u3002\u3002\u3002")) / 2, 210, 0);
        }
        else {
            graphics.setColor(0);
            graphics.fillRect(0, -20, 320, 280);
            graphics.setColor(16777215);
            graphics.drawString("\u606d\u559c\u8fc7\u5173\uff01\u8f7d\u5165\u4e2d\u3002\u3002\u3002", (320 - Fonts.smallFont.getFont().stringWidth("\u606d\u559c\u8fc7\u5173\uff01\u8f7d\u5165\u4e2d\u3002\u3002\u3002")) / 2, 210, 0);
        }
    }
    
    /**
     * Animated loading text. loadingDots rises on each call: 1 to 4 shows the first variant, 5 to
     * 9 the second, 10 to 12 the third, and 13 resets to 0 and shows the first, making a 13-frame
     * cycle. Every variant is placed by the width of the longest, so the start x does not move.
     */
    @Override
    protected void renderOverlay(final Graphics graphics) {
        if (this.viewOffsetY != 0) {
            graphics.translate(0, this.viewOffsetY);
        }
        ++this.loadingDots;
        if (!this.victory) {
            graphics.setColor(0);
            graphics.fillRect(0, -20, 320, 280);
            graphics.setColor(16777215);
            if (this.loadingDots < 5) {
                graphics.drawString("\u8f7d\u5165\u4e2d\u3002", (320 - Fonts.smallFont.getFont().stringWidth("\u8f7d\u5165\u4e2d\u3002\u3002\u3002")) / 2, 210, 0);
            }
            else if (this.loadingDots >= 5 && this.loadingDots < 10) {
                graphics.drawString("\u8f7d\u5165\u4e2d\u3002\u3002", (320 - Fonts.smallFont.getFont().stringWidth("\u8f7d\u5165\u4e2d\u3002\u3002\u3002")) / 2, 210, 0);
            }
            else if (this.loadingDots >= 10 && this.loadingDots < 13) {
                graphics.drawString("\u8f7d\u5165\u4e2d\u3002\u3002\u3002", (320 - Fonts.smallFont.getFont().stringWidth("\u8f7d\u5165\u4e2d\u3002\u3002\u3002")) / 2, 210, 0);
            }
            else if (this.loadingDots >= 13) {
                this.loadingDots = 0;
                graphics.drawString("\u8f7d\u5165\u4e2d\u3002", (320 - Fonts.smallFont.getFont().stringWidth("\u8f7d\u5165\u4e2d\u3002\u3002\u3002")) / 2, 210, 0);
            }
        }
        else {
            graphics.setColor(0);
            graphics.fillRect(0, -20, 320, 280);
            graphics.setColor(16777215);
            if (this.loadingDots < 5) {
                graphics.drawString("\u606d\u559c\u8fc7\u5173\uff01\u8f7d\u5165\u4e2d\u3002", (320 - Fonts.smallFont.getFont().stringWidth("\u606d\u559c\u8fc7\u5173\uff01\u8f7d\u5165\u4e2d\u3002\u3002\u3002")) / 2, 210, 0);
            }
            else if (this.loadingDots >= 5 && this.loadingDots < 10) {
                graphics.drawString("\u606d\u559c\u8fc7\u5173\uff01\u8f7d\u5165\u4e2d\u3002\u3002", (320 - Fonts.smallFont.getFont().stringWidth("\u606d\u559c\u8fc7\u5173\uff01\u8f7d\u5165\u4e2d\u3002\u3002\u3002")) / 2, 210, 0);
            }
            else if (this.loadingDots >= 10 && this.loadingDots < 13) {
                graphics.drawString("\u606d\u559c\u8fc7\u5173\uff01\u8f7d\u5165\u4e2d\u3002\u3002\u3002", (320 - Fonts.smallFont.getFont().stringWidth("\u606d\u559c\u8fc7\u5173\uff01\u8f7d\u5165\u4e2d\u3002\u3002\u3002")) / 2, 210, 0);
            }
            else if (this.loadingDots >= 13) {
                this.loadingDots = 0;
                graphics.drawString("\u606d\u559c\u8fc7\u5173\uff01\u8f7d\u5165\u4e2d\u3002", (320 - Fonts.smallFont.getFont().stringWidth("\u606d\u559c\u8fc7\u5173\uff01\u8f7d\u5165\u4e2d\u3002\u3002\u3002")) / 2, 210, 0);
            }
        }
    }
}
