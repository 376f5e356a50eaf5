package cydania.g360.gui.controls;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The on/off switch of the value lists and status dialogs, with its on and off labels.
 */
public class Switch extends android.widget.Switch {

	public Switch(Context context) {
		super(context);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Switch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
