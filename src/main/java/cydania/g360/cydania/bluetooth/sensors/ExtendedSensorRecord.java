/*
 * Extends SensorRecord with measurement fields for locators, NMEA or rover receivers, compass and
 * tilt. toJson writes only the field groups that match the record's type, plus tilt and protocol
 * data when present. The JSON constructor reads every group back with defaults, and DEFAULT_VALUE
 * marks accuracy values that are unset and therefore left out. Two static helpers turn JSON keys
 * and device types into display labels, some localized through ActMoment.getCustomString.
 */
package cydania.g360.cydania.bluetooth.sensors;

import android.content.Context;
import android.text.TextUtils;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.cydania.bluetooth.stonex.TiltData;
import cydania.g360.util.UnitHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedSensorRecord extends SensorRecord {

    /**
     * Marks the DOP, RMS and RTK age values as unset: toJson skips a field holding exactly this
     * value and the JSON constructor restores it when the key is missing. A real reading of
     * -999.99 would therefore not be written.
     */
    public final static double DEFAULT_VALUE = -999.99;
    public String logNumber;

    //locator
    public String format;
    public String mode;

    public double signalStrength_dB;
    public double frequency_Hz;
    public double current_mA;
    public double gain_dB;
    /**
     * Stored under the JSON key "dmdfcurrent_mA", which differs in case from the field name;
     * getStringForKey uses the same key.
     */
    public double dmdfCurrent_ma;

    /**
     * Kept as a float: toJson widens it to double and the JSON constructor casts the read double
     * back.
     */
    public float depth_m;
    public String antennaType;
    public String antennaMode;

    public String depthEstimationType;
    /**
     * Written as "directionText" and dmdfdirection as "dmdfdirectionText"; the labels in
     * getStringForKey use those keys.
     */
    public String direction;
    public String dmdfdirection;
    public String locateView;
    //NMEA
    public double rawAltitude;
    public double rawLat;
    public double rawLon;
    public boolean geoidAdded;
    public double geoid;
    /**
     * Null means no value: toJson omits velocity and dir when null and the JSON constructor leaves
     * them null when absent.
     */
    public Double velocity;
    public Double dir;
    public double deviceHeightOffset;
    public String nmeaQualityType;
    public double pDop = DEFAULT_VALUE;
    public double hDop = DEFAULT_VALUE;
    public double vDop = DEFAULT_VALUE;

    public double vrms = DEFAULT_VALUE;
    public double hrms = DEFAULT_VALUE;
    public String rtkStatus;
    public double rtkAge = DEFAULT_VALUE;
    public String gnssSerial;
    /**
     * toJson does not write this field, so a record rebuilt from toJson output holds 0 here.
     */
    public float distanceToLastLog;
    //Compass
    public double compassAngle;
    public double vectorSeparation;
    public double measuredVectorOffset;
    public String protocols;
    //Tilt
    public Double tiltAngle;
    public double tiltOrientation;
    public double dx;
    public double dy;
    public double dz;
    public boolean tiltCorrected;

    /**
     * Keys match the JSON keys, not the field names, e.g. "rawLatitude" and "directionText". An
     * unlisted key such as "dir" or "logNumber" is returned unchanged as its own label. The depth
     * label includes the length unit currently set in the context.
     */
    public static String getStringForKey(String key, Context context) {
        switch (key) {
            case "deviceType":      return ActMoment.getCustomString(context, R.string.DEVINFODEVICE);
            case "deviceName":      return ActMoment.getCustomString(context, R.string.DEVINFONAME);
            case "deviceVersion":   return ActMoment.getCustomString(context, R.string.DEVINFOVERSION);

            //Locator
            case "depth_m":         return "Depth [" + UnitHelper.lengthUnit(UnitHelper.getCurrentSetUnit(context)) + "]";
            case "depthEstimationType": return "Depth estimation";
            case "frequency_Hz":    return "Frequency [Hz]";
            case "gain_dB":         return "Gain [dB]";
            case "signalStrength_dB": return "Signal strength [dB]";
            case "current_mA":      return "Current [mA]";
            case "dmdfcurrent_mA":  return "Defect Current [mA]";
            case "deviceModel":     return ActMoment.getCustomString(context, R.string.DEVINFOMODEL);
            case "deviceSerial":    return "Serial Number";
            case "antennaMode":     return "Antenna Mode";
            case "directionText":   return "Direction";
            case "dmdfdirectionText": return "Defect Direction";
            case "locateViewText":  return "Locate View";
            case "format":          return "Format";
            case "mode":            return "Mode";
            //NMEA
            case "rawAltitude":     return ActMoment.getCustomString(context, R.string.ALTITUDE);
            case "rawLatitude":     return ActMoment.getCustomString(context, R.string.LATITUDE);
            case "rawLongitude":    return ActMoment.getCustomString(context, R.string.LONGITUDE);
            case "velocity":        return "Velocity";
            case "geoidAdded":      return "Geoid calculated";
            case "geoid":           return "Geoid Separation";
            case "pDop":            return "PDOP";
            case "hDop":            return "HDOP";
            case "vDop":            return "VDOP";
            case "hrms":            return "HRMS";
            case "vrms":            return "VRMS";
            case "rtkStatus":       return "RTK Status";
            case "rtkAge":          return "RTK Age";



            case "protocols" :      return "Messages";
            default:                return key;
        }
    }

    /**
     * Smartphone, Locator and Rover get localized text; any other type returns its constant name,
     * e.g. "NMEA". A null type makes the enum switch throw NullPointerException.
     */
    public static String getInfoStringForType(Type type, Context context){
        switch (type){
            case Smartphone:    return ActMoment.getCustomString(context, R.string.DEVINFO);
            case Locator:       return ActMoment.getCustomString(context, R.string.CYDANIA_LOCATORINFO);
            case Rover:         return ActMoment.getCustomString(context, R.string.CYDANIA_ROVERINFO);
            default:            return type.name();
        }
    }

    public ExtendedSensorRecord(Type type) {
        super(type);
    }

    /**
     * Calls the Type constructor, not the JSON one, so deviceName, deviceModel, deviceSerial and
     * deviceVersion are not read here. toJson writes only the groups of the record's type and
     * leaves out unset values, so a key from "format" through "protocols" that is missing keeps the
     * value a new record of that type holds.
     */
    public ExtendedSensorRecord(JSONObject jsonObject) throws JSONException {
        // A missing "deviceType" makes getString throw JSONException, and an unknown name makes
        // valueOf throw IllegalArgumentException.
        super(Type.valueOf(jsonObject.getString("deviceType")));
        // JSONObject.put removes a key whose value is null, so a String field that was null when
        // written is absent here and reads back as null.
        this.format = jsonObject.optString("format", null);
        this.mode = jsonObject.optString("mode", null);
        this.signalStrength_dB = jsonObject.optDouble("signalStrength_dB", 0);
        this.frequency_Hz = jsonObject.optDouble("frequency_Hz", 0);
        this.current_mA = jsonObject.optDouble("current_mA", 0);
        this.dmdfCurrent_ma = jsonObject.optDouble("dmdfcurrent_mA", 0);
        this.gain_dB = jsonObject.optDouble("gain_dB", 0);
        this.antennaMode = jsonObject.optString("antennaMode", null);
        this.depthEstimationType = jsonObject.optString("depthEstimationType", null);
        this.depth_m = (float) jsonObject.optDouble("depth_m", 0);
        this.antennaType = jsonObject.optString("antennaType", null);
        this.direction = jsonObject.optString("directionText", null);
        this.dmdfdirection = jsonObject.optString("dmdfdirectionText", null);
        this.logNumber = jsonObject.optString("logNumber", null);
        this.rawAltitude = jsonObject.optDouble("rawAltitude", 0);
        this.rawLat = jsonObject.optDouble("rawLatitude", 0);
        this.rawLon = jsonObject.optDouble("rawLongitude", 0);
        // A missing key gives false.
        this.geoidAdded = jsonObject.optBoolean("geoidAdded");
        this.geoid = jsonObject.optDouble("geoid", 0);
        // velocity and dir stay null when toJson left them out.
        this.velocity = jsonObject.has("velocity") ? jsonObject.getDouble("velocity") : null;
        this.dir = jsonObject.has("dir") ? jsonObject.getDouble("dir") : null;
        this.deviceHeightOffset = jsonObject.optDouble("deviceHeightOffset", 0);
        this.nmeaQualityType = jsonObject.optString("nmeaQualityType", null);
        // The DEFAULT_VALUE fallbacks mirror toJson leaving these out while unset.
        this.rtkAge = jsonObject.optDouble("rtkAge", DEFAULT_VALUE);
        this.rtkStatus = jsonObject.optString("rtkStatus", null);
        this.pDop = jsonObject.optDouble("pDop", DEFAULT_VALUE);
        this.hDop = jsonObject.optDouble("hDop", DEFAULT_VALUE);
        this.vDop = jsonObject.optDouble("vDop", DEFAULT_VALUE);
        this.hrms = jsonObject.optDouble("hrms", DEFAULT_VALUE);
        this.vrms = jsonObject.optDouble("vrms", DEFAULT_VALUE);
        // optInt truncates a fractional value, e.g. 12.7 becomes 12.
        this.distanceToLastLog = jsonObject.optInt("distanceToLastLog");
        this.compassAngle = jsonObject.optDouble("compassAngle", 0);
        this.vectorSeparation = jsonObject.optDouble("vectorSeparation", 0);
        this.measuredVectorOffset = jsonObject.optDouble("measuredVectorOffset", 0);
        this.protocols = jsonObject.optString("protocols", null);
        this.locateView = jsonObject.optString("locateViewText", null);
        // getDouble also converts numeric strings. A missing key stops the block at that point
        // with earlier fields already set: with "angle" through "dz" present but no
        // "tiltCorrected", the five values are filled and tiltCorrected stays false.
        try{
            this.tiltAngle = jsonObject.getDouble("angle");
            this.tiltOrientation = jsonObject.getDouble("orientation");
            this.dx = jsonObject.getDouble("dx");
            this.dy = jsonObject.getDouble("dy");
            this.dz = jsonObject.getDouble("dz");
            this.tiltCorrected = jsonObject.getBoolean("tiltCorrected");
        }catch (Exception e) { e.printStackTrace(); }

        // Re-reads the same five keys and leaves tiltCorrected alone. For a record without tilt,
        // both blocks fail on "angle", each prints a stack trace, and tiltAngle stays null.
        try{ //tilt values may also be stored as strings
            this.tiltAngle = Double.parseDouble(jsonObject.getString("angle"));
            this.tiltOrientation = Double.parseDouble(jsonObject.getString("orientation"));
            this.dx = Double.parseDouble(jsonObject.getString("dx"));
            this.dy = Double.parseDouble(jsonObject.getString("dy"));
            this.dz = Double.parseDouble(jsonObject.getString("dz"));
        }catch (Exception e){ e.printStackTrace(); }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // Starts from the type and the four device fields written by SensorRecord.
        JSONObject jsonObject = super.toJson();
        if(type == Type.Locator) {
            jsonObject.put("mode", mode);
            jsonObject.put("format", format);
            jsonObject.put("signalStrength_dB", signalStrength_dB);
            jsonObject.put("frequency_Hz", frequency_Hz);
            jsonObject.put("current_mA", current_mA);
            jsonObject.put("dmdfcurrent_mA", dmdfCurrent_ma);
            jsonObject.put("gain_dB", gain_dB);
            jsonObject.put("depth_m", depth_m);
            jsonObject.put("depthEstimationType", depthEstimationType);
            jsonObject.put("antennaType", antennaType);
            jsonObject.put("antennaMode", antennaMode);
            jsonObject.put("directionText", direction);
            jsonObject.put("dmdfdirectionText", dmdfdirection);
            jsonObject.put("locateViewText", locateView);
            jsonObject.put("logNumber", logNumber);
        }
        // Only a Rover writes its height offset, although NMEA records share the position group
        // below.
        if(type == Type.Rover){
            jsonObject.put("deviceHeightOffset", deviceHeightOffset);
        }
        if(type == Type.NMEA || type == Type.Rover) {
            jsonObject.put("rawAltitude", rawAltitude);
            jsonObject.put("rawLatitude", rawLat);
            jsonObject.put("rawLongitude", rawLon);
            jsonObject.put("geoidAdded", geoidAdded);
            jsonObject.put("geoid", geoid);
            // Exact comparison with the marker works because unset fields are assigned that same
            // constant.
            if (vrms!=DEFAULT_VALUE) jsonObject.put("vrms", vrms);
            if (hrms!=DEFAULT_VALUE) jsonObject.put("hrms",hrms);
            if (pDop!=DEFAULT_VALUE) jsonObject.put("pDop",pDop);
            if (hDop!=DEFAULT_VALUE) jsonObject.put("hDop",hDop);
            if (vDop!=DEFAULT_VALUE) jsonObject.put("vDop",vDop);
            if (rtkAge!=DEFAULT_VALUE) jsonObject.put("rtkAge",rtkAge);
            if(velocity != null) jsonObject.put("velocity", velocity.doubleValue());
            if(dir != null) jsonObject.put("dir", dir.doubleValue());
            jsonObject.put("nmeaQualityType", nmeaQualityType);

        }
        if(tiltAngle != null){
            jsonObject.put("angle",tiltAngle.doubleValue());
            jsonObject.put("orientation",tiltOrientation);
            jsonObject.put("dx",dx);
            jsonObject.put("dy",dy);
            jsonObject.put("dz",dz);
            jsonObject.put("tiltCorrected",tiltCorrected);
        }
        // An empty or null protocols string is not written, so it reads back as null.
        if(!TextUtils.isEmpty(protocols))
            jsonObject.put("protocols", protocols);

        return jsonObject;
    }

    /**
     * Copies the five tilt values but not tiltCorrected; once tiltAngle is set, toJson includes
     * the tilt group.
     */
    public void addTiltData(TiltData td) {
        tiltAngle = td.getTiltAngle();
        tiltOrientation = td.getTiltOrientation();
        dx = td.getDx();
        dy = td.getDy();
        dz = td.getDz();
    }
}
