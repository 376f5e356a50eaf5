/*
 * Describes one task type. The constructor parses the config XML once into report flags, the state
 * model id, client slot resolutions, state button texts, attribute and constant descriptions,
 * layout groups and preferred feature classes, and most getters then return those parsed values.
 * The layout getters instead query the stored config again on each call. getObjectFromCursor
 * builds an instance from a database row: it parses the config column first, then sets
 * signal_color when that column exists. getTaskAttributeDesc, getDefaultVisibleAttributes,
 * getCustomer and getPlace search attributeDescriptions and descend at most one level into group
 * attributes.
 */
package cydania.g360.data.task;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.logic.datahandler.TextLookUpHandler;
import cydania.g360.util.DatabaseHelper;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.Vector;

public class TaskDescription extends AbstractMomentEntity<UUID> {

	/**
	 * Stays 0 when the config has no non-empty taskRelation node, and is -1 when its stateModel
	 * content is not an integer.
	 */
	private int modelId;
	
	private String task_key;	
	private String description;
	private String clientPlanningInfoLabel;
	private String signal_color;
	
	private kXMLElement config;
	/**
	 * Null unless the config holds a non-empty preferredFeatureClasses entry, so callers should
	 * check hasPreferredFeatureClassed first.
	 */
	private List<UUID> preferredFeatureClasses;

	private boolean hasTaskReport;
	/**
	 * Set only inside the hasClientReport branch, so requireSignature="true" has no effect unless
	 * hasClientReport is also "true".
	 */
	private boolean isTaskReportRequired;
	
	private List<EntityBlob> tdFiles;
	private List<ObjectAttributeDesc> attributeDescriptions;
	private List<ObjectAttributeDesc> constants;
	/**
	 * Maps a state number to its button text, filled from the stateActionTexts children.
	 */
	private SparseArray<String> statusTexts;

	/**
	 * Contains all actions/resolutions that can be set on a slot
	 */
	private List<TaskResolution> slotActions;
	
	/**
	 * if this is set, a user has to select one resolution before saving it
	 */
	private boolean forceResolution;
	
	private boolean filter_selected;
	/**
	 * Null when the config has no layoutGroups node or that node has no children, so
	 * getLayoutGroups can return null.
	 */
	private List<LayoutGroup> layoutGroups;

