/*
 * Loads a binary animation resource into parallel arrays: a part table of image regions, frames
 * made of placed parts, sequences of frame steps, and optionally the images themselves. read must
 * take the sections in a fixed order (header, parts, frames, sequence count, sequences, then
 * images), because the stream has no section markers and later sections index arrays filled by
 * earlier ones. The flag byte read first sets field widths and which optional sections are present
 * for the whole stream. After loading, players read the arrays directly, and the getters look up
 * per-frame data by frame index or by sequence step.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public class AnimationData {

    /**
     * Header bits as the code reads them: 1 adds a split byte per frame, 2 makes origins shorts, 4
     * embeds images, 16 adds hit boxes per frame, 32 adds a skipped block per sequence, and 128
     * widens part counts and part indexes to shorts.
     */
    private short flags;
    public int dataSize;
    /**
     * One row per part, holding four bytes from the stream and then the owning image index at [4].
     * It starts empty and grows once per image in readParts. computeBounds uses [2] as width and
     * [3] as height.
     */
    short partTable[][] = new short[0][5];
    /**
     * Per sequence, the frame index shown at each step; step counts come from the low six bits of
     * the sequence code, so 0 to 63.
     */
    public short[][] sequenceFrames;
    /**
     * Per step, the tick count, which is the low five bits of the step byte (0 to 31).
     */
    byte[][] sequenceTicks;
    short[][] sequenceOffsetX;
    short[][] sequenceOffsetY;
    /**
     * Filled only when the sequence code has bit 64 set; otherwise every entry stays 0.
     */
    short[][] timings;
    short[][] timingsAlt;
    boolean[][] sequenceMirrored;
    short[][] sequenceExtra;
    private short sequenceCount;
    /**
     * Per frame, the number of leading parts that paintFrames treats as the first group. It stays
     * 0 unless flag bit 1 is set.
     */
    short frameSplits[];
    /**
     * Origin pairs, with frame i at 2i (x) and 2i+1 (y).
     */
    public short frameOrigins[];
    /**
     * Three shorts per part: the partTable row, then x, then y.
     */
    public short frameParts[][];
    byte partTransforms[][];
    /**
     * Per frame: x, y, width, height. After computeBounds, x and y hold the frame origin, and
     * width and height hold the union of its parts.
     */
    public int frameBounds[][];
    /**
     * Tallest frame height seen across all computeBounds calls, since it is never reset.
     */
    public int maxHeight = 0;
    /**
     * frameBoxes[frame][list] is a flat array with four shorts per box. A frame entry is null when
     * flag 16 is clear, and a list is null when its mask bit is clear.
     */
    short frameBoxes[][][];
    short frameBoxesMirrored[][][];
    Image[] images;
    String resourcePath;

    /**
     * The resource is looked up through the class of a plain Object, so the path resolves against
     * the default package and should start with a slash.
     */
    public void load(String dataFileName) {
        this.resourcePath = dataFileName;
        DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream(dataFileName));
        // A read failure is printed and thrown on, so no partly filled object is used.
        try {
            read(stream);
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
            throw rethrow(e);
        }
    }

    public void read(DataInputStream stream) {
        try {
            this.dataSize = stream.readUnsignedShort();
            this.flags = stream.readByte();
            // The image count sets both how many part blocks readParts reads and how many embedded
            // images are read at the end.
            this.images = new Image[stream.readUnsignedByte()];
            this.readParts(stream);
            this.readFrames(stream);
            this.sequenceCount = (short) stream.readUnsignedByte();
            this.readSequences(stream);
            // Bounds need frameParts, partTable and frameSplits, so this call must follow
            // readParts and readFrames.
            computeBounds();
            if ((this.flags & 32) != 0) {
                for (int i = 0; i < this.sequenceCount; i++) {
                    // Each sequence here starts with a count byte, followed by that many two-byte
                    // values, which are skipped.
                    stream.skipBytes(stream.readUnsignedByte() * 2);
                }
            }
            if ((this.flags & 4) != 0) {
                for (int j = 0; j < this.images.length; j++) {
                    // Each embedded image is stored as a four-byte length followed by that many
                    // bytes of encoded image data.
                    int isize = stream.readInt();
                    byte imgData[] = new byte[isize];
                    stream.readFully(imgData);
                    this.images[j] = Image.createImage(imgData, 0, imgData.length);
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Appends each image's parts to partTable and tags them with that image's index. For example,
     * with three parts for image 0 and two for image 1, rows 0 to 2 get [4]=0 and rows 3 and 4 get
     * [4]=1. The table is copied once per image to grow it.
     */
    private void readParts(DataInputStream stream) throws IOException {
        for (int imageIndex = 0; imageIndex < this.images.length; imageIndex++) {
            short partCount = 0;
            if ((this.flags & 128) != 0) {
                partCount = stream.readShort();
            } else {
                partCount = (short) stream.readUnsignedByte();
            }
            short tmp[][] = partTable;
            partTable = new short[tmp.length + partCount][5];
            System.arraycopy(tmp, 0, partTable, 0, tmp.length);
            for (int i = 0; i < partCount; i++) {
                partTable[tmp.length + i][4] = (short) imageIndex;
                for (int j = 0; j < 4; j++) {
                    partTable[tmp.length + i][j] = (short) stream.read();
                }
            }
        }
    }

    /**
     * Sizes every per-frame array from one count byte, then reads each frame in stream order. In
     * the frame code, bit 1 selects byte or unsigned-short part positions, bit 128 adds a
     * transform byte per part, and bit 2 selects the coordinate width used for boxes.
     */
    private void readFrames(DataInputStream stream) throws IOException {
        short frameCount = (short) stream.readUnsignedByte();
        this.frameBounds = new int[frameCount][4];
        this.frameSplits = new short[frameCount];
        this.frameOrigins = new short[frameCount * 2];
        frameParts = new short[frameCount][];
        this.partTransforms = new byte[frameCount][];
        this.frameBoxes = new short[frameCount][][];
        this.frameBoxesMirrored = new short[frameCount][][];
        for (int frameCounter = 0; frameCounter < frameCount; frameCounter++) {
            // A failing frame ends the read.
            try {
                short frameCode = (short) (stream.readUnsignedByte() & 255);
                short partCount = (short) (stream.readUnsignedByte() & 255);
                // b can only be 0 or 1, so exactly one position branch below runs for each part.
                byte b = (byte) (frameCode & 1);
                if ((this.flags & 1) != 0) {
                    this.frameSplits[frameCounter] = (short) stream.readUnsignedByte();
                }
                if ((this.flags & 2) != 0) {
                    this.frameOrigins[frameCounter * 2] = stream.readShort();
                    this.frameOrigins[frameCounter * 2 + 1] = stream.readShort();
                } else {
                    this.frameOrigins[frameCounter * 2] = stream.readByte();
                    this.frameOrigins[frameCounter * 2 + 1] = stream.readByte();
                }
                // Three slots per part (row, x, y), walked by h in steps of three.
                this.frameParts[frameCounter] = new short[partCount * 3];
                this.partTransforms[frameCounter] = new byte[partCount];
                for (int g = 0, h = 0; g < partCount; g++, h += 3) {
                    if ((this.flags & 128) != 0) {
                        this.frameParts[frameCounter][h + 0] = stream.readShort();
                    } else {
                        this.frameParts[frameCounter][h + 0] = (short) stream.readUnsignedByte();
                    }
                    if (b == 0) {
                        this.frameParts[frameCounter][h + 1] = (short) stream.readUnsignedByte();
                        this.frameParts[frameCounter][h + 2] = (short) stream.readUnsignedByte();
                    } else if (b == 1) {
                        this.frameParts[frameCounter][h + 1] = (short) stream.readUnsignedShort();
                        this.frameParts[frameCounter][h + 2] = (short) stream.readUnsignedShort();
                    }
                    if ((frameCode & 128) != 0) {
                        this.partTransforms[frameCounter][g] = stream.readByte();
                    } else {
                        this.partTransforms[frameCounter][g] = 0;
                    }
                }
                if ((this.flags & 16) != 0) {
                    this.readFrameBoxes(frameCounter, stream, frameCode);
                }
            } catch (Exception e) {
                throw rethrow(e);
            }
        }
    }

    /**
     * The mask byte chooses which of the two box lists are present: bit 1 for list 0 and bit 2 for
     * list 1. Each box is read as x and y, which are stored relative to the frame origin, followed
     * by two bytes. The mirrored copy shares y and the two bytes, but its x is recomputed.
     */
    private void readFrameBoxes(int currentFrame, DataInputStream stream, short frameCode) throws IOException {
        byte mask = (byte) stream.readUnsignedByte();
        this.frameBoxes[currentFrame] = new short[2][];
        this.frameBoxesMirrored[currentFrame] = new short[2][];
        int maskBit = 1;
        // Frame code bit 2 makes box x and y unsigned shorts; otherwise they are bytes.
        if ((frameCode & 2) != 0) {
            for (int listIndex = 0; listIndex < this.frameBoxes[currentFrame].length; listIndex++) {
                if ((mask & maskBit) != 0) {
                    int count = stream.readUnsignedByte();
                    this.frameBoxes[currentFrame][listIndex] = new short[count * 4];
                    this.frameBoxesMirrored[currentFrame][listIndex] = new short[count * 4];
                    int index = 0;
                    for (int j = 0; j < count; j++) {
                        this.frameBoxes[currentFrame][listIndex][index++] = (short) (stream.readUnsignedShort() - this.frameOrigins[currentFrame * 2]);
                        this.frameBoxesMirrored[currentFrame][listIndex][index] = this.frameBoxes[currentFrame][listIndex][index++] = (short) (stream.readUnsignedShort() - this.frameOrigins[currentFrame * 2 + 1]);
                        this.frameBoxesMirrored[currentFrame][listIndex][index] = this.frameBoxes[currentFrame][listIndex][index++] = (short) stream.readUnsignedByte();
                        this.frameBoxesMirrored[currentFrame][listIndex][index] = this.frameBoxes[currentFrame][listIndex][index++] = (short) stream.readUnsignedByte();
                        // The alt x is minus x minus w, taken from the same box. For example, x
                        // -5 and w 10 give -5.
                        this.frameBoxesMirrored[currentFrame][listIndex][index - 4] = (short) (-this.frameBoxes[currentFrame][listIndex][index - 4] - this.frameBoxes[currentFrame][listIndex][index - 2]);
                    }
                }
                // Moves to the next list's bit: 1 for list 0, then 2 for list 1.
                maskBit <<= 1;
            }
        } else {
            for (int listIndex = 0; listIndex < this.frameBoxes[currentFrame].length; listIndex++) {
                if ((mask & maskBit) != 0) {
                    int count = stream.readUnsignedByte();
                    this.frameBoxes[currentFrame][listIndex] = new short[count * 4];
                    this.frameBoxesMirrored[currentFrame][listIndex] = new short[count * 4];
                    int index = 0;
                    for (int j = 0; j < count; j++) {
                        this.frameBoxes[currentFrame][listIndex][index++] = (short) (stream.readUnsignedByte() - this.frameOrigins[currentFrame * 2]);
                        this.frameBoxesMirrored[currentFrame][listIndex][index] = this.frameBoxes[currentFrame][listIndex][index++] = (short) (stream.readUnsignedByte() - this.frameOrigins[currentFrame * 2 + 1]);
                        this.frameBoxesMirrored[currentFrame][listIndex][index] = this.frameBoxes[currentFrame][listIndex][index++] = (short) stream.readUnsignedByte();
                        this.frameBoxesMirrored[currentFrame][listIndex][index] = this.frameBoxes[currentFrame][listIndex][index++] = (short) stream.readUnsignedByte();
                        this.frameBoxesMirrored[currentFrame][listIndex][index - 4] = (short) (-this.frameBoxes[currentFrame][listIndex][index - 4] - this.frameBoxes[currentFrame][listIndex][index - 2]);
                    }
                }
                maskBit <<= 1;
            }
        }
    }

    /**
     * Sequence code bits: the low six give the step count, bit 128 adds an extra-value list, and
     * bit 64 adds two timing shorts per step. For example, code 195 gives three steps, with an
     * extra count and timings. In each step byte, the low five bits are ticks, bit 32 adds an x
     * offset byte, bit 64 adds a y offset byte, and bit 128 marks the step as mirrored.
     */
    private void readSequences(DataInputStream stream) throws IOException {
        this.sequenceExtra = new short[this.sequenceCount][];
        this.sequenceFrames = new short[this.sequenceCount][];
        this.sequenceTicks = new byte[this.sequenceCount][];
        this.sequenceOffsetX = new short[this.sequenceCount][];
        this.sequenceOffsetY = new short[this.sequenceCount][];
        this.timings = new short[this.sequenceCount][];
        this.timingsAlt = new short[this.sequenceCount][];
        this.sequenceMirrored = new boolean[this.sequenceCount][];
        for (int sequenceIndex = 0; sequenceIndex < this.sequenceCount; sequenceIndex++) {
            short seqCode = (short) stream.readUnsignedByte();
            int extraCount = 0;
            if ((seqCode & 128) != 0) {
                extraCount = stream.readUnsignedByte();
            }
            this.sequenceExtra[sequenceIndex] = new short[extraCount];
            for (int a = 0; a < extraCount; a++) {
                this.sequenceExtra[sequenceIndex][a] = (short) stream.readUnsignedByte();
            }
            short seqLength = (short) (seqCode & 63);
            this.sequenceFrames[sequenceIndex] = new short[seqLength];
            this.sequenceTicks[sequenceIndex] = new byte[seqLength];
            this.sequenceOffsetX[sequenceIndex] = new short[seqLength];
            this.sequenceOffsetY[sequenceIndex] = new short[seqLength];
            this.timings[sequenceIndex] = new short[seqLength];
            this.timingsAlt[sequenceIndex] = new short[seqLength];
            this.sequenceMirrored[sequenceIndex] = new boolean[seqLength];
            for (int index = 0; index < seqLength; index++) {
                this.sequenceFrames[sequenceIndex][index] = (short) stream.readUnsignedByte();
                byte tickAndFlags = stream.readByte();
                this.sequenceTicks[sequenceIndex][index] = (byte) (tickAndFlags & 31);
                if ((tickAndFlags & 32) != 0) {
                    this.sequenceOffsetX[sequenceIndex][index] = stream.readByte();
                }
                if ((tickAndFlags & 64) != 0) {
                    this.sequenceOffsetY[sequenceIndex][index] = stream.readByte();
                }
                this.sequenceMirrored[sequenceIndex][index] = (tickAndFlags & 128) != 0;
                if ((seqCode & 64) != 0) {
                    this.timings[sequenceIndex][index] = stream.readShort();
                    this.timingsAlt[sequenceIndex][index] = stream.readShort();
                }
            }
        }
    }

    /**
     * There is no range check; steps without stored timings return 0.
     */
    public int getTiming(int animIndex, int frameIndex) {
        return timings[animIndex][frameIndex];
    }

    /**
     * Returns -1 for an index outside the frame range; otherwise the union width from
     * computeBounds.
     */
    public int getWidth(int frame) {
        if (frame < 0 || frame >= this.frameBounds.length) {
            return -1;
        }
        return this.frameBounds[frame][2];
    }

    public int getHeight(int frame) {
        if (frame < 0 || frame >= this.frameBounds.length) {
            return -1;
        }
        return this.frameBounds[frame][3];
    }

    /**
     * For each frame, grows a rectangle over every part's position and size, taken from partTable
     * [2] and [3]. For example, a 10x10 part at (0,0) plus a 6x12 part at (-4,2) gives x -4, width
     * 14 and height 14, since 2+12 exceeds 10. A frame with no parts keeps a width and height of
     * 0.
     */
    public void computeBounds() {
        for (int i = 0; i < this.frameBounds.length; i++) {
            int index = i;
            short[] p = this.frameParts[index];
            short dynamicTransition = frameSplits[index];
            int start = 0;
            int end = p.length / 3;
            int pp = 0;
            for (int j = start, jj = j * 3; j < end; j++, jj += 3) {
                pp = p[jj];
                short partData[] = partTable[pp];
                short dx2 = p[jj + 1];
                short dy2 = p[jj + 2];
                short width = partData[2];
                short height = partData[3];
                if (j == 0) {
                    this.frameBounds[i][0] = dx2;
                    this.frameBounds[i][1] = dy2;
                    this.frameBounds[i][2] = width;
                    this.frameBounds[i][3] = height;
                } else {
                    int x1 = this.frameBounds[i][0];
                    int y1 = this.frameBounds[i][1];
                    int w1 = this.frameBounds[i][2];
                    int h1 = this.frameBounds[i][3];
                    if (dx2 <= x1) {
                        this.frameBounds[i][0] = dx2;
                        if (x1 + w1 > width + dx2) {
                            this.frameBounds[i][2] = w1 + x1 - dx2;
                        } else {
                            this.frameBounds[i][2] = width;
                        }
                    } else if (width + dx2 > x1 + w1) {
                        this.frameBounds[i][2] = width + dx2 - x1;
                    }
                    if (dy2 <= y1) {
                        this.frameBounds[i][1] = dy2;
                        if (dy2 + height < y1 + h1) {
                            this.frameBounds[i][3] = h1 + y1 - dy2;
                        } else {
                            this.frameBounds[i][3] = height;
                        }
                    } else if (dy2 + height > y1 + h1) {
                        this.frameBounds[i][3] = height + dy2 - y1;
                    }
                }
            }
            // The union's x and y are replaced by the origin, so only width and height describe
            // the parts.
            frameBounds[i][0] = frameOrigins[i * 2];
            frameBounds[i][1] = frameOrigins[(i * 2) + 1];
            if (frameBounds[i][3] > maxHeight) {
                maxHeight = frameBounds[i][3];
            }
        }
    }

    /**
     * Number of steps in the sequence, which is also the length of every per-step array for it.
     */
    public final int getSequenceLength(int sequenceIndex) {
        return this.sequenceFrames[sequenceIndex].length;
    }

    /**
     * listIndex is 0 or 1. Mirrored sequence frames get the alt list. Returns null when the frame
     * has no boxes.
     */
    public final short[] getBoxes(int listIndex, int sequenceIndex, int sequenceFrame) {
        short fIndex = sequenceFrames[sequenceIndex][sequenceFrame];
        if (this.sequenceMirrored[sequenceIndex][sequenceFrame]) {
            if (frameBoxesMirrored[fIndex] == null) {
                return null;
            }
            return frameBoxesMirrored[fIndex][listIndex];
        } else {
            if (frameBoxes[fIndex] == null) {
                return null;
            }
            return frameBoxes[fIndex][listIndex];
        }
    }

    // rethrows any throwable, checked or not, without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
