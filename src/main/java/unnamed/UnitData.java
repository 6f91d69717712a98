/*
 * Holds one unit's catalogue data plus a screen position, built either from explicit values or
 * from a stream. The stream layout is an unsigned short, a length byte followed by that many
 * chars, an unsigned byte, an unsigned short, an unsigned byte, a second length-prefixed string,
 * then two unsigned shorts. A read error is printed and leaves the remaining fields at their
 * defaults.
 */
package unnamed;

import java.io.DataInputStream;

public class UnitData {
   public short spriteId;
   public String displayName;
   public byte level;
   public short kind;
   public byte rank;
   public String description;
   public short width;
   public short height;

   public int posX;
   public int bottomY;
   int face;
   public AnimationPlayer animator;
   boolean visible = true;
   int delay = 30;
   int posY;
   int speed = 20;

   public UnitData(
         int x,
         int y,
         short iconId,
         byte category,
         int face,
         short price,
         short id,
         String name,
         short effect,
         byte rarity,
         String description
   ) {
      this.posX = x;
      // bottomY sits 30 below the given y.
      this.bottomY = y + 30;
      this.kind = iconId;
      this.rank = category;
      this.posY = y;
      this.face = face;
      // Some parameters are stored in fields with other names: price goes into width, effect into
      // height, iconId into kind and category into rank.
      this.width = price;
      this.spriteId = id;
      this.displayName = name;
      this.height = effect;
      this.level = rarity;
      this.description = description;
      // Icon 79 starts animator with category, and icon 121 with category + 3 (category 2 gives
      // 5); other icons start nothing.
      switch (iconId) {
         case 79:
            this.animator.start(category);
            break;
         case 121:
            this.animator.start(category + 3);
      }
   }

   public UnitData(DataInputStream stream) {
      try {
         this.spriteId = (short)stream.readUnsignedShort();
         int length = stream.read();
         StringBuffer buffer = new StringBuffer(length);

         for(int i = 0; i < length; ++i) {
            buffer.append(stream.readChar());
         }

         this.displayName = buffer.toString();
         this.level = (byte)stream.readUnsignedByte();
         this.kind = (short)stream.readUnsignedShort();
         this.rank = (byte)stream.readUnsignedByte();
         length = stream.read();
         buffer = new StringBuffer(length);

         for(int i = 0; i < length; ++i) {
            buffer.append(stream.readChar());
         }

         this.description = buffer.toString();
         this.width = (short)stream.readUnsignedShort();
         this.height = (short)stream.readUnsignedShort();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