	/**
	 * Reads the whole behaviour of the task type from the config XML. Any exception stops the
	 * parsing of all later sections. A non-numeric stateModel sets modelId to -1.
	 */
	public TaskDescription(UUID id, String task_key, String description, kXMLElement config) {
		super(UUID.class);
		this.setId(id);
		this.task_key = task_key;
		this.description = description;
		this.config = config;
		// These four collections are created before the try block, so they are non-null even when
		// a later config section throws.
		attributeDescriptions = new ArrayList<ObjectAttributeDesc>();
		constants = new ArrayList<ObjectAttributeDesc>();
		slotActions = new ArrayList<TaskResolution>();
		statusTexts = new SparseArray<String>();
		try {
			if ((this.config.getProperty("hasClientReport") != null)
					&& (this.config.getProperty("hasClientReport").equals("true"))) {
				hasTaskReport = true;
				if ((this.config.getProperty("requireSignature") != null)
						&& (this.config.getProperty("requireSignature")
								.equals("true"))) {
					isTaskReportRequired = true;
				}
			}

			if ((this.config.get_kXMLNode("taskRelation") != null)
                    && (this.config.get_kXMLNode("taskRelation").countChildren()) > 0) {
            	try {
            		modelId = Integer.parseInt(this.config.get_kXMLNode("taskRelation").get_childContent("stateModel"));
            	} catch (NumberFormatException e) {
            		modelId = -1;
            	}
			}

			if (this.config.getProperty("clientPlanningInfoLabel") != null) {
				clientPlanningInfoLabel = this.config.getProperty("clientPlanningInfoLabel");
			}

			//Load all possible actions for a slot
			if (this.config.get_kXMLNode("resolutions") != null) {
				// True only when forceSelection is exactly "true"; a missing property or any other
				// value gives false.
				forceResolution = (this.config.get_kXMLNode("resolutions").getProperty("forceSelection") != null)
								&& (this.config.get_kXMLNode("resolutions").getProperty("forceSelection").equals("true"));
				for (kXMLElement curResNode : this.config.get_kXMLNode("resolutions").getChildren()) {
                    //Client-side taskActions are marked as "isClient" in the config-XML    
                    if((curResNode.getProperty("isClient") == null) || !curResNode.getProperty("isClient").equals("false")) {
	                	TaskResolution currentStateAction = new TaskResolution(curResNode);
	                
		                //Fetch the internal key of this slotAction
		                if(currentStateAction.getKey() != -1 && currentStateAction.isClient()) {
			                slotActions.add(currentStateAction);
		                }
                    }
				}
			}
			
			//Load all StateChangeButtons
			if (config.get_kXMLNode("stateActionTexts") != null) {
				for (kXMLElement curStateActionNode : this.config.get_kXMLNode("stateActionTexts").getChildren()) {
					// SparseArray.put replaces existing entries, so a later node with the same
					// state overwrites the text of an earlier one.
					statusTexts.put(curStateActionNode.getProperty("state", 1), curStateActionNode.getProperty("text"));
				}
				
			}

			if (this.config.get_kXMLNode("taskAttributes") != null) {
				for (kXMLElement curAttrNode : this.config.get_kXMLNode("taskAttributes").getChildren()) {
					ObjectAttributeDesc currentAttrDesc = new ObjectAttributeDesc(curAttrNode);
					// Client-hidden attributes are dropped here, so none of the attribute lookups
					// below can ever return them.
					if(!currentAttrDesc.isClientHidden()) {
						attributeDescriptions.add(currentAttrDesc);
					}
				}
			}

            if(this.config.get_kXMLNode("layoutGroups") != null  && this.config.get_kXMLNode("layoutGroups").countChildren() > 0) {
                layoutGroups = new ArrayList<LayoutGroup>();
                for(kXMLElement curLayoutGroupNode : this.config.get_kXMLNode("layoutGroups").getChildren()) {
                    layoutGroups.add(new LayoutGroup(curLayoutGroupNode));
                }
            }

			if (this.config.get_kXMLNode("taskDescription") != null) {
				for (kXMLElement curAttrNode : this.config.get_kXMLNode("taskDescription").getChildren()) {
					// Unlike taskAttributes, these nodes are not filtered by isClientHidden.
					constants.add(new ObjectAttributeDesc(curAttrNode));
				}
			}
			
			if (this.config.get_kXMLNode("preferredFeatureClasses") != null) {
				String preferredFeatureClasses = this.config.get_childContent("preferredFeatureClasses");
				if (!TextUtils.isEmpty(preferredFeatureClasses)) {
					// Splits on commas and trims the surrounding whitespace, so "a , b" gives
					// ["a","b"]. An invalid UUID throws and stops the parsing.
					List<String> preferredFeatureClassesStringArray = new ArrayList<String>(Arrays.asList(preferredFeatureClasses.split("\\s*,\\s*")));
					this.preferredFeatureClasses = new ArrayList<UUID>();
					for (String preferredFC : preferredFeatureClassesStringArray) {
						this.preferredFeatureClasses.add(UUID.fromString(preferredFC));
					}
				}
			}

		} catch (Exception e) {
			// The exception is logged and swallowed, so the object is still usable with the
			// sections parsed before the failure, while later sections keep their defaults.
			Log.e("TaskDescription", "Failed to parse task config", e);
		}
	}

	public static TaskDescription getObjectFromCursor(Cursor cursor) {
		String task_key = DatabaseHelper.cursorGetString(cursor, "task_key");
		String description = DatabaseHelper.cursorGetString(cursor, "description");
		UUID oid = DatabaseHelper.cursorGetUUID(cursor, "oid");
		kXMLElement configXML = new kXMLElement();
		String config = cursor.getString(cursor.getColumnIndex("config"));
		// With an empty config column, the constructor receives an unparsed, empty element.
		if(!TextUtils.isEmpty(config)) {
			configXML.parseString(config);
		}

		TaskDescription result = new TaskDescription(oid, task_key, description, configXML);

		// signal_color is optional; queries that do not select it leave the field null.
		if(cursor.getColumnIndex("signal_color") != -1) {
			result.setSignal_color(cursor.getString(cursor.getColumnIndex("signal_color")));
		}
		
		return result;
	}
	
	public String getSignal_color() {
		return signal_color;
	}

	public void setSignal_color(String signal_color) {
		this.signal_color = signal_color;
	}

	public List<ObjectAttributeDesc> getAllTaskAttributes() {
		return attributeDescriptions;
	}
	
