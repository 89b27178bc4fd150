/*
 * Shows the next event from the list passed under the "arraylist" intent extra. Entry 0 of that
 * list supplies the cover image, the start date shown on a vertical label, and the map handed to
 * the booking and detail screens. The whole list is passed on to the full event list. The cover
 * loads through Universal Image Loader, configured in LoadEventImage. onWindowFocusChanged runs
 * after layout and sizes the event panel from the top bar's laid-out width. A left-to-right swipe
 * over the scroll view goes back.
 */
package garrovo.barapp.jukebox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class EventsActivity extends Activity{


	private GestureDetector gestureDetector;

	View.OnTouchListener gestureListener;

	/**
	 * Events as string maps read from the intent, with keys such as pic_cover and start_time;
	 * index 0 is treated as the next event everywhere in this class.
	 */
	ArrayList<HashMap<String, String>> eventsList;
	DisplayImageOptions options;
	ImageLoader imageLoader = ImageLoader.getInstance();
	

	/**
	 * Set in onWindowFocusChanged; it stays 0 until the window first gains or loses focus.
	 */
	int margin = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);


		setContentView(R.layout.activity_events);


		ScrollView mainscroll = (ScrollView)findViewById(R.id.eventsmainscroll);

		MainActivity.fixBackgroundRepeat(mainscroll);
		
		String font = "Roboto-Light.ttf";
		Typeface tf = Typeface.createFromAsset(getAssets(), font);

		TextView bookatabletext = (TextView)findViewById(R.id.bookatabletext);
		TextView upcomingeventstext = (TextView)findViewById(R.id.upcomingeventstext);
		VerticalTextView eventverticaltext = (VerticalTextView)findViewById(R.id.eventverticaltext);

		bookatabletext.setTypeface(tf);
		upcomingeventstext.setTypeface(tf);
		eventverticaltext.setTypeface(tf);

		// Base size 19 grows with screen width; see CalculateTextSizeByScreen for the formula.
		eventverticaltext.setTextSize(CalculateTextSizeByScreen(this, (float)19.0));




		// The extra must be an IntentList whose list has at least one entry, because entry 0 is
		// read below with no size check.
		IntentList intentlist = (IntentList) getIntent().getSerializableExtra("arraylist");
		eventsList = intentlist.getList();

		String nextEventImageLink = eventsList.get(0).get("pic_cover");

		LoadEventImage(nextEventImageLink);

		String date = eventsList.get(0).get("start_time");
		// DateMaker returns null when the date part of start_time does not parse as yyyy-MM-dd,
		// and that null goes straight to setText.
		eventverticaltext.setText(DateMaker(date));

		ImageView eventcover = (ImageView)findViewById(R.id.eventcover);

		eventcover.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The detail screen opens only when MainActivity.userfbid holds at least one
				// character; otherwise a tap on the cover does nothing.
				if( MainActivity.userfbid.length() >= 1 ){

					Intent i = new Intent(getApplicationContext(), EventActivity.class);

					i.putExtra("HashMap", eventsList.get(0));
					startActivity(i);
				}
			}
		});


		ImageView upcomingeventsbar = (ImageView)findViewById(R.id.upcomingeventsbar);

		// Same user-id test as the cover click; GONE also removes the bar's space from the layout
		// rather than just hiding it.
		if( MainActivity.userfbid.length() >= 1 ){
			upcomingeventsbar.setVisibility(View.VISIBLE);
			upcomingeventstext.setVisibility(View.VISIBLE);
		} else {
			upcomingeventsbar.setVisibility(View.GONE);
			upcomingeventstext.setVisibility(View.GONE);
		}

		upcomingeventsbar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(getApplicationContext(), ListEventsActivity.class);

				// Wraps the list in a new IntentList so it travels as a Serializable extra under
				// the same "arraylist" key this activity reads in onCreate.
				IntentList intentlist = new IntentList();
				intentlist.setList(eventsList);
				i.putExtra("arraylist", intentlist);

				startActivity(i);
			}
		});

		ImageView bookatablebar = (ImageView)findViewById(R.id.bookatablebar);

		bookatablebar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent i = new Intent(getApplicationContext(), BookTableActivity.class);
				i.putExtra("HashMap", eventsList.get(0));

				startActivity(i);
			}
		});


        // The scroll view hands each touch to the gesture detector, which calls
        // MyGestureDetector.onFling when a fling is recognised.
        gestureDetector = new GestureDetector(this, new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	
                return gestureDetector.onTouchEvent(event);
            }
        };

        mainscroll.setOnTouchListener(gestureListener);
	}	
	/**
	 * Treats a horizontal fling as a swipe when it moves more than 100 px along x at more than 100
	 * px/s, with at most 100 px of vertical drift.
	 */
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 100;
        private static final int SWIPE_MAX_OFF_PATH = 100;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
            	Log.e("onFling", "triggered");
                // More than 100 px of vertical travel makes the motion a scroll rather than a
                // swipe, so it is rejected before any horizontal test.
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                	

                } 
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	
                	// A left-to-right swipe, where the end x exceeds the start x by more than 100
                	// px, leaves the screen as the back key would.
                	onBackPressed();
                } 
            } catch (Exception e) {
                 // nothing
            }
            // Any exception in the checks above is ignored, and the fling is reported as not
            // handled in every case.
            return false;
        }

    }
	
	/**
	 * Runs when focus is gained and when it is lost, by which point views have their laid-out
	 * sizes, so getWidth is no longer 0.
	 */
	public void onWindowFocusChanged (boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);


		ImageView topbar = (ImageView)findViewById(R.id.topbar);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float width = metrics.widthPixels;
		float height = metrics.heightPixels;
		int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) width, View.MeasureSpec.EXACTLY);
		int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec((int) height, View.MeasureSpec.EXACTLY);
		topbar.measure(widthMeasureSpec, heightMeasureSpec);

		// With an EXACTLY spec the measured width equals the screen width, so margin is the screen
		// width minus the bar's laid-out width.
		margin = topbar.getMeasuredWidth()-topbar.getWidth();


		RelativeLayout nextevent = (RelativeLayout)findViewById(R.id.nextevent);
		RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams)nextevent.getLayoutParams();
		// Gives the event panel a height equal to the top bar's width, so it is as tall as the bar
		// is wide.
		l.height = topbar.getWidth();
		nextevent.setLayoutParams(l);
	}

	



	/**
	 * Builds a loader configuration and display options, initialises the shared ImageLoader with
	 * them, then starts loading the cover into the eventcover view.
	 */
	void LoadEventImage(String nextEventImageLink){

		File cacheDir = StorageUtils.getCacheDirectory(this);

		// Memory cache is capped at 2 MB with one size per image; the disc cache lives in the app
		// cache directory and is capped at 20 MB and 200 files named by URL hash.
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

		// While loading, the stub drawable is shown; a null or empty link shows ic_empty and a
		// failed load shows ic_error. RGB_565 uses 2 bytes per pixel.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.ic_stub) 
		.showImageForEmptyUri(R.drawable.ic_empty) 
		.showImageOnFail(R.drawable.ic_error) 
		.cacheInMemory()
		.cacheOnDisc()
		.bitmapConfig(Bitmap.Config.RGB_565)
		.build();

		// init must come before displayImage on the singleton.
		imageLoader.init(config);

		ImageView eventcover = (ImageView)findViewById(R.id.eventcover);
		imageLoader.displayImage(nextEventImageLink, eventcover, options);

	}

	/**
	 * Adds 2 units per 240 px of screen width to basesize: on a 480 px wide screen 480 / 240 * 2 =
	 * 4, so a base of 19 becomes 23; at 720 px it becomes 25.
	 */
	public static float CalculateTextSizeByScreen(Context context, float basesize) {		


		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		float newsize = metrics.widthPixels / 240.0f * 2.0f + basesize;

		return newsize;
	}

	/**
	 * Turns an ISO-style timestamp into the weekday name, day of month and month name, joined by
	 * spaces, by parsing the date and reading the words of Date.toString.
	 */
	public static String DateMaker(String time){

		String startTime = time;
		// Keeps only the part before the first 'T', so a value of the form yyyy-MM-ddTHH:mm:ss is
		// parsed as yyyy-MM-dd.
		if(startTime.contains("T")){

			startTime = startTime.substring(0, startTime.indexOf("T"));
		}

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd"); 
		try {

			Date thedate = dateFormat.parse(startTime);
			// Date.toString starts with a three-letter day name, a three-letter month name and a
			// two-digit day, each followed by a space, which the next lines peel off in that
			// order.
			String tmp = thedate.toString();

			String dayname = tmp.substring(0, tmp.indexOf(" "));
			tmp = tmp.substring(tmp.indexOf(" ")+1);		
			String month = tmp.substring(0, tmp.indexOf(" "));
			tmp = tmp.substring(tmp.indexOf(" ")+1);
			String day = tmp.substring(0, tmp.indexOf(" "));


			String date = "";

			// Each three-letter abbreviation expands to its full name; any other token is kept as
			// it stands.
			if(dayname.equalsIgnoreCase("Sun")){ date += "Sunday"; }
			else if(dayname.equalsIgnoreCase("Mon")){ date += "Monday"; }
			else if(dayname.equalsIgnoreCase("Tue")){ date += "Tuesday"; }
			else if(dayname.equalsIgnoreCase("Wed")){ date += "Wednesday"; }
			else if(dayname.equalsIgnoreCase("Thu")){ date += "Thursday"; }
			else if(dayname.equalsIgnoreCase("Fri")){ date += "Friday"; }
			else if(dayname.equalsIgnoreCase("Sat")){ date += "Saturday"; }
			else{ date += dayname; }

			// The day keeps the two-digit form from Date.toString, so single-digit days carry a
			// leading zero.
			date += " " + day + " ";

			if(month.equalsIgnoreCase("Jan")){ date += "January"; }
			else if(month.equalsIgnoreCase("Feb")){ date += "February"; }
			else if(month.equalsIgnoreCase("Mar")){ date += "March"; }
			else if(month.equalsIgnoreCase("Apr")){ date += "April"; }
			else if(month.equalsIgnoreCase("May")){ date += "May"; }
			else if(month.equalsIgnoreCase("Jun")){ date += "June"; }
			else if(month.equalsIgnoreCase("Jul")){ date += "July"; }
			else if(month.equalsIgnoreCase("Aug")){ date += "August"; }
			else if(month.equalsIgnoreCase("Sep")){ date += "September"; }
			else if(month.equalsIgnoreCase("Oct")){ date += "October"; }
			else if(month.equalsIgnoreCase("Nov")){ date += "November"; }
			else if(month.equalsIgnoreCase("Dec")){ date += "December"; }
			else{ date += month; }

			return date;

		} catch (ParseException e) {

			return null;
		}
	}

	/**
	 * Returns the text after the first 'T' up to the last ':', so a value ending in T20:30:00
	 * gives "20:30". Without a 'T' the whole string is used; without a ':' substring throws
	 * StringIndexOutOfBoundsException.
	 */
	String StartTimeMaker(String time){

		String startTime = time;

		startTime = startTime.substring(startTime.indexOf("T")+1);
		startTime = startTime.substring(0, startTime.lastIndexOf(":"));
		
		return startTime;
	}

}
