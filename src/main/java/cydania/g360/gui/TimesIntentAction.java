/*
 * Drives the app's status bar: it receives broadcast callbacks for GPS, network service, sync,
 * push, battery and login, stores each status code in a StatusModel, and redraws the bar's icons
 * and texts from that model. The model is loaded from the default shared preferences when the
 * views are bound. writeStatesToPref writes it back field by field through reflection, so the
 * preference keys are the model's field names. Most callbacks set the shared update flag when a
 * status changes and then call updateViews, which clears the flag. Tapping the bar opens a quick
 * action menu that leads to status, device and info dialogs.
 */
package cydania.g360.gui;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import cydania.g360.R;
import cydania.g360.activities.ActLogin;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.analytics.FirebaseAnalyticsEventLogger;
import cydania.g360.analytics.IAnalyticsEventLogger;
import cydania.g360.analytics.MosysSyncAnalyticsEvent;
import cydania.g360.chat.ChatController;
import cydania.g360.chat.PushCallback;
import cydania.g360.data.resources.Resource;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.DeviceStatusDialog;
import cydania.g360.gui.dialog.MomentStatusDialog;
import cydania.g360.interfaces.IGPSStateListener;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.protocol.Constants;
import cydania.g360.util.HideKeyboardListener;
import cydania.g360.util.Logger;
import cydania.g360.util.PermissionHelper;
import cydania.g360.util.PermissionInfoRequestHelper;

import dravaria.android.aMobis.broadcast.BroadcastException;
import dravaria.android.aMobis.broadcast.IntentAction;
import dravaria.android.aMobis.dualClient.Controller;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Field;

public class TimesIntentAction implements IntentAction, PushCallback.IStatusBarUpdater, IGPSStateListener {

    private static final String TAG = TimesIntentAction.class.getSimpleName().toUpperCase();

	private Activity act;

	/** Moment icon: gray when user is not logged in, green when user is logged in, red when mobile login failed and orange when mobile login is still in process */
	private ImageView ivLogin;

	/** Name of logged moment user. */
	private TextView tvUser;

	/** GPS state icon; hidden when the provider is disabled or the state is unknown. */
	private ImageView ivGps;

	/** Number of unread chat messages. */
	private TextView newChats;

	/** Push icon: grey if push is not available, red if registration failed, blue while registering or unregistering and green if registered. */
	private ImageView ivPush;

	/** Network icon: green when connected, blue while syncing, red on errors and grey otherwise. */
	private ImageView ivNetwork;

	/** Mosys sync icon: green when synchronized, orange while a sync is pending or running, red on errors and grey otherwise. */
	private ImageView ivSync;

	/** Shown when mosys has local changes that still need to be synchronized. */
	private ImageView ivNeedSync;

	/** Displays % battery level. */
	private TextView batPercentage;

	/** Battery icon by charge level and charging state. */
	private ImageView ivBattery;

    /**
     * Start timestamps in wall-clock millis, set by a start sub-state in handleSyncSubState and
     * subtracted when the matching end sub-state arrives.
     */
    private long prepareUploadTime;
    private long applyDownloadTime;
    private long mosysSyncTime;

    /**
     * Sticky redraw flag: callbacks OR their change into it, so once set it stays set until
     * updateViews resets it, even across a callback that returns before redrawing.
     */
    private boolean update;
	private StatusModel state;
	private ClickListener clickHandler;
	protected IAnalyticsEventLogger eventLogger;

	public TimesIntentAction(Activity act) {
		// Created before initStatus runs, because initStatus attaches it to the status bar layout.
		clickHandler = new ClickListener(act);
		this.act = act;
		update = false;
		eventLogger = new FirebaseAnalyticsEventLogger(act);
		initStatus();
	}

	@Override
	public void actionGps(int status, Bundle bundle) throws BroadcastException {
		// A redraw happens only when the code differs from the stored one or an earlier change is
		// still pending; e.g. stored 2, new 2 and a cleared flag give no redraw and no store.
		update = update || state.statusGps != status;
		if (update) {
			state.statusGps = status;
			updateViews();
		}
	}

