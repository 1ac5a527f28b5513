/*
 * Builds a PDF from a workspace's non-audio pages on a background thread and reports progress and
 * the outcome to a Handler. StartSave records the settings, reads the display metrics, opens a
 * fresh Document at the target path and starts CreatePDFThread. The thread sizes the page, builds
 * shared header and footer objects, adds a page per item whose image file exists (plus overflow
 * pages for long comments), numbers all pages, then drives the library's step-wise save. Progress
 * runs up to 50 while pages are added and up to 100 while saving, and an end message carries the
 * final state. setCancle stops the loop between units of work, and EndSave waits for the thread
 * and closes the Document.
 */
package com.arcsoft.arcnote;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import powermobia.pdfcreator.Annotation;
import powermobia.pdfcreator.Document;
import powermobia.pdfcreator.Font;
import powermobia.pdfcreator.Image;
import powermobia.pdfcreator.Page;
import powermobia.pdfcreator.Paths;
import powermobia.pdfcreator.Text;
import powermobia.utils.MPoint;
import powermobia.utils.MRect;
import powermobia.utils.MStream;

public class PDFSave {
	private CreatePDFThread mThread = null;
	/**
	 * Page source. The caller supplies it in StartSave, but when misOpen is true run replaces it
	 * with a manager loaded from the database, and end() then syncs and destroys that one.
	 */
	private PageListManager mphotosMg = null;
	/**
	 * Output document. StartSave creates it, the worker fills it, and saveEnd plus destroy run
	 * only in StartSave (for an earlier run) or in EndSave.
	 */
	private Document mpdfcreator = null;
	private Context mcontext = null;
	/**
	 * Phase flag. It is false while items are being placed and becomes true once all pages exist
	 * and saveStart has been called; from then on each loop pass performs one saveDostep.
	 */
	private boolean misAddEnd = false;
	/**
	 * Keeps the worker loop going. StartSave sets it just before the thread starts, and setCancle,
	 * any failure or the final save step clears it.
	 */
	private boolean isThreanRun = false;
	private String mjsWorkSpaceName = null;
	private String mTitle = null;
	private String tag = "PDFSave";
	private Handler mHandler = null;
	/**
	 * Sent as arg1 of the end message. StartSave resets it to the error value, so a run that
	 * reaches neither success nor cancel reports an error.
	 */
	private int savestate = PictureNoteGlobalDef.MSG_Notify_SAVE_ERROR;
	private boolean misOpen = true;
	private String mjsPdffilePath = null;
	/**
	 * Page size in pixels at the display density, computed in init from the chosen paper size;
	 * every layout value below derives from it.
	 */
	private int PDFPAGEWIDTH = 0;
	private int PDFPAGEHEIGH = 0;
	private DisplayMetrics metric = null;
	private List<PageListItem> mlistpageItem = new ArrayList<PageListItem>();
	private String mpdfsize = null;
	private int mFontStyle = 0;
	private int mFontColor = 0;
	/**
	 * Layout values in pixels, set in init as fractions of one page side. blank1 is the side
	 * margin and the top line's y, blank2 a small gap, blank34 the wrap width of footer texts,
	 * blank5 the footer band, blank6 the logo side and blank7 the gap beside the logo.
	 */
	private int blank1 = 0;
	private int blank2 = 0;
	private int blank34 = 0;
	private int blank5 = 0;
	private int blank6 = 0;
	private int blank7 = 0;
	/**
	 * Wrap width for the title, and, minus the logo, for the logo texts.
	 */
	private int titleWrapWidth = 0;
	private int titleFontSize = 0;
	/**
	 * Built once per run and added to every page. They must stay alive until all pages, overflow
	 * ones included, exist, and they are destroyed just before saveStart.
	 */
	private Paths bottomLine = null;
	private Paths topLine = null;
	private Image rcLOGOImage = null;
	private Image rcQRImage = null;
	private Text titleText = null;
	private Text linkText = null;
	private Text advertText = null;
	private Text logoText = null;
	private Text timeText = null;
	private Annotation hAnnot = null;
	private Annotation qrAnnot = null;
	/**
	 * Used only by createImage, where they choose both the Bitmap compression format and the
	 * matching in-memory type code.
	 */
	private final int IMAGE_TYPE_JPEG = 1;
	private final int IMAGE_TYPE_PNG = 2;

	/**
	 * Worker that owns the whole build. Its loop handles one item or one save step per pass, so a
	 * cancel is noticed between them.
	 */
	public class CreatePDFThread extends Thread {
		Integer savetalsteps;
		/**
		 * i counts saveDostep calls in the save phase; j indexes the next entry of mlistpageItem
		 * to place.
		 */
		int i = 0;
		int j = 0;
		int res = 0;
		int itotalImage = 0;
		/**
		 * Progress added per item or save step. fiCurProgress accumulates it as a float so that
		 * fractions such as 50/3 = 16.67 are not lost before truncation.
		 */
		float iEach = 0;
		float fiCurProgress = 0;
		int iCurProgress = 0;
		Integer dwCharSpace = new Integer(3);
		Integer dwWordSpace = new Integer(5);
		Integer dwLineSpace = new Integer(10);
		boolean bWordWrap = false;
		Integer dwAlign = new Integer(0);
		int[] arrayID = new int[3];
		/**
		 * Stroke width of both rules, also used to lift the bottom rule above the footer band.
		 */
		int lineWidth = 4;

