/*
 * Stand-in for the image engine's rectangle type (powermobia.utils), a plain value as the callers
 * use it.
 */
package powermobia.utils;

public class MRect {
	public int left;
	public int top;
	public int right;
	public int bottom;

	public MRect() {
	}

	public MRect(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	public int width() {
		return right - left;
	}

	public int height() {
		return bottom - top;
	}

	public void offset(int dx, int dy) {
		left += dx;
		right += dx;
		top += dy;
		bottom += dy;
	}
}
