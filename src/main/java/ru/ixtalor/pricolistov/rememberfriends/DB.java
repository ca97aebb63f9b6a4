/*
 * Wraps one SQLite table, mytable, that holds one contact per row. open builds the
 * SQLiteOpenHelper lazily and keeps a writable database in mDB. The query, update, insert and
 * delete methods all use mDB, so open must run before them. close closes the helper and with it
 * the connection that every open of this object shares. The isSameRow overloads count rows equal
 * field by field to detect duplicates.
 */
package ru.ixtalor.pricolistov.rememberfriends;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DB {
	
	public final static String LOG_TAG = "myLogs";
	
	private final static String DB_NAME = "myDB";
	private final static int DB_VERSION = 1;
	private final static String DB_TABLE = "mytable";
	
	public final static String COLUMN_ID = "_id";
	public final static String COLUMN_NAME = "name";
	public final static String COLUMN_BIRTH = "birthday";
	public final static String COLUMN_PHONE = "phone";
	public final static String COLUMN_ADDRESS = "address";
	public final static String COLUMN_EMAIL = "email";
	public final static String COLUMN_IMAGE = "image";
	public final static String COLUMN_AUTO_SEND_SMS = "autosendsms";
	public final static String COLUMN_SITE = "site";
	public final static String COLUMN_NOTES = "notes";
	public final static String COLUMN_TARGET_PHONE = "target_phone";
	
	/**
	 * With DB_VERSION fixed at 1 and an onUpgrade that only logs, this statement defines the
	 * schema of every database created here.
	 */
	private final static String DB_CREATE = 
			"create table " + DB_TABLE + 
			"(" + COLUMN_ID + " integer primary key autoincrement, " +
			COLUMN_NAME + " text, " + 
			COLUMN_BIRTH + " text, " +
			COLUMN_PHONE + " text, " + 
			COLUMN_ADDRESS + " text, " + 
			COLUMN_EMAIL + " text, " +
			COLUMN_IMAGE + " boolean, " + 
			COLUMN_AUTO_SEND_SMS + " boolean, " + 
			COLUMN_SITE + " text, " +
			COLUMN_NOTES + " text, " +
			COLUMN_TARGET_PHONE + " text" +
			");";
	
	private SQLiteDatabase mDB;
	private DBHelper mDBHelper;
	private final Context mCtx;	

	public DB(Context ctx) {
		mCtx = ctx;
	}
	
	/**
	 * The helper is built on the first call and reused after it, so close() closes the connection
	 * that every open() of this object shares.
	 */
	public void open(){
		if (mDBHelper == null) mDBHelper = new DBHelper(mCtx, DB_NAME, null, DB_VERSION);
		mDB = mDBHelper.getWritableDatabase();
	}
		
	/**
	 * Opens the connection, writes the boolean into the id's row and closes the helper again, so a
	 * caller still using this object must call open afterwards.
	 */
	void updateAutoSendSmsInDB(boolean isCheck, int id){
		Log.d(LOG_TAG, "on updateAutoSendSmsInDB PersonInfoFragment");
		open();
		ContentValues newValues = new ContentValues();
		if (isCheck){
			newValues.put(DB.COLUMN_AUTO_SEND_SMS, true);
		} else {
			newValues.put(DB.COLUMN_AUTO_SEND_SMS, false);
		}
		update(newValues, id);
		close();
	}
		
	/**
	 * Calls open on every call, so the returned database is writable.
	 */
	public SQLiteDatabase getDB(){
		open();
		return mDB;
	}
		
	public void close(){
		if (mDBHelper!=null) mDBHelper.close();
	}
	
	public Cursor getAllData(){
		// All columns and all rows, in no set order.
		return mDB.query(DB_TABLE, null, null, null, null, null, null);
	}
	
	public Cursor execQuery(String query){
		return mDB.rawQuery(query, null);
	}
	
	public Cursor execQuery(String query, String[] selectionArgs){
		// selectionArgs are bound to the ? placeholders in query, in order.
		return mDB.rawQuery(query, selectionArgs);
	}
	
	public Cursor getAllDataWhereId(int rec){
		return mDB.query(DB_TABLE, null, COLUMN_ID + "=" + rec, null, null, null, null);
	}
		
	public Cursor getMainData(){
		String[] colName = new String[]{COLUMN_ID, COLUMN_NAME, 
				COLUMN_BIRTH, COLUMN_IMAGE};
		// Rows are sorted by name, and only the four columns needed for a list are fetched.
		return mDB.query(DB_TABLE, colName, null, null, null, null, COLUMN_NAME);
	}
	
	public boolean deleteRow(int rec){
		try {
			Log.d(LOG_TAG, "deleting...");
			// The deleted-row count is ignored, so the method returns true whenever no exception
			// is thrown, even when no row had this id.
			mDB.delete(DB_TABLE, COLUMN_ID + "=" + rec, null);
			return true;
		} catch (Exception e) {
			Log.d (LOG_TAG, "error" + e.getClass().getName() + "message=" + e.getMessage());
			return false;
		}
	}
		
	public Cursor getRecord(int rec){
		return mDB.query(DB_TABLE, null, COLUMN_ID + "=" + rec, null, null, null, null);
	}
	
	public Cursor getName(int rec){
		return mDB.query(DB_TABLE, new String[]{COLUMN_NAME}, COLUMN_ID + "=" + rec, null, null, null, null);
	}	

	public long update(ContentValues newValues, int rec){
		// Returns the number of rows changed: 0 for an unknown id, otherwise 1, since _id is the
		// primary key.
		return mDB.update(DB_TABLE, newValues, COLUMN_ID + "=" + rec, null);
	}
		
	/**
	 * values must hold at least 11 entries: index 0 is the id, and indexes 1 to 10 follow the
	 * column order from name to target_phone.
	 */
	public boolean isSameRow (String[] values){
		String criterion = COLUMN_NAME + " = ?" +
				" and " + COLUMN_BIRTH + " = ?" +
				" and " + COLUMN_PHONE + " = ?" +
				" and " + COLUMN_ADDRESS + " = ?" +
				" and " + COLUMN_EMAIL + " = ?" +
				" and " + COLUMN_IMAGE + " = ?" +
				" and " + COLUMN_AUTO_SEND_SMS + " = ?" +
				" and " + COLUMN_SITE + " = ?" +
				" and " + COLUMN_NOTES + " = ?" +
				" and " + COLUMN_TARGET_PHONE + " = ?";
		// values[0] is the id and is not compared
		String[] args = new String[10];
		for (int i = 0; i < args.length; i++) {
			// String.valueOf turns a null element into the text "null", which matches only a
			// stored "null" string, not an SQL NULL.
			args[i] = String.valueOf(values[i + 1]);
		}
		Cursor c = mDB.query(DB_TABLE, null, criterion, args, null, null, null);
		int count = c.getCount();
		c.close();
		// Any count above zero, duplicates included, counts as a match.
		if (count == 0){
			return false;
		} else return true;
	}
	
	/**
	 * Compares only the seven text fields; image, autosendsms and target_phone are ignored here.
	 */
	public boolean isSameRow (String name, String birth, String phone, String address,
			String email, String site, String notes){
		String criterion = COLUMN_NAME + " = ?" +
				" and " + COLUMN_BIRTH + " = ?" +
				" and " + COLUMN_PHONE + " = ?" +
				" and " + COLUMN_ADDRESS + " = ?" +
				" and " + COLUMN_EMAIL + " = ?" +
				" and " + COLUMN_SITE + " = ?" +
				" and " + COLUMN_NOTES + " = ?";
		String[] args = new String[]{String.valueOf(name), String.valueOf(birth),
				String.valueOf(phone), String.valueOf(address), String.valueOf(email),
				String.valueOf(site), String.valueOf(notes)};
		Cursor c = mDB.query(DB_TABLE, null, criterion, args, null, null, null);
		int count = c.getCount();
		c.close();
		if (count == 0){
			return false;
		} else return true;
	}
	
	public long addRec (ContentValues cv){
		// insert returns the new row's id, or -1 when the insert fails.
		return mDB.insert(DB_TABLE, null, cv);
	}
	
	private class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
				int version) {
			super(context, name, factory, version);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file does not exist yet.
			db.execSQL(DB_CREATE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only logs, so a version change would keep the existing table unchanged.
			Log.d(LOG_TAG, "onUpgrade DB");
		}

	}
	
}
