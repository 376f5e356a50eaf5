/*
 * Collects the current state of one vehicle from an XML element: mileage and engine hours as
 * entered in a form and as reported by telematics, each with a UTC timestamp, plus the open driver
 * assignment, the user's last assignment and any linked resources. parseFromXML fills the fields
 * and overwrites a reading only when the parsed value is above zero, so readings absent from the
 * XML stay at 0 on a fresh instance. getCurrentMileage and getCurrentEngineHours then pick the
 * form or the telematics reading by comparing their timestamps.
 */
package cydania.g360.data.driving;

import android.text.TextUtils;
import android.util.Log;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.data.assettracking.ResourcePositionLink;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.ParserHelper;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;

public class VehicleInfo extends AbstractMomentEntity<UUID>{

	/**
	 * Form readings and telematics readings are kept apart; 0 means no positive value has been
	 * parsed yet.
	 */
	private int mileage;
	private int telematicsMileage;
	private int engineHours;
	private int telematicsEngineHours;
	
	private long openAssignedSince;
	private UUID openAssignedUser;
	private String openAssignedUsername;
	
	private boolean userLastDriverAssignment;
	private long userLastDriverAssignmentStart;
	private long userLastDriverAssignmentEnd;
	
	/**
	 * Millisecond timestamps of each reading, left at 0 when the XML has no timestampUtc; the
	 * getCurrent methods treat a telematics date of 0 as unknown.
	 */
	private long mileageDate;
	private long telematicsMileageDate;
	
	private long engineHoursDate;
	private long telematicsEngineHoursDate;
	
	/**
	 * Stays null unless the LinkedResources element has at least one child; hasLinkedResources
	 * checks for both null and empty.
	 */
	private List<ResourcePositionLink> linkedResources;
	
	
	/******************************************************/
	/*   CONSTRUCTOR
	/******************************************************/	
	public VehicleInfo(UUID v_oid){
		super(UUID.class);
		this.setId(v_oid);
	}
	
	/******************************************************/
	/*   PARSER FOR XML
	/******************************************************/	
	
	public void parseFromXML( kXMLElement xml){
		
		// A reading replaces the field only when it is positive, so zero or negative results keep
		// the previous value; the timestamp comes from the timestampUtc property of the same
		// element.
		int parsedMileage = ParserHelper.parseInt(xml.get_childContent("FormMileage"));
		if(parsedMileage > 0){
			mileage = parsedMileage;
			String utcDate = xml.get_kXMLNode("FormMileage").getProperty("timestampUtc");

			// These log calls only trace the raw string, the parsed millis and the device time
			// zone, and change no state.
			Log.i("V_DATE", "UTC: "+utcDate);
			if(!TextUtils.isEmpty(utcDate)){
				mileageDate = DateHelpers.parseUTCDateString(utcDate);
			}
			Log.i("V_DATE", "UTC long: "+mileageDate);
			Log.i("V_DATE", "LOCALTIMEZONE: "+TimeZone.getDefault().getDisplayName()+" OFFSET: "+TimeZone.getDefault().getRawOffset()+ " LOCAL STRING: "+DateHelpers.getLocalDateTimeSimpleFromUTCDate(mileageDate));
		}
		
		int parsedEngineHours = ParserHelper.parseInt(xml.get_childContent("FormEngineHours"));
		if(parsedEngineHours > 0){
			engineHours = parsedEngineHours;
			String utcDate = xml.get_kXMLNode("FormEngineHours").getProperty("timestampUtc");
			if(!TextUtils.isEmpty(utcDate)){
				engineHoursDate = DateHelpers.parseUTCDateString(utcDate);
			}
		}
		
		int parsedTelemticsEngineHours = ParserHelper.parseInt(xml.get_childContent("TelematicsEngineHours"));
		if(parsedTelemticsEngineHours > 0){
			telematicsEngineHours = parsedTelemticsEngineHours;
			String utcDate = xml.get_kXMLNode("TelematicsEngineHours").getProperty("timestampUtc");
			if(!TextUtils.isEmpty(utcDate)){
				telematicsEngineHoursDate = DateHelpers.parseUTCDateString(utcDate);
			}
		}
		
		int telematicsMileage = ParserHelper.parseInt(xml.get_childContent("TelematicsMileage"));
		if(telematicsMileage > 0){
			this.telematicsMileage=telematicsMileage;
			String utcDate = xml.get_kXMLNode("TelematicsMileage").getProperty("timestampUtc");
			if(!TextUtils.isEmpty(utcDate)){
				telematicsMileageDate = DateHelpers.parseUTCDateString(utcDate);
			}
		}
		
		// An open assignment is taken only when the element text, which holds the user GUID, is
		// non-empty; the username and the begin time come from attributes of the same element.
		kXMLElement currentDriver = xml.get_kXMLNode("DriverAssignment");
		String driverUserID=null;
		if(currentDriver!=null){
			driverUserID = currentDriver.getContents();
		}
		if(currentDriver!=null && ! TextUtils.isEmpty(driverUserID)){
			
			openAssignedUser = ParserHelper.parseGuid(driverUserID);
			openAssignedUsername = currentDriver.getProperty("userName");
			openAssignedSince = DateHelpers.parseUTCDateString(currentDriver.getProperty("beginTimeUtc"));
		}
		
		// The flag is set whenever this element exists; start and end come from its beginTimeUtc
		// and endTimeUtc attributes.
		kXMLElement lastUserDriverAssignment = xml.get_kXMLNode("UserLastDriverAssignment");
		if(lastUserDriverAssignment != null){
			userLastDriverAssignment = true;
			userLastDriverAssignmentStart = DateHelpers.parseUTCDateString(lastUserDriverAssignment.getProperty("beginTimeUtc"));
			userLastDriverAssignmentEnd = DateHelpers.parseUTCDateString(lastUserDriverAssignment.getProperty("endTimeUtc"));
		}
		
		kXMLElement linkedResourceList = xml.get_kXMLNode("LinkedResources");
		// Each child becomes a link from its rOid attribute to this vehicle's id, stamped with the
		// child's dateTimeUtc; a new list replaces an earlier one only when there is at least one
		// child.
		if(linkedResourceList != null && linkedResourceList.countChildren() >0){
			linkedResources = new ArrayList<ResourcePositionLink>();
			for (kXMLElement kXMLElement : linkedResourceList.getChildren()) {
				ResourcePositionLink link = new ResourcePositionLink(ParserHelper.parseGuid(kXMLElement.getProperty("rOid")),
																	 this.getId(), 
																	 DateHelpers.parseUTCDateString(kXMLElement.getProperty("dateTimeUtc")));
				linkedResources.add(link);
			}
		}
	}
	
