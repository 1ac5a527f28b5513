/*
 * Stand-in for the native PDF writer's annotation (powermobia.pdfcreator): a borderless link area
 * that opens a URI.
 */
package powermobia.pdfcreator;

import java.io.IOException;
import java.util.List;

import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

import powermobia.utils.MPoint;

public class Annotation {
	private String uri;
	private int x;
	private int y;
	private int width;
	private int height;

	public int init(String uri) {
		this.uri = uri;
		return 0;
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
		uri = null;
	}

	int draw(Page page) {
		PDActionURI action = new PDActionURI();
		action.setURI(uri);
		PDBorderStyleDictionary border = new PDBorderStyleDictionary();
		border.setWidth(0);
		PDAnnotationLink link = new PDAnnotationLink();
		link.setAction(action);
		link.setBorderStyle(border);
		link.setRectangle(new PDRectangle(page.x(x), page.y(y + height), page.w(width),
				page.h(height)));
		try {
			List<PDAnnotation> annotations = page.pd.getAnnotations();
			annotations.add(link);
			page.pd.setAnnotations(annotations);
			return 0;
		} catch (IOException e) {
			return 1;
		}
	}
}
