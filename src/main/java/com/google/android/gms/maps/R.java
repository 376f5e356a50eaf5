package com.google.android.gms.maps;

/**
 * Resource constants of the Google Maps Android API.
 */
public final class R {

  private R() {}

  /**
   * Constants used for custom XML attributes.
   */
  public static final class attr {
    private attr() {}

    public static final int ambientEnabled = 2130968621;
    public static final int cameraBearing = 2130968713;
    public static final int cameraMaxZoomPreference = 2130968714;
    public static final int cameraMinZoomPreference = 2130968715;
    public static final int cameraTargetLat = 2130968716;
    public static final int cameraTargetLng = 2130968717;
    public static final int cameraTilt = 2130968718;
    public static final int cameraZoom = 2130968719;
    public static final int latLngBoundsNorthEastLatitude = 2130969070;
    public static final int latLngBoundsNorthEastLongitude = 2130969071;
    public static final int latLngBoundsSouthWestLatitude = 2130969072;
    public static final int latLngBoundsSouthWestLongitude = 2130969073;
    public static final int liteMode = 2130969161;
    public static final int mapType = 2130969164;
    public static final int uiCompass = 2130969519;
    public static final int uiMapToolbar = 2130969520;
    public static final int uiRotateGestures = 2130969521;
    public static final int uiScrollGestures = 2130969522;
    public static final int uiScrollGesturesDuringRotateOrZoom = 2130969523;
    public static final int uiTiltGestures = 2130969524;
    public static final int uiZoomControls = 2130969525;
    public static final int uiZoomGestures = 2130969526;
    public static final int useViewLifecycle = 2130969529;
    public static final int zOrderOnTop = 2130969554;
  }

  /**
   * Ids of the map type values.
   */
  public static final class id {
    private id() {}

    public static final int hybrid = 2131298001;
    public static final int none = 2131298243;
    public static final int normal = 2131298244;
    public static final int satellite = 2131298299;
    public static final int terrain = 2131298388;
  }

  /**
   * The map attribute set and the indices of its entries.
   */
  public static final class styleable {
    private styleable() {}

    public static final int[] MapAttrs = { 
      2130968621, 2130968713, 2130968714, 2130968715,
      2130968716, 2130968717, 2130968718, 2130968719,
      2130969070, 2130969071, 2130969072, 2130969073,
      2130969161, 2130969164, 2130969519, 2130969520,
      2130969521, 2130969522, 2130969523, 2130969524,
      2130969525, 2130969526, 2130969529, 2130969554
    };

    public static final int MapAttrs_ambientEnabled = 0;
    public static final int MapAttrs_cameraBearing = 1;
    public static final int MapAttrs_cameraMaxZoomPreference = 2;
    public static final int MapAttrs_cameraMinZoomPreference = 3;
    public static final int MapAttrs_cameraTargetLat = 4;
    public static final int MapAttrs_cameraTargetLng = 5;
    public static final int MapAttrs_cameraTilt = 6;
    public static final int MapAttrs_cameraZoom = 7;
    public static final int MapAttrs_latLngBoundsNorthEastLatitude = 8;
    public static final int MapAttrs_latLngBoundsNorthEastLongitude = 9;
    public static final int MapAttrs_latLngBoundsSouthWestLatitude = 10;
    public static final int MapAttrs_latLngBoundsSouthWestLongitude = 11;
    public static final int MapAttrs_liteMode = 12;
    public static final int MapAttrs_mapType = 13;
    public static final int MapAttrs_uiCompass = 14;
    public static final int MapAttrs_uiMapToolbar = 15;
    public static final int MapAttrs_uiRotateGestures = 16;
    public static final int MapAttrs_uiScrollGestures = 17;
    public static final int MapAttrs_uiScrollGesturesDuringRotateOrZoom = 18;
    public static final int MapAttrs_uiTiltGestures = 19;
    public static final int MapAttrs_uiZoomControls = 20;
    public static final int MapAttrs_uiZoomGestures = 21;
    public static final int MapAttrs_useViewLifecycle = 22;
    public static final int MapAttrs_zOrderOnTop = 23;

  }
}