	/******************************************************/
	/*   MILEAGE
	/******************************************************/
	public int getCurrentMileage(){
		// Telematics wins when its timestamp is known and newer than the form timestamp, or when
		// it has no timestamp but a larger value. Example: telematics 1000 dated 0 against form
		// 900 gives 1000, while telematics dated 5 against form dated 7 gives the form value.
		if((telematicsMileageDate>0 && telematicsMileageDate > mileageDate) || (telematicsMileageDate==0 && telematicsMileage>mileage)){
			return telematicsMileage;
		}else{
			return mileage;
		}
	}
	
	/**
	 * Compares only against the form reading, never the telematics one.
	 */
	public boolean isFormMileage(int val){
		
		if(val == mileage){
			return true;
		}
		
		return false;
	}

	public long getMileageDate() {
		return mileageDate;
	}

	public long getTelematicsMileageDate() {
		return telematicsMileageDate;
	}
	
	/******************************************************/
	/*   EngineHours
	/******************************************************/
	public int getCurrentEngineHours(){
		// Uses the same rule as getCurrentMileage, applied to engine hours and their timestamps;
		// e.g. telematics 50 dated 0 against form 40 gives 50.
		if((telematicsEngineHoursDate>0 && telematicsEngineHoursDate > engineHoursDate) || (telematicsEngineHoursDate==0 && telematicsEngineHours>engineHours)){
			return telematicsEngineHours;
		}else{
			return engineHours;
		}
	}
	
	public boolean isFormEngineHours(int val){
		
		if(val == engineHours){
			return true;
		}
		
		return false;
	}

	public long getEngineHoursDate() {
		return engineHoursDate;
	}

	public long getTelematicsEngineHoursDate() {
		return telematicsEngineHoursDate;
	}

	/******************************************************/
	/*   DRIVER ASSIGNMENT
	/******************************************************/
	public UUID getOpenAssignedUser() {
		return openAssignedUser;
	}

	public String getOpenAssignedUsername() {
		return openAssignedUsername;
	}

	public long getOpenAssignedSince() {
		return openAssignedSince;
	}

	public boolean hasUserLastDriverAssignment() {
		return userLastDriverAssignment;
	}

	public long getUserLastDriverAssignmentEnd() {
		return userLastDriverAssignmentEnd;
	}
	
	/******************************************************/
	/*   LINKED RESOURCES
	/******************************************************/
	public boolean hasLinkedResources(){
		return (linkedResources!=null && linkedResources.size()>0);
	}
	
	/**
	 * Only the first linked resource is returned, or null when there are none.
	 */
	public ResourcePositionLink getLinkedResource(){
		if(hasLinkedResources()){
			return linkedResources.get(0);
		}
		return null;
	}
}
