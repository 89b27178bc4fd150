/*
 * Shows one event passed in through the intent as a string map: its cover image, its name and
 * start time, a description fetched with an FQL query, and an RSVP bar that reads and changes the
 * user's attendance through the Graph API. Attendance lives in two fields, clickable and
 * attending. Asynchronous Graph callbacks set them, and the RSVP click handler reads them. When a
 * permission is missing, a permission request is launched with a request code, and
 * onActivityResult finishes the matching step for codes 50, 100 and 101. A left-to-right fling on
 * the scroll view acts as the back button.
 */
package garrovo.barapp.jukebox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.model.GraphObject;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.HashCodeFileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class EventActivity extends Activity {
	/**
	 * Built in LoadEventImage and used only for the single displayImage call there.
	 */
	DisplayImageOptions options;
	 /**
	  * LoadEventImage destroys and re-initialises this shared instance, so the configuration built
	  * there replaces whatever the singleton held before.
	  */
	 ImageLoader imageLoader = ImageLoader.getInstance(); // Get singleton instance
	 String EventImageLink;
	 /**
	  * Keys read here are pic_cover, name, start_time and eid. The whole map is forwarded
	  * unchanged to BookTableActivity.
	  */
	 HashMap<String, String> eventHashMap;
	 MagicTextView illBeThere;
	 /**
	  * Becomes true when the attendance check finds the user or an attending post succeeds. It
	  * decides whether a tap on the RSVP bar posts attending or declined.
	  */
	 boolean attending = false;
	 /**
	  * Stays false until the attendance check's callback runs, whatever that check returns. Until
	  * then a tap on the RSVP bar only shows and dismisses the dialog.
	  */
	 boolean clickable = false;
	 /**
	  * Shown on every RSVP tap and dismissed by whichever callback or result case ends that tap,
	  * so it must be assigned before any of them runs.
	  */
	 ProgressDialog progDialog;
	 Typeface tf;
	 private GestureDetector gestureDetector;
	 View.OnTouchListener gestureListener;
	 	@Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.activity_event);
	        
	        ScrollView mainscroll = (ScrollView)findViewById(R.id.eventmainscroll);    
			MainActivity.fixBackgroundRepeat(mainscroll);
			tf = Typeface.createFromAsset(this.getAssets(), "Roboto-Light.ttf");
			TextView eventbookatabletext = (TextView)findViewById(R.id.eventbookatabletext);
			illBeThere = (MagicTextView)findViewById(R.id.illbethere);
			eventbookatabletext.setTypeface(tf);
			illBeThere.setTypeface(tf);
			
			attending = false;
						
			Intent intent = getIntent();
			// The caller must put a HashMap under the key "HashMap". Every later eventHashMap.get
			// call assumes it is there.
			eventHashMap = (HashMap<String, String>)intent.getSerializableExtra("HashMap");
			EventImageLink = eventHashMap.get("pic_cover");
			LoadEventImage(EventImageLink);
			String imagetext = eventHashMap.get("name")+"\n";
			// A start_time with a "T" carries a time of day, which StartTimeMaker cuts to hours
			// and minutes. For example, a value ending in T21:00:00+0200 adds " 21:00" after the
			// date. Without a "T" only the date is shown.
			if(eventHashMap.get("start_time").contains("T")){
				imagetext += EventsActivity.DateMaker(eventHashMap.get("start_time"))+ " " +StartTimeMaker(eventHashMap.get("start_time"));
			}else{
				imagetext += EventsActivity.DateMaker(eventHashMap.get("start_time"));
			}
			TextView eventimagetext = (TextView)findViewById(R.id.eventimagetext);
			eventimagetext.setTypeface(tf);
			eventimagetext.setText(imagetext);
			
			
			
			RelativeLayout imageRelative = (RelativeLayout)findViewById(R.id.eventimagerelativelayout);
			DisplayMetrics metrics = getResources().getDisplayMetrics();
		    int screenWidth = metrics.widthPixels;
			int screenHeight = metrics.heightPixels;
			RelativeLayout.LayoutParams layoutparams = (RelativeLayout.LayoutParams)imageRelative.getLayoutParams(); 
			// The image block takes 40% of the screen height, rounded. For example, a
			// 1920-pixel-high screen gives 768.
			int newheight = (int)Math.round(screenHeight*0.4);
			layoutparams.height=newheight;
			imageRelative.setLayoutParams(layoutparams); 
			
			
			
			ImageView eventimage = (ImageView)findViewById(R.id.eventimage);
			// A tap opens the pager on a one-element array at position 0. Any exception while
			// starting it is swallowed, so the tap then does nothing.
			eventimage.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					try{
						String [] ImageLink = {EventImageLink};
						Intent in = new Intent(EventActivity.this, ImagePagerActivity.class);
						in.putExtra("IMAGES", ImageLink);
						in.putExtra("IMAGE_POSITION", 0);
						startActivity(in);
					}catch(Exception e){
						
					}
				}
				
			});
		
			// The eid is concatenated into the query between double quotes. The query is sent as
			// the "q" parameter of a GET to /fql.
			final String Query = "SELECT description FROM event WHERE eid = \""+eventHashMap.get("eid")+"\"";
		    Bundle params = new Bundle();
		    params.putString("q", Query);
		    final Session session = Session.getActiveSession();
		    Request request = new Request(session,
		            "/fql",                         
		            params,                        
		            HttpMethod.GET,                 
		            new Request.Callback(){         

		        public void onCompleted(Response response) 
		        {
		        	try{
			        	// A missing graph object or a missing "data" or "description" key throws
			        	// here, and the catch block then hides the description block.
			        	GraphObject go = response.getGraphObject();  
			            JSONObject  jso = go.getInnerJSONObject();
			            
			            JSONArray arr = new JSONArray();
			            arr = jso.getJSONArray("data");
			            List<HashMap<String, String>> fbEventAlbumList = new ArrayList<HashMap<String, String>>();
		
			            for ( int i = 0; i < arr.length(); i++ )
			            {
			                JSONObject json_obj = arr.getJSONObject(i);
			                String newText = json_obj.getString("description");
			                // A trailing newline is added when absent, and it counts toward the
			                // length test below.
			                if(!newText.endsWith("\n")){
			                	newText += "\n";
			                }
			                // Every row writes to the same TextView, so with several rows the last
			                // one is what stays shown.
			                TextView eventtext = (TextView)findViewById(R.id.eventtext);
			                eventtext.setText(newText);
			                eventtext.setTypeface(tf);
			                // Only text longer than 10 characters, newline included, makes the
			                // block visible. For example, "Live jazz" is 9 characters, plus "\n"
			                // makes 10, and 10 is not greater than 10.
			                if(newText.length()>10){
			                	RelativeLayout eventtextrelativelayout = (RelativeLayout)findViewById(R.id.eventtextrelative);
			                	eventtextrelativelayout.setVisibility(View.VISIBLE);
			                }
			            }
		        	}catch(Exception e){
		        		RelativeLayout eventtextrelativelayout = (RelativeLayout)findViewById(R.id.eventtextrelative);
                    	eventtextrelativelayout.setVisibility(View.GONE);
		        	}
		        }                  
		    }); 
		    // Runs in the background, so the rest of onCreate goes on before the description
		    // arrives.
		    Request.executeBatchAsync(request);
		    
		    Session activeSession = Session.getActiveSession();
			// Not logged in with Facebook (no user id), neither runs: there is no session to ask with,
			// and the RSVP bar below is hidden. Without user_events, the attendance check waits until
			// the permission flow returns with code 50.
			if(MainActivity.userfbid.length()>0 && !activeSession.getPermissions().contains("user_events")){
				List<String> permissions = new ArrayList<String>();
				permissions.add("user_events");
				Session.NewPermissionsRequest newPermissionsRequest
				    = new Session.NewPermissionsRequest(this, permissions);
				// Code 50 routes the permission result to the case in onActivityResult that runs
				// the attendance check.
				newPermissionsRequest.setRequestCode(50);
				newPermissionsRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
				session.requestNewReadPermissions(newPermissionsRequest);
			}else if(MainActivity.userfbid.length()>0){
				// A GET on /eid/attending/userid asks whether this user is in the event's
				// attending list.
				final Request request2 = new Request(activeSession,
	    	            "/"+eventHashMap.get("eid")+"/attending/"+MainActivity.userfbid,               
	    	            null,                         
	    	            HttpMethod.GET,                 
	    	            new Request.Callback(){         
	    	        public void onCompleted(Response response) 
	    	        {
	    	        	// Set first, so the bar becomes usable even when the check failed. In that
	    	        	// case attending stays false and a tap tries to post attending.
	    	        	clickable = true;
	    	        	// Attendance is read from the response text: an empty data array means the
	    	        	// user is not in the attending list, and so does an error. Any other response
	    	        	// lacking that exact substring sets attending to true.
	    	        	if(response.getError() != null || response.toString().contains("state={\"data\":[]}")){
	    	        		attending = false;
	    	        	}else{
	    	        		attending = true;
	    	        		illBeThere.setTextColor(Color.parseColor("#0084F0"));
	    	        		illBeThere.addInnerShadow(0, -2, 0, Color.parseColor("#0084F0"));
							illBeThere.setStroke(0.5f, Color.parseColor("#0084F0"));
	    	        	}
	    	        }                  
	    	    }); 
	    	    Request.executeBatchAsync(request2);
			}		    
		    
			// Opens table booking with the same event map this screen received.
			ImageView bookatablebar = (ImageView)findViewById(R.id.eventbookatablebar);
			bookatablebar.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					Intent i = new Intent(getApplicationContext(), BookTableActivity.class);
		    		i.putExtra("HashMap", eventHashMap);
		    		startActivity(i);
				}
				
			});
			
			ImageView illbetherebar = (ImageView)findViewById(R.id.illbetherebar);
			// The RSVP bar is shown only when a user id is known. An empty id hides it.
			if(MainActivity.userfbid.length()<1){
				illbetherebar.setVisibility(View.GONE);
			}else{
				illbetherebar.setVisibility(View.VISIBLE);
			}
			illbetherebar.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					// The dialog is shown before clickable is checked, so every branch below, the
					// catch included, has to dismiss it or leave that to a callback.
					progDialog = ProgressDialog.show(EventActivity.this, "Loading", "Please wait", true);
					progDialog.setCancelable(true);
					progDialog.setCanceledOnTouchOutside(false);
					try{
						if(clickable){
							if(!attending){
								Session session2 = Session.getActiveSession();
								// With rsvp_event granted, the post goes out now. Otherwise a
								// publish permission request with code 100 is launched, and
								// onActivityResult sends the same attending post after RESULT_OK.
								if(session2.getPermissions().contains("rsvp_event")){
									final Request request2 = new Request(session2,
						    	            "/"+eventHashMap.get("eid")+"/attending",               
						    	            null,                         
						    	            HttpMethod.POST,                 
						    	            new Request.Callback(){         
						    	        public void onCompleted(Response response) 
						    	        {
						    	        	if(response.getError() == null){
							    	        	illBeThere.setTextColor(Color.parseColor("#0084F0"));
							    	        	illBeThere.addInnerShadow(0, -2, 0, Color.parseColor("#0084F0"));
												illBeThere.setStroke(0.5f, Color.parseColor("#0084F0"));
												attending=true;
						    	        	}
											progDialog.dismiss();
						    	        }                  
						    	    }); 
						    	    // The dialog stays up until this callback runs. A failed post
						    	    // leaves attending and the text style unchanged.
						    	    Request.executeBatchAsync(request2);
								}else{
									List<String> permissions = new ArrayList<String>();
									permissions.add("rsvp_event");
									Session.NewPermissionsRequest newPermissionsRequest
									    = new Session.NewPermissionsRequest(EventActivity.this, permissions);
									newPermissionsRequest.setRequestCode(100);
									newPermissionsRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
									session2.requestNewPublishPermissions(newPermissionsRequest);
								}
							}else{
								Session session2 = Session.getActiveSession();
								if(session2.getPermissions().contains("rsvp_event")){
									// A POST to /eid/declined marks the user as not going. On
									// success the text goes back to the yellow-green style and
									// attending becomes false.
									final Request request2 = new Request(session2,
						    	            "/"+eventHashMap.get("eid")+"/declined",               
						    	            null,                         
						    	            HttpMethod.POST,                 
						    	            new Request.Callback(){         
						    	        public void onCompleted(Response response) 
						    	        {
						    	        	if(response.getError() == null){
							    	        	illBeThere.setTextColor(Color.parseColor("#c7db24"));
							    	        	illBeThere.addInnerShadow(0, 0, 0, 0xc7db24);
												illBeThere.setStroke(0, 0xc7db24);
												attending=false;
						    	        	}
											progDialog.dismiss();
						    	        }                  
						    	    }); 
						    	    Request.executeBatchAsync(request2);
								}else{
									List<String> permissions = new ArrayList<String>();
									permissions.add("rsvp_event");
									Session.NewPermissionsRequest newPermissionsRequest
									    = new Session.NewPermissionsRequest(EventActivity.this, permissions);
									// Code 101 posts declined from onActivityResult, and only
									// when the permission flow returns RESULT_OK.
									newPermissionsRequest.setRequestCode(101);
									newPermissionsRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
									session2.requestNewPublishPermissions(newPermissionsRequest);
								}
							}
						}else{
							progDialog.dismiss();
						}
					}catch(Exception e){
						progDialog.dismiss();
					}

				}
				
			});
			
  
			// Touches on the scroll view are fed to the detector, and the listener returns
			// whatever onTouchEvent returns.
			gestureDetector = new GestureDetector(this, new MyGestureDetector());
	        gestureListener = new View.OnTouchListener(){

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return gestureDetector.onTouchEvent(event);
					}
	        	
	        };
	        mainscroll.setOnTouchListener(gestureListener);
		}
	 	
	 	/**
	 	 * Distances are in pixels and the velocity threshold is in pixels per second, as
	 	 * MotionEvent coordinates and fling velocities are.
	 	 */
	 	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	 		  private static final int SWIPE_MIN_DISTANCE = 100;
	 		  private static final int SWIPE_THRESHOLD_VELOCITY = 100;
	 		  private static final int SWIPE_MAX_OFF_PATH = 100;
	 		  @Override
	 		 public boolean onFling(MotionEvent e1, MotionEvent e2,
	 		   float velocityX, float velocityY) {
	 			 Log.e("onFling", "triggered");
	 		  try {
	 		   // Vertical drift over 100 pixels between the down and up events rejects the gesture
	 		   // before any horizontal test.
	 		   if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	 		    return false;
	 		   // right to left swipe
	 		   
	 		   if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
	 		     && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	 		   }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
	 		     && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	 		    onBackPressed();
	 		   }
	 		  } catch (Exception e) {
	 		   // nothing
	 		  }
	 		  // Returns false in every case, so the fling is never reported as consumed.
	 		  return false;
	 		 }
	 	}
	 
	 	/**
	 	 * Builds a loader configuration and display options on every call, resets the shared
	 	 * loader with them, then shows the image. The memory cache is 2 MB, and the disc cache is
	 	 * limited to 20 MB and 200 files under the app cache directory.
	 	 */
	 	void LoadEventImage(String image){
	 		File cacheDir = StorageUtils.getCacheDirectory(this);	 
	 		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
	 				.tasksProcessingOrder(QueueProcessingType.FIFO)
	 				.denyCacheImageMultipleSizesInMemory()
	 				.memoryCache(new LruMemoryCache(2 * 1024 * 1024))
	 				.memoryCacheSize(2 * 1024 * 1024)
	 		   		.discCache(new UnlimitedDiscCache(cacheDir))
			        .discCacheSize(20 * 1024 * 1024)
			        .discCacheFileCount(200)
	 		   		.discCacheFileNameGenerator(new HashCodeFileNameGenerator())
	 		   		.imageDownloader(new BaseImageDownloader(this))
	 		   		.imageDecoder(new BaseImageDecoder())                 
	 		   		.defaultDisplayImageOptions(DisplayImageOptions.createSimple())
	 		   		.enableLogging()
	 		   		.build();
	 		
	 		options = new DisplayImageOptions.Builder()
	 		.showStubImage(R.drawable.ic_stub)
	 		.showImageForEmptyUri(R.drawable.ic_empty)
	 		.showImageOnFail(R.drawable.ic_error)
	 		.cacheInMemory()
	 		.cacheOnDisc()
	 		.bitmapConfig(Bitmap.Config.RGB_565)
	 		.build();
	 		
	 		// init does not replace the configuration of an already initialised loader, so destroy
	 		// has to come first for the configuration above to apply.
	 		imageLoader.destroy();
	 		imageLoader.init(config);
	 		
 		   ImageView photographview = (ImageView)findViewById(R.id.eventimage);
      	   imageLoader.displayImage(image, photographview, options);
	 	 }
	 	/**
	 	 * Keeps the text after the first "T", then cuts at the last colon. For example,
	 	 * "21:00:00+0200" has its last colon at index 5, which gives "21:00".
	 	 */
	 	String StartTimeMaker(String eventtime){
			eventtime = eventtime.substring(eventtime.indexOf("T")+1);
			String TotalTime = eventtime.substring(0, eventtime.lastIndexOf(":"));
			return TotalTime;
		}
	 	 /**
	 	  * Each case first hands the result to the active session and then finishes the Graph step
	 	  * whose permission request used that code.
	 	  */
	 	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		    super.onActivityResult(requestCode, resultCode, data);

		    switch (requestCode) {
		    case 100:
			    // The result is passed to the active session first, whatever the result code, so it
			    // can finish the pending permission request before the Graph call runs.
			    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		    	// Only a granted request sends the attending post. Any other result just dismisses
		    	// the dialog the tap opened.
		    	if (resultCode == EventActivity.RESULT_OK) {
					Session session3 = Session.getActiveSession();
					final Request request3 = new Request(session3,
		    	            "/"+eventHashMap.get("eid")+"/attending",               
		    	            null,                         
		    	            HttpMethod.POST,                 
		    	            new Request.Callback(){         
		    	        public void onCompleted(Response response) 
		    	        {
		    	        	if(response.getError() == null){
			    	        	illBeThere.setTextColor(Color.parseColor("#0084F0"));
			    	        	illBeThere.addInnerShadow(0, -2, 0, Color.parseColor("#0084F0"));
								illBeThere.setStroke(0.5f, Color.parseColor("#0084F0"));
								attending=true;
		    	        	}
							progDialog.dismiss();
		    	        }                  
		    	    }); 
		    	    Request.executeBatchAsync(request3);
				}else{
					progDialog.dismiss();
				}
		    	
		    	break;
		    	
		    // Runs the attendance check whatever the result code, so a refused permission still
		    // ends with clickable set, once that check's callback runs.
		    case 50:
		    	Session session = Session.getActiveSession();
			    // The session read on the line above is the same active session that receives the
			    // result here, so the request below is built on it.
			    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			    
			    Request request = new Request(session,
	    	            "/"+eventHashMap.get("eid")+"/attending/"+MainActivity.userfbid,               
	    	            null,                         
	    	            HttpMethod.GET,                 
	    	            new Request.Callback(){         
	    	        public void onCompleted(Response response) 
	    	        {
	    	        	clickable = true;
	    	        	// Same rule as the check in onCreate: an error or an empty data array
	    	        	// means not attending.
	    	        	if(response.getError() != null || response.toString().contains("state={\"data\":[]}")){
	    	        		attending = false;
	    	        	}else{
	    	        		attending = true;
	    	        		illBeThere.setTextColor(Color.parseColor("#0084F0"));
	    	        		illBeThere.addInnerShadow(0, -2, 0, Color.parseColor("#0084F0"));
							illBeThere.setStroke(0.5f, Color.parseColor("#0084F0"));
	    	        	}
	    	        }                  
	    	    }); 
	    	    Request.executeBatchAsync(request);
			    
			    break;
		    
		    // Reached only from the declined branch of the RSVP tap, when rsvp_event was missing.
		    case 101:
		    	Session session2 = Session.getActiveSession();
			    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			    if (resultCode != EventActivity.RESULT_OK) {
			    	progDialog.dismiss();
			    	break;
			    }
			    
			    Request request2 = new Request(session2,
	    	            "/"+eventHashMap.get("eid")+"/declined",               
	    	            null,                         
	    	            HttpMethod.POST,                 
	    	            new Request.Callback(){         
	    	        public void onCompleted(Response response) 
	    	        {
	    	        	if(response.getError() == null){
		    	        	// On success this path sets the text to black with no shadow or
		    	        	// stroke, unlike the yellow-green style used by the direct declined
		    	        	// post.
		    	        	illBeThere.setTextColor(Color.parseColor("#000000"));
		    	        	illBeThere.addInnerShadow(0, 0, 0, 0);
							illBeThere.setStroke(0, 0);
		    	        	attending = false;
	    	        	}
	    	        	progDialog.dismiss();
	    	        }                  
	    	    }); 
	    	    Request.executeBatchAsync(request2);
			    
			    break;
		    }
	 	 }
}
