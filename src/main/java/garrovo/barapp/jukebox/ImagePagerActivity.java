package garrovo.barapp.jukebox;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Shows the pictures of the IMAGES extra full screen, from IMAGE_POSITION on. A fling moves to
 * the next or the previous one; a left-to-right fling on the first goes back.
 */
public class ImagePagerActivity extends Activity {

	String[] imageUrls;
	int position;
	ImageView pagerimage;
	ImageLoader imageLoader = ImageLoader.getInstance();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_pager);
		imageUrls = getIntent().getStringArrayExtra("IMAGES");
		position = getIntent().getIntExtra("IMAGE_POSITION", 0);
		pagerimage = (ImageView) findViewById(R.id.pagerimage);
		showImage();

		new MyGestureDetector(this) {
			@Override
			void onRightToLeft() {
				if (position < imageUrls.length - 1) {
					position++;
					showImage();
				}
			}

			@Override
			void onLeftToRight() {
				if (position > 0) {
					position--;
					showImage();
				} else {
					super.onLeftToRight();
				}
			}
		}.attach(findViewById(R.id.pagermainlayout));
	}

	void showImage() {
		imageLoader.displayImage(imageUrls[position], pagerimage);
	}
}
