/*
 * Lists task slots in a flat list and can narrow that list to slots that match a search text.
 * search rebuilds the adapter's items from a given source list and remembers the text, and getView
 * passes that text to the TaskGuiRenderer before drawing each row. Depending on viewMode and the
 * slot's state key, a row is drawn either as a full task view or as a compact group entry.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;

import cydania.g360.R;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.gui.task.TaskGuiRenderer;

import java.util.Date;
import java.util.List;

public class TaskListAdapter extends ArrayAdapter<TaskSlot> {
	private boolean isSubList;
	private Date actDate;
	private int viewMode;
	/**
	 * Counts getView calls over the adapter's lifetime; it is used only for logging.
	 */
	private int countDraws = 0;

	private TaskGuiRenderer guiHandler;

	private String currentSearchString;

	public TaskListAdapter(Context c, List<TaskSlot> tasks,
			TaskGuiRenderer handler, boolean isSubList, int viewMode,
			Date actDate) {
		super(c, R.layout.task_element, tasks);

		this.guiHandler = handler;
		this.isSubList = isSubList;
		this.viewMode = viewMode;
		this.actDate = actDate;
	}

	/**
	 * Clears the current items, then adds each slot from tasks that matches toSearch itself or,
	 * failing that, whose geo object (looked up through GeoDataHandler) matches. A slot with no
	 * geo object id and no match of its own is dropped. tasks should be a list separate from the
	 * adapter's backing list, because ArrayAdapter.clear() empties the list it was given.
	 */
	public void search(List<TaskSlot> tasks, String toSearch) {
		clear();
		currentSearchString = toSearch;

		for (TaskSlot slot : tasks) {
			if (slot.search(toSearch)) {
				add(slot);

			} else if (slot.getGeoObjectId() != null) {
				GeoObjectView view = GeoDataHandler.getInstance()
						.getGeoObjectById(slot.getGeoObjectId());
				if (view != null && view.search(toSearch))
					add(slot);
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Log.i("TaskListAdapter", "getView called");

		View view = convertView;

		// check if view has been created already
		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(
					R.layout.task_element, parent, false);
		}

		// get item for this row
		TaskSlot item = getItem(position);

		// initialize view elements if item isn't empty
		if (item != null)
			try {
				// Set before drawing so the renderer sees the text of the last search; it stays
				// null until search has been called.
				guiHandler.setCurrentSearchString(currentSearchString);

				// slots in a grouping state are drawn as list group entries
				if (!((viewMode == 2 || viewMode == 3)
						&& !TextUtils.isEmpty(item.getStateKey()) && item
						.getStateKey().equals("NOFIXED"))
						&& !((viewMode == 1 || viewMode == 3)
								&& !TextUtils.isEmpty(item.getStateKey()) && item
								.getStateKey().equals("FINISHED"))) {
					// Reached unless the state key is NOFIXED with viewMode 2 or 3, or FINISHED
					// with viewMode 1 or 3. For example, viewMode 1 still draws a NOFIXED slot in
					// full here, while viewMode 3 sends both keys to the group branch.
					view.findViewById(R.id.LLTaskSlotHeader).setVisibility(
							View.VISIBLE);
					view.findViewById(R.id.LLTaskSlotContent)
							.setBackgroundResource(R.drawable.selector_white);
					guiHandler.drawTaskViewForLayout(
							item.getTask() != null
									&& item.getTask().getTaskDescription() != null ? item
									.getTask().getTaskDescription()
									.getTaskLayout() : null,
							(LinearLayout) view, item, null, false, 0,
							isSubList, actDate);
				} else {
					// A group entry hides the header and empties the content area before
					// drawTaskListGroup, since a recycled row may still hold a full task view.
					view.findViewById(R.id.LLTaskSlotHeader).setVisibility(
							View.GONE);
					((LinearLayout) view.findViewById(R.id.LLTaskSlotContent))
							.removeAllViews();
					view.findViewById(R.id.LLTaskSlotContent)
							.setBackgroundResource(R.drawable.selector_chosen);
					guiHandler
							.drawTaskListGroup(
									(LinearLayout) view
											.findViewById(R.id.LLTaskSlotContent),
									item);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		countDraws++;
		Log.i("DRAWS", "TASKLISTADAPTER COUNT DRAWS: " + countDraws);
		return view;
	}

}
