/*
 * Stand-in for the native PDF writer's text object (powermobia.pdfcreator): lays the text out in
 * lines no wider than the wrap width, measures them and draws them with the first font of the list
 * that has each character (characters none has are left out).
 */
package powermobia.pdfcreator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.util.Matrix;

import powermobia.utils.MPoint;
import powermobia.utils.MRect;

public class Text {
	private List<Font.Face> faces = new ArrayList<Font.Face>();
	private String text = "";
	private int size;
	private int charSpace;
	private int wordSpace;
	private int lineSpace;
	private boolean wordWrap;
	private int wrapWidth;
	private int color;
	private MRect clip;
	private int x;
	private int y;
	private List<String> lines;
	private List<Float> widths;

	public int init() {
		return 0;
	}

	public int SetFontList(Font[] fonts) {
		faces.clear();
		for (Font font : fonts)
			if (font.face != null)
				faces.add(font.face);
		lines = null;
		return faces.isEmpty() ? 1 : 0;
	}

	public int setText(String text) {
		this.text = text;
		lines = null;
		return 0;
	}

	/**
	 * 4097 size, 4098 char space, 4099 word space, 4100 line space (pixels), 4101 word wrap (breaks
	 * at spaces; off, at any character), 4102 wrap width, 4103 text colour 0xRRGGBB, 4104 outline
	 * colour (text is filled only), 4105 align (left only), 4106 clip rect in page pixels.
	 */
	public int setProp(int id, Object value) {
		switch (id) {
		case 4097:
			size = (Integer) value;
			break;
		case 4098:
			charSpace = (Integer) value;
			break;
		case 4099:
			wordSpace = (Integer) value;
			break;
		case 4100:
			lineSpace = (Integer) value;
			break;
		case 4101:
			wordWrap = (Boolean) value;
			break;
		case 4102:
			wrapWidth = (Integer) value;
			break;
		case 4103:
			color = (Integer) value;
			return 0;
		case 4104:
			return 0;
		case 4105:
			return (Integer) value == 0 ? 0 : 1;
		case 4106:
			clip = (MRect) value;
			return 0;
		default:
			return 1;
		}
		lines = null;
		return 0;
	}

	public int setPosition(MPoint pt) {
		x = pt.x;
		y = pt.y;
		return 0;
	}

	public int getSize(Integer width, Integer height) {
		layout();
		MRect r = getLineBound(0, lines.size() - 1);
		Document.put(width, r.right - r.left);
		Document.put(height, r.bottom - r.top);
		return 0;
	}

	public int getLineCount() {
		layout();
		return lines.size();
	}

	/** The rect of lines first..last in page pixels, empty at the position for no lines. */
	public MRect getLineBound(int first, int last) {
		layout();
		first = Math.max(first, 0);
		last = Math.min(last, lines.size() - 1);
		if (first > last)
			return new MRect(x, y, x, y);
		float w = 0;
		for (int i = first; i <= last; i++)
			w = Math.max(w, widths.get(i));
		return new MRect(x, top(first), x + (int) Math.ceil(w), top(last) + lineHeight());
	}

	/** The last line whose bottom is at or above yMax, or -1. */
	public int getLineBoundedByPosYMax(int x, int yMax) {
		layout();
		int line = -1;
		while (line + 1 < lines.size() && top(line + 1) + lineHeight() <= yMax)
			line++;
		return line;
	}

	public void destroy() {
		lines = null;
	}

	private int lineHeight() {
		return Math.round(size * 1.17f);
	}

	private int top(int line) {
		return y + line * (lineHeight() + lineSpace);
	}

	private Font.Face face(int codePoint) {
		for (Font.Face face : faces)
			if (face.has(codePoint))
				return face;
		return null;
	}

	/** Advance in pixels, char space included; word space follows each space. */
	private float advance(int codePoint) {
		Font.Face face = face(codePoint);
		if (face == null)
			return 0;
		return face.width(codePoint) * size / 1000f + charSpace
				+ (codePoint == ' ' ? wordSpace : 0);
	}

	private void layout() {
		if (lines != null)
			return;
		lines = new ArrayList<String>();
		widths = new ArrayList<Float>();
		if (text.length() == 0)
			return;
		for (String para : text.split("\r\n|\r|\n", -1)) {
			int start = 0;
			int lastSpace = -1;
			float w = 0;
			int i = 0;
			while (i < para.length()) {
				int cp = para.codePointAt(i);
				float a = advance(cp);
				if (i > start && w + a - charSpace > wrapWidth) {
					int end = wordWrap && lastSpace >= start ? lastSpace + 1 : i;
					addLine(para.substring(start, end));
					start = i = end;
					lastSpace = -1;
					w = 0;
					continue;
				}
				if (cp == ' ')
					lastSpace = i;
				w += a;
				i += Character.charCount(cp);
			}
			addLine(para.substring(start));
		}
	}

	private void addLine(String line) {
		float w = 0;
		for (int i = 0; i < line.length(); i += Character.charCount(line.codePointAt(i)))
			w += advance(line.codePointAt(i));
		lines.add(line);
		widths.add(line.length() > 0 ? Math.max(0, w - charSpace) : 0);
	}

	/**
	 * Lines outside the clip are left out. Runs of one font are shown from their own start, so
	 * spaces are only advanced over.
	 */
	int draw(Page page) {
		layout();
		try {
			PDPageContentStream cs = page.open();
			if (clip != null) {
				cs.addRect(page.x(clip.left), page.y(clip.bottom), page.w(clip.right - clip.left),
						page.h(clip.bottom - clip.top));
				cs.clip();
			}
			cs.setNonStrokingColor(((color >> 16) & 0xFF) / 255f, ((color >> 8) & 0xFF) / 255f,
					(color & 0xFF) / 255f);
			cs.beginText();
			cs.setCharacterSpacing(page.w(charSpace));
			for (int l = 0; l < lines.size(); l++) {
				if (clip != null && (top(l) + lineHeight() <= clip.top || top(l) >= clip.bottom))
					continue;
				String line = lines.get(l);
				float baseline = top(l) + size * 0.93f;
				float cx = x;
				int i = 0;
				while (i < line.length()) {
					int cp = line.codePointAt(i);
					Font.Face face = face(cp);
					if (face == null || cp == ' ') {
						cx += advance(cp);
						i += Character.charCount(cp);
						continue;
					}
					int end = i;
					float w = 0;
					while (end < line.length()) {
						int c = line.codePointAt(end);
						if (c == ' ' || face(c) != face)
							break;
						w += advance(c);
						end += Character.charCount(c);
					}
					cs.setFont(face.font(page.doc.pd), page.h(size));
					cs.setTextMatrix(Matrix.getTranslateInstance(page.x(cx), page.y(baseline)));
					cs.showText(line.substring(i, end));
					cx += w;
					i = end;
				}
			}
			cs.endText();
			Page.close(cs);
			return 0;
		} catch (IOException | IllegalArgumentException e) {
			return 1;
		}
	}
}
