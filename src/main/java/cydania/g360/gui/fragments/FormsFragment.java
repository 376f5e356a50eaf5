/*
 * Shows a form list in a three-page ViewPager: page 0 holds descriptions for starting new forms,
 * page 1 holds open instances and page 2 holds finished ones. On activity creation it loads form
 * instances from one of four sources, picked by which of v_oid, cost_resource_id or the current
 * resource group is set. It then builds FormInfo objects and either creates or re-initialises the
 * FormPagerAdapter. Creating, updating, finishing and removing forms all edit the shared formInfos
 * list, then tell the adapter so rows move between pages. A one-second timer and a Handler refresh
 * the edit page while any form has a running finish timer. Invoice printing goes through the
 * hosting ActMoment, which calls back through PrinterActionListener.
 */
package cydania.g360.gui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cydania.g360.R;
import cydania.g360.activities.ActFormInstance;
import cydania.g360.activities.ActForms;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.ActOverview;
import cydania.g360.activities.MomentApp;
import cydania.g360.analytics.AnalyticsEvent;
import cydania.g360.bluetooth.PrinterTask;
import cydania.g360.bluetooth.stariosdk.PrinterFunctions;
import cydania.g360.data.driving.DriverAssignment;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.forms.FormPagerAdapter;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceGroup;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.controls.SlidingTabLayout;
import cydania.g360.gui.dialog.EntityHistoryDialogHandler;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.gui.dialog.FormDialogHandler;
import cydania.g360.interfaces.IFormsActionListener;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.protocol.Constants;
import cydania.g360.protocol.Protocol;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.Logger;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

public class FormsFragment extends Fragment implements FormsPagerFragment.FormsListener, ActMoment.PrinterActionListener
{
	private static final String TAG = "FormsFragment";

	/**
	 * Set from the hosting activity in onAttach; used for navigation, menus and report requests.
	 */
	private IFormsActionListener listener;

	/**
	 * One entry per listed form instance, rebuilt by loadFormData on every init. The pager adapter
	 * and the finish-timer checks all read this same list.
	 */
	private List<FormInfo>	formInfos;

	private ViewPager formsPager;
	private SlidingTabLayout pagerHeader;

	/**
	 * Instance id of the form the current action targets. It is set by the finish menu, by the
	 * finish dialog and by activity results, and read by doUpdateFormInfo, doFinishForm and the
	 * invoice and report actions.
	 */
	private UUID actFormID;
	/**
	 * Form picked in showFormFinishMenu. The printer callbacks read it later, so it must be set
	 * before any print starts.
	 */
	private FormInfo actFormInfo;
	/**
	 * Marks that form data changed since the last load. onResume re-inits when it is set, and the
	 * overview button passes it on to the listener.
	 */
	private boolean	formChanged;

	/**
	 * Non-null only while the reload timer runs. The null check keeps onResume and refreshView
	 * from scheduling a second timer.
	 */
	private Timer reloadTimer;

	/**
	 * Pager page selector: 1 = new (page 0), 2 = edit (page 1), 3 = finished (page 2). The handler
	 * only refreshes on timer ticks while it is 2.
	 */
	private int	mode;

	/**
	 * Resource id the forms belong to. It is stored on new instances and used as the lookup key
	 * when no vehicle, cost resource or resource group applies.
	 */
	private UUID r_oid;
	/**
	 * Vehicle id. When set, loadFormData and getFormDescriptions switch to vehicle forms, and it
	 * takes priority over cost_resource_id in loadFormData.
	 */
	private UUID v_oid;
	/**
	 * Cost resource id. When set and no vehicle is set, loading, descriptions and the action-bar
	 * subtitle all use the cost resource.
	 */
	private UUID cost_resource_id;

	private boolean showNew;

	public static FormsFragment newInstance()
	{
		FormsFragment fragment = new FormsFragment();
		return fragment;
	}

	public FormsFragment()
	{
		// Required empty public constructor
	}

	public UUID getR_oid()
	{
		return r_oid;
	}

	public void setR_oid(UUID r_oid)
	{
		this.r_oid = r_oid;
	}

	/**
	 * Must be called before the view is created, because onActivityCreated runs init and
	 * loadFormData reads this value.
	 */
	public void setV_oid(UUID v_oid)
	{
		this.v_oid = v_oid;
	}

	/**
	 * Also read by initActionBar in onCreateView, so it must be set before the fragment's view is
	 * created.
	 */
	public void setCost_resource_id(UUID cost_resource_id)
	{
		this.cost_resource_id = cost_resource_id;
	}

	public int getMode()
	{
		return mode;
	}

	/**
	 * Setting this only affects the next refreshView; init overwrites it with 1 or 2.
	 */
	public void setMode(int mode)
	{
		this.mode = mode;
	}

	public boolean isFormChanged()
	{
		return formChanged;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		try
		{
			// Host activities must implement IFormsActionListener; any other host fails here with
			// a ClassCastException.
			listener = (IFormsActionListener) activity;
		}
		catch (ClassCastException ccex)
		{
			throw new ClassCastException(activity.toString() + " must implement IFormsCallback listener!");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.frag_forms, container, false);
		view.findViewById(R.id.LLFormsTimeHeader).setVisibility(View.GONE);

		// In landscape inside ActForms the action bar and its divider are hidden. In every other
		// case initActionBar wires up the bar's buttons and titles.
		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE &&
				getActivity() instanceof ActForms)
		{
			view.findViewById(R.id.LLFormsActionBar).setVisibility(View.GONE);
			view.findViewById(R.id.VFormsABDivider).setVisibility(View.GONE);
		}
		else
		{
			initActionBar(view);
		}

