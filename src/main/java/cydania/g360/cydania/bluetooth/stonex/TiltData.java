/*
 * Carries one tilt sensor reading: tilt angle and orientation, firmware version, pitch, roll and
 * yaw, integer status flags, ground position with standard deviations, and status text. Two
 * methods turn the tilt angle and orientation plus a length into offsets dx, dy and dz, each with
 * its own formula. Both read the raw tilt fields, so those must be set first. Only the tilt
 * values, the offsets and the version survive a trip through a Parcel.
 */
package cydania.g360.cydania.bluetooth.stonex;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.EnumSet;

/**
 * Class with all available IP Sensor values
 */
public class TiltData implements Parcelable {
    /**
     * Boxed so null marks an unset value; the getters return null until a setter or a calculate
     * method runs, and clear returns these five to null.
     */
    private Double tiltAngle;
    private Double tiltOrientation;
    private Double dx;
    private Double dy;
    private Double dz;
    /**
     * Defaults to 0; it is written to the Parcel after the five doubles.
     */
    private int version;

    private Double pitch;
    private Double roll;
    private Double yaw;

    /**
     * Each flag keeps whatever int it is set to; this class never folds them into TiltStatusInfo
     * or either status field.
     */
    private int shake;
    private int ready;
    private int inaccurate;
    private int tiltReject;
    private int gnssReject;
    private int gyrOverRange;
    private int needMoving;
    private int gnssLost;
    private int accOverRange;
    private int magEnvChange;

    /**
     * Ground position and standard deviations are only stored and returned, and are not parcelled.
     */
    private Double gndLat, gndLon, gndHeight, yawStdDev, rollStdDev, pitchStdDev, gndLatStdDev, gndLonStdDev, gndHeightStdDev;

    private String tiltStatusMessage;
    private String DirectionText;

    /**
     * Starts as an empty set and this class never adds to it; it is not parcelled.
     */
    public EnumSet<TiltMessages> TiltStatusInfo = EnumSet.noneOf(TiltMessages.class);
    /**
     * A separate field from tiltStatus; getTiltStatus and setTiltStatus touch only tiltStatus.
     */
    public TiltStatus Status;

    private Double l1Height;
    private TiltStatus tiltStatus;

    public Double getTiltAngle() {
        // new stonex data format starts 0 at horizontal poition. (What we expect is 0 being vertical, 90 being horizontal)
        if(version == 1 && tiltAngle != null){
            // E.g. a raw 80 on version 1 gives 10.
            return 90-tiltAngle;
        }
        // Other versions, including the default 0, get the stored value, or null when unset.
        return tiltAngle;
    }

    /**
     * Stores the raw value as given; any version 1 conversion happens only when it is read through
     * getTiltAngle.
     */
    public void setTiltAngle(double tiltAngle) {
        this.tiltAngle = tiltAngle;
    }

    public Double getTiltOrientation() {
        return tiltOrientation;
    }

    public void setTiltOrientation(double tiltOrientation) {
        this.tiltOrientation = tiltOrientation;
    }

    /**
     * Only the value 1 changes behavior in this class, through getTiltAngle.
     */
    public void setFirmwareVersion(int version){
        this.version = version;
    }

    public int getFirmwareVersion() {
        return version;
    }

    public TiltData() {
    }

    /**
     * dx has no setter; it is written only by the two calculate methods, clear and the Parcel
     * constructor.
     */
    public Double getDx() {
        return dx;
    }

    public Double getDy() {
        return dy;
    }

    public void setDy(double dy) {
        this.dy = dy;
    }

    public Double getDz() {
        return dz;
    }

    public void setDz(double dz) {
        this.dz = dz;
    }

