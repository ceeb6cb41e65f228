/*
 * Exercises the history screen TestExpandableList over rows written straight into DB's config
 * table. save is the only writer. launch builds and sets up the activity, and row expands a group
 * and fetches the row view at a flat position. The tests cover grouping by source text newest
 * first, returning a tapped translation, long-press deletes that are polled through rows because a
 * worker thread does them, export to com.evernote.world or its store page, sharing, and speaking a
 * translation through the local SpeechService reached via proxy properties.
 */
package web.android.mtpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import translator.SpeechService;

/** The history screen, started as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class TestExpandableListTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Opens the same database file the activity uses, so rows saved here show on the screen and
	 * deletes made by the screen are seen by rows().
	 */
	private final DB history = new DB(app);

	/** Saves one translation as the translator screen would. */
	private void save(String source, String sourceLang, String text, String lang, String speech) {
		// Each call adds one row. A source text saved twice becomes one group with two children.
		history.getWritableDatabase().execSQL("insert into config (btran_text,btran_lang,atran_text,"
				+ "atran_lang,languague_text) values (?,?,?,?,?)",
				new Object[] {source, sourceLang, text, lang, speech});
	}

	private ActivityController<TestExpandableList> launch() {
		return Robolectric.buildActivity(TestExpandableList.class,
				new Intent(app, TestExpandableList.class)).setup();
	}

	private TestExpandableList start() {
		return launch().get();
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

		// hello was saved twice and cat once, giving two groups. hello comes first because its
		// latest row (the third) is newer than cat's (the second).
		assertEquals(2, adapter.getGroupCount());
		View group = adapter.getGroupView(0, false, null, list);
		assertEquals("hello", text(group, R.id.word));
		assertEquals("English", text(group, R.id.language));
		assertEquals("cat", text(adapter.getGroupView(1, false, null, list), R.id.word));
		// Children are newest first too: hallo (row 3) comes before bonjour (row 1).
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
		// With no rows, Export and the clear control must not be visible; assertNotEquals accepts
		// either hidden or gone.
		assertNotEquals(View.VISIBLE, activity.findViewById(R.id.Export).getVisibility());
		assertNotEquals(View.VISIBLE, activity.findViewById(R.id.click_clear).getVisibility());
	}

	/** The row at a flat position of the list, after opening the given group. */
	private static View row(ExpandableListView list, int group, int position) {
		list.expandGroup(group);
		// Expanding only changes the adapter. Idling the looper lets the list lay out the new
		// child rows before getChildAt reads them.
		ShadowLooper.idleMainLooper();
		// getChildAt counts only attached views, so the flat position is shifted by the first
		// visible one; a position that is off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private long rows() {
		return DatabaseUtils.queryNumEntries(history.getReadableDatabase(), "config");
	}

	/** Long-presses a row and answers the dialog; the delete runs on a worker thread. */
	private void delete(View row, int button, long rowsLeft) throws InterruptedException {
		row.performLongClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
		// Polls for up to 5 seconds until the table holds rowsLeft rows. After Cancel the count is
		// already right, so the loop ends at once.
		for (long end = System.nanoTime() + 5_000_000_000L; rows() != rowsLeft
				&& System.nanoTime() < end;) {
			Thread.sleep(10);
		}
		// Once the count matches, a further pause and idle give the worker's posted screen update
		// time to reach the adapter before the caller checks it.
		Thread.sleep(100);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void tappingATranslationReturnsItAndItsSourceText() {
		save("hello", "English", "bonjour", "French", "FRENCH");
		TestExpandableList activity = start();
		ExpandableListView list = activity.findViewById(R.id.ExpandableListView01);
		// Expanding group 0 puts hello at flat position 0 and bonjour at 1, so the click below
		// hits the child.
		row(list, 0, 1);

		shadowOf(list).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals("bonjour", result.getStringExtra("child"));
		assertEquals("hello", result.getStringExtra("father"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void longPressDeletesATranslationOrASourceTextAndCancelKeepsThem() throws Exception {
		save("hi", "English", "hallo", "German", "GERMAN");
		save("hello", "English", "bonjour", "French", "FRENCH");
		save("hello", "English", "hallo", "German", "GERMAN");
		save("cat", "English", "gato", "Spanish", "SPANISH");
		ExpandableListView list = start().findViewById(R.id.ExpandableListView01);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();

		// rows once hello is open: cat, hello, hallo, bonjour, hi
		delete(row(list, 1, 2), AlertDialog.BUTTON_NEGATIVE, 4);
		assertEquals(4, rows());
		delete(row(list, 1, 2), AlertDialog.BUTTON_POSITIVE, 3);
		assertEquals(3, rows()); // hi's own hallo stays
		assertEquals(3, adapter.getGroupCount());
		assertEquals(1, adapter.getChildrenCount(1));
		assertEquals("bonjour", adapter.getChild(1, 0));

		// Position 0 is cat's group row. Deleting a source text removes its rows, here its single
		// gato row, so 3 rows become 2 and hello moves to group 0.
		delete(row(list, 0, 0), AlertDialog.BUTTON_POSITIVE, 2);
		assertEquals(2, adapter.getGroupCount());
		assertEquals("hello", adapter.getGroup(0));
	}

	@Test
	public void exportSendsTheNumberedHistoryToEvernote() {
		save("hello", "English", "bonjour", "French", "FRENCH");
		save("cat", "English", "gato", "Spanish", "SPANISH");
		Device.checkActivities();
		// With activity checks on, only a text/plain ACTION_SEND aimed at this package resolves.
		Device.install(new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage("com.evernote.world"));
		TestExpandableList activity = start();

		activity.findViewById(R.id.Export).performClick();
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("com.evernote.world", sent.getPackage());
		String text = sent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		// Entries are numbered in screen order, cat then hello, each followed by its translation.
		// (?s) lets .* span the line breaks between them.
		assertTrue(text, text.matches("(?s)1\\. cat.*gato.*2\\. hello.*bonjour.*"));
		// Exactly one activity may start: the send, with no store page after it.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void exportWithoutEvernoteOpensItsStorePage() {
		save("hello", "English", "bonjour", "French", "FRENCH");
		Device.checkActivities();
		// Only the market: page resolves here, so after its toast the screen must fall back to
		// that page.
		Uri store = Uri.parse("market://details?id=com.evernote.world");
		Device.install(new Intent(Intent.ACTION_VIEW, store));
		TestExpandableList activity = start();

		activity.findViewById(R.id.Export).performClick();
		assertTrue(ShadowToast.showedToast("please install evernot"));
		assertEquals(store, shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void showButtonSharesTheTranslation() {
		save("hello", "English", "bonjour", "French", "FRENCH");
		ExpandableListView list = start().findViewById(R.id.ExpandableListView01);

		// Once hello is open, position 1 is the bonjour child; its show button must share that
		// text as plain text.
		row(list, 0, 1).findViewById(R.id.show).performClick();
		Intent sent = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals("bonjour", sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void playSpeaksTheTranslationReplaysItAndStopsWhenTheScreenIsLeft() throws Exception {
		// The Klingon row's play button is expected to be hidden. The second English row stores "
		// ENGLISH " with spaces, and it must still reach the service.
		save("cat", "English", "gato", "Klingon", "KLINGON");
		save("hello", "French", "good morning", "English", "ENGLISH");
		save("hello", "French", "good night", "English", " ENGLISH ");
		List<MediaPlayer> players = new ArrayList<>();
		// Every MediaPlayer the app creates is collected in creation order. Each data source is
		// given a 1200 ms clip with no preparation delay, which the shadow player needs before it
		// accepts the source.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1200, 0));
		try (SpeechService service = SpeechService.start()) {
			for (String scheme : new String[] {"http", "https"}) {
				// The app's HTTP and HTTPS traffic goes through the service's port. The properties
				// are cleared in finally so that later tests connect directly.
				System.setProperty(scheme + ".proxyHost", "127.0.0.1");
				System.setProperty(scheme + ".proxyPort", String.valueOf(service.port()));
			}
			ActivityController<TestExpandableList> screen = launch();
			TestExpandableList activity = screen.get();
			ExpandableListView list = activity.findViewById(R.id.ExpandableListView01);
			// With only cat open, the flat rows are hello, cat, gato, so position 2 is the Klingon
			// translation, whose play button must be INVISIBLE.
			assertEquals(View.INVISIBLE, row(list, 1, 2).findViewById(R.id.play).getVisibility());
			// With hello open too, the rows are hello, good night, good morning, cat, gato;
			// position 2 is good morning, the older child.
			View english = row(list, 0, 2);

			// The music stream volume is set to 10 before the click, and the screen must then show
			// its play_speak toast.
			app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 10, 0);
			english.findViewById(R.id.play).performClick();
			assertEquals(app.getString(R.string.play_speak), ShadowToast.getTextOfLatestToast());
			MediaPlayer player = awaitPlaying(players, 0);
			// There must be one Speak call, carrying the row's text and en-us for the ENGLISH
			// speech value.
			assertEquals(1, service.requests().size());
			assertEquals("good morning", service.requests().get(0).text);
			assertEquals("en-us", service.requests().get(0).language);
			File speech = newestSpeech();
			speech.deleteOnExit();
			// The player's source must be the newest hippoplayertmp file, holding WAV data that
			// starts with RIFF.
			assertEquals("RIFF", new String(Files.readAllBytes(speech.toPath()), 0, 4, "US-ASCII"));
			assertEquals(DataSource.toDataSource(speech.getAbsolutePath()), shadowOf(player).getDataSource());

			// Pausing and pressing play again on the same text must restart the same player
			// without another Speak request.
			player.pause();
			english.findViewById(R.id.play).performClick();
			assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
			assertEquals(1, service.requests().size());

			// another text: the first player is released and a new one plays it
			row(list, 0, 1).findViewById(R.id.play).performClick();
			MediaPlayer night = awaitPlaying(players, 1);
			newestSpeech().deleteOnExit();
			assertEquals("good night", service.requests().get(1).text);
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

			// Pausing the screen must release the playing player and close the activity's db.
			screen.pause();
			assertEquals(ShadowMediaPlayer.State.END, shadowOf(night).getState());
			assertFalse(activity.db.isOpen());
		} finally {
			for (String scheme : new String[] {"http", "https"}) {
				System.clearProperty(scheme + ".proxyHost");
				System.clearProperty(scheme + ".proxyPort");
			}
		}
	}

	/** The speech task and the player run on threads of their own. */
	private static MediaPlayer awaitPlaying(List<MediaPlayer> players, int index) throws InterruptedException {
		// Idles the main looper every 20 ms for up to 30 seconds until the player at index exists
		// and is STARTED. Index 1 is the second player created.
		for (long end = System.nanoTime() + 30_000_000_000L; System.nanoTime() < end; Thread.sleep(20)) {
			ShadowLooper.idleMainLooper();
			if (players.size() > index && shadowOf(players.get(index)).getState() == ShadowMediaPlayer.State.STARTED) {
				return players.get(index);
			}
		}
		throw new AssertionError("no player started");
	}

	private static File newestSpeech() {
		// Speech files are found by their hippoplayertmp prefix in java.io.tmpdir, and the newest
		// by modified time is taken; get() throws if there is none.
		File[] files = new File(System.getProperty("java.io.tmpdir"))
				.listFiles((dir, name) -> name.startsWith("hippoplayertmp"));
		return Arrays.stream(files).max(Comparator.comparingLong(File::lastModified)).get();
	}
}
