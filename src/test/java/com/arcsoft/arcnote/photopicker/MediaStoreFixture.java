package com.arcsoft.arcnote.photopicker;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

/**
 * The device's media store for tests: a provider of MediaStore.Images rows of both volumes, which
 * fills the bucket and title columns from the file path as the platform's provider does, and a
 * helper that writes JPEG files on the external storage and inserts them.
 */
public class MediaStoreFixture {
	// One storage path for the whole run, as ImageManager reads the camera folder's path once.
	private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "arcnote-test-storage");

	/**
	 * Serves insert, query and delete on one table for every volume; update and getType do
	 * nothing.
	 */
	public static class Provider extends ContentProvider {
		private SQLiteDatabase mDb;

		@Override
		public boolean onCreate() {
			// A null path gives an in-memory database, so each registered provider starts with no
			// rows.
			mDb = SQLiteDatabase.create(null);
			mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, volume TEXT,"
					+ " _data TEXT, datetaken INTEGER, mime_type TEXT, orientation INTEGER, title TEXT,"
					+ " bucket_id TEXT, bucket_display_name TEXT)");
			return true;
		}

		// Only content://media/<volume>/images/media[/<id>] is served.
		private static boolean isImages(Uri uri) {
			List<String> s = uri.getPathSegments();
			return s.size() >= 3 && "images".equals(s.get(1)) && "media".equals(s.get(2));
		}

		private static String where(Uri uri, String selection) {
			// A fourth segment narrows the result to one row. The caller's selection is wrapped in
			// parentheses so an OR inside it cannot widen past the volume. Example:
			// .../external/images/media/5 with "title = ?" gives "volume = ? AND _id = 5 AND
			// (title = ?)".
			String w = "volume = ?" + (uri.getPathSegments().size() > 3 ? " AND _id = " + ContentUris.parseId(uri) : "");
			return selection == null ? w : w + " AND (" + selection + ")";
		}

		private static String[] args(Uri uri, String[] selectionArgs) {
			int n = selectionArgs == null ? 0 : selectionArgs.length;
			String[] a = new String[n + 1];
			// The volume binds to the leading "volume = ?", so the caller's arguments shift one
			// place: ["t1"] becomes ["external", "t1"].
			a[0] = uri.getPathSegments().get(0);
			if (n > 0) {
				System.arraycopy(selectionArgs, 0, a, 1, n);
			}
			return a;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			if (!isImages(uri)) {
				// Any URI outside the images collection gets no cursor.
				return null;
			}
			return mDb.query("images", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Values must carry _data, since the bucket and title are derived from that path.
			File file = new File(values.getAsString(ImageColumns.DATA));
			// The copy gets the derived columns; the caller's values are not changed.
			ContentValues v = new ContentValues(values);
			v.put("volume", uri.getPathSegments().get(0));
			// The bucket id is the string hash of the lower-cased parent path, which
			// ImageLoaderTest recomputes to select one album. It may be negative, for example
			// "-123".
			v.put(ImageColumns.BUCKET_ID, String.valueOf(file.getParent().toLowerCase(Locale.ROOT).hashCode()));
			v.put(ImageColumns.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
			if (!v.containsKey(ImageColumns.TITLE)) {
				// Only the last extension is stripped: "t1.jpg" gives "t1", "a.b.jpg" gives "a.b",
				// and a name without a dot stays whole.
				v.put(ImageColumns.TITLE, file.getName().replaceFirst("\\.[^.]*$", ""));
			}
			// The new row's URI is the collection URI with the new id appended, for example
			// .../images/media/3.
			Uri row = ContentUris.withAppendedId(uri, mDb.insert("images", null, v));
			// Observers of the images URIs learn of the new row through this change notification.
			getContext().getContentResolver().notifyChange(row, null);
			return row;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			// Deletes use the same volume and id scoping as queries.
			return mDb.delete("images", where(uri, selection), args(uri, selectionArgs));
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			// Reports that no rows changed.
			return 0;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}
	}

	/**
	 * Each test that builds a fixture registers a fresh provider, but the storage folder and its
	 * files carry over from earlier tests.
	 */
	public MediaStoreFixture() {
		STORAGE.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(Provider.class, "media");
	}

	/**
	 * Paths are relative to the external storage root, and "" returns the root itself. The folder
	 * is created if needed and left as is if it already exists.
	 */
	public File folder(String relative) {
		File dir = new File(Environment.getExternalStorageDirectory(), relative);
		dir.mkdirs();
		return dir;
	}

	/**
	 * Writes a w x h JPEG into dir (unless missing) and adds it to the external images.
	 */
	public Uri add(File dir, String name, int w, int h, long dateTaken, boolean missing) throws IOException {
		File file = new File(dir, name);
		if (missing) {
			// Removes a file an earlier test may have left in the shared folder, so the row points
			// at nothing on disk.
			file.delete();
		} else {
			// The bytes are always JPEG, whatever extension the name has; "d1.png" still holds
			// JPEG data.
			ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file);
		}
		ContentValues v = new ContentValues();
		v.put(ImageColumns.DATA, file.getAbsolutePath());
		v.put(ImageColumns.DATE_TAKEN, dateTaken);
		v.put(ImageColumns.MIME_TYPE, "image/jpeg");
		v.put(ImageColumns.ORIENTATION, 0);
		// The provider fills volume, bucket and title; orientation is always 0 and the mime type
		// always JPEG.
		return RuntimeEnvironment.getApplication().getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, v);
	}
}
