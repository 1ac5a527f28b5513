/*
 * Stand-in for the native PDF writer's path object (powermobia.pdfcreator): a stroked polyline.
 */
package powermobia.pdfcreator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPageContentStream;

public class Paths {
	private final List<int[]> points = new ArrayList<int[]>();
	private int color;
	private int width = 1;

	public int init() {
		points.clear();
		return 0;
	}

	public int setStrokeColor(int r, int g, int b) {
		color = (r << 16) | (g << 8) | b;
		return 0;
	}

	public int setStrokeWidth(int width) {
		this.width = width;
		return 0;
	}

	/** A move starts a new stroke; -1 in the third slot marks it. */
	public int moveTo(int x, int y) {
		points.add(new int[] { x, y, -1 });
		return 0;
	}

	public int lineTo(int x, int y) {
		points.add(new int[] { x, y, 0 });
		return 0;
	}

	public void destroy() {
		points.clear();
	}

	int draw(Page page) {
		try {
			PDPageContentStream cs = page.open();
			cs.setStrokingColor(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f,
					(color & 0xFF) / 255f);
			cs.setLineWidth(page.h(width));
			for (int[] p : points) {
				if (p[2] < 0)
					cs.moveTo(page.x(p[0]), page.y(p[1]));
				else
					cs.lineTo(page.x(p[0]), page.y(p[1]));
			}
			cs.stroke();
			Page.close(cs);
			return 0;
		} catch (IOException e) {
			return 1;
		}
	}
}
