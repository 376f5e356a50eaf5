/*
 * Holds static helpers for network state, plus the app's many DialogFragment subclasses of
 * MomentDialogFragment and the listener interfaces they report through. Each dialog builds its
 * view in onCreateView from three ViewHelpers parts: a header, optional content and a button bar.
 * These parts are joined by ViewHelpers.generateDialogLayout. Callers create a dialog through its
 * static factory, then call setters before the view is built, because onCreateView reads those
 * values from plain fields rather than from the arguments Bundle. AutoCloseDialog and
 * MaxInactivityTimeDialog run a java.util.Timer that ticks once a second on a background thread
 * and posts counter updates to the UI thread. NoConnectionDialog and showNetworkSettingsDialog tie
 * the dialogs back to the static network helpers at the top of the class.
 */
package cydania.g360.gui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.chat.adapters.MessagesNotTransmittedAdapter;
import cydania.g360.chat.data.ChatMessage;
import cydania.g360.config.MosysPublicationConfig;
import cydania.g360.data.Mandator;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceGuiRenderer;
import cydania.g360.data.state.StateModel;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.controls.ClearEditText;
import cydania.g360.listAdapters.MosysPupErrorListAdapter;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.StateMachineHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.MomentDBDumper;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.XmlHelper;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Abstract Class that provides the following Dialog-Fragments: <br>
 * <br>
 * {@link SyncProgressDialog} <br>
 * {@link ChangePasswordDialog} <br>
 * {@link AutoCloseDialog} <br>
 * {@link WrongUserDialog} <br>
 * {@link WaitForMobisInstallDialog} <br>
 * {@link NoGPSDialog} <br>
 * {@link AboutCydaniaDialog} <br>
 * {@link NoPushDialog} <br>
 * {@link NoConnectionDialog} <br>
 * {@link UpdateAvailableDialog} <br>
 * {@link AirplaneDialog} <br>
 * {@link InfoDialog} <br>
 * {@link NavigationChooserDialog} <br>
 * 
 */
public abstract class GeneralDialogs {

	/**
	 * Asks the system WifiManager to switch the Wi-Fi radio on. The boolean result of
	 * setWifiEnabled is discarded, so the caller learns nothing about whether the request took
	 * effect.
	 */
	public static void setWifiEnabled(Context ctxt) {
		WifiManager wm = (WifiManager) ctxt.getSystemService(Context.WIFI_SERVICE);
		wm.setWifiEnabled(true);
	}

	/**
	 * Builds a two-button InfoDialog that offers to open the data roaming settings screen and
	 * shows it through ActMoment.showDialogFragment under the tag "frag_goto_net_settings". Only
	 * the confirm path acts; dismissing the dialog does nothing.
	 */
	public static void showNetworkSettingsDialog(final ActMoment actMoment) {

		InfoDialog frag = InfoDialog.newInstance(new IInfoListener() {
			
			@Override
			public void onInfoDismissed() {
				// NOOP			
			}
			
			@Override
			public void onInfoConfirmed() {
				Intent intent = new Intent();
				// FLAG_ACTIVITY_NEW_TASK starts the settings activity as a new task instead of
				// inside the current activity's task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Settings.ACTION_DATA_ROAMING_SETTINGS);
				actMoment.startActivity(intent);
			}
		});
		// Every text and icon is stored on the fragment before it is shown, because InfoDialog
		// reads these fields only when onCreateView runs.
		frag.setHeaderIcon(R.drawable.ic_alert_white_48dp);
		frag.setHeaderText(actMoment
				.getCustomString(R.string.ERROR_ON_ACTIVATE));
		frag.setInfoText(actMoment
				.getCustomString(R.string.CHANGE_TO_NET_SETTINGS));
		frag.setOkText(actMoment.getCustomString(R.string.T_Yes));
		frag.setNokText(actMoment.getCustomString(R.string.T_No));
		actMoment.showDialogFragment(frag, "frag_goto_net_settings", true);

	}

	/**
	 * Turns mobile data on
	 * 
	 * @param context
	 * @throws Exception
	 */
	public static void switchMobileDataState(Context context) throws Exception {
		// Enables mobile data by reflection instead of through a public API. It reads the private
		// field mService from the concrete ConnectivityManager class, then calls that object's
		// declared setMobileDataEnabled(boolean) method. Any missing class, field or method, or a
		// refused call, surfaces as an Exception thrown to the caller; NoConnectionDialog catches
		// it and shows a toast.
		final ConnectivityManager conman = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Class.forName on the runtime class name resolves the concrete manager class, because
		// getDeclaredField only sees fields declared directly on that class.
		Class cAl = Class.forName(conman.getClass().getName());
		Field conmanField = cAl.getDeclaredField("mService");
		// setAccessible(true) is required before reading a private field or calling a private
		// method through reflection; without it, get and invoke throw IllegalAccessException.
		conmanField.setAccessible(true);
		Object iConnectivityManager = conmanField.get(conman);
		Class icmAl = Class.forName(iConnectivityManager.getClass().getName());
		Method setmobileDataEnabledMethod = icmAl.getDeclaredMethod(
				"setMobileDataEnabled", Boolean.TYPE);
		setmobileDataEnabledMethod.setAccessible(true);
		// The argument is always true, so this helper can only switch mobile data on, never off.
		setmobileDataEnabledMethod.invoke(iConnectivityManager, true);

	}

	/**
	 * This method checks if mobile data is on OR wifi connection is given
	 * 
	 * @param context
	 * @return
	 */
	public static boolean checkNetworkState(Context context) {

		// Returns false only when both paths look unavailable: telephony reports DATA_DISCONNECTED
		// and the Wi-Fi radio is not in WIFI_STATE_ENABLED. For example, DATA_DISCONNECTED with
		// Wi-Fi disabled yields false, while DATA_CONNECTED yields true without Wi-Fi being looked
		// at.
		TelephonyManager telman = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		Log.i("NETWORK", "MOBILE STATE: " + telman.getDataState());
		if (telman.getDataState() == TelephonyManager.DATA_DISCONNECTED) {
			WifiManager wifiman = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			Log.i("NETWORK", "WIFI STATE: " + wifiman.getWifiState());
			// Only the Wi-Fi radio state is compared, not whether Wi-Fi is joined to a network, so
			// an enabled but unconnected radio still counts as a usable connection here.
			if (wifiman.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
				return false;
			}
		}
		
		return true;
	}

	
	/**
	 * Class that generates a <code>DialogFragment</code> that indicates to the user that the settings he changed (Date, Time, Timezone)
	 * are wrong. He can either change the settings or use the current settings.  
	 * 
	 */
	public static class WrongTimeZoneDialog extends MomentDialogFragment {

		/**
		 * Fragments need a public no-argument constructor so the framework can re-create them. A
		 * re-created instance starts with default field values, because the dialogs in this class
		 * keep their settings in fields and not in the arguments Bundle.
		 */
		public WrongTimeZoneDialog() {

		}

