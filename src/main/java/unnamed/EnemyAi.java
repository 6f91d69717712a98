/*
 * Drives one Creature's enemy behaviour from update, which returns early while the agent has state
 * 230948 or any of several BattleCanvas pause, cut-in, screen or menu flags is set. Off screen the
 * creature walks toward heroes[0]. On screen it waits out waitTicks, then picks an actionType and
 * becomes busy. While busy, executeAction runs on each tick where actionTimer is positive, and
 * chooseAction runs once the timer is zero or below; chooseAction either ends the action or starts
 * a skill through trySkill or trySkillIfEnemiesLeft. Visibility is tested against a 320-wide span
 * starting at BattleCanvas.instance.cameraX.
 */
package unnamed;

/**
 * Per-creature behaviour, run once per tick. actionType 4 walks to a random point, 5 approaches
 * the first hero, 6 steps ahead by speed, 7 is a skill in use, 8 chases another actor and 9
 * stays beside the first hero. While busy, actionTimer counts the action down, and chooseAction
 * runs once it is spent.
 */
public class EnemyAi {
   /**
    * The controlled creature; the constructor overwrites its speed.
    */
   Creature agent;
   /**
    * Ticks left in the current action. Cases 8 and 9 hold it steady, and a negative value set on
    * arrival makes chooseAction run once per tick while the timer climbs back to 1.
    */
   int actionTimer;
   /**
    * True from the start of an action until chooseAction sets it false; while it is true, update
    * skips the waitTicks countdown and the choice of action.
    */
   boolean busy;
   public int actionType;
   /**
    * On-screen idle ticks left before the next action is chosen; 0 lets the next tick choose at
    * once.
    */
   public int waitTicks;

   public int targetX;
   public int targetY;
   /**
    * The role's typeId for rank-1 roles, else -1. In chooseAction, 10, 14, 27 and 18 get follow-up
    * skills, and 18 also gets a timed skill in update.
    */
   public int unitClass;
   /**
    * Index into BattleCanvas.instance.actors of the case 8 target; it is meaningful while
    * searching is false.
    */
   int targetIndex;
   /**
    * True until case 8 has picked a target; set again when the target leaves the view, is killed
    * or has characterImgId 21.
    */
   boolean searching = true;
   /**
    * firstTick makes update record intervalStart, the start of the current 10-second window for
    * unitClass 18, on the first tick and again after each timed skill.
    */
   boolean firstTick = true;
   long intervalStart;

   public EnemyAi(Creature agent) {
      this.agent = agent;
      // Gives characterImgId 18 a range of 17 to 19 and all others 7 to 9. Case 6 also uses it as its step
      // length.
      if (this.agent.characterImgId == 18) {
         this.agent.speed = 18 + GraphicsUtil.randomInt(-1, 1);
      } else {
         this.agent.speed = 8 + GraphicsUtil.randomInt(-1, 1);
      }

      if (BattleCanvas.roles[this.agent.charIndex].rank == 1) {
         this.unitClass = BattleCanvas.roles[this.agent.charIndex].typeId;
      } else {
         this.unitClass = -1;
      }

      this.busy = false;
      // The first five on-screen ticks pass idle before any action is chosen.
      this.waitTicks = 5;
   }

