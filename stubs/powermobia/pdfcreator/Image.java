/*
 * Stand-in for the native PDF writer's image (powermobia.pdfcreator). JPEG data is embedded as it
 * is; other images are decoded with BitmapFactory and embedded as deflated RGB over white.
 */
package powermobia.pdfcreator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.DeflaterOutputStream;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.color.PDColorSpace;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceCMYK;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceGray;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import powermobia.utils.MPoint;
import powermobia.utils.MStream;

public class Image {
	private byte[] data;
	private COSName filter;
	private PDColorSpace space;
	private int imageWidth;
	private int imageHeight;
	private int x;
	private int y;
	private int width;
	private int height;
	private PDDocument owner;
	private PDImageXObject xobject;

	/** Type 2 is JPEG and 8 PNG; the data itself decides how it is read. */
	public int init(int type, String file) {
		try {
			return load(Files.readAllBytes(new File(file).toPath()));
		} catch (IOException e) {
			return 1;
		}
	}

	public int init(int type, MStream stream) {
		return load(stream.getData());
	}

	public int setPosition(MPoint pt) {
		x = pt.x;
		y = pt.y;
		return 0;
	}

	public int setSize(int width, int height) {
		this.width = width;
		this.height = height;
		return 0;
	}

	public void destroy() {
		data = null;
		xobject = null;
		owner = null;
	}

	private int load(byte[] bytes) {
		if (bytes == null)
			return 1;
		if (readJpegHeader(bytes)) {
			data = bytes;
			filter = COSName.DCT_DECODE;
			return 0;
		}
		Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		if (bmp == null)
			return 1;
		imageWidth = bmp.getWidth();
		imageHeight = bmp.getHeight();
		int[] argb = new int[imageWidth * imageHeight];
		bmp.getPixels(argb, 0, imageWidth, 0, 0, imageWidth, imageHeight);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
			for (int p : argb) {
				int a = p >>> 24;
				for (int shift = 16; shift >= 0; shift -= 8)
					z.write((((p >> shift) & 0xFF) * a + 255 * (255 - a)) / 255);
			}
		} catch (IOException e) {
			return 1;
		}
		data = out.toByteArray();
		filter = COSName.FLATE_DECODE;
		space = PDDeviceRGB.INSTANCE;
		return 0;
	}

	/** Size and colour components from the JPEG's start-of-frame segment. */
	private boolean readJpegHeader(byte[] b) {
		if (b.length < 4 || (b[0] & 0xFF) != 0xFF || (b[1] & 0xFF) != 0xD8)
			return false;
		int i = 2;
		while (i + 9 < b.length && (b[i] & 0xFF) == 0xFF) {
			int marker = b[i + 1] & 0xFF;
			if (marker == 0xFF) {
				i++;
				continue;
			}
			if (marker >= 0xC0 && marker <= 0xCF && marker != 0xC4 && marker != 0xC8
					&& marker != 0xCC) {
				imageHeight = ((b[i + 5] & 0xFF) << 8) | (b[i + 6] & 0xFF);
				imageWidth = ((b[i + 7] & 0xFF) << 8) | (b[i + 8] & 0xFF);
				int components = b[i + 9] & 0xFF;
				space = components == 1 ? PDDeviceGray.INSTANCE
						: components == 4 ? PDDeviceCMYK.INSTANCE : PDDeviceRGB.INSTANCE;
				return true;
			}
			i += 2 + (((b[i + 2] & 0xFF) << 8) | (b[i + 3] & 0xFF));
		}
		return false;
	}

	/** Embedded once per document, however many pages show it. */
	int draw(Page page) {
		try {
			if (owner != page.doc.pd) {
				xobject = new PDImageXObject(page.doc.pd, new ByteArrayInputStream(data), filter,
						imageWidth, imageHeight, 8, space);
				owner = page.doc.pd;
			}
			PDPageContentStream cs = page.open();
			cs.drawImage(xobject, page.x(x), page.y(y + height), page.w(width), page.h(height));
			Page.close(cs);
			return 0;
		} catch (IOException e) {
			return 1;
		}
	}
}
