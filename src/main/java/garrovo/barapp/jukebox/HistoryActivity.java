/*
 * Lists a points history passed as an IntentList under the "arraylist" extra. The inner adapter
 * renders each string map as either a redemption row or a gain row, with its date shown day first.
 * onCreate stores the list and the shared inflater before attaching the adapter, since getView
 * reads both. A left-to-right swipe on the root layout goes back, with the same thresholds as the
 * events screen.
 */
package garrovo.barapp.jukebox;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class HistoryActivity extends Activity{

	
	private GestureDetector gestureDetector;
	
	View.OnTouchListener gestureListener;
	
	/**
	 * Rows read from the intent; each map holds points and date, plus either name for a redemption
	 * or code_type or type for a gain.
	 */
	ArrayList<HashMap<String, String>> historyList;
	
	ImageLoader imageLoader=ImageLoader.getInstance();

    DisplayImageOptions options;

    /**
     * Static, assigned in onCreate and used by every getView call, so the adapter works only after
     * onCreate has run.
     */
    private static LayoutInflater inflater = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_listview);
		
		RelativeLayout listmainlayout = (RelativeLayout)findViewById(R.id.listmainlayout);
		
		MainActivity.fixBackgroundRepeat(listmainlayout);
		
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		IntentList intentlist = (IntentList) getIntent().getSerializableExtra("arraylist");
		historyList = intentlist.getList();
		
		// Any exception while wiring the list is printed and swallowed, so the gesture setup below
		// still runs.
		try {
    	
	        ListView listView = (ListView)findViewById(R.id.list);
	    	ColorDrawable color = new ColorDrawable(getResources().getColor(android.R.color.white));
	        listView.setSelector(color);
	        listView.setAdapter(new ItemAdapter());  
	    	// This second setSelector call replaces the white drawable set above, so the selector
	    	// in effect is the transparent one.
	    	listView.setSelector(android.R.color.transparent);
    	
    	} catch (Exception e) {

            e.printStackTrace();
        }
		
		
		gestureDetector = new GestureDetector(this, new MyGestureDetector());
        gestureListener = new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
            	
                return gestureDetector.onTouchEvent(event);
            }
        };		
        
		listmainlayout.setOnTouchListener(gestureListener);
	}
	
	/**
	 * Same fling rules as in EventsActivity: more than 100 px of vertical drift rejects the
	 * motion, and a left-to-right swipe of more than 100 px at more than 100 px/s calls
	 * onBackPressed.
	 */
	public class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        private static final int SWIPE_MIN_DISTANCE = 100;
        private static final int SWIPE_MAX_OFF_PATH = 100;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            try {
            	Log.e("onFling", "triggered");
                if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                    return false;
                // right to left swipe
                if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {

                	

                } 
                else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                	
                	onBackPressed();
                } 
            } catch (Exception e) {
                 // nothing
            }
            return false;
        }

    }
	
	/**
	 * Swaps yyyy-MM-dd into dd-MM-yyyy by splitting at the first two dashes; everything after the
	 * second dash is kept as the day. Input without two dashes makes substring throw.
	 */
	String DateInverter(String date){
		
		String tmp = date;
		
		String year = tmp.substring(0, tmp.indexOf("-"));
		tmp = tmp.substring(tmp.indexOf("-")+1);
		String month = tmp.substring(0, tmp.indexOf("-"));
		tmp = tmp.substring(tmp.indexOf("-")+1);
		String day = tmp;
		
		String result = day+"-"+month+"-"+year;
		
		return result;
	}
	
	/**
	 * Returns the text after the first 'T' up to the last ':', so a value ending in T20:30:00
	 * gives "20:30"; with no ':' substring throws.
	 */
	String StartTimeMaker(String time){
		
		String startTime = time;

		startTime = startTime.substring(startTime.indexOf("T")+1);
		startTime = startTime.substring(0, startTime.lastIndexOf(":"));
				
		return startTime;
	}
	
	/**
	 * Adapts historyList to rows of item_news_list, one row per map, in list order.
	 */
	class ItemAdapter extends BaseAdapter {
		
        @Override
		public int getCount() {

		return historyList.size();

		}

		@Override
		public Object getItem(int position) {
			// The position itself, boxed as an Integer, stands in for the item; callers get no map
			// from here.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			
			View vi=convertView;
			
			ViewHolder holder;
			
			// A new row is inflated and its child views are cached in a ViewHolder tag; recycled
			// rows reuse that holder instead of calling findViewById again.
			if (convertView == null) {
				
				vi = inflater.inflate(R.layout.item_news_list, null);
				
				holder = new ViewHolder();
				
				holder.relativemiddle = (RelativeLayout) vi.findViewById(R.id.newslistitemrelative);
				holder.relativeleft = (RelativeLayout) vi.findViewById(R.id.newslistitemleft);
				holder.relativeright = (RelativeLayout) vi.findViewById(R.id.newslistitemright);
				
				holder.title = (TextView) vi.findViewById(R.id.newslistitemtitle);
				holder.text = (TextView) vi.findViewById(R.id.newslistitemtext);
						
				vi.setTag(holder);
				
			}else{
				
				holder = (ViewHolder) vi.getTag();
			}
  
			
			String font = "Roboto-Light.ttf";
			Typeface tf = Typeface.createFromAsset(getAssets(), font);
			
			holder.text.setTypeface(tf);
			holder.title.setTypeface(tf, Typeface.BOLD);
			
			// A non-null name marks a redemption: right-aligned text, left panel shown, right
			// panel hidden and a drawable background.
			if(historyList.get(position).get("name")!=null){
				holder.text.setText(historyList.get(position).get("points") +" jux redeemed for "+historyList.get(position).get("name").toLowerCase());
				holder.title.setGravity(Gravity.RIGHT);
				holder.title.setTextColor(Color.parseColor("#e6e6e6"));
				holder.text.setGravity(Gravity.RIGHT);
				holder.text.setTextColor(Color.parseColor("#c6c6c6"));
				holder.relativeleft.setVisibility(View.VISIBLE);
				holder.relativeright.setVisibility(View.GONE);
				// Both branches set gravity, colours, panel visibility and background, because a
				// recycled row would otherwise keep the style of the row it last showed.
				holder.relativemiddle.setBackgroundResource(R.drawable.background);
			}else{
				// code_type takes priority over type for the gain label; points must not be null,
				// because equalsIgnoreCase is called on it.
				if(historyList.get(position).get("code_type")!=null){
					if(historyList.get(position).get("points").equalsIgnoreCase("1")){
						holder.text.setText(historyList.get(position).get("points") +" jux gained by "+historyList.get(position).get("code_type"));
					}else{
						holder.text.setText(historyList.get(position).get("points") +" jux gained by "+historyList.get(position).get("code_type"));
					}
				}else{
					if(historyList.get(position).get("points").equalsIgnoreCase("1")){
						holder.text.setText(historyList.get(position).get("points") +" jux gained by "+historyList.get(position).get("type"));
					}else{
						holder.text.setText(historyList.get(position).get("points") +" jux gained by "+historyList.get(position).get("type"));
					}
				}
				holder.title.setGravity(Gravity.LEFT);
				holder.title.setTextColor(Color.parseColor("#0e0e10"));
				holder.text.setGravity(Gravity.LEFT);
				holder.text.setTextColor(Color.parseColor("#252525"));
				holder.relativeleft.setVisibility(View.GONE);
				holder.relativeright.setVisibility(View.VISIBLE);
				holder.relativemiddle.setBackgroundColor(Color.parseColor("#c7db24"));
			}
			
			// Keeps the date field up to its first space and then reorders it day first; a date
			// with no space makes substring throw.
			String tmp = historyList.get(position).get("date");
			tmp = tmp.substring(0, tmp.indexOf(" "));
			tmp = DateInverter(tmp);
			
			holder.title.setText(tmp);
			
			return vi;
		
		}
		
		private class ViewHolder {
			
			public RelativeLayout relativeright;
			public RelativeLayout relativeleft;
			public RelativeLayout relativemiddle;
			
			public TextView title;
			public TextView text;

        }        
	}
	
	
}
