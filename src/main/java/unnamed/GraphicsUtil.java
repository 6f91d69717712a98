/*
 * Shared helpers: text wrapping by font width, a clock-seeded inclusive random range, a call that
 * draws one region of an image, and a reference-counted cache. The cache keeps images and
 * AnimationData in a doubly linked list of Node entries, from head to tail, keyed by file name.
 * loadImage and loadResource either raise an entry's count or load and append a new entry; release
 * lowers a count and unlinks the entry when its last count goes. Each load that creates or finds
 * an entry adds one count for release to take back.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GraphicsUtil {
   private static final Random random = new Random();
   /**
    * Walking from head follows left links toward tail, and right links point back toward head;
    * spare is set to the first node added and cleared when the last node goes.
    */
   static Node spare;
   static Node tail;
   static Node head;
   /**
    * Number of linked nodes; removeNode uses it to tell a lone head from one that has successors.
    */
   static int entryCount;

   public static String[] wrapText(String text, int maxWidth, Font font) {
      // The default limit works out to a segment cap of (715827882 - 1) * 2 = 1431655762 entries.
      return wrapText(text, maxWidth, font, 715827882);
   }

   public static String[] wrapText(String text, int maxWidth, Font font, int max) {
      int len = text.length();
      if (len == 0) {
         return new String[0];
      } else {
         // Collecting breaks stops at maxSegments entries, and the remaining text becomes the last
         // line, unwrapped. With max 2 the cap is reached at the first break, leaving [0, e, s]
         // plus len: two lines, the second holding everything from s onward.
         int maxSegments = (max - 1) * 2;
         char[] chars = text.toCharArray();
         int segmentCount = 1;
         int lineWidth = 0;
         short index = 0;
         // pairs of start/end offsets, one pair per line
         short[] segments = new short[len * 2 + 2];
         segments[0] = 0;

         while(index < len) {
            char ch = chars[index];
            if (ch == '\n') {
               // A newline ends the line before it and starts the next line after it; the newline
               // itself belongs to neither line.
               segments[segmentCount++] = index;
               segments[segmentCount++] = (short)(index + 1);
               lineWidth = 0;
            } else {
               int charWidth = font.charWidth(ch);
               lineWidth += charWidth;
               // The overflowing char ends the line before it and opens the next one, whose width
               // starts at that char's width.
               if (lineWidth > maxWidth) {
                  segments[segmentCount++] = index;
                  segments[segmentCount++] = index;
                  lineWidth = charWidth;
               }
            }

            ++index;
            if (segmentCount >= maxSegments) {
               break;
            }
         }

         // A final entry equal to len is a start with nothing after it, as after a trailing
         // newline: "ab" plus a newline gives [0, 2, 3] and trims to the single line "ab", while
         // "ab", newline, "cd" gets len appended as [0, 2, 3, 5], giving "ab" and "cd".
         if (segments[segmentCount - 1] == len) {
            --segmentCount;
         } else {
            segments[segmentCount++] = (short)len;
         }

         String[] result = new String[segmentCount / 2];

         for(int ptr = result.length - 1; ptr >= 0; --ptr) {
            result[ptr] = new String(chars, segments[ptr << 1], segments[(ptr << 1) + 1] - segments[ptr << 1]);
         }

         segments = null;
         chars = null;
         return result;
      }
   }

   public static final int randomInt(int min, int max) {
      // Both ends are inclusive: randomInt(-1, 1) takes nextInt() % 3, which ranges from -2 to 2;
      // its absolute value, 0 to 2, is shifted to -1 to 1.
      return Math.abs(random.nextInt() % (max - min + 1)) + min;
   }

   private static Node findByName(String name) {
      for(Node node = head; node != null; node = node.left) {
         if (node.label != null && node.label.equals(name)) {
            return node;
         }
      }

      return null;
   }

   private static Node findByKey(Object obj) {
      for(Node node = head; node != null; node = node.left) {
         // Matches by identity, not by equals.
         if (node.data != null && node.data == obj) {
            return node;
         }
      }

      return null;
   }

   private static void addEntry(Node node) {
      // The first entry becomes head and tail; later entries are appended after tail.
      if (head == tail && head == null) {
         spare = node;
         head = tail = spare;
      } else {
         tail.left = node;
         node.right = tail;
         tail = node;
      }

      ++entryCount;
   }

   /**
    * A non-null image is returned as given, with no change to any count. Otherwise the cached
    * image for fileName is returned with its count raised, and it is loaded and cached on first
    * use. If createImage fails, the name is printed and a node with null data is still cached, so
    * this load and later loads of that name return null.
    */
   public static Image loadImage(Image image, String fileName) {
      if (fileName == null) {
         return null;
      } else if (image == null) {
         Node node = findByName(fileName);
         if (node != null) {
            ++node.value;
         } else {
            node = new Node();

            try {
               node.data = Image.createImage(fileName);
            } catch (Exception e) {
               System.out.println(fileName);
            }

            ++node.value;
            node.label = fileName;
            addEntry(node);
         }

         return (Image)node.data;
      } else {
         return image;
      }
   }

   /**
    * Caches AnimationData built by load(fileName) in the same way as loadImage.
    */
   public static AnimationData loadResource(AnimationData data, String fileName) {
      if (fileName == null) {
         return null;
      } else if (data == null) {
         Node node = findByName(fileName);
         if (node != null) {
            ++node.value;
         } else {
            node = new Node();

            try {
               AnimationData newData = new AnimationData();
               newData.load(fileName);
               node.data = newData;
            } catch (Exception e) {
               System.out.println(fileName);
            }

            ++node.value;
            node.label = fileName;
            addEntry(node);
         }

         return (AnimationData)node.data;
      } else {
         return data;
      }
   }

   private static void removeNode(Node node) {
      // Unlinks by position: a head advances along left, a tail steps back along right, and a
      // middle node's neighbours are joined to each other; the node's own fields are then cleared.
      if (node == head) {
         if (entryCount > 1) {
            head = node.left;
         } else {
            spare = null;
            tail = null;
            head = null;
         }
      } else if (node == tail) {
         tail = node.right;
      } else {
         Node previous = node.right;
         previous.left = node.left;
         node.left.right = previous;
      }

      node.data = null;
      node.right = null;
      node.label = null;
      node.left = null;
      --entryCount;
   }

   /**
    * Null or unknown objects are ignored; an entry is unlinked only when its last count is
    * released.
    */
   public static void release(Object obj) {
      if (obj != null) {
         Node node = findByKey(obj);
         if (node != null) {
            if (node.value > 1) {
               --node.value;
            } else {
               removeNode(node);
            }
         }
      }
   }

   public static void drawClipped(Graphics g, Image image, int srcX, int srcY, int srcW, int srcH, int destX, int destY, int screenWidth, int screenHeight) {
      // Clips to a srcW by srcH box at the destination and offsets the whole image so that (srcX,
      // srcY) lands on (destX, destY): srcX 40 with destX 100 draws the image at x 60. The clip is
      // then reset to the given screen size.
      g.setClip(destX, destY, srcW, srcH);
      g.drawImage(image, destX - srcX, destY - srcY, 0);
      g.setClip(0, 0, screenWidth, screenHeight);
   }
   static {
      // Seeded from the clock, so the sequence differs between runs.
      random.setSeed(System.currentTimeMillis());
   }
}
