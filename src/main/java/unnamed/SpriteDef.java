package unnamed;

import java.io.DataInputStream;

public class SpriteDef {
    public int hpMax;
    public int category;
    public int magicAttackPerLevel;
    public int simulCapacity;
    public int magicDefencePerLevel;
    public int pixelHeight;
    public int partStart;
    public int pixelWidth;
    public int offsetX;
    public int boundsX;
    public int boundsY;
    public int authority;
    public int trickOffsetY;
    public int attackPerLevel;
    public int boundsW;
    public int boundsH;
	public String typeName;
	public int typeId;
    public AnimationData sprite;

    public int[][] frameIndices;
    public int[] offsets;
    public int partCount;

    public int power;
    public int speed;
    public int hpFactor;
    public int cursorMaxY;
    public int pixelBound;
    public int defencePerLevel;

    /**
     * Reads one type record in its fixed field order. On an exception the error is printed, and
     * fields not yet read stay 0 or null.
     */
    public SpriteDef(DataInputStream dis)
    {
        try
        {
            typeId = dis.readUnsignedShort();

            // type name
            int len = dis.read();
            StringBuffer buf = new StringBuffer(len);
            for (int i = 0; i < len; i++)
            {
                buf.append(dis.readChar());
            }

            typeName = buf.toString();

            category = dis.readUnsignedByte();
            partCount = dis.readUnsignedShort();

            // referenced ids, resolved to indexes below
            int skillCount = dis.readUnsignedByte();
            // Column 0 holds a skill id, and column 1 its index in BattleCanvas.skills, filled
            // below. If no skill matches, column 1 stays 0, which cannot be told apart from index
            // 0.
            frameIndices = new int[skillCount][2];

            for (int i = 0; i < skillCount; i++)
            {
                frameIndices[i][0] = dis.readUnsignedShort();
            }

            int offsetsCount = dis.readUnsignedByte();
            offsets = new int[offsetsCount];
            for (int i = 0; i < offsetsCount; i++)
            {
                offsets[i] = dis.readUnsignedShort();
            }

            // stats block
            power = dis.readUnsignedShort();
            authority = dis.readUnsignedShort();
            speed = dis.readUnsignedShort();
            hpMax = dis.readUnsignedShort();
            hpFactor = dis.readUnsignedShort();

            boundsX = dis.readUnsignedShort();
            boundsY = dis.readUnsignedShort();
            boundsW = dis.readUnsignedShort();
            boundsH = dis.readUnsignedShort();

            pixelBound = dis.readUnsignedShort();
            attackPerLevel = dis.readUnsignedShort();
            cursorMaxY = dis.readUnsignedShort();
            defencePerLevel = dis.readUnsignedShort();

            partStart = dis.readUnsignedShort();
            magicAttackPerLevel = dis.readUnsignedShort();
            simulCapacity = dis.readUnsignedShort();
            magicDefencePerLevel = dis.readUnsignedShort();

            offsetX = dis.readUnsignedShort();
            pixelWidth = dis.readUnsignedShort();
            pixelHeight = dis.readUnsignedShort();
            trickOffsetY = dis.readUnsignedShort();

            // these values grow with power
            pixelBound += power * attackPerLevel;
            partStart += power * magicAttackPerLevel;
            cursorMaxY += power * defencePerLevel;
            simulCapacity += power * magicDefencePerLevel;
            hpMax += power * hpFactor;

            if (frameIndices != null) {
                for (int i = 0; i < frameIndices.length; i++) {
                    // find the index of the skill with this id
                    for (int j = 0; j < BattleCanvas.skills.length; j++) {
                        if (BattleCanvas.skills[j].fileId == frameIndices[i][0]) {
                            frameIndices[i][1] = j;
                            break;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void release() {
        // release sprite
        if (sprite != null) {
            GraphicsUtil.release(sprite);
        }

        sprite = null;
        typeName = null;
        offsets = null;
    }
}