	public ObjectAttributeDesc getTaskAttributeDesc(String strAttrName) {
		// If the input-String contains a '.', then we are looking for a
		// group-child
		ObjectAttributeDesc resultDesc = null;
		// A dotted name such as "grp.child" finds the parent "grp" and passes only the text after
		// the first dot on to it, so "a.b.c" asks group a for "b.c".
		if (strAttrName.indexOf('.') != -1) {
			String groupAttrName = strAttrName.substring(0,
					strAttrName.indexOf('.'));

			// Does this Task contain an attribute with this name? (the last match wins)
			ObjectAttributeDesc attrContainingGroup = null;
			for (ObjectAttributeDesc curDesc : attributeDescriptions) {
				if (curDesc.getName().equals(groupAttrName)) {
					attrContainingGroup = curDesc;
				}
			}
			// If the desc was found...
			if (attrContainingGroup != null) {
				// .. attributes of type 9 are returned as a whole
				if (attrContainingGroup.getType() == 9) {
					// A parent of type 9 is returned itself rather than a child; a parent that is
					// neither type 9 nor a group yields null.
					resultDesc = attrContainingGroup;
				} else if (attrContainingGroup.isGroup()) {
					// ..otherwise look up the group child with the rest of the
					// extracted String as key
					resultDesc = attrContainingGroup
					.getGroupChildAttrDesc(strAttrName
							.substring(strAttrName.indexOf('.') + 1));
				}
			}
			return resultDesc;
		} else {
			// Without a dot, the first attribute with exactly this name is returned.
			for (ObjectAttributeDesc currentDesc : attributeDescriptions) {
				if (currentDesc.getName().equals(strAttrName))
					return currentDesc;
			}
		}
		return null;
	}
	
	/**
	 * Get all ObjectAttributeDescriptions that are visible in TaskList
	 * 
	 * @return
	 */
	public List<ObjectAttributeDesc> getDefaultVisibleAttributes() {
		List<ObjectAttributeDesc> resultAttributes = new ArrayList<ObjectAttributeDesc>();
		for (ObjectAttributeDesc tmpObjDesc : attributeDescriptions) {
			// A group contributes only its children flagged isShowInMain, never the group entry
			// itself.
			if(tmpObjDesc.isGroup()) {
				List<ObjectAttributeDesc> groupDescriptions = tmpObjDesc.getGroupAttributes();
				for(ObjectAttributeDesc curDesc : groupDescriptions) {
					if(curDesc.isShowInMain()) {
						resultAttributes.add(curDesc);
					}
				}
			} else {
				if(tmpObjDesc.isShowInMain()) {
					resultAttributes.add(tmpObjDesc);
				}
			}
		}
		return resultAttributes;
	}	
	
	/**
	 * Return the XML-Node for the TaskLayout
	 * 
	 * @return
	 */
	public kXMLElement getTaskLayout() {
		return config.get_kXMLNode("taskLayout");
	}

	public int getNumberDetailLayouts(){
		// Re-reads the config on every call; the count matches the length of getDetailLayoutNames.
		final Vector<kXMLElement> taskDetailLayoutList = config.get_AllkXMLNodes("taskDetailLayout");
		return taskDetailLayoutList.size();
	}
	
	public String[] getDetailLayoutNames(){
		final Vector<kXMLElement> taskDetailLayoutList = config.get_AllkXMLNodes("taskDetailLayout");
		final String names[] = new String[taskDetailLayoutList.size()];
		int iName = 0;
		for(kXMLElement el : taskDetailLayoutList){
			// Nodes without a NAME property are labelled "Details"; names keep the order of the
			// taskDetailLayout nodes.
			names[iName] = el.getProperty("NAME")!=null?el.getProperty("NAME"):"Details";
			iName++;
		}
		
		return names;
	}
	
	public kXMLElement getTaskDetailsLayout(String name){
		// A null or empty name falls back to get_kXMLNode instead of matching a node by its name
		// property.
		if (name == null || name.equals(""))
		{
			return config.get_kXMLNode("taskDetailLayout");
		}
		return config.get_kXMLNodeByTagAndProperty("taskDetailLayout", "name", name);
	}

	public kXMLElement getTaskReportLayout() {
		// A present but childless taskReportLayout is treated the same as a missing one and yields
		// null.
		if (config.get_kXMLNode("taskReportLayout") != null && config.get_kXMLNode("taskReportLayout").countChildren() > 0) {
			return config.get_kXMLNode("taskReportLayout");
		} else {
			return null;
		}
	}

	public kXMLElement getTaskMapLayout() {
		return config.get_kXMLNode("taskMapLayout");
	}

	public int getModelId() {
		return modelId;
	}

	/**
	 * Return all slot actions that match a certain state
	 * @param stateNumber
	 * @return
	 */
	public ArrayList<TaskResolution> getSlotActionByState(int stateNumber) {
		ArrayList<TaskResolution> resultList = new ArrayList<TaskResolution>();
		
		//Check all actions if they bring this slot to the searched state 
		//(regardless of other key)
		for(TaskResolution tmpState : slotActions) {
			if(tmpState.getState() == stateNumber) {
				resultList.add(tmpState);
			}
		}
		
		return resultList;
	}

	/**
	 * Return the StateAction for a knwon Key and state of this slot
	 * @return
	 */
	public TaskResolution getSlotStateActionByKey(int key, int state) {
		// The first resolution that matches both key and state is returned, in config order; null
		// when none matches.
		for(TaskResolution tmpState : slotActions) {
			if(tmpState.getKey() == key && tmpState.getState() == state) {
				return tmpState;
			}
		}
		
		return null;
	}	
	
