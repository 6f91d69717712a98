/*
 * Runs the front-end menus on a 320x240 screen. renderContent dispatches on screenState each frame
 * to one routine that both reads input and paints, so a press changes screenState and the next
 * frame shows the new screen: 0 intro, 1 main menu, 3 exit confirm, 4 help, 5 about, 6 level
 * select, 7 ad, 9 quit. Images load lazily into fields; the main menu, level select, help, about,
 * ad and quit screens draw sets that only skipAnimation loads, and onVisibilityChanged releases
 * every set, so skipAnimation must run again before those screens. Confirming a level switches to
 * a new BattleCanvas.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.raldedex.Midlet;

public class MenuScreen extends Scene {
	/**
	 * Indexed by BattleCanvas.resultTier when a level starts, so levelIndex and maxLevelIndex
	 * must stay below its length of 3.
	 */
	public static final int[] levelCodes = {
		62,52,88			   
    };
		
    /**
     * Set by the input handling in each screen routine; values with no case in renderContent draw
     * nothing.
     */
    int screenState;
    /**
     * Highlighted main-menu row, 0 to 5; up and down wrap at both ends.
     */
    private int menuIndex;
    Image menuTitle;
    Image cursorImage;
    
    Image[] wordBlocks;
    Image[] mainWords;
    Image[] itemImages;
    Image[] blockImages;
    
    Image bigBlockIcon;
    Image mediumBlockIcon;
    Image smallBlockIcon;
    Image wideBlockIcon;
    
    
    Image menuBackground;
    /**
     * Index into levelCodes for the level shown on the select screen; paging wraps it between 0
     * and maxLevelIndex.
     */
    public int levelIndex;
    Image[] moreGameImages;
    /**
     * Frame counter for the scroll arrow's bob; reset to 0 when a level starts.
     */
    int blinkTimer;
    Image levelPreview;
    Image[] introImages;
    /**
     * Counts 0 to 3 so the intro overlay shows on three frames out of four.
     */
    short introFrame;
    
    /**
     * True when level select was entered from the new-game row, which pins the level to index 0
     * and disables paging.
     */
    public boolean isNewGame ;
    public static int maxLevelIndex;
    /**
     * Scroll position in 5-pixel units, shared by help and about and reset when either is left.
     */
    int scrollOffset;
    /**
     * Largest scrollOffset from which scrolling down is still allowed, recomputed by each help and
     * about draw.
     */
    int maxScroll;
    
    Image wordGameTitle;
    
    
    /**
     * Loads each image set that is still null, so repeated calls only fill what
     * onVisibilityChanged released, then sets the inherited frameCount to 100. Any load failure
     * prints the trace and skips the remaining loads and the frameCount assignment.
     */
    public void skipAnimation() {
        try {
            if (this.moreGameImages == null) {
                this.moreGameImages = new Image[5];
                for (int i = 0; i < this.moreGameImages.length; i++) {
                    this.moreGameImages[i] = GraphicsUtil.loadImage(this.moreGameImages[i], "/moregame" + i + ".png");
                }
			}
            if (this.menuBackground == null) {
                this.menuBackground = GraphicsUtil.loadImage(this.menuBackground, "/menuBg.png");
			}
            if (this.wordBlocks == null) {
                this.wordBlocks = new Image[2];
                for (int i = 0; i < this.wordBlocks.length; i++) {
                    this.wordBlocks[i] = GraphicsUtil.loadImage(this.wordBlocks[i], "/wordBlock" + i + ".png");
				}
			}
            if (this.mainWords == null) {
                this.mainWords = new Image[4];
                for (int i = 0; i < this.mainWords.length; i++) {
                    this.mainWords[i] = GraphicsUtil.loadImage(this.mainWords[i], "/mainWord" + i + ".png");
				}
			}
            if (this.itemImages == null) {
                this.itemImages = new Image[2];
                for (int i = 0; i < this.itemImages.length; i++) {
                    this.itemImages[i] = GraphicsUtil.loadImage(this.itemImages[i], "/item" + i + ".png");
				}
			}
            if (this.blockImages == null) {
                this.blockImages = new Image[2];
                for (int i = 0; i < this.blockImages.length; i++) {
                    this.blockImages[i] = GraphicsUtil.loadImage(this.blockImages[i], "/block" + i + ".png");
				}
			}
            // The scaled icons come from blockImages, so that set must be loaded first; index 0
            // gives the square icons and index 1 the wide and medium ones.
            if (this.bigBlockIcon == null) {
                this.bigBlockIcon = ImageUtils.scaleImage(this.blockImages[0], 80, 80);
			}
            
            if (this.smallBlockIcon == null) {
                this.smallBlockIcon = ImageUtils.scaleImage(this.blockImages[0], 40, 40);
			}
            
            if (this.wideBlockIcon == null) {
                this.wideBlockIcon = ImageUtils.scaleImage(this.blockImages[1], 220, 40);
			}
            if (this.mediumBlockIcon == null) {
                this.mediumBlockIcon = ImageUtils.scaleImage(this.blockImages[1], 80, 80);
			}
            this.frameCount = 100;
		}
        catch (Exception e) {
            e.printStackTrace();
		}
	}
	
    /**
     * Handles input before painting: confirming saves through BattleCanvas.saveLevel and moves to
     * the quit screen, while mask 65536 or the right soft key returns to the main menu. It loads
     * its own background and corner images, so it can draw right after onVisibilityChanged.
     */
    public void drawExitConfirm(Graphics g) {
        if (this.isJustPressed(131072) || this.isJustPressed(5243392) || GameCanvas.isLeftSoftKey()) {
            BattleCanvas.saveLevel();
            this.screenState = 9;
		}
        if (this.isJustPressed(65536) || GameCanvas.isRightSoftKey()) {
            this.screenState = 1;
		}

        try {
            if (this.menuBackground == null) {
                this.menuBackground =
						GraphicsUtil.loadImage(this.menuBackground, "/menuBg.png");
			}
            if (this.itemImages == null) {
                this.itemImages = new Image[2];
                for (int i = 0; i < this.itemImages.length; i++) {
                    this.itemImages[i] = GraphicsUtil.loadImage(this.itemImages[i], "/item" + i + ".png");
				}
			}
		}
        catch (Exception e) {
            e.printStackTrace();
		}
        // Ten by eight 32-pixel tiles cover 320x256, filling the 240-pixel-high screen.
        for (int it = 0; it < 8; ++it) {
            for (int j = 0; j < 10; ++j) {
                g.drawImage(this.menuBackground, j * 32, it * 32, 0);
			}
		}
        g.drawImage(this.itemImages[0], 0, 240 - this.itemImages[0].getHeight(), 0);
        g.drawImage(this.itemImages[1], 320 - this.itemImages[1].getWidth(), 240 - this.itemImages[1].getHeight(), 0);
        g.setColor(0);
        // Anchor 68 is BASELINE|LEFT, and x centers the prompt using the small font's width.
        g.drawString("确定退出游戏?", (320 - Fonts.smallFont.getFont().stringWidth("确定退出游戏?")) / 2, 107, 68);
	}
	
	
    /**
     * Shows the intro backdrop with a blinking overlay until a press with mask -1, then moves to
     * the main menu and releases the intro images so they load again next time.
     */
    public void drawIntro(Graphics g) {
        if (this.introImages == null) {
            this.introImages = new Image[2];
            int i = 0;
            try {
                for (; i < this.introImages.length; ++i) {
                    this.introImages[i] = GraphicsUtil.loadImage(this.introImages[i], "/shoupin" + i + ".png");
				}
			}
            catch (Exception e) {
                e.printStackTrace();
			}
		}
        g.drawImage(this.introImages[0], 0, 0, 0);

        // Trace: 0 to 1, 1 to 2 and 2 to 3 draw the overlay; 3 to 4 resets to 0 and skips it,
        // giving three visible frames in four.
        ++this.introFrame;
        if (this.introFrame > 3) {
            this.introFrame  = 0;
		}
        else {
            g.drawImage(this.introImages[1], (320 - this.introImages[1].getWidth()) / 2, 240 - this.introImages[1].getHeight() - 10, 0);
		}
        if (this.isJustPressed(-1)) {
            this.screenState = 1;
            if (this.introImages != null) {
                for (int k = 0; k < this.introImages.length; ++k) {
                    GraphicsUtil.release(this.introImages[k]);
                    this.introImages[k] = null;
				}
                this.introImages = null;
			}
		}
	}


    /**
     * Black screen with the centered image and two corner labels. Confirming asks the platform to
     * open an external page; the finally block stops the game loop whether or not the request
     * throws, and the catch only returns early. Mask 65536 or the right soft key goes back to the
     * main menu.
     */
    private void drawAdScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.drawImage(this.moreGameImages[0], (320 - this.moreGameImages[0].getWidth()) / 2, (240 - this.moreGameImages[0].getHeight()) / 2, 0);
        g.drawImage(this.moreGameImages[2], 0, 240 - this.moreGameImages[2].getHeight(), 0);
        g.drawImage(this.moreGameImages[1], 320 - this.moreGameImages[1].getWidth(), 240 - this.moreGameImages[2].getHeight(), 0);
        if (this.isJustPressed(131072) || GameCanvas.isLeftSoftKey()) {
            try {
                Midlet.instance.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
			}
            catch (Exception e2) {
                return;
			}
            finally {
                GameCanvas.instance.stopRunning();
			}
		}
        else if (this.isJustPressed(65536) || GameCanvas.isRightSoftKey()) {
            this.screenState = 1;
		}
	}
	
    /**
     * Same layout and confirm action as drawAdScreen with images 3 and 4, but the back key ends
     * the MIDlet with notifyDestroyed instead of returning to the menu.
     */
    private void drawQuitScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 320, 240);
        g.drawImage(this.moreGameImages[0], (320 - this.moreGameImages[0].getWidth()) / 2, (240 - this.moreGameImages[0].getHeight()) / 2, 0);
        g.drawImage(this.moreGameImages[4], 0, 240 - this.moreGameImages[4].getHeight(), 0);
        g.drawImage(this.moreGameImages[3], 320 - this.moreGameImages[3].getWidth(), 240 - this.moreGameImages[4].getHeight(), 0);
        if (this.isJustPressed(131072) || GameCanvas.isLeftSoftKey()) {
            try {
                Midlet.instance.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
			}
            catch (Exception e2) {
                return;
			}
            finally {
                GameCanvas.instance.stopRunning();
			}
		}

        else if (this.isJustPressed(65536) || GameCanvas.isRightSoftKey()) {
            Midlet.instance.notifyDestroyed();
		}
	}
	
    /**
     * For help and about the update step runs before the draw, so a scroll press shows in the same
     * frame; states without a case, such as 2 or 8, paint nothing.
     */
    protected void renderContent(Graphics g) { 
        switch (this.screenState) {
		case 4: {
            this.updateHelp();
            this.drawHelp(g);
            break;
		}
		case 5: {
            this.updateAbout();
            this.drawAbout(g);
            break;
		}
		case 0: {
            this.drawIntro(g);
            break;
		}
        case 1:
        {
            this.drawMainMenu(g);
            break;
        }
        case 6: {
                 this.drawLevelSelect(g);
            break;
		}
		case 3: {
            this.drawExitConfirm(g);
            break;
		}
		case 7: {
            this.drawAdScreen(g);
            break;
		}
		case 9: {
            this.drawQuitScreen(g);
            break;
		}
		}
	}
    /**
     * For a continued game the left and right inputs page levelIndex and confirm starts the chosen
     * level; for a new game only level 0 can start. It then draws the level title, a framed text
     * panel for the level and, when GameCanvas reports the text as scrollable, a bobbing arrow.
     */
    private void drawLevelSelect(Graphics g){
    	// cursorImage and levelPreview are loaded together, gated on cursorImage alone.
    	if(this.cursorImage==null){
    		try{
    		this.cursorImage=GraphicsUtil.loadImage(this.cursorImage, "/wqxq18.png");
    		 this.levelPreview=GraphicsUtil.loadImage(this.levelPreview, "/gkxz1.png");
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}	
    	for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 10; x++) {
                g.drawImage(this.menuBackground, x * 32, y * 32, 0);
            }
        }
    	if(!this.isNewGame){
        	
        	g.drawImage(this.levelPreview,40,40,0);
        	ImageUtils.drawImageRegion(this.levelPreview,0,0,this.levelPreview.getWidth(),this.levelPreview.getHeight(),2,320-this.levelPreview.getWidth()-40,40,g);
        	
        	// Starting a level: resultTier takes levelIndex, a loading message is painted on the
        	// cleared screen, the new BattleCanvas becomes the scene with its frameCount reset,
        	// and sceneId comes from levelCodes, e.g. levelIndex 1 gives 52. The return skips the
        	// rest of this frame's drawing.
        	if(isJustPressed(5243392)||isJustPressed(131072)||GameCanvas.isLeftSoftKey()){
        		blinkTimer=0;
        		GameCanvas.instance.scrollOffset = 0;
        		BattleCanvas.resultTier = levelIndex;
        		g.setColor(0);
        		g.fillRect(0, 0, 320, 260);
        	    g.setColor(0xffffff);
        	    g.drawString("载入中。。。", (320 - Fonts.smallFont.getFont().stringWidth("载入中。。。")) / 2, 210, 0);
   					final BattleCanvas canvas = new BattleCanvas();
        		    this.changeScene(canvas, false);
        		    canvas.frameCount=0;
        		    TileScene.sceneId=levelCodes[BattleCanvas.resultTier];  //取当前index对应的id值。
        			return;
        	}
        	if(isJustPressed(65536)||GameCanvas.isRightSoftKey()){
        		this.screenState=1;
        	}
        	
        	// Mask 260 or a tap on the left arrow area steps back, wrapping from 0 to
        	// maxLevelIndex, e.g. with maxLevelIndex 2, 0 becomes 2. GameCanvas.scrollOffset is
        	// reset to 0 on every level change, as when a level starts.
        	if (isJustPressed(260)||GameCanvas.isPointerInside(0,40,38,11)) {
        		GameCanvas.instance.scrollOffset = 0;
                if (this.levelIndex == 0) {
                    this.levelIndex = this.maxLevelIndex;
				}
                else {
                    --this.levelIndex;
				}
			}
        	// Mask 1032 or a tap on the right arrow area steps forward, wrapping from
        	// maxLevelIndex back to 0.
        	if (isJustPressed(1032)||GameCanvas.isPointerInside(320-levelPreview.getWidth(),40,38,11)) {               
        		GameCanvas.instance.scrollOffset = 0;
                if (this.levelIndex == this.maxLevelIndex) {
                    this.levelIndex = 0;
				}
                else {
                    ++this.levelIndex;
				}
			}
        
        
    	}else{    		
    		// Forced to 0 every frame, so a new game always starts with levelCodes[0], which is
    		// 62.
    		this.levelIndex = 0;  //新游戏直接第一关。
    		     if(isJustPressed(5243392)||isJustPressed(131072)||GameCanvas.isLeftSoftKey()){
            		blinkTimer=0;
            		GameCanvas.instance.scrollOffset = 0;
            		BattleCanvas.resultTier = 0;
            		g.setColor(0);
            		g.fillRect(0,0,320, 240);
             	    g.setColor(0xffffff);
             	    g.drawString("载入中。。。", (320 - Fonts.smallFont.getFont().stringWidth("载入中。。。")) / 2, 220, 0);
       					final BattleCanvas canvas = new BattleCanvas();
            		    this.changeScene(canvas, false);
            		    canvas.frameCount=0;
            		    TileScene.sceneId=levelCodes[BattleCanvas.resultTier];  //取当前index对应的id值。
            			return;
            	}
        		if(isJustPressed(65536)||GameCanvas.isRightSoftKey()){
                	this.screenState=1;
            	}
    		
    	}
    	
    	
    	g.drawImage(this.wordBlocks[0], (320 - this.wordBlocks[0].getWidth()) / 2, 30, 0);
    	g.setFont(Fonts.largeFont.getFont());
        g.setColor(0);        
        // x is centered on the width of a fixed sample string rather than the built title, so the
        // position does not shift with the level number.
        g.drawString("第"+(this.levelIndex+1)+"关", (320 - Fonts.largeFont.getFont().stringWidth("第一关")) / 2, 40, 0);
        g.setFont(Fonts.smallFont.getFont());
        // p shifts the text panel up 40 pixels; the six icon draws frame it on rows y 110 and 150,
        // small icons at x 10 and 270 with the wide strip from 50 to 270 between them.
        final int p = 40;
        g.drawImage(this.smallBlockIcon, 10, 150 - p, 0);
        g.drawImage(this.wideBlockIcon, 50, 150 - p, 0);
        ImageUtils.drawImageRegion(this.smallBlockIcon, 0, 0, this.smallBlockIcon.getWidth(), this.smallBlockIcon.getHeight(), 2, 270, 150 - p, g);
        ImageUtils.drawImageRegion(this.smallBlockIcon, 0, 0, this.smallBlockIcon.getWidth(), this.smallBlockIcon.getHeight(), 6, 10, 190 - p, g);
        ImageUtils.drawImageRegion(this.wideBlockIcon, 0, 0, this.wideBlockIcon.getWidth(), this.wideBlockIcon.getHeight(), 3, 50, 190 - p, g);
        ImageUtils.drawImageRegion(this.smallBlockIcon, 0, 0, this.smallBlockIcon.getWidth(), this.smallBlockIcon.getHeight(), 3, 270, 190 - p, g);
        
        
    	g.setColor(0);    	
        // Chooses the chapter text by levelIndex; an index with no case draws no text.
        switch (this.levelIndex) {
           
            case 0: {            	 
                GameCanvas.instance.drawWrappedText(Fonts.smallFont.getIntro(), g, 60, 20, 160 - p, 215, 218 - p, 15, 15);
                break;
            }
            case 1: {            	
                GameCanvas.instance.drawWrappedText(Fonts.smallFont.getChapterOne(), g, 60, 20, 160 - p, 215, 218 - p, 15, 15);
                break;
            }            
            case 2: {
                GameCanvas.instance.drawWrappedText(Fonts.smallFont.getChapterTwo(), g, 60, 20, 160 - p, 215, 218 - p, 15, 15);
                break;
            }
            case 3: {
            	 
                GameCanvas.instance.drawWrappedText(Fonts.smallFont.getChapterThree(), g, 60, 20, 160 - p, 215, 218 - p, 15, 15);
                break;
            }
            case 4: {            	
                GameCanvas.instance.drawWrappedText(Fonts.smallFont.getChapterFour(), g, 60, 20, 160 - p, 215, 218 - p, 15, 15);
                break;
            }
            case 5: {            	
                GameCanvas.instance.drawWrappedText(Fonts.smallFont.getChapterFive(), g, 60, 20, 160 - p, 215, 218 - p, 15, 15);
                break;
            }
		}
        
        
        
        // blinkTimer % 3 gives offset 5 on two frames of every three and 0 on the third, e.g.
        // timer 1 and 2 draw at y 183 and 3 at y 178, so the arrow bobs.
        if(GameCanvas.scrollable){
    	++this.blinkTimer;
	        int offset = 0;
	        if (this.blinkTimer % 3 != 0) {
	            offset = 5;
	        }
	        ImageUtils.drawImageRegion(this.cursorImage, 0, 0, 13, 7, 3, 290, 218 - p + offset, g);
        }
        g.drawImage(this.itemImages[0], 0, 240 - this.itemImages[0].getHeight(), 0);
        g.drawImage(this.itemImages[1], 320 - this.itemImages[1].getWidth(), 240 - this.itemImages[1].getHeight(), 0);
    }
    
    /**
     * Input is handled before painting, so a choice changes screenState for the next frame. Keys
     * and taps lead to the same six screens; both the continue row and menu item 1 call
     * BattleCanvas.restoreLevel before opening level select.
     */
    private void drawMainMenu(Graphics g) {
    	if(this.menuTitle==null){
    		try{
    			this.menuTitle=GraphicsUtil.loadImage(this.menuTitle, "/gameMenu1.png");
    			this.wordGameTitle=GraphicsUtil.loadImage(this.wordGameTitle, "/wordgame.png");
    		}catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    	
    	
    	// Mask 65 moves up and 4098 down, wrapping between 0 and 5.
    	if (this.isJustPressed(65)) {
            if (this.menuIndex > 0) {
                --this.menuIndex;
			}
            else {
                this.menuIndex  = 5;
			}
		}
        if (this.isJustPressed(4098)) {
            if (this.menuIndex < 5) {
                ++this.menuIndex;
			}
            else {
                this.menuIndex  = 0;
			}
		}
        // Tap rows are 124 by 36 pixels, starting at y 5 and every 39 pixels after, lining up with
        // the blocks drawn below; in order they pick new game, continue, help, about, ad and exit
        // confirm.
        if (GameCanvas.isPointerInside((320-wordBlocks[1].getWidth()) / 2, 5, 124, 36)) {
            this.screenState = 6;
          this.isNewGame  = true;
		}
        if (GameCanvas.isPointerInside((320-wordBlocks[1].getWidth()) / 2, 44, 124, 36)) {
        	BattleCanvas.restoreLevel();
            this.screenState = 6;
            this.isNewGame  = false;
		}
        if (GameCanvas.isPointerInside((320-wordBlocks[1].getWidth()) / 2, 83, 124, 36)) {
            this.screenState = 4;
		}

        if (GameCanvas.isPointerInside((320-wordBlocks[1].getWidth()) / 2, 122, 124, 36)) {
                  this.screenState = 5;
		}
        if (GameCanvas.isPointerInside((320-wordBlocks[1].getWidth()) / 2, 161, 124, 36)) {
            this.screenState = 7;
		}
        if (GameCanvas.isPointerInside((320-wordBlocks[1].getWidth()) / 2, 200, 124, 36)) {
        	  this.screenState = 3;
        }
        // Mask 5243392 confirms the highlighted row with the same state change as tapping it.
        if (this.isJustPressed(5243392)) {
            switch (this.menuIndex) {
                case 0: {
                    this.screenState = 6;
                    this.isNewGame  = true;
                    break;
				}
                case 1: {
                	BattleCanvas.restoreLevel();
                    this.screenState = 6;
                    this.isNewGame  = false;
                    break;
				}
                case 2: {
                    this.screenState = 4;
                    break;
				}
                case 3: {
                    this.screenState = 5;
                    break;
				}
                case 4: {
                    this.screenState = 7;
                    break;
				}
                case 5: {
                    this.screenState = 3;
                    break;
				}
			}
		}
        for (int i = 0; i < 8; ++i) {
            for (int j = 0; j < 10; ++j) {
                g.drawImage(this.menuBackground, j * 32, i * 32, 0);
			}
		}
        // Six base blocks, then the highlight block over row menuIndex at y 5 + 39 × menuIndex.
        for (int i = 0; i < 6; ++i) {
            g.drawImage(this.wordBlocks[0], (320 - this.wordBlocks[0].getWidth()) / 2, 5 + i * 39, 0);
		}
        g.drawImage(this.wordBlocks[1], (320 - this.wordBlocks[1].getWidth()) / 2, 5 + this.menuIndex * 39, 0);
        // Labels sit 12 pixels below each block top: rows 0 and 1 at 17 and 56, then 95, 134, 173
        // and 212 for rows 2 to 5.
        for (int i = 0; i < 2; ++i) {
            g.drawImage(this.mainWords[i], (320 - this.mainWords[i].getWidth()) / 2, 17 + i * 39, 0);
		}
        g.drawImage(this.menuTitle, (320 - this.menuTitle.getWidth()) / 2, 95, 0);
        
        g.drawImage(this.mainWords[2], (320 - this.mainWords[2].getWidth()) / 2, 134, 0);
        g.drawImage(this.wordGameTitle, (320 - this.wordGameTitle.getWidth()) / 2, 173, 0);
        
        
        g.drawImage(this.mainWords[3], (320 - this.mainWords[3].getWidth()) / 2, 212, 0);
	}
	
    /**
     * Draws the key help as a scrolling list: each line sits 21 pixels below the last, shifted up
     * by scrollOffset × 5, and is clipped above the bottom strip that holds the back label.
     */
    public void drawHelp(Graphics g) {
        final String[] helpLines = { "", "按键说明", "手机导向键", "上  上移", "下  下移", "左  左移", "右  右移", "中  确定", "", "左软键", "系统菜单", "右软键", "返回上一步", "数字键部分", "2 上移", "8 下移", "4 左移", "6 右移", "5 确定", "技能按键可用时", "按“1”释放技能", "无双按键可用时", "按“3”释放无双", "" };
        final int n = helpLines.length;
        final int u = 5;

        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 10; x++) {
                g.drawImage(this.menuBackground, x * 32, y * 32, 0);
            }
        }

        // With 24 lines, maxScroll = (24 × 23 − 240) / 5 = 312 / 5 = 62 by integer division.
        this.maxScroll = (n * 23 - 240) / u;
        g.setClip(0, 0, 320, 217);

        for (int i = 0; i < n; i++) {
            g.setColor(0);
            // Anchor 33 is BOTTOM|HCENTER, centering each line on x 160.
            g.drawString(helpLines[i], 160, 25 + i * 21 - this.scrollOffset * u, 33);
        }

        // The clip goes back to full screen so the back label below y 217 is visible.
        g.setClip(0, 0, 320, 240);
        g.drawString("返回", 320 - Fonts.smallFont.getFont().stringWidth("返回") - 5, 235, 68);
    }
	
    /**
     * Back resets scrollOffset so the next help or about view opens at the top. Up and down move
     * 15 units, 75 pixels; down is allowed only while scrollOffset is below maxScroll, e.g. 60
     * goes to 75 and then stops.
     */
    public void updateHelp() {
        int n;
        if (this.isJustPressed(65536) || GameCanvas.isRightSoftKey()) {
            this.screenState = 1;
            this.scrollOffset = 0;
		}
        else if (this.isJustPressed(65)) {
            n = 15;
            if (this.scrollOffset > 0) {
                this.scrollOffset = this.scrollOffset - n;
			}
		}
        else if (this.isJustPressed(4098) && this.scrollOffset < this.maxScroll) {
            n = 15;
            this.scrollOffset = this.scrollOffset + n;
		}
	}
	
    /**
     * Same layout as drawHelp with the lines starting at y 45; 12 lines give maxScroll (276 − 240)
     * / 5 = 7.
     */
    public void drawAbout(Graphics g) {
        final String[] aboutLines = { "封神猛将-晒化红颜瑶姬", "v1.0", "发行商", "示例市游戏", "开发有限公司", "客服电话", "000-00000000", "客服邮箱", "support@game.example", "更多精彩请访问", "http://www.game.example", " " };
        final int n = aboutLines.length;
        final int u = 5;

        for (int y = 0; y < 8; y++) {
            for (int x = 0; x < 10; x++) {
                g.drawImage(this.menuBackground, x * 32, y * 32, 0);
            }
        }

        this.maxScroll = (n * 23 - 240) / u;
        g.setClip(0, 0, 320, 217);

        for (int i = 0; i < n; i++) {
            g.setColor(0);
            g.drawString(aboutLines[i], 160, 45 + i * 21 - this.scrollOffset * u, 33);
        }

        g.setClip(0, 0, 320, 240);
        g.drawString("返回", 320 - Fonts.smallFont.getFont().stringWidth("返回") - 5, 235, 68);
    }
	
    /**
     * Like updateHelp but steps one unit, 5 pixels, so scrollOffset runs from 0 to 7 here.
     */
    public void updateAbout() {
        if (this.isJustPressed(65536) || GameCanvas.isRightSoftKey()) {
            this.screenState = 1;
            this.scrollOffset = 0;
		}
        else if (this.isJustPressed(65)) {
            if (this.scrollOffset > 0) {
                this.scrollOffset -= 1;
			}
		}
        else if (this.isJustPressed(4098) && this.scrollOffset < this.maxScroll) {
            this.scrollOffset  += 1;
		}
	}
	
    /**
     * Ignores the flag and drops every loaded image on any call: full sets go through
     * GraphicsUtil.release, while the scaled icons are only set to null. Screens then reload
     * lazily, and those that rely on skipAnimation need it to run again.
     */
    public void onVisibilityChanged(boolean visible) {
        if (this.moreGameImages != null) {
            for (int i = 0; i < this.moreGameImages.length; ++i) {
                GraphicsUtil.release(this.moreGameImages[i]);
                this.moreGameImages[i] = null;
			}
            this.moreGameImages = null;
		}
        if (this.menuBackground != null) {
            GraphicsUtil.release(this.menuBackground);
            this.menuBackground = null;
		}
        if (this.menuTitle != null) {
            GraphicsUtil.release(this.menuTitle);
            this.menuTitle = null;
		}
        if (this.wordGameTitle != null) {
            GraphicsUtil.release(this.wordGameTitle);
            this.wordGameTitle = null;
		}
        if (this.cursorImage != null) {
            GraphicsUtil.release(this.cursorImage);
            this.cursorImage = null;
		}
        if (this.levelPreview != null) {
            GraphicsUtil.release(this.levelPreview);
            this.levelPreview = null;
		}
        if (this.introImages != null) {
            for (int i = 0; i < this.introImages.length; ++i) {
                GraphicsUtil.release(this.introImages[i]);
                this.introImages[i] = null;
			}
            this.introImages = null;
		}
        if (this.wordBlocks != null) {
            for (int i = 0; i < this.wordBlocks.length; ++i) {
                GraphicsUtil.release(this.wordBlocks[i]);
                this.wordBlocks[i] = null;
			}
            this.wordBlocks = null;
		}
        if (this.mainWords != null) {
            for (int i = 0; i < this.mainWords.length; ++i) {
                GraphicsUtil.release(this.mainWords[i]);
                this.mainWords[i] = null;
			}
            this.mainWords = null;
		}
        if (this.itemImages != null) {
            for (int i = 0; i < this.itemImages.length; ++i) {
                GraphicsUtil.release(this.itemImages[i]);
                this.itemImages[i] = null;
			}
            this.itemImages = null;
		}

        if (this.blockImages != null) {
            for (int i = 0; i < this.blockImages.length; ++i) {
                GraphicsUtil.release(this.blockImages[i]);
                this.blockImages[i] = null;
			}
            this.blockImages = null;
		}
        if (this.bigBlockIcon != null) {
            this.bigBlockIcon = null;
		}
        
        if (this.mediumBlockIcon != null) {
            this.mediumBlockIcon = null;
		}
        if (this.wideBlockIcon != null) {
            this.wideBlockIcon = null;
		}
        if (this.smallBlockIcon != null) {
            this.smallBlockIcon = null;
		}
	}
	
	
	
	
}
