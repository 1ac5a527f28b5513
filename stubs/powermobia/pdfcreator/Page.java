/*
 * Stand-in for the native PDF writer's page (powermobia.pdfcreator): a PDFBox page sized in pixels,
 * on which each added object is drawn at once.
 */
package powermobia.pdfcreator;

import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;

public class Page {
	final Document doc;
	final PDPage pd = new PDPage();
	private int height;

	Page(Document doc) {
		this.doc = doc;
	}

	public int setSize(int width, int height) {
		this.height = height;
		pd.setMediaBox(new PDRectangle(w(width), h(height)));
		return 0;
	}

	public int addObject(Text text) {
		return text.draw(this);
	}

	public int addObject(Image image) {
		return image.draw(this);
	}

	public int addObject(Paths paths) {
		return paths.draw(this);
	}

	public int addObject(Annotation annotation) {
		return annotation.draw(this);
	}

	/** A content stream appended to the page; the object's drawing keeps its state within it. */
	PDPageContentStream open() throws IOException {
		PDPageContentStream cs = new PDPageContentStream(doc.pd, pd,
				PDPageContentStream.AppendMode.APPEND, true, false);
		cs.saveGraphicsState();
		return cs;
	}

	static void close(PDPageContentStream cs) throws IOException {
		cs.restoreGraphicsState();
		cs.close();
	}

	float x(float px) {
		return px * doc.xScale;
	}

	float y(float px) {
		return (height - px) * doc.yScale;
	}

	float w(float px) {
		return px * doc.xScale;
	}

	float h(float px) {
		return px * doc.yScale;
	}
}
