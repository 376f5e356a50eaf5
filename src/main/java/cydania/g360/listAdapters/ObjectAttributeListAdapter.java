/*
 * Renders ObjectAttribute rows as a label and a value, styled by the matching ObjectAttributeDesc.
 * getView looks up the description for each item in descs through GenericViewHelper and hands both
 * to the static renderObjectAttribute, which other code can also call with its own holder and an
 * optional highlight pattern. Rendering first resets the holder, then chooses a group, important
 * or clickable style. For clickable types it installs a click handler that routes to the
 * IResourceClickListener by the description's type.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.task.ObjectAttribute;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.gui.GenericViewHelper;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.interfaces.IResourceClickListener;
import cydania.g360.util.DateHelpers;

import java.util.List;

public class ObjectAttributeListAdapter extends ArrayAdapter<ObjectAttribute>
{
	/**
	 * Descriptions searched for each bound row to find the one that matches its attribute.
	 */
	private List<ObjectAttributeDesc> descs;
	/**
	 * Null until setListener is called; rows bound while it is null get no click handler.
	 */
	private IResourceClickListener listener;
	
	public ObjectAttributeListAdapter(Context context, int textViewResourceId, List<ObjectAttribute> objects, List<ObjectAttributeDesc> descs)
	{
		super(context, textViewResourceId, objects);
		this.descs = descs;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolderObjectAttribute holder;
		
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.simpleobjectattribute, parent, false);
			holder = new ViewHolderObjectAttribute(convertView);
			
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolderObjectAttribute) convertView.getTag();
		}
		
		ObjectAttribute oa = getItem(position);
		ObjectAttributeDesc oad;
		// A null item leaves a recycled view showing whatever it was last bound to.
		if (oa != null)
		{
			oad = GenericViewHelper.getObjectAttributeDescriptionByAttribute(oa, descs);
			renderObjectAttribute(holder, oa, oad, getContext(), listener);
		}

		return convertView;
	}

	public static void renderObjectAttribute(ViewHolderObjectAttribute holder, ObjectAttribute oa, ObjectAttributeDesc oad, Context context, IResourceClickListener listener)
	{
		// Same rendering with no highlight pattern, so plain text is set.
		renderObjectAttribute(holder, oa, oad, context, listener, null);
	}

	/**
	 * "static"-DRY implementation of rendering styled ObjectAttribute label/value
	 * @param holder required ViewHolder by ViewHelpers.setTextViewHighlightetc
	 * @param oa ObjectAttribute
	 * @param oad ObjectAttributeDescription
	 * @param context Android Context
	 * @param listener click listener
	 * @param highlightPattern a string pattern (ignoring case) to highlight values and labels respectively
	 */
	static void renderObjectAttribute(ViewHolderObjectAttribute holder, ObjectAttribute oa, ObjectAttributeDesc oad, Context context, IResourceClickListener listener, String highlightPattern)
	{
		// Returns before touching the holder, so a recycled view keeps its old content when either
		// argument is null.
		if (oa == null || oad == null)
			return;

		// The holder may come from a row that was clickable or hidden, so its icon, click
		// listener, background and tag are cleared before this row is styled.
		holder.leftImage.setVisibility(View.GONE);
		holder.value.setVisibility(View.VISIBLE);
		holder.value.setOnClickListener(null);
		holder.value.setClickable(false);
		holder.value.setBackgroundResource(0);
		holder.value.setTag(null);

		if (oa.isGroup())
		{
			String descVal = oad.getLabel(context);
			// Uses the description label and falls back to the attribute name when the label is
			// null or empty.
			holder.value.setText((!TextUtils.isEmpty(descVal) ? descVal : oa.getName()));
			holder.value.setTextAppearance(context, R.style.myTextViewStyleMainBold);
			holder.label.setVisibility(View.GONE);
		}
		else
		{
			holder.label.setVisibility(View.VISIBLE);
			//value color stuff
			if(oad.isImportant() && !oa.overruleImportantFlag(oad))
			{
				// An important attribute that is not overruled gets red styles and skips the
				// clickable branch, so it gets no icon and no click handler.
				holder.label.setTextAppearance(context, R.style.myTextViewStyleRed);
				holder.value.setTextAppearance(context, R.style.myTextViewStyleRedBold);
			}
			else
			{
				holder.label.setTextAppearance(context, R.style.myTextViewStyleDark);
				//value text style and onclick
				if(oad.isClickable())
				{
					// A clickable description shows its type icon and type style. A handler is
					// attached only when a listener exists.
					holder.leftImage.setVisibility(View.VISIBLE);
					holder.leftImage.setImageResource(oad.getIconForType());
					setClickableTextStyle(holder.value, oa, oad, context);
					if (listener != null)
					{
						setOnResourceClickHandler(holder.value, oad, oa.getValue(), listener);
					}
				}
				else holder.value.setTextAppearance(context, R.style.myTextViewStyleDarkBold);
			}
			// Type 5 values go through the UTC-to-local date-time conversion; all other types use
			// getValue for their type as returned.
			String value = (oad.getType() == 5) ? DateHelpers.getLocalDateTimeStringFromUtcDateTimeString(oa.getValue(oad.getType(), context)) : oa.getValue(oad.getType(), context);
			// With a pattern, the value is highlighted only when non-empty and the label is always
			// highlighted. Otherwise both are set as plain text.
			if(!TextUtils.isEmpty(highlightPattern)) {
				if (!TextUtils.isEmpty(value)) {
					ViewHelpers.setTextViewHighlight(holder.value, value, highlightPattern);
				}
				ViewHelpers.setTextViewHighlight(holder.label, oad.getLabel(), highlightPattern);
			}
			else {
				holder.value.setText(value);
				holder.label.setText(oad.getLabel());
			}
			//no value, no layout
			if(TextUtils.isEmpty(value)) holder.value.setVisibility(View.GONE);
		}
	}

	/**
	 * A null value returns before the background and tag are set, so the view stays as reset:
	 * unclickable. The tag holds the value, and each onClick reads it back from the view. Types
	 * other than 11, 10 and 14 get the background and tag but no click listener.
	 */
	private static void setOnResourceClickHandler(View view, ObjectAttributeDesc oad, final String value, final IResourceClickListener listener)
	{
		//resource clicked
		if(value == null) return;
		
		int type = oad.getType();
		view.setBackgroundResource(R.drawable.selector_trans);
		view.setTag(value);


		if (type == 11) // phone
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (listener != null)
					{
						listener.onPhoneNumberClick(String.valueOf(v.getTag()), v);
					}
				}
			});
		}
		else if (type == 10) // email
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (listener != null)
					{
						listener.onMailClick(String.valueOf(v.getTag()), v);
					}
				}
			});
		}
		else if (type == 14) // url
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (listener != null)
					{
						String value = String.valueOf(v.getTag());
						// Passes the text after the first ';'. For "label;target" that is
						// "target". With no ';', indexOf gives -1, so the start is 0 and the whole
						// value is passed.
						listener.onURLClick(value.substring(value.indexOf(';') + 1));
					}
				}
			});
		}
	}

	/**
	 * Styles the view by type: 14 gets underlined value text, 11 and 10 the main style, 9 and 13
	 * green. Any other type leaves the view unchanged.
	 */
	public static void setClickableTextStyle(TextView viewById, ObjectAttribute oa, ObjectAttributeDesc oad, Context context)
	{
		if (oad.getType() == 14) // URL
		{
			SpannableString mySpannableString = new SpannableString(oa.getValue());
			mySpannableString.setSpan(new UnderlineSpan(), 0, mySpannableString.length(), 0);
			viewById.setText(mySpannableString);
			viewById.setTextAppearance(context, R.style.myTextViewStyleMain);
		}
		else if (oad.getType() == 11 || oad.getType() == 10) // phone, email
		{
			viewById.setTextAppearance(context, R.style.myTextViewStyleMain);
		}
		else if(oad.getType() == 9 || oad.getType() == 13)
		{
			viewById.setTextAppearance(context, R.style.myTextViewStyleGreen);
		}
	}

	/**
	 * Affects only rows bound after the call.
	 */
	public void setListener(IResourceClickListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Public so the static render methods can be driven by views outside this adapter.
	 */
	public static class ViewHolderObjectAttribute
	{
		public TextView value;
		public TextView label;
		public ImageView leftImage;
		public LinearLayout rightLL;

		public ViewHolderObjectAttribute(View view) {
			value = (TextView) view.findViewById(R.id.SimpleOAText);
			label = (TextView) view.findViewById(R.id.SimpleOALabel);
			leftImage = (ImageView) view.findViewById(R.id.SimpleOAIcon);
			rightLL = (LinearLayout) view.findViewById(R.id.LLSimpleObjectRight);
		}
	}
}
