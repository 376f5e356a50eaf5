/*
 * Wraps one resource together with its list of state records and answers questions about that
 * list: whether a state is running, which model it belongs to, which states overlap a given day
 * and how many minutes they cover there. The static create methods load the states through the
 * state DAO and keep only those whose description is found in the supplied models. For the
 * resource whose id equals the resource handler's parkey, they also push its running state into
 * the state machine handler and attach its working time model. The first list entry is treated as
 * the current state throughout, so every mutation recomputes modelId and modelVersion from that
 * entry. The quick-action methods read that entry, or the open requests set from outside, to
 * choose between start, finish and switch.
 */
package cydania.g360.data.state;

import cydania.g360.data.resources.Resource;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.interfaces.IHasName;
import cydania.g360.logic.datahandler.ReportDataHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.StateMachineHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ResourceStateInfo implements IHasName, Comparable<ResourceStateInfo>
{
	/**
	 * Codes returned by allowQuickStateAction, where 0 means that no quick action applies.
	 */
	public static final int QUICKACTION_START = 1;
	public static final int QUICKACTION_FINISH = 2;
	public static final int QUICKACTION_SWITCHSTATE = 3;

	private Resource resource;
	/**
	 * Index 0 is read as the current state by hasRunningState, getCurrentState and the
	 * quick-action methods; null and an empty list both mean that there are no states.
	 */
	private List<MState> resourceStates = null;
	private long lastActionDate;
	/**
	 * Model id and version of the running state at index 0, or -1 when nothing is running; they
	 * stay at the default 0 until one of setResourceStates, addState or removeState has run.
	 */
	private int modelId;
	private int modelVersion;
	private boolean checked;
	private UUID workingModelId;
	/**
	 * Open requests assigned through setOpenStateInfo; only the first element is ever read.
	 */
	private ArrayList<StateRequestInfo> openStateInfo;

	/**
	 * Constructor. Initialize the internal BusinessObject
	 * 
	 * @param resource
	 */
	public ResourceStateInfo(Resource resource)
	{
		this.resource = resource;

	}

	public static ResourceStateInfo createById(UUID resourceID, List<StateModel> stateModels)
	{
		Resource r = DaoFactory.getInstance().createResourceDao().getById(resourceID);
		return ResourceStateInfo.create(r, stateModels);
	}

	/**
	 * Wraps the single resource in a list so that the list overload takes its one-resource branch
	 * and queries only that resource's user states, then returns the single result.
	 */
	public static ResourceStateInfo create(Resource resource, List<StateModel> stateModels)
	{
		List<ResourceStateInfo> infos = create(EntityHelper.entityToList(resource), stateModels);
		return infos.get(0);
	}

	public static List<ResourceStateInfo> create(List<Resource> resources, List<StateModel> stateModels)
	{
		// With exactly one resource, only that resource's user states are loaded; otherwise all
		// active states are loaded once and filtered per resource by u_oid, which is why the loop
		// below skips foreign states.
		List<ResourceStateInfo> result = Collections.synchronizedList(new ArrayList<ResourceStateInfo>());
		List<MState> userStates = null;

		if (resources.size() == 1)
		{
			userStates = DaoFactory.getInstance().createStateDao()
					.getUserStates(resources.get(0).getId());
		}
		else
		{
			userStates = DaoFactory.getInstance().createStateDao().getAllActive();
		}

		UUID parkey = ResourceDataHandler.getInstance().getParkey();

		for (Resource r : resources)
		{
			ResourceStateInfo info = new ResourceStateInfo(r);
			// When no states are loaded or no models are given, setResourceStates is never called,
			// so resourceStates stays null and modelId stays 0 rather than -1, which
			// getUserStatesOnDate treats as "no model filter".
			if (userStates != null && stateModels != null && stateModels.size() > 0)
			{
				List<MState> states = new ArrayList<MState>();
				for (MState m : userStates)
				{
					if (!m.getU_oid().equals(r.getId())) continue;
					StateDescription sd = StateMachineHandler.getInstance()
							.getStateDescriptionInModels(m.getStateDescriptionId(), stateModels);
					// States whose description is missing from the supplied models are dropped, so
					// a resource whose states all belong to other models gets an empty list, not
					// null.
					if (sd != null)
					{
						states.add(m);
					}
				}
				// The list keeps the DAO order, and its first entry becomes the current state.
				info.setResourceStates(states);
			}

			// Only the parkey resource can set the state machine handler's current state, and only
			// while its first state is running.
			if (info.hasRunningState() && info.getResource().getId().equals(parkey))
			{
				StateMachineHandler.getInstance().setCurrentState(info.getCurrentState());
			}

			if (info.getResource().getId().equals(parkey))
			{

				// The working time model is looked up only for the parkey resource; all other
				// results keep workingModelId null.
				WorkingTimeModelAssignment wa = DaoFactory.getInstance()
						.createWorkingTimeModelAssigmentDao()
						.getAssignmentForResource(info.getResource().getId());

				if (wa != null) info.setWorkingModelId(wa.getModel_oid());
			}
			result.add(info);
		}

		return result;
	}

	public Resource getResource()
	{
		return resource;
	}

	public void setResource(Resource resource)
	{
		this.resource = resource;
	}

	public int getModelId()
	{
		return modelId;
	}

	public long getLastActionDate()
	{
		return lastActionDate;
	}

	public void setLastActionDate(long lastActionDate)
	{
		this.lastActionDate = lastActionDate;
	}

	public int getModelVersion()
	{
		return modelVersion;
	}

	public StateRequestInfo getOpenStateInfo()
	{
		return openStateInfo != null && openStateInfo.size() > 0 ? openStateInfo.get(0) : null;
	}

	public void setOpenStateInfo(ArrayList<StateRequestInfo> openStateInfo)
	{
		this.openStateInfo = openStateInfo;
	}

	/**
	 * true if resource has running state
	 * 
	 * @return
	 */
	public boolean hasRunningState()
	{
		// A state counts as running when the first entry has neither a system end time nor a user
		// end time, both being 0; later entries are not checked.
		return resourceStates != null && resourceStates.size() > 0
				&& resourceStates.get(0).getEndTime() == 0
				&& resourceStates.get(0).getEndTimeUser() == 0;
	}

	/**
	 * returns current resource state
	 * 
	 * @return
	 */
	public MState getCurrentState()
	{
		return resourceStates != null && resourceStates.size() > 0 ? resourceStates.get(0) : null;
	}

	public boolean hasStates()
	{
		return resourceStates != null && resourceStates.size() > 0;
	}

	public boolean hasOpenStateInfoFromServer()
	{
		return openStateInfo != null && openStateInfo.size() > 0;
	}

	public List<MState> getResourceStates()
	{
		return resourceStates;
	}

	public void setResourceStates(List<MState> resourceStates)
	{
		this.resourceStates = resourceStates;
		// The list is assigned first so that hasRunningState inspects the new list when the model
		// id and version are derived.
		this.modelId = (hasRunningState() ? resourceStates.get(0).getModelId() : -1);
		this.modelVersion = this.hasRunningState() ? resourceStates.get(0).getSDModelVersion()
				: -1;
	}

	/**
	 * returns last time where a state of this resource was start'ed by a user
	 * 
	 * @return begin time in millis
	 */
	public long getLastUserStateBeginTime()
	{
		// Returns -1 for a null or empty list; otherwise the largest system begin time among all
		// entries, for example 3000 for begin times 1000, 3000 and 2000.
		long cTimeStamp = -1;
		if (resourceStates != null)
		{
			for (MState m : resourceStates)
			{
				if (cTimeStamp == -1 || m.getBeginTime() > cTimeStamp)
				{
					cTimeStamp = m.getBeginTime();
				}
			}
		}
		return cTimeStamp;
	}

	/**
	 * adds state to resource
	 * 
	 * @param state
	 */
	public void addState(MState state)
	{
		if (resourceStates == null)
		{
			resourceStates = new ArrayList<MState>();
		}
		// Inserting at index 0 makes the new state current, so the model id and version follow it.
		resourceStates.add(0, state);
		modelId = (hasRunningState() ? resourceStates.get(0).getModelId() : -1);
		modelVersion = (hasRunningState() ? resourceStates.get(0).getSDModelVersion() : -1);
	}

	/**
	 * removes state from resource object
	 * 
	 * @param state
	 */
	public void removeState(MState state)
	{
		if (resourceStates != null)
		{
			int removeID = -1;
			for (MState s : resourceStates)
			{
				// States are matched by id, not by reference, and only the first match is removed.
				if (s.getId().equals(state.getId()))
				{
					removeID = resourceStates.indexOf(s);
					break;
				}
			}
			if (removeID != -1)
			{
				resourceStates.remove(removeID);
				// Removing index 0 changes the current state, so the model id and version are
				// derived again.
				modelId = (hasRunningState() ? resourceStates.get(0).getModelId() : -1);
				modelVersion = (hasRunningState() ? resourceStates.get(0).getSDModelVersion()
						: -1);
			}
		}
	}

	/**
	 * returns all user states of resource for given date
	 * 
	 * @param date
	 * @return
	 */
	public ArrayList<MState> getUserStatesOnDate(Date date)
	{
		ArrayList<MState> result = new ArrayList<MState>();
		if (resourceStates != null)
		{
			for (MState us : resourceStates)
			{
				// Only states of the current model pass, unless modelId is 0 (never set) or -1
				// (nothing running), in which case every state passes.
				if (us.getModelId() == modelId || modelId == 0 || modelId == -1)
				{
					// A user-edited time takes precedence over the system time; a value of 0 means
					// unset.
					Date beginDate = (us.getBeginTimeUser() != 0 ? new Date(us
							.getBeginTimeUser()) : new Date(us.getBeginTime()));
					Date endDate = null;
					if (us.getEndTime() == 0) // running state
					{
						// A running state without a user end time is treated as lasting until the
						// Controller clock's current time.
						endDate = (us.getEndTimeUser() != 0 ? new Date(us.getEndTimeUser())
								: new Date(Controller.get().clock_getCurrentTimeMillis()));

					}
					else
					{
						endDate = (us.getEndTimeUser() != 0 ? new Date(us.getEndTimeUser())
								: new Date(us.getEndTime()));
					}

					// A state is included when compareDate finds the date equal to its begin or
					// its end, or when the state begins before the date and ends after it.
					if (DateHelpers.compareDate(date, beginDate) == 0
							|| DateHelpers.compareDate(date, endDate) == 0
							|| (DateHelpers.compareDate(beginDate, date) < 0 && DateHelpers
									.compareDate(endDate, date) > 0))
					{
						result.add(us);
					}
				}
			}
		}
		return result;
	}

	/**
	 * returns duration of states with state-description on selected date
	 * 
	 * @param sdID
	 * @param selectedDate
	 * @return duration in minutes
	 */
	public int getUserStatesDurationForStateDescriptionOnDate(UUID sdID, Date selectedDate)
	{
		int result = 0;

		List<MState> states = getUserStatesOnDate(selectedDate);
		for (MState us : states)
		{
			if (us.getStateDescriptionId().equals(sdID))
			{
				// The start of the selected day is passed with Calendar.DATE, so ReportDataHandler
				// computes the part of each state that falls on that day. Because each division is
				// truncated, two states of 119,999 ms each add 1 + 1 = 2 minutes, not 3.
				Date toDate = new Date(DateHelpers.getDayStartDate(selectedDate.getTime()));
				// each state's duration is truncated to whole minutes before summing
				result = (int) (result + ReportDataHandler.calculateStateDurationMillisOnDate(us, toDate,
						Calendar.DATE) / (60 * 1000));
			}
		}

		return result;
	}

	/**
	 * returns duration of states with recordingType on selected date
	 * 
	 * @param recordingType
	 * @param selectedDate
	 * @return duration in minutes
	 */
	public int getUserStatesDurationForRecordingTypeOnDate(int recordingType,
			Date selectedDate, StateModel resourceSM)
	{
		int result = 0;

		List<MState> states = getUserStatesOnDate(selectedDate);
		for (MState us : states)
		{
			// Each state's description is looked up in the given model, and only states whose
			// recording type matches add minutes, using the same per-day calculation as the
			// description-based method.
			StateDescription currentSD = resourceSM.getStateDescriptionById(us
					.getStateDescriptionId());
			if (currentSD.getRecordingType() == recordingType)
			{
				Date toDate = new Date(DateHelpers.getDayStartDate(selectedDate.getTime()));
				result = (int) (result + ReportDataHandler.calculateStateDurationMillisOnDate(us, toDate,
						Calendar.DATE) / (60 * 1000));
			}
		}

		return result;
	}

	public boolean isChecked()
	{
		return checked;
	}

	public void setChecked(boolean checked)
	{
		this.checked = checked;
	}

	public UUID getWorkingModelId()
	{
		return workingModelId;
	}

	public void setWorkingModelId(UUID workingModelId)
	{
		this.workingModelId = workingModelId;
	}

	/**
	 * Returns a QUICKACTION_* value, or 0 when no quick action applies. START is only offered when
	 * nothing is running and openStateInfo is null or empty.
	 */
	public int allowQuickStateAction(StateMachineHandler stateMachineHandler)
	{
		// Open requests or a running state lead to the finish or switch checks, with open requests
		// taking precedence; otherwise START is returned.
		if (hasRunningState() || hasOpenStateInfoFromServer()) // running state under
														// the current resource
		{
			// testen, ob es mehr als einen abhaengigkeit gibt!!!
			if (openStateInfo != null && openStateInfo.size() > 0) // offene
																	// requests
			{
				StateRequestInfo inf = openStateInfo.get(0);
				// In the open-request branch the dependencies are always taken from
				// getFirstModel(1), not from the model of the current state.
				StateModel sm = stateMachineHandler.getFirstModel(1);
				if (sm != null)
				{
					List<StateDependency> sdepList = sm.getStateDependenciesFromId(inf
							.getSdOid()); // nachfolger-staenden
					// FINISH applies when the request's target description has no outgoing
					// dependencies and is an end state.
					if (sdepList != null && sdepList.size() == 0
							&& sm.getStateDescriptionById(inf.getSdOid()).isEndState()) // keine
																						// nachfolgerstaende
																						// und
																						// ziel-stand
																						// des
																						// openstates
																						// ist
																						// endstate
																						// ->
																						// finish
																						// -
																						// state
					{
						return QUICKACTION_FINISH;
					}
					// SWITCHSTATE applies when the target has exactly one outgoing dependency and
					// is not an end state; other combinations, such as two successors, fall
					// through to 0.
					if (sdepList != null && sdepList.size() == 1
							&& !sm.getStateDescriptionById(inf.getSdOid()).isEndState()) // genau
																							// ein
																							// nachfolgestand
																							// und
																							// ziel-stand
																							// des
																							// zu
																							// finishenden
																							// openstates
																							// ist
																							// z3-stand
																							// ->
																							// switch
																							// state
					{
						return QUICKACTION_SWITCHSTATE;
					}
				}
			}
			else
			// no open requests
			{
				// This branch is reached only when no open requests exist, so hasRunningState was
				// true and the current state is non-null.
				MState m = getCurrentState();
				// The model is looked up by the state's own model id and version, so states from
				// other model versions are judged by their own dependencies.
				StateModel sm = stateMachineHandler.getStateModelById(m.getModelId(),
						m.getSDModelVersion());
				if (sm != null) // stateModel of current state exists
				{
					List<StateDependency> sdepList = sm.getStateDependenciesFromId(m
							.getStateDescriptionId());
					if (sdepList != null && sdepList.size() == 0
							&& sm.getStateDescriptionById(m.getStateDescriptionId())
									.isEndState()) // keine nachfolgerstaende und ziel-stand
													// (endstand) ist z1 stand -> finish
													// state
					{
						return QUICKACTION_FINISH;
					}
					if (sdepList != null
							&& sdepList.size() == 1
							&& !sm.getStateDescriptionById(m.getStateDescriptionId())
									.isEndState()) // genau ein nachfolgestand und ziel-stand
													// ist ein z3-stand -> switch state
					{
						return QUICKACTION_SWITCHSTATE;
					}
				}
			}
		}
		else
		{
			return QUICKACTION_START;
		}

		return 0;
	}

	/**
	 * Returns the single successor's description id only in the same case in which the
	 * current-state branch of allowQuickStateAction yields SWITCHSTATE; open requests are ignored
	 * here, and null is returned in every other case.
	 */
	public UUID getNextQuickActionStateDescriptionID(
			StateMachineHandler stateMachineHandler)
	{
		if (hasRunningState()) // running state under the current resource
		{
			MState m = getCurrentState();
			StateModel sm = stateMachineHandler.getStateModelById(m.getModelId(),
					m.getSDModelVersion());
			if (sm != null) // stateModel of current state exists
			{
				List<StateDependency> sdepList = sm.getStateDependenciesFromId(m
						.getStateDescriptionId());

				if (sdepList != null
						&& sdepList.size() == 1
						&& !sm.getStateDescriptionById(m.getStateDescriptionId())
								.isEndState()) // genau ein nachfolgestand und
												// ziel-stand ist ein z3-stand
												// -> switch state
				{
					return sdepList.get(0).getToState();
				}
			}
		}
		return null;
	}

	@Override
	public String getName()
	{
		// An empty string stands in for the name when no resource is set.
		return getResource() != null ? getResource().getName() : "";
	}

	@Override
	public String getDescription()
	{
		return getResource() != null ? getResource().getDescription() : "";
	}

	@Override
	public int compareTo(ResourceStateInfo another)
	{
		// Orders by resource name ignoring case, so sorting a list of these gives an alphabetical
		// list of resources.
		return getResource().getName().compareToIgnoreCase(another.getResource().getName());
	}

}
