/*
 * Groups two dialog fragments for one GeoObject. Each is made through newInstance, which stores
 * the object and sets a title-less dialog theme. PolygonPointListDialog shows the polygon's name
 * and point count. GeoObjectDetailsDialog puts the name in the header over a scrollable body made
 * of a resource layout, a divider and an empty container. Every button in both dialogs only
 * dismisses it.
 */
package cydania.g360.gui.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.gui.ViewHelpers;

public class GeoObjectDialogHandler {

	public static class PolygonPointListDialog extends MomentDialogFragment {

		private GeoObject geoObject;

		/**
		 * geoObj must not be null, since onCreateView reads it without a check.
		 */
		public static PolygonPointListDialog newInstance(GeoObject geoObj) {
			PolygonPointListDialog dialog = new PolygonPointListDialog();
			dialog.geoObject = geoObj;
			dialog.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Dialog);
			return dialog;
		}

		@SuppressLint("InflateParams")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			// The body below shows the point count as list size minus one, e.g. five stored points
			// show 4, and an empty list shows -1.
			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(),
					getCustomString(R.string.MAP_POLYGON), R.drawable.ic_information_white_48dp

			);

			// BODY CONTAINER
			View container2 = inflater.inflate(R.layout.dialog_polypoint_list, container, false);
			((TextView)container2.findViewById(R.id.TVPolyName)).setText(geoObject.getName());
			((TextView)container2.findViewById(R.id.TVNumPoints)).setText(String.valueOf(geoObject.getPolyPoints().size() - 1));

			// OPTIONS LAYOUT
			LinearLayout optionsLayout = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.T_OK),
					R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			// OK and Back both only dismiss; neither passes anything back to the caller.
			optionsLayout.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();					
				}
			});
			optionsLayout.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();					
				}
			});

			return ViewHelpers.generateDialogLayout(getActivity(), header, optionsLayout, container2,
					!getShowsDialog());
		}
	}

	public static class GeoObjectDetailsDialog extends MomentDialogFragment {

		private GeoObject geoObject;

		public static GeoObjectDetailsDialog newInstance(GeoObject geoObj) {
			GeoObjectDetailsDialog dialog = new GeoObjectDetailsDialog();
			dialog.geoObject = geoObj;
			dialog.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Dialog);
			return dialog;
		}

		@SuppressLint("InflateParams")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(),
					geoObject.getName(), R.drawable.ic_information_white_48dp

			);

			// BODY CONTAINER
			ScrollView scrollV = new ScrollView(getActivity());
			// Full width and content height; the ScrollView lets the body scroll when it is taller
			// than the space it is given.
			scrollV.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			LinearLayout container2 = new LinearLayout(getActivity());
			container2.setOrientation(LinearLayout.VERTICAL);
			container2.setGravity(Gravity.LEFT);
			container2.setBackgroundResource(R.drawable.bgblue);
			container2.setPadding(5, 5, 5, 5);
			
			// Inflating with container as parent but without attaching gives the view that
			// parent's layout params while it is added only to container2.
			container2.addView((LinearLayout)inflater.inflate(R.layout.resource, container, false));
			container2.addView(ViewHelpers.createDividerLayout(getActivity(), 2));

			// Has padding but gets no children in this method.
			LinearLayout resourceCustomData = new LinearLayout(getActivity());
			resourceCustomData.setOrientation(LinearLayout.VERTICAL);
			resourceCustomData.setPadding(5, 5, 5, 5);
			container2.addView(resourceCustomData);

			scrollV.addView(container2);

			// OPTIONS LAYOUT
			LinearLayout optionsLayout = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			optionsLayout.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();					
				}
			});

			// Logs the measured display height under the DIALOG tag; the result does not affect
			// the layout.
			Log.i("DIALOG", String.format("Display Height: %d", ViewHelpers.getMeasuredTotalDisplayHeight(getActivity())));
			return ViewHelpers.generateDialogLayout(getActivity(), header, optionsLayout, scrollV,
					!getShowsDialog());
		}
	}

}
