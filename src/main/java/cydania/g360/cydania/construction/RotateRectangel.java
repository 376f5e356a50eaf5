/*
 * Plain holder of five public boxed Double fields; toString prints all five and throws if any is
 * still null.
 */
package cydania.g360.cydania.construction;

public class RotateRectangel {
    public Double sinang;
    public Double cosang;
    public Double hypot;
    public Double orgx;
    public Double orgy;

    @Override
    public String toString() {
        return "sin:" + sinang.toString() + " cos:" + cosang.toString() + " hypt:" + hypot.toString() + " orgX:" + orgx.toString() + " orgY:" + orgy.toString();


    }
}