   public void update() {
      if (!this.agent.hasState(230948)) {
         if (this.agent.autoMove || this.agent.resetWhenDone || BattleCanvas.flashToggle || BattleCanvas.instance.blackScreen) {
            return;
         }

         if (BattleCanvas.instance.cutInReady || BattleCanvas.instance.skipIntro || BattleCanvas.instance.awaitingAction || BattleCanvas.inMenu) {
            return;
         }

         // A type 4 agent gets no behaviour from update.
         if (this.agent.type == 4) {
            return;
         }

         // For unitClass 18, a skill from row 3 is forced every 10 seconds of wall-clock time,
         // ahead of any busy action. The window restarts whether or not trySkill succeeds.
         if (this.unitClass == 18) {
            if (this.firstTick) {
               this.intervalStart = System.currentTimeMillis();
               this.firstTick = false;
            }

            if (System.currentTimeMillis() - this.intervalStart > 10000L) {
               this.trySkill(100, 3);
               this.firstTick = true;
               return;
            }
         }

         // A positive timer runs the action; zero or less hands over to chooseAction, which ends
         // the action or chains a skill.
         if (this.busy) {
            if (this.actionTimer > 0) {
               this.executeAction();
            } else {
               this.chooseAction();
            }

            return;
         }

         if (this.isOnScreen()) {
            // Clears state 8, which the off-screen branch below sets.
            this.agent.removeState(8);
            // On the countdown's last tick the creature stops where it stands (endx and endy set
            // to its position), goes idle and returns; the action is picked on the following tick.
            if (this.waitTicks > 0) {
               --this.waitTicks;
               if (this.waitTicks <= 0) {
                  this.agent.endx = this.agent.x;
                  this.agent.endy = this.agent.y;
                  this.agent.removeState(1);
                  this.agent.setIdleAnim();
               }

               return;
            }

            // Type 2 agents flank the hero, rank-1 roles approach, and the rest pick 4, 5 or 6 at
            // random.
            if (this.agent.type == 2) {
               this.actionType = 9;
            } else if (BattleCanvas.roles[this.agent.charIndex].rank == 1) {
               this.actionType = 5;
            } else {
               this.actionType = GraphicsUtil.randomInt(4, 6);
            }

            switch (this.actionType) {
               case 4:
                  // The destination stays 30 pixels inside the stage height and 20 pixels inside
                  // the view; for example, cameraX 100 gives x from 120 to 400.
                  this.targetY = GraphicsUtil.randomInt(30, BattleCanvas.instance.stage.pixelHeight - 30);
                  this.targetX = GraphicsUtil.randomInt(BattleCanvas.instance.cameraX + 20, BattleCanvas.instance.cameraX + 320 - 20);
                  this.actionTimer = GraphicsUtil.randomInt(15, 25);
                  break;
               case 5:
                  // characterImgId 2 uses a skill at once instead of approaching.
                  if (this.agent.characterImgId == 2) {
                     this.trySkill(100, 0);
                  } else {
                     // The creature gets 40 ticks to come within isInRange of heroes[0]; arriving
                     // early zeroes the timer in executeAction.
                     this.actionTimer = 40;
                  }
                  break;
               case 6:
                  // One tick only: executeAction takes a single step of speed pixels toward
                  // greater x, then chooseAction ends the action.
                  this.actionTimer = 1;
                  break;
               case 8:
               case 9:
                  this.actionTimer = 40;
            }

            this.busy = true;
         } else {
            // Off-screen creatures carry state 8 and head for heroes[0] on every tick until they
            // enter the view.
            this.agent.addState(8);
            this.agent.moveToward(BattleCanvas.heroes[0].x, BattleCanvas.heroes[0].y);
         }

      }
   }

