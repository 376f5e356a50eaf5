/*
 * Holds the data for one status card: an icon, a header title, a first row that can carry two
 * key/value pairs, an optional second row, an on/off state, a header-switch flag and a click
 * listener. The constructors fill only the header and the first pair. Everything else starts at
 * its default and is set later through the setters.
 */
package cydania.g360.logic.systeminfo;

import android.view.View;

public class DeviceStatus {

  /**
   * The two values a caller is expected to pass to setState.
   */
  public static final int  STATE_ENABLED  = 0;
  public static final int  STATE_DISABLED = 1;
  private View.OnClickListener clickListener;
  private String           bodySecondKeyL1;
  private String           bodySecondValueL1;
  /**
   * Starts at -1, which matches neither STATE_ENABLED nor STATE_DISABLED, so a card whose state
   * was never set can be told apart from either value.
   */
  private int              state          = -1;
  /**
   * Defaults to false and clickListener to null, so a new card has no switch and no click handling
   * until the setters are called.
   */
  private boolean          headerSwitch;
  private int              headerIcon;
  private String           headerText;
  private String           bodyFirstKeyL1;
  private String           bodyFirstValueL1;
  private String           bodyKeyL2;
  private String           bodyValueL2;

  /**
   * Does nothing itself. The public constructors call it through this() before assigning, so every
   * instance starts from the field defaults above.
   */
  private DeviceStatus() {
  }

  /**
   * Sets only the first key/value pair. The second pair of the first row and the whole second row
   * stay null until their setters are called.
   */
  public DeviceStatus(int headerIcon, String headerText, String bodyFirstKeyL1,
      String bodyFirstValueL1) {
    this();
    this.headerIcon = headerIcon;
    this.headerText = headerText;
    this.bodyFirstKeyL1 = bodyFirstKeyL1;
    this.bodyFirstValueL1 = bodyFirstValueL1;
  }

  public DeviceStatus(int headerIcon, String headerText, String bodyFirstKeyL1,
      String bodyFirstValueL1, String bodyKeyL2, String bodyValueL2) {
    this();
    this.headerIcon = headerIcon;
    this.headerText = headerText;
    this.bodyFirstKeyL1 = bodyFirstKeyL1;
    this.bodyFirstValueL1 = bodyFirstValueL1;
    this.bodyKeyL2 = bodyKeyL2;
    this.bodyValueL2 = bodyValueL2;
  }

  public int getHeaderIcon() {
    return headerIcon;
  }

  public String getHeaderText() {
    return headerText;
  }

  public String getBodyFirstKeyL1() {
    return bodyFirstKeyL1;
  }

  public String getBodyFirstValueL1() {
    return bodyFirstValueL1;
  }

  public String getBodyKeyL2() {
    return bodyKeyL2;
  }

  public void setBodyKeyL2(String bodyKeyL2) {
    this.bodyKeyL2 = bodyKeyL2;
  }

  public String getBodyValueL2() {
    return bodyValueL2;
  }

  public void setBodyValueL2(String bodyValueL2) {
    this.bodyValueL2 = bodyValueL2;
  }

  public String getBodySecondKeyL1() {
    return bodySecondKeyL1;
  }

  public void setBodySecondKeyL1(String bodySecondKeyL1) {
    this.bodySecondKeyL1 = bodySecondKeyL1;
  }

  public String getBodySecondValueL1() {
    return bodySecondValueL1;
  }

  public void setBodySecondValueL1(String bodySecondValueL1) {
    this.bodySecondValueL1 = bodySecondValueL1;
  }

  public int getState() {
    return state;
  }

  public void setState(int state) {
    this.state = state;
  }

  public boolean hasHeaderSwitch() {
    return headerSwitch;
  }

  public void setHasHeaderSwitch(boolean headerSwitch) {
    this.headerSwitch = headerSwitch;
  }

  public View.OnClickListener getClickListener() {
    return clickListener;
  }

  public void setClickListener(View.OnClickListener clickListener) {
    this.clickListener = clickListener;
  }

}
