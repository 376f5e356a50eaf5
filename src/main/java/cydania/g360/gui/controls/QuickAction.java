/*
 * Holds the data for one entry of a quick-action menu: an id, title, optional icon and its
 * resource id, an optional custom view, and display flags for background, text style, separator,
 * right image, info style, checkboxes, selection and clickability. Nothing in the class acts on
 * these values; it only stores them for whatever builds and handles the menu. Its constructors
 * build the entry from a custom view, from resource ids resolved through a Context, or from a
 * ready Drawable and title. A title given as a resource id goes through ActMoment.getCustomString.
 */
package cydania.g360.gui.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

import cydania.g360.activities.ActMoment;

import java.lang.ref.WeakReference;

public class QuickAction {

	private Drawable mDrawable;
	private CharSequence mTitle;
	private int backGround;
	private boolean isInfoStyle;
	private boolean showSeperator;
	private boolean showRightImage;
	private boolean hasCheckBoxes;
    private int textStyle;
    /**
     * Set only by the constructors that take a drawable resource id; it stays 0 otherwise, and the
     * setmDrawable overloads never change it.
     */
    private int imageId;

	public int getBackGround() {
		return backGround;
	}

	public void setBackGround(int backGround) {
		this.backGround = backGround;
	}

	// Item ID
	private String id;

	private boolean selected;

	/**
	 * Set only by the custom-view constructor, which leaves id, title and icon null.
	 */
	private View customView;
	/**
	 * Optional callback for checkbox changes, kept here for the code that shows the entry.
	 */
	private QuickActionCheckBoxListener listener;

    public boolean isClickable() {
        return isClickable;
    }

    public void setClickable(boolean isClickable) {
        this.isClickable = isClickable;
    }

    /**
     * The only flag that defaults to true, so entries are clickable unless turned off.
     */
    private boolean isClickable = true;

	public int getTextStyle() {
		return textStyle;
	}

	public void setTextStyle(int textStyle) {
		this.textStyle = textStyle;
	}

	public QuickAction(View customView) {
		this.customView = customView;
	}

	/**
	 * Looks up the icon through the Context's resources and remembers its id for getImageId.
	 */
	public QuickAction(Context context, String id, int drawableId,
            int titleId) {
        this.id = id;
		mDrawable = context.getResources().getDrawable(drawableId);
        this.imageId = drawableId;
        this.mTitle = ActMoment.getCustomString(context, titleId);
	}

	/**
	 * Takes a ready Drawable, so imageId stays 0.
	 */
	public QuickAction(Context context, String id, Drawable drawable,
            int titleId) {
        this.id = id;
		mDrawable = drawable;
        this.mTitle = ActMoment.getCustomString(context, titleId);
	}

	/**
	 * Entry with a title only and no icon.
	 */
	public QuickAction(String id, CharSequence mTitle) {
        this.id = id;
		this.mTitle = mTitle;
	}

	public QuickAction(String id, Drawable drawable, CharSequence mTitle) {
        this.id = id;
		mDrawable = drawable;
		this.mTitle = mTitle;
	}

	public QuickAction(Context context, String id, int drawableId,
            CharSequence mTitle) {
        mDrawable = context.getResources().getDrawable(drawableId);
        this.imageId = drawableId;
        this.mTitle = mTitle;
        this.id = id;
	}

	public boolean hasCheckBoxes() {
		return hasCheckBoxes;
	}

	public void setHasCheckBoxes(boolean hasCheckBoxes) {
		this.hasCheckBoxes = hasCheckBoxes;
	}

	public Drawable getmDrawable() {
		return mDrawable;
	}

	public void setmDrawable(Drawable drawable) {
		this.mDrawable = drawable;
	}

	public void setmDrawable(Context context, int drawableId) {
		this.mDrawable = context.getResources().getDrawable(drawableId);
	}

	public CharSequence getmTitle() {
		return mTitle;
	}

	public void setmTitle(CharSequence title) {
		this.mTitle = title;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isShowSeperator() {
		return showSeperator;
	}

	public void setShowSeperator(boolean showSeperator) {
		this.showSeperator = showSeperator;
	}

	/**
	 * Package-private weak reference, so holding a view here does not keep it in memory.
	 */
	WeakReference<View> mView;

	public boolean isShowRightImage() {
		return showRightImage;
	}

	public void setShowRightImage(boolean showRightImage) {
		this.showRightImage = showRightImage;
	}

	private Drawable rightImage;

	public Drawable getRightImage() {
		return rightImage;
	}

	public void setRightImage(Drawable rightImage) {
		this.rightImage = rightImage;
	}

	public boolean isInfoStyle() {
		return isInfoStyle;
	}

	public void setInfoStyle(boolean isInfoStyle) {
		this.isInfoStyle = isInfoStyle;
	}

	public View getCustomView() {
		return customView;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Callback for entries shown with checkboxes, receiving the new checked state.
	 */
	public interface QuickActionCheckBoxListener {
		public void onCheckChanged(boolean isChecked);
	}

	public void setListener(QuickActionCheckBoxListener quickActionCheckBoxListener) {
		listener = quickActionCheckBoxListener;
	}

	public QuickActionCheckBoxListener getListener() {
		return listener;
	}

	public int getImageId() {
		return imageId;
	}

}
