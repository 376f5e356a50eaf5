/*
 * Shows the items of a checklist as rows of an expandable list that has no children, draws each
 * item's status and lets the user change it. The constructor takes the item list and settings from
 * the CheckList and the default preferences. getGroupView then picks a row layout by the
 * checklist's mode (0, 1 or 3, 2, 5) and attaches click handlers that write the item's status.
 * Each status-changing handler ends in updateCheckListView, which refreshes the host's header,
 * tells the listener whether every item has a non-zero status, marks the list as changed and
 * redraws. The edit button stores the clicked row in currentPos, which the comment setters and
 * onTextPicked then read.
 */
package cydania.g360.listAdapters;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActFormInstance;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.checklist.CheckList;
import cydania.g360.data.checklist.CheckListItem;
import cydania.g360.gui.dialog.PickerDialogHandler;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.List;

/**
 * Liste von Checks und deren Eigenschaften
 */
public class CheckListAdapter extends BaseExpandableListAdapter implements
		PickerDialogHandler.OnTextPickedListener {

	/**
	 * Only MODE_EDIT enables the row controls; in getGroupView any other value leaves them
	 * disabled or hidden.
	 */
	public static final int MODE_EDIT = 0;
	public static final int MODE_VIEW = 1;

	/**
	 * With MEASURE_MODE_SINGLE and a measure configured, each editable row shows the edit button
	 * even when the checklist allows no comments.
	 */
	public static final int MEASURE_MODE_ALL = 0;
	public static final int MEASURE_MODE_SINGLE = 1;

	/**
	 * DESC_MODE_DEF shows an item's description under its name and the other two values hide it;
	 * DESC_MODE_ONNEGATIVE also makes a NOK click open a host dialog for that row.
	 */
	private static final int DESC_MODE_DEF = 0;
	private static final int DESC_MODE_ONNEGATIVE = 1;
	private static final int DESC_MODE_NO = 2;

	private Context context;
	private List<CheckListItem> items;
	private OnCheckListAllChecked listener;

	private int viewMode;
	private int descMode;

	private boolean hasMeasure;
	private boolean rescale;
	private boolean checkWithPriority;
	private int measureMode;
	private String measureListLabel;
	private String measureLabel;
	private boolean checkListChanged;
	private CheckList checkList;
	private boolean allowAddItem;
	private int allowAddItemExternalList;
	/**
	 * Index of the row whose edit or NOK button was used last; as an int field it starts at 0, so
	 * it points at the first item until a click sets it.
	 */
	private int currentPos;

	private View currentRoot;

	/**
	 * context is cast to Activity here and to ActFormInstance and ActMoment elsewhere, so it must
	 * be all three or a ClassCastException follows.
	 */
	public CheckListAdapter(Context context, int viewMode, CheckList checkList,
			OnCheckListAllChecked listener) {
		this.context = context;
		this.items = checkList.getItems();
		this.listener = listener;
		this.viewMode = viewMode;
		this.checkList = checkList;
		descMode = DESC_MODE_DEF;

		hasMeasure = false;

		// Item-adding settings come from the checklist itself; hasMeasure starts false, so rows
		// show no measure label prefix.
		allowAddItem = checkList.isAllowAddItem();
		allowAddItemExternalList = this.checkList.getRefItemList();

		// es darf immer nur der (nicht beantwortete) Checkpunkt der oberst in
		// der Liste steht beantwortet werden
		checkWithPriority = PreferenceManager.getDefaultSharedPreferences(
				context).getBoolean("VALUE_CHECKLIST_PRIOCHECK", false);

		DisplayMetrics metrics = new DisplayMetrics();
		((Activity) context).getWindowManager().getDefaultDisplay()
				.getMetrics(metrics);
		Log.i("DIM", "H: " + metrics.heightPixels
				+ "; W:" + metrics.widthPixels
				+ " DENSITY: " + metrics.density
				+ " DPILEVEL: " + metrics.densityDpi
				+ " XDPI:" + metrics.xdpi
				+ " YDPI: " + metrics.ydpi);
		// A baseline mdpi screen has density 1.0 and gets rescaled; a 2.0 screen does not.
		if (metrics.density <= 1) {
			rescale = true;
		}

	}

	/**
	 * Prüft ob im XML weitere Eigenschaften verfügbar sind z.B. Priorität oder
	 * Beschreibungstext
	 */
	private void parseXMLConfig(kXMLElement xml) {
		descMode = DESC_MODE_DEF;
		if (xml == null)
			return;

		if (xml.get_kXMLNode("descriptionMode") != null) {
			if (xml.get_childContent("descriptionMode").equals("1")) {
				descMode = DESC_MODE_ONNEGATIVE;
			} else if (xml.get_childContent("descriptionMode").equals("2")) {
				descMode = DESC_MODE_NO;
			}
		}

		checkWithPriority = xml.get_kXMLNode("checkWithPriority") != null
				&& Integer.parseInt(xml.get_childContent("checkWithPriority")) == 1;

		// Werte eingebbar
		hasMeasure = xml.get_kXMLNode("measure") != null;
		if (hasMeasure) {
			measureMode = xml.get_kXMLNode("measure").getProperty("mode", 0);
			measureListLabel = xml.get_kXMLNode("measure").getProperty(
					"listlabel", String.valueOf(R.string.Menu_Werte));
			measureLabel = xml.get_kXMLNode("measure").getProperty("itemlabel",
					String.valueOf(R.string.Menu_Werte));
		}

		// weitere Checkpunkte durch User hinzufügbar
		allowAddItem = xml.get_kXMLNode("addCheckPoint") != null && Integer.parseInt(xml.get_childContent("addCheckPoint")) == 1;
		if (allowAddItem) {
			// wenn verfügbar Referenzliste für Checkpunkte
			allowAddItemExternalList = xml.get_kXMLNode("addCheckPoint")
					.getProperty("dt", -1);
		}
	}

	/**
	 * Setzt den Comment Text des aktuell ausgewählten Listenpunkt
	 */
	public void setMeasureText(String text) {
		// Writes to the item at currentPos, so the edit button must have set the position first;
		// the redraw shows the new text.
		getGroup(currentPos).getValueCheckItem().setComment(text);
		notifyDataSetChanged();
	}

	/**
	 * Entfernt den Comment Text des aktuell ausgewählten Listenpunkt
	 */
	public void removeMeasureText() {
		getGroup(currentPos).getValueCheckItem().setComment(null);
		notifyDataSetChanged();
	}

	/**
	 * Passt den Hintergrund eines Listenitems an abhängig vom aktuellen Status
	 */
	private void setViewBackGround(View v, int status, boolean readOnly) {

		/*
		 * In dravaRia Masken sind alle Listenpunkte mit weißem Hintegrund erstellt.
		 */

		if (viewMode == MODE_VIEW) {// Read Only
			// View mode and read-only items get a plain white background; every other case gets
			// selector_white.
			v.setBackgroundResource(R.color.White);
		}
		else if (readOnly) { // Read Only CheckPoint aber schreibbare Liste
			v.setBackgroundResource(R.color.White);
		}
		else if (checkList.getMode() == 2 || checkList.getMode() == 0) {
			v.setBackgroundResource(R.drawable.selector_white);
		}
		else if (checkList.getMode() == 5) {
			v.setBackgroundResource(R.drawable.selector_white);
		}
		else { // ALL OTHERS
			if (status == 1) {
				v.setBackgroundResource(R.drawable.selector_white);
			} else if (status == 2) {
				v.setBackgroundResource(R.drawable.selector_white);
			} else if (status == 3) {
				v.setBackgroundResource(R.drawable.selector_white);
			} else { // STATUS_NOT_SELECTED
				v.setBackgroundResource(R.drawable.selector_white);
			}
		}
	}

	/**
	 * Aktualisiert die Liste der Checkpunkte
	 */
	public void updateCheckListView() {
		((ActFormInstance) context).initCheckListHeader();
		// The listener gets true only when each item has a non-zero status; an empty list gives
		// true because 0 == 0.
		if (listener != null) {
			listener.onCheckListAllChecked(countChecked() == this
					.getGroupCount());
		}
		// Stays true until a caller resets it through setCheckListChanged(false).
		checkListChanged = true;
		notifyDataSetChanged();
	}

	private int getFirstNotCheckedItem() {
		// For statuses [1, 0, 0] this returns 1; for [1, 2, 1] no item is unchecked and it returns
		// the last index, 2; an empty list gives -1.
		for (int i = 0; i < this.getGroupCount(); i++) {
			if (getGroup(i).getValueCheckItem().getStatus() == 0) {
				return i;
			}
		}
		return this.getGroupCount() - 1;
	}

	public CheckListItem getCurrentSelectedItem() {
		// Returns null for -1 or for a position past the end, e.g. after items were removed.
		if (currentPos == -1 || currentPos >= this.getGroupCount()) {
			return null;
		} else {
			return getGroup(currentPos);
		}
	}

	public int countChecked() {
		int result = 0;
		for (int i = 0; i < this.getGroupCount(); i++) {
			// Any non-zero status counts, including 3 and, in mode 2, counter values; a counter at
			// 0 counts as unchecked.
			if (getGroup(i).getValueCheckItem().getStatus() != 0) {
				result++;
			}
		}
		return result;
	}

	public int countCheckedPositive() {
		int result = 0;
		for (int i = 0; i < this.getGroupCount(); i++) {
			// Status 1 is the value the OK button and the mode 0 checkbox set.
			if (getGroup(i).getValueCheckItem().getStatus() == 1) {
				result++;
			}
		}
		return result;
	}

	public int countCheckedNegative() {
		int result = 0;
		for (int i = 0; i < this.getGroupCount(); i++) {
			// Status 2 is the value the NOK button sets.
			if (getGroup(i).getValueCheckItem().getStatus() == 2) {
				result++;
			}
		}
		return result;
	}

	public int getViewMode() {
		return viewMode;
	}

	/**
	 * Prüft ob die Checkliste über Form unteschiede im Vergleich zum Datenarray
	 * verfügt
	 */
	public boolean isCheckListChanged() {
		return checkListChanged;
	}

	public void setCheckListChanged(boolean isChanged) {
		this.checkListChanged = isChanged;
	}

	public boolean isCheckWithPriority() {
		return checkWithPriority;
	}

	public boolean hasMeasure() {
		return this.hasMeasure;
	}

	public int getMeasureMode() {
		return measureMode;
	}

	public boolean hasAddCheckItem() {
		return this.allowAddItem;
	}

	public int getAddCheckItemExternalListID() {
		return this.allowAddItemExternalList;
	}

	/**
	 * prüft ob alle Pflichtfelder abgehakt sind
	 */
	public boolean hasAllMandatoryChecked() {
		for (int i = 0; i < this.getGroupCount(); i++) {
			// In mode 3 every item is treated as mandatory; an empty list returns true.
			if (this.getGroup(i).isMandatory() || checkList.getMode() == 3) {
				if (getGroup(i).getValueCheckItem().getStatus() == 0) return false;
			}
		}
		return true;
	}

	public String getMeasureListLabel() {
		return measureListLabel;
	}

	@Override
	public void onTextPicked(String text) {
		// Writes the picked text to the item at currentPos, then refreshes the header, listener
		// and rows.
		getCurrentSelectedItem().getValueCheckItem().setComment(text);
		updateCheckListView();
	}

	/**
	 * Dialog Box um Beschreibungen einzugeben
	 */
	public void showCommentDialog() {
		// The adapter is passed as the listener, so the entered text comes back through
		// onTextPicked; an existing comment is preloaded for editing.
		PickerDialogHandler.TextPickerDialog tpd = PickerDialogHandler.TextPickerDialog.newInstance(this);
		tpd.setHeaderText(ActMoment.getCustomString(context, R.string.TCOMMENT1));
		if (getGroup(currentPos).getValueCheckItem().getComment() != null) {
			tpd.setText(getGroup(currentPos).getValueCheckItem().getComment());
		}
		tpd.show(((ActFormInstance) context).getSupportFragmentManager(),
				"cl_comment");
	}

	@Override
	public CheckListItem getGroup(int groupPosition) {
		// Positions outside 0 to size - 1 throw, as List.get does.
		return items.get(groupPosition);
	}

	public void remove(CheckListItem checkListItem) {
		// Neither add nor remove redraws; call updateCheckListView or notifyDataSetChanged
		// afterwards.
		items.remove(checkListItem);
	}

	public void add(CheckListItem checkListItem) {
		items.add(checkListItem);
	}

	@Override
	public int getGroupCount() {
		return items.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The id is the position, so ids shift after add or remove, matching hasStableIds
		// returning false.
		return groupPosition;
	}

	/**
	 * Caches the row's child views in the row's tag so recycled rows skip the lookups; the
	 * checkbox is made non-focusable so it does not take focus from the row.
	 */
	public static class ViewHolder {
		ImageView imageLeft;
		TextView main;
		TextView sub;

		LinearLayout llComment;
		TextView commentTxt;
		ImageView commentImg;

		LinearLayout llEdit;
		ImageButton ibEdit;
		CheckBox checkBoxRight;
		ImageButton ibOK, ibNR, ibNOK;
		ImageView ivExt;

		LinearLayout llPlusMinus;
		ImageButton ibPlus, ibMinus;

		public ViewHolder(View convertView) {
			imageLeft = (ImageView) convertView.findViewById(R.id.CLImageUser);
			main = (TextView) convertView.findViewById(R.id.CLText);
			sub = (TextView) convertView.findViewById(R.id.CLTextSub);

			llComment = (LinearLayout) convertView.findViewById(R.id.CLLLComment);
			commentTxt = (TextView) convertView.findViewById(R.id.CLTextInput);
			commentImg = (ImageView) convertView.findViewById(R.id.CLImageComment);

			llEdit = (LinearLayout) convertView.findViewById(R.id.CLLLEDIT);
			ibEdit = (ImageButton) convertView.findViewById(R.id.CLImageEDIT);

			ibOK = (ImageButton) convertView.findViewById(R.id.CLImageOK);
			ibNOK = (ImageButton) convertView.findViewById(R.id.CLImageNOK);
			ibNR = (ImageButton) convertView.findViewById(R.id.CLImageNR);

			checkBoxRight = (CheckBox) convertView.findViewById(R.id.CLCheckBox);
			checkBoxRight.setFocusable(false);
			ivExt = (ImageView) convertView.findViewById(R.id.CLImageEXT);

			llPlusMinus = (LinearLayout) convertView.findViewById(R.id.CLLPlusMinus);
			ibPlus = (ImageButton) convertView.findViewById(R.id.CLPMImageButtonPlus);
			ibMinus = (ImageButton) convertView.findViewById(R.id.CLPMImageButtonMinus);
		}
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		ViewHolder holder = null;

		// Inflates a new row only when no recycled view is offered; otherwise its cached holder is
		// reused.
		if (convertView == null) {
			LayoutInflater inActivity = LayoutInflater.from(context);
			convertView = inActivity.inflate(R.layout.checklist_item, parent,
					false);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();

		// Only modes 5 and 0 set a row click listener, so a recycled row would otherwise keep the
		// handler of another mode or position.
		convertView.setOnClickListener(null);

		CheckListItem item = getGroup(groupPosition);

		int currentItemStatus = item.getValueCheckItem().getStatus();

		// On rescaled screens the description style is changed and padding shrunk; the title style
		// is set again below in every case.
		if (rescale) {
			holder.main.setTextAppearance(context, R.style.myTextViewStyleDarkBold);
			holder.sub.setTextAppearance(context, R.style.myTextViewStyleDark);
			convertView.findViewById(R.id.CLRLMain).setPadding(5, 5, 5, 5);
		}

		holder.main.setText(item.getName((ActMoment) context));
		holder.main.setTextAppearance(context, R.style.myTextViewStyleDarkBold);

		// The description shows only in DESC_MODE_DEF and when non-empty; otherwise it is hidden
		// so a recycled row shows no stale text.
		if (descMode == DESC_MODE_DEF
				&& item.getDescription((ActMoment) context) != null
				&& !item.getDescription((ActMoment) context).equals("")) {
			holder.sub.setText(item.getDescription((ActMoment) context));
			holder.sub.setVisibility(View.VISIBLE);
		} else {
			holder.sub.setVisibility(View.GONE);
		}

		// A mandatory item shows the alert icon while unchecked, or always in mode 2: a mandatory
		// item with status 0 in mode 1 shows it and loses it once its status becomes 1.
		if (item.isMandatory()
				&& (checkList.getMode() == 2 || currentItemStatus == 0)) {
			holder.imageLeft.setImageResource(R.drawable.ic_alert_blue_24dp);
			holder.imageLeft.setVisibility(View.VISIBLE);
		} else if (!item.isClientAdded() && !item.isReadOnly()) {
			holder.imageLeft.setVisibility(View.GONE);
		}

		// Read-only wins over the alert icon, since it is set after it.
		if (item.isReadOnly()) {
			holder.imageLeft.setImageResource(R.drawable.ic_check_circle_white_24dp);
			holder.imageLeft.setVisibility(View.VISIBLE);
		}

		// With a measure configured the comment is prefixed by measureLabel and the comment icon
		// is not changed; otherwise the icon is shown.
		if (item.getValueCheckItem().getComment() != null && !item.getValueCheckItem().getComment().equals("")) {
			if (this.hasMeasure) {
				holder.commentTxt.setText(measureLabel + item.getValueCheckItem().getComment());
			} else {
				holder.commentImg.setVisibility(View.VISIBLE);
				holder.commentTxt.setText(item.getValueCheckItem().getComment());
			}
			holder.commentTxt.setVisibility(View.VISIBLE);
		} else {
			holder.commentTxt.setVisibility(View.GONE);
			holder.commentImg.setVisibility(View.GONE);
		}

		// Background depends on viewMode, read-only and the checklist's mode.
		setViewBackGround(convertView, currentItemStatus, item.isReadOnly());

		// Modes 1 and 3 use the OK and NOK buttons; the NR button only shows in mode 3.
		if (checkList.getMode() == 1 || checkList.getMode() == 3) {
			holder.checkBoxRight.setVisibility(View.GONE);
			holder.llPlusMinus.setVisibility(View.GONE);

			if (checkList.getMode() == 3) {
				holder.ibNR.setVisibility(View.VISIBLE);
			} else {
				holder.ibNR.setVisibility(View.GONE);
			}

			// Status 1 colours OK green, 2 colours NOK red, 3 shows NR grey; any other status
			// leaves all three white.
			if (currentItemStatus == 1) {
				holder.ibOK.setImageResource(R.drawable.ic_check_circle_green_18dp);
				holder.ibNOK.setImageResource(R.drawable.ic_close_circle_white_18dp);
				holder.ibNR.setImageResource(R.drawable.ic_minus_circle_white_18dp);
			}
			else if (currentItemStatus == 2) {
				holder.ibOK.setImageResource(R.drawable.ic_check_circle_white_18dp);
				holder.ibNOK.setImageResource(R.drawable.ic_close_circle_red_18dp);
				holder.ibNR.setImageResource(R.drawable.ic_minus_circle_white_18dp);
			}
			else if (currentItemStatus == 3) {
				holder.ibOK.setImageResource(R.drawable.ic_check_circle_white_18dp);
				holder.ibNOK.setImageResource(R.drawable.ic_close_circle_white_18dp);
				holder.ibNR.setImageResource(R.drawable.icon_minus_grey);
			}
			else { // NOT SELECTED
				holder.ibOK.setImageResource(R.drawable.ic_check_circle_white_18dp);
				holder.ibNOK.setImageResource(R.drawable.ic_close_circle_white_18dp);
				holder.ibNR.setImageResource(R.drawable.ic_minus_circle_white_18dp);
			}

			// Buttons are re-enabled and re-tagged on each bind because a recycled row may have
			// been disabled for another item; the tag lets the shared handlers find the row's
			// position at click time.
			holder.ibOK.setEnabled(true);
			holder.ibNOK.setEnabled(true);
			holder.ibNR.setEnabled(true);
			holder.ibOK.setTag(groupPosition);
			holder.ibNOK.setTag(groupPosition);
			holder.ibNR.setTag(groupPosition);

			if (this.viewMode == MODE_EDIT) {
				// With priority checking only the first unchecked row is editable: for statuses
				// [1, 0, 0] only row 1 gets handlers, rows 0 and 2 are disabled.
				if ((checkWithPriority && getFirstNotCheckedItem() != groupPosition) || item.isReadOnly()) {
					holder.ibOK.setEnabled(false);
					holder.ibNOK.setEnabled(false);
					holder.ibNR.setEnabled(false);
					holder.llEdit.setVisibility(View.GONE);
				} else {
					holder.ibOK
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Toggles: a status of 0 or 2 becomes 1, and a status already
									// 1 goes back to 0.
									if (getGroup((Integer) v.getTag())
											.getValueCheckItem().getStatus() != 1)
										getGroup((Integer) v.getTag())
												.getValueCheckItem()
												.setStatus(1);
									else
										getGroup((Integer) v.getTag())
												.getValueCheckItem()
												.setStatus(0);

									updateCheckListView();
								}
							});
					holder.ibNOK
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// Same toggle for status 2: a status of 1 becomes 2 and a
									// status of 2 returns to 0.
									if (getGroup((Integer) v.getTag())
											.getValueCheckItem().getStatus() != 2)
										getGroup((Integer) v.getTag())
												.getValueCheckItem()
												.setStatus(2);
									else
										getGroup((Integer) v.getTag())
												.getValueCheckItem()
												.setStatus(0);

									updateCheckListView();

									// Runs whether the click set or cleared status 2, storing the
									// row in currentPos before the host opens its dialog.
									if (descMode == DESC_MODE_ONNEGATIVE) {
										currentPos = (Integer) v.getTag();
										((ActFormInstance) context)
												.showDialog(75);
									}

									updateCheckListView();
								}

							});

					// The NR handler is attached only in mode 3, where the button is visible.
					if (checkList.getMode() == 3) {
						holder.ibNR.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// Toggles status 3 the same way, clearing it to 0 on a second
								// click.
								if (getGroup((Integer) v.getTag())
										.getValueCheckItem().getStatus() != 3)
									getGroup((Integer) v.getTag())
											.getValueCheckItem()
											.setStatus(3);
								else
									getGroup((Integer) v.getTag())
											.getValueCheckItem()
											.setStatus(0);

								updateCheckListView();
							}
						});
					}

					// The edit button shows when comments are allowed, the item was added on the
					// client, or a single-item measure is configured.
					if (checkList.isAllowComment() || item.isClientAdded()
							|| (this.hasMeasure && this.measureMode == CheckListAdapter.MEASURE_MODE_SINGLE)) {
						holder.llEdit.setVisibility(View.VISIBLE);
						holder.ibEdit.setTag(groupPosition);
						holder.ibEdit
								.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View _editImage) {
										currentRoot = _editImage
												.getRootView();
										currentPos = (Integer) _editImage
												.getTag();

										// Client-added items get one host dialog, commentable
										// lists the comment picker, and the rest another host
										// dialog.
										if (getGroup(currentPos)
												.isClientAdded())
											((ActFormInstance) context)
													.showDialog(92);
										else if (checkList.isAllowComment()) {
											showCommentDialog();
										} else
											((ActFormInstance) context)
													.showDialog(84);
									}

								});
					} else
						holder.llEdit.setVisibility(View.GONE);
				}
			} else {
				// In view mode the coloured status icons stay visible but cannot be pressed.
				holder.ibOK.setEnabled(false);
				holder.ibNOK.setEnabled(false);
				holder.ibNR.setEnabled(false);

				holder.llEdit.setVisibility(View.GONE);
			}

		} else if (checkList.getMode() == 2) {

			// Mode 2 replaces the status buttons with a plus/minus counter.
			holder.checkBoxRight.setVisibility(View.GONE);
			holder.ibNOK.setVisibility(View.GONE);
			holder.ibOK.setVisibility(View.GONE);
			holder.ibNR.setVisibility(View.GONE);

			EditText pmText = (EditText) convertView.findViewById(R.id.CLPMEditText);
			// The counter shows the item's status value as a number.
			pmText.setText(String.valueOf(item.getValueCheckItem().getStatus()));
			if (this.viewMode == MODE_EDIT) {
				holder.llPlusMinus.setVisibility(View.VISIBLE);
				holder.ibPlus.setTag(groupPosition);
				holder.ibMinus.setTag(groupPosition);

				// Same priority and read-only rule as modes 1 and 3, in inverted form.
				if ((!checkWithPriority || getFirstNotCheckedItem() == groupPosition)
						&& !item.isReadOnly()) {
					holder.ibPlus
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View _editImage) {
									int pos = ((Integer) _editImage.getTag()).intValue();
									// Passes the checklist's minimum and maximum so the status
									// method can bound the counter.
									getGroup(pos)
											.getValueCheckItem()
											.increaseStatus(
													checkList.getValue_min(),
													checkList.getValue_max());
									updateCheckListView();
								}

							});
					holder.ibMinus
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View _editImage) {
									int pos = ((Integer) _editImage.getTag()).intValue();
									getGroup(pos)
											.getValueCheckItem()
											.decreaseStatus(
													checkList.getValue_min(),
													checkList.getValue_max());
									updateCheckListView();
								}

							});

					if (checkList.isAllowComment() || item.isClientAdded()
							|| (this.hasMeasure && this.measureMode == CheckListAdapter.MEASURE_MODE_SINGLE)) {
						holder.llEdit.setVisibility(View.VISIBLE);
						holder.ibEdit.setTag(groupPosition);
						holder.ibEdit.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View _editImage) {
								currentRoot = _editImage.getRootView();
								currentPos = (Integer) _editImage.getTag();

								if (getGroup(currentPos).isClientAdded())
									((ActFormInstance) context).showDialog(92);
								else if (checkList.isAllowComment()) {
									showCommentDialog();
								} else
									((ActFormInstance) context).showDialog(84);
							}
						});
					} else
						holder.llEdit.setVisibility(View.GONE);
				} else {
					// Listeners are removed so a recycled row's buttons cannot change another
					// item.
					holder.ibPlus.setOnClickListener(null);
					holder.ibMinus.setOnClickListener(null);
					holder.llEdit.setVisibility(View.GONE);
				}
			} else {
				// In view mode the counter is hidden even though its text was set.
				holder.llPlusMinus.setVisibility(View.GONE);
			}
		} else if (checkList.getMode() == 5) {
			// Status 1 shows the check icon; any other status shows the tag icon.
			if (currentItemStatus == 1) {
				holder.ivExt.setImageResource(R.drawable.ic_check_circle_blue_48dp);
			}	else {
				holder.ivExt.setImageResource(R.drawable.ic_tag_text_outline_blue_24dp);
			}

			holder.ibNOK.setVisibility(View.GONE);
			holder.ibNR.setVisibility(View.GONE);
			holder.checkBoxRight.setVisibility(View.GONE);
			holder.ibEdit.setVisibility(View.GONE);
			holder.llPlusMinus.setVisibility(View.GONE);
			holder.ivExt.setVisibility(View.VISIBLE);

			// Regardless of viewMode, a row click opens the host's NFC reader, under the same
			// priority rule; the status is not changed here.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// bei Prioritätsprüfung nur den ersten nicht gecheckten Punkt lesen
					if (!checkWithPriority || getFirstNotCheckedItem() == groupPosition) {
						((ActFormInstance) context).showNFCReader();
					}
				}
			});
		} else if (checkList.getMode() == 0) {
			// DEFAULT MODE
			holder.ibOK.setVisibility(View.GONE);
			// Mode 0 uses only the checkbox.
			holder.ibNOK.setVisibility(View.GONE);
			holder.ibNR.setVisibility(View.GONE);
			holder.llPlusMinus.setVisibility(View.GONE);
			// The old listener is removed before setChecked so a recycled checkbox does not fire a
			// handler bound to another row and change its status.
			holder.checkBoxRight.setOnCheckedChangeListener(null);
			holder.checkBoxRight.setTag(groupPosition);
			// Only status 1 ticks the box; every other status shows it unticked.
			if (item.getValueCheckItem().getStatus() == 1) {
				holder.checkBoxRight.setChecked(true);
			}
			else {
				holder.checkBoxRight.setChecked(false);
			}

			if (this.viewMode == MODE_EDIT) {
				if ((checkWithPriority && getFirstNotCheckedItem() != groupPosition) || item.isReadOnly()) {
					holder.checkBoxRight.setEnabled(false);
					holder.llEdit.setVisibility(View.GONE);
				} else {
					holder.checkBoxRight.setEnabled(true);
					holder.checkBoxRight.setFocusable(false);

					// A click anywhere on the row flips the checkbox, which fires the change
					// listener below.
					convertView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							CheckBox tempSwitch = (CheckBox) v.findViewById(R.id.CLCheckBox);
							tempSwitch.setChecked(!tempSwitch.isChecked());
						}
					});

					holder.checkBoxRight.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							// Ticked sets status 1 and unticked sets status 0, so in this mode
							// status 2 or 3 is replaced by one of these on the next change.
							if (isChecked) {
								getGroup((Integer) buttonView.getTag()).getValueCheckItem().setStatus(1);
							} else {
								getGroup((Integer) buttonView.getTag()).getValueCheckItem().setStatus(0);
							}
							updateCheckListView();
						}
					});

					// The viewMode test repeats the outer check; the edit button follows the same
					// conditions as in the other modes.
					if (viewMode == MODE_EDIT && (checkList.isAllowComment() || item.isClientAdded() || (this.hasMeasure && this.measureMode == CheckListAdapter.MEASURE_MODE_SINGLE))) {
						holder.llEdit.setVisibility(View.VISIBLE);
						holder.ibEdit.setTag(groupPosition);
						holder.ibEdit.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View _editImage) {
								currentRoot = _editImage.getRootView();
								currentPos = (Integer) _editImage.getTag();

								if (getGroup(currentPos).isClientAdded()) {
									((ActFormInstance) context).showDialog(92);
								}
								else if (checkList.isAllowComment()) {
									showCommentDialog();
								}
								else {
									((ActFormInstance) context).showDialog(84);
								}
							}
						});
					} else
						holder.llEdit.setVisibility(View.GONE);
				}
			} else {
				// In view mode the checkbox shows the status but cannot be changed.
				holder.checkBoxRight.setEnabled(false);
				holder.llEdit.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		return null;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each group has zero children, so rows never expand and getChildView and getChild return
		// null.
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	/**
	 * Called from updateCheckListView with whether every item now has a non-zero status.
	 */
	public interface OnCheckListAllChecked {
		void onCheckListAllChecked(boolean checked);
	}

}
