/*
 * Exercises the event and photo screens: the upcoming-event list, the event details with their
 * Facebook attendance toggle, the album grid and the image pager. Static helpers reach each screen
 * by clicking from the main screen, feed synthetic swipes to a screen's window, and render a view
 * to a bitmap to see which pixel rows hold ink. The Facebook prompts are answered through
 * answerFacebook, and the tests assert the number it returns for each prompt. Attendance changes
 * finish in the background, so the tests poll the activity's fields with waitFor rather than
 * asserting right after a click.
 */
package garrovo.barapp.jukebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

public class EventScreensTest extends AppTestCase {

	/**
	 * The logged-in path; the overload below lets a test pass in an app started without Facebook.
	 */
	static ListView upcomingEvents() throws Exception {
		return upcomingEvents(loggedInApp());
	}

	static ListView upcomingEvents(MainActivity app) throws Exception {
		app.findViewById(R.id.mainevents).performClick();
		next(EventsActivity.class).findViewById(R.id.upcomingeventsbar).performClick();
		// The upcoming-event list and the album list share the layout whose ListView has the id
		// list.
		return (ListView) next(ListEventsActivity.class).findViewById(R.id.list);
	}

	static GridView albumGrid() throws Exception {
		startApp().findViewById(R.id.mainphotos).performClick();
		((ListView) next(ListAlbumsActivity.class).findViewById(R.id.list)).performItemClick(null, 0, 0);
		return (GridView) next(GridViewImagesActivity.class).findViewById(R.id.gridview);
	}