		public static WrongTimeZoneDialog newInstance() {
			WrongTimeZoneDialog frag = new WrongTimeZoneDialog();
			return frag;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// Header and button bar come from ViewHelpers. This dialog passes no content view, so
			// it consists only of the TIMEZONE_WRONG header and the two buttons.
			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(
					getActivity(),
					getCustomString(R.string.TIMEZONE_WRONG),
					R.drawable.ic_alert_white_48dp);

			LinearLayout buttons = ViewHelpers.createDialogButtons(
					getActivity(), getCustomString(R.string.Menu_Edit),
					R.drawable.ic_timetable_white_48dp,
					getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp);

			// The left button gets the selector_chosen background and a bold label. The same
			// styling recurs in the other dialogs here whose left button leads to a settings
			// screen or an action.
			buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(
					R.drawable.selector_chosen);
			((TextView) buttons.findViewById(R.id.LLDBLeft).findViewById(
					R.id.DBTextLeft)).setTextAppearance(getActivity(),
					R.style.myTextViewStyleBold);

			// Dismisses first, then opens the system date settings screen through the fragment's
			// startActivity, so the user can correct date, time or time zone.
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();
							startActivity(new Intent(
									android.provider.Settings.ACTION_DATE_SETTINGS));

						}
					});
			
			// Back only dismisses. No callback fires, so the caller is not told that the current
			// settings were kept.
			buttons.findViewById(R.id.LLDBRight).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();							

						}
					});
			
			

			// The last argument is true when the fragment is embedded rather than shown as a
			// dialog; every dialog in this class passes it the same way.
			return ViewHelpers.generateDialogLayout(getActivity(), header,
					buttons, null, !getShowsDialog());

		}
	}
	
	/**
	 * Non-cancelable notice that the login data are wrong; its single button dismisses the dialog
	 * and then calls exit on the MomentApp application object.
	 */
	public static class WrongUserDialog extends MomentDialogFragment {
		
		
		public WrongUserDialog(){
			
		}
		
		public static WrongUserDialog newInstance(){
			final WrongUserDialog frag = new WrongUserDialog();
			// setCancelable(false) blocks back presses and outside touches, so the accept button
			// is the only way out and the exit call always follows.
			frag.setCancelable(false);
			return frag;
			
		}
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			LinearLayout dialogHeader = ViewHelpers
					.createAlternativeDialogHeader(
							getActivity(),
							getCustomString(R.string.Login_WrongUserdata),
							R.drawable.ic_information_white_48dp);

			// A null second label and -1 as the second icon request a single-button bar; only
			// LLDBLeft receives a listener.
			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(
					getActivity(), getCustomString(R.string.Menu_Accept),
					R.drawable.ic_check_circle_blue_48dp, null, -1);

			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// getActivity() is read after dismiss(), so the fragment must still be
							// attached when the button is pressed for the application cast to
							// succeed.
							dismiss();
							((MomentApp) getActivity().getApplication()).exit();

						}
					});

			LinearLayout content = ViewHelpers
					.createInfoView(getActivity(),
							getString(R.string.Login_PasswordChanged),
							R.drawable.bg_white,
							R.drawable.ic_account_remove_blue_48dp, false);

			return ViewHelpers.generateDialogLayout(getActivity(),
					dialogHeader, dialogButtons, content,
					!getShowsDialog());

		}
		
	}
	
	/**
	 * Non-cancelable notice shown while an app install is awaited; its only button dismisses the
	 * dialog and nothing else happens.
	 */
	public static class WaitForMobisInstallDialog extends MomentDialogFragment{
		
		public WaitForMobisInstallDialog(){
			
		}
		
		public static WaitForMobisInstallDialog newInstance(){
			WaitForMobisInstallDialog frag = new WaitForMobisInstallDialog();
			// Without cancel via back or an outside touch, the user has to press the back button
			// in the dialog to leave it.
			frag.setCancelable(false);
			return frag;
			
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			
			LinearLayout dialogHeader = ViewHelpers
					.createAlternativeDialogHeader(getActivity(),
							getCustomString(R.string.APP_NOTINSTALLED),
							R.drawable.ic_alert_white_48dp);

			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(
					getActivity(), getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);

			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();

						}
					});

			LinearLayout content = ViewHelpers.createInfoView(getActivity(),
					getString(R.string.MOBISUPDATEWAIT), R.drawable.bg_white,
					-1, false);

			return ViewHelpers.generateDialogLayout(getActivity(),
					dialogHeader, dialogButtons, content,
					!getShowsDialog());
		}
		
	}

	/**
	 * A <code>DialogFragment</code> class that presents an update information in case a new update for the G360 app is
	 * available.
	 * 
	 */
	public static class UpdateAvailableDialog extends MomentDialogFragment {

		public UpdateAvailableDialog() {
			
		}

		/**
		 * Carries no state; the new version text is fetched from Controller when the view is
		 * built, so it reflects the value at that moment.
		 */
		public static UpdateAvailableDialog newInstance() {
			UpdateAvailableDialog frag = new UpdateAvailableDialog();

			return frag;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout dialogHeader = ViewHelpers
					.createAlternativeDialogHeader(getActivity(),
							getCustomString(R.string.UPDATE),
							R.drawable.ic_alert_white_48dp);

			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(
					getActivity(), getCustomString(R.string.UPDATE_NOW),
					R.drawable.ic_play_circle_white_48dp,
					getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp);

			// The content row combines the UPDATE_NEW string, a space and
			// Controller.get().appData_GetNewVersion(); for a new version "2.4" the sub text reads
			// "<UPDATE_NEW> 2.4".
			LinearLayout content = ViewHelpers.createListLayout(getActivity(),
					getCustomString(R.string.MENU_UPDATE),
					getCustomString(R.string.UPDATE_NEW) + " "
							+ Controller.get().appData_GetNewVersion(),
					R.drawable.logo_geo);

			dialogButtons.findViewById(R.id.LLDBLeft).setBackgroundResource(
					R.drawable.selector_chosen);
			((TextView) dialogButtons.findViewById(R.id.LLDBLeft).findViewById(
					R.id.DBTextLeft)).setTextAppearance(getActivity(),
					R.style.myTextViewStyleBold);

			// The dialog is dismissed before MomentApp.performUpdate receives the host activity;
			// getActivity() must still return it after dismiss for this to work.
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();
							((MomentApp) getActivity().getApplication())
									.performUpdate(getActivity());

						}
					});

			// Back only closes the dialog, and no update is started or postponed anywhere in this
			// class.
			dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();

						}
					});

			return ViewHelpers.generateDialogLayout(getActivity(),
					dialogHeader, dialogButtons, content, !getShowsDialog());
		}

	}

	/**
	 * Called by SyncProgressDialog after its cancel button has dismissed the dialog; implementers
	 * stop the work the dialog was tracking.
	 */
	public interface SyncProgressCancelListener {

		void onSyncProgressCanceled();

	}

	/**
	 * A <code>DialogFragment</code> class that presents a <code>ProgressBar</code> for e.g. the synchronize procedure
	 * 
	 */
	public static class SyncProgressDialog extends MomentDialogFragment {

		/**
		 * Upper bound passed to ProgressBar.setMax in onCreateView; it is fixed at creation
		 * through newInstance.
		 */
		private int max;
		/**
		 * Text for the label below the bar, set once in onCreateView; updateProgress may replace
		 * it later.
		 */
		private String labelText;
		/**
		 * Receives the cancel callback. It is called without a null check, so newInstance must be
		 * given a non-null listener.
		 */
		private SyncProgressCancelListener listener;
		/**
		 * The bar and two text views are cached by onCreateView and used by setProgressText;
		 * updateProgress looks its views up again through getView().
		 */
		private ProgressBar progBar;
		private TextView progBarText;
		private TextView progBarLabel;
		/**
		 * Initial progress applied when the view is built; it stays 0 unless setProgress is called
		 * first.
		 */
		private int startProgress;
		/**
		 * Optional header text; when empty or null, onCreateView falls back to the Login_LoadData
		 * string.
		 */
		private String headerText;

		public SyncProgressDialog() {

		}

		public static SyncProgressDialog newInstance(int max,
				String labelText, SyncProgressCancelListener listener) {
			SyncProgressDialog frag = new SyncProgressDialog();
			frag.max = max;
			frag.labelText = labelText;
			frag.listener = listener;
			// Not cancelable, so the user can only leave through the cancel button, which always
			// notifies the listener.
			frag.setCancelable(false);

			return frag;
		}

		/**
		 * Only stores the value for onCreateView. After the view exists, calling this changes
		 * nothing on screen; updateProgress must be used instead.
		 */
		public void setProgress(int startProgress) {
			this.startProgress = startProgress;
		}

		public void setHeaderText(String headerText) {
			this.headerText = headerText;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// TextUtils.isEmpty covers both null and "" for headerText, so either falls back to
			// the Login_LoadData string.
			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(
					getActivity(),
					!TextUtils.isEmpty(headerText) ? headerText : ActMoment
							.getCustomString(getActivity(),
									R.string.Login_LoadData),
					R.drawable.ic_information_white_36dp);
			
			// With a non-null container, this two-argument inflate attaches the progress layout to
			// container and returns container; with a null container it returns the layout's own
			// root. The findViewById calls below work in both cases.
			View progressView = inflater.inflate(R.layout.progress,
					container);
			progBar = (ProgressBar) progressView.findViewById(R.id.progressBar);
			progBar.setMax(max);
			// Example: max 10 and startProgress 3 give a bar at 3 and, through setProgressText,
			// the text "3/10".
			progBar.setProgress(startProgress == 0 ? 0 : startProgress);
			progBarText = (TextView) progressView
					.findViewById(R.id.ProgressBarText);
			setProgressText();
			progBarLabel = (TextView) progressView
					.findViewById(R.id.ProgressBarLabel);
			progBarLabel.setText(labelText);

			// This overload takes a string resource id instead of a resolved string and yields a
			// single cancel button.
			LinearLayout buttons = ViewHelpers.createDialogButtons(
					getActivity(), R.string.Menu_Cancel,
					R.drawable.ic_close_circle_blue_36dp);
			// The listener is attached to the whole button bar rather than to LLDBLeft, so a tap
			// anywhere on the bar cancels.
			buttons.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog closes before the listener runs, so the listener sees the dialog
					// already dismissed.
					dismiss();
					listener.onSyncProgressCanceled();
				}
			});

			return ViewHelpers.generateDialogLayout(getActivity(), header,
					buttons, progressView, !getShowsDialog());
		}

		/**
		 * Sets the bar and rewrites the "progress/max" text, reading both numbers back from the
		 * bar. ProgressBar clamps values to its range, so with max 10 an update of 12 shows
		 * "10/10". If getView() is null, before the view exists or after it is destroyed, the
		 * NullPointerException is printed and the call has no effect.
		 */
		public void updateProgress(int update) {

			try {
				ProgressBar progressBar = (ProgressBar) getView()
						.findViewById(R.id.progressBar);
				progressBar.setProgress(update);
				TextView progressText = (TextView) getView().findViewById(
						R.id.ProgressBarText);
				progressText.setText(progressBar.getProgress() +"/"+progressBar.getMax());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Shows the value as a percentage instead of "progress/max": the text is update followed
		 * by "%", then a space and info when info is non-empty. For example, 40 with info "(2/5)"
		 * gives "40% (2/5)", and 40 with "" gives "40%". The "%" is appended whatever the bar's
		 * max is, so it matches the bar only when max is 100. info must be non-null.
		 */
		public void updateProgress(int update, String label, String info) {

			try {
				ProgressBar progressBar = (ProgressBar) getView()
						.findViewById(R.id.progressBar);
				progressBar.setProgress(update);
				TextView progressText = (TextView) getView().findViewById(
						R.id.ProgressBarText);

				StringBuffer buffer = new StringBuffer();
				buffer.append(update + "%");

				if (!info.isEmpty()) {
					buffer.append(" " + info);
				}
				progressText.setText(buffer.toString());
				// The label changes only when a non-empty label is passed; otherwise the previous
				// label stays on screen.
				if (!TextUtils.isEmpty(label)) {
					progBarLabel.setVisibility(View.VISIBLE);
					progBarLabel.setText(label);

				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		/**
		 * Relies on progBar and progBarText from onCreateView, so it may only run after those
		 * fields are set.
		 */
		private void setProgressText() {
			progBarText.setText(progBar.getProgress() + "/"
					+ progBar.getMax());
		}

	}

	/**
	 * Fixed notice with a BARCODE_OK header and TRACK_RES_NOK text; its single button only
	 * dismisses.
	 */
	public static class ResourceNotAvailableDialog extends MomentDialogFragment {

		public ResourceNotAvailableDialog() {

		}

		public static ResourceNotAvailableDialog newInstance() {
			ResourceNotAvailableDialog frag = new ResourceNotAvailableDialog();

			return frag;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(
					getActivity(), getCustomString(R.string.BARCODE_OK),
					R.drawable.ic_alert_box_white_48dp);

			LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(),
					getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);

			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();

						}
					});

			LinearLayout content = ViewHelpers.createInfoView(getActivity(),
					getString(R.string.TRACK_RES_NOK), R.drawable.selector_white,
					-1, false);

			return ViewHelpers.generateDialogLayout(getActivity(), header,
					buttons, content, !getShowsDialog());
		}
	}

	/**
	 * Shows a resource's name and type as two info rows under a BARCODE_OK header. Both buttons
	 * only dismiss and no listener is involved, so accepting and going back behave the same.
	 */
	public static class ResourceAvailableDialog extends MomentDialogFragment {

		private String name;
		private String typ;

		public ResourceAvailableDialog() {

		}

		public static ResourceAvailableDialog newInstance(String name, String typ) {
			ResourceAvailableDialog frag = new ResourceAvailableDialog();
			frag.name = name;
			frag.typ = typ;

			return frag;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(
					getActivity(), getCustomString(R.string.BARCODE_OK),
					R.drawable.ic_alert_box_white_48dp);

			LinearLayout buttons = ViewHelpers.createDialogButtons(
					getActivity(), getCustomString(R.string.Menu_Accept),
					R.drawable.ic_check_circle_blue_48dp,
					getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp);

			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();

						}
					});

			buttons.findViewById(R.id.LLDBRight).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();

						}
					});

			// The two info rows are stacked in a vertical white container with 5 px padding, which
			// is passed as the content view.
			LinearLayout content = new LinearLayout(getActivity());
			content.setOrientation(LinearLayout.VERTICAL);
			content.setPadding(5, 5, 5, 5);
			content.setBackgroundResource(R.color.White);
			content.addView(ViewHelpers.createInfoView(getActivity(), name,
					R.drawable.selector_white, -1, false));
			content.addView(ViewHelpers.createInfoView(getActivity(), typ,
					R.drawable.selector_white, -1, false));

			return ViewHelpers.generateDialogLayout(getActivity(), header,
					buttons, content, !getShowsDialog());
		}
	}

	/**
	 * A <code>DialogFragment</code> that provides the user to change his password (old and 2 times the new one).
	 * 
	 */
	public static class ChangePasswordDialog extends MomentDialogFragment {

		/**
		 * Receives the new and old password once validation passes; it is called without a null
		 * check, so newInstance needs a non-null listener.
		 */
		private OnChangePasswordListener listener;
		/**
		 * The three password fields are assigned in onCreateView and read by
		 * checkNewPasswordFields and the change button, so they are only valid after the view is
		 * built.
		 */
		private ClearEditText oldPWField;
		private ClearEditText newPWField;
		private ClearEditText newPWCheckField;

		public ChangePasswordDialog() {

		}

		public static ChangePasswordDialog newInstance(
				OnChangePasswordListener lis) {
			ChangePasswordDialog frag = new ChangePasswordDialog();
			frag.listener = lis;

			return frag;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(
					getActivity(), getCustomString(R.string.T_ChangePassword),
					R.drawable.ic_key_white_48dp);
			
			// The content comes from dialog_change_pw with attachToRoot false, so it is returned
			// detached and can be handed to generateDialogLayout.
			ScrollView contentView = (ScrollView)
					   ((LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE))
					      .inflate(R.layout.dialog_change_pw, container, false);

			// All three rows contain views with the same ids, ETTextField and TVLabel. Each lookup
			// therefore goes through its row container first (LLPasswordOld, LLPasswordNew or
			// LLPasswordNewConfirm) to reach the right field.
			oldPWField = (ClearEditText) contentView
					.findViewById(R.id.LLPasswordOld).findViewById(
							R.id.ETTextField);
			// TYPE_TEXT_VARIATION_PASSWORD together with TYPE_CLASS_TEXT masks the typed
			// characters.
			oldPWField.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			newPWField = (ClearEditText) contentView.findViewById(
					R.id.LLPasswordNew).findViewById(R.id.ETTextField);
			newPWField.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);
			newPWCheckField = (ClearEditText) contentView.findViewById(
					R.id.LLPasswordNewConfirm).findViewById(
					R.id.ETTextField);
			newPWCheckField.setInputType(InputType.TYPE_CLASS_TEXT
					| InputType.TYPE_TEXT_VARIATION_PASSWORD);

			((TextView) contentView.findViewById(R.id.LLPasswordOld)
					.findViewById(R.id.TVLabel))
					.setText(getCustomString(R.string.T_EnterOldPW));
			((TextView) contentView.findViewById(R.id.LLPasswordNew)
					.findViewById(R.id.TVLabel))
					.setText(getCustomString(R.string.T_EnterNewPW));
			((TextView) contentView.findViewById(R.id.LLPasswordNewConfirm)
					.findViewById(R.id.TVLabel))
					.setText(getCustomString(R.string.T_ConfirmNewPW));

			LinearLayout buttons = ViewHelpers.createDialogButtons(
					getActivity(), getCustomString(R.string.Menu_Change),
					R.drawable.ic_check_circle_blue_48dp,
					getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp);

			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The listener and the dismissal happen only after validation
							// succeeds. On failure a toast appears and the dialog stays open with
							// its input intact. The argument order is new password first, then
							// old.
							if (checkNewPasswordFields()) {
								listener.changePassword(newPWField.getText()
										.toString(), oldPWField.getText()
										.toString());
								dismiss();
							}

						}
					});

			buttons.findViewById(R.id.LLDBRight).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();

						}
					});

			return ViewHelpers.generateDialogLayout(getActivity(), header,
					buttons, contentView, !getShowsDialog());

		}

		/**
		 * The length rule runs first: the old and the new password each need at least 4
		 * characters. Then the new password must equal the confirmation exactly. Example: old
		 * "abc" fails with the minimum-length toast even if the new fields match. New "secret1"
		 * with confirmation "Secret1" fails the mismatch check, because compareTo is
		 * case-sensitive. The confirmation has no separate length check, since equality with an
		 * accepted new password already implies at least 4 characters.
		 */
		private boolean checkNewPasswordFields() {
			String oldPwString = oldPWField.getText().toString();
			String newPwString = newPWField.getText().toString();
			String newPwCheckString = newPWCheckField.getText().toString();

			if (oldPwString.length() < 4 || newPwString.length() < 4) {
				Toast.makeText(getActivity(),
						getCustomString(R.string.PW_MINLENGTH_WARNING),
						Toast.LENGTH_SHORT).show();
				return false;
			}

			if (newPwString.compareTo(newPwCheckString) != 0) {
				Toast.makeText(getActivity(),
						getCustomString(R.string.PW_MISSMATCH_WARNING),
						Toast.LENGTH_SHORT).show();
				return false;
			}

			return true;
		}
	}

	/**
	 * Implemented by the caller of ChangePasswordDialog; the new password is the first argument
	 * and the old one the second.
	 */
	public interface OnChangePasswordListener {

		void changePassword(String newPassword, String oldPassword);

	}

	/**
	 * A <code>DialogFragment</code> class that shows a message and, if auto close is set, counts down and then closes itself
	 * 
	 */
	public static class AutoCloseDialog extends MomentDialogFragment {

		/**
		 * A null headerText leaves out the header; a headerIcon of 0 falls back to the alert icon.
		 */
		private String headerText;
		private int headerIcon;
		private String message;
		/**
		 * Drawn to the right of the message only when greater than 0, so 0 and negative values
		 * show no icon.
		 */
		private int messageIcon;
		/**
		 * Exists only when autoClose was passed to the constructor; it is cancelled in onDismiss
		 * and onDestroyView.
		 */
		private Timer countDown;
		/**
		 * Starting tick count for the countdown; one tick is about one second.
		 */
		private static final int COUNTDUR_SEC = 5;
		private int ticksLeft;
		/**
		 * An empty or null buttonText and a zero buttonIcon fall back to Menu_Close and the blue
		 * close icon.
		 */
		private String buttonText;
		private int buttonIcon;
		/**
		 * A non-zero drawable or color resource replaces the default bg_white background of the
		 * content.
		 */
		private int backGround;
		private boolean autoClose;
		/**
		 * Selects the light text styles (myTextViewStyleLarge and Small) instead of their dark
		 * variants, for use on dark backgrounds such as the red error background.
		 */
		private boolean colorWhite;

		public AutoCloseDialog() {

		}

		/**
		 * The countdown begins at construction, not when the dialog is shown. The first tick runs
		 * after 50 ms and the rest follow every 1000 ms. With ticksLeft at 5, the ticks at about
		 * 0.05, 1.05, 2.05, 3.05 and 4.05 s count down to 4, 3, 2, 1 and 0, so the dialog closes
		 * roughly 4 s after it was created.
		 */
		public AutoCloseDialog(boolean autoClose) {
			this.autoClose = autoClose;
			if (autoClose) {
				countDown = new Timer();
				countDown.schedule(new CountDown(), 50, 1000);
				ticksLeft = COUNTDUR_SEC;
			}
		}

		/**
		 * Sets the display fields after the constructor has already started any timer, so time
		 * spent between creation and showing counts against the countdown.
		 */
		public static AutoCloseDialog newInstance(String headerText,
				int headerIcon, String message, int messageIcon, boolean autoClose) {
			AutoCloseDialog frag = new AutoCloseDialog(autoClose);
			frag.message = message;
			frag.headerText = headerText;
			frag.headerIcon = headerIcon;
			frag.messageIcon = messageIcon;
		
			return frag;
		}
		
		/**
		 * Builds a non-closing error variant: the info header icon, no message icon, a DarkerRed
		 * background, light text and a caller-supplied button text with the check icon.
		 */
		public static AutoCloseDialog newErrorDialog(String header, String message, String buttonText){
			AutoCloseDialog frag = newInstance(header, R.drawable.info, message, 0, false);
			frag.setBackGround(R.color.DarkerRed);
			frag.setWhiteColor();
			frag.setButtonText(buttonText);
			frag.setButtonIcon(R.drawable.ic_check_circle_blue_48dp);
			
			return frag;
			
		}
		
		
		/**
		 * The four-argument form always turns auto close on; use the five-argument form or
		 * newErrorDialog for a dialog that stays open.
		 */
		public static AutoCloseDialog newInstance(String headerText,
				int headerIcon, String message, int messageIcon){
			return newInstance(headerText, headerIcon, message, messageIcon, true);
		}
	
		public void setBackGround(int res){
			this.backGround = res;
		}
		
		public void setWhiteColor(){
			this.colorWhite = true;
		}
		
		public void setButtonText(String text){
			this.buttonText = text;
		}
		
		public void setButtonIcon(int icon){
			this.buttonIcon = icon;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			


			LinearLayout header = null;
			// Without header text, null is passed on to generateDialogLayout as the header.
			if (headerText != null) {
				header = ViewHelpers.createAlternativeDialogHeader(
						getActivity(), headerText,
						headerIcon == 0 ? R.drawable.ic_alert_white_48dp
								: headerIcon);
			}

			LinearLayout contents = new LinearLayout(getActivity());
			contents.setBackgroundResource(R.drawable.bg_white);
			contents.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			contents.setOrientation(LinearLayout.VERTICAL);
			contents.setGravity(Gravity.CENTER);
			contents.setPadding(10, 10, 10, 10);
			
			// Applied after the default bg_white, so a non-zero backGround overrides it.
			if(backGround != 0){
				contents.setBackgroundResource(backGround);
			}

			
			TextView m = new TextView(getActivity());
			m.setGravity(Gravity.CENTER);
			m.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			m.setTextAppearance(getActivity(), colorWhite ? R.style.myTextViewStyleLarge : R.style.myTextViewStyleLargeDark);
			m.setText(message);

			// An icon greater than 0 is drawn at the end (right) of the text with 15 px spacing.
			if (messageIcon > 0) {
				m.setCompoundDrawablesWithIntrinsicBounds(0, 0, messageIcon, 0);
				m.setCompoundDrawablePadding(15);
				m.setGravity(Gravity.CENTER);

			}
			m.setPadding(0, 50, 0, 50);
			contents.addView(m);

			TextView counter = null;
			// The counter exists only for auto-close dialogs. It is tagged "autoclose:text" so
			// updateTextView can find it, and it shows the current ticksLeft, e.g.
			// "<DIALOG_OUTCLOSE> 4 <T_Seconds>".
			if(autoClose){
				 counter = new TextView(getActivity());
				counter.setTag("autoclose:text");
				counter.setLayoutParams(new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT));
				counter.setTextAppearance(getActivity(), colorWhite ? R.style.myTextViewStyleSmall :  R.style.myTextViewStyleSmallDark);
				counter.setText(getCustomString(R.string.DIALOG_OUTCLOSE) + " "
						+ String.valueOf(ticksLeft) + " "
						+ getCustomString(R.string.T_Seconds));
				counter.setPadding(0, 0, 0, 50);
				contents.addView(counter);
				
			}
		
			// isEmpty covers both null and "", so either one yields the Menu_Close label.
			String text = !TextUtils.isEmpty(buttonText) ? buttonText :  getCustomString(R.string.Menu_Close);
			int icon = buttonIcon == 0 ? R.drawable.ic_close_circle_blue_48dp : buttonIcon;
			
			LinearLayout buttons = ViewHelpers
					.createDialogButtons(
							getActivity(),
							text,
							icon, null, -1);
		
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {	
					// The app-wide inactivity timer is refreshed only while the fragment is
					// attached. dismissAllowingStateLoss lets the dismissal go through even after
					// the activity has saved its state.
					if(getActivity() != null){
						((MomentApp)getActivity().getApplication()).getNotificationHandler().refreshInactivityTimer();
					}
					dismissAllowingStateLoss();

				}
			});
			

			return ViewHelpers.generateDialogLayout(getActivity(), header,
					buttons, contents, !getShowsDialog());
		}

		/**
		 * Runs on the Timer's background thread. Each run decrements ticksLeft; at 0 it requests
		 * dismissal, otherwise it posts updateTextView to the UI thread when an activity is
		 * attached. The timer itself is only stopped by the cancel calls in onDismiss and
		 * onDestroyView. Exceptions are printed, and the timer keeps running afterwards.
		 */
		class CountDown extends TimerTask {

			@Override
			public void run() {
				ticksLeft--;

				try {
					if (ticksLeft == 0) {
						dismissAllowingStateLoss();
					} else {
						if(getActivity() != null) {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									updateTextView();
								}
							});
						}
					}
					Log.i("INACTIVE DIALOG", "TICKS LEFT: " + ticksLeft);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

		}

		/**
		 * Runs on the UI thread through runOnUiThread. It does nothing once the view is gone or
		 * when there is no tagged counter, as in dialogs without auto close.
		 */
		public void updateTextView() {
			if (getView() != null) {
				TextView t = (TextView) getView().findViewWithTag(
						"autoclose:text");
				if (t != null) {
					t.setText(getCustomString(R.string.DIALOG_OUTCLOSE) + " "
							+ String.valueOf(ticksLeft) + " "
							+ getCustomString(R.string.T_Seconds));
				}
			}

		}


		/**
		 * Cancels the timer so no further ticks run after the dialog closes. The finally block
		 * makes sure super.onDismiss runs even if the cancel throws.
		 */
		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
				if(countDown != null){
					countDown.cancel();
				
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				super.onDismiss(dialog);
			}
		}
		
		/**
		 * Cancels the timer again when the view is destroyed, covering teardown paths that do not
		 * pass through onDismiss; extra calls to Timer.cancel have no effect.
		 */
		@Override
		public void onDestroyView() {
			try{
				if(countDown != null) {
					countDown.cancel();			

			}
			} catch(Exception e){
				e.printStackTrace();
			}
			super.onDestroyView();
		}

	}

	/**
	 * A <code>DialogFragment</code> class that presents information about this cydania application
	 * 
	 */
	public static class AboutCydaniaDialog extends MomentDialogFragment {
		
		/**
		 * Counts taps on the info view toward the database dump; it is reset to 0 after each dump
		 * and lives only as long as this fragment instance.
		 */
		private int clickCount = 0;

		public AboutCydaniaDialog() {

		}

		public static AboutCydaniaDialog getInstance() {
			AboutCydaniaDialog frag = new AboutCydaniaDialog();

			return frag;

		}

		/**
		 * Returns the revision attribute of the element that XmlHelper.GetNode finds for
		 * "logentry" in the svn.xml asset. It returns "" when the asset is missing, when no such
		 * element is found, or when parsing or reading fails; those exceptions are printed.
		 * onCreateView hides the revision row for "".
		 */
		private static String getSVNRevision(Context context) {
			DocumentBuilderFactory db = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder dBuilder;
			try {
				// AssetManager.list("") lists the top-level asset names; checking it first returns
				// "" quietly instead of raising an IOException on open.
				if (!Arrays.asList(context.getAssets().list(""))
						.contains("svn.xml")) {
					return "";
				}
				dBuilder = db.newDocumentBuilder();
				Document doc = dBuilder.parse(new InputSource(
						new InputStreamReader(context.getAssets().open(
								"svn.xml"))));
				// normalize() merges adjacent text nodes in the DOM before the lookup.
				doc.getDocumentElement().normalize();

				Element revision = XmlHelper.GetNode(doc, "logentry");
				return revision != null ? revision.getAttribute("revision")
						: "";
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return "";

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// A header icon of 0 is passed on as is; what it shows is up to
			// createAlternativeDialogHeader.
			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(
					getActivity(), getCustomString(R.string.GENERAL_INFO), 0);

			LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
			LinearLayout view = (LinearLayout) layoutInflater.inflate(
					R.layout.version_info, null);
			
			// The MandatoryName property from Controller is used when present, otherwise the
			// APP_NAME string.
			String name =  Controller.get().GetProperty("MandatoryName") != null ? Controller.get().GetProperty("MandatoryName") :
				ActMoment.getCustomString(getActivity(), R.string.APP_NAME);
			
			// five clicks on the info view dump the database
			view.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The counter stops at 5. On the fifth tap MomentDBDumper.dumpIt runs, a toast
					// reports its boolean result and the counter goes back to 0, so the next dump
					// needs five more taps. Example: taps 1 to 4 only count; tap 5 dumps and
					// resets.
					if(clickCount < 5){
						clickCount += 1;
					}
					
					if(clickCount == 5){
						if(MomentDBDumper.dumpIt(getActivity())){
							Toast.makeText(getActivity(), "DB DUMB TO SD CARD SUCCESSFULL!", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getActivity(), "DB DUMB TO SD CARD FAILED!", Toast.LENGTH_SHORT).show();
						}
						
						clickCount = 0;
						
					}
					
					
					
				}
			});
			

			// The domain is filled in only when Controller is initialized and the fragment is
			// attached; otherwise the text view keeps its layout default.
			if (Controller.isInitialized() && getActivity() != null) {
				String domain = ((MomentApp) getActivity().getApplication())
						.getWebService().getBaseDomain();

				((TextView) view.findViewById(R.id.VIDomainName))
						.setText(domain);
			}

			((TextView) view.findViewById(R.id.VIServerName)).setText(name);
			((TextView) view.findViewById(R.id.VIServerLabel)).setText(ActMoment
					.getCustomString(getActivity(), R.string.SERVER));

			// Mandator details appear only for an authenticated user with a non-null mandator.
			// When authenticated but the mandator is null, the row keeps the visibility set in the
			// layout.
			if (Controller.get().login_IsAuthenticated()) {
				Mandator mandator = ((ResourceDataHandler.getInstance())
						.getMandator());
				if (mandator != null) {
					view.findViewById(R.id.LLMandatorInfo).setVisibility(
							View.VISIBLE);
					((TextView) view.findViewById(R.id.VIMandatorName))
							.setText(mandator.getName());
					((TextView) view.findViewById(R.id.VIMandatorLabel))
							.setText(ActMoment.getCustomString(getActivity(),
									R.string.MANDATOR));
				}
			} else {
				view.findViewById(R.id.LLMandatorInfo).setVisibility(View.GONE);
			}

			((TextView) view.findViewById(R.id.VIVersionLabel))
					.setText(ActMoment.getCustomString(getActivity(),
							R.string.VERSION));
			((TextView) view.findViewById(R.id.VIVersionText)).setText(Controller.get()
					.appData_GetVersion());
			// An empty revision hides the whole revision row; a non-empty one shows it with the
			// value.
			String svnRevision = getSVNRevision(getActivity());
			if (TextUtils.isEmpty(svnRevision)) {
				view.findViewById(R.id.LLVIRevision).setVisibility(View.GONE);
			} else {
				view.findViewById(R.id.LLVIRevision).setVisibility(View.VISIBLE);
				((TextView) view.findViewById(R.id.VISVNText))
						.setText(svnRevision);
			}
			// The install text is the package's lastUpdateTime formatted by DateHelpers. If the
			// package info cannot be found, the exception is printed and the text keeps its layout
			// default.
			try {
				((TextView) view.findViewById(R.id.VIInstallLabel))
						.setText(ActMoment.getCustomString(getActivity(),
								R.string.INSTALLATION));
				((TextView) view
						.findViewById(R.id.VIInstallText))
						.setText(DateHelpers
								.getDateTimeFromTime(
										getActivity()
												.getPackageManager()
												.getPackageInfo(
														getActivity()
																.getPackageName(),
														0).lastUpdateTime,
										getActivity()));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
			// The GENERAL_ALLOW_URLCLICK preference (default true) decides between underlined,
			// clickable company and support texts and plain, inert ones.
			if (PreferenceManager.getDefaultSharedPreferences(getActivity())
					.getBoolean("GENERAL_ALLOW_URLCLICK", true)) {
				SpannableString content = new SpannableString(
						ActMoment.getCustomString(getActivity(),
								R.string.COMPANYNAME));
				// The UnderlineSpan covers the whole string, from index 0 to its length.
				content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
				((TextView) view.findViewById(R.id.VICompanyText))
						.setText(content);
				view.findViewById(R.id.VICompanyText).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The target is the GENERAL_INFOLINK preference, read at tap time,
								// so a changed preference applies without rebuilding the dialog.
								Intent intent = new Intent(
										android.content.Intent.ACTION_VIEW, Uri
												.parse(PreferenceManager
														.getDefaultSharedPreferences(
																getActivity())
														.getString(
																"GENERAL_INFOLINK",
																"http://www.vendor.example")));
								getActivity()
										.startActivityForResult(intent, 0);

							}
						});

				// The support address is the GENERAL_SUPPORTMAIL preference, falling back to the
				// SUPPORTMAIL string.
				SpannableString supportmail = new SpannableString(
						PreferenceManager.getDefaultSharedPreferences(
								getActivity()).getString(
								"GENERAL_SUPPORTMAIL",
								ActMoment.getCustomString(getActivity(),
										R.string.SUPPORTMAIL)));
				supportmail.setSpan(new UnderlineSpan(), 0, supportmail.length(), 0);
				((TextView) view.findViewById(R.id.VISupportText))
						.setText(supportmail);
				((TextView) view.findViewById(R.id.VISupportLabel))
						.setText(ActMoment.getCustomString(getActivity(),
								R.string.SUPPORT));
				view.findViewById(R.id.VISupportText).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {

								// ACTION_SEND with the "message/rfc822" type narrows the chooser
								// to apps that handle email. The recipient is read again from
								// preferences when the text is tapped.
								Intent intent = new Intent(
										android.content.Intent.ACTION_SEND);
								intent.setType("message/rfc822");
								intent.putExtra(
										Intent.EXTRA_EMAIL,
										new String[] { PreferenceManager
												.getDefaultSharedPreferences(
														getActivity())
												.getString(
														"GENERAL_SUPPORTMAIL",
														ActMoment
																.getCustomString(
																		getActivity(),
																		R.string.SUPPORTMAIL)) });

								// The subject becomes "Support Request: " followed by the same
								// name rule as the server field, evaluated at tap time.
								String name = Controller.get()
										.GetProperty("MandatoryName") != null ? Controller
										.get().GetProperty("MandatoryName")
										: ActMoment.getCustomString(
												getActivity(),
												R.string.APP_NAME);

								intent.putExtra(Intent.EXTRA_SUBJECT,
										"Support Request: " + name);
								getActivity().startActivityForResult(intent, 0);

							}
						});
			} else {
				// In the non-clickable branch the company text comes from GENERAL_COPYRIGHT
				// (default COMPANYNAME), and no click listeners are set on either text.
				String content = PreferenceManager.getDefaultSharedPreferences(
						getActivity()).getString(
						"GENERAL_COPYRIGHT",
						ActMoment.getCustomString(getActivity(),
								R.string.COMPANYNAME));
				String support = PreferenceManager.getDefaultSharedPreferences(
						getActivity()).getString(
						"GENERAL_SUPPORTMAIL",
						ActMoment.getCustomString(getActivity(),
								R.string.SUPPORTMAIL));
				((TextView) view.findViewById(R.id.VICompanyText))
						.setText(content);
				((TextView) view.findViewById(R.id.VISupportText))
						.setText(support);
			}
			((TextView) view.findViewById(R.id.VICompanyLabel))
					.setText(ActMoment.getCustomString(getActivity(),
							R.string.COMPANY));

			LinearLayout buttons = ViewHelpers.createDialogButtons(
					getActivity(), getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_36dp, null, -1);
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();

						}
					});

			return ViewHelpers.generateDialogLayout(getActivity(), header,
					buttons, view, !getShowsDialog());
		}
	}

	/**
	 * A <code>DialogFragment</code> class that exhibits an information if there is no push connection to the server
	 * 
	 */
	public static class NoPushDialog extends MomentDialogFragment {

		/**
		 * Fixed notice with a CHAT_PUSH_DISCONNECTED header; its single button only dismisses.
		 */
		public NoPushDialog() {

		}

		public static NoPushDialog newInstance() {
			NoPushDialog frag = new NoPushDialog();

			return frag;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout dialogHeader = ViewHelpers
					.createAlternativeDialogHeader(
							getActivity(),
							getCustomString(R.string.CHAT_PUSH_DISCONNECTED),
							R.drawable.ic_alert_box_white_48dp);

			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(
					getActivity(), getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);

			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();

						}
					});

			LinearLayout content = ViewHelpers.createInfoView(getActivity(),
					getString(R.string.CHAT_NO_MESSAGE_PASS),
					R.drawable.bg_white,
					R.drawable.ic_information_blue_48dp, false);

			return ViewHelpers.generateDialogLayout(getActivity(),
					dialogHeader, dialogButtons, content, !getShowsDialog());
		}
	}

	/**
	 * A <code>DialogFragment</code> class that exhibits an information if there is no client GPS connection
	 * 
	 */
	public static class NoGPSDialog extends MomentDialogFragment {

		/**
		 * Offers to open the location settings; the back button only dismisses.
		 */
		public NoGPSDialog() {

		}

		public static NoGPSDialog newInstance() {
			NoGPSDialog frag = new NoGPSDialog();

			return frag;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout dialogHeader = ViewHelpers
					.createAlternativeDialogHeader(getActivity(),
							getCustomString(R.string.CLIENT_GPS_NOK),
							R.drawable.ic_my_location_white);

			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(
					getActivity(),
					getCustomString(R.string.Menu_AddActivateGPS),
					R.drawable.ic_play_circle_white_48dp,
					getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp);

			dialogButtons.findViewById(R.id.LLDBLeft).setBackgroundResource(
					R.drawable.selector_chosen);
			((TextView) dialogButtons.findViewById(R.id.LLDBLeft).findViewById(
					R.id.DBTextLeft)).setTextAppearance(getActivity(),
					R.style.myTextViewStyleBold);

			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Opens the location source settings through the activity with request
							// code 0, then dismisses; any result goes to the host activity, not to
							// this fragment.
							Intent panelIntent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							getActivity().startActivityForResult(panelIntent,
									0);
							dismiss();

						}
					});
			dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {

							dismiss();

						}
					});

			LinearLayout content = ViewHelpers.createInfoView(getActivity(),
					getString(R.string.T_addressActivateGPSQuestion),
					R.drawable.bg_white,
					R.drawable.ic_alert_blue_48dp, false);

			return ViewHelpers.generateDialogLayout(getActivity(),
					dialogHeader, dialogButtons, content, !getShowsDialog());
		}
	}
	
	

	/**
	 * A <code>DialogFragment</code> class that exhibits information if there is no client to rest service connection
	 * 
	 */
	public static class NoConnectionDialog extends MomentDialogFragment {

		/**
		 * Offers to switch mobile data on; the back button only dismisses.
		 */
		public NoConnectionDialog() {

		}

		public static NoConnectionDialog newInstance() {
			NoConnectionDialog frag = new NoConnectionDialog();

			return frag;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout dialogHeader = ViewHelpers
					.createAlternativeDialogHeader(getActivity(),
							getCustomString(R.string.CLIENT_HTTP_NO_CONNECTION),
							R.drawable.ic_alert_box_white_48dp);

			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(
					getActivity(),
					getCustomString(R.string.CLIENT_HTTP_NO_CONNBUTTON),
					R.drawable.ic_play_circle_white_48dp,
					getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp);

			// Unlike the other highlighted buttons, the left label here gets a white text color
			// instead of the bold style.
			dialogButtons.findViewById(R.id.LLDBLeft).setBackgroundResource(
					R.drawable.selector_chosen);
			((TextView) dialogButtons.findViewById(R.id.LLDBLeft).findViewById(
					R.id.DBTextLeft)).setTextColor(getResources().getColor(
					R.color.White));

			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {

							try {
								// Any exception from the reflective helper shows the
								// TERMIN_STARTNOTPOSSIBLE toast; the dialog is dismissed in both
								// cases.
								switchMobileDataState(getActivity());

							} catch (Exception e) {
								Toast.makeText(
										NoConnectionDialog.this.getActivity(),
										getCustomString(R.string.TERMIN_STARTNOTPOSSIBLE),
										Toast.LENGTH_SHORT).show();
							}

							dismiss();

						}
					});
			dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {

							dismiss();
						}
					});

			LinearLayout content = ViewHelpers.createInfoView(getActivity(),
					getString(R.string.CLIENT_HTTP_NO_CONNINFO),
					R.drawable.bg_white,
					R.drawable.ic_information_blue_48dp, false);

			return ViewHelpers.generateDialogLayout(getActivity(),
					dialogHeader, dialogButtons, content, !getShowsDialog());
		}
	}

	/**
	 * A <code>DialogFragment</code> class that lets the user pick a navigation app for the given coordinates
	 * 
	 */
	public static class NavigationChooserDialog extends MomentDialogFragment {

		/**
		 * URI_GOOGLE is a prefix followed by "latitude,longitude". URI_NAVIGON is an intent
		 * action, not a URI, and its coordinates travel as extras. URI_SYGIC is a String.format
		 * template with two %f slots.
		 */
		private static final String URI_GOOGLE = "google.navigation:q=";
		private static final String URI_NAVIGON = "android.intent.action.navigon.START_PUBLIC";
		private static final String URI_SYGIC = "com.sygic.aura://coordinate|%f|%f|drive";

		/**
		 * The coordinates default to 0.0, so setLatitude and setLongitude must be called before
		 * the user picks an app.
		 */
		private double latitude;
		private double longitude;
		/**
		 * Must be non-null, since onCreateView iterates it directly. Each entry becomes one row,
		 * in list order.
		 */
		private List<ResolveInfo> possibleApplications;

		public NavigationChooserDialog() {

		}

		public static NavigationChooserDialog newInstance(List<ResolveInfo> possibleApplications) {
			NavigationChooserDialog frag = new NavigationChooserDialog();
			frag.possibleApplications = possibleApplications;

			return frag;
		}

		public void setLatitude(double latitude) {
			this.latitude = latitude;
		}

		public void setLongitude(double longitude) {
			this.longitude = longitude;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(
					getActivity(), getCustomString(R.string.Menu_Add2Navi),
					R.drawable.ic_alert_white_48dp);

			ScrollView scrollView = new ScrollView(getActivity());
			LinearLayout content = new LinearLayout(getActivity());
			content.setOrientation(LinearLayout.VERTICAL);
			content.setPadding(0, 15, 0, 15);
			content.setBackgroundResource(R.color.White);
			content.setGravity(Gravity.CENTER);

			// Each row shows the app's icon and label from the PackageManager, and its hidden sub
			// text holds activityInfo.name, which the click handler reads to choose the launch
			// path.
			for (ResolveInfo info : possibleApplications) {
				LinearLayout listItem = (LinearLayout) inflater.inflate(
						R.layout.listitem_base, container, false);
				listItem.findViewById(R.id.TVFirstSubText).setVisibility(View.GONE);
				listItem.findViewById(R.id.RLFirstContainer).setBackgroundResource(
						R.drawable.selector_trans);
				((ImageView) listItem.findViewById(R.id.IVIcon))
						.setImageDrawable(info.loadIcon(getActivity().getPackageManager()));
				((TextView) listItem.findViewById(R.id.TVFirstMainText))
						.setText(info.loadLabel(getActivity().getPackageManager()));
				((TextView) listItem.findViewById(R.id.TVFirstMainText))
						.setTextAppearance(getActivity(), R.style.myTextViewStyleDark);
				// the hidden sub text holds the activity name used to pick the navigation app
				((TextView) listItem.findViewById(R.id.TVFirstSubText))
						.setText(info.activityInfo.name);
				((TextView) listItem.findViewById(R.id.TVFirstSubText))
						.setTextAppearance(getActivity(), R.style.myTextViewStyleSmallDark);

				listItem.findViewById(R.id.RLFirstContainer).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								// An activity name containing "navigon" launches the URI_NAVIGON
								// action with float coordinate extras. Every other name goes
								// through getUriForEntryName and an ACTION_VIEW intent.
								if (((TextView) v.findViewById(R.id.TVFirstSubText))
										.getText().toString().contains("navigon")) {
									Intent intent = new Intent(URI_NAVIGON);
									// The coordinates are narrowed to float for these extras,
									// which drops precision beyond about seven significant digits.
									intent.putExtra("latitude", (float) latitude);
									intent.putExtra("longitude", (float) longitude);
									// Started from the fragment with request code 3, so any result
									// goes to this fragment's onActivityResult.
									startActivityForResult(intent, 3);
								} else {
									Intent intent = new Intent(Intent.ACTION_VIEW,
											Uri.parse(getUriForEntryName(((TextView) v
													.findViewById(R.id.TVFirstSubText))
													.getText().toString())));
									startActivityForResult(intent, 3);
								}
								dismiss();
							}
						});

				content.addView(listItem);

				// Adds a divider after every row but the last; indexOf returns the first equal
				// element's position, so the list is expected to hold distinct entries.
				if (possibleApplications.indexOf(info) != possibleApplications.size() - 1) {
					content.addView(ViewHelpers.createDividerLayout(getActivity(), 2));
				}
			}

			scrollView.addView(content);

			LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(),
					getCustomString(R.string.Menu_Cancel),
					R.drawable.ic_close_circle_blue_48dp, null, -1);
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();

						}
					});

			return ViewHelpers.generateDialogLayout(getActivity(), header,
					buttons, scrollView, !getShowsDialog());
		}

		/**
		 * The keyword in the activity name picks the URI, and null comes back when neither keyword
		 * matches. Example with latitude 48.1 and longitude 11.5: "google" gives
		 * "google.navigation:q=48.1,11.5", while "sygic" fills URI_SYGIC with longitude first,
		 * "|11.500000|48.100000|", because %f prints six decimals. Locale.ENGLISH keeps the
		 * decimal point from turning into a comma in other locales.
		 */
		private String getUriForEntryName(String entryName) {
			if (entryName.contains("sygic")) {
				return String.format(Locale.ENGLISH, URI_SYGIC, longitude, latitude);
			}
			if (entryName.contains("google")) {
				return URI_GOOGLE + latitude + "," + longitude;
			}
			return null;
		}
	}

	/**
	 * Confirmation for clearing app data. The left button passes the host activity, cast to
	 * ActMoment, to MomentApp.deleteApplicationData before dismissing, so the dialog must be
	 * hosted by an ActMoment.
	 */
	public static class DeleteApplicationDataDialog extends MomentDialogFragment {

		public DeleteApplicationDataDialog() {

		}

		public static DeleteApplicationDataDialog newInstance() {
			DeleteApplicationDataDialog frag = new DeleteApplicationDataDialog();

			return frag;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(
					getActivity(), getCustomString(R.string.Menu_ClearAppData) + "?",
					R.drawable.ic_alert_white_48dp);

			LinearLayout buttons = ViewHelpers.createDialogButtons(
					getActivity(), getCustomString(R.string.Menu_Clear),
					R.drawable.ic_close_circle_blue_48dp,
					getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp);

			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							((MomentApp) getActivity().getApplication())
									.deleteApplicationData((ActMoment) getActivity());
							dismiss();

						}
					});

			buttons.findViewById(R.id.LLDBRight).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();

						}
					});

			LinearLayout content = ViewHelpers.createInfoView(getActivity(),
					getString(R.string.DELETE_APPLICATION_DATA_INFO),
					R.drawable.bg_white, -1, false);

			return ViewHelpers.generateDialogLayout(getActivity(), header,
					buttons, content, !getShowsDialog());
		}
	}

	/**
	 * Declares no members of its own and behaves exactly as MomentDialogFragment.
	 */
	public static class ConfigChooserDialog extends MomentDialogFragment {

	}

	/**
	 * 
	 * A <code>DialogFragment</code> class that counts down after user inactivity and logs the user out unless it is cancelled
	 */
	public static class MaxInactivityTimeDialog extends MomentDialogFragment {

		/**
		 * Created in the constructor, so the countdown runs from construction; it is cancelled by
		 * the cancel button, on reaching zero, or in onDestroyView.
		 */
		private Timer countDown;
		private static final int COUNTDUR_SEC = 15;
		private int ticksLeft;

		/**
		 * The first tick comes after 50 ms and the rest every 1000 ms. Starting from 15, the
		 * fifteenth tick at about 14.05 s reaches 0, which stops the timer and logs out.
		 */
		public MaxInactivityTimeDialog() {
			countDown = new Timer();
			countDown.schedule(new CountDown(), 50, 1000);
			ticksLeft = COUNTDUR_SEC;

		}

		public static MaxInactivityTimeDialog newInstance() {
			MaxInactivityTimeDialog frag = new MaxInactivityTimeDialog();
			// Back presses and outside touches cannot close this dialog. Within this class, the
			// cancel button, reaching zero or destroying the view are what stop the countdown.
			frag.setCancelable(false);
			return frag;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(),
				getCustomString(R.string.USER_INACTIVE),
				R.drawable.ic_alert_white_48dp);

			LinearLayout contents = new LinearLayout(getActivity());
			contents.setBackgroundResource(R.drawable.bg_white);
			contents.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			contents.setOrientation(LinearLayout.VERTICAL);
			contents.setGravity(Gravity.CENTER);
			contents.setPadding(10, 10, 10, 10);

			TextView text = new TextView(getActivity());
			text.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			text.setTextAppearance(getActivity(), R.style.myTextViewStyleDark);
			text.setText(getCustomString(R.string.INACTIVE_OUTCLOSE));
			text.setPadding(0, 0, 0, 10);
			contents.addView(text);

			TextView counter = new TextView(getActivity());
			counter.setTag("inactive:text");
			counter.setLayoutParams(new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT));
			counter.setTextAppearance(getActivity(),
					R.style.myTextViewStyleLargeDark);
			// Shows ticksLeft at the moment the view is built, which may already be below 15 if
			// ticks ran before showing, e.g. "14 <T_Seconds>".
			counter.setText(String.valueOf(ticksLeft) + " "
					+ getCustomString(R.string.T_Seconds));
			contents.addView(counter);

			LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(),
				getCustomString(R.string.Menu_Cancel),
				R.drawable.ic_close_circle_blue_48dp, null, -1);

			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Dismisses, stops the countdown so no logout follows, and restarts
							// the app's inactivity timer. getActivity() is used without a check,
							// so the fragment must be attached when the button is pressed.
							dismiss();
							if (countDown != null) {
								countDown.cancel();
							}
							((MomentApp) getActivity()
									.getApplication())
									.getNotificationHandler()
									.refreshInactivityTimer();

						}
					});

			return ViewHelpers.generateDialogLayout(getActivity(), header,
					buttons, contents, !getShowsDialog());

		}

		/**
		 * Runs on the Timer thread. At zero it cancels its own timer so no further ticks run, then
		 * logs out through MomentApp when an activity is attached. Otherwise it posts the counter
		 * update to the UI thread; when no activity is attached, the resulting exception is
		 * printed and the tick is skipped.
		 */
		class CountDown extends TimerTask {

			@Override
			public void run() {
				ticksLeft--;
				if (ticksLeft == 0) {
					countDown.cancel();
					if (getActivity() != null) {
						((MomentApp) getActivity()
								.getApplication()).logout(getActivity());
					}
				} else {
					Log.i("INACTIVE DIALOG", "TICKS LEFT: " + ticksLeft);
					try {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateTextView();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			}

		}

		/**
		 * Finds the counter by its "inactive:text" tag and writes the remaining seconds; it does
		 * nothing when the view or the counter is gone.
		 */
		public void updateTextView() {
			if (getView() != null) {
				TextView t = (TextView) getView().findViewWithTag(
						"inactive:text");
				if (t != null) {
					t.setText(String.valueOf(ticksLeft) + " "
							+ getCustomString(R.string.T_Seconds));
				}
			}

		}

		/**
		 * Cancels the timer when the view goes away, so a destroyed dialog can no longer trigger a
		 * logout.
		 */
		@Override
		public void onDestroyView() {
			if (countDown != null) {
				countDown.cancel();
			}
			super.onDestroyView();
		}
	}

	/**
	 * A <code>DialogFragment</code> class that lists the keys and values of a <code>JSONObject</code>
	 * 
	 */
	public static class JsonDialog extends MomentDialogFragment {

		/**
		 * headerIcon and headerText use 0 for the defaults, logo_statusbar and MENU_INFO.
		 * headerText is a string resource id, not text.
		 */
		private int headerIcon;
		private int headerText;
		/**
		 * The object to list; it is iterated in onCreateView without a null check, so getInstance
		 * must receive a non-null object.
		 */
		private JSONObject object;

		public JsonDialog() {

		}

		public static JsonDialog getInstance(JSONObject object) {
			JsonDialog frag = new JsonDialog();
			frag.object = object;

			return frag;
		}

		public void setHeaderIcon(int icon) {
			this.headerIcon = icon;
		}

		public void setHeaderText(int text) {
			this.headerText = text;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(
					getActivity(),
					getCustomString(headerText == 0 ? R.string.MENU_INFO : headerText),
					headerIcon == 0 ? R.drawable.logo_statusbar : headerIcon);

			ScrollView scrollView = new ScrollView(getActivity());
			LinearLayout content = new LinearLayout(getActivity());
			content.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			content.setOrientation(LinearLayout.VERTICAL);

			// One key-value row per key, in the order JSONObject.keys() returns them. Values go
			// through String.valueOf, so nested objects appear as their JSON text and JSON null as
			// "null".
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				try {
					content.addView(ViewHelpers.createSimpleKeyValueImageView(
							inflater, key, String.valueOf(object.get(key)), 0));
				} catch (JSONException e) {
					// entries that can't be read are skipped
				}
			}

			scrollView.addView(content);

			LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(),
					getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_36dp, null, -1);
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();

						}
					});

			return ViewHelpers.generateDialogLayout(getActivity(), header,
					buttons, scrollView, !getShowsDialog());
		}
	}

	/**
	 * A <code>DialogFragment</code> class that exhibits informations about the NFC antenna
	 * 
	 */
	public static class NFCNotSupportedDialog extends MomentDialogFragment {

		/**
		 * Non-cancelable notice that NFC is not available; only its back button can close it.
		 */
		public NFCNotSupportedDialog() {

		}

		public static NFCNotSupportedDialog newInstance() {
			NFCNotSupportedDialog frag = new NFCNotSupportedDialog();
			frag.setCancelable(false);

			return frag;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(
					getActivity(), getCustomString(R.string.NFC_NOTAVAILABLE),
					R.drawable.ic_alert_white_48dp);

			LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(),
					getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);

			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();

						}
					});

			LinearLayout content = ViewHelpers.createInfoView(getActivity(),
					getString(R.string.NFC_NA_INFA), R.drawable.bg_white, -1,
					false);

			return ViewHelpers.generateDialogLayout(getActivity(), header,
					buttons, content, !getShowsDialog());
		}
	}

	/**
	 * A <code>DialogFragment</code> class that lets the user choose one of the active state models
	 * 
	 */
	public static class ModelChooserDialog extends MomentDialogFragment {

		/**
		 * Optional; the row click checks it for null before reporting the chosen model.
		 */
		private IOnModelClickedListener listener;
		private boolean modelForReport;
		/**
		 * Selects which active state models StateMachineHandler returns; it is read only when the
		 * view is built, so setModelType must be called before showing.
		 */
		private int modelType;

		public ModelChooserDialog() {

		}

		public static ModelChooserDialog newInstance(IOnModelClickedListener listener, int modelType) {
			ModelChooserDialog frag = new ModelChooserDialog();
			frag.listener = listener;
			frag.modelType = modelType;

			return frag;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(
					getActivity(), getCustomString(R.string.T_Model),
					R.drawable.ic_information_white_48dp);

			LinearLayout content = new LinearLayout(getActivity());
			content.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.WRAP_CONTENT));
			content.setOrientation(LinearLayout.VERTICAL);
			content.setGravity(Gravity.LEFT);

			// One row per active model of modelType. Each row is tagged with its StateModel, so
			// the shared click handler reads the model back from the clicked view. An empty list
			// leaves only the header and the back button.
			List<StateModel> models = StateMachineHandler.getInstance().getActiveStateModels(modelType);
			for (int i = 0; i < models.size(); i++) {
				StateModel model = models.get(i);
				LinearLayout listElem = ViewHelpers.createListLayout(
						getActivity(), model.getName(), null,
						 R.drawable.ic_clipboard_text_blue_48dp);
				listElem.setTag(model);
				listElem.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						StateModel model = (StateModel) v.getTag();
						if (listener != null) {
							listener.onModelClicked(model);
						}
						// Dismisses after notifying, whether or not a listener is set.
						dismiss();
					}
				});

				content.addView(listElem);

				// Dividers go only between rows; three models produce two dividers.
				if (i < models.size() - 1) {
					content.addView(ViewHelpers.createDividerLayout(
							getActivity(), 2));
				}
			}

			LinearLayout buttons = ViewHelpers.createDialogButtons(
					getActivity(), getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();

						}
					});

			return ViewHelpers.generateDialogLayout(getActivity(), header,
					buttons, content, !getShowsDialog());
		}

		public void setModelForReport(boolean modelForReport) {
			this.modelForReport = modelForReport;
		}
		
		public void setModelType(int modelType){
			this.modelType = modelType;
		}
		
		
		/**
		 * Called with the tapped StateModel before the chooser dismisses itself.
		 */
		public interface IOnModelClickedListener {
			
			public void onModelClicked(StateModel model);

		}

	}

	/**
	 * Prompts to activate NFC and opens a settings screen on confirm; the back button only
	 * dismisses.
	 */
	public static class DialogNFC extends MomentDialogFragment {

		public DialogNFC() {

		}

		public static DialogNFC newInstance() {
			DialogNFC frag = new DialogNFC();

			return frag;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(
					getActivity(), getCustomString(R.string.NFC_NOTACTIVE),
					R.drawable.ic_alert_white_48dp);

			LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(),
					getCustomString(R.string.NFC_ACTIVATE),
					R.drawable.ic_play_circle_white_48dp,
					getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp);

			buttons.findViewById(R.id.LLDBRight).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();

						}
					});

			buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(
					R.drawable.selector_chosen);
			((TextView) buttons.findViewById(R.id.LLDBLeft).findViewById(
					R.id.DBTextLeft)).setTextAppearance(getActivity(),
					R.style.myTextViewStyleBold);

			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();

							String action;
							// The device model is lower-cased with the default locale. Models
							// starting with "gt-i" open the general settings screen; every other
							// model opens the wireless settings.
							if (Build.MODEL
									.toLowerCase(Locale.getDefault())
									.startsWith("gt-i")) {
								action = Settings.ACTION_SETTINGS;
							} else {
								action = Settings.ACTION_WIRELESS_SETTINGS;
							}
							// Started from the fragment with request code 0 after the dismissal,
							// so the fragment must still be attached here.
							startActivityForResult(new Intent(action), 0);

						}
					});

			return ViewHelpers.generateDialogLayout(getActivity(), header,
					buttons, null, !getShowsDialog());
		}
	}

	/**
	 * Non-cancelable prompt showing a barcode image while scanning; cancel only dismisses, and the
	 * cleanup runs in the lifecycle overrides below.
	 */
	public static class BarcodeScanDialog extends MomentDialogFragment {

		public BarcodeScanDialog() {

		}

		public static BarcodeScanDialog newInstance() {
			BarcodeScanDialog frag = new BarcodeScanDialog();
			frag.setCancelable(false);

			return frag;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(
					getActivity(), getCustomString(R.string.Menu_Barcode),
					R.drawable.ic_information_white_48dp);

			LinearLayout content = new LinearLayout(getActivity());
			content.setOrientation(LinearLayout.VERTICAL);
			content.setPadding(10, 15, 10, 15);
			content.setBackgroundResource(R.color.White);
			content.setGravity(Gravity.CENTER);

			ImageView barcode = new ImageView(getActivity());
			barcode.setImageResource(R.drawable.barcode_large);
			content.addView(barcode);

			LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(),
					getCustomString(R.string.Menu_Cancel),
					R.drawable.ic_close_circle_blue_48dp, null, -1);
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();

						}
					});

			return ViewHelpers.generateDialogLayout(getActivity(), header,
					buttons, content, !getShowsDialog());
		}

		/**
		 * On dismissal the host activity, cast to ActMoment, is told to stop barcode recording,
		 * but only while the fragment is still attached.
		 */
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (getActivity() != null) {
				((ActMoment) getActivity()).stopMotorolaBarcodeRecording();
			}
			super.onDismiss(dialog);
		}

		@Override
		public void onDestroyView() {
			// The scanning flag is cleared only when ResourcePositionLinkHandler reports that it
			// is initialized, so getInstance is never reached before that.
			if (ResourcePositionLinkHandler.isInitialized()) {
				ResourcePositionLinkHandler.getInstance().setScanning(false);
			}
			super.onDestroyView();
		}
	}

	public static class AppNotInstalledDialog extends MomentDialogFragment {

		/**
		 * Store URI opened by the install button; it is parsed at tap time, so setStoreAppUri must
		 * be called before the user taps.
		 */
		private String storeAppUri;

		public AppNotInstalledDialog() {

		}

		public static AppNotInstalledDialog newInstance() {
			AppNotInstalledDialog frag = new AppNotInstalledDialog();
			frag.setCancelable(false);

			return frag;
		}

		public void setStoreAppUri(String uri) {
			this.storeAppUri = uri;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(
					getActivity(), getCustomString(R.string.APP_NOTINSTALLED),
					R.drawable.ic_alert_white_48dp);

			LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(),
					getCustomString(R.string.APPSTORE_INSTALLNOW),
					R.drawable.ic_check_circle_white_48dp,
					getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp);

			buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(
					R.drawable.selector_chosen);
			((TextView) buttons.findViewById(R.id.LLDBLeft).findViewById(
					R.id.DBTextLeft)).setTextAppearance(getActivity(),
					R.style.myTextViewStyleBold);

			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Dismisses first and then starts an ACTION_VIEW intent for the store
							// URI through the fragment's startActivity.
							dismiss();
							Intent intent = new Intent(Intent.ACTION_VIEW)
									.setData(Uri.parse(storeAppUri));
							startActivity(intent);

						}
					});

			buttons.findViewById(R.id.LLDBRight).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();

						}
					});

			LinearLayout content = ViewHelpers.createInfoView(getActivity(),
					getString(R.string.APP_INSTALL_INFO), R.drawable.bg_white,
					-1, false);

			return ViewHelpers.generateDialogLayout(getActivity(), header,
					buttons, content, !getShowsDialog());
		}
	}

	/**
	 * A <code>DialogFragment</code> class that exhibits information that the user is in airplane mode and should disable the airplane mode in order to use the G360 app
	 * 
	 */
	public static class AirplaneDialog extends MomentDialogFragment {

		/**
		 * Explains that airplane mode is on and offers to open its settings; back only dismisses.
		 */
		public AirplaneDialog() {

		}

		public static AirplaneDialog newInstance() {
			AirplaneDialog frag = new AirplaneDialog();

			return frag;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(
					getActivity(), getCustomString(R.string.CLIENT_HTTP_AIRPLANEMODE),
					R.drawable.ic_alert_box_white_48dp);

			LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(),
					getCustomString(R.string.CLIENT_HTTP_AIRPLANEBUTTON),
					R.drawable.ic_play_circle_white_48dp,
					getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp);

			buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(
					R.drawable.selector_chosen);
			((TextView) buttons.findViewById(R.id.LLDBLeft).findViewById(
					R.id.DBTextLeft)).setTextAppearance(getActivity(),
					R.style.myTextViewStyleBold);

			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Apps may not switch airplane mode themselves, so the airplane mode
							// settings page is opened for the user.
							Intent intent = new Intent(
									Settings.ACTION_AIRPLANE_MODE_SETTINGS);
							getActivity().startActivity(intent);
							dismiss();

						}
					});

			buttons.findViewById(R.id.LLDBRight).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();

						}
					});

			LinearLayout content = ViewHelpers.createInfoView(getActivity(),
					getString(R.string.CLIENT_HTTP_AIRPLANEMODEINFO),
					R.drawable.bg_white,
					R.drawable.ic_information_blue_48dp, false);

			return ViewHelpers.generateDialogLayout(getActivity(), header,
					buttons, content, !getShowsDialog());
		}
	}

	/**
	 * A <code>DialogFragment</code> class that exhibits general informations & a confirm button 
	 * 
	 */
	public static class InfoDialog extends MomentDialogFragment {

		/**
		 * headerIcon and infoIcon use 0 for their defaults. The default infoIcon is written back
		 * into the field, so it also applies to later views.
		 */
		private String headerText;
		private String infoText;
		private int headerIcon;
		private int infoIcon;
		/**
		 * When true, the second button is omitted and only the confirm button is wired.
		 */
		private boolean isSingleButton;

		private IInfoListener listener;
		/**
		 * Chat messages that were not transmitted. A non-empty list adds a title and a ListView
		 * backed by MessagesNotTransmittedAdapter.
		 */
		private List<ChatMessage> messages;
		/**
		 * okIcon and nokIcon use -1 for the defaults; the listener factory sets both to -1. A null
		 * okText or nokText falls back to T_OK or Menu_Cancel.
		 */
		private int okIcon;
		private String okText;
		private int nokIcon;
		private String nokText;
		private String subInfoText;
		private int subInfoIcon;
		/**
		 * Guards the listener: true after the confirm button was pressed or after onInfoDismissed
		 * has been delivered, so each instance reports a dismissal at most once and never after a
		 * confirm.
		 */
		private boolean confirmed;
		/**
		 * When set, the resource is drawn below the info text with ResourceGuiRenderer inside an
		 * orange-selector layout.
		 */
		private Resource resource;

		public InfoDialog() {

		}

		/**
		 * A single-button info with header and text and no listener; the confirm button only
		 * closes it.
		 */
		public static InfoDialog newInstance(String header, String text) {
			InfoDialog frag = newInstance();
			frag.headerText = header;
			frag.infoText = text;
			frag.isSingleButton = true;

			return frag;
		}

		public static InfoDialog newInstance() {
			return newInstance(null);
		}

		/**
		 * Every factory ends here, which is why okIcon and nokIcon start at -1 (default icons). An
		 * instance made through the bare constructor keeps 0 for both, and that 0 is passed on as
		 * the icon.
		 */
		public static InfoDialog newInstance(IInfoListener listener) {
			InfoDialog frag = new InfoDialog();
			frag.listener = listener;
			frag.nokIcon = -1;
			frag.okIcon = -1;
			return frag;
		}
		
		public void setResource(Resource resource){
			this.resource = resource;
		}

		public void setInfoText(String text) {
			this.infoText = text;
		}

		public void setHeaderText(String text) {
			headerText = text;
		}

		public void setHeaderIcon(int icon) {
			headerIcon = icon;
		}

		public void setInfoIcon(int icon) {
			infoIcon = icon;
		}

		public void setMessages(List<ChatMessage> messages) {
			this.messages = messages;
		}

		public void useSingleButton() {
			isSingleButton = true;

		}

		public void setIsSingleButton(boolean singleButton) {
			this.isSingleButton = singleButton;
		}

		public void setOkIcon(int icon) {
			this.okIcon = icon;
		}

		public void setOkText(String text) {
			this.okText = text;
		}

		public void setNokIcon(int icon) {
			this.nokIcon = icon;
		}

		public void setNokText(String text) {
			this.nokText = text;
		}

		public void setSubInfoText(String text) {
			this.subInfoText = text;

		}

		public void setSubInfoIcon(int icon) {
			this.subInfoIcon = icon;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout dialogHeader = ViewHelpers
					.createAlternativeDialogHeader(getActivity(),
							headerText,
							headerIcon == 0 ? R.drawable.ic_alert_white_48dp
									: headerIcon);

			LinearLayout content = new LinearLayout(getActivity());
			content.setOrientation(LinearLayout.VERTICAL);
			content.setPadding(10, 15, 10, 15);
			content.setBackgroundResource(R.color.White);
			content.setGravity(Gravity.CENTER);

			// Mutates the field rather than a local variable, so the chosen default icon persists
			// if the view is rebuilt.
			if (infoIcon == 0) {
				infoIcon = R.drawable.ic_information_blue_48dp;
			}
			content.addView(ViewHelpers.createInfoView(getActivity(), infoText,
					R.drawable.bg_white, infoIcon, false));
			
			if(resource != null){
				LinearLayout resourceLayout = (LinearLayout) inflater.inflate(R.layout.resource, container, false);
				resourceLayout.setBackgroundResource(R.drawable.selector_orange);
				resourceLayout.setGravity(Gravity.CENTER);
				ResourceGuiRenderer.renderResourceMainView(resource, null, resourceLayout, getActivity(), 0, false);
				content.addView(resourceLayout);
			}
			
			
			// The red sub info row appears only for non-empty text. A zero subInfoIcon falls back
			// to the white alert icon, and the row uses the createInfoView overload that takes a
			// text style.
			if (!TextUtils.isEmpty(subInfoText)) {
				if (subInfoIcon == 0) {
					subInfoIcon = R.drawable.ic_alert_white_36dp;
				}
				content.addView(ViewHelpers.createInfoView(getActivity(),
						subInfoText, R.drawable.bg_red,
						R.style.myTextViewStyle, subInfoIcon, false));
			}

			if (messages != null && !messages.isEmpty()) {
				TextView titel = new TextView(getActivity());
				titel.setPadding(5, 5, 5, 5);
				titel.setText(getCustomString(R.string.CHAT_MESSAGES_NOT_TRANSMITTED));
				content.addView(titel);

				ListView view = new ListView(getActivity());
				view.setAdapter(new MessagesNotTransmittedAdapter(getActivity(),
						messages));

				content.addView(view);
			}

			// Example: with isSingleButton true, okText null and okIcon -1, the bar holds one
			// button labelled T_OK with the white check icon, and null and -1 are passed for the
			// second button. With two buttons, the second falls back to Menu_Cancel and the blue
			// close icon.
			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(
					getActivity(),
					okText == null ? getCustomString(R.string.T_OK) : okText,
					okIcon == -1 ? R.drawable.ic_check_circle_white_48dp
							: okIcon,
					isSingleButton ? null : nokText == null ? getCustomString(R.string.Menu_Cancel)
							: nokText,
					isSingleButton ? -1 : nokIcon == -1 ? R.drawable.ic_close_circle_blue_48dp
							: nokIcon);

			// The second button exists only in two-button mode. It clears confirmed before
			// dismissing, so onDismiss goes on to call onInfoDismissed.
			if (isSingleButton == false) {
				dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(
						new OnClickListener() {

							@Override
							public void onClick(View v) {
								confirmed = false;
								dismiss();

							}
						});
			}

			dialogButtons.findViewById(R.id.LLDBLeft).setBackgroundResource(
					R.drawable.selector_chosen);
			((TextView) dialogButtons.findViewById(R.id.LLDBLeft).findViewById(
					R.id.DBTextLeft)).setTextAppearance(getActivity(),
					R.style.myTextViewStyleBold);

			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// onInfoConfirmed runs before confirmed is set and the dialog is
							// dismissed, so the later onDismiss and onDestroyView find confirmed
							// true and skip onInfoDismissed.
							if (listener != null) {
								listener.onInfoConfirmed();
							}

							confirmed = true;
							dismiss();
						}
					});

			return ViewHelpers.generateDialogLayout(getActivity(), dialogHeader,
					dialogButtons, content, !getShowsDialog());
		}

		/**
		 * Reports a dismissal for any close that did not go through the confirm button, such as
		 * back, an outside touch or the second button, then marks it delivered. With a null
		 * listener, the flag stays false.
		 */
		@Override
		public void onDismiss(DialogInterface dialog) {
			if (!confirmed) {
				if (listener != null) {
					listener.onInfoDismissed();
					confirmed = true;
				}
			}
			super.onDismiss(dialog);
		}

		/**
		 * Covers a view destroyed without onDismiss having reported first. Example: a back press
		 * runs onDismiss, which calls onInfoDismissed and sets the flag, so this override then
		 * skips it.
		 */
		@Override
		public void onDestroyView() {
			if (!confirmed) {
				if (listener != null) {
					listener.onInfoDismissed();
					confirmed = true;
				}
			}
			super.onDestroyView();
		}

	}

	/**
	 * Per dialog instance, a confirm press yields onInfoConfirmed and suppresses onInfoDismissed;
	 * any other way of closing yields onInfoDismissed once.
	 */
	public interface IInfoListener {

		void onInfoConfirmed();

		void onInfoDismissed();

	}
	
	/**
	 * Lists the supplied publication errors through MosysPupErrorListAdapter with the
	 * value_list_item row layout; the back button only dismisses.
	 */
	public static class MosysPubErrorDialog extends MomentDialogFragment {

	
		private ArrayList<MosysPublicationConfig.MosysPubError> errors;

		public MosysPubErrorDialog() {

		}

		public static MosysPubErrorDialog newInstance(ArrayList<MosysPublicationConfig.MosysPubError> errors) {
			MosysPubErrorDialog frag = new MosysPubErrorDialog();
			frag.errors = errors;

			return frag;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(
					getActivity(), getCustomString(R.string.MOSYSPUBERROR),
					R.drawable.ic_alert_white_48dp);

			ListView errorList = new ListView(getActivity());
			// The adapter receives the errors list passed to newInstance; a null list is handed on
			// as is.
			MosysPupErrorListAdapter adapter = new MosysPupErrorListAdapter(getActivity(), R.layout.value_list_item, errors);
			errorList.setAdapter(adapter);
			
			LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(),
					getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							dismiss();

						}
					});

			return ViewHelpers.generateDialogLayout(getActivity(), header,
					buttons, errorList, !getShowsDialog());
		}
	}

	

	/**
	 * Declares no methods; nothing in this class calls into it.
	 */
	public interface GridFileDownloadCancelListener {

	}

	
	
	
	
	
}
