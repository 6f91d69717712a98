/*
 * Scales an image by nearest-neighbour sampling. scaleImage builds a table of source rows for each
 * output row and a table of source columns for each output column, then fills the output pixel
 * array from them and wraps it in a new image with alpha. drawImageRegion only forwards to
 * drawRegion with a top-left anchor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageUtils {

	public static final short[] ORDER_MAP = {
		0, 2,
		1, 3
	};
	private static int[] bmpBuffer = null;

	
	/**
	 * 裁剪
	 */
	public static void drawImageRegion(Image img, int x_src,
			int y_src, int width, int height, int transform, int x_dest,
			int y_dest, Graphics g) {

		g.drawRegion(img, x_src, y_src, width, height, transform, x_dest,
				y_dest, Graphics.TOP | Graphics.LEFT);
	}

	public static Image scaleImage(Image src_i, int newWidth, int newHeight) {
		int width, height;
		int x, y;
		int xd, yd;
		int sfrom, dfrom;
		int slast;
		int ix = 0, jx = 0;
		int prevSourceRow, sourceRowStart;
		int counter;
		int[] pPixel = null;
		int[] sPixel;
		int[] dPixel;

		int[] xlate1 = null;
		int[] xlate2 = null;

		int[] iup;


		// get the pixels of src_i
		width = src_i.getWidth();
		height = src_i.getHeight();

		pPixel = new int[width * height];
		src_i.getRGB(pPixel, 0, width, 0, 0, width, height);

		xd = yd = 0;
		xlate1 = new int[newHeight];
		xlate2 = new int[newWidth];

		sfrom = 0;
		dfrom = 0;
		slast = (height > newHeight) ? height : newHeight;
		// Two accumulators step over the larger of the two heights, advancing the source row when
		// yd overflows and the output row when ix does. Scaling height 2 to 4 maps the output rows
		// to source rows 0, 0, 1, 1.
		for (x = 0; x <= slast; x++) {
			xlate1[dfrom] = sfrom;
			yd += height;
			ix += newHeight;
			if (yd > slast) {
				yd -= slast;
				sfrom++;
			}
			if (ix > slast) {
				ix -= slast;
				dfrom++;
			}
		}
		sfrom = 0;
		dfrom = 0;
		slast = (width > newWidth) ? width : newWidth;
		// Columns are mapped into xlate2 the same way.
		for (x = 0; x <= slast; x++) {
			xlate2[dfrom] = (short) sfrom;
			xd += width;
			jx += newWidth;
			if (xd > slast) {
				xd -= slast;
				sfrom++;
			}
			if (jx > slast) {
				jx -= slast;
				dfrom++;
			}
		}

		// .......... scale vertically ..........
		dPixel = new int[newWidth * newHeight];
		sPixel = pPixel;
		dfrom = 0;
		// prevSourceRow is the source row of the previous output row, and -1 forces the first row to be
		// sampled.
		prevSourceRow = -1;
		for (y = 0; y < newHeight; y++) {
			// An output row that shares its source row with the previous output row is copied from
			// that row rather than sampled again.
			if (prevSourceRow == xlate1[y]) {
				System.arraycopy(dPixel, dfrom - newWidth, dPixel, dfrom,
						newWidth);
			} else {

				counter = 0;
				iup = xlate2;
				sourceRowStart = xlate1[y] * width;
				for (x = 0; x < newWidth; x++) {
					dPixel[dfrom + counter] = sPixel[sourceRowStart + iup[x]];
					counter++;
				}
			}
			prevSourceRow = xlate1[y];
			dfrom += newWidth;
		}
		// return the image
		return Image.createRGBImage(dPixel, newWidth, newHeight, true);

	}

}