	@Override
	public void actionLogin(int status, Bundle bundle) throws BroadcastException {
		// Login status is stored without a redraw; it is persisted by writeStatesToPref and passed
		// to the status dialog with the rest of the model.
		state.statusLogin =  status;
	}

	@Override
	public void actionLogout(int status, Bundle bundle) {
		state.statusLogin = status;
	}

	@Override
	public void actionLogoutLocal(int status, Bundle bundle) throws BroadcastException {
		state.statusLogin = status;
	}

	@Override
	public void actionMobisService(int status, Bundle bundle) throws BroadcastException {
		update = update || state.statusHttp != status;
		if (update) {
			state.statusHttp = status;
			updateViews();
		}
	}

	@Override
	public void actionSync(int typeId, int status, Bundle bundle) throws BroadcastException {
		// Type 103 updates the sync status, and a status of 3 there also forces the network status
		// to 3; e.g. a stored network status of 10 flags a redraw and becomes 3.
		if (typeId == 103) {
			update = update || state.statusSync != status;
			state.statusSync = status;
			if (status == 3) {
				update = update || state.statusHttp != 3;
				state.statusHttp = 3;
			}
		} else if (typeId == 101) {
			// A null bundle is treated the same as an unknown sender.
			String senderName = (bundle != null)?bundle.getString("SenderName"):null;
			//Do nothing when sender is unknown
			if (TextUtils.isEmpty(senderName)) return;

			// Only the MosysController sender changes the Mosys status shown by the sync icon, but
			// every named sender's status still goes through the sub-state timing below.
			if (senderName.equalsIgnoreCase("MosysController")) {

				update = update || state.statusMosys != status;
				state.statusMosys = status;
			}
			handleSyncSubState(status, bundle);
		}

		if (update) {
			updateViews();
		}
	}

    /**
     * Times the phases of a sync from its sub-status codes: each start code stores a timestamp and
     * the matching end code logs the elapsed millis. It is only reached after a non-empty sender
     * name was read, so the bundle is not null here.
     */
    private void handleSyncSubState(int status, Bundle bundle) {
        switch(status) {
            case 19:
                // Sync started
                mosysSyncTime = System.currentTimeMillis();
                break;
            case 42:
                // Codes 42 and 43 bracket the upload preparation phase, and 44 and 45 bracket the
                // download application phase.
                prepareUploadTime = System.currentTimeMillis();
                break;
            case 43:
                long timePrepareUpload = System.currentTimeMillis() - prepareUploadTime;
                Logger.info("Prepare Upload Sync Time: " + timePrepareUpload);
                break;
            case 44:
                applyDownloadTime = System.currentTimeMillis();
                break;
            case 45:
                long timeApplyDownload = System.currentTimeMillis() - applyDownloadTime;
                Logger.info("Apply Download Sync Time: " + timeApplyDownload);
                break;
            case 3:
                // Sets the network status to 10, which is drawn as the green network icon, without
                // touching the update flag; it only appears on this redraw if another change
                // flagged one.
                state.statusHttp = 10;

                // Sync finished
                long syncTime = System.currentTimeMillis() - mosysSyncTime;
                Logger.info("Sync Time: " + syncTime);

                // Reports the finished sync with sender, publication, URL, duration in seconds and
                // the initial-sync flag from the bundle; missing keys yield the Bundle defaults of
                // null, 0.0 and false.
                MosysSyncAnalyticsEvent event = new MosysSyncAnalyticsEvent(
                        Constants.MOSYS_SYNC_EVENT,
                        bundle.getString("SenderName"),
                        bundle.getString("SyncPublication"),
                        bundle.getString("SyncUrl"),
                        bundle.getDouble("SyncDurationInSeconds"),
                        bundle.getBoolean("WasInitialSync")
                );

                eventLogger.logEvent(event);

                break;
        }
    }

    @Override
	public void actionPush(int status, Bundle bundle) throws BroadcastException {
		update = update || state.statusPush != status;
		if (update) {
			state.statusPush = status;
			updateViews();
		}
	}

