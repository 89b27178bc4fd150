/*
 * Start screen of the app. It wires its buttons to the app's sections, keeps the device location
 * current and sets up push registration. It also holds the login and point state in public statics
 * that other screens read. Events and photo albums come from a Facebook FQL query on the venue and
 * go on as row maps in an IntentList. The loyalty card comes from the bar's backend, fetched on a
 * separate thread. A Facebook login fills the user statics and registers the push id with the
 * server; logout clears them. Results reach the user as either a dialog or a newly started screen.
 */
package garrovo.barapp.jukebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.google.android.gcm.GCMRegistrar;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start: opens each part of the app and holds the state the other screens read (the
 * logged-in user, the points, the venue and where the device is).
 */
public class MainActivity extends Activity implements View.OnClickListener {

	/**
	 * The application context, which the threads of registerOnServer and logout hand to
	 * ServerUtilities.
	 */
	public static Context context;
	// This bar's id at the backend
	public static String appid = "7";
	/**
	 * Empty strings mean logged out. onClick calls length() on these, so they must not be set to
	 * null.
	 */
	public static String userfbid = "", userbarappid = "", firstname = "", lastname = "", username = "";
	/**
	 * Point totals as text, just as the backend sends them; "0" until a loyalty read succeeds.
	 */
	public static String activePoints = "0", totalPoints = "0";
	// The venue's Facebook place and where it stands
	public static String place_id = "1000000001";
	public static double place_latitude = 44.4056, place_longitude = 8.9463;
	// Where the device is, kept current by MyLocationListener
	public static double latitude, longitude;
	/**
	 * Null until a provider reports a fix; coordinatesDistanceGPS treats null as infinitely far.
	 */
	public static Location gpsLocation;

	/**
	 * Request codes for startActivityForResult; only SIGN_IN is acted on in onActivityResult.
	 */
	static final int SIGN_IN = 1;
	static final int CHECK_IN = 2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// Set before registerOnServer below, whose thread reads it.
		context = getApplicationContext();
		fixBackgroundRepeat(findViewById(R.id.mainscroll));

		// Each of these views must exist in the layout; onClick then switches on the id.
		int[] entries = { R.id.mainevents, R.id.mainphotos, R.id.mainloyalties, R.id.maincheckin,
				R.id.mainfacebook, R.id.mainsignin, R.id.mainlogout };
		for (int entry : entries)
			findViewById(entry).setOnClickListener(this);

		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Each enabled provider reports every 10 s or after 1 m of movement, each through its own
		// listener. Providers that are off at this point are not asked later.
		for (String provider : locationManager.getProviders(true))
			locationManager.requestLocationUpdates(provider, 10000, 1, new MyLocationListener());

