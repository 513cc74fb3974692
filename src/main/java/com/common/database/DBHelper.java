/*
 * Defines the SQLite schema of the local store: five tables, each keyed by an autoincrement _id.
 * Table and column names are exposed as constants, so DBUtils builds its queries from the same
 * strings. SQLiteOpenHelper calls onCreate when it creates a new database file and onUpgrade when
 * the stored version is below VERSION. getInstance hands out one shared helper, so callers that go
 * through it share one connection.
 */
package com.common.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.common.utils.MyLog;

public class DBHelper extends SQLiteOpenHelper {

	/**
	 * Name of the database file in the app's private storage; changing it opens a new empty
	 * database and leaves the old file in place.
	 */
	private static final String DATABASE_NAME = "wifi_ble_lock.db";
	// tables
	public static final String TABLE_LOCK_DATA = "lock_data";
	public static final String TABLE_OPT_MSG = "opt_msg_data";
	public static final String TABLE_MSG = "msg_data";
	public static final String TABLE_MEDIA = "media_data";
	public static final String TABLE_TUYA_MEDIA = "tuya_media_files";

	/**
	 * SQLiteOpenHelper compares this with the version stored in the file. A higher value runs
	 * onUpgrade on existing installs, while new installs run only onCreate, so each schema change
	 * has to appear in both methods.
	 */
	private static final int VERSION = 8;

	// lock_data table column names.
	public static final String COLUMN_LD_ID = "device_id";
	public static final String COLUMN_LD_ADDR = "addr";
	public static final String COLUMN_LD_TYPE = "type";
	public static final String COLUMN_LD_NAME = "name";
	public static final String COLUNM_LD_FOREVER = "forever";
	public static final String COLUMN_LD_START_TIME = "start_time";
	public static final String COLUMN_LD_END_TIME = "end_time";

	/**
	 * DBUtils.checkMsg writes the literal column names addr, content, time and user in its query,
	 * so these values must stay equal to those literals.
	 */
	public static final String COLUMN_OPT_MSG_LOCK_NAME = "addr";
	public static final String COLUMN_OPT_MSG_CONTENT = "content";
	public static final String COLUMN_OPT_MSG_USER = "user";
	public static final String COLUMN_OPT_MSG_TIME = "time";
	public static final String COLUMN_OPT_MSG_TYPE = "type";

	public static final String COLUMN_MSG_CONTENT = "content";
	public static final String COLUMN_MSG_DATE = "date";
	public static final String COLUMN_MSG_TIME = "time";
	public static final String COLUMN_MSG_DEV_NAME = "dev_name";
	public static final String COLUMN_MSG_TYPE = "type";
	public static final String COLUMN_MSG_USER = "user";
	public static final String COLUMN_MSG_DEV_ID = "dev_id";
	public static final String COLUMN_MSG_DEV_SN = "dev_sn";
	
	public static final String COLUMN_MEDIA_DEV_NAME = "dev_name";
	public static final String COLUMN_MEDIA_DATE = "date";
	public static final String COLUMN_MEDIA_TIME = "time";
	public static final String COLUMN_MEDIA_PAHT = "path";
	public static final String COLUMN_MEDIA_TYPE = "is_video";
	public static final String COLUMN_MEDIA_USER_ID = "user_id";
	
	public static final String COLUMN_TUYA_MEDIA_FILES_DEV_ID = "tuya_dev_id";
	public static final String COLUMN_TUYA_MEDIA_FILES_PATH = "tuya_file_path";
	public static final String COLUMN_TUYA_MEDIA_FILES_TYPE = "tuya_file_type";
	public static final String COLUMN_TUYA_MEDIA_FILES_TS = "tuya_ts";
	/**
	 * Set lazily by getInstance and kept for the life of the process.
	 */
	private static DBHelper mInstance;


