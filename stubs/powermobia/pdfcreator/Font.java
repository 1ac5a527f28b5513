/*
 * Stand-in for the native PDF writer's font (powermobia.pdfcreator). The ids of the font list pick
 * Helvetica of the standard 14, then TrueType files of the machine (Debian fonts-dejavu-core, and
 * fonts-droid-fallback for CJK) for what Helvetica cannot encode.
 */
package powermobia.pdfcreator;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.fontbox.ttf.CmapLookup;
import org.apache.fontbox.ttf.TTFParser;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.io.RandomAccessReadBufferedFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

public class Font {
	private static final Map<Integer, Face> FACES = new HashMap<Integer, Face>();
	Face face;

	/** Returns non-zero when the id is unknown or its font file cannot be read. */
	public int init(int id) {
		synchronized (FACES) {
			if (!FACES.containsKey(id))
				FACES.put(id, Face.load(id));
			face = FACES.get(id);
		}
		return face == null ? 1 : 0;
	}

	/** Only the regular style (0) is drawn. */
	public int setStyle(int style) {
		return style == 0 ? 0 : 1;
	}

	/** Widths are in thousandths of the font size, as in PDF. */
	static final class Face {
		private final PDFont standard;
		private final TrueTypeFont ttf;
		private final CmapLookup cmap;
		private PDDocument owner;
		private PDFont embedded;

		private Face(PDFont standard, TrueTypeFont ttf) throws IOException {
			this.standard = standard;
			this.ttf = ttf;
			cmap = ttf == null ? null : ttf.getUnicodeCmapLookup();
		}

		static Face load(int id) {
			String file;
			if (id == 0x2009)
				return face(new PDType1Font(Standard14Fonts.FontName.HELVETICA), null);
			else if (id == 0x2110)
				file = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";
			else if (id == 0x2101)
				file = "/usr/share/fonts/truetype/droid/DroidSansFallbackFull.ttf";
			else
				return null;
			if (!new File(file).exists())
				return null;
			try {
				return face(null, new TTFParser().parse(new RandomAccessReadBufferedFile(file)));
			} catch (IOException e) {
				return null;
			}
		}

		private static Face face(PDFont standard, TrueTypeFont ttf) {
			try {
				return new Face(standard, ttf);
			} catch (IOException e) {
				return null;
			}
		}

		boolean has(int codePoint) {
			if (cmap != null)
				return cmap.getGlyphId(codePoint) != 0;
			try {
				standard.encode(new String(Character.toChars(codePoint)));
				return true;
			} catch (IllegalArgumentException | IOException e) {
				return false;
			}
		}

		float width(int codePoint) {
			try {
				if (cmap != null)
					return ttf.getAdvanceWidth(cmap.getGlyphId(codePoint)) * 1000f
							/ ttf.getUnitsPerEm();
				return standard.getStringWidth(new String(Character.toChars(codePoint)));
			} catch (IOException e) {
				return 0;
			}
		}

		/** TrueType faces are embedded as subsets, once per document. */
		PDFont font(PDDocument pd) throws IOException {
			if (ttf == null)
				return standard;
			if (owner != pd) {
				embedded = PDType0Font.load(pd, ttf, true);
				owner = pd;
			}
			return embedded;
		}
	}
}
