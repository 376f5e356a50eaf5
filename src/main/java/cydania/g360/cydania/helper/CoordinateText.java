/*
 * Plain holder of six public String coordinate fields, each null until assigned.
 */
package cydania.g360.cydania.helper;

public class CoordinateText {
    public String lat;
    public String longitude;
    public String alt;
    public String x;
    public String y;
    public String z;

    public CoordinateText() {
    }
}
