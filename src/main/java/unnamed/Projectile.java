/*
 * Moves, paints and resolves hits for a projectile cast by a Creature. The constructor fixes the
 * kind, the animation and the starting motion. draw runs once per frame and returns true at the
 * end, when the target is reached or the animation is finished. attack applies a hit to a target.
 * Kind 1 steps straight to targetX and targetY. Kinds 2 and 3 pass through phase 0 (a launch arc),
 * phase 1 (a fixed-point line toward a camera-relative point) and phase 2 (an impact animation at
 * a fixed screen spot). ownerCol and ownerRow, copied from the caster, pick the Room in
 * BattleCanvas.skills that attack and strike read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class Projectile
{

    public Creature owner;
    public int x;
    public int y;
    public int targetX;
    public int targetY;
    public AnimationPlayer view;
    int ownerRow;
    int ownerCol;
    public int kind;
    int ownerFace;
    /**
     * Step per axis in pixels per frame. Kind 1 keeps 30, while kinds 2 and 3 start at 5 and ramp
     * up in updateApproach.
     */
    int speed = 30;
    /**
     * Cast time in milliseconds, used as the lower bound for the lastHitTime test in canDamage and
     * canHit.
     */
    long startTime;

    // 投射物类型常量
    static final int HERO_SKILL = 1;
    static final int ROLE_SKILL_FORWARD = 2;
    static final int ROLE_SKILL_BACKWARD = 3;

    // 运动参数
    int accel = 5;            // 加速度
    int startOffset;          // 起始偏移量
    int frame;                // 当前帧
    int velocity;             // 初始速度
    int phase;                // 动作阶段 (0=上升, 1=追踪, 2=命中)
    private long pathX;       // 路径X增量
    private long pathY;       // 路径Y增量
    private int startX;       // 起始X
    private int startY;       // 起始Y
    private int pathDir;      // 路径方向 (0=正, 1=负)
    private int pathAxis;     // 路径轴 (0=X轴主导, 1=Y轴主导)

    /**
     * Advances kinds 2 and 3 by one frame. Only phase 2 can return true, and only once the impact
     * animation has finished.
     */
    private boolean stepPhase() {
        switch (this.phase) {
            case 0:
                return updateLaunch();
            case 1:
                return updateApproach();
            case 2:
                return isFinished();
            default:
                return false;
        }
    }

    private boolean isFinished() {
        if (this.view.isFinished()) {
            return true;	// 动画完成 → 该投射物可以被移除
        }
        return false;
    }
    

    /**
     * 从当前位置重新设定飞向屏幕上固定目标点的路径。
     */
    private void retarget() {
	    // Targets are fixed screen points given in world coordinates (camera plus offset). These
	    // offsets must match offsetX and offsetY in updateApproach, or the drift check there re-aims
	    // on every frame.
	    switch (this.kind) {
	        case ROLE_SKILL_FORWARD:
	        	setPath(this.x, this.y,
	        			BattleCanvas.instance.cameraX + 86, BattleCanvas.instance.cameraY + 4);
	        	break;
	        case ROLE_SKILL_BACKWARD:
	           setPath(this.x, this.y,
	        		   BattleCanvas.instance.cameraX + 90, BattleCanvas.instance.cameraY + 17);
	        	break;
	        default:
	            break;
	    }
	}

    /** Phase 0: 抛射上升 */
    private boolean updateLaunch() {
        // step starts at startOffset, the negated randomInt(20, 25), so y first moves up. It then
        // grows by accel each frame and is capped at 10. With startOffset -22 and accel 4 the
        // steps are -22, -18, ... -2, 2, 6, 10, 10.
        this.step = Math.min(10, this.startOffset + this.accel * this.frame);
        this.x += this.velocity;
        this.y += this.step;
        // Frames 0 to 15 each move once, so the arc lasts 16 frames. The 16th frame switches to
        // phase 1 and aims from wherever the arc ended.
        if (this.frame < 15) {
            this.frame++;
        } else {
            this.phase = 1;
            retarget();
        }
        return false;
    }

    /** Phase 1: 追踪目标 */
    private boolean updateApproach() {
        // The dominant axis steps by speed and clamps at the target. The other axis follows the
        // line through interpolation, or steps on its own when its delta is zero, in which case it
        // already sits on the target value.
        switch (this.pathAxis) {
            case 0:	// X轴主导
                if (this.x > this.targetX) {
                    this.x = Math.max(this.targetX, this.x - this.speed);
                } else {
                    this.x = Math.min(this.targetX, this.x + this.speed);
                }
                if (this.pathY == 0L) {
                    if (this.y > this.targetY) {
                        this.y = Math.max(this.targetY, this.y - this.speed);
                    } else {
                        this.y = Math.min(this.targetY, this.y + this.speed);
                    }
                } else {
                    // pathX is nonzero here because axis 0 is chosen only when |dx| > |dy|, so
                    // interpolateX never divides by zero.
                    this.y = interpolateX(this.x);
                }
                // Once the dominant coordinate arrives, retarget restarts the line from the
                // current point, which lets the other axis close any gap left by rounding.
                if (this.x == this.targetX) {
                    retarget();
                }
                break;
            case 1:	// Y轴主导
                if (this.y > this.targetY) {
                    this.y = Math.max(this.targetY, this.y - this.speed);
                } else {
                    this.y = Math.min(this.targetY, this.y + this.speed);
                }
                if (this.pathX == 0L) {
                    if (this.x > this.targetX) {
                        this.x = Math.max(this.targetX, this.x - this.speed);
                    } else {
                        this.x = Math.min(this.targetX, this.x + this.speed);
                    }
                } else {
                    // pathY is nonzero here because axis 1 requires |dy| >= |dx|, and pathX is
                    // already known to be nonzero.
                    this.x = interpolateY(this.y);
                }
                if (this.y == this.targetY) {
                    retarget();
                }
                break;
            default:
                break;
        }
        // Reaching the target exactly ends the chase. Phase 2 starts view animation 0 for kind 2
        // or animation 1 for kind 3, and draw then paints it at a fixed screen position.
        if (this.targetX == this.x && this.targetY == this.y) {
            this.phase = 2;
            switch (this.kind) {
                case ROLE_SKILL_FORWARD:
                   this.view.start(0);
                	break;
                case ROLE_SKILL_BACKWARD:
                    this.view.start(1);
                    break;
                default:
                  	break;
            }
            return false;
        }
        // For kind 2 with cameraX 100, a targetX of 186 counts as in place. Once cameraX reaches
        // 110 the difference is 10 and the path is re-aimed.
        int offsetX = 86;
        int offsetY = 0;
        switch (this.kind) {
            case ROLE_SKILL_FORWARD:
                offsetY = 4;
            	break;
            case ROLE_SKILL_BACKWARD:
                offsetY = 17;
                offsetX = 90;
                break;
            default:
                break;
        }
        // 目标点随镜头移动后重新设定路径
        if (Math.abs(BattleCanvas.instance.cameraX + offsetX - this.targetX) >= 10
        		|| Math.abs(BattleCanvas.instance.cameraY + offsetY - this.targetY) >= 10) {
            retarget();
        }
        // speed climbs through 5, 10, 15, 20, 25 and 30 over the first frames of phase 1 and then
        // holds, so the chase speeds up from the slow launch speed.
        if (this.speed < 30) {
            this.speed += 5;
        }
        return false;
    }
    // 上升阶段的纵向步长
    int step;

    /**
     * hit can only become true in kinds 0 and 1, while kinds 2 and 3 return true only through
     * stepPhase. Every path except phase 2 paints view at the projectile's world position minus
     * the camera.
     */
    public boolean draw(Graphics g)
    {

        boolean hit = false;


        switch (this.kind)
        {
        // Kind 0 never moves. It ends when its animation finishes.
        case 0:
            if (this.view.isFinished())
            {
                hit = true;
            }

            break;

        // Each axis moves up to speed pixels and clamps at the target, so the path runs diagonally
        // until one axis arrives. From (0,0) to (90,30) at speed 30 it passes (30,30), then
        // (60,30), then (90,30).
        case HERO_SKILL:

            // ── 移动分支 ──
            if (x > targetX)
            {
                x = Math.max(targetX, x - speed);
            }
            else
            {
                x = Math.min(targetX, x + speed);
            }

            if (y > targetY)
            {
                y = Math.max(targetY, y - speed);
            }
            else
            {
                y = Math.min(targetY, y + speed);
            }

            // ── 命中检测 ──
            if (targetY ==  y&&targetX == x){
            	// Arrival counts as the hit, and the projectile is still painted this frame.
            	hit = true;
            }

            break;

        case ROLE_SKILL_FORWARD:
        case ROLE_SKILL_BACKWARD:
            // A finished phase 2 returns true before anything is painted.
            if (stepPhase()) return true;
            // Phase 2 paints at fixed screen coordinates without subtracting the camera, then
            // returns without the common paint.
            if (this.phase == 2) {
                if (kind == ROLE_SKILL_FORWARD) {
                    this.view.paint(124, 4, g);
                    }else if(this.kind == ROLE_SKILL_BACKWARD){
			            this.view.paint(128, 17, g);
			    }
                return hit;
            }
            break;

        default:
            break;
        }

        // ── 通用:绘制光效体 ──
        int drawX = this.x - BattleCanvas.instance.cameraX;
        int drawY = this.y - BattleCanvas.instance.cameraY;
        this.view.paint(drawX, drawY, g);

        return hit;
    }

    /**
     * It rejects targets in state 32768 (unless hitType is 4), dead targets, and anything while
     * awaiting an action. The last test skips a target whose last hit, recorded by strike, came
     * from this owner with the same animation at or after this projectile was created, with the
     * skill step it was cast with.
     */
    private boolean canDamage(Room room, Creature target)
    {
        if (target.hasState(32768) && room.hitType != 4)
        {
            return false;
        }

        if (target.hp <= 0)
        {
            return false;
        }

        if (BattleCanvas.instance.awaitingAction)
        {
            return false;
        }

        if (target.lastHitBy == null)
        {
            return true;
        }

        if (target.lastHitBy == this.owner && target.lastHitAnim == this.view.animIndex && target.lastHitStep == this.ownerRow && target.lastHitTime >= this.startTime)
        {
            return false;
        }

        return true;
    }

    /**
     * This is like canDamage, but state 32 accepts at once, state 65536 rejects, and hp is not
     * checked. It only gates combo counting.
     */
    private boolean canHit(Room cell, Creature target)
    {

        // State 32 accepts before the awaitingAction and last-hit tests, so the target counts even
        // while BattleCanvas awaits an action.
        if (target.hasState(32))
        {
            return true;
        }

        // Rejects a target in state 32768 unless hitType is 4, the same rule canDamage applies.
        if (!(!target.hasState(32768) || cell.hitType == 4))
        {
            return false;
        }

        if (target.hasState(65536))
        {
            return false;
        }

        if (BattleCanvas.instance.awaitingAction)
        {
            return false;
        }

        if (target.lastHitBy == null)
        {
            return true;
        }

        if (target.lastHitBy == this.owner && target.lastHitAnim == this.view.animIndex && target.lastHitStep == this.ownerRow && target.lastHitTime >= this.startTime)
        {
            return false;
        }

        return true;

    }



    /**
     * Returns true for kind 2 whenever it gets past the two early exits, whether or not damage
     * lands. Every other kind returns false.
     */
    public boolean attack(Creature target)
    {
        if (BattleCanvas.inMenu)
        {
            return false;
        }

        // Target image 21 is skipped while an action is awaited, before any state changes.
        if ((target.characterImgId == 21) && BattleCanvas.instance.awaitingAction)
        {
            return false;
        }

        boolean bReturn = false;

        if (this.kind == ROLE_SKILL_FORWARD)
        {
            bReturn = true;
        }

        // The Room comes from the skill and combo step captured at construction.
        Room cell = BattleCanvas.skills[this.ownerCol].rooms[this.ownerRow];

        if (this.owner == BattleCanvas.heroes[0])
        {
            // Recorded for heroes[0] even when the hit is rejected later on.
            BattleCanvas.instance.lastTarget = target;
        }

        // This runs before canDamage, so the 32768 state added here blocks the hit in this same
        // call unless hitType is 4.
        if (((target.characterImgId == 1) && (!target.hasState(98340))) && (GraphicsUtil.randomInt(1, 5) == 1))
        {
            target.addState(32768);
            target.removeState(1);
        }


        boolean critical = false;

        // Combo counting runs only for heroes[0] and depends on canHit, not canDamage. A target
        // that canHit accepts can therefore count without taking damage.
        if (canHit(cell, target) && this.owner == BattleCanvas.heroes[0])
        {

            // firstStrikeReady is cleared here, so comboHits rises by one for each time the flag
            // is set. comboStartTime is stamped only while it is still 0.
            if (BattleCanvas.instance.firstStrikeReady)
            {
                BattleCanvas.instance.firstStrikeReady = false;
                BattleCanvas.instance.comboHits++;
                long nowTime = System.currentTimeMillis();

                if (BattleCanvas.instance.comboStartTime == 0)
                {
                    BattleCanvas.instance.comboStartTime = nowTime;
                }
            }
        }

        if (canDamage(cell, target))
        {

            // strike applies the damage and records the last-hit fields before the reaction below
            // runs.
            critical = strike(this.owner, target);

            // The room's hitType picks the reaction. Only 4 and the default play the attack
            // effect.
            switch (cell.hitType)
            {
            case 3:
                target.stun();
                break;

            case 4:
                target.knockback(this.ownerFace, this.x);
                target.playAttackEffect(critical, cell);
                break;

            case 5:
                target.freeze();
                break;

            case 6:
                target.silence();
                break;

            default:
                target.receiveHit(this.x, this.ownerFace, BattleCanvas.skills[this.ownerCol].rooms[this.ownerRow]);
                target.playAttackEffect(critical, cell);
                break;
            }

        }

        return bReturn;
    }

    /**
     * Records the start, the end and the fixed-point deltas, moves the projectile to the start,
     * and chooses the dominant axis, with ties going to Y. From (100,50) to (186,4), dx 86 beats
     * dy 46, so this gives axis 0 with pathDir 0 because x increases.
     */
    private void setPath(int sx, int sy, int ex, int ey) {
        this.startX = sx;
        this.startY = sy;
        this.targetX = ex;
        this.targetY = ey;
        this.pathX = FixedPoint.subtract(FixedPoint.pack(this.targetX, 0), FixedPoint.pack(this.startX, 0));
        this.pathY = FixedPoint.subtract(FixedPoint.pack(this.targetY, 0), FixedPoint.pack(this.startY, 0));
        this.x = sx;
        this.y = sy;

        int absDx = Math.abs(ex - sx);
        int absDy = Math.abs(ey - sy);
        if (absDx <= absDy) {
            this.pathAxis = 1;  // Y轴主导
        } else {
            this.pathAxis = 0;  // X轴主导
        }


        switch (this.pathAxis)
        {
        case 0:

            if (sx < ex)
            {
                this.pathDir = 0;
            }
            else
            {
                this.pathDir = 1;
            }

            break;

        case 1:

            if (sy < ey)
            {
                this.pathDir = 0;
            }
            else
            {
                this.pathDir = 1;
            }

            break;
        }

    }

    // 计算给定 x 处的 y 坐标
    private int interpolateX(int xVal) {

        // Solves the line through (startX, startY) with slope pathY/pathX at xVal. Start (0,0),
        // deltas (100,50) and xVal 40 give 20.
        long sx = FixedPoint.pack(this.startX, 0);
        long sy = FixedPoint.pack(this.startY, 0);

        // y = (xVal*dy + sy*dx - sx*dy) / dx
        long result = FixedPoint.divide(
            FixedPoint.subtract(
                FixedPoint.add(
                    FixedPoint.multiply(FixedPoint.pack(xVal, 0), this.pathY),
                    FixedPoint.multiply(sy, this.pathX)
                ),
                FixedPoint.multiply(sx, this.pathY)
            ),
            this.pathX
        );

        return (int)FixedPoint.round(result);
    }
    // 计算给定 y 处的 x 坐标
    private int interpolateY(int yVal) {

        // Mirrors interpolateX with the axes swapped. Start (0,0), deltas (50,100) and yVal 40
        // give x 20.
        long sx = FixedPoint.pack(this.startX, 0);
        long sy = FixedPoint.pack(this.startY, 0);

        // x = (yVal*dx + sx*dy - sy*dx) / dy
        long result = FixedPoint.divide(
            FixedPoint.subtract(
                FixedPoint.add(
                    FixedPoint.multiply(FixedPoint.pack(yVal, 0), this.pathX),
                    FixedPoint.multiply(sx, this.pathY)
                ),
                FixedPoint.multiply(sy, this.pathX)
            ),
            this.pathY
        );

        return (int)FixedPoint.round(result);
    }

    /**
     * Each attack term is attack * levelFactor / (defence + levelFactor), truncated before summing.
     * The sum is scaled by power * defenderState.damageRate / 100 and clamped at 0: power 2,
     * damageRate 50 and a sum of 100 give 100.
     */
    private boolean strike(Creature attacker, Creature defender)
    {
        Room cell = BattleCanvas.skills[this.ownerCol].rooms[this.ownerRow];
        SpriteDef roleAtk = BattleCanvas.roles[attacker.charIndex];
        SpriteDef roleDef = BattleCanvas.roles[defender.charIndex];
        StreamRecord defenderState = Creature.stateForAction(defender.action);
        int percent = 100;
        // levelFactor grows with the attacker's level, and level 5 gives 70. Attack 40 against
        // defence 30 with physicalRatio 1 then gives 40 * 70 / 100 = 28 for that term.
        int levelFactor = 50 + (4 * BattleCanvas.roles[attacker.charIndex].level);
        // The terms are multiplied left to right in int before the final division by 10000, with
        // percent fixed at 100.
        int damage = Math.max(0, cell.power * defenderState.damageRate * (((cell.physicalRatio * roleAtk.attack * levelFactor) / (roleDef.defence + levelFactor)) + ((cell.magicRatio * roleAtk.magicAttack * levelFactor) / (roleDef.magicDefence + levelFactor))) * percent / 10000);

        // Effect 8 on the attacker cuts damage to 15 percent, so 200 becomes 30.
        if (attacker.hasEffect(8))
        {
            damage = (damage * 15) / 100;
        }

        // Effect 33554432 on the defender removes 15 percent, so 200 becomes 170.
        if (defender.hasEffect(33554432))
        {
            damage -= (damage * 15) / 100;
        }

        boolean critical = false;

        // Weather 1 always doubles damage and marks a critical. Weather 2 does so when
        // randomInt(0, 100) is below 10 + defenderState.critBonus.
        switch (cell.critMode)
        {
        case 1:
            damage *= 2;
            defender.floatUp = true;
            critical = true;
            break;

        case 2:

            if (GraphicsUtil.randomInt(0, 100) < 10 + defenderState.critBonus)
            {
                damage *= 2;
                defender.floatUp = true;
                critical = true;
            }

            break;
        }

        defender.adjustHp(-damage);

        // A killing blow also knocks back and plays the effect here, in addition to the reaction
        // that attack runs afterwards.
        if (defender.hp <= 0)
        {
            defender.knockback(this.ownerFace, attacker.x);
            defender.playAttackEffect(critical, cell);
        }

        // These four fields are what canDamage and canHit compare to skip repeat hits.
        defender.lastHitBy = attacker;
        defender.lastHitTime = System.currentTimeMillis();
        defender.lastHitAnim = this.view.animIndex;
        defender.lastHitStep = this.ownerRow;

        return critical;
    }


    /**
     * Drops the animation. draw and the hit tests read view, so neither may run after this.
     */
    public void release()
    {

        this.view = null;
    }


    public Projectile(Creature skillCaster, int animIndex, int projType, AnimationData sheet)
    {
        this.owner = skillCaster;
        this.kind = projType;
        // Skill and combo step are copied now, so later hits use the Room from the moment of the
        // cast even if the caster moves on.
        this.ownerCol = skillCaster.skillId;
        this.ownerRow = skillCaster.comboStep;
        this.ownerFace = this.owner.face;
        this.startTime = System.currentTimeMillis();

        switch (this.kind)
        {
        case HERO_SKILL:
            this.view = new AnimationPlayer(sheet);

            // Face 0 plays the next animation index and face 1 the given one. Any other face
            // leaves view unstarted.
            switch (this.owner.face)
            {
            case 0:
                this.view.start(animIndex + 1);
                break;

            case 1:
                this.view.start(animIndex);
                break;
            }

            break;

        case ROLE_SKILL_FORWARD:
        case ROLE_SKILL_BACKWARD:
            this.phase = 0;  // 阶段0=抛射上升
            this.view = new AnimationPlayer(sheet);
            this.view.start(animIndex);
            // Launch parameters are random per projectile: the upward offset, accel, and a
            // horizontal velocity whose sign follows the parity of another roll.
            this.startOffset = -GraphicsUtil.randomInt(20, 25);
            this.frame = 0;
            this.accel = GraphicsUtil.randomInt(3, 5);
            this.velocity = GraphicsUtil.randomInt(4, 8);
            if ((GraphicsUtil.randomInt(0, 100)) % 2 == 0) {
                this.velocity *= -1;
            }
            // Starts 30 pixels below the caster's y, with speed 5 so phase 1 ramps up from slow.
            this.x = this.owner.x;
            this.y = this.owner.y + 30;
            this.speed = 5;
            break;

        default:
            this.view = new AnimationPlayer(sheet);
            this.view.start(animIndex);
            break;
        }
    }

}