	public List<TaskResolution> getSlotStateActions() {
		return slotActions;
	}

	public boolean isForceResolution() {
		return forceResolution;
	}

	/**
	 * Return the StateChangeButton text defined for a certain state 
	 * @param currentState
	 * @return
	 */
	 String getStateTextForState(int currentState) {
		// SparseArray.get returns null for a state that has no configured text.
		return statusTexts.get(currentState);
	}

	public String getDescription() {
		return description;
	}

    public ObjectAttributeDesc getTaskConstant(String key){
    	for(ObjectAttributeDesc oad: constants)
    	{
    		// The first constant with an exactly matching name wins; null when none matches.
    		if(oad.getName().equals(key))
    			return oad;
    	}
    	
    	return null;
    }
    
	public String getTaskKey() {
		return task_key;
	}

	public String getTaskKey(ActMoment actMoment) {
		String deviceLang = Locale.getDefault().getLanguage();
		// Translation is tried only when the key is non-empty, the device language is not "de" and
		// an activity is given; for example, on an English device with no translation found, the
		// raw task_key is returned.
		if (task_key!= null && !task_key.equals("")  && !deviceLang.equals("de") && actMoment != null) {
			MomentApp app =  (MomentApp) actMoment.getApplication();
			String task_key_key = app.getTranslatedTextHandler().getStringForLanguageAndContext(deviceLang, TextLookUpHandler.KEY_TASK,task_key);
			if(task_key_key != null){
				return task_key_key;
			}
		}
		return getTaskKey();
	}
		  
	public List<EntityBlob> getTdFiles() {
		return tdFiles;
	}

	public void setTdFiles(List<EntityBlob> tdFiles) {
		this.tdFiles = tdFiles;
	}
	
	public boolean hasTDFiles(){
		// False both when no files were set (null) and when the list is empty.
		return (tdFiles != null && tdFiles.size() > 0);
	}

	public boolean isFilter_selected() {
		return filter_selected;
	}

	public void setFilter_selected(boolean filter_selected) {
		this.filter_selected = filter_selected;
	}

	public boolean hasTaskReport() {
		return hasTaskReport;
	}
	
	public boolean isTaskReportRequired() {
		return isTaskReportRequired;
	}
	
	public ObjectAttributeDesc getCustomer() {
		for(ObjectAttributeDesc tmpDesc : attributeDescriptions) {
			// Each top-level attribute is checked before its group children, and the first match
			// in list order is returned.
			if(tmpDesc.getType() == 13 && tmpDesc.getResType() == 9) {
				return tmpDesc;
			} else {
				if(tmpDesc.isGroup()) {
					List<ObjectAttributeDesc> groupDescs = tmpDesc.getGroupAttributes();
					for(ObjectAttributeDesc curGroupDesc : groupDescs) {
						if(curGroupDesc.getType() == 13 && curGroupDesc.getResType() == 9) {
							return curGroupDesc;
						}
					}
				}
			}
		}
		return null;
	}

	public ObjectAttributeDesc getPlace() {
		for(ObjectAttributeDesc tmpDesc : attributeDescriptions) {
			// Same search as getCustomer, with resType 11 instead of 9.
			if(tmpDesc.getType() == 13 && tmpDesc.getResType() == 11) {
				return tmpDesc;
			} else {
				if(tmpDesc.isGroup()) {
					List<ObjectAttributeDesc> groupDescs = tmpDesc.getGroupAttributes();
					for(ObjectAttributeDesc curGroupDesc : groupDescs) {
						if(curGroupDesc.getType() == 13 && curGroupDesc.getResType() == 11) {
							return curGroupDesc;
						}
					}

				}
			}
		}
		return null;
	}

	public String getClientPlanningInfoLabel() {
		return clientPlanningInfoLabel;
	}
	/**
	 * Search in title/description for a query string
	 * 
	 * @param query
	 * @return true if task matches query.
	 */
	public boolean search(String query) {
		// Case-insensitive substring match on the description first and then on task_key; for
		// example, "rep" matches a key "Repair".
		if (!TextUtils.isEmpty(description)
				&& description.toLowerCase().contains(query.toLowerCase()))
			return true;
		else {
			if (!TextUtils.isEmpty(task_key)
					&& task_key.toLowerCase().contains(query.toLowerCase())) {
				return true;
			} else {
				return false;
			}
		}
	}

	public int getVersion() {
		return 1;
	}

    public boolean hasPreferredFeatureClassed(){
        // False when the config had no non-empty preferredFeatureClasses entry, since the list
        // then stays null.
        return !EntityHelper.listIsNullOrEmpty(preferredFeatureClasses);
    }

    public List<UUID> getPreferredFeatureClasses(){
        return preferredFeatureClasses;
    }

	public List<LayoutGroup> getLayoutGroups() {
		return layoutGroups;
	}

}
