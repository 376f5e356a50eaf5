/*
 * Base popup that holds an ordered list of QuickAction entries and shows them next to an anchor.
 * Callers set a content view, add actions and choose a view mode, then call one of the show
 * methods. Each show turns the anchor into a screen rectangle and has the subclass rebuild its
 * rows when the list has changed. It then calls the subclass's onMeasureAndLayout, which must
 * report a position through setWidgetSpecs, picks an arrow view and an animation style, and
 * displays the window there. Clicks are reported through OnQuickActionClickListener with the
 * action's list position.
 */
package cydania.g360.gui.controls;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import cydania.g360.R;
import cydania.g360.util.Logger;

import java.util.ArrayList;
import java.util.List;

public abstract class QuickActionWidget extends PopupWindow {

	/**
	 * Placement modes used by the subclass layout, by show to hide the arrows in center mode, and
	 * by the animation choice.
	 */
	public static final int MODE_DROP_DOWN = 1;
	public static final int MODE_DROP_UP = 2;
	public static final int MODE_POPUP_CENTER = 3;
	public static final int MODE_RIGHT = 4;

	/**
	 * Arrow placements stored by setArrowPosition and read by showArrow; QuickActionBar passes
	 * them as literal numbers, so these values must stay as they are.
	 */
	protected static final int ARROW_POS_LEFT = 1;
	protected static final int ARROW_POS_CENTER = 3;
	protected static final int ARROW_POS_RIGHT = 2;
	protected static final int ARROW_POS_TOP = 4;
	protected static final int ARROW_POS_BOTTOM = 5;

	/**
	 * Bit that setWidgetSpecs sets in mPrivateFlags and show checks after layout.
	 */
	private static final int MEASURE_AND_LAYOUT_DONE = 0x2;

	public interface OnQuickActionClickListener {
		void onQuickActionClicked(QuickActionWidget widget, int position);
	}
	
	/**
	 * Screen size is read once in the constructor and reused by every later layout.
	 */
	private int mScreenHeight;
	private int mScreenWidth;
	private Context mContext;

	private int mode;
	private int arrowPosition;
	private int mArrowOffsetY;
	private int mArrowOffsetX;
	private int mOffsetX;
	private int mOffsetY;

	private int mPopupY;
	private int mPopupX;

	/**
	 * Set when actions are added or cleared; nothing in this class sets it back to false, so once
	 * set, every later show rebuilds the rows.
	 */
	private boolean mIsDirty;
	/**
	 * True when the popup sits above the anchor; showArrow then uses LLQABarArrowDown instead of
	 * LLQABarArrowUp.
	 */
	private boolean mIsOnTop;
	private boolean mDismissOnClick;

	private int mPrivateFlags;

	private OnQuickActionClickListener mOnQuickActionClickListener;

	/**
	 * Anchor rectangle in screen coordinates, kept between shows; a show with a null anchor reuses
	 * the previous one.
	 */
	protected final Rect mRect = new Rect();
	private final int[] mLocation = new int[2];

	/**
	 * This list is passed by reference to populateQuickActions, so a subclass that edits its
	 * argument changes it here.
	 */
	private List<QuickAction> mQuickActions = new ArrayList<QuickAction>();

	public QuickActionWidget(Context context) {
		super(context);

		mContext = context;

		initializeDefault();

		// Together with the background drawable set in show, these settings let a touch outside
		// the popup dismiss it.
		setFocusable(true);
		setTouchable(true);
		setOutsideTouchable(true);
		setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
		setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
		
		 WindowManager window = (WindowManager)
		 mContext.getSystemService(Context.WINDOW_SERVICE);
		 mScreenWidth = window.getDefaultDisplay().getWidth();
		 mScreenHeight = window.getDefaultDisplay().getHeight();
	}

	
	/**
	 * Setter for QuickActionWidget's content. Must be called prior to any call
	 * to show().
	 * 
	 * @param layoutResID
	 *            Layout id to be set for this widget.
	 */
	public void setContentView(int layoutResID) {
		// Inflated without a parent, so the layout parameters on the XML root are not applied.
		LayoutInflater inflator = LayoutInflater.from(mContext);
		setContentView(inflator.inflate(layoutResID, null));
		
	}
	
	 
	
