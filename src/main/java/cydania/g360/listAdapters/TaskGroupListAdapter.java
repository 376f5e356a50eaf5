/*
 * Shows task groups in a flat list, building each row as a vertical LinearLayout that the
 * TaskGuiRenderer fills from the group's filter layout. The date given to the renderer is read
 * from the hosting context's task handler, so the adapter's context must be an ActTaskManager or
 * the cast fails.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import cydania.g360.activities.ActTaskManager;
import cydania.g360.data.task.TaskGroup;
import cydania.g360.gui.task.TaskGuiRenderer;

import java.util.List;

public class TaskGroupListAdapter extends ArrayAdapter<TaskGroup> {
	private TaskGuiRenderer guiHandler;

	public TaskGroupListAdapter(Context context, int textViewResourceId,
			List<TaskGroup> objects, TaskGuiRenderer guiHandler) {
		super(context, textViewResourceId, objects);
		this.guiHandler = guiHandler;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = convertView;

		if (view == null) {
			view = new LinearLayout(getContext());
			view.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			((LinearLayout) view).setOrientation(LinearLayout.VERTICAL);
		}

		// get item for this row
		TaskGroup task = getItem(position);

		// initialize view elements if task isn't null
		if (task != null) {
			// remove existing views before appending new ones
			((LinearLayout) view).removeAllViews();
			try {
				// Arguments are the filter's layout, the row, no slot, the group, false, 2, false
				// and the current date. On failure the stack trace is printed and the emptied row
				// is returned.
				guiHandler.drawTaskViewForLayout(
						task.getFilter().getFilterLayout(),
						(LinearLayout) view, null,
						task,
						false,
						2,
						false, ((ActTaskManager) getContext())
								.getTaskHandler().getDate());

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return view;
	}
}
