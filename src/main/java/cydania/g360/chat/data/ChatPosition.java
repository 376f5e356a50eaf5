package cydania.g360.chat.data;

/**
 * Position attached to a chat message, stored in the position_* columns of the message row.
 */
public class ChatPosition {

    private double latitude;
    private double longitude;
    private int precision;

    public ChatPosition(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }
}
