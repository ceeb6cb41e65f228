package web.android.mtpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The history screen, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class TestExpandableListTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/** Saves one translation as the translator screen would. */
	private void save(String source, String sourceLang, String text, String lang, String speech) {
		new DB(app).getWritableDatabase().execSQL("insert into config (btran_text,btran_lang,atran_text,"
				+ "atran_lang,languague_text) values (?,?,?,?,?)",
				new Object[] {source, sourceLang, text, lang, speech});
	}

	private TestExpandableList start() {
		return Robolectric.buildActivity(TestExpandableList.class,
				new Intent(app, TestExpandableList.class)).setup().get();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void historyShowsSourceTextsNewestFirstWithTheirTranslations() {
		save("hello", "English", "bonjour", "French", "FRENCH");
		save("cat", "English", "gato", "Spanish", "SPANISH");
		save("hello", "English", "hallo", "German", "GERMAN");
		ExpandableListView list = start().findViewById(R.id.ExpandableListView01);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();

		assertEquals(2, adapter.getGroupCount());
		View group = adapter.getGroupView(0, false, null, list);
		assertEquals("hello", text(group, R.id.word));
		assertEquals("English", text(group, R.id.language));
		assertEquals("cat", text(adapter.getGroupView(1, false, null, list), R.id.word));
		assertEquals(2, adapter.getChildrenCount(0));
		View child = adapter.getChildView(0, 0, false, null, list);
		assertEquals("hallo", text(child, R.id.word));
		assertEquals("German", text(child, R.id.language));
		assertEquals("bonjour", text(adapter.getChildView(0, 1, true, null, list), R.id.word));
	}

	@Test
	public void emptyHistoryShowsTheEmptyViewAndHidesExport() {
		TestExpandableList activity = start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_1).getVisibility());
		assertNotEquals(View.VISIBLE, activity.findViewById(R.id.Export).getVisibility());
		assertNotEquals(View.VISIBLE, activity.findViewById(R.id.click_clear).getVisibility());
	}
}
