/*
 * Holds one recorded field value linked to a value description through vd_oid. It carries a key,
 * the text, a timestamp, a deletion flag and an optional XML element for extras such as GPS fixes
 * and lookup KEY/DESC entries. Instances come from a database cursor via getObjectForCursor or
 * from the constructors, and clone makes a copy with a fresh id. getDisplayValueForDescription
 * turns the stored string into display text by switching on the description's numeric type. The
 * address helpers convert between the eight-field semicolon format and ResourceAddress, and
 * compareTo orders values newest first.
 */
package cydania.g360.data.value;

import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.ActReport;
import cydania.g360.activities.ActTaskManager;
import cydania.g360.config.MomentConfig;
import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.resources.ResourceAddress;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class Value extends AbstractMomentEntity<UUID> implements Comparable<Value>
{

	private String key;
	private String value;
	/**
	 * Set only through setRawValue; for types 34 and 8 it is preferred over value when details are
	 * not requested.
	 */
	private String rawvalue;
	private UUID f_oid;
	private Date timeStamp;
	private boolean deleted;
	private int modelVersion;
	private UUID s_oid;
	private UUID vd_oid;

	private kXMLElement valueConfig;
	private ProjectTimeEntry projectEntry;
	private ArrayList<EntityBlob> fotoComments;

	private UUID cl_oid;
	private UUID struct_oid;
	private String valueComment;

	/**
	 * Creates a value that is not yet recorded: a new random id with key, value and timestamp left
	 * null.
	 */
	public Value (UUID vd_oid, int modelVersion, UUID s_oid)
	{
		super (UUID.class);
		this.setId (UUID.randomUUID ());
		this.vd_oid = vd_oid;
		this.modelVersion = modelVersion;
		this.s_oid = s_oid;
	}

	public Value (UUID id, UUID vd_oid, UUID s_oid, int modelVersion, String key, String value, Date timeStamp, boolean deleted)
	{
		super (UUID.class);
		this.setId (id);
		this.vd_oid = vd_oid;
		this.s_oid = s_oid;
		this.modelVersion = modelVersion;
		this.key = key;
		this.value = value;
		this.timeStamp = timeStamp;
		this.deleted = deleted;
	}

	/**
	 * Reads the current cursor row. The oid, vd_oid, vd_model_version, timestamp, key, value,
	 * deleted and fi_oid columns are read without a presence check, while cl_oid, struct_oid and
	 * comment are read only when the query selected them. s_oid is always null here.
	 */
	public static Value getObjectForCursor(Cursor c) {
		UUID oid = UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("oid")));
		UUID vd_oid = UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("vd_oid")));
		int modelVersion = c.getInt(c.getColumnIndex("vd_model_version"));
		// The column holds seconds, so it is multiplied by 1000 to get the milliseconds that Date
		// expects.
		Date timeStamp = new Date(c.getLong(c.getColumnIndex("timestamp")) * 1000);
		String key = c.getString(c.getColumnIndex("key"));
		String value = c.getString(c.getColumnIndex("value"));
		// Boolean.parseBoolean yields true only for "true" in any case; null or any other text
		// gives false.
		boolean deleted = Boolean.parseBoolean(c.getString(c.getColumnIndex("deleted")));
		final Value toReturn = new Value(oid, vd_oid, null, modelVersion, key, value, timeStamp, deleted);
		toReturn.setFi_oid(UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("fi_oid"))));
		if (!c.isNull(c.getColumnIndex("xmlValues"))) {
			String xmlData = c.getString(c.getColumnIndex("xmlValues"));
			// A blank string is skipped, so valueConfig stays null instead of holding an empty
			// parsed element.
			if (xmlData != null && !xmlData.trim().equals("")) {
				kXMLElement kDataContent = new kXMLElement();
				kDataContent.parseString(xmlData);
				toReturn.setValueConfig(kDataContent);
			}
		}

		// getColumnIndex returns -1 for a column that is absent from the result, so these checks
		// let narrower queries reuse this method.
		if (c.getColumnIndex("cl_oid") != -1 && !c.isNull(c.getColumnIndex("cl_oid")))
			toReturn.setCl_oid(UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("cl_oid"))));
		if (c.getColumnIndex("struct_oid") != -1 && !c.isNull(c.getColumnIndex("struct_oid")))
			toReturn.setStruct_oid(UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("struct_oid"))));
		if (c.getColumnIndex("comment") != -1)
			toReturn.setValueComment(c.getString(c.getColumnIndex("comment")));

		return toReturn;
	}

	/**
	 * Returns an empty ResourceAddress unless the description is type 31 and the value is
	 * non-empty with at least eight fields.
	 */
	public static ResourceAddress toResourceAddress (Value value, ValueDescription vd)
	{
		ResourceAddress toReturn = new ResourceAddress ();
		// type 31: address stored as semicolon separated fields
		if (vd.getType () == 31 && !TextUtils.isEmpty (value.getValue ()))
		{
			// The -1 limit keeps trailing empty fields. For example, "A;1010;City;Main;5;;;"
			// splits into 8 fields, with stair case, floor and door left empty.
			String[] fields = value.getValue ().split (";", -1);
			if (fields.length >= 8)
			{
				toReturn.setCountry (fields[0]);
				toReturn.setPostal_code (fields[1]);
				toReturn.setCity (fields[2]);
				toReturn.setStreet (fields[3]);
				toReturn.setHouse_number (fields[4]);
				toReturn.setStair_case (fields[5]);
				toReturn.setFloor (fields[6]);
				toReturn.setDoor_number (fields[7]);
			}
		}
		return toReturn;
	}

	/**
	 * Writes the same eight fields in the order toResourceAddress reads them, so the two methods
	 * round-trip.
	 */
	public static String fromResourceAddress (ResourceAddress address)
	{
		return address.getCountry () + ";" 
		       + address.getPostal_code () + ";" 
		       + address.getCity () + ";" 
		       + address.getStreet () + ";" 
		       + address.getHouse_number () + ";" 
		       + address.getStair_case () + ";" 
		       + address.getFloor () + ";" 
		       + address.getDoor_number ();
	}

	/**
	 * Copies key, value, deleted flag, valueConfig and fi_oid. The copy gets a new random id and a
	 * current controller timestamp, and its valueConfig is the same element instance as the
	 * original's.
	 */
	@Override
	public Value clone ()
	{
		Value toReturn = new Value (vd_oid, modelVersion, s_oid);

		toReturn.setKey (key);
		toReturn.setValue (value);
		toReturn.setDeleted (deleted);
		toReturn.setTimeStamp (new Date (Controller.get ().clock_getCurrentTimeMillis ()));
		toReturn.setValueConfig (getValueConfig ());
		toReturn.setFi_oid (f_oid);
		
		return toReturn;
	}

	public UUID getFi_oid ()
	{
		return f_oid;
	}

	public void setFi_oid (UUID fi_oid)
	{
		f_oid = fi_oid;
	}

	public String getKey ()
	{
		return key;
	}

	public void setKey (String key)
	{
		this.key = key;
	}

	/**
	 * @return Object_Id of class cl_object
	 */
	public UUID getCl_oid ()
	{
		return cl_oid;
	}

	/**
	 * Set Object_Id of class cl_object
	 * 
	 * @param cl_oid
	 */
	public void setCl_oid (UUID cl_oid)
	{
		this.cl_oid = cl_oid;
	}

	public UUID getStruct_oid ()
	{
		return struct_oid;
	}

	public void setStruct_oid (UUID struct_oid)
	{
		this.struct_oid = struct_oid;
	}

	public String getValue ()
	{
		return value;
	}

	public void setValue (String value)
	{
		this.value = value;
	}

	public void setRawValue (String rawvalue)
	{
		this.rawvalue = rawvalue;
	}

	public boolean isDeleted ()
	{
		return deleted;
	}

	public void setDeleted (boolean deleted)
	{
		this.deleted = deleted;
	}

	public Date getTimeStamp ()
	{
		return timeStamp;
	}

	public void setTimeStamp (Date timeStamp)
	{
		this.timeStamp = timeStamp;
	}

	public UUID get_vdOid ()
	{
		return vd_oid;
	}

	public UUID get_sOid ()
	{
		return s_oid;
	}

	public int getModelVersion ()
	{
		return modelVersion;
	}

	public kXMLElement getValueConfig ()
	{
		return valueConfig;
	}

	public void setValueConfig (kXMLElement valueConfig)
	{
		this.valueConfig = valueConfig;
	}

	public ProjectTimeEntry getProjectEntry ()
	{
		return projectEntry;
	}

	public void setProjectEntry (ProjectTimeEntry projectEntry)
	{
		this.projectEntry = projectEntry;
	}

	public String getValueComment ()
	{
		return valueComment;
	}

	public void setValueComment (String valueComment)
	{
		this.valueComment = valueComment;
	}

	/**
	 * Creates the list on first access, so callers can add to the returned list directly.
	 */
	public ArrayList<EntityBlob> getFotoComments ()
	{
		if (fotoComments == null)
		{
			fotoComments = new ArrayList<EntityBlob> ();
		}
		return fotoComments;
	}

	public void setFotoComments (ArrayList<EntityBlob> fotoComments)
	{
		this.fotoComments = fotoComments;
	}

	/**
	 * Checks the field directly so that asking does not allocate the list.
	 */
	public boolean hasFotoComment ()
	{
		return (fotoComments != null && fotoComments.size () > 0);
	}

	/**
	 * Creates the xmlValues root if missing, then appends a gpsData child each time it is called,
	 * so repeated calls accumulate fixes. The content is semicolon-separated, starting with a
	 * culture-invariant timestamp followed by the location readings.
	 */
	public void saveGPSPosition (Location location)
	{
		if (valueConfig == null)
		{
			valueConfig = new kXMLElement ();
			valueConfig.setTagName ("xmlValues");
		}
		kXMLElement gpsData = new kXMLElement ();
		gpsData.setTagName ("gpsData");
		String gpsString = DateHelpers.generate_CultureInvariant_String (new Date (Controller.get ().clock_getCurrentTimeMillis ())) + ";";
		gpsString += location.getLatitude () + ";";
		gpsString += location.getLongitude () + ";";
		gpsString += location.getAltitude () + ";";
		gpsString += location.getSpeed () + ";";
		gpsString += location.getAccuracy () + ";";
		gpsString += location.getAccuracy ();

		gpsData.setContent (gpsString);
		valueConfig.addChild (gpsData);

	}

	/**
	 * Unlike the Location overload, this replaces the whole valueConfig, so any earlier children
	 * are dropped and only this one gpsData entry remains.
	 */
	public void saveGPSPosition (String xmlString)
	{
		valueConfig = new kXMLElement ();
		valueConfig.setTagName ("xmlValues");
		kXMLElement gpsData = new kXMLElement ();
		gpsData.setTagName ("gpsData");
		gpsData.setContent (xmlString);
		valueConfig.addChild (gpsData);
	}

	/**
	 * Delegates with getdetails set to false.
	 */
	public String getDisplayValueForDescription (ValueDescription vd, Context ctx, boolean getDetailInfo)
	{
		return getDisplayValueForDescription (vd, ctx, false, getDetailInfo);
	}

	public String getDisplayValueForDescription (ValueDescription vd, Context ctx, boolean getdetails, boolean getDetailInfo)
	{
		String out = "";
		// Type 7 holds minutes as text. The format comes from the description's duration node, or
		// "hh:mm" by default, and len1 == 2 selects decimal-hour output.
		if (vd.getType () == 7)
		{
			kXMLElement durationSettings = vd.getXMLNode ("duration");
			if (durationSettings != null)
			{
				// duration to format hh:mm um [h] = calculated
				out = getDurationValueForConfig (durationSettings.getContents (), vd.getLen1 () == 2);
			}
			else
			{
				// set a default Format
				out = getDurationValueForConfig ("hh:mm", vd.getLen1 () == 2);
			}
		}
		else if (vd.getType () == 10 || vd.getType () == 11
				|| vd.getType () == 12
				|| (vd.getType () == 21))
		{
			Date displayDate;
			// Types 10, 11, 12 and 21 display the timestamp rather than value, falling back to the
			// current controller time when none is set.
			if (timeStamp != null)
			{
				displayDate = timeStamp;
			}
			else
			{
				displayDate = new Date (Controller.get ().clock_getCurrentTimeMillis ());
			}

			out = DateHelpers.getDateTimeSimpleFromTime (displayDate.getTime(), ctx);
		}
		else if (vd.getType () == 4)
		{
			// Any spelling of "True" maps to the localized yes; every other string maps to no.
			if (value.equalsIgnoreCase ("True"))
			{
				out = ActMoment.getCustomString (ctx, R.string.T_Yes);
			}
			else
			{
				out = ActMoment.getCustomString (ctx, R.string.T_No);
			}
		}
		else if ((vd.getType () == 0 || vd.getType () == 2) && vd.getLen2 () == 1)
		{
			// Masked output has one asterisk per character, so "abc" shows as "***".
			for (int i = 0; i < value.length (); i++)
				out += "*";
		}
		else if (vd.getType () == 16)
		{
			// The value with its time of day appears only when len2 > 0 and the context is a
			// report or task manager screen. Otherwise len2 == 2 shows the nfcInfo header, and
			// everything else shows the generic recorded text.
			if (vd.getLen2 () > 0 && ((ctx instanceof ActReport) || (ctx instanceof ActTaskManager)))
			{
				out = value + " (" + DateHelpers.getDaytimeFromTime (this.timeStamp.getTime (), MomentConfig.getTimeModeForSetting (ctx)) + ")";
			}
			else if (vd.getLen2 () == 2)
			{
				kXMLElement nfcInfo = vd.getXMLNode ("nfcInfo");
				if (nfcInfo != null)
				{
					out = nfcInfo.getProperty ("header");
				}
				else
				{
					out = ActMoment.getCustomString (ctx, R.string.NFC_RECORDED);
				}
			}
			else
			{
				out = ActMoment.getCustomString (ctx, R.string.NFC_RECORDED);
			}
		}
		else if (vd.getType () == 13)
		{
			out = ActMoment.getCustomString (ctx, R.string.DH_DATARECORDED);
		}
		else if (vd.getType () == 5 && vd.isCheckListControl ())
		{

			out = ActMoment.getCustomString (ctx, R.string.DH_DATARECORDED);
		}
		else if ((vd.getType () == 5 || (vd.getType () == 6)) && vd.isExternal ())
		{
			// This branch and the later type 31, 34 and 8 branches return directly. A KEY/DESC
			// lookup in valueConfig appends " - " plus DESC, or KEY when DESC is absent.
			if (this.valueConfig == null || (this.valueConfig.get_childContent ("DESC") == null && this.valueConfig.get_childContent ("KEY") == null))
			{
				return value;
			}
			else
			{
				return value
				       + " - "
				       + (this.valueConfig.get_childContent ("DESC") != null ? this.valueConfig.get_childContent ("DESC") : this.valueConfig
				          .get_childContent ("KEY"));
			}
		}
		else if (vd.getType () == 14)
		{
			// When the value equals the localized N/A text, only the timestamp is shown. Otherwise
			// the timestamp goes on a second line below the value.
			if (value.equals (ActMoment.getCustomString (ctx, R.string.OVDRIVER_NA)))
			{
				out = this.timeStamp != null ? DateHelpers.getDateTimeFromTime (this.timeStamp.getTime (), ctx) : value;
			}
			else
			{
				out = value + (this.timeStamp != null ? "\n" + DateHelpers.getDateTimeFromTime (this.timeStamp.getTime (), ctx) : "");
			}
		}
		else if (vd.getType () == 24)
		{
			// The value must parse as an integer. The preferences choose industrial time and the
			// unit strings, which default to "d;h;m;s".
			out = DateHelpers.getDurationString (Integer.valueOf (value),
					PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("PROJECTTIME_TIMEINDUSTRIAL", false),
					PreferenceManager.getDefaultSharedPreferences(ctx).getString("STATE_TIMESTRINGS", "d;h;m;s"));
		}
		else if (vd.getType () == 31)
		{
			// Shows the stored address with "/" in place of each ";".
			return value.replaceAll (";", "/");
		}
		else if (vd.getType () == 34)
		{
            // Both this branch and the type 8 branch below use rawvalue only when it is set and
            // getDetailInfo is false; otherwise they use value, or return "" when both are empty.
            if(!TextUtils.isEmpty(rawvalue) && !getDetailInfo){
                return DateHelpers.getDaytimeFromTime(DateHelpers.parseStringTime(rawvalue), 5);
            } else if(!TextUtils.isEmpty(value)){
                return value;
            } else {
                return "";
            }
        }
		else if (vd.getType () == 8) {
            if(!TextUtils.isEmpty(rawvalue) && !getDetailInfo){
                return DateHelpers.getLocalDateTimeStringFromUtcDateTimeString(rawvalue);
            } else if(!TextUtils.isEmpty(value)){
                return DateHelpers.getLocalDateTimeStringFromUtcDateTimeString(value);
            } else {
                return "";
            }
        }
		else
		{

			out = value;
		}
		return out;
	}
	
	/**
	 * Formats the stored minutes according to the given format; calc writes decimal hours.
	 */
	private String getDurationValueForConfig (String timeformat, boolean calc)
	{
		String out = "";
		// Integer.parseInt throws NumberFormatException when value is not a whole number.
		int timeinminutes = Integer.parseInt (value);

		if (timeformat.contains ("dd"))
		{
			// Days appear only when the format contains "dd"; then the hours below wrap at 24.
			// Example: 1500 minutes with "dd:hh:mm" gives "01d01h00m".
			int days = (timeinminutes / 1440);
			if (!calc && days < 10) out += "0";
			out += (days + "d");
		}
		if (timeformat.contains ("hh"))
		{
			int hours = timeformat.contains ("dd") ? (timeinminutes / 60) % 24 : timeinminutes / 60;
			if (!calc && hours < 10) out += "0";
			out += (hours);
			if (calc)
			{
				out += ",";
			}
			else
			{
				out += "h";
			}
		}
		if (timeformat.contains ("mm"))
		{
			int minutes = timeinminutes % 60;
			if (!calc && minutes < 10) out += "0";
			if (calc)
			{
				// Minutes are scaled to hundredths of an hour with integer division. Example: 135
				// minutes in calc mode gives "2," then 15*100/60 = 25, so "2,25h", whereas normal
				// mode gives "02h15m". 5 minutes gives 8, written as "08h".
				out += ((minutes * 100 / 60 < 10 ? "0" : "") + minutes * 100 / 60 + "h");
			}
			else
			{
				out += (minutes + "m");
			}
		}

		return out;
	}

	/**
	 * True only for type 31 values whose parsed address lacks city, street, postal code or house
	 * number.
	 */
	public boolean needMandatoryFieldInAddress (ValueDescription vd)
	{
		if (vd.getType () == 31)
		{
			ResourceAddress ress = toResourceAddress (this, vd);
			if (TextUtils.isEmpty (ress.getCity ()) || TextUtils.isEmpty (ress.getStreet ()) || TextUtils.isEmpty (ress.getPostal_code ())
					|| TextUtils.isEmpty (ress.getHouse_number ()))
				return true;
		}
		return false;
	}

	/**
	 * Returns null when there is no valueConfig or it has no KEY node.
	 */
	public String getKeyFromXML ()
	{
		if (valueConfig != null && valueConfig.get_kXMLNode ("KEY") != null)
		{
			return valueConfig.get_childContent ("KEY");
		}
		return null;
	}

	/**
	 * Sorts descending by timestamp, so the newest comes first; values without a timestamp sort
	 * after all dated ones, and two undated values compare equal.
	 */
	@Override
	public int compareTo (Value another)
	{
		if(timeStamp == null && another.getTimeStamp() == null)		
			return 0;
		if(timeStamp == null)		
			return 1;
		if(another.getTimeStamp() == null)		
			return -1;
		return ((timeStamp.compareTo (another.getTimeStamp ()) * -1));
	}

	public void setVd_Oid (UUID vd_oid)
	{
		this.vd_oid = vd_oid;
	}

}
