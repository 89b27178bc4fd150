/*
 * Shows a grid of photos whose URLs arrive in the "imageUrls" extra. The nested adapter makes one
 * cell per URL and has the shared image loader fill it. A tap passes the whole array and the
 * tapped index to ImagePagerActivity, which pages from there. A swipe detector on the grid lets a
 * left-to-right fling go back.
 */
package garrovo.barapp.jukebox;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows an album's photos (the "imageUrls" extra) in a grid. A tap opens the pager there.
 */
public class GridViewImagesActivity extends Activity {

	String[] imageUrls;
	ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gridview);
		MainActivity.fixBackgroundRepeat(findViewById(R.id.gridmainlayout));
		// The extra must be present, because getCount reads the array's length when the grid first
		// lays out.
		imageUrls = getIntent().getStringArrayExtra("imageUrls");

		GridView gridView = (GridView) findViewById(R.id.gridview);
		gridView.setAdapter(new ImageAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = new Intent(getApplicationContext(), ImagePagerActivity.class);
				i.putExtra("IMAGES", imageUrls);
				i.putExtra("IMAGE_POSITION", position);
				startActivity(i);
			}
		});

		new MyGestureDetector(this).attach(gridView);
	}

	class ImageAdapter extends BaseAdapter {

		@Override
		public int getCount() {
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
			// A recycled cell is reused as it is; only a new cell gets its scale type and size.
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				imageView = new ImageView(GridViewImagesActivity.this);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Cell height is a third of the screen width, so 1080 px across gives 360 px tall
				// cells.
				int size = getResources().getDisplayMetrics().widthPixels / 3;
				imageView.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
			}
			// Runs for new and recycled cells alike, so a reused cell is pointed at this
			// position's URL.
			imageLoader.displayImage(imageUrls[position], imageView);
			return imageView;
		}
	}
}
