/*
 * Displays project time entries as rows, with optional section headers for today, this week, this
 * month and older. When headers are on, the constructor fixes the reference dates from the
 * controller clock. It then scans the entries once to find the first position in each section.
 * getView shows a header only at those positions, so the grouping comes out right only when the
 * entries are ordered newest first. Constructor flags choose which blocks appear (resource,
 * project, activity), and shared preferences control the start time and the duration labels.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.Date;
import java.util.List;

public class ProjectTimeEntryListAdapter extends ArrayAdapter<ProjectTimeEntry> {

	/**
	 * Passed to DateHelpers.getDurationString to choose the duration format.
	 */
	private boolean isIndustrial;
	private boolean showProject;
	private boolean showActivity;
	private boolean showMa;
	private boolean showHeader;

	/**
	 * Fixed at construction; a list kept open past midnight keeps the old sections.
	 */
	private Date today;
	private Date firstThisWeek;
	private Date firstThisMonth;

	/**
	 * Each index stays -1 when its section has no entry; no position equals -1, so that section
	 * shows no header.
	 */
	private int todayIndex;
	private int firstThisWeekIndex;
	private int firstThisMonthIndex;
	private int firstOlderIndex;

	public ProjectTimeEntryListAdapter(Context context, int resource,
			List<ProjectTimeEntry> objects,
			boolean isIndustrial, boolean showProject, boolean showActivity, boolean showMa, boolean showHeader) {
		super(context, resource, objects);
		this.isIndustrial = isIndustrial;
		this.showProject = showProject;
		this.showActivity = showActivity;
		this.showMa = showMa;
		this.showHeader = showHeader;

		if (showHeader) {
			today = new Date(Controller.get().clock_getCurrentTimeMillis());
			firstThisWeek = DateHelpers.getFirstDayOfWeek(today);
			firstThisMonth = DateHelpers.getFirstDayOfMonth(today);
			calculateHeaderIndex();
		}
	}

	/**
	 * Finds, in one pass, the first position in each section. Each entry is tested against today,
	 * this week before today, this month before the week, and older, in that order, and an index
	 * is set only while it is still -1. Example: entries dated today, today, an earlier day this
	 * week and a day last month give todayIndex 0, firstThisWeekIndex 2, firstThisMonthIndex -1
	 * and firstOlderIndex 3. It runs only from the constructor, so entries added or removed later
	 * are not reflected.
	 */
	private void calculateHeaderIndex() {
		todayIndex = -1;
		firstThisWeekIndex = -1;
		firstThisMonthIndex = -1;
		firstOlderIndex = -1;

		// The wall-clock start time is used only to log how long the scan took.
		long time = System.currentTimeMillis();
		for (int i = 0; i < this.getCount(); i++) {
			ProjectTimeEntry pte = this.getItem(i);
			long ptime = pte.getDay_valid();
			if (todayIndex == -1
					&& DateHelpers.compareDate(new Date(ptime), today) == 0) {
				// Heute
				todayIndex = i;
			} else if (firstThisWeekIndex == -1
					&& DateHelpers.compareDate(new Date(ptime), firstThisWeek) >= 0
					&& DateHelpers.compareDate(new Date(ptime), today) < 0) {
				// Diese Woche
				firstThisWeekIndex = i;
			} else if (firstThisMonthIndex == -1
					&& DateHelpers.compareDate(new Date(ptime), firstThisMonth) >= 0
					&& DateHelpers.compareDate(new Date(ptime), firstThisWeek) < 0) {
				// Dieser Monat
				firstThisMonthIndex = i;
			} else if (firstOlderIndex == -1
					&& DateHelpers.compareDate(new Date(ptime), firstThisMonth) < 0) {
				// Altere
				firstOlderIndex = i;
			}
		}
		Log.i("HISTORY", "HISTORY HEADER CALC TIME: "
				+ (System.currentTimeMillis() - time));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup vg) {
		View v = convertView;
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) this.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Passing the parent with attachToRoot false lets the row's layout parameters resolve
			// without adding the row to the list.
			v = vi.inflate(R.layout.project_entry_item, vg, false);
		}
		ProjectTimeEntry pte = getItem(position);

		// The tag holds the row's position, not a view holder, so each bind looks its views up
		// again.
		v.setTag(Integer.valueOf(position));

		if (pte != null) {

			// Sektionsheader (Heute, Diese Woche, Dieser Monat, Älter)
			if (showHeader) {
				if (position == todayIndex) {
					// Heute
					v.findViewById(R.id.LLValueListItemHeader).setVisibility(
							View.VISIBLE);
					((TextView) v.findViewById(R.id.LLValueListItemHeader)
							.findViewById(R.id.ValueListItemHeaderText))
							.setText(ActMoment.getCustomString(getContext(), R.string.Menu_Today));
				} else if (position == firstThisWeekIndex) {
					// Diese Woche
					v.findViewById(R.id.LLValueListItemHeader).setVisibility(
							View.VISIBLE);
					((TextView) v.findViewById(R.id.LLValueListItemHeader)
							.findViewById(R.id.ValueListItemHeaderText))
							.setText(ActMoment.getCustomString(getContext(), R.string.CURRENTWEEK));
				} else if (position == firstThisMonthIndex) {
					// Dieser Monat
					v.findViewById(R.id.LLValueListItemHeader).setVisibility(
							View.VISIBLE);
					((TextView) v.findViewById(R.id.LLValueListItemHeader)
							.findViewById(R.id.ValueListItemHeaderText))
							.setText(ActMoment.getCustomString(getContext(), R.string.CURRENTMONTH));
				} else if (position == firstOlderIndex) {
					// Älter
					v.findViewById(R.id.LLValueListItemHeader).setVisibility(
							View.VISIBLE);
					((TextView) v.findViewById(R.id.LLValueListItemHeader)
							.findViewById(R.id.ValueListItemHeaderText))
							.setText(ActMoment.getCustomString(getContext(), R.string.OLDER));
				} else {
					v.findViewById(R.id.LLValueListItemHeader).setVisibility(
							View.GONE);
				}
			} else {
				v.findViewById(R.id.LLValueListItemHeader).setVisibility(
						View.GONE);
			}

			// MA
			if (showMa && pte.getRes() != null) {
				v.findViewById(R.id.LLPEMA).setVisibility(View.VISIBLE);
				((ImageView) v.findViewById(R.id.PEMAImage)).setImageResource(
                        pte.getRes().getImageResourceForType());
				((TextView) v.findViewById(R.id.PEMAText)).setText(pte.getRes().getName());
			} else {
				v.findViewById(R.id.LLPEMA).setVisibility(View.GONE);
			}

			// Projekt
			if (showProject && pte.getProject() != null) {
				v.findViewById(R.id.LLPEProject).setVisibility(View.VISIBLE);
				((TextView) v.findViewById(R.id.PEProjectText)).setText(pte.getProject().getName());
			} else {
				v.findViewById(R.id.LLPEProject).setVisibility(View.GONE);
			}

			// Aktivität
			if (showActivity && pte.getActivity() != null) {
				v.findViewById(R.id.LLPEActivity).setVisibility(View.VISIBLE);
				((TextView) v.findViewById(R.id.PEActivityText)).setText(pte.getActivity().getName());
			} else {
				v.findViewById(R.id.LLPEActivity).setVisibility(View.GONE);
			}

			// Von
			if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("PROJECTTIME_RECORDFROM", false)) {
				((TextView) v.findViewById(R.id.PEFromText))
						.setText(DateHelpers.getDaytimeFromTime(
								pte.getDay_valid(), 3));
			} else {
				v.findViewById(R.id.LLTAEntryFrom).setVisibility(View.GONE);
			}

			// Dauer
			((TextView) v.findViewById(R.id.PEDurationText))
					.setText(DateHelpers.getDurationString(pte.getDuration(),
							isIndustrial, PreferenceManager.getDefaultSharedPreferences(getContext()).getString("STATE_TIMESTRINGS","d;h;m;s")));

			// Kommentar
			if (pte.getComment() != null) {
				v.findViewById(R.id.LLPEComment).setVisibility(View.VISIBLE);
				((TextView) v.findViewById(R.id.PECommentText)).setText(pte.getComment());
			} else {
				v.findViewById(R.id.LLPEComment).setVisibility(View.GONE);
			}

			// The next indicator is always hidden in this list.
			v.findViewById(R.id.PENext).setVisibility(View.GONE);
		}
		return v;
	}


}
