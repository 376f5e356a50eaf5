/*
 * Keeps the process-wide set of state models, working time models and the current state, and turns
 * user actions into saved state records. Model files are read from the app's private models
 * folder, parsed as XML and wrapped as StateModel objects. They are loaded either all at once into
 * the shared list through initStateModels, or one at a time by numeric id or oid. Lookups then
 * pick models by id and version, by type and active flag, or by a contained state description. The
 * workflow methods build MState records, stamp them with the controller clock, fill view, cost
 * resource and team leader data from ResourceDataHandler, and save them through the DAO factory;
 * finishing a state also updates its project time entry when that preference is on.
 */
package cydania.g360.logic.datahandler;

import android.content.Context;
import android.preference.PreferenceManager;

import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.data.state.MState;
import cydania.g360.data.state.StateDescription;
import cydania.g360.data.state.StateModel;
import cydania.g360.data.state.WorkingTimeModel;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.aMobis.util.kXML.kXMLParseException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Main handler for switching and handling states based on the state models.
 * Loads the state models from the filesystem for further usage during runtime.
 */
public class StateMachineHandler {

	public static final String TAG = "STATEMODEL";

	/**
	 * Stays null until setStateModels or initStateModels runs; isInitialized and every model
	 * lookup depend on it, and lookups return null or an empty list while it is null.
	 */
	private ArrayList<StateModel> stateModels;
	private List<WorkingTimeModel> workingModels;
	/**
	 * Only held here through the getter and setter; the workflow methods take states as arguments
	 * and never change this field.
	 */
	private MState currentState;

	/**
	 * Created lazily on the first getInstance call and cleared again by resetHandler.
	 */
	private static StateMachineHandler instance = null;

	public static StateMachineHandler getInstance() {
		if (instance == null) {
			instance = new StateMachineHandler();
		}
		return instance;
	}

