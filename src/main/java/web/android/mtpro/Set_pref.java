/*
 * Shows a preference screen where each of three language slots is picked from a list of names sent
 * by the launching intent. It also offers static helpers that save and read spinner positions and
 * text values in the default shared preferences. onCreate must run findview, then setvalues, then
 * setlisten: the lookups fill the preference fields, setvalues builds arr, and setlisten indexes
 * arr to show each chosen name as its summary. Each slot stores its position in arr as a string,
 * not the name.
 */
package web.android.mtpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;

public class Set_pref extends PreferenceActivity {
	/**
	 * These keys must match the preference keys in the list XML resource, or findview gets null
	 * for that slot.
	 */
	public static final String PREF_LANGUAGE_1 = "language_1";
	public static final String PREF_LANGUAGE_2 = "language_2";
	public static final String PREF_LANGUAGE_3 = "language_3";
	public final static String BTRAN_LANGUAGE = "Btran_language_value";
	public final static String ATRAN_LANGUAGE = "Atran_language_value";
	public final static String INPUT_VALUES_STRING = "input_values";
	public final static String OUPTU_VALUES_STRING = "output_values";
	public final static String Spinner_language = "spinner_values";
	Preference rate_it = null;
	Preference set_voice_recognition = null;
	private ListPreference language_1;
	private ListPreference language_2;
	private ListPreference language_3;
	/**
	 * Holds the language names after the first passed entry; a stored slot value indexes into this
	 * array.
	 */
	private String[] arr;
	private static final String TAG = "Main";
	/**
	 * Each static helper reassigns this, so it holds the default preferences of the last context
	 * passed in.
	 */
	static SharedPreferences pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.addPreferencesFromResource(R.xml.list);
		findview();
		setvalues();
		setlisten();

	}

	private void setlisten() {

		// Opens the voice search settings screen by explicit package and class; startActivity
		// throws ActivityNotFoundException when no such activity is installed.
		set_voice_recognition
				.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					public boolean onPreferenceClick(Preference preference) {
						Intent intent = new Intent("android.intent.action.MAIN");
						intent.setClassName("com.google.android.voicesearch",
								"com.google.android.voicesearch.VoiceSearchPreferences");
						startActivity(intent);
						return false;
					}
				});
		rate_it.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri
						
						.parse("https://play.google.com/store/apps/details?id=web.android.mtpro"));
				startActivity(intent);
				return false;
			}
		});
		// Summaries show the chosen language name; the stored value is its index in arr
			if (!(language_1.getValue() == null)) {
							
			// For example, a stored value of 2 shows arr[2], which is the fourth name in the
			// passed list.
			language_1.setSummary(arr[Integer.valueOf(language_1.getValue())]);
			}
			else{
				 // A single space is the summary until a language has been chosen.
				 language_1.setSummary(" ");
			}
			// The listener follows every pick, the first one on a fresh install too.
			language_1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,Object newValue) {
				Log.d(TAG, "CHANG_CHANG_CHANG:"+newValue); 
					// newValue is the chosen entry value, an index string; returning true lets the
					// preference save it.
					language_1.setSummary(arr[Integer.valueOf(newValue.toString())]
						.toString());
				return true;
		}
	});

				// Same summary and listener setup as language_1, for the second slot.
				if (!(language_2.getValue() == null)) {
				language_2.setSummary(arr[Integer.valueOf(language_2.getValue())]);
				}
				else{
					 language_2.setSummary(" ");
				}
				language_2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,Object newValue) {
					Log.d(TAG, "CHANG_CHANG_CHANG:"+newValue); 
						language_2.setSummary(arr[Integer.valueOf(newValue.toString())]
							.toString());
					return true;
			}
		});

					if (!(language_3.getValue() == null)) {
					language_3.setSummary(arr[Integer.valueOf(language_3.getValue())]);
					}
					else{
						 language_3.setSummary(" ");
					}
					language_3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() { 
						public boolean onPreferenceChange(Preference preference,Object newValue) {
						 // Unlike the first two slots, this change is not logged.
						 language_3.setSummary(arr[Integer.valueOf(newValue.toString())]
							.toString());
						return true;
				}
			});

	}

	/**
	 * Builds the shared entries from the LANGUAGE extra and drops its first entry: {"X","A","B"}
	 * gives arr {"A","B"} and keys {"0","1"}.
	 */
	private void setvalues() {
		Bundle extras = this.getIntent().getExtras();
		String[] arr1 = {};
		// Array equals compares references, and arr1 is a fresh array, so this test passes for any
		// extra, even a missing one.
		if (!(arr1.equals(extras.getStringArray("LANGUAGE")))) {
			arr1 = extras.getStringArray("LANGUAGE");
			// The first entry of the passed list is skipped
			arr = new String[arr1.length - 1];
			String[] arr_key = new String[arr1.length - 1];
			for (int k = 0; k < arr1.length - 1; k++) {
				arr[k] = arr1[k + 1];
				arr_key[k] = Integer.toString(k);
			}
			// All three slots share the same entries and values, so one stored index names the
			// same language in any slot.
			language_1.setEntries(arr);
			language_1.setEntryValues(arr_key);

			language_2.setEntries(arr);
			language_2.setEntryValues(arr_key);

			language_3.setEntries(arr);
			language_3.setEntryValues(arr_key);
		}

	}

	private void findview() {
		PreferenceManager mPreManager = this.getPreferenceManager();
		language_1 = (ListPreference) mPreManager.findPreference(PREF_LANGUAGE_1);
		language_2 = (ListPreference) mPreManager.findPreference(PREF_LANGUAGE_2);
		language_3 = (ListPreference) mPreManager.findPreference(PREF_LANGUAGE_3);
		set_voice_recognition = findPreference("set_voice_Recognition_setting");
		rate_it = findPreference("rate_it");

	}

	/**
	 * Returns the slot's stored index string, or an empty string if none was ever saved.
	 */
	public static String Get_language_1(Context mContext) {
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return pref.getString(PREF_LANGUAGE_1, "");
	}

	public static String Get_language_2(Context mContext) {
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return pref.getString(PREF_LANGUAGE_2, "");
	}

	public static String Get_language_3(Context mContext) {
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return pref.getString(PREF_LANGUAGE_3, "");
	}

	/**
	 * commit writes synchronously and its success flag is ignored; GetSpinner_Input_Language reads
	 * the value back.
	 */
	public static void SetSpinner_Input_Language(Context mContext,int setgetarr) {
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(BTRAN_LANGUAGE, setgetarr);
		Log.d(TAG, "SetSpinner_Input_Language:"+setgetarr); 
		editor.commit();
	}

	/**
	 * Returns 0 when no input position has been saved.
	 */
	public static int GetSpinner_Input_Language(Context mContext) {
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return pref.getInt(BTRAN_LANGUAGE, 0);
		
	}

	/**
	 * Output counterpart of the input spinner helpers, stored under ATRAN_LANGUAGE with the same
	 * default of 0.
	 */
	public static void SetSpinner_Output_Language(Context mContext,int setgetarr) {
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(ATRAN_LANGUAGE, setgetarr);
		editor.commit();
	}
	public static int GetSpinner_Output_Language(Context mContext) {

		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		
		return pref.getInt(ATRAN_LANGUAGE, 0);
	}

	/**
	 * Saved text values come back as an empty string when never set.
	 */
	public static void SetTextView_Input_Values(Context mContext,String setgetarr) {
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(INPUT_VALUES_STRING, setgetarr);
		editor.commit();
	}
	public static String GetTextView_Input_Values(Context mContext) {
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return pref.getString(INPUT_VALUES_STRING, "");

	}
	
	public static void SetTextView_Output_Values(Context mContext,String setgetarr) {
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(OUPTU_VALUES_STRING, setgetarr);
		editor.commit();
	}
	public static String GetTextView_Output_Values(Context mContext) {
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return pref.getString(OUPTU_VALUES_STRING, "");

	}

	/**
	 * Stores one string under spinner_values; GetSpinner_langage_Values reads it back with an
	 * empty default.
	 */
	public static void SetSpinner_langage_Values(Context mContext,
			String set_pinner_language) {
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(Spinner_language, set_pinner_language);
		editor.commit();
	}

	public static String GetSpinner_langage_Values(Context mContext) {
		pref = PreferenceManager.getDefaultSharedPreferences(mContext);
		return pref.getString(Spinner_language, "");

	}

}
