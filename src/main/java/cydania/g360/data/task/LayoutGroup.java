/*
 * Holds a named layout group with a display label, built either directly or from an XML element's
 * name and label properties, and renders it as a header row.
 */
package cydania.g360.data.task;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.util.XmlHelper;

import dravaria.android.aMobis.util.kXML.kXMLElement;

public class LayoutGroup {
	private String name;
	private String label;

	public LayoutGroup(String name, String label) {
		this.name = name;
		this.label = label;
	}

	public LayoutGroup(kXMLElement xml) {
		this.name = XmlHelper.getStringProperty(xml, "name");
		this.label = XmlHelper.getStringProperty(xml, "label");
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Reuses the simple attribute row layout. The label view gets the group label in the bold main
	 * style and the value view is hidden, so the row shows only the heading. A new holder repeats
	 * the view lookups on every call.
	 */
	public static void renderObjectAttribute(View view, LayoutGroup item, Context c) {

		ViewHolderLayoutGroup viewHolder = new ViewHolderLayoutGroup(view);

		viewHolder.label.setText(item.getLabel());
		viewHolder.label.setTextAppearance(c, R.style.myTextViewStyleMainBold);
		viewHolder.value.setVisibility(View.GONE);
	}

	private static class ViewHolderLayoutGroup {
		TextView label;
		TextView value;
		ImageView leftImage;

		ViewHolderLayoutGroup(View view) {
			this.value = (TextView) view.findViewById(R.id.SimpleOAText);
			this.label = (TextView) view.findViewById(R.id.SimpleOALabel);
			this.leftImage = (ImageView) view.findViewById(R.id.SimpleOAIcon);
		}
	}
}
