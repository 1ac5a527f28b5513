/*
 * Keeps one row per page of a workspace in a SQLite table, in a database file stored under that
 * workspace's own directory. The constructor builds the file path, creates the directory and opens
 * a writable handle; the handle is cached and reused by every later call. Pages are inserted one
 * at a time, with the generated id and create time copied back onto the item. Pages are read back
 * as one cursor ordered by sort value, and are rewritten whole, keyed by id, either singly or as a
 * batch in one transaction. Every method that writes first checks UTILS.isOutOfStorage() and
 * returns without touching the database when it reports true.
 */
package com.arcsoft.arcnote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Point;

import java.io.File;
import java.util.List;

public class WorkSpacePageDB
{
    private static final String tag = "WorkSpacePhotoDB";
    /**
     * Table name; the database file name, DATABASE_NAME, uses the same text.
     */
    private static final String TB_NAME = "listfiles";
    /**
     * Raising this number makes onUpgrade drop and rebuild the table, which deletes every stored
     * page.
     */
    private static final int VERSION = 1;

    /**
     * Primary key, and the key every update and delete matches on.
     */
    public static final String ID = "_id";
    public static final String Sort = "sort";
    public static final String OrgPATH = "Orgpath";
    public static final String EnhanceMode = "enhance_mode";

    public static final String EDIT_CACHE_PATH = "edit_cache_path";
    public static final String FROM_IMPORTED = "from_imported";
    public static final String AUDIO_ITEM = "audio_item";

    /**
     * The four crop corners are stored as eight integer columns, point 1 to point 4 matching
     * indexes 0 to 3 of the item's crop point array.
     */
    public static final String CropPoint1X = "crop_point1x";
    public static final String CropPoint1Y = "crop_point1y";
    public static final String CropPoint2X = "crop_point2x";
    public static final String CropPoint2Y = "crop_point2y";
    public static final String CropPoint3X = "crop_point3x";
    public static final String CropPoint3Y = "crop_point3y";
    public static final String CropPoint4X = "crop_point4x";
    public static final String CropPoint4Y = "crop_point4y";	
	
    public static final String CREATE_TIME = "create_time";
    public static final String COMMENT = "comment";
    public static final String ROTATE_DEGREE = "rotate_degree";
    public static final String FilePATH = "filepath";
    public static final String NEED_AUTO_CROP = "need_auto_crop";
    public static final String DESHELTED_CACHE_PATH = "deshelted_cache_path";
    public static final String AUDIO_ANNOTATION_PATH = "audio_annotation_path";

    public static final String CACHE_PATH = "cache_path";
    public static final String UUID_TO_STRING = "uuid_to_string";

    private Context context = null;
    private DBHelper dbHelper;
    /**
     * Cached writable handle; it stays null until Open() runs, and the transaction wrappers below
     * depend on it being set.
     */
    private SQLiteDatabase db = null;

    private String mjsWorkSpaceName = null;
    /**
     * The file name is joined to the directory by plain concatenation, so the directory string
     * must end with a separator for the file to land inside it.
     */
    private String DATABASE_NAME = "listfiles.db";
    private String WorkPaceDBDir = null;
    private String jsRootDbname = null;

    // //////////////////////////////////////////////////////////////////////////////////////////////
    public WorkSpacePageDB(Context ctx,String WorkSpaceName)
    {
        Log.d(tag, "....WorkSpacePhotoDB inite start.....");
        context = ctx;
        WorkPaceDBDir = UTILS.getWorkSpaceDBDir(WorkSpaceName);
        // The directory is created before the helper opens the database, so the file can be
        // created inside it.
        File dir = new File(WorkPaceDBDir);
        if(!dir.exists())
            dir.mkdirs();
        mjsWorkSpaceName = WorkSpaceName;
        jsRootDbname = WorkPaceDBDir + DATABASE_NAME;
        dbHelper = new DBHelper(context, jsRootDbname, null, VERSION);
        // Opens at once so that the transaction wrappers, which use db directly, have a handle.
        Open();

        Log.d(tag, "....WorkSpacePhotoDB inite end.....");
    }
    // //////////////////////////////////////////////////////////////////////////////////////////////
    public SQLiteDatabase Open() throws SQLException
    {
        // Returns the cached handle, so repeated calls from every method cost nothing after the
        // first.
        if (db != null)
            return db;

        // The first open runs onCreate or onUpgrade as needed, and can throw SQLException.
        db = dbHelper.getWritableDatabase();
        return db;
    }
    // //////////////////////////////////////////////////////////////////////////////////////////////

    public void close()
    {
    	Log.d(tag, "...WorkSpaceDBAadpter close..");
        // Any exception is swallowed, so close never throws; dbHelper is set to null so a second
        // close skips it.
        try
        {
            if (dbHelper != null)
            {
                dbHelper.close();
                dbHelper = null;
            }
            if (db != null)
                db.close();
        }
        catch (Exception e)
        {
        }
    }
	// //////////////////////////////////////////////////////////////////////////////////////////////

