/*
 * Dialog listing NTRIP profiles. It implements the action handler, so the list adapter calls back
 * into it. The caller's settings list is edited in place on save and delete, and the adapter is
 * then refilled from it. Adding and editing both go through NtripSettingDialog, which receives
 * this dialog as its handler. Activating a profile persists it through NtripService, tells the
 * select listener and closes the dialog.
 */
package cydania.g360.cydania.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.ntrip.NtripSettings;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.logic.datahandler.ResourceDataHandler;

import java.util.List;

public class NtripProfilesDialog extends MomentDialogFragment implements INtripSettingActionHandler
{

    private NtripService ntripService;
    private NtripSettings activeSetting;
    private INtripSettingOnSelectListener onSelectListener;
    private List<NtripSettings> settings;
    private NtripProfileArraysAdapter ntripProfileArrays;

    /**
     * The settings list is kept by reference, not copied, so save and delete change the caller's
     * list too.
     */
    public static NtripProfilesDialog newInstance(NtripSettings activeSetting,
            List<NtripSettings> settings, NtripService ntripService,
            INtripSettingOnSelectListener onSelectListener)
    {
        NtripProfilesDialog dialog = new NtripProfilesDialog();
        dialog.ntripService = ntripService;
        dialog.activeSetting = activeSetting;
        dialog.settings = settings;
        dialog.onSelectListener = onSelectListener;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayout headerLayout = buildHeader();
        LinearLayout buttonLayout = buildButtons();
        View inputFieldLayout = buildContent();
        return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttonLayout,
                inputFieldLayout, !getShowsDialog());
    }

    private LinearLayout buildHeader()
    {
        LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(),
                getCustomString(R.string.NTRIP_PROFILES), R.drawable.ic_information_white_48dp);
        View addProfileBtn = header.findViewById(R.id.DHRightButton);
        addProfileBtn.setVisibility(View.VISIBLE);
        ((ImageView) addProfileBtn).setImageResource(R.drawable.ic_add_box_white_36dp);
        addProfileBtn.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A new empty setting with position -1 marks the save as an add rather than a
                // replace.
                showNtripSettingDialog(new NtripSettings(), -1);
            }
        });
        return header;
    }

    private LinearLayout buildButtons()
    {
        LinearLayout buttons = ViewHelpers.createDialogButtons(
                getActivity(),
                getCustomString(R.string.Menu_Back),
                R.drawable.ic_arrow_left_bold_circle_blue_48dp,
                null,
                -1);
        buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        return buttons;
    }

    private View buildContent()
    {
        LinearLayout container = new LinearLayout(getActivity());
        container.setOrientation(LinearLayout.VERTICAL);
        // Passes this dialog as the handler, so row taps reach edit, delete and makeActive below.
        ntripProfileArrays = new NtripProfileArraysAdapter(
                getActivity(),
                R.layout.ntrip_profile,
                activeSetting,
                this);
        ntripProfileArrays.addAll(settings);
        ListView list = new ListView(getActivity());
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        list.setAdapter(ntripProfileArrays);
        container.addView(list);
        container.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        return container;
    }

    public void showNtripSettingDialog(NtripSettings setting, int position)
    {
        NtripSettingDialog dialog = NtripSettingDialog.newInstance(setting, position, ntripService,
                this);
        ((ActMoment) getActivity()).showDialogFragment(dialog, NtripSettingDialog.class.getName(),
                true);
    }

    @Override
    public void edit(NtripSettings setting, int position)
    {
        showNtripSettingDialog(setting, position);
    }

    @Override
    public boolean save(NtripSettings setting, int position)
    {
        // The resource oid is stamped before saving, so every saved setting belongs to the current
        // resource.
        setting.setResourceOid(ResourceDataHandler.getInstance().getParkey());
        boolean isSaved = ntripService.saveNtripSetting(setting);
        if (isSaved)
        {
            // A negative position appends the setting. Any other position replaces that row.
            if (position < 0)
            {
                settings.add(setting);
            } else
            {
                settings.set(position, setting);
                // If the edited setting is the active one, the listener receives the new values at
                // once.
                if (activeSetting != null && activeSetting.getId().equals(setting.getId()))
                {
                    onSelectListener.onSelect(setting);
                }
            }
            // The list is refreshed only after a successful save. On failure a toast is shown and
            // false is returned.
            updateProfileArrays();
            return true;
        } else
        {
            Toast.makeText(getActivity(), getCustomString(R.string.NTRIP_MSG_SAVE_FAILED),
                    Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    @Override
    public void delete(NtripSettings setting, int position)
    {
        // The active setting cannot be deleted; a toast explains this and nothing is removed.
        if (activeSetting != null && activeSetting.getId().equals(setting.getId()))
        {
            Toast.makeText(
                    getActivity(),
                    getCustomString(R.string.NTRIP_MSG_DELETE_ACTIVE_SETTING),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        boolean isDeleted = ntripService.deleteNtripSetting(setting);
        if (isDeleted)
        {
            // Removes by index, so the position must match the same entry in settings.
            settings.remove(position);
            updateProfileArrays();
        } else
        {
            Toast.makeText(getActivity(), getCustomString(R.string.NTRIP_MSG_DELETE_FAILED),
                    Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void makeActive(NtripSettings setting)
    {
        // The order is persist, then notify, then dismiss.
        ntripService.saveActiveNtripSetting(setting);
        onSelectListener.onSelect(setting);
        dismiss();
    }

    /**
     * Does nothing before buildContent has created the adapter. Otherwise it rebuilds the
     * adapter's contents from the settings list.
     */
    private void updateProfileArrays()
    {
        if (ntripProfileArrays != null)
        {
            ntripProfileArrays.clear();
            ntripProfileArrays.addAll(settings);
            ntripProfileArrays.notifyDataSetChanged();
        }
    }

}