	/** A finger's horizontal swipe low across the screen, its touches given to the screen's window. */
	static void swipe(Activity screen, float fromX, float toX) {
		View window = screen.getWindow().getDecorView();
		// Ten pixels above the bottom edge, which keeps the touch below any list rows (see
		// leftToRightSwipeClosesTheScreen).
		float y = window.getHeight() - 10;
		long start = SystemClock.uptimeMillis();
		// Down, a move at the midpoint and up, each 20 ms apart. For example, 300 to 50 is a
		// 250-pixel right-to-left swipe over 40 ms, and 50 to 300 goes left to right.
		window.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, toX, y, 0));
	}

	/** Which rows of the view hold drawn pixels, a character each. */
	static String inkedRows(View view) {
		// A new ARGB_8888 bitmap starts with every pixel transparent and equal to 0, so any
		// nonzero pixel was put there by view.draw.
		Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(drawn));
		StringBuilder rows = new StringBuilder();
		// One buffer the width of the bitmap is reused for every row.
		int[] row = new int[drawn.getWidth()];
		for (int y = 0; y < drawn.getHeight(); y++) {
			drawn.getPixels(row, 0, row.length, 0, y, row.length, 1);
			// For example, a three-row view with ink only in its middle row gives ".#.".
			rows.append(Arrays.stream(row).anyMatch(pixel -> pixel != 0) ? '#' : '.');
		}
		return rows.toString();
	}

	@Test
	public void upcomingEventsListEachEventAndOpenItsDetails() throws Exception {
		ListView list = upcomingEvents();
		// Three events are listed, each row showing its name and date on two lines.
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Jukebox Night\nFriday 17 May", ((TextView) row.findViewById(R.id.listitemtext)).getText().toString());

		// Position 2 is the third event; its data travels as a serializable HashMap under the key
		// HashMap.
		list.performItemClick(null, 2, 2);
		HashMap<?, ?> event = (HashMap<?, ?>) nextIntent(EventActivity.class).getSerializableExtra("HashMap");
		assertEquals("New Year Brunch", event.get("name"));
	}

	/**
	 * Native graphics mode makes view.draw rasterise real pixels, which inkedRows needs.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void eventDetailsShowTheDescriptionAndToggleAttendance() throws Exception {
		// Anna attends the jazz night; the app holds none of the event permissions yet.
		upcomingEvents().performItemClick(null, 1, 1);
		final EventActivity details = next(EventActivity.class);
		waitFor(() -> details.findViewById(R.id.eventtextrelative).getVisibility() == View.VISIBLE);
		assertEquals("Three sets of standards on the terrace.\n",
				((TextView) details.findViewById(R.id.eventtext)).getText().toString());

		// The prompt on opening is answered and the check finds Anna attending.
		assertEquals(50, answerFacebook(details, Activity.RESULT_OK));
		waitFor(() -> details.clickable);
		assertTrue(details.attending);

		View illbetherebar = details.findViewById(R.id.illbetherebar);
		illbetherebar.performClick();
		// Tapping while attending declines; this first tap has to go through the permission
		// screen.
		assertEquals(101, answerFacebook(details, Activity.RESULT_OK));
		waitFor(() -> !details.attending);
		String declinedLabel = inkedRows(details.illBeThere);
		// The declined label's ink rows are kept to compare against the attending label.
		assertTrue(declinedLabel.contains("#"));

		// rsvp_event is granted now: no more asking.
		illbetherebar.performClick();
		waitFor(() -> details.attending);
		// The attending label is drawn in #0084F0.
		assertEquals(Color.parseColor("#0084F0"), details.illBeThere.getCurrentTextColor());
		// The label's effects stand on its letters: the same rows as without them.
		assertEquals(declinedLabel, inkedRows(details.illBeThere));

		illbetherebar.performClick();
		waitFor(() -> !details.attending);

		// The event image opens the pager with a one-element URL array, positioned at 0.
		details.findViewById(R.id.eventimage).performClick();
		Intent pager = nextIntent(ImagePagerActivity.class);
		assertArrayEquals(new String[] { "http://www.barapp-server.example/images/event2.png" },
				pager.getStringArrayExtra("IMAGES"));
		assertEquals(0, pager.getIntExtra("IMAGE_POSITION", -1));
	}

	@Test
	public void eventDetailsOpenWithoutFacebook() throws Exception {
		upcomingEvents(startApp()).performItemClick(null, 1, 1);
		final EventActivity details = next(EventActivity.class);
		waitFor(() -> details.findViewById(R.id.eventtextrelative).getVisibility() == View.VISIBLE);
		// Without a Facebook login the attendance bar is hidden.
		assertEquals(View.GONE, details.findViewById(R.id.illbetherebar).getVisibility());
	}

	@Test
	public void rsvpPermissionScreenCancelledLeavesTheBarUsable() throws Exception {
		// Anna does not attend the jukebox night.
		upcomingEvents().performItemClick(null, 0, 0);
		final EventActivity details = next(EventActivity.class);
		assertEquals(50, answerFacebook(details, Activity.RESULT_OK));
		waitFor(() -> details.clickable);

		View illbetherebar = details.findViewById(R.id.illbetherebar);
		illbetherebar.performClick();
		// Cancelling the permission screen hides the progress dialog and leaves attendance
		// unchanged.
		assertEquals(100, answerFacebook(details, Activity.RESULT_CANCELED));
		assertFalse(details.progDialog.isShowing());
		assertFalse(details.attending);

		illbetherebar.performClick();
		// Because nothing was granted, the next tap asks again with the same prompt, and accepting
		// it completes the change.
		assertEquals(100, answerFacebook(details, Activity.RESULT_OK));
		waitFor(() -> details.attending);
	}

	@Test
	public void failedAttendanceCheckAndPostLeaveTheUserNotAttending() throws Exception {
		// An event that is gone from Facebook: every graph call about it fails.
		loggedInApp();
		HashMap<String, String> gone = new HashMap<String, String>();
		// An event id that no graph call can resolve; the screen is built straight from the intent
		// rather than reached through the list.
		gone.put("eid", "300000000000009");
		gone.put("name", "Cancelled Gig");
		gone.put("pic_cover", "http://www.barapp-server.example/images/event1.png");
		gone.put("start_time", "2030-07-05T21:00:00+0200");
		final EventActivity details = Robolectric.buildActivity(EventActivity.class,
				new Intent().putExtra("HashMap", gone)).setup().get();
		assertEquals(50, answerFacebook(details, Activity.RESULT_OK));
		waitFor(() -> details.clickable);
		assertFalse(details.attending);

		// Once through the permission screen, then with rsvp_event granted.
		View illbetherebar = details.findViewById(R.id.illbetherebar);
		illbetherebar.performClick();
		// Accepting the permission still ends with attendance false, because the post about the
		// event fails.
		assertEquals(100, answerFacebook(details, Activity.RESULT_OK));
		waitFor(() -> !details.progDialog.isShowing());
		assertFalse(details.attending);
		// The second tap skips the prompt, and its failed post also leaves attendance false.
		illbetherebar.performClick();
		waitFor(() -> !details.progDialog.isShowing());
		assertFalse(details.attending);

		// With user_events granted, the check runs straight from onCreate.
		final EventActivity again = Robolectric.buildActivity(EventActivity.class, details.getIntent()).setup().get();
		waitFor(() -> again.clickable);
		assertFalse(again.attending);
	}

	@Test
	public void albumGridOpensThePagerAtTheTappedPhoto() throws Exception {
		GridView grid = albumGrid();
		assertEquals(3, grid.getAdapter().getCount());

		// The tapped grid position becomes IMAGE_POSITION, and the full URL array goes along.
		grid.performItemClick(null, 2, 2);
		Intent pager = nextIntent(ImagePagerActivity.class);
		assertEquals(2, pager.getIntExtra("IMAGE_POSITION", -1));
		assertEquals("http://www.barapp-server.example/images/photo4.jpg", pager.getStringArrayExtra("IMAGES")[2]);
	}

	@Test
	public void pagerFlingsThroughThePictures() throws Exception {
		// The pager opens on the second of three photos.
		albumGrid().performItemClick(null, 1, 1);
		ImagePagerActivity pager = next(ImagePagerActivity.class);
		assertEquals(1, pager.position);

		// Right-to-left advances to the last photo; a further swipe there leaves the position at
		// 2.
		swipe(pager, 300, 50);
		assertEquals(2, pager.position);
		swipe(pager, 300, 50);
		assertEquals(2, pager.position);
		// Left-to-right steps back; from the first photo, another left-to-right swipe finishes the
		// pager.
		swipe(pager, 50, 300);
		assertEquals(1, pager.position);
		swipe(pager, 50, 300);
		swipe(pager, 50, 300);
		assertTrue(pager.isFinishing());
	}

	@Test
	public void leftToRightSwipeClosesTheScreen() throws Exception {
		startApp().findViewById(R.id.mainphotos).performClick();
		ListAlbumsActivity albums = next(ListAlbumsActivity.class);
		// A right-to-left swipe does not close the album list, but a left-to-right swipe does.
		swipe(albums, 300, 50);
		assertFalse(albums.isFinishing());
		swipe(albums, 50, 300);
		assertTrue(albums.isFinishing());

		// Below the rows of the upcoming events, which share the albums' layout.
		Activity events = (Activity) upcomingEvents().getContext();
		swipe(events, 50, 300);
		assertTrue(events.isFinishing());
	}
}
