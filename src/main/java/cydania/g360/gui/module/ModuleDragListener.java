package cydania.g360.gui.module;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ListView;

import cydania.g360.interfaces.IModuleDragListener;

public class ModuleDragListener implements IModuleDragListener{

	/**
	 * Holds the background from the last started drag, so one instance restores correctly only if
	 * drags do not overlap.
	 */
	private Drawable defaultBackground;
	
	int defaultBackgroundColor;
	
	int backgroundColor = 0xe0103010;
	
	@Override
	public void onDrag(int x, int y, ListView parent) {

	}

	@Override
	public void onStartDrag(View itemView) {
		itemView.setVisibility(View.INVISIBLE);
		// Saved before the overwrite below so that onStopDrag can put it back.
		defaultBackground = itemView.getBackground();
		itemView.setBackgroundDrawable(new ColorDrawable(backgroundColor));
	}

	@Override
	public void onStopDrag(View itemView) {
		itemView.setVisibility(View.VISIBLE);
		itemView.setBackgroundDrawable(defaultBackground);
	}

}
