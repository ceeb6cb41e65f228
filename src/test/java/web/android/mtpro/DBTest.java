/*
 * Checks the history database that DB opens: a new install must get the six-column config table,
 * and a version-1 file with only four columns must come up at version 2 with the two language
 * columns added and its old row still readable. Both tests read the schema through the columns
 * helper.
 */
package web.android.mtpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The history's database, on a new install and on one kept from version 1. */
@RunWith(RobolectricTestRunner.class)
public class DBTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private static List<String> columns(SQLiteDatabase db) {
		List<String> names = new ArrayList<>();
		try (Cursor c = db.rawQuery("PRAGMA table_info(config)", null)) {
			while (c.moveToNext()) {
				names.add(c.getString(1));
			}
		}
		return names;
	}

	@Test
	public void newInstallCreatesConfig() {
		assertEquals(List.of("_ID", "btran_text", "atran_text", "btran_lang", "atran_lang", "languague_text"),
				columns(new DB(app).getReadableDatabase()));
	}

	@Test
	public void versionOneIsUpgradedWithItsRowsKept() {
		// In a fresh Robolectric app the databases folder may not exist yet, and opening a file
		// inside a missing folder fails.
		app.getDatabasePath("tr_event.db").getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("tr_event.db"), null);
		old.execSQL("CREATE TABLE config (_ID INTEGER PRIMARY KEY,btran_text TEXT,atran_text TEXT,languague_text TEXT)");
		old.execSQL("insert into config (btran_text,atran_text,languague_text) values (?,?,?)",
				new Object[] {"hello", "bonjour", "FRENCH"});
		old.setVersion(1);
		old.close();

		SQLiteDatabase db = new DB(app).getReadableDatabase();
		assertTrue(columns(db).containsAll(List.of("btran_lang", "atran_lang")));
		assertEquals(2, db.getVersion());
		try (Cursor c = db.rawQuery("select atran_text from config where btran_text=?", new String[] {"hello"})) {
			assertTrue(c.moveToFirst());
			assertEquals("bonjour", c.getString(0));
		}
	}
}
