/*
 * Wraps reads and writes on the local SQLite store defined by DBHelper. Each method fetches the
 * shared writable database through getDatabase, runs one or a few statements, and closes any
 * cursor it opened but never the database. lock_data rows are told apart by lock address plus a
 * numeric type code from 1 to 5, and each add, delete and name-check method fixes one code.
 * Message inserts first trim the oldest row once a table reaches its cap. Media lists are filtered
 * by device, user and kind before they are returned.
 */
package com.common.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.common.bean.FaceBean;
import com.common.bean.FingerPrintBean;
import com.common.bean.IcBean;
import com.common.bean.IrisBean;
import com.common.bean.MediaBean;
import com.common.bean.MsgBean;
import com.common.bean.OptMsgBean;
import com.common.bean.PsdBean;
import com.common.bean.TuyaMediaBean;
import com.common.config.ConstantValue;

import java.util.ArrayList;

/**
 * Title: DBUtils
 * Description: 数据库连接
 **/
public class DBUtils {

	/**
	 * Passing the application context means the shared helper, built by whichever caller arrives
	 * first, is not tied to an Activity. getWritableDatabase creates or upgrades the file on first
	 * use, so the first call can be slower than later ones.
	 */
	private static SQLiteDatabase getDatabase(Context context) {
		DBHelper dbHelper = DBHelper.getInstance(context.getApplicationContext());
		return dbHelper.getWritableDatabase();
	}

	// lock_data type: 1 password, 2 IC card, 3 fingerprint, 4 face, 5 iris
	public static void addLockInfo(Context context, String addr, PsdBean item) {
		// Inserts one password row with type code 1. No existing row with the same id is checked
		// for, so adding the same item twice stores two rows.
		SQLiteDatabase database = getDatabase(context);
		ContentValues values = new ContentValues();
		values.put(DBHelper.COLUMN_LD_ADDR, addr);
		values.put(DBHelper.COLUMN_LD_ID, item.getId());
		values.put(DBHelper.COLUMN_LD_TYPE, 1);
		values.put(DBHelper.COLUMN_LD_NAME, item.getName());
		values.put(DBHelper.COLUNM_LD_FOREVER, item.getIsPermanent());
		values.put(DBHelper.COLUMN_LD_START_TIME, item.getStartTime());
		values.put(DBHelper.COLUMN_LD_END_TIME, item.getEndTime());
		database.insert(DBHelper.TABLE_LOCK_DATA, null, values);
	}
	
	/**
	 * Same row layout as the password overload, with type code 2. Java picks the overload from the
	 * declared type of item, so the caller's static type decides which credential group the row
	 * joins.
	 */
	public static void addLockInfo(Context context, String addr, IcBean item) {
		SQLiteDatabase database = getDatabase(context);
		ContentValues values = new ContentValues();
		values.put(DBHelper.COLUMN_LD_ADDR, addr);
		values.put(DBHelper.COLUMN_LD_ID, item.getId());
		values.put(DBHelper.COLUMN_LD_TYPE, 2);
		values.put(DBHelper.COLUMN_LD_NAME, item.getName());
		values.put(DBHelper.COLUNM_LD_FOREVER, item.getIsPermanent());
		values.put(DBHelper.COLUMN_LD_START_TIME, item.getStartTime());
		values.put(DBHelper.COLUMN_LD_END_TIME, item.getEndTime());
		database.insert(DBHelper.TABLE_LOCK_DATA, null, values);
	}
	
	public static void addLockInfo(Context context, String addr, FingerPrintBean item) {
		SQLiteDatabase database = getDatabase(context);
		ContentValues values = new ContentValues();
		values.put(DBHelper.COLUMN_LD_ADDR, addr);
		values.put(DBHelper.COLUMN_LD_ID, item.getId());
		values.put(DBHelper.COLUMN_LD_TYPE, 3);
		values.put(DBHelper.COLUMN_LD_NAME, item.getName());
		values.put(DBHelper.COLUNM_LD_FOREVER, item.getIsPermanent());
		values.put(DBHelper.COLUMN_LD_START_TIME, item.getStartTime());
		values.put(DBHelper.COLUMN_LD_END_TIME, item.getEndTime());
		database.insert(DBHelper.TABLE_LOCK_DATA, null, values);
	}
	
