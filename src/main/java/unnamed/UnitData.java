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
   public int attackRange;
   int cost;
   public AnimationPlayer animator;
   boolean visible = true;
   int delay = 30;
   int baseValue;
   int speed = 20;

   public UnitData(
         int bottom,
         int posX,
         short packId,
         byte facing,
         int attackRange,
         short width,
         short id,
         String name,
         short team,
         byte level,
         String description
   ) {
      this.posX = bottom;
      this.attackRange = posX + 30;
      this.kind = packId;
      this.rank = facing;
      this.baseValue = posX;
      this.cost = attackRange;
      this.width = width;
      this.spriteId = id;
      this.displayName = name;
      this.height = team;
      this.level = level;
      this.description = description;
      switch (packId) {
         case 79:
            this.animator.start(facing);
            break;
         case 121:
            this.animator.start(facing + 3);
      }
   }

   /**
    * Reads a fixed layout in order: id, name, level, kind, rank, description, width, height. Each
    * string is a one-byte length followed by that many two-byte chars, so a 5-char name takes 11
    * bytes. A failed read is printed and leaves the later fields at their defaults.
    */
   public UnitData(DataInputStream stream) {
      try {
         // Values above 32767 wrap negative in the short, e.g. 40000 becomes -25536.
         this.spriteId = (short)stream.readUnsignedShort();
         // At end of stream read() returns -1, and the negative buffer capacity throws into the
         // catch below.
         int length = stream.read();
         StringBuffer buffer = new StringBuffer(length);

         for(int i = 0; i < length; ++i) {
            char ch = stream.readChar();
            buffer.append(ch);
         }

         this.displayName = buffer.toString();
         this.level = (byte)stream.readUnsignedByte();
         this.kind = (short)stream.readUnsignedShort();
         this.rank = (byte)stream.readUnsignedByte();
         length = stream.read();
         buffer = new StringBuffer(length);

         for(int i = 0; i < length; ++i) {
            char ch = stream.readChar();
            buffer.append(ch);
         }

         this.description = buffer.toString();
         this.width = (short)stream.readUnsignedShort();
         this.height = (short)stream.readUnsignedShort();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
}