   /**
    * Runs one tick of the chosen action, then counts actionTimer down by one; the early returns
    * skip that decrement.
    */
   private void executeAction() {
      switch (this.actionType) {
         case 4:
            this.agent.moveToward(this.targetX, this.targetY);
            break;
         case 5:
            // Reaching heroes[0] zeroes the timer and idles the creature in place, so the next
            // tick goes to chooseAction, which may attack.
            if (this.isInRange(BattleCanvas.heroes[0])) {
               this.actionTimer = 0;
               this.agent.endx = this.agent.x;
               this.agent.endy = this.agent.y;
               this.agent.removeState(1);
               this.agent.setIdleAnim();
               return;
            }

            this.agent.moveToward(BattleCanvas.heroes[0].x, BattleCanvas.heroes[0].y);
            break;
         case 6:
            this.agent.moveToward(this.agent.x + this.agent.speed, this.agent.y);
            break;
         default:
            break;
         case 8:
            // This increment cancels the decrement at the end, so the chase has no time limit and
            // ends only through a negative timer set on arrival. The early returns skip the
            // decrement, so each of those ticks leaves the timer one higher.
            ++this.actionTimer;
            // pick a random eligible actor until one is found
            while (this.searching) {
               this.targetIndex = GraphicsUtil.randomInt(0, BattleCanvas.instance.visibleActors.length - 1);
               // Empty slots, types 2, 3 and 4, and characterImgIds 21 and 27 are skipped, and the
               // loop ends only once an eligible slot is drawn.
               if (BattleCanvas.instance.visibleActors[this.targetIndex] == null || BattleCanvas.instance.visibleActors[this.targetIndex].type == 2 || BattleCanvas.instance.visibleActors[this.targetIndex].characterImgId == 21 || BattleCanvas.instance.visibleActors[this.targetIndex].characterImgId == 27 || BattleCanvas.instance.visibleActors[this.targetIndex].type == 4 || BattleCanvas.instance.visibleActors[this.targetIndex].type == 3) {
                  continue;
               }

               // The marked actor is looked up again in actors: targetIndex becomes the lowest
               // actors index whose hasTarget is set, so from here on it indexes actors rather
               // than visibleActors.
               BattleCanvas.instance.visibleActors[this.targetIndex].hasTarget = true;

               for(int i = 0; i < BattleCanvas.instance.actors.length; ++i) {
                  if (BattleCanvas.instance.actors[i].hasTarget) {
                     this.targetIndex = i;
                     break;
                  }
               }

               this.searching = false;
               break;
            }

            // A target outside the same 20-pixel-inset view that isOnScreen uses loses its mark,
            // and a new search starts on the next tick.
            if (BattleCanvas.instance.actors[this.targetIndex].x <= BattleCanvas.instance.cameraX + 320 - 20 && BattleCanvas.instance.actors[this.targetIndex].x >= BattleCanvas.instance.cameraX + 20) {
               if (!BattleCanvas.instance.actors[this.targetIndex].killed && BattleCanvas.instance.actors[this.targetIndex].characterImgId != 21) {
                  // A target at 0 hp or less that is not yet killed keeps its mark; the agent does
                  // nothing this tick.
                  if (BattleCanvas.instance.actors[this.targetIndex].hp <= 0) {
                     return;
                  }

                  if (this.isInRange(BattleCanvas.instance.actors[this.targetIndex])) {
                     this.agent.endx = this.agent.x;
                     this.agent.endy = this.agent.y;
                     this.agent.removeState(1);
                     this.agent.setIdleAnim();
                     // The return keeps -15 as it is, so chooseAction then runs for 16 ticks
                     // (timer -15 up to 0), each trying a skill, before the timer reaches 1 and
                     // the chase resumes. A skill that starts ends this sequence early.
                     this.actionTimer = -15;
                     // Faces 1 when the target is at greater x, else 0.
                     if (this.agent.x < BattleCanvas.instance.actors[this.targetIndex].x) {
                        this.agent.face = 1;
                     } else {
                        this.agent.face = 0;
                     }

                     return;
                  }

                  this.agent.moveToward(BattleCanvas.instance.actors[this.targetIndex].x, BattleCanvas.instance.actors[this.targetIndex].y);
                  break;
               }

               this.searching = true;
               BattleCanvas.instance.actors[this.targetIndex].hasTarget = false;
               return;
            }

            this.searching = true;
            BattleCanvas.instance.actors[this.targetIndex].hasTarget = false;
            return;
         case 9:
            ++this.actionTimer;
            // With the hero facing 0, the agent wants to be 20 to 50 pixels at smaller x than the
            // hero; with face 1, 20 to 50 pixels at greater x. In both cases it must be within 15
            // pixels vertically, with all bounds exclusive. Outside that box it walks to a point
            // 30 pixels out. Any other face value neither moves it nor checks.
            switch (BattleCanvas.heroes[0].face) {
               case 0:
                  if (this.agent.x > BattleCanvas.heroes[0].x - 50 && this.agent.x < BattleCanvas.heroes[0].x - 20 && this.agent.y > BattleCanvas.heroes[0].y - 15 && this.agent.y < BattleCanvas.heroes[0].y + 15) {
                     this.agent.endx = this.agent.x;
                     this.agent.endy = this.agent.y;
                     this.agent.removeState(1);
                     this.agent.setIdleAnim();
                     // If hero state bit 2 is set while the agent is in place, the timer goes
                     // negative; after the end decrement it is -16 (or -21 for face 1), which
                     // hands 17 or 22 ticks of skill attempts to chooseAction.
                     if ((BattleCanvas.heroes[0].state & 2) != 0) {
                        this.actionTimer = -15;
                     }
                  } else {
                     this.agent.moveToward(BattleCanvas.heroes[0].x - 30, BattleCanvas.heroes[0].y - 10);
                  }
                  break;
               case 1:
                  if (this.agent.x > BattleCanvas.heroes[0].x + 20 && this.agent.x < BattleCanvas.heroes[0].x + 50 && this.agent.y > BattleCanvas.heroes[0].y - 15 && this.agent.y < BattleCanvas.heroes[0].y + 15) {
                     this.agent.endx = this.agent.x;
                     this.agent.endy = this.agent.y;
                     this.agent.removeState(1);
                     this.agent.setIdleAnim();
                     if ((BattleCanvas.heroes[0].state & 2) != 0) {
                        this.actionTimer = -20;
                     }
                  } else {
                     this.agent.moveToward(BattleCanvas.heroes[0].x + 30, BattleCanvas.heroes[0].y + 10);
                  }
                  break;
               default:
                  break;
            }

            // Copies the hero's facing on every tick, whether moving or in place.
            this.agent.face = BattleCanvas.heroes[0].face;
            break;
      }

      --this.actionTimer;
   }

