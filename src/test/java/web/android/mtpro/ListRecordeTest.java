/*
 * Starts ListRecorde through Robolectric with a String array under the extra "byteArr". It checks
 * three things: each alternative becomes a visible list row, tapping one finishes with RESULT_OK
 * and that text in extra "B", and an empty array shows the empty1 view.
 */
package web.android.mtpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The recognition results, started by a caller with the spoken alternatives. */
@RunWith(RobolectricTestRunner.class)
public class ListRecordeTest {
	private ListRecorde start(String... alternatives) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ListRecorde.class);
		intent.putExtra("byteArr", alternatives);
		return Robolectric.buildActivity(ListRecorde.class, intent).setup().get();
	}

	@Test
	public void tappingAnAlternativeReturnsItsText() {
		ListRecorde activity = start("one two", "won too");
		ListView list = activity.getListView();
		assertEquals(2, list.getCount());
		assertEquals(View.VISIBLE, list.getVisibility());

		// Position 1 is the second alternative, so the returned text must be "won too".
		shadowOf(list).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("won too", shadowOf(activity).getResultIntent().getStringExtra("B"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noAlternativesShowTheEmptyView() {
		// start() with no arguments passes an empty array, not a missing extra.
		assertEquals(View.VISIBLE, start().findViewById(R.id.empty1).getVisibility());
	}
}
