/*
 * Measures how tall a font's glyphs really are. The constructor draws a sample string black on
 * white offscreen once, and the first and last rows holding dark pixels give glyphHeight and the
 * margins. The chapter getters just return fixed story text.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * 通过绘制样本汉字测量字形实际占用的高度及上下留白
 */
public class FontMeasure {
	private Font font;
	private int glyphHeight;
	private int textTop;
	private int textBottom;

	public FontMeasure(int face, int style, int size) {
		this(Font.getFont(face, style, size));
	}

	public FontMeasure(Font font) {
		this.font = font;
		measureSample();
	}

	public void applyFont(Graphics graphics) {
		graphics.setFont(font);
	}

	public int getGlyphHeight() {
		return glyphHeight;
	}

	public Font getFont() {
		return font;
	}

	private void measureSample() {
		measure("汉字");
	}

	private void measure(String str) {
		int padding = 2;
		// Two pixels of padding on each side keep ink off the image edge, and the rows found later
		// subtract it so they count from the font's top.
		int width = font.stringWidth(str) + 2 * padding;
		int height = font.getHeight() + 2 * padding;
		Image img = Image.createImage(width, height);
		Graphics g = img.getGraphics();
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, width, height);
		g.setColor(0);
		g.drawString(str, padding, padding, Graphics.TOP | Graphics.LEFT);

		// 找出最上与最下的深色像素所在行
		int[] rgb = new int[width * height];
		img.getRGB(rgb, 0, width, 0, 0, width, height);

		int gray = 0x808080;

		for (int index = 0; index < rgb.length; index++) {
			// With alpha masked off, comparing the packed value with 0x808080 depends mainly on
			// the red byte.
			if ((rgb[index] & 0x00FFFFFF) < gray) {
				textTop = (index / width) - padding;
				break;
			}
		}

		for (int index = rgb.length - 1; index >= 0; index--) {
			if ((rgb[index] & 0x00FFFFFF) < gray) {
				textBottom = (index / width) - padding;
				break;
			}
		}

		// glyphHeight holds the count of inked rows, the last dark row minus the first plus one.
		glyphHeight = textBottom - textTop + 1;
		// From here textBottom holds the space below the ink, not a row index: font height 16 with
		// last dark row 13 gives 3. If no pixel is dark, both rows stay 0 on a new object and
		// glyphHeight is 1.
		textBottom = font.getHeight() - textBottom;
	}
	
	
	public String getIntro() {
		return
		"商朝末年,"
		+ "世间出了一位传世美女,"
		+ "名唤妲己。"
		+ "其貌之美引得众英雄为其折腰，"
		+ "而商纣王更是将其揽为贵妃，招入宫中。"
		+ "而我们的主角杨戬也因此按耐不住，终于决定下山。"
		+ "一日，朝歌城中…";
	}
	
	public String getChapterOne() {
		return "话说杨戬因与妲己偷欢而遭到纣王的追捕，一日逃至牧野山下…";
	}

	public String getChapterTwo() {
		return "杨戬在牧业山下救了山贼女子后，便与之成亲并做起了山大王的行当。一日，一行西岐人马正在押送途中…";
	}

	public String getChapterThree() {
		return "哪吒在被杨戬俘获后，对其本领甚是佩服，整日劝其归顺西岐，美女钱财大大的有。杨戬终不堪哪吒声泪俱下的说辞而一口答应。一日，杨戬来到西岐…";
	}

	public String getChapterFour() {
		return "武王的西岐兵马在杨戬加入后势如破竹，连战连捷，终于打到了朝歌...";
	}

	public String getChapterFive() {
		return "话说杨戬虽打败了纣王，但并不畅快。当其正欲将妲己纳为后宫时，申公豹突然出现将妲己掳走，并留下了昆仑山见的话语。数日后，杨戬终于赶到了昆仑山下…";
	}
	
	

}
