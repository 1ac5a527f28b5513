/*
 * Names and SQL for the gallery's local SQLite caches: file names for the thumbnail and cloud
 * databases, the folder that holds them, CREATE TABLE statements for five cache tables, and nested
 * classes of table and column names the statements are built from. The column classes inherit the
 * _id key name from BaseColumns, and the SQL strings are assembled from these constants when the
 * class loads, so renaming a constant changes both the schema and any code that refers to it.
 */
package com.arcsoft.gallery.data;

import android.os.Environment;

public class DBConst {
	public static final String THUMB_DB_NAME = "cache.db";
	public static final String CLOUD_ITEMS_DB_NAME = "cloud.db";

	/**
	 * Evaluated once at class load from the external storage root plus ".arc_cache"; the leading
	 * dot hides it from default listings on Unix-like systems.
	 */
	public static final String DB_FOLDER = Environment
			.getExternalStorageDirectory().toString() + "/.arc_cache";
	/**
	 * Path separators for building under DB_FOLDER, e.g. DB_FOLDER + DIR + THUMB_DB_NAME gives a
	 * path ending in "/.arc_cache/cache.db".
	 */
	public static final String DIR = "/";
	public static final String VOICES_FOLDER = "/voices";

	/**
	 * IF NOT EXISTS lets this run on every database open without failing on an existing table; the
	 * result starts "CREATE TABLE IF NOT EXISTS files(_id INTEGER PRIMARY KEY
	 * AUTOINCREMENT,media_id INTEGER,item_id text," and stores thumbnails inline as a BLOB.
	 */
	public static final String CREATE_FILES_TABLE = ""
			+ "CREATE TABLE IF NOT EXISTS "
			+ CacheDBTables.FILES
			+ "("
			+ FileColumns._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + FileColumns.MEDIA_ID
			+ " INTEGER," + FileColumns.ITEM_ID + " text,"
			+ FileColumns.FLAG + " INTEGER," + FileColumns.WIDTH
			+ " INTEGER," + FileColumns.HEIGHT + " INTEGER,"
			+ FileColumns.THUMB + " BLOB," + FileColumns.COMMENTS
			+ " TEXT" + ")";

	public static final String CREATE_ALBUM_COVERS_TABLE = ""
			+ "CREATE TABLE IF NOT EXISTS " + CacheDBTables.ALBUM_COVERS
			+ "(" + AlbumCoverColumns._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ AlbumCoverColumns.MEDIA_ID + " INTEGER,"
			+ AlbumCoverColumns.ITEM_ID + " TEXT,"
			+ AlbumCoverColumns.THUMB + " BLOB" + ")";

	/**
	 * Each row links one tag_id and its tag_type to a file named by media_id and item_id, so a
	 * file with two tags has two rows.
	 */
	public static final String CREATE_TAGED_FILES_TABLE = ""
			+ "CREATE TABLE IF NOT EXISTS " + CacheDBTables.TAGED_FILES
			+ "(" + TagedFileColumns._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ TagedFileColumns.TAG_ID + " INTEGER,"
			+ TagedFileColumns.TAG_TYPE + " INTEGER,"
			+ TagedFileColumns.MEDIA_ID + " INTEGER,"
			+ TagedFileColumns.ITEM_ID + " TEXT" + ")";

	/**
	 * Full statement: "CREATE TABLE IF NOT EXISTS user_tags(_id INTEGER PRIMARY KEY
	 * AUTOINCREMENT,name TEXT,cover BLOB,type INTEGER)"; no separators are added beyond those in
	 * the literals.
	 */
	public static final String CREATE_USER_TAGS_TABLE = ""
			+ "CREATE TABLE IF NOT EXISTS " + CacheDBTables.USER_TAGS
			+ "(" + UserTagColumns._ID
			+ " INTEGER PRIMARY KEY AUTOINCREMENT," + UserTagColumns.NAME
			+ " TEXT," + UserTagColumns.COVER + " BLOB,"
			+ UserTagColumns.TYPE + " INTEGER" + ")";

	public static final String CREATE_VOICES_TABLE = ""
			+ "CREATE TABLE IF NOT EXISTS " + CacheDBTables.VOICES + "("
			+ VoicesColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
			+ VoicesColumns.MEDIA_ID + " INTEGER,"
			+ VoicesColumns.ITEM_ID + " TEXT," + VoicesColumns.PATH
			+ " TEXT," + VoicesColumns.DURATION + " INTEGER" + ")";

	/**
	 * "_id" is the row key name Android cursor adapters expect; column classes extend this to
	 * share _ID.
	 */
	public static class BaseColumns {
		public static final String _ID = "_id";
	}

	public static class CacheDBTables {
		public static final String FILES = "files";
		public static final String ALBUM_COVERS = "album_covers";
		public static final String USER_TAGS = "user_tags";
		public static final String TAGED_FILES = "taged_files";
		public static final String VOICES = "voices";
	}

	/**
	 * Each media table keys rows by both media_id and item_id, so those names repeat in every
	 * table class.
	 */
	public static class FileColumns extends BaseColumns {
		public static final String MEDIA_ID = "media_id";
		public static final String ITEM_ID = "item_id";
		public static final String FLAG = "flag";
		public static final String WIDTH = "width";
		public static final String HEIGHT = "height";
		public static final String THUMB = "thumb";
		public static final String COMMENTS = "comments";

	}

	public static class AlbumCoverColumns extends BaseColumns {
		public static final String MEDIA_ID = "media_id";
		public static final String ITEM_ID = "item_id";
		public static final String THUMB = "thumb";
	}

	public static class TagedFileColumns extends BaseColumns {
		public static final String TAG_ID = "tag_id";
		public static final String TAG_TYPE = "tag_type";
		public static final String MEDIA_ID = "media_id";
		public static final String ITEM_ID = "item_id";
	}

	public static class UserTagColumns extends BaseColumns {
		public static final String NAME = "name";
		public static final String COVER = "cover";
		public static final String TYPE = "type";
	}

	public static class VoicesColumns extends BaseColumns {
		public static final String MEDIA_ID = "media_id";
		public static final String ITEM_ID = "item_id";
		public static final String PATH = "path";
		public static final String DURATION = "duration";
	}

	/**
	 * Names for cloud.db; AccountColumns does not extend BaseColumns, so it has no _ID constant.
	 */
	public static class CloudDBTables {
		public static final String ACCOUNTS_TABLE = "accounts";
		public static final String CLOUDS_TABLE = "clouds";
		public static final String ITEMS_TABLE = "items";
	}

	public static class AccountColumns {
		public static final String NAME = "name";
		public static final String TOKEN = "access_token";
	}

	public static final class ItemsColumns extends BaseColumns {
		public static final String CLOUD_ID = "cloud_id";
		public static final String FOLDER_ID = "folder_id";
		public static final String FOLDER_NAME = "folder_name";
		public static final String THUMB_PATH = "thumb_path";
		public static final String URL = "url";
		public static final String PATH = "path";

	}

	public static final class CloudColumns extends BaseColumns {
		public static final String TYPE = "type";
		public static final String STATUS = "status";
	}

}