	public static void addLockInfo(Context context, String addr, FaceBean item) {
		SQLiteDatabase database = getDatabase(context);
		ContentValues values = new ContentValues();
		values.put(DBHelper.COLUMN_LD_ADDR, addr);
		values.put(DBHelper.COLUMN_LD_ID, item.getId());
		values.put(DBHelper.COLUMN_LD_TYPE, 4);
		values.put(DBHelper.COLUMN_LD_NAME, item.getName());
		values.put(DBHelper.COLUNM_LD_FOREVER, item.getIsPermanent());
		values.put(DBHelper.COLUMN_LD_START_TIME, item.getStartTime());
		values.put(DBHelper.COLUMN_LD_END_TIME, item.getEndTime());
		database.insert(DBHelper.TABLE_LOCK_DATA, null, values);
	}
	
	public static void addLockInfo(Context context, String addr, IrisBean item) {
		SQLiteDatabase database = getDatabase(context);
		ContentValues values = new ContentValues();
		values.put(DBHelper.COLUMN_LD_ADDR, addr);
		values.put(DBHelper.COLUMN_LD_ID, item.getId());
		values.put(DBHelper.COLUMN_LD_TYPE, 5);
		values.put(DBHelper.COLUMN_LD_NAME, item.getName());
		values.put(DBHelper.COLUNM_LD_FOREVER, item.getIsPermanent());
		values.put(DBHelper.COLUMN_LD_START_TIME, item.getStartTime());
		values.put(DBHelper.COLUMN_LD_END_TIME, item.getEndTime());
		database.insert(DBHelper.TABLE_LOCK_DATA, null, values);
	}

	/**
	 * Removes the row with this credential id, type 1 and lock address. id and the type code are
	 * bound as text, and SQLite's integer affinity on those columns converts them back for the
	 * comparison, so "7" matches a stored 7.
	 */
	public static void deleteLockPsdInfo(Context context, String addr, int id) {
		SQLiteDatabase database = getDatabase(context);
		database.delete(DBHelper.TABLE_LOCK_DATA, DBHelper.COLUMN_LD_ID+"=? and "+DBHelper.COLUMN_LD_TYPE+"=? and "+DBHelper.COLUMN_LD_ADDR+"=?", new String[]{id + "","1",addr});
	}
	
	/**
	 * Clears every password row for one lock address, leaving other types and other locks
	 * untouched; the delete pairs below repeat this pattern for codes 2 to 5.
	 */
	public static void deleteAllLockPsdInfo(Context context, String addr){
		SQLiteDatabase database = getDatabase(context);
		database.delete(DBHelper.TABLE_LOCK_DATA, DBHelper.COLUMN_LD_TYPE+"=? and "+DBHelper.COLUMN_LD_ADDR+"=?", new String[]{"1",addr});
	}
	
	public static void deleteLockIcInfo(Context context, String addr, int id) {
		SQLiteDatabase database = getDatabase(context);
		database.delete(DBHelper.TABLE_LOCK_DATA, DBHelper.COLUMN_LD_ID+"=? and "+DBHelper.COLUMN_LD_TYPE+"=? and "+DBHelper.COLUMN_LD_ADDR+"=?", new String[]{id + "","2",addr});
	}
	
	public static void deleteAllLockIcInfo(Context context, String addr){
		SQLiteDatabase database = getDatabase(context);
		database.delete(DBHelper.TABLE_LOCK_DATA, DBHelper.COLUMN_LD_TYPE+"=? and "+DBHelper.COLUMN_LD_ADDR+"=?", new String[]{"2",addr});
	}

	public static void deleteLockFpInfo(Context context, String addr, int id) {
		SQLiteDatabase database = getDatabase(context);
		database.delete(DBHelper.TABLE_LOCK_DATA, DBHelper.COLUMN_LD_ID+"=? and "+DBHelper.COLUMN_LD_TYPE+"=? and "+DBHelper.COLUMN_LD_ADDR+"=?", new String[]{id + "","3",addr});
	}
	
	public static void deleteAllLockFpInfo(Context context, String addr){
		SQLiteDatabase database = getDatabase(context);
		database.delete(DBHelper.TABLE_LOCK_DATA, DBHelper.COLUMN_LD_TYPE+"=? and "+DBHelper.COLUMN_LD_ADDR+"=?", new String[]{"3",addr});
	}
	
