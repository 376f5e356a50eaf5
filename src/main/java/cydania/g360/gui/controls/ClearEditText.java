/*
 * The watcher added in init and setEnabled recompute the right compound drawable from the enabled
 * state and text length. onTouchEvent clears the text on a release over that area, and the
 * resulting text change hides the icon again.
 */
package cydania.g360.gui.controls;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * Text field with a clear icon at its right end while it holds text; tapping the icon empties the
 * field. setTextChangedListener keeps one watcher that a recycled row can replace.
 */
public class ClearEditText extends EditText {

	private Drawable clearIcon;
	private TextWatcher textChangedListener;

	public ClearEditText(Context context) {
		super(context);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		clearIcon = getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel, null);
		// The icon is 1.5 times the text size, e.g. 24 px for 16 px text; bounds must be set
		// because setCompoundDrawables draws with them.
		int size = (int) (getTextSize() * 1.5f);
		clearIcon.setBounds(0, 0, size, size);
		addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				showClearIcon();
			}
		});
		// Covers text the base constructor already set from attributes, before this watcher
		// existed.
		showClearIcon();
	}

	private void showClearIcon() {
		Drawable[] d = getCompoundDrawables();
		setCompoundDrawables(d[0], d[1], isEnabled() && length() > 0 ? clearIcon : null, d[3]);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Guards calls that arrive before init has created the icon.
		if (clearIcon != null)
			showClearIcon();
	}

	/**
	 * Replaces the watcher set by the previous call.
	 */
	public void setTextChangedListener(TextWatcher watcher) {
		if (textChangedListener != null)
			removeTextChangedListener(textChangedListener);
		textChangedListener = watcher;
		if (watcher != null)
			addTextChangedListener(watcher);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the x position is tested, against the icon width inside the right padding; the
		// event is consumed and not passed to the base class.
		if (event.getAction() == MotionEvent.ACTION_UP && getCompoundDrawables()[2] != null
				&& event.getX() >= getWidth() - getPaddingRight() - clearIcon.getBounds().width()) {
			setText("");
			return true;
		}
		return super.onTouchEvent(event);
	}
}
