/*
 * Mutable value object for one position fix: coordinates, altitude, their raw copies, DOP and RMS
 * figures, differential age, velocity, direction, satellite data and tilt details. Producers fill
 * it through setters and readers use the getters; no method checks ranges or consistency between
 * fields. Unset DOP, RMS and differential-age values hold -999.99 and unset accuracies hold -1,
 * while unset coordinates stay at 0.0, so only the first group can be tested with isValueInit.
 */
package cydania.g360.cydania.bluetooth;

/**
 * 
 * Class for Position representation
 */

public class Position {
    // time in msec
    private long time;

    /**
     * These are copies of the coordinates kept beside the working lat and lon values.
     */
    private double rawLat;
    private double rawLon;
    /**
     * Unlike the raw coordinates, rawAltitude is written only by setRawAltitude; setAltitude
     * leaves it untouched.
     */
    private double rawAltitude;


    private double tiltOffsetZ;  // if tilting is done, the z-difference is saved here;
    private boolean geoidAdded;

    // position data
    private double lat;
    private double lon;
    private double altitude;

    // dop, rms and diffAge values
    private double vdop = -999.99;
    private double hdop = -999.99;
    private double pdop = -999.99;
    private double hrms = -999.99;
    private double vrms = -999.99;

    /**
     * This shares the -999.99 not-set marker with the DOP and RMS fields.
     */
    private double diffAge = -999.99;
    
    /**
     * Defaults to 0.0; whether it has already been applied to altitude is tracked separately in
     * geoidAdded.
     */
    private double geoid;

    // velocity data
    private double velocity;
    private double dir;

    // GNSS data
    private int satellites;
    private int quality;

    /**
     * -1 marks an accuracy that was never set. isValueInit does not recognise this marker because
     * it only tests for -999.99.
     */
    private float accuracy = -1.0F;
    private float heightAccuracy = -1.0F;
    /**
     * Semicolon-separated list built by addToProtocols; it stays null until the first entry.
     */
    private String protocols;

    private boolean tiltCorrected;

    private double antennaLOffset;

    private String gnssSerial;

    
    public Position(){
    }

    public double getDir() {
        return dir;
    }

    public double getTiltOffsetZ() {
        return tiltOffsetZ;
    }

    public void setTiltOffsetZ(double tiltOffsetZ) {
        this.tiltOffsetZ = tiltOffsetZ;
    }

    public boolean isGeoidAdded() {
        return geoidAdded;
    }

    public void setGeoidAdded(boolean geoidAdded) {
        this.geoidAdded = geoidAdded;
    }

    /**
     * Each DOP, RMS and diffAge setter takes a float that is widened when stored. A stored marker
     * can therefore differ slightly from the double literal -999.99, which is why isValueInit
     * tests both forms.
     */
    public void setVdop(float vdop) {
        this.vdop = vdop;
    }

    public double getVdop() {
        return this.vdop;
    }

    public void setHdop(float hdop) {
        this.hdop = hdop;
    }

    public double getHdop() {
        return this.hdop;
    }

    public void setHrms(float hrms) {
        this.hrms = hrms;
    }

    public double getHrms() {
        return this.hrms;
    }

    public void setVrms(float vrms) {
        this.vrms = vrms;
    }

    public double getVrms() {
        return this.vrms;
    }

    public void setPdop(float pdop) {
        this.pdop = pdop;
    }

    public double getPdop() {
        return this.pdop;
    }


    public long getTime() {
        return time;
    }
    public void setTime(long time) {
        this.time = time;
    }
    public double getLat() {
        return lat;
    }
    /**
     * Set latitude and raw Latitude
     * @param lat latitude
     */
    public void setLat(double lat) {
        this.lat = lat;
        // This overwrites any earlier setRawLat value, so a distinct raw latitude must be set
        // after setLat; setLon behaves the same way for rawLon.
        this.rawLat = lat;
    }
    public double getLon() {
        return lon;
    }
    /**
     * Set longitude and raw Longitude
     * 
     * @param lon longitude
     */
    public void setLon(double lon) {
        this.lon = lon;
        this.rawLon = lon;
    }

