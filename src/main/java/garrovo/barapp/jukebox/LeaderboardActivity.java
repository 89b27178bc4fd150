/*
 * Shows a leaderboard passed in through the intent as a list of string maps: every entry but the
 * last fills a row of the list, and the last entry fills a separate strip for the viewing user.
 * onCreate reads the list, picks the header image from LoyaltiesActivity.theCategory and scales it
 * to the screen width, sets up the shared ImageLoader singleton, fills the user strip and then
 * attaches ItemAdapter. Profile pictures come from the Facebook Graph picture endpoint for each
 * entry's fb_id. A left-to-right fling on the main layout acts as Back.
 */
package garrovo.barapp.jukebox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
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
import java.util.ArrayList;
import java.util.HashMap;

public class LeaderboardActivity extends Activity{

	
	/**
	 * Static, so it is shared by every instance; it is set in onCreate before the adapter is
	 * attached, and ItemAdapter.getView relies on it being non-null.
	 */
	private static LayoutInflater inflater=null;

	/**
	 * Each map is read by the keys fb_id, ac_id, rank, fb_name, fb_lastname and total_points; the
	 * last element is the viewing user, not a list row.
	 */
	ArrayList<HashMap<String, String>> leaderboardList;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Built inside onCreate's try block and passed to every displayImage call; it stays null if
	 * that block throws before it is assigned.
	 */
	DisplayImageOptions options;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leaderboard);                
        RelativeLayout listmainlayout = (RelativeLayout)findViewById(R.id.leaderboardlistmainlayout);
        MainActivity.fixBackgroundRepeat(listmainlayout);
        inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Intent intent = getIntent();
		// The caller must put an IntentList under "arraylist"; without it intentlist is null and
		// onCreate throws here, outside any try.
		IntentList intentlist = (IntentList)intent.getSerializableExtra("arraylist");
		leaderboardList = intentlist.getList();
		ImageView leaderboardheader = (ImageView) findViewById(R.id.leaderboardheader);
        // Matched without regard to case; any other category leaves whatever image the layout
        // already sets.
        if (LoyaltiesActivity.theCategory.equalsIgnoreCase("weekly")){
              leaderboardheader.setImageResource(R.drawable.header1);
        }else if(LoyaltiesActivity.theCategory.equalsIgnoreCase("alltime")){
            leaderboardheader.setImageResource(R.drawable.header2);
        }
        // Before the first layout pass getWidth and getHeight are 0, which as measure specs means
        // UNSPECIFIED, so the measured size is the drawable's own size.
        leaderboardheader.measure(leaderboardheader.getWidth(), leaderboardheader.getHeight());
        ViewGroup.LayoutParams params = leaderboardheader.getLayoutParams();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        // Keeps the image's aspect ratio at full screen width: a 640x160 drawable on a 1080 px
        // wide screen gives 1080 * 160 / 640 = 270 px.
        params.height = width * leaderboardheader.getMeasuredHeight() / leaderboardheader.getMeasuredWidth();
        leaderboardheader.setLayoutParams(params); 
        leaderboardheader.requestLayout();
        
        try{
	        
			File cacheDir = StorageUtils.getCacheDirectory(LeaderboardActivity.this);			
	        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(LeaderboardActivity.this.getApplicationContext())
					.tasksProcessingOrder(QueueProcessingType.FIFO)
	                .denyCacheImageMultipleSizesInMemory()
	                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
	                .memoryCacheSize(2 * 1024 * 1024)
	                .discCache(new UnlimitedDiscCache(cacheDir))
	                .discCacheSize(20 * 1024 * 1024)
	                .discCacheFileCount(200)
	                .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
	                .imageDownloader(new BaseImageDownloader(LeaderboardActivity.this))
	                .imageDecoder(new BaseImageDecoder())
	                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
	                .enableLogging()
	                .build();
	        // Initialises the process-wide ImageLoader singleton that the imageLoader field refers
	        // to.
	        imageLoader.init(config);            
	        options = new DisplayImageOptions.Builder()            
	            .showStubImage(R.drawable.ic_stub)
	            .showImageForEmptyUri(R.drawable.ic_empty)
	            .showImageOnFail(R.drawable.ic_error)
	            .cacheInMemory()
	            .cacheOnDisc()
	            .bitmapConfig(Bitmap.Config.RGB_565)
	            .build();
			Typeface tf=Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
			TextView youtext 						= (TextView)findViewById(R.id.youtext);
			TextView leaderboardpositionyou			= (TextView)findViewById(R.id.leaderboardpositionyou);
	    	ImageView leaderboardimageyou			= (ImageView)findViewById(R.id.leaderboardimageyou);
	    	TextView leaderboardnameyou		 	 	= (TextView)findViewById(R.id.leaderboardnameyou);
	    	TextView leaderboardscoreyou		 	= (TextView)findViewById(R.id.leaderboardscoreyou);
	    	youtext.setTypeface(tf, Typeface.BOLD);
	    	leaderboardnameyou.setTypeface(tf);	    	
	    	leaderboardscoreyou.setTypeface(tf, Typeface.BOLD);
	    	leaderboardpositionyou.setTypeface(tf, Typeface.BOLD);
	    	
	    	// Shows the stub first, so the strip has an image while the download runs or if the
	    	// fb_id check throws.
	    	leaderboardimageyou.setImageResource(R.drawable.ic_stub);
	    	
	    	// An empty list makes get(-1) throw, and a missing key gives a null string; both land
	    	// in the catch, which hides the user strip.
	    	try{
		    	
		    	// An entry with both ids empty stands for no signed-in user, so the strip is
		    	// removed rather than filled with blanks.
		    	if(leaderboardList.get(leaderboardList.size()-1).get("fb_id").equalsIgnoreCase("")
		    			&& leaderboardList.get(leaderboardList.size()-1).get("ac_id").equalsIgnoreCase("")){
		    		RelativeLayout leaderboardbottomrelative	= (RelativeLayout)findViewById(R.id.leaderboardbottomrelative);
		    		leaderboardbottomrelative.setVisibility(View.GONE);
		    	}else{
		    	
			    	// Any non-empty fb_id loads a 320x320 Graph profile picture. An empty id keeps
			    	// the stub.
			    	if(leaderboardList.get(leaderboardList.size()-1).get("fb_id").length() >= 1){				    		
				    	imageLoader.displayImage(
			            		"https://graph.facebook.com/"
			                	+ leaderboardList.get(leaderboardList.size()-1).get("fb_id")
			                	+ "/picture?width=320&height=320",
			                	leaderboardimageyou,
			                	options);
			    	}else{
			    		leaderboardimageyou.setImageResource(R.drawable.ic_stub);
			    	}
			    	// The last index equals the number of list rows, so with fewer than nine rows
			    	// the rank gets a leading space for alignment: with size 5, rank 4 shows as "
			    	// 4.".
			    	if ((leaderboardList.size()-1) < 9){
			        	leaderboardpositionyou.setText(" " +  leaderboardList.get(leaderboardList.size()-1).get("rank") + ".");
			        }else if((leaderboardList.size()-1) >= 9){
			        	leaderboardpositionyou.setText(leaderboardList.get(leaderboardList.size()-1).get("rank") + ".");
			        }
			        leaderboardpositionyou.setGravity(Gravity.CENTER);
			        
			    	leaderboardnameyou.setText(leaderboardList.get(leaderboardList.size()-1).get("fb_name") + " " + leaderboardList.get(leaderboardList.size()-1).get("fb_lastname"));
			    	leaderboardscoreyou.setText(leaderboardList.get(leaderboardList.size()-1).get("total_points") + " jux");
		    	}
	    	}catch(Exception ex){
	    		RelativeLayout leaderboardbottomrelative	= (RelativeLayout)findViewById(R.id.leaderboardbottomrelative);
	    		leaderboardbottomrelative.setVisibility(View.GONE);
	    	}
	    	
	    	ListView listView = (ListView) findViewById(R.id.list);
	        
	        ColorDrawable color = new ColorDrawable(getResources().getColor(android.R.color.white));              
	        
	        listView.setSelector(color);

	        // The adapter reads leaderboardList directly, so the list must be filled before this
	        // line.
	        listView.setAdapter(new ItemAdapter());                
	        
	        listView.setSelector(android.R.color.transparent);	        	         
	        
        } catch (Exception e) {            
            e.printStackTrace();
        }	
        // Placed after the try, so swipe-back is wired even when image or list setup fails.
        gestureDetector = new GestureDetector(LeaderboardActivity.this, new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }  
        };
        
        // Only the outer layout gets the listener, so flings that the ListView consumes do not
        // reach it.
        listmainlayout.setOnTouchListener(gestureListener );
    }
    private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
    
    
    /**
     * Binds rows 0 to size-2 of leaderboardList, leaving out the last entry, which belongs to the
     * user strip.
     */
    class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			
			// One fewer than the list size, because the final entry is shown in the user strip
			// instead.
			return leaderboardList.size()-1;
		}

		@Override
		public Object getItem(int position) {			
			return position;
		}

		@Override
		public long getItemId(int position) {			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View vi=convertView;
			if(convertView==null){
				// Inflated without a parent, so the row's root layout params from the XML are not
				// applied.
				vi = inflater.inflate(R.layout.item_leaderboard_list, null);
				holder = new ViewHolder();
				holder.leaderboardposition	= (TextView) vi.findViewById(R.id.leaderboardposition);
		    	holder.image				= (ImageView) vi.findViewById(R.id.leaderboardimage);
		    	holder.background			= (ImageView) vi.findViewById(R.id.leaderboardbackground);
		    	holder.name		 	 		= (TextView) vi.findViewById(R.id.leaderboardname);
		    	holder.score		 		= (TextView) vi.findViewById(R.id.leaderboardscore);		        
		        vi.setTag(holder);
			}else{
				holder=(ViewHolder)vi.getTag();
			}			
			
			// Loaded from assets on every bind, including for recycled rows.
			Typeface tf=Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
			holder.name.setTypeface(tf);
			holder.score.setTypeface(tf, Typeface.BOLD);
			holder.leaderboardposition.setTypeface(tf, Typeface.BOLD);
			
			// Resets the image because a recycled row still holds the previous row's picture until
			// the new load finishes.
			holder.image.setImageResource(R.drawable.ic_stub);
			
			// Only the first row gets the distinct top background; every later row uses the plain
			// one.
			if (position == 0) {
				holder.background.setImageResource(R.drawable.person_list_top);
			} else {
				holder.background.setImageResource(R.drawable.person_list);
			}	
			
		    // A missing key makes a call on null throw; the catch swallows it and leaves the row
		    // partly filled from its previous use.
		    try {
		    	if (leaderboardList.get(position).get("fb_id").length() >= 1){		    		
		    		imageLoader.displayImage(
		            		"https://graph.facebook.com/"
		                	+ leaderboardList.get(position).get("fb_id")
		                	+ "/picture?width=320&height=320",
		                	holder.image,
		                	options);
		    	}else{
		    		holder.image.setImageResource(R.drawable.ic_stub);
		    	}
		    	// The first nine rows and any unranked "-" entry get a leading space; from
		    	// position 9 on, numbered ranks are written unpadded.
		    	if (position < 9 || leaderboardList.get(position).get("rank").equalsIgnoreCase("-")){
		        	holder.leaderboardposition.setText(" " +  leaderboardList.get(position).get("rank") + ".");
		        }else if(position >= 9 && !(leaderboardList.get(position).get("rank").equalsIgnoreCase("-"))){
		        	holder.leaderboardposition.setText(leaderboardList.get(position).get("rank") + ".");
		        }
		    	holder.leaderboardposition.setGravity(Gravity.CENTER);
		    	holder.name.setText(leaderboardList.get(position).get("fb_name") + " " + leaderboardList.get(position).get("fb_lastname"));
		    	holder.score.setText(leaderboardList.get(position).get("total_points") + " jux");
		    } catch (Exception e) {	
		    	
		    }
			
			return vi;
		}
		
		private class ViewHolder {
	    	public TextView leaderboardposition;
	    	public ImageView image;
	    	public ImageView background;
	    	public TextView name;
	    	public TextView score;
	    }
		
    }
	/**
	 * Treats a mostly horizontal left-to-right fling as a request to go back; all other flings do
	 * nothing.
	 */
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    private static final int SWIPE_MAX_OFF_PATH = 100;
	    private static final int SWIPE_MIN_DISTANCE = 100;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 100;

	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	        try {
	            // Drift over 100 px vertically means the gesture is not a horizontal swipe, so it
	            // is dropped.
	            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	                return false;
	            // right to left swipe is ignored
	            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                
	            	// Example: a start x of 50, an end x of 300, 20 px of vertical drift and a
	            	// velocityX of 800 pass every check, so Back is triggered.
	            	onBackPressed();
	            }
	        } catch (Exception e) {
	        }
	        // Every path returns false, so the fling is never reported as consumed.
	        return false;
	    }

	}
    
}
