package garrovo.barapp.jukebox;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.text.Layout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that can draw an inner shadow inside its letters and a stroke around them. Zero
 * values (no shadow colour, no stroke width) turn each effect off.
 */
public class MagicTextView extends TextView {

	float shadowRadius, shadowDx, shadowDy;
	int shadowColor;
	float strokeWidth;
	int strokeColor;

	public MagicTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addInnerShadow(float radius, float dx, float dy, int color) {
		shadowRadius = radius;
		shadowDx = dx;
		shadowDy = dy;
		shadowColor = color;
		invalidate();
	}

	public void setStroke(float width, int color) {
		strokeWidth = width;
		strokeColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Layout layout = getLayout();
		if (layout == null || (shadowColor == 0 && strokeWidth <= 0))
			return;
		TextPaint paint = getPaint();
		int textColor = paint.getColor();
		canvas.save();
		canvas.translate(getCompoundPaddingLeft(), getTotalPaddingTop());

		if (shadowColor != 0) {
			// The shadow colour fills the letters, then the letters moved by (dx, dy) cut it
			// away, leaving it along the inner edges.
			int layer = canvas.saveLayer(null, null);
			paint.setColor(shadowColor);
			layout.draw(canvas);
			canvas.translate(shadowDx, shadowDy);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			if (shadowRadius > 0)
				paint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.NORMAL));
			layout.draw(canvas);
			paint.setXfermode(null);
			paint.setMaskFilter(null);
			canvas.restoreToCount(layer);
		}
		if (strokeWidth > 0) {
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(strokeWidth);
			paint.setColor(strokeColor);
			layout.draw(canvas);
			paint.setStyle(Paint.Style.FILL);
		}
		canvas.restore();
		paint.setColor(textColor);
	}
}
