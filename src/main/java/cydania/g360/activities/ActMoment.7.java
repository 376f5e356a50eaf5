package cydania.g360.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cydania.g360.R;
import cydania.g360.barcode.IOnBarcodeReceivedListener;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.fragments.ReportFragment;
import cydania.g360.interfaces.IBarcodeReceiver;
import cydania.g360.interfaces.IChatDataProcessedListener;
import cydania.g360.interfaces.IFormsActionListener;
import cydania.g360.interfaces.IMADialogListener;
import cydania.g360.interfaces.IMosysPubListener;
import cydania.g360.interfaces.INFCActions;
import cydania.g360.interfaces.INotificationListener;
import cydania.g360.interfaces.IResourceClickListener;
import cydania.g360.interfaces.IResourcePositionLinkListener;
import cydania.g360.interfaces.ISyncListener;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.Logger;
import dravaria.android.aMobis.broadcast.IntentAction;
import dravaria.android.aMobis.dualClient.Controller;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This is the base activity that offers quick-action menus for mail addresses, addresses, URLs and
 * reports, and starts navigation, file and picture viewers. Each started activity uses its own
 * request code.
 */
public abstract class ActMoment extends FragmentActivity implements IntentAction, INotificationListener, ISyncListener,
		IMADialogListener, IResourceClickListener, INFCActions, IResourcePositionLinkListener
		, IOnBarcodeReceivedListener, IMosysPubListener, IFormsActionListener, ViewHelpers.IOnWaitDialogAutoClosedListener,
		IChatDataProcessedListener, ResourceDialogHandler.OnResourcePickedListener, ReportFragment.IOnMenuClicked,
		GeneralDialogs.IInfoListener, IBarcodeReceiver {

	private Uri tmpFilePath;
	/**
	 * This flag is cleared by a team-context timeout or by resetSingleProjectTimeCall.
	 */
	boolean isSingleProjectTimeCall;
	protected double longitude;
	protected double latitude;
	String resourceVal;

	@Override
	public void onMailClick(String mailAddress, View texview) {

		// The listeners read this field when an action is clicked, not the parameter. Opening
		// another mail or address bar before clicking changes the value used.
		resourceVal = mailAddress;

		QuickActionBar mBOBar = new QuickActionBar(this);
		mBOBar.setViewMode(3);

		QuickAction mMail = new QuickAction(this, "id:email", R.drawable.ic_email_blue_48dp,
				getCustomString(R.string.Menu_EMailSend));
		mMail.setShowSeperator(false);
		mBOBar.addQuickAction(mMail);

		QuickAction mTelAdd = new QuickAction(this, "id:telladd", R.drawable.ic_account_plus_blue_48dp,
				getCustomString(R.string.Menu_TelAddContact));
		mTelAdd.setShowSeperator(true);
		mBOBar.addQuickAction(mTelAdd);

		// add listener for interaction
		mBOBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

			@Override
			public void onQuickActionClicked(QuickActionWidget widget, int position) {

				// Actions are told apart by comparing titles with the localized strings, so titles
				// within one bar must stay distinct.
				if (widget.getQuickAction(position).getmTitle().equals(getCustomString(R.string.Menu_EMailSend))) {

					final PackageManager pm = getPackageManager();
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{resourceVal});

					List<ResolveInfo> list = pm.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
					// The activity is started only when something can handle it, so a missing mail
					// app shows a toast instead of throwing.
					if (list.size() > 0) {
						startActivityForResult(emailIntent, 12);
					} else {
						Toast.makeText(ActMoment.this, getCustomString(R.string.REPORT_NOEMAIL), Toast.LENGTH_SHORT).show();
					}

				} else if (widget.getQuickAction(position).getmTitle()
						.equals(getCustomString(R.string.Menu_TelAddContact))) {
					try {
						Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
						addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);

						addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, resourceVal);

						startActivityForResult(addContactIntent, 13);

					} catch (ActivityNotFoundException ex) {
						ex.printStackTrace();
					}
				}
			}
		});

		mBOBar.show(texview);
	}

	@Override
	public void onAddressClick(String addressName, double longitude, double latitude, View textView) {

		// With the map setting off, no bar is shown at all.
		if (MomentApp.getBooleanSetting("GENERAL_MAP_ENABLED", this)) {
			resourceVal = addressName;
			this.longitude = longitude;
			this.latitude = latitude;

			QuickActionBar mBOBar = new QuickActionBar(this);
			mBOBar.setViewMode(3);

			// The map activity itself gets no "show on map" entry.
			if (!(this instanceof ActMapFeature)) {
				QuickAction mShow = new QuickAction(this, "id:show", R.drawable.ic_map_blue_48dp,
						getCustomString(R.string.Menu_AddShowOnMap));
				mShow.setShowSeperator(false);
				mBOBar.addQuickAction(mShow);
			}

			QuickAction mNavi = new QuickAction(this, "id:navi", R.drawable.ic_navigation_blue_48dp,
					getCustomString(R.string.Menu_Add2Navi));
			mNavi.setShowSeperator(false);
			mBOBar.addQuickAction(mNavi);

			mBOBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

				@Override
				public void onQuickActionClicked(QuickActionWidget widget, int position) {

					if (widget.getQuickAction(position).getmTitle().equals(getCustomString(R.string.Menu_AddShowOnMap))) {

						if (MomentApp.checkGooglePlayService(ActMoment.this)) {

							Intent mIntent = new Intent(ActMoment.this, ActMapFeature.class);
							Bundle bundleNewGeoObj = new Bundle();
							bundleNewGeoObj.putInt("MAPMODE", 6);
							bundleNewGeoObj.putDouble("MAPLAT", ActMoment.this.latitude);
							bundleNewGeoObj.putDouble("MAPLONG", ActMoment.this.longitude);
							bundleNewGeoObj.putString("ADDRESS", resourceVal);
							mIntent.putExtras(bundleNewGeoObj);
							startActivityForResult(mIntent, 1);

						} else {
							GeneralDialogs.AutoCloseDialog dialog = GeneralDialogs.AutoCloseDialog
									.newInstance(getCustomString(R.string.T_Mapview),
											R.drawable.ic_map_white_48dp,
											getCustomString(R.string.MAPSNOTAVAILABLE),
											0);
							showDialogFragment(dialog, "dialog_autoclose");
						}

					} else if (widget.getQuickAction(position).getmTitle()
							.equals(getCustomString(R.string.Menu_Add2Navi))) {

						startNavigation(ActMoment.this.latitude, ActMoment.this.longitude);

					}
				}
			});

			mBOBar.show(textView);
		}

	}

	@Override
	public void onURLClick(String mUrl) {
		if (mUrl.startsWith("app:")) {
			if (mUrl.contains("cydania")) {
				try {
					// The task ID is the text after the last ';', so "app:cydania;1234" yields
					// "1234". If there is no ';', lastIndexOf returns -1 and the whole URL is
					// used. "app:" links without "cydania" are ignored, and the string is passed
					// as the intent action, not as a package.
					String sDesiredtaskID = mUrl.substring(mUrl.lastIndexOf(';') + 1);
					String pkgName = "at.cydania.atlantis.MainActivity";
					Intent i = new Intent(pkgName);
					Bundle bundleTaskID = new Bundle();
					bundleTaskID.putString("TASK_ID", sDesiredtaskID);
					i.putExtras(bundleTaskID);
					startActivityForResult(i, 1);

				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
					Toast.makeText(this, getCustomString(R.string.APP_NOTINSTALLED), Toast.LENGTH_SHORT).show();
				}
			}

		} else {
			// open the link in a browser
			if (MomentApp.getBooleanSetting("GENERAL_ALLOW_URLCLICK", this) ||
					getIsProjectInfoDialogOpened()) {
				String url = mUrl;
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://" + url;
				}
				Intent openURL = new Intent(android.content.Intent.ACTION_VIEW);
				openURL.setData(Uri.parse(url));
				startActivity(openURL);
			}
		}
	}

	private boolean getIsProjectInfoDialogOpened() {
		boolean isProjectInfoDialog = false;
		List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
		if(!fragmentList.isEmpty()){
			// Only the last fragment in the manager's list is checked.
			Fragment currentFragment = fragmentList.get(fragmentList.size() - 1);
			if(currentFragment instanceof GeoObjectDialogs.GeoProjectDetailsDialog){
				isProjectInfoDialog = true;
			}
		}
		return isProjectInfoDialog;
	}

	public void startNavigation(double latitude, double longitude) {

		try {
			// Concatenating doubles uses Double.toString, which is locale-independent, e.g.
			// "48.2,16.37".
			String addrLatLon = latitude + "," + longitude;
			Log.d("NAVITEST", addrLatLon);
			Intent naviIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + addrLatLon));
			List<ResolveInfo> list = getPackageManager().queryIntentActivities(naviIntent,
					PackageManager.MATCH_DEFAULT_ONLY);

			// If no app handles geo: URIs, the method returns without any message.
			if (!EntityHelper.listIsNullOrEmpty(list)) {
				boolean hasNavigon = false;
				boolean hasSygic = false;

				List<ResolveInfo> navilist = new ArrayList<ResolveInfo>();
				Log.d("PACKAGEINFO", "FOUND INTENTS: " + list.size());
				for (ResolveInfo info : list) {
					Log.d("PACKAGEINFO", "PNAME: " + info.activityInfo.name);
					// Matching is a case-sensitive substring test on the activity class name.
					if (info.activityInfo.name.contains("navigon")) {
						navilist.add(info);
						hasNavigon = true;
					}
					if (info.activityInfo.name.contains("sygic")) {
						navilist.add(info);
						hasSygic = true;
					}
					if (info.activityInfo.name.contains("maps"))
						navilist.add(info);
				}

				// The own chooser appears only when Navigon or Sygic is present. Its list then
				// also holds the "maps" entries.
				if (hasSygic || hasNavigon) {
					// for navigon/sygic use first our own chooser
					GeneralDialogs.NavigationChooserDialog diag = GeneralDialogs.NavigationChooserDialog.newInstance(navilist);
					diag.setLatitude(latitude);
					diag.setLongitude(longitude);
					showDialogFragment(diag, "frag_navi_chooser");
				} else {

					/**intent for google navi using lat,lng*/
					String stringLL = String.format(Locale.ENGLISH, "<%f>,<%f>", latitude, longitude);
					// Locale.ENGLISH keeps a decimal point in any device locale, and %f gives six
					// decimals with the angle brackets kept literally. For example, 48.2 and 16.37
					// give "geo:<48.200000>,<16.370000>?q=@<48.200000>,<16.370000>".
					String uri = String.format(Locale.ENGLISH, "geo:%s?q=@%s", stringLL, stringLL);
					Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					startActivityForResult(mapsIntent, 3);
				}

			}

		} catch (ActivityNotFoundException e) {
			e.printStackTrace();

			GeneralDialogs.AutoCloseDialog dialog = GeneralDialogs.AutoCloseDialog.newInstance(getCustomString(R.string.NAVIGATION),
                    R.drawable.ic_navigation_blue_48dp, getCustomString(R.string.MAPSNOTAVAILABLE), 0);
			showDialogFragment(dialog, "dialog_autoclose");

		}
	}
	/**
	 * Shows the File associated to the passed {@link EntityBlob} by creating
	 * an intent and passing it to {@link #startActivityForResult(Intent, int)}.
	 *
	 * @param eBlob the File to show/open.
	 */
	public void showFile(EntityBlob eBlob) {

		// The read grant lets the viewer open content URIs; setFlags replaces any flags set
		// earlier.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(eBlob.getLocalURI(), eBlob.getMimeType());
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivityForResult(intent, 18);
		} catch (ActivityNotFoundException ex) {
			Log.e(this.getClass().getSimpleName(), "Could not open file!", ex);
			Toast.makeText(this, getCustomString(R.string.FILE_NOTSUPPORTED_WARNING), Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * shows a picture handed over by marked uri
	 *
	 * @param uriPicture Uri of picture which has to be shown
	 */
	public void showPicture(Uri uriPicture) {
		// With the setting off, the call does nothing.
		if (MomentApp.getBooleanSetting("FORM_ALLOW_SHOWPICTURE", this)) {
			try {
				Intent viewPic = new Intent(Intent.ACTION_VIEW);
				viewPic.setDataAndType(uriPicture, "image/jpeg");
				viewPic.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				// The URI is kept before the viewer starts, and any failure is swallowed.
				tmpFilePath = uriPicture;

				startActivityForResult(viewPic, 32);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	public void showPhotoEditView(byte[] photoBytes) {

		Intent refine = new Intent(this, ActPhotoEdit.class);

		refine.putExtra("PHOTOBYTES", photoBytes);

		startActivityForResult(refine, 23);
	}

	protected void choseFileFromSD() {
		Intent i = new Intent();
		i.setType("image/*");
		i.setAction(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(i, 44);
	}


	public void handleReportRequest(Bundle bundle, int reportType, View textView) {

		// Only the first report of the list is handled.

		List<String> lstGUIDList;
		// GUIDLIST takes precedence. Otherwise the single SINGLEGUID value is wrapped into a
		// one-element list.
		if (bundle.containsKey("GUIDLIST")) {
			lstGUIDList = bundle.getStringArrayList("GUIDLIST");
		} else {
			lstGUIDList = EntityHelper.entitiesToStringList(((Serializable[]) new Serializable[]{bundle
					.getSerializable("SINGLEGUID")}));
		}

		// Only the first GUID is used, and a null or empty list shows no menu at all.
		final String sGUID = (EntityHelper.listIsNullOrEmpty(lstGUIDList)) ? null : lstGUIDList.get(0);

		if (sGUID != null) {
			String sFileName;
			// An explicit VALUE overrides the name built from the report-type prefix, the GUID and
			// ".pdf".
			if (bundle.getString("VALUE") != null) {
				sFileName = bundle.getString("VALUE");
			} else {
				sFileName = FileDataHandler.getPrefixForReportType(reportType) + sGUID + ".pdf";
			}

			final String fileName = Environment.getExternalStorageDirectory() + "/MOMENT/reports/" + sFileName;

			QuickActionBar mBOBar = new QuickActionBar(this);
			mBOBar.setViewMode(3);

			QuickAction mHeader = new QuickAction(this, "id:options", R.drawable.ic_clipboard_text_blue_48dp,
					getCustomString(R.string.REPORT_OPTIONS));
			mHeader.setInfoStyle(true);
			mHeader.setShowSeperator(true);
			// The header only labels the bar and cannot be clicked.
			mHeader.setClickable(false);
			mBOBar.addQuickAction(mHeader);

			QuickAction mOpen = new QuickAction(this, "id:search", R.drawable.ic_magnify_blue_48dp,
					getCustomString(R.string.MENU_OPEN));
			mBOBar.addQuickAction(mOpen);

			if (MomentApp.getBooleanSetting("REPORT_ALLOW_PRINT", this)) {
				QuickAction mPrint = new QuickAction(this, "id:print", R.drawable.ic_printer_blue_48dp,
						getCustomString(R.string.MENU_PRINT));
				mPrint.setShowSeperator(false);
				mBOBar.addQuickAction(mPrint);
			}

			if (MomentApp.getBooleanSetting("REPORT_ALLOW_MAIL", this)) {
				QuickAction mMail = new QuickAction(this, "id:email", R.drawable.ic_email_blue_48dp,
						getCustomString(R.string.REPORT_SENDMAIL));
				mMail.setShowSeperator(false);
				mBOBar.addQuickAction(mMail);
			}

			QuickAction mRemove = new QuickAction(this, "id:remove", R.drawable.ic_close_circle_blue_48dp,
					getCustomString(R.string.Menu_Clear));
			mRemove.setShowSeperator(true);
			mBOBar.addQuickAction(mRemove);

			mBOBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

				@Override
				public void onQuickActionClicked(QuickActionWidget widget, int position) {

					((MomentApp) getApplication()).getNotificationHandler().refreshInactivityTimer();

					// Every click in this bar first refreshes the inactivity timer.
					if (widget.getQuickAction(position).getmTitle().equals(getCustomString(R.string.MENU_OPEN))) {

						try {
							File rep = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
									+ "/MOMENT/reports/" + sFileName);
							Intent target = new Intent(Intent.ACTION_VIEW);
							// The authority is the package name plus ".provider" and must match
							// the provider declared for the app. Print and mail pass the plain
							// path instead.
							Uri fileUri = FileProvider.getUriForFile(getApplicationContext(),
									getApplicationContext().getPackageName() + ".provider", rep);
							target.setDataAndType(fileUri, "application/pdf");
							target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							startActivity(target);

						} catch (Exception ex) {
							Toast.makeText(ActMoment.this, getCustomString(R.string.APP_NOTINSTALLED),
									Toast.LENGTH_SHORT).show();
						}

					} else if (widget.getQuickAction(position).getmTitle().equals(getCustomString(R.string.MENU_PRINT))) {

						try {
							Uri uri = Uri.parse(fileName);

							Intent target = new Intent(Intent.ACTION_VIEW);

							// Restricting to this package makes startActivity throw when it is
							// absent, which shows the APP_NOTINSTALLED toast.
							target.setPackage("com.dynamixsoftware.printershare");

							target.setDataAndType(uri, "application/pdf");
							target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							startActivity(target);

						} catch (Exception ex) {
							Toast.makeText(ActMoment.this, getCustomString(R.string.APP_NOTINSTALLED),
									Toast.LENGTH_SHORT).show();
						}

					} else if (widget.getQuickAction(position).getmTitle()
							.equals(getCustomString(R.string.REPORT_SENDMAIL))) {

						try {
							Uri uri = Uri.parse(fileName);

							Intent mail = new Intent();
							mail.setAction(Intent.ACTION_SEND);
							mail.setType("vnd.android.cursor.dir/email");

							StringBuilder sb = new StringBuilder();

							// The subject is the default subject for the report type, a space, and
							// the current time from the Controller clock.
							sb.append(FileDataHandler.getDefaultSubjectByReportType(reportType)).append(" ");
							sb.append(DateHelpers.getDateTimeFromTime(Controller.get().clock_getCurrentTimeMillis(),
									ActMoment.this));

							mail.putExtra(Intent.EXTRA_SUBJECT, sb.toString());
							mail.putExtra(Intent.EXTRA_STREAM, uri);
							startActivity(mail);

						} catch (Exception ex) {
							Toast.makeText(ActMoment.this, getCustomString(R.string.APP_NOTINSTALLED),
									Toast.LENGTH_SHORT).show();
						}

					} else if (widget.getQuickAction(position).getmTitle()
							.equals(getCustomString(R.string.Menu_Clear))) {

						// Clear opens a second bar holding only Clear, which acts as a
						// confirmation. The file is deleted only when that entry is clicked.
						QuickActionBar mBOBar = new QuickActionBar(ActMoment.this);
						mBOBar.setViewMode(3);

						QuickAction mRemove = new QuickAction(ActMoment.this, "id:remove",
								R.drawable.ic_close_circle_blue_48dp, getCustomString(R.string.Menu_Clear));
						mRemove.setShowSeperator(true);
						mBOBar.addQuickAction(mRemove);

						mBOBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

							@Override
							public void onQuickActionClicked(QuickActionWidget widget, int position) {

								if (widget.getQuickAction(position).getmTitle()
										.equals(getCustomString(R.string.Menu_Clear))) {

									String pdName = Environment.getExternalStorageDirectory() + "/MOMENT/reports/"
											+ sFileName;
									File pdFile = new File(pdName);

									// delete returns false for a missing file too; both cases log
									// a warning with the GUID.
									if (pdFile.delete()) {
										Toast.makeText(ActMoment.this, getCustomString(R.string.REPORT_DELETED),
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(ActMoment.this, getCustomString(R.string.NFC_CLEAR_NOK),
												Toast.LENGTH_SHORT).show();
										Logger.warning("Fehler beim Loeschen der Daten!", sGUID);
									}
								}
							}
						});

						mBOBar.show(textView);
					}

				}
			});

			// The bar is registered with the application after it is shown.
			mBOBar.show(textView);

			((MomentApp) getApplication()).setCurrentQuickAction(mBOBar);

		}
	}

	@Override
	public void onMaxInactivityTimeExceeded() {
		// Nothing happens while the application is paused.
		if (!((MomentApp) getApplication()).isPause()) {
			// When the team context must be closed, dialogs are dismissed and the flag cleared
			// before leaving, so the close happens once. Otherwise the inactivity dialog is shown.
			if (((MomentApp) getApplication()).getNotificationHandler().isCheckTeamContextTimer()) {

				((MomentApp) getApplication()).dismissAllDialogs();

				Log.d(this.getClass().getSimpleName(), "CLOSE TEAM CONTEXT REQUIRED!");
				((MomentApp) getApplication()).getNotificationHandler().setCheckTeamContextTimer(false);

				// Checks run in order: reports and forms go back, form instances go home, and any
				// other activity only resets project time when a single project-time call is
				// active.
				if (this instanceof ActReport || this instanceof ActForms) {
					// close ActReport / ActForms
					onBackPressed();
				} else if (this instanceof ActFormInstance) {
					back2Home();
				} else if (isSingleProjectTimeCall) {
					((MomentApp) getApplication()).getProjectHandler().resetProjectTimeState();
					isSingleProjectTimeCall = false;
				}

			} else {
				showDialogFragment(GeneralDialogs.MaxInactivityTimeDialog.newInstance(), "maxinactivetime_dialog", true);
			}
		}
	}

	public void resetSingleProjectTimeCall() {
		isSingleProjectTimeCall = false;
	}

}
