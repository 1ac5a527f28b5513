/*
 * Stand-in for the maker's native PDF writer (powermobia.pdfcreator), handing the writing on to
 * Apache PDFBox. Objects are placed in pixels at the dpi given to init, origin top-left.
 */
package powermobia.pdfcreator;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;

import sun.misc.Unsafe;

public class Document {
	private static final Unsafe UNSAFE;
	private static final long INTEGER_VALUE;

	static {
		try {
			Field f = Unsafe.class.getDeclaredField("theUnsafe");
			f.setAccessible(true);
			UNSAFE = (Unsafe) f.get(null);
			INTEGER_VALUE = UNSAFE.objectFieldOffset(Integer.class.getDeclaredField("value"));
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	PDDocument pd;
	float xScale;
	float yScale;
	private String path;
	private final List<Page> pages = new ArrayList<Page>();

	/**
	 * Results go back in the Integer objects the caller passes (fresh new Integer(0)s, read after
	 * the call). Integer has no setter and reflection on its field is closed on Java 17, but
	 * sun.misc.Unsafe (module jdk.unsupported) may still write it.
	 */
	static void put(Integer out, int value) {
		UNSAFE.putInt(out, INTEGER_VALUE, value);
	}

	public int init(int xdpi, int ydpi, String path) {
		pd = new PDDocument();
		xScale = 72f / xdpi;
		yScale = 72f / ydpi;
		this.path = path;
		return 0;
	}

	/** Keys: 0 the making app, 2 the product, 3 the title. */
	public int setInfo(int key, String value) {
		PDDocumentInformation info = pd.getDocumentInformation();
		if (key == 0)
			info.setCreator(value);
		else if (key == 2)
			info.setProducer(value);
		else if (key == 3)
			info.setTitle(value);
		else
			return 1;
		return 0;
	}

	public Page addPage() {
		Page page = new Page(this);
		pd.addPage(page.pd);
		pages.add(page);
		return page;
	}

	public int getPageNum() {
		return pages.size();
	}

	public Page getPage(int index) {
		return pages.get(index);
	}

	/** Pages are drawn as objects are added, so one step is left: writing the file. */
	public int saveStart(Integer steps) {
		put(steps, 1);
		return 0;
	}

	/** A failed write removes what it wrote, and a save stopped before this step writes nothing. */
	public int saveDostep() {
		File file = new File(path);
		try {
			pd.save(file);
			return 0;
		} catch (IOException e) {
			file.delete();
			return 1;
		}
	}

	public void saveEnd() {
		if (pd != null) {
			try {
				pd.close();
			} catch (IOException e) {
			}
			pd = null;
		}
	}

	public void destroy() {
		saveEnd();
		pages.clear();
	}
}
