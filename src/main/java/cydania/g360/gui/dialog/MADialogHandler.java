/*
 * Builds a dialog fragment for picking people from ResourceDataHandler's shared list of
 * ResourceStateInfo objects and reports the choice to an IMADialogListener. newInstance fixes the
 * dialog type and listener, and the setters must be called before onCreateView, which picks one of
 * four view builders by that type. Each builder filters and sorts the shared list and shows it
 * through a UserStateInfoListAdapter. The all, last and specific views share a Start/Back bar that
 * reads the adapter's checked items. In the report view, entries with a non-empty PIN go through a
 * text picker first, and the picked entry waits in currentInfo until onTextPicked checks the PIN.
 */
package cydania.g360.gui.dialog;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.state.ResourceStateInfo;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.interfaces.IListActionListener;
import cydania.g360.interfaces.IMADialogListener;
import cydania.g360.listAdapters.UserStateInfoListAdapter;
import cydania.g360.logic.datahandler.MyFavoritesDataHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Dialog zur Auswahl des MA
 * mit Filter und Favoritensystem
 */
public class MADialogHandler extends MomentDialogFragment implements
        IListActionListener, MyFavoritesDataHandler.OnFavoriteMenuClickListener, PickerDialogHandler.OnTextPickedListener
{
    /**
     * Selects the view in onCreateView and is passed back to every listener call; it stays 0
     * unless set through newInstance.
     */
    private int type;

    /**
     * Accepted values for type; each maps to one create...View builder in onCreateView.
     */
    public static final int DIALOG_USER_CHOOSE_LASTWITHTIME = 1;
    public static final int DIALOG_USER_CHOOSE_ALL          = 2;
    public static final int DIALOG_USER_CHOOSE_SPECIFIC     = 3;
    public static final int DIALOG_USER_CHOOSE_REPORT       = 4;

    /**
     * Backing list of the adapter in the all-users and report views; the report view's item click
     * indexes into it by position.
     */
    ArrayList<ResourceStateInfo> userList;
    UserStateInfoListAdapter adapterAllUsers;
    /**
     * Shown by the specific view and must be set through setSpecificUsers before the view is
     * built; the last-with-time view overwrites it with its own computed list.
     */
    ArrayList<ResourceStateInfo> specificUsers;

    private boolean isFavoriteMode = false, disableCheckUserPin = false;

    /**
     * addActive also admits users whose hasRunningState() is true; chooseSingleUser switches the
     * adapter to single choice and, in the all-users view, leaves the action listener unattached.
     */
    private boolean 	addActive			= false,
            chooseSingleUser	= false;

    private IMADialogListener listener;
    private String             positiveButtonText;
    /**
     * Entry whose PIN is being asked for; set by showPinCodePicker and read by onTextPicked.
     */
    private ResourceStateInfo  currentInfo;

    /**
     * Code passed to handleBackClick; 0 means the fixed value 113 is sent instead.
     */
    private int t4tDialogType = 0;

    /**
     * Stores the type and listener directly in fields; the setters below are meant to be called on
     * the returned instance before it is shown.
     */
    public static MADialogHandler newInstance(int MA_Type,
                                              IMADialogListener listener)
    {
        MADialogHandler f = new MADialogHandler();
        f.type = MA_Type;
        f.listener = listener;
        return f;
    }

    /**
     * Returns a new list holding users that have states, optionally dropping those with a running
     * state and the logged-in user's own entry, ordered by getLastUserStateBeginTime() with the
     * newest first. The source list's monitor is held for the whole scan.
     */
    public static ArrayList<ResourceStateInfo> getAllUsersWithStates(List<ResourceStateInfo> allUsers,
                                                                     boolean add_notRecording, boolean add_myself)
    {
        ArrayList<ResourceStateInfo> rs = new ArrayList<ResourceStateInfo>();
        synchronized (allUsers)
        {
            for (ResourceStateInfo u : allUsers)
            {
                // Because && binds tighter than ||, entries with no states are always skipped, and
                // entries with a running state are skipped only when add_notRecording is false.
                if (!add_notRecording && u.hasRunningState() || !u.hasStates())
                {// nur MA mit aktuellen states
                    continue;
                }
                // The own entry is the one whose resource id equals ResourceDataHandler's parkey.
                if (!add_myself
                        && u.getResource()
                        .getId()
                        .equals(ResourceDataHandler.getInstance()
                                .getParkey()))
                {// eigene ausschalten
                    continue;
                }
                else
                {
                    if (rs.size() == 0)
                    {// liste leer
                        rs.add(u);
                    }
                    else
                    {
                        // Insertion sort: the new user goes before the first entry with an older
                        // begin time. For example, with times [50, 30, 10] and u = 40, the first
                        // smaller time is 30 at index 1, which gives [50, 40, 30, 10].
                        int i = -1;
                        for (ResourceStateInfo item : rs)
                        {
                            // The comparison is strict, so a user whose time equals an existing
                            // one is placed after it.
                            if (item.getLastUserStateBeginTime() < u.getLastUserStateBeginTime())
                            {// letzter state ist nach state, mit dem verglichen
                                // wird = einfuegen
                                i = rs.indexOf(item);
                                break;
                            }
                        }
                        // No entry is older than u, for example u = 5 against [50, 30, 10], so it
                        // is appended.
                        if (i == -1)
                        {// alle gross, also am Ende einfuegen
                            rs.add(u);
                        }
                        else
                        {// nicht alle gross, in Mitte einfuegen
                            rs.add(i, u);
                        }
                    }
                }
            }
        }
        return rs;
    }

    /**
     * Keeps users that have states and at least one state on selectedDate. Unlike
     * getAllUsersWithStates, it neither locks the source nor sorts the result.
     */
    public static List<ResourceStateInfo> getUsersActiveForDate(List<ResourceStateInfo> source, Date selectedDate)
    {
        List<ResourceStateInfo> allActive = new ArrayList<>();
        for (ResourceStateInfo u : source)
            if (u.hasStates() && u.getUserStatesOnDate(selectedDate).size() > 0)
                allActive.add(u);
        return allActive;
    }

    /**
     * Read when the view is built, so it has to be set beforehand.
     */
    public void setChooseSingleUser(boolean chooseSingleUser)
    {
        this.chooseSingleUser = chooseSingleUser;
    }

    /**
     * The reference is kept, not copied, so the later in-place sort in the specific view reorders
     * the caller's list.
     */
    public void setSpecificUsers(ArrayList<ResourceStateInfo> specificUsers)
    {
        this.specificUsers = specificUsers;
    }

    public void setPositiveButtonText(String positiveButtonText)
    {
        this.positiveButtonText = positiveButtonText;
    }

    public void setAddActive(boolean addActive)
    {
        this.addActive = addActive;
    }

    /**
     * Handed to every UserStateInfoListAdapter built here.
     */
    public void setDisableCheckUserPin(boolean disableCheckUserPin)
    {
        this.disableCheckUserPin = disableCheckUserPin;
    }

    public void setT4TDialogType(int type)
    {
        t4tDialogType = type;
    }

    /**
     * Types other than the four constants, including the default 0, give a null view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if (type == DIALOG_USER_CHOOSE_ALL)
            return createChooseAllUserView();
        else if (type == DIALOG_USER_CHOOSE_LASTWITHTIME)
            return createChooseLastUserWithTimeRecordingView(); // time4team
        else if (type == DIALOG_USER_CHOOSE_REPORT)
            return createChooseUserForReportView();
        else if (type == DIALOG_USER_CHOOSE_SPECIFIC)
            return createChooseSpecificUsersView(); // time4team
        return null;
    }

    /**
     * Lists every user, or only those not running unless addActive is set, with favorite toggle
     * buttons, a text filter and checkboxes. If the shared list is null or empty, content stays
     * null and only a Back button is offered.
     */
    private View createChooseAllUserView()
    {
        LinearLayout header;
        LinearLayout bottomMenu;
        LinearLayout content = null;
        ListView listViewUsers;

        boolean hast_users = false;

        header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.TIME4TEAMS_CHOOSEMA), R.drawable.ic_timetable_white_48dp);
        userList = new ArrayList<>();

        List<ResourceStateInfo> rsi = ResourceDataHandler.getInstance().getResourceStateInfos();
        // A null shared list is treated like an empty one.
        int size = (rsi != null) ? rsi.size() : 0;
        if (size > 0)
        {
            synchronized (rsi)
            {
                // Copies under the list's monitor, as the other readers of this list in this class
                // do.
                if (addActive)
                    for (ResourceStateInfo u : rsi)
                        userList.add(u);
                else
                    for (ResourceStateInfo u : rsi)
                        if (!u.hasRunningState())
                            userList.add(u);
            }

            content = new LinearLayout(getActivity());
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.LEFT);

            ((MomentApp) getActivity().getApplication()).getFavoriteHandler()
                    .addFavoriteButtons(content, getActivity(), this, 1); // Buttons zum Umschalten

            // The filter box feeds its text to the adapter's filter after each edit; the adapter
            // is assigned further down, before any typing can happen.
            LinearLayout searchBox = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.edittextbox, null);
            searchBox.findViewById(R.id.textBlockButton).setVisibility(View.GONE);
            ((EditText) searchBox.findViewById(R.id.editTextSearch)).setHint(getCustomString(R.string.TFilter_Search) + "...");
            ((EditText) searchBox.findViewById(R.id.editTextSearch)).addTextChangedListener(new TextWatcher()
            {
                public void afterTextChanged(Editable s)
                {
                    adapterAllUsers.getFilter().filter(s);
                }

                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {
                }

                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                }
            });
            content.addView(searchBox);
            // sortieren und listview
            Collections.sort(userList);
            // Sorted by the natural order of ResourceStateInfo, then wrapped.
            adapterAllUsers = new UserStateInfoListAdapter(getActivity(), userList, 0, disableCheckUserPin);
            // The action listener drives onListElementChosen, which restyles the Start button; in
            // single choice it is not attached here.
            if (!chooseSingleUser)
                adapterAllUsers.setActionListener(this);
            listViewUsers = new ListView(getActivity());
            adapterAllUsers.setSingleChoice(chooseSingleUser);
            adapterAllUsers.setHasCheckBox(true);
            listViewUsers.setAdapter(adapterAllUsers);
            listViewUsers.setFastScrollEnabled(true);
            content.addView(listViewUsers);

            hast_users = true;

        }

        // hast_users decides between a Back-only bar and the Start/Back bar.
        bottomMenu = createButtonViewForChooseUser(hast_users);

        return ViewHelpers.generateDialogLayout(getActivity(), header, bottomMenu, content, !getShowsDialog());
    }

    /**
     * Shows users with states and no running state, including the own entry, under a heading.
     * Anything else leaves content null and a Back-only bar.
     */
    private View createChooseLastUserWithTimeRecordingView()
    {
        LinearLayout header, bottomMenu;
        LinearLayout content = null;
        ListView lvLastUserWithTimeRecording;

        boolean hast_users = false;

        header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.TIME4TEAMS_CHOOSEMA), R.drawable.ic_timetable_white_48dp);

        List<ResourceStateInfo> rsi = ResourceDataHandler.getInstance().getResourceStateInfos();
        int size = (rsi != null) ? rsi.size() : 0;
        if (size > 0)
        {
            // The newest-first order from getAllUsersWithStates is replaced by the natural order
            // when the list is sorted just below.
            specificUsers = getAllUsersWithStates(rsi, false, true);

            if (!EntityHelper.listIsNullOrEmpty(specificUsers))
            {
                Collections.sort(specificUsers);
                content = new LinearLayout(getActivity());
                content.setOrientation(LinearLayout.VERTICAL);
                content.setGravity(Gravity.LEFT);

                TextView tv = new TextView(getActivity());
                tv.setTextAppearance(getActivity(), R.style.myTextViewStyleSmallBold);
                tv.setText(getCustomString(R.string.TIME4TEAMS_LASTMAS));
                tv.setPadding(3, 0, 0, 0);
                content.addView(tv);

                adapterAllUsers = new UserStateInfoListAdapter(getActivity(), specificUsers, 0, disableCheckUserPin);
                adapterAllUsers.setHasCheckBox(true);
                adapterAllUsers.setSingleChoice(chooseSingleUser);
                adapterAllUsers.setActionListener(this);
                lvLastUserWithTimeRecording = new ListView(getActivity());
                lvLastUserWithTimeRecording.setAdapter(adapterAllUsers);
                content.addView(lvLastUserWithTimeRecording);

                hast_users = true;
            }
        }
        bottomMenu = createButtonViewForChooseUser(hast_users);
        return ViewHelpers.generateDialogLayout(getActivity(), header, bottomMenu, content, !getShowsDialog());
    }

    /**
     * Shows the list supplied through setSpecificUsers, with adapter mode 1 rather than the 0 used
     * elsewhere. It still requires the shared list to be non-empty; otherwise, or if no specific
     * users were set, only Back is offered.
     */
    private View createChooseSpecificUsersView()
    {
        LinearLayout header;
        LinearLayout bottomMenu;
        LinearLayout content = null;
        ListView listViewUsers;

        boolean hast_users = false;

        header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.TIME4TEAMS_CHOOSEMA), R.drawable.ic_timetable_white_48dp);

        List<ResourceStateInfo> rsi = ResourceDataHandler.getInstance().getResourceStateInfos();
        int size = (rsi != null) ? rsi.size() : 0;
        if (size > 0)
        {
            if (!EntityHelper.listIsNullOrEmpty(specificUsers))
            {
                Collections.sort(specificUsers);
                content = new LinearLayout(getActivity());
                content.setOrientation(LinearLayout.VERTICAL);
                content.setGravity(Gravity.LEFT);

                TextView tv = new TextView(getActivity());
                tv.setTextAppearance(getActivity(), R.style.myTextViewStyleSmallBold);
                tv.setText(getCustomString(R.string.TIME4TEAMS_LASTMAS));
                tv.setPadding(3, 0, 0, 0);
                content.addView(tv);

                adapterAllUsers = new UserStateInfoListAdapter(getActivity(), specificUsers, 1, disableCheckUserPin);
                adapterAllUsers.setHasCheckBox(true);
                adapterAllUsers.setSingleChoice(chooseSingleUser);
                adapterAllUsers.setActionListener(this);
                listViewUsers = new ListView(getActivity());
                listViewUsers.setAdapter(adapterAllUsers);
                content.addView(listViewUsers);

                hast_users = true;
            }
        }
        bottomMenu = createButtonViewForChooseUser(hast_users);

        return ViewHelpers.generateDialogLayout(getActivity(), header, bottomMenu, content, !getShowsDialog());
    }

    /**
     * Report picker: an optional own-report entry plus a list of other users that have states,
     * running or not. Each list choice completes at once or after a PIN check. An empty shared
     * list shows a no-data note, and the bar only has Back.
     */
    private View createChooseUserForReportView()
    {
        LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.TIME4TEAMS_CHOOSEMA), R.drawable.ic_timetable_white_48dp);
        LinearLayout bottomMenu;
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.LEFT);

        List<ResourceStateInfo> rsi = ResourceDataHandler.getInstance().getResourceStateInfos();
        int size = (rsi != null) ? rsi.size() : 0;
        if (size > 0)
        {
            // Includes users with a running state (true) and excludes the own entry (false), which
            // is offered separately above the list.
            userList = getAllUsersWithStates(ResourceDataHandler.getInstance().getResourceStateInfos(), true, false);
            // nur eigenen Kalender anzeigen, wenn man selbst ma ist
            if (ResourceDataHandler.getInstance().getMobileLoginResource().getType() == 1)
            {
                // The own-report entry is only added when the login resource's type is 1.
                LinearLayout ownReport = ViewHelpers.createListLayout(getActivity(), getCustomString(R.string.TIME4TEAMS_REPORTOWN), null, R.drawable.ic_account_box_blue_24dp);

                ownReport.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // Looks up the own entry at click time, so it reflects the shared list as
                        // it is then.
                        List<ResourceStateInfo> rl = ResourceDataHandler.getInstance().getResourceStateInfos();
                        synchronized (rl)
                        {
                            for (ResourceStateInfo u : rl)
                            {
                                if (u.getResource().getId()
                                        .equals(ResourceDataHandler.getInstance().getParkey()))
                                {// eigene State:
                                    // PINCode?
                                    if (u.hasStates())
                                    {
                                        // A non-empty PIN leads to the picker, and a correct PIN
                                        // then ends in onTextPicked, which reports through
                                        // handleMAChosen rather than handleSingleMA.
                                        if (u.getResource().getPinCode() != null
                                                && !u.getResource().getPinCode().equals(""))
                                            showPinCodePicker(u);
                                        else
                                        {
                                            // Without a PIN, the own entry becomes the current one
                                            // in ResourceDataHandler before the listener is
                                            // called.
                                            ResourceDataHandler.getInstance().setCurrentResourceStateInfo(u);
                                            listener.handleSingleMA(type, u, null);
                                            dismiss();
                                        }
                                        // Returning here skips the no-data toast, which otherwise
                                        // shows when the own entry is missing or has no states.
                                        return;
                                    }
                                    else
                                        break;
                                }
                            }
                        }
                        Toast.makeText(getActivity(), getCustomString(R.string.OV_NODATA), Toast.LENGTH_SHORT).show();
                    }
                });
                content.addView(ownReport);
            }

            if (!EntityHelper.listIsNullOrEmpty(userList))
            {

                Collections.sort(userList);

                content.addView(ViewHelpers.createDividerLayout(getActivity(), 2));

                LinearLayout header_users = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.time4teams_action, null);
                ((TextView) header_users.findViewById(R.id.t4tTopLabelText)).setText(getCustomString(R.string.TIME4TEAMS_ACTIVEUSERS));
                header_users.findViewById(R.id.LLT4TStateInfo).setVisibility(View.GONE);
                content.addView(header_users);

                // No filter is attached in this view, so list positions match indexes in the
                // sorted userList.
                adapterAllUsers = new UserStateInfoListAdapter(getActivity(), userList, 0, disableCheckUserPin);

                ListView lvUsers = new ListView(getActivity());
                lvUsers.setAdapter(adapterAllUsers);
                lvUsers.setFastScrollEnabled(true);
                lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                    {
                        {
                            // Users with a PIN must pass the picker; the rest are dismissed and
                            // handed over as a one-element list.
                            ResourceStateInfo u = userList.get(position);
                            if (u.getResource().getPinCode() != null
                                    && !u.getResource().getPinCode().equals(""))
                                showPinCodePicker(u);
                            else
                            {
                                dismiss();
                                List<Resource> u_res = new ArrayList<>();
                                u_res.add(u.getResource());
                                listener.handleMAChosen(type, u_res);
                            }
                            return;
                        }
                    }
                });

                content.addView(lvUsers);
            }

        }
        else
        {
            // Reached when the shared list is null or empty.
            LinearLayout linearLayout = ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.OV_NODATA), R.color.White, -1, false);
            content.addView(linearLayout);
        }

        // Buttons
        bottomMenu = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
        // Only dismisses; unlike the shared bar it does not call handleBackClick.
        bottomMenu.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        return ViewHelpers.generateDialogLayout(getActivity(), header, bottomMenu, content, !getShowsDialog());
    }

    /**
     * Builds the bottom bar for the all, last and specific views. It reads adapterAllUsers, which
     * must already be set whenever hasUsers is true.
     */
    private LinearLayout createButtonViewForChooseUser(boolean hasUsers)
    {
        LinearLayout bottomMenu;
        // Without users there is nothing to start, so only Back is shown, and it still notifies
        // the listener.
        if (!hasUsers)
        {
            bottomMenu = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
            bottomMenu.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    dismiss();
                    listener.handleBackClick(type, (t4tDialogType != 0) ? t4tDialogType : 113);
                }
            });
        }
        else
        {
            // positiveButtonText overrides the default Start label when set.
            bottomMenu = ViewHelpers.createDialogButtons(getActivity(), (positiveButtonText != null) ? positiveButtonText : getCustomString(R.string.Menu_Start), R.drawable.ic_play_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);

            // Checked flags live on the ResourceStateInfo items, so a selection can already exist
            // when the bar is built; Start is then shown in its highlighted style, matching
            // onListElementChosen(true).
            if (adapterAllUsers.hasSelected())
            {
                bottomMenu.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
                ((TextView) bottomMenu.findViewById(R.id.DBTextLeft)).setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
                ((ImageView) bottomMenu.findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_play_circle_white_48dp);
            }

            // Start
            bottomMenu.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Without any checked item, Start only shows a toast and the dialog stays
                    // open.
                    boolean hasMA = (adapterAllUsers != null) ? adapterAllUsers.hasSelected() : false;

                    if (hasMA)
                    {
                        // Collects every checked item's resource in adapter order and clears its
                        // flag. The items are the same objects held by ResourceDataHandler's list,
                        // so clearing keeps the selection from carrying into later dialogs.
                        ArrayList<Resource> u_res = new ArrayList<>();
                        if (adapterAllUsers != null && adapterAllUsers.hasSelected())
                        {
                            for (int i = 0; i < adapterAllUsers.getCount(); i++)
                                if (adapterAllUsers.getItem(i).isChecked())
                                {
                                    ResourceStateInfo ma = adapterAllUsers.getItem(i);
                                    u_res.add(ma.getResource());
                                    ma.setChecked(false);
                                }
                        }
                        // The listener is called before dismiss here, the reverse of the PIN and
                        // report paths.
                        listener.handleMAChosen(type, u_res);
                        dismiss();
                    }
                    else
                        Toast.makeText(getActivity(), getCustomString(R.string.TIME4TEAMS_CHOOSEMA), Toast.LENGTH_SHORT).show();
                }
            });

            // Zurueck
            bottomMenu.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    // Back also clears all checked flags, for the same reason as Start, before
                    // notifying the listener.
                    boolean hasMA = (adapterAllUsers != null) ? adapterAllUsers.hasSelected() : false;

                    if (hasMA)
                    {

                        if (adapterAllUsers != null && adapterAllUsers.hasSelected())
                        {
                            for (int i = 0; i < adapterAllUsers.getCount(); i++)
                                if (adapterAllUsers.getItem(i).isChecked())
                                    adapterAllUsers.getItem(i).setChecked(false);
                        }
                    }

                    dismiss();
                    listener.handleBackClick(type, (t4tDialogType != 0) ? t4tDialogType : 113);
                }
            });
        }
        return bottomMenu;
    }

    /**
     * Remembers the entry and opens a password-style text picker titled with its name; the answer
     * arrives in onTextPicked.
     */
    private void showPinCodePicker(ResourceStateInfo u)
    {
        currentInfo = u;

        PickerDialogHandler.TextPickerDialog tpd = PickerDialogHandler.TextPickerDialog.newInstance(this);
        tpd.setInputMode(1);
        tpd.setPasswordField(true);
        tpd.setHeaderIcon(R.drawable.ic_key_blue_48dp);
        tpd.setHeaderText(u.getResource().getName());
        tpd.setTextLabel(getCustomString(R.string.PINCODE));
        tpd.show(getActivity().getSupportFragmentManager(), "pincodedialog");
    }

    // IListActionListener
    public void onListElementChosen(boolean isDisableButton)
    {
        // Restyles the Start button found in this fragment's view. true means something is
        // selected and gives the highlighted look; false restores the plain look. Before the view
        // exists, getView() is null and nothing happens.
        if (isDisableButton && getView() != null)
        {
            getView().findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            ((TextView) getView().findViewById(R.id.DBTextLeft)).setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
            ((ImageView) getView().findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_play_circle_white_48dp);
        }
        else if (getView() != null)
        {
            getView().findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_white);
            ((TextView) getView().findViewById(R.id.DBTextLeft)).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);
            ((ImageView) getView().findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_play_circle_blue_48dp);
        }
    }

    // interface zum Favoritesystem
    public void onShowAllClicked()
    {
        ((MomentApp) getActivity().getApplication()).getFavoriteHandler().setAllViewActive(this);
        // Rebuilds the adapter contents from the current shared list with the same addActive rule
        // as the all-users view. The new items are added unsorted, after the copy is made under
        // the lock.
        adapterAllUsers.clear();
        ArrayList<ResourceStateInfo> showUsers = new ArrayList<>();

        List<ResourceStateInfo> rsi = ResourceDataHandler.getInstance().getResourceStateInfos();
        synchronized (rsi)
        {
            if (addActive)
                for (ResourceStateInfo u : rsi)
                    showUsers.add(u);
            else
                for (ResourceStateInfo u : rsi)
                    if (!u.hasRunningState())
                        showUsers.add(u);
        }
        for (ResourceStateInfo u : showUsers)
            adapterAllUsers.add(u);
    }

    /**
     * Leaves the adapter as is and lets sortByFavorites order the same filtered copy by the type-1
     * favorites, the same type used for the toggle buttons.
     */
    public void onShowFavoriteClicked()
    {
        ((MomentApp) getActivity().getApplication()).getFavoriteHandler().setFavoriteViewActive(this);
        ArrayList<ResourceStateInfo> showUsers = new ArrayList<>();

        List<ResourceStateInfo> rsi = ResourceDataHandler.getInstance().getResourceStateInfos();
        synchronized (rsi)
        {
            if (addActive)
                for (ResourceStateInfo u : rsi)
                    showUsers.add(u);
            else
                for (ResourceStateInfo u : rsi)
                    if (!u.hasRunningState())
                        showUsers.add(u);
        }

        adapterAllUsers.sortByFavorites(showUsers, ((MomentApp) getActivity().getApplication()).getFavoriteHandler().getFavoritesByType(1));
    }

    public void onTextPicked(String text)
    {
        // The PIN is only asked for entries with a non-null, non-empty PIN, so getPinCode() is
        // non-null here. A match dismisses the dialog and reports a one-element list.
        if (currentInfo != null && text != null && currentInfo.getResource().getPinCode().equals(text))
        {// richtig
            dismiss();
            List<Resource> u_res = new ArrayList<>();
            u_res.add(currentInfo.getResource());
            listener.handleMAChosen(type, u_res);
        }
        else if (currentInfo != null)
        {
            // A wrong or cancelled PIN (null text) shows an auto-closing red notice and keeps this
            // dialog open for another try.
            GeneralDialogs.AutoCloseDialog acd = GeneralDialogs.AutoCloseDialog.newInstance(currentInfo.getResource().getName(),
                            R.drawable.ic_key_blue_48dp, getCustomString(R.string.PINCODE_WRONG), 0);
            acd.setBackGround(R.drawable.buttons_red);
            acd.setWhiteColor();
            acd.show(getActivity().getSupportFragmentManager(), "dialog_autoclose");
        }
        else
            Logger.warning("MADialogHandler", "Current User info == null");
    }
}
