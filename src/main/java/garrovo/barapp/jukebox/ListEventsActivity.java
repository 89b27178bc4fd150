/*
 * Lists event rows that arrive as an IntentList under the "arraylist" extra; each row is a map
 * with name, start_time and pic_cover. The adapter inflates one row layout per event. It writes
 * the name, with a date from EventsActivity.DateMaker below it, and loads the cover through the
 * shared image loader. A tap sends that row's map to EventActivity. Swipe detection is on both the
 * list and the layout around it.
 */
package garrovo.barapp.jukebox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Lists the upcoming events passed in the "arraylist" extra. A tap opens the event's details.
 */
public class ListEventsActivity extends Activity {

	ArrayList<HashMap<String, String>> eventsList;
	ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Static, so it is set again in each onCreate before the adapter reads it.
	 */
	private static LayoutInflater inflater = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_listview);
		RelativeLayout listmainlayout = (RelativeLayout) findViewById(R.id.listmainlayout);
		MainActivity.fixBackgroundRepeat(listmainlayout);
		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A missing extra gives null here and fails at getList.
		IntentList intentlist = (IntentList) getIntent().getSerializableExtra("arraylist");
		eventsList = intentlist.getList();

		ListView listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(new ItemAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(getApplicationContext(), EventActivity.class);
				// The map for this row; position is the plain list index, as getItem and getItemId
				// also return.
				i.putExtra("HashMap", eventsList.get(position));
				startActivity(i);
			}
		});

		new MyGestureDetector(this).attach(listView);
		// A second detector on the outer layout, so flings there count too and not only on the
		// rows.
		new MyGestureDetector(this).attach(listmainlayout);
	}

	class ItemAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return eventsList.size();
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
			View v = convertView;
			if (v == null)
				v = inflater.inflate(R.layout.item_list_image, null);
			TextView text = (TextView) v.findViewById(R.id.listitemtext);
			ImageView image = (ImageView) v.findViewById(R.id.listitemimage);

			// The font is loaded from assets each time a row is bound; it is not cached.
			text.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf"));
			HashMap<String, String> event = eventsList.get(position);
			// Two lines: the name, then start_time as DateMaker formats it.
			text.setText(event.get("name") + "\n" + EventsActivity.DateMaker(event.get("start_time")));
			imageLoader.displayImage(event.get("pic_cover"), image);
			return v;
		}
	}
}
