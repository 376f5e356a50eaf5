package cydania.g360.data.state;

import android.content.Context;
import android.util.Log;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.data.value.ExternalData;
import cydania.g360.logic.datahandler.TextLookUpHandler;
import cydania.g360.util.ParserHelper;

import dravaria.android.aMobis.util.UUIDHelper;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * This is the state description and its structure.
 */
public class StateDescription extends AbstractMomentEntity<UUID> {

	/** Constant for State Group Id 1 (Recording Type 1) */
	public static final int GROUP_LZ = 1;

	/** Constant for State Group Id 2 (Recording Type 2). */
	public static final int GROUP_NLZ = 2;

	/** Constant for State Group Id 3 (Recording Type 3). */
	public static final int GROUP_DOCTOR = 3;

	/** Constant for State Group Id 4 (Recording Type 4). */
	public static final int GROUP_DRIVING = 4;

	/** Constant for State Group Id 5 (Recording Type 5). */
	public static final int GROUP_STANDBY = 5;

	/** Constant for State Group Id 8 (Recording Type 8). */
	public static final int GROUP_ERROR = 8;


    /**
     * Matched exactly, case included, by hasEntryAction against the comma-separated entryActions
     * child.
     */
    public static final String ENTRY_ACTION_POSITIONLINK = "PositionLink";
    public static final String ENTRY_ACTION_PROJECTTIME = "ProjectTimeRecording";
    public static final String ENTRY_ACTION_FORM = "FormRecording";

	/** The state key of this state description. */
	private String stateKey = null;

	/** The name of this state description. */
	private String name = null;

	/** The description of this state description. */
	private String description = null;

	private boolean isBeginState = false;
	private boolean isEndState = false;
	private boolean shouldBeReported = false;
	private boolean timeModifiable = false;
	private boolean gpsDisabled = false;

	private int inputMode = 0;

	/**
	 * Parsed from the xmlConfig child text. It stays null when that text is missing or empty, and
	 * every config accessor below then treats the state as having no config.
	 */
	private kXMLElement xmlConfig = null;

	/**
	 * Refers to a group in the model's StateGroups section. For structure version 1.1 the model
	 * replaces recordingType with that group's type through setRecordingType.
	 */
	private String stateGroupId = null;
	/**
	 * Stays 0 when the recordingType child is absent and no state group replaces it.
	 */
	private int recordingType = 0;

	private List<String> formDescripitions = null;
	private List<UUID> projectActivityIds = null;

	/** Localized names of this state description, keyed by language. */
	private Hashtable<String, String> lang = null;

    private boolean isPlannable = false;

	private List<String> entryActions = null;

