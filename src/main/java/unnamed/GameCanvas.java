/*
 * Full-screen canvas that runs its own loop thread, repainting about every 80 milliseconds (160
 * while BattleCanvas.flashToggle is set) and rendering through the current Scene. Key events are
 * kept as one bit per key: keyPressed and keyReleased feed bitmasks that paint folds into
 * justPressed once per frame, while heldKeys tracks keys still down; consumeKey and
 * isKeyJustPressed read them. setScreen only queues a scene, and paint swaps it in before
 * rendering, so a switch takes effect on the next frame. Pointer presses are stored for rectangle
 * tests, and drawWrappedText pages long text using those inputs.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.raldedex.Midlet;

public class GameCanvas extends Canvas implements Fonts, Runnable {
   public static int[] keyBuffer;
   public static GameCanvas instance;
   public static Scene currentScreen = null;
   public static Scene previousScreen = null;
   public static Scene nextScreen = null;
   public static boolean screenChanged;
   public static boolean paused;
   private boolean stopped;
   /**
    * Keys pressed since the last paint; updateKeyState moves them into lastKeys and clears them.
    */
   private static int pressedKeys;
   private static int heldKeys;
   /**
    * Keys pressed this frame that were not among the previous frame's presses.
    */
   private static int justPressed;
   private static int lastKeys;
   /**
    * Mask of the most recent press, used with repeatCount to count presses of the same key in a
    * row.
    */
   private static int lastKey;
   private static int repeatCount;
   /**
    * pendingKeys and pendingRepeat are set on each press and cleared by consumeKey, which uses
    * them to report false once, on the second poll after a press.
    */
   private static int pendingKeys;
   private static int pendingRepeat;
   private static int pendingHold;
   private static int pendingPoll;
   public static int pointerX;
   public static int pointerY;
   /**
    * 1 after a press, 2 after a release, and 0 once drawWrappedText has used a press.
    */
   public static byte pointerState;
   public int scrollOffset;
   public static boolean scrollable;

   public GameCanvas(Scene scene) {
      this.setFullScreenMode(true);
      instance = this;
      currentScreen = scene;
      keyBuffer = new int[9];
      // instance and keyBuffer are set before the thread starts, because run begins repainting
      // straight away.
      new Thread(this).start();
   }

   public void hideNotify() {
      this.pauseGame();
   }

   /**
    * Repeated calls do nothing until resumed. inMenu is saved only when BattleCanvas.screenMode is 0, before it
    * is forced true.
    */
   public void pauseGame() {
      if (!paused) {
         if (BattleCanvas.screenMode == 0) {
            BattleCanvas.menuWasOpen = BattleCanvas.inMenu;
         }

         if (currentScreen != null) {
            currentScreen.onPause();
         }

         paused = true;
         BattleCanvas.inMenu = true;
      }
   }

   public void showNotify() {
      this.resumeGame();
   }

   public void resumeGame() {
      if (paused) {
         // Keys are cleared whether or not a pause was in effect, so presses made before the
         // canvas was shown are dropped.
         clearKeyState();
         currentScreen.onResume();
         paused = false;
      }

      clearKeyState();
   }

   public void paint(Graphics graphics) {
      smallFont.applyFont(graphics);
      // Key edges are computed once per frame here, so justPressed holds for exactly one frame.
      updateKeyState();
      if (nextScreen != null) {
         // The outgoing screen is told of the change only when setScreen was called without
         // keepPrevious.
         if (previousScreen == null) {
            currentScreen.onVisibilityChanged(screenChanged);
         }

         currentScreen = nextScreen;
         nextScreen = null;
      }

      try {
         currentScreen.render(true, graphics);
      } catch (Exception e) {
         DebugLog.logError("debug", "org.raldedex.MainCanvas", 136, e);
      }

   }

   public static void setScreen(Scene scene, boolean keepPrevious) {
      nextScreen = scene;
      previousScreen = keepPrevious ? currentScreen : null;
      screenChanged = true;
   }

   public void run() {
      while (!this.stopped) {
         // Timing starts before painting, so render time counts toward the 80 ms frame; the wait
         // spins on Thread.yield rather than sleeping.
         long frameEnd = System.currentTimeMillis();
         this.repaint();
         this.serviceRepaints();
         frameEnd += 80L;
         if (BattleCanvas.flashToggle) {
            frameEnd += 80L;
         }

         while(frameEnd >= System.currentTimeMillis()) {
            Thread.yield();
         }
      }

      try {
         Midlet.instance.destroyApp(false);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void stopRunning() {
      this.stopped = true;
   }

   public static void clearKeyState() {
      justPressed = 0;
      heldKeys = 0;
      pressedKeys = 0;
      lastKey = 0;
      lastKeys = 0;
      pendingKeys = 0;
      pendingHold = 0;
      pendingRepeat = 0;
      pendingPoll = 0;
      repeatCount = 0;
   }

   private static void updateKeyState() {
      // With pressedKeys 6 and lastKeys 2, justPressed is 4. repeatCount resets once a frame
      // passes in which lastKey was pressed in neither this frame nor the previous one.
      justPressed = ~lastKeys & pressedKeys;
      if ((pressedKeys & lastKey) == 0 && (lastKeys & lastKey) == 0) {
         repeatCount = 0;
      }

      lastKeys = pressedKeys;
      pressedKeys = 0;
   }

   public void keyPressed(int keyCode) {
      int mask = keyCodeToMask(keyCode);
      pressedKeys |= mask;
      heldKeys |= mask;
      pendingKeys |= mask;
      pendingRepeat |= mask;
      pendingHold |= mask;
      pendingPoll |= mask;
      // A repeat of the same key raises the count, and a different key resets it to 0: presses A,
      // A, A, B within consecutive frames leave 0, 1, 2, 0 when A was not the last key before.
      ++repeatCount;
      if (lastKey != mask) {
         repeatCount = 0;
      }

      lastKey = mask;
      if (currentScreen != null) {
         currentScreen.onKeyPressed(keyCode);
      }

   }

   public void keyRepeated(int keyCode) {
      heldKeys |= keyCodeToMask(keyCode);
   }

   public void keyReleased(int keyCode) {
      heldKeys &= ~keyCodeToMask(keyCode);
      if (currentScreen != null) {
         currentScreen.onKeyReleased(keyCode);
      }

   }

   /**
    * True while the key in mask was just pressed or is held, except that the second call after a
    * press returns false once. The first call clears the pendingRepeat bit and returns true; the
    * second finds pendingKeys still set, clears it and returns false; later calls report the held
    * state again.
    */
   public static boolean consumeKey(int mask) {
      boolean active = (justPressed & mask) != 0 || (heldKeys & mask) != 0;
      if (active && (pendingKeys & mask) != 0) {
         if ((pendingRepeat & mask) != 0) {
            pendingRepeat &= ~mask;
         } else {
            pendingKeys &= ~mask;
            active = false;
         }
      }

      return active;
   }

   public static boolean isKeyJustPressed(int mask) {
      return (justPressed & mask) != 0;
   }

   /**
    * Unlisted codes all map to the sign bit, so they can't be told apart.
    */
   public static final int keyCodeToMask(int keyCode) {
      switch(keyCode) {
      // Each listed code maps to its own bit, so masks combine with |; -1, -2, -3 and -4 take 1,
      // 2, 4 and 8.
      case -1:
         return 1;
      default:
         return Integer.MIN_VALUE;
      case KEY_POUND:
         return 32768;
      case KEY_STAR:
         return 16384;
      case 98:
         return 4096;
      case 102:
         return 256;
      case 103:
         return 512;
      case 104:
         return 1024;
      case 109:
         return 16;
      case 110:
         return 8192;
      case 114:
         return 32;
      case 116:
         return 64;
      case 118:
         return 2048;
      case 121:
         return 128;
      case -7:
         return 65536;
      case -6:
         return 131072;
      case -5:
         return 1048576;
      case -4:
         return 8;
      case -3:
         return 4;
      case -2:
         return 2;
      }
   }

   protected void pointerPressed(int x, int y) {
      pointerX = x;
      pointerY = y;
      pointerState = 1;
   }

   protected void pointerReleased(int x, int y) {
      // Coordinates of -1 make later tests fail for any rectangle whose corner is at 0 or above.
      pointerX = -1;
      pointerY = -1;
      pointerState = 2;
   }

   public static boolean isPointerInside(int rectX, int rectY, int rectW, int rectH) {
      return isPointInRect(pointerX, pointerY, rectX, rectY, rectW, rectH);
   }

   public static boolean isPointInRect(int px, int py, int rectX, int rectY, int rectW, int rectH) {
      // Edges are inclusive, so a w by h rectangle covers w + 1 by h + 1 pixels; isLeftSoftKey
      // accepts x from 0 to 30 and y from 210 to 240.
      return px >= rectX && px <= rectX + rectW && py >= rectY && py <= rectY + rectH;
   }

   public static boolean isLeftSoftKey() {
      return isPointInRect(pointerX, pointerY, 0, 210, 30, 30);
   }

   public static boolean isRightSoftKey() {
      return isPointInRect(pointerX, pointerY, 290, 210, 30, 30);
   }

   public static boolean isSlotOneTouched() {
      return isPointInRect(pointerX, pointerY, 55, 200, 25, 40);
   }

   public static boolean isSlotTwoTouched() {
      return isPointInRect(pointerX, pointerY, 92, 200, 25, 40);
   }

   public void drawWrappedText(String text, Graphics g, int areaHeight, int x, int y, int buttonX, int buttonY, int buttonW, int buttonH) {
      boolean reachedEnd = false;
      // The wrap width leaves x - 3 pixels on each side of the 320 width: x 10 gives 306.
      String[] lines = GraphicsUtil.wrapText(text, 320 - (x - 3) * 2, smallFont.getFont());
      int lineCount = lines.length;
      // Integer division: areaHeight 100 with lineHeight 14 would show 7 lines.
      int visibleLines = areaHeight / lineHeight;
      g.setClip(0, 0, 320, 240);
      if (lineCount <= visibleLines) {
         scrollable = false;

         for(int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], x, y + i * lineHeight, 0);
         }
      } else {
         scrollable = true;

         for(int i = 0; i < visibleLines; ++i) {
            if (i + this.scrollOffset < lines.length) {
               g.drawString(lines[i + this.scrollOffset], x, y + i * lineHeight, 0);
            } else {
               // An empty slot means this page reaches past the last line.
               reachedEnd = true;
            }
         }

         // 4098 is the masks of codes 98 and -2 together. A page advances by visibleLines - 1, so
         // one line repeats. Once a page has run past the end, the next press returns to the top:
         // with 10 lines and 4 visible, offsets go 0, 3, 6, 9, then 0.
         // A touch on the button turns one page until the next press.
         if (isKeyJustPressed(4098) || pointerState == 1 && isPointerInside(buttonX, buttonY, buttonW, buttonH)) {
            pointerState = 0;
            if (reachedEnd) {
               this.scrollOffset = 0;
            } else {
               this.scrollOffset += visibleLines - 1;
            }
         }
      }

   }
}
