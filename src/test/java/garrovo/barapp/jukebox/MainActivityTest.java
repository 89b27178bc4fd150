/*
 * Tests the main screen and the flows it starts: visible entries, location tracking, Facebook
 * login and logout, GCM push registration with the backend, push messages, events, photos and
 * check-in. Push is driven by building GCMIntentService through Robolectric with the intents GCM
 * would deliver. Location is driven through ShadowLocationManager after the main looper's clock
 * has been advanced. Many assertions read the static fields of MainActivity that the app fills in.
 */
package garrovo.barapp.jukebox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.Session;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import java.time.Duration;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

public class MainActivityTest extends AppTestCase {

	/** GCM's intent handled by the app's GCMIntentService, as Google's service hands it over. */
	static void deliverToGcmService(Intent intent) {
		// create runs onCreate, then startCommand(0, 1) hands the service this one intent with
		// flags 0 and start id 1.
		Robolectric.buildIntentService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	/** Hands the app the registration id that its start asked GCM for; gives the id once the server has it. */
	static String registerPush() throws Exception {
		// The service intent left pending by the app's start is passed to the GCM service, so
		// startApp must come first.
		deliverToGcmService(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		// The id is read only after the server flag is set, and the backend is then keyed by it in
		// deviceOwner.
		waitFor(() -> GCMRegistrar.isRegisteredOnServer(MainActivity.context));
		return GCMRegistrar.getRegistrationId(MainActivity.context);
	}

	static ShadowLocationManager location() {
		Context app = RuntimeEnvironment.getApplication();
		ShadowLocationManager shadow = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// Every call enables the network provider again, which also undoes a test's earlier
		// disabling.
		shadow.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		return shadow;
	}

	/** The device's position changes after a while (the app asks for updates every 10 s), and the app hears of it. */
	static void moveTo(final double latitude, double longitude) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		// Stamped with the current elapsed time so that the fix counts as fresh.
		here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		location().simulateLocation(here);
		// The exact double comparison holds because the same latitude value was passed in.
		waitFor(() -> MainActivity.gpsLocation != null && MainActivity.gpsLocation.getLatitude() == latitude);
	}

	@Test
	public void startShowsEachPartAndKeepsWhereTheDeviceIs() throws Exception {
		MainActivity main = startApp();
		// All seven entries are visible, whatever the login state.
		for (int entry : new int[] { R.id.mainevents, R.id.mainphotos, R.id.mainloyalties, R.id.maincheckin,
				R.id.mainfacebook, R.id.mainsignin, R.id.mainlogout }) {
			assertEquals(View.VISIBLE, main.findViewById(entry).getVisibility());
		}
		// The static context is the application context, not the activity.
		assertSame(main.getApplicationContext(), MainActivity.context);

		moveTo(44.4060, 8.9470);
		assertEquals(44.4060, MainActivity.latitude, 1e-9);
		assertEquals(8.9470, MainActivity.longitude, 1e-9);
	}

	@Test
	public void facebookLoginFillsTheUserAndLogOutEmptiesIt() throws Exception {
		MainActivity main = startApp();
		final String regId = registerPush();
		main.findViewById(R.id.mainfacebook).performClick();
		// Login ends when the backend maps the registration id to Anna's fbid, and the static name
		// fields are filled in.
		waitFor(() -> "fbid:100001".equals(backend.deviceOwner(regId)));
		assertEquals("100001", MainActivity.userfbid);
		assertEquals("Anna", MainActivity.firstname);
		assertEquals("Rossi", MainActivity.lastname);
		assertEquals("Anna Rossi", MainActivity.username);

		main.findViewById(R.id.mainlogout).performClick();
		// Logout removes the backend mapping, empties the static fields and clears the Facebook
		// session.
		waitFor(() -> backend.deviceOwner(regId) == null);
		waitForDialog("You are logged out.");
		assertEquals("", MainActivity.userfbid);
		assertEquals("", MainActivity.username);
		assertNull(Session.getActiveSession());
	}

	@Test
	public void pushRegistrationReachesTheServerAndUnregistrationDropsIt() throws Exception {
		startApp();
		final String regId = registerPush();
		assertNotNull(backend.deviceOwner(regId));

		// An unregistration notice names the app's package; it drops the device on the server and
		// clears the local flag.
		deliverToGcmService(new Intent(GCMBaseIntentService.ACTION_REGISTRATION)
				.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, "garrovo.barapp.jukebox"));
		waitFor(() -> backend.deviceOwner(regId) == null);
		waitFor(() -> !GCMRegistrar.isRegisteredOnServer(MainActivity.context));
	}

	@Test
	public void pushRegistrationRetriesUntilTheServerAnswers() throws Exception {
		startApp();
		final String regId = registerPush();
		// The flag is cleared and the backend stopped, so the second start's registration cannot
		// succeed.
		GCMRegistrar.setRegisteredOnServer(MainActivity.context, false);
		backend.stop();
		startApp();
		Thread.sleep(1000);
		assertFalse(GCMRegistrar.isRegisteredOnServer(MainActivity.context));
		// After the backend is back on port 443, the app's retry eventually registers the same id.
		backend = barbackend.BarBackend.start(443, "stubs/backend/bar.properties");
		waitFor(() -> GCMRegistrar.isRegisteredOnServer(MainActivity.context));
		assertNotNull(backend.deviceOwner(regId));
	}

