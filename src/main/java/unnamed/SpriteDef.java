/*
 * Parses one sprite type definition from a stream: an id and length-prefixed name, a category and
 * sheet id, a count-prefixed skill id list and offset list, then a block of 16-bit stats. Base
 * stats are then scaled by level. Each skill id is mapped to its position in BattleCanvas.skills,
 * which must be filled before any SpriteDef is built. Read errors are printed and swallowed, and
 * release drops the animation and the larger references afterwards.
 */
package unnamed;

import java.io.DataInputStream;

public class SpriteDef {
    public int hpMax;
    public int category;
    public int magicAttackPerLevel;
    public int magicDefence;
    public int magicDefencePerLevel;
    public int pixelHeight;
    public int magicAttack;
    public int pixelWidth;
    public int offsetX;
    public int maxMana;
    public int maxStamina;
    public int authority;
    public int trickOffsetY;
    public int attackPerLevel;
    public int armor;
    public int boundsH;
	public String typeName;
	public int typeId;
    public AnimationData sprite;

    public int[][] skills;
    public int[] offsets;
    public int sheetId;

    public int level;
    public int rank;
    public int hpPerLevel;
    public int defence;
    public int attack;
    public int defencePerLevel;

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
            sheetId = dis.readUnsignedShort();

            // referenced ids, resolved to indexes below
            int skillCount = dis.readUnsignedByte();
            // Column 0 holds the skill's file id; column 1 holds its index in BattleCanvas.skills,
            // filled in after the stats are read.
            skills = new int[skillCount][2];

            for (int i = 0; i < skillCount; i++)
            {
                skills[i][0] = dis.readUnsignedShort();
            }

            int offsetsCount = dis.readUnsignedByte();
            offsets = new int[offsetsCount];
            for (int i = 0; i < offsetsCount; i++)
            {
                offsets[i] = dis.readUnsignedShort();
            }

            // stats block
            level = dis.readUnsignedShort();
            authority = dis.readUnsignedShort();
            rank = dis.readUnsignedShort();
            hpMax = dis.readUnsignedShort();
            hpPerLevel = dis.readUnsignedShort();

            maxMana = dis.readUnsignedShort();
            maxStamina = dis.readUnsignedShort();
            armor = dis.readUnsignedShort();
            boundsH = dis.readUnsignedShort();

            attack = dis.readUnsignedShort();
            attackPerLevel = dis.readUnsignedShort();
            defence = dis.readUnsignedShort();
            defencePerLevel = dis.readUnsignedShort();

            magicAttack = dis.readUnsignedShort();
            magicAttackPerLevel = dis.readUnsignedShort();
            magicDefence = dis.readUnsignedShort();
            magicDefencePerLevel = dis.readUnsignedShort();

            offsetX = dis.readUnsignedShort();
            pixelWidth = dis.readUnsignedShort();
            pixelHeight = dis.readUnsignedShort();
            trickOffsetY = dis.readUnsignedShort();

            // these values grow with level
            attack += level * attackPerLevel;
            magicAttack += level * magicAttackPerLevel;
            defence += level * defencePerLevel;
            magicDefence += level * magicDefencePerLevel;
            hpMax += level * hpPerLevel;

            if (skills != null) {
                for (int i = 0; i < skills.length; i++) {
                    // find the index of the skill with this id
                    for (int j = 0; j < BattleCanvas.skills.length; j++) {
                        // The first match wins. An id with no match leaves column 1 at 0, which
                        // looks the same as index 0.
                        if (BattleCanvas.skills[j].fileId == skills[i][0]) {
                            skills[i][1] = j;
                            break;
                        }
                    }
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Releases the animation through GraphicsUtil only if one is set, then clears the name and
     * offsets; skills and the stats stay usable.
     */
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
