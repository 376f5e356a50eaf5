/*
 * Shows the home dashboard. initGui lays out a time header, the OverviewFragment (inline in
 * portrait, as the static side panel in landscape) and a grid of module buttons, which
 * initActivityData fills through the ModuleViewHandler singleton from the MODULE_KEYS settings. A
 * grid click goes to openModule, which starts the module's activity or shows its dialog; these
 * report back through the listener methods below, which save through DaoFactory, start a sync and
 * call refreshRelatedViews. Web service answers arrive on overviewHandler, which handles its own
 * message codes and passes the rest to messageHandler. onResume refreshes the grid and starts
 * ModuleViewHandler's timer, which onPause stops.
 */
package cydania.g360.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import cydania.g360.R;
import cydania.g360.chat.ChatController;
import cydania.g360.config.MomentConfig;
import cydania.g360.cydania.ActCydania;
import cydania.g360.data.ModuleInitializer;
import cydania.g360.data.assettracking.ResourcePositionLink;
import cydania.g360.data.driving.DriverAssignment;
import cydania.g360.data.driving.VehicleInfo;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.state.ResourceStateInfo;
import cydania.g360.data.walkthrough.WalkthroughCategory;
import cydania.g360.data.walkthrough.WalkthroughListener;
import cydania.g360.data.walkthrough.WalkthroughModel;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.dialog.ExternalFileDialogHandler;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.ResourcePositionLinkHandler;
import cydania.g360.gui.dialog.VehicleDialogHandler;
import cydania.g360.gui.fragments.OverviewFragment;
import cydania.g360.interfaces.IVehicleDialogListener;
import cydania.g360.logic.MomentWebService;
import cydania.g360.logic.datahandler.ExternalFileStorageHandler;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.ModuleViewHandler;
import cydania.g360.logic.datahandler.ProjectData;
import cydania.g360.logic.datahandler.ProjectTimeHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.broadcast.BroadcastException;
import dravaria.android.aMobis.dualClient.Controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The dashboard: the module buttons of ModuleViewHandler and the OverviewFragment (last sync,
 * sync and upgrade). A module button opens the screen or dialog of its module.
 */