	/** Default constructor, creates the state description from the kXML. */
	public StateDescription(kXMLElement xmo) {
		super(UUID.class);
		// ObjectId is an attribute of the element, while the remaining fields come from child
		// elements.
		this.setId(UUIDHelper.StringToUUID(xmo.getProperty("ObjectId")));
		this.stateKey = xmo.get_childContent("stateKey");
		this.name = xmo.get_childContent("name");
		// The attributes of the name element become the per-language names that getName() picks
		// from.
		this.lang = xmo.get_kXMLNode("name").getAllProperties();
		this.description = xmo.get_childContent("description");
		// The children read from here to inputMode are required and are not checked for presence.
		// Each flag is true only for the exact text "true", so "True" or "1" give false.
		this.isBeginState = xmo.get_childContent("isBeginState").equals(
				"true");
		this.isEndState = xmo.get_childContent("isEndState").equals(
				"true");
		this.shouldBeReported = xmo.get_childContent(
				"shouldBeReported").equals("true");
		this.timeModifiable = xmo
				.get_childContent("timeModifiable").equals(
						"true");
		this.gpsDisabled = xmo.get_childContent("gpsDisabled")
				.equals("true");
		// A non-numeric inputMode throws NumberFormatException and aborts construction of the
		// whole description.
		this.inputMode = Integer.parseInt(xmo
				.get_childContent("inputMode"));
		final String xmlConfigString = xmo.get_childContent("xmlConfig");
		if (xmlConfigString != null && !xmlConfigString.equals("")) {
			this.xmlConfig = new kXMLElement();
			this.xmlConfig.parseString(xmlConfigString);
		}
		// The children from here on are optional and keep their defaults when absent.
		if (xmo.get_kXMLNode("stateGroupId") != null) {
			this.stateGroupId = xmo.get_childContent("stateGroupId");
		}
		if (xmo.get_kXMLNode("recordingType") != null) {
			this.recordingType = Integer.parseInt(xmo
					.get_childContent("recordingType"));
		}
        if (xmo.get_kXMLNode("isPlannable") != null) {
            this.isPlannable = xmo.get_childContent("isPlannable").equals("true");
        }
		// Names are stored as written, without trimming, so "A, B" yields "A" and " B". The list
		// stays null when the child is missing or empty.
		if (xmo.get_kXMLNode("formDescriptions") != null
				&& xmo.get_childContent("formDescriptions") != null
				&& !xmo.get_childContent("formDescriptions").equals("")) {
			final String[] formDescStringArray = xmo.get_childContent(
					"formDescriptions").split(",");
			this.formDescripitions = new ArrayList<>();
			Collections.addAll(this.formDescripitions,
                    formDescStringArray);
		}
		if (xmo.get_kXMLNode("projectActivities") != null
				&& xmo.get_childContent("projectActivities") != null
				&& !xmo.get_childContent("projectActivities").equals("")) {
			this.projectActivityIds = new ArrayList<>();
			// Entries that parseGuid cannot read are dropped, so the list can end up empty but
			// non-null.
			for (final String id : xmo.get_childContent(
					"projectActivities").split(",")) {
				final UUID parsedId = ParserHelper.parseGuid(id);
				if (parsedId != null) {
					this.projectActivityIds.add(parsedId);
				}
			}
		}
		if (xmo.get_kXMLNode("entryActions") != null
				&& xmo.get_childContent("entryActions") != null
				&& !xmo.get_childContent("entryActions").equals("")) {
			// Uses the same split as formDescriptions. Entries must match the ENTRY_ACTION names
			// exactly, spaces included.
			this.entryActions = new ArrayList<>();
			Collections.addAll(this.entryActions,
                    xmo.get_childContent("entryActions").split(","));
		}
	}

	/**
	 * This method returns the corresponding recording type for the given id.
	 * 
	 * @param context
	 *            a context
	 * @param recordingTypeId
	 *            value from database
	 * @return the description string
	 */
	public static String getRecordingTypeName(Context context, int recordingTypeId) {
		// Doctor and driving types fall to the default along with unknown ids, and get the
		// GROUP_LZ text.
		switch (recordingTypeId) {
		case GROUP_LZ:
			return ActMoment.getCustomString(context, R.string.WORKINGTIMELZ);
		case GROUP_NLZ:
			return ActMoment.getCustomString(context, R.string.WORINGTIMENLZ);
		case GROUP_STANDBY:
			return ActMoment.getCustomString(context, R.string.WORKINGTIMESTANDBY);
		case GROUP_ERROR:
			return ActMoment.getCustomString(context, R.string.RECTYPEERROR);
		default:
			return ActMoment.getCustomString(context, R.string.WORKINGTIMELZ);
		}
	}

	/**
	 * Gets the state key.
	 * 
	 * @return The state key
	 */
	public String getStateKey() {
		return this.stateKey;
	}

	/**
	 * Gets the name of the state description considering the current localized
	 * language setting of this app. If no localized name or matching language
	 * can be found, it returns the default name.
	 * 
	 * @return The name of the state description
	 */
	public String getName() {
		if (this.lang != null) {
			// Only the language part of the default locale is used, e.g. de from de_AT, so
			// regional variants share one name.
			final String language = Locale.getDefault().getLanguage();
			Log.i("LANGAUGE", language);
			// A localized name is returned whenever one exists for the
			// language, even if it is an empty string.
			if (this.lang.get(language) != null) {
				return this.lang.get(language);
			}
		}
		return this.name;
	}

