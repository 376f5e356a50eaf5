/*
 * Binds each value description in a list row, looking up the recorded values whose description id
 * matches it and choosing a layout by how many values exist and by the description's type code.
 * getView reuses rows through a ViewHolder kept as the row's tag and resets the optional views. It
 * then shows one of three things: a prompt when nothing is recorded; a single value as text, a
 * checklist summary loaded through the DAOs, or up to five slider segments; or, for several
 * values, a record count with the first value's time. Row clicks report the description to the
 * listener, and the row position travels on the right image's tag. The static
 * drawSimpleValueToHolderView renders the same holder from a caller-supplied value list without an
 * adapter instance.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.config.MomentConfig;
import cydania.g360.data.checklist.CheckList;
import cydania.g360.data.checklist.CheckListItem;
import cydania.g360.data.checklist.ValueCheckItem;
import cydania.g360.data.value.Item;
import cydania.g360.data.value.Value;
import cydania.g360.data.value.ValueDescription;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.dialog.FormDialogHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * Adapter whose items are value descriptions; the recorded values are held separately and matched
 * to each row by description id on every bind.
 */
public class FormRecordedValuesListAdapter extends ArrayAdapter<ValueDescription> {

    /**
     * Receives row clicks; getView only attaches the single-value click handler when this is
     * non-null.
     */
    private FormDialogHandler.IOnValueActionClickListener listener;

    /**
     * All recorded values for the form; getValuesForDescription filters this per row, and a null
     * list is treated as having no values.
     */
    private List<Value> values;

    /**
     * Read once in the constructor, so a later change to the preference only applies to a newly
     * created adapter.
     */
    private boolean showValueTime;

    /**
     * When true, rows with recorded values hide the left icon; rows without values show it
     * regardless.
     */
    private boolean hideIcon;

    public FormRecordedValuesListAdapter(Context context, List<ValueDescription> valueDescriptions, List<Value> values,
                                         FormDialogHandler.IOnValueActionClickListener listener) {
        super(context, R.layout.report_valueitem, valueDescriptions);

        this.listener = listener;

        this.values = values;

        // The preference defaults to true, so the time is shown unless the user has turned it off.
        this.showValueTime = PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("REPORT_SHOWVALUETIME", true);
    }

