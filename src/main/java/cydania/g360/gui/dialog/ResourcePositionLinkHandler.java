/*
 * Drives the screens for linking a source resource to a target resource or position, and for
 * releasing such links. The outer class is one lazily created shared instance that holds session
 * state: the working link, the release and scanning flags, the mode, the enabled target resource
 * types and the dialog currently shown. The nested dialog reads that state and lets the user fill
 * in source and target through list pickers, barcode scans or NFC cards, optionally with an
 * attached form. It hands the finished link to an IResourcePositionLinkListener through
 * saveNewResourcePositionLink. In release flows the result can also be a GPS position, a last
 * known position delivered to the dialog's message handler, a manually picked address, or a picked
 * resource of type 11.
 */
package cydania.g360.gui.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.activities.ActFormInstance;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.assettracking.ResourcePositionLink;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.identifiers.IdentifierAssignment;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceAddress;
import cydania.g360.data.resources.ResourceDescription;
import cydania.g360.data.resources.ResourceGroup;
import cydania.g360.data.resources.ResourceGuiRenderer;
import cydania.g360.data.value.ValueDescription;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.interfaces.INFCActions;
import cydania.g360.interfaces.IResourcePositionLinkListener;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.GPSPositionHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.nfc.TextRecord;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Holds one shared instance, so every dialog and caller sees the same flags and working link.
 * setApplication must run before loadForTarget or its callers, because loadForTarget passes the
 * stored app to initResData on each link.
 */
public class ResourcePositionLinkHandler {

	/**
	 * The MODE_* and SCANMODE_* values share one numbering, so none collide. The two SCANMODE
	 * values are handed to setupExternalAction and doBarcodeRecording to tell the source row from
	 * the target row.
	 */
	public static final int MODE_PLACES = 0;
	public static final int MODE_TASK = 1;
	public static final int SCANMODE_SOURCE = 2;
	public static final int SCANMODE_TARGET = 3;
	public static final int MODE_VEHICLE = 4;
	public static final int MODE_MA = 5;
	public static final int MODE_MA_TO_PLACE = 6;

	/**
	 * Values of the TRACKING_EXTERNAL_INPUT preference, which defaults to SETTING_EXTERNAL_BARCODE
	 * when unset. NFC input is wired only for 1 and 3, and the barcode scanner is offered only for
	 * 2 and 3.
	 */
	public static final int SETTING_EXTERNAL_NONE = 0;
	public static final int SETTING_EXTERNAL_NFC = 1;
	public static final int SETTING_EXTERNAL_BARCODE = 2;
	public static final int SETTING_EXTERNAL_NFC_AND_BARCODE = 3;

	public enum PositionLinkSourceType {
		Gps, LinkedResource, LinkedPosition, LinkedAddress, DriverAssignment
	}

	/**
	 * Last link known for a source. When PLACE_ALLOW_LINK_EMPLOYEE is set, the dialog shows this
	 * link's target. It is cleared once an MA-to-place release is confirmed.
	 */
	private ResourcePositionLink activePlaceLink;
	private MomentApp app;
	/**
	 * Release flag that showMaToPlaceDialog copies into the dialog. Both the Back button and a
	 * confirmed MA-to-place release set it back to false.
	 */
	private boolean isRelease = false;
	/**
	 * Set to true while an attached dialog receives NFC input. It goes back to false when the
	 * dialog is dismissed or a card has been handled.
	 */
	private boolean isScanning = false;
	/**
	 * Resource types allowed as link targets. setupTargets rebuilds this list each time the dialog
	 * view is created, so it always reflects the current preferences.
	 */
	private List<Integer> currentTargets = new ArrayList<>();
	/**
	 * The link being edited. showMaToPlaceDialog dereferences it, so it must be set before that
	 * call. Back clears it except in release mode.
	 */
	private ResourcePositionLink workingLink;
	private int mode;
	private ResourcePositionLinkDialog currentDialog;
	/**
	 * Cache filled by setResourcePositionLinks and dropped by clearCache.
	 */
	private List<ResourcePositionLink> currentLinks;
	private static ResourcePositionLinkHandler instance;

	private ResourcePositionLinkHandler() {

	}

	/**
	 * Creates the instance on the first call and returns that same instance afterwards.
	 */
	public static ResourcePositionLinkHandler getInstance() {
		if (instance == null)
			instance = new ResourcePositionLinkHandler();
		return instance;
	}

	/**
	 * Lets callers test for the instance without creating it as getInstance would.
	 */
	public static boolean isInitialized() {
		return instance != null;
	}

	public void setApplication(MomentApp app) {
		this.app = app;
	}

	public void clearCache() {
		currentLinks = null;
	}

	/**
	 * Returns every stored link, newest date_valid first. Unlike loadForTarget, it does not call
	 * initResData on the entries.
	 */
	public List<ResourcePositionLink> getAllForHistory() {
		return DaoFactory.getInstance().createResourcePositionLinkDao()
				.getAll("date_valid desc");
	}

	public List<ResourcePositionLink> getOpenResourceLinksForTarget(
			UUID targetId) {
		return loadForTarget(targetId);
	}

	/**
	 * Loads and initialises the full list only to count it, so each call costs one DAO query plus
	 * one initResData per link.
	 */
	public int getOpenForTargetCount(UUID targetId) {
		return getOpenResourceLinksForTarget(targetId).size();
	}

	/**
	 * Fetches the active links whose target is targetId. It then calls initResData with the stored
	 * app on each link, so the returned links carry resolved resource data.
	 */
	private List<ResourcePositionLink> loadForTarget(UUID targetId) {
		List<ResourcePositionLink> list = DaoFactory.getInstance()
				.createResourcePositionLinkDao()
				.getActiveLinksForResourceId(targetId);

		for (ResourcePositionLink rpl : list) {
			rpl.initResData(app);
		}
		return list;
	}

	public ResourcePositionLinkDialog getCurrentDialog() {
		return currentDialog;
	}

	public void setCurrentDialog(ResourcePositionLinkDialog currentDialog) {
		this.currentDialog = currentDialog;
	}

	public ResourcePositionLink getWorkingLink() {
		return workingLink;
	}

	public void setWorkingLink(ResourcePositionLink workingLink) {
		this.workingLink = workingLink;
	}

	public boolean isRelease() {
		return isRelease;
	}

	public void setRelease(boolean isRelease) {
		this.isRelease = isRelease;
	}

	public boolean isScanning() {
		return isScanning;
	}

	public void setScanning(boolean isScanning) {
		this.isScanning = isScanning;
	}

	public ResourcePositionLink getActivePlaceLink() {
		return activePlaceLink;
	}