	public static void deleteLockFaceInfo(Context context, String addr, int id) {
		SQLiteDatabase database = getDatabase(context);
		database.delete(DBHelper.TABLE_LOCK_DATA, DBHelper.COLUMN_LD_ID+"=? and "+DBHelper.COLUMN_LD_TYPE+"=? and "+DBHelper.COLUMN_LD_ADDR+"=?", new String[]{id + "","4",addr});
	}
	
	public static void deleteAllLockFaceInfo(Context context, String addr){
		SQLiteDatabase database = getDatabase(context);
		database.delete(DBHelper.TABLE_LOCK_DATA, DBHelper.COLUMN_LD_TYPE+"=? and "+DBHelper.COLUMN_LD_ADDR+"=?", new String[]{"4",addr});
	}
	
	public static void deleteLockIrisInfo(Context context, String addr, int id) {
		SQLiteDatabase database = getDatabase(context);
		database.delete(DBHelper.TABLE_LOCK_DATA, DBHelper.COLUMN_LD_ID+"=? and "+DBHelper.COLUMN_LD_TYPE+"=? and "+DBHelper.COLUMN_LD_ADDR+"=?", new String[]{id + "","5",addr});
	}
	
	public static void deleteAllLockIrisInfo(Context context, String addr){
		SQLiteDatabase database = getDatabase(context);
		database.delete(DBHelper.TABLE_LOCK_DATA, DBHelper.COLUMN_LD_TYPE+"=? and "+DBHelper.COLUMN_LD_ADDR+"=?", new String[]{"5",addr});
	}

	/**
	 * Reports whether any password on this lock already uses name. The type code is written into
	 * the SQL while name and addr are bound. moveToFirst returns false on an empty result, so no
	 * match yields false. The IC, fingerprint, face and iris checks differ only in the code.
	 */
	public static boolean isPsdExistName(Context context, String addr, String name) {
		SQLiteDatabase database = getDatabase(context);
		Cursor cursor = database.query(DBHelper.TABLE_LOCK_DATA, null, DBHelper.COLUMN_LD_NAME+"=? and "+DBHelper.COLUMN_LD_TYPE+"=1 and "+DBHelper.COLUMN_LD_ADDR+"=?", new String[]{name,addr},
				null, null, null);
		boolean isExist = false;
		if (cursor != null) {
			isExist = cursor.moveToFirst();
		}
		if (cursor != null)
			cursor.close();
		return isExist;
	}
	
	public static boolean isIcExistName(Context context, String addr, String name) {
		SQLiteDatabase database = getDatabase(context);
		Cursor cursor = database.query(DBHelper.TABLE_LOCK_DATA, null, DBHelper.COLUMN_LD_NAME+"=? and "+DBHelper.COLUMN_LD_TYPE+"=2 and "+DBHelper.COLUMN_LD_ADDR+"=?", new String[]{name,addr},
				null, null, null);
		boolean isExist = false;
		if (cursor != null) {
			isExist = cursor.moveToFirst();
		}
		if (cursor != null)
			cursor.close();
		return isExist;
	}

	public static boolean isFpExistName(Context context, String addr, String name) {
		SQLiteDatabase database = getDatabase(context);
		Cursor cursor = database.query(DBHelper.TABLE_LOCK_DATA, null, DBHelper.COLUMN_LD_NAME+"=? and "+DBHelper.COLUMN_LD_TYPE+"=3 and "+DBHelper.COLUMN_LD_ADDR+"=?", new String[]{name,addr},
				null, null, null);
		boolean isExist = false;
		if (cursor != null) {
			isExist = cursor.moveToFirst();
		}
		if (cursor != null)
			cursor.close();
		return isExist;
	}
	
	public static boolean isFaceExistName(Context context, String addr, String name) {
		SQLiteDatabase database = getDatabase(context);
		Cursor cursor = database.query(DBHelper.TABLE_LOCK_DATA, null, DBHelper.COLUMN_LD_NAME+"=? and "+DBHelper.COLUMN_LD_TYPE+"=4 and "+DBHelper.COLUMN_LD_ADDR+"=?", new String[]{name,addr},
				null, null, null);
		boolean isExist = false;
		if (cursor != null) {
			isExist = cursor.moveToFirst();
		}
		if (cursor != null)
			cursor.close();
		return isExist;
	}

