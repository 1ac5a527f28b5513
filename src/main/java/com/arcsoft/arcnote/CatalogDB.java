/*
 * Stores catalog entries (name, own UUID, parent UUID and type) in one SQLite table inside a
 * database file under a given root directory. The constructor creates the directory, builds the
 * open helper and opens a writable connection at once. Insert, update, delete and query call Open
 * first, which reuses that connection. The transaction methods pass straight through to the open
 * database, so callers pair beginTransaction with endTransaction and mark success in between.
 * Insert, update and delete return -1 without writing when storage is reported full.
 */
package com.arcsoft.arcnote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

public class CatalogDB {
    
    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String CATALOG_TABLE_NAME = "catalog_table";
    public static final String UUID_TO_STRING = "uuid_to_string";
    public static final String PARENT_UUID = "prarent_uuid";
    public static final String CATE_TYPE = "cate_type";
    public static final int VERSION = 1;
    
    private SQLiteDatabase db = null;
    private Context mContext = null;
    private DBHelper dbHelper = null;
    String DATABASE_NAME = "category.db";
    String jsRootDbDir = null;
    String jsRootDbname = null;
    
    
    /**
     * A null directory falls back to the current root database directory from UTILS.
     */
    public CatalogDB(Context ctx, String rootDBDir) {
        mContext = ctx;
        jsRootDbDir = rootDBDir;
        
        if (jsRootDbDir == null) {
            jsRootDbDir =  UTILS.getCurrentRootDBDir();
        }
        File rootDirFile = new File(jsRootDbDir);
        if (!rootDirFile.exists()) {
            rootDirFile.mkdirs();
        }
               
        // The directory and file name are joined with no separator, so the directory string needs
        // a trailing separator for the file to land inside it.
        jsRootDbname = jsRootDbDir + DATABASE_NAME;
        dbHelper = new DBHelper(mContext, jsRootDbname, null,
                VERSION);
        Open();
    }
    
    /**
     * Opens lazily and caches the connection, so repeated calls return the same database.
     */
    private  SQLiteDatabase Open() throws SQLException {
        if (db != null) {
            return db;
        } else {
            db = dbHelper.getWritableDatabase();
            return db;
        }
    }
    
    /**
     * Closes the helper and the database and ignores any exception. The helper reference is
     * cleared, but db still points to the closed database.
     */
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
    
    public class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // UUID_TO_STRING is UNIQUE, so inserting a second catalog with the same UUID string
            // fails.
            db.execSQL("CREATE TABLE IF NOT EXISTS " +
                    CATALOG_TABLE_NAME +
                    " (" +
                    ID + " INTEGER  PRIMARY KEY AUTOINCREMENT," +
                    NAME + " VARCHAR," +
                    UUID_TO_STRING + " VARCHAR UNIQUE," +
                    PARENT_UUID + " VARCHAR," +
                    CATE_TYPE + " INTEGER" +
                    ");");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            
        }
        
    }
    
    
    /**
     * Returns the new row ID, or -1 when storage is full or SQLite rejects the row, for example a
     * duplicate UUID.
     */
    public long insertCatalogToDB(CatalogItem catalogItem) {
        long catalogID = -1;
        
        if (UTILS.isOutOfStorage()) {
            return catalogID;
        }
        
        Open();
        ContentValues values = new ContentValues();
        values.put(NAME, catalogItem.getName());
        values.put(UUID_TO_STRING, UTILS.getStringFromUUID(catalogItem.getUUID()));
        values.put(PARENT_UUID, UTILS.getStringFromUUID(catalogItem.getParentUUID()));
        values.put(CATE_TYPE, catalogItem.getType());
        
        catalogID = db.insert(CATALOG_TABLE_NAME, null, values);
        
        // Because _id is an INTEGER PRIMARY KEY it is the same as rowid, so this reads back the
        // new ID and stores it in the passed item. For a failed insert the lookup uses -1, finds
        // nothing, and the item's ID is left unchanged.
        Cursor c = db.query(CATALOG_TABLE_NAME, new String[]{
                ID
        }, "rowid=?",
                new String[]{
                        String.valueOf(catalogID)
                }, null, null, null);
        
        if (c.getCount() > 0) {
            if (c.moveToFirst()) {
                catalogItem.setID(c.getLong(0));
            }
        }
        c.close();

        return catalogID;
    }
    
    /*
     * Query information from DataBase
     */
    public Cursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy) {
        Open();
        Cursor c = db.query(table, columns, selection, selectionArgs, groupBy,
                having, orderBy);
        return c;
    }
    
    
    public long deleteCatalogInDB(long catalogID) {
        long result = -1;
        
        if (UTILS.isOutOfStorage()) {
            return result;
        }
        
        Open();
        // Returns the number of rows deleted, so 0 when no catalog has that ID.
        result = db.delete(CATALOG_TABLE_NAME, "_id=" + catalogID, null);
        return result;
    }
    
    public long updateCatalogInDB(CatalogItem catalogItem) {
        long result = -1;
        
        // A null item or full storage returns -1 without touching the database.
        if (catalogItem == null || UTILS.isOutOfStorage()) {
            return result;
        }
        
        Open();
        ContentValues values = new ContentValues();
        values.put(NAME, catalogItem.getName());
        values.put(UUID_TO_STRING, UTILS.getStringFromUUID(catalogItem.getUUID()));
        values.put(PARENT_UUID, UTILS.getStringFromUUID(catalogItem.getParentUUID()));
        values.put(CATE_TYPE, catalogItem.getType());
        
        // Every column except the ID is overwritten, matched by the item's ID. The result is the
        // number of rows changed, 0 when that ID is not in the table.
        result = db.update(CATALOG_TABLE_NAME, values, ID + "="
                + catalogItem.getID(), null);
        
        return result;
    }

}
