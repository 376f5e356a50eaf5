/*
 * Bundles one recorded state with its project time entry, recorded values, value descriptions,
 * model id, name and recording type. Only the state is set by the constructor; every other field
 * is filled later through setters and stays null or zero until then. The three lookup methods scan
 * the values list by value-description id and treat a null list as having no values.
 */
package cydania.g360.data.state;

import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.data.value.Value;
import cydania.g360.data.value.ValueDescription;

import java.util.ArrayList;

public class StateInfo {

    /** The local state of this state info. */
    private MState state;

    /** The project time entry of this state info. */
    private ProjectTimeEntry entry;

    /** The values belonging to this state. */
    private ArrayList<Value> values;

    /**
     * Value descriptions for this state, held apart from the values; nothing in this class links
     * the two lists.
     */
    private ArrayList<ValueDescription> valueDesc;

    /** The state model id of this state info */
    private String modelId;

    /** The name of the corresponding state. */
    private String name;

    /** The recording type */
    private int stateGroupType;

    public StateInfo(MState state) {
        this.state = state;
    }

    public ArrayList<Value> getValues() {
        return this.values;
    }

    public boolean hasValues() {
        return this.values != null && this.values.size() > 0;
    }

    public void setValues(ArrayList<Value> values) {
        this.values = values;
    }

    public ProjectTimeEntry getEntry() {
        return this.entry;
    }

    public void setEntry(ProjectTimeEntry entry) {
        this.entry = entry;
    }

    public MState getState() {
        return this.state;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<ValueDescription> getValueDesc() {
        return valueDesc;
    }

    public void setValueDesc(ArrayList<ValueDescription> valueDesc) {
        this.valueDesc = valueDesc;
    }

    /**
     * Counts the values whose description id equals the argument, for example values with ids A,
     * B, A give 2 for A; a null values list gives 0.
     */
    public int countSingleValueInState(String valueDescId) {
        int ret = 0;

        if (values != null) {
            for (Value val : values) {
                if (val.get_vdOid().equals(valueDescId)) {
                    ret++;
                }
            }
        }

        return ret;
    }

    /**
     * Returns the first match in list order, or null when nothing matches or no values are set.
     */
    public Value getValueForDescription(String valueDescId) {
        if (values != null) {
            for (Value val : values) {
                if (val.get_vdOid().equals(valueDescId)) {
                    return val;
                }
            }
        }

        return null;
    }

    /**
     * Always returns a new list, which is empty rather than null when nothing matches.
     */
    public ArrayList<Value> getAllValuesForDescription(String valueDescId) {
        ArrayList<Value> returnList = new ArrayList<Value>();
        if (values != null) {
            for (Value val : values) {
                if (val.get_vdOid().equals(valueDescId)) {
                    returnList.add(val);
                }
            }
        }

        return returnList;
    }

    public String getModelId() {
        return modelId;
    }

    /**
     * The id passed here is what getModelId returns.
     */
    public void setModelObjectId(String objectId) {
        this.modelId = objectId;
    }

    public int getStateGroupType() {
        return this.stateGroupType;
    }

    /**
     * Stored unchanged, without the remapping that StateDescription.setRecordingType applies.
     */
    public void setStateGroupType(int stateGroupType) {
        this.stateGroupType = stateGroupType;
    }
}
