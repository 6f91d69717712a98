/*
 * Base class for screens driven by GameCanvas. render is called each frame with the visibility and
 * runs a warm-up step while frameCount is below 100. It then applies any state change requested
 * through pendingState before drawing content.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 功能划分，屏幕类
 */
public abstract class Scene implements Fonts {

	protected int currentState = -1;//当前状态

	protected int previousState;//上一个状态

	/**
	 * Integer.MIN_VALUE marks that no state change is waiting; commitState resets it after moving
	 * the current state into previousState.
	 */
	protected int pendingState = Integer.MIN_VALUE;//待改状态

	public int frameCount = 0;//帧计数器

	protected boolean visible = true;//可见

	protected void changeScene(Scene scene, boolean save) {
		GameCanvas.setScreen(scene, save);
	}

	private void commitState() {
		previousState = currentState;
		currentState = pendingState;
		pendingState = Integer.MIN_VALUE;
	}

	public void onKeyPressed(int key) {
	}

	public void onKeyReleased(int key) {
	}

	protected boolean isReady() {
		return true;
	}

	public void skipAnimation() {
		frameCount = 100;
	}

	public void onVisibilityChanged(boolean visible) {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	//绘制界面
	public final void render(boolean visible, Graphics g) {
		// While hidden, isPressed and isJustPressed return false, and no key is consumed.
		this.visible = visible;
		//1.若当前帧计数器小于100
		if (frameCount < 100) {
			//若事件资源加载就绪
			if (isReady()) {
				// A ready scene draws only its overlay this frame. frameCount ends at 101, so
				// later frames skip straight to content unless frameCount is lowered again.
				renderOverlay(g);
				skipAnimation();//跳过动画
				++frameCount;
				return;
			}
			//未就绪时直接跳到动画结束
			while (frameCount < 100) {
				skipAnimation();
			}
		}
		
		//2.记录状态，渲染内容
		if (pendingState != Integer.MIN_VALUE) {
			commitState();
		}

		renderContent(g);
	}

	public final boolean isPressed(int key) {
		return visible && GameCanvas.consumeKey(key);
	}

	public final boolean isJustPressed(int key) {
		return visible && GameCanvas.isKeyJustPressed(key);
	}

	protected void renderOverlay(Graphics g) {
	}

	protected abstract void renderContent(Graphics g);


}
