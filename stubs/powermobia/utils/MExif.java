/*
 * Stand-in for the image engine's EXIF accessor (powermobia.utils) over android.media.ExifInterface:
 * reads the tags of a JPEG file or stream, and writes tags back to a file.
 */
package powermobia.utils;

import android.media.ExifInterface;

import java.io.ByteArrayInputStream;
import java.io.IOException;

public class MExif {
	private final String path;
	private final MStream stream;
	private ExifInterface exif;

	public MExif(MStream stream) {
		this.path = null;
		this.stream = stream;
	}

	public MExif(String path) {
		this.path = path;
		this.stream = null;
	}

	public int init() {
		try {
			exif = path != null ? new ExifInterface(path) : new ExifInterface(new ByteArrayInputStream(stream.data));
			return 0;
		} catch (IOException | RuntimeException e) {
			exif = null;
			return -1;
		}
	}

	/**
	 * The tag's value as bytes (one byte for a short such as 274, orientation), or null when absent
	 * (ExifInterface reports a missing orientation as 0, undefined).
	 */
	public Object getFieldData(int tag) {
		if (exif == null) {
			return null;
		}
		int value = exif.getAttributeInt(name(tag), -1);
		return value <= 0 ? null : new byte[] { (byte) value };
	}

	public int setFieldData(int tag, Object value) {
		if (exif == null) {
			return -1;
		}
		exif.setAttribute(name(tag), String.valueOf(value));
		return 0;
	}

	public int apply() {
		try {
			exif.saveAttributes();
			return 0;
		} catch (IOException | RuntimeException e) {
			return -1;
		}
	}

	private static String name(int tag) {
		return tag == 274 ? ExifInterface.TAG_ORIENTATION : null;
	}
}
