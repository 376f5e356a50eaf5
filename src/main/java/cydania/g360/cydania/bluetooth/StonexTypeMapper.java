/*
 * Classifies a device name into one of the model constants by substring search, and looks up a
 * fixed height offset for each model. The name-matching method returns a constant. The static
 * getHeightOffset reads that constant's offset from a map filled once in the static initialiser
 * and keyed by each constant's string value. Types with no entry in the map get a default offset
 * on newer platform versions.
 */
package cydania.g360.cydania.bluetooth;

import android.os.Build;

import java.util.HashMap;
import java.util.Map;

public class StonexTypeMapper {
    /**
     * Each constant's value equals its name and is returned by toString; the offset map uses this
     * string as its key.
     */
    public enum StonexType {
        STONEX_UNKNOWN("STONEX_UNKNOWN"),
        STONEX_S8("STONEX_S8"),
        STONEX_S9("STONEX_S9"),
        STONEX_S10("STONEX_S10"),
        STONEX_S900("STONEX_S900"),
        STONEX_S990A("STONEX_S990A"),
        STONEX_S700A("STONEX_S700A"),
        STONEX_S850A("STONEX_S850A"),
        STONEX_S900V2("STONEX_S900V2"),
        STONEX_S900AV2("STONEX_S900AV2"),
        STONEX_S900A("STONEX_S900A"),
        STONEX_S900T("STONEX_S900T"),
        STONEX_S800A("STONEX_S800A"),
        STONEX_S800("STONEX_S800"),
        STONEX_S9I("STONEX_S9I"),
        STONEX_S10A("STONEX_S10A"),
        STONEX_S9LLLPLUS("STONEX_S9LLLPLUS"),
        STONEX_S9LLL("STONEX_S9LLL"),
        STONEX_S8PLUS("STONEX_S8PLUS"),
        STONEX_S900PLUS("STONEX_S900PLUS"),
        STONEX_S850PLUS("STONEX_S850PLUS");

        private final String value;

        StonexType(String value) {
            this.value = value;
        }

        @Override
        public String toString() {
            return value;
        }
    }



    /**
     * Each offset is named after its digits, and several models share one. HEIGHT_OFFSET_0939 is
     * never put in the map; it serves only as the default in getHeightOffset.
     */
    private static final double HEIGHT_OFFSET_0663 = 0.0663;
    private static final double HEIGHT_OFFSET_0680 = 0.0680;
    private static final double HEIGHT_OFFSET_0682 = 0.0682;
    private static final double HEIGHT_OFFSET_0698 = 0.0698;
    private static final double HEIGHT_OFFSET_0701 = 0.0701;
    private static final double HEIGHT_OFFSET_0752 = 0.0752;
    private static final double HEIGHT_OFFSET_085 = 0.085;
    private static final double HEIGHT_OFFSET_0871 = 0.0871;
    private static final double HEIGHT_OFFSET_088 = 0.088;
    private static final double HEIGHT_OFFSET_0924 = 0.0924;
    private static final double HEIGHT_OFFSET_0939 = 0.0939;
    private static final double HEIGHT_OFFSET_1343 = 0.1343;
    private static final double HEIGHT_OFFSET_14 = 0.14;

    /**
     * Private and written only in the static block below, so its contents are fixed once the class
     * is loaded.
     */
    private static final Map<String, Double> stonexTypeToOffset = new HashMap<>();
    static {
        // Every constant except STONEX_UNKNOWN gets an entry, so on newer platforms only that one
        // falls back to the default.
        stonexTypeToOffset.put(StonexType.STONEX_S8.toString(), HEIGHT_OFFSET_0752);
        stonexTypeToOffset.put(StonexType.STONEX_S9LLL.toString(), HEIGHT_OFFSET_0752);
        stonexTypeToOffset.put(StonexType.STONEX_S10.toString(), HEIGHT_OFFSET_1343);
        stonexTypeToOffset.put(StonexType.STONEX_S990A.toString(), HEIGHT_OFFSET_0924);
        stonexTypeToOffset.put(StonexType.STONEX_S700A.toString(), HEIGHT_OFFSET_0698);
        stonexTypeToOffset.put(StonexType.STONEX_S850A.toString(), HEIGHT_OFFSET_0698);
        stonexTypeToOffset.put(StonexType.STONEX_S900V2.toString(), HEIGHT_OFFSET_0701);
        stonexTypeToOffset.put(StonexType.STONEX_S900AV2.toString(), HEIGHT_OFFSET_0701);
        stonexTypeToOffset.put(StonexType.STONEX_S900T.toString(), HEIGHT_OFFSET_0701);
        stonexTypeToOffset.put(StonexType.STONEX_S900.toString(), HEIGHT_OFFSET_0701);
        stonexTypeToOffset.put(StonexType.STONEX_S800A.toString(), HEIGHT_OFFSET_0682);
        stonexTypeToOffset.put(StonexType.STONEX_S800.toString(), HEIGHT_OFFSET_0663);
        stonexTypeToOffset.put(StonexType.STONEX_S9I.toString(), HEIGHT_OFFSET_085);
        stonexTypeToOffset.put(StonexType.STONEX_S10A.toString(), HEIGHT_OFFSET_14);
        stonexTypeToOffset.put(StonexType.STONEX_S9LLLPLUS.toString(), HEIGHT_OFFSET_088);
        stonexTypeToOffset.put(StonexType.STONEX_S9.toString(), HEIGHT_OFFSET_088);
        stonexTypeToOffset.put(StonexType.STONEX_S900A.toString(), HEIGHT_OFFSET_088);
        stonexTypeToOffset.put(StonexType.STONEX_S8PLUS.toString(), HEIGHT_OFFSET_0871);
        stonexTypeToOffset.put(StonexType.STONEX_S900PLUS.toString(), HEIGHT_OFFSET_0701);
        stonexTypeToOffset.put(StonexType.STONEX_S850PLUS.toString(), HEIGHT_OFFSET_0680);
    }