	/**
	 * Lookup order is the translated text table first, keyed by the default name in the model
	 * context, then getName(). A German locale, an empty name or a null act skip the table.
	 */
	public String getName(ActMoment act){
		String foreignString = null;
		String lang = Locale.getDefault().getLanguage();
		if (this.name != null && !this.name.equals("") && !lang.equals("de") && act != null) {
			foreignString = ((MomentApp) act.getApplication())
					.getTranslatedTextHandler().getStringForLanguageAndContext(lang, TextLookUpHandler.KEY_MODEL, this.name);
		}
		if (foreignString != null) {
			return foreignString;
		} else {
			return this.getName();
		}
	}

	/**
	 * Uses the same lookup order as getName(ActMoment), keyed by the default description. The
	 * fallback has no per-language attributes.
	 */
	public String getDescription(ActMoment act) {
		String foreignString = null;
		String lang = Locale.getDefault().getLanguage();
		if (this.description != null && !this.description.equals("") && !lang.equals("de") && act != null) {
			foreignString = ((MomentApp) act.getApplication())
					.getTranslatedTextHandler().getStringForLanguageAndContext(lang, TextLookUpHandler.KEY_MODEL, this.description);
		}
		if (foreignString != null) {
			return foreignString;
		} else {
			return this.getDescription();
		}
	}

	/**
	 * Gets the description of the state description.
	 * 
	 * @return The description of the state description
	 */
	public String getDescription() {
		return this.description;
	}

	/**
	 * Returns whether or not this state is a begin state of the state model.
	 * 
	 * @return A <code>boolean</code> value whether or not the state is a begin
	 *         state (<code>true</code>) or not (<code>false</code>)
	 */
	public boolean isBeginState() {
		return this.isBeginState;
	}

	/**
	 * Returns whether or not this state is an end state of the state model.
	 * 
	 * @return A <code>boolean</code> value whether or not the state is an end
	 *         state (<code>true</code>) or not (<code>false</code>)
	 */
	public boolean isEndState() {
		return this.isEndState;
	}

	/**
	 * Returns whether or not this state should be reported.
	 * 
	 * @return A <code>boolean</code> value whether or not the state should be
	 *         reported (<code>true</code>) or not (<code>false</code>)
	 */
	public boolean isShouldBeReported() {
		return this.shouldBeReported;
	}

	/**
	 * Returns whether or not the time of this state can be modified.
	 * 
	 * @return A <code>boolean</code> value whether or not the time can be
	 *         modified (<code>true</code>)
	 */
	public boolean isTimeModifiable() {
		return this.timeModifiable;
	}

	/**
	 * Returns whether or not the GPS could be recorded for this state.
	 * 
	 * @return A <code>boolean</code> value whether or not the GPS is disabled
	 *         (<code>true</code>)
	 */
	public boolean isGpsDisabled() {
		return this.gpsDisabled;
	}

	/**
	 * Gets the input mode of this state.
	 * 
	 * @return The input mode of the state
	 */
	public int getInputMode() {
		return this.inputMode;
	}

	public boolean isPlannable(){ return this.isPlannable;}

	/**
	 * Null when the state lists no form descriptions, so callers must check before iterating.
	 */
	public List<String> getFormDescriptions(){
		return this.formDescripitions;
	}

	/**
	 * Null when the projectActivities child is missing or empty.
	 */
	public List<UUID> getProjectActivityIds() {
		return this.projectActivityIds;
	}