		/**
		 * Resets the counters, computes the page size and margins, and collects the printable
		 * items. It must run before any create* method, because they all read the values set here.
		 */
		public void init() {
			i = 0;
			j = 0;
			res = 0;
			// This count includes audio items, which the loop below filters out.
			itotalImage = mphotosMg.getPageNum();
			arrayID[0] = 0x2009;
			arrayID[1] = 0x2110;
			arrayID[2] = 0x2101;
			fiCurProgress = 0;
			iCurProgress = 0;
			savetalsteps = new Integer(0);
			misAddEnd = false;
			// Each size id converts its width and height constants to pixels as dpi × value ÷
			// InchTomillimeter, and the _LANS ids swap the two. If the conversion gives 2645 for
			// the A4 width constant and 3741 for the height constant, A4 yields 2645×3741 and
			// A4_LANS 3741×2645. An id that matches nothing leaves the sizes from an earlier run,
			// which are zero at first.
			int ipdfsize = UTILS.getPDF_SIZE(mpdfsize);
			if (ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_A4) {
				PDFPAGEWIDTH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_A4_W / PictureNoteGlobalDef.InchTomillimeter);
				PDFPAGEHEIGH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_A4_H / PictureNoteGlobalDef.InchTomillimeter);
				android.util.Log.d(tag, "encode to A4");
			}
			if (ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_A4_LANS) {
				PDFPAGEHEIGH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_A4_W / PictureNoteGlobalDef.InchTomillimeter);
				PDFPAGEWIDTH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_A4_H / PictureNoteGlobalDef.InchTomillimeter);
				android.util.Log.d(tag, "encode to A4");
			} else if (ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_B4) {
				PDFPAGEWIDTH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_B4_W / PictureNoteGlobalDef.InchTomillimeter);
				PDFPAGEHEIGH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_B4_H / PictureNoteGlobalDef.InchTomillimeter);
				android.util.Log.d(tag, "encode to B4");
			} else if (ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_B4_LANS) {
				PDFPAGEHEIGH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_B4_W / PictureNoteGlobalDef.InchTomillimeter);
				PDFPAGEWIDTH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_B4_H / PictureNoteGlobalDef.InchTomillimeter);
				android.util.Log.d(tag, "encode to B4");
			} else if (ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_A5) {
				PDFPAGEWIDTH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_A5_W / PictureNoteGlobalDef.InchTomillimeter);
				PDFPAGEHEIGH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_A5_H / PictureNoteGlobalDef.InchTomillimeter);
				android.util.Log.d(tag, "encode to A5");
			} else if (ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_A5_LANS) {
				PDFPAGEHEIGH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_A5_W / PictureNoteGlobalDef.InchTomillimeter);
				PDFPAGEWIDTH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_A5_H / PictureNoteGlobalDef.InchTomillimeter);
				android.util.Log.d(tag, "encode to A5");
			} else if (ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_B5) {
				PDFPAGEWIDTH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_B5_W / PictureNoteGlobalDef.InchTomillimeter);
				PDFPAGEHEIGH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_B5_H / PictureNoteGlobalDef.InchTomillimeter);
				android.util.Log.d(tag, "encode to B5");
			} else if (ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_B5_LANS) {
				PDFPAGEHEIGH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_B5_W / PictureNoteGlobalDef.InchTomillimeter);
				PDFPAGEWIDTH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_B5_H / PictureNoteGlobalDef.InchTomillimeter);
				android.util.Log.d(tag, "encode to B5");
			} else if (ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_A3) {
				PDFPAGEWIDTH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_A3_W / PictureNoteGlobalDef.InchTomillimeter);
				PDFPAGEHEIGH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_A3_H / PictureNoteGlobalDef.InchTomillimeter);
				android.util.Log.d(tag, "encode to A3");
			} else if (ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_A3_LANS) {
				PDFPAGEHEIGH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_A3_W / PictureNoteGlobalDef.InchTomillimeter);
				PDFPAGEWIDTH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_A3_H / PictureNoteGlobalDef.InchTomillimeter);
				android.util.Log.d(tag, "encode to A3");
			} else if (ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_LETTER) {
				PDFPAGEWIDTH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_LETTER_W / PictureNoteGlobalDef.InchTomillimeter);
				PDFPAGEHEIGH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_LETTER_H / PictureNoteGlobalDef.InchTomillimeter);
				android.util.Log.d(tag, "encode to B4");
			} else if (ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_LETTER_LANS) {
				PDFPAGEHEIGH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_LETTER_W / PictureNoteGlobalDef.InchTomillimeter);
				PDFPAGEWIDTH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_LETTER_H / PictureNoteGlobalDef.InchTomillimeter);
				android.util.Log.d(tag, "encode to B4");
			} else if (ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_LEGAL) {
				PDFPAGEWIDTH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_LEGAL_W / PictureNoteGlobalDef.InchTomillimeter);
				PDFPAGEHEIGH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_LEGAL_H / PictureNoteGlobalDef.InchTomillimeter);
				android.util.Log.d(tag, "encode to B4");
			} else if (ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_LEGAL_LANS) {
				PDFPAGEHEIGH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_LEGAL_W / PictureNoteGlobalDef.InchTomillimeter);
				PDFPAGEWIDTH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_LEGAL_H / PictureNoteGlobalDef.InchTomillimeter);
				android.util.Log.d(tag, "encode to B4");
			} else if (ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_LEDGER) {
				PDFPAGEWIDTH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_LEDGER_W / PictureNoteGlobalDef.InchTomillimeter);
				PDFPAGEHEIGH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_LEDGER_H / PictureNoteGlobalDef.InchTomillimeter);
				android.util.Log.d(tag, "encode to B4");
			} else if (ipdfsize == PictureNoteGlobalDef.iPDF_SIZE_LEDGER_LANS) {
				PDFPAGEHEIGH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_LEDGER_W / PictureNoteGlobalDef.InchTomillimeter);
				PDFPAGEWIDTH = (int) (metric.densityDpi * PictureNoteGlobalDef.PDF_SIZE_LEDGER_H / PictureNoteGlobalDef.InchTomillimeter);
				android.util.Log.d(tag, "encode to B4");
			}
			// Ids below 100 scale the margins by page height, others by width. For a 2645×3741
			// page and an id below 100: blank1 299, blank2 37, blank34 (2645 − 598 − 74)/3 = 657,
			// blank5 261, blank6 172, blank7 18.
			if (ipdfsize < 100) {
				blank1 = (int) (0.08 * PDFPAGEHEIGH);
				blank2 = (int) (PDFPAGEHEIGH * 0.01);
				blank34 = (PDFPAGEWIDTH - blank1 * 2 - blank2 * 2) / 3;
				blank5 = (int) (0.07 * PDFPAGEHEIGH);
				blank6 = (int) (0.046 * PDFPAGEHEIGH);
				blank7 = (int) (PDFPAGEHEIGH * 0.005);
			} else {
				blank1 = (int) (0.08 * PDFPAGEWIDTH);
				blank2 = (int) (PDFPAGEWIDTH * 0.01);
				blank34 = (PDFPAGEHEIGH - blank1 * 2 - blank2 * 2) / 3;
				blank5 = (int) (0.07 * PDFPAGEWIDTH);
				blank6 = (int) (0.046 * PDFPAGEWIDTH);
				blank7 = (int) (PDFPAGEWIDTH * 0.005);
			}
			// Keeps the title in the left half of the page inside the margin; the logo block uses
			// the right half.
			titleWrapWidth = PDFPAGEWIDTH / 2 - blank1;
			// Cleared because the list is reused across runs of the same PDFSave.
			mlistpageItem.clear();
			for (int k = 0; k < itotalImage; k++) {
				PageListItem iPageItem = mphotosMg.getPageItemByIndex(k);
				// Auto-crop is turned off on every page item before filtering, audio items
				// included.
				iPageItem.setNeedAutoCrop(false);
				// Only non-audio items become PDF content; an empty result makes run report
				// MSG_Notify_SAVE_NoPage.
				if (iPageItem.isAudioItem() == false)
					mlistpageItem.add(iPageItem);
			}
			// Placing items uses the first half of the progress range. With 4 items each adds 50/5
			// = 10, so progress stands at 40 after the last item and the save steps cover the
			// rest.
			iEach = (float) 50 / (mlistpageItem.size() + 1);
			android.util.Log.e(tag, "init");
		}

		/**
		 * Finishes a run from any exit path. It releases the manager only when run created it
		 * (misOpen), then posts MSG_PDFSAVE_END with savestate as arg1 and the workspace name as
		 * obj. It leaves mpdfcreator to EndSave.
		 */
		public void end() {
			if (misOpen) {
				if (mphotosMg != null) {
					mphotosMg.syncWithDB();
					mphotosMg.destroy();
					mphotosMg = null;
				}
			}
			Message msg1;
			msg1 = mHandler.obtainMessage(
					PictureNoteGlobalDef.MSG_PDFSAVE_END, savestate, 0);
			msg1.obj = mjsWorkSpaceName;
			mHandler.sendMessage(msg1);
		}

		/**
		 * Loads an image file in the given library format, places it at imgRect's top-left with
		 * imgRect's size, and adds it to page. It returns the first nonzero code, or 2 when page
		 * is null. The Image is destroyed right after addObject, whatever that call returned.
		 */
		private int SaveTOPDFProgress(int nImageFormat, String fileName,
				Page page, int nWidth, int nHeight, MRect imgRect) {
			int res = 0;
			Image image = new Image();
			res = image.init(nImageFormat, fileName);
			do {
				if (res != 0)
					break;
				MPoint pt = new MPoint(imgRect.left, imgRect.top);
				res = image.setPosition(pt);
				if (res != 0)
					break;
				res = image.setSize(imgRect.width(), imgRect.height());
				if (res != 0)
					break;
				if (page == null) {
					res = 2;
					break;
				}
				res = page.addObject(image);
				image.destroy();
			} while (false);
			return res;
		}

		/**
		 * Turns a drawable resource into a library Image. It decodes the resource, re-encodes it
		 * at quality 100 in the chosen format into memory, wraps the bytes in an MStream, then
		 * inits, positions and sizes the Image. A failing step closes the stream and returns null,
		 * which callers treat as error 2.
		 */
		private Image createImage(int imageType, int resouceID,
				int nWidth, int nHeight, MRect imgRect) {
			Bitmap bmp = BitmapFactory.decodeResource(mcontext.getResources(),
					resouceID);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bmp.compress((imageType == IMAGE_TYPE_JPEG) ? Bitmap.CompressFormat.JPEG
					: Bitmap.CompressFormat.PNG, 100, bos);
			MStream stream = new MStream();
			stream.open(bos.toByteArray());
			Image image = new Image();
			do {
				// in-memory image type: 2 for JPEG, 8 for PNG
				int res = image
						.init((imageType == IMAGE_TYPE_JPEG) ? 2
								: 8, stream);
				if (res != 0) {
					stream.close();
					stream = null;
					image = null;
					break;
				}
				MPoint pt = new MPoint(imgRect.left, imgRect.top);
				res = image.setPosition(pt);
				if (res != 0) {
					stream.close();
					stream = null;
					image = null;
					break;
				}
				res = image.setSize(imgRect.width(), imgRect.height());
				if (res != 0) {
					stream.close();
					stream = null;
					image = null;
					break;
				}
			} while (false);
			return image;
		}

		/**
		 * Order matters here. The manager is loaded, init sizes the page, and the shared title,
		 * rules, QR and logo objects are built before any page exists, because every page adds
		 * those same objects.
		 */
		public void run() {
			if (misOpen) {
				mphotosMg = PageListManager.instance(mjsWorkSpaceName,
						mcontext);
				mphotosMg.initPageItemsFromDB();
			}
			init();
			do {
				// No printable item: report NoPage and stop before building anything.
				if (mlistpageItem.size() <= 0) {
					savestate = PictureNoteGlobalDef.MSG_Notify_SAVE_NoPage;
					end();
					break;
				}
				// createTitleText, createQRImageModule and createLOGOModule call end themselves on
				// failure. Only a createDivisionLines failure needs end here.
				res = createTitleText();
				if (res != 0)
					break;
				res = createDivisionLines();
				if (res != 0) {
					isThreanRun = false;
					end();
					break;
				}
				res = createQRImageModule();
				if (res != 0)
					break;
				res = createLOGOModule();
				if (res != 0)
					break;
				// Each pass does one unit of work, either placing item j or running one save step,
				// so setCancle takes effect between units.
				while (isThreanRun) {
					if (misAddEnd == false) {
						do {
							// All items are placed: number every page, release the shared objects
							// and switch to the save phase.
							if (j >= mlistpageItem.size()) {
								android.util.Log.e(tag, "set misAddEnd true");
								// This local i shadows the field i, which is still zero and later
								// counts save steps. getPageNum includes overflow comment pages,
								// so each label reads "k / N" over all pages.
								for (int i = 0; i < mpdfcreator.getPageNum(); i++) {
									Page page = mpdfcreator.getPage(i);
									String num = new StringBuffer()
											.append(i + 1).append(" / ")
											.append(mpdfcreator.getPageNum())
											.toString();
									Text pageText = createText(
											num,
											getFontSizeForPDF(0.016),
											dwCharSpace,
											dwWordSpace,
											dwLineSpace,
											new Integer(blank34),
											bWordWrap,
											dwAlign,
											new Integer(0),
											mFontStyle,
											arrayID);
									if (pageText == null) {
										isThreanRun = false;
										end();
										return;
									}
									Integer width = new Integer(0);
									Integer height = new Integer(0);
									res = pageText.getSize(width, height);
									if (res != 0) {
										isThreanRun = false;
										end();
										return;
									}
									MPoint position = new MPoint();
									// Right-aligned to the right margin in the footer row. On a
									// 3741-high page y = 3741 − 261 + 37 = 3517, just below the
									// bottom rule at 3741 − 261 − 4 = 3476.
									position.x = PDFPAGEWIDTH - width - blank1;
									position.y = PDFPAGEHEIGH - blank5 + blank2;
									res = pageText.setPosition(position);
									if (res != 0) {
										isThreanRun = false;
										end();
										return;
									}

									res = page.addObject(pageText);
									pageText.destroy();
									if (res != 0) {
										isThreanRun = false;
										end();
										return;
									}
								}
								// Shared objects are destroyed only now, after every page that
								// refers to them has been built.
								misAddEnd = true;
								destoryTitleText();
								destoryDivisionLines();
								destoryLOGOModule();
								destoryTimeText();
								destoryQRImageModule();
								// The value savetalsteps holds after this call sets how many
								// saveDostep passes follow, and the per-step increment is
								// 50/(steps + 1).
								res = mpdfcreator.saveStart(savetalsteps);
								if (res != 0) {
									android.util
											.Log.e(tag, "failed 2");
									isThreanRun = false;
									end();
									return;
								}
								// Recomputed for the save phase. fiCurProgress carries on from
								// where placing left it and is capped at 99 until success sends
								// 100.
								iEach = (float) 50 / (savetalsteps + 1);

								break;
							}

							// The processed file path is preferred, and a null or blank one falls
							// back to the original file.
							String jsfilePath = mlistpageItem.get(j)
									.getFilePath();
							String filepath;
							if (jsfilePath == null
									|| jsfilePath.trim().length() == 0)
								filepath = mlistpageItem.get(j)
										.getOrgialFilePath();
							else
								filepath = mlistpageItem.get(j)
										.getFilePath();
							// A missing file is skipped with no page and no progress update; the
							// next pass moves on to the next item.
							if (filepath == null || !new File(filepath).exists()) {
								j++;
								break;
							}
							Page page = mpdfcreator.addPage();
							if (page == null) {
								res = 5;
								isThreanRun = false;
								end();
								return;
							}

							res = page.setSize(PDFPAGEWIDTH, PDFPAGEHEIGH);// 设置page的大小
							// Each image page gets, in order, the title, both rules, this item's
							// time text, then the QR code, its link and the logo block unless
							// SUPPORT_PDF_REMOVE_PRODUCT_LABEL is set.
							res = page.addObject(titleText);
							if (res != 0) {
								isThreanRun = false;
								end();
								return;
							}
							page.addObject(topLine);
							res = page.addObject(bottomLine);
							if (res != 0) {
								isThreanRun = false;
								end();
								return;
							}
							// A new time text is built for every item from item j's create time.
							// On failure creatTimeText has already called end, so this only
							// returns.
							res = creatTimeText();
							if (res != 0)
								return;
							res = page.addObject(timeText);
							if (res != 0) {
								isThreanRun = false;
								end();
								return;
							}
							if (!PictureNoteGlobalDef.SUPPORT_PDF_REMOVE_PRODUCT_LABEL) {
								res = page.addObject(rcQRImage);
								if (res != 0) {
									isThreanRun = false;
									end();
									return;
								}
								res = page.addObject(qrAnnot);
								if (res != 0) {
									isThreanRun = false;
									end();
									return;
								}
								res = addLOGOModule(page);
								if (res != 0) {
									isThreanRun = false;
									end();
									return;
								}
							}
							// 如果有评论则做以下操作

							String strText = mlistpageItem
									.get(j).getComment();
							// The image box is inset by blank1 + blank2 on both sides. At
							// 2645×3741 it is 2645 − 672 = 1973 wide and 3741 − 299 − 261 − 74 =
							// 3107 high.
							int imageHorizBlank = blank1 + blank2;
							boolean hasTextComments = (strText != null && strText
									.trim().length() > 0);

							MPoint point = UTILS.GetImageWH(filepath);
							int dispRectW = PDFPAGEWIDTH - imageHorizBlank * 2;
							int dispRectH = PDFPAGEHEIGH - blank1 - blank5
									- blank2 * 2;

							// With a comment the image fits into the top 80% of the box (3107 →
							// 2485), which leaves the lower 20% for text. The fitted rect is then
							// shifted by the margins into page coordinates.
							MRect rect = UTILS.getFitInUpSize(dispRectW,
									hasTextComments ? (int) (dispRectH * 0.8)
											: dispRectH, point.x, point.y);
							MRect rcImage = new MRect(rect.left
									+ imageHorizBlank, blank2 + blank1 + rect.top,
									rect.right + imageHorizBlank, blank2 + blank1
											+ rect.bottom);// 计算添加到PDF时的实际位置
							res = SaveTOPDFProgress(2,
									filepath, page, PDFPAGEWIDTH, PDFPAGEHEIGH, rcImage);
							if (res != 0) {
								isThreanRun = false;
								end();
								return;
							}
							if (hasTextComments) {
								// The comment wraps between the side margins, uses the caller's
								// font colour, and its size is 1.1% of the base side.
								Text commentsText = createText(
										strText,
										getFontSizeForPDF(0.011),
										dwCharSpace,
										dwWordSpace,
										dwLineSpace,
										PDFPAGEWIDTH - blank1 * 2,
										bWordWrap,
										dwAlign,
										new Integer(mFontColor),
										mFontStyle,
										arrayID);
								if (commentsText == null) {
									isThreanRun = false;
									end();
									return;
								}
								MPoint commentsPosition = new MPoint();
								// The comment band starts blank2 into the lower 20% of the box:
								// 3741 − 261 − 621 + 37 = 2896 on the example page, with a usable
								// height of 621 − 37 = 584.
								commentsPosition.x = blank1;
								commentsPosition.y = PDFPAGEHEIGH - blank5
										- (int) (dispRectH * 0.2) + blank2;
								Integer comtWidth = new Integer(0);
								Integer comHeight = new Integer(0);
								res = commentsText
										.getSize(comtWidth, comHeight);
								if (res != 0) {
									isThreanRun = false;
									end();
									return;
								}
								int lineCount = commentsText.getLineCount();
								// The height of all lines together decides whether the comment
								// fits under the image or spills onto extra pages.
								MRect totalRect = commentsText.getLineBound(0,
										lineCount - 1);
								int pageTextHeight = (int) (dispRectH * 0.2)
										- blank2;
								int textHeigh = totalRect.bottom
										- totalRect.top;
								// Overflow: the first part is clipped to the band on the image
								// page, then this same Text object is repositioned and added to
								// new pages until its remaining height is used up.
								if (textHeigh > pageTextHeight) {
									// 4106: text bound
									commentsText
											.setProp(
													4106,
													new MRect(
															commentsPosition.x,
															commentsPosition.y,
															commentsPosition.x + comtWidth,
															commentsPosition.y + pageTextHeight));
									res = commentsText
											.setPosition(commentsPosition);
									if (res != 0) {
										isThreanRun = false;
										end();
										return;
									}

									res = page.addObject(commentsText);
									if (res != 0) {
										isThreanRun = false;
										end();
										return;
									}
									// textHeigh now tracks what is still unshown. nBoundX/nBoundY
									// mark the top-left of the area just filled and are used to
									// find the last line that fit.
									textHeigh -= pageTextHeight;
									int nBoundX = commentsPosition.x;
									int nBoundY = commentsPosition.y;
									// Each pass finds the last line that fits within the area just
									// filled, measures everything from the next line to the end,
									// and gives it a fresh page with the full box height.
									while (textHeigh > 0) {
										// get first and last line index of
										// page
										int lineEndIndex = commentsText
												.getLineBoundedByPosYMax(nBoundX
														+ 0, nBoundY
														+ pageTextHeight);
										MRect lineBeginRect = commentsText
												.getLineBound(
														lineEndIndex + 1,
														lineEndIndex + 1);
										// Subtracting the current position makes the next line's
										// top relative to the text origin, so the new position
										// below puts that line at blank1 + blank2 on the new page.
										lineBeginRect.offset(-commentsPosition.x,
												-commentsPosition.y);
										totalRect = commentsText.getLineBound(
												lineEndIndex + 1,
												lineCount - 1);
										textHeigh = totalRect.bottom
												- totalRect.top;
										// Overflow pages have no image, so the whole box height
										// (3107 in the example) replaces the 584 band.
										pageTextHeight = dispRectH;
										commentsPosition.x = blank1;
										commentsPosition.y = blank1
												- lineBeginRect.top + blank2;
										res = commentsText
												.setPosition(commentsPosition);
										if (res != 0) {
											isThreanRun = false;
											end();
											return;
										}
										// The clip ends at the full box height or at the remaining
										// text height, whichever is smaller.
										if (textHeigh > pageTextHeight)
											commentsText
													.setProp(
															4106,
															new MRect(
																	blank1,
																	blank1
																			+ blank2,
																	blank1
																			+ comtWidth,
																	blank1
																			+ blank2
																			+ pageTextHeight));
										else
											commentsText
													.setProp(
															4106,
															new MRect(
																	blank1,
																	blank1
																			+ blank2,
																	blank1
																			+ comtWidth,
																	blank1
																			+ blank2
																			+ textHeigh));
										// Overflow pages carry the title, time, rules and product
										// label like image pages, but no picture; their numbers
										// are added later with all the others.
										Page textPage = mpdfcreator
												.addPage();

										textPage.setSize(PDFPAGEWIDTH,
												PDFPAGEHEIGH);// 设置page的大小
										res = textPage.addObject(commentsText);
										if (res != 0) {
											isThreanRun = false;
											end();
											return;
										}
										res = textPage.addObject(titleText);
										if (res != 0) {
											isThreanRun = false;
											end();
											return;
										}
										res = textPage.addObject(timeText);
										if (res != 0) {
											isThreanRun = false;
											end();
											return;
										}
										if (!PictureNoteGlobalDef.SUPPORT_PDF_REMOVE_PRODUCT_LABEL) {
											res = textPage.addObject(rcQRImage);
											if (res != 0) {
												isThreanRun = false;
												end();
												return;
											}
											res = textPage.addObject(qrAnnot);
											if (res != 0) {
												isThreanRun = false;
												end();
												return;
											}
											res = addLOGOModule(textPage);
											if (res != 0) {
												isThreanRun = false;
												end();
												return;
											}
										}
										textPage.addObject(bottomLine);
										textPage.addObject(topLine);
										// If the remainder was taller than this page, the next
										// pass continues from this page's clip origin.
										textHeigh -= pageTextHeight;
										nBoundX = blank1;
										nBoundY = blank1 + blank2;
									}
								} else {
									res = commentsText
											.setPosition(commentsPosition);
									if (res != 0) {
										isThreanRun = false;
										end();
										return;
									}
									res = page.addObject(commentsText);
									if (res != 0) {
										isThreanRun = false;
										end();
										return;
									}
								}
								// Destroyed only after its last add, since the overflow loop adds
								// this one object to several pages.
								commentsText.destroy();
							}
							// The item is done: advance j and report progress, capped at 50 in
							// this phase.
							j++;
							fiCurProgress += iEach;
							iCurProgress = UTILS.Min((int) fiCurProgress,
									50);
							Message msg = mHandler
									.obtainMessage(
											PictureNoteGlobalDef.MSG_PDFSAVE_CHANGE_PROGLESS,
											iCurProgress, 0);
							mHandler.sendMessage(msg);

						} while (false);
					} else {
						do {
							// The save phase stops once i reaches the step count. Success is
							// recorded only when i equals it exactly, and progress is then forced
							// to 100.
							if (i >= savetalsteps) {
								isThreanRun = false;
								if (i == savetalsteps) {
									// Only logged; it does not change the result.
									if (mlistpageItem.get(0).getCachePath() == null) {
										android.util
												.Log.e(tag,
														"First Item in WorkSpace does not have a cache path!");
									}
									Message msg = mHandler
											.obtainMessage(
													PictureNoteGlobalDef.MSG_PDFSAVE_CHANGE_PROGLESS,
													100, 0);
									mHandler.sendMessage(msg);
									savestate = PictureNoteGlobalDef.MSG_Notify_SAVE_SUCCESS;
									android.util.Log.e(tag,
											"MSG_Notify_SAVE_SUCCESS");
								}
								break;
							}
							// One library save step per pass; a failure ends the run in the error
							// state.
							res = mpdfcreator.saveDostep();
							if (res != 0) {
								android.util.Log.e(tag, "failed 6");
								isThreanRun = false;
								end();
								return;
							}
							i++;
							fiCurProgress += iEach;
							iCurProgress = UTILS.Min((int) fiCurProgress,
									99);
							Message msg = mHandler.obtainMessage(
									PictureNoteGlobalDef.MSG_PDFSAVE_CHANGE_PROGLESS,
									iCurProgress, 0);
							mHandler.sendMessage(msg);
						} while (false);
					}
				}
				// Reached after success or after a cancel; failures inside the loop have already
				// returned. end reports whatever savestate holds.
				android.util.Log.e(tag, "isThreanRun false");
				end();
				break;
			} while (false);
		}

		/**
		 * Cuts 3 characters at a time and appends "..." until the title fits on one line within
		 * titleWrapWidth, e.g. 2645/2 - 299 = 1023. Places it just above the top line. On failure
		 * it calls end() itself and returns 2 or the library's code.
		 */
		private int createTitleText() {
			String title = new String(mTitle.trim());// 把标题添加到PDF中
			titleText = createText(title, new Integer(
					getFontSizeForPDF(0.025)), dwCharSpace,
					dwWordSpace, dwLineSpace, new Integer(titleWrapWidth),
					bWordWrap, dwAlign, new Integer(0), mFontStyle, arrayID);// 设置PDF中标题的显示
			if (titleText != null) {
				do {
					// A single line means the title fits within titleWrapWidth. Its bottom then
					// sits blank2 above the top rule: with blank1 299, blank2 37 and a 110-pixel
					// text, y = 152.
					if (titleText.getLineCount() <= 1) {
						Integer width = new Integer(0);
						Integer height = new Integer(0);
						int res = titleText.getSize(width, height);
						if (res == 0) {
							MPoint position = new MPoint();
							position.x = blank1;
							position.y = blank1 - height - blank2;
							res = titleText.setPosition(position);
						}
						if (res != 0) {
							isThreanRun = false;
							end();
						}
						return res;
					}
					title = title.substring(0, (title.length() > 3) ? (title
							.length() - 3) : title.length());
					titleText = createText(title.trim() + "...",
							new Integer(getFontSizeForPDF(0.025)),
							dwCharSpace, dwWordSpace, dwLineSpace,
							new Integer(titleWrapWidth), bWordWrap, dwAlign,
							new Integer(0), mFontStyle, arrayID);
				} while (titleText != null);
				// Reached only when a shortened title fails to build.
				isThreanRun = false;
				end();
				return 2;
			} else {
				isThreanRun = false;
				end();
				return 2;
			}
		}

		private void destoryTitleText() {
			if (titleText != null)
				titleText.destroy();
		}

		/**
		 * Builds two black rules spanning the side margins, the top one at y = blank1 and the
		 * bottom one lineWidth above the footer band (3476 in the example). It returns the first
		 * nonzero code without calling end, so run does that.
		 */
		private int createDivisionLines() {
			int res = 0;
			bottomLine = new Paths();
			res = bottomLine.init();
			if (res != 0)
				return res;
			res = bottomLine.setStrokeColor(0, 0, 0);// 设置线的颜色
			if (res != 0)
				return res;
			res = bottomLine.setStrokeWidth(lineWidth);
			if (res != 0)
				return res;
			res = bottomLine.moveTo(blank1, PDFPAGEHEIGH - blank5
					- lineWidth);
			if (res != 0)
				return res;
			res = bottomLine.lineTo(PDFPAGEWIDTH - blank1, PDFPAGEHEIGH
					- blank5 - lineWidth);
			if (res != 0)
				return res;
			topLine = new Paths();
			res = topLine.init();
			if (res != 0)
				return res;
			res = topLine.setStrokeColor(0, 0, 0);// 设置线的颜色
			if (res != 0)
				return res;
			res = topLine.setStrokeWidth(lineWidth);
			if (res != 0)
				return res;
			res = topLine.moveTo(blank1, blank1);
			if (res != 0)
				return res;
			res = topLine.lineTo(PDFPAGEWIDTH - blank1, blank1);
			return res;
		}

		private void destoryDivisionLines() {
			if (bottomLine != null)
				bottomLine.destroy();
			if (topLine != null)
				topLine.destroy();
		}

		/**
		 * Reads item j, so it must be called while j indexes the item being placed. The create
		 * time is converted from GMT and formatted, then placed bottom-left at y = H − blank5 +
		 * blank2 with blank34 as the wrap width.
		 */
		private int creatTimeText() {
			// 修改时间格式
            String time = UTILS.getDateFormatForPDF(UTILS.getCurTimeFromGMT(mlistpageItem.get(j).getCreateTime()), mcontext);
            // 设置PDF中显示的时间
            timeText = createText(time,
					getFontSizeForPDF(0.016), dwCharSpace,
					dwWordSpace, dwLineSpace, new Integer(blank34),
					bWordWrap, dwAlign, new Integer(0), mFontStyle, arrayID);
			if (timeText == null) {
				isThreanRun = false;
				end();
				return 2;
			}
			Integer ctwidth = new Integer(0);
			Integer ctheight = new Integer(0);
			MPoint ctposition = new MPoint();
			int res = timeText.getSize(ctwidth, ctheight);
			if (res != 0) {
				isThreanRun = false;
				end();
				return res;
			}
			ctposition.x = blank1;
			ctposition.y = PDFPAGEHEIGH - blank5 + blank2;
			res = timeText.setPosition(ctposition);
			if (res != 0) {
				isThreanRun = false;
				end();
			}
			return res;
		}

		private void destoryTimeText() {
			if (timeText != null)
				timeText.destroy();
		}

		/**
		 * The QR square has side blank5 − 2·blank2 and its top-left is at ((W − blank5)/2, H −
		 * blank5 + blank2); in the example that is 187 pixels at (1192, 3517). A link annotation
		 * built from the web_link_link string covers the same square.
		 */
		private int createQRImageModule() {
			int res = 0;
			int mQRCodeWidth = blank5 - blank2 * 2;
			int left = (PDFPAGEWIDTH - blank5) / 2;
			int top = PDFPAGEHEIGH - blank5 + blank2;
			MRect rcQRImageRect = new MRect(left, top, left + mQRCodeWidth,
					top + mQRCodeWidth);
			rcQRImage = createImage(IMAGE_TYPE_PNG,
					R.drawable.qr_code, PDFPAGEWIDTH,
					PDFPAGEHEIGH, rcQRImageRect);
			if (rcQRImage == null) {
				isThreanRun = false;
				end();
				res = 2;
			} else {
				qrAnnot = new Annotation();
				qrAnnot.init(mcontext.getResources().getString(
						R.string.web_link_link));
				MPoint mPoint = new MPoint();
				mPoint.x = left;
				mPoint.y = top;
				qrAnnot.setPosition(mPoint);
				qrAnnot.setSize(mQRCodeWidth, mQRCodeWidth);
			}
			return res;
		}

		private void destoryQRImageModule() {
			if (rcQRImage != null)
				rcQRImage.destroy();
			if (qrAnnot != null)
				qrAnnot.destroy();
		}

		/**
		 * Builds the top-right header block. A blank6-square logo ends at the right margin, blank2
		 * above the top rule (left 2174, top 90 in the example). Three texts are right-aligned
		 * blank7 to its left: the red link text, the grey advertisement below it, and the app
		 * name, whose bottom lines up with the logo bottom plus blank7. Any failure calls end.
		 */
		private int createLOGOModule() {
			int res = 0;
			int left = PDFPAGEWIDTH - blank1 - blank6;
			int top = blank1 - blank2 - blank6;
			MRect LOGOImageRect = new MRect(left, top, left + blank6, top
					+ blank6);
			int logoImageBottom = top + blank6;
			rcLOGOImage = createImage(IMAGE_TYPE_JPEG,
					R.drawable.pdf_logo2, PDFPAGEWIDTH,
					PDFPAGEHEIGH, LOGOImageRect);

			do {
				if (rcLOGOImage == null) {
					isThreanRun = false;
					end();
					res = 2;
					break;
				}
				// The texts may use the title width minus the logo and gap: 1023 − 172 − 18 = 833.
				int logoTextWrap = titleWrapWidth - blank6 - blank7;

				linkText = createText(mcontext.getResources()
						.getString(R.string.web_link_text),
						getFontSizeForPDF(0.01),
						dwCharSpace, dwWordSpace, dwLineSpace,
						new Integer(logoTextWrap), bWordWrap, dwAlign,
						new Integer(0xFF0000), mFontStyle, arrayID);
				if (linkText == null) {
					isThreanRun = false;
					end();
					res = 2;
					break;
				}
				Integer width = new Integer(0);
				Integer height = new Integer(0);
				MPoint position = new MPoint();
				res = linkText.getSize(width, height);
				if (res != 0) {
					isThreanRun = false;
					end();
					break;
				}
				position.x = PDFPAGEWIDTH - width - blank1 - blank6 - blank7;
				position.y = blank1 - blank6 - blank2;
				res = linkText.setPosition(position);
				if (res != 0) {
					isThreanRun = false;
					end();
					break;
				}

				advertText = createText(mcontext.getResources()
						.getString(R.string.pdf_advertisement),
						getFontSizeForPDF(0.012),
						dwCharSpace, dwWordSpace, dwLineSpace,
						new Integer(logoTextWrap), bWordWrap, dwAlign,
						new Integer(0x9A9A9A), mFontStyle, arrayID);
				if (advertText == null) {
					isThreanRun = false;
					end();
					res = 2;
					break;
				}
				// Saved before width and height are reused, so the advertisement sits one
				// link-text height below the link.
				int logoTextHeight = height;
				res = advertText.getSize(width, height);
				if (res != 0) {
					isThreanRun = false;
					end();
					break;
				}
				position.x = PDFPAGEWIDTH - width - blank1 - blank6 - blank7;
				position.y += logoTextHeight;
				res = advertText.setPosition(position);
				if (res != 0) {
					isThreanRun = false;
					end();
					break;
				}

				// The app-name size comes from an integer resource in ten-thousandths of the base
				// side, so 250 would mean 0.025.
				double adverTextFontSize = mcontext.getResources()
						.getInteger(R.integer.pdf_appname_font_size) / 10000.0;
				logoText = createText(mcontext.getResources().getString(
						R.string.app_name),
						getFontSizeForPDF(adverTextFontSize),
						dwCharSpace,
						dwWordSpace, dwLineSpace, new Integer(logoTextWrap),
						bWordWrap, dwAlign, new Integer(0), mFontStyle,
						arrayID);
				if (logoText == null) {
					isThreanRun = false;
					end();
					res = 2;
					break;
				}
				res = logoText.getSize(width, height);
				if (res != 0) {
					isThreanRun = false;
					end();
					break;
				}
				// The clickable area covers the app name plus the logo. The annotation keeps x
				// from the app-name position, takes y from the block top, and is blank6 high.
				int linkAreaWidth = width + blank6;
				position.x = PDFPAGEWIDTH - width - blank1 - blank6 - blank7;
				position.y = logoImageBottom - height + blank7;
				res = logoText.setPosition(position);
				if (res != 0) {
					isThreanRun = false;
					end();
					break;
				}

				hAnnot = new Annotation();
				hAnnot.init(mcontext.getResources().getString(
						R.string.web_link_link));
				position.y = blank1 - blank6 - blank2;
				hAnnot.setPosition(position);
				res = hAnnot.setSize(linkAreaWidth, blank6);
				if (res != 0) {
					isThreanRun = false;
					end();
					break;
				}
				res = 0;
			} while (false);
			return res;
		}

		/**
		 * Adds the logo image, the three texts and the link annotation to page in that order,
		 * stopping at the first nonzero code.
		 */
		private int addLOGOModule(Page page) {
			int res = page.addObject(rcLOGOImage);
			if (res != 0)
				return res;
			res = page.addObject(linkText);
			if (res != 0)
				return res;
			res = page.addObject(advertText);
			if (res != 0)
				return res;
			res = page.addObject(logoText);
			if (res != 0)
				return res;
			res = page.addObject(hAnnot);
			if (res != 0)
				return res;
			return 0;
		}

		private void destoryLOGOModule() {
			if (rcLOGOImage != null)
				rcLOGOImage.destroy();
			if (linkText != null)
				linkText.destroy();
			if (advertText != null)
				advertText.destroy();
			if (logoText != null)
				logoText.destroy();
			if (hAnnot != null)
				hAnnot.destroy();
		}

	}

	/**
	 * The context must be an Activity, because StartSave casts it to read the display metrics;
	 * metric stays empty until then.
	 */
	public PDFSave(Context context, Handler handler) {
		mcontext = context;
		mHandler = handler;
		metric = new DisplayMetrics();
	}

	/**
	 * Called from another thread. The worker sees the cleared flag at its next loop check, after
	 * finishing the current item or step, and end reports the cancel state. A cancel during setup
	 * skips the loop entirely.
	 */
	public void setCancle() {
		savestate = PictureNoteGlobalDef.MSG_Notify_SAVE_USER_CANCEL;
		this.isThreanRun = false;
		android.util.Log.e(tag, "setCancle");
	}

	/**
	 * Prepares the output. It makes sure the workspace's PDF directory exists, deletes any file
	 * already at the target path, reads the metrics, closes a Document still open from an earlier
	 * run, and opens a new one with metadata.
	 */
	public void StartSave(PageListManager photosMg, String jsWorkSpaceName,
			String title, boolean isOpen, String jsPdffilePath,
			String pdfsize, int fontType, int fontColor) {
		mjsWorkSpaceName = jsWorkSpaceName;
		mTitle = title;
		this.mphotosMg = photosMg;
		misOpen = isOpen;
		mjsPdffilePath = jsPdffilePath;
		mpdfsize = pdfsize;
		mFontColor = fontColor;
		mFontStyle = fontType;
		android.util.Log.e(tag, "PictureList MSG_START_SAVE_PDF start");
		File pdfdir = new File(UTILS.getPDFFileDir(mjsWorkSpaceName));
		if (!pdfdir.exists())
			pdfdir.mkdirs();
		File pdffile = new File(jsPdffilePath);
		if (pdffile.exists())
			pdffile.delete();
		((Activity) mcontext).getWindowManager().getDefaultDisplay()
				.getMetrics(metric);
		if (this.mpdfcreator != null) {
			this.mpdfcreator.saveEnd();
			this.mpdfcreator.destroy();
			this.mpdfcreator = null;
		}
		this.mpdfcreator = new Document();

		// Document resolution equals the display density, matching the pixel units init uses for
		// page sizes.
		this.mpdfcreator.init(metric.densityDpi, metric.densityDpi,
				mjsPdffilePath);
		this.mpdfcreator
				.setInfo(
						0,
						mcontext.getResources().getString(
								R.string.app_name));
		this.mpdfcreator.setInfo(2,
				mcontext.getResources().getString(R.string.product_name));
		this.mpdfcreator.setInfo(3, mTitle);
		mThread = new CreatePDFThread();
		// Set before start so that the worker's loop runs.
		isThreanRun = true;
		savestate = PictureNoteGlobalDef.MSG_Notify_SAVE_ERROR;
		mThread.start();
	}

	/**
	 * Blocks until the worker exits, joining again after an interrupt, then finishes and destroys
	 * the Document. The worker never calls saveEnd, so this happens only here or in the next
	 * StartSave.
	 */
	public void EndSave() {
		if (mThread != null) {
			while (mThread.isAlive()) {
				android.util.Log.e("PictureList", "cancel1.2");
				try {
					android.util.Log.e("PictureList", "cancel1.3");
					mThread.join();
					android.util.Log.e("PictureList", "cancel1.4");
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
			}
			android.util.Log.e("PictureList", "cancel2");
			mThread = null;
		}
		if (this.mpdfcreator != null) {
			this.mpdfcreator.saveEnd();
			this.mpdfcreator.destroy();
			this.mpdfcreator = null;
		}
	}

	/**
	 * Builds a configured Text, or returns null at the first step the library rejects. A Font is
	 * made for each id in array, all with fontStyle; an empty array skips SetFontList. clr is
	 * applied to two properties.
	 */
	private Text createText(String psz, Integer dwFontSize,
			Integer dwCharSpace, Integer dwWordSpace, Integer dwLineSpace,
			Integer dwWrapWidth, boolean bWordWrap, Integer dwAlign,
			Integer clr, int fontStyle, int[] array) {
		Text text = null;
		do {
			text = new Text();
			if (text.init() != 0) {
				text = null;
				break;
			}
			if (array.length > 0) {
				final int nListSize = array.length;
				Font[] fontarray = new Font[nListSize];
				for (int i = 0; i < nListSize; i++) {
					fontarray[i] = new Font();
					fontarray[i].init(array[i]);
					fontarray[i].setStyle(fontStyle);
				}
				if (text.SetFontList(fontarray) != 0) {
					text = null;
					break;
				}
			}
			if (text.setText(psz) != 0) {
				text = null;
				break;
			}
			// text property ids 4097..4105
			if (text.setProp(4097,
					dwFontSize) != 0) {
				text = null;
				break;
			}
			if (text.setProp(4098,
					dwCharSpace) != 0) {
				text = null;
				break;
			}
			if (text.setProp(4099,
					dwWordSpace) != 0) {
				text = null;
				break;
			}
			if (text.setProp(4100,
					dwLineSpace) != 0) {
				text = null;
				break;
			}
			if (text.setProp(4101,
					Boolean.valueOf(bWordWrap)) != 0) {
				text = null;
				break;
			}
			if (text.setProp(4102,
					dwWrapWidth) != 0) {
				text = null;
				break;
			}
			if (text.setProp(4103,
					clr) != 0) {
				text = null;
				break;
			}
			if (text.setProp(4104,
					clr) != 0) {
				text = null;
				break;
			}

			if (text.setProp(4105,
					dwAlign) != 0) {
				text = null;
				break;
			}
		} while (false);
		return text;
	}

	/**
	 * Turns a fraction into pixels of page height (ids below 100) or width, as with the margins.
	 * On a 3741-high page, 0.025 gives 93, 0.016 gives 59 and 0.011 gives 41.
	 */
	private int getFontSizeForPDF(double aboluteSize) {
		int res = 0;
		int ipdfsize = UTILS.getPDF_SIZE(mpdfsize);
		if (ipdfsize < 100) {
			res = (int) (PDFPAGEHEIGH * aboluteSize);
		} else {
			res = (int) (PDFPAGEWIDTH * aboluteSize);
		}
		return res;
	}
}
