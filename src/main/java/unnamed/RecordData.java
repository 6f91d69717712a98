/*
 * Reads one record from a stream: an unsigned short, a label given as one length byte plus that
 * many chars, an unsigned byte and an unsigned short. A read error is printed and leaves the later
 * fields at their defaults.
 */
package unnamed;

import java.io.DataInputStream;

public class RecordData {
   public short groupId;
   public String label;
   public byte tier;
   public short count;

   public RecordData(DataInputStream stream) {
      try {
         this.groupId = (short)stream.readUnsignedShort();
         int length = stream.read();
         StringBuffer buffer = new StringBuffer(length);

         for(int i = 0; i < length; ++i) {
            buffer.append(stream.readChar());
         }

         this.label = buffer.toString();
         this.tier = (byte)stream.readUnsignedByte();
         this.count = (short)stream.readUnsignedShort();
      } catch (Exception e) {
         e.printStackTrace();
      }


   }
}