	/**
	 * Defaults are dismiss on click, drop-down mode with a left arrow, an arrow X offset of 20, no
	 * arrow Y offset, and screen-edge offsets of 10.
	 */
	private void initializeDefault() {
		mDismissOnClick = true; //default
		mArrowOffsetY = 0;
		mArrowOffsetX = 20;
		mOffsetX = 10;
		mOffsetY = 10;
		mode = QuickActionWidget.MODE_DROP_DOWN;
		arrowPosition = QuickActionWidget.ARROW_POS_LEFT;
		
		
	}

	public int getArrowOffsetY() {
		return mArrowOffsetY;
	}

	public void setArrowOffsetY(int arrowOffsetY) {
		mArrowOffsetY = arrowOffsetY;
	}

	public int getArrowOffsetX() {
		return mArrowOffsetX;
	}

	protected int getScreenWidth() {
		return mScreenWidth;
	}

	protected int getScreenHeight() {
		return mScreenHeight;
	}

	protected int getViewMode() {
		return mode;
	}

	/**
	 * set how the bar should popup
	 * <ul>
	 * <li>MODE_DROP_DOWN</li>
	 * <li>MODE_DROP_UP</li>
	 * <li>MODE_POPUP_CENTER</li>
	 * <li>MODE_RIGHT</li>
	 * </ul>
	 * 
	 * @param mode
	 */
	public void setViewMode(int mode) {
		this.mode = mode;
	}

	public boolean getDismissOnClick() {
		return mDismissOnClick;
	}

	public void setDismissOnClick(boolean dismissOnClick) {
		mDismissOnClick = dismissOnClick;
	}

	public void addQuickAction(QuickAction quickAction) {
		// Null is ignored and duplicates are kept; either addition marks the list for rebuilding.
		if (quickAction != null) {
			mQuickActions.add(quickAction);
			mIsDirty = true;
		}
	}

	public int size() {
		return mQuickActions.size();
	}

	public QuickAction getQuickAction(int index) {
		// Returns null for -1 or for an index at or past the end.
		if (index != -1 && index < mQuickActions.size()) {
			return mQuickActions.get(index);
		}
		return null;
	}

	/**
	 * Returns the first action whose title is non-empty and equal to the given one, so an empty
	 * title never matches.
	 */
	public QuickAction getQuickActionByTitle(String title) {
		for (QuickAction temp : mQuickActions) {
			if (!TextUtils.isEmpty(temp.getmTitle())) {
				if (temp.getmTitle().equals(title))
					return temp;
			}
		}
		return null;
	}

	/**
	 * Returns the first action whose id equals the given one, skipping actions that have no id.
	 */
	public QuickAction getQuickActionById(String id) {
		for (QuickAction temp : mQuickActions) {
			if (temp.getId() != null) {
				if (temp.getId().equals(id))
					return temp;
			}
		}
		return null;
	}

	public void clearAllQuickActions() {
		// Marks the list dirty only when something was removed, so clearing an empty list forces
		// no rebuild.
		if (!mQuickActions.isEmpty()) {
			mQuickActions.clear();
			mIsDirty = true;
		}
	}

	protected Context getContext() {
		return mContext;
	}

