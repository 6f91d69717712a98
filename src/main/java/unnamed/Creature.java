/*
 * Models one actor in a side-scrolling battle: the hero (type 2), enemies (type 1) and fixed
 * objects (types 3 and 4). loadFrom reads spawn data from a stream and loadResources then builds
 * animations and stats from the BattleCanvas.roles entry at charIndex; both must run before draw,
 * which uses ap. draw runs once per frame and is both renderer and state machine: it paints, then
 * advances movement, attacks, hit reactions, airborne physics, timers, timed effects and AI.
 * Conditions live in the state bitmask, changed only through addState and removeState, with action
 * holding the bit of the current action. Most shared data (camera, stage tiles, skills, projectile
 * lists, wave counters) lives on BattleCanvas statics and its instance.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Creature {
	/**
	 * 0 is set by faceLeft and 1 by faceRight; animations, pushes and projectile directions branch
	 * on these two values, and any other value falls through the switches with no effect.
	 */
	public int face;
	/**
	 * Bitmask of current conditions read with hasState; the value -1 makes draw skip the creature
	 * and turns addState and removeState into no-ops.
	 */
	public int state;
	/**
	 * Effect bits set by applyEffect and cleared by removeEffect; each timed bit has a start field
	 * below that updateTick compares with the clock.
	 */
	public long effectState;
	long freeSkillStart;
	long drainStart;
	long powerStart;
	long buff8Start;
	long slowStart;
	long buff32Start;
	long regenStart;
	long buff128Start;
	long criticalUpStart;
	long timedBuff1Start;
	long timedBuff2Start;
	long hasteStart;
	long healStart;
	long freeSkill2Start;
	/**
	 * Holds the state bit of the current action so removeState(action) can clear it; 8192 is the
	 * resting value and 65536 is set by startDying, after which addState and removeState do
	 * nothing.
	 */
	public int action;
	public int skillId;
	/**
	 * Index into the current skill's rooms array, picked in useSkill and read by startSkillFrame
	 * and fireSkill.
	 */
	public int comboStep;
	/**
	 * -1 means no combo step is waiting; otherwise updateAttack starts this animation, with
	 * queuedSkill and queuedState, when the running attack animation finishes.
	 */
	int queuedAnim = -1;
	int queuedSkill;
	int queuedState;
	public int index;
	public AnimationData sheet;
	public AnimationPlayer ap;
	public int type;
	public int variant;
	public int characterImgId;
	public int x;
	public int y;
	public int speed = 12;
	public int hitTimer;
	/**
	 * Target that stepMove walks toward; setting endx and endy to the current position cancels the
	 * walk.
	 */
	public int endx;
	public int endy;
	public int hp;
	public int max_hp;
	public int armor;
	public int orig_armor;
	public int mana;
	public int max_mana;
	public int stamina;
	public int max_stamina;
	EnemyAi ai;
	/**
	 * Shared by every creature and loaded once in loadResources, the first time any creature gets
	 * there.
	 */
	public static AnimationData effectSheet;
	public static AnimationData skillSheet;
	public AnimationPlayer animHitEffect;
	public AnimationPlayer animAction;
	/**
	 * rising, timer and velocityY drive the vertical arc in updateAirborne; timer is also the
	 * frame counter in drawDeath and the lying-down countdown after landing.
	 */
	boolean rising;
	int timer;
	/**
	 * groundY is recorded by knockback at launch and is where the arc lands; originX is where the
	 * shake in updateHit puts x back.
	 */
	public int groundY;
	public int originX;
	int velocityY;
	public String name;
	public int level;
	/**
	 * One row per drop kind holding a chance and an item sprite id, read by loadFrom; drawDeath
	 * uses only row 0, and only when hasDrop is set.
	 */
	public int[][] drops;
	public boolean hasDrop;
	int dropIndex;
	public int charIndex;
	/**
	 * Bounds that draw clamps a type 2 creature to while the camera is following.
	 */
	public static int arenaMinX;
	public static int arenaMaxX;
	/**
	 * Bounds array of the last trigger fired by checkTriggers, kept so standing inside it does not
	 * fire it again; cleared once the creature leaves it.
	 */
	public int[] touchedBounds;
	public byte anim_type;
	public boolean turret;
	public boolean activated;
	/**
	 * 1 means draw wakes the creature once it is on screen; 0 means it wakes only when hit, in
	 * receiveHit or knockback.
	 */
	public byte wakeOnSight;
	public byte dizzyTimer;
	public long attackStartTime;
	public long lastHitTime;
	public int lastHitAnim;
	public int lastHitStep;
	public Creature lastHitBy;
	public boolean bounced;
	public int lastX;
	public int lastY;
	public boolean resetWhenDone;
	int shotsLeft;
	int hitCount;
	int freezeTimer;
	public int guardLevel;
	public boolean sliding;
	public boolean selected;
	public static AnimationData altSheet;
	public boolean marked;
	public int value;
	public boolean removed;
	public boolean invincible;
	public boolean showDamage;
	public int damageShown;
	public boolean killed;
	int stunTimer;
	int castTimer;
	boolean blocked;
	public int damageOffsetX;
	public int damageOffsetY;
	int damageFrame;
	public boolean floatUp;
	Image[] damageDigits;
	public boolean autoMove;
	public boolean silentArrival;
	/**
	 * HP level at which the regeneration or drain in updateTick stops.
	 */
	int targetHp;
	public boolean buff32Active;
	boolean criticalUpActive;
	boolean healActive;
	boolean drainActive;
	public boolean buff32Expired;
	boolean hasTarget;
	boolean dropping;
	public int attack;
	public int experience;
	public int gold;
	
	/**
	 * Starts with index -1 and 100 of 100 HP; loadResources later replaces the HP from the role
	 * table.
	 */
	public Creature(int type) {
		index = -1;
		this.type = type;
		max_hp = 100;
		hp = 100;
	}
	
	/**
	 * Reads the spawn record in order: a name length byte and that many chars, the image id,
	 * signed x and y, the level, a flag byte, anim_type, one skipped byte, then a count of drop
	 * rows each holding a byte and an unsigned short. Any read failure is printed and the fields
	 * read so far keep their values.
	 */
	public void loadFrom(DataInputStream dis) {
		try {
			int len = dis.read();
			StringBuffer sb = new StringBuffer(len);
			for (int c = 0; c < len; ++c)
				sb.append(dis.readChar());
			name = sb.toString();
			characterImgId = dis.readUnsignedShort();
			x = dis.readShort();
			y = dis.readShort();
			level = dis.readUnsignedShort();
			
			if (dis.readUnsignedByte() != 0)
				state |= 0xffffffff;
			
			// anim_type 0 or 1 sets wakeOnSight, so those creatures wake on sight; larger values
			// also select the turret setup in loadResources.
			anim_type = (byte) dis.readUnsignedByte();
			
			if (anim_type < 2)
				wakeOnSight = 1;
			else
				wakeOnSight = 0;
			
			dis.readUnsignedByte();
			int kinds = dis.readUnsignedByte();
			
			// Only a single-row drop list counts as a drop; each one takes the next value of the
			// shared item counter.
			if (kinds == 1) {
				hasDrop = true;
				BattleCanvas.itemCounter++;
				dropIndex = BattleCanvas.itemCounter;
			}
			
			drops = new int[kinds][2];
			for (int i = 0; i < kinds; ++i) {
				drops[i][0] = dis.readUnsignedByte();
				drops[i][1] = dis.readUnsignedShort();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Puts an airborne creature back on its recorded ground line, clears bits 32 and 4, and, when
	 * its role has a second skill, starts that skill through useSkill.
	 */
	public void reset() {
		if (hasState(32))
			y = groundY;
		removeState(32);
		removeState(4);
		if (BattleCanvas.roles[charIndex].skills.length > 1)
			useSkill(BattleCanvas.roles[charIndex].skills[1][1]);
		guardLevel = 0;
	}
	
	/**
	 * Maps a single action bit to its entry in BattleCanvas.states; any other value, including
	 * combined bits, returns null.
	 */
	public static StreamRecord stateForAction(int action) {
		StreamRecord record = null;
		if (action == 0x02)
			record = BattleCanvas.states[2];
		else if (action == 0x20)
			record = BattleCanvas.states[5];
		else if (action == 0x80)
			record = BattleCanvas.states[10];
		else if (action == 0x0100)
			record = BattleCanvas.states[8];
		else if (action == 0x0200)
			record = BattleCanvas.states[4];
		else if (action == 0x0400)
			record = BattleCanvas.states[7];
		else if (action == 0x0800)
			record = BattleCanvas.states[6];
		else if (action == 0x1000)
			record = BattleCanvas.states[9];
		else if (action == 0x2000)
			record = BattleCanvas.states[0];
		else if (action == 0x4000)
			record = BattleCanvas.states[3];
		else if (action == 0x8000)
			record = BattleCanvas.states[1];
		return record;
	}
	
	/**
	 * Sets a state bit and applies side effects for that bit, such as picking a new action or
	 * clearing bits that cannot hold together; does nothing while dying or when state is -1.
	 */
	public void addState(int flag) {
		if (action != 65536 && state != -1) {
			state |= flag;
			switch (flag) {
				case 1:
					// Starting a move while attacking clears both the attack bit and the bit of
					// the attack's action.
					if (hasState(2)) {
						removeState(action);
						removeState(2);
					}
					action = 8192;
					break;
				case 8:
					action = 8192;
					break;
				case 64:
					action = flag;
					break;
				case 128:
					action = flag;
					break;
				case 256:
					removeState(2);
					removeState(1);
					removeState(8);
					break;
				case 512:
					removeState(2);
					removeState(1);
					removeState(8);
					break;
				case 1024:
					removeState(2);
					removeState(1);
					removeState(8);
					break;
				case 2048:
					removeState(32768);
					removeState(2);
					break;
				case 4096:
					action = flag;
					break;
				case 8192:
					action = 8192;
					break;
				// Dizzy lasts 10 frames, counted down in draw; receiveHit adds 5 for each further
				// hit.
				case 32768:
					removeState(2);
					dizzyTimer = 10;
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Clears a state bit; clearing the attack bit also clears the current action's bit, and
	 * clearing any of the listed bits puts action back to 8192.
	 */
	public void removeState(int flag) {
		if (action != 65536 && state != -1) {
			// For image id 21, bit 4096 stays set while effect 16384 is active, so only
			// removeEffect(16384) path can lift it.
			if (flag == 4096 && characterImgId == 21 && hasEffect(16384))
				return;
			state &= ~flag;
			switch (flag) {
				case 2:
					// The check stops removeState(2) from recursing into clearing the resting
					// action.
					if (action != 8192)
						removeState(action);
					break;
				case 128:
				case 256:
				case 512:
				case 1024:
				case 2048:
				case 4096:
				case 8192:
					action = 8192;
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Adds amount to HP, clamped to 0..max_hp, and marks the damage display. Example: hp 95, max
	 * 100, amount 10 gives 100. Only a loss above 10 replaces damageShown and resets the number's
	 * offsets, so a smaller hit redraws the last number shown.
	 */
	public void adjustHp(int amount) {
		if (invincible)
			return;
		
		hp += amount;
		hp = Math.min(max_hp, hp);
		hp = Math.max(0, hp);
		showDamage = true;
		if (amount < -10) {
			damageOffsetX = 0;
			damageOffsetY = 0;
			damageShown = amount;
		}
	}
	
	/**
	 * Caps stamina at max_stamina; a negative n lowers it with no floor here.
	 */
	public void addEnergy(int n) {
		stamina = Math.min(max_stamina, stamina + n);
	}
	
	/**
	 * Turns the creature into a corpse: every state bit goes, action becomes 65536, so addState
	 * and removeState stop working, and the death animation for its facing starts; draw then hands
	 * every frame to drawDeath.
	 */
	private void startDying() {
		removeState(1024);
		state = 0;
		action = 65536;
		state |= 0x10000;
		if (BattleCanvas.instance.lastTarget == this) {
			BattleCanvas.instance.lastTarget = null;
		}
		timer = 0;
		if (characterImgId == 13) {
			BattleCanvas.instance.specialDead = true;
		}
		switch (face) {
			case 0:
				ap.start(9);
				break;
			case 1:
				ap.start(8);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Runs the script of the first stage entity of type 5 whose wave equals the current wave;
	 * drawDeath raises wave right after this call.
	 */
	private void triggerWaveScript() {
		TileScene map = BattleCanvas.instance.stage;
		if (map.entities != null) {
			for (int i = 0; i < map.entities.length; i++) {
				if (map.entities[i].type == 5 && map.entities[i].wave == BattleCanvas.instance.wave) {
					try {
						BattleCanvas.instance.setCallback(map.script.create(i, null));
						return;
					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Runs the script of the first type 1 stage entity and marks a transition as active.
	 */
	private void triggerClearScript() {
		TileScene map = BattleCanvas.instance.stage;
		if (map.entities != null) {
			for (int i = 0; i < map.entities.length; i++) {
				if (map.entities[i].type == 1) {
					BattleCanvas.instance.transitionActive = true;
					try {
						BattleCanvas.instance.setCallback(map.script.create(i, null));
						return;
					} catch (Exception ex) {
						ex.printStackTrace();
						return;
					}
				}
			}
		}
	}
	
	/**
	 * Plays out death frame by frame. Object roles 42 to 47, except 45, just finish their
	 * animation and then set state -1; others flash the screen, spray projectiles, blink out, roll
	 * a drop and update wave bookkeeping.
	 */
	private void drawDeath(Graphics g) {
		switch (BattleCanvas.roles[charIndex].typeId) {
			case 42:
			case 43:
			case 44:
			case 46:
			case 47:
				ap.paint(x - BattleCanvas.instance.cameraX, y - BattleCanvas.instance.cameraY, g);
				if (ap.isFinished()) {
					state = -1;
				}
				return;
			default:
				// timer was zeroed in startDying, so it counts frames since death began.
				timer++;
				if (timer < 15 && BattleCanvas.roles[charIndex].rank == 1) {
					BattleCanvas.inMenu = true;
					BattleCanvas.flashToggle = true;
				}
				if (timer == 15) {
					BattleCanvas.flashToggle = false;
					BattleCanvas.instance.skipIntro = false;
					if (type == 1) {
						// At frame 15 a type 1 creature spawns 4 backward projectiles and as many
						// forward ones as its role's boundsH.
						for (int i = 0; i < 4; i++) {
							BattleCanvas.instance.projectiles.addElement(new Projectile(this, 4, Projectile.ROLE_SKILL_BACKWARD, skillSheet));
						}
						for (int i = 0; i < BattleCanvas.roles[charIndex].boundsH; i++) {
							BattleCanvas.instance.projectiles.addElement(new Projectile(this, 5, Projectile.ROLE_SKILL_FORWARD, skillSheet));
						}
					}
				}
				// Frames up to 19 draw normally; frames 20 to 39 draw only when timer is a
				// multiple of 3, that is 7 frames (21, 24 ... 39), which gives the blink.
				if (timer < 20) {
					ap.paint(x - BattleCanvas.instance.cameraX, y - BattleCanvas.instance.cameraY, g);
				} else if (timer < 40) {
					// blink before disappearing
					if (timer % 3 == 0) {
						ap.paint(x - BattleCanvas.instance.cameraX, y - BattleCanvas.instance.cameraY, g);
					}
				} else if (timer >= 40) {
					if (characterImgId == 21) {
						BattleCanvas.gameOverShown = true;
					}
					if (hasDrop) {
						int chance = drops[0][0];
						int itemId = drops[0][1];
						// Rolls against drops[0][0], then copies the first item template whose
						// spriteId matches into a dropped item at the death spot.
						if (GraphicsUtil.randomInt(0, 100) <= chance) {
							for (int i = 0; i < BattleCanvas.items.length; i++) {
								if (itemId == BattleCanvas.items[i].spriteId) {
									short iconId = BattleCanvas.items[i].kind;
									byte category = BattleCanvas.items[i].rank;
									short price = BattleCanvas.items[i].width;
									short id = BattleCanvas.items[i].spriteId;
									String itemName = BattleCanvas.items[i].displayName;
									short effect = BattleCanvas.items[i].height;
									byte rarity = BattleCanvas.items[i].level;
									String description = BattleCanvas.items[i].description;
									BattleCanvas.droppedItems.addElement(new UnitData(x, y, iconId, category, face, price, id, itemName, effect, rarity, description));
									break;
								}
							}
						}
					}
					killed = true;
					if (BattleCanvas.instance.lastTarget == this) {
						BattleCanvas.instance.lastTarget = null;
					}
					// Rank 1 roles leave the death action with only bit 131072 set, so draw no
					// longer enters drawDeath and this block runs once; others set state -1 and
					// draw stops drawing them.
					if (BattleCanvas.roles[charIndex].rank == 1) {
						BattleCanvas.flashToggle = false;
						state = 0;
						action = 8192;
						addState(131072);
						BattleCanvas.instance.activeCount--;
						if (type != 2) {
							// In scene 92 the clear script waits until both guard images 16 and 17
							// are down; in other scenes any rank 1 death of a non-hero runs it.
							if (TileScene.sceneId == 92) {
								if (characterImgId == 16) {
									BattleCanvas.instance.firstGuardDown = true;
								}
								if (characterImgId == 17) {
									BattleCanvas.instance.secondGuardDown = true;
								}
								if (BattleCanvas.instance.firstGuardDown && BattleCanvas.instance.secondGuardDown) {
									triggerClearScript();
								}
							} else {
								triggerClearScript();
							}
						}
						BattleCanvas.inMenu = false;
					} else {
						if (type == 1) {
							BattleCanvas.instance.activeCount--;
						}
						state = -1;
					}
					if (characterImgId == 9 && !removed) {
						removed = true;
						BattleCanvas.instance.deathTime = System.currentTimeMillis();
					}
					if (BattleCanvas.roles[charIndex].rank == 2) {
						BattleCanvas.instance.eliteKilled = true;
					}
					// Once no enemy is left, active, waiting or hidden, activeCount becomes -1 so
					// the sum is no longer zero and the wave script runs only once. wave is raised
					// after the script is built, so the trigger for the finished wave is the one
					// matched.
					if (BattleCanvas.instance.activeCount + BattleCanvas.instance.pendingLeftSpawns + BattleCanvas.instance.pendingRightSpawns == 0) {
						BattleCanvas.instance.activeCount = -1;
						triggerWaveScript();
						BattleCanvas.instance.wave++;
						BattleCanvas.flashToggle = false;
						BattleCanvas.instance.skipIntro = false;
					}
				}
				return;
		}
	}
	
	/**
	 * Skipped when state is -1 or the creature is removed. The update order below matters:
	 * movement, attack and hit run before timers and AI.
	 */
	public void draw(Graphics g) {
		if (state != -1 && !removed) {
			// resetWhenDone returns the creature to idle once the running animation ends.
			if (resetWhenDone && ap.isFinished()) {
				setIdleAnim();
				resetWhenDone = false;
			}
			// shadow under the creature, kept on the ground while airborne
			int shadowW = ap.getWidth() - 20;
			int shadowH = 10;
			int shadowY = this.y;
			if (hasState(32)) {
				shadowY = groundY;
			}
			g.setColor(0);
			g.fillArc(x - BattleCanvas.instance.cameraX - shadowW / 2, shadowY - BattleCanvas.instance.cameraY - shadowH / 2, shadowW, shadowH, 0, 360);
			// While dying, drawDeath replaces every update below.
			switch (action) {
				case 65536:
					drawDeath(g);
					return;
				default:
					ap.paint(x - BattleCanvas.instance.cameraX, this.y - BattleCanvas.instance.cameraY, g);
					if (hasState(16)) {
						animHitEffect.paint(x - BattleCanvas.instance.cameraX, this.y - BattleCanvas.instance.cameraY - ap.getHeight() / 2, g);
						if (animHitEffect.isFinished()) {
							removeState(16);
						}
					}
					if ((hasState(1024) || hasState(256)) && animAction != null) {
						animAction.paint(x - BattleCanvas.instance.cameraX, this.y - BattleCanvas.instance.cameraY, g);
					}
					// Move, attack and hit steps run before timers so a bit cleared here is not
					// counted down in the same frame.
					if ((state & 1) != 0) {
						stepMove();
					}
					if ((state & 2) != 0 && type != 5) {
						updateAttack();
					}
					if ((state & 4) != 0) {
						updateHit();
					}
					// skipIntro is cleared once the listed animations reach frame 8 for variant 0
					// or frame 4 for variant 1.
					if (variant == 0) {
						if ((ap.animIndex == 41 || ap.animIndex == 40) && ap.frameIndex >= 8) {
							BattleCanvas.instance.skipIntro = false;
						}
					} else if (variant == 1 && (ap.animIndex == 45 || ap.animIndex == 46) && ap.frameIndex >= 4) {
						BattleCanvas.instance.skipIntro = false;
					}
					if (hasState(32768) && !turret) {
						dizzyTimer--;
						if (dizzyTimer <= 0) {
							removeState(32768);
							if (type != 2) {
								// When dizzy ends on the ground, a non-hero gets one chance at a
								// skill through the AI with wait 0; otherwise it goes idle.
								if (!hasState(32) && ai.trySkill(50, -1)) {
									ai.waitTicks = 0;
								} else {
									if (ai != null) {
										ai.busy = false;
									}
									setIdleAnim();
								}
							}
						}
					}
					// Bit 8 drops 300 ms after the last key press, once no key is pending.
					if ((state & 8) != 0 && BattleCanvas.instance.pendingKeyMask == 0 && System.currentTimeMillis() - BattleCanvas.instance.keyPressTime > 300L) {
						removeState(8);
					}
					updateTick();
					if (hasState(32)) {
						updateAirborne();
					}
					if (hasState(512)) {
						freezeTimer--;
						if (freezeTimer <= 0) {
							removeState(512);
							setIdleAnim();
						}
					}
					// Stun lasts 30 frames: at 1 the closing effect 12 starts, and the bit clears
					// only after that effect has finished, so stun can outlast 30 frames.
					if (hasState(1024)) {
						stunTimer--;
						if (stunTimer == 1) {
							animAction.start(12);
						} else if (stunTimer <= 0 && animAction.isFinished()) {
							removeState(1024);
							setIdleAnim();
						}
					}
					if (hasState(256)) {
						castTimer--;
						if (castTimer <= 0) {
							removeState(256);
							setIdleAnim();
						}
					}
					switch (type) {
						case 1:
							if (activated) {
								ai.update();
								break;
							}
							// wake up once on screen
							if (wakeOnSight == 1 && x >= BattleCanvas.instance.cameraX + 5 && x <= BattleCanvas.instance.cameraX + 320 - 5) {
								activated = true;
								ai.waitTicks = 0;
							}
							break;
						case 2:
							if (BattleCanvas.instance.cameraFollowing) {
								x = Math.max(arenaMinX, x);
								x = Math.min(arenaMaxX, x);
							}
							if (ai != null) {
								ai.update();
							}
							break;
						default:
							break;
					}
					// floatUp is cleared whenever no damage number is showing, so each new number
					// starts in sideways mode unless set again.
					if (showDamage) {
						drawDamage(g);
					} else {
						floatUp = false;
					}
					return;
			}
		}
	}
	
	/**
	 * Counts down hitTimer, which receiveHit sets to 5. Object images 42 to 47, except 45, shake:
	 * 4 gives +5, 3 gives -5, 2 gives +5, 1 gives -5 and 0 puts x back at originX. Others hold the
	 * hit frame and are pushed 5 pixels once, at hitTimer 4.
	 */
	private void updateHit() {
		switch (characterImgId) {
			case 42:
			case 43:
			case 44:
			case 46:
			case 47:
				// shake in place
				hitTimer--;
				if (hitTimer == 0) {
					x = originX;
					removeState(4);
					break;
				}
				if (hitTimer % 2 == 0) {
					x += 5;
					break;
				}
				x -= 5;
				break;
			default:
				// hitTimer hits 0 here one call after it reaches 0 below, so the hold lasts 5
				// frames before the creature dies or goes idle.
				if (hitTimer == 0) {
					removeState(4);
					if (hp <= 0) {
						startDying();
					} else {
						setIdleAnim();
					}
					if (characterImgId != 21 && type != 3 && type != 4) {
						ai.busy = false;
						ai.waitTicks = 5;
					}
					break;
				}
				hitTimer--;
				// Rewinding to the previous frame keeps the hit pose for the whole reaction.
				this.ap.frameIndex = this.ap.prevFrame;
				if (hitTimer == 4) {
					// The push goes away from the side that faced the blow: face 0 moves right, up
					// to 20 pixels short of the map edge, and face 1 moves left, down to x 10,
					// along free tiles only.
					switch (face) {
						case 0:
							{
								int limit = Math.min(BattleCanvas.instance.stage.pixelWidth - 20, x + 5);
								moveAlongRow(x, limit);
								endx = x;
								break;
							}
						case 1:
							{
								int limit = Math.max(10, x - 5);
								moveAlongRow(x, limit);
								endx = x;
								break;
							}
						default:
							break;
					}
				}
				break;
		}
	}
	
	/**
	 * Called each frame while the attack bit is set. While the animation plays, the creature
	 * drifts forward; when it ends, a turret fires and repeats, a queued combo step starts, or the
	 * attack closes with the skill fired and stamina paid.
	 */
	private void updateAttack() {
		if (this.ap.isFinished()) {
			if (!BattleCanvas.instance.awaitingAction) {
				BattleCanvas.instance.skipIntro = false;
			}
			if (turret) {
				fireSkill();
				this.ap.start(anim_type);
				attackStartTime = System.currentTimeMillis();
			} else if (queuedAnim != -1) {
				skillId = queuedSkill;
				this.ap.start(queuedAnim);
				removeState(action);
				addState(queuedState);
				switch (BattleCanvas.skills[skillId].fileId) {
					case 2:
						if (comboStep == 5) {
							BattleCanvas.instance.skipIntro = true;
						}
						break;
					case 31:
						if (comboStep == 5) {
							BattleCanvas.instance.screenShaking = true;
						}
						break;
					default:
						break;
				}
				queuedSkill = -1;
				queuedAnim = -1;
				attackStartTime = System.currentTimeMillis();
			} else {
				removeState(action);
				if (characterImgId != 21) {
					fireSkill();
					// Effects 2 and 268435456 make skills cost no stamina; stamina never drops
					// below 0 here.
					if (!hasEffect(2) && !hasEffect(268435456)) {
						stamina -= BattleCanvas.skills[skillId].staminaCost;
						if (stamina < 0) {
							stamina = 0;
						}
					}
				} else {
					switch (BattleCanvas.skills[skillId].fileId) {
						case 57:
						case 60:
							// Skills 57 and 60 on image id 21 chain every room; after the last
							// one, each visible ground enemy of type 1 loses 300 HP and is knocked
							// back.
							if (comboStep < BattleCanvas.skills[skillId].rooms.length - 1) {
								removeState(2);
								useSkill(skillId);
								break;
							}
							for (int i = 0; i < BattleCanvas.instance.visibleActors.length; i++) {
								if (BattleCanvas.instance.visibleActors[i] != null && BattleCanvas.instance.visibleActors[i].type == 1 && !BattleCanvas.instance.visibleActors[i].hasState(32)) {
									BattleCanvas.instance.visibleActors[i].adjustHp(-300);
									BattleCanvas.instance.visibleActors[i].knockback(face, x);
								}
							}
							setIdleAnim();
							BattleCanvas.heroes[0].removeState(4096);
							if (!hasEffect(2) && !hasEffect(268435456)) {
								stamina -= BattleCanvas.skills[skillId].staminaCost;
								if (stamina < 0) {
									stamina = 0;
								}
							}
							BattleCanvas.instance.awaitingAction = false;
							break;
						default:
							setIdleAnim();
							if (!hasEffect(2) && !hasEffect(268435456)) {
								stamina -= BattleCanvas.skills[skillId].staminaCost;
								if (stamina < 0) {
									stamina = 0;
								}
							}
							// lastComboTime is read by useSkill, which lets the hero's next press
							// continue the combo within 500 ms.
							BattleCanvas.instance.lastComboTime = System.currentTimeMillis();
							break;
					}
				}
			}
		} else {
			int step;
			// Forward drift per frame: skill 24 moves 20 pixels, skills 23 and 50 and turrets stay
			// put, and the rest move by the size of the animation's tick count; face 0 moves left
			// with a floor of 10 and face 1 moves right up to 20 short of the map edge.
			if (BattleCanvas.skills[skillId].fileId == 24) {
				step = 20;
			} else if (BattleCanvas.skills[skillId].fileId != 23 && !turret && BattleCanvas.skills[skillId].fileId != 50) {
				step = Math.abs(this.ap.getTicks());
			} else {
				step = 0;
			}
			switch (face) {
				case 0:
					{
						int limit = Math.max(10, x - step);
						moveAlongRow(x, limit);
						endx = x;
						break;
					}
				case 1:
					{
						int limit = Math.min(BattleCanvas.instance.stage.pixelWidth - 20, x + step);
						moveAlongRow(x, limit);
						endx = x;
						break;
					}
				default:
					break;
			}
		}
	}
	
	/**
	 * Freezes for 10 frames of draw, then idle; the AI is freed so it picks again afterwards.
	 */
	public void freeze() {
		addState(512);
		freezeTimer = 10;
		if (ai != null) {
			ai.busy = false;
		}
		switch (face) {
			case 0:
				ap.start(11);
				break;
			case 1:
				ap.start(10);
				break;
			default:
				break;
		}
	}
	
	/**
	 * Does nothing to a dying creature; otherwise stuns for at least 30 frames with the stun
	 * effect playing over the sprite.
	 */
	public void stun() {
		if (action == 65536) {
			return;
		}
		addState(1024);
		stunTimer = 30;
		if (ai != null) {
			ai.busy = false;
		}
		switch (face) {
			case 0:
				ap.start(7);
				break;
			case 1:
				ap.start(6);
				break;
			default:
				break;
		}
		animAction.start(11);
	}
	
	/**
	 * Holds the creature for 10 frames with effect 13 playing over it, counted down in draw
	 * through castTimer.
	 */
	public void silence() {
		addState(256);
		castTimer = 10;
		if (ai != null) {
			ai.busy = false;
		}
		switch (face) {
			case 0:
				ap.start(7);
				break;
			case 1:
				ap.start(6);
				break;
			default:
				break;
		}
		animAction.start(13);
	}
	
	/**
	 * Spawns the projectiles of the current combo room for the current skill. Most kinds fire once
	 * and send the creature back to idle; rain kinds 23, 50 and 69 fire one shot per call and keep
	 * the animation going until shotsLeft, set in useSkill, reaches 0.
	 */
	private void fireSkill() {
		switch (BattleCanvas.skills[skillId].fileId) {
			case 22:
			case 77:
				{
					Room frame = BattleCanvas.skills[skillId].rooms[comboStep];
					Projectile shot = new Projectile(this, frame.projectileAnim, Projectile.HERO_SKILL, effectSheet);
					// The shot starts 20 pixels ahead at y - 55 and flies level to 240 pixels
					// ahead, clamped to the map; example: face 1 at x 100 gives start 120 and
					// target 340.
					shot.targetY = shot.y = y - 55;
					switch (face) {
						case 0:
							shot.x = x - 20;
							shot.targetX = Math.max(0, x - 240);
							break;
						case 1:
							shot.x = x + 20;
							shot.targetX = Math.min(BattleCanvas.instance.stage.pixelWidth, x + 240);
							break;
						default:
							break;
					}
					BattleCanvas.instance.skillShots.addElement(shot);
					break;
				}
			case 23:
			case 50:
				if (shotsLeft > 0) {
					Room frame = BattleCanvas.skills[skillId].rooms[comboStep];
					Projectile shot = new Projectile(this, frame.projectileAnim, 0, effectSheet);
					// Rain shots land at a random x inside the visible span and at a random
					// height, over the whole stage or its lower half depending on displayKind.
					shot.x = GraphicsUtil.randomInt(BattleCanvas.instance.cameraX, Math.min(BattleCanvas.instance.stage.pixelWidth, BattleCanvas.instance.cameraX + 320));
					if (BattleCanvas.instance.stage.displayKind != 0) {
						shot.y = GraphicsUtil.randomInt(30, BattleCanvas.instance.stage.pixelHeight);
					} else {
						shot.y = GraphicsUtil.randomInt(BattleCanvas.instance.stage.pixelHeight / 2, BattleCanvas.instance.stage.pixelHeight);
					}
					BattleCanvas.instance.skillShots.addElement(shot);
					shotsLeft--;
					if (shotsLeft == 0) {
						setIdleAnim();
						ai.busy = false;
						ai.waitTicks = 5;
					} else {
						// Setting the frame back means updateAttack does not see a finished
						// animation until the sequence plays on again, so each further shot comes
						// one sequence later; 10 shots need 10 finishes.
						ap.frameIndex = 16;
					}
				}
				return;
			case 36:
				{
					Room frame = BattleCanvas.skills[skillId].rooms[comboStep];
					Projectile shot = new Projectile(this, frame.projectileAnim, Projectile.HERO_SKILL, sheet);
					shot.speed = 30;
					shot.targetY = shot.y = y - 25;
					switch (face) {
						case 0:
							shot.x = x - 20;
							shot.targetX = Math.max(0, x - 240);
							break;
						case 1:
							shot.x = x + 20;
							shot.targetX = Math.min(BattleCanvas.instance.stage.pixelWidth, x + 240);
							break;
						default:
							break;
					}
					BattleCanvas.instance.skillShots.addElement(shot);
					break;
				}
			case 67:
				{
					Room frame = BattleCanvas.skills[skillId].rooms[comboStep];
					Projectile shot = new Projectile(this, frame.projectileAnim, 0, effectSheet);
					// Aimed straight at hero 0's current position.
					shot.targetY = shot.y = BattleCanvas.heroes[0].y;
					shot.targetX = shot.x = BattleCanvas.heroes[0].x;
					BattleCanvas.instance.skillShots.addElement(shot);
					break;
				}
			case 69:
				if (shotsLeft > 0) {
					Room frame = BattleCanvas.skills[skillId].rooms[comboStep];
					Projectile shot = new Projectile(this, frame.projectileAnim, 0, effectSheet);
					shot.x = GraphicsUtil.randomInt(BattleCanvas.instance.cameraX + 30, Math.min(BattleCanvas.instance.stage.pixelWidth - 30, BattleCanvas.instance.cameraX + 320 - 30));
					if (BattleCanvas.instance.stage.displayKind != 0) {
						shot.y = GraphicsUtil.randomInt(30, BattleCanvas.instance.stage.pixelHeight);
					} else {
						shot.y = GraphicsUtil.randomInt(BattleCanvas.instance.stage.pixelHeight / 2, BattleCanvas.instance.stage.pixelHeight);
					}
					BattleCanvas.instance.skillShots.addElement(shot);
					shotsLeft--;
					if (shotsLeft == 0) {
						setIdleAnim();
						ai.busy = false;
						ai.waitTicks = 5;
					} else {
						ap.frameIndex = 11;
					}
				}
				return;
			default:
				break;
		}
		// Turrets keep their attack running; everyone else goes idle and the AI waits 5 ticks
		// before acting.
		if (!turret) {
			setIdleAnim();
			ai.busy = false;
			ai.waitTicks = 5;
		}
	}
	
	/**
	 * Runs each frame while bit 32 is set. While timer is above 0 the creature lies on the ground
	 * and then gets up or dies; otherwise it drifts sideways, bounces off scene edges and follows
	 * a vertical arc whose landing either bounces again or starts the lying countdown.
	 */
	private void updateAirborne() {
		turret = false;
		if (timer > 0) {
			if (hp <= 0) {
				removeState(32);
				startDying();
			} else {
				timer--;
				if (timer <= 0) {
					removeState(32);
					removeState(4);
					removeState(2048);
					guardLevel = 0;
					switch (characterImgId) {
						case 21:
							setIdleAnim();
							break;
						default:
							// An enemy getting up tries a skill straight away; the hero instead
							// clears its dizzy, stun, freeze and 131072 bits.
							if (type != 2) {
								if (ai.trySkill(50, -1)) {
									ai.waitTicks = 0;
									break;
								}
								ai.busy = false;
								setIdleAnim();
								break;
							}
							ai.busy = false;
							setIdleAnim();
							removeState(32768);
							removeState(1024);
							removeState(512);
							removeState(131072);
							break;
					}
				}
			}
			return;
		}
		// The drift runs opposite to face, 3 pixels a frame: face 0 moves right, face 1 left.
		if (sliding) {
			switch (face) {
				case 0:
					x = Math.min(x + 3, BattleCanvas.instance.stage.pixelWidth);
					break;
				case 1:
					x = Math.max(x - 3, 0);
					break;
				default:
					break;
			}
			int minX = 0;
			int maxX = BattleCanvas.instance.stage.pixelWidth;
			// Some scenes narrow the edges the slide bounces off.
			switch (TileScene.sceneId) {
				case 71:
					minX = 33;
					maxX = BattleCanvas.instance.stage.pixelWidth - 23;
					break;
				case 73:
				case 77:
					minX = 70;
					break;
				case 85:
					maxX = 985;
					break;
				case 92:
					maxX = 1228;
					break;
				default:
					break;
			}
			// bounce off the level edge
			if (x <= minX || x >= maxX) {
				// Example: face 0 drifting right to maxX stops 3 pixels inside, turns to face 1,
				// shakes the screen and gets 3 more upward speed.
				switch (face) {
					case 0:
						x = maxX - 3;
						break;
					case 1:
						x = minX + 3;
						break;
					default:
						break;
				}
				BattleCanvas.instance.screenShaking = true;
				face = face == 0 ? 1 : 0;
				rising = true;
				velocityY += 3;
				switch (face) {
					case 0:
						ap.start(13);
						break;
					case 1:
						ap.start(12);
						break;
					default:
						break;
				}
			}
		}
		// Worked arc from knockback's launch speed 20: going up y drops by 20, 15, 10, 5; coming
		// down it rises by 5, 10, 15, 20 and lands with speed 20. Landing takes 10, leaving 10, so
		// it bounces 10 and 5 up, falls 5 and 10, lands with 0, and then lies for 20 frames with
		// bit 2048.
		if (rising) {
			y -= velocityY;
			if (bounced) {
				velocityY -= 2;
				// A bounce off a wall loses only 2 speed on its first upward frame.
				bounced = false;
			} else {
				velocityY -= 5;
			}
			if (velocityY <= 0) {
				rising = false;
			}
		} else {
			velocityY += 5;
			if (bounced) {
				velocityY = -velocityY;
				rising = true;
				bounced = false;
			}
			y = Math.min(groundY, y + velocityY);
			if (y == groundY) {
				velocityY -= 10;
				if (velocityY > 0) {
					rising = true;
					startSlide();
				} else {
					timer = 20;
					addState(2048);
					startSlide();
				}
				bounced = false;
			}
		}
	}
	
	/**
	 * Sets the slide flag and starts the landing animation for the current facing.
	 */
	void startSlide() {
		sliding = true;
		switch (face) {
			case 0:
				ap.start(8);
				break;
			case 1:
				ap.start(9);
				break;
			default:
				break;
		}
	}
	
	/**
	 * True when any of the given bits is set, not all of them.
	 */
	public boolean hasState(int flags) {
		return (state & flags) != 0;
	}
	
	public boolean hasEffect(int flags) {
		return (effectState & flags) != 0L;
	}
	
	/**
	 * Builds graphics and stats from the role entry at charIndex; role and shared sheets are
	 * loaded only if not already held. HP, mana and stamina start full, with mana and stamina at
	 * least 100.
	 */
	public void loadResources() {
		try {
			if (BattleCanvas.roles[charIndex].sprite == null)
				BattleCanvas.roles[charIndex].sprite = GraphicsUtil.loadResource(BattleCanvas.roles[charIndex].sprite, "/" + BattleCanvas.roles[charIndex].sheetId + ".a");
			
			if (altSheet == null)
				altSheet = GraphicsUtil.loadResource(altSheet, "/82.a");
			
			// Image id 21 gets its sheet through setVariant; every other creature uses its role's
			// sprite.
			if (characterImgId == 21) {
				setVariant(variant);
			} else {
				sheet = BattleCanvas.roles[charIndex].sprite;
				ap = new AnimationPlayer(sheet);
			}
			
			if (effectSheet == null)
				effectSheet = GraphicsUtil.loadResource(effectSheet, "/146.a");
			
			if (skillSheet == null)
				skillSheet = GraphicsUtil.loadResource(skillSheet, "/117.a");
			
			if (animHitEffect == null)
				animHitEffect = new AnimationPlayer(effectSheet);
			if (animAction == null)
				animAction = new AnimationPlayer(effectSheet);
			
			max_hp = hp = BattleCanvas.roles[charIndex].hpMax;
			max_mana = mana = Math.max(100, BattleCanvas.roles[charIndex].maxMana);
			max_stamina = stamina = Math.max(100, BattleCanvas.roles[charIndex].maxStamina);
			orig_armor = BattleCanvas.roles[charIndex].armor;
			
			// Category 2 roles become object types: 3 for images 42 to 47 and 4 otherwise, with
			// 100 HP and bit 131072, which keeps setIdleAnim away from type 3.
			if (BattleCanvas.roles[charIndex].category == 2) {
				switch (characterImgId) {
				case 42:
				case 43:
				case 44:
				case 45:
				case 46:
				case 47:
					type = 3;
					break;
				default:
					type = 4;
					break;
				}
				addState(131072);
				hp = 100;
			}
			setIdleAnim();
			
			// Enemies, and the hero unless it has image 21, get HP scaled by level and an AI;
			// example: hpMax 200, hpPerLevel 15, level 3 gives 245.
			if (type == 1 || type == 2 && characterImgId != 21) {
				hp = max_hp = BattleCanvas.roles[charIndex].hpMax + BattleCanvas.roles[charIndex].hpPerLevel * level;
				ai = new EnemyAi(this);
				if (type == 2)
					activated = true;
			}
			
			if (characterImgId == 47 || characterImgId == 42) {
				guardLevel = 2;
			}
			
			if (characterImgId == 43 || characterImgId == 44 || characterImgId == 46) {
				guardLevel = 1;
			}
			
			// The stream's anim_type overrides the idle animation just chosen; above 2 it also
			// sets up an enemy or hero as a turret.
			ap.start(anim_type);
			if (anim_type > 2) {
				switch (type) {
				case 1:
				case 2:
					setupTurret();
					break;
				default:
					break;
				}
			}
			// Even anim_type faces right and odd faces left, matching the rule that a skill's left
			// animation is its right one plus 1.
			if (anim_type % 2 == 0)
				face = 1;
			else
				face = 0;
			if (type != 2)
				activated = false;
			action = 8192;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks only the first frame of the anim_type sequence that has kind 1 boxes; there it starts
	 * the role skill whose first room animation is anim_type or anim_type - 1. Otherwise a couple
	 * of fixed cases apply, and the creature is always marked as a turret.
	 */
	private void setupTurret() {
		for (int k = 0; k < sheet.getSequenceLength(anim_type); ++k) {
			short[] boxes = sheet.getBoxes(1, ap.animIndex, k);
			if (boxes == null || boxes.length <= 0) {
				continue;
			}
			if (BattleCanvas.roles[charIndex].skills != null) {
				for (int i = 0; i < BattleCanvas.roles[charIndex].skills.length; ++i) {
					int s = BattleCanvas.roles[charIndex].skills[i][1];
					Room sd = BattleCanvas.skills[s].rooms[0];
					if ((sd.animationId - anim_type == 0)
							|| (sd.animationId - anim_type == -1)) {
						useSkill(s);
						turret = true;
						return;
					}
				}
			}
			break;
		}

		switch (anim_type) {
		case 4:
		case 5:
			if (characterImgId == 2) {
				useSkill(BattleCanvas.roles[charIndex].skills[0][1]);
			}
			break;
		case 14:
		case 15:
			if (characterImgId == 1) {
				addState(32768);
			}
			break;
		default:
			break;
		}
		turret = true;
	}
	
	/**
	 * Starts the hit effect only when none is playing; a critical hit uses row 1 of the effect
	 * table when that row exists, and a stored 255 means effect 0.
	 */
	public void playAttackEffect(boolean critical, Room cast) {
		int i = 0;
		if (!hasState(16)) {
			addState(16);
			if (critical)
				i = 1;
			if (i >= cast.effectTable.length)
				i = 0;
			if (cast.effectTable[i][1] == 255)
				animHitEffect.start(0);
			else
				animHitEffect.start(cast.effectTable[i][1]);
		}
	}
	
	/**
	 * Variant 0 switches to the shared alternate sheet; other variants keep the current sheet. A
	 * fresh player is then built, so attack and bit 8 are dropped and the creature goes idle.
	 */
	public void setVariant(int variant) {
		this.variant = variant;
		switch (this.variant) {
		case 0:
			sheet = altSheet;
			break;
		default:
			break;
		}
		ap = new AnimationPlayer(sheet);
		removeState(2);
		removeState(8);
		setIdleAnim();
	}
	
	/**
	 * Ignored while dying. A ground hit holds the creature in a 5-frame hit reaction facing the
	 * blow; a hit while airborne, or every fifth hit on image id 21, launches it through knockback
	 * instead.
	 */
	public void receiveHit(int hitX, int dir, Room cast) {
		if (hasState(65536))
			return;
		int launch = 0;
		switch (characterImgId) {
		case 21:
			// every fifth hit knocks it into the air instead
			hitCount++;
			if (hitCount == 5) {
				hitCount = 0;
				launch = 1;
			}
			break;
		default:
			break;
		}
		if (!hasState(32) && launch == 0) {
			removeState(1);
			removeState(2);
			// A creature already in a hit with no HP left is not given a new hit reaction.
			if (hasState(4) && hp <= 0)
				return;
			addState(4);
			if (wakeOnSight == 0 && !activated) {
				activated = true;
				ai.waitTicks = 0;
			}
			// hitX is shifted 10 pixels with the blow's direction before choosing the facing;
			// example: x 100, hitX 95, dir 0 gives 105, so it turns right.
			switch (dir) {
			case 0:
				hitX += 10;
				break;
			case 1:
				hitX -= 10;
				break;
			default:
				break;
			}
			turret = false;
			hitTimer = 5;
			switch (characterImgId) {
			case 21:
				if (hitX < x) {
					ap.start(7);
					face = 0;
					break;
				}
				ap.start(6);
				face = 1;
				break;
			default:
				// A dizzy creature uses the dizzy hit animations and stays dizzy 5 frames longer
				// per hit.
				if (hasState(32768)) {
					if (hitX < x) {
						ap.start(15);
						face = 0;
					} else {
						ap.start(14);
						face = 1;
					}
					dizzyTimer += 5;
					break;
				}
				if (hitX < x) {
					ap.start(7);
					face = 0;
					break;
				}
				ap.start(6);
				face = 1;
				break;
			}
			// A hit ends any scripted walk; silentArrival decides whether the walk's callback
			// runs.
			if (autoMove) {
				if (silentArrival) {
					endAutoMove(true);
				} else {
					endAutoMove(false);
				}
			}
			return;
		}
		knockback(dir, hitX);
	}
	
	/**
	 * Launches the creature with sideways drift. From the ground it records groundY and originX
	 * and rises at least at speed 20; while falling with no lying countdown it is juggled up again
	 * at speed 10; other airborne cases change nothing.
	 */
	public void knockback(int dir, int hitX) {
		if (hasState(65536))
			return;
		switch (dir) {
		case 0:
			hitX += 10;
			break;
		case 1:
			hitX -= 10;
			break;
		default:
			break;
		}
		// A hit wakes a creature that only wakes when attacked.
		if (wakeOnSight == 0 && !activated) {
			activated = true;
			ai.waitTicks = 0;
		}
		if (hitX < x)
			face = 0;
		else
			face = 1;
		if (autoMove) {
			if (silentArrival) {
				endAutoMove(true);
			} else {
				endAutoMove(false);
			}
		}
		removeState(4);
		removeState(1);
		removeState(2);

		sliding = true;
		if (!hasState(32)) {
			originX = x;
			groundY = y;
			addState(32);
			velocityY = Math.max(20, velocityY + 5);
			timer = 0;
			rising = true;
		} else if (!rising) {
			if (timer == 0) {
				rising = true;
				velocityY = 10;
			}
			return;
		}

		switch (face) {
		case 0:
			ap.start(13);
			break;
		case 1:
			ap.start(12);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Moves up to one step toward endx, then endy, finishing x before y. Example: x 100, endx 130,
	 * speed 12 goes 112, 124, 130. Bit 8 doubles the step and image id 18 always uses 12.
	 */
	public void stepMove() {
		int tempSpeed;
		if (characterImgId == 18)
			tempSpeed = 12;
		else
			tempSpeed = speed;
		if ((state & 8) != 0)
			tempSpeed *= 2;
		
		int tempx = this.x, tempy = this.y;

		if (this.x < endx) {
			this.x = Math.min(this.x + tempSpeed, endx);
		} else if (this.x > endx) {
			this.x = Math.max(this.x - tempSpeed, endx);
		} else if (this.y < endy) {
			this.y = Math.min(this.y + tempSpeed, endy);
		} else if (this.y > endy) {
			this.y = Math.max(this.y - tempSpeed, endy);
		}
		
		// A step into a blocked tile is undone, the target is cancelled and blocked is set for
		// walkTo.
		if (!isOnTile()) {
			this.x = tempx;
			endx = tempx;
			this.y = tempy;
			endy = tempy;
			blocked = true;
		}

		// Only the hero checks stage triggers, using the centre of its current frame's bounds.
		if (type == 2) {
			short partIndex = sheet.sequenceFrames[ap.animIndex][ap.prevFrame];
			int[] bound = sheet.frameBounds[partIndex];
			checkTriggers(this.x - bound[0] + bound[2] / 2, this.y - bound[1] + bound[3] / 2, bound);
		}
		
		// On arrival the move bit clears; an enemy that did not move at all this step resets its
		// AI action timer.
		if (endx == this.x && this.y == endy) {
			removeState(1);
			if (tempx == this.x && tempy == this.y && type == 1) {
				ai.actionTimer = 0;
			}
		}
	}
	
	// walks along the tile row, stopping before blocked tiles
	private boolean moveAlongRow(int fromX, int toX) {
		int fromCol = fromX / 16;
		int toCol = toX / 16;
		int row = y / 8;
		// Rows are 8 pixels tall and columns 16 wide; tiles with either 0xc000 bit set count as
		// blocked, as in isOnTile.
		if (fromX > toX) {
			for (int col = fromCol; col >= toCol; col--) {
				if (row < 0 || col < 0 || row >= BattleCanvas.instance.stage.tileGrid.length || col >= BattleCanvas.instance.stage.tileGrid[row].length)
					return false;
				if ((BattleCanvas.instance.stage.tileGrid[row][col] & 0xc000) != 0)
					return false;
				// x moves to the far edge of each free column passed, but not past the limit.
				// Example: from x 42 to limit 37 both fall in column 2, so x ends at 37. On a blocked
				// or off-map column it returns false and keeps the edge of the last free column.
				x = Math.max(toX, col * 16);
			}
		} else {
			for (int col = fromCol; col <= toCol; col++) {
				if (row < 0 || col < 0 || row >= BattleCanvas.instance.stage.tileGrid.length || col >= BattleCanvas.instance.stage.tileGrid[row].length)
					return false;
				if ((BattleCanvas.instance.stage.tileGrid[row][col] & 0xc000) != 0)
					return false;
				// Example to the right: from x 20 to limit 40, column 1 sets 31 and column 2 sets
				// 40.
				x = Math.min(toX, col * 16 + 15);
			}
		}
		// True only when every column up to the limit was free.
		return true;
	}
	
	/**
	 * False for positions off the tile grid as well as for blocked tiles.
	 */
	public boolean isOnTile() {
		int row = y / 8;
		int col = x / 16;
		if (row >= 0 && col >= 0
				&& row < BattleCanvas.instance.stage.tileGrid.length
				&& col < BattleCanvas.instance.stage.tileGrid[row].length) {
			if ((BattleCanvas.instance.stage.tileGrid[y / 8][x / 16] & 0xc000) != 0)
				return false;
			return true;
		}
		return false;
	}
	
	/**
	 * Fires at most one type 0 trigger per call: it must overlap the given frame bounds, differ
	 * from the last trigger fired, have no script still running and match the cached entry. Its
	 * script gets the creature's index as an Integer.
	 */
	private boolean checkTriggers(int centerX, int centerY, int[] bound) {
		for (int i = 0; i < BattleCanvas.instance.stage.entities.length; ++i) {
			if (BattleCanvas.instance.stage.entities[i].bounds != null) {
				int triggerX = BattleCanvas.instance.stage.entities[i].bounds[0]
						+ BattleCanvas.instance.stage.entities[i].bounds[2] / 2;
				int triggerY = BattleCanvas.instance.stage.entities[i].bounds[1]
						+ BattleCanvas.instance.stage.entities[i].bounds[3] / 2;

				// Boxes overlap when the centres are closer on each axis than half the summed
				// sizes.
				if (Math.abs(centerX - triggerX) < (bound[2] + BattleCanvas.instance.stage.entities[i].bounds[2]) >> 1
						&& Math.abs(centerY - triggerY) < (bound[3] + BattleCanvas.instance.stage.entities[i].bounds[3]) >> 1) {
					if (differs(touchedBounds, BattleCanvas.instance.stage.entities[i].bounds)
							&& BattleCanvas.instance.stage.entities[i].type == 0
							&& (BattleCanvas.instance.callback == null || BattleCanvas.instance.callback.finished)
							&& BattleCanvas.instance.stage.entities[i].matches((Vector) DataPack.cache[0])) {
						touchedBounds = BattleCanvas.instance.stage.entities[i].bounds;
						try {
							BattleCanvas.instance.setCallback(BattleCanvas.instance.stage.script.create(i, new Object[] {new Integer(index)}));
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						return true;
					}
				} else if (BattleCanvas.instance.stage.entities[i].type == 0
						&& touchedBounds == BattleCanvas.instance.stage.entities[i].bounds) {
					touchedBounds = null;
				}
			}
		}
		return false;
	}
	
	// true when the arrays differ or there is nothing to compare with
	private boolean differs(int[] arr, int[] other) {
		// Compares values over arr's length, so other must be at least that long.
		if (arr == null)
			return true;
		for (int i = 0; i < arr.length; i++) {
			if (arr[i] != other[i])
				return true;
		}
		return false;
	}
	
	/**
	 * Does nothing while bit 65536, 32 or 4 is set, or while bit 131072 is set on anything but
	 * type 4; otherwise it clears move, attack and 2048 and starts the idle animation, 1 for face
	 * 0 and 0 for face 1.
	 */
	public void setIdleAnim() {
		if (hasState(65572))
			return;
		if (type != 4 && hasState(131072))
			return;
		
		removeState(1);
		removeState(2);
		removeState(2048);
		switch (characterImgId) {
			case 21:
				switch (face) {
					case 0:
						ap.start(1);
						break;
					case 1:
						ap.start(0);
						break;
					default:
						break;
				}
				break;
			case 42:
			case 43:
			case 44:
			case 45:
			case 46:
			case 47:
				ap.start(0);
				break;
			default:
				switch (face) {
					case 0:
						ap.start(1);
						break;
					case 1:
						ap.start(0);
						break;
					default:
						break;
				}
				break;
		}
	}
	
	/**
	 * Starts the left walk only when it is not already playing, so calling it every step does not
	 * restart the animation; image id 21 has a second walk for bit 8.
	 */
	public void faceLeft() {
		face = 0;
		switch (characterImgId) {
			case 21:
				if ((state & 8) != 0) {
					if (ap.animIndex != 5) {
						ap.start(5);
					}
					break;
				}
				if (ap.animIndex != 3) {
					ap.start(3);
				}
				break;
			default:
				if (ap.animIndex != 3) {
					ap.start(3);
				}
				break;
		}
	}
	
	public void faceRight() {
		face = 1;
		switch (characterImgId) {
			case 21:
				if ((state & 8) != 0) {
					if (ap.animIndex != 4) {
						ap.start(4);
					}
					break;
				}
				if (ap.animIndex != 2) {
					ap.start(2);
				}
				break;
			default:
				if (ap.animIndex != 2) {
					ap.start(2);
				}
				break;
		}
	}
	
	/**
	 * Plays the walk for the current facing; other face values do nothing.
	 */
	public void faceCurrentDirection() {
		if (face == 0)
			faceLeft();
		else if (face == 1)
			faceRight();
	}
	
	/**
	 * Sets a target clamped to the map, at least 20 pixels inside the right and bottom edges, and
	 * starts the move. Ignored during a dialog or menu unless a scripted walk is running.
	 */
	public void moveToward(int targetX, int targetY) {
		if (!autoMove && (BattleCanvas.dialogShowing || BattleCanvas.inMenu))
			return;

		endx = Math.max(Math.min(targetX, BattleCanvas.instance.stage.pixelWidth - 20), 0);
		endy = Math.max(Math.min(targetY, BattleCanvas.instance.stage.pixelHeight - 20), 0);
		
		if (this.x != endx || this.y != endy) {
			addState(1);

			if (this.x < endx) {
				faceRight();
			} else if (this.x > endx) {
				faceLeft();
			} else if (this.y != endy) {
				faceCurrentDirection();
			}
		}
	}
	
	/**
	 * Drops references to graphics, AI and data; the creature is unusable afterwards.
	 */
	public void release() {
		sheet = null;
		ap = null;
		ai = null;
		animHitEffect = null;
		animAction = null;
		name = null;
		drops = null;
		touchedBounds = null;
	}
	
	/**
	 * Animates the last damage number. The four images are loaded on first use. In float mode it
	 * rises 80 pixels over 10 calls (12 per frame on frames 1 to 5, then 5 per frame on 6 to 9),
	 * growing on frames 3 to 7. Otherwise it drifts right 47 pixels over 12 calls, 50 pixels
	 * higher.
	 */
	public void drawDamage(Graphics g) {
		if (damageShown == 0)
			return;
		if (damageDigits == null) {
			damageDigits = new Image[4];
			int i = 0;
			try {
				for (; i < damageDigits.length; i++) {
					damageDigits[i] = GraphicsUtil.loadImage(damageDigits[i], "/loseBlood" + i + ".png");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		Image image = null;
		int digitW = 13;
		int digitH = 17;
		damageFrame++;
		if (floatUp) {
			if (damageFrame < 3) {
				damageOffsetY -= 12;
				image = damageDigits[0];
			} else if (damageFrame >= 3 && damageFrame < 6) {
				damageOffsetY -= 12;
				digitW = 27;
				digitH = 35;
				image = damageDigits[1];
			} else if (damageFrame >= 6 && damageFrame < 8) {
				damageOffsetY -= 5;
				digitW = 27;
				digitH = 35;
				image = damageDigits[1];
			} else if (damageFrame >= 8 && damageFrame < 10) {
				damageOffsetY -= 5;
				image = damageDigits[0];
			} else if (damageFrame >= 10) {
				image = damageDigits[0];
				damageFrame = 0;
				showDamage = false;
			}
		} else if (damageFrame < 2) {
			damageOffsetX += 5;
			digitW = 17;
			digitH = 18;
			image = damageDigits[3];
		} else if (damageFrame >= 2 && damageFrame < 4) {
			damageOffsetX += 5;
			digitW = 17;
			digitH = 18;
			image = damageDigits[2];
		} else if (damageFrame >= 4 && damageFrame < 6) {
			damageOffsetX += 5;
			digitW = 17;
			digitH = 18;
			image = damageDigits[2];
		} else if (damageFrame >= 6 && damageFrame < 8) {
			damageOffsetX += 5;
			digitW = 17;
			digitH = 18;
			image = damageDigits[2];
		} else if (damageFrame >= 8 && damageFrame < 10) {
			damageOffsetX += 3;
			digitW = 17;
			digitH = 18;
			image = damageDigits[3];
		} else if (damageFrame >= 10 && damageFrame < 12) {
			damageOffsetX += 3;
			digitW = 17;
			digitH = 18;
			image = damageDigits[3];
		} else if (damageFrame >= 12) {
			digitW = 17;
			digitH = 18;
			image = damageDigits[3];
			damageFrame = 0;
			showDamage = false;
		}
		short frame = sheet.sequenceFrames[ap.animIndex][ap.prevFrame];
		int halfH = sheet.getHeight(frame) / 2;
		int halfW = sheet.getWidth(frame) / 2;
		int drawX = x - BattleCanvas.instance.cameraX - halfW + damageOffsetX;
		int drawY = y - BattleCanvas.instance.cameraY - halfH + damageOffsetY;
		if (!floatUp) {
			drawY -= 50;
		}
		// damage is negative; draw its digits from the digit strip
		if (-damageShown < 100) {
			GraphicsUtil.drawClipped(g, image, -(damageShown / 10) * digitW, 0, digitW, digitH, drawX + 10, drawY, 320, 240);
			GraphicsUtil.drawClipped(g, image, -(damageShown % 10) * digitW, 0, digitW, digitH, drawX + 10 + digitW, drawY, 320, 240);
		} else {
			GraphicsUtil.drawClipped(g, image, -(damageShown / 100) * digitW, 0, digitW, digitH, drawX + 10, drawY, 320, 240);
			GraphicsUtil.drawClipped(g, image, -(damageShown % 100 / 10) * digitW, 0, digitW, digitH, drawX + 10 + digitW, drawY, 320, 240);
			GraphicsUtil.drawClipped(g, image, -(damageShown % 100 % 10) * digitW, 0, digitW, digitH, drawX + 10 + digitW * 2, drawY, 320, 240);
		}
	}
	
	/**
	 * Ends a scripted walk: stores the position, clears the move and goes idle; the walk's
	 * callback runs unless silent.
	 */
	private void endAutoMove(boolean silent) {
		lastX = x;
		lastY = y;
		autoMove = false;
		removeState(1);
		setIdleAnim();
		if (!silent)
			BattleCanvas.instance.invokeCallback();
	}
	
	/**
	 * Called repeatedly during a scripted walk; each call moves one step toward the target. Within
	 * one step on an axis it snaps there. It walks along a shared row or column; otherwise it
	 * tries vertical first and, after stepMove reports a block, horizontal. Example: x 100, target
	 * 108, step 12 snaps to 108.
	 */
	public void walkTo(int targetX, int targetY) {
		addState(1);
		int step;
		if (characterImgId == 18)
			step = 12;
		else
			step = speed;
		if (x > targetX - step && x < targetX) {
			face = 1;
			faceRight();
			x = targetX;
		}
		if (x < targetX + step && x > targetX) {
			face = 0;
			faceLeft();
			x = targetX;
		}
		if (y > targetY - step && y < targetY) {
			faceCurrentDirection();
			y = targetY;
		}
		if (y < targetY + step && y > targetY) {
			faceCurrentDirection();
			y = targetY;
		}
		if (x == targetX && y == targetY) {
			if (silentArrival) {
				endAutoMove(true);
			} else {
				endAutoMove(false);
			}
			return;
		}
		addState(1);
		
		if (y == targetY) {
			// After a block the call only turns and clears the flag, so the walk tries again on
			// the next call.
			if (blocked) {
				if (face == 0) {
					faceLeft();
				} else if (face == 1) {
					faceRight();
				}
				blocked = false;
				return;
			}
			if (targetX > x) {
				face = 1;
				moveToward(x + step, y);
			} else {
				face = 0;
				moveToward(x - step, y);
			}
			return;
		}
		if (x == targetX) {
			if (blocked) {
				faceLeft();
				blocked = false;
				return;
			}
			if (targetY > y) {
				moveToward(x, y + step);
			} else {
				moveToward(x, y - step);
			}
			return;
		}
		// blocked on one axis: try the other one
		if (targetY > y) {
			if (blocked) {
				if (targetX > x) {
					face = 1;
					moveToward(x + step, y);
					blocked = false;
				} else {
					face = 0;
					moveToward(x - step, y);
					blocked = false;
				}
			} else {
				moveToward(x, y + step);
			}
		} else if (blocked) {
			if (targetX > x) {
				face = 1;
				moveToward(x + step, y);
				blocked = false;
			} else {
				face = 0;
				moveToward(x - step, y);
				blocked = false;
			}
		} else {
			moveToward(x, y - step);
		}
	}
	
	/**
	 * Expires timed effects by wall-clock time: 5 s for bits 1 and 2, 10 s for 8 and 8388608, 30 s
	 * for 268435456, and 20 s for the rest. Regeneration adds 1 HP a call below targetHp; drain
	 * takes 6 a call above it, so drain can end below the target: hp 100, target 80 stops at 76.
	 */
	public void updateTick() {
		long zeroTime = 0;
		if (hasEffect(128)
				&& System.currentTimeMillis() - buff128Start > 20000L) {
			removeEffect(128);
		}
		if (hasEffect(64)) {
			if (hp < targetHp) {
				adjustHp(1);
			}
			if (System.currentTimeMillis() - regenStart > 20000L) {
				removeEffect(64);
			}
		}
		if (hasEffect(1)) {
			if (hp > targetHp) {
				adjustHp(-6);
			}
			if (System.currentTimeMillis() - drainStart > 5000L) {
				removeEffect(1);
			}
		}
		if (hasEffect(4)
				&& System.currentTimeMillis() - powerStart > 20000L) {
			removeEffect(4);
		}
		if (hasEffect(2)
				&& System.currentTimeMillis() - freeSkillStart > 5000L) {
			removeEffect(2);
		}
		if (hasEffect(16)
				&& System.currentTimeMillis() - slowStart > 20000L) {
			removeEffect(16);
		}
		if (hasEffect(8)
				&& System.currentTimeMillis() - buff8Start > 10000L) {
			removeEffect(8);
		}
		if (hasEffect(32)
				&& System.currentTimeMillis() - buff32Start > 20000L) {
			removeEffect(32);
		}
		if (hasEffect(8388608)
				&& System.currentTimeMillis() - criticalUpStart > 10000L) {
			removeEffect(8388608);
		}
		if (hasEffect(16777216)) {
			if (System.currentTimeMillis() - timedBuff1Start > 20000L) {
				removeEffect(16777216);
			}
		}
		if (hasEffect(33554432)) {
			if (System.currentTimeMillis() - timedBuff2Start > 20000L) {
				removeEffect(33554432);
			}
		}
		if (hasEffect(67108864)
				&& System.currentTimeMillis() - hasteStart > 20000L) {
			removeEffect(67108864);
		}
		if (hasEffect(134217728)
				&& System.currentTimeMillis() - healStart > 20000L) {
			removeEffect(134217728);
		}
		if (hasEffect(268435456)
				&& System.currentTimeMillis() - freeSkill2Start > 30000L) {
			removeEffect(268435456);
		}
	}
	
	/**
	 * Sets the effect bit, stamps its start time and applies its stat change. Changes to attack,
	 * defence, magic and boundsH go to the shared role entry, so every creature with the same
	 * charIndex sees them.
	 */
	public void applyEffect(int effect) {
		effectState |= effect;
		switch (effect) {
		case 1:
			{
				// Drain target is hp minus the amount in the first buff's table; regeneration's
				// target is hp plus a percent of max_hp, e.g. 10% of 200 gives 20 calls of +1.
				int amount = BattleCanvas.buffs[0].effects[0][3];
				targetHp = hp - amount;
				drainStart = System.currentTimeMillis();
				drainActive = true;
				break;
			}
		case 2:
			freeSkillStart = System.currentTimeMillis();
			break;
		case 4:
			powerStart = System.currentTimeMillis();
			BattleCanvas.roles[charIndex].attack += BattleCanvas.roles[charIndex].attack / 2;
			break;
		case 8:
			buff8Start = System.currentTimeMillis();
			break;
		case 16:
			slowStart = System.currentTimeMillis();
			// Speed 12 becomes 8 here and 16 with haste, since 40% of 12 rounds down to 4.
			speed -= speed * 40 / 100;
			break;
		case 32:
			buff32Start = System.currentTimeMillis();
			buff32Active = true;
			break;
		case 64:
			{
				int percent = BattleCanvas.buffs[22].effects[0][4];
				targetHp = hp + max_hp * percent / 100;
				regenStart = System.currentTimeMillis();
				break;
			}
		case 128:
			addState(4096);
			buff128Start = System.currentTimeMillis();
			break;
		case 256:
			BattleCanvas.roles[charIndex].defence += BattleCanvas.roles[charIndex].defence * 10 / 100;
			BattleCanvas.roles[charIndex].magicDefence += BattleCanvas.roles[charIndex].magicDefence * 10 / 100;
			break;
		case 512:
			speed = 16;
			break;
		case 8192:
			max_hp += max_hp * 10 / 100;
			break;
		case 16384:
			addState(4096);
			break;
		case 32768:
			BattleCanvas.roles[charIndex].boundsH += BattleCanvas.roles[charIndex].boundsH * 25 / 100;
			break;
		case 65536:
			armor += orig_armor * 40 / 100;
			break;
		case 524288:
			BattleCanvas.roles[charIndex].magicAttack += BattleCanvas.roles[charIndex].magicAttack * 10 / 100;
			BattleCanvas.roles[charIndex].attack += BattleCanvas.roles[charIndex].attack * 10 / 100;
			break;
		case 8388608:
			criticalUpStart = System.currentTimeMillis();
			BattleCanvas.roles[charIndex].magicAttack += BattleCanvas.roles[charIndex].magicAttack * 20 / 100;
			criticalUpActive = true;
			break;
		case 16777216:
			timedBuff1Start = System.currentTimeMillis();
			break;
		case 33554432:
			timedBuff2Start = System.currentTimeMillis();
			break;
		case 67108864:
			hasteStart = System.currentTimeMillis();
			speed += speed * 40 / 100;
			break;
		case 134217728:
			healStart = System.currentTimeMillis();
			adjustHp(max_hp * 20 / 100);
			healActive = true;
			break;
		case 268435456:
			freeSkill2Start = System.currentTimeMillis();
			break;
		default:
			break;
		}
	}

	/**
	 * Clears the effect bit and undoes its change where there is one; the divisors invert the
	 * earlier raise, e.g. +10% is taken back with /11, +25% with /5 (100, 125, 100) and +20% with
	 * /6 (100, 120, 100).
	 */
	public void removeEffect(int effect) {
		effectState &= ~effect;
		switch (effect) {
		case 1:
			drainActive = false;
			break;
		case 4:
			// Removal takes a third of the raised attack, which is the half added. Example: 100
			// becomes 150 on apply and 100 on removal.
			BattleCanvas.roles[charIndex].attack -= BattleCanvas.roles[charIndex].attack / 3;
			break;
		case 16:
			// Restores the base speed of 12, not the speed before the effect.
			speed = 12;
			break;
		case 32:
			buff32Expired = true;
			break;
		case 128:
			removeState(4096);
			break;
		case 256:
			BattleCanvas.roles[charIndex].defence -= BattleCanvas.roles[charIndex].defence / 11;
			BattleCanvas.roles[charIndex].magicDefence -= BattleCanvas.roles[charIndex].magicDefence / 11;
			break;
		case 512:
			speed = 12;
			break;
		case 8192:
			// Example: max_hp 200 becomes 220 on apply and 220 - 20 = 200 on removal.
			max_hp -= max_hp / 11;
			break;
		case 16384:
			removeState(4096);
			break;
		case 32768:
			BattleCanvas.roles[charIndex].boundsH -= BattleCanvas.roles[charIndex].boundsH / 5;
			break;
		case 8388608:
			BattleCanvas.roles[charIndex].magicAttack -= BattleCanvas.roles[charIndex].magicAttack / 6;
			criticalUpActive = false;
			break;
		case 134217728:
			healActive = false;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Starts or queues a skill. shotsLeft is set for shooting kinds, and skills 43, 73 and 35
	 * apply their effect unless it is already active. While attacking, the next combo step is
	 * queued; otherwise the step is picked and started at once.
	 */
	public void useSkill(int skill) {
		Level s = BattleCanvas.skills[skill];
		switch (s.fileId) {
			case 22:
			case 67:
			case 77:
				shotsLeft = 1;
				break;
			case 23:
			case 50:
				shotsLeft = 10;
				break;
			case 69:
				shotsLeft = 5;
				break;
			default:
				shotsLeft = 0;
				break;
		}
		if (s.fileId == 43 && !healActive) {
			applyEffect(134217728);
		}
		if (s.fileId == 73 && !criticalUpActive) {
			applyEffect(8388608);
		}
		if (s.fileId == 35 && !drainActive) {
			applyEffect(1);
		}
		if ((state & 2) != 0) {
			// already attacking: queue the next combo step
			if (queuedAnim != -1 && skill == skillId) {
				return;
			}
			// The same skill moves to the next room and wraps to 0 after the last; example: three
			// rooms at step 2 start again at 0. A different skill starts at step 0.
			if (skill == skillId && comboStep != s.rooms.length - 1) {
				if (comboStep < s.rooms.length - 1) {
					comboStep++;
				}
			} else {
				comboStep = 0;
			}
			queuedSkill = skill;
			startSkillFrame(s, false);
		} else {
			queuedAnim = -1;
			queuedSkill = -1;
			switch (type) {
				case 1:
					if (skill == skillId && comboStep != s.rooms.length - 1) {
						if (comboStep < s.rooms.length - 1) {
							comboStep++;
						}
						break;
					}
					comboStep = 0;
					break;
				case 2:
					if (s.fileId != 57 && s.fileId != 60) {
						// For the hero, most skills continue the combo only within 500 ms of the
						// last combo end and only for the same skill.
						if (System.currentTimeMillis() - BattleCanvas.instance.lastComboTime < 500L && comboStep < s.rooms.length - 1) {
							if (comboStep < s.rooms.length - 1) {
								if (skill != skillId) {
									comboStep = 0;
									break;
								}
								comboStep++;
							}
							break;
						}
						comboStep = 0;
						break;
					}
					if (skill == skillId && comboStep != s.rooms.length - 1) {
						if (comboStep < s.rooms.length - 1) {
							comboStep++;
						}
						break;
					}
					comboStep = 0;
					break;
				default:
					break;
			}
			addState(2);
			startSkillFrame(s, true);
			// skillId is set after the frame starts; startSkillFrame reads comboStep, not skillId.
			skillId = skill;
		}
	}
	
	/**
	 * Picks the current room's animation, the stored id when facing right and id + 1 when facing
	 * left. Starting now also sets bit 4096 for start state 10 or 128 for 11; queuing stores the
	 * animation and the raw start state for updateAttack.
	 */
	private void startSkillFrame(Level s, boolean startNow) {
		Room frame = s.rooms[comboStep];
		int anim = 0;
		if (face == 1) {
			anim = frame.animationId;
		} else if (face == 0) {
			anim = frame.animationId + 1;
		}
		if (startNow) {
			switch (frame.startState) {
				case 10:
					addState(4096);
					break;
				case 11:
					addState(128);
					break;
				default:
					break;
			}
			ap.start(anim);
			attackStartTime = System.currentTimeMillis();
		} else {
			queuedAnim = anim;
			queuedState = frame.startState;
		}
	}
}
