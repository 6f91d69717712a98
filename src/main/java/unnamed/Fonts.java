package unnamed;

/**
 * 字体描述常量集中管理
 */
public interface Fonts
{
    /** 小字体 */
    FontMeasure smallFont = new FontMeasure(0, 0, 8);
    /** 大字体 */
    FontMeasure largeFont = new FontMeasure(0, 0, 16);
    /** 微小字体 */
    FontMeasure miniFont = new FontMeasure(0, 0, 8);

    /** 英文字符高度 */
    int smallHeight = smallFont.getGlyphHeight();
    /** CJK 字符宽度 */
    int cjkWidth = smallFont.getFont().stringWidth("\u4e2d");
    /** 行高 */
    int lineHeight = smallHeight + 2;
}