	/**
	 * Shows the popup window anchored to the given view.
	 * 
	 * @param anchor
	 *            A view that will be use to anchor this popup
	 */
	public void show(View anchor) {
		final View contentView = getContentView();
		if (null == contentView) {
			throw new IllegalStateException(
					"You need to set the content view using the setContentView method");
		}

		// Color 0 is fully transparent; PopupWindow needs a background drawable for outside-touch
		// dismissal.
		final Drawable background = new ColorDrawable(0);
		setBackgroundDrawable(background);

		if (anchor != null) {
			final int[] location = mLocation;
			// The on-screen position plus the view's size gives the rectangle, e.g. an anchor at
			// (100, 200) sized 60 by 40 becomes (100, 200, 160, 240).
			anchor.getLocationOnScreen(location);
			mRect.set(location[0], location[1], location[0] + anchor.getWidth(),
					location[1] + anchor.getHeight());
			if (mIsDirty) {
				// Old rows are cleared before the rebuild so the subclass starts from an empty
				// container.
				clearQuickActions();
				populateQuickActions(mQuickActions);
			}
		}

		onMeasureAndLayout(mRect, anchor, contentView);
		// mPrivateFlags is only ever OR-ed, so after the first successful layout this check always
		// passes.
		if ((mPrivateFlags & MEASURE_AND_LAYOUT_DONE) != MEASURE_AND_LAYOUT_DONE) {
			throw new IllegalStateException(
					"onMeasureAndLayout() did not set the widget specification by calling"
							+ " setWidgetSpecs()");
		}
		// Center mode has no anchor side, so both arrow views are hidden.
		if (mode != QuickActionWidget.MODE_POPUP_CENTER)
			this.showArrow();
		else {
			contentView.findViewById(R.id.LLQABarArrowUp).setVisibility(View.GONE);
			contentView.findViewById(R.id.LLQABarArrowDown).setVisibility(View.GONE);
		}

		prepareAnimationStyle();
		
		
		
		// Any exception while showing is logged and swallowed, so show returns normally.
		try {
			this.showAtLocation(anchor, Gravity.NO_GRAVITY, mPopupX, mPopupY);
		} catch (Exception e) {
			Logger.warning("Quick action could not be shown!", e);
		}
		
	}

	/**
	 * Shows the popup window anchored to the given rect, which is relative to
	 * the anchor view.
	 * 
	 * @param anchorRect
	 *            Rect that will be use to anchor this popup
	 * @param anchorView
	 *            View that will be used to anchor this popup, it is useful when
	 *            anchoring to a child of the view you specify in the anchorRect
	 *            param
	 */
	public void show(RectF anchorRect, View anchorView) {
		final View contentView = getContentView();
		if (null == contentView) {
			throw new IllegalStateException(
					"You need to set the content view using the setContentView method");
		}

		final Drawable background = new ColorDrawable(0);
		setBackgroundDrawable(background);

		if (anchorRect != null) {
			final int[] location = mLocation;
			anchorView.getLocationOnScreen(location);
			// The rectangle is relative to anchorView and is shifted by its screen position, with
			// fractions truncated, e.g. (10.7, 20, 50, 60) with the view at (100, 200) gives (110,
			// 220, 150, 260).
			mRect.set((int) anchorRect.left + location[0],
					(int) anchorRect.top + location[1],
					(int) anchorRect.right + location[0],
					(int) anchorRect.bottom + location[1]);
			if (mIsDirty) {
				clearQuickActions();
				populateQuickActions(mQuickActions);
			}
		}

		onMeasureAndLayout(mRect, anchorView, contentView);
		if ((mPrivateFlags & MEASURE_AND_LAYOUT_DONE) != MEASURE_AND_LAYOUT_DONE) {
			throw new IllegalStateException(
					"onMeasureAndLayout() did not set the widget specification by calling"
							+ " setWidgetSpecs()");
		}
		if (mode != QuickActionWidget.MODE_POPUP_CENTER) {
			this.showArrow();
		} else {
			contentView.findViewById(R.id.LLQABarArrowUp).setVisibility(
					View.GONE);
			contentView.findViewById(R.id.LLQABarArrowDown).setVisibility(
					View.GONE);
		}
		prepareAnimationStyle();
		
		try {
			this.showAtLocation(anchorView, Gravity.NO_GRAVITY, mPopupX, mPopupY);
		} catch (Exception e) {
			Logger.warning("Quick action could not be shown!", e);
		}
		
	}

	private void clearQuickActions() {
		// Calls the subclass hook only when the list has changed.
		if (mIsDirty) {
			onClearQuickActions();
		}
	}

	public void setOnQuickActionClickListener(
			OnQuickActionClickListener onQuickActionClickListener) {
		mOnQuickActionClickListener = onQuickActionClickListener;
	}

	
	protected OnQuickActionClickListener getOnQuickActionClickListener() {
		return mOnQuickActionClickListener;
	}

	public int getmOffsetX() {
		return mOffsetX;
	}

	public void setmOffsetX(int mOffsetX) {
		this.mOffsetX = mOffsetX;
	}

	public int getmOffsetY() {
		return mOffsetY;
	}

