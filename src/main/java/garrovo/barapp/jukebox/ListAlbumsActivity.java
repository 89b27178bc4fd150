/*
 * Lists photo albums handed over through the intent, showing each album's cover image and name.
 * onCreate copies each album's src_big into imageUrls, sets up the shared ImageLoader and attaches
 * ItemAdapter. A tap shows a progress dialog and calls startImagePagerActivity, which sends a
 * Facebook FQL query for that album's photos and, in its callback, opens GridViewImagesActivity
 * with their image URLs. A left-to-right fling on the main layout acts as Back.
 */
package garrovo.barapp.jukebox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class ListAlbumsActivity extends Activity {
	
	ProgressDialog progDialog;
	/**
	 * Holds cover URLs at the same indices as completeAlbumsList; its length sets the number of
	 * list rows.
	 */
	String[] imageUrls;
	DisplayImageOptions options;
	/**
	 * Each album map is read for aid, src_big and name.
	 */
	ArrayList<HashMap<String, String>> completeAlbumsList;
	/**
	 * Static and shared across instances; it must be set in onCreate before ItemAdapter inflates
	 * any row.
	 */
	private static LayoutInflater inflater=null;
	ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_listview);                
        RelativeLayout listmainlayout = (RelativeLayout)findViewById(R.id.listmainlayout);
        MainActivity.fixBackgroundRepeat(listmainlayout);
        inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);         
        
        Intent intent = getIntent();
		IntentList intentlist = (IntentList)intent.getSerializableExtra("arraylist");
		completeAlbumsList = intentlist.getList(); 
		
		// Sized to the album list, so an empty list gives an empty array and zero rows.
		imageUrls = new String[completeAlbumsList.size()];
				
		for(int i = 0; i < completeAlbumsList.size(); i++){
			
			imageUrls[i] = completeAlbumsList.get(i).get("src_big");
			
		}
        
        try{
	        
			File cacheDir = StorageUtils.getCacheDirectory(ListAlbumsActivity.this);			
	        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ListAlbumsActivity.this.getApplicationContext())
					.tasksProcessingOrder(QueueProcessingType.FIFO)
	                .denyCacheImageMultipleSizesInMemory()
	                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
	                .memoryCacheSize(2 * 1024 * 1024)
	                .discCache(new UnlimitedDiscCache(cacheDir))
	                .discCacheSize(20 * 1024 * 1024)
	                .discCacheFileCount(200)
	                .discCacheFileNameGenerator(new HashCodeFileNameGenerator())
	                .imageDownloader(new BaseImageDownloader(ListAlbumsActivity.this))
	                .imageDecoder(new BaseImageDecoder())
	                .defaultDisplayImageOptions(DisplayImageOptions.createSimple())
	                .enableLogging()
	                .build();
	        imageLoader.init(config);            
	        options = new DisplayImageOptions.Builder()            
	            .showStubImage(R.drawable.logo2)
	            .showImageForEmptyUri(R.drawable.ic_empty)
	            .showImageOnFail(R.drawable.ic_error)
	            .cacheInMemory()
	            .cacheOnDisc()
	            .bitmapConfig(Bitmap.Config.RGB_565)
	            .build();
			
	        ListView listView = (ListView) findViewById(R.id.list);

	        // The adapter reads imageUrls, so the copy loop above must run first.
	        listView.setAdapter(new ItemAdapter());                
	        
	        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// The dialog goes up before the asynchronous request starts. The callback
					// dismisses it on both success and failure. Back cancels it, and the callback
					// then opens nothing; touches outside do not.
					progDialog = ProgressDialog.show(ListAlbumsActivity.this, "Loading", "Please wait", true);
					progDialog.setCancelable(true);
					progDialog.setCanceledOnTouchOutside(false);
	                
					// The position is passed to the query method, which uses it as an index into
					// completeAlbumsList to find the album's aid.
					startImagePagerActivity(position);
	                
				}
			
	        });
	        	         
	        
        } catch (Exception e) {            
            e.printStackTrace();
        }
        
        // Wired after the try, so swipe-back works even when list setup fails.
        gestureDetector = new GestureDetector(ListAlbumsActivity.this, new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }  
        };
        
        listmainlayout.setOnTouchListener(gestureListener );
    }
	
	private GestureDetector gestureDetector;
    View.OnTouchListener gestureListener;
	
	/**
	 * Looks up the album's aid, sends an FQL query for its photos' pid and src_big, and in the
	 * callback turns the result into a URL array for GridViewImagesActivity.
	 */
	private void startImagePagerActivity(int position) {	               
		
				        String aid = completeAlbumsList.get(position).get("aid");
				        // Captures the dialog shown for this tap, so the callback checks that same
				        // dialog even if the field is reassigned later.
				        final ProgressDialog shownDialog = progDialog;
						// The aid is placed inside double quotes in the query string without any
						// escaping.
						String fqlQuery = "SELECT pid, src_big FROM photo WHERE aid=\"" + aid + "\"";
				        Bundle params = new Bundle();				        
				        params.putString("q", fqlQuery);						    
				        
					    // The session argument is null.
					    Request request = new Request(
				            null,
				             "/fql",
				             params,
				             HttpMethod.GET,
				             new Request.Callback(){					          										
									@Override
				                    public void onCompleted(Response response) {
				                        // A dialog that is no longer showing means the user
				                        // cancelled, so the result is dropped.
				                        if(!shownDialog.isShowing()){
				                        	return;
				                        }
				                        // A null graph object or a missing "data", "pid" or
				                        // "src_big" field throws; the catch dismisses the dialog
				                        // and opens nothing.
				                        try {
				                            GraphObject go  = response.getGraphObject();
				                            JSONObject  jso = go.getInnerJSONObject();	
				                            
				                            JSONArray files = new JSONArray();
				                            
				                            files = jso.getJSONArray("data");
				                            
				                            ArrayList<HashMap<String, String>> imagesList = new ArrayList<HashMap<String, String>>();
				                     
				                            for(int i = 0; i < files.length(); i++){									            		
				        			    		JSONObject c = files.getJSONObject(i);
				        	
				        			    		String pid = c.getString("pid");					            		
				        			            String sourcelink = c.getString("src_big");	
				        			                    			            				            			            
				        			            HashMap<String, String> map = new HashMap<String, String>();
				        	                    
				        	                    map.put("pid", pid);					            							            		
			            						
				        	                    map.put("src_big", sourcelink);
				        	                    	                    				            
				        	                    imagesList.add(map);		            		
				        		            }				                            
				                            				                            
				                            // This local array shadows the field of the same name,
				                            // so the album list's URLs stay unchanged.
				                            String[] imageUrls = new String[imagesList.size()];
				                            
									        for(int i = 0; i < imagesList.size(); i++){
									            	
									        	imageUrls[i] = imagesList.get(i).get("src_big");
									            	
									        }
									        progDialog.dismiss();									        
									        Intent i = new Intent(getApplicationContext(), GridViewImagesActivity.class);
									        // The photo URLs are passed in the same order as the
									        // query returned them.
									        i.putExtra("imageUrls", imageUrls);
									        startActivity(i);
									        
								        } catch (Exception e) {
								        	
								        	 progDialog.dismiss();
									         e.printStackTrace();
								        } 
				                    }
				                }
				            );
				        // Sends the request asynchronously, so this method returns before the
				        // callback runs.
				        Request.executeBatchAsync(request);
						
		
    }
	
	/**
	 * Replaces each of R, G and B with 0.33 times their sum and keeps alpha: a pixel of (90, 150,
	 * 210) becomes about (148, 148, 148).
	 */
	private void setBlackAndWhite(ImageView iv) {
	    ColorFilter colorFilter = new ColorMatrixColorFilter(new float[] {
	        0.33f, 0.33f, 0.33f, 0, 0,
	        0.33f, 0.33f, 0.33f, 0, 0,
	        0.33f, 0.33f, 0.33f, 0, 0,
	        0, 0, 0, 1, 0 });
	    iv.setColorFilter(colorFilter);
	}
	
	class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {			
			// Returns the album count, because imageUrls was filled with one entry per album.
			return imageUrls.length;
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
			View v = convertView;
			if(convertView == null){
				// Inflated without a parent view.
				v = inflater.inflate(R.layout.item_list_image, null);
				holder = new ViewHolder();
	            holder.text = (TextView)v.findViewById(R.id.listitemtext);
	            holder.image = (ImageView)v.findViewById(R.id.listitemimage);	            
	            v.setTag(holder);
			}else{
				holder=(ViewHolder)v.getTag();
			}			
			
			// Loaded from assets on every bind.
			Typeface tf=Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf");
			holder.text.setTypeface(tf);
		    try { 
		    	
		    	// Reads the URL and name by the same position; any exception is swallowed, leaving
		    	// a recycled row with its old content.
		    	imageLoader.displayImage(imageUrls[position], holder.image, options);
		        holder.text.setText(completeAlbumsList.get(position).get("name"));
		        
		    } catch (Exception e) {	
		    	
		    }
			
			return v;
		}
		
		private class ViewHolder {
	        public ImageView image;
	        public TextView text;
	    }
		
    }
	
	/**
	 * Same fling rule as the leaderboard screen: a left-to-right swipe with little vertical drift
	 * triggers Back.
	 */
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	    private static final int SWIPE_MAX_OFF_PATH = 100;
	    private static final int SWIPE_MIN_DISTANCE = 100;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 100;

	    @Override
	    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
	    	// Logs each fling at error level before any checks.
	    	Log.e("onFling", "triggered");
	        try {
	            if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
	                return false;
	            // right to left swipe is ignored
	            if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	            }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
	                
	            	onBackPressed();
	            }
	        } catch (Exception e) {
	        }
	        // Always returns false, so the fling is never marked as consumed.
	        return false;
	    }

	}
    
}