    // //////////////////////////////////////////////////////////////////////////////////////////////
    public class DBHelper extends SQLiteOpenHelper
    {

        /**
         * The full path is passed as the name, so the database lives in the workspace directory
         * rather than the app's default database folder.
         */
        public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version)
        {
            super(context, name, factory, version);
        }

        public void onCreate(SQLiteDatabase db)
        {
            // Flags such as AUDIO_ITEM and FROM_IMPORTED are stored as INTEGER 0 or 1;
            // AUTOINCREMENT keeps ids of deleted rows from being handed out again.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TB_NAME + " (" + ID + " INTEGER  PRIMARY KEY AUTOINCREMENT,"
                    + FilePATH + " VARCHAR," + OrgPATH + " VARCHAR,"
                    + EnhanceMode + " INTEGER," + CACHE_PATH + " VARCHAR," + Sort + " INTEGER,"
                    + CropPoint1X + " INTEGER," + CropPoint1Y + " INTEGER," + CropPoint2X + " INTEGER," + CropPoint2Y
                    + " INTEGER," + CropPoint3X + " INTEGER," + CropPoint3Y + " INTEGER," + CropPoint4X + " INTEGER,"
                    + CropPoint4Y + " INTEGER," + EDIT_CACHE_PATH + " VARCHAR," + NEED_AUTO_CROP + " VARCHAR,"
                    + CREATE_TIME + " INTEGER," + COMMENT + " VARCHAR," + ROTATE_DEGREE + " INTEGER,"+ AUDIO_ITEM +" INTEGER," +
                    DESHELTED_CACHE_PATH +" VARCHAR," + FROM_IMPORTED + " INTEGER," + UUID_TO_STRING + " VARCHAR," + 
                    AUDIO_ANNOTATION_PATH + " VARCHAR);");
        }

        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // No migration: all existing rows are lost, then the current schema is created fresh.
            db.execSQL("DROP TABLE IF EXISTS " + TB_NAME);
            onCreate(db);
        }

    }
    // //////////////////////////////////////////////////////////////////////////////////////////////
    public long insertToDB(PageListItem pagelistItem)
    {
    	// -1 signals both "skipped because storage is full" and a failed insert, since db.insert
    	// also returns -1 on failure.
    	long res = -1;    	
    	if(UTILS.isOutOfStorage())
    	{
    		return res;
    	}
    	
        Open();
        ContentValues values = new ContentValues();
        // The create time is taken here, not from the item, and is written back to the item only
        // if the row is read back.
        long lTime = UTILS.getUnixTimeGMT();
        values.put(OrgPATH, pagelistItem.getOrgialFileName());
        values.put(CACHE_PATH, pagelistItem.getCacheFileName());
        values.put(EDIT_CACHE_PATH, pagelistItem.getEditCacheName());
        values.put(FilePATH, pagelistItem.getFileName());
        values.put(Sort, pagelistItem.getSortID());
        values.put(EnhanceMode, pagelistItem.getEnhanceMode());
        values.put(NEED_AUTO_CROP, pagelistItem.getNeedAutoCrop());
        values.put(CREATE_TIME, lTime);
        values.put(COMMENT, pagelistItem.getComment());
        values.put(ROTATE_DEGREE, pagelistItem.getRotateDegree());
        // Audio
        values.put(AUDIO_ITEM, (pagelistItem.isAudioItem() == true ? 1 : 0));
        values.put(DESHELTED_CACHE_PATH, pagelistItem.getDesheltedCachePath());
        // Device Note: import images
        values.put(FROM_IMPORTED, pagelistItem.isImported() == true? 1 : 0);
        //item uuid
        values.put(UUID_TO_STRING, UTILS.getStringFromUUID(pagelistItem.getUUID()));        
        values.put(AUDIO_ANNOTATION_PATH, pagelistItem.getAudioAnnotationPath());
        
        // getCropPoints() must return at least four non-null points, or the puts below throw
        // before anything is inserted.
        Point[] CropPoints = pagelistItem.getCropPoints();
        values.put(CropPoint1X, CropPoints[0].x);
        values.put(CropPoint1Y, CropPoints[0].y);
        values.put(CropPoint2X, CropPoints[1].x);
        values.put(CropPoint2Y, CropPoints[1].y);
        values.put(CropPoint3X, CropPoints[2].x);
        values.put(CropPoint3Y, CropPoints[2].y);
        values.put(CropPoint4X, CropPoints[3].x);
        values.put(CropPoint4Y, CropPoints[3].y);

        // Returns the new rowid, or -1 on failure.
        res = db.insert(TB_NAME, null, values);
        if (res >= 0)
        {
            // Because ID is an INTEGER PRIMARY KEY it matches the rowid, so this lookup reads the
            // new id back; the item's id, time and update flag change only when the row is found.
            Cursor c = db.query(TB_NAME, new String[] { ID }, "rowid=?",
                    new String[] { String.valueOf(res) }, null, null, null);
            if (c.getCount() > 0 && c.moveToFirst())
            {
                pagelistItem.setID(c.getInt(0));
                pagelistItem.setCreateTime(lTime);
                pagelistItem.setNeedUpdateDB(false);
            }
            c.close();
        }
        return res;
    }
    // //////////////////////////////////////////////////////////////////////////////////////////////
    public Cursor query()
    {
        Open();
        // Callers read columns by these positions (ID at 0, FilePATH at 1, and so on), so the
        // order here must not change; rows come back in ascending sort order and the caller owns
        // and must close the cursor.
        Cursor c = db.query(TB_NAME, new String[] { ID, FilePATH, OrgPATH, EnhanceMode, CACHE_PATH, Sort,
                CropPoint1X, CropPoint1Y, CropPoint2X, CropPoint2Y,
                CropPoint3X, CropPoint3Y, CropPoint4X, CropPoint4Y, EDIT_CACHE_PATH, NEED_AUTO_CROP ,CREATE_TIME,
                COMMENT, ROTATE_DEGREE, AUDIO_ITEM, DESHELTED_CACHE_PATH ,FROM_IMPORTED , UUID_TO_STRING, AUDIO_ANNOTATION_PATH },
                null, null, null, null, Sort);
        return c;
    }
    // //////////////////////////////////////////////////////////////////////////////////////////////
    public long deleteInDB(long index)
    {
    	// Returns the number of rows deleted, 0 or 1 since ID is unique, or -1 when skipped for
    	// storage.
    	long count = -1;
    	if(UTILS.isOutOfStorage())
    	{
    		return count;
    	}
        Open();
        count = db.delete(TB_NAME, ID + "=" + index, null);
        return count;
    }
    
     /**
      * These wrappers use db directly without Open(); the usual order is begin, then
      * setTransactionSuccessful, then endTransaction, and ending without marking success rolls
      * back the work.
      */
     public void beginTransaction()
     {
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
     
    public void updatePageListItems(List<PageListItem> list)
    {
    	if(UTILS.isOutOfStorage())
    	{
    		return ;
    	}
    	Log.d(tag, "updatePhotoListItemsToDB begin!");
        Open();
        // All updates commit together; if any update throws, setTransactionSuccessful is never
        // reached and endTransaction rolls back the whole batch.
        db.beginTransaction();
        try
        {
            for (int i = 0; i < list.size(); i++)
            {
            	PageListItem photolistItem = list.get(i);
            	// Only non-null items flagged by isNeedUpdateDB() are written; the rest are
            	// skipped.
            	if (photolistItem != null &&
                    (photolistItem == null || photolistItem.isNeedUpdateDB()))
                {
            		ContentValues values = new ContentValues();

                    values.put(OrgPATH, photolistItem.getOrgialFileName());
                    values.put(CACHE_PATH, photolistItem.getCacheFileName());
                    values.put(EDIT_CACHE_PATH, photolistItem.getEditCacheName());
                    values.put(FilePATH, photolistItem.getFileName());
                    values.put(Sort, photolistItem.getSortID());
                    values.put(EnhanceMode, photolistItem.getEnhanceMode());
                    values.put(NEED_AUTO_CROP, photolistItem.getNeedAutoCrop());
                    values.put(CREATE_TIME, photolistItem.getCreateTime());
                    values.put(COMMENT, photolistItem.getComment());
                    values.put(ROTATE_DEGREE, photolistItem.getRotateDegree());
                    // Audio
                    values.put(AUDIO_ITEM, (photolistItem.isAudioItem() == true ? 1 : 0));
                    values.put(DESHELTED_CACHE_PATH, photolistItem.getDesheltedCachePath());
                    // Device Note: import images
                    values.put(FROM_IMPORTED, photolistItem.isImported() == true? 1 : 0);
                    //item uuid
                    values.put(UUID_TO_STRING, UTILS.getStringFromUUID(photolistItem.getUUID()));   
                    values.put(AUDIO_ANNOTATION_PATH, photolistItem.getAudioAnnotationPath());    

                    Point[] CropPoints = photolistItem.getCropPoints();
                    values.put(CropPoint1X, CropPoints[0].x);
                    values.put(CropPoint1Y, CropPoints[0].y);
                    values.put(CropPoint2X, CropPoints[1].x);
                    values.put(CropPoint2Y, CropPoints[1].y);
                    values.put(CropPoint3X, CropPoints[2].x);
                    values.put(CropPoint3Y, CropPoints[2].y);
                    values.put(CropPoint4X, CropPoints[3].x);
                    values.put(CropPoint4Y, CropPoints[3].y);
                    
                    // Rewrites every column of the row whose id matches; an item whose id has no
                    // row updates nothing and raises no error.
                    long ret = db.update(TB_NAME, values, ID + "=" + photolistItem.getID(), null);
                    // update finished, clear the auto crop flag
                    photolistItem.setNeedAutoCrop(false);
                }
            }
            db.setTransactionSuccessful();
        }
        finally
        {
            db.endTransaction();
        }
        Log.d(tag, "updatePhotoListItemsToDB end,list size:" + list.size());
    }
    /**
     * Returns -1 for a null item or full storage, 0 when the item is not flagged for update, and
     * otherwise the number of rows updated.
     */
    public int updateItem(PageListItem photolistItem)
    {
    	int res = 0;
    	if(photolistItem == null || UTILS.isOutOfStorage())
    	{
    		res = -1;
    		return res;
    	}
    	if (photolistItem.isNeedUpdateDB()) {
            Open();
    		ContentValues values = new ContentValues();

            values.put(OrgPATH, photolistItem.getOrgialFileName());
            values.put(CACHE_PATH, photolistItem.getCacheFileName());
            values.put(EDIT_CACHE_PATH, photolistItem.getEditCacheName());
            values.put(FilePATH, photolistItem.getFileName());
            values.put(Sort, photolistItem.getSortID());
            values.put(EnhanceMode, photolistItem.getEnhanceMode());
            values.put(NEED_AUTO_CROP, photolistItem.getNeedAutoCrop());
            values.put(CREATE_TIME, photolistItem.getCreateTime());
            values.put(COMMENT, photolistItem.getComment());
            values.put(ROTATE_DEGREE, photolistItem.getRotateDegree());
            values.put(DESHELTED_CACHE_PATH, photolistItem.getDesheltedCachePath());
            // Audio
            values.put(AUDIO_ITEM, (photolistItem.isAudioItem() == true ? 1 : 0));
            // Device Note: import images
            values.put(FROM_IMPORTED, photolistItem.isImported() == true? 1 : 0);
            //item uuid
            values.put(UUID_TO_STRING, UTILS.getStringFromUUID(photolistItem.getUUID()));   
            values.put(AUDIO_ANNOTATION_PATH, photolistItem.getAudioAnnotationPath());

            Point[] CropPoints = photolistItem.getCropPoints();
            values.put(CropPoint1X, CropPoints[0].x);
            values.put(CropPoint1Y, CropPoints[0].y);
            values.put(CropPoint2X, CropPoints[1].x);
            values.put(CropPoint2Y, CropPoints[1].y);
            values.put(CropPoint3X, CropPoints[2].x);
            values.put(CropPoint3Y, CropPoints[2].y);
            values.put(CropPoint4X, CropPoints[3].x);
            values.put(CropPoint4Y, CropPoints[3].y);
            
            // The flag is cleared after the update even if no row matched, so the same item is not
            // written again until it is flagged anew.
            res = db.update(TB_NAME, values, ID + "=" + photolistItem.getID(), null);
            photolistItem.setNeedUpdateDB(false);
    	}
    	return res;
    }
    /*
     * Sets the create time of the pages of the built-in default workspaces,
     * each of which has a fixed number of pages (8, 7 or 1).
     */
    public void updateDefaultPagesCreateTime(long rootCreateTime)
    {
    	// Number of page ids, counted from 1, whose create time is overwritten.
    	int PageCount;
    	if( mjsWorkSpaceName == null || UTILS.isOutOfStorage())
    	{
    		return;
    	}
    	// The workspace is picked by an exact name match; any other name returns without changes.
    	if(mjsWorkSpaceName.equals("e2f6e829-80b6-4150-810f-e0148f489511"))
    		PageCount = 8;
    	else if(mjsWorkSpaceName.equals("77b348f9-7216-43b0-ad02-74677e6d294e"))
    		PageCount = 7;
    	else if(mjsWorkSpaceName.equals("5d25787d-d7ca-476f-baad-e3e2cd57f7d7"))
    		PageCount = 1;
    	else
    		return ;
    	Open();
        db.beginTransaction();
        try
        {
        	// Assumes the default pages hold ids 1 to PageCount; for example, with PageCount 7 the
        	// rows with ids 1 through 7 get rootCreateTime, and a missing id is simply skipped.
        	for(int i = 1 ; i <= PageCount; i ++)
        	{
        		ContentValues values = new ContentValues();            
        		values.put(CREATE_TIME, rootCreateTime);
        		db.update(TB_NAME, values, ID + "=" + i, null);
        	}
        	// Committing only after the loop means either every listed page gets the new time or
        	// none does.
        	db.setTransactionSuccessful();
        }finally
        {
        	db.endTransaction();
        }
    }
}
