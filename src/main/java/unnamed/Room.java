/*
 * Parses one room entry from the stream its Level is reading, so the field order here must match
 * the file exactly and leaves the stream at the next room. Scalars are read as unsigned bytes or
 * shorts. They are followed by a count-prefixed table of pairs and a count-prefixed list of typed
 * frame events, whose payload size depends on the event type. Errors are printed and swallowed,
 * leaving later fields at zero.
 */
package unnamed;

import java.io.DataInputStream;

public class Room {
    public int startState;
    public int projectileAnim;
    public int animationId;
    public int cameraWidth;
    public int unlockAudioId;
    public int[][] effectTable;
    public int hitType;
    public int initialY;
    public int cameraDeadZoneH;
    public int[][] frameEvents;
    public int power;
    public int physicalRatio;
    public int magicRatio;
    public byte critMode;
    public short modelFrameIndex;
    public short modelMotion;
    public short modelAnimationId;
    public short animationSpeed;
    public String name;

    private final Level level;

    public Room(Level level, DataInputStream stream) {
        this.level = level;
        try {
            int nameLength = stream.read();
            StringBuffer nameBuf = new StringBuffer(nameLength);

            for (int i = 0; i < nameLength; i++) {
                nameBuf.append(stream.readChar());
            }

            name = nameBuf.toString();
            hitType = stream.readUnsignedByte();
            startState = stream.readUnsignedByte();
            projectileAnim = stream.readUnsignedByte();
            unlockAudioId = stream.readUnsignedShort();
            animationId = stream.readUnsignedByte();

            int rankCount = stream.readUnsignedByte();
            // Each row is a 16-bit value followed by an 8-bit value, 3 bytes per entry.
            effectTable = new int[rankCount][2];

            for (int i = 0; i < rankCount; i++) {
                effectTable[i][0] = stream.readUnsignedShort();
                effectTable[i][1] = stream.readUnsignedByte();
            }

            cameraWidth = stream.readUnsignedShort();
            initialY = stream.readUnsignedByte();
            cameraDeadZoneH = stream.readUnsignedShort();
            int eventCount = stream.readUnsignedByte();
            frameEvents = new int[eventCount][3];

            for (int i = 0; i < eventCount; i++) {
                frameEvents[i][0] = stream.readUnsignedByte();

                // Payload by type: types 0 and 1 read a 4-byte int into column 1 and a byte into
                // column 2; type 2 reads one byte; types 3 and 5 read a 16-bit value. Any other
                // type reads nothing more, so its columns stay 0 and the next byte starts the next
                // event.
                switch (frameEvents[i][0]) {
                    case 0:
                        frameEvents[i][1] = stream.readInt();
                        frameEvents[i][2] = stream.readUnsignedByte();
                        break;
                    case 1:
                        frameEvents[i][1] = stream.readInt();
                        frameEvents[i][2] = stream.readUnsignedByte();
                        break;
                    case 2:
                        frameEvents[i][1] = stream.readUnsignedByte();
                        break;
                    case 3:
                        frameEvents[i][1] = stream.readUnsignedShort();
                        break;
                    case 5:
                        frameEvents[i][1] = stream.readUnsignedShort();
                        break;
                }
            }

            power = stream.readUnsignedShort();
            physicalRatio = stream.readUnsignedShort();
            magicRatio = stream.readUnsignedShort();
            // These casts narrow unsigned values: a byte of 200 gives critMode -56, and a short of
            // 40000 gives -25536. modelAnimationId is cast through byte first, so 255 becomes -1.
            critMode = (byte) stream.readUnsignedByte();
            modelFrameIndex = (short) stream.readUnsignedShort();
            modelMotion = (short) stream.readUnsignedShort();
            modelAnimationId = (short) (byte) stream.readUnsignedByte();
            animationSpeed = (short) stream.readUnsignedShort();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