	public static ArrayList<StateModel> loadAllStateModels(Context context)
			throws Exception {
		ArrayList<StateModel> models = new ArrayList<StateModel>();

		// Every file in this folder is treated as a model; a missing folder makes dir.list return
		// null, which takes the else branch and yields an empty list.
		String path = context.getFilesDir() + "/models/";
		File dir = new File(path);

		String[] modelfiles = dir.list();

		if (modelfiles != null) {
			long start = System.currentTimeMillis();
			long bytes = 0;
			for (String file : modelfiles) {
				kXMLElement root = new kXMLElement();
				// A file that fails to read or parse is logged and skipped, so the remaining files
				// still load.
				try {
					FileInputStream fis = new FileInputStream(new File(dir,
							file));
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[512];

					int read = 0;
					try {
						while ((read = fis.read(buf)) != -1) {
							bos.write(buf, 0, read);
						}
					} finally {
						fis.close();
					}
					bytes += bos.size();

					// toString decodes the collected bytes with the platform default charset
					// before the XML parser sees them.
					root.parseString(bos.toString());

					bos.close();

					models.add(new StateModel(root));
				} catch (kXMLParseException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The count logged is the number of files listed, not the number parsed; with three
			// files where one fails to parse, the list holds two models but the log says 3.
			Logger.info("MEMORY LOAD DURATION(ms): "
					+ (System.currentTimeMillis() - start) + " NUM MODELS: "
					+ modelfiles.length + "  SIZE(bytes):" + bytes);
		} else {
			Logger.info("NO MODELS AVAILABLE!");
		}
		return models;
	}

	/**
	 * if onlyActive is set, only an active state model will be returned
	 * 
	 * @param id
	 *            von state model
	 * @return state model
	 */
	public static StateModel loadStateModel(int id, boolean onlyActive,
			Context context) {

		// File names are split at the first underscore; for a file named 12_abc.xml the id part is
		// 12.
		String path = context.getFilesDir() + "/models/";
		File dir = new File(path);
		String[] modelfiles = dir.list();

		for (String file : modelfiles) {
			String fileId = file.substring(0, file.indexOf('_'));
			if (fileId.equals(String.valueOf(id))) {
				kXMLElement root = new kXMLElement();
				try {
					long start = System.currentTimeMillis();
					FileInputStream fis = new FileInputStream(new File(dir,
							file));
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];

					int read = 0;
					try {
						while ((read = fis.read(buf)) != -1) {
							bos.write(buf, 0, read);
						}
					} finally {
						fis.close();
					}

					root.parseString(bos.toString());

					bos.close();

					StateModel model = new StateModel(root);

					// If onlyActive is set and this model is inactive, the loop continues, so
					// another file with the same id prefix can still match; if none matches, null
					// is returned.
					if (!onlyActive || model.isActive()) {
						// initModel runs only on the model that is actually returned.
						model.initModel();
						Logger.info("LOAD TIME: "
								+ (System.currentTimeMillis() - start)
								+ model.toString());
						return model;
					}
				} catch (kXMLParseException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * loads the state model whose file name contains the given oid
	 * 
	 * @param oid
	 *            oid of the state model
	 * @return state model
	 */
	public static StateModel laodStateModelByOid(String oid, Context context) {

		String path = context.getFilesDir() + "/models/";
		File dir = new File(path);
		String[] modelfiles = dir.list();

		for (String file : modelfiles) {
			// The oid is the text between the first underscore and the first dot, so 12_abc.xml
			// yields abc; unlike loadStateModel, no active check is made.
			String fileId = file.substring(file.indexOf('_') + 1,
					file.indexOf('.'));
			if (fileId.equals(oid)) {
				kXMLElement root = new kXMLElement();
				try {
					long start = System.currentTimeMillis();
					FileInputStream fis = new FileInputStream(new File(dir,
							file));
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];

					int read = 0;
					try {
						while ((read = fis.read(buf)) != -1) {
							bos.write(buf, 0, read);
						}
					} finally {
						fis.close();
					}

					root.parseString(bos.toString());

					bos.close();

					StateModel model = new StateModel(root);

					model.initModel();
					Logger.info("LOAD TIME: "
							+ (System.currentTimeMillis() - start)
							+ model.toString());
					return model;
				} catch (kXMLParseException e) {
					e.printStackTrace();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Exceptions are printed and swallowed, leaving stateModels as it was; an empty models folder
	 * still sets an empty list, so isInitialized then returns true.
	 */
	public void initStateModels(Context context) {
		try {
			this.setStateModels(loadAllStateModels(context));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setStateModels(ArrayList<StateModel> stateModels) {
		this.stateModels = stateModels;
	}

	public MState getCurrentState() {
		return currentState;
	}

	public void setCurrentState(MState currentState) {
		this.currentState = currentState;
	}

	public StateDescription getStateDescriptionForCurrentState() {
		StateModel model;
		StateDescription desc = null;

		if (currentState != null) {
			model = getStateModelForCurrentState();
			if (model != null) {
				desc = model
						.getStateDescriptionById(currentState
								.getStateDescriptionId());
			}
		}
		return desc;
	}

	public StateModel getStateModelForCurrentState() {
		StateModel model = null;
		if (currentState != null) {
			// The model is found by both model id and the state's model version, so a state keeps
			// pointing at the version it was created with.
			model = getInstance().getStateModelById(currentState.getModelId(),
					currentState.getSDModelVersion());
		}
		return model;
	}

	/**
	 * Replaces the list wholesale and logs each model's daily and weekly limits; passing null
	 * clears it without logging.
	 */
	public void setWorkingTimeModels(List<WorkingTimeModel> workingModels) {
		this.workingModels = workingModels;

		if (workingModels != null) {
			for (WorkingTimeModel model : workingModels) {
				Logger.info("WORKING TIME MODEL FOUND: NAME: "
						+ model.getName() + " DESC: "
						+ model.getDescription());
				Logger.info("NORMALPERDAY (h): "
						+ model.getNormal_hours_day() + " MAXPERDAY (h): "
						+ model.getMax_hours_day() + " NORMALPERWEEK (h): "
						+ model.getNormal_hours_week() + " MAXPERWEEK (h): "
						+ model.getMax_hours_week() + " MAXPAUSEDAY (min): "
						+ model.getMax_minutes_pause_day() + " MINPAUSEDAY (min): "
						+ model.getMin_minutes_pause_day());
			}
		}
	}
	
	/**
	 * Returns the first model whose id equals the given one, or null when no list is set or
	 * nothing matches.
	 */
	public WorkingTimeModel getWorkingTimeModelById(UUID id) {
		WorkingTimeModel result = null;
		if(this.workingModels != null) {
			for(WorkingTimeModel model : workingModels) {
				if(model.getId().equals(id)) {
					result = model;
					break;
				}
			}
		}
		return result;
	}

	public boolean isInitialized() {
		return stateModels != null;
	}

	/**
	 * Both id and version must match; initModel is called on the match each time before it is
	 * returned.
	 */
	public StateModel getStateModelById(int id, int version) {

		if (stateModels != null && stateModels.size() > 0) {
			for (StateModel model : stateModels) {
				if (model.getId() == id && model.getModelVersion() == version) {

					model.initModel();
					return model;
				}
			}
		}
		return null;
	}
	
	public boolean hasActiveModels(int type) {
		return getActiveStateModels(type).size() > 0;
	}

	/**
	 * Returns the first active model of the type in load order, which follows the order dir.list
	 * gave the files.
	 */
	public StateModel getFirstModel(int type) {
		StateModel result = null;
		if (hasActiveModels(type)) {
			result = getActiveStateModels(type).get(0);
			result.initModel();
		}
		return result;
	}

	/**
	 * The argument is compared with each model's resource type, not its model type; the search
	 * itself is limited to active models of model type 2.
	 */
	public StateModel getResourceTypeModel(int type) {
		StateModel result = null;

		// model type 2: resource type models
		if (hasActiveModels(2)) {
			List<StateModel> models = getActiveStateModels(2);
			for (StateModel model : models) {
				if (model.getResourceType() == type) {
					result = model;
					break;
				}
			}
		}

		return result;
	}

	public ArrayList<StateModel> getActiveStateModels(int type) {

		ArrayList<StateModel> models = new ArrayList<StateModel>();

		if (stateModels != null) {
			for (StateModel model : stateModels) {
				if (model.isActive() && model.getModelType() == type) {
					models.add(model);
				}
			}
		}
		return models;
	}

	public ArrayList<StateModel> getAllStateModels() {
		return stateModels;
	}

	/**
	 * Searches the given list, not the loaded models, and returns the first description found in
	 * list order.
	 */
	public StateDescription getStateDescriptionInModels(UUID stateDescId,
			List<StateModel> models) {

		StateDescription result = null;
		if (models != null) {
			for (StateModel model : models) {
				result = model.getStateDescriptionById(stateDescId);
				if (result != null) {
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Returns the first loaded model that contains the description, whether active or not.
	 */
	public StateModel getStateModelForStateDescriptionId(UUID stateDescId) {
		StateModel model = null;

		if (stateModels != null) {
			for (StateModel m : stateModels) {
				StateDescription desc = m.getStateDescriptionById(stateDescId);
				if (desc != null) {
					model = m;
					break;
				} 
			}
		}

		return model;
	}

	/*
	 * workflow methods, everything needed to handle the switching of states
	 */

	public MState handleStateStart(int modelId, int version, UUID user,
			UUID viewId, UUID stateDescId) {
		// The model for this id and version must be loaded, otherwise the calls below fail.
		StateModel model = getStateModelById(modelId, version);
		StateDescription desc = null;

		if (stateDescId != null) {
			desc = model.getStateDescriptionById(stateDescId);
		} else {
			// Without an explicit description the first begin description of the model is used.
			desc = model.getBeginStateDescriptions().get(0);
		}

		UUID descId = desc.getId();

		if (descId != null) {
			MState mState = new MState(null, descId, version, null, modelId,
					user);
			mState.setBeginTime(Controller.get().clock_getCurrentTimeMillis());

			// A cost resource is recorded when the login resource has type 11 or the user's own
			// resource type is not 1.
			if (ResourceDataHandler
					.getInstance()
					.getMobileLoginResource()
					.getResType() == 11
					|| ResourceDataHandler.getInstance()
							.getResourceInAllLoadedResources(user).getResType() != 1) {

				mState.setCost_resource_oid(ResourceDataHandler.getInstance()
						.getMobileLoginResource().getId());
			}
			// A view oid is set when one is passed, or when the login resource has type 2, in
			// which case the login resource id is used in its place.
			if (viewId != null
					|| ResourceDataHandler
							.getInstance()
							.getMobileLoginResource()
							.getResType() == 2) {
				mState.setV_oid(viewId == null ? ResourceDataHandler
						.getInstance().getMobileLoginResource().getId()
						: viewId);
			}

			mState.setTeamLeader(ResourceDataHandler.getInstance().getParkey());

			DaoFactory.getInstance().createStateDao().save(mState);

			return mState;
		}

		return null;
	}

	/**
	 * Ends the given state first, then creates its successor in the same model, linked to the old
	 * state's id and owned by the same user.
	 */
	public MState handleStateSwitch(MState state, UUID switchDescId,
			UUID viewId, Context context) {
		StateModel model = getStateModelById(state.getModelId(),
				state.getSDModelVersion());
		StateDescription desc = model.getStateDescriptionById(switchDescId);

		// Ending the old state before saving the new one stamps its end time and updates its
		// project time entry.
		finishState(state, context);

		MState mState = new MState(null, desc.getId(), model.getModelVersion(),
				state.getId(), state.getModelId(), state.getU_oid());
		mState.setBeginTime(Controller.get().clock_getCurrentTimeMillis());
		if (viewId != null
				|| ResourceDataHandler
						.getInstance()
						.getMobileLoginResource()
						.getResType() == 2) {
			
			mState.setV_oid(viewId == null ? ResourceDataHandler.getInstance()
					.getMobileLoginResource().getId() : viewId);
		}

		if (ResourceDataHandler.getInstance().getMobileLoginResource()
				.getResType() == 11) {
			mState.setCost_resource_oid(ResourceDataHandler.getInstance()
					.getMobileLoginResource().getId());
		}

		mState.setTeamLeader(ResourceDataHandler.getInstance().getParkey());

		DaoFactory.getInstance().createStateDao().save(mState);
		return mState;
	}

	/**
	 * Unlike the other switch, this one does not end the previous state; it only links to its id
	 * and may start in a different model.
	 */
	public MState handleStateSwitch(UUID previousState, UUID descId,
			StateModel newModel, UUID user, UUID viewId) {

		StateDescription desc = newModel.getStateDescriptionById(descId);
		MState mState = new MState(null, desc.getId(),
				newModel.getModelVersion(), previousState, newModel.getId(),
				user);
		mState.setBeginTime(Controller.get().clock_getCurrentTimeMillis());

		if (viewId != null
				|| ResourceDataHandler
						.getInstance()
						.getMobileLoginResource()
						.getResType() == 2) {
			
			mState.setV_oid(viewId == null ? ResourceDataHandler.getInstance()
					.getMobileLoginResource().getId() : viewId);
		}

		if (ResourceDataHandler.getInstance().getMobileLoginResource()
				.getResType() == 11) {
			mState.setCost_resource_oid(ResourceDataHandler.getInstance()
					.getMobileLoginResource().getId());
		}

		mState.setTeamLeader(ResourceDataHandler.getInstance().getParkey());

		DaoFactory.getInstance().createStateDao().save(mState);
		return mState;
	}

	/**
	 * Marks the state deleted and, if it had a predecessor, loads that one, sets its end time to 0
	 * and saves it; returns that predecessor or null.
	 */
	public MState handleStateCancel(MState state) {
		MState result = null;

		if (state != null) {
			state.setDeleted(true);
			DaoFactory.getInstance().createStateDao().save(state);

			if (state.getPreviosStateId() != null) {
				result = DaoFactory.getInstance().createStateDao()
						.getById(state.getPreviosStateId());
			}
			if (result != null) {
				result.setEndTime(0);
				DaoFactory.getInstance().createStateDao().save(result);
			}
		}
		return result;
	}

	/**
	 * A state counts as finished when its description is an end state or when its model can no
	 * longer be found; only then is it ended and saved.
	 */
	public boolean handleStateFinished(MState state, Context context) {
		StateModel model = getStateModelById(state.getModelId(),
				state.getSDModelVersion());

		boolean end = false;

		if (model != null) {
			StateDescription sd = model.getStateDescriptionById(state
					.getStateDescriptionId());
			if (sd.isEndState()) {
				end = true;
			}
		} else {
			// no model found, the state is treated as finished
			end = true;
		}

		if (end) {
			Logger.info("ENDSTATE FOUND!");
			state.setEndState(true);
			finishState(state, context);
		}

		return end;
	}

	/**
	 * Always marks the state as the end state and returns true; the user-given end time is stored
	 * with setEndTimeUser, while the clock-based end time set by finishState is not touched here.
	 */
	public boolean handleStateFinishedWithUserTime(MState state,
			long endUserTime, Context context) {
		boolean end = false;
		state.setEndTimeUser(endUserTime);
		state.setSessionCheck(false, null);

		// set the final state
		end = true;
		state.setEndState(true);

		DaoFactory.getInstance().createStateDao().save(state);

		// The project time entry linked to the state is updated only when the
		// PROJECTTIME_INTIMERECORDING preference is on and such an entry exists.
		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"PROJECTTIME_INTIMERECORDING", false)) {
			ProjectTimeEntry timeEntry = DaoFactory.getInstance()
					.createProjectTimeEntryDao()
					.getProjectTimeEntryForStateId(state.getId());

			if (timeEntry != null) {
				timeEntry
						.setDuration(state
								.getDurationMinutesFromState(5));
				DaoFactory.getInstance().createProjectTimeEntryDao()
						.save(timeEntry);
			}
		}
		return end;
	}

	/**
	 * Shared by handleStateSwitch and handleStateFinished: stamps the end time from the controller
	 * clock, saves the state, then updates its project time entry duration.
	 */
	private void finishState(MState state, Context context) {
		state.setEndTime(Controller.get().clock_getCurrentTimeMillis());
		DaoFactory.getInstance().createStateDao().save(state);

		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
				"PROJECTTIME_INTIMERECORDING", false)) {
			ProjectTimeEntry timeEntry = DaoFactory.getInstance()
					.createProjectTimeEntryDao()
					.getProjectTimeEntryForStateId(state.getId());

			if (timeEntry != null) {
				timeEntry
						.setDuration(state
								.getDurationMinutesFromState(5));
				DaoFactory.getInstance().createProjectTimeEntryDao()
						.save(timeEntry);
			}
		}
	}

	/**
	 * Only clears the static reference; this object keeps its fields, and the next getInstance
	 * call builds a new handler with no models loaded.
	 */
	public void resetHandler() {
		instance = null;
	}
}
