/*
 * Persists note list entries in an SQLite table, mapping each NoteListItem field to a column. The
 * constructor creates the database directory and opens a writable connection that Open caches in
 * the public db field; each data method calls Open again, while the transaction helpers use db
 * directly. Inserts, updates and deletes are refused with -1 when UTILS reports storage is
 * exhausted. The font size column also carries a label-removed flag in bit 12, packed by
 * getPDFFontSizeSaveValue and unpacked by parsePDFFrontSize.
 */
package com.arcsoft.arcnote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class NotesDB {
	public static final String WORKSPACE_CHANGED = "ischanged";
	public static final String LAST_EDIT_TIME = "last_edit_time";
	public static final String CREATE_TIME = "create_time";
	public static final String CACHE_PATH = "cache_path";
	public static final String WORKSPACE = "workspace";
	public static final String PAGE_NUM = "page_num";
	public static final String TITLE = "title";
	public static final String PATH = "path";
    public static final String LOCK_STATE = "lock_state";
    public static final String CATALOG_UUID = "catalog_uuid";
    public static final String UUID = "uuid";
	
	public static final String ID = "_id";
	public static final String TB_NAME = "pdffiles";
	public static final int VERSION = 1;
	public static final String PDF_SIZE = "pdf_size";
	public static final String PDF_FONT_COLOR = "pdf_font_color";
	public static final String PDF_FONT_SIZE = "pdf_font_size";
	public static final String PDF_FONT_STYLE = "pdf_font_style";
	public static final String AUDIO_COUNT = "audio_count";

	public SQLiteDatabase db = null;
	private Context context;
	public DBHelper dbHelper;
	String DATABASE_NAME = "pdffiles.db";
	String SampleCache = "sample_conver.jpg";
	String SamplePDF = "sample.pdf";
	String SampleFile = "sample_org.jpg";
	String SampleWorkSpace = "Sample";
	String jsRootDbDir = null;
	String jsRootDbname = null;


	public NotesDB(Context ctx, String jsRootDBDir) {
		context = ctx;
		jsRootDbDir = jsRootDBDir;
		
		File file = new File(jsRootDbDir);
		if( !file.exists() )
			file.mkdirs();
		// The file name is appended with no separator, so the directory string must end with one.
		jsRootDbname = jsRootDbDir + DATABASE_NAME;
		dbHelper = new DBHelper(context, jsRootDbname, null, VERSION);
		Open();
	}

	public SQLiteDatabase Open() throws SQLException {
		if (db != null) {
			return db;
		}
		db = dbHelper.getWritableDatabase();
		return db;
	}

	public void close() {
		try {
			if (dbHelper != null) {
				dbHelper.close();
				dbHelper = null;
			}
			if (db != null) {
				db.close();
			}
		} catch (Exception e) {
		}
	}

	public void beginTransaction() {
		db.beginTransaction();
	}

	public void endTransaction() {
		db.endTransaction();
	}

	public void setTransactionSuccessful() {
		db.setTransactionSuccessful();
	}

	public long insertToDB(NoteListItem note_item)
	{
		// Returns -1 without touching the table when the item is null or storage is exhausted.
		if (note_item == null || UTILS.isOutOfStorage()) {
			return -1;
		}
				
		Open();

		ContentValues values = new ContentValues();
		values.put(PATH, note_item.getPDFFileName());
		values.put(TITLE, note_item.getNoteName());   //NoteName
		values.put(CACHE_PATH, note_item.getCachePath());
		values.put(CREATE_TIME, note_item.getCreatTime());
		values.put(LAST_EDIT_TIME, note_item.getLastEditTime());
		values.put(PAGE_NUM, new Integer(note_item.getPageNum()));
		values.put(WORKSPACE_CHANGED, note_item.getChanged());
		values.put(LOCK_STATE, note_item.getLock());
		values.put(CATALOG_UUID, UTILS.getStringFromUUID(note_item.getCatalogUUID()));
		values.put(PDF_SIZE, note_item.getPDFSize());
		values.put(PDF_FONT_COLOR, new Integer(note_item.getPDFFontColor()));
		// The font size is stored packed with the label-removed flag, not as the raw size.
		values.put(PDF_FONT_SIZE, new Integer(getPDFFontSizeSaveValue(note_item)));
		values.put(PDF_FONT_STYLE, new Integer(note_item.getPDFFontStyle()));
		values.put(UUID, UTILS.getStringFromUUID(note_item.getUUID()));
		values.put(AUDIO_COUNT, new Integer(note_item.getAudioCount()));
		long insertId = db.insert(TB_NAME, null, values);

		if (insertId >= 0) {
			// _id aliases the rowid, so this reads back the new row's id; the item then gets that
			// id and a month-date string built from its creation time, and is marked as not
			// needing a database update.
			Cursor cur = db.query(TB_NAME, new String[] { ID },
					"rowid=?", new String[] { insertId + "" }, null, null, null);
			
			if(cur.getCount() > 0 && cur.moveToFirst()) {
				note_item.setNoteID(cur.getLong(0));
				note_item.setCreateMonthDate(UTILS.getMonthDateFormat(UTILS.getCurTimeFromGMT(note_item.getCreatTime()), context));
				note_item.setNeedUpdateDB(false);
			}
			
			cur.close();
		}

		return insertId;
	}

	public class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);

		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			String jssql = "CREATE TABLE IF NOT EXISTS "
					+ TB_NAME
					+ " ("
					+ ID
					+ " INTEGER "
					+ " PRIMARY KEY AUTOINCREMENT,"
					+ PATH
					+ " VARCHAR,"
					+ CACHE_PATH
					+ " VARCHAR,"
					+ TITLE
					+ " VARCHAR,"
					+ CREATE_TIME 
					+ " INTEGER,"
					+ LAST_EDIT_TIME
					+ " INTEGER,"
					+ PAGE_NUM
					+ " INTEGER,"
					+ WORKSPACE_CHANGED 
					+ " VARCHAR,"
					+ LOCK_STATE
					+ " VARCHAR,"
					+ CATALOG_UUID
					+ " VARCHAR,"
					+ PDF_SIZE
					+ " VARCHAR,"
					+ PDF_FONT_COLOR
					+ " INTEGER,"
					+ PDF_FONT_SIZE
					+ " INTEGER,"
					+ PDF_FONT_STYLE
					+ " INTEGER,"
					+ UUID
					+ " VARCHAR,"
					+ AUDIO_COUNT
					+ " INTEGER"
					+ ");";
		
			db.execSQL(jssql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops every stored note row before the table is recreated.
			db.execSQL("DROP TABLE IF EXISTS " + TB_NAME);
			onCreate(db);
		}
	}

	/**
	 * Always queries the notes table; the caller owns the returned cursor and must close it.
	 */
	public Cursor query(String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		Open();

		Cursor c = db.query(TB_NAME, columns, selection, selectionArgs,
				groupBy, having, orderBy);
		return c;
	}

	public long deleteInDB(long autoid) 
	{
		if (UTILS.isOutOfStorage()) {
			return -1;
		}
		Open();

		// Returns the count of deleted rows, which is 0 when the id does not exist.
		return db.delete(TB_NAME, ID + "=" + autoid, null);
		
	}
	
	public long updateInDB(NoteListItem note_item)   
	{
		Log.d("NotesDB", "updateInDB begin!");
		if (note_item == null || UTILS.isOutOfStorage()) {
			Log.d("NotesDB", "updateInDB end!");
			return -1;
		}
		
		// Returns 0 when the item is not flagged for update, the same value as an update that
		// matched no row.
		if( !note_item.getNeedUpdateDB() ) {
			Log.d("NotesDB", "updateInDB end!");
			return 0;
		}	
		
		Open();

		ContentValues cv = new ContentValues();
		// Path, title, change flag and lock are written only when non-null, creation time only
		// when non-zero, and page count only when not -1, so unset fields keep their stored
		// values; the remaining columns are always overwritten. A non-null getPath leads to the
		// PDF file name being written.
		if (note_item.getPath() != null) {
			cv.put(NotesDB.PATH, note_item.getPDFFileName());
		}
		
		if(note_item.getCachePath() != null) {
			cv.put(NotesDB.CACHE_PATH, note_item.getCachePath());
		} else {
			// With no cache path and zero pages, the column is set to null rather than left as it
			// was.
			if (note_item.getPageNum() == 0) {
				cv.put(NotesDB.CACHE_PATH, note_item.getCachePath());
			}
		}
		
		if (note_item.getNoteName() != null) {
			cv.put(NotesDB.TITLE, note_item.getNoteName());
		}

		if (note_item.getChanged() != null) {
			cv.put(NotesDB.WORKSPACE_CHANGED, note_item.getChanged());
		}
		
		if ( note_item.getCreatTime() != 0) {
			cv.put(NotesDB.CREATE_TIME, note_item.getCreatTime());
		}

		if (note_item.getPageNum() != -1) { 
			cv.put(NotesDB.PAGE_NUM, new Integer(note_item.getPageNum()));
		} 
		
		if (note_item.getLock() != null) {
			cv.put(NotesDB.LOCK_STATE, note_item.getLock());
		} 
		
		cv.put(NotesDB.CATALOG_UUID, UTILS.getStringFromUUID(note_item.getCatalogUUID()));
		cv.put(NotesDB.PDF_SIZE, note_item.getPDFSize());
		cv.put(NotesDB.PDF_FONT_COLOR, new Integer(note_item.getPDFFontColor()));
		cv.put(NotesDB.PDF_FONT_SIZE, new Integer(getPDFFontSizeSaveValue(note_item)));
		cv.put(NotesDB.PDF_FONT_STYLE, new Integer(note_item.getPDFFontStyle()));
		cv.put(NotesDB.UUID, UTILS.getStringFromUUID(note_item.getUUID()));
		cv.put(NotesDB.AUDIO_COUNT, new Integer(note_item.getAudioCount()));
		// The last edit time is always set to the current GMT Unix time, and it is copied into the
		// item only when a row changed.
		long lTime = UTILS.getUnixTimeGMT();
		cv.put(NotesDB.LAST_EDIT_TIME, lTime);
		
		long index = db.update(TB_NAME, cv, ID + "=" + note_item.getNoteID(),
				null);

		if (index > 0) {
			note_item.setLastEditTime(lTime);
		}
		
		// The need-update flag is cleared whatever the row count, so a later call with no new
		// changes returns 0 without writing.
		note_item.setNeedUpdateDB(false);
		Log.d("NotesDB", "updateInDB end!");
		
		return index;
	}

	public void updateDefaultNotesCreateTime(long lCreateTime)
	{
		if (UTILS.isOutOfStorage()) {
			return ;
		}
		Open();
		long index = -1;
		
		ContentValues cv = new ContentValues();
		cv.put(NotesDB.CREATE_TIME, lCreateTime);
		cv.put(NotesDB.LAST_EDIT_TIME, lCreateTime);
		// Rows with ids 1, 2 and 3 get consecutive times: given 1000, they receive 1000, 1001 and
		// 1002 as both creation and last edit time.
		index = db.update(TB_NAME, cv, ID + "=" + 1, null);
		cv = new ContentValues();
		lCreateTime++;
		cv.put(NotesDB.CREATE_TIME, lCreateTime);
		cv.put(NotesDB.LAST_EDIT_TIME, lCreateTime);
		index = db.update(TB_NAME, cv, ID + "=" + 2, null);
		cv = new ContentValues();
		lCreateTime++;
		cv.put(NotesDB.CREATE_TIME, lCreateTime);
		cv.put(NotesDB.LAST_EDIT_TIME, lCreateTime);
		index = db.update(TB_NAME, cv, ID + "=" + 3, null); 
	}
	
	/**
	 * Sets bit 12 (4096) on top of the size when the label is removed, so size 24 becomes 4096 |
	 * 24 = 4120; a null item gives 0.
	 */
	public static int getPDFFontSizeSaveValue(NoteListItem note_item) {
		int font_size = 0;
		if (note_item != null) {
			if (note_item.isPDFLabelRemoved()) {
				font_size = MASK_PDF_LABEL_REMOVED
						| note_item.getPDFFontSize();
			} else {
				font_size = note_item.getPDFFontSize();
			}
		}

		return font_size;
	}

	/**
	 * Reverses the packing: for 4120, 4120 & 4096 is non-zero, so the label is marked removed, and
	 * 4120 & ~4096 gives back size 24.
	 */
	public static void parsePDFFrontSize(int fontSize, NoteListItem note_item) {
		if (note_item != null) {
			note_item.setPDFLabelRemoved((fontSize & MASK_PDF_LABEL_REMOVED) > 0);
			note_item.setPDFFontSize(fontSize & (~MASK_PDF_LABEL_REMOVED));
		}
	}
	
	// Bit in the saved font size value that marks the PDF label as removed.
	private static final int MASK_PDF_LABEL_REMOVED = 1 << 12;
}
