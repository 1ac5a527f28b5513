/*
 * Stores audio item records in an SQLite table inside a per-workspace database file. The
 * constructor creates the directory if needed, builds the helper and opens the database, and Open
 * caches that handle in db. Each read and write method calls Open first. Insert and update read
 * their fields from an AudioItem, then write back the new ID and clear its needs-update flag.
 * Writes return -1 when storage is reported as full.
 */
package com.arcsoft.arcnote;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.List;

public   class  AudioDB {
	public static final  int VERSION = 1;
	
	public SQLiteDatabase db = null;
	
	public  static  final  String TB_NAME = "audiofiles";
	public  static  final  String  AUDIO_ID = "_id";
	public  static  final  String  AUDIO_PATH = "audio_path";
	public  static  final  String  AUDIO_DURATION = "audio_duration";
	public  static  final  String  AUDIO_CREATE_TIME = "audio_create_time";	
	public  static  final  String  AUDIO_UUID_TO_STRING = "audio_uuid_to_string";
	public static  final  String AUDIO_FILE_SIZE = "audio_file_size";
	
	private  Context  context  =  null;		

	 public DBHelper dbHelper = null;
	 String DATABASE_NAME = "audios.db";
	
	 String mjsWorkSpaceDbDir = null;
	 String mjsDbname = null;
	 private static AudioDB instance = null;
	
	
public AudioDB(Context ctx, String jsWorkSpace) { 
		
		context = ctx;
		
		mjsWorkSpaceDbDir = UTILS.getWorkSpaceDBDir(jsWorkSpace);
		File dir = new File(mjsWorkSpaceDbDir);
		
		if( !dir.exists() )
			dir.mkdirs();
		// The directory path is joined to the file name with no separator, so it must end with one
		// for the file to land inside it.
		mjsDbname = mjsWorkSpaceDbDir + DATABASE_NAME;
		
		dbHelper =  new  DBHelper(context,  mjsDbname,  null, VERSION);
		Open();
	}
			
	    /**
	     * Returns the cached handle once it is set. Only the first call asks the helper, which
	     * runs onCreate to make the table when the file is new.
	     */
	    public SQLiteDatabase Open()  throws SQLException {
	    	if(db != null)
	    		return db;
	    	else{
	    		db =  dbHelper.getWritableDatabase();
	        return db;
	    	}
	    }
	    
