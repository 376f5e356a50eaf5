/*
 * Keeps the latest receiver state shared between threads. Each message-specific setter (GGA, GSA,
 * GST, PTL, RMC, device status, PPMS4) writes its whole group of fields while holding the instance
 * lock, and the synchronized getters read single fields under the same lock. A reader therefore
 * never sees a group half written, though two getter calls in a row may fall on either side of an
 * update. Fields keep Java defaults (0, false, null) until their message first arrives, and
 * setPPMS4Data also derives the receiver type and the tilt flag from its inputs.
 */
package cydania.g360.cydania.gnss;

public class ppm10xxData {

    /**
     * Null until setPPMS4Data or setPpmType runs, so getPpmType may return null early on.
     */
    private Ppm10xxType ppm10xxType;
    private ppm10xxDataObserver.GPSQuality gpsQuality;
    private double latitude;
    private double longitude;
    private double height;
    private short sats;
    private double dgpsAge;
    private short gpsStation;
    private float geoidHeight;
    /**
     * GGA time and position; RMC data is kept in the separate rmc fields below so neither message
     * overwrites the other.
     */
    private String time;
    private double hdop;
    private double vdop;
    private double pdop;
    private double rmsh;
    private double rmsv;
    private double easting;
    private double northing;
    private ppm10xxDataObserver.RTCMFixMode rtcmFixMode;
    private int transError;
    private boolean ntripConnected;
    private boolean rtcmProcessing;
    private String rmcTime;
    /**
     * Raw navigation status byte from RMC, stored without interpretation.
     */
    private byte rmcStatus;
    private double rmcLatitude;
    private double rmcLongitude;
    private float speed;
    private float course;
    private float variation;
    /**
     * Written by both setDeviceStatusData and setPPMS4Data, as is input; whichever ran last
     * decides the value.
     */
    private boolean available;
    private char version;
    private ppm10xxDataObserver.GPSInputType input;
    private byte cpuLoad;
    private float temperature;
    private byte batteryCapa;
    private ppm10xxDataObserver.PowerSupply powerSupply;
    private boolean tiltActive;
    private ppm10xxDataObserver.TiltStatus tiltStatus;
    private char hwVersion;
    private String fwVersion;


    public synchronized Ppm10xxType getPpmType() {
        return ppm10xxType;
    }

    public synchronized void setPpmType(Ppm10xxType ppm10xxType) {
        this.ppm10xxType = ppm10xxType;
    }

    /**
     * Replaces all GGA fields in one locked step; nothing is validated, so latitude, longitude and
     * height are stored as given.
     */
    public synchronized void setGGAData( ppm10xxDataObserver.GPSQuality gpsQuality, double latitude, double longitude,
                                         double height, short sats, double dgpsAge, short gpsStation, float geoidHeight,
                                         String time )
    {
        this.gpsQuality = gpsQuality;
        this.latitude = latitude;
        this.longitude = longitude;
        this.height = height;
        this.sats = sats;
        this.dgpsAge = dgpsAge;
        this.gpsStation = gpsStation;
        this.geoidHeight = geoidHeight;
        this.time = time;
    }

    /**
     * Parameters come in hdop, vdop, pdop order, which differs from the pdop, hdop, vdop order of
     * the GSA projection in ppm10xxDataContract.
     */
    public synchronized void setGSAData(double hdop, double vdop, double pdop)
    {
        this.hdop = hdop;
        this.vdop = vdop;
        this.pdop = pdop;
    }

    public synchronized void setGSTData(double rmsh, double rmsv)
    {
        this.rmsh = rmsh;
        this.rmsv = rmsv;
    }

    public synchronized void setPTLData(double easting, double northing, ppm10xxDataObserver.RTCMFixMode rtcmFixMode, int transError)
    {
        this.easting = easting;
        this.northing = northing;
        this.rtcmFixMode = rtcmFixMode;
        this.transError = transError;
    }

    /**
     * The time and coordinates go to the rmc fields, not to time, latitude and longitude, which
     * only setGGAData sets.
     */
    public synchronized void setRMCData(String time, byte navStatus, double latitude, double longitude,
                                        float speed, float course, float variation)
    {
        this.rmcTime = time;
        this.rmcStatus = navStatus;
        this.rmcLatitude = latitude;
        this.rmcLongitude = longitude;
        this.speed = speed;
        this.course = course;
        this.variation = variation;
    }

    /**
     * Each byte counts as true only when it equals 1; 0, 2 or -1 all give false.
     */
    public synchronized void setDeviceStatusData(ppm10xxDataObserver.GPSInputType inputType, byte available,
                                                 byte ntripConnected, byte processingRTCM)
    {
        this.available = available == 1;
        this.input = inputType;
        // These setters take no lock of their own but run here under the lock this method already
        // holds.
        setRtcmProcessing( processingRTCM == 1 );
        setNtripConnected( ntripConnected == 1 );
    }

