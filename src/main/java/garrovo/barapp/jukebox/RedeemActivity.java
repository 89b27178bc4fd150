/*
 * Shows one loyalty gift passed in by the caller, asks the user to confirm redeeming it, and posts
 * the redemption to the server from a background task. The server endpoint depends on which login
 * id MainActivity holds: the Facebook id is used first, otherwise the registered account id. On
 * success the task sets resultCode, recomputes current_points, shows the server's text and plays a
 * sound. For Facebook users it also posts a feed story, first asking for publish permission if
 * needed; that permission result comes back through onActivityResult, which reuses the params2
 * bundle built earlier. Leaving by back, swipe or destruction hands resultCode and current_points
 * back to the caller.
 */
package garrovo.barapp.jukebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RedeemActivity extends Activity {

	/**
	 * Gift record from the launching intent; the code reads the keys gift_points, gift_name,
	 * gift_id and user_points, and each must be present, with the point values parseable as
	 * integers.
	 */
	HashMap<String, String> redeemHashMap;
	/**
	 * Feed post parameters built after a successful Facebook redemption; kept as a field so
	 * onActivityResult can post the same bundle once publish permission is granted.
	 */
	Bundle params2;
	// 19 = nothing redeemed, 20 = gift redeemed
	int resultCode = 19;
	/**
	 * Returned to the caller as new_active_points; it starts as user_points and is replaced only
	 * when the server confirms the redemption.
	 */
	int current_points;
	
	private GestureDetector gestureDetector;
	View.OnTouchListener gestureListener;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redeem);
		
		ScrollView mainscroll = (ScrollView) findViewById(R.id.redeemscrollview);
		MainActivity.fixBackgroundRepeat(mainscroll);
		
		redeemHashMap = (HashMap<String, String>) getIntent().getSerializableExtra("HashMap");
		Typeface tf = Typeface.createFromAsset(getAssets(),
				"Roboto-Light.ttf");
		TextView redeempointstext = (TextView)findViewById(R.id.redeempointstext);
		TextView redeemgifttext = (TextView)findViewById(R.id.redeemgifttext);
		redeempointstext.setTypeface(tf,Typeface.BOLD);
		redeemgifttext.setTypeface(tf);
		
		redeempointstext.setTextSize(LoyaltiesActivity.CalculateTextSizeByScreen(RedeemActivity.this, 32));
		redeemgifttext.setTextSize(LoyaltiesActivity.CalculateTextSizeByScreen(RedeemActivity.this, 26));
		
		redeempointstext.setText(redeemHashMap.get("gift_points") + " jux");
		redeemgifttext.setText("for " + redeemHashMap.get("gift_name").toLowerCase());
		
		ImageView redeemgiftimage = (ImageView)findViewById(R.id.redeemgiftimage);
		// Only gift ids 9 to 12 set a lit image; any other id leaves whatever image the layout
		// already shows.
		if(redeemHashMap.get("gift_id").equalsIgnoreCase("9"))
			redeemgiftimage.setImageResource(R.drawable.gift1_lit);
		else if(redeemHashMap.get("gift_id").equalsIgnoreCase("10"))
			redeemgiftimage.setImageResource(R.drawable.gift2_lit);
		else if(redeemHashMap.get("gift_id").equalsIgnoreCase("11"))
			redeemgiftimage.setImageResource(R.drawable.gift3_lit);
		else if(redeemHashMap.get("gift_id").equalsIgnoreCase("12"))
			redeemgiftimage.setImageResource(R.drawable.gift4_lit);
			
		current_points = Integer.parseInt(redeemHashMap.get("user_points"));
		
		ImageView redeemlater = (ImageView)findViewById(R.id.redeemlater);
		redeemlater.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		ImageView redeemnow = (ImageView)findViewById(R.id.redeemnow);
		redeemnow.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				AlertDialog.Builder builder;
				try	{
					// The Holo dialog theme is tried first, and the plain builder is the fallback
					// if wrapping throws; every dialog in this activity repeats this pattern.
					builder = new AlertDialog.Builder(new ContextThemeWrapper(RedeemActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar));
				} catch (Exception e1) {
					builder = new AlertDialog.Builder(RedeemActivity.this);
				}
				
				String message 	= "Show this to the waiter to get your gift";
				String ok 		= "OK";
				String cancel	= "Cancel";
				
				builder.setMessage(message)
				.setPositiveButton(ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						

						// Cancelling this progress dialog hides only the dialog; the task keeps
						// running and still shows its result dialog.
						final ProgressDialog progDialog = ProgressDialog.show(
								RedeemActivity.this, "Loading", "Please wait", true);
						progDialog.setCancelable(true);
						progDialog.setCanceledOnTouchOutside(false);

						AsyncTask<Void, Void, Void> aTask = new AsyncTask<Void, Void, Void>() {
							// Filled from the server's JSON on the worker thread and read in
							// onPostExecute; con stays empty if the request or parsing fails,
							// which sends onPostExecute to the error branch.
							String ConResult = "";
							String con = "";

							@Override
							protected Void doInBackground(Void... params) {
								
								// A Facebook id takes precedence, and the registered account id is
								// used only when no Facebook id is set. With neither id, no
								// request is made, con stays empty and the error dialog appears.
								if(MainActivity.userfbid.length()>=1){
									HttpClient httpclient = new DefaultHttpClient();
									HttpPost httppost;
									httppost = new HttpPost("https://www.barapp-server.example/barapp/redeemGift.php");
		
									try {
		
										// Add your data
										List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
							   	         // Form-encoded fields: the gift's points, the gift id,
							   	         // the user's Facebook id and the app id.
							   	         nameValuePairs.add(new BasicNameValuePair("points",redeemHashMap.get("gift_points")));
							    	     nameValuePairs.add(new BasicNameValuePair("gid",redeemHashMap.get("gift_id")));
							    	     nameValuePairs.add(new BasicNameValuePair("fbid",MainActivity.userfbid));
							    	     nameValuePairs.add(new BasicNameValuePair("appid",MainActivity.appid));
		 
							    	     httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		
										HttpResponse response = null;
		
										response = httpclient.execute(httppost);
		
										// Any network, body or JSON failure, including a missing
										// con or text key, lands in the catch below and resets
										// resultCode to 19.
										String JsonResponse = EntityUtils.toString(response.getEntity());
		
										JSONObject jsonObject = new JSONObject(JsonResponse);
		
										con = jsonObject.getString("con");
										ConResult = jsonObject.getString("text");
							
										if(con.equalsIgnoreCase("true")){	
											resultCode = 20;
											// The new balance comes from
											// MainActivity.activePoints, not the user_points
											// extra; for example, 120 active points minus a
											// 40-point gift leaves 80.
											current_points = Integer.parseInt(MainActivity.activePoints) - Integer.parseInt(redeemHashMap.get("gift_points"));
										}
									} catch (Exception e) {
										e.printStackTrace();
										resultCode = 19;
									}
									// Reached after both success and a caught failure, because the
									// catch does not rethrow.
									httpclient.getConnectionManager().shutdown();
								}else if(MainActivity.userbarappid.length()>=1){
									
									HttpClient httpclient = new DefaultHttpClient();
									HttpPost httppost;
									// Same request for registered users, sending accountid in
									// place of fbid.
									httppost = new HttpPost("https://www.barapp-server.example/barapp/registered-users/regRedeemGift.php");
		
									try {
		
										// Add your data
										List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
							   	         nameValuePairs.add(new BasicNameValuePair("points",redeemHashMap.get("gift_points")));
							    	     nameValuePairs.add(new BasicNameValuePair("gid",redeemHashMap.get("gift_id")));
							    	     nameValuePairs.add(new BasicNameValuePair("accountid",MainActivity.userbarappid));
							    	     nameValuePairs.add(new BasicNameValuePair("appid",MainActivity.appid));
		 
							    	     httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		
										HttpResponse response = null;
		
										response = httpclient.execute(httppost);
		
										String JsonResponse = EntityUtils.toString(response.getEntity());
		
										JSONObject jsonObject = new JSONObject(JsonResponse);
		
										con = jsonObject.getString("con");
										ConResult = jsonObject.getString("text");
										
										if(con.equalsIgnoreCase("true")){	
											resultCode = 20;
											current_points = Integer.parseInt(MainActivity.activePoints) - Integer.parseInt(redeemHashMap.get("gift_points"));
										}
									} catch (Exception e) {
										e.printStackTrace();
										resultCode = 19;
									}
									httpclient.getConnectionManager().shutdown();
								}
								return null;
							}

							@Override
							protected void onPostExecute(Void result) {

								progDialog.dismiss();

								// Success is decided from con, not resultCode, so the dialogs
								// follow the server's answer.
								if (con.equalsIgnoreCase("true")) {
									
									if(MainActivity.userfbid.length()>=1){
										
										
										Session session = Session.getActiveSession();
										
										// The place id, message text, coordinates and a tag of the
										// user's own id make up a place-tagged feed post.
										params2 = new Bundle();
										params2.putString("place", MainActivity.place_id);
										String posttext = getString(R.string.redeem_message);
										params2.putString("message", posttext);
										
										JSONObject coordinates = new JSONObject();
										// Each coordinate is put inside its own try, so a failure
										// on one key still lets the other be added.
										try {
											coordinates.put("latitude",
													MainActivity.place_latitude);
										} catch (JSONException e) {
											e.printStackTrace();
										}

										try {
											coordinates.put("longitude",
													MainActivity.place_longitude);
										} catch (JSONException e) {
											e.printStackTrace();
										}

										params2.putString("coordinates",
												coordinates.toString());

										params2.putString("tags",MainActivity.userfbid);
										
										// Without publish_stream the post is deferred: request
										// code 10 routes the permission result to
										// onActivityResult, which then sends params2.
										if (!session.getPermissions().contains("publish_stream")){
											List<String> permission = new ArrayList<String>();
											permission.add("publish_stream");
											Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(RedeemActivity.this, permission);
											newPermissionsRequest.setRequestCode(10);
											session.requestNewPublishPermissions(newPermissionsRequest);
										}else{
											// The outcome of this immediate post is ignored; only
											// the deferred post in onActivityResult reports
											// success or failure.
											Request request = new Request(session, "me/feed",params2, HttpMethod.POST, new Request.Callback() {

												@Override
												public void onCompleted(
														Response response) {
												}
											});
											Request.executeBatchAsync(request);
										}										
									}


									AlertDialog.Builder builder;
									try	{
										builder = new AlertDialog.Builder(new ContextThemeWrapper(RedeemActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar));
									} catch (Exception e) {
										builder = new AlertDialog.Builder(RedeemActivity.this);
									}
									
									String button 			= "OK";
									// Shows the server's own text; pressing OK closes the activity
									// through onBackPressed, which returns the result.
									builder.setMessage(ConResult)
									.setNeutralButton(button, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int id) {
											if (con.equalsIgnoreCase("true")) {
												onBackPressed();
											}
										}
									});
									builder.show();
									
									try {
										// The sound plays on its own thread because the loop below
										// can sleep up to wait times length, 1000 × 10 ms, about
										// ten seconds, while SoundPool loads the clip.
										new Thread(new Runnable() {
											public void run() {
												AudioManager mgr = (AudioManager) getBaseContext()
														.getSystemService(Context.AUDIO_SERVICE);
												float streamVolumeCurrent = mgr
														.getStreamVolume(AudioManager.STREAM_MUSIC);
												float streamVolumeMax = mgr
														.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
												// Volume is the music stream's current level as a
												// fraction of its maximum, so level 6 of 15 gives
												// 0.4 for both channels.
												float volume = streamVolumeCurrent
														/ streamVolumeMax;
												SoundPool sp = new SoundPool(1,
														AudioManager.STREAM_MUSIC, 0);
												int sound = sp.load(RedeemActivity.this,R.raw.ding, 1);
												int wait = 1000;
												int check = 0;
												int length = 10;
												// play() returns 0 until the sound has finished loading
												while (sp.play(sound, volume, volume, 0, 0, 1) == 0 && check < wait) { 
													check = check + 1;
													SystemClock.sleep(length); 
												}
											}
										}).start();
									} catch (Exception e) {
										e.printStackTrace();
									}									
								} else {

									AlertDialog.Builder builder;
									try	{
										builder = new AlertDialog.Builder(new ContextThemeWrapper(RedeemActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar));
									} catch (Exception e) {
										builder = new AlertDialog.Builder(RedeemActivity.this);
									}
									
									// Shown whenever con is not true, so the server's text is not
									// displayed on failure.
									String message 		= "An error occuried. Please try again";
									String button 			= "OK";
									builder.setMessage(message)
									.setNeutralButton(button, new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int id) {
											
										}
									});
									builder.show();
								}
							}
						};
						
						// doInBackground ignores its parameters, so the passed values have no
						// effect.
						aTask.execute(new Void[]{null, null, null});
					}
				})
				.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { 
					}
				});
				builder.show();
			}
		});
		
		// Touches on the scroll view feed the detector, and the listener returns the detector's
		// result.
		gestureDetector = new GestureDetector(RedeemActivity.this, new MyGestureDetector());
		gestureListener = new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};
			
		mainscroll.setOnTouchListener(gestureListener);
	}
	
	/**
	 * Treats a mostly horizontal left-to-right fling as back navigation: vertical drift of at most
	 * 100 px, horizontal travel over 100 px and horizontal speed over 100 px per second. For
	 * example, a fling from x=50 to x=200 with 20 px of drift at 500 px/s goes back. A
	 * right-to-left fling is recognised but does nothing.
	 */
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
		private static final int SWIPE_MIN_DISTANCE = 100;
		private static final int SWIPE_MAX_OFF_PATH = 100;
		private static final int SWIPE_THRESHOLD_VELOCITY = 100;
	
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	 
			Log.e("onFling", "triggered");
	 
			try {
				if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH) {
					// too far off the horizontal path, ignored
							
				} else if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					// Left swipe			
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {			
					// return to previous
					onBackPressed();					
				}		
			} catch (Exception e) {
			}
	 		// Always returns false, so the fling is not reported as consumed; any exception thrown
	 		// by the checks above is caught and ignored.
	 		return false;
		}	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
 
		// Only request code 10, the publish-permission request from the success path, is handled
		// here.
		switch (requestCode) {
		case 10:
			Session session = Session.getActiveSession();
			// The result goes to the active session first so it can record the granted permission;
			// a result other than OK stops here without posting.
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			if (resultCode != RESULT_OK) {
				break;
			}
			
			// Posts the params2 bundle built in onPostExecute and reports success or failure in a
			// dialog.
			Request request = new Request(session, "me/feed",params2, HttpMethod.POST, new Request.Callback() {

				@Override
				public void onCompleted(Response response) {
					
					String message 			= "Successfully posted!";
					if (response.getError() != null) {
						message = "An error occuried. Please try again";
					}
					
					AlertDialog.Builder builder;
					try	{
						builder = new AlertDialog.Builder(new ContextThemeWrapper(RedeemActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar));
					} catch (Exception e) {
						builder = new AlertDialog.Builder(RedeemActivity.this);
					}					

					String button 			= "OK";
					builder.setMessage(message)
					.setNeutralButton(button, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int id) {

						}
					});
					builder.show();							
				}
			});
			Request.executeBatchAsync(request);
			break;	
		}
		
	}
    
	@Override
	protected void onDestroy() {
		// onDestroy and onBackPressed both put current_points as a string extra on the launching
		// intent and set resultCode before finishing, so the caller gets the outcome however the
		// activity ends.
		Intent i = getIntent();
		i.putExtra("new_active_points", "" + current_points);
		setResult(resultCode, i);
		finish();
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		Intent i = getIntent();
		i.putExtra("new_active_points", "" + current_points);
		setResult(resultCode, i);
		finish();
		super.onBackPressed();
	}

	/**
	 * Text size grows with screen width as widthPixels / 240 + basesize; for example, a 720 px
	 * wide screen with base 26 gives 29.
	 */
	public static float CalculateTextSize(Context context, TextView textview, float basesize) {

		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float height	= 240;
		float value		= 1;
		
		float newsize=metrics.widthPixels / height * value + basesize;
	
		return newsize;
	}
}
