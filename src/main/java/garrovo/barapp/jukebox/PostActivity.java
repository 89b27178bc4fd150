/*
 * Runs a venue check-in screen. Tapping the check-in bar checks that network location is on and
 * that the user is near the venue, then asks for a numeric code. The code is posted, with the user
 * and app ids, to a check-in server on a background thread. When the first JSON object in the
 * reply says con is true, a feed post tagged with the venue's place and coordinates is built into
 * params2. It is sent through the Facebook Session at once, or, if publish_stream is missing, from
 * onActivityResult once the permission request with code 10 returns. After a post completes, a
 * dialog is shown and a ding sound plays, and a left-to-right fling or the back key ends the
 * activity with result code 20.
 */
package garrovo.barapp.jukebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PostActivity extends Activity{
	/**
	 * Feed post parameters built on the UI thread after a successful check-in; kept as a field so
	 * onActivityResult can send the same bundle once publish permission is granted.
	 */
	Bundle params2;
	Bitmap bitmapFromIntent=null;
	byte[] intentImageData;
	/**
	 * Message from the server's check-in reply, set on the network thread and shown later in a
	 * result dialog.
	 */
	String text;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);          
		RelativeLayout checkinrelative = (RelativeLayout) findViewById(R.id.checkinrelative);
		MainActivity.fixBackgroundRepeat(checkinrelative);

		ImageView checkinbuttonbar =  (ImageView) findViewById(R.id.checkinbuttonbar);
		checkinbuttonbar.setOnClickListener(new View.OnClickListener() {


			public void onClick(View v) {
				// The checks run in a fixed order: first that the network provider is enabled,
				// then the distance test, and only then the code prompt.
				LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
				boolean network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
				// With no cached GPS fix, registers MainActivity.MyLocationListener for GPS
				// updates (10000 ms, 1 distance unit) and seeds gpsLocation with the last known
				// GPS fix, which can still be null when the device has none.
				if(MainActivity.gpsLocation==null){
					LocationListener locationListener= new MainActivity.MyLocationListener();
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 1, locationListener);
					MainActivity.gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				if(!network_enabled){
					AlertDialog.Builder builder=null;
					// If building the dialog with the Holo theme throws, it falls back to the
					// activity's own theme; every dialog in this class repeats this pattern.
					try{
						 builder = new AlertDialog.Builder(new ContextThemeWrapper(PostActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar));}
					catch(Exception e){
						builder= new AlertDialog.Builder(PostActivity.this);
					}
					final String button="OK";
					builder.setMessage("Please enable the location services to have access to all the features of the app.");
					builder.setPositiveButton(button,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// OK opens the system location settings so the user can turn providers
							// on; Cancel just closes the dialog.
							Intent myIntent =new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivity(myIntent);
						}
					});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});
					builder.show();
				}

				else if(! (MainActivity.coordinatesDistanceLatlng(MainActivity.place_latitude , MainActivity.place_longitude, MainActivity.latitude, MainActivity.longitude)<300
						|| MainActivity.coordinatesDistanceGPS(MainActivity.place_latitude, MainActivity.place_longitude, MainActivity.gpsLocation)<100)){



					// Reached when neither distance test passes: the network-based position must
					// be under 300 from the venue, or the GPS fix under 100, in the units
					// MainActivity's distance helpers return; for example 250 and 400 passes,
					// while 350 and 150 fails.
					AlertDialog.Builder builder=null;
					try{builder = new AlertDialog.Builder(new ContextThemeWrapper(PostActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar));}
					catch(Exception e){
						builder= new AlertDialog.Builder(PostActivity.this);
					}
					final String button="OK";
					builder.setMessage("Either your device's location services have not updated your position yet, or you are too far away.")
					.setNeutralButton(button,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
					builder.show();

				}
				else {
					// On API levels above 9, replaces this thread's StrictMode policy with one
					// that permits everything.
					if (android.os.Build.VERSION.SDK_INT > 9) {
						StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
						StrictMode.setThreadPolicy(policy);
					}
					AlertDialog.Builder alert=null;
					try{alert = new AlertDialog.Builder(new ContextThemeWrapper(PostActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar));}
					catch(Exception e){
						e.printStackTrace();
						alert = new AlertDialog.Builder(PostActivity.this);
					}


					alert.setTitle("Insert code to checkin");
					alert.setMessage("Ask the waiter if you don't know it");
					// Set an EditText view to get user input 
					final EditText input = new EditText(PostActivity.this);
					input.setBackgroundResource(android.R.color.transparent);
					input.setTextColor(Color.WHITE);
					// Numeric input type, so the keyboard offers digits for the check-in code.
					input.setInputType(InputType.TYPE_CLASS_NUMBER);
					alert.setView(input);

					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							// Concatenating with an empty string turns the Editable into a String;
							// an empty field sends an empty code.
							final String code = ""+input.getText();
							// The HTTP post runs on a new thread, and its result is handed back
							// through runOnUiThread because dialogs and views may only be touched
							// on the UI thread.
							new Thread(new Runnable() {
								public void run() {
							HttpClient httpclient = new DefaultHttpClient();   
							HttpPost httppost = new HttpPost("https://www.checkin-host.example/barapp/perform-checkin.php");
							//add your data
							try{
								// Form fields are the entered code, the fixed type "checkin", and
								// the user and app ids held on MainActivity.
								List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

								nameValuePairs.add(new BasicNameValuePair("code", code));  // code checkin
								nameValuePairs.add(new BasicNameValuePair("type", "checkin"));
								nameValuePairs.add(new BasicNameValuePair("fbid", MainActivity.userfbid));
								nameValuePairs.add(new BasicNameValuePair("appid", MainActivity.appid));
								httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
								// The reply must be a JSON array whose first object has string
								// keys con and text; a missing key, an empty array or a network
								// failure throws into the outer catch, so no dialog appears.
								String JsonResponse = EntityUtils.toString(httpclient.execute(httppost).getEntity());
								JSONArray jsonArray = new JSONArray(JsonResponse);
								JSONObject jsonObject = jsonArray.getJSONObject(0);
								final String con = jsonObject.getString("con")	;
								text = jsonObject.getString("text");
								runOnUiThread(new Runnable() {
									public void run() {
								try{
								// con is compared case-insensitively, so "TRUE" or "True" also
								// count as success; any other value shows the server's text as the
								// answer.
								if (con.equalsIgnoreCase("true")){
									Session session = Session.getActiveSession();


									params2 = new Bundle();
									params2.putString("place", MainActivity.place_id);


									EditText checkinedittext = (EditText) findViewById(R.id.checkinedittext);
									String usertext = ""+checkinedittext.getText();


									// Only user text of two or more characters becomes the post
									// message; "a" or an empty field is left out.
									if(usertext.length()>1)
										params2.putString("message", usertext);    

									// The coordinates are the venue's position, not the device's,
									// serialized as a JSON string with latitude and longitude
									// keys.
									JSONObject coordinates = new JSONObject();
									try {
										coordinates.put("latitude", MainActivity.place_latitude);
									} catch (JSONException e) {

										e.printStackTrace();
									}	
									try {
										coordinates.put("longitude", MainActivity.place_longitude);
									} catch (JSONException e) {

										e.printStackTrace();
									}          

									params2.putString("coordinates", coordinates.toString());
									// Tags the checking-in user by their id.
									params2.putString("tags", MainActivity.userfbid);

									if (!session.getPermissions().contains("publish_stream")) {  // ask for publish permission; the post is sent from onActivityResult

										List<String> permission = new ArrayList<String>();
										permission.add("publish_stream");
										Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(PostActivity.this, permission);




										// Request code 10 is the case onActivityResult switches on
										// to resume this flow; changing one without the other
										// means the post is never sent.
										newPermissionsRequest.setRequestCode(10);

										session.requestNewPublishPermissions(newPermissionsRequest );

									}

									else{

										// With publish_stream already granted, params2 is posted
										// to me/feed straight away.
										Request request = new Request(session, "me/feed",params2,HttpMethod.POST, 
												new Request.Callback() {
											public void onCompleted(Response response) {
												AlertDialog.Builder builder=null;
												try{
													builder = new AlertDialog.Builder(new ContextThemeWrapper(PostActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar));}
												catch(Exception e){
													builder= new AlertDialog.Builder(PostActivity.this);
												}
												
												
												// The plural is replaced first; the reverse order
												// would turn "loyalty points" into "juxs".
												text = text.replace("loyalty points", "jux");
												text = text.replace("loyalty point", "jux");
												
												final String button="OK";
												builder.setMessage(text)
												.setNeutralButton(button,new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {

													}
												});
												builder.show();
												try{
													new Thread(new Runnable() 
													{ 
														public void run(){

															// Volume is the music stream's current level over
															// its maximum, e.g. 6 of 15 gives 0.4, so the ding
															// follows the user's setting.
															AudioManager mgr = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
															float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC );
															float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC );
															float volume =  streamVolumeCurrent / streamVolumeMax;


															SoundPool soundPool;
															// A one-stream SoundPool on the music stream; load
															// is asynchronous, so play returns 0 until the
															// sample is ready.
															soundPool = new SoundPool(1 , AudioManager.STREAM_MUSIC , 0);

															int soundId = soundPool.load(PostActivity.this, R.raw.ding, 1);
															int i = 0;
															int limit =1000;
															int waittime=10;
															// retry until the sound has finished loading
															while (soundPool.play(soundId , volume, volume, 0, 0, 1) == 0) 
															{
																// Gives up after 1000 failed attempts spaced 10 ms
																// apart, which bounds the wait to about 10 seconds
																// plus the time of the play calls.
																if (i >= limit) {
																	break;
																}
																i++;
																SystemClock.sleep(waittime);
															} 

														}
													}).start(); 
												} catch (Exception e ){
													e.printStackTrace();
												}


											}
										});

										// Sends the feed request asynchronously; its callback runs
										// later and shows the server's check-in text.
										Request.executeBatchAsync(request);
									}
								}
								else{

									AlertDialog.Builder builder=null;
									try{
										builder = new AlertDialog.Builder(new ContextThemeWrapper(PostActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar));}
									catch(Exception e){
										builder= new AlertDialog.Builder(PostActivity.this);
									}
									final String button="OK";
									builder.setMessage(text)
									.setNeutralButton(button,new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {

										}
									});
									builder.show();

								} 
								}
								catch(Exception e){
									e.printStackTrace();
								}
									}
								});
							}
							catch(Exception e){
								e.printStackTrace();
							}
								}
							}).start();
						}});




					alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

						}
					});



					alert.show();
				}}
		});

		// The listener below is attached to the background layout, so every touch on it is fed to
		// MyGestureDetector.
		gestureDetector = new GestureDetector(this, new MyGestureDetector());
		gestureListener = new View.OnTouchListener(){

			public boolean onTouch(View v, MotionEvent event) {

				return gestureDetector.onTouchEvent(event);
			}
		};

		checkinrelative.setOnTouchListener(gestureListener);

	}	
	/**
	 * Finishes the publish-permission flow started with request code 10: the active session is
	 * handed the result so it can complete the permission request, and only then is params2
	 * posted.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 

		super.onActivityResult(requestCode, resultCode, data); 

		switch(requestCode) { 
		case 10: 



			Session session = Session.getActiveSession();

			Session.getActiveSession()
			.onActivityResult(this, requestCode, resultCode, data);

			// A cancelled or failed permission prompt skips the post entirely.
			if (resultCode != RESULT_OK) {
				break;
			}

			Request request = new Request(session, "me/feed",params2 ,HttpMethod.POST, 
					new Request.Callback() {
				public void onCompleted(Response response) {
					// Unlike the direct path, this callback reports success or failure from the
					// response error instead of the server's check-in text.
					String text = "Successfully posted!";
					if (response.getError() != null) {
						text = "An error occurred. Please try again";
					}
					AlertDialog.Builder builder=null;
					try{
						builder = new AlertDialog.Builder(new ContextThemeWrapper(PostActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar));}
					catch(Exception e){
						builder= new AlertDialog.Builder(PostActivity.this);
					}
					
					final String button="OK";
					
					text = text.replace("loyalty points", "jux");
					text = text.replace("loyalty point", "jux");
					
					builder.setMessage(text)
					.setNeutralButton(button,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

						}
					});
					builder.show();
					try{
						new Thread(new Runnable() 
						{ 
							public void run(){

								AudioManager mgr = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
								float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC );
								float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC );
								float volume =  streamVolumeCurrent / streamVolumeMax;


								SoundPool soundPool;
								soundPool = new SoundPool(1 , AudioManager.STREAM_MUSIC , 0);

								int soundId = soundPool.load(PostActivity.this, R.raw.ding, 1);
								int i = 0;
								int limit =1000;
								int waittime=10;
								// retry until the sound has finished loading
								while (soundPool.play(soundId , volume, volume, 0, 0, 1) == 0) 
								{
									// Same bounded retry as the direct-post path: at most 1000
									// tries, 10 ms apart.
									if (i >= limit) {
										break;
									}
									i++;
									SystemClock.sleep(waittime);
								} 

							}
						}).start(); } 
					catch (Exception e )
					{e.printStackTrace();}
				}
			});
			Request.executeBatchAsync(request);
			break;
		} 
	}

	@Override
	protected void onDestroy() {
		// Hands the launching intent back with result code 20, whether the activity ends by being
		// destroyed or by the back key.
		Intent i = getIntent();
		setResult(20,i);
		finish();
		super.onDestroy();
	}



	@Override
	public void onBackPressed() {

		Intent i = getIntent();
		setResult(20,i);
		finish();

		super.onBackPressed();
	}

	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	/**
	 * Turns horizontal flings on the background layout into navigation.
	 */
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MAX_OFF_PATH = 100;
		private static final int SWIPE_MIN_DISTANCE = 100;

		private static final int SWIPE_THRESHOLD_VELOCITY = 100;


		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				Log.e("onFling","triggered");

				// A fling that drifts more than 100 pixels vertically is ignored, so diagonal
				// scrolls don't count as swipes.
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					return false;

				// right to left swipe
				if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
				}  


				else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY){
					// A left-to-right fling longer than 100 pixels and faster than 100 pixels per
					// second acts like the back key; for example, moving from x=50 to x=200 at 300
					// px/s goes back.
					onBackPressed();
				}
			} catch (Exception e) {
				// nothing
			}
			// Reports every fling as unhandled.
			return false;
		}

	}
}