    /**
     * H is the radius, and tiltAngle and tiltOrientation must both be set or unboxing throws.
     * phi is the tilt orientation and relation is |phi|/180°. E.g. H=2, θ=45° give dz ≈ 0.83; with
     * an orientation of 180° dx ≈ -4 and dy ≈ 0, with 90° dx ≈ 0 and dy ≈ 1.
     */
    public void calculateDxDyDzSensorFusion(double H){

        //Spherical coordinates
        double r = H;
        // Reads the field rather than getTiltAngle, so the version 1 conversion is not applied
        // here.
        double theta = Math.toRadians(tiltAngle);
        double phi = Math.toRadians(tiltOrientation);

        // relation runs from 0 at orientation 0 to 1 at ±180° because abs is taken; with H=2 and
        // θ=45°, orientation 0 gives dx = 2 and dy = 0, and -90° gives dy ≈ -1.
        double relation = Math.abs(phi) / Math.PI;

        dx = r * Math.tan(theta) * Math.cos(phi) * (1 + relation);
        dy = r * Math.tan(theta) * Math.sin(phi) * (1 - relation);
        // dz depends only on the angle: 0 at θ=0, and it grows without bound as θ nears 90°
        // because cos θ nears 0, as tan θ does in dx and dy.
        dz = (r / Math.cos(theta)) - r;

    }


    /**
     * Uses 90 minus tiltAngle and tiltOrientation minus 90 without storing them back, so the tilt
     * fields keep their values. E.g. dist 200, angle 80, orientation 90 give dx ≈ -1.97, dy = 0,
     * dz ≈ 1.65.
     */
    public void calculateDxDyDz(double dist){
        // Divided by 100 before use, so 200 becomes 2 and the offsets come out in a hundredth of
        // the unit passed in.
        dist = dist / 100;
        // spherical coordinates
        double angle = 90-tiltAngle;
        // Like the sensor fusion method this uses the raw tiltAngle field, so version 1 readings
        // are not converted here.
        double orientation = tiltOrientation - 90;

        // cos(orientation+180) equals -cos(orientation), which flips the sign of dx; the
        // horizontal length dist·cos(angle) equals dist·sin(tilt). E.g. tiltOrientation 180 gives
        // orientation 90, so dx ≈ 0 and dy takes the whole horizontal length.
        dx = dist * Math.cos(angle * Math.PI / 180) * Math.cos((orientation+180) * Math.PI / 180);
        dy = dist * Math.cos(angle * Math.PI / 180) * Math.sin(orientation * Math.PI / 180);
        // dz equals dist·(1 - cos tilt), so a tilt of 0 gives dz = 0 and dx, dy of about 0.
        dz = dist - dist * Math.sin(angle * Math.PI / 180);

        double thetaR = Math.toRadians(angle);
        double rhoR = Math.toRadians(orientation);
    }

    public void clear() {
        // Resets only the tilt inputs and offsets; version, flags, attitude and ground values
        // stay, and the calculate methods throw until both tilt values are set again.
        dx = dy = dz = tiltAngle = tiltOrientation = null;
    }

    public int getShake() {
        return shake;
    }

    public void setShake(int shake) {
        this.shake = shake;
    }

    public int getReady() {
        return ready;
    }

    public void setReady(int ready) {
        this.ready = ready;
    }

    public int getInaccurate() {
        return inaccurate;
    }

    public void setInaccurate(int inaccurate) {
        this.inaccurate = inaccurate;
    }

    public int getTiltReject() {
        return tiltReject;
    }

    public void setTiltReject(int tiltReject) {
        this.tiltReject = tiltReject;
    }

    public int getGnssReject() {
        return gnssReject;
    }

    public void setGnssReject(int gnssReject) {
        this.gnssReject = gnssReject;
    }

    public int getGyrOverRange() {
        return gyrOverRange;
    }

    public void setGyrOverRange(int gyrOverRange) {
        this.gyrOverRange = gyrOverRange;
    }

    public int getNeedMoving() {
        return needMoving;
    }

    public void setNeedMoving(int needMoving) {
        this.needMoving = needMoving;
    }

    public int getGnssLost() {
        return gnssLost;
    }

    public void setGnssLost(int gnssLost) {
        this.gnssLost = gnssLost;
    }

    public int getAccOverRange() {
        return accOverRange;
    }

    public void setAccOverRange(int accOverRange) {
        this.accOverRange = accOverRange;
    }

