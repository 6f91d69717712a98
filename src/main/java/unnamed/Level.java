package unnamed;

import java.io.DataInputStream;

public class Level {
    public int fileId;
    public String levelFinishMessage;
    public String levelDescription;
    public int difficulty;
    public int rank;
    public int seed;
    public int maxPlayers;
    public Room[] rooms;

	/**
	 * Header strings are a one-byte length followed by two-byte chars. The rooms follow in the
	 * same stream, so each Room must read exactly its own record.
	 */
	public Level(DataInputStream stream)
    {
        try {
            fileId = stream.readUnsignedShort();

            int idLen = stream.read();
            StringBuffer idBuf = new StringBuffer(idLen);

            for (int i = 0; i < idLen; i++)
            {
                idBuf.append(stream.readChar());
            }

            levelFinishMessage = idBuf.toString();
            idBuf = null;

            int strLen2 = stream.read();
            StringBuffer pctBuf = new StringBuffer(strLen2);

            for (int i = 0; i < strLen2; i++)
            {
                pctBuf.append(stream.readChar());
            }

            levelDescription = pctBuf.toString();

            difficulty = stream.readUnsignedByte();
            rank = stream.readUnsignedByte();
            seed = stream.readUnsignedShort();
            maxPlayers = stream.readUnsignedByte();

            int numPuzzles = stream.readUnsignedByte();
            rooms = new Room[numPuzzles];

            for (int i = 0; i < numPuzzles; i++)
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