	@Override
	public void actionBattery(int status, Bundle bundle) throws BroadcastException {
		update = update || state.statusBattery != status;
		if (update) {
			state.statusBattery = status;
			updateViews();
		}
	}

	@Override
	public void actionTimeEvent(int status, Bundle bundle) throws BroadcastException {

	}

	@Override
	public void actionPWChange(int statusPw, Bundle bundle) throws BroadcastException {
	}

	/**
	 * Binds the status bar views and restores the last known states from the preferences.
	 */
	public void initStatus() {
		// Every view looked up here must exist in the activity's layout, because updateViews uses
		// them all without null checks.
		act.findViewById(R.id.layoutStatusbar).setOnClickListener(clickHandler);

		ivLogin = (ImageView) act.findViewById(R.id.ivUser);
		tvUser = (TextView) act.findViewById(R.id.tvUserState);
		newChats = (TextView) act.findViewById(R.id.tvChat);
		batPercentage = (TextView) act.findViewById(R.id.tvBatPercentage);
		ivNetwork = (ImageView) act.findViewById(R.id.ivNetwork);
		ivGps = (ImageView) act.findViewById(R.id.ivGps);
		ivBattery = (ImageView) act.findViewById(R.id.ivBattery);
		ivPush = (ImageView) act.findViewById(R.id.ivPush);
		ivSync = (ImageView) act.findViewById(R.id.ivSync);
		ivNeedSync = (ImageView) act.findViewById(R.id.ivNeedSync);

		//Retrieve and initialize state information
		SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(act);
		// Missing keys default to 0, or an empty string for the user name, which maps every icon
		// to its default variant and hides the GPS icon.
		state = StatusModel.fromPrefs(shp);

		updateViews();
	}

	/**
	 * Redraws the whole bar from the model on every call, whatever changed, and clears the update
	 * flag at the end. It touches views directly, so it must run on the UI thread;
	 * setMosysDirtyIcon posts it there.
	 */
	private void updateViews() {
		//Network state
		ivNetwork.setImageResource(getNetworkIconForState(state.statusHttp));

		//Sync, push and login state
		ivSync.setImageResource(getSyncIconForState(state.statusMosys));
		ivPush.setImageResource(getPushIconForState(state.statusPush));
		ivLogin.setImageResource(getLoginIconForState(state.statusLogin));

		// 0 = provider disabled, 17 = unknown
		if(state.statusGps == 0
				|| state.statusGps == 17) {
			ivGps.setVisibility(View.GONE);
		} else  {
			this.ivGps.setVisibility(View.VISIBLE);
			ivGps.setImageResource(getGpsIconForState(state.statusGps));
		}

		// The percentage comes from the controller, so it stays hidden until the controller is
		// initialized; the battery icon still shows the stored status.
		if(Controller.isInitialized()) {
			batPercentage.setVisibility(View.VISIBLE);
			batPercentage.setText(Controller.get().device_getBatteryLevel() +"%");
		} else {
			batPercentage.setVisibility(View.GONE);
		}

		ivBattery.setImageResource(getBatteryIconForState(state.statusBattery));

		// On the login activity the user icon and name are hidden, and the chat counter and dirty
		// marker are left as they are.
		if(showAdditionalIcons()) {

			ivLogin.setVisibility(View.VISIBLE);

			// This replaces the login-state icon set above with the account resource's icon or the
			// blue default.
			setUserDataFromResource();

			if(state.chatCounter > 0) {
				newChats.setVisibility(View.VISIBLE);
				// Padded with a space on each side; e.g. 3 unread messages show as " 3 ".
				newChats.setText(" " + String.format("%d", state.chatCounter) + " ");
			} else {
				newChats.setVisibility(View.GONE);
			}

			// Shown only when all three conditions hold: the controller exists, it reports local
			// Mosys changes, and the app requires dirty Mosys tables.
			ivNeedSync.setVisibility(Controller.isInitialized() && Controller.get().Mosys_isDirty()
					&& MomentApp.requireDirtyMosysTables() ? View.VISIBLE : View.GONE);

		} else {
			tvUser.setVisibility(View.GONE);
			ivLogin.setVisibility(View.GONE);
		}

		update = false;
	}