		formsPager = view.findViewById(R.id.formsViewPager);
		pagerHeader = view.findViewById(R.id.formsPagerHeader);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// Runs here rather than in onCreateView because loadFormData and the adapter need the
		// activity, for example getActivity() and getChildFragmentManager().
		init();
	}

	//region Init
	private void init()
	{
		// Picks the start page. For example, three loaded forms with one at status 0 give
		// countFormsForMode(2) = 1, so mode 2 opens the edit page. With no open forms the mode
		// falls back to 1.
		boolean hasEdit = false;

		loadFormData();

		// Mode 2 (edit) when there are open forms, otherwise mode 1 (new)
		if (formInfos != null && formInfos.size() > 0 && countFormsForMode(2) > 0)
		{
			hasEdit = true;
			mode = 2;
		}

		if (!hasEdit)
			mode = 1;

		refreshView();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Reloads everything after a form was created, changed or finished elsewhere, and clears
		// the flags so the next resume does not reload again.
		if (showNew || formChanged)
		{
			showNew = false;
			formChanged = false;

			init();
		}

		// Restarts the one-second refresh that onPause cancelled, but only if some form still has
		// a running finish timer. The first tick comes after 100 ms.
		if (hasActiveFinishTimer())
		{
			if (reloadTimer == null)
			{
				reloadTimer = new Timer();
				reloadTimer.schedule(new ReLoadTimer(messageHandler), 100, 1000);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		if (reloadTimer != null)
		{
			// A Timer cannot be rescheduled after cancel, so the field is cleared and onResume
			// builds a new one.
			reloadTimer.cancel();
			reloadTimer = null;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		try
		{
			// The "FORMS" extra picks the follow-up and defaults to 1 when missing: 1 reloads the
			// form's values, 2 drops the form from the list, 3 finishes it. The "NEXTSTATE" extra
			// names the form.
			if (resultCode == Activity.RESULT_OK && data != null)
			{
				formChanged = true;

				actFormID = (UUID) data.getSerializableExtra("NEXTSTATE");

				if (data.getIntExtra("FORMS", 1) == 1)
					doUpdateFormInfo();
				else if (data.getIntExtra("FORMS", 1) == 2)
				{
					doRemoveFormInfo(actFormID, false);
				}
				else if (data.getIntExtra("FORMS", 1) == 3)
				{
					doFinishForm();
				}
			}

			// Runs even when the result was cancelled, so the child page adapters and the pager
			// always redraw after returning.
			notifyNecessaryFragments();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Refreshes the edit and finished page lists before the pager itself. It does nothing before
	 * onCreateView has bound formsPager.
	 */
	private void notifyNecessaryFragments()
	{
		// Notify the changed data
		if (formsPager == null)
			return;

		FormsPagerFragment frag = getPagerFragment(FormsEditFragment.class);

		if (frag != null && frag.adapter != null)
			frag.adapter.notifyDataSetChanged();

		frag = getPagerFragment(FormsFinishedFragment.class);

		if (frag != null && frag.adapter != null)
			frag.adapter.notifyDataSetChanged();

		formsPager.getAdapter().notifyDataSetChanged();
	}

	private void loadFormData()
	{
		// The list is always replaced, never null after this call, so hasActiveFinishTimer and
		// countFormsForMode can iterate it after init.
		formInfos = new ArrayList<>();
		ArrayList<FormInstance> actFormInstances = new ArrayList<>();

		// Vehicle branch: it runs only when at least one vehicle description id exists. It reads
		// the mobile login resource's current driver assignment and keeps only instances since
		// that assignment's start date whose description has type 3.
		if (v_oid != null)
		{
			UUID[] formList = getFormList();

			if (formList != null && formList.length > 0)
			{
				Resource res = ResourceDataHandler.getInstance().getMobileLoginResource();
				DriverAssignment da = DaoFactory.getInstance().createDriverAssignmentDao()
						.getCurrentDriverAssignmentForResourceId(res.getId(), res.getResType());

				List<FormInstance> tmpList = DaoFactory.getInstance().createFormInstanceDao()
						.getVehicleFormInstanceByLastDate(v_oid, da.getDate_from(), null);

				if (tmpList != null)
				{
					FormDescription fd;

					for (FormInstance fi : tmpList)
					{
						fd = FormDataHandler.getInstance().getFormDescriptionById(fi.getFd_oid());

						if (fd != null && fd.getType() == 3)
						{
							actFormInstances.add(fi);
						}
					}
				}
			}
		}
		else if (cost_resource_id != null)
		{
			List<FormInstance> tmpList = DaoFactory.getInstance().createFormInstanceDao()
					.getFormInstancesByResIdAndCostResId(r_oid, cost_resource_id);

			if (tmpList != null && tmpList.size() > 0)
			{
				FormDescription fd;

				for (FormInstance fi : tmpList)
				{
					fd = FormDataHandler.getInstance().getFormDescriptionAndInit(getActivity(), fi.getFd_oid());

					// Cost-resource branch: it keeps type 5 descriptions, and also any description
					// flagged neither for entry nor for exit.
					if (fd != null && (fd.getType() == 5 || (!fd.isOnEntry() && !fd.isOnExit())))
					{
						actFormInstances.add(fi);
					}
				}
			}
		}
		else
		{
			// Without vehicle or cost resource, the current resource group takes priority over
			// r_oid. Both paths keep only type 1 descriptions.
			if (ResourceDataHandler.getInstance().getCurrentResGroup() != null)
			{
				List<FormInstance> tmpList = DaoFactory.getInstance().createFormInstanceDao()
						.getFormInstancesByResGroupId(ResourceDataHandler.getInstance().getCurrentResGroup().getId());

				if (tmpList != null && tmpList.size() > 0)
				{
					FormDescription fd;

					for (FormInstance fi : tmpList)
					{
						fd = FormDataHandler.getInstance().getFormDescriptionAndInit(getActivity(), fi.getFd_oid());

						if (fd != null && fd.getType() == 1)
						{
							actFormInstances.add(fi);
						}
					}
				}
			}
			else
			{
				List<FormInstance> tmpList = DaoFactory.getInstance().createFormInstanceDao().getFormInstancesByResId(r_oid);

				if (tmpList != null && tmpList.size() > 0)
				{
					FormDescription fd;

					for (FormInstance fi : tmpList)
					{
						fd = FormDataHandler.getInstance().getFormDescriptionAndInit(getActivity(), fi.getFd_oid());

						if (fd != null && fd.getType() == 1)
						{
							actFormInstances.add(fi);
						}
					}
				}
			}
		}

		if (actFormInstances.size() > 0)
		{
			long start = System.currentTimeMillis();
			FormDescription actFd;

			for (FormInstance actFi : actFormInstances)
			{
				// Descriptions are fetched again here with initialisation, because the vehicle
				// branch used the plain lookup. Type 2 is skipped whatever branch added the
				// instance.
				actFd = FormDataHandler.getInstance().getFormDescriptionAndInit(getActivity(), actFi.getFd_oid());

				// Form descriptions of type 2 are not listed
				if (actFd.getType() == 2)
					continue;

				// Whether attached files are loaded into each FormInfo depends on the
				// VALUE_ALLOW_ADDFILES preference.
				formInfos.add(FormDataHandler.initFormInfo(actFi, actFd, PreferenceHelper.getBoolean(getActivity(), "VALUE_ALLOW_ADDFILES")));
			}

			Logger.info("TOTAL LOAD TIME FOR " + actFormInstances.size() + " FORMS: " + (System.currentTimeMillis() - start));
		}
	}

	/**
	 * Counts by instance status: mode 2 counts status 0 (open), mode 3 counts status 1 (finished),
	 * and any other mode returns 0.
	 */
	private int countFormsForMode(int mode)
	{
		int result = 0;

		if (formInfos != null && formInfos.size() > 0)
		{
			for (FormInfo info : formInfos)
			{
				if (mode == 2 && info.getFormInstance().getStatus() == 0)
				{
					result++;
				}
				else if (mode == 3 && info.getFormInstance().getStatus() == 1)
				{
					result++;
				}
			}
		}

		return result;
	}
	//endregion

	//region Form calls
	@Override
	public void showValues(UUID fi_oid)
	{
		// Opens the form's values screen with request code 15. Its result comes back through
		// onActivityResult, keyed by the same "NEXTSTATE" extra.
		if (fi_oid == null)
			return;

		Intent intent = new Intent(getActivity(), ActFormInstance.class);
		Bundle b = new Bundle();
		b.putSerializable("NEXTSTATE", fi_oid);
		b.putSerializable("RESID", r_oid);
		intent.putExtras(b);

		// The receiver is unregistered before leaving. A failure, for example a host that is not
		// an ActMoment, is only printed and the screen still opens.
		try
		{
			((ActMoment) getActivity()).unregisterAppReceiver();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		startActivityForResult(intent, 15);
	}

	/**
	 * Vehicle mode asks for description ids with arguments 3 and 16, otherwise 1 and 0.
	 * loadFormData only uses it to check that the result is non-empty.
	 */
	private UUID[] getFormList()
	{
		if (v_oid != null)
			return FormDataHandler.getInstance().getFormDescriptionIDs(getActivity(), 3, 16);

		return FormDataHandler.getInstance().getFormDescriptionIDs(getActivity(), 1, 0);
	}

	private List<FormDescription> getFormDescriptions()
	{
		// Cost-resource mode: active type 5 descriptions are offered when they have no resource
		// groups, or when one of their groups matches the cost resource's groups.
		if (cost_resource_id != null)
		{
			List<ResourceGroup> costResGroups = DaoFactory.getInstance().createResourceGroupDao().getResourceGroupsForResId(cost_resource_id);
			List<FormDescription> temp = FormDataHandler.getInstance().getActiveFormDescriptionsForType(getActivity(), 5);
			List<FormDescription> result = new ArrayList<>();

			for (FormDescription desc : temp)
			{
				if (desc.hasResGroups())
				{
					if (desc.isInResGroup(costResGroups))
						result.add(desc);
				}
				else
					result.add(desc);
			}

			return result;
		}

		if (v_oid != null)
		{
			List<FormDescription> descs = FormDataHandler.getInstance().getFormDescriptionsForInputMode(getActivity(), 3, 16);

			// If nothing is loaded yet, every vehicle description is offered unfiltered.
			if (descs == null || EntityHelper.listIsNullOrEmpty(formInfos))
				return descs;

			List<FormDescription> result = new ArrayList<>();

			for (FormDescription fd : descs)
			{
				// If the form signality is multiple it should always be part of the
				// list of forms on the vehicle
				if (fd.isMultiple())
				{
					result.add(fd);
					continue;
				}

				// A single-use description is hidden while an active instance of it exists. For
				// example, if the list holds an active instance of description A, A is left out
				// while multiple-use B stays.
				boolean isAdded = false;

				for (FormInfo info : formInfos)
				{
					if (info.getFormInstance().getFd_oid().equals(fd.getId()) && info.getFormInstance().isActive())
					{
						isAdded = true;
						break;
					}
				}

				if (!isAdded)
					result.add(fd);
			}

			return result;
		}

		return FormDataHandler.getInstance().getActiveFormDescriptionsForType(getActivity(), 1);
	}

	@Override
	public UUID doSaveNewForm(FormDescription fd)
	{
		// Type 3 single-use forms may have only one active instance. A second attempt returns
		// null, with a "please change" hint if the existing one is open (status 0) or an "already
		// finished" hint otherwise.
		if (fd.getType() == 3 && !fd.isMultiple() && formInfos != null && formInfos.size() > 0)
		{
			for (FormInfo info : formInfos)
			{
				if (info.getFormInstance().getFd_oid().equals(fd.getId()) && info.getFormInstance().isActive())
				{
					if (info.getFormInstance().getStatus() == 0)
					{
						Toast.makeText(getActivity(), R.string.FORMS_PLEASE_CHANGE, Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(getActivity(), R.string.FORMS_AREADY_FINISHED, Toast.LENGTH_SHORT).show();
					}

					return null;
				}
			}
		}

		// New instances start at status 0 and active, with the creation time taken from the
		// Controller clock.
		FormInstance instance = new FormInstance(UUID.randomUUID(), fd.getId(), 0, true, null,
				Controller.get().clock_getCurrentTimeMillis());

		// The vehicle id comes from the application's current driver assignment, not from the
		// v_oid field.
		UUID assignmentID = ((MomentApp) getActivity().getApplication()).getCurrentDriverAssignmentResourceId();

		if (assignmentID != null)
			instance.setV_oid(assignmentID);

		if (cost_resource_id != null)
			instance.setCost_resource_oid(cost_resource_id);

		instance.setR_oid(r_oid);
		DaoFactory.getInstance().createFormInstanceDao().save(instance);
		FormDataHandler.getInstance().addFormInstance(instance);

		// The history entry's resource falls back to the parkey when the instance has no r_oid.
		DaoFactory.getInstance().createEntityHistoryDao().save(instance.createEntityHistoryEntry(EntityHistoryEntry.ENTITY_CREATE,
				instance.getR_oid() != null ? instance.getR_oid() : ResourceDataHandler.getInstance().getParkey()));

		FormInfo info = new FormInfo();
		info.setFormInstance(instance);

		// Descriptions are initialised lazily; initDefaultValues below works on the initialised
		// description.
		if (!fd.isFormInit())
			fd.initForm(getActivity());

		info.setFormDescription(fd);
		info.setHistory(DaoFactory.getInstance().createEntityHistoryDao().getByGuids("entityGuid", EntityHelper.entityToList(instance.getId()),
				"", "timeStamp desc"));

		info.setValues(new ArrayList<>());
		info.initDefaultValues();

		Logger.info("NEW FORM CREATED FOR DESCRIPTION: " + info.getFormDescription().getName());

		if (formInfos == null)
			formInfos = new ArrayList<>();

		formInfos.add(info);

		// The adapter moves the new form onto its pages. It is null only before the pager exists,
		// and then the form appears at the next refreshView.
		FormPagerAdapter adapter = getPagerAdapter();

		if (adapter != null)
			adapter.onNewFormOpened(info);

		formChanged = true;

		// The returned id is the new instance id; callers receive null only when the single-use
		// check above refused.
		return instance.getId();
	}

	public void doFinishForm()
	{
		if (EntityHelper.listIsNullOrEmpty(formInfos))
			return;

		// Reloads values, history and docs for actFormID first, so it must already name a form in
		// formInfos. This local shadows the field of the same name.
		FormInfo actFormInfo = doUpdateFormInfo();

		// Forms already at status 1 are not finished again, but formChanged is still set below.
		if (actFormInfo != null && actFormInfo.getFormInstance().getStatus() != 1)
		{
			actFormInfo.finishForm();

			FormPagerAdapter adapter = getPagerAdapter();

			if (adapter != null)
			{
				adapter.onEditFormFinished(actFormInfo);
				FormsPagerFragment frag = adapter.getRegisteredFragment(FormsEditFragment.class);

				// When the last open form is finished and the edit page is empty, the pager jumps
				// to the finished page (index 2).
				if (frag != null && frag.adapter != null && frag.adapter.getCount() == 0 && formsPager != null)
					formsPager.setCurrentItem(2, true);
			}

			((MomentApp) getActivity().getApplication()).doSync();
			Toast.makeText(getActivity(), ActMoment.getCustomString(getActivity(), R.string.OVFORMS_FINISHED), Toast.LENGTH_SHORT).show();
			((ActMoment)getActivity()).getEventLogger().logEvent(new AnalyticsEvent(Constants.COMPLETE_FORM_EVENT));
		}

		formChanged = true;
	}

	private FormPagerAdapter getPagerAdapter()
	{
		if (formsPager != null)
			return (FormPagerAdapter) formsPager.getAdapter();

		return null;
	}

	private FormsPagerFragment getPagerFragment(Class<?> fragClass)
	{
		FormPagerAdapter adapter = getPagerAdapter();

		if (adapter != null)
		{
			FormsPagerFragment result = adapter.getRegisteredFragment(fragClass);
			return result;
		}

		return null;
	}

	/**
	 * Returns the refreshed entry for actFormID, or null if no loaded form has that id or the list
	 * is null.
	 */
	private FormInfo doUpdateFormInfo()
	{
		if (formInfos == null)
			return null;

		for (FormInfo info : formInfos)
		{
			if (info.getFormInstance().getId().equals(actFormID))
			{
				info.setValues(DaoFactory.getInstance().createValueDao().getValuesForFormId(actFormID));
				info.setHistory(DaoFactory.getInstance().createEntityHistoryDao().getByGuids("entityGuid", EntityHelper.entityToList(actFormID),
						"", "timeStamp desc"));

				if (PreferenceHelper.getBoolean(getActivity(), "VALUE_ALLOW_ADDFILES"))
				{
					info.setDocs(DaoFactory.getInstance().createEntityBlobDao().getByGuids("EntityGuid", EntityHelper.entityToList(actFormID),
							"active = 1", null));
				}

				// A failure while reading the finish-timer value is only printed, so the rest of
				// the refreshed entry is still returned.
				try
				{
					info.setAllowFinishTimer(info.getValueForFinishTimerVD());
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}

				return info;
			}
		}

		return null;
	}

	@Override
	public boolean doRemoveFormInfo(UUID guid, boolean doHardDelete)
	{
		// Removes the first list entry with the given id. The handler and adapter are told about
		// the removal even when no entry matched, and info is then null.
		FormInfo info = null;
		Iterator<FormInfo> it = formInfos.iterator();

		while (it.hasNext())
		{
			FormInfo next = it.next();

			if (next.getFormInstance().getId().equals(guid))
			{
				info = next;
				it.remove();
				break;
			}
		}

		FormDataHandler.getInstance().removeFormInstance(guid);
		FormPagerAdapter adapter = getPagerAdapter();

		if (adapter != null)
		{
			adapter.onEditFormDeleted(info);
			FormsPagerFragment frag = adapter.getRegisteredFragment(FormsEditFragment.class);

			if (frag != null && frag.adapter != null)
			{
				// When the edit page becomes empty, the pager jumps back to the new-forms page
				// (index 0).
				if (frag.adapter.getCount() == 0 && formsPager != null)
					formsPager.setCurrentItem(0, true);
			}
		}

		// Hard deletion only runs on request; onActivityResult removes without it.
		if (doHardDelete)
			FormDataHandler.getInstance().deleteFormInfo(info, false, true);

		// True only when an entry with the given id was found in formInfos.
		return info == null ? false : true;
	}
	//endregion

	//region View related
	private void initActionBar(View view)
	{
		((TextView) view.findViewById(R.id.TVFormsTitleMain)).setText(ActMoment.getCustomString(getActivity(), R.string.OVFORMS));

		// Subtitle priority: cost resource name, then the current resource group name in a green
		// rounded badge, otherwise a total count of active type 1 descriptions.
		if (cost_resource_id != null)
			((TextView) view.findViewById(R.id.TVFormsTitleSub)).setText(ResourceDataHandler.getInstance().getResource(cost_resource_id).getName());
		else
		{
			if (ResourceDataHandler.getInstance().getCurrentResGroup() != null)
			{
				((TextView) view.findViewById(R.id.TVFormsTitleSub)).setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
				view.findViewById(R.id.TVFormsTitleSub).setPadding(5, 5, 5, 5);
				((TextView) view.findViewById(R.id.TVFormsTitleSub)).setText(ResourceDataHandler.getInstance().getCurrentResGroup().getName());
				view.findViewById(R.id.TVFormsTitleSub).setBackgroundResource(R.drawable.bg_green_round);
			}
			else
			{
				((TextView) view.findViewById(R.id.TVFormsTitleSub)).setText(ActMoment.getCustomString(getActivity(), R.string.T_Gesamt) + ": "
						+ FormDataHandler.getInstance().getActiveFormDescriptionsForType(getActivity(), 1).size());
			}
		}

		// In landscape inside ActOverview the left button shows a back arrow and the options menu
		// is hidden; otherwise it shows a home icon.
		boolean landscape = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE && getActivity() instanceof ActOverview;

		((ImageView) view.findViewById(R.id.IVFormsActionLeft)).setImageResource(landscape ? R.drawable.ic_arrow_left_bold_circle_white_48dp
				: R.drawable.ic_home_white_48dp);


		view.findViewById(R.id.LLFormsActionLeft).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				listener.showOverview(formChanged);
			}
		});

		if (landscape)
		{
			view.findViewById(R.id.LLReportImageOptions).setVisibility(View.GONE);
		}
		else
		{
			view.findViewById(R.id.LLReportImageOptions).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// When GENERAL_SHOW_MENU is false the admin password view (argument 2) comes
					// first instead of the forms menu.
					if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("GENERAL_SHOW_MENU", true))
					{
						((ActMoment) getActivity()).showAdminPWView(2);
					}
					else
					{
						listener.showFormsMenu(view);
					}
				}
			});
		}

		// The Bluetooth printer button is only shown when the TASK_INVOICE_REQUEST setting is on.
		if (MomentApp.getBooleanSetting("TASK_INVOICE_REQUEST", getActivity()))
		{
			view.findViewById(R.id.LLABAction1).setVisibility(View.VISIBLE);
			((ImageView) view.findViewById(R.id.ABAction1Image)).setImageResource(R.drawable.ic_bluetooth_white_36dp);

			view.findViewById(R.id.LLABAction1).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					((ActMoment) getActivity()).showPrinterConnectOptions(v);
				}
			});
		}
		else
			view.findViewById(R.id.LLABAction1).setVisibility(View.GONE);
	}

	public void refreshView()
	{
		// The adapter is built once with all three page lists. Later calls only re-init it from
		// formInfos, so the new-forms list from getFormDescriptions is not rebuilt there.
		if (formsPager.getAdapter() == null)
		{
			FormPagerAdapter adapter = new FormPagerAdapter(getChildFragmentManager(), this);
			adapter.initNewForms(getActivity(), getFormDescriptions());
			adapter.initEditForms(getActivity(), formInfos);
			adapter.initFinishedForms(getActivity(), formInfos);
			formsPager.setAdapter(adapter);

			pagerHeader.setSelectedIndicatorColors(getResources().getColor(R.color.White));
			pagerHeader.setDistributeEvenly(true);
			pagerHeader.setViewPager(formsPager); // Must be called after ViewPager is bound to an adapter!!!
		}
		else
			((FormPagerAdapter) formsPager.getAdapter()).reInit(formInfos);

		// Modes 1 (new), 2 (edit) and 3 (finished) map to the pager pages
		if (mode == 1)
			formsPager.setCurrentItem(0);
		else if (mode == 2)
			formsPager.setCurrentItem(1);
		else if (mode == 3)
			formsPager.setCurrentItem(2);

		formsPager.getAdapter().notifyDataSetChanged();

		// Starts or stops the reload timer to match the freshly loaded forms, so the tick runs
		// only while some finish timer is active.
		if (hasActiveFinishTimer())
		{
			if (reloadTimer == null)
			{
				reloadTimer = new Timer();
				reloadTimer.schedule(new ReLoadTimer(messageHandler), 100, 1000);
			}
		}
		else
		{
			if (reloadTimer != null)
			{
				reloadTimer.cancel();
				reloadTimer = null;
			}
		}
	}

	/**
	 * Returns true as soon as any form's checkFinishTimer returns false. It iterates formInfos
	 * without a null check and relies on loadFormData having run.
	 */
	private boolean hasActiveFinishTimer()
	{
		for (FormInfo info : formInfos)
		{
			if (!info.checkFinishTimer())
				return true;
		}

		return false;
	}

	/**
	 * Each tick only posts MESSAGE_RELOAD, so the UI update happens on the handler's thread
	 * instead of the Timer thread.
	 */
	class ReLoadTimer extends TimerTask
	{
		/**
		 * Value 1 shares messageHandler's what codes with the invoice replies 69 and 70.
		 */
		public static final int MESSAGE_RELOAD = 1;

		private Handler handler;

		public ReLoadTimer(Handler handler)
		{
			this.handler = handler;
		}

		@Override
		public void run()
		{
			try
			{
				handler.sendEmptyMessage(MESSAGE_RELOAD);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void showFormFinishMenu(FormInfo formInfo, View view)
	{
		// These selections stay in effect after the menu closes; the click listener and later
		// printer callbacks read them.
		actFormInfo = formInfo;
		actFormID = formInfo.getFormInstance().getId();

		QuickAction action;
		Activity act = getActivity();
		QuickActionBar menu = new QuickActionBar(act);
		menu.setViewMode(1);

		if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("TASK_INVOICE_REQUEST", false))
		{
			// Before the first print (print date 0) the action checks for the invoice file, and
			// after it for a duplicate. If the file is present the action prints, otherwise it
			// requests the invoice.
			if (actFormInfo.getFormInstance().getInvoicePrintDate() == 0)
			{
				boolean invoiceExists = FileDataHandler.checkInvoiceExists(getActivity(), actFormInfo.getFormInstance().getId());
				action = new QuickAction(getActivity(), invoiceExists ? "id:invoiceprint" : "id:invoicereq",
						invoiceExists ? R.drawable.ic_printer_blue_48dp : R.drawable.ic_upload_blue_48dp,
						invoiceExists ? ActMoment.getCustomString(getActivity(), R.string.MENU_PRINT_INVOICE)
								: ActMoment.getCustomString(getActivity(), R.string.MENU_INVOICE_REQUEST));

				action.setShowSeperator(false);
				menu.addQuickAction(action);

			}
			else
			{
				boolean duplicateInvoiceExists = FileDataHandler.checkDuplicateInvoiceExists(getActivity(), actFormInfo.getFormInstance().getId());
				action = new QuickAction(getActivity(), duplicateInvoiceExists ? "id:invoiceprint" : "id:invoicereq",
						duplicateInvoiceExists ? R.drawable.ic_printer_blue_48dp : R.drawable.ic_upload_blue_48dp,
						duplicateInvoiceExists ? ActMoment.getCustomString(getActivity(), R.string.MENU_PRINT_INVOICE)
								: ActMoment.getCustomString(getActivity(), R.string.MENU_INVOICE_REQUEST));
				action.setShowSeperator(false);
				menu.addQuickAction(action);
			}

			if (actFormInfo.needInvoicePrint(getActivity()))
			{
				action = new QuickAction(getActivity(), "id:invoicefinish", R.drawable.ic_file_check_blue_48dp,
						ActMoment.getCustomString(getActivity(), R.string.MENU_INVOICE_FINISH));
				action.setShowSeperator(false);
				menu.addQuickAction(action);
			}
		}

		// Each further entry is added only when there is something to show: recorded values,
		// active attached docs, history entries, or the report option when FORM_ALLOW_REPORT is
		// on.
		if (actFormInfo.countTopLevelValues() > 0)
		{
			action = new QuickAction(getActivity(), "id:hasrec", R.drawable.ic_clipboard_text_blue_48dp,
					ActMoment.getCustomString(getActivity(), R.string.T_RecordedData));
			action.setShowSeperator(false);
			menu.addQuickAction(action);
		}

		if (actFormInfo.getDocs() != null && actFormInfo.getDocs().size() > 0)
		{
			action = new QuickAction(getActivity(), "id:docs", R.drawable.ic_folder_multiple_blue_48dp,
					ActMoment.getCustomString(getActivity(), R.string.DOCUMENTS));
			action.setShowSeperator(false);
			menu.addQuickAction(action);
		}

		List<EntityHistoryEntry> histEntries = DaoFactory.getInstance().createEntityHistoryDao().getByGuids("entityGuid",
				EntityHelper.entityToList(actFormID), "", "timeStamp desc");

		if (histEntries != null && histEntries.size() > 0)
		{
			action = new QuickAction(getActivity(), "id:ehist", R.drawable.ic_timetable_blue_48dp,
					ActMoment.getCustomString(getActivity(), R.string.HISTORY_ENTRIES));
			action.setShowSeperator(false);
			menu.addQuickAction(action);
		}

		if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("FORM_ALLOW_REPORT", false))
		{
			// The report is looked up as a PDF under MOMENT/reports on external storage. If it
			// exists, report options are shown, otherwise a report request.
			File report = new File(Environment.getExternalStorageDirectory()
					+ "/MOMENT/reports/" + FileDataHandler.getPrefixForReportType(2)
					+ actFormID
					+ ".pdf");
			action = new QuickAction(getActivity(), report.exists() ? "id:report" : "id:reqreport",
					report.exists() ? R.drawable.ic_clipboard_text_blue_48dp : R.drawable.ic_upload_blue_48dp,
					report.exists() ? ActMoment.getCustomString(getActivity(), R.string.REPORT_OPTIONS)
							: ActMoment.getCustomString(getActivity(), R.string.MENU_REPORT_REQUEST));
			action.setShowSeperator(false);
			menu.addQuickAction(action);
		}

		// With more than two items, the second-to-last one gets a separator; for example, with
		// four items the item at index 2 gets it.
		if (menu.size() > 2)
		{
			action = menu.getQuickAction(menu.size() - 2);
			action.setShowSeperator(true);
		}

		menu.setOnQuickActionClickListener(menuItemClickListener);
		menu.show(view);
	}

	private QuickActionBar.OnQuickActionClickListener menuItemClickListener = new QuickActionBar.OnQuickActionClickListener()
	{
		public void onQuickActionClicked(QuickActionWidget widget, int position)
		{
			// Dispatches on the string id given to each QuickAction in showFormFinishMenu.
			String action = widget.getQuickAction(position).getId();

			if (action.equals("id:ehist"))
			{
				// History is read again at click time rather than reused from the menu build.
				List<EntityHistoryEntry> histEntries = DaoFactory.getInstance().createEntityHistoryDao().getByGuids("entityGuid",
						EntityHelper.entityToList(actFormID), "", "timeStamp desc");

				if (histEntries != null && histEntries.size() > 0)
				{
					EntityHistoryDialogHandler dialog = EntityHistoryDialogHandler.newInstance(false, false);
					dialog.setEntityHistoryEntries(histEntries);
					dialog.show(getActivity().getSupportFragmentManager(), "fragment_history");
				}
			}
			else if (action.equals("id:hasrec"))
			{
				FormDialogHandler.FormRecordedValuesDialog dialog = FormDialogHandler.FormRecordedValuesDialog.newInstance();
				dialog.setData(actFormInfo);
				dialog.show(getActivity().getSupportFragmentManager(), "fragment_formvalues");
			}
			else if (action.equals("id:docs"))
			{
				FileDialogHandler dialog = new FileDialogHandler();
				dialog.setFiles(DaoFactory.getInstance().createEntityBlobDao().getByGuids("EntityGuid",
						EntityHelper.entityToList(actFormID), "active = 1", null));
				dialog.setDialogTitle(ActMoment.getCustomString(getActivity(), R.string.attached_docs));
				dialog.showFileDialog((ActMoment) getActivity(), 1);
			}
			else if (action.equals("id:reqreport"))
			{
				// A report is only requested when the client has no unsynced changes; otherwise a
				// sync hint is shown.
				if (Controller.get().Mosys_isDirty())
				{
					Toast.makeText(getActivity(), R.string.CLIENT_SYNC_NEEDED, Toast.LENGTH_SHORT).show();
				}
				else
				{
					listener.requestFormReport(actFormID);
				}
			}
			else if (action.equals("id:report"))
			{
				Bundle params = new Bundle();
				params.putSerializable("SINGLEGUID", actFormID);

				listener.handleFormReport(params, getView().findViewById(R.id.LLFormMain));
			}
			else if (action.equals("id:invoicereq"))
				((ActMoment) getActivity()).doMomentWebServiceRequest(messageHandler, 14, actFormID,
						actFormInfo.getFormInstance().getInvoicePrintDate() != 0 ? "TRUE" : null, true);
			else if (action.equals("id:invoicereqstorno"))
				((ActMoment) getActivity()).doMomentWebServiceRequest(messageHandler, 16,
						actFormInfo.getFormInstance().getId(), actFormInfo.getFormInstance().getInvoicePrintDate() != 0 ? "TRUE" : null, true);
			else if (action.equals("id:invoiceprint"))
			{
				// Printing starts only when the matching file exists: the invoice before the first
				// print, or a duplicate in either case. This fragment registers as printer
				// listener first so the callbacks below reach it.
				if ((actFormInfo.getFormInstance().getInvoicePrintDate() == 0
						&& FileDataHandler.checkInvoiceExists(getActivity(), actFormInfo.getFormInstance().getId()))
						|| FileDataHandler.checkDuplicateInvoiceExists(getActivity(), actFormInfo.getFormInstance().getId()))
				{
					((ActMoment) getActivity()).setListener(FormsFragment.this);
					((ActMoment) getActivity()).startPrinterTask(actFormID);
				}

			}
			else if (action.equals("id:invoicefinish"))
			{
			}
		}
	};

	public void showFormFilterDialog()
	{
		FormDialogHandler.FormFilterDialog dialog = FormDialogHandler.FormFilterDialog.newInstance();
		dialog.show(getActivity().getSupportFragmentManager(), "fragment_formfilter");
	}

	/**
	 * Stores the id so that, if the user confirms, doFinishForm reloads and finishes this form.
	 */
	public void showFormFinishDialog(UUID actFormID)
	{
		this.actFormID = actFormID;

		FormDialogHandler.FormFinishDialog dialog = FormDialogHandler.FormFinishDialog.newInstance(new FormDialogHandler.OnFormFinishListener() {
			@Override
			public void onFormFinish() {
				doFinishForm();
			}

			@Override
			public void onFormFinishLater() {

			}
		});
		dialog.show(getActivity().getSupportFragmentManager(), "fragment_formfinish");
	}
	//endregion

	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// 69: invoice received, 70: invoice request failed
			if (msg.what == 69)
			{
				((ActMoment)getActivity()).hideWaitDialog();
				Toast toast = Toast.makeText(getActivity(), ActMoment.getCustomString(getActivity(), R.string.INVOICE_RECEIVED), Toast.LENGTH_SHORT);
				toast.show();

				((ActMoment)getActivity()).setListener(FormsFragment.this);
				((ActMoment)getActivity()).startPrinterTask(actFormID);
			}
			else if (msg.what == 70)
			{
				((ActMoment)getActivity()).hideWaitDialog();
				String hint = ActMoment.getCustomString(getActivity(), R.string.INVOICE_REQUEST_FAILED);

				// The failure hint adds the protocol text for the RESOLUTION code when a data
				// bundle is present, or a retry hint otherwise.
				if (msg.getData() != null)
					hint = hint + "\n" + Protocol.getResponseTextForCode(msg.getData().getInt("RESOLUTION"), getActivity());
				else
					hint = hint + "\n" + ActMoment.getCustomString(getActivity(), R.string.MENU_RETRY);

				Toast toast = Toast.makeText(getActivity(), hint, Toast.LENGTH_SHORT);
				toast.show();
			}
			else if (msg.what == ReLoadTimer.MESSAGE_RELOAD && mode == 2)
			{
				try
				{
					((FormsEditFragment)getPagerAdapter().getItem(1)).adapter.notifyDataSetChanged();
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}

		}
	};




	@Override
	public void onDocumentPrinted()
	{
		// Only the first print records the print date, saves the instance and syncs. Later prints
		// leave the date alone, which turns later menu entries into duplicate requests.
		if (actFormInfo.getFormInstance().getInvoicePrintDate() == 0)
		{
			actFormInfo.getFormInstance().setInvoicePrintDate(Controller.get().clock_getCurrentTimeMillis());
			DaoFactory.getInstance().createFormInstanceDao().save(actFormInfo.getFormInstance());
			((MomentApp) getActivity().getApplication()).doSync();
		}

		// The invoice files are deleted after every print, so the next print needs a new request.
		FileDataHandler.deleteInvoiceFiles(getActivity(), actFormInfo.getFormInstance().getId());

		if (getPagerAdapter() != null)
			((FormsFinishedFragment)getPagerAdapter().getItem(2)).adapter.notifyDataSetChanged();
	}


	@Override
	public void onPrinterStateRead(int state)
	{
		// When the printer is online, the invoice for actFormInfo is printed, chosen by its print
		// date and instance id.
		if (state == PrinterFunctions.STATUS_ONLINE)
		{
			Toast.makeText(getActivity(), ActMoment.getCustomString(getActivity(), R.string.PRINTER_CONNECTED), Toast.LENGTH_SHORT).show();
			((ActMoment)getActivity()).printInvoice(FileDataHandler.getInvoice(getActivity(), actFormInfo.getFormInstance().getInvoicePrintDate(), actFormInfo.getFormInstance().getId()));
		}
		else
		{
			Toast.makeText(getActivity(), ActMoment.getCustomString(getActivity(), R.string.PRINTER_CONNECTION_FAILED) +
					" (" + PrinterTask.getPrintCodeString(state, getActivity()) + ")", Toast.LENGTH_SHORT).show();

			// Connection options reopen for other failures, but not for an empty paper roll or an
			// open cover.
			if (state != PrinterFunctions.STATUS_PAPEREMPTY && state != PrinterFunctions.STATUS_COVER_OPEN)
				((ActMoment)getActivity()).showPrinterConnectOptions(getView());
		}

	}

	/**
	 * Reopens the connection options anchored on this fragment's view.
	 */
	@Override
	public void onShowPrinterConnectOptions()
	{
		((ActMoment)getActivity()).showPrinterConnectOptions(getView());
	}
}
