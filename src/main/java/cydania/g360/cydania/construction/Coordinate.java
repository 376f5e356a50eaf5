/*
 * Represents a geographic position with X as longitude, Y as latitude and Z as altitude, matching
 * fromLocation and toLocation, plus a type tag and an accuracy. It converts to and from Android
 * Location and JTS coordinates and passes between components as a Parcelable. Distances come from
 * Location.distanceBetween in metres. equals and hashCode use exact X, Y, Z and type, while
 * compareTo ignores Z and type and tolerates differences below 8 decimal places, so two
 * coordinates can compare as 0 without being equal.
 */
package cydania.g360.cydania.construction;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.util.List;

public class Coordinate implements Comparable<Coordinate>,  Parcelable {

    public Double X;
    public Double Y;
    public Double Z;
    public int type;
    /**
     * Not part of equals or hashCode; the copy constructor copies it and parcels carry it.
     */
    private float accuracy;

    public Coordinate(double X, double Y, double Z) {
        this.X = X;
        this.Y = Y;
        this.Z = Z;
        type = 0;
    }

    public Coordinate(double X, double Y) {
        this.X = X;
        this.Y = Y;
        this.Z = 0.0;
        type = 0;
    }

    public Coordinate(double X, double Y, double Z, int type) {
        this.X = X;
        this.Y = Y;
        this.Z = Z;
        this.type = type;
    }

    public Coordinate(Coordinate other) {
        this.X = other.X;
        this.Y = other.Y;
        this.Z = other.Z;
        this.type = other.type;
        this.accuracy = other.getAccuracy();

    }

    /**
     * Fields are read in the order writeToParcel writes them (X, Y, Z, type, accuracy), and
     * changing one side alone breaks unparcelling.
     */
    protected Coordinate(Parcel in) {
        X = in.readDouble();
        Y = in.readDouble();
        Z = in.readDouble();
        type = in.readInt();
        accuracy = in.readFloat();
    }

    public static final Creator<Coordinate> CREATOR = new Creator<Coordinate>() {
        @Override
        public Coordinate createFromParcel(Parcel in) {
            return new Coordinate(in);
        }

        @Override
        public Coordinate[] newArray(int size) {
            return new Coordinate[size];
        }
    };

    public static Coordinate fromLocation(Location l){
        Coordinate tmp = new Coordinate( l.getLongitude(), l.getLatitude(), l.getAltitude());
        tmp.setAccuracy(l.getAccuracy());
        return tmp;
    }

    /**
     * Unlike ResetXyz, this also clears type to 0; both keep accuracy.
     */
    public void Reset() {
        X = 0.0;
        Y = 0.0;
        Z = 0.0;
        type = 0;
    }

    public void ResetXyz() {
        X = 0.0;
        Y = 0.0;
        Z = 0.0;
    }

    /**
     * Equal when X and Y match exactly or after rounding to 8 decimal places; Z and type are
     * ignored. Any other pair is ordered by rounded X, then rounded Y.
     */
    @Override
    public int compareTo(Coordinate anotherCoordinate) {

        if (X.compareTo(anotherCoordinate.X) == 0 && Y.compareTo(anotherCoordinate.Y) == 0) {
            return 0;
        } else {
            Double tmpx, tmpy;
            double tmpx1, tmpy2;

            tmpx = round(X, 8);
            tmpx1 = round(anotherCoordinate.X, 8);
            tmpy = round(Y, 8);
            tmpy2 = round(anotherCoordinate.Y, 8);

            if (tmpx.compareTo(tmpx1) == 0 && tmpy.compareTo(tmpy2) == 0) {
                return 0;
            } else {
                int cx = tmpx.compareTo(tmpx1);
                return cx != 0 ? cx : tmpy.compareTo(tmpy2);
            }
        }
    }

