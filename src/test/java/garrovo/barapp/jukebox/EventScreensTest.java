package garrovo.barapp.jukebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;

public class EventScreensTest extends AppTestCase {

	static ListView upcomingEvents() throws Exception {
		loggedInApp().findViewById(R.id.mainevents).performClick();
		next(EventsActivity.class).findViewById(R.id.upcomingeventsbar).performClick();
		return (ListView) next(ListEventsActivity.class).findViewById(R.id.list);
	}

	static GridView albumGrid() throws Exception {
		startApp().findViewById(R.id.mainphotos).performClick();
		((ListView) next(ListAlbumsActivity.class).findViewById(R.id.list)).performItemClick(null, 0, 0);
		return (GridView) next(GridViewImagesActivity.class).findViewById(R.id.gridview);
	}

	/** A horizontal fling of the finger across the view. */
	static void fling(View view, float fromX, float toX) {
		long start = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(start, start + 40, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	@Test
	public void upcomingEventsListEachEventAndOpenItsDetails() throws Exception {
		ListView list = upcomingEvents();
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Jukebox Night\nFriday 17 May", ((TextView) row.findViewById(R.id.listitemtext)).getText().toString());

		list.performItemClick(null, 2, 2);
		HashMap<?, ?> event = (HashMap<?, ?>) nextIntent(EventActivity.class).getSerializableExtra("HashMap");
		assertEquals("New Year Brunch", event.get("name"));
	}

	@Test
	public void eventDetailsShowTheDescriptionAndToggleAttendance() throws Exception {
		// Anna attends the jazz night; the app holds none of the event permissions yet.
		upcomingEvents().performItemClick(null, 1, 1);
		final EventActivity details = next(EventActivity.class);
		waitFor(() -> details.findViewById(R.id.eventtextrelative).getVisibility() == View.VISIBLE);
		assertEquals("Three sets of standards on the terrace.\n",
				((TextView) details.findViewById(R.id.eventtext)).getText().toString());

		assertEquals(50, answerFacebook(details, Activity.RESULT_OK));
		waitFor(() -> details.clickable);
		assertTrue(details.attending);

		View illbetherebar = details.findViewById(R.id.illbetherebar);
		illbetherebar.performClick();
		assertEquals(101, answerFacebook(details, Activity.RESULT_CANCELED));
		waitFor(() -> !details.attending);

		illbetherebar.performClick();
		assertEquals(100, answerFacebook(details, Activity.RESULT_OK));
		waitFor(() -> details.attending);
		assertEquals(Color.parseColor("#0084F0"), details.illBeThere.getCurrentTextColor());

		// rsvp_event is granted now: no more asking.
		illbetherebar.performClick();
		waitFor(() -> !details.attending);

		details.findViewById(R.id.eventimage).performClick();
		Intent pager = nextIntent(ImagePagerActivity.class);
		assertArrayEquals(new String[] { "http://www.barapp-server.example/images/event2.png" },
				pager.getStringArrayExtra("IMAGES"));
		assertEquals(0, pager.getIntExtra("IMAGE_POSITION", -1));
	}

	@Test
	public void albumGridOpensThePagerAtTheTappedPhoto() throws Exception {
		GridView grid = albumGrid();
		assertEquals(3, grid.getAdapter().getCount());

		grid.performItemClick(null, 2, 2);
		Intent pager = nextIntent(ImagePagerActivity.class);
		assertEquals(2, pager.getIntExtra("IMAGE_POSITION", -1));
		assertEquals("http://www.barapp-server.example/images/photo4.jpg", pager.getStringArrayExtra("IMAGES")[2]);
	}

	@Test
	public void pagerFlingsThroughThePictures() throws Exception {
		albumGrid().performItemClick(null, 1, 1);
		ImagePagerActivity pager = next(ImagePagerActivity.class);
		View screen = pager.findViewById(R.id.pagermainlayout);
		assertEquals(1, pager.position);

		fling(screen, 500, 100);
		assertEquals(2, pager.position);
		fling(screen, 500, 100);
		assertEquals(2, pager.position);
		fling(screen, 100, 500);
		assertEquals(1, pager.position);
		fling(screen, 100, 500);
		fling(screen, 100, 500);
		assertTrue(pager.isFinishing());
	}

	@Test
	public void leftToRightFlingClosesTheScreen() throws Exception {
		loggedInApp().findViewById(R.id.mainevents).performClick();
		EventsActivity events = next(EventsActivity.class);
		events.findViewById(R.id.bookatablebar).performClick();
		BookTableActivity booking = next(BookTableActivity.class);

		fling(booking.findViewById(R.id.booktablemainscroll), 500, 100);
		assertFalse(booking.isFinishing());
		fling(booking.findViewById(R.id.booktablemainscroll), 100, 500);
		assertTrue(booking.isFinishing());
		fling(events.findViewById(R.id.eventsmainscroll), 100, 500);
		assertTrue(events.isFinishing());
	}
}