public class ActOverview extends ActMoment implements IVehicleDialogListener,
		ResourceDialogHandler.IOnResourceOptionPickedListener, ExternalFileDialogHandler.ExternalFileStorageListener
{
	/**
	 * Each key is a module setting and the map key for initModules; the entries go into a HashMap,
	 * so this order is not kept.
	 */
	private static final String[] MODULE_KEYS = {MomentConfig.KEY_MODULE_TIMERECORDING_ACTIVE,
			MomentConfig.KEY_MODULE_TIME4TEAMS_ACTIVE, MomentConfig.KEY_MODULE_DRIVING_ACTIVE,
			MomentConfig.KEY_MODULE_TASK_ACTIVE, MomentConfig.KEY_MODULE_TOUR_ACTIVE,
			MomentConfig.KEY_MODULE_PROJECTTIME_ACTIVE, MomentConfig.KEY_MODULE_POOL_ACTIVE,
			MomentConfig.KEY_MODULE_PLACES, MomentConfig.KEY_MODULE_RES_TRACKING, MomentConfig.KEY_MODULE_FORMS_ACTIVE,
			MomentConfig.KEY_MODULE_CHAT_ACTIVE, MomentConfig.KEY_MODULE_MAPS, MomentConfig.KEY_MODULE_DOCUMENTS,
			MomentConfig.KEY_MODULE_EXTERNAL_STORAGE, MomentConfig.KEY_MODULE_CYDANIA};

	private GridView moduleView;
	/**
	 * Created lazily by getOverviewFragment and used both for the portrait container and for the
	 * landscape side panel.
	 */
	private OverviewFragment overviewFragment;
	/**
	 * Set through setProjectData; it receives the form filled under request code 155.
	 */
	private ProjectData projectData;

	private final Handler overviewHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// 19 and 1 reload state models and forms after a config reload
			if(msg.what == 19)
			{
				doMomentWebServiceRequest(getHandler(), 1, null, false);
			}
			else if(msg.what == 1)
			{
				// Request 3 follows only while the forms module is on.
				if(MomentApp.getBooleanSetting(MomentConfig.KEY_MODULE_FORMS_ACTIVE, ActOverview.this))
					doMomentWebServiceRequest(getHandler(), 3, null, false);
			}
			else if(msg.what == 22)
			{
				Toast.makeText(ActOverview.this, getCustomString(R.string.OVFORMS_NEWFORMS), Toast.LENGTH_SHORT).show();
			}
			// vehicle info answered
			else if(msg.what == 32)
			{
				hideWaitDialog();
				// msg.obj is a VehicleInfo here and is stored on the application before the
				// choice.
				VehicleInfo vi = (VehicleInfo) msg.obj;
				((MomentApp) getApplication()).setVehicleInfo(vi);
				// A vehicle assigned open to another user than the logged-in one shows a warning;
				// otherwise it is taken at once.
				if(vi.getOpenAssignedUser() != null && !vi.getOpenAssignedUser().equals(ResourceDataHandler.getInstance().getParkey()))
				{
					showDialogFragment(VehicleDialogHandler.newInstance(VehicleDialogHandler.DIALOG_VEHICLE_OPEN_ASSIGNMENT_WARN, ActOverview.this), "dialog_vehicle_warn");
				}
				else
				{
					onNewVehicleChosen(vi.getId());
				}
			}
			// no vehicle info: the vehicle is taken without it
			else if(msg.what == 33)
			{
				hideWaitDialog();
				// msg.obj is the vehicle id here; a VehicleInfo holding only that id is stored.
				UUID vehicleId = (UUID) msg.obj;
				((MomentApp) getApplication()).setVehicleInfo(new VehicleInfo(vehicleId));
				onNewVehicleChosen(vehicleId);
			}
			// open state info of a user
			else if(msg.what == 34)
			{
				hideWaitDialog();
				handleResourceStateInfoCall(msg);
			}
			else if(msg.what == 35 || msg.what == 1000)
			{
				// These codes only close the wait dialog.
				hideWaitDialog();
			}
			// open state closed or not
			else if(msg.what == 36 || msg.what == 37)
			{
				hideWaitDialog();
				((MomentApp) getApplication()).doSync();
				refreshRelatedViews();
			}
			else
			{
				// Any other code goes to the shared messageHandler.
				messageHandler.handleMessage(msg);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Nothing more runs when the activity is already finishing after super.onCreate.
		if(isFinishing())
			return;
		// the task list replaces the dashboard when the settings ask for it
		if(MomentApp.getBooleanSetting(MomentConfig.KEY_TASKS_REDIRECT, this))
		{
			startActivity(new Intent(this, ActTaskList.class));
			finish();
			return;
		}
		// News or onboarding only on a fresh start, not on recreation.
		if(savedInstanceState == null)
			showNewsOrOnboarding();
	}

	@Override
	protected void initGui(int orientation)
	{
		setContentView(R.layout.time_header);
		LinearLayout timeHeader = (LinearLayout) findViewById(R.id.LLTimeHeader);
		setContentView(R.layout.layoutcontainer);
		LinearLayout mainBody = (LinearLayout) findViewById(R.id.LLMainBody);
		// The header found in the first layout is added to the main body of the second.
		mainBody.addView(timeHeader);

		// in landscape the overview stands in the side panel (getStaticFragment)
		Fragment shownOverview = getSupportFragmentManager().findFragmentByTag("frag_overview");
		if(orientation != Configuration.ORIENTATION_LANDSCAPE)
		{
			FrameLayout overviewContainer = new FrameLayout(this);
			// The container takes the id of the attached overview so the fragment finds its
			// container again; otherwise a new id is generated.
			overviewContainer.setId(shownOverview != null ? shownOverview.getId() : View.generateViewId());
			mainBody.addView(overviewContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			if(shownOverview != null)
			{
				// an overview that is already attached gets its view again in the new container
				overviewFragment = (OverviewFragment) shownOverview;
				getSupportFragmentManager().beginTransaction().detach(shownOverview).attach(shownOverview).commit();
			}
			else
				getSupportFragmentManager().beginTransaction()
						.replace(overviewContainer.getId(), getOverviewFragment(), "frag_overview").commit();
		}
		else if(shownOverview != null)
		{
			// In landscape a tagged overview is removed at once with commitNow, and the field is
			// cleared when it was that instance, so getOverviewFragment builds a new one for the
			// side panel.
			getSupportFragmentManager().beginTransaction().remove(shownOverview).commitNow();
			if(overviewFragment == shownOverview)
				overviewFragment = null;
		}

		moduleView = new GridView(this);
		// Two columns in landscape or on a large screen, one otherwise.
		moduleView.setNumColumns(orientation == Configuration.ORIENTATION_LANDSCAPE
				|| ((MomentApp) getApplication()).isLargeScreen() ? 2 : 1);
		mainBody.addView(moduleView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
		moduleView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				openModule(ModuleViewHandler.getInstance().getModuleListAdapter().getItem(position).getId());
			}
		});
	}

	@Override
	protected void initActivityData()
	{
		// without a running Controller checkMomentService already went back to the login
		if(isFinishing())
			return;
		Map<String, ModuleInitializer> modules = new HashMap<String, ModuleInitializer>();
		boolean hideTime = MomentApp.getBooleanSetting(MomentConfig.KEY_TIME_RECORDING_HIDE_MODULE, this);
		for(String key : MODULE_KEYS)
		{
			// hide applies only to the two time modules and only when the hide setting is on; e.g.
			// with it on, the time recording key gets true and the tasks key false.
			boolean hide = hideTime && (key.equals(MomentConfig.KEY_MODULE_TIMERECORDING_ACTIVE)
					|| key.equals(MomentConfig.KEY_MODULE_TIME4TEAMS_ACTIVE));
			modules.put(key, new ModuleInitializer(ModuleViewHandler.getModuleNameForKey(this, key),
					MomentApp.getBooleanSetting(key, this), hide));
		}
		ModuleViewHandler handler = ModuleViewHandler.getInstance();
		// The adapter is bound to the grid before initModules fills it.
		handler.initAdapter(this, moduleView);
		handler.initModules(modules, PreferenceHelper.getString(this, MomentConfig.KEY_GENERAL_MODULE_SORTING,
				ModuleViewHandler.DEFAULT_SORTING), MomentApp.getBooleanSetting(MomentConfig.KEY_GENERAL_HIDE_MODULE_ICONS, this), this);
		initTimeHeader();
	}

	@Override
	protected void initMenu()
	{
		TextView tv = (TextView) findViewById(R.id.ABInfoText);
		// The info text is set only when the layout has it.
		if(tv != null)
			tv.setText(getCustomString(R.string.Menu_Overview));
		findViewById(R.id.LLABOptions).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// With GENERAL_SHOW_MENU off, the menu sits behind the admin password view.
				if(!PreferenceHelper.getBoolean(ActOverview.this, "GENERAL_SHOW_MENU", true))
					showAdminPWView(2);
				else
					showMenu(v);
			}
		});
	}

	@Override
	protected void onNavigationDrawerInit()
	{
		// The home image opens the navigation drawer.
		super.setNavigationClickView(findViewById(R.id.ABImageHome));
	}

	@Override
	protected String getActivityName()
	{
		return getCustomString(R.string.Menu_Overview);
	}

	@Override
	public Handler getHandler()
	{
		return overviewHandler;
	}

	/**
	 * In landscape the overview stands in the static side panel.
	 */
	@Override
	protected Fragment getStaticFragment()
	{
		return isLandscape ? getOverviewFragment() : null;
	}

	private OverviewFragment getOverviewFragment()
	{
		// One instance is kept for the life of the activity.
		if(overviewFragment == null)
			overviewFragment = OverviewFragment.newInstance((MomentApp) getApplication());
		return overviewFragment;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		if(isFinishing())
			return;
		// The grid is refreshed, the module timer started, and any screen asked for by another one
		// opened.
		ModuleViewHandler.getInstance().updateAdapter();
		ModuleViewHandler.getInstance().startTimer();
		showRequestedScreen();
	}

	/**
	 * Opens the report or the task list that another screen asked for on its way home.
	 */
	private void showRequestedScreen()
	{
		MomentApp app = (MomentApp) getApplication();
		// Each flag is reset before its screen opens, so it fires once; the report wins when both
		// are set.
		if(app.showReportOnResume)
		{
			app.showReportOnResume = false;
			Intent report = new Intent(this, ActReport.class);
			ResourceStateInfo rsi = ResourceDataHandler.getInstance().getCurrentResourceStateInfo();
			// USER is passed only when there is a current resource state.
			if(rsi != null)
				report.putExtra("USER", rsi.getResource().getId());
			report.putExtra("MODE", ActReport.MODE_TIMERECORDING_DAY);
			startActivity(report);
		}
		else if(app.showTaskListOnResume)
		{
			app.showTaskListOnResume = false;
			app.showTaskList(this);
		}
	}

	@Override
	protected void onPause()
	{
		// The timer started in onResume stops here.
		ModuleViewHandler.getInstance().stopTimer();
		super.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// the attribute form of a new project was filled
		if(requestCode == 155 && projectData != null)
			projectData.formInfo = FormDataHandler.getInstance().getCurrentFormInfo();
		refreshRelatedViews();
	}

	@Override
	public void actionSync(int arg0, int arg1, Bundle arg2) throws BroadcastException
	{
		super.actionSync(arg0, arg1, arg2);
		// a sync that ended successfully shows its time as the last sync
		if(arg0 == 101 && arg1 == 3 && overviewFragment != null && overviewFragment.isResumed())
			overviewFragment.updateLastSync();
	}

	@Override
	public void refreshRelatedViews()
	{
		super.refreshRelatedViews();
		// The module grid and, while resumed, the last sync of the overview are updated.
		ModuleViewHandler.getInstance().updateAdapter();
		if(overviewFragment != null && overviewFragment.isResumed())
			overviewFragment.updateLastSync();
	}

	/**
	 * The dashboard is home: back closes the app, behind the admin password unless closing is
	 * allowed.
	 */
	@Override
	public void onBackPressed()
	{
		// Without the close setting the admin password view is shown instead.
		if(MomentApp.getBooleanSetting(MomentConfig.KEY_GENERAL_ALLOW_CLOSE, this))
			showDialogClose();
		else
			showAdminPWView(1);
	}

	@Override
	public void back2Home()
	{
		// Coming home refreshes the views and opens a requested screen.
		refreshRelatedViews();
		showRequestedScreen();
	}

	/**
	 * Asks whether to close the app (the user stays logged in).
	 */
	public void showDialogClose()
	{
		// Confirming runs onClose; dismissing does nothing.
		GeneralDialogs.InfoDialog dialog = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener()
		{
			@Override
			public void onInfoConfirmed()
			{
				onClose();
			}

			@Override
			public void onInfoDismissed()
			{
			}
		});
		dialog.setHeaderText(getCustomString(R.string.Menu_Close));
		dialog.setInfoText(getCustomString(R.string.Menu_Close) + "?");
		showDialogFragment(dialog, "dialog_close");
	}

	public void setProjectData(ProjectData projectData)
	{
		this.projectData = projectData;
	}

	/**
	 * Opens the screen or dialog of a module button id (ModuleViewHandler.MODULE_*).
	 */
	public void openModule(String moduleId)
	{
		MomentApp app = (MomentApp) getApplication();
		// An id that matches no case does nothing.
		switch(moduleId)
		{
			case ModuleViewHandler.MODULE_TIME:
			case ModuleViewHandler.MODULE_TIME4TEAMS:
				showTimeRecordingDialog();
				break;
			case ModuleViewHandler.MODULE_DRIVING:
				// A current driver assignment opens the stop warning; otherwise the vehicle
				// choice.
				showDialogFragment(VehicleDialogHandler.newInstance(app.getCurrentDriverAssignmentResourceId() != null ? VehicleDialogHandler.DIALOG_VEHICLE_STOP_WAR : VehicleDialogHandler.DIALOG_VEHICLE, this), "dialog_vehicle");
				break;
			case ModuleViewHandler.MODULE_TASKS:
				// KEY_TASK_HASOVERVIEW picks the task list, otherwise the task manager.
				startActivity(new Intent(this, MomentApp.getBooleanSetting(MomentConfig.KEY_TASK_HASOVERVIEW, this)
						? ActTaskList.class : ActTaskManager.class));
				break;
			case ModuleViewHandler.MODULE_TOUR:
				startActivity(new Intent(this, ActTourManager.class));
				break;
			case ModuleViewHandler.MODULE_PROJECTTIME:
				ProjectTimeHandler projectHandler = app.getProjectHandler();
				// The handler is given this context, reset and loaded with all project time
				// entries before a dialog opens.
				projectHandler.setContexts(this);
				projectHandler.initData(null);
				projectHandler.setProjectTimeEntries(DaoFactory.getInstance().createProjectTimeEntryDao().getAllProjectTimeEntries(false));
				// PROJECTTIME_CHOOSEMA, true by default, asks for the user first; otherwise the
				// dialog opens for getParkey of the logged-in resource.
				if(PreferenceHelper.getBoolean(this, "PROJECTTIME_CHOOSEMA", true))
					projectHandler.showProjectChooseUserDialog(false);
				else
					projectHandler.showProjectTimeDialog(this, true, ResourceDataHandler.getInstance().getParkey());
				break;
			case ModuleViewHandler.MODULE_TASKPOOL:
				Intent pool = new Intent(this, ActTaskPool.class);
				pool.putExtra("MODE", ActTaskPool.MODE_POOL);
				startActivity(pool);
				break;
			case ModuleViewHandler.MODULE_PLACES:
				ResourceDialogHandler.ResourceListPickerDialog places = ResourceDialogHandler.ResourceListPickerDialog.newInstance(this);
				// Only resources of the place type are offered.
				places.setResources(ResourceDataHandler.getInstance().getResourcesForType(Resource.TYPE_PLACE), Resource.TYPE_PLACE);
				showDialogFragment(places, "dialog_places");
				break;
			case ModuleViewHandler.MODULE_RESOURCETRACKING:
				// Tracking starts from an empty working link in places mode.
				ResourcePositionLinkHandler.getInstance().setWorkingLink(new ResourcePositionLink());
				ResourcePositionLinkHandler.getInstance().setMode(ResourcePositionLinkHandler.MODE_PLACES);
				showResPosLinkDialog(this, false);
				break;
			case ModuleViewHandler.MODULE_FORMS:
			case ModuleViewHandler.MODULE_FORM4TEAMS:
				Intent forms = new Intent(this, ActForms.class);
				// FORMS 1 under request code 15; the same request code is used for resource and
				// vehicle forms.
				forms.putExtra("FORMS", 1);
				startActivityForResult(forms, 15);
				break;
			case ModuleViewHandler.MODULE_CHAT:
				// the users and conversations are built from the synced rows on the first open
				if(!ChatController.getInstance().isChatInitialized())
				{
					ChatController.getInstance().getPushCallback().registerPushMessageInfo();
					ChatController.getInstance().initConversationList(true);
				}
				startActivity(new Intent(this, ActChats.class));
				break;
			case ModuleViewHandler.MODULE_MAPS:
				// The map opens only when the service check passes.
				if(MomentApp.checkGooglePlayService(this))
				{
					Intent map = new Intent(this, ActMapFeature.class);
					map.putExtra("MAPMODE", 5);
					startActivity(map);
				}
				break;
			case ModuleViewHandler.MODULE_DOCS:
				// Documents are loaded before the files of type Global are listed.
				FileDataHandler.getInstance().loadDocuments();
				FileDialogHandler docs = new FileDialogHandler();
				docs.setFiles(FileDataHandler.getInstance().getFilesForType("Global"));
				docs.setDialogTitle(getCustomString(R.string.DOCUMENTS));
				docs.showFileDialog(this, FileDialogHandler.MODE_FILELIST, true);
				break;
			case ModuleViewHandler.MODULE_CLOUDSTORAGE:
				// The dialog lists the stored external files as entity blobs and reports back to
				// this activity.
				ExternalFileDialogHandler cloud = ExternalFileDialogHandler.getInstance(
						ExternalFileStorageHandler.getInstance().getAsEntityBlobList(this), this);
				cloud.setDialogTitle(getCustomString(R.string.MODULE_EXTERNAL_STORAGE));
				showDialogFragment(cloud, "dialog_cloudstorage");
				break;
			case ModuleViewHandler.MODULE_GEO_INSPECTOR:
				// Both geo modules open the same screen with a different MAPMODE under request
				// code 1.
				Intent inspector = new Intent(this, ActCydania.class);
				inspector.putExtra("MAPMODE", ActCydania.MODE_ALLTASKS);
				startActivityForResult(inspector, 1);
				break;
			case ModuleViewHandler.MODULE_GEO_COLLECTOR:
				Intent collector = new Intent(this, ActCydania.class);
				collector.putExtra("MAPMODE", ActCydania.MODE_ALLPROJECTS);
				startActivityForResult(collector, 1);
				break;
		}
	}

	private void showNewsOrOnboarding()
	{
		// Does nothing without an initialized Controller.
		if(!Controller.isInitialized())
			return;
		// Onboarding is shown while its flag is unset; after that, news.
		final boolean onboarding = !PreferenceHelper.getBoolean(this, ActWalkthrough.FLAG_ONBOARD_SHOWED, false);
		WalkthroughListener listener = new WalkthroughListener()
		{
			@Override
			public void listLoaded(final ArrayList<WalkthroughModel> models)
			{
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// An empty list or a finishing activity shows nothing and leaves the flag
						// and news date as they were.
						if(models.isEmpty() || isFinishing())
							return;
						// The flag or the news date is stored before the walkthrough starts, so
						// the same content is not offered again on the next start.
						if(onboarding)
							PreferenceHelper.saveBoolean(ActOverview.this, ActWalkthrough.FLAG_ONBOARD_SHOWED, true);
						else
							PreferenceHelper.updateLastNewsDate(ActOverview.this);
						startActivity(ActWalkthrough.createIntent(ActOverview.this, models,
								onboarding ? WalkthroughCategory.Onboarding : WalkthroughCategory.WhatsNew));
					}
				});
			}
		};
		if(onboarding)
			getOnboard(listener);
		else
			getNews(true, listener);
	}

	/************ PLACES ************/

	@Override
	public void onResourcePicked(List<Resource> resources)
	{
		// Only the first picked resource is used.
		if(resources != null && !resources.isEmpty())
			showResourceOptionDialog(resources.get(0));
	}

	@Override
	public void showResourceOptionDialog(Resource resource)
	{
		ResourceDialogHandler.ResourceOptionsDialog dialog = ResourceDialogHandler.ResourceOptionsDialog.newInstance(resource,
				ResourceDataHandler.getInstance().getResourceDescriptionForType(resource.getResType()), this);
		dialog.setMalistener(this);
		showDialogFragment(dialog, "dialog_resource_options");
	}

	@Override
	public void onResourceRequestEmployeeLink(Resource resource, boolean allowPickSource)
	{
		// The link points from the logged-in user, as source, to the picked resource as target.
		ResourcePositionLink link = new ResourcePositionLink();
		link.setTarget_oid(resource.getId());
		link.setTargetResource(resource);
		link.setSource_oid(ResourceDataHandler.getInstance().getParkey());
		link.setSourceResource(ResourceDataHandler.getInstance().getMobileLoginResource());
		ResourcePositionLinkHandler.getInstance().setWorkingLink(link);
		ResourcePositionLinkHandler.getInstance().showMaToPlaceDialog(this, allowPickSource, this);
	}

	@Override
	public void onResourceShowTracking(Resource resource)
	{
		// The resource becomes the source of a new link shown in places mode.
		ResourcePositionLink link = new ResourcePositionLink();
		link.setSource_oid(resource.getId());
		link.setSourceResource(resource);
		ResourcePositionLinkHandler.getInstance().setWorkingLink(link);
		ResourcePositionLinkHandler.getInstance().setMode(ResourcePositionLinkHandler.MODE_PLACES);
		showResPosLinkDialog(this, false);
	}

	/**
	 * A scanned code (scanner app or DataWedge) names the asset or place of the tracking dialog. A
	 * scanned asset that is linked to a place opens its link for release.
	 */
	@Override
	public void onBarcodeReceived(String barcodeData)
	{
		handleResourcePositionLink(barcodeData);
		ResourcePositionLinkHandler links = ResourcePositionLinkHandler.getInstance();
		// Only in source scan mode with a source id; an open link with a target turns on release
		// mode and becomes the working link.
		if(currentScanMode == ResourcePositionLinkHandler.SCANMODE_SOURCE && links.getWorkingLink().getSource_oid() != null)
		{
			ResourcePositionLink open = links.getResourceLinkBySourceId(links.getWorkingLink().getSource_oid());
			links.setRelease(open != null && open.getTarget_oid() != null);
			if(links.isRelease())
			{
				open.initResData((MomentApp) getApplication());
				links.setWorkingLink(open);
			}
		}
	}

	@Override
	public void onResourceSubResChosen(Resource resource)
	{
		showResourceOptionDialog(resource);
	}

	@Override
	public void onShowResourceForms(Resource resource, FormInstance instance)
	{
		Intent forms = new Intent(this, ActForms.class);
		// FORMS is 2 when an instance is given, 1 otherwise; the instance itself is not passed.
		forms.putExtra("FORMS", instance != null ? 2 : 1);
		forms.putExtra("RESID", resource.getId());
		startActivityForResult(forms, 15);
	}

	@Override
	public void onResourceStartedTimeRecording(Resource resource)
	{
		((MomentApp) getApplication()).doSync();
		// The start is synced and an auto-closing time recording notice shows the resource name.
		showTimeRecordingAutoClose(resource.getName());
		refreshRelatedViews();
	}

	@Override
	public void onResourceStateChanged()
	{
		refreshRelatedViews();
	}

	/************ DRIVING ************/

	@Override
	public void doVehicleWebServiceCall(UUID vehicleId)
	{
		// The wait dialog stays until one of the handler's answer messages hides it.
		showWaitDialog(null, true);
		((MomentApp) getApplication()).doMomentServiceRequest(MomentWebService.TYPE_VEHICLEREQUEST, getHandler(), vehicleId);
	}

	/**
	 * The logged-in user now drives the vehicle: a new open driver assignment is saved and synced.
	 */
	@Override
	public void onNewVehicleChosen(UUID vehicleId)
	{
		// The assignment gets a random id, the logged-in user, the current clock time and 0 as its
		// last argument; onVehicleStopped later sets date_to.
		long now = Controller.get().clock_getCurrentTimeMillis();
		DriverAssignment assignment = new DriverAssignment(UUID.randomUUID(), ResourceDataHandler.getInstance().getParkey(),
				vehicleId, now, 0);
		DaoFactory.getInstance().createDriverAssignmentDao().save(assignment);
		// A create history entry is saved next to the assignment before syncing.
		DaoFactory.getInstance().createEntityHistoryDao().save(assignment.createEntityHistoryEntry(EntityHistoryEntry.ENTITY_CREATE));
		((MomentApp) getApplication()).doSync();
		Toast.makeText(this, getCustomString(R.string.OVDRIVER_VEHICLECHOSEN), Toast.LENGTH_SHORT).show();
		refreshRelatedViews();
	}

	@Override
	public void onVehicleStopped(DriverAssignment driverAssignment)
	{
		// With no assignment only the stored vehicle info is cleared.
		if(driverAssignment != null)
		{
			driverAssignment.setDate_to(Controller.get().clock_getCurrentTimeMillis());
			DaoFactory.getInstance().createDriverAssignmentDao().save(driverAssignment);
			DaoFactory.getInstance().createEntityHistoryDao().save(driverAssignment.createEntityHistoryEntry(EntityHistoryEntry.ENTITY_UPDATE));
			((MomentApp) getApplication()).doSync();
		}
		((MomentApp) getApplication()).setVehicleInfo(null);
		refreshRelatedViews();
	}

	@Override
	public void showVehicleFormRecording(int vehicleInfoRequest, UUID vehicleId)
	{
		// vehicleInfoRequest is not read; the vehicle id goes to the forms list under request code
		// 15.
		Intent forms = new Intent(this, ActForms.class);
		forms.putExtra("FORMS", 1);
		forms.putExtra("VEHICLE", vehicleId);
		startActivityForResult(forms, 15);
	}

	@Override
	public void onLogoffConfirmed()
	{
		Resource user = ResourceDataHandler.getInstance().getMobileLoginResource();
		// Logging off stops the current assignment of the logged-in user, if any.
		onVehicleStopped(DaoFactory.getInstance().createDriverAssignmentDao()
				.getCurrentDriverAssignmentForResourceId(user.getId(), user.getResType()));
	}

	/************ CLOUD STORAGE ************/

	@Override
	public void onExternalFileStored(EntityBlob blob)
	{
		refreshRelatedViews();
	}

	@Override
	public void onNeedMomentAPICall(EntityBlob blob)
	{
		((MomentApp) getApplication()).doMomentServiceRequest(MomentWebService.TYPE_CLOUD_STORAGE_CONFIRMATION, getHandler(),
				blob.getId(), blob.getEntityType());
	}

	@Override
	protected boolean menuOverviewActionsVisible()
	{
		// The menu switches here return true, so the dashboard shows these menu entries.
		return true;
	}

	@Override
	protected boolean menuShowLogout()
	{
		return true;
	}

	@Override
	protected boolean menuShowGetNews()
	{
		return true;
	}

	@Override
	protected boolean menuShowChangePW()
	{
		return true;
	}

	@Override
	protected boolean menuShowResourceSearch()
	{
		return true;
	}
}