	public void setActivePlaceLink(ResourcePositionLink activePlaceLink) {
		this.activePlaceLink = activePlaceLink;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Delegates with isRevertDialog false, so Back on this dialog never reopens the resource
	 * options.
	 */
	public void showMaToPlaceDialog(ActMoment act, boolean allowPickSource,
			IResourcePositionLinkListener listener) {
		showMaToPlaceDialog(act, allowPickSource, false, listener);
	}

	/**
	 * Switches the shared mode to MA_TO_PLACE and copies allowPickSource onto the working link,
	 * which must already be set. It then builds a dialog that shares that same link object and
	 * shows it under the tag frag_rpl_dialog. The dialog's release mode comes from the shared
	 * isRelease flag at the moment of the call.
	 */
	public void showMaToPlaceDialog(ActMoment act, boolean allowPickSource,
			boolean isRevertDialog, IResourcePositionLinkListener listener) {
		setMode(MODE_MA_TO_PLACE);

		getWorkingLink().setAllowPickSource(allowPickSource);
		ResourcePositionLinkDialog resourceLinkDialog = ResourcePositionLinkDialog
				.newInstance(listener);
		resourceLinkDialog.setTrackingMode(MODE_MA_TO_PLACE);
		resourceLinkDialog.setLink(getWorkingLink());
		resourceLinkDialog.setReleaseLinkMode(isRelease);
		resourceLinkDialog.setBackToOptions(isRevertDialog);
		act.showDialogFragment(resourceLinkDialog, "frag_rpl_dialog");
	}

	public List<Integer> getCurrentTargets() {
		return currentTargets;
	}

	/**
	 * May return null when the source has no link. initResData is not called here.
	 */
	public ResourcePositionLink getResourceLinkBySourceId(UUID sourceId) {
		ResourcePositionLink rpl = DaoFactory.getInstance()
				.createResourcePositionLinkDao().getLastByResourceId(sourceId);
		return rpl;
	}

	public void setResourcePositionLinks(
			ArrayList<ResourcePositionLink> resourcelinks) {
		this.currentLinks = resourcelinks;
	}

	/**
	 * Overwrites the shared activePlaceLink, with null when no link exists for sourceId.
	 */
	public ResourcePositionLink initActivePlaceLink(UUID sourceId) {
		activePlaceLink = getResourceLinkBySourceId(sourceId);
		return activePlaceLink;
	}

	/**
	 * setLink must be called before the view is created, because onCreateView dereferences
	 * currentLink at once. The dialog itself receives the results of resource pickers, address
	 * pickers and NFC reads.
	 */
	public static class ResourcePositionLinkDialog extends
			MomentDialogFragment implements
			ResourceDialogHandler.OnResourcePickedListener,
			PickerDialogHandler.OnAddressPickedListener, INFCActions {

		/**
		 * When true, OK and resource picks end or move an existing link instead of completing a
		 * new one.
		 */
		private boolean isReleaseLinkMode;
		private boolean scanningActive;
		private int trackingMode;
		/**
		 * The same object as the handler's working link when the dialog was opened through
		 * showMaToPlaceDialog, so edits here show up there as well.
		 */
		private ResourcePositionLink currentLink;
		private IResourcePositionLinkListener listener;
		private int nfcMode;
		private boolean linksAvailable;
		private String title;
		/**
		 * True when the chosen form description has a non-empty mandatory list. In that case
		 * setOkButton leaves OK inactive until checkFormValues passes.
		 */
		private boolean obligatoryForm;
		/**
		 * Form description plus any existing instance and its values for the current link. It is
		 * set by checkFormHandling and stays null when no form applies.
		 */
		private FormInfo formInfo;
		private boolean backToOptions;
		/**
		 * Id of the resource group whose occupancy was last requested.
		 */
		private UUID resGroupOid;
		/**
		 * View of the last OK click. The release menu's own-position action anchors its fallback
		 * menu on it.
		 */
		private View currentView;

		/**
		 * Receives replies from web, service and GPS requests that were started with this handler.
		 * Each branch is chosen by msg.what, and every branch except the first hides the wait
		 * dialog or shows a toast.
		 */
		private Handler messageHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {

				if (msg.what == 42) {
					// got address position for own gps position
					double lat = msg.getData().getDouble("MAPLAT");
					double lon = msg.getData().getDouble("MAPLONG");

					// Builds a fresh link rather than editing currentLink. It keeps the source,
					// carries only the received coordinates and no target, and is saved with the
					// release flag set to true.
					ResourcePositionLink rpl = new ResourcePositionLink();

					rpl.setSource_oid(currentLink.getSource_oid());
					rpl.setSourceResource(currentLink.getSourceResource());

					rpl.setLatitude(lat);
					rpl.setLongitude(lon);

					// Closes the attached form the same way as the other release paths: finish
					// time now, status 1, then saved.
					if (formInfo != null && formInfo.getFormInstance() != null) {
						formInfo.getFormInstance().setDateFinished(
								Controller.get().clock_getCurrentTimeMillis());
						formInfo.getFormInstance().setStatus(1);
						DaoFactory.getInstance().createFormInstanceDao()
								.save(formInfo.getFormInstance());
					}

					listener.saveNewResourcePositionLink(rpl, trackingMode, true);
					dismiss();

				} else if (msg.what == 43) {
					((ActMoment) getActivity()).hideWaitDialog();
					double lat = msg.getData().getDouble("MAPLAT");
					double lon = msg.getData().getDouble("MAPLONG");
					long date = msg.getData().getLong("DATE");
					String address = msg.getData().getString("ADDRESS");

					// Wraps the reply in a Location with provider "gps" and the reply's DATE as
					// its time. The GPS dialog can then offer it together with the address and a
					// last-known-position label.
					Location l = new Location("gps");
					l.setLatitude(lat);
					l.setLongitude(lon);
					l.setTime(date);

					// Continues only when the app's GPS handler starts. It passes this Handler as
					// the callback, so the user's choice in the GPS dialog comes back through
					// handleMessage.
					if (((MomentApp) getActivity().getApplication())
							.startGPSPositionHandler()) {
						((MomentApp) getActivity().getApplication())
								.getGPSPositionHandler()
								.requestGPSPositionDialog(
										(ActMoment) getActivity(), l, address,
										getCustomString(R.string.LASTKNOWNPOS),
										this);
						Log.i("RESPOSREQUEST",
								" TIMESTAMP: "
										+ DateHelpers
												.getDateTimeSimpleFromTime(
														msg.getData()
																.getLong("DATE"),
														getActivity()));
					}

				} else if (msg.what == 44 || msg.what == 45) {
					Toast.makeText(getActivity(),
							getCustomString(R.string.T_addressNoOwn),
							Toast.LENGTH_SHORT).show();
					((ActMoment) getActivity()).hideWaitDialog();
				} else if (msg.what == 57) {
					((ActMoment) getActivity()).hideWaitDialog();
					// Expects VALUE to be the link list and RESOLUTION to map resource ids to
					// occupancy counts. A message without data only closes the wait dialog.
					if (msg.getData() != null) {
						ArrayList<ResourcePositionLink> rpls = msg.getData()
								.getParcelableArrayList("VALUE");
						HashMap<UUID, Integer> resolution = (HashMap<UUID, Integer>) msg
								.getData().getSerializable("RESOLUTION");

						showOccupancyPicker(resolution, rpls);
					}

				} else if (msg.what == 58) {
					((ActMoment) getActivity()).hideWaitDialog();
					Toast.makeText(getActivity(),
							getCustomString(R.string.CHAT_PUSH_DISCONNECTED),
							Toast.LENGTH_SHORT).show();
				}
			}
		};

		/**
		 * Marked non-cancelable, so only the dialog's own buttons or a completed action close it.
		 * backToOptions starts false until setBackToOptions changes it.
		 */
		public static ResourcePositionLinkDialog newInstance(
				IResourcePositionLinkListener listener) {
			ResourcePositionLinkDialog rpl = new ResourcePositionLinkDialog();
			rpl.listener = listener;
			rpl.backToOptions = false;
			rpl.setCancelable(false);

			return rpl;
		}

		public void setTrackingMode(int trackingMode) {
			this.trackingMode = trackingMode;
		}

		public void setLink(ResourcePositionLink resourceLink) {
			this.currentLink = resourceLink;
		}

		public void setReleaseLinkMode() {
			setReleaseLinkMode(true);
		}

		public void setReleaseLinkMode(boolean isReleaseLinkMode) {
			this.isReleaseLinkMode = isReleaseLinkMode;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public void setBackToOptions(boolean backToOptions) {
			this.backToOptions = backToOptions;
		}

		/**
		 * When external input is NFC or NFC plus barcode, the activity's NFC events are routed to
		 * this dialog in NFC mode 0, and the shared scanning flag is set. onDismiss undoes both.
		 */
		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(activity);
			int externalInputSetting = prefs.getInt(
					"TRACKING_EXTERNAL_INPUT",
					SETTING_EXTERNAL_BARCODE);

			if (externalInputSetting == SETTING_EXTERNAL_NFC
					|| externalInputSetting == SETTING_EXTERNAL_NFC_AND_BARCODE) {
				ActMoment act = (ActMoment) activity;
				act.setNFCListener(this);
				act.setNFCMode(0);
				ResourcePositionLinkHandler.getInstance().setScanning(true);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Registers this dialog as current on the shared handler, so outside code reaching it
			// through getCurrentDialog gets the visible one.
			ResourcePositionLinkHandler.getInstance().setCurrentDialog(this);

			// setup description of resource which are handled by connected
			// objects
			currentLink.setSubjectDesc(ResourceDataHandler.getInstance()
					.getResourceDescriptionForType(12));

			// An explicit setTitle wins. Otherwise the title depends on the mode and, in
			// MA-to-place, on whether this is a release.
			if (title == null)
				if (trackingMode == MODE_MA_TO_PLACE)
					title = getCustomString(isReleaseLinkMode ? R.string.UNLINK_PLACE_MA
							: R.string.LINK_PLACE_MA);
				else
					title = getCustomString(R.string.TRACK_ACTIVITY_NAME);

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(
					getActivity(), title, R.drawable.ic_link_variant_white_48dp);

			View linkLayout = inflater.inflate(R.layout.dialog_rpl, container,
					false);

			((TextView) linkLayout.findViewById(R.id.RPLTVSubjectMainText))
					.setText(ResourceDescription.getNameByType(getActivity(),
							12, currentLink.getSubjectDesc()));

			// Must run before the target label is chosen below, because that label depends on how
			// many target types setupTargets enabled.
			setupTargets();

			// Kept for the TRACKING_ALLOW_TARGETPICKER and TRACKING_RESOURCE_GROUP_INFO checks
			// further down.
			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getActivity());

			int externalInputSetting = PreferenceHelper.getInt(getActivity(),
					"TRACKING_EXTERNAL_INPUT",
					SETTING_EXTERNAL_BARCODE);

			if (externalInputSetting == SETTING_EXTERNAL_NFC
					|| externalInputSetting == SETTING_EXTERNAL_NFC_AND_BARCODE) {
				linkLayout.findViewById(R.id.LLRPLNFCBox).setVisibility(
						View.VISIBLE);
			}

			boolean rpl_EmployeeAllow = PreferenceHelper.getBoolean(
					getActivity(), "PLACE_ALLOW_LINK_EMPLOYEE", false);

			// The info box appears only outside release mode and only when a link with a target is
			// found, either the shared one or the last one stored for this source.
			if (rpl_EmployeeAllow) {
				// if activePlaceLink == null try to load it from db
				ResourcePositionLink activePlaceLink = ResourcePositionLinkHandler
						.getInstance().getActivePlaceLink();
				if (activePlaceLink == null
						&& currentLink.getSourceResource() != null) {
					activePlaceLink = DaoFactory.getInstance()
							.createResourcePositionLinkDao()
							.getLastByResourceId(
									currentLink.getSourceResource().getId());
					if (activePlaceLink != null)
						activePlaceLink.initResData((MomentApp) getActivity()
								.getApplication());
				}

				if (activePlaceLink != null
						&& activePlaceLink.getTargetResource() != null
						&& !isReleaseLinkMode) {
					LinearLayout llplaceinfo = (LinearLayout) linkLayout
							.findViewById(R.id.LLRPLInfoBox);
					llplaceinfo.setVisibility(View.VISIBLE);
					((TextView) llplaceinfo
							.findViewById(R.id.TVRPLInfoSubText))
							.setText(activePlaceLink.getTargetResource()
									.getName());
				}
			}

			// With the source row hidden, the source cannot be changed here and has to be on
			// currentLink already.
			if (isReleaseLinkMode || !currentLink.isAllowPickSource()) {
				linkLayout.findViewById(R.id.RPLLLSubjectContainer)
						.setVisibility(View.GONE);
			} else {
				setupExternalAction(linkLayout, SCANMODE_SOURCE);

				linkLayout.findViewById(R.id.RPLLLSubjectSubContainer)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showExternalAction(v, SCANMODE_SOURCE);
							}
						});

