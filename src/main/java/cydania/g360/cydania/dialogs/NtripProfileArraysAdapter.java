/*
 * List adapter that renders NTRIP profiles, marking the row whose id matches the active setting.
 * Every row forwards taps to an INtripSettingActionHandler. Tapping the row activates the profile,
 * and the edit button opens editing. The delete button first shows a confirmation dialog through
 * the hosting ActMoment and calls delete only once the user confirms.
 */
package cydania.g360.cydania.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.ntrip.NtripSettings;
import cydania.g360.gui.dialog.GeneralDialogs;

public class NtripProfileArraysAdapter extends ArrayAdapter<NtripSettings>
{

    /**
     * Fixed at construction. The marker compares ids, so updating this list does not move the
     * marker.
     */
    private NtripSettings activeSetting;
    private INtripSettingActionHandler handler;

    public NtripProfileArraysAdapter(Context context, int textViewResourceId,
            NtripSettings activeSetting, INtripSettingActionHandler handler)
    {
        // Starts empty; items are added later with addAll. getView inflates the row layout itself.
        super(context, textViewResourceId);
        this.activeSetting = activeSetting;
        this.handler = handler;
    }

    /**
     * Looks up the row's views once so recycled rows can reuse them through the view tag.
     */
    public static ViewHolder getViewHolder(View view)
    {
        ViewHolder holder = new ViewHolder();
        holder.profileName = (TextView) view.findViewById(R.id.NtripProfileName);
        holder.selected = (ImageView) view.findViewById(R.id.NtripProfileSelected);
        holder.itemContainer = view.findViewById(R.id.NtripProfileContainer);
        return holder;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;
        View mView = convertView;

        // A new row is inflated and tagged with its holder. A recycled row gets its holder back
        // from the tag.
        if (mView == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            mView = inflater.inflate(R.layout.ntrip_profile, parent, false);
            viewHolder = getViewHolder(mView);
            mView.setTag(viewHolder);
        } else
        {
            viewHolder = (ViewHolder) mView.getTag();
        }

        // The adapter's context must be an ActMoment, or this cast throws ClassCastException.
        final ActMoment context = (ActMoment) getContext();
        final NtripSettings item = getItem(position);
        // A row counts as active when its id equals the active setting's id. The active setting's
        // id must be non-null for this comparison.
        if (activeSetting != null && activeSetting.getId().equals(item.getId()))
        {
            viewHolder.selected.setVisibility(View.VISIBLE);
        } else
        {
            viewHolder.selected.setVisibility(View.GONE);
        }
        viewHolder.profileName.setText(item.getName());
        // Listeners are set again on every bind so a recycled row never keeps callbacks for the
        // item it showed before.
        viewHolder.itemContainer.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handler.makeActive(item);
            }
        });

        // The edit and delete buttons are looked up on each bind because the holder does not cache
        // them.
        mView.findViewById(R.id.EditProfileBtn).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                handler.edit(item, position);
            }
        });

        mView.findViewById(R.id.DeleteProfileBtn).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                GeneralDialogs.IInfoListener listener = new GeneralDialogs.IInfoListener()
                {
                    @Override
                    public void onInfoConfirmed()
                    {
                        // Reads the item at this position when the user confirms, not the item
                        // captured when the row was bound.
                        handler.delete(getItem(position), position);
                    }

                    @Override
                    public void onInfoDismissed()
                    {
                    }
                };
                GeneralDialogs.InfoDialog dialog = GeneralDialogs.InfoDialog.newInstance(listener);
                dialog.setIsSingleButton(false);
                dialog.setHeaderIcon(R.drawable.ic_alert_box_white_48dp);
                dialog.setHeaderText(context.getCustomString(R.string.CONFIRM_DELETE));
                dialog.setInfoText(context.getCustomString(R.string.CONFIRM_DELETE_MSG) + " "
                        + item.getName() + "?");
                dialog.setInfoIcon(-1);
                dialog.setOkText(context.getCustomString(R.string.T_ConfirmConfig));
                // The confirmation dialog is shown by the hosting activity under the tag
                // "confirmDelete".
                context.showDialogFragment(dialog, "confirmDelete", true);
            }
        });

        return mView;
    }

    public static class ViewHolder
    {
        TextView profileName;
        ImageView selected;
        View itemContainer;
    }

}
