package cydania.g360.gui.module;

import android.view.View;
import android.widget.ListView;

import cydania.g360.interfaces.IModuleDragListener;

public class ModuleDragListener implements IModuleDragListener{

	/**
	 * Holds the colour from the last started drag, so one instance restores correctly only if
	 * drags do not overlap.
	 */
	int defaultBackgroundColor;
	
	int backgroundColor = 0xe0103010;
	
	@Override
	public void onDrag(int x, int y, ListView parent) {

	}

	@Override
	public void onStartDrag(View itemView) {
		itemView.setVisibility(View.INVISIBLE);
		// Saved before the overwrite below so that onStopDrag can put it back.
		defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
		itemView.setBackgroundColor(backgroundColor);
	}

	@Override
	public void onStopDrag(View itemView) {
		itemView.setVisibility(View.VISIBLE);
		itemView.setBackgroundColor(defaultBackgroundColor);
	}

}