	/**
	 * Unlike the other flags, this one lives in xmlConfig and counts as set only for the text "1".
	 * It is false when there is no config or no isShortState child.
	 */
	public boolean isShortState() {
		if (this.xmlConfig != null && this.xmlConfig.countChildren() > 0
				&& this.xmlConfig.get_kXMLNode("isShortState") != null) {
			final String isShortState = this.xmlConfig
					.get_childContent("isShortState");
			return isShortState.equals("1");
		} else {
			return false;
		}
	}

	/**
	 * Returns null without a showClientList node, otherwise one entry per child of type 1 or 5.
	 * Other types are skipped, including a missing type attribute read as 0, so the list may be
	 * empty.
	 */
	public ArrayList<ExternalData> getClientLists() {
		if (this.xmlConfig != null && this.xmlConfig.countChildren() > 0
				&& this.xmlConfig.get_kXMLNode("showClientList") != null) {
			ArrayList<ExternalData> listKeys = new ArrayList<>();
			for (kXMLElement singleListConfig : this.xmlConfig
					.get_kXMLNode("showClientList").getChildren()) {
				final int type = singleListConfig.getProperty("type", 0);
				if (type == 1) {
					// Type 1 is a dynamic value list read with fixed key, value and description
					// columns and the optional filter attribute.
					final ExternalData extData = new ExternalData(singleListConfig.getProperty("listKey"),
							"DynamicValue", type, "key", "value", "description", singleListConfig.getProperty("filter"));
					listKeys.add(extData);
				} else if(type == 5) {
					// Type 5 keeps only the list key and the element's text.
					final ExternalData extData = new ExternalData(type);
					extData.ressource = singleListConfig.getProperty("listKey");
					extData.description = singleListConfig.getContents();
					listKeys.add(extData);
				}
			}
			return listKeys;
		}
		return null;
	}

	/**
	 * Returns the gpsPosition node or null. No other part of xmlConfig is checked.
	 */
	public kXMLElement getGPSPosition() {
		if (xmlConfig != null) {
			return xmlConfig.get_kXMLNode("gpsPosition");
		}
		return null;
	}

	/**
	 * Finds the showClientList child whose listKey attribute equals listkey. Returns null when
	 * there is no config or no match.
	 */
	public kXMLElement getClientListConfig(String listkey) {
		if (this.xmlConfig != null && this.xmlConfig.countChildren() > 0
				&& this.xmlConfig.get_kXMLNode("showClientList") != null) {
			return this.xmlConfig.get_kXMLNode("showClientList")
					.get_kXMLNodeByProperty("listKey", listkey);
		}
		return null;
	}

	public String getStateGroupId() {
		return this.stateGroupId;
	}

	public int getRecordingType() {
		return this.recordingType;
	}

	/**
	 * Values of 0 or above 5, except GROUP_ERROR, are stored as GROUP_LZ.
	 */
	public void setRecordingType(int recordingType) {
		this.recordingType = recordingType;
		if (this.recordingType == 0
				|| (this.recordingType > 5 && this.recordingType != GROUP_ERROR)) {
			this.recordingType = GROUP_LZ;
		}
	}

	/**
	 * The match is exact and case-sensitive. Returns false when no entry actions were given.
	 */
	public boolean hasEntryAction(String action) {
		if (this.entryActions != null && this.entryActions.size() > 0) {
			for (String entryAction : this.entryActions) {
				if (entryAction.equals(action)) {
					return true;
				}
			}
		}
		return false;
	}

	public int getModelVersion() {
		return 0;
	}

	/**
	 * Doctor and driving share the GROUP_LZ orange look. With selector true a drawable selector id
	 * is returned, otherwise a color id.
	 */
	public static int getBackGroundColorForRecordingType(int recType,
			boolean selector) {
		switch (recType) {
		case GROUP_LZ:
			return selector ? R.drawable.selector_orange : R.color.Orange;
		case GROUP_NLZ:
			return selector ? R.drawable.selector_main : R.color.mainButtonColor;
		case GROUP_DOCTOR:
			return selector ? R.drawable.selector_orange : R.color.Orange;
		case GROUP_DRIVING:
			return selector ? R.drawable.selector_orange : R.color.Orange;
		case GROUP_STANDBY:
			return selector ? R.drawable.selector_green : R.color.Green;
		case GROUP_ERROR:
			return selector ? R.drawable.selector_red : R.color.DarkerRed;
		default:
			return R.color.Orange;
		}
	}