   /**
    * Uses a skill when randomInt(0, 100) <= maxPercentage, so 100 always passes and 50 passes 51
    * times in 101. It is blocked while any of the four listed states is set. An idx other than -1
    * picks that skills row instead of the random one.
    */
   public boolean trySkill(int maxPercentage, int idx) {
      if (!this.agent.hasState(16384) && !this.agent.hasState(32) && !this.agent.hasState(256) && !this.agent.hasState(1024)) {
         if (GraphicsUtil.randomInt(0, 100) > maxPercentage) {
            return false;
         } else {
            // The timer at 0 sends each following tick to chooseAction, which returns at once for
            // 7. Within this class, only a further trySkill call touches the action while it is 7.
            this.actionType = 7;
            this.busy = true;
            this.actionTimer = 0;
            // The random row is drawn even when idx overrides it; column 1 of a skills row is the
            // id passed to useSkill.
            int pick = GraphicsUtil.randomInt(0, BattleCanvas.roles[this.agent.charIndex].skills.length - 1);
            int skillId = BattleCanvas.roles[this.agent.charIndex].skills[pick][1];
            // Type 2 agents keep their facing; others turn toward heroes[0], facing 1 when the
            // hero is at greater x.
            if (this.agent.type != 2) {
               if (this.agent.x < BattleCanvas.heroes[0].x) {
                  this.agent.face = 1;
               } else {
                  this.agent.face = 0;
               }
            }

            if (idx != -1) {
               skillId = BattleCanvas.roles[this.agent.charIndex].skills[idx][1];
            }

            this.agent.useSkill(skillId);
            return true;
         }
      } else {
         return false;
      }
   }