	public static boolean isIrisExistName(Context context, String addr, String name) {
		SQLiteDatabase database = getDatabase(context);
		Cursor cursor = database.query(DBHelper.TABLE_LOCK_DATA, null, DBHelper.COLUMN_LD_NAME+"=? and "+DBHelper.COLUMN_LD_TYPE+"=5 and "+DBHelper.COLUMN_LD_ADDR+"=?", new String[]{name,addr},
				null, null, null);
		boolean isExist = false;
		if (cursor != null) {
			isExist = cursor.moveToFirst();
		}
		if (cursor != null)
			cursor.close();
		return isExist;
	}
	
	/**
	 * Treats an operation message as already stored when a row for this lock matches content, time
	 * and user exactly. type is not compared, so two messages that differ only in type count as
	 * the same one.
	 */
	private static boolean checkMsg(Context context, String addr,OptMsgBean optMsgBean){
		SQLiteDatabase database = getDatabase(context);
		Cursor cursor = database.query(DBHelper.TABLE_OPT_MSG, null, "addr=? and content=? and time=? and user=?", new String[]{addr,optMsgBean.content,optMsgBean.time,optMsgBean.user},
				null, null, null);
		boolean isExist = false;
		if (cursor != null) {
			isExist = cursor.moveToFirst();
		}
		if (cursor != null)
			cursor.close();
		return isExist;
	}

	/**
	 * Returns without writing when checkMsg finds the same message, so syncing one log again adds
	 * nothing; otherwise it may trim one old entry, then inserts.
	 */
	public static void addOptMsg(Context context, String addr, OptMsgBean item) {
		if(checkMsg(context,addr,item)){
			return;
		}
		SQLiteDatabase database = getDatabase(context);
		String selection = DBHelper.COLUMN_OPT_MSG_LOCK_NAME + "=?";
		// Rows are ordered by time descending as text, so moveToLast lands on the row whose time
		// sorts lowest.
		Cursor cursor = database.query(DBHelper.TABLE_OPT_MSG, null, selection,
				new String[] { addr }, null, null,
				DBHelper.COLUMN_OPT_MSG_TIME + " desc");
		// keep at most 50 records per lock: drop the oldest one
		if (cursor != null) {
			int count = cursor.getCount();
			if (cursor.moveToLast()) {
				String time = cursor.getString(cursor
						.getColumnIndex(DBHelper.COLUMN_OPT_MSG_TIME));
				// count is taken before the new insert. For example, with the cap at N and N rows
				// stored, deleting a single oldest row leaves N-1 and the insert restores N. The
				// delete matches addr and that oldest time, so every row sharing that time is
				// removed together.
				if (count >= ConstantValue.MAX_NUMBER_OPT_MSG) {
					selection += " and " + DBHelper.COLUMN_OPT_MSG_TIME + "=?";
					database.delete(DBHelper.TABLE_OPT_MSG, selection,
							new String[] { addr, time });
				}
			}
		}
		if (cursor != null)
			cursor.close();

		ContentValues values = new ContentValues();
		values.put(DBHelper.COLUMN_OPT_MSG_CONTENT, item.content);
		values.put(DBHelper.COLUMN_OPT_MSG_TIME, item.time);
		values.put(DBHelper.COLUMN_OPT_MSG_USER, item.user);
		values.put(DBHelper.COLUMN_OPT_MSG_LOCK_NAME, addr);
		values.put(DBHelper.COLUMN_OPT_MSG_TYPE, item.type);
		database.insert(DBHelper.TABLE_OPT_MSG, null, values);
	}