		// Push: a first start registers with GCM, whose answer reaches GCMIntentService; an id
		// that the server doesn't hold yet is registered with it.
		String regId = GCMRegistrar.getRegistrationId(this);
		// An empty id means there is no registration yet. GCM answers later, through
		// GCMIntentService.onRegistered.
		if (regId.equals("")) {
			GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
		} else if (!GCMRegistrar.isRegisteredOnServer(this)) {
			// The id is known, but the server hasn't recorded it, so it is sent again off the main
			// thread.
			registerOnServer();
		}
		// Paired with the unregister in onDestroy; both must stay, or the receiver outlives the
		// activity.
		registerReceiver(mHandleMessageReceiver, new IntentFilter(CommonUtilities.DISPLAY_MESSAGE_ACTION));
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(mHandleMessageReceiver);
		super.onDestroy();
	}

	/**
	 * Pops up the message text of any DISPLAY_MESSAGE_ACTION broadcast while this activity is
	 * alive.
	 */
	private final BroadcastReceiver mHandleMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			showMessage(intent.getStringExtra(CommonUtilities.EXTRA_MESSAGE));
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mainevents:
			queryPlace("event", "creator", EventsActivity.class, "There are no upcoming events.",
					"eid", "name", "pic_cover", "start_time");
			break;
		case R.id.mainphotos:
			queryPlace("album", "owner", ListAlbumsActivity.class, "There are no photo albums yet.",
					"aid", "name", "src_big");
			break;
		case R.id.mainloyalties:
			// Either login can open the card; readLoyalties uses the Facebook id when both are
			// set.
			if (userfbid.length() < 1 && userbarappid.length() < 1)
				showMessage("Please log in to see your loyalty card.");
			else
				readLoyalties();
			break;
		case R.id.maincheckin:
			// Check-in needs the Facebook login; a bar account alone is not enough.
			if (userfbid.length() < 1)
				showMessage("Please log in with Facebook to check in.");
			else
				startActivityForResult(new Intent(this, PostActivity.class), CHECK_IN);
			break;
		case R.id.mainfacebook:
			loginFacebook();
			break;
		case R.id.mainsignin:
			startActivityForResult(new Intent(this, SignActivity.class), SIGN_IN);
			break;
		case R.id.mainlogout:
			logout();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 101 from sign-in rebuilds username from firstname and lastname; any
		// other result leaves it unchanged.
		if (requestCode == SIGN_IN && resultCode == 101)
			username = firstname + " " + lastname;
	}

	/**
	 * Asks the Facebook graph for the columns of the table's rows that belong to the venue and
	 * opens the screen with them; events are kept from today on, soonest first.
	 */
	void queryPlace(String table, String venueColumn, final Class<?> screen, final String noneMessage,
			final String... columns) {
		Bundle params = new Bundle();
		// For photos this gives: SELECT aid, name, src_big FROM album WHERE owner = "<place_id>".
		params.putString("q", "SELECT " + TextUtils.join(", ", columns) + " FROM " + table + " WHERE "
				+ venueColumn + " = \"" + place_id + "\"");
		Request request = new Request(null, "/fql", params, HttpMethod.GET, new Request.Callback() {
			public void onCompleted(Response response) {
				ArrayList<HashMap<String, String>> rows;
				try {
					// Any failure gives the same retry message. That covers a missing graph
					// object, a missing data array, or a row that lacks one of the columns.
					rows = readRows(response.getGraphObject().getInnerJSONObject().getJSONArray("data"), columns);
				} catch (Exception e) {
					e.printStackTrace();
					showMessage("Could not reach Facebook. Please try again.");
					return;
				}
				// Only events are filtered and sorted; albums keep the order the query returned.
				if (screen == EventsActivity.class)
					keepUpcoming(rows);
				// Checked after filtering, so a venue with only past events gets noneMessage.
				if (rows.isEmpty())
					showMessage(noneMessage);
				else
					openList(screen, rows);
			}
		});
		Request.executeBatchAsync(request);
	}

	static void keepUpcoming(ArrayList<HashMap<String, String>> events) {
		// The comparison below relies on start_time beginning with yyyy-MM-dd. An event today has
		// today's string as a prefix, so it compares greater or equal and is kept.
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		// Runs backwards so that removing index i never shifts the rows still to be checked.
		for (int i = events.size() - 1; i >= 0; i--) {
			if (events.get(i).get("start_time").compareTo(today) < 0)
				events.remove(i);
		}
		Collections.sort(events, new Comparator<HashMap<String, String>>() {
			public int compare(HashMap<String, String> a, HashMap<String, String> b) {
				// Ascending string order puts the soonest event first, under the same date-prefix
				// rule.
				return a.get("start_time").compareTo(b.get("start_time"));
			}
		});
	}

	/**
	 * Copies only the named keys of each object, as strings. A missing key makes getString throw,
	 * and the whole read fails. Empty data gives an empty list.
	 */
	static ArrayList<HashMap<String, String>> readRows(JSONArray data, String... keys) throws JSONException {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < data.length(); i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			for (String key : keys)
				map.put(key, data.getJSONObject(i).getString(key));
			rows.add(map);
		}
		return rows;
	}

	void openList(Class<?> screen, ArrayList<HashMap<String, String>> rows) {
		// Rows travel under "arraylist" inside the Serializable IntentList, which is how
		// ListEventsActivity reads them.
		Intent i = new Intent(getApplicationContext(), screen);
		IntentList intentlist = new IntentList();
		intentlist.setList(rows);
		i.putExtra("arraylist", intentlist);
		startActivity(i);
	}

	/**
	 * Reads the user's points and the bar's gifts from the backend, then opens the loyalty card.
	 */
	void readLoyalties() {
		new Thread(new Runnable() {
			public void run() {
				String url = "https://www.barapp-server.example/barapp/getLoyalties1.php?appid=" + appid;
				// The Facebook id wins when both ids are set.
				if (userfbid.length() >= 1)
					url += "&fbid=" + userfbid;
				else
					url += "&accountid=" + userbarappid;
				try {
					// A blocking HTTP call, which is why this runs on its own thread.
					String answer = EntityUtils.toString(new DefaultHttpClient().execute(new HttpGet(url)).getEntity());
					JSONObject json = new JSONObject(answer);
					final ArrayList<HashMap<String, String>> gifts = readRows(json.getJSONArray("gifts"), "id", "name", "points");
					// Both totals are stored only after the gifts have parsed, so a bad gifts
					// array leaves them as they were.
					activePoints = json.getString("active_points");
					totalPoints = json.getString("total_points");
					// Starting a screen and showing a dialog are both done back on the UI thread.
					runOnUiThread(new Runnable() {
						public void run() {
							openList(LoyaltiesActivity.class, gifts);
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							showMessage("Could not load your loyalty card. Please try again.");
						}
					});
				}
			}
		}).start();
	}

	void loginFacebook() {
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			public void call(Session session, SessionState state, Exception exception) {
				// The callback also sees states that aren't open yet; only an open session goes on
				// to fetch "me".
				if (!session.isOpened())
					return;
				Request.executeBatchAsync(new Request(session, "me", null, HttpMethod.GET, new Request.Callback() {
					public void onCompleted(Response response) {
						try {
							JSONObject me = response.getGraphObject().getInnerJSONObject();
							userfbid = me.getString("id");
							firstname = me.getString("first_name");
							lastname = me.getString("last_name");
							username = me.getString("name");
							// Each successful Facebook login sends the push id to the server
							// again.
							registerOnServer();
						} catch (Exception e) {
							e.printStackTrace();
							showMessage("Could not log in with Facebook. Please try again.");
						}
					}
				}));
			}
		});
	}

	void registerOnServer() {
		new Thread(new Runnable() {
			public void run() {
				// The id is read when the thread runs; until GCM answers it is still empty.
				ServerUtilities.register(context, GCMRegistrar.getRegistrationId(context));
			}
		}).start();
	}

	void logout() {
		if (userfbid.length() >= 1) {
			// Copied here, because the thread may run after the statics are cleared below.
			final String fbid = userfbid;
			new Thread(new Runnable() {
				public void run() {
					ServerUtilities.unregister_device(context, GCMRegistrar.getRegistrationId(context), fbid);
				}
			}).start();
		}
		Session session = Session.getActiveSession();
		if (session != null)
			session.closeAndClearTokenInformation();
		// Back to the empty and "0" values that mean logged out.
		userfbid = userbarappid = firstname = lastname = username = "";
		activePoints = totalPoints = "0";
		showMessage("You are logged out.");
	}

	void showMessage(String message) {
		AlertDialog.Builder builder;
		try {
			// If wrapping in the Holo dialog theme throws, the dialog uses the activity's own
			// theme instead.
			builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog_NoActionBar));
		} catch (Exception e) {
			builder = new AlertDialog.Builder(this);
		}
		builder.setMessage(message).setNeutralButton("OK", null).show();
	}

	/**
	 * Makes the view's bitmap background repeat both ways.
	 */
	public static void fixBackgroundRepeat(View view) {
		Drawable background = view.getBackground();
		if (background instanceof BitmapDrawable) {
			BitmapDrawable bitmap = (BitmapDrawable) background;
			// mutate comes first, so the new tile mode doesn't spread to other views that share
			// this drawable's state.
			bitmap.mutate();
			bitmap.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		}
	}

	/**
	 * The distance in metres between two points.
	 */
	public static double coordinatesDistanceLatlng(double lat1, double lon1, double lat2, double lon2) {
		float[] results = new float[1];
		Location.distanceBetween(lat1, lon1, lat2, lon2, results);
		// distanceBetween puts the distance in metres into results[0].
		return results[0];
	}

	/**
	 * The distance in metres from a point to a location; with no location yet it is never near.
	 */
	public static double coordinatesDistanceGPS(double lat, double lon, Location location) {
		// With no fix yet the result is Double.MAX_VALUE, so any check for a short distance fails.
		if (location == null)
			return Double.MAX_VALUE;
		return coordinatesDistanceLatlng(lat, lon, location.getLatitude(), location.getLongitude());
	}

	/**
	 * As a static class it holds no reference to the activity; it only writes the shared location
	 * statics.
	 */
	public static class MyLocationListener implements LocationListener {
		public void onLocationChanged(Location location) {
			// All three location fields are updated together on each fix.
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			gpsLocation = location;
		}

		/**
		 * Provider changes are ignored, and the last fix stays in place.
		 */
		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
