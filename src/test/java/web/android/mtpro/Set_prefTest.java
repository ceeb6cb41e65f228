package web.android.mtpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen, started by a caller with its language names. */
@RunWith(RobolectricTestRunner.class)
public class Set_prefTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private Set_pref start() {
		Intent intent = new Intent(app, Set_pref.class);
		intent.putExtra("LANGUAGE", new String[] {"Auto detect", "English", "French", "German"});
		return Robolectric.buildActivity(Set_pref.class, intent).setup().get();
	}

	@Test
	public void languageListsOfferTheNamesAndSummariesFollowTheChoice() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language_1", "1").commit();
		Set_pref activity = start();
		ListPreference first = (ListPreference) activity.findPreference("language_1");
		ListPreference third = (ListPreference) activity.findPreference("language_3");
		assertArrayEquals(new String[] {"English", "French", "German"}, third.getEntries());
		assertArrayEquals(new String[] {"0", "1", "2"}, third.getEntryValues());
		assertEquals("French", first.getSummary());

		shadowOf(activity.getListView()).performItemClick(0);
		// A tap on a name picks it and closes the dialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(2);
		dialog.dismiss();
		ShadowLooper.idleMainLooper();
		assertEquals("German", first.getSummary());
		assertEquals("2", Set_pref.Get_language_1(app));
	}
}
