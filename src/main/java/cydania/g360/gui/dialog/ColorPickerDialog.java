/*
 * The dialog hosts a ColorPickerView and wraps the caller's listener so that reporting a colour
 * also dismisses the dialog. Touches on the ring, or anywhere outside the centre disk, recolour
 * the centre from the touch angle. Lifting a finger on the centre disk reports the centre's
 * current colour.
 */
package cydania.g360.gui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * Picks a colour on a hue ring; the circle in the middle shows the colour and a tap on it confirms
 * the colour to the listener.
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	private final OnColorChangedListener listener;
	private final int initialColor;

	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor) {
		super(context);
		this.listener = listener;
		this.initialColor = initialColor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(new ColorPickerView(getContext(), new OnColorChangedListener() {
			@Override
			public void colorChanged(int color) {
				listener.colorChanged(color);
				dismiss();
			}
		}, initialColor));
	}

	public static class ColorPickerView extends View {

		/**
		 * The seven stops are spread evenly over the sweep at 60° apart. The first and last are
		 * both red, so the ring has no seam where 360° meets 0°.
		 */
		private static final int[] HUES = { 0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00,
				0xFFFFFF00, 0xFFFF0000 };

		private final OnColorChangedListener listener;
		private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final int size;

		public ColorPickerView(Context context, OnColorChangedListener listener, int color) {
			super(context);
			this.listener = listener;
			// The view is a 200dp square: at density 2 it is 400 px wide, and the ring stroke is
			// 400/6, about 66.7 px.
			size = (int) (200 * context.getResources().getDisplayMetrics().density);
			ringPaint.setShader(new SweepGradient(0, 0, HUES, null));
			ringPaint.setStyle(Paint.Style.STROKE);
			ringPaint.setStrokeWidth(size / 6f);
			centerPaint.setColor(color);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// The measure specs are ignored, so the view always takes the fixed square size.
			setMeasuredDimension(size, size);
		}

		private float radius() {
			// The circle's path runs through the middle of the stroke, so the ring's outer edge
			// touches the view's edge. At 400 px this gives 200 − 33.3 = 166.7.
			return size / 2f - ringPaint.getStrokeWidth() / 2;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The origin moves to the centre, which matches the SweepGradient centred at (0,0) and
			// lets both circles be drawn at (0,0).
			canvas.translate(size / 2f, size / 2f);
			canvas.drawCircle(0, 0, radius(), ringPaint);
			canvas.drawCircle(0, 0, size / 6f, centerPaint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			float x = event.getX() - size / 2f;
			float y = event.getY() - size / 2f;
			// The hit test uses the same radius, size/6, as the drawn centre disk.
			boolean inCenter = Math.hypot(x, y) <= size / 6f;
			if (event.getAction() == MotionEvent.ACTION_UP && inCenter) {
				listener.colorChanged(centerPaint.getColor());
			} else if (!inCenter) {
				// the ring's gradient runs clockwise from 3 o'clock through the HUES
				float hue = (float) Math.toDegrees(Math.atan2(y, x));
				if (hue < 0)
					hue += 360;
				// Screen y points down, so the atan2 angle grows clockwise, while the stop colours
				// run with falling HSV hue. Hence the hue is 360 minus the angle. A touch straight
				// below the centre gives an angle of 90° and a hue of 270, halfway between the
				// magenta and blue stops.
				centerPaint.setColor(Color.HSVToColor(new float[] { (360 - hue) % 360, 1, 1 }));
				invalidate();
			}
			// Returning true keeps the whole gesture, so moves and the final up also come here.
			return true;
		}
	}
}