	public void setmOffsetY(int mOffsetY) {
		this.mOffsetY = mOffsetY;
	}

	
	/**
	 * onMeasureAndLayout must call this; it stores the window position in screen coordinates and
	 * marks the layout as done.
	 */
	void setWidgetSpecs(int yPos, int xPos, boolean onTop) {
		mPopupX = xPos;
		mPopupY = yPos; 
		mIsOnTop = onTop;
		mPrivateFlags |= MEASURE_AND_LAYOUT_DONE;
	}
	
	private void showArrow() {
		final View contentView = getContentView();
		final int showArrow = (mIsOnTop ? R.id.LLQABarArrowDown : R.id.LLQABarArrowUp);
		final View arrowView = contentView.findViewById(showArrow);
		final View contentUp = contentView.findViewById(R.id.LLQABarArrowUp);
		// In MODE_RIGHT with a center arrow both arrow views are hidden; otherwise only the chosen
		// one is shown. INVISIBLE keeps the hidden view's space in the layout.
		final View contentDown = contentView.findViewById(R.id.LLQABarArrowDown);

		// position of arrow
		if (mode == QuickActionWidget.MODE_RIGHT
				&& arrowPosition == QuickActionWidget.ARROW_POS_CENTER) {
			contentUp.setVisibility(View.INVISIBLE);
			contentDown.setVisibility(View.INVISIBLE);
		} else {
			if (showArrow == R.id.LLQABarArrowUp) {
				contentUp.setVisibility(View.VISIBLE);
				contentDown.setVisibility(View.INVISIBLE);
			} else {
				contentUp.setVisibility(View.INVISIBLE);
				contentDown.setVisibility(View.VISIBLE);
			}
		}

		// The chosen arrow view fills the width, and its gravity moves the arrow to the side
		// arrowPosition names. Top and bottom also set the content gravity, so the arrow views and
		// the content root must be LinearLayouts.
		final ViewGroup.LayoutParams param = arrowView.getLayoutParams();
		param.width = ViewGroup.LayoutParams.FILL_PARENT;

		if (arrowPosition == QuickActionWidget.ARROW_POS_LEFT) {
			((LinearLayout) arrowView).setGravity(Gravity.LEFT);
		} else if (arrowPosition == QuickActionWidget.ARROW_POS_CENTER) {
			((LinearLayout) arrowView).setGravity(Gravity.CENTER);
		} else if (arrowPosition == QuickActionWidget.ARROW_POS_RIGHT) {
			((LinearLayout) arrowView).setGravity(Gravity.RIGHT);
		} else if (arrowPosition == QuickActionWidget.ARROW_POS_TOP) {
			((LinearLayout) arrowView).setGravity(Gravity.TOP);
			((LinearLayout) contentView).setGravity(Gravity.TOP);
		} else if (arrowPosition == QuickActionWidget.ARROW_POS_BOTTOM) {
			((LinearLayout) arrowView).setGravity(Gravity.BOTTOM);
			((LinearLayout) contentView).setGravity(Gravity.BOTTOM);
		}
	}

	private void prepareAnimationStyle() {
		final int animationStyle;

		// Right mode uses PopUp_Left, drop-up uses PopUp_Center, and every other mode, center
		// included, uses PopDown_Center.
		if (mode == QuickActionWidget.MODE_RIGHT) {
			animationStyle = R.style.GreenDroid_Animation_PopUp_Left;
		} else if (mode == QuickActionWidget.MODE_DROP_UP) {
			animationStyle = R.style.GreenDroid_Animation_PopUp_Center;
		} else {
			animationStyle = R.style.GreenDroid_Animation_PopDown_Center;
		}

		setAnimationStyle(animationStyle);
	}

	protected int getShowAtX() {
		return mArrowOffsetX;
	}

	public void setArrowPosition(int arrowPosition) {
		this.arrowPosition = arrowPosition;
	}

	/**
	 * Must measure the content, choose a position and call setWidgetSpecs, or show throws.
	 */
	protected abstract void onMeasureAndLayout(Rect anchorRect, View anchorView,View contentView);

	/**
	 * show calls this with the widget's own list after actions have been added or cleared.
	 */
	protected abstract void populateQuickActions(List<QuickAction> quickActions);

	/**
	 * Called before each rebuild; subclasses remove their old item views here.
	 */
	protected void onClearQuickActions() {
	}

}
