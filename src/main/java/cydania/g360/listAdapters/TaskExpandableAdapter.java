/*
 * Feeds an expandable list with task slots: each top-level row is one slot from the supplied list,
 * and its children are that slot's sub-tasks. Both kinds of row inflate the same task_element
 * layout and hand the drawing to the shared TaskGuiRenderer. The renderer gets the task
 * description's layout when the slot has a task with a description, null otherwise, plus the fixed
 * date given at construction. Group rows also get an info button that passes the clicked slot to
 * the OnTaskPickedListener, and an up/down indicator that follows the expanded state.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cydania.g360.R;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.gui.task.TaskGuiRenderer;

import java.util.Date;
import java.util.List;

public class TaskExpandableAdapter extends BaseExpandableListAdapter {
	private List<TaskSlot> slots;
	private TaskGuiRenderer guiHandler;
	private Context context;
	private Date currentDate;
	/**
	 * Receives the slot stored as the info button's tag whenever that button is clicked in a group
	 * row.
	 */
	private TaskDialogHandler.OnTaskPickedListener listener;

	public TaskExpandableAdapter(Context context, List<TaskSlot> slots,
			TaskGuiRenderer guiHandler, Date currentDate,
			TaskDialogHandler.OnTaskPickedListener listener) {
		this.slots = slots;
		this.guiHandler = guiHandler;
		this.context = context;
		this.currentDate = currentDate;
		this.listener = listener;
	}

	@Override
	public int getGroupCount() {
		return slots.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The child count comes from the slot itself, so a slot with no sub-tasks gives a group
		// that expands to no rows.
		return slots.get(groupPosition).countSubTasks();
	}

	@Override
	public TaskSlot getGroup(int groupPosition) {
		return slots.get(groupPosition);
	}

	@Override
	public TaskSlot getChild(int groupPosition, int childPosition) {
		if (getGroup(groupPosition).countSubTasks() >= childPosition) {
			return getGroup(groupPosition).getSubTasks().get(childPosition);
		}
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Every group and child reports id 0, which matches hasStableIds returning false.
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
		if (convertView == null)
			convertView = LayoutInflater.from(context).inflate(
					R.layout.task_element, parent, false);

		TaskSlot item = getGroup(groupPosition);
		// get item for this row
		if (item != null)
			try {
				// convertView may be a recycled row, so header visibility and background are set
				// again on every bind rather than only after inflation.
				convertView.findViewById(R.id.LLTaskSlotHeader).setVisibility(
						View.VISIBLE);
				convertView.findViewById(R.id.LLTaskElement)
						.setBackgroundResource(R.drawable.selector_white);

				// The first argument is the description's task layout only when both the task and
				// its description are non-null; otherwise null is passed. The other arguments are
				// fixed here: the slot, no group object, false, 0, false and the adapter's date.
				guiHandler.drawTaskViewForLayout(
						item.getTask() != null
								&& item.getTask().getTaskDescription() != null ? item
								.getTask().getTaskDescription().getTaskLayout()
								: null, (LinearLayout) convertView, item, null,
						false, 0, false, currentDate);

				convertView.findViewById(R.id.LLTaskSlotInfoButton)
						.setVisibility(View.VISIBLE);
				// The slot is kept as the button's tag so the click handler reads the slot of the
				// row that was actually clicked.
				convertView.findViewById(R.id.LLTaskSlotInfoButton).setTag(item);
				convertView.findViewById(R.id.LLTaskSlotInfoButton)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								listener.onTaskPicked((TaskSlot) v.getTag());
							}
						});

				// The indicator shows up when the group is expanded and down when it is collapsed.
				// It is set on each call because isExpanded can differ from the recycled view's
				// last state.
				convertView.findViewById(R.id.LLTaskGroupIndicator)
						.setVisibility(View.VISIBLE);
				((ImageView) convertView
						.findViewById(R.id.TaskGroupIndicatorIcon))
						.setImageResource(isExpanded ? R.drawable.up
								: R.drawable.down);

			} catch (Exception e) {
				// A failure while drawing is only printed, so the row is still returned, possibly
				// only partly bound.
				e.printStackTrace();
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

		// Children are the sub-tasks of the group slot at groupPosition.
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
