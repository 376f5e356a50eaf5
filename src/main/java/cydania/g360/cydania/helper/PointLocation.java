/*
 * Plain data holder for one satellite position fix: receiver and app identity, accuracy and
 * dilution figures, differential correction details, timestamps, position, speed, bearing and the
 * satellites in view; fromJsonString fills it from JSON with Gson.
 */
package cydania.g360.cydania.helper;

import com.google.gson.Gson;

import java.util.List;

public class PointLocation {

    public String receiverModel;
    public String appVersion;

    public double verticalAccuracyMeters;
    public double accuracy;

    public double hdop;
    public double vdop;
    public double pdop;
    public double hrms;
    public double vrms;
    public int satellites;

    public double undulation;
    public double altitude;

    public String diffID;
    public double diffAge = 0;
    public int diffStatus = 0;
    public String geoidModel;
    public int subscriptionType = 0;

    public String utcTimeStamp;
    public String gpsTimeStamp;
    public double latitude, longitude;
    public double speed, bearing;
    public List<SatelliteSource> satelliteView;

    public String mockProvider;

    public int totalSatInView;
    public double utcTime;
    public double mslHeight;

    /**
     * Gson matches JSON keys to these public field names, and a key missing from the JSON leaves
     * the field at its initial value.
     */
    public static PointLocation fromJsonString(String json) {
        return new Gson().fromJson(json, PointLocation.class);
    }
}
