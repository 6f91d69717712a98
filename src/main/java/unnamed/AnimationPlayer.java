/*
 * Plays one sequence of an AnimationData: setAnimation picks the sequence and its step range, and
 * paintFrames draws the current step's parts and then calls advance. Each paint therefore moves
 * the tick clock by one. animIndex starts at -1, so start or setAnimation must run before paint,
 * the size getters or getTicks. animIndex, frameIndex and frameTicks are the state that paint,
 * advance and the getters share.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public class AnimationPlayer {

    public AnimationData data;
    public short animIndex = -1;
    private short startFrame = -1;
    private short endFrame = -1;
    public short frameIndex = -1;
    public short prevFrame;
    private boolean finished = false;
    /**
     * Counts down from the current step's tick value; the step changes when it reaches 0.
     */
    private byte frameTicks = -1;
    private boolean loop = false;
    private int lastValue = -1;

    public AnimationPlayer(AnimationData data) {
        this.data = data;
    }

    public void start(int index) {
        finished = false;
        setAnimation(index, 0, -1, true);
    }

    /**
     * Passing -1 as end means the last step. For example, with a five-step sequence, start 1 and
     * end -1 play steps 1 to 4. Out-of-range values throw before any range field changes, though
     * the sequence and loop fields are already set.
     */
    public void setAnimation(int index, int start, int end, boolean isLoop) {
        finished = false;
        animIndex = (short) index;
        loop = isLoop;
        int numFrames = data.getSequenceLength(index);
        if (start < 0 || start >= numFrames) {
            throw new IndexOutOfBoundsException();
        } else if (end < -1 || end >= numFrames) {
            throw new IndexOutOfBoundsException();
        } else {
            startFrame = (short) start;
            if (end == -1) {
                endFrame = (short) (numFrames - 1);
            } else {
                endFrame = (short) end;
            }
            frameIndex = startFrame;
            prevFrame = frameIndex;
            frameTicks = data.sequenceTicks[index][frameIndex];
        }
    }

    /**
     * Called once per paint, so a step lasts as many paints as its tick value.
     */
    public void advance() {
        frameTicks--;
        if (frameTicks == 0) { // frame has "played out"
            frameIndex++;
            // The end test uses the end frame. Looping restarts at the start frame; otherwise the
            // end frame is held. finished is set either way.
            if (frameIndex == endFrame + 1) {
                finished = true;
                if (loop) {
                    frameIndex = startFrame;
                } else {
                    frameIndex--;
                }
            }
            // Reloads the tick count for whichever step is now current, including a held or
            // restarted step.
            frameTicks = data.sequenceTicks[animIndex][frameIndex];
        }
    }

    public void paint(int x, int y, Graphics g) {
        paintFrames(x, y, false, 0, g);
    }

    public int getWidth() {
        short frame = data.sequenceFrames[animIndex][frameIndex];
        return data.getWidth(frame);
    }

    public int getHeight() {
        short frame = data.sequenceFrames[animIndex][frameIndex];
        return data.getHeight(frame);
    }

    public void paintFrames(int x, int y, boolean renderMirrored, int staticOrDynamic, Graphics g) {
        // Records the step being drawn, before advance moves on.
        prevFrame = frameIndex;
        short fIndex = data.sequenceFrames[animIndex][frameIndex];
        // XOR, so a mirrored step flips the caller's choice rather than forcing mirroring.
        renderMirrored ^= data.sequenceMirrored[animIndex][frameIndex];
        short p[] = data.frameParts[fIndex];
        short dynamicTransition = data.frameSplits[fIndex];
        int start = 0;
        int end = 0;
        // p holds 3 shorts per part (part index, x, y). Mode 0 draws all parts, mode 1 draws parts
        // before the frameSplits count, and other modes draw from that count to the end.
        switch (staticOrDynamic) {
            case 0:
                start = 0;
                end = p.length / 3;
                break;
            case 1:
                start = 0;
                end = dynamicTransition;
                break;
            default:
                start = dynamicTransition;
                end = p.length / 3;
        }
        short originX = data.frameOrigins[fIndex * 2];
        short originY = data.frameOrigins[fIndex * 2 + 1];
        short offsetX = data.sequenceOffsetX[animIndex][frameIndex];
        short offsetY = data.sequenceOffsetY[animIndex][frameIndex];
        // The screen base is the caller's point, less the frame origin, plus the step's own
        // offset.
        int baseX = x - originX + offsetX;
        int baseY = y - originY + offsetY;
        int dx2 = 0;
        int dy2 = 0;
        for (int i = start, ii = i * 3; i < end; i++, ii += 3) {
            int pp = p[ii];
            short partData[] = data.partTable[pp];
            dx2 = p[ii + 1];
            dy2 = p[ii + 2];
            int mirror = data.partTransforms[fIndex][i];
            if (renderMirrored) {
                switch (mirror) {
                    case Sprite.TRANS_MIRROR:
                    case Sprite.TRANS_NONE:
                    case Sprite.TRANS_MIRROR_ROT180:
                    case Sprite.TRANS_ROT180:
                        // In the Sprite constants, XOR 2 swaps NONE with MIRROR and ROT180 with
                        // MIRROR_ROT180, which adds or removes a horizontal flip. The part is
                        // reflected about twice the origin x. For example, origin 10, x 2 and
                        // width 6 give 12.
                        mirror ^= 2;
                        dx2 = originX * 2 - dx2 - partData[2];
                        break;
                    default:
                        // The other four transforms are the 90 and 270 degree rotations, which XOR
                        // 3 pairs up. After rotation the part's on-screen width is its height, so
                        // [3] is used in the reflection.
                        mirror ^= 3;
                        dx2 = originX * 2 - dx2 - partData[3];
                }
            }
            ImageUtils.drawImageRegion(data.images[partData[4]], partData[0], partData[1], partData[2], partData[3], mirror, dx2 + baseX, dy2 + baseY, g);
        }
        advance();

    }

    /**
     * Returns the step's timing only on its last tick, when frameTicks is 1 or less; otherwise it
     * returns 0.
     */
    public int getTicks() {
        if (frameTicks > 1) {
            return 0;
        }
        return data.getTiming(animIndex, frameIndex);
    }

    /**
     * Reports true once, and clears the flag, only if the sequence has finished and the current
     * step is 0. A range that restarts elsewhere, or a hold on a nonzero end step, keeps returning
     * false.
     */
    public boolean isFinished() {
        if (finished && frameIndex == 0) {
            finished = false;
            return true;
        }
        return false;
    }
}