				linkLayout.findViewById(R.id.RPLIBSubjectManually)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showSourcePicker();
							}
						});
			}

			View ll = null;
			// In MA-to-place the object label uses the name of resource type 11 and the subject
			// label uses the name of resource type 1.
			if (trackingMode == MODE_MA_TO_PLACE) {
				((TextView) linkLayout.findViewById(R.id.TVObjectLabel))
						.setText(ResourceDescription.getNameByType(
								getActivity(), 11, null));
				((TextView) linkLayout.findViewById(R.id.TVSubjectLabel))
						.setText(ResourceDescription.getNameByType(
								getActivity(), 1, null));
				ll = linkLayout.findViewById(R.id.LLSubjectLabelContainer);
				ll.setVisibility(View.VISIBLE);

				ll = linkLayout.findViewById(R.id.LLObjectLabelContainer);
				ll.setVisibility(View.VISIBLE);
			}

			if (trackingMode != MODE_MA_TO_PLACE) {
				setupExternalAction(linkLayout, SCANMODE_TARGET);

				// With more than one target type a generic label is shown, and with exactly one
				// that type's name. With none the layout's own text stays.
				if (ResourcePositionLinkHandler.getInstance()
						.getCurrentTargets().size() > 1) {
					((TextView) linkLayout
							.findViewById(R.id.RPLTVObjectMainText))
							.setText(getCustomString(R.string.RESOURCES));
				} else if (!ResourcePositionLinkHandler.getInstance()
						.getCurrentTargets().isEmpty()) {
					((TextView) linkLayout
							.findViewById(R.id.RPLTVObjectMainText))
							.setText(ResourceDescription.getNameByType(
									getActivity(),
									ResourcePositionLinkHandler.getInstance()
											.getCurrentTargets().get(0), null));
				}

				linkLayout.findViewById(R.id.RPLLLObjectSubContainer)
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								showExternalAction(v, SCANMODE_TARGET);
							}
						});

				// The manual target button is hidden only when the target picker is off and no
				// resource group is configured. For example, with the picker off and group "" it
				// is hidden; with group "A" it is shown and its click opens the
				// occupancy/resources menu.
				if (!prefs.getBoolean(
						"TRACKING_ALLOW_TARGETPICKER",
						false)
						&& StringHelpers
								.IsNullOrEmpty(prefs
										.getString(
												"TRACKING_RESOURCE_GROUP_INFO",
												""))) {
					linkLayout.findViewById(R.id.RPLIBObjectManually)
							.setVisibility(View.GONE);
				} else {
					linkLayout.findViewById(R.id.RPLIBObjectManually)
							.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									// The preference is read again at click time. A configured
									// group brings up a two-entry menu, while no group goes
									// straight to the target picker.
									if (!StringHelpers
											.IsNullOrEmpty(PreferenceManager
													.getDefaultSharedPreferences(
															getActivity())
													.getString(
															"TRACKING_RESOURCE_GROUP_INFO",
															""))) {
										QuickActionBar linkActions = new QuickActionBar(
												getActivity());
										linkActions
												.addQuickAction(new QuickAction(
														"id:chooseplace",
														getCustomString(R.string.RES_OCCUPANCY)));
										linkActions
												.addQuickAction(new QuickAction(
														"id:myres",
														getCustomString(R.string.RESOURCES)));
										linkActions
												.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

													@Override
													public void onQuickActionClicked(
															QuickActionWidget widget,
															int position) {
														String id = widget
																.getQuickAction(
																		position)
																.getId();
														if (id.equals("id:chooseplace"))
															requestOccupancyPicker();
														if (id.equals("id:myres"))
															showTargetPicker();
													}
												});
										linkActions.show(v);

									} else {
										showTargetPicker();
									}
								}
							});
				}
			} else {
				linkLayout.findViewById(R.id.RPLLLObjectContainer)
						.setVisibility(View.GONE);
			}

			// An already known source or target is drawn at once, and its info container is hidden
			// otherwise.
			if (currentLink.getSourceResource() != null)
				renderSourceResourceView(linkLayout);
			else
				linkLayout.findViewById(R.id.LLSourceInfoContainer)
						.setVisibility(View.GONE);

			if (currentLink.getTargetResource() != null)
				renderTargetResourceView(linkLayout);
			else
				linkLayout.findViewById(R.id.LLObjectInfo).setVisibility(
						View.GONE);

			LinearLayout lloutervalues = (LinearLayout) linkLayout
					.findViewById(R.id.LLRPL);

			// Runs before the footer is built, so obligatoryForm is already decided when
			// setOkButton is called below.
			checkFormHandling(lloutervalues);

			String btStringLeft = getCustomString(isReleaseLinkMode ? R.string.RESLINK_ACTION_LINKLOCATION
					: R.string.RESLINK_ACTION_LINKRES);

			if (trackingMode == MODE_MA_TO_PLACE)
				btStringLeft = getCustomString(isReleaseLinkMode ? R.string.Menu_Logout
						: R.string.Menu_Login);

			LinearLayout footer = ViewHelpers.createDialogButtons(getActivity(),
					btStringLeft, R.drawable.ic_check_circle_blue_48dp,
					getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp);

			// OK becomes active only when both resources are already present. Otherwise the left
			// button stays without a click listener until a later pick or scan calls setOkButton.
			if (currentLink != null && currentLink.getSourceResource() != null
					&& currentLink.getTargetResource() != null)
				setOkButton(footer.findViewById(R.id.LLDBLeft));

			// Back abandons the edit. It drops the working link unless releasing, resets the
			// shared release flag and marks any form instance inactive. It reopens the target's
			// options only for a release started with backToOptions.
			footer.findViewById(R.id.LLDBRight).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Resource backResource = currentLink
									.getTargetResource();
							if (!isReleaseLinkMode)
								ResourcePositionLinkHandler.getInstance()
										.setWorkingLink(null);
							ResourcePositionLinkHandler.getInstance()
									.setRelease(false);

							if (formInfo != null
									&& formInfo.getFormInstance() != null) {
								formInfo.getFormInstance().setActive(false);
								DaoFactory.getInstance()
										.createFormInstanceDao()
										.save(formInfo.getFormInstance());
							}

							if (backToOptions && backResource != null
									&& isReleaseLinkMode)
								listener.showResourceOptionDialog(backResource);

							dismiss();
						}
					});

			// The last argument is true when the fragment is embedded rather than shown as a
			// dialog.
			return ViewHelpers.generateDialogLayout(getActivity(), header,
					footer, linkLayout, getShowsDialog() ? false : true);
		}

		/**
		 * Looks up the configured resource group by name. When found, it stores the group's id and
		 * sends request 13 with messageHandler, whose branches 57 and 58 handle the reply. An
		 * unknown name only shows a toast.
		 */
		private void requestOccupancyPicker() {
			String strResGroup = PreferenceManager
					.getDefaultSharedPreferences(getActivity()).getString(
							"TRACKING_RESOURCE_GROUP_INFO",
							"");
			ResourceGroup resGr = DaoFactory.getInstance()
					.createResourceGroupDao()
					.getResourceGroupByName(strResGroup);
			if (resGr != null && resGr.getId() != null) {
				this.resGroupOid = resGr.getId();
				((ActMoment) getActivity()).doMomentWebServiceRequest(
						messageHandler, 13, null,
						resGr.getId(), true);
			} else {
				Toast.makeText(getActivity(),
						getCustomString(R.string.TRACKING_RESGROUP_NOT_FOUND),
						Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Turns the occupancy map into resources, each commented with a count label. For example,
		 * a count of 3 gives "<label> 3". The picker uses the first resource's type, and the order
		 * follows the map's key iteration.
		 */
		private void showOccupancyPicker(
				Map<UUID, Integer> resourceOCCResolution,
				List<ResourcePositionLink> rpls) {
			List<Resource> resources = new ArrayList<Resource>();
			Iterator it = resourceOCCResolution.keySet().iterator();
			while (it.hasNext()) {
				UUID next = (UUID) it.next();
				Resource res = ResourceDataHandler.getInstance()
						.getResourceInAllLoadedResources(next);
				res.setComment(getCustomString(R.string.RES_OCCUPANCY_COUNT) + " "
						+ resourceOCCResolution.get(next));
				resources.add(res);
			}
			if (!resources.isEmpty()) {
				ResourceDialogHandler.ResourceListPickerDialog occupancyPicker = ResourceDialogHandler.ResourceListPickerDialog
						.newInstance(this);
				occupancyPicker.setResources(resources, resources.get(0)
						.getResType());
				occupancyPicker.show(getActivity().getSupportFragmentManager(),
						"frag_choose_targets");
			} else {
				Toast.makeText(getActivity(),
						getCustomString(R.string.RESOURCES_NODATA),
						Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Clears and refills the shared target list in the fixed order 11, 1, 2. For example, with
		 * only TRACKING_ALLOW_LINKTOPLACE and TRACKING_RES_2_VEHICLE enabled the list becomes [11,
		 * 2].
		 */
		private void setupTargets() {
			ResourcePositionLinkHandler.getInstance().getCurrentTargets()
					.clear();

			if (PreferenceHelper.getBoolean(getActivity(),
					"TRACKING_ALLOW_LINKTOPLACE", false))
				ResourcePositionLinkHandler
						.getInstance()
						.getCurrentTargets()
						.add(Integer
								.valueOf(11));

			if (PreferenceHelper.getBoolean(getActivity(),
					"TRACKING_RES_2_MA", false))
				ResourcePositionLinkHandler
						.getInstance()
						.getCurrentTargets()
						.add(Integer.valueOf(1));

			if (PreferenceHelper.getBoolean(getActivity(),
					"TRACKING_RES_2_VEHICLE", false))
				ResourcePositionLinkHandler
						.getInstance()
						.getCurrentTargets()
						.add(Integer.valueOf(2));

		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			scanningActive = false;
		}

		/**
		 * Gives NFC events back to the activity and clears the scanning flag. Any exception from
		 * the cast or a missing activity is printed, and super.onDismiss still runs.
		 */
		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
				((ActMoment) getActivity())
						.setNFCListener((INFCActions) getActivity());
				ResourcePositionLinkHandler.getInstance().setScanning(false);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			super.onDismiss(dialog);
		}

		/**
		 * Only the first picked resource is used, and the branch order decides its role. A release
		 * saves at once with it as target. Otherwise type 12 becomes the source, type 1 becomes
		 * the source in MA-to-place, and types 11, 1 or 2 become the target. Any other type, or a
		 * missing view, is ignored.
		 */
		@Override
		public void onResourcePicked(List<Resource> pickedResources) {
			if (!pickedResources.isEmpty()) {
				Resource resource = pickedResources.get(0);
				if (isReleaseLinkMode) {
					// Builds a fresh link that keeps the source and takes the picked resource as
					// its target, then saves it as a release.
					ResourcePositionLink rpl = new ResourcePositionLink();

					rpl.setSource_oid(currentLink.getSource_oid());
					rpl.setSourceResource(currentLink.getSourceResource());

					rpl.setTarget_oid(resource.getId());
					rpl.setTargetResource(resource);

					if (formInfo != null && formInfo.getFormInstance() != null) {
						formInfo.getFormInstance().setDateFinished(
								Controller.get().clock_getCurrentTimeMillis());
						formInfo.getFormInstance().setStatus(1);
						DaoFactory.getInstance().createFormInstanceDao()
								.save(formInfo.getFormInstance());
					}

					listener.saveNewResourcePositionLink(rpl, trackingMode,
							true);
					dismiss();
					return;

				} else if (resource.getResType() == 12
						&& getView() != null) {
					// The form row is rebuilt before rendering, so it reflects the new source and
					// target pair. The MA-to-place source branch below does not rebuild it.
					currentLink.setSourceResource(resource);
					currentLink.setSource_oid(resource.getId());
					checkFormHandling((LinearLayout) getView().findViewById(
							R.id.LLRPL));
					renderSourceResourceView(getView().findViewById(
							R.id.LLRPL));

				} else if (trackingMode == MODE_MA_TO_PLACE
						&& resource.getResType() == 1
						&& getView() != null) {
					currentLink.setSourceResource(resource);
					currentLink.setSource_oid(resource.getId());
					renderSourceResourceView(getView().findViewById(
							R.id.LLRPL));
				} else if ((resource.getResType() == 11
						|| resource.getResType() == 1 || resource
						.getResType() == 2)
						&& getView() != null) {
					currentLink.setTargetResource(resource);
					currentLink.setTarget_oid(resource.getId());
					checkFormHandling((LinearLayout) getView().findViewById(
							R.id.LLRPL));
					renderTargetResourceView(getView()
							.findViewById(R.id.LLRPL));
				}

				// Enables OK as soon as both sides are set. In release mode this point is never
				// reached because of the early return above.
				if (currentLink.getSourceResource() != null
						&& currentLink.getTargetResource() != null
						&& getView() != null)
					setOkButton(getView().findViewById(R.id.LLDBLeft));
			}
		}

		/**
		 * For no external input or NFC only, both subject and object rows get the disabled
		 * background, whatever mode is passed. For the barcode settings only the icon of the row
		 * selected by mode changes. Any other value changes nothing.
		 */
		private void setupExternalAction(View layout, int mode) {
			ImageView icon = (ImageView) layout
					.findViewById(mode == SCANMODE_TARGET ? R.id.RPLObjectIV
							: R.id.RPLSubjectIV);
			int externalInputSetting = PreferenceHelper.getInt(getActivity(),
					"TRACKING_EXTERNAL_INPUT",
					SETTING_EXTERNAL_BARCODE);
			switch (externalInputSetting) {
			case SETTING_EXTERNAL_NONE:
			case SETTING_EXTERNAL_NFC:
				layout.findViewById(R.id.RPLLLObjectSubContainer)
						.setBackgroundResource(R.drawable.buttons_disabled);
				layout.findViewById(R.id.RPLLLSubjectSubContainer)
						.setBackgroundResource(R.drawable.buttons_disabled);
				break;
			case SETTING_EXTERNAL_BARCODE:
			case SETTING_EXTERNAL_NFC_AND_BARCODE:
				icon.setImageResource(R.drawable.ic_barcode_scan_white_48dp);
				break;
			}
		}

		/**
		 * The mode goes to the barcode recorder, so the scan result can be routed to the source or
		 * the target row.
		 */
		private void showExternalAction(View view, int mode) {
			int externalInputSetting = PreferenceHelper.getInt(getActivity(),
					"TRACKING_EXTERNAL_INPUT",
					SETTING_EXTERNAL_BARCODE);
			switch (externalInputSetting) {
			case SETTING_EXTERNAL_NFC:
			case SETTING_EXTERNAL_NONE:
				Toast.makeText(getActivity(),
						getCustomString(R.string.TRACKING_SETTING_NOT_ENABLED),
						Toast.LENGTH_SHORT).show();
				break;
			case SETTING_EXTERNAL_BARCODE:
			case SETTING_EXTERNAL_NFC_AND_BARCODE:
				showBarcodeScanner(view, mode);
				break;
			}
		}

		private void showBarcodeScanner(View view, int mode) {
			((ActMoment) getActivity()).doBarcodeRecording(mode, null, view);
		}

		/**
		 * In MA-to-place every type-1 resource is offered. Otherwise either all type-12 resources
		 * are offered, or only the sources of open links whose target is the user's own parkey.
		 * For example, two open links give two entries.
		 */
		private void showSourcePicker() {
			ResourceDialogHandler.ResourceListPickerDialog resourcePicker = ResourceDialogHandler.ResourceListPickerDialog
					.newInstance(this);

			int resourceType = -1;
			List<Resource> resources = new ArrayList<Resource>();
			if (trackingMode == MODE_MA_TO_PLACE) {
				resources.addAll(ResourceDataHandler.getInstance()
						.getResourcesForType(1));
				resourceType = 1;
			} else {
				boolean allowAllResources = PreferenceManager
						.getDefaultSharedPreferences(getActivity()).getBoolean(
								"TRACKING_ALLOW_SOURCEALLRESOURCES",
								false);
				if (!allowAllResources) {
					// use own items
					List<ResourcePositionLink> rpls = ResourcePositionLinkHandler
							.getInstance().getOpenResourceLinksForTarget(
									ResourceDataHandler.getInstance()
											.getParkey());
					for (ResourcePositionLink rpl : rpls) {
						resources.add(rpl.getSourceResource());
					}
				} else {
					resources.addAll(ResourceDataHandler.getInstance()
							.getResourcesForType(12));
				}
				resourceType = 12;
			}
			resourcePicker.setResources(resources, resourceType);
			resourcePicker.show(getActivity().getSupportFragmentManager(),
					"frag_choose_sources");
		}

		/**
		 * Collects resources of every enabled target type in the order 1, 11, 2, which differs
		 * from setupTargets, and counts the enabled types in mode. For example, RES_2_MA plus
		 * RES_2_VEHICLE gives mode 2 and type -1; with none enabled the list is empty and the type
		 * is -1.
		 */
		private void showTargetPicker() {

			ResourceDialogHandler.ResourceListPickerDialog resourcePicker = ResourceDialogHandler.ResourceListPickerDialog
					.newInstance(this);

			int resourceType = -1;
			int mode = 0;
			List<Resource> resources = new ArrayList<Resource>();
			if (PreferenceHelper.getBoolean(getActivity(),
					"TRACKING_RES_2_MA", false)) {
				resources.addAll(ResourceDataHandler.getInstance()
						.getResourcesForType(1));
				resourceType = 1;
				mode++;
			}
			if (PreferenceHelper.getBoolean(getActivity(),
					"TRACKING_ALLOW_LINKTOPLACE", false)) {
				resources.addAll(ResourceDataHandler.getInstance()
						.getResourcesForType(11));
				if (resourceType == -1)
					resourceType = 11;
				mode++;
			}
			if (PreferenceHelper.getBoolean(getActivity(),
					"TRACKING_RES_2_VEHICLE", false)) {
				resources.addAll(ResourceDataHandler.getInstance()
						.getResourcesForType(2));
				if (resourceType == -1)
					resourceType = 2;
				mode++;
			}

			// a single resource type only if exactly one target type is enabled
			if (mode > 1)
				resourceType = -1;

			resourcePicker.setResources(resources, resourceType);
			resourcePicker.show(getActivity().getSupportFragmentManager(),
					"frag_choose_targets");
		}

		/**
		 * Requires a non-null source resource. It restyles the source row as active and renders
		 * the source with the subject description. While onCreateView is still running getView()
		 * returns null, so the OK check at the end has no effect there, and onCreateView enables
		 * OK itself.
		 */
		public void renderSourceResourceView(View linkLayout) {
			linkLayout.findViewById(R.id.RPLLLSubjectSubContainer)
					.setBackgroundResource(R.drawable.buttons_main);
			linkLayout.findViewById(R.id.RPLIBSubjectManually)
					.setBackgroundResource(R.drawable.buttons_main);

			setupExternalAction(linkLayout, SCANMODE_SOURCE);
			linkLayout.findViewById(R.id.LLSourceInfoContainer).setVisibility(View.VISIBLE);

			LinearLayout ll = (LinearLayout) linkLayout
					.findViewById(R.id.LLSubjectInfo);
			ResourceGuiRenderer.renderResourceMainView(
					currentLink.getSourceResource(),
					currentLink.getSubjectDesc(), ll, getActivity(),
					2, false);

			((ImageView) ll.findViewById(R.id.resourceRightImage))
					.setImageResource(R.drawable.ic_check_circle_green_18dp);

			// The details click is wired only when the resource reports details.
			if (currentLink.getSourceResource().hasDetails())
				linkLayout.findViewById(R.id.LLSubjectInfo).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								((ActMoment) getActivity())
										.onResourceOptionClick(currentLink
												.getSourceResource(), v);
							}
						});

			if (currentLink.getSourceResource() != null
					&& currentLink.getTargetResource() != null
					&& getView() != null)
				setOkButton(getView().findViewById(R.id.LLDBLeft));
		}

		/**
		 * Mirrors renderSourceResourceView for the target, using the object description, and
		 * likewise requires a non-null target resource.
		 */
		public void renderTargetResourceView(View linkLayout) {
			linkLayout.findViewById(R.id.RPLLLObjectSubContainer)
					.setBackgroundResource(R.drawable.buttons_main);
			linkLayout.findViewById(R.id.RPLIBObjectManually)
					.setBackgroundResource(R.drawable.buttons_main);

			setupExternalAction(linkLayout, SCANMODE_TARGET);

			LinearLayout ll = (LinearLayout) linkLayout
					.findViewById(R.id.LLObjectInfo);
			ll.setVisibility(View.VISIBLE);
			ResourceGuiRenderer.renderResourceMainView(
					currentLink.getTargetResource(),
					currentLink.getObjectResDesc(), ll, getActivity(),
					2, false);

			((ImageView) ll.findViewById(R.id.resourceRightImage))
					.setImageResource(R.drawable.ic_check_circle_green_18dp);

			if (currentLink.getTargetResource().hasDetails())
				linkLayout.findViewById(R.id.LLObjectInfo).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								((ActMoment) getActivity())
										.onResourceOptionClick(currentLink
												.getTargetResource(), v);
							}
						});

			if (currentLink.getSourceResource() != null
					&& currentLink.getTargetResource() != null
					&& getView() != null)
				setOkButton(getView().findViewById(R.id.LLDBLeft));
		}

		/**
		 * Activates OK only when no mandatory form exists or all mandatory values are present.
		 * Otherwise the button keeps its inactive look and has no listener.
		 */
		private void setOkButton(View mButton) {

			if (!obligatoryForm || checkFormValues()) {
				mButton.setBackgroundResource(R.drawable.selector_chosen);

				((ImageView) mButton.findViewById(R.id.DBImageLeft))
						.setImageResource(R.drawable.ic_check_circle_white_48dp);
				((TextView) mButton.findViewById(R.id.LLDBLeft)
						.findViewById(R.id.DBTextLeft))
						.setTextAppearance(getActivity(),
								R.style.myTextViewStyleBold);

				mButton.findViewById(R.id.LLDBLeft).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								currentView = v;

								Resource backResource = currentLink
										.getTargetResource();

								// Outside MA-to-place, a release does not save here. It opens the
								// release menu when linking to places is allowed, or goes straight
								// to GPS handling, and those paths save a new link later.
								if (isReleaseLinkMode
										&& trackingMode != MODE_MA_TO_PLACE) {
									SharedPreferences prefs = PreferenceManager
											.getDefaultSharedPreferences(getActivity());

									boolean linkToPlaceAllowed = prefs
											.getBoolean(
													"TRACKING_ALLOW_LINKTOPLACE",
													false);

									if (linkToPlaceAllowed) {
										showReleaseLinkMenu(v);
									} else {
										doGPSHandling(v);
									}
								} else {

									// In an MA-to-place release the target is removed from the
									// link before saving. The shared release flag and active place
									// link are reset as well.
									if (isReleaseLinkMode) {
										currentLink.setTargetResource(null);
										currentLink.setTarget_oid(null);
										ResourcePositionLinkHandler
												.getInstance().setRelease(false);
										ResourcePositionLinkHandler
												.getInstance()
												.setActivePlaceLink(null);
									}
									if (formInfo != null
											&& formInfo.getFormInstance() != null) {
										formInfo.getFormInstance()
												.setDateFinished(
														Controller
																.get()
																.clock_getCurrentTimeMillis());
										formInfo.getFormInstance().setStatus(1);
										DaoFactory
												.getInstance()
												.createFormInstanceDao()
												.save(formInfo
														.getFormInstance());
									}

									// A position is attached only in MA-to-place. Any GPS failure
									// is printed and skipped, so the link is still saved without
									// coordinates.
									try {

										GPSPositionHandler h = GPSPositionHandler
												.getInstance(getActivity());
										h.checkActPos();
										Location l = h.getCurrentPosition();

										if (trackingMode == MODE_MA_TO_PLACE
												&& l != null) {
											currentLink.setLatitude(l
													.getLatitude());
											currentLink.setLongitude(l
													.getLongitude());

										}

									} catch (Exception e) {
										e.printStackTrace();
									}

									listener.saveNewResourcePositionLink(
											currentLink, trackingMode,
											isReleaseLinkMode);
									SharedPreferences prefs = PreferenceManager
											.getDefaultSharedPreferences(getActivity());
									// Quick-link closing applies when PLACE_QUICKLINK is true and
									// PLACE_ALLOW_LINK_IN_LIST is false, that second one
									// defaulting to true. During a release it suppresses reopening
									// the options dialog.
									boolean closeDrViaQuickLink = prefs
											.getBoolean(
													"PLACE_QUICKLINK",
													false)
											&& !prefs
													.getBoolean(
															"PLACE_ALLOW_LINK_IN_LIST",
															true);
									if (backToOptions && backResource != null
											&& !(closeDrViaQuickLink && isReleaseLinkMode))
										listener.showResourceOptionDialog(backResource);
									dismiss();
									// Reset after dismiss so that a click arriving late on this
									// instance is not treated as a release.
									isReleaseLinkMode = false;
								}
							}
						});
			}
		}

		/**
		 * Removes any earlier form row first, so repeated calls after each pick do not stack rows.
		 * A form applies only in release mode or when both ids are set. Returns true only when a
		 * row was added.
		 */
		private boolean checkFormHandling(LinearLayout lloutervalues) {
			View viewAtl = lloutervalues.findViewById(R.id.LLValueListItemMain);
			if (viewAtl != null) {
				lloutervalues.removeView(viewAtl);
			}

			if (isReleaseLinkMode
					|| (currentLink.getSource_oid() != null && currentLink
							.getTarget_oid() != null)) {

				Log.i("RESLINKFORMS",
						" DATE VALID LINK: "
								+ DateHelpers.getDateTimeFromTime(
										currentLink.getDate_valid(),
										getActivity()));

				// Takes the first form description for input mode 4, with sub-mode 8 when
				// releasing and 4 otherwise. An existing instance is looked up by this link's id
				// and the description id.
				List<FormDescription> formDescs = FormDataHandler
						.getInstance()
						.getFormDescriptionsForInputMode(
								getActivity(),
								4,
								isReleaseLinkMode ? 8 : 4);

				if (formDescs != null && formDescs.size() > 0) {
					formInfo = new FormInfo();
					formInfo.setFormDescription(formDescs.get(0));

					formInfo.setFormInstance(DaoFactory
							.getInstance()
							.createFormInstanceDao()
							.getTrackingResFormInstanceByDescIdAndLastDate(
									currentLink.getId(),
									formInfo.getFormDescription().getId()));
					if (formInfo.getFormInstance() != null)
						formInfo.setValues(DaoFactory.getInstance()
								.createValueDao()
								.getValuesForFormId(
										formInfo.getFormInstance().getId()));

					obligatoryForm = formInfo.getFormDescription()
							.getMandatoryDescriptions() != null
							&& !formInfo.getFormDescription()
									.getMandatoryDescriptions().isEmpty();

					// The row's end icon shows a check when an instance already exists and a
					// chevron otherwise.
					LinearLayout ll = ViewHelpers.createExtendedListLayout(
							getActivity(), R.drawable.selector_main,
							getCustomString(R.string.Menu_Werte),
							R.style.myTextViewStyleBold, null, -1,
							R.drawable.ic_clipboard_text_white_48dp,
							formInfo.getFormInstance() != null ? R.drawable.ic_check_circle_white_48dp
									: R.drawable.ic_chevron_right_white_24dp);
					ll.setClickable(true);

					if (obligatoryForm && checkFormValues()) {
						ll.findViewById(R.id.listImageValue).setVisibility(
								View.VISIBLE);
						((ImageView) ll.findViewById(R.id.listImageValue)).setImageResource(
								R.drawable.ic_check_circle_white_48dp);

					}

					ll.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

							// Creates the instance on first click, with a new UUID, status 0,
							// active and the current time. It then ties the instance to this link
							// and, depending on mode, to the driver-assigned vehicle or to the
							// target as cost resource.
							if (formInfo.getFormInstance() == null) {
								formInfo.setFormInstance(new FormInstance(
										UUID.randomUUID(),
										formInfo.getFormDescription().getId(),
										0, true,
										null, Controller.get()
												.clock_getCurrentTimeMillis()));
							}

							formInfo.getFormInstance().setRes_link_oid(
									currentLink.getId());

							if (trackingMode == MODE_VEHICLE)
								formInfo.getFormInstance().setV_oid(
										((MomentApp) getActivity()
												.getApplication())
												.getCurrentDriverAssignmentResourceId());

							if (trackingMode == MODE_MA_TO_PLACE)
								formInfo.getFormInstance().setCost_resource_oid(
										currentLink.getTarget_oid());

							formInfo.getFormInstance().setR_oid(
									ResourceDataHandler.getInstance()
											.getParkey());

							// Saved before the activity starts, so ActFormInstance can load it by
							// the id passed as NEXTSTATE.
							DaoFactory.getInstance()
									.createFormInstanceDao()
									.save(formInfo.getFormInstance());

							Intent i = new Intent(getActivity(),
									ActFormInstance.class);
							Bundle b = new Bundle();
							b.putSerializable("NEXTSTATE", formInfo
									.getFormInstance().getId());
							i.putExtras(b);

							// Request code 30 marks a release and 31 a link. The dialog is
							// dismissed here, so any further step starts from that activity
							// result.
							getActivity().startActivityForResult(
									i,
									isReleaseLinkMode ? 30 : 31);

							dismiss();
						}
					});

					lloutervalues.addView(ll);
					return true;
				}

			} else {
				return false;
			}
			return false;
		}

		/**
		 * Called only when obligatoryForm is true, which implies formInfo is set. It returns false
		 * when no instance exists or the mandatory list is empty. For example, 3 mandatory fields
		 * with one missing a value give false.
		 */
		private boolean checkFormValues() {

			boolean formValuesComplete = false;
			FormDescription fdesc = formInfo.getFormDescription();

			if (fdesc != null && formInfo.getFormInstance() != null) {
				List<ValueDescription> mandDescs = formInfo
						.getFormDescription().getMandatoryDescriptions();

				// complete only if every mandatory description has a value
				formValuesComplete = !mandDescs.isEmpty();
				for (ValueDescription vdesc : mandDescs) {
					if (formInfo.getValuesForDescription(vdesc.getId())
							.isEmpty()) {
						formValuesComplete = false;
						break;
					}
				}
			}

			return formValuesComplete;
		}

		/**
		 * Needs the app's GPS handler to start, and shows a toast otherwise. A result of 2 ends
		 * here with nothing more shown, and 0 opens the no-GPS dialog. Results 1 and 3 show their
		 * toast, and these and any other value fall through to the fallback menu.
		 */
		private void doGPSHandling(View v) {
			if (!((MomentApp) getActivity().getApplication())
					.startGPSPositionHandler()) {
				Toast.makeText(getActivity(),
						getCustomString(R.string.CLIENT_GPS_NOK),
						Toast.LENGTH_SHORT).show();
				return;
			}

			int res = ((MomentApp) getActivity().getApplication())
					.getGPSPositionHandler().requestGPSPositionDialog(
							(ActMoment) getActivity(), messageHandler, true);

			if (res == 2)
				return;
			if (res == 0) {
				GeneralDialogs.NoGPSDialog gpsdialog = GeneralDialogs.NoGPSDialog.newInstance();
				gpsdialog.show(getActivity().getSupportFragmentManager(),
						"fragment_nogps");
				return;
			}
			if (res == 1)
				Toast.makeText(getActivity(),
						getCustomString(R.string.T_addressNoOwn),
						Toast.LENGTH_SHORT).show();
			else if (res == 3)
				Toast.makeText(getActivity(),
						getCustomString(R.string.GPS_ACCURACY_INFO),
						Toast.LENGTH_SHORT).show();

			showFallbackMenu(v);

		}

		/**
		 * Offers three actions. "id:loc" asks the service, via request 9 with the source id, for a
		 * position, showing a wait dialog that messageHandler hides when the reply comes.
		 * "id:record" opens a geocoding address picker that needs coordinates and answers through
		 * onAddressPicked. "id:back" matches no branch, so nothing further is done.
		 */
		private void showFallbackMenu(View v) {
			QuickActionBar actions = new QuickActionBar(getActivity());
			actions.setViewMode(3);

			QuickAction q = new QuickAction(getActivity(), "id:loc",
					R.drawable.ic_my_location_blue, getCustomString(
							R.string.REQUEST_LASTKNONWPOS));
			q.setShowSeperator(false);
			actions.addQuickAction(q);

			q = new QuickAction(getActivity(), "id:record",
					R.drawable.ic_clipboard_text_blue_48dp,
					getCustomString(R.string.DH_InputManual));
			q.setShowSeperator(true);
			actions.addQuickAction(q);

			q = new QuickAction(getActivity(), "id:back",
					R.drawable.ic_arrow_left_bold_circle_blue_48dp,
					getCustomString(R.string.Menu_Back));
			q.setShowSeperator(false);
			actions.addQuickAction(q);

			actions.show(v);
			actions.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

				@Override
				public void onQuickActionClicked(QuickActionWidget widget,
						int position) {
					String id = widget.getQuickAction(position).getId();
					if (id.equals("id:loc")) {
						((MomentApp) getActivity().getApplication())
								.doMomentServiceRequest(
										9,
										messageHandler, currentLink
												.getSource_oid());
						((ActMoment) getActivity()).showWaitDialog(null, true);
					} else if (id.equals("id:record")) {
						PickerDialogHandler.AddressPickerDialog addrdialog = PickerDialogHandler.AddressPickerDialog
								.newInstance(ResourcePositionLinkDialog.this);
						addrdialog.setDoGeoCoding(true);
						addrdialog.setNeedLatLong(true);
						addrdialog.setAccuracyLevel(1);

						addrdialog.show(
								getActivity().getSupportFragmentManager(),
								"addresspicker");
					}
				}
			});
		}

		/**
		 * Used only for releases outside MA-to-place when linking to places is allowed. Own
		 * position goes through doGPSHandling anchored at the OK view. Picking a type-11 resource
		 * returns through onResourcePicked, whose release branch saves it as the new target.
		 */
		private void showReleaseLinkMenu(View v) {
			QuickActionBar actions = new QuickActionBar(getActivity());
			actions.setViewMode(3);

			QuickAction q = new QuickAction(getActivity(), "id:loc",
					R.drawable.ic_my_location_blue,
					getCustomString(R.string.T_addressOwnPos));
			q.setShowSeperator(false);
			actions.addQuickAction(q);

			q = new QuickAction(getActivity(), "id:chooseplace",
					R.drawable.ic_clipboard_text_blue_48dp,
					getCustomString(R.string.PLACE_MANUAL));
			q.setShowSeperator(true);
			actions.addQuickAction(q);

			q = new QuickAction(getActivity(), "id:back",
					R.drawable.ic_arrow_left_bold_circle_blue_48dp,
					getCustomString(R.string.Menu_Back));
			q.setShowSeperator(false);
			actions.addQuickAction(q);

			actions.show(v);
			actions.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

				@Override
				public void onQuickActionClicked(QuickActionWidget widget,
						int position) {
					String id = widget.getQuickAction(position).getId();
					if (id.equals("id:loc")) {
						doGPSHandling(currentView);
					} else if (id.equals("id:chooseplace")) {
						ResourceDialogHandler.ResourceListPickerDialog resourcePicker = ResourceDialogHandler.ResourceListPickerDialog
								.newInstance(ResourcePositionLinkDialog.this);
						resourcePicker
								.setResources(
										ResourceDataHandler
												.getInstance()
												.getResourcesForType(11),
										11);
						resourcePicker.show(
								getActivity().getSupportFragmentManager(),
								"placepicker");

					}
				}
			});
		}

		/**
		 * Saves only when both coordinates are non-zero. An address with either coordinate exactly
		 * 0 is ignored and the dialog stays open. The saved link keeps the source, carries the
		 * address position and is marked as a release.
		 */
		@Override
		public void onAddressPicked(ResourceAddress address) {

			if (address.getLatitude() != 0 && address.getLongitude() != 0) {
				ResourcePositionLink rpl = new ResourcePositionLink();

				rpl.setSource_oid(currentLink.getSource_oid());
				rpl.setSourceResource(currentLink.getSourceResource());

				rpl.setLongitude(address.getLongitude());
				rpl.setLatitude(address.getLatitude());

				if (formInfo != null && formInfo.getFormInstance() != null) {
					formInfo.getFormInstance().setDateFinished(
							Controller.get().clock_getCurrentTimeMillis());
					formInfo.getFormInstance().setStatus(1);
					DaoFactory.getInstance().createFormInstanceDao()
							.save(formInfo.getFormInstance());
				}
				listener.saveNewResourcePositionLink(rpl, trackingMode, true);
				dismiss();
			}
		}

		@Override
		public void handleNFCWrite(String text, boolean isRetry) {
			// has not to be implemented.

		}

		/**
		 * Ignores an empty card id or a missing view. The card maps to a resource id, and a
		 * type-12 match is tried as the source first; the target lookup below is the fallback.
		 * Either way, the source or target is set, the form row is rebuilt and the row is
		 * rendered.
		 */
		@Override
		public void handleNFCData(String cardId, TextRecord firstRecord) {
			if (cardId != null && !cardId.isEmpty()
					&& getView() != null) {
				IdentifierAssignment ia = ResourceDataHandler.getInstance()
						.getIdentifierForCardId(cardId);

				int messageId = R.string.PLACE_NOTFOUND;
				Resource res = null;

				boolean isSource = false;

				boolean showMessage = false;

				if (ia != null) {
					// look up the card among the consumable resources
					List<Resource> resList = ResourceDataHandler
							.getInstance().getResourcesForType(12);
					for (Resource r : resList) {
						if (r.getId().equals(ia.getR_oid())) {
							res = r;
							isSource = true;
							break;
						}
					}

					boolean allowAllResources = PreferenceManager
							.getDefaultSharedPreferences(getActivity())
							.getBoolean(
									"TRACKING_ALLOW_SOURCEALLRESOURCES",
									false);

					// Unless all resources are allowed, a type-12 match counts only when it is the
					// source of an open link to the user's parkey. Otherwise res becomes null and
					// showMessage is set, and the target lookup below still runs, so such a card
					// can end up as the target.
					if (!allowAllResources && res != null) {
						// use own items
						Resource ownRes = null;
						List<ResourcePositionLink> rpls = ResourcePositionLinkHandler
								.getInstance()
								.getOpenResourceLinksForTarget(
										ResourceDataHandler.getInstance()
												.getParkey());
						for (ResourcePositionLink rpl : rpls) {
							if (rpl.getSource_oid().equals(ia.getR_oid())) {
								ownRes = rpl.getSourceResource();
								break;
							}
						}

						showMessage = ownRes == null;
						res = ownRes;
					}

					// Runs only when at least one target type is enabled. The card's resource id
					// is looked up once per enabled type until one lookup succeeds.
					if (res == null) {
						// fall back to the resource as a link target
						for (Integer i : ResourcePositionLinkHandler
								.getInstance().getCurrentTargets()) {
							res = ResourceDataHandler.getInstance()
									.getResource(ia.getR_oid());
							if (res != null) {
								isSource = false;
								break;
							}
						}
					}
				}

				if (res != null) {
					if (isSource) {
						currentLink.setSourceResource(res);
						currentLink.setSource_oid(res.getId());
						checkFormHandling((LinearLayout) getView().findViewById(
								R.id.LLRPL));
						renderSourceResourceView(getView().findViewById(
								R.id.LLRPL));

					} else {
						currentLink.setTargetResource(res);
						currentLink.setTarget_oid(res.getId());
						checkFormHandling((LinearLayout) getView().findViewById(
								R.id.LLRPL));
						renderTargetResourceView(getView().findViewById(
								R.id.LLRPL));
					}
				} else {
					// The toast is PLACE_NOTFOUND by default, or NOT_IN_MY_RESSOURCES when a
					// source was filtered out and no target was found either.
					if (showMessage) {
						messageId = R.string.NOT_IN_MY_RESSOURCES;
					}
					Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT)
							.show();
				}
				// After every handled card the shared scanning flag drops to false. This dialog
				// stays the NFC listener until it is dismissed.
				nfcMode = -1;
				ResourcePositionLinkHandler.getInstance().setScanning(false);

			}

		}

		@Override
		public void handleNFCClear(String text, boolean isRetry) {
			// has not to be implemented
		}
	}
}
