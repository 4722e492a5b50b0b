/*
 * Stores a folder listing of FilePathItem rows in a local SQLite table through one static handle
 * shared by every instance. The constructor lets the helper create the file and table, then closes
 * it, so callers must call open() before the item methods and close() afterwards. The read and
 * single-row methods check isOpen(), and they log and return a failure value when the handle is
 * closed. saveFilePathItemList replaces all rows at once, and getFilePathItemList rebuilds each
 * item from its stored raw bytes.
 */
package com.jieli.bluetoothcontrol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

class MyDatabase {
	private static String TAG = "MyDatabase";
	private static final String DB_NAME = "remote_filenames.db";
	private static final String FILE_PATH_ITEMS_TABLE = "file_path_items";
	private static final int DB_VERSION = 1;

	private Context mContext = null;
	private MyDBOpenHelper dbOpenHelper = null;
	private String mDbPath;

	/**
	 * Static, so open, close and the transaction calls on any instance act on one connection.
	 */
	private static SQLiteDatabase dbWritable = null;

	public MyDatabase(Context ctx) {
		mContext = ctx;
		mDbPath = mContext.getDatabasePath(DB_NAME).getAbsolutePath();
		// Create the database file through the helper, then close it; open() reopens it by path
		dbOpenHelper = new MyDBOpenHelper(mContext, DB_NAME, null, DB_VERSION);
		// On first run this triggers onCreate, which stores this handle in dbWritable; the close
		// below leaves it closed.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		if (db != null) {
			if (db.isOpen()) {
				db.close();
			}
		}
	}

	public void open() {
		// Reuses the handle while it is open, so repeated open() calls keep one connection.
		if ((dbWritable == null) || !dbWritable.isOpen()) {
			dbWritable = SQLiteDatabase.openDatabase(mDbPath, null,
					SQLiteDatabase.OPEN_READWRITE);
		}
	}

	public void close() {
		if (dbWritable != null) {
			if (dbWritable.isOpen()) {
				dbWritable.close();
			}
		}
	}

	public static boolean isOpen() {
		if (dbWritable != null) {
			return dbWritable.isOpen();
		} else {
			return false;
		}
	}

	/**
	 * 执行事物操作
	 */
	public void beginTransaction() {
		// Each transaction wrapper does nothing on a closed handle, so begin,
		// setTransactionSuccessful and end must all run while it stays open for the work to
		// commit.
		if ((dbWritable != null) && dbWritable.isOpen()) {
			dbWritable.beginTransaction();
		}
	}

	/**
	 * 提交事物
	 */
	public void setTransactionSuccessful() {
		if ((dbWritable != null) && dbWritable.isOpen()) {
			dbWritable.setTransactionSuccessful();
		}
	}

	/**
	 * 结束事物
	 */
	public void endTransaction() {
		if ((dbWritable != null) && dbWritable.isOpen()) {
			dbWritable.endTransaction();
		}
	}

	/**
	 * Returns 0 when the CREATE ran and -1 when the handle is closed or execSQL threw; IF NOT
	 * EXISTS leaves existing rows in place.
	 */
	public static long createFilePathItemTable() {
		long ret = -1;
		if (!isOpen()) {
			Log.e(TAG, "Database is unusable, open it first!");
		} else {
			String sqlCmd = String
					.format("CREATE TABLE IF NOT EXISTS [%s] (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, "
							+ "%s BOOLEAN, %s INTEGER, %s BLOB )",
							FILE_PATH_ITEMS_TABLE, FilePathItem.STR_ITEM_ID,
							FilePathItem.STR_PARENT_ID, FilePathItem.STR_SUBITEM_CRC,
							FilePathItem.STR_VISIT_FLAG, FilePathItem.STR_RECEIVED_RAWDATA);

			try {
				dbWritable.execSQL(sqlCmd);
				ret = 0;
			} catch (Exception e) {
			}
		}
		return ret;
	}

	/**
	 * Replaces the whole table with the given list inside one transaction; a failure part way
	 * leaves the old rows, because the drop is rolled back too. Null entries are skipped. Returns
	 * 0 when saved and -1 when it failed.
	 */
	public long saveFilePathItemList(List<FilePathItem> pathlist) {
		try {
			// 开启事务
			dbWritable.beginTransaction();
			// 删除老数据
			dbWritable.execSQL("DROP TABLE IF EXISTS " + FILE_PATH_ITEMS_TABLE);
			String sqlCmd = String
					.format("CREATE TABLE IF NOT EXISTS [%s] (%s INTEGER PRIMARY KEY AUTOINCREMENT, %s INTEGER, "
							+ "%s BOOLEAN, %s INTEGER, %s BLOB )",
							FILE_PATH_ITEMS_TABLE, FilePathItem.STR_ITEM_ID,
							FilePathItem.STR_PARENT_ID, FilePathItem.STR_SUBITEM_CRC,
							FilePathItem.STR_VISIT_FLAG, FilePathItem.STR_RECEIVED_RAWDATA);
			dbWritable.execSQL(sqlCmd);
			// These literal column names must stay in step with the FilePathItem constants in the
			// CREATE above; passing each item's _id keeps its id rather than letting AUTOINCREMENT
			// choose one.
			String cmdhead = "insert into file_path_items("
					+ "'_id', '_parent_id', '_subitem_crc', '_visit', '_rawdata'"
					+ ")values(?,?,?,?,?)";
			// A null pathlist throws here, inside the try, so everything rolls back and -1 is
			// returned.
			int size = pathlist.size();
			// 循环插入所有数据
			for (int i = 0; i < size; i++) {
				FilePathItem appt = pathlist.get(i);
				if (appt != null) {
					Object[] objs = new Object[] { appt.mId, appt.mParentId,
							appt.mSubItemsCrc, appt.mIsJustVisit,
							appt.mRawDataBuf, };
					dbWritable.execSQL(cmdhead, objs);
				}
			}
			// 设置事务处理成功，不设置会自动回滚不提交
			dbWritable.setTransactionSuccessful();
		} catch (Exception exception) {
			exception.printStackTrace();
			return -1;
		} finally {
			// 结束事务
			dbWritable.endTransaction();
		}
		return 0;
	}

	public List<FilePathItem> getFilePathItemList() {
		List<FilePathItem> pathlist = null;
		if (!isOpen()) {
			Log.e(TAG, "Database is unusable, open it first!");
		} else {
			pathlist = new ArrayList<FilePathItem>();
			// Ensures the table exists, so a fresh database reads as an empty list instead of
			// failing the query.
			createFilePathItemTable();
			Cursor pathinfocursor = dbWritable.query(FILE_PATH_ITEMS_TABLE,
					new String[] {}, null, null, null, null, null);

			while (pathinfocursor.moveToNext()) {
				byte[] rawbuf = pathinfocursor.getBlob(pathinfocursor
						.getColumnIndex(FilePathItem.STR_RECEIVED_RAWDATA));
				// Rows whose blob FilePathItem.create turns into null are skipped; the column
				// values below overwrite the rebuilt item's fields.
				FilePathItem item = FilePathItem.create(rawbuf);
				if (item != null) {
					item.mId = pathinfocursor.getInt(pathinfocursor
							.getColumnIndex(FilePathItem.STR_ITEM_ID));
					item.mParentId = pathinfocursor.getInt(pathinfocursor
							.getColumnIndex(FilePathItem.STR_PARENT_ID));
					// The cast keeps the low 16 bits, so a stored 65535 comes back as -1.
					item.mSubItemsCrc= (short)pathinfocursor.getInt(pathinfocursor
							.getColumnIndex(FilePathItem.STR_SUBITEM_CRC));
					// Any nonzero stored value reads as true.
					item.mIsJustVisit = pathinfocursor.getInt(pathinfocursor
							.getColumnIndex(FilePathItem.STR_VISIT_FLAG)) == 0 ? false
							: true;
					pathlist.add(item);
				}
			}
			pathinfocursor.close();
		}
		return pathlist;
	}

	public long insertFilePathItem(FilePathItem item) {
		long rowid = -1;
		if (!isOpen() || (item == null)) {
			Log.e(TAG, "Database is unusable, open it first!");
		} else {
			ContentValues values = new ContentValues();
			// A null key makes SQLite assign the next AUTOINCREMENT id, which is returned;
			// item.mId itself is not set, and -1 means the insert failed or the handle was closed.
			values.put(FilePathItem.STR_ITEM_ID, (Integer)null);
			values.put(FilePathItem.STR_PARENT_ID, item.mParentId);
			values.put(FilePathItem.STR_SUBITEM_CRC, item.mSubItemsCrc);
			values.put(FilePathItem.STR_VISIT_FLAG, item.mIsJustVisit);
			values.put(FilePathItem.STR_RECEIVED_RAWDATA, item.mRawDataBuf);
			rowid = dbWritable.insert("[" + FILE_PATH_ITEMS_TABLE + "]", null,
					values);
		}
		return rowid;
	}

	public int updateFilePathItem(FilePathItem item) {
		int count = 0;
		if (!isOpen() || (item == null)) {
			Log.e(TAG, "Database is unusable, open it first!");
		} else {
			// build WHERE
			String whereClause = "_id=?";
			// Matches by item.mId and rewrites only the CRC, visit flag and raw data, leaving the
			// parent id as stored; returns the rows changed, 0 if none matched or the handle is
			// closed.
			String[] whereArgs = new String[] { Integer.toString(item.mId) };
			ContentValues contentValues = new ContentValues();
			contentValues.put(FilePathItem.STR_SUBITEM_CRC, item.mSubItemsCrc);
			contentValues.put(FilePathItem.STR_VISIT_FLAG, item.mIsJustVisit);
			contentValues.put(FilePathItem.STR_RECEIVED_RAWDATA, item.mRawDataBuf);
			count = dbWritable.update("[" + FILE_PATH_ITEMS_TABLE + "]",
					contentValues, whereClause, whereArgs);
		}
		return count;
	}

	public int deleteFilePathItem(FilePathItem item) {
		int count = 0;
		if (!isOpen() || (item == null)) {
			Log.e(TAG, "Database is unusable, open it first!");
		} else {
			// build WHERE
			String whereClause = "_id=?";
			// Returns the rows deleted, 0 when no row has item.mId or the handle is closed.
			String[] whereArgs = new String[] { Integer.toString(item.mId) };
			count = dbWritable.delete("[" + FILE_PATH_ITEMS_TABLE + "]",
					whereClause, whereArgs);
		}
		return count;
	}
	
	public int removeAll(){
		int count = 0;
		// Uses the helper's own connection, not dbWritable, so it does not depend on open() having
		// been called.
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		count = db.delete("[" + FILE_PATH_ITEMS_TABLE + "]", null, null);
		return count;
	}

	private static class MyDBOpenHelper extends SQLiteOpenHelper {
		String TAG = "MyDBHelper";

		public MyDBOpenHelper(Context context, String name,
				SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// The first database the helper creates becomes the shared handle, and gets its table.
			dbWritable = db;
			createFilePathItemTable();
			Log.v(TAG, "onCreate");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Any version change drops the saved list; onCreate makes the table again.
			db.execSQL("DROP TABLE IF EXISTS " + FILE_PATH_ITEMS_TABLE);
			onCreate(db);
			Log.v("TAG", "onUpgrade");
		}
	}
}
