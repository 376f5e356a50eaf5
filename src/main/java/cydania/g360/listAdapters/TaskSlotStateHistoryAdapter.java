/*
 * Shows a slot's state history as a list. Each entry gets its timestamp, a label and icon for the
 * state it entered, an optional resolution name and an optional comment. The label mapping is a
 * public static method, so other views can render a state the same way. Resolution names are
 * looked up in the list supplied through setSubStates. That list has to be set before the first
 * row is bound, because getView searches it for every entry.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.task.TaskResolution;
import cydania.g360.data.task.TaskSlotStateHistory;
import cydania.g360.util.DateHelpers;

import java.util.List;

public class TaskSlotStateHistoryAdapter extends
		ArrayAdapter<TaskSlotStateHistory> {

	/**
	 * Built once per inflated entityhistory_item row. The constructor also gives the header text
	 * the bold style, which is applied only when the row is created, not when it is rebound.
	 */
	static class ViewHolder {

		TextView main;
		TextView sub;
		TextView sub1;
		TextView left;
		LinearLayout header;
		LinearLayout sep;

		public ViewHolder(Context context, View view) {
			this.main = (TextView) view.findViewById(R.id.historyTextMain);
			this.sub = (TextView) view.findViewById(R.id.historyTextSub);
			this.sub1 = (TextView) view.findViewById(R.id.historyTextSub1);
			this.left = (TextView) view.findViewById(R.id.historyTextLeft);
			this.header = ((LinearLayout) view
					.findViewById(R.id.LLHistoryHeader));
			this.sep = ((LinearLayout) view.findViewById(R.id.HistoryTextSep));
			((TextView) header.findViewById(R.id.HistoryHeaderText))
					.setTextAppearance(context, R.style.myTextViewStyleBold);
		}

	}

	private List<TaskResolution> subStates;

	public TaskSlotStateHistoryAdapter(Context context, int resource,
			List<TaskSlotStateHistory> objects) {
		super(context, resource, objects);
	}

	public static void renderStateAction(TaskSlotStateHistory item,
			TextView main, Context c) {
		// Each handled state sets its own text, a leading icon or none, and a drawable padding of
		// 10; passing 0 clears an icon left over from a recycled row. A state with no case here,
		// such as 4 or 6, leaves the view's earlier text and icon in place.
		switch (item.getState()) {

		case 0:
			main.setText(ActMoment.getCustomString(c, R.string.HISTORY_SLOT_OPEN));
			main.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			main.setCompoundDrawablePadding(10);

			break;
		case 1:
			main.setText(ActMoment.getCustomString(c, R.string.HISTORY_SLOTSTARTED));
			main.setCompoundDrawablePadding(10);
			main.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_play_circle_blue_24dp, 0, 0, 0);
			break;
		case 2:
			main.setText(ActMoment.getCustomString(c, R.string.HISTORY_SLOTFINISHED));
			main.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_check_circle_blue_24dp, 0, 0, 0);
			main.setCompoundDrawablePadding(10);
			break;
		case 3:
			main.setText(ActMoment.getCustomString(c, R.string.HISTORY_SLOTPAUSED));
			main.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_pause_circle_blue_24dp, 0, 0, 0);
			main.setCompoundDrawablePadding(10);
			break;
		case 7:
			main.setText(ActMoment.getCustomString(c, R.string.HISTORY_SLOT_DISPOSED));
			main.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			main.setCompoundDrawablePadding(10);
			break;
		case 8:
			main.setText(ActMoment.getCustomString(c, R.string.HISTORY_SLOT_DELIVERED));
			main.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			main.setCompoundDrawablePadding(10);
			break;
		case 5:
			main.setText(ActMoment.getCustomString(c, R.string.HISTORY_SLOTSTORNO));
			main.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.ic_close_circle_blue_24dp, 0, 0, 0);
			main.setCompoundDrawablePadding(10);
			break;
		case 9:
			main.setText(ActMoment.getCustomString(c, R.string.HISTORY_SLOT_READ));
			main.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			main.setCompoundDrawablePadding(10);
			break;
		}
		// Applied for every state, including those with no case above.
		main.setPadding(10, 3, 10, 3);
	}

	/**
	 * Replaces the resolution list that getActionForSubState scans; the list is kept by reference.
	 */
	public void setSubStates(List<TaskResolution> list) {
		this.subStates = list;
	}

	@Override
	public View getView(int pos, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;

		if (view == null) {
			view = LayoutInflater.from(getContext()).inflate(
					R.layout.entityhistory_item, parent, false);
			holder = new ViewHolder(getContext(), view);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		TaskSlotStateHistory item = getItem(pos);

		if (item != null) {
			// The left column holds the entry's validity time, formatted by DateHelpers.
			holder.left.setText(DateHelpers.getDateTimeSimpleFromTime(
					item.getDate_valid(), getContext()));

			// The separator is hidden for every row.
			holder.sep.setVisibility(View.GONE);

			TaskSlotStateHistoryAdapter
					.renderStateAction(item, holder.main, getContext());

			// A resolution is shown only when one matches both the entry's state and its
			// resolution key. For example, state 2 with resolution 3 needs a TaskResolution with
			// state 2 and key 3.
			TaskResolution act = getActionForSubState(item.getState(),
					item.getResolution());
			if (act != null) {
				holder.sub.setVisibility(View.VISIBLE);
				holder.sub.setPadding(3, 0, 3, 0);
				holder.sub.setTextAppearance(getContext(),
						R.style.myTextViewStyleDark);
				holder.sub.setText(act.getName(getContext()));
			} else
				holder.sub.setVisibility(View.GONE);

			// The comment line appears only for a non-empty comment. Otherwise it is hidden, so a
			// recycled row does not show an older entry's comment.
			if (!TextUtils.isEmpty(item.getStatus_comment())) {
				holder.sub1.setVisibility(View.VISIBLE);
				holder.sub1.setText(item.getStatus_comment());
				holder.sub1.setCompoundDrawablePadding(5);
				holder.sub1.setPadding(0, 0, 0, 3);
				holder.sub1.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.comment_blue, 0, 0, 0);
			} else {
				holder.sub1.setVisibility(View.GONE);
			}
		}

		return view;
	}

	/**
	 * Linear scan that returns the first TaskResolution whose key and state both match, or null
	 * when none does. subStates must be non-null before this runs.
	 */
	private TaskResolution getActionForSubState(int state, int key) {
		for (TaskResolution act : subStates) {
			if (act.getKey() == key && act.getState() == state)
				return act;
		}
		return null;
	}
}