    public synchronized void setPPMS4Data(boolean available, char version, ppm10xxDataObserver.GPSInputType input,
                                          byte cpuLoad, float temperature, byte batteryCapa,
                                          ppm10xxDataObserver.PowerSupply powerSupply, ppm10xxDataObserver.TiltStatus tilt,
                                          char hwVersion, String fwVersion)
    {
        this.available = available;
        this.version = version;
        this.input = input;
        this.cpuLoad = cpuLoad;
        this.temperature = temperature;
        this.batteryCapa = batteryCapa;
        this.powerSupply = powerSupply;
        this.tiltStatus = tilt;
        // tilt must not be null, since equals is called on it; tiltActive becomes true only for
        // TiltStatus.ACTIVE.
        setTiltActive( tilt.equals( ppm10xxDataObserver.TiltStatus.ACTIVE ) );
        this.hwVersion = hwVersion;
        this.fwVersion = fwVersion;

        // Version 'C' selects PPM10XX_ZERO, and any other character, for example 'B', selects
        // PPM10XX.
        if( version == 'C' ){
            setPpmType(Ppm10xxType.PPM10XX_ZERO);
        }
        else{
            setPpmType(Ppm10xxType.PPM10XX);
        }
    }

    public synchronized double getLatitude() {
        return latitude;
    }

    public synchronized double getLongitude() {
        return longitude;
    }

    public synchronized double getHeight() {
        return height;
    }

    public synchronized short getSats() {
        return sats;
    }

    public synchronized double getDgpsAge() {
        return dgpsAge;
    }

    public synchronized short getGpsStation() {
        return gpsStation;
    }

    public synchronized float getGeoidHeight() {
        return geoidHeight;
    }

    public synchronized String getTime() {
        return time;
    }

    public synchronized double getHdop() {
        return hdop;
    }

    public synchronized double getVdop() {
        return vdop;
    }

    public synchronized double getPdop() {
        return pdop;
    }

    public synchronized double getRmsh() {
        return rmsh;
    }
    public synchronized double getRmsv() {
        return rmsv;
    }

    public synchronized double getEasting() {
        return easting;
    }

    public synchronized double getNorthing() {
        return northing;
    }

    public synchronized ppm10xxDataObserver.RTCMFixMode getRtcmFixMode() {
        return rtcmFixMode;
    }

    public synchronized ppm10xxDataObserver.GPSQuality getGPSQuality(){
        return gpsQuality;
    }

    public synchronized int getTransError() {
        return transError;
    }

    public synchronized String getRmcTime() {
        return rmcTime;
    }

    public synchronized byte getRmcStatus() {
        return rmcStatus;
    }

    public synchronized double getRmcLatitude() {
        return rmcLatitude;
    }

    public synchronized double getRmcLongitude() {
        return rmcLongitude;
    }

    public synchronized float getSpeed() {
        return speed;
    }

    public synchronized float getCourse() {
        return course;
    }

    public synchronized float getVariation() {
        return variation;
    }

    public synchronized boolean isAvailable() {
        return available;
    }

    public synchronized char getVersion() {
        return version;
    }

    public synchronized ppm10xxDataObserver.GPSInputType getInput() {
        return input;
    }

    public synchronized byte getCpuLoad() {
        return cpuLoad;
    }

    public synchronized float getTemperature() {
        return temperature;
    }

    public synchronized byte getBatteryCapa() {
        return batteryCapa;
    }

    public synchronized ppm10xxDataObserver.PowerSupply getPowerSupply() {
        return powerSupply;
    }

    public synchronized ppm10xxDataObserver.TiltStatus getTiltStatus() {
        return tiltStatus;
    }

    public synchronized char getHwVersion() {
        return hwVersion;
    }

    public synchronized String getFwVersion() {
        return fwVersion;
    }

    /**
     * The getters lock; the setters take no lock. setDeviceStatusData and setPPMS4Data call the setters
     * while holding the instance lock.
     */
    public synchronized boolean isNtripConnected() {
        return ntripConnected;
    }

    public void setNtripConnected(boolean ntripConnected) {
        this.ntripConnected = ntripConnected;
    }

    public synchronized boolean isRtcmProcessing() {
        return rtcmProcessing;
    }

    public void setRtcmProcessing(boolean rtcmProcessing) {
        this.rtcmProcessing = rtcmProcessing;
    }

    public synchronized boolean isTiltActive() {
        return tiltActive;
    }

    public void setTiltActive(boolean tiltActive) {
        this.tiltActive = tiltActive;
    }
}
