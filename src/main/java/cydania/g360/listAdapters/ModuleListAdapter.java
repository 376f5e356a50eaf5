/*
 * Shows module tiles as list rows, each built from a ButtonModuleView with an icon, a name, up to
 * two buttons, info and settings images, an extra image and up to three header lines. The modules
 * live in the adapter's own data list, and getItem and getCount read from it instead of from
 * ArrayAdapter's internal list. Adding, drag-and-drop moves and sorting all change data, but only
 * sortList redraws; after addButtonModule or onDrop the caller must call notifyDataSetChanged.
 * getView reuses rows through a ViewHolder and sets each optional part visible or gone on every
 * bind.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.gui.module.ButtonModuleView;
import cydania.g360.interfaces.ModuleDropListener;
import cydania.g360.util.Logger;

import java.util.ArrayList;
import java.util.Collections;

public class ModuleListAdapter extends ArrayAdapter<ButtonModuleView> implements ModuleDropListener {
    private static final String TAG = "ModuleListAdapter";

    /**
     * The list the adapter displays. getItems hands out this same list, so changes made through it
     * change the adapter's content directly.
     */
    private ArrayList<ButtonModuleView> data;

    /**
     * Starts from the GENERAL_HIDE_MODULE_ICONS preference, false when unset. setHideIcons
     * overrides it without redrawing.
     */
    private boolean hideIcons;


    public ModuleListAdapter(Context context) {
        // The layout id given to ArrayAdapter matters only to its default getView, which is
        // overridden below.
        super(context, R.layout.button_module);

        hideIcons = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GENERAL_HIDE_MODULE_ICONS", false);
        data = new ArrayList<>();
    }

    public void setHideIcons(boolean hide) {
        this.hideIcons = hide;
    }

    public ArrayList<ButtonModuleView> getItems() {
        return data;
    }

    /**
     * Does not redraw, so call notifyDataSetChanged after adding.
     */
    public void addButtonModule(ButtonModuleView buttonModuleView) {
        this.data.add(buttonModuleView);
    }

    @Override
    public void clear() {
        // Both lists are cleared; ArrayAdapter's clear also notifies the list that the data
        // changed.
        this.data.clear();
        super.clear();
    }

    @Override
    public ButtonModuleView getItem(int position) {
        // Reads from data, so an index outside it throws IndexOutOfBoundsException.
        return this.data.get(position);
    }

    @Override
    public int getCount() {
        return this.data.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Logs on every bind, which happens for each row that scrolls into view.
        Logger.info("getView " + position + " " + convertView);

        ViewHolder holder;

        // A row is inflated only when there is no view to recycle. The holder is kept as the
        // view's tag and read back when the view is reused.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.button_module, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ButtonModuleView module = getItem(position);

        // When the module is null, the row is returned untouched.
        if (module != null) {

            // module icon
            if (hideIcons)
                holder.icon.setVisibility(View.GONE);
            else {
                holder.icon.setImageResource(module.getModuleIcon());
                holder.icon.setVisibility(View.VISIBLE);
            }

            // NAME of the module
            holder.name.setText(module.getModuleName());
            // The style is applied again on every bind, because a recycled row may carry another
            // module's style.
            holder.name.setTextAppearance(getContext(), module.getModuleNameStyle());

            // MODULE Background
            holder.module.setBackgroundResource(module.getBackground());

            // module Settings
            if (module.getSettingsClickListener() != null) {
                // The settings image gets the module's own listener and is hidden when the module
                // has none.
                holder.settingsImage.setVisibility(View.VISIBLE);
                holder.settingsImage.setOnClickListener(module.getSettingsClickListener());
            } else {
                holder.settingsImage.setVisibility(View.GONE);
            }
            // modul info text image (containing modulinfotext)
            if (!TextUtils.isEmpty(module.getModulInfoText())) {
                // The image appears only when the info text is non-empty. A click on it uses the
                // module's text info listener.
                holder.infoTextImage.setVisibility(View.VISIBLE);
                holder.infoTextImage.setOnClickListener(module.getTextInfoClickListener());
            } else {
                holder.infoTextImage.setVisibility(View.GONE);
            }

            // module buttons
            // first button
            if (module.getFirstButtonText() != null) {
                // Each button is shown only when its text is non-null. Its icon goes on the left,
                // and an icon id of 0 leaves no drawable.
                holder.button01.setVisibility(View.VISIBLE);
                holder.button01.setText(module.getFirstButtonText());
                holder.button01.setCompoundDrawablesWithIntrinsicBounds(module.getIcFirstButton(), 0, 0, 0);
                holder.button01.setOnClickListener(module.getFirstBtnListener());
            } else {
                holder.button01.setVisibility(View.GONE);
            }
            // second button
            if (module.getSecondButtonText() != null) {
                holder.button02.setVisibility(View.VISIBLE);
                holder.button02.setText(module.getSecondButtonText());
                holder.button02.setCompoundDrawablesWithIntrinsicBounds(module.getIcSecondButton(), 0, 0, 0);
                holder.button02.setOnClickListener(module.getSecondBtnListener());
            } else {
                holder.button02.setVisibility(View.GONE);
            }

            // module additional image
            if (module.getAdditionalImage() != 0) {
                // An image id of 0 means there is no extra image.
                holder.additionalImage.setVisibility(View.VISIBLE);
                holder.additionalImage.setImageResource(module.getAdditionalImage());
            } else {
                holder.additionalImage.setVisibility(View.GONE);
            }
            // module header line 01
            if (module.getHeaderFirstLine() != null) {
                // background
                holder.line01.setBackgroundResource(module.getHeaderFirstLine().getBackground());
                // label
                if (module.getHeaderFirstLine().getLabel() != null) {
                    holder.line01label.setVisibility(View.VISIBLE);
                    holder.line01label.setTextAppearance(getContext(), module.getHeaderFirstLine().getLabelStyle());
                    holder.line01label.setText(module.getHeaderFirstLine().getLabel());
                    // The label gets its own style, icon and background on top of the line's
                    // background.
                    holder.line01label.setCompoundDrawablesWithIntrinsicBounds(module.getHeaderFirstLine().getLabelIcon(), 0, 0, 0);
                    holder.line01label.setBackgroundResource(module.getHeaderFirstLine().getLabelBG());

                } else {
                    holder.line01label.setVisibility(View.GONE);
                }
                // Line one's container is shown whenever the line exists. Its first text is always
                // set, so a null text01 shows an empty TextView, while the label and the second
                // text are hidden when null.
                holder.line01.setVisibility(View.VISIBLE);
                // text 01
                holder.line01text.setTextAppearance(getContext(), module.getHeaderFirstLine().getText01Style());
                holder.line01text.setText(module.getHeaderFirstLine().getText01());
                holder.line01text.setCompoundDrawablesWithIntrinsicBounds(module.getHeaderFirstLine().getIcon01(), 0, 0, 0);
                holder.line01text.setBackgroundResource(module.getHeaderFirstLine().getText1BG());
                // text 02
                if (module.getHeaderFirstLine().getText02() != null) {
                    holder.line01text02.setVisibility(View.VISIBLE);
                    holder.line01text02.setTextAppearance(getContext(), module.getHeaderFirstLine().getText02Style());
                    holder.line01text02.setText(module.getHeaderFirstLine().getText02());
                    holder.line01text02.setCompoundDrawablesWithIntrinsicBounds(module.getHeaderFirstLine().getIcon02(), 0, 0, 0);
                    holder.line01text02.setBackgroundResource(module.getHeaderFirstLine().getText2BG());

                } else {
                    holder.line01text02.setVisibility(View.GONE);
                }
            } else {
                holder.line01.setVisibility(View.GONE);
            }

            // module header line 02
            if (module.getHeaderSecondLine() != null) {
                holder.line02.setVisibility(View.VISIBLE);
                // background
                holder.line02.setBackgroundResource(module.getHeaderSecondLine().getBackground());
                // label
                if (module.getHeaderSecondLine().getLabel() != null) {
                    holder.line02label.setVisibility(View.VISIBLE);
                    holder.line02label.setTextAppearance(getContext(), module.getHeaderSecondLine().getLabelStyle());
                    holder.line02label.setText(module.getHeaderSecondLine().getLabel());
                    holder.line02label.setCompoundDrawablesWithIntrinsicBounds(module.getHeaderSecondLine().getLabelIcon(), 0, 0, 0);
                    holder.line02label.setBackgroundResource(module.getHeaderSecondLine().getLabelBG());
                } else {
                    holder.line02label.setVisibility(View.GONE);
                }
                // texts
                // text 01
                holder.line02text01.setVisibility(View.VISIBLE);
                holder.line02text01.setTextAppearance(getContext(), module.getHeaderSecondLine().getText01Style());
                // A null text01 becomes an empty string, so the first text of line two is always
                // shown.
                holder.line02text01.setText(module.getHeaderSecondLine().getText01() != null ? module.getHeaderSecondLine().getText01() : "");
                // The icon is applied only for a positive resource id; otherwise it is cleared.
                if (module.getHeaderSecondLine().getIcon01() > 0)
                    holder.line02text01.setCompoundDrawablesWithIntrinsicBounds(module.getHeaderSecondLine().getIcon01(), 0, 0, 0);
                else
                    holder.line02text01.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.line02text01.setBackgroundResource(module.getHeaderSecondLine().getText1BG());

                // text 02
                if (module.getHeaderSecondLine().getText02() != null) {
                    holder.line02text02.setVisibility(View.VISIBLE);
                    holder.line02text02.setTextAppearance(getContext(), module.getHeaderSecondLine().getText02Style());
                    holder.line02text02.setText(module.getHeaderSecondLine().getText02());
                    holder.line02text02.setCompoundDrawablesWithIntrinsicBounds(module.getHeaderSecondLine().getIcon02(), 0, 0, 0);
                    holder.line02text02.setBackgroundResource(module.getHeaderSecondLine().getText2BG());
                } else {
                    holder.line02text02.setVisibility(View.GONE);
                }

            } else {
                holder.line02.setVisibility(View.GONE);
            }

            // module HEADER LINE 03
            if (module.getHeaderThirdLine() != null) {
                // Line three has one text and an optional label. The label gets a style and text,
                // but no icon or background.
                holder.line03.setVisibility(View.VISIBLE);
                // set background
                holder.line03.setBackgroundResource(module.getHeaderThirdLine().getBackground());
                // text
                holder.line03text.setTextAppearance(getContext(), module.getHeaderThirdLine().getText01Style());
                holder.line03text.setText(module.getHeaderThirdLine().getText01());
                holder.line03text.setCompoundDrawablesWithIntrinsicBounds(module.getHeaderThirdLine().getIcon01(), 0, 0, 0);
                if (module.getHeaderThirdLine().getLabel() != null) {
                    holder.line03label.setVisibility(View.VISIBLE);
                    holder.line03label.setText(module.getHeaderThirdLine().getLabel());
                    holder.line03label.setTextAppearance(getContext(), module.getHeaderThirdLine().getLabelStyle());
                } else {
                    holder.line03label.setVisibility(View.GONE);

                }
            } else {
                holder.line03.setVisibility(View.GONE);
            }
        }
        // The same view object is returned whether it was just inflated or recycled.
        return convertView;
    }


    @Override
    public void onDrop(int from, int to) {
        // Removing first shifts the later items down, so to is an index in the shortened list:
        // moving from 1 to 3 in A, B, C, D, E gives A, C, D, B, E. No redraw happens here.
        ButtonModuleView item = data.get(from);
        data.remove(from);
        data.add(to, item);
    }

    public void sortList() {
        // Sorts by ButtonModuleView's natural order, so the type must be Comparable; the redraw
        // then shows the new order.
        Collections.sort(data);
        this.notifyDataSetChanged();
    }

    /**
     * Holds the child views of a button_module row, so getView does not search the view tree on
     * every bind.
     */
    static class ViewHolder {
        ImageView icon;
        TextView name;
        LinearLayout module;
        ImageView settingsImage;

        TextView button01;
        TextView button02;

        // line 01
        LinearLayout line01;
        TextView line01label;
        TextView line01text;
        TextView line01text02;

        // line 02
        LinearLayout line02;
        TextView line02label;
        TextView line02text01;
        TextView line02text02;

        // line 03
        LinearLayout line03;
        TextView line03label;
        TextView line03text;

        // info text image
        ImageView infoTextImage;
        // additional image e.g. area indicator
        ImageView additionalImage;

        public ViewHolder(View view) {
            additionalImage = (ImageView) view.findViewById(R.id.IVAdditionalImage);

            // The buttons are cast to Button but stored in TextView fields, which is all getView
            // needs.
            button01 = (Button) view.findViewById(R.id.Button01);
            button02 = (Button) view.findViewById(R.id.Button02);

            line01 = (LinearLayout) view.findViewById(R.id.LLHeaderFirstLineContainer);
            line01label = (TextView) view.findViewById(R.id.TVHeaderFirstLineLabel);
            line01text = (TextView) view.findViewById(R.id.TVHeaderFirstLineText01);
            line01text02 = (TextView) view.findViewById(R.id.TVHeaderFirstLineText02);

            line02 = (LinearLayout) view.findViewById(R.id.LLHeaderSecondLineContainer);
            line02label = (TextView) view.findViewById(R.id.TVHeaderSecondLineLabel);
            line02text01 = (TextView) view.findViewById(R.id.TVHeaderSecondLineT1);
            line02text02 = (TextView) view.findViewById(R.id.TVHeaderSecondLineT2);

            line03 = (LinearLayout) view.findViewById(R.id.LLHeaderThirdLineContainer);
            line03label = (TextView) view.findViewById(R.id.TVHeaderThirdLineLabel);
            line03text = (TextView) view.findViewById(R.id.TVHeaderThirdLineText);

            // module is the container whose background is set from the ButtonModuleView.
            module = (LinearLayout) view.findViewById(R.id.LLRightContainer);
            icon = (ImageView) view.findViewById(R.id.IVIconMain);
            name = (TextView) view.findViewById(R.id.TVTextMain);
            settingsImage = (ImageView) view.findViewById(R.id.ModulSettingsImage);

            infoTextImage = (ImageView) view.findViewById(R.id.ModuleRightInfoTextImage);
        }
    }

}
