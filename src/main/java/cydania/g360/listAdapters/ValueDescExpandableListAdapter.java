/*
 * Feeds an ExpandableListView with one row per form field description and binds each row to the
 * values stored for that field. The constructor builds a list of FormAdapterGroup objects in one
 * of two ways. With value groups, there is one group per value group, holding its descriptions as
 * children. Otherwise, there is one group per description not hidden on the client. getGroupView
 * and getChildView inflate or recycle a row and hand its ViewHolderChild to renderChildView, which
 * reads values from the FormDataHandler singleton and picks an inline control, a checklist or
 * measurement summary, or a plain text line. Each control reports edits through the
 * IOnFormEditChangeListener, resolving its description at event time from positions kept in the
 * holder or in a tag; form-wide state such as master signing, stop criteria and override
 * permission comes from the FormInfo.
 */
package cydania.g360.listAdapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cydania.g360.R;
import cydania.g360.activities.ActFormInstance;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.checklist.CheckList;
import cydania.g360.data.forms.FormAdapterGroup;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.value.Item;
import cydania.g360.data.value.Value;
import cydania.g360.data.value.ValueDescription;
import cydania.g360.data.value.ValueGroup;
import cydania.g360.cydania.measurement.S4600ST_BlueLine;
import cydania.g360.gui.controls.ClearEditText;
import cydania.g360.gui.controls.Switch;
import cydania.g360.interfaces.IOnFormEditChangeListener;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.util.KeyboardHelper;
import cydania.g360.util.Logger;
import cydania.g360.util.ParserHelper;

import dravaria.android.aMobis.util.StringHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group rows and child rows share the value_list_item layout and renderChildView, so a field
 * outside any value group appears as a group row whose holder carries childPos -1.
 */
