/*
 * Singleton SQLite helper over a prebuilt database that is copied from the app's assets. It offers
 * insert, query, update and delete calls by table. createDataBase must run first to copy the asset
 * into the files directory when it is missing. openDataBase (or init) then opens it read-write
 * into the shared db field and counts opens, so several users share one connection until the same
 * number of close calls. The table methods use db directly and need a prior successful open.
 */
package com.telvinex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DatabaseManager extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "jcb.db";
	/**
	 * Set by the constructor to the files directory plus "/databases/". It is static, so the last
	 * constructed instance decides it.
	 */
	private static String DB_PATH = "";
	private SQLiteDatabase db = null;
	private final Context myContext;
	private static DatabaseManager mInstance = null;
	/**
	 * Counts openDataBase calls not yet matched by close. db stays open while this is above zero.
	 */
	private AtomicInteger mOpenCounter = new AtomicInteger();

	public DatabaseManager(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		myContext = context;
		DB_PATH = context.getFilesDir().getAbsolutePath() + "/databases/";
		File file = new File(DB_PATH);
		if (!file.exists()) {
			file.mkdirs();
		}
	}

	public static synchronized DatabaseManager getInstance(Context ctx) {
		if (mInstance == null) {
			// Stores the application context, not the caller's, so the singleton does not hold an
			// activity.
			mInstance = new DatabaseManager(ctx.getApplicationContext());
		}
		return mInstance;
	}

	/**
	 * 检查数据库是否存在 * @return
	 */
	private boolean checkDataBase() {
		boolean check = false; // 如果为true为存在数据库
		SQLiteDatabase checkDB = null;
		try {
			String myPath = DB_PATH + DATABASE_NAME;
			File f = new File(myPath);
			if (!f.exists()) {
				return check; // 如果不存在，返回false
			}
			// The file must also open as a database. If it does not, the SQLiteException leaves
			// checkDB null and the result is false.
			checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
		} catch (SQLiteException e) {

		}
		if (checkDB != null) {
			checkDB.close();
		}
		check = checkDB == null ? false : true;
		return check;
	}

	/**
	 * 创建数据库 * @throws IOException
	 */
	private void copyDataBase() throws IOException {
		String outFileName = DB_PATH + DATABASE_NAME;
		// Copies the asset db/jcb.db over the target in 1 KB chunks. Try-with-resources closes
		// both streams even if a read fails.
		try (InputStream myInput = myContext.getAssets().open("db/" + DATABASE_NAME);
				OutputStream myOutput = new FileOutputStream(outFileName)) {
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}
			myOutput.flush();
		}
	}

	public void createDataBase() throws IOException {
		boolean dbExist = checkDataBase();
		if (!dbExist) { // 调用getReadableDatabase()，创建一个空数据库
			this.getReadableDatabase();
			try {
				copyDataBase();
			} catch (IOException e) {
				// A copy failure becomes an Error, so callers see an unchecked failure instead of
				// the declared IOException.
				throw new Error("Error copying database");
			}
		}
	}

	public synchronized void openDataBase() throws SQLException {
		String myPath = DB_PATH + DATABASE_NAME;
		// Only the first open actually opens the file; later calls share db. Each openDataBase
		// that returns must be matched by one close; one that throws counts for nothing.
		if (mOpenCounter.incrementAndGet() == 1) {
			try {
				db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READWRITE);
			} catch (SQLException e) {
				// Undoes the count, so a later call again counts as the first one and retries the
				// open.
				mOpenCounter.decrementAndGet();
				throw e;
			}
		}
	}

	public void init() {
		try {
			this.openDataBase();
		} catch (android.database.SQLException e) {
			Log.e("DatabaseManager", "openDataBase失败");
			throw e;
		}
	}

	public SQLiteDatabase getDb() {
		return db;
	}

	@Override
	public synchronized void close() {
		// After two opens, the first close only lowers the count and db stays usable. The second
		// close actually closes it.
		if (mOpenCounter.decrementAndGet() == 0) {
			db.close(); // 关闭数据库
			super.close(); // and the helper's own connection from createDataBase
		}
	}

	/**
	 * FieldName is the column name and value is bound to its "?". OrAnd, if set, is appended after
	 * this condition to join it to the next one.
	 */
	public class WhereValue {
		public String FieldName;
		public String OrAnd;
		public String value;
	}
	
	public WhereValue getWhereValue(){
		return new WhereValue();
	}

	protected boolean isNullTableName(String TableName) {
		return TableName == null ? true : false;
	}

	public Long insert(String TableName, ContentValues cv) {
		// Returns 0 without touching db when there is nothing to insert or no table name.
		// Otherwise it returns the row id from SQLiteDatabase.insert, which is -1 on failure.
		if (cv == null)
			return 0L;
		if (cv.size() <= 0)
			return 0L;
		if (isNullTableName(TableName))
			return 0L;
		return db.insert(TableName, null, cv);
	}

	public Cursor query(String TableName) {
		// Selects every column and row of the table, or returns null for a null table name.
		return (isNullTableName(TableName)) ? null : db.query(TableName, null, null, null, null, null, null);
	}

	public Cursor query(String TableName, List<WhereValue> where) {
		Cursor cursor = null;
		if (where == null || isNullTableName(TableName))
			return cursor;
		// Each entry adds "field=? ", then its OrAnd, then a space. For
		// [{name,"and","a"},{id,null,"5"}] this gives "name=? and id=?  " with arguments
		// ["a","5"]. The values are bound, not written into the SQL.
		StringBuffer sbcolumns = new StringBuffer();
		String[] value = new String[where.size()];
		for (int i = 0; i < where.size(); i++) {
			WhereValue wv = where.get(i);
			sbcolumns.append(wv.FieldName);
			sbcolumns.append("=? ");
			if (wv.OrAnd != null)
				sbcolumns.append(wv.OrAnd);
			sbcolumns.append(" ");
			value[i] = wv.value;
		}
		return db.query(TableName, null, sbcolumns.toString(), value, null, null, null);
	}


	public Cursor query(String sql,String[] selectionArgs){
		// Runs raw SQL with bound arguments. Returns null when the SQL is empty or no database has
		// been opened.
		if (sql.length()<=0 || db==null) {
			return null;
		}
		return db.rawQuery(sql, selectionArgs);
	}
	
	public int del(String TableName, List<WhereValue> where) {
		int result = 0;
		if (where == null || isNullTableName(TableName))
			return result;
		// Same WHERE building as query. Returns the number of deleted rows, or 0 when the list or
		// the table name is null.
		StringBuffer sbcolumns = new StringBuffer();
		String[] value = new String[where.size()];
		for (int index = 0; index < where.size(); index++) {
			WhereValue wv = where.get(index);
			sbcolumns.append(wv.FieldName);
			sbcolumns.append("=? ");
			if (wv.OrAnd != null)
				sbcolumns.append(wv.OrAnd);
			sbcolumns.append(" ");
			value[index] = wv.value;
		}
		return db.delete(TableName, sbcolumns.toString(), value);
	}

	public int update(String TableName, List<WhereValue> where, ContentValues cv) {
		int result = 0;
		if (where == null || isNullTableName(TableName))
			return result;
		// Same WHERE building. cv holds the new column values, and the result is the number of
		// rows changed.
		StringBuffer sbcolumns = new StringBuffer();
		String[] value = new String[where.size()];
		for (int index = 0; index < where.size(); index++) {
			WhereValue wv = where.get(index);
			sbcolumns.append(wv.FieldName);
			sbcolumns.append("=? ");
			if (wv.OrAnd != null)
				sbcolumns.append(wv.OrAnd);
			sbcolumns.append(" ");
			value[index] = wv.value;
		}
		return db.update(TableName, cv, sbcolumns.toString(), value);
	}

	/**
	 * Empty, because the tables come from the asset file copied by createDataBase.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