	public static int getBackGroundColorRoundForRecordingType(int recType) {
		switch (recType) {
		case GROUP_LZ:
			return R.drawable.bg_orange_round;
		case GROUP_NLZ:
			return R.drawable.bg_blue_round;
		case GROUP_DOCTOR:
			return R.drawable.bg_orange_round;
		case GROUP_DRIVING:
			return R.drawable.bg_orange_round;
		case GROUP_STANDBY:
			return R.drawable.bg_greendark_round;
		case GROUP_ERROR:
			return R.drawable.bg_red_round;
		default:
			return R.drawable.bg_orange_round;
		}
	}

	/**
	 * Same mapping as the round background, except that unknown types fall back to blue instead of
	 * orange.
	 */
	public static int getBackGroundResourceStateForRecordingType(int recType) {
		switch (recType) {
		case GROUP_LZ:
			return R.drawable.bg_orange_round;
		case GROUP_NLZ:
			return R.drawable.bg_blue_round;
		case GROUP_DOCTOR:
			return R.drawable.bg_orange_round;
		case GROUP_DRIVING:
			return R.drawable.bg_orange_round;
		case GROUP_STANDBY:
			return R.drawable.bg_greendark_round;
		case GROUP_ERROR:
			return R.drawable.bg_red_round;
		default:
			return R.drawable.bg_blue_round;
		}
	}

	public static int getBackGroundSelectedForRecordingType(int recType) {
		switch (recType) {
		case GROUP_LZ:
			return R.drawable.buttons_orange;
		case GROUP_NLZ:
			return R.drawable.buttons_main;
		case GROUP_DOCTOR:
			return R.drawable.buttons_orange;
		case GROUP_DRIVING:
			return R.drawable.buttons_orange;
		case GROUP_STANDBY:
			return R.drawable.buttons_green;
		case GROUP_ERROR:
			return R.drawable.buttons_red;
		default:
			return R.drawable.buttons_orange;
		}
	}

	/**
	 * Only GROUP_NLZ gets a pause icon and GROUP_ERROR an alert. All other types, known or not,
	 * get the play icon.
	 */
	public static int getIconDarkForRecordingType(final int recType) {
		switch (recType) {
		case GROUP_LZ:
			return R.drawable.ic_play_circle_blue_24dp;
		case GROUP_NLZ:
			return R.drawable.icon_pause_blue;
		case GROUP_DOCTOR:
			return R.drawable.ic_play_circle_blue_24dp;
		case GROUP_DRIVING:
			return R.drawable.ic_play_circle_blue_24dp;
		case GROUP_STANDBY:
			return R.drawable.ic_play_circle_blue_24dp;
		case GROUP_ERROR:
			return R.drawable.ic_alert_blue_24dp;
		default:
			return R.drawable.ic_play_circle_blue_24dp;
		}
	}


	public static int getIconWhiteForRecordingType(final int recType) {
		switch (recType) {
		case GROUP_LZ:
			return R.drawable.ic_play_circle_white_24dp;
		case GROUP_NLZ:
			return R.drawable.ic_pause_circle_white_24dp;
		case GROUP_DOCTOR:
			return R.drawable.ic_play_circle_white_24dp;
		case GROUP_DRIVING:
			return R.drawable.ic_play_circle_white_24dp;
		case GROUP_STANDBY:
			return R.drawable.ic_play_circle_white_24dp;
		case GROUP_ERROR:
			return R.drawable.ic_alert_white_24dp;
		default:
			return R.drawable.ic_play_circle_white_24dp;
		}
	}
}
