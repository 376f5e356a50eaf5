/*
 * Base for sensor records: fixes the device Type at construction and leaves JSON output to
 * subclasses through toJson.
 */
package cydania.g360.cydania.bluetooth.sensors;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractSensorRecord  {

    /**
     * Constant names are stored under "deviceType" and read back with Type.valueOf, so renaming
     * one breaks reading saved records.
     */
    public enum Type {Phone, Smartphone, Rover, Locator, TPS, NMEA};

    protected Type type;

    public AbstractSensorRecord(Type type) {
        this.type=type;
    }

    public AbstractSensorRecord(JSONObject jsonObject) throws JSONException {   }

    public Type getType() {
        return type;
    }

    public abstract JSONObject toJson() throws JSONException;

}