    public int getMagEnvChange() {
        return magEnvChange;
    }

    public void setMagEnvChange(int magEnvChange) {
        this.magEnvChange = magEnvChange;
    }

    public String getTiltStatusMessage() {
        return tiltStatusMessage;
    }

    public void setTiltStatusMessage(String tiltStatusMessage) {
        this.tiltStatusMessage = tiltStatusMessage;
    }

    public Double getPitch() {
        return pitch;
    }

    public void setPitch(Double pitch) {
        this.pitch = pitch;
    }

    public Double getRoll() {
        return roll;
    }

    public void setRoll(Double roll) {
        this.roll = roll;
    }

    public Double getYaw() {
        return yaw;
    }

    public void setYaw(Double yaw) {
        this.yaw = yaw;
    }

    public Double getGndLat() {
        return gndLat;
    }

    public void setGndLat(Double gndLat) {
        this.gndLat = gndLat;
    }

    public Double getGndLon() {
        return gndLon;
    }

    public void setGndLon(Double gndLon) {
        this.gndLon = gndLon;
    }

    public Double getGndHeight() {
        return gndHeight;
    }

    public void setGndHeight(Double gndHeight) {
        this.gndHeight = gndHeight;
    }

    public Double getYawStdDev() {
        return yawStdDev;
    }

    public void setYawStdDev(Double yawStdDev) {
        this.yawStdDev = yawStdDev;
    }

    public Double getRollStdDev() {
        return rollStdDev;
    }

    public void setRollStdDev(Double rollStdDev) {
        this.rollStdDev = rollStdDev;
    }

    public Double getPitchStdDev() {
        return pitchStdDev;
    }

    public void setPitchStdDev(Double pitchStdDev) {
        this.pitchStdDev = pitchStdDev;
    }

    public String getDirectionText() {
        return DirectionText;
    }

    public void setDirectionText(String directionText) {
        DirectionText = directionText;
    }

    public Double getGndLatStdDev() {
        return gndLatStdDev;
    }

    public void setGndLatStdDev(Double gndLatStdDev) {
        this.gndLatStdDev = gndLatStdDev;
    }

    public Double getGndLonStdDev() {
        return gndLonStdDev;
    }

    public void setGndLonStdDev(Double gndLonStdDev) {
        this.gndLonStdDev = gndLonStdDev;
    }

    public Double getGndHeightStdDev() {
        return gndHeightStdDev;
    }

    public void setGndHeightStdDev(Double gndHeightStdDev) {
        this.gndHeightStdDev = gndHeightStdDev;
    }

    public TiltStatus getTiltStatus() {
        return tiltStatus;
    }

    public void setTiltStatus(TiltStatus tiltStatus) {
        this.tiltStatus = tiltStatus;
    }

    @Override
    public int describeContents() {
        // 0 tells Android the parcel carries no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only these values go into the parcel, and the Parcel constructor must read them in
        // the same order. A null value is written as NaN.
        dest.writeDouble(tiltAngle != null ? tiltAngle : Double.NaN);
        dest.writeDouble(tiltOrientation != null ? tiltOrientation : Double.NaN);
        dest.writeDouble(dx != null ? dx : Double.NaN);
        dest.writeDouble(dy != null ? dy : Double.NaN);
        dest.writeDouble(dz != null ? dz : Double.NaN);
        dest.writeInt(version);
    }

    /**
     * Android uses CREATOR to rebuild instances from a Parcel; newArray supplies the typed array
     * it asks for.
     */
    public static final Parcelable.Creator<TiltData> CREATOR
            = new Parcelable.Creator<TiltData>() {
        public TiltData createFromParcel(Parcel in) {
            return new TiltData(in);
        }

        public TiltData[] newArray(int size) {
            return new TiltData[size];
        }
    };

    /**
     * Every other field apart from version gets its default.
     */
    protected TiltData(Parcel in) {
        tiltAngle = in.readDouble();
        tiltOrientation = in.readDouble();

        dx = in.readDouble();
        dy = in.readDouble();
        dz = in.readDouble();
        version = in.readInt();
    }

}
