/*
 * Base for Bluetooth positioning devices. Subclasses report their Type and parse incoming data
 * strings, and may expose their last sensor record. The nested Type enum maps device kinds to
 * internal names and readable names, and finds types by substring match. It also has a helper that
 * fetches customised UI strings.
 */
package cydania.g360.bluetooth;

import android.content.Context;
import android.text.TextUtils;

import com.google.common.base.CaseFormat;

import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;
import cydania.g360.logic.datahandler.CustomStringHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class AbstractBluetoothGeoDevice {

    protected String name;

    public enum Type {

        UNSELECTED,
        STONEX,
        RD8000,
        RD8200SG,
        RD8200SG_LOCATOR,
        DIGICAT,
        ULTRA,
        VLOCPRO1,
        VLOCPRO2,
        VLOCPRO3,
        VLOCPRO3RTK,
        NMEA,
        GPSSERVICE,

        TPS,
        TRIMBLE,

        PPM;

        /**
         * Returns every type whose lowercased internal name contains one of the given names. The
         * names are not lowercased, so "VLOC3" matches nothing. Matches can overlap: "vloc3" adds
         * both VLOCPRO3 and VLOCPRO3RTK, and "rd8200sg" adds both RD8200SG types. A type matched
         * by two names is added twice.
         */
        public static List<Type> parseFromArray(String[] names) {

            Type[] allTypes = Type.values();
            List<Type> types = new ArrayList<>();

            for (String name : names) {
                for (Type t : allTypes) {
                    if(t.getInternalName().toLowerCase().contains(name)) {
                        types.add(t);
                    }
                }
            }

            return types;
        }

        /**
         * Returns the first type, in declaration order, whose constant name or readable name
         * contains the lowercased input. For example, "rd" returns RD8000 and "pro" returns
         * VLOCPRO1. It returns null when nothing matches and throws on a null name.
         */
        public static Type getTypeByName(String name) {

            name = name.toLowerCase();
            for (Type t : values()) {
                if (t.name().toLowerCase().contains(name) || t.getReadableName().toLowerCase().contains(name)) {
                    return t;
                }
            }
            return null;
        }

        /**
         * Uses the resource's entry name as the key for a customised string in the current
         * language. It falls back to the app's own string resource when the custom value is null
         * or empty.
         */
        public static String getCustomString(Context context, int id) {

            String key = context.getResources().getResourceEntryName(id);
            Locale current = Locale.getDefault();
            String value = CustomStringHandler.getInstance().getStringByKeyAndLanguage(key, current.getLanguage(), context);

            if (!TextUtils.isEmpty(value)) {
                return value;
            }
            return context.getString(id);
        }

        /**
         * Each current constant has its own case. The default branch only turns a constant without
         * one into UpperCamel, for example NEW_TYPE into NewType.
         */
        public String getInternalName() {
            switch (this) {
                case UNSELECTED:
                    return "-";
                case STONEX:
                    return "Stonex";
                case RD8000:
                    return "RD8000";
                case RD8200SG:
                case RD8200SG_LOCATOR:
                    return "RD8200SG";
                case DIGICAT:
                    return "DigiCat";
                case ULTRA:
                    return "LeicaUltra";
                case VLOCPRO1:
                    return "vLoc1";
                case VLOCPRO2:
                    return "vLoc2";
                case VLOCPRO3:
                    return "vLoc3";
                case VLOCPRO3RTK:
                    return "vLoc3RTKPro";
                case NMEA:
                    return "NMEA";
                case GPSSERVICE:
                    return "GPSService";
                case TPS:
                    return "TPS";
                case TRIMBLE:
                    return "TRIMBLE";
                case PPM:
                    return "PPM";
                default:
                    return CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, name());
            }
        }

        /**
         * Text shown to users. It differs from the internal name for RD8000 ("Other RD"), DIGICAT,
         * ULTRA, VLOCPRO3RTK and GPSSERVICE.
         */
        public String getReadableName() {
            switch (this) {
                case UNSELECTED:
                    return "-";
                case STONEX:
                    return "Stonex";
                case RD8000:
                    return "Other RD";
                case RD8200SG:
                case RD8200SG_LOCATOR:
                    return "RD8200SG";
                case DIGICAT:
                    return "Leica DigiCat";
                case ULTRA:
                    return "Leica Ultra";
                case VLOCPRO1:
                    return "vLoc1";
                case VLOCPRO2:
                    return "vLoc2";
                case VLOCPRO3:
                    return "vLoc3";
                case VLOCPRO3RTK:
                    return "vLoc3 RTK-Pro";
                case NMEA:
                    return "NMEA";
                case GPSSERVICE:
                    return "GPS Service";
                case TPS:
                    return "TPS";
                case TRIMBLE:
                    return "TRIMBLE";
                case PPM:
                    return "PPM";
                default:
                    return CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, name());
            }
        }

    }

    /**
     * Set from outside, and read by subclasses only through the protected getter.
     */
    private boolean doDeviceLog;

    /**
     * gets the specific type related with this device
     *
     * @return The type
     */
    public abstract Type getType();

    /**
     * Parses data received from the device.
     *
     * @param newData String to parse
     * @return True if parsing was successful
     */
    abstract public boolean parse(String newData);

    /**
     * Hook for subclasses; does nothing by default.
     *
     * @param oldRate Value passed on to the device
     */
    public void sendClearDataToTerminal(String oldRate) {}

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    protected boolean getDoDeviceLog() {
        return doDeviceLog;
    }

    public void setDoDeviceLog(boolean doDeviceLog) {
        this.doDeviceLog = doDeviceLog;
    }

    /**
     * Last incoming measurements of the device, if it stores them.
     *
     * @return ExtendedSensorRecord, null by default
     */
    public ExtendedSensorRecord getSensorRecord() {
        return null;
    }
}