	    public  void  close() {
	    	try {
	    		if( dbHelper != null )
	    		{
	    			dbHelper.close();
	    			dbHelper = null;
	    		}	    		
	    		if( db != null )
	    			db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
	   
		public class DBHelper extends SQLiteOpenHelper {

			public  DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
				super(context,  name,  factory, version);
			}
			
			@Override
			public void onCreate(SQLiteDatabase db){
				db.execSQL("CREATE TABLE IF NOT EXISTS " 
						+ TB_NAME
						+ " ("						
						+ AUDIO_ID + " INTEGER "+" PRIMARY KEY AUTOINCREMENT,"
						+ AUDIO_PATH + " VARCHAR,"		
						+ AUDIO_DURATION + " INTEGER," 
						+ AUDIO_CREATE_TIME + " INTEGER,"
						+ AUDIO_UUID_TO_STRING + " VARCHAR,"
						+ AUDIO_FILE_SIZE + " INTEGER" + ");");
			}
			
			@Override
			public void onUpgrade(SQLiteDatabase db,  int  oldVersion,  int  newVersion){

				// A version change drops the table and all its rows before recreating it, so
				// nothing is migrated.
				db.execSQL("DROP TABLE IF EXISTS "  +  TB_NAME);
				onCreate(db);
			}
		};
			
		public void beginTransaction(){			
			db.beginTransaction();			
		}
		
		public void endTransaction(){
			db.endTransaction();
		}
		
		public void setTransactionSuccessful(){
			db.setTransactionSuccessful();		
		}
		
		/**
		 * Whenever you want to store data in a audio_file table, please use the method.
		 * 
		 * */
		public long insertToDB(AudioItem audioItem){
	   	   if( audioItem == null || UTILS.isOutOfStorage() )	   		   
	   		   return -1;	   
		   
				Open();					
				ContentValues  values =  new  ContentValues();
				// The path column gets the item's file name, not its full path.
				values.put(AUDIO_PATH, audioItem.getFileName());
				values.put(AUDIO_DURATION, audioItem.getDuration());					
				values.put(AUDIO_CREATE_TIME, audioItem.getCreateTime());
				values.put(AUDIO_UUID_TO_STRING, UTILS.getStringFromUUID(audioItem.getUUID()));
				values.put(AUDIO_FILE_SIZE, audioItem.getFileSize());	
				
				long res = db.insert(TB_NAME, null, values);			
				
				// Reads _id back by rowid, which equals it for an INTEGER PRIMARY KEY column. The
				// item is marked clean only when that row is found; a failed insert gives -1,
				// which finds nothing.
				Cursor cursor = db.query(TB_NAME,  new String[]{"_id"}, "rowid=?", new String[] {String.valueOf(res)}, null, null, null);
				if( cursor.getCount()>0 && cursor.moveToFirst()){
					audioItem.setID(cursor.getInt(0));
					audioItem.setNeedUpdateDB(false);
				}
				cursor.close();
				
				return res;			
		}
		
			public void updateAudioItems( List<AudioItem> audioList ){
			if( audioList == null || UTILS.isOutOfStorage() )
				return;
			
			Open();
			// One transaction covers every row. If an update throws, endTransaction in finally
			// rolls all of them back, because setTransactionSuccessful was never reached.
			db.beginTransaction();
			
			try {
				for( int i=0; i < audioList.size(); i++ ){
					AudioItem audioItem = audioList.get(i);
					// Null entries and clean items are skipped. An item is marked clean only when
					// its ID matched a row.
					if( audioItem != null && audioItem.getNeedUpdateDB()){
						ContentValues cv = new ContentValues();	
						cv.put(AUDIO_ID, audioItem.getID());
						cv.put(AUDIO_PATH, audioItem.getFileName());	
						cv.put(AUDIO_DURATION, audioItem.getDuration());
						cv.put(AUDIO_CREATE_TIME, audioItem.getCreateTime());
						cv.put(AUDIO_UUID_TO_STRING, UTILS.getStringFromUUID(audioItem.getUUID()));
						cv.put(AUDIO_FILE_SIZE, audioItem.getFileSize());
						
						if( db.update(TB_NAME, cv,  AUDIO_ID + "=" + audioItem.getID(), null) > 0 )
							audioItem.setNeedUpdateDB(false);
					}
				}
				
				db.setTransactionSuccessful();
				
			} finally {
				db.endTransaction();
			}	
		}
			
		public  Cursor  query()
		{
			Open();
			// Returns all rows ordered by creation time, oldest first. The caller owns the cursor
			// and must close it.
			Cursor  c  = db.query(TB_NAME,  new  String[] {  AUDIO_ID,  AUDIO_PATH,  AUDIO_DURATION,  AUDIO_CREATE_TIME,  AUDIO_UUID_TO_STRING, AUDIO_FILE_SIZE},  null,  null,  null,  null,  AUDIO_CREATE_TIME);
			
	        return  c;
		}
		
		public long deleteInDB( int audioID ){
			if( UTILS.isOutOfStorage() )
				return -1;
			
			Open();
			
			// Returns the number of rows deleted, so 0 means no row had that ID.
			return  db.delete(TB_NAME,  AUDIO_ID + "=" + audioID,  null);			
		}

		public long updateInDB(AudioItem audioItem){
		if( audioItem == null || UTILS.isOutOfStorage() )
			return -1;
		
		long res = 0;
		
		// A clean item returns 0 without opening the database, so 0 means either nothing to write
		// or no matching row.
		if( !audioItem.getNeedUpdateDB() )
			return res;
		
		Open();
		
		ContentValues cv = new  ContentValues();
		cv.put(AUDIO_ID, audioItem.getID());
		cv.put(AUDIO_PATH, audioItem.getFileName());
		cv.put(AUDIO_DURATION, audioItem.getDuration());
		cv.put(AUDIO_CREATE_TIME, audioItem.getCreateTime());
		cv.put(AUDIO_UUID_TO_STRING, UTILS.getStringFromUUID(audioItem.getUUID()) );
		cv.put(AUDIO_FILE_SIZE, audioItem.getFileSize());
		
		res = db.update(TB_NAME, cv, AUDIO_ID + "=" + audioItem.getID(), null);
		if( res > 0 )
			audioItem.setNeedUpdateDB(false);
		
		return res;
	}
}