	public static ArrayList<OptMsgBean> getAllOptMsg(Context context,
			String addr) {
		// Returns this lock's messages newest first by textual time, or an empty list when there
		// are none or the cursor is null; only content, user, time and type are read back.
		ArrayList<OptMsgBean> list = new ArrayList<OptMsgBean>();
		SQLiteDatabase database = getDatabase(context);
		String selection = DBHelper.COLUMN_OPT_MSG_LOCK_NAME + "=?";
		Cursor cursor = database.query(DBHelper.TABLE_OPT_MSG, null, selection,
				new String[] { addr }, null, null,
				DBHelper.COLUMN_OPT_MSG_TIME + " desc");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				OptMsgBean item = new OptMsgBean();
				item.content = cursor.getString(cursor
						.getColumnIndex(DBHelper.COLUMN_OPT_MSG_CONTENT));
				item.user = cursor.getString(cursor
						.getColumnIndex(DBHelper.COLUMN_OPT_MSG_USER));
				item.time = cursor.getString(cursor
						.getColumnIndex(DBHelper.COLUMN_OPT_MSG_TIME));
				item.type = cursor.getInt(cursor
						.getColumnIndex(DBHelper.COLUMN_OPT_MSG_TYPE));
				list.add(item);
			}
			cursor.close();
		}
		return list;
	}

	public static void addMsg(Context context, MsgBean item) {
		// Unlike the operation log, this cap covers the whole table across devices and users, and
		// there is no duplicate check. The oldest row is found by _id: ordered _id desc,
		// moveToLast picks the smallest, which AUTOINCREMENT makes the earliest insert still
		// present.
		SQLiteDatabase database = getDatabase(context);
		Cursor cursor = database.query(DBHelper.TABLE_MSG, null, null,
				null, null, null, "_id desc");
		// keep at most 500 messages: drop the oldest one
		if (cursor != null) {
			int count = cursor.getCount();
			if (cursor.moveToLast()) {
				// Read as a string because it is bound straight back into the delete argument
				// array.
				String id = cursor.getString(cursor
						.getColumnIndex("_id"));
				// _id is unique, so exactly one row goes. With the cap at N and N rows stored, the
				// table stays at N after the insert.
				if (count >= ConstantValue.MAX_NUMBER_MSG) {
					String selection = "_id"+ " = ?";
					database.delete(DBHelper.TABLE_MSG, selection,
							new String[] { id });
				}
			}
		}
		if (cursor != null)
			cursor.close();

		ContentValues values = new ContentValues();
		values.put(DBHelper.COLUMN_MSG_CONTENT, item.content);
		values.put(DBHelper.COLUMN_MSG_TIME, item.time);
		values.put(DBHelper.COLUMN_MSG_DATE, item.date);
		values.put(DBHelper.COLUMN_MSG_DEV_NAME, item.devName);
		values.put(DBHelper.COLUMN_MSG_TYPE, item.type);
		values.put(DBHelper.COLUMN_MSG_USER, item.user);
		values.put(DBHelper.COLUMN_MSG_DEV_ID, item.devId);
		values.put(DBHelper.COLUMN_MSG_DEV_SN, item.devSn);
		database.insert(DBHelper.TABLE_MSG, null, values);
	}

	public static ArrayList<MsgBean> getAllMsg(Context context,
			String name,String user) {
		// A non-empty name filters by device name alone and ignores user. A null or empty name
		// falls back to every message stored for user. Either way the results come newest first by
		// _id.
		ArrayList<MsgBean> list = new ArrayList<MsgBean>();
		SQLiteDatabase database = getDatabase(context);
		Cursor cursor = null;
		if(name != null && name.length() != 0){
			cursor = database.query(DBHelper.TABLE_MSG, null,
					DBHelper.COLUMN_MSG_DEV_NAME + "=?" , new String[]{ name },
					null, null, "_id desc");
		}
		else{
			cursor = database.query(DBHelper.TABLE_MSG, null,
					DBHelper.COLUMN_MSG_USER + "=?" , new String[]{ user },
					null, null, "_id desc");
		}

		if (cursor != null) {
			while (cursor.moveToNext()) {
				MsgBean item = new MsgBean();
				item.content = cursor.getString(cursor
						.getColumnIndex(DBHelper.COLUMN_MSG_CONTENT));
				item.date = cursor.getString(cursor
						.getColumnIndex(DBHelper.COLUMN_MSG_DATE));
				item.time = cursor.getString(cursor
						.getColumnIndex(DBHelper.COLUMN_MSG_TIME));
				item.devName = cursor.getString(cursor
						.getColumnIndex(DBHelper.COLUMN_MSG_DEV_NAME));
				item.type = cursor.getInt(cursor
						.getColumnIndex(DBHelper.COLUMN_MSG_TYPE));
				item.user = cursor.getString(cursor
						.getColumnIndex(DBHelper.COLUMN_MSG_USER));
				item.devId = cursor.getString(cursor
						.getColumnIndex(DBHelper.COLUMN_MSG_DEV_ID));
				item.devSn = cursor.getString(cursor
						.getColumnIndex(DBHelper.COLUMN_MSG_DEV_SN));
				list.add(item);
			}
			cursor.close();
		}
		return list;
	}

	public static void deletAllMsg(Context context, String name, String user) {
		// Uses the same name-or-user choice as getAllMsg.
		SQLiteDatabase database = getDatabase(context);
		// The same rows getAllMsg lists for this name and user.
		if(name != null && name.length() != 0){
			database.delete(DBHelper.TABLE_MSG, DBHelper.COLUMN_MSG_DEV_NAME + "=?", new String[]{ name });
		}
		else{
			database.delete(DBHelper.TABLE_MSG, DBHelper.COLUMN_MSG_USER + "=?", new String[]{ user });
		}
	}

	public static void addMedia(Context context, MediaBean item) {
		// Works as an upsert keyed by path: when a row with this path exists all six columns are
		// overwritten, otherwise a new row is added, so this method never stores one path twice.
		SQLiteDatabase database = getDatabase(context);
		ContentValues values = new ContentValues();
		values.put(DBHelper.COLUMN_MEDIA_DEV_NAME, item.devName);
		values.put(DBHelper.COLUMN_MEDIA_DATE, item.date);
		values.put(DBHelper.COLUMN_MEDIA_TIME, item.time);
		values.put(DBHelper.COLUMN_MEDIA_PAHT, item.path);
		values.put(DBHelper.COLUMN_MEDIA_TYPE, item.isVideo);
		values.put(DBHelper.COLUMN_MEDIA_USER_ID, item.userId);
		if(isExistMeidaPath(context, item)){
			database.update(DBHelper.TABLE_MEDIA, values, DBHelper.COLUMN_MEDIA_PAHT+"=?", new String[]{item.path});
		}
		else{
			database.insert(DBHelper.TABLE_MEDIA, null, values);
		}
	}

	public static boolean isExistMeidaPath(Context context, MediaBean item) {
		SQLiteDatabase database = getDatabase(context);
		// Appending an empty string turns a null path into the text null, so the query never binds
		// a Java null.
		Cursor cursor = database.query(DBHelper.TABLE_MEDIA, null, DBHelper.COLUMN_MEDIA_PAHT+"=?", new String[]{item.path + ""},
				null, null, null);
		boolean isExist = cursor!=null && cursor.moveToFirst();
		if (cursor != null)
			cursor.close();
		return isExist;
	}
	
	public static ArrayList<MediaBean> getMedias(Context context,
			String name, boolean isVideo, int userId) {
		// The SQL narrows only by device name, when one is given, and sorts by date then time
		// descending as text; userId and isVideo are applied row by row in Java. For example,
		// userId 3 with isVideo false keeps only rows whose user_id is 3 and is_video is 0. A row
		// with any other is_video value is never returned.
		ArrayList<MediaBean> list = new ArrayList<MediaBean>();
		SQLiteDatabase database = getDatabase(context);
		Cursor cursor = null;
		if (name != null && name.length() != 0) {
			cursor = database.query(DBHelper.TABLE_MEDIA, null,
					DBHelper.COLUMN_MEDIA_DEV_NAME + "=?", new String[] { name },
					null, null, DBHelper.COLUMN_MEDIA_DATE + " desc, "+DBHelper.COLUMN_MEDIA_TIME+" desc");
		} else {
			// A null or empty name reads the whole table before the Java filter runs.
			cursor = database.query(DBHelper.TABLE_MEDIA, null,
					null, null,
					null, null, DBHelper.COLUMN_MEDIA_DATE + " desc, "+DBHelper.COLUMN_MEDIA_TIME+" desc");
		}

		if (cursor != null) {
			while (cursor.moveToNext()) {
				MediaBean item = new MediaBean();
				item.devName = cursor.getString(cursor
						.getColumnIndex(DBHelper.COLUMN_MEDIA_DEV_NAME));
				item.date = cursor.getString(cursor
						.getColumnIndex(DBHelper.COLUMN_MEDIA_DATE));
				item.time = cursor.getString(cursor
						.getColumnIndex(DBHelper.COLUMN_MEDIA_TIME));
				item.path = cursor.getString(cursor
						.getColumnIndex(DBHelper.COLUMN_MEDIA_PAHT));
				item.isVideo = cursor.getInt(cursor
						.getColumnIndex(DBHelper.COLUMN_MEDIA_TYPE));
				item.userId = cursor.getInt(cursor
						.getColumnIndex(DBHelper.COLUMN_MEDIA_USER_ID));
				// isVideo column: 1 video, 0 capture
				if(userId == item.userId){
					if(isVideo){
						if(item.isVideo == 1){
							list.add(item);
						}
					}
					else{
						if(item.isVideo == 0){
							list.add(item);
						}
					}
				}
			}
			cursor.close();
		}
		return list;
	}
	
	public static boolean isExistMedia(Context context, MediaBean item) {
		SQLiteDatabase database = getDatabase(context);
		// Matches on date, time and is_video only, ignoring path, device and user, so two captures
		// stamped with the same date and time count as one.
		Cursor cursor = database.query(DBHelper.TABLE_MEDIA, null, DBHelper.COLUMN_MEDIA_DATE+"=? and "+DBHelper.COLUMN_MEDIA_TIME+"=? and "+DBHelper.COLUMN_MEDIA_TYPE+"=?", new String[]{item.date, item.time, item.isVideo + ""},
				null, null, null);
		boolean isExist = cursor!=null && cursor.moveToFirst();
		if (cursor != null)
			cursor.close();
		return isExist;
	}
	
	public static void deleteMedia(Context context, MediaBean item) {
		SQLiteDatabase database = getDatabase(context);
		// Removes every row with this path, whatever its device or user.
		database.delete(DBHelper.TABLE_MEDIA, DBHelper.COLUMN_MEDIA_PAHT+"=?", new String[]{item.path});
	}
	
	public static void deleteMediaAll(Context context) {
		SQLiteDatabase database = getDatabase(context);
		// Empties the media table for all users and devices; this only removes rows and leaves
		// files alone.
		database.delete(DBHelper.TABLE_MEDIA, null, null);
	}
	
	public static void addTuyaMedia(Context context, TuyaMediaBean item) {
		// Plain insert with no existence check, unlike addMedia, so adding one path twice stores
		// two rows, which deletTuyaMedia later removes together.
		SQLiteDatabase database = getDatabase(context);
		ContentValues values = new ContentValues();
		values.put(DBHelper.COLUMN_TUYA_MEDIA_FILES_DEV_ID, item.tuyaDevId);
		values.put(DBHelper.COLUMN_TUYA_MEDIA_FILES_PATH, item.path);
		values.put(DBHelper.COLUMN_TUYA_MEDIA_FILES_TYPE, item.type);
		values.put(DBHelper.COLUMN_TUYA_MEDIA_FILES_TS, item.ts);
		database.insert(DBHelper.TABLE_TUYA_MEDIA, null, values);
	}
	
	public static ArrayList<TuyaMediaBean> getTuyaMedias(Context context,
			String tuyaDevId) {
		// Returns rows for one device, ordered by path descending as text rather than by ts. ts is
		// stored as INTEGER and read back with getLong.
		ArrayList<TuyaMediaBean> list = new ArrayList<TuyaMediaBean>();
		SQLiteDatabase database = getDatabase(context);
		Cursor cursor = null;
		String sql = DBHelper.COLUMN_TUYA_MEDIA_FILES_DEV_ID + "=?";
		cursor = database.query(DBHelper.TABLE_TUYA_MEDIA, null,
				sql, new String[] { tuyaDevId },
				null, null, DBHelper.COLUMN_TUYA_MEDIA_FILES_PATH + " desc");

		if (cursor != null) {
			while (cursor.moveToNext()) {
				TuyaMediaBean item = new TuyaMediaBean();
				item.tuyaDevId = cursor.getString(cursor
						.getColumnIndex(DBHelper.COLUMN_TUYA_MEDIA_FILES_DEV_ID));
				item.path = cursor.getString(cursor
						.getColumnIndex(DBHelper.COLUMN_TUYA_MEDIA_FILES_PATH));
				item.type = cursor.getInt(cursor
						.getColumnIndex(DBHelper.COLUMN_TUYA_MEDIA_FILES_TYPE));
				item.ts = cursor.getLong(cursor
						.getColumnIndex(DBHelper.COLUMN_TUYA_MEDIA_FILES_TS));
				list.add(item);
			}
			cursor.close();
		}
		return list;
	}
	
	public static void deletTuyaMedia(Context context, TuyaMediaBean item) {
		SQLiteDatabase database = getDatabase(context);
		// Deletes by path alone, across all devices.
		database.delete(DBHelper.TABLE_TUYA_MEDIA, DBHelper.COLUMN_TUYA_MEDIA_FILES_PATH+"=?", new String[]{item.path});
	}
}
