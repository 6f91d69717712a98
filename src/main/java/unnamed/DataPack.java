/*
 * Parses a length-prefixed data blob into three parts: a string table, an integer table and the
 * leftover bytes. The constructor reads an unsigned 16-bit size and that many bytes from the
 * stream, then hands them to parse. parse walks them with a single cursor. Counts and table values
 * are little-endian, but string characters are read high byte first.
 */
package unnamed;

import java.io.DataInputStream;

public class DataPack
{
    String name = null;

    byte[] data = null;

    public static Object[] cache = new Object[100];

    String[] strings = null;

    int[] indices = null;

    ScriptFunction[] entries = null;

    boolean loaded = false;

    public DataPack(String name, DataInputStream stream)
    {
        this.name = name;

        try
        {
            // The size prefix is an unsigned short, so a pack holds at most 65535 bytes. On any
            // failure the exception is printed and the pack keeps whatever parse had already set.
            byte[] data = new byte[stream.readUnsignedShort()];
            stream.readFully(data);
            parse(data);
        }
        catch (Exception ioe)
        {
            ioe.printStackTrace();
        }
    }


    public void parse(byte[] rawData)
    {
        int iLocation = 0;
        byte lengthSize;
        int length = 0;

        this.strings = new String[((rawData[iLocation++] & 0xff) | ((rawData[iLocation++] & 0xff) << 8))];

        for (int str = 0; str < this.strings.length; str++)
        {
            // Each string begins with a size byte. At 0 the length is one byte, above 0 a second
            // byte is added, and above 1 two more are added, little-endian. For example, size 1
            // with bytes 05 01 gives length 261.
            lengthSize = rawData[iLocation++];
            length = (rawData[iLocation++] & 0xff);

            if (lengthSize > 0)
            {
                length |= ((rawData[iLocation++] & 0xff) << 8);
            }

            if (lengthSize > 1)
            {
                length |= (((rawData[iLocation++] & 0xff) << 16) | ((rawData[iLocation++] & 0xff) << 24));
            }

            StringBuffer sb = new StringBuffer();

            for (int charIndex = 0; charIndex < length; ++charIndex)
            {
                // Characters take two bytes each, high byte first, which is the reverse of the
                // length byte order.
                sb.append((char)(((rawData[iLocation++] & 0xff) << 8) | (rawData[iLocation++] & 0xff)));
            }

            this.strings[str] = sb.toString();
        }

        // Two bytes are consumed here before the counts, and neither goes into the tables.
        lengthSize = rawData[iLocation++];
        iLocation++;
        int shortCount = (rawData[iLocation++] & 0xff) | ((rawData[iLocation++] & 0xff) << 8);
        int longCount = (rawData[iLocation++] & 0xff) | ((rawData[iLocation++] & 0xff) << 8);
        this.indices = new int[shortCount + longCount];
        this.entries = new ScriptFunction[this.indices.length];

        // Short entries come first as 2-byte values, then long entries as 4-byte values, both
        // little-endian. The long entries fill indices after the short ones.
        for (int s = 0; s < shortCount; ++s)
        {
            this.indices[s] = (rawData[iLocation++] & 0xff) | ((rawData[iLocation++] & 0xff) << 8);
        }

        for (int l = 0; l < longCount; ++l)
        {
            this.indices[l + shortCount] = ((rawData[iLocation++] & 0xff) | ((rawData[iLocation++] & 0xff) << 8) | ((rawData[iLocation++] & 0xff) << 16) | (rawData[iLocation++] << 24));
        }

        // Everything after the integer table is copied into data.
        this.data = new byte[rawData.length - iLocation];
        System.arraycopy(rawData, iLocation, this.data, 0, this.data.length);

        new Callback(this);
    }


    public Callback create(int index, Object[] args)
    {
        return new Callback(this.entries[index], args);
    }
}
