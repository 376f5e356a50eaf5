/*
 * Collects device facts on an AsyncTask worker thread and hands them to a Handler as a list of
 * DeviceInfo cards. doInBackground calls initDeviceInfo, which builds cards in this order: device,
 * Android, serial and ID numbers (only with READ_PHONE_STATE), CPU, RAM (only if /proc/meminfo
 * exists), camera (only if it opens) and display. The list is then posted to the handler as
 * message 4. The context must be an ActMoment, because the display step casts it to reach the
 * window manager.
 */
package cydania.g360.logic.systeminfo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.core.app.ActivityCompat;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.util.Logger;
import cydania.g360.util.ParserHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class FetchDeviceInfoTask extends AsyncTask<Void, Void, Void> {

  private final static String TAG = "FetchDeviceInfoTask".toUpperCase();

  private Handler             handler;
  private Context             context;

  /**
   * The context must be an ActMoment instance, or the cast in initDeviceInfo throws
   * ClassCastException. The handler receives the finished list.
   */
  public FetchDeviceInfoTask(Context context, Handler handler) {
    this.context = context;
    this.handler = handler;
  }

  private List<DeviceInfo> initDeviceInfo() {
    List<DeviceInfo> deviceInfo = new ArrayList<DeviceInfo>();

    Logger.info("Gathering Device Information...");
    long start = System.currentTimeMillis();

    String devInfoDevice = Build.MANUFACTURER + " " + Build.MODEL;
    deviceInfo.add(new DeviceInfo(R.drawable.ic_cellphone_android_blue_36dp,
        ActMoment.getCustomString(context, R.string.DEVINFODEVICE),
        ActMoment.getCustomString(context, R.string.DEVINFOMODEL), devInfoDevice));

    Logger.info(String.format("DEVICE [%s]", devInfoDevice));

    // ANDROID
    DeviceInfo android = new DeviceInfo(R.drawable.ic_android_blue_36dp,
        ActMoment.getCustomString(context, R.string.DEVINFOSOFTWARE),
        ActMoment.getCustomString(context, R.string.DEVINFOVERSION), Build.VERSION.RELEASE);
    android.setBodyKeyL2(ActMoment.getCustomString(context, R.string.DEVINFOBUILD));
    android.setBodyValueL2(Build.DISPLAY);
    deviceInfo.add(android);

    // Stays "" if the lookup throws; the exception message is only printed. This ID becomes the
    // second-row value of the numbers card.
    String androidID = "";
    try {
      androidID =
          Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    } catch (Exception e) {
      System.out.println(e.getMessage());
    }

    String serialNo = Build.SERIAL;

    // Without this permission the numbers card is left out of the list entirely rather than shown
    // empty.
    if (ActivityCompat.checkSelfPermission(context,
        Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
      deviceInfo.add(new DeviceInfo(R.drawable.ic_numeric_blue_36dp,
          ActMoment.getCustomString(context, R.string.DEVINFONUMBERS),
          ActMoment.getCustomString(context, R.string.DEVINFOSERIAL), serialNo,
          ActMoment.getCustomString(context, R.string.DEVINFOIMEI), androidID));
    }

    // Added unconditionally, because parseCPUInfo always returns a card, even if both files are
    // unreadable.
    deviceInfo.add(parseCPUInfo());

    DeviceInfo ram = parseMemoryInfo();
    if (ram != null) {
      deviceInfo.add(ram);
    }

    // CAMERA
    Camera cam = null;
    // Camera.open throws a RuntimeException when the camera is in use or cannot be reached. The
    // exception is caught, cam stays null and the camera card is skipped.
    try {
      cam = Camera.open();
    } catch (RuntimeException e) {
      e.printStackTrace();
    }
    if (cam != null) {
      Camera.Parameters camParams = cam.getParameters();

      Camera.Size largestPreViewSize = camParams.getPictureSize();
      List<Camera.Size> sizes = camParams.getSupportedPictureSizes();

      // Starts from the current picture size and switches to any supported size with more pixels.
      for (Camera.Size size : sizes) {
        // The long casts keep the pixel products from overflowing int. Example: a current size of
        // 1920 x 1080 (2,073,600 pixels) is replaced by a supported size of 4000 x 3000
        // (12,000,000 pixels).
        if ((long) size.width * size.height
            > (long) largestPreViewSize.width * largestPreViewSize.height) {
          largestPreViewSize = size;
        }
      }

      // The megapixel value is width times height divided by one million, with one decimal. For
      // example, 4000 x 3000 gives "12.0 MP".
      DeviceInfo camera = new DeviceInfo(R.drawable.ic_camera_blue_36dp,
          ActMoment.getCustomString(context, R.string.DEVINFOCAMERA),
          ActMoment.getCustomString(context, R.string.DEVINFORESOLUTION),
          String.format("%d x %d Pixel", largestPreViewSize.width, largestPreViewSize.height),
          ActMoment.getCustomString(context, R.string.DEVINFOPIXEL) + ":",
          String.format("%.1f MP",
              (double) (largestPreViewSize.width * largestPreViewSize.height) / 1000000));
      deviceInfo.add(camera);

      // Released right after the parameters are read, so the camera is held only for this query
      // and other code can open it.
      cam.release();
    }

    // DISPLAY
    DisplayMetrics metrics = new DisplayMetrics();
    // getRealSize reports the full physical pixel size, including areas used by system bars.
    // densityDpi comes separately from the metrics filled here.
    Display display = ((ActMoment) context).getWindowManager().getDefaultDisplay();
    display.getMetrics(metrics);

    Point size = new Point();

    display.getRealSize(size);

    String resolution = size.x + " x " + size.y;

    DeviceInfo disp;

    disp = new DeviceInfo(R.drawable.ic_monitor_blue_36dp,
        ActMoment.getCustomString(context, R.string.DEVINFODISP),
        ActMoment.getCustomString(context, R.string.DEVINFORESOLUTION),
        resolution + " " + ActMoment.getCustomString(context, R.string.DEVINFOPIXEL),
        ActMoment.getCustomString(context, R.string.DEVINFODISPDENSITY),
        String.format("%d dpi", metrics.densityDpi));

    deviceInfo.add(disp);

    Logger.info(String.format("TOTAL TIME CONSUMED [%d ms]", System.currentTimeMillis() - start));

    return deviceInfo;
  }

  /**
   * Builds the CPU name and core count from /proc/cpuinfo and the peak clock from the cpufreq
   * max-frequency file of cpu0. Each missing file leaves its defaults in place: an empty name, 0
   * cores (shown as the not-available string) or an empty speed.
   */
  private DeviceInfo parseCPUInfo() {
    String cpuInfo = "";
    String cpuInfoSpeed = "";
    int cores = 0;

    DeviceInfo cpu = null;

    File file = new File("/proc/cpuinfo");
    if (file.exists()) {

      try {

        BufferedReader input = new BufferedReader(new FileReader(file));

        String line = null;

        while ((line = input.readLine()) != null) {

          // The check is case-sensitive. "Processor" lines give the model name, and the last such
          // line wins. Each lowercase "processor" line counts one core, so eight such lines give
          // "Octa-Core".
          if (line.startsWith("Processor")) {
            // Keeps the text after the last colon. For example, "Processor : ARMv7 rev 3" becomes
            // "ARMv7 rev 3".
            cpuInfo = line.substring(line.lastIndexOf(":") + 1).trim();
          } else if (line.startsWith("processor")) {
            cores += 1;
          }

        }

        input.close();

      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    file = new File("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
    if (file.exists()) {

      try {

        BufferedReader input = new BufferedReader(new FileReader(file));

        String line = null;

        // value is given in kHz
        if ((line = input.readLine()) != null) {
          // Converts kHz to GHz: a value of 2208000 gives "2.21". The format uses the default
          // locale, so the decimal separator can be a comma.
          cpuInfoSpeed = String.format("%.2f", Double.parseDouble(line) / 1000000);
        }

        input.close();
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    // If the frequency file was missing, the speed is empty and the row reads, for example,
    // "Quad-Core @  Ghz".
    cpu = new DeviceInfo(R.drawable.ic_chip_blue_36dp,
        ActMoment.getCustomString(context, R.string.DEVINFOPROCESSOR),
        ActMoment.getCustomString(context, R.string.DEVINFOPROCESSORNAME), cpuInfo,
        ActMoment.getCustomString(context, R.string.DEVINFOPROCESSORCPU),
        String.format("%s @ %s Ghz", getCPUTypeForCores(cores), cpuInfoSpeed));

    return cpu;
  }

  /**
   * Returns null only when /proc/meminfo does not exist. Otherwise it returns a card with the
   * total RAM in MB, which stays 0 if reading fails.
   */
  private DeviceInfo parseMemoryInfo() {
    File file = new File("/proc/meminfo");
    if (file.exists()) {

      long ramTotal = 0;
      long ramFree = 0;

      try {

        BufferedReader input = new BufferedReader(new FileReader(file));

        String line = null;

        while ((line = input.readLine()) != null) {

          if (line.startsWith("MemTotal")) {
            // Takes the text after the last colon, drops the last three characters (the " kB"
            // unit), then parses with -1 as the fallback. For example, "MemTotal: 3809288 kB"
            // gives 3809288, and dividing by 1024 gives 3719 MB. A failed parse gives -1 / 1024 =
            // 0.
            ramTotal = ParserHelper
                .parseLong(line.substring(line.lastIndexOf(":") + 1, line.length() - 3).trim(), -1);
            ramTotal = ramTotal / 1024;
          } else if (line.startsWith("MemFree")) {
            ramFree = ParserHelper.parseLong(
                line.substring(line.lastIndexOf(":") + 1, line.length() - 3).trim(), -1);
            ramFree = ramFree / 1024;
          }

        }
        input.close();
      } catch (IOException e) {
        e.printStackTrace();
      }

      return new DeviceInfo(R.drawable.ic_chip_blue_36dp,
          ActMoment.getCustomString(context, R.string.DEVINFORAM),
          ActMoment.getCustomString(context, R.string.DEVSTATTOTAL),
          String.format("%d MB", ramTotal));
    }
    return null;
  }

  /**
   * Maps only 1, 2, 3, 4, 6 and 8 cores to a name. Any other count, including 0 from an unreadable
   * cpuinfo, returns the not-available string.
   */
  private String getCPUTypeForCores(int cores) {
    switch (cores) {
      case 1:
        return "Single-Core";

      case 2:
        return "Dual-Core";

      case 3:
        return "Triple-Core";

      case 4:
        return "Quad-Core";

      case 6:
        return "Hexa-Core";

      case 8:
        return "Octa-Core";

      default:
        return ActMoment.getCustomString(context, R.string.OVDRIVER_NA);
    }
  }

  /**
   * Runs on the AsyncTask worker thread. The result goes only through the handler message, so the
   * Void return is always null.
   */
  @Override
  protected Void doInBackground(Void... params) {

    List<DeviceInfo> deviceInfo = initDeviceInfo();

    // Sets what to 4 and obj to the card list. sendToTarget queues the message on the handler's
    // thread, where the list is read.
    Message msg = handler.obtainMessage(4, deviceInfo);
    msg.sendToTarget();

    return null;
  }

}
