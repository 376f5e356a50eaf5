/*
 * Holds one state request for a user, identified by a UUID, and moves it between an XML element,
 * an Android Parcel and its getters. parseFromXML and the Parcel constructor both fill the same
 * seven values plus the id. writeToParcel writes them back in the order the Parcel constructor
 * reads them, and CREATOR routes unparceling to that constructor. endTimeUser lives only in memory
 * and is set through its setter.
 */
package cydania.g360.data.state;

import android.os.Parcel;
import android.os.Parcelable;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.util.UUIDHelper;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.UUID;

public class StateRequestInfo extends AbstractMomentEntity<UUID> implements
		Parcelable {

	private UUID sdOid;
	private int recordingType;
	private String stateName;
	private long beginTime;
	private UUID userId;
	private UUID teamLeaderId;
	private String teamLeaderName;

	private long endTimeUser;
	
	/**
	 * Only userId is set here; the id and every other field stay null or zero until parseFromXML
	 * runs.
	 */
	public StateRequestInfo(UUID state){
		super(UUID.class);
		userId = state;
	}
	
	/**
	 * Reads the fields in exactly the order writeToParcel writes them. Reordering one side without
	 * the other mismatches every later read.
	 */
	public StateRequestInfo(Parcel source) {
		super(UUID.class);
		setId(UUIDHelper.StringToUUID(source.readString()));
		sdOid = UUIDHelper.StringToUUID(source.readString());
		recordingType = source.readInt();
		stateName = source.readString();
		beginTime = source.readLong();
		userId = UUIDHelper.StringToUUID(source.readString());
		teamLeaderId = UUIDHelper.StringToUUID(source.readString());
		teamLeaderName = source.readString();
	}

	public void parseFromXML(kXMLElement xml) {
		userId = UUIDHelper.StringToUUID(xml.getProperty("userId"));
		setId(UUIDHelper.StringToUUID(xml.getProperty("oid")));
		sdOid = UUIDHelper.StringToUUID(xml.getProperty("sdOid"));
		recordingType = xml.getProperty("recordingType", 0);
		beginTime = DateHelpers.parseUTCDateString(xml.getProperty("beginTime"));
		stateName = xml.getProperty("name"); 
		teamLeaderId = UUIDHelper.StringToUUID(xml.getProperty("teamLeader"));
		teamLeaderName = xml.getProperty("teamLeaderName");
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(android.os.Parcel dest, int flags) {
		// Each UUID is turned into text with toString, so the id, sdOid, userId and teamLeaderId
		// must be non-null before parceling. endTimeUser is not written, so it comes back as 0.
		dest.writeString(getId().toString());
		dest.writeString(sdOid.toString());
		dest.writeInt(recordingType);
		dest.writeString(stateName);
		dest.writeLong(beginTime);
		dest.writeString(userId.toString());
		dest.writeString(teamLeaderId.toString());
		dest.writeString(teamLeaderName);
	}

	public int getRecordingType() {
		return recordingType;
	}

	public String getStateName() {
		return stateName;
	}

	public long getBeginTime() {
		return beginTime;
	}

	public UUID getTeamLeaderId() {
		return teamLeaderId;
	}
	
	public String getTeamLeaderName() {
		return teamLeaderName;
	}
	
	public UUID getUserId() {
		return userId;
	}
	
	public long getEndTimeUser() {
		return endTimeUser;
	}

	public void setEndTimeUser(long endTimeUser) {
		this.endTimeUser = endTimeUser;
	}

	public UUID getSdOid() {
		return sdOid;
	}
	
	public static final Parcelable.Creator<StateRequestInfo> CREATOR = new Creator<StateRequestInfo>() {

		@Override
		public StateRequestInfo[] newArray(int size) {
			return new StateRequestInfo[size];
		}

		@Override
		public StateRequestInfo createFromParcel(Parcel source) {
			return new StateRequestInfo(source);
		}
	};
}
