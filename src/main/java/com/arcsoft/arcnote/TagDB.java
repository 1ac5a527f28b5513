/*
 * Wraps a SQLite database file, tag.db, holding one table of tags, each with an autoincrement id,
 * a name and a unique UUID string. getInstance creates a single shared instance; its constructor
 * makes the directory, builds the helper and opens a writable database. Most operations call Open,
 * which reuses the cached handle. close releases everything and clears the instance, so the next
 * getInstance opens the database again.
 */
package com.arcsoft.arcnote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class TagDB {

	public static final String ID = "_id";
	public static final String NAME = "name";
	public static final String UUID_TO_STRING = "uuid_to_string";

	public static final String TAG_TABLE_NAME = "tag_table";

	public static final int VERSION = 1;
	
	private static TagDB mInstance = null;

	private DBHelper dbHelper;

    private Context mContext;

    private SQLiteDatabase db = null;

    String DATABASE_NAME = "tag.db";
    String jsRootDbDir = null;
    String jsRootDbname = null;
    /**
     * onUpgrade drops and recreates the table, so raising VERSION discards every stored tag.
     */
    public class DBHelper extends SQLiteOpenHelper {

         public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                 int version) {
             super(context, name, factory, version);
         }
 	
         @Override
         public void onCreate(SQLiteDatabase db) {
        	 // Because uuid_to_string is UNIQUE, inserting a second tag with the same UUID fails,
        	 // and insert then returns -1.
        	 db.execSQL("CREATE TABLE IF NOT EXISTS " + TAG_TABLE_NAME + " (_id INTEGER "
     						+ " PRIMARY KEY AUTOINCREMENT," + "name VARCHAR," + "uuid_to_string VARCHAR UNIQUE);");
         }
 	
         @Override
         public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        	 db.execSQL("DROP TABLE IF EXISTS tag_table");
        	 onCreate(db);
         }
    }

    private TagDB(Context ctx) {
        mContext = ctx;
		jsRootDbDir = UTILS.getCurrentRootDBDir();
		File file = new File(jsRootDbDir);
		if (!file.exists())
		{
			file.mkdirs();
		}
		jsRootDbname = jsRootDbDir + DATABASE_NAME;
		// Passing a full path as the name makes SQLiteOpenHelper open the file at that path
		// instead of the app's default database directory.
		dbHelper = new DBHelper(mContext, jsRootDbname, null, VERSION);
        Open();
    }

    public static TagDB getInstance(Context ctx) {
        // With no instance yet and a null context, this returns null.
        if (mInstance == null && ctx != null)
        	mInstance = new TagDB(ctx);
        return mInstance;
    }

    private SQLiteDatabase Open() throws SQLException {
    	if (db != null)
    		return db;
    	db = dbHelper.getWritableDatabase();
    	return db;
    }

    /**
     * Exceptions are swallowed. Clearing mInstance makes the next getInstance build a fresh
     * object.
     */
    public void close() {
    	try{
    		if (dbHelper != null)
    		{
	    		dbHelper.close();
	    		dbHelper = null;
    		}
    		if (db != null)
    		{
	    		db.close();
    		}
    		mInstance = null;
    	}catch (Exception e) {
		}
    }    

	public void beginTransaction()
	{
		// The transaction methods use db directly without calling Open. The usual order is begin,
		// setTransactionSuccessful, end; ending without marking success rolls the work back.
		db.beginTransaction();
	}
	
	public void endTransaction()
	{
		db.endTransaction();
	}

	public void setTransactionSuccessful()
	{
		db.setTransactionSuccessful();
	}

	/*
	 * insert tag in db, set its _id on the tag and return the rowid
	 */
	public long insertTagToDB(TagItem tagItem) {

		Open();

		long res = 0;		
	     
		ContentValues values = new ContentValues();
		values.put(NAME, tagItem.getTagName());
		values.put(UUID_TO_STRING, UTILS.getStringFromUUID(tagItem.getUUID()));

		// res is the new rowid, or -1 on failure. In that case the lookup finds no row and the
		// tag's id is left unchanged.
		res = db.insert(TAG_TABLE_NAME, null, values);

		//select rowid to get _id
	    Cursor cursor = db.query(TAG_TABLE_NAME, new String[] { ID},
                "rowid=?",
                new String[] { String.valueOf(res) },
                null, null, null);
	    
	    // _id is an INTEGER PRIMARY KEY, so it is the rowid itself; the lookup returns the same
	    // number as res.
	    if (cursor.getCount() > 0)
	    	if (cursor.moveToFirst() == true)
	    		tagItem.setTagID(cursor.getLong(0));

	    cursor.close();
		
        return res;
    }

    // Query
    public Cursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy) {
    	Open();
        Cursor c = db.query(table, columns, selection, selectionArgs, groupBy,
                having, orderBy);
        // The caller owns the returned cursor and must close it.
        return c;   
    }

    /*
     * delete tag from db with tagID
     */
    public long deleteTagInDB(long tagID) {
    	Open();  
    	// Returns the number of rows removed, which is 0 when no tag has that id.
    	return db.delete(TAG_TABLE_NAME,"_id=" + tagID, null);
    	
    }
   
	public long updateTagInDB(TagItem tagItem)
	{
		if(tagItem == null)
			return -1;
		Open();	
		long res;

		ContentValues values = new ContentValues();
		if (tagItem.getTagName() != null)
		{
			values.put(NAME, tagItem.getTagName());
		}
		// Only the name can be updated. A null name leaves nothing to write, so the method returns
		// 0 without touching the database; otherwise it returns the number of rows changed.
		if (values.size() == 0)
			return 0;
		
		res = db.update(TAG_TABLE_NAME, values, "_id=" + tagItem.getTagID(), null);
		
		return res;
	}
    
}