public class ValueDescExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * Built by one of the init methods. Indexes into this list are the group positions the list
     * view passes back, and holders and button tags store them to find descriptions again.
     */
    private List<FormAdapterGroup> groups;
    private IOnFormEditChangeListener listener;
    private Context context;
    /**
     * Read at every bind for master signing, stop criteria, override permission and the rule that
     * earlier mandatory fields come first.
     */
    private FormInfo formInfo;
    /**
     * True only with the list constructor; group rows then never use the header layout, even when
     * the form has value groups.
     */
    private boolean isStruct;
    /**
     * Smallest child position that has received an inline edit text so far; showEditText uses it
     * to move focus only to the topmost empty box, and -1 means none yet.
     */
    private int lastEditTextPosition;
    /**
     * When set, an empty mandatory field gets the grey alert icon while
     * requireMandatoryFieldsBeforePosition reports open fields before it.
     */
    private boolean hasSequenceRecording;

    /**
     * Both type counts return 2, and the list view keeps one recycle bin per type, so these values
     * have to stay 0 and 1.
     */
    private static final int VIEWTYPE_SHOWN = 0;
    private static final int VIEWTYPE_HIDDEN = 1;

    /**
     * The form description decides the layout: value groups become header rows with children,
     * otherwise each visible description becomes its own group row.
     */
    public ValueDescExpandableListAdapter(Context context, FormInfo formInfo, IOnFormEditChangeListener listener) {
        this.context = context;
        this.formInfo = formInfo;
        this.listener = listener;
        this.isStruct = false;

        if (formInfo.getFormDescription().hasValueGroups()) {
            initForValueGroups();
        } else {
            initForValueDescriptions(formInfo.getValueDescriptions());
        }
        // -1 lets the first edit text that gets bound take focus.
        lastEditTextPosition = -1;
    }

    /**
     * Struct mode: the given descriptions become flat group rows, and the value-group header
     * layout is never used.
     */
    public ValueDescExpandableListAdapter(Context context, List<ValueDescription> allvdList, FormInfo formInfo, IOnFormEditChangeListener listener) {
        this.context = context;
        this.formInfo = formInfo;
        this.listener = listener;
        this.isStruct = true;
        initForValueDescriptions(allvdList);
    }

    /**
     * Read only when the icon of an empty mandatory field is chosen, so the rows have to be
     * redrawn for a change to show.
     */
    public void setHasSequenceRecording(boolean hasSequenceRecording) {
        this.hasSequenceRecording = hasSequenceRecording;
    }


    /**
     * Replaces the whole group list with one group per description that is not hidden on the
     * client. Nothing is notified here; the caller has to call notifyDataSetChanged before the
     * list shows the new rows.
     */
    public void initForValueDescriptions(List<ValueDescription> allvdList) {
        groups = new ArrayList<FormAdapterGroup>();
        for (ValueDescription vd : allvdList) {
            if (!vd.isHiddenOnClient()) {
                groups.add(new FormAdapterGroup(context, vd));
            }
        }
    }

    /**
     * One group per value group, in the form description's order, each holding what
     * getValueDescriptionsForGroup returns for that group's id.
     */
    private void initForValueGroups() {
        groups = new ArrayList<FormAdapterGroup>();
        for (ValueGroup vg : formInfo.getFormDescription().getValueGroups()) {
            groups.add(new FormAdapterGroup(vg, formInfo.getFormDescription().getValueDescriptionsForGroup(vg.getId())));
        }
    }

    /**
     * Caches each view of a value_list_item row once per inflation. groupPos and childPos are
     * rewritten on every bind, and the listeners set on its views read them when an event fires,
     * so a recycled row resolves to the description it currently shows.
     */
    public class ViewHolderChild {
        TextView main,
                desc,
                sub,
                sub2,
                sub3,
                commentTxt1,
                commentTxt2,
                bottomTxt1,
                bottomTxt2,
                bottomTxt3,
                pmText;

        LinearLayout header,
                editText,
                comment,
                bottom,
                plusMinus,
                sliderControl;

        ImageView leftImage,
                rightImage,
                bottomImg1,
                bottomImg2,
                bottomImg3;

        ImageButton rightButton,
                    deleteButton,
                    pmPlusBtn,
                    pmMinusBtn;

        Switch switchControl;
        Slider slider1,
                slider2,
                slider3,
                slider4,
                slider5;
        int groupPos;
        /**
         * -1 marks a holder bound as a group row, which getChild turns into the group's own
         * description.
         */
        int childPos = -1;

        ViewHolderChild(View v) {
            main = v.findViewById(R.id.valueListElementTextMain);
            desc = v.findViewById(R.id.valueListElementTextDesc);
            sub = v.findViewById(R.id.valueListElementTextSub);
            sub2 = v.findViewById(R.id.valueListElementTextSub3);
            sub3 = v.findViewById(R.id.valueListElementTextSub4);
            leftImage = v.findViewById(R.id.valueImageType);
            rightImage = v.findViewById(R.id.listImageValue);
            header = v.findViewById(R.id.LLValueListItemHeader);
            editText = v.findViewById(R.id.LLValueListEditText);
            rightButton = v.findViewById(R.id.valueImageButton);
            switchControl = v.findViewById(R.id.ValueListSwitch);
            plusMinus = v.findViewById(R.id.LLPM);
            pmPlusBtn = v.findViewById(R.id.PMPlusButton);
            pmMinusBtn = v.findViewById(R.id.PMMinusButton);
            pmText = v.findViewById(R.id.PMText);
            deleteButton = v.findViewById(R.id.valueItemDeleteButton);
            bottom = v.findViewById(R.id.LLValueListBottom);
            bottomImg1 = v.findViewById(R.id.ValueListBottomImage1);
            bottomImg2 = v.findViewById(R.id.ValueListBottomImage2);
            bottomImg3 = v.findViewById(R.id.ValueListBottomImage3);
            bottomTxt1 = v.findViewById(R.id.ValueListBottomText1);
            bottomTxt2 = v.findViewById(R.id.ValueListBottomText2);
            bottomTxt3 = v.findViewById(R.id.ValueListBottomText3);
            sliderControl = v.findViewById(R.id.LLSliderControl);

            // The five slider cells are looked up inside sliderControl, so their ids only need to
            // be unique within that container.
            slider1 = new Slider(sliderControl.findViewById(R.id.LLSlider1));
            slider2 = new Slider(sliderControl.findViewById(R.id.LLSlider2));
            slider3 = new Slider(sliderControl.findViewById(R.id.LLSlider3));
            slider4 = new Slider(sliderControl.findViewById(R.id.LLSlider4));
            slider5 = new Slider(sliderControl.findViewById(R.id.LLSlider5));

            comment = v.findViewById(R.id.LLValueListDocs);
            commentTxt1 = v.findViewById(R.id.ValueListDocsText1);
            commentTxt2 = v.findViewById(R.id.ValueListDocsText2);
        }

        /**
         * Wraps one slider cell. Its tag lives on the layout because the click listeners are set
         * on the layout and read the tag from the clicked view.
         */
        class Slider {
            LinearLayout layout;
            ImageView image;
            TextView text;

            Slider(View v) {
                layout = (LinearLayout)v;
                image = v.findViewById(R.id.SliderImage);
                text = v.findViewById(R.id.SliderText);
            }

            Object getTag(){return layout.getTag();};
            void setTag(Object tag){layout.setTag(tag);}
        }
    }

    /**
     * Holds the title view of a value-group header row, used only when group rows are inflated
     * from value_list_group.
     */
    private class ViewHolderGroup {
        TextView tvName;

        ViewHolderGroup(View v) {
            tvName = v.findViewById(R.id.TVValueHeader);
        }

    }

    // Aufbau der Gruppenzeilen
    public int getGroupCount() {
        return groups.size();
    }

    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getChildrenCount();
    }

    public FormAdapterGroup getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    /**
     * Ids are plain positions and hasStableIds is false, so an id changes whenever the groups are
     * rebuilt.
     */
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public int getChildTypeCount() {
        return 2; //2 Varianten: Eintrag oder unsichtbar
    }


    @Override
    public int getGroupType(int groupPosition) {
        // A group whose own description is not edit-visible gets the hidden type, so a recycled
        // view handed back for it is never an inflated row.
        return !getGroup(groupPosition).isEditVisible() ? VIEWTYPE_HIDDEN : VIEWTYPE_SHOWN;
    }


    @Override
    public int getGroupTypeCount() {
        return 2; //2 Varianten: Gruppe oder unsichtbar
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Returns one of three row kinds. A header showing the group name is used with value groups
     * outside struct mode; a full value row is used for a flat description; an empty placeholder
     * view is used for a hidden group. A recycled convertView is reused as it is, since the list
     * view only hands back a view of the same group type.
     */
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        int type = getGroupType(groupPosition);
        View v = null;
        if (convertView == null) {
            if (type == VIEWTYPE_SHOWN && formInfo != null && formInfo.getFormDescription().hasValueGroups() && !isStruct) {
                LayoutInflater infalInflater = LayoutInflater.from(this.context);
                v = infalInflater.inflate(R.layout.value_list_group, parent, false);
                ViewHolderGroup holder = new ViewHolderGroup(v);
                v.setTag(holder);
            } else {
                if (type == VIEWTYPE_SHOWN) {
                    LayoutInflater infalInflater = LayoutInflater.from(this.context);
                    v = infalInflater.inflate(R.layout.value_list_item, parent, false);
                    ViewHolderChild holder = new ViewHolderChild(v);
                    v.setTag(holder);
                } else if (type == VIEWTYPE_HIDDEN) {
                    v = new View(this.context);
                }
            }
        } else {
            v = convertView;
        }

        FormAdapterGroup vdGroup = getGroup(groupPosition);

        // The holder's class tells which kind was inflated; the placeholder view has no tag and is
        // returned unchanged.
        if (v != null && v.getTag() instanceof ViewHolderChild) {
            ViewHolderChild holder = (ViewHolderChild) v.getTag();
            holder.groupPos = groupPosition;
            // -1 makes getChild and the row's listeners resolve to the group's own description.
            holder.childPos = -1;
            ValueDescription achild = vdGroup.getValueDescription();

            renderChildView(holder, achild, v);
        } else if (v != null && v.getTag() != null) {
            ViewHolderGroup holder = (ViewHolderGroup) v.getTag();
            holder.tvName.setText(vdGroup.getName());
        }
        return v;
    }

    @Override
    public ValueDescription getChild(int groupPos, int childPos) {
        if (childPos > -1)
            return groups.get(groupPos).getChildren(childPos);
        else
            return groups.get(groupPos).getValueDescription();
    }

    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public int getChildType(int groupPosition, int childPosition) {
        ValueDescription vd = getChild(groupPosition, childPosition);
        return vd.isEditVisible() && !vd.isOnExit() ? VIEWTYPE_SHOWN : VIEWTYPE_HIDDEN;
    }

    /**
     * Only shown rows are bound. A hidden row is a plain invisible View without a tag, and the
     * type check keeps it away from the holder cast below.
     */
    public View getChildView(int groupPos, int childPos, boolean isLastChild, View convertView, ViewGroup parent) {
        int type = getChildType(groupPos, childPos);
        View v = null;
        if (convertView == null) {
            if (type == VIEWTYPE_SHOWN) {
                LayoutInflater infalInflater = LayoutInflater.from(this.context);
                v = infalInflater.inflate(R.layout.value_list_item, parent, false);
                ViewHolderChild holder = new ViewHolderChild(v);
                v.setTag(holder);
            } else if (type == VIEWTYPE_HIDDEN) {
                v = new View(this.context);
                v.setVisibility(View.INVISIBLE);
            }
        } else {
            v = convertView;
        }

        if (type == VIEWTYPE_SHOWN) {
            ViewHolderChild holder = (ViewHolderChild) v.getTag();
            ValueDescription achild = getChild(groupPos, childPos);

            // A master-signed form greys every shown child row; otherwise the transparent selector
            // is used.
            if (formInfo.isMasterSigned()) {
                v.setBackgroundResource(R.drawable.selector_grey);
            } else {
                v.setBackgroundResource(R.drawable.selector_trans);
            }

            holder.groupPos = groupPos;
            // Positions are stored before rendering because renderChildView and the listeners it
            // sets read them from the holder.
            holder.childPos = childPos;
            renderChildView(holder, achild, v);
        }
        return v;
    }


    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return getChildrenCount(groupPosition) > 0;
    }

    /**
     * Resets the optional parts of the row, then picks at most one inline control by type and
     * value count. After that it fills the description line, right icon, delete button, comment
     * button and comment area. Visibilities are reset first because a recycled holder may still
     * show another description's controls.
     */
    private void renderChildView(ViewHolderChild holder, ValueDescription vd, View v) {
        // Keine ValueDescription vorhanden => abbrechen
        if (vd == null) {
            return;
        }

        holder.leftImage.setImageResource(vd.getVDImage());
        holder.rightImage.setVisibility(View.VISIBLE);
        holder.editText.setVisibility(View.GONE);
        holder.sub.setVisibility(View.VISIBLE);
        holder.switchControl.setVisibility(View.GONE);
        holder.sliderControl.setVisibility(View.GONE);
        holder.plusMinus.setVisibility(View.GONE);
        holder.deleteButton.setVisibility(View.GONE);

        // Text
        String vdLabel = vd.getLabel(context);
        holder.main.setText(vdLabel);



        // Grey label when the field can't be edited now: it is read-only, on-exit, or a main
        // signature with earlier mandatory fields still open. && binds before ||, so the position
        // check applies only to the signature case.
        if (vd.isReadOnly() || vd.isOnExit() || vd.isMainSignature() && formInfo.requireMandatoryFieldsBeforePosition(holder.groupPos, holder.childPos)) {
            holder.main.setTextAppearance(context, R.style.myTextViewStyleGrey);
        } else {
            holder.main.setTextAppearance(context, R.style.myTextViewStyleDark);
        }

        // Reset on every bind because the prompt branch and the multi-value branch add 10 px of
        // vertical padding.
        v.setPadding(0, 0, 0, 0);

        // The full list decides between the one-value branch and the empty or multi-value branch;
        // val is the single value that the controls and icons use.
        List<Value> allVals = FormDataHandler.getInstance().getAllValuesForDescription(vd);
        int valueCount = allVals.size();
        Value val = FormDataHandler.getInstance().getValueForDescription(vd);

        // Set once an inline control or a checklist summary is shown, which keeps the one-value
        // branch from also writing a plain text line.
        boolean isChecklist = false;
        holder.sub.setVisibility(View.GONE);
        holder.sub2.setVisibility(View.GONE);
        holder.sub3.setVisibility(View.GONE);
        holder.bottom.setVisibility(View.GONE);

        // Exactly one value: type 18 gets the checklist summary, otherwise the first matching
        // inline control for a non-multiple field.
        if (valueCount == 1) {
            if (vd.getType() == 18) {
                isChecklist = true;

                showCheckListDetails(holder, vd, val);
            } else {    // Edittext anzeigen
                if (vd.hasEditText(context) && !vd.isMultiple()) {
                    isChecklist = true;

                    showEditText(holder, val, vd);
                } else {
                    if (vd.getType() == 4 && !vd.isMultiple()) {
                        // Switch-Button anzeigen
                        isChecklist = true;
                        showSwitchButton(holder, val, vd);

                    } else {
                        // Plus-Minus anzeigen
                        if (vd.getType() == 27 && !vd.isMultiple()) {
                            isChecklist = true;
                            showPlusMinus(holder, val, vd);

                        } else {
                            if (vd.getType() == 26 && !vd.isMultiple()) {
                                // A slider has five cells, so a list with more than five items
                                // falls through to the plain text display.
                                if (vd.getItems() != null && vd.getItems().size() <= 5) {
                                    isChecklist = true;
                                    showSlider(holder, val, vd);

                                }
                            }
                        }
                    }
                }
            }

            // No control chosen: type 28 goes to the measurement summary; otherwise the value's
            // display text is shown in bold or, without a value, a non-empty default.
            if (!isChecklist) {
                if (vd.getType() == 28) {
                    //Gasmessgerät
                    showMeasurement(holder, val, vd);
                } else if (val != null) {
                    holder.sub.setVisibility(View.VISIBLE);
                    holder.sub.setTextAppearance(context, R.style.myTextViewStyleDarkBold);
                    holder.sub.setText(val.getDisplayValueForDescription(vd, context, true));
                } else if (vd.getVdDefault() != null && !vd.getVdDefault().equals("")) {
                    holder.sub.setVisibility(View.VISIBLE);
                    holder.sub.setTextAppearance(context, R.style.myTextViewStyleDarkBold);
                    holder.sub.setText(vd.getVdDefault());
                }
            }

        } else {

            // Edittext anzeigen
            if (vd.hasEditText(context) && !vd.isMultiple()) {
                // Zero or several values: the same inline controls are tried for non-multiple
                // fields, but type 18 gets no checklist summary in this branch.
                isChecklist = true;
                showEditText(holder, val, vd);

            } else {

                // Switch-Button anzeigen
                if (vd.getType() == 4 && !vd.isMultiple()) {
                    isChecklist = true;
                    showSwitchButton(holder, val, vd);

                } else {
                    // Plus-Minus anzeigen
                    if (vd.getType() == 27 && !vd.isMultiple()) {
                        isChecklist = true;
                        showPlusMinus(holder, val, vd);

                    } else {

                        // Slider anzeigen
                        if (vd.getType() == 26 && !vd.isMultiple() && vd.getItems() != null && vd.getItems().size() <= 5) {
                            isChecklist = true;
                            showSlider(holder, val, vd);
                        } else {
                            // Without a control, no values give a grey prompt and several give the
                            // localized label followed by ': ' and the count, e.g. label: 3 for
                            // three values.
                            if (valueCount == 0) {
                                holder.sub.setVisibility(View.VISIBLE);
                                holder.sub.setTextAppearance(context, R.style.myTextViewStyleGrey);
                                holder.sub.setText(ActMoment.getCustomString(context, R.string.PLEASE_ENTER_VALUE));
                                v.setPadding(0, 10, 0, 10);

                            } else {
                                if (valueCount > 1) {
                                    holder.sub.setVisibility(View.VISIBLE);
                                    holder.sub.setText(ActMoment.getCustomString(context, R.string.T_RecordedData) + ": " + valueCount);
                                    holder.sub.setTextAppearance(context, R.style.myTextViewStyleDarkBold);
                                    v.setPadding(0, 10, 0, 10);
                                }
                            }
                        }
                    }

                }
            }
        }

        // Beschreibung
        String desc = vd.getDescription(context);
        // Description and unit label are joined with ' - ' when both exist, so 'Pressure' and
        // 'bar' give 'Pressure - bar'; with only one of them that one is shown, and with neither
        // the line is hidden.
        if (StringHelpers.IsNullOrEmpty(desc) && StringHelpers.IsNullOrEmpty(vd.getUnitLabel())) {
            holder.desc.setVisibility(View.GONE);
        } else {
            holder.desc.setVisibility(View.VISIBLE);

            if (!StringHelpers.IsNullOrEmpty(vd.getUnitLabel())) {
                String descPrefix = "";

                if (!StringHelpers.IsNullOrEmpty(desc)) {
                    descPrefix = desc + " - ";
                }

                holder.desc.setText(descPrefix + vd.getUnitLabel());
            } else {
                holder.desc.setText(desc);
            }
        }

        // Symbol rechts
        getRightImage(val, vd, holder);

        // A delete button appears only for exactly one value, on a field that is neither
        // read-only, on-entry, on-exit nor mandatory.
        if (val != null && valueCount == 1) {
            // Delete/Remove Button
            if (!vd.isReadOnly()
                    && !vd.isOnEntry()
                    && !vd.isOnExit()
                    && !vd.isMandatory()) {
                holder.deleteButton.setVisibility(View.VISIBLE);
                // Kept unfocusable so the row itself still receives list clicks.
                holder.deleteButton.setFocusable(false);
                holder.deleteButton.setTag(holder);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        //findvd via tag
                        ViewHolderChild vh = (ViewHolderChild) v.getTag();

                        // Description and value are looked up again at click time because the
                        // holder may since have been rebound to another row.
                        ValueDescription tvd = getChild(vh.groupPos, vh.childPos);
                        Value tval = FormDataHandler.getInstance().getValueForDescription(tvd);
                        listener.onFormValueDelete(tvd, tval);
                    }
                });
            } else {
                holder.deleteButton.setVisibility(View.GONE);
            }
        } else {
            holder.deleteButton.setVisibility(View.GONE);
        }

        // Comment wert rechts anzeigen
        if (val != null && (vd.hasValueComment() || vd.hasValueFotoComment())) {
            holder.rightButton.setVisibility(View.VISIBLE);
            holder.rightButton.setFocusable(false);
            holder.rightButton.setTag(holder);

            int imgRes = vd.hasValueFotoComment() ? R.drawable.ic_camera_white_24dp : R.drawable.ic_message_text_white_24dp;
            holder.rightButton.setImageResource(imgRes);
            holder.rightButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ViewHolderChild vh = (ViewHolderChild) v.getTag();
                    ValueDescription tvd = getChild(vh.groupPos, vh.childPos);
                    listener.onFormCommentButtonClicked(tvd, v);
                }
            });
        } else {
            holder.rightButton.setVisibility(View.GONE);
        }

        // Unterer Bereich mit dem Comment-Wert
        if (val != null && (val.getValueComment() != null || val.hasFotoComment())) {
            holder.comment.setVisibility(View.VISIBLE);

            // The docs button inside this area is always hidden in these rows.
            holder.comment.findViewById(R.id.ValueDocsImageButton).setVisibility(View.GONE);

            if (val.hasFotoComment()) {
                // Anzeige, dass hier Fotos vorhanden sind
                holder.commentTxt1.setVisibility(View.VISIBLE);
                holder.commentTxt1.setTextAppearance(context, R.style.myTextViewStyleDark);
                holder.commentTxt1.setTypeface(null, Typeface.ITALIC);
                // Shows the number of photo comments, e.g. 2 for two photos.
                holder.commentTxt1.setText(String.valueOf(val.getFotoComments().size()));

				int iconRes = R.drawable.comment_image_blue;
                holder.commentTxt1
                        .setCompoundDrawablesWithIntrinsicBounds(
                                iconRes, 0,0,0);
            } else {
                holder.commentTxt1.setVisibility(View.GONE);
            }

            if (val.getValueComment() != null && !val.getValueComment().equals("")) {
                holder.commentTxt2.setVisibility(View.VISIBLE);
                holder.commentTxt2.setTextAppearance(context, R.style.myTextViewStyleDark);
                holder.commentTxt2.setTypeface(null, Typeface.ITALIC);
                holder.commentTxt2.setText(val.getValueComment());
                holder.commentTxt2
                        .setCompoundDrawablesWithIntrinsicBounds(R.drawable.comment_blue, 0, 0, 0);
            } else {
                holder.commentTxt2.setVisibility(View.GONE);
            }
        } else {
            holder.comment.setVisibility(View.GONE);
        }
    }

    /**
     * Requires the adapter's context to be an ActFormInstance, which supplies the checklist for
     * this description and value; if none is found, the bottom bar stays hidden. Mode 2 shows the
     * item count. Mode 3 shows positive, negative and not-relevant counts. Mode 1 shows
     * checked/total plus positive and negative counts, and any other mode only checked/total with
     * a green check, e.g. '3/5' for three of five items checked.
     */
    private void showCheckListDetails(ViewHolderChild holder, ValueDescription vd, Value val) {
        CheckList chk1 = ((ActFormInstance) context).getCheckListForDescription(vd, val);

        if (chk1 != null) {
            // All six bottom views start visible, and each mode then hides the ones it doesn't
            // use.
            holder.bottomImg1.setVisibility(View.VISIBLE);
            holder.bottomTxt1.setVisibility(View.VISIBLE);
            holder.bottomImg2.setVisibility(View.VISIBLE);
            holder.bottomTxt2.setVisibility(View.VISIBLE);
            holder.bottomImg3.setVisibility(View.VISIBLE);
            holder.bottomTxt3.setVisibility(View.VISIBLE);

            if (chk1.getMode() == 2) {
                holder.bottomImg1.setImageResource(R.drawable.ic_pencil_blue_18dp);
                holder.bottomTxt1.setText(String.valueOf(chk1.getItems().size()));
                holder.bottomImg2.setVisibility(View.GONE);
                holder.bottomTxt2.setVisibility(View.GONE);
                holder.bottomImg3.setVisibility(View.GONE);
                holder.bottomTxt3.setVisibility(View.GONE);
            } else {
                if (chk1.getMode() == 3) {
                    holder.bottomImg1.setImageResource(R.drawable.ic_check_circle_green_18dp);
                    holder.bottomTxt1.setText(String.valueOf(chk1.countCheckedPositive()));
                    holder.bottomImg2.setImageResource(R.drawable.ic_close_circle_red_18dp);
                    holder.bottomTxt2.setText(String.valueOf(chk1.countCheckedNegative()));
                    holder.bottomImg3.setImageResource(R.drawable.ic_minus_circle_blue_18dp);
                    holder.bottomTxt3.setText(String.valueOf(chk1.countCheckedNotRelevant()));
                } else {
                    holder.bottomTxt1.setText(String.valueOf(chk1.countChecked()) + "/" + String.valueOf(chk1.getItems().size()));

                    if (chk1.getMode() == 1) {
                        holder.bottomTxt2.setText(String.valueOf(chk1.countCheckedPositive()));
                        holder.bottomTxt3.setText(String.valueOf(chk1.countCheckedNegative()));
                    } else {
                        holder.bottomImg2.setVisibility(View.GONE);
                        holder.bottomTxt2.setVisibility(View.GONE);
                        holder.bottomImg3.setVisibility(View.GONE);
                        holder.bottomTxt3.setVisibility(View.GONE);

                        holder.bottomImg1.setVisibility(View.VISIBLE);
                        holder.bottomImg1.setImageResource(R.drawable.ic_check_circle_green_18dp);
                    }
                }
            }

            holder.bottom.setVisibility(View.VISIBLE);
        }

        if (vd.getDescription(context) != null && !vd.getDescription(context).equals("")) {
            holder.sub.setText(vd.getDescription(context));
        } else {
            holder.sub.setVisibility(View.GONE);
        }
    }

    /**
     * True when the row already shows a control of its own: type 26 with at most five items, which
     * gets the slider, and type 27 always. A null item list gives false, matching renderChildView,
     * which then shows no slider.
     */
    private boolean hideRightItem(ValueDescription vd) {
        if (vd.getType() == 26) {
            return vd.getItems() == null || vd.getItems().size() > 5 ? false : true;
        } else if (vd.getType() == 27) {
            return true;
        }
        return false;
    }

    /**
     * Chooses the status icon on the right and is also called from the edit text watcher with the
     * value the listener returns. With a value it shows a green check, or a grey close icon when
     * checkStopValue holds; type 18 gets the green check only when every checklist item is
     * checked. Without a value, mandatory fields get a blue alert, or a grey one when locked.
     * Optional fields get a grey close icon under stop criteria and are hidden otherwise.
     */
    private void getRightImage(Value val, ValueDescription vd, ViewHolderChild holder) {
        if (val != null) {
            holder.rightImage.setVisibility(hideRightItem(vd) ? View.GONE : View.VISIBLE);
            Log.i("VALUE", "VALUE RECORDED FOR TYPE: " + vd.getType() + " " + vd.getLabel());

            // For type 18 with unchecked items the image resource is left as it was.
            if (vd.getType() == 18) {
                CheckList chk = ((ActFormInstance) context).getCheckListForDescription(vd, val);
                if (chk != null && chk.countChecked() == chk.getItems().size()) {
                    holder.rightImage.setImageResource(R.drawable.ic_check_circle_green_24dp);
                }
            } else {
                if (formInfo.checkStopValue(vd, val)) {
                    holder.rightImage.setImageResource(R.drawable.ic_close_circle_grey_24dp);
                } else {
                    holder.rightImage.setImageResource(R.drawable.ic_check_circle_green_24dp);
                }
            }
        } else {
            if (vd.isMandatory()) {
                holder.rightImage.setVisibility(View.VISIBLE);
                // Locked means not in state, or stopped by its value group's criteria. With
                // sequence recording, or as the main signature, it also means earlier mandatory
                // fields are still open.
                boolean isFieldLocked = !vd.isInState() || formInfo.checkStopCriteriaForValueGroup(vd)
                        || hasSequenceRecording && formInfo.requireMandatoryFieldsBeforePosition(holder.groupPos, holder.childPos)
                        || vd.isMainSignature() && formInfo.requireMandatoryFieldsBeforePosition(holder.groupPos, holder.childPos);
                holder.rightImage.setImageResource(!isFieldLocked
                        ? R.drawable.ic_alert_blue_24dp
                        : R.drawable.ic_alert_grey_24dp);
            } else {
                if (formInfo.checkStopCriteriaForValueGroup(vd)) {
                    holder.rightImage.setVisibility(View.VISIBLE);
                    holder.rightImage.setImageResource(R.drawable.ic_close_circle_grey_24dp);
                } else {
                    holder.rightImage.setVisibility(View.GONE);
                    holder.rightImage.setImageResource(R.drawable.ic_chevron_right_blue_24dp);
                }
            }
        }
    }

    /**
     * Shows three status lines from a JSON object value. A stored value that is not JSON is
     * shown as "{}", and the Value object keeps it unchanged.
     */
    private void showMeasurement(ViewHolderChild holder, Value val, ValueDescription vd) {
        JsonParser parser = new JsonParser();
        holder.sub.setTextAppearance(context, R.style.myTextViewStyleDarkBold);
        holder.sub2.setTextAppearance(context, R.style.myTextViewStyleDarkBold);
        holder.sub3.setTextAppearance(context, R.style.myTextViewStyleDarkBold);
        Map<S4600ST_BlueLine.TYPE, Boolean> select = null;

        try {
            if (val != null) {
                // JSON-Wert auswerten
                JsonObject gasData = parser.parse(isJSONValid(val.getValue()) ? val.getValue() : "{}").getAsJsonObject();
                select = ParserHelper.getResultsFromJson(gasData);

                holder.sub.setVisibility(View.VISIBLE);
                // With a stored value, the three lines get fixed labels before their icons are set
                // below.
                holder.sub.setText(R.string.strength);

                holder.sub2.setVisibility(View.VISIBLE);
                holder.sub2.setText(R.string.density);

                holder.sub3.setVisibility(View.VISIBLE);
                holder.sub3.setText(R.string.meter);
            } else {
                if (vd.getVdDefault() != null && !vd.getVdDefault().equals("")) {
                    // The default is parsed without the isJSONValid check, so a default that is
                    // not JSON ends in the catch block.
                    JsonObject gasData = parser.parse(vd.getVdDefault()).getAsJsonObject();
                    select = ParserHelper.getResultsFromJson(gasData);

                    holder.sub.setVisibility(View.VISIBLE);
                    holder.sub2.setVisibility(View.VISIBLE);
                    holder.sub3.setVisibility(View.VISIBLE);
                } else {
                    holder.sub.setVisibility(View.GONE);
                    holder.sub2.setVisibility(View.GONE);
                    holder.sub3.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            // A parsing error leaves select null, so the icons below are not changed.
            Logger.error(e.getMessage());
            Toast.makeText(context, "Gas Measurenment value: " + (val != null ? val.getValue() : vd.getVdDefault()) + " is not a JSON. Please refactor it on server. Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }

        // Each line gets a green done icon when its flag in the results map is true, otherwise a
        // grey close icon; density counts as met when either DENSITY or DENSITY_EXISTING is true.
        if (select != null && !select.isEmpty()) {
            holder.sub.setCompoundDrawablesWithIntrinsicBounds(select.get(S4600ST_BlueLine.TYPE.STRENGTH)
                                                                ? R.drawable.i22_done_green
                                                                : R.drawable.ic_close_circle_grey_24dp, 0, 0, 0);

            holder.sub2.setCompoundDrawablesWithIntrinsicBounds((select.get(S4600ST_BlueLine.TYPE.DENSITY) || select.get(S4600ST_BlueLine.TYPE.DENSITY_EXISTING))
                                                                ? R.drawable.i22_done_green
                                                                : R.drawable.ic_close_circle_grey_24dp, 0, 0, 0);

            holder.sub3.setCompoundDrawablesWithIntrinsicBounds(select.get(S4600ST_BlueLine.TYPE.INDOOR_INSTALLATION)
                                                                ? R.drawable.i22_done_green
                                                                : R.drawable.ic_close_circle_grey_24dp, 0, 0, 0);
        }
    }

    /**
     * True when org.json can parse the text as an object or, failing that, as an array.
     */
    private boolean isJSONValid(String jsonValue) {
        try {
            new JSONObject(jsonValue);
        } catch (JSONException ex) {
            try {
                new JSONArray(jsonValue);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Shows an inline edit text. The text is filled after the previous bind's watcher is removed
     * and before this bind's watcher is attached, and a box that already holds a value is locked
     * unless the form allows override for this description.
     */
    private void showEditText(final ViewHolderChild holder, Value val, ValueDescription vd) {
        holder.sub.setVisibility(View.GONE);
        holder.editText.setVisibility(View.VISIBLE);
        // The container is disabled for a master-signed form or while the value group's stop
        // criteria hold.
        holder.editText.setEnabled(!formInfo.isMasterSigned() && !formInfo.checkStopCriteriaForValueGroup(vd));
        // Symbol anpassen wenn Wert vorhanden, bzw. Pflicht
        holder.rightImage.setVisibility(val != null || vd.isMandatory() ? View.VISIBLE : View.GONE);
        int imageId = vd.isMandatory() ? R.drawable.ic_alert_blue_24dp : R.drawable.ic_check_circle_blue_24dp;
        holder.rightImage.setImageResource(imageId);

        // Textbox befüllen, default füllen, Tag und TextListener setzen
        final ClearEditText valueTextbox = holder.editText.findViewById(R.id.ValueListEditText);
        String textBoxValue = null;
        // A stored value wins over the default; a blank default leaves the text null, which
        // empties the box.
        if (val == null) {
            if (!TextUtils.isEmpty(vd.getVdDefault()))
                textBoxValue = vd.getVdDefault();
        } else {
            textBoxValue = val.getValue();
        }

        // The previous bind's watcher, which may be for another description, must not see this text.
        valueTextbox.setTextChangedListener(null);
        valueTextbox.setText(textBoxValue);
        valueTextbox.setTextAppearance(context, R.style.myTextViewStyleMain);
        // Puts the cursor after the filled text.
        valueTextbox.setSelection(valueTextbox.getText().length());
        valueTextbox.setHint(String.format(context.getString(R.string.PLEASE_INSERT), vd.getLabel()));
        valueTextbox.setTag(holder);
        // The type picks the soft keyboard; for type 2, getLen2 chooses between the email, phone
        // and capitalized-sentence text keyboards.
        switch (vd.getType()) {
            case 0:
                valueTextbox.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 2:
                if (vd.getLen2() == 1) {
                    valueTextbox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                } else if (vd.getLen2() == 2) {
                    valueTextbox.setInputType(InputType.TYPE_CLASS_PHONE);
                } else {
                    valueTextbox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                }
                break;
            case 9:
                valueTextbox.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case 25:
                valueTextbox.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
        }

        // A box that already holds text is locked unless override is allowed. A locked box gets no
        // watcher, since the previous one was removed above.
        if (val != null && !TextUtils.isEmpty(val.getValue()) && !formInfo.allowOverride(vd.getId())) {
            valueTextbox.setEnabled(false);
        } else {
            valueTextbox.setEnabled(true);
            // Id of the description bound now, compared inside afterTextChanged.
            final UUID openedFor = vd.getId();
            // Listener starten
            valueTextbox.setTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    ViewHolderChild vh = (ViewHolderChild) valueTextbox.getTag();

                    ValueDescription vd = getChild(vh.groupPos, vh.childPos);

                    // Override is checked again at typing time, because the watcher looks up the
                    // description through the holder's current positions. The description this box
                    // was opened for keeps what is typed; a later bind removes this watcher before
                    // it sets its text.
                    if (formInfo.allowOverride(vd.getId()) || vd.getId().equals(openedFor)) {
                        // The listener stores the text and returns the resulting value or null,
                        // which then drives the right icon.
                        Value newValue = listener.onFormEditTextChanged(vd, s.toString());
                        vh.rightImage.setVisibility(newValue != null || vd.isMandatory() ? View.VISIBLE : View.GONE);

                        getRightImage(newValue, vd, vh);
                    }

                }
            });
        }

        // Behandlung, falls "Enter" gedrückt wurde
        valueTextbox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Enter or Done hides the keyboard, and returning false still lets the default
                // editor action run.
                if (actionId == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    KeyboardHelper.hideKeyBoard((Activity) context);
                    handled = false;
                }
                return handled;
            }
        });

        valueTextbox.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch tells the listener that focus is moving; returning false lets the box
                // handle the touch as usual.
                listener.focusChanged();
                return false;
            }
        });

        // Focus goes to the topmost edit text bound so far, and only when it is empty. If rows 3
        // and then 1 bind, 3 and then 1 are recorded, and a later row 5 is skipped. Flat group
        // rows bind with childPos -1, which keeps the field at -1, so each of them passes the
        // check.
        if (lastEditTextPosition < 0 || holder.childPos < lastEditTextPosition) {
            lastEditTextPosition = holder.childPos;
            if (TextUtils.isEmpty(valueTextbox.getText())) {
                valueTextbox.requestFocus();
            }
        }
    }

    /**
     * Replaces the right icon and the sub line with a yes/no switch, checked when the stored value
     * is 'TRUE' in any letter case. A click listener is used rather than a checked-change
     * listener, so setChecked during binding reports no change.
     */
    private void showSwitchButton(final ViewHolderChild holder, Value val, ValueDescription vd) {
        holder.rightImage.setVisibility(View.GONE);
        holder.sub.setVisibility(View.GONE);
        holder.switchControl.setVisibility(View.VISIBLE);
        // Disabled for a master-signed form or under its value group's stop criteria.
        holder.switchControl.setEnabled(!formInfo.isMasterSigned() && !formInfo.checkStopCriteriaForValueGroup(vd));
        holder.switchControl.setSwitchTextAppearance(context, R.style.myTextViewStyle);
        holder.switchControl.setTextOff(ActMoment.getCustomString(context, R.string.T_No));
        holder.switchControl.setTextOn(ActMoment.getCustomString(context, R.string.T_Yes));
        holder.switchControl.setChecked(val != null && val.getValue().equalsIgnoreCase("TRUE") ? true : false);
        holder.switchControl.setTag(holder);
        holder.switchControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Switch switchC = (Switch) v;
                ViewHolderChild vh = (ViewHolderChild) switchC.getTag();
                ValueDescription vd = getChild(vh.groupPos, vh.childPos);
                // A change is reported only when the description found at click time is type 4.
                if (vd.getType() == 4)
                    listener.onFormSwitchChanged(vd, switchC.isChecked());
            }
        });
    }

    /**
     * The counter runs between getLen1() as the low end and getLen2() as the high end, wrapping at
     * either end, and a len2 of 0 removes the high end. Like the display, both click handlers take
     * an empty stored value as the default, then 0, and count a value that is no integer as 0.
     */
    private void showPlusMinus(final ViewHolderChild holder, Value val, ValueDescription vd) {
        holder.sub.setVisibility(View.GONE);
        holder.plusMinus.setVisibility(View.VISIBLE);
        // Disables only the container; the buttons below are hidden for a signed form, a read-only
        // field or active stop criteria.
        holder.plusMinus.setEnabled(!formInfo.isMasterSigned() && !formInfo.checkStopCriteriaForValueGroup(vd));
        // Positions are copied into int arrays at bind time, and every rebind overwrites them
        // together with the listeners.
        holder.pmMinusBtn.setTag(new int[]{holder.groupPos, holder.childPos});
        holder.pmPlusBtn.setTag(new int[]{holder.groupPos, holder.childPos});

        boolean hasDef = !StringHelpers.IsNullOrEmpty(vd.getVdDefault());
        String value;
        if (val != null && !StringHelpers.IsNullOrEmpty(val.getValue()))
            value = val.getValue();
        else if (hasDef) value = vd.getVdDefault();
        else value = "0";
        // The display uses the same order as the handlers, so no value and a default of '3' shows
        // 3, and neither shows 0.
        holder.pmText.setText(value);

        holder.pmMinusBtn.setVisibility(formInfo.isMasterSigned() || vd.isReadOnly() || formInfo.checkStopCriteriaForValueGroup(vd) ? View.GONE : View.VISIBLE);
        holder.pmMinusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] arr = (int[]) v.getTag();

                ValueDescription vd = getChild(arr[0], arr[1]);
                Value val = FormDataHandler.getInstance().getValueForDescription(vd);

                int setValue = 0;
                try {
                    setValue = Integer.valueOf(val != null && !StringHelpers.IsNullOrEmpty(val.getValue()) ? val.getValue() : vd.getVdDefault());
                } catch (NumberFormatException e) {
                    // no value or default, or one that is no integer: counts as 0
                }

                // Minus: above len1 the count goes down, at len1 it wraps to len2, and below len1
                // it stays. With len1 1 and len2 5, 3 gives 2 and 1 gives 5.
                if (setValue > vd.getLen1()) {
                    setValue--;
                } else {
                    if (setValue == vd.getLen1()) {
                        setValue = vd.getLen2();
                    }
                }

                // Passes the old value and the new number; storing it is up to the listener.
                listener.onFormPlusMinusChanged(vd, val, setValue);
            }
        });

        holder.pmPlusBtn.setVisibility(formInfo.isMasterSigned() || vd.isReadOnly() || formInfo.checkStopCriteriaForValueGroup(vd) ? View.GONE : View.VISIBLE);
        holder.pmPlusBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] arr = (int[]) v.getTag();

                ValueDescription vd = getChild(arr[0], arr[1]);
                Value val = FormDataHandler.getInstance().getValueForDescription(vd);

                int setValue = 0;
                try {
                    setValue = Integer.valueOf(val != null && !StringHelpers.IsNullOrEmpty(val.getValue()) ? val.getValue() : vd.getVdDefault());
                } catch (NumberFormatException e) {
                    // no value or default, or one that is no integer: counts as 0
                }

                // Plus: the count goes up below len2, or always when len2 is 0; at len2 it wraps
                // to len1, and above len2 it stays. With len1 1 and len2 5, 5 gives 1 and 2 gives
                // 3.
                if (vd.getLen2() == 0 || setValue < vd.getLen2())
                    setValue++;
                else if (setValue == vd.getLen2())
                    setValue = vd.getLen1();

                listener.onFormPlusMinusChanged(vd, val, setValue);
            }
        });
    }

    /**
     * Lays out up to five cells for the sorted items: the first item goes in the left cell, the
     * last in the right cell, and items 1 to 3 in cells two to four when present. Three items fill
     * cells 1, 2 and 5 and hide 3 and 4; one item appears in both end cells. A cell is drawn as
     * chosen when the stored value's key equals the item id as a string.
     */
    private void showSlider(ViewHolderChild holder, Value val, ValueDescription vd) {
        holder.sub.setVisibility(View.GONE);
        holder.sliderControl.setVisibility(View.VISIBLE);
        holder.sliderControl.setEnabled(!formInfo.isMasterSigned() && !formInfo.checkStopCriteriaForValueGroup(vd));
        // Tags go on each cell's layout, where the click listeners read them.
        holder.slider1.setTag(new int[]{holder.groupPos, holder.childPos});
        holder.slider2.setTag(new int[]{holder.groupPos, holder.childPos});
        holder.slider3.setTag(new int[]{holder.groupPos, holder.childPos});
        holder.slider4.setTag(new int[]{holder.groupPos, holder.childPos});
        holder.slider5.setTag(new int[]{holder.groupPos, holder.childPos});

        if (vd.getItems() != null && vd.getItems().size() > 0) {

            // Items sortieren
            for (Item i : vd.getItems()) {
                // Each item is put in compare mode 2 before sorting, and the cells and click
                // handlers then take items by index from getItems in that sorted order.
                i.setCompareMode(2);
            }
            Collections.sort(vd.getItems());

            // Slider1 füllen
            holder.slider1.text.setText(vd.getItems().get(0).getiValue());
            int icon1 = val == null || !val.getKey().equals((vd.getItems().get(0).getId().toString()))
                    ? R.drawable.selector_main_round_left
                    : R.drawable.selector_chosen_round_left;
            holder.slider1.layout.setBackgroundResource(icon1);

            if (vd.getItems().get(0).getIcon() != null) {
                holder.slider1.image.setVisibility(View.VISIBLE);
                holder.slider1.image.setImageBitmap(vd.getItems().get(0).getIcon());
            } else {
                holder.slider1.image.setVisibility(View.GONE);
            }

            // Each click handler fetches the description and value again and reports the item at
            // the same index its cell shows.
            holder.slider1.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int[] arr = (int[]) v.getTag();

                    ValueDescription vd = getChild(arr[0], arr[1]);
                    Value val = FormDataHandler.getInstance().getValueForDescription(vd);
                    listener.onFormSliderChanged(vd, val, vd.getItems().get(0));
                }
            });


            // Slider5 füllen
            holder.slider5.text.setText(vd.getItems().get(vd.getItems().size() - 1).getiValue());
            int icon5 = val == null || !val.getKey().equals(vd.getItems().get(vd.getItems().size() - 1).getId().toString())
                    ? R.drawable.selector_main_round_right
                    : R.drawable.selector_chosen_round_right;
            holder.slider5.layout.setBackgroundResource(icon5);

            if (vd.getItems().get(vd.getItems().size() - 1).getIcon() != null) {
                holder.slider5.image.setVisibility(View.VISIBLE);
                holder.slider5.image.setImageBitmap(vd.getItems().get(vd.getItems().size() - 1).getIcon());
            } else {
                holder.slider5.image.setVisibility(View.GONE);
            }

            holder.slider5.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int[] arr = (int[]) v.getTag();

                    ValueDescription vd = getChild(arr[0], arr[1]);
                    Value val = FormDataHandler.getInstance().getValueForDescription(vd);
                    listener.onFormSliderChanged(vd, val, vd.getItems().get(vd.getItems().size() - 1));
                }
            });


            // Slider2,3,4 je nach Anzahl füllen
            if (vd.getItems().size() > 2) {
                // Anzeigen, da vorhanden
                holder.slider2.layout.setVisibility(View.VISIBLE);

                int icon2 = val == null || !val.getKey().equals(vd.getItems().get(1).getId().toString())
                        ? R.drawable.selector_main
                        : R.drawable.selector_chosen;
                holder.slider2.layout.setBackgroundResource(icon2);

                holder.slider2.text.setText(vd.getItems().get(1).getiValue());

                if (vd.getItems().get(1).getIcon() != null) {
                    holder.slider2.image.setVisibility(View.VISIBLE);
                    holder.slider2.image.setImageBitmap(vd.getItems().get(1).getIcon());
                } else {
                    holder.slider2.image.setVisibility(View.GONE);
                }

                holder.slider2.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int[] arr = (int[]) v.getTag();

                        ValueDescription vd = getChild(arr[0], arr[1]);
                        Value val = FormDataHandler.getInstance().getValueForDescription(vd);
                        listener.onFormSliderChanged(vd, val, vd.getItems().get(1));
                    }
                });
            } else {
                // Einträge nicht vorhanden => nicht anzeigen
                holder.slider2.layout.setVisibility(View.GONE);
                // With at most two items only the two end cells remain.
                holder.slider3.layout.setVisibility(View.GONE);
                holder.slider4.layout.setVisibility(View.GONE);
            }

            // Cell three needs a fourth item because the last item always goes to cell five.
            if (vd.getItems().size() > 3) {
                // Anzeigen, da vorhanden
                holder.slider3.layout.setVisibility(View.VISIBLE);

                int icon3 = val == null || !val.getKey().equals(vd.getItems().get(2).getId().toString())
                        ? R.drawable.selector_main
                        : R.drawable.selector_chosen;
                holder.slider3.layout.setBackgroundResource(icon3);

                holder.slider3.text.setText(vd.getItems().get(2).getiValue());

                if (vd.getItems().get(2).getIcon() != null) {
                    holder.slider3.image.setVisibility(View.VISIBLE);
                    holder.slider3.image.setImageBitmap(vd.getItems().get(2).getIcon());
                } else {
                    holder.slider3.image.setVisibility(View.GONE);
                }

                holder.slider3.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int[] arr = (int[]) v.getTag();

                        ValueDescription vd = getChild(arr[0], arr[1]);
                        Value val = FormDataHandler.getInstance().getValueForDescription(vd);
                        listener.onFormSliderChanged(vd, val, vd.getItems().get(2));
                    }
                });
            } else {
                // Einträge nicht vorhanden => nicht anzeigen
                holder.slider3.layout.setVisibility(View.GONE);
                holder.slider4.layout.setVisibility(View.GONE);
            }

            // Cell four is used only with exactly five items, the most for which renderChildView
            // calls this method.
            if (vd.getItems().size() > 4) {
                // Anzeigen, da vorhanden
                holder.slider4.layout.setVisibility(View.VISIBLE);

                int icon4 = val == null || !val.getKey().equals(vd.getItems().get(3).getId().toString())
                        ? R.drawable.selector_main
                        : R.drawable.selector_chosen;
                holder.slider4.layout.setBackgroundResource(icon4);

                holder.slider4.text.setText(vd.getItems().get(3).getiValue());

                if (vd.getItems().get(3).getIcon() != null) {
                    holder.slider4.image.setVisibility(View.VISIBLE);
                    holder.slider4.image.setImageBitmap(vd.getItems().get(3).getIcon());
                } else {
                    holder.slider4.image.setVisibility(View.GONE);
                }

                holder.slider4.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int[] arr = (int[]) v.getTag();

                        ValueDescription vd = getChild(arr[0], arr[1]);
                        Value val = FormDataHandler.getInstance().getValueForDescription(vd);
                        listener.onFormSliderChanged(vd, val, vd.getItems().get(3));
                    }
                });
            } else {
                // Einträge nicht vorhanden => nicht anzeigen
                holder.slider4.layout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Index of the first group whose own description, or one of whose children, has the same id as
     * vd; -1 when none matches.
     */
    public int getgroupIdByValueDesc(ValueDescription vd) {
        for (FormAdapterGroup group : groups) {
            if (group.getValueDescription().getId().equals(vd.getId()) || group.getChildDescriptionById(vd.getId()) != null) {
                return groups.indexOf(group);
            }
        }

        return -1;
    }

    /**
     * Position of vd inside its group as FormAdapterGroup.getChildPosition reports it, or -1 when
     * no group contains it.
     */
    public int getChildIdByValueDesc(ValueDescription vd) {
        int groupId = getgroupIdByValueDesc(vd);
        if (groupId != -1) {
            FormAdapterGroup group = groups.get(groupId);
            return group.getChildPosition(vd);
        }
        return -1;
    }
}
