/*
 * Opens the SQLite file tr_event.db at schema version 2. The file holds one config table with the
 * text before and after translation, the language of each, and a language text.
 */
package web.android.mtpro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DB extends SQLiteOpenHelper {

	private SQLiteDatabase db;
	private static final int dbVersion = 2;
	private static final String dbName = "tr_event.db";

	public DB(Context context) {
		super(context, dbName, null, dbVersion);
		db = this.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE config (_ID INTEGER PRIMARY KEY,btran_text TEXT,atran_text TEXT,btran_lang VARCHAR ,atran_lang VARCHAR ,languague_text TEXT );";
		db.execSQL(sql);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Runs when a file with an older version is opened. It adds the two language columns as
		// nullable; onCreate already creates them on a fresh install.
		db.execSQL("ALTER TABLE config ADD btran_lang VARCHAR NULL");
		db.execSQL("ALTER TABLE config ADD atran_lang VARCHAR NULL");
	}

}
