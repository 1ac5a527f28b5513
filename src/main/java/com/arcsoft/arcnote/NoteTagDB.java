/*
 * Stores note-to-tag rows in one SQLite table, either through a shared instance from getInstance
 * or through a separate instance bound to a caller-given directory. Each constructor creates the
 * directory if needed and opens a writable connection, which Open caches in db for reuse. The data
 * methods call Open first, while the transaction methods use db directly. close shuts the helper
 * and the connection, and drops the shared instance when close is called on that instance.
 */
package com.arcsoft.arcnote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class NoteTagDB {
	
	public static final String TABLE_NAME = "notetag_table";
	public static final String ID = "_id";
	public static final String NOTE_UUID_TO_STRING = "note_uuid_to_string";
	public static final String TAG_NAME = "tag_name";
	public static final int VERSION = 1;

	private Context mContext = null;
	private static NoteTagDB mInstance = null;
	private SQLiteDatabase db = null;
	private DBHelper dbHelper;
	String DATABASE_NAME = "notetag.db";
	String jsRootDbDir = null;
	String jsRootDbname = null;

	private NoteTagDB(Context ctx) {
		mContext = ctx;
		jsRootDbDir = UTILS.getCurrentRootDBDir();
		
		File file = new File(jsRootDbDir);
		if( !file.exists() )
			file.mkdirs();
		// The file name is appended with no separator, so the directory string must end with one.
		jsRootDbname = jsRootDbDir + DATABASE_NAME;
		dbHelper = new DBHelper(mContext, jsRootDbname, null, VERSION);
		Open();
	}
	
	public NoteTagDB(Context ctx, String jsRootDBDir) {
		mContext = ctx;
		jsRootDbDir = jsRootDBDir;
		
		File file = new File(jsRootDbDir);
		if( !file.exists() )
			file.mkdirs();
		jsRootDbname = jsRootDbDir + DATABASE_NAME;
		dbHelper = new DBHelper(mContext, jsRootDbname, null, VERSION);
		Open();
	}
	
	/**
	 * Returns null while no instance exists and ctx is null; otherwise it returns the same object
	 * until close clears it.
	 */
	public static NoteTagDB getInstance(Context ctx) {
		if (mInstance == null && ctx != null)
			mInstance = new NoteTagDB(ctx);
		return mInstance;
	}
	
	public class DBHelper extends SQLiteOpenHelper {
		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			// The UNIQUE note UUID column allows one row per UUID, so inserting a UUID that
			// already exists fails and insert returns -1.
			String jsSql = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + ID
					+ " INTEGER " + " PRIMARY KEY AUTOINCREMENT," + NOTE_UUID_TO_STRING
					+ " VARCHAR UNIQUE," + TAG_NAME + " VARCHAR);";
			db.execSQL(jsSql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade drops every stored tag before the table is recreated.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
	
	private SQLiteDatabase Open() throws SQLException {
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
			
			// Clears the shared instance so the next getInstance builds a new one, but only
			// when close is called on the shared instance itself.
			if (mInstance == this)
				mInstance = null;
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
	
	public long insertNoteTagToDB(NoteTagItem nt) {
		long insertId = -1;
		if( nt == null)
			return insertId;
		Open();
		ContentValues values = new ContentValues();
		values.put(NOTE_UUID_TO_STRING, nt.getNoteUUID());
		values.put(TAG_NAME, nt.getTagName());
		insertId = db.insert(TABLE_NAME, null, values);

		// _id is an INTEGER PRIMARY KEY, so it aliases the rowid, and this lookup copies the new
		// row's id into the item; after a failed insert no row matches and the ID is left
		// unchanged.
		Cursor cur = db.query(TABLE_NAME, new String[] { ID },
				"rowid=?", new String[] { insertId + "" }, null, null, null);
		
		if(cur.getCount() > 0 && cur.moveToFirst()) {
			nt.setID(cur.getLong(0));
		}
		
		cur.close();
		return insertId;
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		Open();

		Cursor c = db.query(table, columns, selection, selectionArgs, groupBy,
				having, orderBy);
		return c;
	}

	public long deleteNoteTagInDB(long noteTagid) {
		Open();

		// Returns the number of rows removed, which is 0 when no row has that id.
		return db.delete(TABLE_NAME, ID + "=" + noteTagid, null);
	}
	
	public long updateNoteTagInDB(NoteTagItem nt) {
		long num = -1;
		if( nt == null )
			return num;
		
		Open();
		ContentValues values = new ContentValues();
		values.put(TAG_NAME, nt.getTagName());
		// Only the tag name is rewritten, in the row matching the item's ID; an ID never set by an
		// insert stays 0, which no autoincremented row has, so 0 is returned.
		num = db.update(TABLE_NAME, values, ID + "=" + nt.getID(), null);
		return num;
	}
}