    /**
     * Map.getOrDefault exists only from API level 24 (N). Below that, this returns 0.0 for every
     * type, mapped or not. On N or later, STONEX_UNKNOWN gives 0.0939. A null type throws
     * NullPointerException at toString.
     */
    public static double getHeightOffset(StonexType type) {
        String key = type.toString();
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return stonexTypeToOffset.getOrDefault(key, HEIGHT_OFFSET_0939);
        } else {
            return 0.0;
        }
    }

    /**
     * Tests substrings in a fixed order and returns the first match, so a longer code must be
     * tested before any shorter code it contains; otherwise the shorter branch would claim it.
     * Each code is accepted with or without a 0 after the leading letter. Matching is
     * case-sensitive, and a null name throws NullPointerException.
     */
    public StonexType getStonexTypeFromDeviceName(String deviceName) {
        if (deviceName.contains("S990A") || deviceName.contains("S0990A")) {
            return StonexType.STONEX_S990A;
        } else if (deviceName.contains("S700A") || deviceName.contains("S0700A")) {
            return StonexType.STONEX_S700A;
        } else if (deviceName.contains("S850A") || deviceName.contains("S0850A")) {
            return StonexType.STONEX_S850A;
        } else if (deviceName.contains("S900V2") || deviceName.contains("S0900V2")) {
            return StonexType.STONEX_S900V2;
        } else if (deviceName.contains("S900AV2") || deviceName.contains("S0900AV2")) {
            return StonexType.STONEX_S900AV2;
        } else if (deviceName.contains("S900T") || deviceName.contains("S0900T")) {
            return StonexType.STONEX_S900T;
        } else if (deviceName.contains("S900") || deviceName.contains("S0900")) {
            return StonexType.STONEX_S900;
        } else if (deviceName.contains("S800A") || deviceName.contains("S0800A")) {
            return StonexType.STONEX_S800A;
        } else if (deviceName.contains("S800") || deviceName.contains("S0800")) {
            return StonexType.STONEX_S800;
        } else if (deviceName.contains("S9I") || deviceName.contains("S09I")) {
            return StonexType.STONEX_S9I;
        } else if (deviceName.contains("S10A") || deviceName.contains("S010A")) {
            return StonexType.STONEX_S10A;
        } else if (deviceName.contains("S8+") || deviceName.contains("S08+")) {
            return StonexType.STONEX_S8PLUS;
        } else if (deviceName.contains("S8") || deviceName.contains("S08")) {
            // Reached only after every longer code starting with the same two characters,
            // including the plus form, has failed to match.
            return StonexType.STONEX_S8;
        } else if (deviceName.contains("S9lll+") || deviceName.contains("S09lll+")) {
            // checked before "S9", which is contained in these names
            return StonexType.STONEX_S9LLLPLUS;
        } else if (deviceName.contains("S9lll") || deviceName.contains("S09lll")) {
            return StonexType.STONEX_S9LLL;
        } else if (deviceName.contains("S9") || deviceName.contains("S09")) {
            // Tested after all other codes that start with these two characters, since each of
            // them contains this one.
            return StonexType.STONEX_S9;
        } else if (deviceName.contains("S10")) {
            // Unlike the other branches, this one accepts no form with an extra 0.
            return StonexType.STONEX_S10;
        } else {
            // Returned when no code matches, including for an empty name; getHeightOffset then
            // gives the default offset.
            return StonexType.STONEX_UNKNOWN;
        }
    }

}