	/**
	 * Public, so other code can still build extra helpers on the same file; DBUtils always goes
	 * through getInstance.
	 */
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Dates and times are declared varchar, so any ORDER BY on them compares text, not time
		// values.
		db.execSQL("create table "
				+ TABLE_LOCK_DATA
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ COLUMN_LD_ID
				+ " INTEGER , "
				+ COLUMN_LD_TYPE
				+ " INTEGER , "
				+ COLUMN_LD_NAME
				+ " varchar(64) , "
				+ COLUNM_LD_FOREVER
				+ " INTEGER , "
				+ COLUMN_LD_START_TIME
				+ " varchar(64) , "
				+ COLUMN_LD_END_TIME
				+ " varchar(64))");

		db.execSQL("create table "
				+ TABLE_OPT_MSG
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ COLUMN_OPT_MSG_LOCK_NAME
				+ " varchar(64) , "
				+ COLUMN_OPT_MSG_CONTENT
				+ " varchar(64) , "
				+ COLUMN_OPT_MSG_USER
				+ " varchar(64) , "
				+ COLUMN_OPT_MSG_TIME
				+ " varchar(64) , "
				+ COLUMN_OPT_MSG_TYPE + " INTEGER )");

		db.execSQL("create table " + TABLE_MSG
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ COLUMN_MSG_DEV_NAME + " varchar(64) , "
				+ COLUMN_MSG_CONTENT + " varchar(64) , "
				+ COLUMN_MSG_DATE + " varchar(64) , " + COLUMN_MSG_TIME
				+ " varchar(64) ," + COLUMN_MSG_TYPE + " INTEGER ,"
				+ COLUMN_MSG_USER + " varchar(64) ,"
				+ COLUMN_MSG_DEV_ID + " varchar(64) ,"
				+ COLUMN_MSG_DEV_SN + " varchar(64) )");
		
		db.execSQL("create table " + TABLE_MEDIA
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ COLUMN_MEDIA_DEV_NAME + " varchar(64) , "
				+ COLUMN_MEDIA_DATE + " varchar(64) , " 
				+ COLUMN_MEDIA_TIME + " varchar(64) , "
				+ COLUMN_MEDIA_PAHT + " varchar(256) , "
				+ COLUMN_MEDIA_TYPE + " INTEGER , "
				+ COLUMN_MEDIA_USER_ID + " INTEGER )");
		
		db.execSQL("create table " + TABLE_TUYA_MEDIA
				+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT , "
				+ COLUMN_TUYA_MEDIA_FILES_DEV_ID + " varchar(64) , "
				+ COLUMN_TUYA_MEDIA_FILES_PATH + " varchar(64) , "
				+ COLUMN_TUYA_MEDIA_FILES_TYPE + " INTEGER , "
				+ COLUMN_TUYA_MEDIA_FILES_TS + " INTEGER )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// SQLiteOpenHelper calls this only when oldVersion is below VERSION (8), so every upgrade
		// enters this branch. msg_data is dropped with all its rows and rebuilt with the same
		// columns as onCreate, while the other four tables keep their data and layout.
		if (oldVersion < 8) {
			db.execSQL("drop table " + TABLE_MSG);
			db.execSQL("create table " + TABLE_MSG
					+ "(_id INTEGER PRIMARY KEY AUTOINCREMENT , "
					+ COLUMN_MSG_DEV_NAME + " varchar(64) , "
					+ COLUMN_MSG_CONTENT + " varchar(64) , "
					+ COLUMN_MSG_DATE + " varchar(64) , " + COLUMN_MSG_TIME
					+ " varchar(64) ," + COLUMN_MSG_TYPE + " INTEGER ,"
					+ COLUMN_MSG_USER + " varchar(64) ," 
					+ COLUMN_MSG_DEV_ID + " varchar(64) ,"
					+ COLUMN_MSG_DEV_SN + " varchar(64) )");
			MyLog.i(DBHelper.TABLE_MSG, "进入onUpgrade方法，删除TABLE_MSG，创建新表");
		}
	}
	
	/**
	 * Being synchronized, concurrent first calls still get one shared instance. The Context of the
	 * first caller is the one used to build it, and later arguments are ignored.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		if(mInstance == null) {
			mInstance = new DBHelper(context);
			return mInstance;
		}
		return mInstance;
	}

}
