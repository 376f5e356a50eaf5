package cydania.g360.cydania.bluetooth;

import android.text.TextUtils;

import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.cydania.bluetooth.sensors.AbstractSensorRecord;
import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.helper.Projection;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.Logger;
import cydania.g360.util.ParserHelper;

import org.proj4.PJException;

/**
 * NMEA receiver whose GGA sentences carry projected coordinates in the EPSG system given at
 * construction. They are converted back to latitude and longitude.
 */
public class TPS extends GenericNMEA {

    private static final String TAG = TPS.class.getSimpleName();

    private String epsg;

    public TPS(String epsg, boolean addGeoid) {
        super(addGeoid);

        this.name = getType().name();
        this.epsg = epsg;

        // only GGA sentences are parsed, with projected coordinates
        sentenceParsers.clear();
        // Replaces the inherited parsers, so every sentence type other than GPGGA is ignored.
        sentenceParsers.put("GPGGA", new GPGGAProjParser());
    }

    @Override
    public AbstractBluetoothGeoDevice.Type getType() {
        return AbstractBluetoothGeoDevice.Type.TPS;
    }

    @Override
    public ExtendedSensorRecord getSensorRecord() {
        // A new record is built on every call, so values set on a returned record are not seen by
        // the next caller.
        ExtendedSensorRecord sensorRecord = new ExtendedSensorRecord(AbstractSensorRecord.Type.TPS);
        sensorRecord.deviceName = getName();

        return sensorRecord;
    }


    private class GPGGAProjParser implements AbstractBluetoothPositionProvider.NMEAParser {

        @Override
        public boolean parse(String[] parserData) {
            // $GPGGA,095013.00,3909.0855721,N,06922.0859686,W,1,07,1.3,158.596,M,-35.873,M,,*6B
            // split fields:
            // [0] $GPGGA
            // [1] UTC Time
            // [2] latitude (here: projected northing)
            // [3] latitude orientation (N/S)
            // [4] longitude (here: projected easting)
            // [5] longitude orientation (E/W)
            // [6] quality (1 = normal, 4 = RTK fixed)
            // [7] number of satellites
            // [8] HDOP
            // [9] Altitude
            // [10] M = altitude unit
            // [11] Geoidal separation
            // [12] M = units of geoidal separation
            // [13] (empty) Age (of differential GPS data, in seconds)
            // [14] differential reference station id

            if(parserData.length < 12) {
                // Indices up to 11 are read below, so a shorter sentence is rejected before the
                // position changes.
                return false;
            }

            if(!TextUtils.isEmpty(parserData[1])) {
                // UTC Time
                String utcTime;
                if (parserData[1].contains(".")) {
                    // Drops fractional seconds, e.g. "095013.00" becomes "095013".
                    utcTime = parserData[1].substring(0, parserData[1].lastIndexOf('.'));
                } else {
                    utcTime = parserData[1];
                }
                position.setTime(DateHelpers.getLocalTimeFromUTCTime(utcTime));
            }

            // Easting from field 4 is X and northing from field 2 is Y; the N/S and E/W fields are
            // not used.
            Coordinate projCoord = new Coordinate(ParserHelper.parseDouble(parserData[4]), ParserHelper.parseDouble(parserData[2]));

            try {
                projCoord = Projection.latLongFromProj(epsg, projCoord);
            } catch (PJException e) {
                Logger.warning(TAG, "Could not parse GGA String", e);
                // The time set above stays on the position even though the sentence is rejected.
                return false;
            }

            // Latitude
            position.setLat(projCoord.Y);

            // Longitude
            position.setLon(projCoord.X);

            // Quality
            position.setQuality(ParserHelper.parseInt(parserData[6]));

            // Geoid
            position.setGeoid(ParserHelper.parseFloat(parserData[11]));

            // Height
            // adjust Altitude via GeoidHeight if configured, Altitude is always MSL
            double altitude = ParserHelper.parseFloat(parserData[9]) - getDeviceHeightOffset();
            // Example with an offset of 0.07: 158.596 - 0.07 = 158.526, and adding the geoid
            // -35.873 gives 122.653.
            if (addGeoid) {
                altitude += position.getGeoid();
            }

            // Add GPGGA Altitude
            position.setAltitude(altitude);

            // Satellites used
            position.setSatellites(ParserHelper.parseInt(parserData[7]));

            return true;
        }
    }
}
