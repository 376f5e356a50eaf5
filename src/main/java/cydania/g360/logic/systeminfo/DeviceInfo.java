/*
 * Holds the data for one device-information card: an icon resource id, a header title and one or
 * two key/value rows. The constructors set the first row; the second row comes either from the
 * six-argument constructor or from the L2 setters afterwards, which is how FetchDeviceInfoTask
 * builds its Android card.
 */
package cydania.g360.logic.systeminfo;

public class DeviceInfo {

  private int    headerIcon;
  private String headerText;

  private String bodyKeyL1;
  private String bodyValueL1;

  private String bodyKeyL2;
  private String bodyValueL2;

  /**
   * Leaves both second-row fields null until setBodyKeyL2 and setBodyValueL2 are called.
   */
  public DeviceInfo(int headerIcon, String headerText, String bodyKeyL1, String bodyValueL1) {
    this.headerIcon = headerIcon;
    this.headerText = headerText;
    this.bodyKeyL1 = bodyKeyL1;
    this.bodyValueL1 = bodyValueL1;
  }

  /**
   * Fills both rows at once, so no setter call is needed afterwards.
   */
  public DeviceInfo(int headerIcon, String headerText, String bodyKeyL1, String bodyValueL1,
      String bodyKeyL2, String bodyValueL2) {
    this.headerIcon = headerIcon;
    this.headerText = headerText;
    this.bodyKeyL1 = bodyKeyL1;
    this.bodyValueL1 = bodyValueL1;
    this.bodyKeyL2 = bodyKeyL2;
    this.bodyValueL2 = bodyValueL2;
  }

  public int getHeaderIcon() {
    return headerIcon;
  }

  public String getHeaderText() {
    return headerText;
  }

  public String getBodyKeyL1() {
    return bodyKeyL1;
  }

  public String getBodyValueL1() {
    return bodyValueL1;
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

}