   public boolean trySkillIfEnemiesLeft(int idx) {
      // Skips when nothing is active and no spawns are pending on either side. Otherwise it acts
      // like trySkill, with no chance roll and no turning.
      int remaining = BattleCanvas.instance.activeCount + BattleCanvas.instance.pendingLeftSpawns + BattleCanvas.instance.pendingRightSpawns;

      if (remaining == 0) {
         return false;
      } else if (!this.agent.hasState(16384) && !this.agent.hasState(32) && !this.agent.hasState(256) && !this.agent.hasState(1024)) {
         this.actionType = 7;
         this.busy = true;
         this.actionTimer = 0;
         int pick = GraphicsUtil.randomInt(0, BattleCanvas.roles[this.agent.charIndex].skills.length - 1);
         int skillId = BattleCanvas.roles[this.agent.charIndex].skills[pick][1];
         if (idx != -1) {
            skillId = BattleCanvas.roles[this.agent.charIndex].skills[idx][1];
         }

         this.agent.useSkill(skillId);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Runs each tick a busy action's timer is spent. It ends approach and wander actions, feeds
    * skill attempts to chase and flank actions, and leaves skills (actionType 7) alone.
    */
   private void chooseAction() {
      // An approach that ends in range attacks at odds of 81 in 101 (91 in 101 for unitClass 18).
      // Otherwise, or when out of range, the creature idles and waits five ticks.
      if (this.actionType == 5) {
         int chance = 80;
         if (this.unitClass == 18) {
            chance = 90;
         }

         if (this.isInRange(BattleCanvas.heroes[0]) && this.trySkill(chance, -1)) {
            return;
         }

         this.agent.endx = this.agent.x;
         this.agent.endy = this.agent.y;
         this.agent.removeState(1);
         this.agent.setIdleAnim();
         this.waitTicks = 5;
         this.busy = false;
      } else if (this.actionType == 8) {
         // Each call raises a negative timer by one and tries a skill with no chance roll. The
         // agent stays busy, so this repeats every tick until the timer passes 0 or a skill
         // starts.
         ++this.actionTimer;
         this.trySkillIfEnemiesLeft(-1);
      } else if (this.actionType == 9) {
         ++this.actionTimer;
         this.trySkillIfEnemiesLeft(-1);
      } else {
         if (this.actionType == 7) {
            return;
         }

         this.agent.endx = this.agent.x;
         this.agent.endy = this.agent.y;
         this.agent.removeState(1);
         this.agent.setIdleAnim();
         this.waitTicks = 5;
         this.busy = false;
         // Follow-up skills fire only on screen; off screen the creature stays idle, and update's
         // off-screen branch walks it back in.
         if (!this.isOnScreen()) {
            return;
         }

         // Classes 10, 14 and 27 try a 50% skill (row 4, or row 2 for 14 and 27), fall back to a
         // certain one (row 3 or row 1), and zero waitTicks so that a blocked skill lets the next
         // tick choose again at once.
         switch (this.unitClass) {
            case 10:
               if (!this.trySkill(50, 4)) {
                  this.trySkill(100, 3);
               }

               this.waitTicks = 0;
               break;
            case 14:
            case 27:
               if (!this.trySkill(50, 2)) {
                  this.trySkill(100, 1);
               }

               this.waitTicks = 0;
               break;
            case 18:
               // 51 times in 101 it approaches again for 40 ticks; otherwise it uses row 2
               // outright.
               if (GraphicsUtil.randomInt(0, 100) <= 50) {
                  this.actionType = 5;
                  this.actionTimer = 40;
                  this.busy = true;
               } else {
                  this.trySkill(100, 2);
               }
         }
      }

   }

   /**
    * True when x lies from cameraX + 20 to cameraX + 300 inclusive, which is the 320-wide span
    * less 20 on each side.
    */
   private boolean isOnScreen() {
      if (this.agent.x <= BattleCanvas.instance.cameraX + 320 - 20 && this.agent.x >= BattleCanvas.instance.cameraX + 20) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * True within 70 pixels horizontally and 15 vertically, both inclusive: dx 70 with dy 15
    * passes, and dx 71 fails.
    */
   public boolean isInRange(Creature other) {
      if (Math.abs(other.x - this.agent.x) <= 70 && Math.abs(this.agent.y - other.y) <= 15) {
         return true;
      } else {
         return false;
      }
   }
}
