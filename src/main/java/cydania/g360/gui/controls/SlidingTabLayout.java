/*
 * setViewPager builds one TextView per adapter page into the inner TabStrip and hooks a page
 * listener that writes the selected index and scroll offset into the strip. TabStrip.onDraw reads
 * them and draws the bar, sliding it between tabs while a page is dragged. Tab taps go to the
 * pager, so the strip only follows pager events.
 */
package cydania.g360.gui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Tab strip above a ViewPager: one tab per page title, a coloured bar under the selected tab;
 * tapping a tab shows its page.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	private final TabStrip tabStrip;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener pageListener;
	private boolean distributeEvenly;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Filling the viewport keeps the strip at least as wide as this view, so weighted tabs can
		// share that width.
		setFillViewport(true);
		tabStrip = new TabStrip(context);
		addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	public void setSelectedIndicatorColors(int... colors) {
		tabStrip.colors = colors;
		tabStrip.invalidate();
	}

	public void setDistributeEvenly(boolean distributeEvenly) {
		this.distributeEvenly = distributeEvenly;
	}

	/**
	 * Builds the tabs from the pager's adapter, so the adapter must be set first.
	 */
	public void setViewPager(ViewPager pager) {
		tabStrip.removeAllViews();
		// Detaches from the old pager so it no longer moves this strip.
		if (viewPager != null && pageListener != null)
			viewPager.removeOnPageChangeListener(pageListener);
		pageListener = null;
		viewPager = pager;
		if (pager == null)
			return;
		pageListener = new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				tabStrip.selected = position;
				// offset is the fraction dragged toward the next page, which onDraw uses to slide
				// the bar.
				tabStrip.offset = positionOffset;
				tabStrip.invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				tabStrip.selected = position;
				tabStrip.offset = 0;
				tabStrip.invalidate();
				View tab = tabStrip.getChildAt(position);
				if (tab != null)
					smoothScrollTo(tab.getLeft(), 0);
			}
		};
		pager.addOnPageChangeListener(pageListener);
		PagerAdapter adapter = pager.getAdapter();
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, padding, padding, padding);
			tab.setTextColor(Color.WHITE);
			tab.setAllCaps(true);
			tab.setText(adapter.getPageTitle(i));
			final int page = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(page);
				}
			});
			// Weight 1 with width 0 splits the width equally; distributeEvenly therefore only
			// takes effect if it is set before setViewPager.
			LinearLayout.LayoutParams lp = distributeEvenly
					? new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tabStrip.addView(tab, lp);
		}
		// Starting selection, since no page event has fired yet.
		tabStrip.selected = pager.getCurrentItem();
	}

	private static class TabStrip extends LinearLayout {

		private final Paint paint = new Paint();
		private final int thickness;
		private int[] colors = { Color.WHITE };
		private int selected;
		private float offset;

		TabStrip(Context context) {
			super(context);
			// LinearLayout skips onDraw unless this is cleared.
			setWillNotDraw(false);
			thickness = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		}

		@Override
		protected void onDraw(Canvas canvas) {
			View tab = getChildAt(selected);
			if (tab == null)
				return;
			float left = tab.getLeft(), right = tab.getRight();
			View next = getChildAt(selected + 1);
			if (offset > 0 && next != null) {
				// Linear interpolation toward the next tab: offset 0.25 from a tab at 0–100 to one
				// at 100–250 gives a bar from 25 to 137.5.
				left += offset * (next.getLeft() - left);
				right += offset * (next.getRight() - right);
			}
			// Colours cycle by tab index: with three colours, tab 4 uses colors[1].
			paint.setColor(colors[selected % colors.length]);
			canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
		}
	}
}
