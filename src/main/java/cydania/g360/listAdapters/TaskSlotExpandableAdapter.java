/*
 * Feeds an expandable list with named groups of task slots. Each group row shows the group's icon,
 * name and slot count, and its children are the slots it holds, drawn through the shared
 * TaskGuiRenderer with the fixed date given at construction. Group rows use the
 * simpleobjectattribute_line layout and are styled per group. A non-zero background colour gives a
 * coloured, bold row; otherwise the text look captured from the first inflated row is put back.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.TaskSlotGroup;
import cydania.g360.gui.task.TaskGuiRenderer;

import java.util.Date;
import java.util.List;

public class TaskSlotExpandableAdapter extends BaseExpandableListAdapter {
	private List<TaskSlotGroup> groups;
	private TaskGuiRenderer guiHandler;
	private Context context;
	private Date currentDate;
	// The group text's look as inflated, restored for groups without a custom colour.
	private ColorStateList defaultTextColors;
	/**
	 * Text size in pixels, captured together with defaultTextColors and restored with
	 * COMPLEX_UNIT_PX so no unit conversion happens.
	 */
	private float defaultTextSize;

	public TaskSlotExpandableAdapter(Context context,
			List<TaskSlotGroup> groups, TaskGuiRenderer guiHandler,
			Date currentDate) {
		this.groups = groups;
		this.guiHandler = guiHandler;
		this.context = context;
		this.currentDate = currentDate;
	}

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Children are the group's slots; the same countSlots value appears in the group label.
		return groups.get(groupPosition).countSlots();
	}

	@Override
	public TaskSlotGroup getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public TaskSlot getChild(int groupPosition, int childPosition) {
		if (getGroup(groupPosition).countSlots() >= childPosition) {
			return getGroup(groupPosition).getSlots().get(childPosition);
		}
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		Log.i("TaskListAdapter", "getView called");

		// check if view has been created already
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.simpleobjectattribute_line, parent, false);
			// Captured only from the first inflated view, before any styling, so later rows
			// restore the layout's own look rather than a look from an earlier custom style.
			if (defaultTextColors == null) {
				defaultTextColors = ((TextView) convertView.findViewById(R.id.SimpleOAText)).getTextColors();
				defaultTextSize = ((TextView) convertView.findViewById(R.id.SimpleOAText)).getTextSize();
			}
		}

		TaskSlotGroup item = getGroup(groupPosition);
		// get item for this row
		if (item != null) {

			// Padding and background are reset on every bind, because a recycled row may still
			// carry another group's background colour.
			convertView.setPadding(75, 24, 24, 24);
			convertView.setBackgroundResource(R.drawable.selector_white);
			// The label is hidden and the icon shown. The text line below becomes the name plus
			// the slot count; for example, a group named Open holding 4 slots shows "Open (4)".
			convertView.findViewById(R.id.SimpleOALabel).setVisibility(
					View.GONE);
			((ImageView) convertView.findViewById(R.id.SimpleOAIcon))
					.setImageResource(item.getGroupImage());
			convertView.findViewById(R.id.SimpleOAIcon).setVisibility(
					View.VISIBLE);
			((TextView) convertView.findViewById(R.id.SimpleOAText))
					.setText(item.getName() + " (" + item.countSlots() + ")");
			// A background of 0 means no custom colour. The bold style is applied only to coloured
			// groups, so the else branch has to undo it by resetting typeface, colours and size,
			// because a reused view may still carry the bold appearance.
			if (item.getBackground() != 0) {
				convertView.setBackgroundColor(item.getBackground());
				((TextView) convertView.findViewById(R.id.SimpleOAText))
						.setTextAppearance(context,
								R.style.myTextViewStyleBold);
			} else {
				((TextView) convertView.findViewById(R.id.SimpleOAText))
						.setTypeface(null, Typeface.NORMAL);
				((TextView) convertView.findViewById(R.id.SimpleOAText))
						.setTextColor(defaultTextColors);
				((TextView) convertView.findViewById(R.id.SimpleOAText))
						.setTextSize(TypedValue.COMPLEX_UNIT_PX, defaultTextSize);
			}

		}
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		Log.i("TaskListAdapter", "getView called");

		// check if view has been created already
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(
					R.layout.task_element, parent, false);

		// Child rows are drawn the same way as task rows, with no group object and the adapter's
		// date.
		TaskSlot item = getChild(groupPosition, childPosition);
		// get item for this row
		if (item != null)
			try {
				convertView.findViewById(R.id.LLTaskSlotHeader).setVisibility(
						View.VISIBLE);
				convertView.findViewById(R.id.LLTaskSlotContent)
						.setBackgroundResource(R.drawable.selector_white);

				guiHandler.drawTaskViewForLayout(
						item.getTask() != null
								&& item.getTask().getTaskDescription() != null ? item
								.getTask().getTaskDescription().getTaskLayout()
								: null, (LinearLayout) convertView, item, null,
						false, 0, false, currentDate);

			} catch (Exception e) {
				e.printStackTrace();
			}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
