/*
 * Parses one level record from a big-endian DataInputStream into public fields, in fixed order: an
 * unsigned 16-bit id, a name and a description each stored as a length byte followed by that many
 * two-byte chars, a 32-bit score goal, a 16-bit map width, a difficulty byte, and a count byte
 * followed by that many effect records. Each effect starts with a type byte that picks how many
 * further fields follow, read into an int array sized to match. Any failure is printed and the
 * object keeps whatever fields were set before it.
 */
package unnamed;

import java.io.DataInputStream;

public class LevelData {
    public int      id;
    public String   name;
    public String   description;
    public int      scoreGoal;
    public short    mapWidth;
    public byte     difficulty;
    /**
     * One int array per effect, in stream order.
     */
    public int[][]  effects;
    
    public LevelData(final DataInputStream is) {
        try {
            this.id = is.readUnsignedShort();
            // The length prefix is one unsigned byte, so a string holds at most 255 chars; at end
            // of stream read() gives -1, the StringBuffer constructor throws on the negative size,
            // and the catch below ends parsing.
            int slen = is.read();
            StringBuffer sb = new StringBuffer(slen);
            for (int i = 0; i < slen; i++) {
                // readChar consumes two bytes per char, so a 3-char name takes 1 + 6 bytes.
                sb.append(is.readChar());
            }
            this.name = sb.toString();
            slen = is.read();
            sb = new StringBuffer(slen);
            for (int i = 0; i < slen; i++) {
                sb.append(is.readChar());
            }
            this.description = sb.toString();
            this.scoreGoal = is.readInt();
            // Casting the unsigned value back to short wraps widths above 32767, e.g. 40000 is
            // stored as -25536.
            this.mapWidth = (short)is.readUnsignedShort();
            // The same wrap applies here: a byte of 200 is stored as -56.
            this.difficulty = (byte)is.readUnsignedByte();
            final int eventCount=is.readUnsignedByte();
            // Array length depends on the type: 5 for types 0 and 3, 4 for 1, 6 and 10, 3 for 2,
            // 5, 7, 8 and 9, and 2 for type 4.
            this.effects = new int[eventCount][];
            for (int i = 0; i < eventCount; ++i) {
                // The type byte only selects the layout; it is not stored in the resulting array.
                final int type = is.readUnsignedByte();
                // A type with no case leaves its slot null and reads nothing more for it.
                switch (type) {
                    case 0: {
                        (this.effects[i] = new int[5])[0] = is.readUnsignedByte();
                        this.effects[i][1] = is.readUnsignedByte();
                        this.effects[i][2] = is.readUnsignedByte();
                        // readShort is signed, so these fields range from -32768 to 32767, unlike
                        // the 0 to 255 byte fields before them.
                        this.effects[i][3] = is.readShort();
                        this.effects[i][4] = is.readShort();
                        break;
                    }
                    case 1: {
                        (this.effects[i] = new int[4])[0] = is.readUnsignedByte();
                        this.effects[i][1] = is.readUnsignedByte();
                        this.effects[i][2] = is.readShort();
                        this.effects[i][3] = is.readShort();
                        break;
                    }
                    case 2: {
                        (this.effects[i] = new int[3])[0] = is.readUnsignedByte();
                        this.effects[i][1] = is.readUnsignedByte();
                        this.effects[i][2] = is.readShort();
                        break;
                    }
                    case 3: {
                        (this.effects[i] = new int[5])[0] = is.readUnsignedByte();
                        this.effects[i][1] = is.readUnsignedByte();
                        this.effects[i][2] = is.readUnsignedByte();
                        this.effects[i][3] = is.readShort();
                        this.effects[i][4] = is.readShort();
                        break;
                    }
                    case 4: {
                        (this.effects[i] = new int[2])[0] = is.readUnsignedByte();
                        this.effects[i][1] = is.readUnsignedByte();
                        break;
                    }
                    case 5: {
                        (this.effects[i] = new int[3])[0] = is.readUnsignedByte();
                        this.effects[i][1] = is.readUnsignedByte();
                        this.effects[i][2] = is.readShort();
                        break;
                    }
                    case 10:
                    case 6: {
                        (this.effects[i] = new int[4])[0] = is.readUnsignedByte();
                        this.effects[i][1] = is.readUnsignedByte();
                        this.effects[i][2] = is.readShort();
                        this.effects[i][3] = is.readShort();
                        break;
                    }
                    case 7: {
                        (this.effects[i] = new int[3])[0] = is.readUnsignedByte();
                        this.effects[i][1] = is.readUnsignedByte();
                        this.effects[i][2] = is.readUnsignedByte();
                        break;
                    }
                    case 9:
                    case 8: {
                        (this.effects[i] = new int[3])[0] = is.readUnsignedByte();
                        this.effects[i][1] = is.readUnsignedByte();
                        this.effects[i][2] = is.readShort();
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
}