    public int getQuality() {
        return quality;
    }
    public void setQuality(int quality) {
        this.quality = quality;
    }

    public void setDir(double dir) {
        this.dir = dir;
    }

    public double getAltitude() {
        return altitude;
    }
    
    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public double getVelocity() {
        return velocity;
    }

    public void setVelocity(double c) {
        this.velocity = c;
    }
    @Override
    public String toString() {
        // The text lists only some fields; raw altitude, geoid, RMS values, differential age,
        // satellites, protocols and tilt data are left out.
        StringBuilder buf = new StringBuilder();
        buf.append("Position{");
        buf.append("time=").append(time);
        buf.append(", lat=").append(lat);
        buf.append(", lon=").append(lon);
        buf.append(", quality=").append(quality);
        buf.append(", accuracy=").append(accuracy);
        buf.append(", dir=").append(dir);
        buf.append(", altitude=").append(altitude);
        buf.append(", velocity=").append(velocity);
        buf.append(", vdop=").append(vdop);
        buf.append(", hdop=").append(hdop);
        buf.append(", pdop=").append(pdop);
        buf.append(", rawLat=").append(rawLat);
        buf.append(", rawLon=").append(rawLon);
        buf.append('}');

        return buf.toString();
    }
    public int getSatellites() {
        return satellites;
    }
    public void setSatellites(int satellites) {
        this.satellites = satellites;
    }
    public float getAccuracy() {
        return accuracy;
    }
    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    public double getGeoid() {
        return geoid;
    }

    public void setGeoid(double geoid) {
        this.geoid = geoid;
    }

    public float getHeightAccuracy() {
        return heightAccuracy;
    }

    public void setHeightAccuracy(float heightAccuracy) {
        this.heightAccuracy = heightAccuracy;
    }

    public double getRawAltitude() {
        return rawAltitude;
    }

    public void setRawAltitude(double rawAltitude) {
        this.rawAltitude = rawAltitude;
    }

    public double getRawLat() {
        return rawLat;
    }

    public void setRawLat(double rawLat) {
        this.rawLat = rawLat;
    }

    public double getRawLon() {
        return rawLon;
    }

    public void setRawLon(double rawLon) {
        this.rawLon = rawLon;
    }

    public String getProtocols() {
        return protocols;
    }

    public void setProtocols(String protocols) {
        this.protocols = protocols;
    }

    public void addToProtocols(String protocol) {
        // The first protocol becomes the whole string and later ones are appended after a
        // semicolon. For example, adding P1 and then P2 gives 'P1;P2'.
        if (protocols == null) {
            protocols = protocol;
        }
        else {
            // The duplicate check is a substring test on the joined string, so with 'P12' already
            // stored, adding 'P1' changes nothing.
            if (!protocols.contains(protocol)) {
                protocols += ";" + protocol;
            }
        }
    }

  public double getDiffAge() {
    return diffAge;
  }

  public void setDiffAge(float diffAge) {
    this.diffAge = diffAge;
  }

  public String getGnssSerial() {
    return gnssSerial;
  }

  public void setGnssSerial(String gnssSerial) {
        this.gnssSerial = gnssSerial;
    }

  public boolean isTiltCorrected() {
        return tiltCorrected;
    }

  public void setTiltCorrected(boolean tiltCorrected) {
        this.tiltCorrected = tiltCorrected;
    }

  public double getAntennaLOffset() {
    return antennaLOffset;
  }

  public void setAntennaLOffset(double antennaLOffset) {
        this.antennaLOffset = antennaLOffset;
    }

  /**
     * checks if value is initiated
     * @param value the value to check
     * @return true -> initiated
     */
    public boolean isValueInit(double value) {
      // Exact comparison against the field default and against -999.99 as widened from the
      // float setters, so both count as not initiated.
      return value != -999.99 && value != (double) -999.99F;
    }

}