    /**
     * Rounds half up in scaled space: 0.123456789 with 8 places becomes 12345678.9, then 12345679,
     * then 0.12345679.
     */
    private double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        long factor = (long) Math.pow(10, places);
        value = value * factor;
        long tmp = Math.round(value);
        return (double) tmp/factor;
    }

    public Location toLocation() {
        Location loc = new Location("Loc 1");
        loc.setLatitude(Y);
        loc.setLongitude(X);
        loc.setAltitude(Z);
        loc.setAccuracy(accuracy);
        return loc;
    }

    public float getDistanceBetween(Coordinate point) {
        float[] result = new float[1];

        // Location.distanceBetween takes latitude first, hence Y before X.
        Location.distanceBetween(this.Y, this.X, point.Y, point.X, result);
        Log.d("DISTANCE", "Distance:" + result[0]);

        return result[0];
    }

    public Coordinate getMiddlePoint(Coordinate anotherPoint){
        // Averages X and Y arithmetically rather than along the earth's surface, and the result
        // has Z and type of 0.
        return new Coordinate((X+anotherPoint.X)/2,(Y+anotherPoint.Y)/2);
    }

    public com.vividsolutions.jts.geom.Coordinate toJTSCoordinate(){
        return  new com.vividsolutions.jts.geom.Coordinate(X, Y, Z);
    }

    @Override
    public boolean equals(Object obj) {
        // The getClass() check matches only this exact class; anything else falls back to
        // Object.equals identity.
        if(obj.getClass() == Coordinate.class){
            Coordinate other = (Coordinate) obj;
            if(type == other.type && X != null && other.X != null && X.doubleValue() == other.X.doubleValue() && Y != null && other.Y != null && Y.doubleValue() == other.Y.doubleValue() && Z != null && other.Z != null && Z.doubleValue() == other.Z.doubleValue()){
                return true;
            }else{
                return false;
            }
        }

        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        int h = type;
        h = 31 * h + hashOf(X);
        h = 31 * h + hashOf(Y);
        h = 31 * h + hashOf(Z);
        return h;
    }

    private static int hashOf(Double d) {
        if (d == null) return 0;
        // Adding 0.0 turns -0.0 into 0.0, so values that equals treats as equal through == also
        // hash alike.
        long bits = Double.doubleToLongBits(d + 0.0);
        return (int) (bits ^ (bits >>> 32));
    }



    @Override
    public String toString() {
        // Z is shown only when it is non-zero.
        return "X: " + X + " Y: " + Y + (Z != 0? " Z: " + Z : "");
    }

    public float getLongDistanceBetween(Coordinate result2) {
        float[] result = new float[1];

        // East-west distance measured at this coordinate's latitude, negative when this X is
        // smaller than the other's.
        Location.distanceBetween(this.Y, this.X, this.Y, result2.X, result);
        if(this.X < result2.X){
            result[0]= -result[0];
        }
        return result[0];
    }

    public float getLatDistanceInMeters(Coordinate result2){
        float result[] = new float[1];
        // North-south distance measured along this coordinate's longitude, negative when this Y is
        // smaller than the other's.
        Location.distanceBetween(this.Y,this.X, result2.Y, this.X, result);
        if(this.Y < result2.Y){
            result[0]= -result[0];
        }
        return result[0];

    }

    /**
     * Takes the mean of X, Y, Z and accuracy while type stays 0; an empty list yields NaN in every
     * field because of 0/0.
     */
    public static Coordinate averageFromList(List<Coordinate> points){
        Coordinate avg = new Coordinate(0,0,0);
        double x = 0,y = 0,z = 0;
        float acc = 0;
        for(Coordinate point : points){
            x+=point.X;
            y+=point.Y;
            z+=point.Z;
            acc+=point.accuracy;
        }

        avg.X = x /points.size();
        avg.Y = y  /points.size();
        avg.Z = z /points.size();
        avg.accuracy = acc/points.size();

        return avg;
    }

    public float getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(float accuracy) {
        this.accuracy = accuracy;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(X);
        dest.writeDouble(Y);
        dest.writeDouble(Z);
        dest.writeInt(type);
        dest.writeFloat(accuracy);
    }
}
