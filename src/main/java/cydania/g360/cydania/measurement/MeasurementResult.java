/*
 * Holds one measurement as plain mutable state: device identity, type, start and end timestamps,
 * start, current, min and max pressure, barometer and a second-run flag. MeasurementHelper reads
 * the start value, current value, type and second-run flag to classify a reading, and toJson turns
 * the serial, type label, timestamps and rounded start and current values into a JSONObject. The
 * start value doubles as the "measurement begun" marker, so calls must set it before a result
 * counts as reportable.
 */
package cydania.g360.cydania.measurement;

import android.util.Log;

import dravaria.android.aMobis.util.DateHelpers;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MeasurementResult {

    private String device;
    private String serial;
    private S4600ST_BlueLine.TYPE type;

    private long startDateTime;
    private long endDateTime;
    /**
     * Null means no start value yet: MeasurementHelper.checkCurrentValue then reports InRange,
     * checkEndValue reports NoStartVal and toJson returns null.
     */
    private Double startVal; // Can be null
    private double currentVal;
    private double maxVal;
    private double minVal;

    private int barometer;

    // Indicates if this is the first run or the second run of Indoor_Installation Type.
    private boolean isSecondMeasurement;

    public String getDevice() {
        return device;
    }

    public void setDevice(String device) {
        this.device = device;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public S4600ST_BlueLine.TYPE getType() {
        return type;
    }

    public void setType(S4600ST_BlueLine.TYPE type) {
        this.type = type;
    }

    public long getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(long startDateTime) {
        this.startDateTime = startDateTime;
    }

    public long getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(long endDateTime) {
        this.endDateTime = endDateTime;
    }

    public Double getStartVal() {
        return startVal;
    }

    /**
     * Takes a primitive and autoboxes it, so once set the value can only become null again through
     * reset.
     */
    public void setStartVal(double startVal) {
        this.startVal = startVal;
    }

    public double getCurrentVal() {
        return currentVal;
    }

    public void setCurrentVal(double currentVal) {
        this.currentVal = currentVal;
    }

    public double getMaxVal() {
        return maxVal;
    }

    public void setMaxVal(double maxVal) {
        this.maxVal = maxVal;
    }

    public double getMinVal() {
        return minVal;
    }

    public void setMinVal(double minVal) {
        this.minVal = minVal;
    }

    public int getBarometer() {
        return barometer;
    }

    public void setBarometer(int barometer) {
        this.barometer = barometer;
    }

    public boolean isSecondMeasurement() {
        return isSecondMeasurement;
    }

    public void setSecondMeasurement(boolean secondMeasurement) {
        this.isSecondMeasurement = secondMeasurement;
    }

    /**
     * Resets the values of this {@link MeasurementResult}-Class, except the second measurement flag
     */
    public void reset() {
        device = "";
        serial = "";
        type = null;
        startDateTime = endDateTime = 0;
        // Clearing to null rather than 0 puts the object back into the "no start value" state that
        // the checks above test for.
        startVal = null;
        minVal = maxVal = currentVal = 0;
        barometer = 0;
    }

    /**
     * Returns null when no start value is set or building the object fails. Both values are
     * rounded to whole numbers, and the end value is taken from the current value.
     */
    public JSONObject toJson() {
        if (this.startVal == null) {
            return null;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("serial", serial);
            jsonObject.put("measuringType", getDBMeasuringType());
            jsonObject.put("startDateTime", getDateTimeString(startDateTime));
            jsonObject.put("startValue", getRoundedValue(this.startVal));
            jsonObject.put("endDateTime", getDateTimeString(endDateTime));
            jsonObject.put("endValue", getRoundedValue(this.currentVal));
            return jsonObject;
        } catch (JSONException e) {
            Log.w("JSON", "Could not write JSON of " + toString() + " | due to " + e.getLocalizedMessage());
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.w("JSON", "SELECTED GAS TYPE DOES NOT EXIST IN STRING ARRAY!");
        }
        return null;
    }

    private String getDateTimeString(long milliSeconds) {
        Date date = new Date(milliSeconds);
        return DateHelpers.generate_StringfromDate(date, 9);
    }

    /**
     * Rounds half away from zero: 2.4 gives 2, 2.5 gives 3; for -2.5 the absolute value 2.5
     * truncates to 2 with fraction 0.5, so it becomes 3 and then -3, while -2.4 gives -2.
     */
    private int getRoundedValue(double value) {
        double absRes = Math.abs(value);
        int truncated = (int) absRes;
        double dec = (absRes - (double) truncated);
        if (dec < 0.5) {
            if (value < 0) truncated = -truncated;
            return truncated;
        } else {
            if (value < 0) {
                truncated++;
                truncated = -truncated;
                return truncated;
            }
            truncated++;
            return truncated;
        }
    }

    private String getDBMeasuringType() {
        // Needs type to be set, because switching on a null enum throws NullPointerException,
        // which toJson does not catch; both density variants map to the same label.
        switch (getType()) {
            case DENSITY:
            case DENSITY_EXISTING:
                return "Dichtheid";
            case INDOOR_INSTALLATION:
                return "Meteropstelling";
            case STRENGTH:
                return "Sterkte";
        }
        // Only reached if TYPE gains a constant not listed above.
        return "";
    }
}
