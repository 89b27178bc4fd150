/*
 * Shows the user's loyalty balance, four gift rewards and shortcuts to history, leaderboards, an
 * info screen and promo-code entry. The gift list arrives as an IntentList extra, while balances
 * and user ids are read from and written back to static fields in MainActivity, where points are
 * decimal strings. Tapping an affordable gift opens RedeemActivity with request code 20, and
 * onActivityResult then restarts this activity so the screen redraws. History and leaderboard taps
 * fetch JSON on worker threads, turn each entry into a string map and open HistoryActivity or
 * LeaderboardActivity. The progress dialog field is shared between the UI thread that shows it and
 * the worker that dismisses it.
 */
package garrovo.barapp.jukebox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.Session;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoyaltiesActivity extends Activity {
	
	/**
	 * Gift images and captions are paired by number, 1 to 4, and both follow the matching index 0
	 * to 3 in giftsList.
	 */
	ImageView loyaltiesimage1, loyaltiesimage2, loyaltiesimage3, loyaltiesimage4;
	VerticalTextView loyaltiesverticaltext1, loyaltiesverticaltext2, loyaltiesverticaltext3, loyaltiesverticaltext4;
	TextView loyaltiesscore, totalscore, loyaltiesbottomlefttext, bottomrighttext1, bottomrighttext2, bottomrighttext3;
	/**
	 * Replaced on every history or leaderboard tap; the worker thread started by that tap
	 * dismisses whichever dialog this field holds at that moment.
	 */
	ProgressDialog progDialog;
	public static String theId;
	/**
	 * Set by readLeaderboard just before its worker starts; the worker reads it to fill the type
	 * query parameter, as "weekly" or "alltime".
	 */
	public static String theCategory;
	
	/**
	 * Filled from the launching intent in onCreate. The code indexes entries 0 to 3 and reads keys
	 * "id", "name" and "points", so it needs at least four entries whose points parse as integers,
	 * or parseInt or get throws.
	 */
	static ArrayList<HashMap<String, String>> giftsList;
	
	/**
	 * Turns raw touches on the scroll view into fling callbacks handled by MyGestureDetector.
	 */
	private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loyalties);
		
		// Declared final so the touch listener attached at the end of onCreate can refer to it.
		final ScrollView mainscroll =(ScrollView)findViewById(R.id.loyaltiesscroll);
		MainActivity.fixBackgroundRepeat(mainscroll);
		
		
        // The caller must supply an IntentList under "arraylist"; if the extra is absent,
        // getSerializableExtra returns null and getList throws a NullPointerException.
        IntentList intentlist = (IntentList)getIntent().getSerializableExtra("arraylist");
        giftsList = intentlist.getList();
       

		
		// Loaded once from assets and shared by every text view below; the score alone is drawn
		// bold.
		final Typeface tf = Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
		loyaltiesscore = (TextView)findViewById(R.id.loyaltiesscore);
		totalscore = (TextView)findViewById(R.id.totalscore);
		loyaltiesverticaltext1 = (VerticalTextView)findViewById(R.id.loyaltiesverticaltext1);
		loyaltiesverticaltext2 = (VerticalTextView)findViewById(R.id.loyaltiesverticaltext2);
		loyaltiesverticaltext3 = (VerticalTextView)findViewById(R.id.loyaltiesverticaltext3);
		loyaltiesverticaltext4 = (VerticalTextView)findViewById(R.id.loyaltiesverticaltext4);
		loyaltiesbottomlefttext = (TextView)findViewById(R.id.loyaltiesbottomlefttext);
		bottomrighttext1 = (TextView)findViewById(R.id.bottomrighttext1);
		bottomrighttext2 = (TextView)findViewById(R.id.bottomrighttext2);
		bottomrighttext3 = (TextView)findViewById(R.id.bottomrighttext3);
		
		loyaltiesscore.setTypeface(tf, Typeface.BOLD);
		totalscore.setTypeface(tf);
		loyaltiesverticaltext1.setTypeface(tf);
		loyaltiesverticaltext2.setTypeface(tf);
		loyaltiesverticaltext3.setTypeface(tf);
		loyaltiesverticaltext4.setTypeface(tf);
		loyaltiesbottomlefttext.setTypeface(tf);
		bottomrighttext1.setTypeface(tf);
		bottomrighttext2.setTypeface(tf);
		bottomrighttext3.setTypeface(tf);
		
		loyaltiesbottomlefttext.setText("My history");
		bottomrighttext1.setText("Leaderboard");
		
		// Each size is a base value plus a width-based bonus computed by
		// CalculateTextSizeByScreen, so the relative sizes stay the same on every screen.
		loyaltiesscore.setTextSize(CalculateTextSizeByScreen(LoyaltiesActivity.this, 37));
		totalscore.setTextSize(CalculateTextSizeByScreen(LoyaltiesActivity.this, 13));
		loyaltiesverticaltext1.setTextSize(CalculateTextSizeByScreen(LoyaltiesActivity.this, 14));
		loyaltiesverticaltext2.setTextSize(CalculateTextSizeByScreen(LoyaltiesActivity.this, 14));
		loyaltiesverticaltext3.setTextSize(CalculateTextSizeByScreen(LoyaltiesActivity.this, 14));
		loyaltiesverticaltext4.setTextSize(CalculateTextSizeByScreen(LoyaltiesActivity.this, 14));
		loyaltiesbottomlefttext.setTextSize(CalculateTextSizeByScreen(LoyaltiesActivity.this, 19));
		bottomrighttext1.setTextSize(CalculateTextSizeByScreen(LoyaltiesActivity.this, 31));
		bottomrighttext2.setTextSize(CalculateTextSizeByScreen(LoyaltiesActivity.this, 27));
		bottomrighttext3.setTextSize(CalculateTextSizeByScreen(LoyaltiesActivity.this, 27));
		
		
		// activePoints is a String, so this shows the number as text rather than treating it as a
		// resource id.
		loyaltiesscore.setText(MainActivity.activePoints);
		totalscore.setText("All time "+MainActivity.totalPoints+" jux");
		
		
		
		loyaltiesimage1 = (ImageView)findViewById(R.id.loyaltiesimage1);
		loyaltiesimage2 = (ImageView)findViewById(R.id.loyaltiesimage2);
		loyaltiesimage3 = (ImageView)findViewById(R.id.loyaltiesimage3);
		loyaltiesimage4 = (ImageView)findViewById(R.id.loyaltiesimage4);
		
		
		// Must run after the four image views are found, because it sets their drawables as well
		// as the captions.
		setPointsTextsAndGifts();
		
		
		// The four gift listeners are identical except for the list index; each redeems only when
		// the balance covers the gift cost, and otherwise the tap does nothing.
		loyaltiesimage1.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//Check if user have enough points
				if ( Integer.parseInt(MainActivity.activePoints) >= Integer.parseInt(giftsList.get(0).get("points")) ) {
					
					// Carries the gift and the user identity to RedeemActivity, which is expected
					// to return "new_active_points" with result code 20.
					HashMap<String,String> map = new HashMap<String, String>();
					
					map.put("gift_id", giftsList.get(0).get("id"));
					map.put("gift_name", giftsList.get(0).get("name"));
					map.put("gift_points", giftsList.get(0).get("points"));
					map.put("facebook_id", MainActivity.userfbid);
					map.put("account_id", MainActivity.userbarappid);
					map.put("user_points",MainActivity.activePoints);
						
				
		        	Intent i = new Intent(getApplicationContext(), RedeemActivity.class);
		            i.putExtra("HashMap", map);
		        	// The result is handled in onActivityResult, which restarts this screen
		        	// whatever the result code.
		        	startActivityForResult(i, 20);
				
				}
			
				
			}
		});
		
		// Same flow as the first gift, using index 1.
		loyaltiesimage2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//Check if user have enough points
				if ( Integer.parseInt(MainActivity.activePoints) >= Integer.parseInt(giftsList.get(1).get("points")) ) {
	
					HashMap<String,String> map = new HashMap<String, String>();
					
					map.put("gift_id", giftsList.get(1).get("id"));
					map.put("gift_name", giftsList.get(1).get("name"));
					map.put("gift_points", giftsList.get(1).get("points"));
					map.put("facebook_id", MainActivity.userfbid);
					map.put("account_id", MainActivity.userbarappid);
					map.put("user_points",MainActivity.activePoints);
						
						
				
		        	Intent i = new Intent(getApplicationContext(), RedeemActivity.class);
		            i.putExtra("HashMap", map);
		        	startActivityForResult(i, 20);
				
				}
			
				
				
				
				
			}
		});
		
		// Same flow as the first gift, using index 2.
		loyaltiesimage3.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//Check if user have enough points
				if ( Integer.parseInt(MainActivity.activePoints) >= Integer.parseInt(giftsList.get(2).get("points")) ) {
					
					HashMap<String,String> map = new HashMap<String, String>();
					
					map.put("gift_id", giftsList.get(2).get("id"));
					map.put("gift_name", giftsList.get(2).get("name"));
					map.put("gift_points", giftsList.get(2).get("points"));
					map.put("facebook_id", MainActivity.userfbid);
					map.put("account_id", MainActivity.userbarappid);
					map.put("user_points",MainActivity.activePoints);
						
						
					
		        	Intent i = new Intent(getApplicationContext(), RedeemActivity.class);
		            i.putExtra("HashMap", map);
		        	startActivityForResult(i, 20);
				
				}
				
				
			}
		});
		
		// Same flow as the first gift, using index 3.
		loyaltiesimage4.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				//Check if user have enough points
				if ( Integer.parseInt(MainActivity.activePoints) >= Integer.parseInt(giftsList.get(3).get("points")) ) {

					HashMap<String,String> map = new HashMap<String, String>();
					
					map.put("gift_id", giftsList.get(3).get("id"));
					map.put("gift_name", giftsList.get(3).get("name"));
					map.put("gift_points", giftsList.get(3).get("points"));
					map.put("facebook_id", MainActivity.userfbid);
					map.put("account_id", MainActivity.userbarappid);
					map.put("user_points",MainActivity.activePoints);
						
						
					
					Intent i = new Intent(getApplicationContext(), RedeemActivity.class);
					i.putExtra("HashMap", map);
		        	startActivityForResult(i, 20);
	        	
				}
			
				
				
			}
		});
		
		
		
		// Opens the user's check-in history after a blocking fetch on a worker thread.
		final RelativeLayout history = (RelativeLayout)findViewById(R.id.loyaltiesbottomleftrelative);
		history.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Shown on the UI thread before the worker starts. Back can cancel it but a touch
				// outside cannot, and the worker dismisses it when it finishes.
				LoyaltiesActivity.this.progDialog = ProgressDialog.show(LoyaltiesActivity.this, "Loading", "Please wait", true);
				progDialog.setCancelable(true);
		    	progDialog.setCanceledOnTouchOutside(false);
				
				Thread tth = new Thread(new Runnable(){
					 
			        public void run(){
			        	
			        	
			        	try {
			                // Above API level 9 this lifts every StrictMode restriction for the
			                // current thread, including the check on network calls.
			                if (android.os.Build.VERSION.SDK_INT > 9) {
			                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			                StrictMode.setThreadPolicy(policy);
			                }

			        	}
			            catch (Exception e) {
							e.printStackTrace();
						}

			        	// Blocks until the GET finishes. On a non-200 status or an I/O error it
			        	// returns an empty string, the JSONArray constructor then throws, and
			        	// control falls to the catch below.
			        	String readFeed = readHistory();
			        	// Parse the history entries from the json
					    JSONArray jsonArray;
					    
					    
						try {
						
							jsonArray = new JSONArray(readFeed);
							ArrayList<HashMap<String, String>> historylist = new ArrayList<HashMap<String, String>>();
					    	
							
					        for (int i = 0; i < jsonArray.length(); i++) {

						        JSONObject jsonObject = jsonArray.getJSONObject(i);
						        // A missing name or code_type stays Java null, but a missing type
						        // becomes the literal string "null", so later screens see two
						        // different kinds of absent value.
						        String name = null;
						        String code_type = null;
						        String type = "null";
						        
						        try {
									name = jsonObject.getString("name");
							    } catch (Exception e) {
							    	
							    }
						        
						        try {
					        	code_type = jsonObject.getString("code_type");
							    }
							    catch (Exception e) {
							    	
							    }
					        	try { 
							    type = jsonObject.getString("type");
							    }
							    catch (Exception e) {
							    	
							    }

					        	
						        // Points and date are required: if either key is missing,
						        // getString throws and the whole list is dropped, not just this
						        // entry.
						        String points = jsonObject.getString("points");
						        String date = jsonObject.getString("date");
						        
						        HashMap<String,String> map = new HashMap<String, String>();
						        
						        map.put("name", name);
						        map.put("code_type", code_type);
						        map.put("type", type);
						        map.put("points", points);
						        map.put("date", date);
						        
						        historylist.add(map);
					    
					        }
					        
					        
							try {
						    	  
								// Failures here are swallowed so that a dialog that is already
								// gone cannot stop the history screen from opening.
								LoyaltiesActivity.this.progDialog.dismiss();

						    } catch (Exception e1) {
						    	}
							
							
							// Uses the same IntentList wrapper under "arraylist" that this
							// activity itself receives.
							Intent i = new Intent(getApplicationContext(), HistoryActivity.class);
					        IntentList intentlist = new IntentList();
					        intentlist.setList(historylist);
					        i.putExtra("arraylist", intentlist);
					        startActivity(i);
					        
					        
					    } catch (Exception e) {
						            
					    	// On any fetch or parse failure the dialog is closed and nothing else
					    	// is shown to the user.
					    	e.printStackTrace();

					    	try {
					    	  
					    		LoyaltiesActivity.this.progDialog.dismiss();
							}
					    	catch (Exception e4) {
					    	}
					    	
					    	
					    }
			        }
			    });
			    
				tth.start();

				
				
				
				
				
			}
		});
		
		
		
		
		// readLeaderboard starts its own worker and returns at once, so this handler only opens
		// the dialog; the worker closes it.
		final RelativeLayout lastweek = (RelativeLayout)findViewById(R.id.lastweekleaderboard);
		lastweek.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try {
				
				
					LoyaltiesActivity.this.progDialog = ProgressDialog.show(LoyaltiesActivity.this, "Loading", "Please wait", true);
					progDialog.setCancelable(true);
			    	progDialog.setCanceledOnTouchOutside(false);
			    	
			    	try {
			                // This policy change applies to the UI thread, because the click
			                // handler runs there.
			                if (android.os.Build.VERSION.SDK_INT > 9) {
			                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			                    StrictMode.setThreadPolicy(policy);
			                }
					}
			    	catch (Exception e) {
						e.printStackTrace();
					}
				
				
					// The category string is sent unchanged as the leaderboard type parameter.
					readLeaderboard("weekly");
				
					
				}
				catch (Exception e) {
					
					e.printStackTrace();
					
					// Reached only if something before the worker started threw synchronously;
					// errors inside the worker are handled there.
					LoyaltiesActivity.this.progDialog.dismiss();
				}
				
				
			}
		});
		
		
		// Same flow as the weekly leaderboard, but it requests the "alltime" category.
		final RelativeLayout alltime = (RelativeLayout)findViewById(R.id.alltimeleaderboard);
		alltime.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				try {
					
				
					LoyaltiesActivity.this.progDialog = ProgressDialog.show(LoyaltiesActivity.this, "Loading", "Please wait", true);
					progDialog.setCancelable(true);
			    	progDialog.setCanceledOnTouchOutside(false);
			    	
					try {
		                if (android.os.Build.VERSION.SDK_INT > 9) {
		                    StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		                    StrictMode.setThreadPolicy(policy);
		                }
					}
			    	catch (Exception e) {
						e.printStackTrace();
					}
				
				
					readLeaderboard("alltime");
				
				
				}
				
				catch (Exception e) {
					
					e.printStackTrace();
					
					LoyaltiesActivity.this.progDialog.dismiss();
				}
				
				
			}
		});
		
		// Opens a static info screen; no data is passed to it.
		final ImageView loyaltiesinfo = (ImageView)findViewById(R.id.loyaltiesinfo);
		loyaltiesinfo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
	        	Intent i = new Intent(getApplicationContext(), LoyaltiesInfoActivity.class);
	        	startActivity(i);
				
			}
		});
		
		
		// Asks for a numeric promo code, posts it, and on success credits the returned points
		// locally and plays a chime.
		final ImageView promobutton = (ImageView)findViewById(R.id.promobutton);
		promobutton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				
				// Relaxes StrictMode on the UI thread even though the request itself runs on a new
				// thread further down.
				if (android.os.Build.VERSION.SDK_INT > 9) {
		            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		            StrictMode.setThreadPolicy(policy);
		        }
				
				AlertDialog.Builder alert;
				try {
					 // Tries a Holo dialog theme first and falls back to the default builder if
					 // the wrapped context cannot be made.
					 alert =	new AlertDialog.Builder(new ContextThemeWrapper(LoyaltiesActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar));
				}
				catch (Exception e3) {
					e3.printStackTrace();
					 alert = new AlertDialog.Builder(LoyaltiesActivity.this);
				}

						alert.setTitle("Insert promo code");
						
						
						// Set an EditText view to get user input 
						final EditText input = new EditText(LoyaltiesActivity.this);
						input.setBackgroundResource(android.R.color.transparent);
						input.setTextColor(Color.WHITE);
						// Restricts the keyboard to digits; an empty entry is still sent as an
						// empty code.
						input.setInputType(InputType.TYPE_CLASS_NUMBER);
						alert.setView(input);

						alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						  // Appending "" turns the Editable into a String, and it is captured as
						  // final so the worker thread can read it.
						  final String code = input.getText() + "";
						  //Send the code to the server and add the points
						  new Thread(new Runnable() {
							public void run() {
							// A new client is made for each submission and is not reused across
							// requests.
							HttpClient httpclient = new DefaultHttpClient();
							
							
						    // Specify the URL you want to post to
							String theurl;
							HttpPost httppost;
							// A non-empty Facebook id picks the Facebook check-in endpoint and
							// later the fbid parameter; otherwise the registered-user endpoint and
							// accountid are used.
							if (MainActivity.userfbid.length()>=1) {
								theurl = "https://www.barapp-server.example/barapp/perform-checkin.php";
								httppost = new HttpPost(theurl);
							}
							else {
								theurl = "https://www.barapp-server.example/barapp/registered-users/perform-reg-checkin.php";
								httppost = new HttpPost(theurl);
							}
						    try {
						    	
						    	
						        // Add your data
						    	List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						        nameValuePairs.add(new BasicNameValuePair("code", code));
						        nameValuePairs.add(new BasicNameValuePair("type", "promotional"));
						        if (MainActivity.userfbid.length()>=1) {
						        	nameValuePairs.add(new BasicNameValuePair("fbid", MainActivity.userfbid));
						        }
						        else {
						        	nameValuePairs.add(new BasicNameValuePair("accountid", MainActivity.userbarappid));
						        }
						        nameValuePairs.add(new BasicNameValuePair("appid", MainActivity.appid));
						        
						        // Sends the body form-encoded with the code, type "promotional",
						        // exactly one of the two user ids, and appid.
						        httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
						        

						        // Execute HTTP Post Request
						        
						        	HttpResponse response = httpclient.execute(httppost);
						        	
						        	String JsonResponse = EntityUtils.toString(response.getEntity());
						        	
						        	
						        	// The reply must be a JSON array whose first object has "con"
						        	// and "text"; an empty array or a missing key throws, is
						        	// caught at the outer catch, and no dialog appears.
						        	JSONArray jsonArray = new JSONArray(JsonResponse);
						        	
						        	final JSONObject jsonObject = jsonArray.getJSONObject(0);

						        	
						        	final String con = jsonObject.getString("con");
						        	final String text = jsonObject.getString("text");
						        	
						        	// Everything from here on touches views or shows dialogs, so
						        	// it is posted to the UI thread.
						        	runOnUiThread(new Runnable() {
						        		public void run() {
						        	try {
									// Compared case-insensitively; any other value, such as
									// "false", takes the error branch, which still shows the
									// server's text.
									if (con.equalsIgnoreCase("true"))
						        	{
						        		
						        		
						        		// update the page
						        		try {
						        		String points = jsonObject.getString("points");
						        		// The server's point delta is added to both counters, for
						        		// example active "30" and total "120" plus points "10"
						        		// give "40" and "130". If parsing fails, neither counter
						        		// changes, but the screen is still refreshed.
						        		int activepointsint = Integer.parseInt(MainActivity.activePoints) + Integer.parseInt(points);
						        		int totalpointsint = Integer.parseInt(MainActivity.totalPoints) + Integer.parseInt(points);
						        		MainActivity.activePoints = activepointsint + "";
						        		MainActivity.totalPoints = totalpointsint + "";
						        		
						        		}
						        		catch (Exception e1) {
											e1.printStackTrace();
										}
						        		
						        		// Recomputes every gift caption and image for the new
						        		// balance before the two score texts are updated.
						        		setPointsTextsAndGifts();
						        		
						        		loyaltiesscore.setText(MainActivity.activePoints);
						        		totalscore.setText("All time "+MainActivity.totalPoints+" jux");
						        		
						        		// Print a message for success
						        		AlertDialog.Builder builder;
						        		try {
						        			 builder = new AlertDialog.Builder(new ContextThemeWrapper(LoyaltiesActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar));
						        		}
									    catch (Exception e) {
									    	builder = new AlertDialog.Builder(LoyaltiesActivity.this);
											}
						        	    builder.setMessage(text)
						        	           .setNeutralButton("OK", new DialogInterface.OnClickListener() {
						        	               public void onClick(DialogInterface dialog, int id) {
						        	            	   //Nothing must be done here
						        	               }
						        	           });
						        	    builder.show();
						        	    
						        	    try {
						        	    	
						        	    	
						        	        // Runs on its own thread because the load-polling loop
						        	        // sleeps and would otherwise freeze the UI.
						        	        Thread tth = new Thread(new Runnable(){
						        	    	        public void run(){
						        	    			
						        	    	
						        	    	
						        	    	AudioManager mgr = (AudioManager) LoyaltiesActivity.this.getBaseContext().getSystemService(Context.AUDIO_SERVICE);
						        	    	    float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
						        	    	    float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
						        	    	    // Plays at the music stream's current level as a
						        	    	    // fraction of its maximum, for example 5 of 15 gives
						        	    	    // a volume of about 0.33 on both channels.
						        	    	    float volume = streamVolumeCurrent / streamVolumeMax;
						        	    	    SoundPool soundPool = new SoundPool(1,AudioManager.STREAM_MUSIC, 0);
						        	    	    // load returns immediately, before decoding is done,
						        	    	    // which is why play is retried below.
						        	    	    int sound = soundPool.load(LoyaltiesActivity.this,R.raw.ding, 1);
						        	    	    int waitLimit = 1000;
						        	    	    int waitCounter = 0;
						        	    	    int throttle = 10;
						        	    	    // Retry until the sound has finished loading, up to the wait limit
						        	    	    while (soundPool.play(sound, volume, volume, 0, 0, 1f) == 0 && waitCounter < waitLimit) {
						        	    	        waitCounter++;
						        	    	        SystemClock.sleep(throttle);

						        	    	    }
						        	    	
						        	    	
						        	        }
						        	        });
						        	            tth.start();
						        } catch (Exception e1) {
						            e1.printStackTrace();

						        }
						        	    
						        	    
									
									}
						        	else {
						        		
						        		// Print a message for the error that happened
						        		AlertDialog.Builder builder;
						        		try {
						        			 builder = new AlertDialog.Builder(new ContextThemeWrapper(LoyaltiesActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar));
						        		}
									    catch (Exception e) {
									    	builder = new AlertDialog.Builder(LoyaltiesActivity.this);
											}
						        	    builder.setMessage(text)
						        	           .setNeutralButton("OK", new DialogInterface.OnClickListener() {
						        	               public void onClick(DialogInterface dialog, int id) {
						                  //Nothing happens
						        	            	   
						        	               }
						        	           });
						        	    builder.show();
						        		}
						        	} catch (Exception e) {
						        		e.printStackTrace();
						        	}
						        		}
						        	});
									
				  	
					
						        
						    } catch (Exception e) {

						       e.printStackTrace();


						    }
							}
						  }).start();
						}
						});

						// Cancel only closes the dialog; nothing is sent.
						alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						  public void onClick(DialogInterface dialog, int whichButton) {
						    // Canceled.
						  }
						});

						alert.show();
				
				
			}
		});
	    
	    
	    // The gesture detector is created here, after every click listener above has been set up.
	    gestureDetector = new GestureDetector(this, new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
		
	    
	    // Attached to the scroll view so that a right swipe anywhere on the page is detected.
	    mainscroll.setOnTouchListener(gestureListener);

	}
	
	
	/**
	 * For each of the four gifts, compares the balance with its cost. If the balance covers it,
	 * the caption reads "collect" and the lit image is set; otherwise the caption shows the
	 * shortfall. An image that was set lit is never set back here.
	 */
	void setPointsTextsAndGifts () {
		if ( Integer.parseInt(MainActivity.activePoints) >= Integer.parseInt(giftsList.get(0).get("points")) ) {
      		loyaltiesverticaltext1.setText("collect"); 
      		loyaltiesimage1.setImageResource(R.drawable.gift1_lit);
      	}
      	else {
      		// For example, with cost "50" and balance "30", the difference is 20 and the caption
      		// reads "20 jux more".
      		int difference = Integer.parseInt(giftsList.get(0).get("points")) - Integer.parseInt(MainActivity.activePoints);
      		//Check for single to plural
      		if ( difference == 1 ) {
      			loyaltiesverticaltext1.setText(difference+" jux more");
      		}
      		else {
				loyaltiesverticaltext1.setText(difference+" jux more");
			}
      		
      	}
      	
      	// Same check for the second gift.
      	if ( Integer.parseInt(MainActivity.activePoints) >= Integer.parseInt(giftsList.get(1).get("points")) ) {
      		loyaltiesverticaltext2.setText("collect"); 
      		loyaltiesimage2.setImageResource(R.drawable.gift2_lit);
      	}
      	else {
      		int difference = Integer.parseInt(giftsList.get(1).get("points")) - Integer.parseInt(MainActivity.activePoints);
      		//Check for single to plural
      		if ( difference == 1 ) {
      			loyaltiesverticaltext2.setText(difference+" jux more");
      		}
      		else {
				loyaltiesverticaltext2.setText(difference+" jux more");
			}
      		
      	}
      	
      	// Same check for the third gift.
      	if ( Integer.parseInt(MainActivity.activePoints) >= Integer.parseInt(giftsList.get(2).get("points")) ) {
      		loyaltiesverticaltext3.setText("collect"); 
      		loyaltiesimage3.setImageResource(R.drawable.gift3_lit);
      	}
      	else {
      		int difference = Integer.parseInt(giftsList.get(2).get("points")) - Integer.parseInt(MainActivity.activePoints);
      		//Check for single to plural
      		if ( difference == 1 ) {
      			loyaltiesverticaltext3.setText(difference+" jux more");
      		}
      		else {
				loyaltiesverticaltext3.setText(difference+" jux more");
			}
      		
      	}
      	
      	// Same check for the fourth gift.
      	if ( Integer.parseInt(MainActivity.activePoints) >= Integer.parseInt(giftsList.get(3).get("points")) ) {
      		loyaltiesverticaltext4.setText("collect"); 
      		loyaltiesimage4.setImageResource(R.drawable.gift4_lit);
      	}
      	else {
      		int difference = Integer.parseInt(giftsList.get(3).get("points")) - Integer.parseInt(MainActivity.activePoints);
      		//Check for single to plural
      		if ( difference == 1 ) {
      			loyaltiesverticaltext4.setText(difference+" jux more");
      		}
      		else {
    			loyaltiesverticaltext4.setText(difference+" jux more");
    		}
          	
      	}
	}

	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        
        try {
            // Passes the result to the Facebook SDK's active session; when there is no active
            // session, the resulting exception is printed and ignored.
            Session.getActiveSession().onActivityResult(this, requestCode,
                    resultCode, data);
        } catch (Exception e)  {
        	e.printStackTrace();

        }
        
        
        // Code 19 changes nothing. Code 20 means points were spent, and the new balance is read
        // from the returned intent.
        if (resultCode == 19){
        	//Nothing
        }
        else if ( resultCode == 20 ) {
        	//The points were used, so update the shown score
        	MainActivity.activePoints = data.getStringExtra("new_active_points");
        	loyaltiesscore.setText(MainActivity.activePoints);
        }
        
        // Whatever the result code, the activity relaunches itself with its original intent, same
        // gift list included, and finishes the current instance, so onCreate redraws the whole
        // screen from the updated static points.
        Intent intent = getIntent();
        startActivity(intent);
        finish();
        
        
	}
	
	 
	@Override
	protected void onDestroy() {
		
		Intent i = getIntent();
        // Sets result code 20 with the launching intent as data while the activity is torn down.
        setResult(20, i);
        finish();
        
        super.onDestroy();
	    
	}
	
	
	@Override
	public void onBackPressed(){
		
		
		Intent i = getIntent();
        // Sets result 20 before the default back handling closes the activity, so the caller
        // always receives code 20 carrying the original intent.
        setResult(20, i);
        finish();
        super.onBackPressed();

	}
	
	/**
	 * Fetches the user's history with a GET on the calling thread, using the Facebook id when
	 * present and the account id otherwise. The whole response body is returned as one string, and
	 * an empty string is returned on a non-200 status or an I/O error.
	 */
	public String readHistory() {
		
		
		StringBuilder builder = new StringBuilder();
	    HttpClient client = new DefaultHttpClient();
	    HttpGet httpGet;
	    if (MainActivity.userfbid.length()>=1) {
	     httpGet = new HttpGet("https://www.barapp-server.example/barapp/getHistory1.php?appid="+MainActivity.appid+"&fbid="+MainActivity.userfbid);
	    }
	    else {
	     httpGet = new HttpGet("https://www.barapp-server.example/barapp/getHistory1.php?appid="+MainActivity.appid+"&accountid="+MainActivity.userbarappid);
	    }
	    try{
	      HttpResponse response = client.execute(httpGet);
	      StatusLine statusLine = response.getStatusLine();
	      int statusCode = statusLine.getStatusCode();
	      if(statusCode == 200){
	    	  
	        HttpEntity entity = response.getEntity();
	        InputStream content = entity.getContent();
	        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
	        String line;
	        
	        
	        while((line = reader.readLine()) != null){
	          
	          // Lines are joined without separators, which is harmless for JSON because line
	          // breaks there are only whitespace.
	          builder.append(line);
	          
	          
	        }
	      }
	    } catch(ClientProtocolException e){
	    	
	      e.printStackTrace();
	    } catch(IOException e){
	    	
	      e.printStackTrace();
	    }
	    // Runs on success and on failure alike, because both caught exception types fall through
	    // to here.
	    client.getConnectionManager().shutdown();
		
		
		return builder.toString();
	}

	/********************************* Leaderboard Section ***************************************/
	
	public void readLeaderboard(String category) {
		
		
		// Stored in a static field so the worker thread below can read it when building its URL.
		LoyaltiesActivity.theCategory = category;
		
		
		try { 
		    // Network access and parsing happen on this worker, and the result is passed to the
		    // next screen through startActivity.
		    Thread tth = new Thread(new Runnable(){
		 
		        public void run(){
		        	
		        	StringBuilder builder = new StringBuilder();
		    	    HttpClient client = new DefaultHttpClient();
		    	    HttpGet httpGet;
		   
		    	    // The id choice matches the other requests: a non-empty Facebook id wins,
		    	    // otherwise the account id is sent.
		    	    if (MainActivity.userfbid.length()>=1) {
		    	     httpGet = new HttpGet("https://www.barapp-server.example/barapp/leaderboardList1.php?appid="+MainActivity.appid+"&fbid="+MainActivity.userfbid+"&type="+LoyaltiesActivity.theCategory);
		    	    }
		    	    else {
		    	     httpGet = new HttpGet("https://www.barapp-server.example/barapp/leaderboardList1.php?appid="+MainActivity.appid+"&accountid="+MainActivity.userbarappid+"&type="+LoyaltiesActivity.theCategory);
		    	    }
		    	    try{
		    	      HttpResponse response = client.execute(httpGet);
		    	      StatusLine statusLine = response.getStatusLine();
		    	      int statusCode = statusLine.getStatusCode();
		    	      if(statusCode == 200){
		    	    	  
		    	        HttpEntity entity = response.getEntity();
		    	        InputStream content = entity.getContent();
		    	        BufferedReader reader = new BufferedReader(new InputStreamReader(content));
		    	        String line;
		    	        
		    	        // read the whole page
		    	        
		    	        while((line = reader.readLine()) != null){
		    	          
		    	          builder.append(line);
		    	          
		    	          
		    	        }
		    	      }
		    	    } catch(ClientProtocolException e){
		    	    	
		    	      e.printStackTrace();
		    	    } catch(IOException e){
		    	    	
		    	      e.printStackTrace();
		    	    }
		    	    client.getConnectionManager().shutdown();
		    	    
		    	    // Empty after any failure, which makes the JSONArray constructor throw and
		    	    // leads to the error dialog.
		    	    String tmp = builder.toString();
		    	    
		    	    
		    	    
		    	    
		    	    try {
		    	    	
		    
		    	    	JSONArray jsonArray = new JSONArray(tmp);
		    	    	ArrayList<HashMap<String, String>> leaderboardlist = new ArrayList<HashMap<String, String>>();
		    	    	
		    	    	
		    	        for (int i = 0; i < jsonArray.length(); i++) {

		    		        JSONObject jsonObject = jsonArray.getJSONObject(i);
		    		        
		    		        // fb_id and ac_id fall back to empty strings when absent, so an entry
		    		        // can carry either kind of id.
		    		        String fb_id = "";
		    		        try {
		    		        	fb_id = jsonObject.getString("fb_id");
		    		        	}
		    		        catch (Exception e) {
		    		        	e.printStackTrace();
		    		        }
		    		        String ac_id = "";
		    		        try {
		    		        	ac_id = jsonObject.getString("ac_id");
		    		        	}
		    		        catch (Exception e) {
		    		        	e.printStackTrace();
		    		        }
		    		        // Name, last name, total_points and rank are required; if any one is
		    		        // missing, the whole leaderboard fails and the error message is shown.
		    		        String fb_name = jsonObject.getString("fb_name");
		    		        String fb_lastname = jsonObject.getString("fb_lastname");
		    		        String totalpoints = jsonObject.getString("total_points");
		    		        String rank = jsonObject.getString("rank");
		    		        

		    		        
		    		        HashMap<String,String> map = new HashMap<String, String>();
		    		        
		    		        map.put("fb_id", fb_id);
		    		        map.put("ac_id", ac_id);
		    		        map.put("fb_name", fb_name);
		    		        map.put("fb_lastname", fb_lastname);
		    		        map.put("total_points", totalpoints);
		    		        map.put("rank", rank);
		    		        
		    		        leaderboardlist.add(map);
		    	    }
		    	        
		    	        try {
					    	  
					    	LoyaltiesActivity.this.progDialog.dismiss();

					    } catch (Exception e1) {
					    	}
					    			
		    	        
						// Hands the parsed rows to LeaderboardActivity under "arraylist", in the
						// same order the server sent them.
						Intent i = new Intent(getApplicationContext(), LeaderboardActivity.class);
				        IntentList intentlist = new IntentList();
				        intentlist.setList(leaderboardlist);
				        i.putExtra("arraylist", intentlist);
				        startActivity(i);
				        
					    } catch (Exception e) {
				            
					    	e.printStackTrace();
					    	
					    	try {
						    	  
					    		LoyaltiesActivity.this.progDialog.dismiss();
							}
					    	catch (Exception e4) {
					    	}
					    	
					    	// A worker thread cannot show a dialog directly, so it signals the
					    	// handler, which runs on the thread that created the activity.
					    	LoyaltiesActivity.this.readLeaderboardErrorHandler.sendEmptyMessage(1);
					    }

		        	
		        }
		    });
		    
		        tth.start();
		}
		catch (Exception e1) {
			e1.printStackTrace();

		}
		
		
		
		
	}

	/**
	 * Built while the activity is constructed, so it is bound to that thread's looper and its
	 * handleMessage runs on the UI thread.
	 */
	Handler readLeaderboardErrorHandler = new Handler() {

		 @Override
		 public void handleMessage(Message msg) {
			 
	    	// The message is the same for every failure, and msg.what is never read.
	    	String errormessage = "No leaderboard data available!";


			 
        	AlertDialog.Builder builderdialog;
        	try {
        		 builderdialog =	new AlertDialog.Builder(new ContextThemeWrapper(LoyaltiesActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar));
        	}
        	catch (Exception e) {
        		 builderdialog = new AlertDialog.Builder(LoyaltiesActivity.this);
    		}
    	   builderdialog.setMessage(errormessage)
    	           .setNeutralButton("OK", new DialogInterface.OnClickListener() {
    	               public void onClick(DialogInterface dialog, int id) {
         //Nothing happens
    	               }
    	           });
    	   builderdialog.show();


		 }
		};
	
		/********************************* Text Size Section For All Screens ***************************************/
		
		public static float CalculateTextSizeByScreen(Context contetx, float basesize) {
			
		    // Uses the screen width in physical pixels, so the bonus depends on the device's
		    // resolution, not its density.
		    DisplayMetrics metrics = contetx.getResources().getDisplayMetrics();
		    
		    // Adds one unit for every 240 pixels of width, for example a base of 14 on a
		    // 720-pixel-wide screen gives 14 + 3 = 17, and on a 480-pixel screen gives 16.
		    float newsize = basesize + (((float)metrics.widthPixels/240)*1);
	
			return newsize;
		
		}
		/********************************* End Text Size Section For All Screens ***************************************/
		
		
		/*********************************** Swipe left right registration *****************************************/
		public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	        /**
	         * Distances are in pixels and the velocity is in pixels per second; all three
	         * thresholds are 100.
	         */
	        private static final int SWIPE_MIN_DISTANCE = 100;
	        private static final int SWIPE_MAX_OFF_PATH = 100;
	        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

	        @Override
	        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        	// Logs every fling at error level, even flings that are rejected.
	        	Log.e("onFling", "triggered");
	            try {
	                // A fling that drifts more than 100 pixels vertically counts as scrolling, not
	                // a swipe.
	                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	                    return false;
	                // A left swipe is recognised here but its branch is empty, so it has no
	                // effect.
	                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                	try {
	                	// A right swipe of more than 100 pixels, for example from x 50 to x 200 at
	                	// 300 px/s, acts like the back button and runs its result-setting logic.
	                	LoyaltiesActivity.this.onBackPressed();
	                	}
	                	catch (Exception e) {
							
						}
	                }
	            } catch (Exception e) {
	                
	            }
	            // Always returns false, so the fling is never reported as consumed.
	            return false;
	        }

	      }
		
		/*********************************** End Swipe left right registration *****************************************/
	

}
