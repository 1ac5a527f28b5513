/*
 * Stand-in for the image engine's memory stream (powermobia.utils): holds the bytes it is opened on.
 */
package powermobia.utils;

public class MStream {
	byte[] data;

	public void open(byte[] data) {
		this.data = data;
	}

	public void close() {
		data = null;
	}

	/** For the PDF writer's stand-in, which reads images from a stream. */
	public byte[] getData() {
		return data;
	}
}