    /**
     * Static renderer for one description and a given value list, used without an adapter. The
     * time logic matches getView, but here a single value keeps its time and the row gets no click
     * handler.
     */
    public static void drawSimpleValueToHolderView(final ViewHolder holder, final ValueDescription vd, List<Value> values, ActMoment actMoment) {
        int recordedValuesCount = values.size();

        // Extra views are hidden before the empty check, so even an empty list clears the bottom
        // bar and the second and third inputs of a reused holder.
        hideAdditionalViews(holder);

        // With no values, the name, images and input keep whatever the holder showed before.
        if (recordedValuesCount <= 0) {
            return;
        }

        holder.name.setText(vd.getLabel(actMoment));
        holder.name.setTextAppearance(actMoment, R.style.myTextViewStyleDark);

        holder.leftImage.setVisibility(View.VISIBLE);
        holder.leftImage.setImageResource(vd.getVDImage());


        // For a single value, its display text and its own timestamp are shown, and the arrow is
        // hidden because there is nothing to drill into.
        if (recordedValuesCount == 1) {
            Value value = values.get(0);
            showDisplayValue(holder, actMoment, vd, value);
            holder.rightImage.setVisibility(View.GONE);

            // The value itself may be null; showDisplayValue returns early in that case, and the
            // time views are hidden here.
            if (value != null && value.getTimeStamp() != null) {
                holder.time.setVisibility(View.VISIBLE);
                holder.timeImage.setVisibility(View.VISIBLE);

                final String timeText;

                // When DateHelpers.compareDate reports 0 for the current clock time against the
                // timestamp, only the time of day is shown, in the configured time mode; otherwise
                // a date and time are shown.
                if (DateHelpers.compareDate(new Date(Controller.get().clock_getCurrentTimeMillis()), value.getTimeStamp()) == 0) {
                    timeText = DateHelpers.getDaytimeFromTime(value.getTimeStamp().getTime(),
                            MomentConfig.getTimeModeForSetting(actMoment));
                } else {
                    timeText = DateHelpers.getDateTimeSimpleFromTime(value.getTimeStamp().getTime(), actMoment);
                }

                holder.time.setText(timeText);
            } else {
                holder.time.setVisibility(View.GONE);
                holder.timeImage.setVisibility(View.GONE);
            }

        } else {
            // With several values the input shows a count instead, e.g. three values give the
            // localized records label followed by ": 3".
            holder.input.setVisibility(View.VISIBLE);
            holder.input.setText(ActMoment.getCustomString(actMoment, R.string.OVTIME_RECORDS) + ": " + recordedValuesCount);

            // The time shown for several values is taken from the first element of the list as
            // passed in.
            Date data = values.get(0).getTimeStamp();

            if (data == null) {
                holder.time.setVisibility(View.GONE);
                holder.timeImage.setVisibility(View.GONE);
            } else {
                holder.time.setVisibility(View.VISIBLE);
                holder.timeImage.setVisibility(View.VISIBLE);

                final String timeText;

                if (DateHelpers.compareDate(new Date(Controller.get().clock_getCurrentTimeMillis()), data) == 0) {
                    timeText = DateHelpers.getDaytimeFromTime(data.getTime(),
                            MomentConfig.getTimeModeForSetting(actMoment));
                } else {
                    timeText = DateHelpers.getDateTimeSimpleFromTime(data.getTime(), actMoment);
                }

                holder.time.setText(timeText);
            }

            // The arrow signals that the row leads to the list of records.
            holder.rightImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only affects rows bound after the call, so the caller must refresh the list for visible rows
     * to change.
     */
    public void setHideIcon(boolean hideIcon) {
        this.hideIcon = hideIcon;
    }

    /**
     * Reuses the row passed in when there is one. Every optional view is set explicitly on each
     * bind so that state from a previously bound description does not leak into a reused row.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            // The row is inflated with the parent but not attached, as ListView requires for item
            // views.
            LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.report_valueitem, parent, false);
            holder = new ViewHolder(convertView);
            // The holder is stored as the row's tag; the click handlers below rely on this to get
            // it back from the clicked view.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // A null item leaves the returned row exactly as it was.
        ValueDescription vd = getItem(position);

        if (vd != null) {

            // The values are filtered anew on every bind, a linear scan over all recorded values
            // per row.
            List<Value> recordedValuesForVD = getValuesForDescription(vd.getId());
            int recordedValuesCount = recordedValuesForVD.size();

            hideAdditionalViews(holder);
            // The slider is hidden by default because only the type 26 branch shows it, and a
            // reused row may still have it visible.
            holder.sliderControl.setVisibility(View.GONE);

            holder.name.setText(vd.getLabel(getContext()));
            holder.name.setTextAppearance(getContext(), R.style.myTextViewStyleDark);

            // Default style for the value text; important descriptions switch to red bold below.
            int textAppearanceStyle = R.style.myTextViewStyleDarkBold;

            if (recordedValuesCount > 0) {
                // The right image is hidden first; the single-value and multi-value branches turn
                // it back on where the row is clickable.
                holder.rightImage.setVisibility(View.GONE);

                if (hideIcon) {
                    holder.leftImage.setVisibility(View.GONE);
                } else {
                    holder.leftImage.setVisibility(View.VISIBLE);
                    holder.leftImage.setImageResource(vd.getVDImage());
                }

                if (recordedValuesCount == 1) {

                    Value recordedValueForVD = recordedValuesForVD.get(0);

                    // Type 18 is rendered as a checklist summary; handleCheckList also replaces
                    // the row name with the checklist's name.
                    if (vd.getType() == 18) {

                        handleCheckList(recordedValueForVD, holder);

                    } else if (vd.getType() == 26 && vd.getItems() != null && vd.getItems().size() <= 5) {

                        // This branch is taken only for type 26 with a non-null item list of at
                        // most five items, which the five slider segments can hold.
                        holder.sliderControl.setVisibility(View.VISIBLE);

                        showSlider(holder, recordedValueForVD, vd);

                        // The slider replaces the text value, so the input is hidden.
                        holder.input.setVisibility(View.GONE);

                    } else if (vd.getType() == 28 || (vd.getType() == 2 && !TextUtils.isEmpty(vd.getVarKey()) && vd.getVarKey().startsWith("GAS"))) {

                        //Check for measurement

                        showMeasurement(holder, recordedValueForVD);

                    } else {

                        // A null value leaves the input hidden, as hideAdditionalViews and the
                        // defaults left it.
                        if (recordedValueForVD != null) {
                            holder.input.setVisibility(View.VISIBLE);

                            // Important descriptions are drawn in red bold; all others use the
                            // default bold style chosen above.
                            holder.input.setTextAppearance(getContext(), vd.isImportant() ? R.style.myTextViewStyleRedBold : textAppearanceStyle);

                            holder.input.setText(recordedValueForVD.getDisplayValueForDescription(vd, getContext(), false));
                        }
                    }

                    // Only these four type codes make a single-value row clickable, and only when
                    // a listener exists. The slider is hidden again here in case an earlier branch
                    // showed it.
                    if (listener != null && (vd.getType() == 13 || vd.getType() == 18 || vd.getType() == 11 || vd.getType() == 10)) {

                        holder.sliderControl.setVisibility(View.GONE);

                        holder.rightImage.setVisibility(View.VISIBLE);
                        // The position is stored on the image rather than captured, because the
                        // row view may be reused for another position after this bind.
                        holder.rightImage.setTag(position);
                        holder.all.setBackgroundResource(R.drawable.selector_white);
                        holder.all.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                // The clicked view is holder.all, which is the row itself, so its
                                // tag is the holder set in getView.
                                ViewHolder holder = (ViewHolder) view.getTag();
                                ValueDescription descr = getItem((int) holder.rightImage.getTag());
                                // The values are looked up again at click time, so the click
                                // reports the current state of the values list rather than the
                                // state when the row was bound.
                                List<Value> recordedValuesByValueDescId = getValuesForDescription(descr.getId());
                                // The single recorded value is passed with the flag false.
                                listener.onRecordedValuesChosen(descr, recordedValuesByValueDescId.get(0), false);
                            }

                        });
                    } else {
                        holder.rightImage.setVisibility(View.GONE);
                        holder.all.setBackgroundResource(R.drawable.bg_white);
                        // The click listener is cleared so that a reused row does not keep a
                        // handler from an earlier, clickable description.
                        holder.all.setOnClickListener(null);
                    }

                    // Single-value rows here never show a time, unlike in
                    // drawSimpleValueToHolderView.
                    holder.time.setVisibility(View.GONE);
                    holder.timeImage.setVisibility(View.GONE);

                } else {
                    holder.input.setVisibility(View.VISIBLE);
                    // The row shows the number of records, e.g. "<records label>: 4" for four
                    // matching values.
                    holder.input.setText(ActMoment.getCustomString(getContext(), R.string.OVTIME_RECORDS) + ": " + recordedValuesCount);

                    Value value = recordedValuesForVD.get(0);

                    if (value.getTimeStamp() != null) {
                        holder.time.setVisibility(View.VISIBLE);
                        holder.timeImage.setVisibility(View.VISIBLE);
                        // The same today-versus-other-day choice as in the static renderer,
                        // applied to the first matching value.
                        holder.time.setText(DateHelpers.compareDate(new Date(Controller.get().clock_getCurrentTimeMillis()), value.getTimeStamp()) == 0 ? DateHelpers.getDaytimeFromTime(value.getTimeStamp().getTime(),
                                MomentConfig.getTimeModeForSetting(getContext())) : DateHelpers.getDateTimeSimpleFromTime(value.getTimeStamp().getTime(), getContext()));
                    } else {
                        holder.time.setVisibility(View.GONE);
                        holder.timeImage.setVisibility(View.GONE);
                    }
                    holder.rightImage.setVisibility(View.VISIBLE);
                    holder.rightImage.setTag(position);

                    // This handler calls the listener without a null check; it passes no value and
                    // the flag true to ask for the list of records.
                    holder.all.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            ViewHolder holder = (ViewHolder) view.getTag();
                            listener.onRecordedValuesChosen(getItem((int) holder.rightImage.getTag()), null, true);
                        }

                    });
                }

                // The preference hides only the time text; the clock image keeps the visibility
                // set in the branches above.
                if (!showValueTime) {
                    holder.time.setVisibility(View.GONE);
                }

            } else {
                // Rows with no recorded values always show the icon, whatever hideIcon says.
                holder.leftImage.setVisibility(View.VISIBLE);
                holder.leftImage.setImageResource(vd.getVDImage());
                holder.input.setVisibility(View.VISIBLE);
                holder.input.setTextAppearance(getContext(), R.style.myTextViewStyleDarkBold);

                // The description's own text serves as a hint; when it is empty, the localized
                // prompt to enter a value is shown instead.
                holder.input.setText(TextUtils.isEmpty(vd.getDescription()) ? ActMoment.getCustomString(getContext(), R.string.PLEASE_ENTER_VALUE) : vd.getDescription());

                holder.time.setVisibility(View.GONE);
                holder.timeImage.setVisibility(View.GONE);
                holder.rightImage.setVisibility(View.VISIBLE);
                // The alert image marks a value that is still missing.
                holder.rightImage.setImageResource(R.drawable.ic_alert_blue_36dp);
                holder.rightImage.setTag(position);

                // The click passes no value and the flag false, which asks for a new value to be
                // entered.
                holder.all.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        ViewHolder holder = (ViewHolder) view.getTag();
                        listener.onRecordedValuesChosen(getItem((int) holder.rightImage.getTag()), null, false);
                    }

                });
            }
        }

        return convertView;
    }

    /**
     * Resets the views that only checklist rows use, so that other rows never show them.
     */
    private static void hideAdditionalViews(ViewHolder holder) {
        holder.bottom.setVisibility(View.GONE);
        holder.input2.setVisibility(View.GONE);
        holder.input3.setVisibility(View.GONE);
    }

    /**
     * Loads the value's stored checklist responses, its checklist, and the checklist's active
     * items ordered by priority. It pairs each item with a response, then fills the bottom bar
     * according to the checklist mode.
     */
    private void handleCheckList(Value recordedValue, final ViewHolder holder) {
        //Check for CheckList
        List<ValueCheckItem> valueCheckItemList = DaoFactory.getInstance().createValueCheckItemDao().getByGuids("v_oid",
                EntityHelper.entityToList(recordedValue.getId()));

        // Get check List
        CheckList checkList = DaoFactory.getInstance().createCheckListDao().getById(recordedValue.getCl_oid());

        //Read CLItems
        List<CheckListItem> checkListItems = DaoFactory.getInstance().createCheckListItemDao().getByGuids("cl_oid",
                EntityHelper.entityToList(checkList.getId()), "active = 1", "priority");

        // Attaches the freshly loaded items so that calculateAverage below works on the same items
        // that were paired with responses.
        checkList.setItems(checkListItems);

        /*
        * Make sure every checklist item has a response
        */
        for (CheckListItem cli : checkList.getItems()) {
            // Each item takes the first stored response whose item id matches it. Responses with
            // no item id are skipped.
            boolean addClrsp = true;
            for (ValueCheckItem clrsp : valueCheckItemList) {
                if (clrsp.getCli_oid() == null) continue;
                if (cli.getId().equals(clrsp.getCli_oid())) {
                    addClrsp = false;
                    cli.setValueCheckItem(clrsp);
                    break;
                }
            }
            if (addClrsp) {
                // An item without a stored response gets a placeholder with a random id. Its value
                // is the checklist's default in mode 2 and 0 otherwise. Placeholders are added to
                // the in-memory list so that the totals below count every item.
                ValueCheckItem tmpVCli = new ValueCheckItem(UUID.randomUUID(), recordedValue.getId(), cli.getId(),
                        (checkList.getMode() == 2) ? checkList.getValue_default() : 0, -1L);
                valueCheckItemList.add(tmpVCli);
                cli.setValueCheckItem(tmpVCli);
            }
        }
        // The checklist name replaces the description label, and the text value is hidden because
        // the bottom bar carries the summary.
        holder.name.setText(checkList.getName());
        holder.input.setVisibility(View.GONE);

        if (valueCheckItemList != null && valueCheckItemList.size() > 0) {
            if (checkList.getMode() == 1) { //Tri-mode
                // Example: four responses with statuses 1, 1, 2 and 0 give Text1 "3/4", Text2 "2"
                // and Text3 "1". The denominator is the whole response list, including any
                // response that matched no active item.
                int st_ok = 0, st_fail = 0;
                for (ValueCheckItem tmpCLRsp : valueCheckItemList) {
                    if (tmpCLRsp.getStatus() == 1) st_ok++;
                    else if (tmpCLRsp.getStatus() == 2) st_fail++;
                }
                holder.bottom.setVisibility(View.VISIBLE);
                holder.bottom.findViewById(R.id.ValueListBottomText1).setVisibility(View.VISIBLE);
                holder.bottom.findViewById(R.id.ValueListBottomText2).setVisibility(View.VISIBLE);
                holder.bottom.findViewById(R.id.ValueListBottomText3).setVisibility(View.VISIBLE);
                holder.bottom.findViewById(R.id.ValueListBottomImage1).setVisibility(View.VISIBLE);
                holder.bottom.findViewById(R.id.ValueListBottomImage2).setVisibility(View.VISIBLE);
                holder.bottom.findViewById(R.id.ValueListBottomImage3).setVisibility(View.VISIBLE);
                ((TextView) holder.bottom.findViewById(R.id.ValueListBottomText1)).setText(String.valueOf(st_ok + st_fail) + "/" + String.valueOf(valueCheckItemList.size()));
                ((TextView) holder.bottom.findViewById(R.id.ValueListBottomText2)).setText(String.valueOf(st_ok));
                ((TextView) holder.bottom.findViewById(R.id.ValueListBottomText3)).setText(String.valueOf(st_fail));

            } else if (checkList.getMode() == 0) { //Bool-mode
                // Only status 1 is counted; the same statuses 1, 1, 2, 0 give "2/4" in the middle
                // slot, and the other slots are hidden.
                int st_ok = 0;
                for (ValueCheckItem tmpCLRsp : valueCheckItemList) {
                    if (tmpCLRsp.getStatus() == 1) st_ok++;
                }
                holder.bottom.setVisibility(View.VISIBLE);
                holder.bottom.findViewById(R.id.ValueListBottomText2).setVisibility(View.VISIBLE);
                holder.bottom.findViewById(R.id.ValueListBottomImage2).setVisibility(View.VISIBLE);
                ((TextView) holder.bottom.findViewById(R.id.ValueListBottomText2)).setText(String.valueOf(st_ok) + "/" + String.valueOf(valueCheckItemList.size()));
                holder.bottom.findViewById(R.id.ValueListBottomText1).setVisibility(View.GONE);
                holder.bottom.findViewById(R.id.ValueListBottomText3).setVisibility(View.GONE);
                holder.bottom.findViewById(R.id.ValueListBottomImage1).setVisibility(View.GONE);
                holder.bottom.findViewById(R.id.ValueListBottomImage3).setVisibility(View.GONE);

            } else if (checkList.getMode() == 2) { //Int-mode
                // Only the first slot is used, showing a chart icon and the checklist's average.
                holder.bottom.setVisibility(View.VISIBLE);
                holder.bottom.findViewById(R.id.ValueListBottomText1).setVisibility(View.VISIBLE);
                holder.bottom.findViewById(R.id.ValueListBottomImage1).setVisibility(View.VISIBLE);
                ((ImageView) holder.bottom.findViewById(R.id.ValueListBottomImage1)).setImageResource(R.drawable.ic_chart_bar_blue_24dp);
                // The "0.00" pattern always prints two decimals, e.g. 2.5 becomes "2.50", using
                // the default locale's decimal separator.
                DecimalFormat df = new DecimalFormat("0.00");
                ((TextView) holder.bottom.findViewById(R.id.ValueListBottomText1)).setText(df.format(checkList.calculateAverage()));
                holder.bottom.findViewById(R.id.ValueListBottomImage2).setVisibility(View.GONE);
                holder.bottom.findViewById(R.id.ValueListBottomText2).setVisibility(View.GONE);
                holder.bottom.findViewById(R.id.ValueListBottomImage3).setVisibility(View.GONE);
                holder.bottom.findViewById(R.id.ValueListBottomText3).setVisibility(View.GONE);

            } else holder.bottom.setVisibility(View.GONE); //Unknown mode

        } else {
            // With no responses the bottom bar stays hidden.
            holder.bottom.setVisibility(View.GONE);
        }
    }

    /**
     * Lays the description's items out in slider slots. Slot 1 holds the first item and slot 5 the
     * last. Slots 2 to 4 hold the items at indexes 1 to 3 and appear only when there are more than
     * 2, 3 or 4 items. A slot is highlighted when the recorded value's key equals that item's key.
     */
    private void showSlider(ViewHolder holder, Value recordedValue, ValueDescription vd) {
        holder.sliderControl.setVisibility(View.VISIBLE);

        // With no items, the control stays visible and the slots are left as they were.
        if (EntityHelper.listIsNullOrEmpty(vd.getItems())) {
            return;
        }

        // The compare mode is set on every item before sorting, so that Collections.sort uses that
        // ordering; the sort reorders the description's own item list in place.
        for (Item item : vd.getItems()) {
            item.setCompareMode(2);
        }

        Collections.sort(vd.getItems());

        // With a single item, slot 1 and slot 5 both show it, because index 0 is also the last
        // index.
        holder.slider1.text.setText(vd.getItems().get(0).getiValue());
        holder.slider1.layout.setBackgroundResource(
                recordedValue != null &&
                        !TextUtils.isEmpty(recordedValue.getKey()) &&
                        recordedValue.getKey().equals(vd.getItems().get(0).getiKey()) ?
                                R.drawable.selector_chosen_round_left : R.drawable.selector_main_round_left);

        if (vd.getItems().get(0).getIcon() != null) {
            holder.slider1.image.setVisibility(View.VISIBLE);
            holder.slider1.image.setImageBitmap(vd.getItems().get(0).getIcon());
        } else {
            holder.slider1.image.setVisibility(View.GONE);
        }

        // Example with three items after sorting: slot 1 gets item 0, slot 2 gets item 1, slot 5
        // gets item 2, and slots 3 and 4 are hidden.
        holder.slider5.text.setText(vd.getItems().get(vd.getItems().size() - 1).getiValue());
        holder.slider5.layout.setBackgroundResource(
                recordedValue != null &&
                        !TextUtils.isEmpty(recordedValue.getKey()) &&
                        recordedValue.getKey().equals(vd.getItems().get(vd.getItems().size() - 1).getiKey()) ?
                        R.drawable.selector_chosen_round_right : R.drawable.selector_main_round_right);

        if (vd.getItems().get(vd.getItems().size() - 1).getIcon() != null) {
            holder.slider5.image.setVisibility(View.VISIBLE);
            holder.slider5.image.setImageBitmap(vd.getItems().get(vd.getItems().size() - 1).getIcon());
        } else {
            holder.slider5.image.setVisibility(View.GONE);
        }

        if (vd.getItems().size() > 2) {
            holder.slider2.layout.setVisibility(View.VISIBLE);

            holder.slider2.layout.setBackgroundResource(recordedValue != null &&
                    !TextUtils.isEmpty(recordedValue.getKey()) &&
                    recordedValue.getKey().equals(vd.getItems().get(1).getiKey()) ?
                    R.drawable.selector_chosen : R.drawable.selector_main);

            holder.slider2.text.setText(vd.getItems().get(1).getiValue());

            if (vd.getItems().get(1).getIcon() != null) {
                holder.slider2.image.setVisibility(View.VISIBLE);
                holder.slider2.image.setImageBitmap(vd.getItems().get(1).getIcon());
            } else {
                holder.slider2.image.setVisibility(View.GONE);
            }

        } else {
            // With two or fewer items, all three middle slots are hidden, so only the rounded end
            // slots remain.
            holder.slider2.layout.setVisibility(View.GONE);
            holder.slider3.layout.setVisibility(View.GONE);
            holder.slider4.layout.setVisibility(View.GONE);
        }

        if (vd.getItems().size() > 3) {
            holder.slider3.layout.setVisibility(View.VISIBLE);
            holder.slider3.layout.setBackgroundResource(recordedValue != null &&
                    !TextUtils.isEmpty(recordedValue.getKey()) &&
                    recordedValue.getKey().equals(vd.getItems().get(2).getiKey()) ?
                    R.drawable.selector_chosen : R.drawable.selector_main);
            holder.slider3.text.setText(vd.getItems().get(2).getiValue());

            if (vd.getItems().get(2).getIcon() != null) {
                holder.slider3.image.setVisibility(View.VISIBLE);
                holder.slider3.image.setImageBitmap(vd.getItems().get(2).getIcon());
            } else {
                holder.slider3.image.setVisibility(View.GONE);
            }

        } else {
            holder.slider3.layout.setVisibility(View.GONE);
            holder.slider4.layout.setVisibility(View.GONE);
        }

        if (vd.getItems().size() > 4) {
            holder.slider4.layout.setVisibility(View.VISIBLE);
            holder.slider4.layout.setBackgroundResource(recordedValue != null &&
                    !TextUtils.isEmpty(recordedValue.getKey()) &&
                    recordedValue.getKey().equals(vd.getItems().get(3).getiKey()) ?
                    R.drawable.selector_chosen : R.drawable.selector_main);

            holder.slider4.text.setText(vd.getItems().get(3).getiValue());
            if (vd.getItems().get(3).getIcon() != null) {
                holder.slider4.image.setVisibility(View.VISIBLE);
                holder.slider4.image.setImageBitmap(vd.getItems().get(3).getIcon());
            } else {
                holder.slider4.image.setVisibility(View.GONE);
            }

        } else {
            holder.slider4.layout.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by the static renderer; unlike getView it takes its context and styles from the given
     * activity, and it does nothing for a null value.
     */
    private static void showDisplayValue(ViewHolder holder, ActMoment actMoment, ValueDescription valueDescription, Value value) {
        if (value == null) {
            return;
        }

        holder.input.setVisibility(View.VISIBLE);

        holder.input.setTextAppearance(actMoment, valueDescription.isImportant() ? R.style.myTextViewStyleRedBold : R.style.myTextViewStyleDarkBold);

        holder.input.setText(value.getDisplayValueForDescription(valueDescription, actMoment, false));
    }

    private void showMeasurement(ViewHolder holder, Value recordedValue) {
    }

    /**
     * Caches the row's child views once per inflated row so that rebinding avoids repeated
     * lookups.
     */
    public static class ViewHolder {
        View all;
        TextView name;
        ImageView leftImage;
        ImageView rightImage;
        TextView input;
        TextView input2;
        TextView input3;
        ImageView timeImage;
        TextView time;
        public LinearLayout bottom;

        LinearLayout sliderControl;

        Slider slider1;
        Slider slider2;
        Slider slider3;
        Slider slider4;
        Slider slider5;

        /**
         * The holder expects the report_valueitem layout; every id looked up here must exist in
         * it.
         */
        public ViewHolder(View convertView) {
            all = convertView;
            name = (TextView) convertView.findViewById(R.id.RVValueName);
            leftImage = (ImageView) convertView.findViewById(R.id.RVLeftImage);
            rightImage = (ImageView) convertView.findViewById(R.id.RVRightImage);
            input = (TextView) convertView.findViewById(R.id.RVValueInput);
            input2 = (TextView) convertView.findViewById(R.id.RVValueInput2);
            input3 = (TextView) convertView.findViewById(R.id.RVValueInput3);
            timeImage = (ImageView) convertView.findViewById(R.id.RLTimeImage);
            time = (TextView) convertView.findViewById(R.id.RLTime);
            bottom = (LinearLayout) convertView.findViewById(R.id.LLValueListBottom);
            sliderControl = (LinearLayout) convertView.findViewById(R.id.LLSliderControl);
            // The slider segments are looked up inside the slider container, which keeps their
            // shared child ids distinct per segment.
            slider1 = new Slider(sliderControl.findViewById(R.id.LLSlider1));
            slider2 = new Slider(sliderControl.findViewById(R.id.LLSlider2));
            slider3 = new Slider(sliderControl.findViewById(R.id.LLSlider3));
            slider4 = new Slider(sliderControl.findViewById(R.id.LLSlider4));
            slider5 = new Slider(sliderControl.findViewById(R.id.LLSlider5));
        }

        /**
         * Wraps one slider segment: its layout, its icon and its label.
         */
        class Slider {
            LinearLayout layout;
            ImageView image;
            TextView text;

            Slider(View ll) {
                layout = (LinearLayout) ll;
                image = (ImageView) ll.findViewById(R.id.SliderImage);
                text = (TextView) ll.findViewById(R.id.SliderText);
            }

            /**
             * The tag is read from and written to the segment's layout view.
             */
            Object getTag() {
                return layout.getTag();
            }

            void setTag(Object o) {
                layout.setTag(o);
            }
        }
    }

    /**
     * Returns a new list of the values whose description id equals the given id, in the order of
     * the values list; the list is empty when there are no values. getView and the click handlers
     * treat element 0 as the primary value.
     */
    public List<Value> getValuesForDescription(UUID valueDescrId) {
        List<Value> result = new ArrayList<>();

        if (values != null) {

            for (Value recordedValue : values) {

                if (recordedValue.get_vdOid().equals(valueDescrId)) {
                    result.add(recordedValue);
                }
            }
        }

        return result;
    }

}
