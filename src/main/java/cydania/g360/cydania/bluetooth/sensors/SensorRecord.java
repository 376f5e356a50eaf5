/*
 * Adds four device identity strings to the base record and writes them, together with the type,
 * into a new JSON object that subclasses extend.
 */
package cydania.g360.cydania.bluetooth.sensors;

import org.json.JSONException;
import org.json.JSONObject;

public class SensorRecord extends AbstractSensorRecord {

    public String deviceName;
    public String deviceModel;
    public String deviceSerial;
    public String deviceVersion;

    public SensorRecord(Type type) {
        super(type);
    }

    /**
     * All five keys are required: a missing one makes getString throw JSONException, and an
     * unknown type name makes valueOf throw IllegalArgumentException.
     */
    public SensorRecord(JSONObject jsonObject) throws JSONException {
        super(Type.valueOf(jsonObject.getString("deviceType")));
        this.deviceName = jsonObject.getString("deviceName");
        this.deviceModel = jsonObject.getString("deviceModel");
        this.deviceSerial = jsonObject.getString("deviceSerial");
        this.deviceVersion = jsonObject.getString("deviceVersion");
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        // The enum is written as its name, which Type.valueOf in the JSON constructors turns back
        // into the constant.
        jsonObject.put("deviceType", type);
        jsonObject.put("deviceName", deviceName);
        jsonObject.put("deviceModel", deviceModel);
        jsonObject.put("deviceSerial", deviceSerial);
        jsonObject.put("deviceVersion", deviceVersion);

        return jsonObject;
    }
}
