/*
 * Reads one trigger record and tests it against a Vector of Integer variables. The type byte
 * decides which extra fields follow: an area for types 0 and 1, a short value for 2 and 3, or an
 * int for 5. The constructor prints any read error and keeps whatever fields were filled.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class FrameCondition {

    public int[] varIndexes;
    public int[] expectedValues;
    public int type;
    public int[] bounds;
    public int value;
    public int wave;
    public int extra;
    private final TileScene owner;

    public FrameCondition(TileScene scene, DataInputStream stream) {
        this.owner = scene;
        this.varIndexes = new int[2];
        this.expectedValues = new int[2];
        try {
            read(stream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each of the two checks applies only when its index is below 255. All active checks must
     * match, and with none active the result is true.
     */
    public boolean matches(Vector vars) {
        boolean result = true;
        for (int i = 0; i < this.varIndexes.length; i++) {
            if (varIndexes[i] < 255) {
                Integer value = (Integer) vars.elementAt(this.varIndexes[i]);
                result = result && (value.intValue() == this.expectedValues[i]);
            }
        }
        return result;
    }

    public void read(DataInputStream stream) throws IOException {
        this.varIndexes[0] = (stream.readByte() & 255);
        this.varIndexes[1] = (stream.readByte() & 255);
        this.expectedValues[0] = stream.readInt();
        this.expectedValues[1] = stream.readInt();
        this.type = stream.readByte();
        // Other types read nothing more, leaving bounds null and value, wave and extra at 0.
        switch (this.type) {
            case 0:
            case 1:
                this.extra = stream.readShort();
                this.bounds = new int[4];
                for (int i = 0; i < this.bounds.length; i++) {
                    this.bounds[i] = stream.readByte();
                }
                // Signed bytes become a rectangle. For example, bytes 2, 3, 5, 6 with a
                // displayKind of 1 give x 32, y 16, width 48 and height 32.
                this.bounds[0] *= 16;
                this.bounds[1] = this.bounds[1] * 8 - (this.owner.displayKind * 8);
                this.bounds[2] = this.bounds[2] * 16 - this.bounds[0];
                this.bounds[3] = this.bounds[3] * 8 - this.bounds[1];
                break;
            case 2:
            case 3:
                this.value = stream.readShort();
                break;
            case 5:
                this.wave = stream.readInt();
        }
    }
}