	private boolean showAdditionalIcons() {
		return !(act instanceof ActLogin);
	}

	/**
	 * Maps the Mosys status to a sync icon: 3 is green and 4 is red. The orange group includes the
	 * timing sub-states 19 and 42 to 45 from handleSyncSubState, and anything else, including 0,
	 * is grey.
	 */
	public static int getSyncIconForState(int statusSync) {
		switch(statusSync) {
			case 3:
				return R.drawable.ic_sync_green_18dp;
			case 19:
			case 1000:
            case 42:
            case 43:
            case 44:
            case 45:
		        return R.drawable.ic_sync_orange_18dp;
			case 4:
				return R.drawable.ic_sync_alert_red_18dp;
			default:
                return R.drawable.ic_sync_grey_18dp;
		}
	}

	/**
	 * Kept in the state, so writeStatesToPref saves it under "userName".
	 */
	public void setUserName(String userName) {
		// No redraw follows, and updateViews shows the name from the account resource rather than
		// from this field.
		state.userName = userName;
	}

	public void setUserDataFromResource()
	{

        // With no mobile login resource, the icon falls back to the blue account icon and the name
        // view keeps its previous text and visibility.
        Resource accountResource = ResourceDataHandler.getInstance().getMobileLoginResource();

        int resourceId = R.drawable.ic_account_box_blue_24dp;

        if(accountResource != null)
        {
            resourceId = accountResource.getImageResourceForType();
        }

        ivLogin.setImageResource(resourceId);

        if(accountResource != null)
        {
            tvUser.setText(accountResource.getName());
            tvUser.setVisibility(View.VISIBLE);
        }
	}


	/**
	 * Listener on the whole status bar; after the base class handles the click, it builds a new
	 * quick action bar, fills it and anchors it to the clicked view.
	 */
	private class ClickListener extends HideKeyboardListener {
		ClickListener(Activity act) {
			super(act);
		}

		@Override
		public void onClick(View v) {
			super.onClick(v);
			QuickActionBar qab = new QuickActionBar(getActivity());
			createActionBar(qab);
			qab.show(v);
		}
	}

