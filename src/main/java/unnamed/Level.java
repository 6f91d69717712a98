/*
 * Parses one level record from a binary stream: a 16-bit id, a length-prefixed name and
 * description, four small numeric fields, then a count-prefixed list of rooms. Each room parses
 * itself from the same stream and keeps a back reference to this level. Any read error is printed
 * and swallowed, leaving fields not yet reached at their defaults.
 */
package unnamed;

import java.io.DataInputStream;

public class Level {
    public int fileId;
    public String name;
    public String description;
    public int difficulty;
    public int rank;
    public int staminaCost;
    public int maxPlayers;
    public Room[] rooms;

	public Level(DataInputStream stream)
    {
        try {
            fileId = stream.readUnsignedShort();

            // The length is one byte, followed by that many 2-byte chars read by readChar.
            int nameLength = stream.read();
            StringBuffer nameBuf = new StringBuffer(nameLength);

            for (int i = 0; i < nameLength; i++)
            {
                nameBuf.append(stream.readChar());
            }

            name = nameBuf.toString();
            nameBuf = null;

            int descriptionLength = stream.read();
            StringBuffer descriptionBuf = new StringBuffer(descriptionLength);

            for (int i = 0; i < descriptionLength; i++)
            {
                descriptionBuf.append(stream.readChar());
            }

            description = descriptionBuf.toString();

            difficulty = stream.readUnsignedByte();
            rank = stream.readUnsignedByte();
            staminaCost = stream.readUnsignedShort();
            maxPlayers = stream.readUnsignedByte();

            int roomCount = stream.readUnsignedByte();
            rooms = new Room[roomCount];

            for (int i = 0; i < roomCount; i++)
            {
                rooms[i] = new Room(this, stream);
            }

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
}
