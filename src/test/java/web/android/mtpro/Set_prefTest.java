/*
 * Tests the Set_pref settings screen and its static accessors against the default
 * SharedPreferences. The screen is started with four language names. The language lists must offer
 * all but "Auto detect", with index values, and their summaries must follow the stored value.
 * Other tests check that two list items launch outside activities and that each Set/Get pair reads
 * back what was stored, with empty or zero defaults.
 */
package web.android.mtpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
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
		// Committed before start so the summary is already set when the screen is built. Value "1"
		// indexes the list without "Auto detect", which gives French.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language_1", "1").commit();
		Set_pref activity = start();
		ListPreference first = (ListPreference) activity.findPreference("language_1");
		ListPreference third = (ListPreference) activity.findPreference("language_3");
		assertArrayEquals(new String[] {"English", "French", "German"}, third.getEntries());
		assertArrayEquals(new String[] {"0", "1", "2"}, third.getEntryValues());
		assertEquals("French", first.getSummary());

		// Position 0 opens language_1's choice dialog. Picking entry 2 must store "2" and turn the
		// summary to German.
		shadowOf(activity.getListView()).performItemClick(0);
		// A tap on a name picks it and closes the dialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog).clickOnItem(2);
		dialog.dismiss();
		// Dialog dismiss callbacks are posted to the main looper, so the preference only sees the
		// choice after the looper is idled.
		ShadowLooper.idleMainLooper();
		assertEquals("German", first.getSummary());
		assertEquals("2", Set_pref.Get_language_1(app));
	}

	@Test
	public void voiceSettingsAndRateItOpenTheirPages() {
		ComponentName voice = new ComponentName("com.google.android.voicesearch",
				"com.google.android.voicesearch.VoiceSearchPreferences");
		Uri store = Uri.parse("https://play.google.com/store/apps/details?id=web.android.mtpro");
		// Activity checks are on, so each target is installed first or the start could not be
		// resolved.
		Device.checkActivities();
		Device.install(new Intent("android.intent.action.MAIN").setComponent(voice));
		Device.install(new Intent(Intent.ACTION_VIEW, store));
		Set_pref activity = start();

		// List positions 3 and 4 are the voice-settings and rate-it items, and each click must
		// start an activity matching the intent installed for it.
		shadowOf(activity.getListView()).performItemClick(3);
		assertEquals(voice, shadowOf(app).getNextStartedActivity().getComponent());
		shadowOf(activity.getListView()).performItemClick(4);
		assertEquals(store, shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void storedStateComesBackToTheCaller() {
		// Before anything is stored, the getters give empty strings and 0.
		assertEquals("", Set_pref.Get_language_2(app));
		assertEquals(0, Set_pref.GetSpinner_Input_Language(app));
		assertEquals("", Set_pref.GetTextView_Output_Values(app));
		// language_2 and language_3 are written with the preference editor, while the spinner and
		// text values go through Set_pref's setters; both kinds must read back through the static
		// getters.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language_2", "0")
				.putString("language_3", "2").commit();

		Set_pref.SetSpinner_Input_Language(app, 3);
		Set_pref.SetSpinner_Output_Language(app, 5);
		Set_pref.SetTextView_Input_Values(app, "good morning");
		Set_pref.SetTextView_Output_Values(app, "bonjour");
		Set_pref.SetSpinner_langage_Values(app, "en,fr");
		assertEquals("0", Set_pref.Get_language_2(app));
		assertEquals("2", Set_pref.Get_language_3(app));
		assertEquals(3, Set_pref.GetSpinner_Input_Language(app));
		assertEquals(5, Set_pref.GetSpinner_Output_Language(app));
		assertEquals("good morning", Set_pref.GetTextView_Input_Values(app));
		assertEquals("bonjour", Set_pref.GetTextView_Output_Values(app));
		assertEquals("en,fr", Set_pref.GetSpinner_langage_Values(app));
	}
}
