package cydania.g360.data.state;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.UUID;

/**
 * This is a StateModel. Handles models on any side and is the parent of model
 * entities (<code>StateDescription</code>...)
 */
public class StateModel {

	/** Model is time bound */
	public final static int MODELTYPE_TIME = 1;
	/** Model is resource bound */
	public final static int MODELTYPE_RESOURCE = 2;

	/**
	 * Names of the child elements of the model XML that initModel reads.
	 */
	public static final String MODEL_SD = "StateDescriptions";
	public static final String MODEL_SD_DEPS = "StateDependencies";

	public static final int DEFAULT_RETENTION = 7;

	private String oid;

	private int modelId = 0;

	private int modelVersion = 0;

	private String structureVersion;

	/** Name of this model. */
	private String name = null;

	/** Type of this model. */
	private int modelType;

	/** Resource Type of this model, if it is resource dependant. */
	private int resourceType;

	/** List of all containing state descritpions for this model. */
	private ArrayList<StateDescription> stateDescriptions;

	/** List of all containing state dependencies for this model. */
	private ArrayList<StateDependency> stateDependencies;

	/** The Extension for this model */
	private ArrayList<Extension> stateExtensions;

	/** The xml element of this state model if not already loaded. */
	private kXMLElement modelXML;

	/**
	 * Boolean, whether the state descriptions and and dependencies arrays were
	 * initialized.
	 */
	private boolean dataLoaded;

	private boolean isActive;

	/**
	 * Reads the model header from the transmitted kXMLElement. State
	 * descriptions and dependencies are loaded lazily by {@link #initModel()}.
	 */
	public StateModel(kXMLElement xmo) {
		this.oid = xmo.getProperty("ObjectId");
		this.structureVersion = xmo.getProperty("StructureVersion");
		// A missing Active attribute counts as active; otherwise only the exact text "true" does.
		this.isActive = xmo.getProperty("Active") == null
				|| xmo.getProperty("Active").equals("true") ? true : false;
		// These children are required and must be integers, because Integer.valueOf throws
		// NumberFormatException otherwise.
		this.modelId = Integer.valueOf(xmo.get_childContent("modelId"));
		this.modelVersion = Integer.valueOf(xmo.get_childContent("modelVersion"));
		this.name = xmo.get_childContent("modelName");
		this.modelType = Integer.valueOf(xmo.get_childContent("modelType"));
		if (xmo.get_kXMLNode("resourceType") != null) {
			this.resourceType = Integer.valueOf(xmo.get_childContent("resourceType"));
		}

		// The element is kept so the descriptions can be parsed on first use and the model can be
		// written back by toByteArray.
		this.modelXML = xmo;
		this.dataLoaded = false;
	}

	/**
	 * Parses descriptions and dependencies once. Later calls do nothing because dataLoaded is set
	 * at the end, even when modelXML is null or holds no descriptions.
	 */
	public void initModel() {
		if (!this.dataLoaded && this.modelXML != null) {
			this.stateDescriptions = new ArrayList<StateDescription>();
			this.stateDependencies = new ArrayList<StateDependency>();
			this.stateExtensions = new ArrayList<Extension>();
			if (this.modelXML.get_kXMLNode(MODEL_SD) != null && this.modelXML.get_kXMLNode(MODEL_SD).countChildren() > 0) {

				final Enumeration<kXMLElement> sds = this.modelXML.get_kXMLNode(MODEL_SD)
						.enumerateChildren();
				while (sds.hasMoreElements()) {
					final kXMLElement sdXML = sds.nextElement();
					final StateDescription description = new StateDescription(sdXML);
					// Only models of structure version 1.1 take the recording type from the
					// StateGroups section. Others keep the value read from each description.
					if (this.structureVersion.equals("1.1")
							&& description.getStateGroupId() != null) {
						description.setRecordingType(this.getRecordingTypeForStateGroup(description
								.getStateGroupId()));
					}
					this.stateDescriptions.add(description);
				}
			}

			if (this.modelXML.get_kXMLNode(MODEL_SD_DEPS) != null && this.modelXML.get_kXMLNode(MODEL_SD_DEPS).countChildren() > 0) {
				final Enumeration<kXMLElement> sdeps = this.modelXML.get_kXMLNode(MODEL_SD_DEPS)
						.enumerateChildren();
				while (sdeps.hasMoreElements()) {
					final kXMLElement depXML = sdeps.nextElement();
					// stateFrom and stateTo must be valid UUID strings, because UUID.fromString
					// throws otherwise. The attributes of the name element carry the localized
					// names.
					final StateDependency dep = new StateDependency(UUID.fromString(depXML.get_childContent("stateFrom")),
							UUID.fromString(depXML.get_childContent("stateTo")), depXML
									.get_childContent("name"), Integer.valueOf(depXML
									.get_childContent("priority")), false, depXML.get_childContent(
									"isChild").equals("true"),
							depXML.get_kXMLNode("name").getAllProperties());
					this.stateDependencies.add(dep);
				}

				if (this.stateDependencies != null && this.stateDependencies.size() > 0) {
					// Sorted by ascending priority. Collections.sort is stable, so equal
					// priorities keep their XML order, and the lookups below rely on this order.
					Collections.sort(this.stateDependencies, new CustomComparator());
				}
			}
		}
		this.dataLoaded = true;
	}

