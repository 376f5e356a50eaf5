/*
 * Renders form descriptions as list rows and pairs each row with the recorded FormInfo whose
 * description id matches, taken from the list passed to setForms. setLayoutForItem fills the row
 * in one of two layouts chosen by setSimpleMode. Simple mode shows a single bottom counter:
 * mandatory fields still missing, or recorded values when the form has none. The other layout
 * shows up to three counters and marks the row by whether its mandatory fields are filled, which
 * needMandatoryInputs decides. sortData reorders rows by localized name and redraws the list;
 * setForms and setSimpleMode do not redraw.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.value.ValueDescription;
import cydania.g360.listAdapters.viewholders.FormsNewViewHolder;
import cydania.g360.util.CollectionHelper;

import java.util.Comparator;
import java.util.List;

public class FormsNewListAdapter extends FormsListAdapter<FormDescription, FormsNewViewHolder>  {

    /**
     * Recorded forms used to annotate rows; while null, every row is rendered as a form with no
     * recording.
     */
    private List<FormInfo> forms;
    /**
     * Selects the single-counter layout in setLayoutForItem; defaults to false, the three-counter
     * layout.
     */
    private boolean isSimpleMode;

    public FormsNewListAdapter(Context context, List<FormDescription> descriptions) {
        super(context, descriptions);
        // Names are listed ascending until the direction is set or toggled.
        isSortAsc = true;
    }

    @Override
    public void sortData(final boolean reverse) {
        // Passing true flips the direction before sorting, and false re-sorts in the current one;
        // starting ascending, two calls with true give descending and then ascending again.
        if (reverse) this.isSortAsc = !isSortAsc;

        // Orders rows by their localized name, ignoring case, in the current direction. The context
        // must be an ActMoment, or the cast in the comparator throws a ClassCastException.
        sort(new Comparator<FormDescription>() {
            @Override
            public int compare(FormDescription formDescription, FormDescription otherFormDescription) {
                int byName = formDescription.getName((ActMoment) getContext()).compareToIgnoreCase(otherFormDescription.getName((ActMoment) getContext()));
                return isSortAsc ? byName : -byName;
            }
        });
        // The sort changes row order, so the list must be told to rebind its visible rows.
        notifyDataSetChanged();
    }


    /**
     * Takes the list as given without notifying, so rows only reflect it after the next rebind.
     */
    public void setForms(List<FormInfo> forms) {
        this.forms = forms;
    }

    public void setSimpleMode(boolean simpleMode) {
        this.isSimpleMode = simpleMode;
    }

    @Override
    protected void setLayoutForItem(int position, final FormDescription vd, FormsNewViewHolder vh) {
        // Linear search per row for the first FormInfo with the same description id; fi stays null
        // when none matches, meaning the form has not been recorded.
        FormInfo fi = null;
        if (forms != null) {
            for (FormInfo fi2 : forms) {
                if (fi2.getFormDescription().getId().equals(vd.getId())) {
                    fi = fi2;
                    break;
                }
            }
        }

        if (vd != null) {
            vh.getMain().setText(vd.getName((ActMoment) getContext()));
            vh.getMain().setTextAppearance(getContext(), R.style.myTextViewStyleDarkBold);
            // The subtitle line is collapsed when the description text is null, so it takes no
            // space.
            if(vd.getDescription((ActMoment) getContext()) != null) {
                vh.getSub().setText(vd.getDescription((ActMoment) getContext()));
                vh.getSub().setVisibility(View.VISIBLE);
            } else {
                vh.getSub().setVisibility(View.GONE);
            }
            vh.getIcon().setImageResource(R.drawable.ic_clipboard_text_blue_48dp);

            // Simple mode shows only the first bottom counter with its icon.
            if(isSimpleMode) {
                vh.getBottom().setVisibility(View.VISIBLE);
                vh.getIconRight().setVisibility(View.GONE);
                vh.getV().setBackgroundResource(R.drawable.selector_white);
                vh.getIcon().setImageResource(R.drawable.ic_clipboard_text_blue_48dp);
                vh.getMain().setTextAppearance(getContext(), R.style.myTextViewStyleDarkBold);
                vh.getSub().setTextAppearance(getContext(), R.style.myTextViewStyleDark);
                ((TextView) vh.getBottom().findViewById(R.id.ValueListBottomText1)).setTextAppearance(getContext(), R.style.myTextViewStyle);

                // The second and third counters are hidden explicitly because recycled row views
                // may still show them from a non-simple rendering.
                vh.getBottom().findViewById(R.id.ValueListBottomText2).setVisibility(View.GONE);
                vh.getBottom().findViewById(R.id.ValueListBottomImage2).setVisibility(View.GONE);
                vh.getBottom().findViewById(R.id.ValueListBottomText3).setVisibility(View.GONE);
                vh.getBottom().findViewById(R.id.ValueListBottomImage3).setVisibility(View.GONE);

                List<ValueDescription> mandatories = vd.getMandatoryDescriptions();
                if (!CollectionHelper.isEmpty(mandatories)) {
                    // Counts remaining mandatory fields. With 5 mandatory descriptions and 2
                    // recorded top-level mandatory values this shows 3; without a FormInfo it
                    // shows all 5.
                    if (fi == null || needMandatoryInputs(fi)) {
                        ((TextView) vh.getBottom().findViewById(R.id.ValueListBottomText1)).setText(ActMoment.getCustomString(getContext(), R.string.RECORDEDMANDATORIES) + ": " + String.valueOf(fi == null ? mandatories.size() : mandatories.size() - fi.countMandatoryTopLevelRecordings()));
                        ((ImageView) vh.getBottom().findViewById(R.id.ValueListBottomImage1)).setImageResource(R.drawable.ic_alert_white_24dp);
                        // An alert icon on the main button background marks an incomplete form,
                        // while the branch below uses a check icon and the chosen background once
                        // every mandatory field has a value.
                        vh.getBottom().setBackgroundResource(R.drawable.buttons_main);
                    } else {
                        ((TextView) vh.getBottom().findViewById(R.id.ValueListBottomText1)).setText(ActMoment.getCustomString(getContext(), R.string.RECORDEDMANDATORIESALL));
                        ((ImageView) vh.getBottom().findViewById(R.id.ValueListBottomImage1)).setImageResource(R.drawable.ic_check_circle_white_18dp);
                        vh.getBottom().setBackgroundResource(R.drawable.bg_chosen);
                    }
                } else {
                    // Forms without mandatory fields show how many top-level values were recorded,
                    // 0 when there is no FormInfo or its values are null.
                    int countVal = 0;
                    if(fi != null && fi.getValues() != null) {
                        countVal = fi.countTopLevelValues();
                    }
                    ((TextView) vh.getBottom().findViewById(R.id.ValueListBottomText1)).setText(ActMoment.getCustomString(getContext(), R.string.RECORDEDVALUES) + ": " + String.valueOf(countVal));
                    ((ImageView) vh.getBottom().findViewById(R.id.ValueListBottomImage1)).setImageResource(R.drawable.ic_pencil_white_18dp);
                    vh.getBottom().setBackgroundResource(R.drawable.buttons_main);
                }

            } else {
                // The first counter shows visible fields, counted on the recording when one exists
                // and otherwise on the description, and 0 when the description has no value
                // descriptions.
                vh.getBottom().setVisibility(View.VISIBLE);
                ((ImageView) vh.getBottom().findViewById(R.id.ValueListBottomImage1)).setImageResource(R.drawable.ic_pencil_blue_18dp);
                ((TextView) vh.getBottom().findViewById(R.id.ValueListBottomText1)).setText(CollectionHelper.isEmpty(vd.getValueDescriptions()) ? String.valueOf(0): String.valueOf(fi != null ? fi.countVisibleVDs() : vd.countVisibleVDs()));

                // Number of mandatory fields, taken from the recording when present; at 0 the
                // second counter is hidden.
                int nmr = 0;
                if(fi != null) {
                    nmr = fi.countMandatoryTopLevelValueDescriptions();
                } else {
                    nmr = vd.getMandatoryDescriptions().size();
                }
                if (nmr > 0) {
                    vh.getBottom().findViewById(R.id.ValueListBottomText2).setVisibility(View.VISIBLE);
                    vh.getBottom().findViewById(R.id.ValueListBottomImage2).setVisibility(View.VISIBLE);
                    ((ImageView) vh.getBottom().findViewById(R.id.ValueListBottomImage2)).setImageResource(R.drawable.ic_alert_blue_24dp);
                    ((TextView) vh.getBottom().findViewById(R.id.ValueListBottomText2)).setText(String.valueOf(nmr));
                } else {
                    vh.getBottom().findViewById(R.id.ValueListBottomText2).setVisibility(View.GONE);
                    vh.getBottom().findViewById(R.id.ValueListBottomImage2).setVisibility(View.GONE);
                }
                // The third counter, recorded top-level values, appears only for a form that has a
                // FormInfo.
                if(fi != null) {
                    vh.getBottom().findViewById(R.id.ValueListBottomText3).setVisibility(View.VISIBLE);
                    vh.getBottom().findViewById(R.id.ValueListBottomImage3).setVisibility(View.VISIBLE);
                    int countVal = 0;
                    if(fi.getValues() != null) {
                        countVal = fi.countTopLevelValues();
                    }
                    ((TextView) vh.getBottom().findViewById(R.id.ValueListBottomText3)).setText(String.valueOf(countVal));
                    ((ImageView) vh.getBottom().findViewById(R.id.ValueListBottomImage3)).setImageResource(R.drawable.ic_check_circle_blue_24dp);
                } else {
                    vh.getBottom().findViewById(R.id.ValueListBottomText3).setVisibility(View.GONE);
                    vh.getBottom().findViewById(R.id.ValueListBottomImage3).setVisibility(View.GONE);
                }
                // Reset on every bind, since a recycled view may carry the chosen background from
                // another row.
                vh.getV().setBackgroundResource(R.drawable.selector_white);
                // Mandatory forms always get the alert icon on the right, whatever their recording
                // state.
                if (vd.isMandatory()) {
                    vh.getIconRight().setVisibility(View.VISIBLE);
                    vh.getIconRight().setImageResource(R.drawable.ic_alert_blue_24dp);
                } else {
                    // No recording or no values: nothing to mark, so the right icon is hidden.
                    if (fi == null || CollectionHelper.isEmpty(fi.getValues())) {
                        vh.getIconRight().setVisibility(View.GONE);
                    } else {
                        // All mandatory fields filled switches the counter icons to green checks;
                        // otherwise the chosen background highlights the incomplete row.
                        if (!needMandatoryInputs(fi)) {
                            vh.getV().setBackgroundResource(R.drawable.selector_white);
                            vh.getIcon().setImageResource(R.drawable.ic_clipboard_text_blue_48dp);
                            vh.getMain().setTextAppearance(getContext(), R.style.myTextViewStyleDarkBold);
                            vh.getSub().setTextAppearance(getContext(), R.style.myTextViewStyleDark);
                            ((TextView) vh.getBottom().findViewById(R.id.ValueListBottomText1)).setTextAppearance(getContext(), R.style.myTextViewStyle);
                            ((TextView) vh.getBottom().findViewById(R.id.ValueListBottomText2)).setTextAppearance(getContext(), R.style.myTextViewStyle);
                            ((TextView) vh.getBottom().findViewById(R.id.ValueListBottomText3)).setTextAppearance(getContext(), R.style.myTextViewStyle);

                            ((ImageView) vh.getBottom().findViewById(R.id.ValueListBottomImage1)).setImageResource(R.drawable.ic_check_circle_green_18dp);
                            ((ImageView) vh.getBottom().findViewById(R.id.ValueListBottomImage2)).setImageResource(R.drawable.ic_check_circle_green_18dp);
                            ((ImageView) vh.getBottom().findViewById(R.id.ValueListBottomImage3)).setImageResource(R.drawable.ic_check_circle_green_18dp);
                        } else {
                            vh.getV().setBackgroundResource(R.drawable.selector_chosen);
                            vh.getMain().setTextAppearance(getContext(), R.style.myTextViewStyleDarkBold);
                            vh.getSub().setTextAppearance(getContext(), R.style.myTextViewStyleDark);
                        }
                        vh.getIconRight().setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Returns true as soon as one mandatory description has no recorded values for its id. With
     * mandatory A and B and values only for A, the loop stops at B and returns true. Returns false
     * for a null FormInfo or a form without mandatory descriptions.
     */
    private boolean needMandatoryInputs(FormInfo fi) {
        boolean oneMissing = false;
        if (fi != null && !CollectionHelper.isEmpty(fi.getFormDescription().getMandatoryDescriptions())) {
            for (ValueDescription vd : fi.getFormDescription().getMandatoryDescriptions()) {
                if (fi.getValuesForDescription(vd.getId()).size() == 0) {
                    oneMissing = true;
                    break;
                }
            }
        }
        return oneMissing;
    }

    @Override
    protected FormsNewViewHolder getViewHolder(View v) {
        // Wraps a newly inflated row so its child views are looked up once and reused with the
        // row.
        return new FormsNewViewHolder(v);
    }
}