	/**
	 * Posts a full redraw to the UI thread, so it can be called from any thread; it is skipped on
	 * the login activity, where the dirty marker is not shown. Exceptions in the redraw are
	 * printed instead of being thrown on the UI thread.
	 */
	public void setMosysDirtyIcon() {
		if(!(act instanceof ActLogin)) {
			act.runOnUiThread(new Runnable() {
				public void run() {
					try {
						updateViews();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * Within updateViews, the icon set from this mapping is either hidden on the login activity or
	 * then replaced by setUserDataFromResource.
	 */
	public static int getLoginIconForState(int statusLogin) {
		switch(statusLogin) {
			case 18:
				return R.drawable.icon_user_orange;
			case 15:
			case 13:
				return R.drawable.icon_user_red;
			case 11:
			case 12:
			case 53:
				return R.drawable.icon_user_green;
			default:
				return R.drawable.icon_user_grey;
		}

	}

	/**
	 * 10 is also what a finished Mosys sync sets, so a completed sync turns the icon green; 3,
	 * forced by a type 103 sync status of 3, falls through to grey.
	 */
	public static int getNetworkIconForState(int statusHttp1) {
		switch (statusHttp1) {
			case 10:
			case 37:
				return R.drawable.ic_earth_green_18dp;
			case 8:
			case 9:
			case 36:
			case 38:
				return R.drawable.ic_earth_red_18dp;
			case 14:
				return R.drawable.ic_earth_blue_18dp;
			default:
				return R.drawable.ic_earth_grey_18dp;
			}
	}

	/**
	 * 0 and 17 map to grey, but updateViews hides the icon for those codes, so there only 1, 2, 7,
	 * 33 and unlisted codes are drawn; unlisted codes are red.
	 */
	public static int getGpsIconForState(int statusGps) {
		int resId = 0;
		switch(statusGps) {
			case 0:
				resId = R.drawable.ic_map_marker_grey_18dp;
				break;
			case 2:
			case 33:
				resId = R.drawable.ic_map_marker_green_18dp;
				break;
			case 1:
				resId = R.drawable.ic_map_marker_orange_18dp;
				break;
			case 7:
				resId = R.drawable.ic_map_marker_orange_18dp;
				break;
			case 17:
				resId = R.drawable.ic_map_marker_grey_18dp;
				break;
			default:
				resId = R.drawable.ic_map_marker_red_18dp;
				break;
		}
		return resId;
	}

	public static int getPushIconForState(int statusPush) {
		switch(statusPush) {
			case 25:
				return R.drawable.ic_chevron_double_down_red_18dp;
			case 22:
			case 26:
				return  R.drawable.ic_chevron_double_down_blue_18dp;
			case 23:
				return  R.drawable.ic_chevron_double_down_green_18dp;
			default:
				return  R.drawable.ic_chevron_double_down_grey_18dp;
		}
	}

	/**
	 * Any status not listed, including the 0 default from preferences, shows the 60 percent icon.
	 */
	private static int getBatteryIconForState(int statusBattery) {
		int resId;
		switch (statusBattery) {
			case 29:
				resId = R.drawable.ic_battery_blue_24dp;
				break;
			case 40:
				resId = R.drawable.ic_battery_alert_blue_24dp;
				break;
			case 28:
				resId = R.drawable.ic_battery_20_blue_24dp;
				break;
			case 32:
				resId = R.drawable.ic_battery_40_blue_24dp;
				break;
			case 30:
				resId = R.drawable.ic_battery_80_blue_24dp;
				break;
			case 39:
				resId = R.drawable.ic_battery_charging_60_blue_24dp;
				break;
			default:
				resId = R.drawable.ic_battery_60_blue_24dp;
		}
		return resId;
	}

	@Override
	public void onMessageIconChanged() {
		Logger.info( "onMessageIconChanged Called!");

		// The unread count is read from the chat controller rather than from a callback argument,
		// and the bar is then redrawn unconditionally.
		state.chatCounter = ChatController.getInstance().getCountUnreadMessages();
		updateViews();
		Logger.info( "COUNT PARSED: " + state.chatCounter);
	}


	/**
	 * Status codes as last received, shared with the status dialog. writeStatesToPref writes each
	 * Export field under its own name and fromPrefs reads the same names back, so renaming a field
	 * without its key breaks the round trip.
	 */
	public static class StatusModel{
		@Export
		public int statusGps;
		@Export
		public int statusLogin;
		@Export
		public int statusPush;
		@Export
		public int statusBattery;
		@Export
		public int statusMosys;
		@Export
		public int chatCounter;
		@Export
		public int statusHttp;
		@Export
		public int statusSync;

		@Export
		String userName;

		public static StatusModel fromPrefs(SharedPreferences shp) {
			StatusModel sm = new StatusModel();

			sm.statusGps = shp.getInt("statusGps", 0) ;
			sm.statusLogin = shp.getInt("statusLogin", 0);
			sm.statusPush = shp.getInt("statusPush", 0) ;
			sm.statusBattery = shp.getInt("statusBattery", 0) ;
			sm.statusMosys = shp.getInt("statusMosys", 0) ;
			sm.chatCounter = shp.getInt("chatCounter", 0);

			sm.statusHttp = shp.getInt("statusHttp", 0) ;
			sm.statusSync = shp.getInt("statusSync", 0) ;

			sm.userName = shp.getString("userName", "") ;

			return sm;
		}
	}




	@Override
	public void onProviderStatusUpdate(int statusGps) {
		// Same change-or-pending rule as actionGps.
		update = update || state.statusGps != statusGps;
		if (update) {
			state.statusGps = statusGps;
			updateViews();
		}
	}

	@Override
	public void onProviderEnabled() {
		// Enabling sets status 1, drawn as the orange marker, and disabling sets 0, which hides
		// the icon; both redraw without checking for a change.
		state.statusGps = 1;
		updateViews();
	}

	@Override
	public void onProviderDisabled() {
		state.statusGps = 0;
		updateViews();
	}

	/**
	 * Requires the activity to be an ActMoment for the labels and a FragmentActivity for the
	 * dialogs, or the casts throw. The click listener tells the actions apart by their string ids.
	 */
	private void createActionBar(QuickActionBar qab) {
		QuickAction optionsKey = new QuickAction(act, "id:options", R.drawable.ic_information_blue_36dp, ((ActMoment)act).getCustomString(R.string.APP_NAME) + " " + ((ActMoment)act).getCustomString(R.string.CLIENTSTATE));
		optionsKey.setShowSeperator(false);
		qab.addQuickAction(optionsKey);

		QuickAction detailsKey = new QuickAction(act, "id:details", R.drawable.ic_settings_blue_36dp, ((ActMoment)act).getCustomString(R.string.DEVSTATS));
		detailsKey.setShowSeperator(false);
		qab.addQuickAction(detailsKey);

		QuickAction aboutKey = new QuickAction(act, "id:about", R.drawable.ic_cellphone_android_blue_36dp, ((ActMoment)act).getCustomString(R.string.DEVINFO));
		aboutKey.setShowSeperator(true);
		qab.addQuickAction(aboutKey);

		qab.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
			@Override
			public void onQuickActionClicked(QuickActionWidget widget, int position) {
				QuickAction qa = widget.getQuickAction(position);
				String id = qa.getId();

				switch (id) {

					case "id:options":
						// Both status dialogs use the same fragment tag, dialog_status.
						DialogFragment sdf = MomentStatusDialog.newInstance(state);
						sdf.show(((FragmentActivity) act).getSupportFragmentManager(), "dialog_status");
						break;
					case "id:details":

                        // Without all three phone permissions, an explanation dialog is shown and
                        // the device dialog is not opened, so the user has to tap again after
                        // granting them.
                        if (!PermissionHelper.checkAndRequestPermissions(act,
                                Manifest.permission.READ_SMS,
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.READ_PHONE_NUMBERS)) {

                            PermissionInfoRequestHelper
                                    .getInstance()
                                    .showPermissionRequestDialog(act,
                                            Manifest.permission.READ_SMS,
                                            Manifest.permission.READ_PHONE_STATE,
                                            Manifest.permission.READ_PHONE_NUMBERS);
                            return;

                        }

						sdf = DeviceStatusDialog.newInstance();
						sdf.show(((FragmentActivity) act).getSupportFragmentManager(),  "dialog_status");
						break;

					case "id:about":
						((ActMoment)act).showDeviceInfoDialog();
						break;

				}
			}
		});
	}

	/**
	 * Goes through every declared field of the model and writes only those marked Export whose
	 * type is int, boolean or String. Field.get boxes int values, which are unboxed for putInt,
	 * and commit writes synchronously on the calling thread.
	 */
	public void writeStatesToPref() {
		//Write current states to the default preferences
		SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this.act).edit();

		for (Field f : StatusModel.class.getDeclaredFields()) {
			try {
				Export ex = f.getAnnotation(Export.class);
				if (ex != null) {
					if (f.getType() == int.class) {
                        prefs.putInt(f.getName(), (Integer) f.get(state));
                        Logger.info("Intent action written to prefs: " + f.getName());
                    } else if (f.getType() == boolean.class) {
						prefs.putBoolean(f.getName(), (Boolean) f.get(state));
					} else if (f.getType() == String.class) {
						prefs.putString(f.getName(), (String) f.get(state));
					}
				}
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}

		prefs.commit();
	}

	/**
	 * Runtime retention is needed so that getAnnotation in writeStatesToPref can see the marker
	 * through reflection.
	 */
	@Retention(value = RetentionPolicy.RUNTIME)
	private @interface Export {}
}