	@Test
	public void pushMessageShowsOnTheMainScreen() throws Exception {
		startApp();
		// A received push's message extra is shown as a dialog.
		deliverToGcmService(new Intent(GCMBaseIntentService.ACTION_RECEIVE).putExtra("message", "Happy hour starts now!"));
		waitForDialog("Happy hour starts now!");
	}

	@Test
	public void nextEventShowsTheSoonestUpcomingEvent() throws Exception {
		loggedInApp().findViewById(R.id.mainevents).performClick();
		EventsActivity events = next(EventsActivity.class);
		// The 2013 event is over; the others come soonest first.
		assertEquals(3, events.eventsList.size());
		// The vertical text carries the soonest event's date, and the cover opens that same event.
		assertEquals("Friday 17 May", ((TextView) events.findViewById(R.id.eventverticaltext)).getText().toString());

		events.findViewById(R.id.eventcover).performClick();
		HashMap<?, ?> event = (HashMap<?, ?>) nextIntent(EventActivity.class).getSerializableExtra("HashMap");
		assertEquals("Jukebox Night", event.get("name"));
		events.findViewById(R.id.upcomingeventsbar).performClick();
		nextIntent(ListEventsActivity.class);
		events.findViewById(R.id.bookatablebar).performClick();
		nextIntent(BookTableActivity.class);
	}

	@Test
	public void eventCoverOpensNothingWithoutFacebook() throws Exception {
		startApp().findViewById(R.id.mainevents).performClick();
		EventsActivity events = next(EventsActivity.class);
		// Without Facebook the upcoming-events bar is hidden and the cover starts nothing.
		assertEquals(View.GONE, events.findViewById(R.id.upcomingeventsbar).getVisibility());
		events.findViewById(R.id.eventcover).performClick();
		assertNull(shadowOf(events).getNextStartedActivity());
	}

	@Test
	public void photosOpenTheAlbumsAndAnAlbumItsPhotos() throws Exception {
		startApp().findViewById(R.id.mainphotos).performClick();
		ListAlbumsActivity albums = next(ListAlbumsActivity.class);
		ListView list = (ListView) albums.findViewById(R.id.list);
		// The second album's grid receives just its two image URLs.
		assertEquals(2, list.getAdapter().getCount());

		list.performItemClick(null, 1, 1);
		assertArrayEquals(new String[] { "http://www.barapp-server.example/images/photo3.jpg",
				"http://www.barapp-server.example/images/photo5.jpg" },
				nextIntent(GridViewImagesActivity.class).getStringArrayExtra("imageUrls"));
	}

	@Test
	public void loyaltyCardAndCheckInAskToLogInFirst() throws Exception {
		MainActivity main = startApp();
		main.findViewById(R.id.mainloyalties).performClick();
		// Both entries only show a login dialog.
		waitForDialog("Please log in to see your loyalty card.");
		main.findViewById(R.id.maincheckin).performClick();
		waitForDialog("Please log in with Facebook to check in.");
	}

	@Test
	public void checkInAtTheVenuePostsToTheFeed() throws Exception {
		loggedInApp().findViewById(R.id.maincheckin).performClick();
		PostActivity post = next(PostActivity.class);
		// Set after opening the screen, near the venue point the check-in accepts.
		moveTo(44.4057, 8.9462);
		((EditText) post.findViewById(R.id.checkinedittext)).setText("Great music tonight");

		post.findViewById(R.id.checkinbuttonbar).performClick();
		// 1234 is the check-in code.
		enter("1234");
		// The first post asks Facebook for the permission to publish.
		assertEquals(10, answerFacebook(post, Activity.RESULT_OK));
		waitForDialog("Successfully posted!");
		JSONObject posted = feed().getJSONObject(0);
		assertEquals("Great music tonight", posted.getString("message"));
		// The post carries the message and MainActivity.place_id as its place.
		assertEquals(MainActivity.place_id, posted.getString("place"));

		post.findViewById(R.id.checkinbuttonbar).performClick();
		enter("1234");
		// The second check-in needs no prompt and reports its jux. Both check-ins posted and each
		// added a point, giving 2 on the server.
		waitForDialog("You got 1 jux!");
		assertEquals(2, feed().length());
		assertEquals("2", new JSONObject(call("getLoyalties1.php", "appid=7&fbid=100001")).getString("active_points"));
	}

	@Test
	public void checkInRefusesWithoutLocationFarAwayOrWithAWrongCode() throws Exception {
		loggedInApp().findViewById(R.id.maincheckin).performClick();
		PostActivity post = next(PostActivity.class);
		// With the provider off, check-in asks for location services.
		location().setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		post.findViewById(R.id.checkinbuttonbar).performClick();
		waitForDialog("Please enable the location services to have access to all the features of the app.");

		// moveTo enables the provider again, but this point is far from the venue, so check-in is
		// refused as too far.
		moveTo(45.4642, 9.1900);
		post.findViewById(R.id.checkinbuttonbar).performClick();
		waitForDialog("Either your device's location services have not updated your position yet, or you are too far away.");

		moveTo(44.4057, 8.9462);
		post.findViewById(R.id.checkinbuttonbar).performClick();
		// At the venue, a wrong code is rejected.
		enter("9999");
		waitForDialog("The code you entered is not valid.");
	}
}
