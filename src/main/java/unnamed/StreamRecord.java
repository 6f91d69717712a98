/*
 * Reads one record from a binary stream in fixed order: code, then a one-byte length and that many
 * chars for label, then level, damageRate and critBonus. Any failure while reading becomes a
 * RuntimeException carrying the message.
 */
package unnamed;

import java.io.DataInputStream;

public class StreamRecord {

	public StreamRecord(DataInputStream dis) {
		try {
			code = (short) dis.readUnsignedShort();
			int length = dis.read();
			StringBuffer stringbuffer = new StringBuffer(length);
			for (int k = 0; k < length; k++) {
				stringbuffer.append(dis.readChar());
			}

			label = stringbuffer.toString();
			level = (byte) dis.readUnsignedByte();
			damageRate = (short) dis.readUnsignedShort();
			critBonus = (short) dis.readUnsignedShort();
		} catch (Exception ex) {
			throw new RuntimeException(ex.toString());
		}
	}

	public short code;
	public String label;
	public byte level;
	public short damageRate;
	public short critBonus;
}
