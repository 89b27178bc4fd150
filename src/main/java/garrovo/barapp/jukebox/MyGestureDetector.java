package garrovo.barapp.jukebox;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The swipe rule of the screens that have no detector of their own: a fling of more than 100 px
 * at over 100 px/s with no more than 100 px of vertical drift. Left to right goes back; right to
 * left does nothing unless the screen says otherwise.
 */
class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MAX_OFF_PATH = 100;
	private static final int SWIPE_THRESHOLD_VELOCITY = 100;

	private final Activity activity;

	MyGestureDetector(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if (e1 == null || Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH
				|| Math.abs(velocityX) <= SWIPE_THRESHOLD_VELOCITY)
			return false;
		if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE)
			onRightToLeft();
		else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE)
			onLeftToRight();
		return false;
	}

	void onRightToLeft() {
	}

	void onLeftToRight() {
		activity.onBackPressed();
	}

	/**
	 * Passes the view's touches to a detector with this rule.
	 */
	void attach(View view) {
		final GestureDetector gestureDetector = new GestureDetector(activity, this);
		view.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
	}
}