	/**
	 * Get the structure version of the state model
	 * 
	 * @return
	 */
	public String getStructureVersion() {
		return this.structureVersion;
	}

	public String getObjectId() {
		return this.oid;
	}

	/*
	 * Get the id of this model.
	 */
	public int getId() {
		return this.modelId;
	}

	/*
	 * Get the version of this model.
	 */
	public int getModelVersion() {
		return this.modelVersion;
	}

	/**
	 * Get the name of this model.
	 * 
	 * @return
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Get the model type of this model.
	 * 
	 * @return
	 */
	public int getModelType() {
		return this.modelType;
	}

	/**
	 * Get the resource type of this model.
	 * 
	 * @return
	 */
	public int getResourceType() {
		return this.resourceType;
	}

	/**
	 * Get the active status of this model
	 * 
	 * @return
	 */
	public boolean isActive() {
		return this.isActive;
	}

	/**
	 * Only the stored XML changes. isActive() keeps its value until a model is built again from
	 * that XML, e.g. from toByteArray.
	 */
	public void setInactive(){
		this.modelXML.addProperty("Active", "false");
	}
	
	/**
	 * Check if model has a state with given recording type
	 * 
	 * @param recType
	 * @return
	 */
	public boolean hasRecordingType(int recType) {
		// Requires loaded descriptions, since this method does not call initModel.
		for (final StateDescription desc : this.stateDescriptions) {
			if (desc.getRecordingType() == recType) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gets the state description list of this model.
	 * 
	 * @return description array list
	 */
	public ArrayList<StateDescription> getStateDescriptions() {
		if (!this.dataLoaded) {
			this.initModel();
		}
		return this.stateDescriptions;
	}

	/**
	 * Gets the begin state descriptions of this model.
	 * 
	 * @return description list
	 */
	public List<StateDescription> getBeginStateDescriptions() {
		if (!this.dataLoaded) {
			this.initModel();
		}
		final List<StateDescription> beginDescriptions = new ArrayList<StateDescription>();
		for (final StateDescription sd : this.stateDescriptions) {
			if (sd.isBeginState()) {
				beginDescriptions.add(sd);
			}
		}
		return beginDescriptions;
	}

	/**
	 * Gets a specific state description by a given id.
	 * 
	 * @param id
	 *            of the state description
	 * @return description with the given id, <code>null</code> if id was not
	 *         found.
	 */
	public StateDescription getStateDescriptionById(UUID id) {
		if (!this.dataLoaded) {
			this.initModel();
		}
		for (StateDescription curDesc : this.stateDescriptions) {
			if (curDesc.getId().equals(id)) {
				return curDesc;
			}
		}
		return null;
	}

	/**
	 * Gets a specific state description by a given stateKey.
	 * 
	 * @param stateKey
	 *            of the state description
	 * @return description with the given state key, <code>null</code> if state
	 *         key was not found.
	 */
	public StateDescription getStateDescriptionByStateKey(String stateKey) {
		if (!this.dataLoaded) {
			this.initModel();
		}
		for (final StateDescription curDesc : this.stateDescriptions) {
			if (curDesc.getStateKey().equals(stateKey)) {
				return curDesc;
			}
		}
		return null;
	}

	/**
	 * Gets a list of all state dependencies that are associated with the given
	 * from state id.
	 * 
	 * @param fromStateId
	 *            - state description, from which the dependencies originates.
	 * @return A list of state dependencies. If the state description is possibly
	 *         an end state and therefore has no targets, an empty list is
	 *         returned.
	 */
	public List<StateDependency> getStateDependenciesFromId(final UUID fromStateId) {
		if (!this.dataLoaded) {
			this.initModel();
		}
		List<StateDependency> deps = new ArrayList<StateDependency>();
		// The result keeps the ascending priority order of the sorted list.
		for (StateDependency dep : this.stateDependencies) {
			if (dep.getFromState().equals(fromStateId)) {
				deps.add(dep);
			}
		}
		return deps;
	}

	/**
	 * Gets a single state dependency that defines the path from the given
	 * fromState ID to toState ID.
	 * 
	 * @param fromStateId
	 *            - state description, from which the dependency originates.
	 * @param toStateId
	 *            - state description, to which the dependency is pointing.
	 * @return A single state dependency or <code>null</code> if no dependency
	 *         was found.
	 */
	public StateDependency getStateDependency(final UUID fromStateId, final UUID toStateId) {
		if (!this.dataLoaded) {
			this.initModel();
		}
		// With duplicate pairs, the one with the lowest priority value wins because the list is
		// sorted.
		for (StateDependency dep : this.stateDependencies) {
			if (dep.getFromState().equals(fromStateId) && dep.getToState().equals(toStateId)) {
				return dep;
			}
		}
		return null;
	}

	/**
	 * Gets all Extensions for a specific state, including those registered
	 * for every state ("*"). The list can be empty.
	 * 
	 * @param stateKey
	 * @return List of Extensions
	 */
	public ArrayList<Extension> getStateExtensions(String stateKey) {
		ArrayList<Extension> returnExt = new ArrayList<Extension>();
		for (Extension e : this.stateExtensions) {
			if (e.getState_key().equals(stateKey) || e.getState_key().equals("*")) {
				returnExt.add(e);
			}
		}

		return returnExt;
	}

	/**
	 * Returns distinct recording types in the order first seen. Requires loaded descriptions.
	 */
	public ArrayList<Integer> getAvailableRecordingTypesInModel() {
		final ArrayList<Integer> recTypes = new ArrayList<Integer>();
		for (final StateDescription desc : this.stateDescriptions) {
			if (!recTypes.contains(desc.getRecordingType())) {
				recTypes.add(desc.getRecordingType());
			}
		}
		return recTypes;
	}

	/*
	 * Get model xml as bytes
	 */
	public byte[] toByteArray() {
		// Uses the platform default charset and includes any Active flag written by setInactive.
		return this.modelXML.toString().getBytes();
	}

	@Override
	public String toString() {
		if (!this.dataLoaded) {
			return "OID: " + this.oid + " MID: " + this.modelId + " MV: " + this.modelVersion
					+ " MTYPE: " + this.modelType + " ACTIVE: " + this.isActive;
		} else {
			return "OID: " + this.oid + " MID: " + this.modelId + " MV: " + this.modelVersion
					+ " MTYPE: " + this.modelType + " ACTIVE: " + this.isActive + " SDs: "
					+ this.stateDescriptions.size() + " SDEPS: " + this.stateDependencies.size();
		}
	}

	/**
	 * Orders by ascending priority; equal priorities compare as 0.
	 */
	class CustomComparator implements Comparator<StateDependency> {
		@Override
		public int compare(StateDependency lhs, StateDependency rhs) {
			if (lhs.getPriority() < rhs.getPriority()) {
				return -1;
			} else if (lhs.getPriority() > rhs.getPriority()) {
				return 1;
			} else {
				return 0;
			}
		}
	}

	/**
	 * Returns the recordingType of the StateGroups child whose ObjectId attribute equals
	 * stateGroupId, or -1 when none does.
	 */
	private int getRecordingTypeForStateGroup(String stateGroupId) {
		final Enumeration<kXMLElement> stategroups = this.modelXML.get_kXMLNode("StateGroups")
				.enumerateChildren();
		while (stategroups.hasMoreElements()) {
			final kXMLElement sg = stategroups.nextElement();
			if (stateGroupId.equals(sg.getProperty("ObjectId"))) {
				return Integer.parseInt(sg.get_childContent("recordingType"));
			}
		}
		return -1;
	}

	public boolean hasEntryActionForStateDescription(final UUID stateDescId,
			final String actionName) {
		final StateDescription correspondingDesc = this.getStateDescriptionById(stateDescId);
		// Returns false when the id is unknown as well as when the action is absent.
		return correspondingDesc != null && correspondingDesc.hasEntryAction(actionName);
	}

	public boolean hasStateFormDescription(String formDescriptionName) {
		// Exact name match across all descriptions. Requires loaded descriptions.
		for (StateDescription desc : this.stateDescriptions) {
			if (desc.getFormDescriptions() != null) {
				for (String formDescription : desc.getFormDescriptions()) {
					if (formDescription.equals(formDescriptionName)) {
						return true;
					}
				}
			}
		}
		return false;
	}

    public List<UUID> getPlannableStateDescriptionIds () {
        // Loads on first use; repeated calls return at once because of dataLoaded.
        initModel();
        final List<UUID> plannableIds = new ArrayList<>();
        for (StateDescription stateDescription : stateDescriptions) {
            if (stateDescription.isPlannable()) {
                plannableIds.add(stateDescription.getId());
            }
        }
        return plannableIds;
    }
}
