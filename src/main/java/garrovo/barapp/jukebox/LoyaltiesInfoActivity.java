/*
 * Shows a fixed text explaining jux in a scroll view. The text is set in the Roboto Light font
 * from assets, the background is tiled, and a swipe goes back.
 */
package garrovo.barapp.jukebox;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Explains how jux are earned and spent.
 */
public class LoyaltiesInfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loyaltiesinfo);
		ScrollView mainscroll = (ScrollView) findViewById(R.id.loyaltiesinfoscroll);
		MainActivity.fixBackgroundRepeat(mainscroll);
		TextView loyaltiesinfotext = (TextView) findViewById(R.id.loyaltiesinfotext);
		loyaltiesinfotext.setTypeface(Typeface.createFromAsset(getAssets(), "Roboto-Light.ttf"));

		// The detector sits on the scroll view, which holds the whole screen.
		new MyGestureDetector(this).attach(mainscroll);
	}
}
