/*
 * Stand-in for the image engine's point type (powermobia.utils), a plain value as the callers use it.
 */
package powermobia.utils;

public class MPoint {
	public int x;
	public int y;

	public MPoint() {
	}

	public MPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
