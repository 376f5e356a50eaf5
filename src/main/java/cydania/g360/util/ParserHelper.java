/*
 * Converts strings into numbers, booleans and UUIDs, and returns a default instead of throwing
 * when the input is null or malformed. The default is either supplied by the caller or fixed.
 * parseDouble and parseFloat first replace commas with dots, so "3,5" parses as 3.5. parseInt and
 * parseLong log a warning on failure, while the other parsers fail silently. isNAN and isNANList
 * build on parseLong to test for non-negative whole numbers. getResultsFromJson reads which result
 * fields a Gson JsonObject contains.
 */
package cydania.g360.util;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import cydania.g360.cydania.measurement.S4600ST_BlueLine.TYPE;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class ParserHelper {

    /**
     * Returned for unparseable input, so callers cannot tell a failure from a literal "-1".
     */
    public static final int DEFAULT_VALUE_PARSEINT = -1;
    private final static String TAG = "ParserHelper";
    private static final double DEFAULT_VALUE_PARSEDOUBLE = 0.0d;
    private static final boolean DEFAULT_VALUE_PARSEBOOLEAN = false;

    public static int parseInt(String str) {
        return parseInt(str, DEFAULT_VALUE_PARSEINT);
    }

    public static int parseInt(String str, int defaultValue) {
        final int n;
        try {
            n = Integer.parseInt(str);
        } catch (Exception e) {
            // Integer.parseInt rejects null with a NumberFormatException, so null input also ends
            // here and is logged as "null".
            Log.w(TAG.toUpperCase(), "Could not parse Integer from " + str);
            return defaultValue;
        }
        return n;
    }

    public static double parseDouble(String str){
        return parseDouble(str, DEFAULT_VALUE_PARSEDOUBLE);
    }

    public static double parseDouble(String str, double defaultValue){
        if(str == null){
            return defaultValue;
        }

        // Every comma is replaced, so "1,234.5" becomes "1.234.5", fails, and returns
        // defaultValue.
        str = str.replace(",", ".");
        final double n;
        try {
            n = Double.parseDouble(str);
        } catch (Exception e) {
            return defaultValue;
        }
        return n;
    }

    public static boolean parseBoolean(String str){
        return parseBoolean(str, DEFAULT_VALUE_PARSEBOOLEAN);
    }

    public static boolean parseBoolean(String str, boolean defaultValue){
        if(str == null){
            return defaultValue;
        }

        final boolean n;
        try {
            // Boolean.parseBoolean never throws; it gives true only for "true" in any case and
            // false for every other string. defaultValue therefore applies only to null.
            n = Boolean.parseBoolean(str);
        } catch (Exception e) {
            return defaultValue;
        }
        return n;
    }

    public static float parseFloat(String str){
        return parseFloat(str, 0);
    }

    public static float parseFloat(String str, float defaultValue){
        if(str == null){
            return defaultValue;
        }

        str = str.replace(",", ".");
        final float n;
        try {
            n = Float.parseFloat(str);
        } catch (Exception e) {
            return defaultValue;
        }
        return n;
    }

    public static long parseLong(String str, long defaultValue){
        final long n;
        try {
            n = Long.parseLong(str);
        } catch (Exception e) {
            Log.w(TAG.toUpperCase(), "Could not parse Long from " + str);
            return defaultValue;
        }
        return n;
    }

    public static boolean isNANList(Collection<String> strings){
        // An empty collection counts as NaN. Every entry is parsed without stopping early, so
        // ["5", "x"] gives false | true = true.
        boolean isNAN = strings.isEmpty();
        // any NaN entry of the collection makes the result true
        for(String s : strings){
            isNAN |= parseLong(s, -1) < 0;
        }
        return isNAN;
    }

    public static boolean isNAN(String n){
        // Null, "abc" and negative numbers such as "-7" all count as NaN, while "0" does not.
        return parseLong(n, -1) < 0;
    }

    public static Map<TYPE, Boolean> getResultsFromJson(JsonObject json){
        // Each of the four TYPE keys maps to true when the JSON holds a non-null value under the
        // constant's name; the value itself is not inspected, so {"STRENGTH": 0} marks STRENGTH
        // true.
        Map<TYPE, Boolean> results = new HashMap<>(4);

        boolean attentionresult = false;
        JsonElement prop = json.get(TYPE.STRENGTH.name());
        if(prop != null && !prop.isJsonNull()){
            attentionresult = true;
        }
        results.put(TYPE.STRENGTH, attentionresult);

        attentionresult = false;
        prop = json.get(TYPE.DENSITY.name());
        if(prop != null && !prop.isJsonNull()){
            attentionresult = true;
        }
        results.put(TYPE.DENSITY, attentionresult);

        attentionresult = false;
        prop = json.get(TYPE.DENSITY_EXISTING.name());
        if(prop != null && !prop.isJsonNull()){
            attentionresult = true;
        }
        results.put(TYPE.DENSITY_EXISTING, attentionresult);

        attentionresult = false;
        prop = json.get(TYPE.INDOOR_INSTALLATION.name());
        if(prop != null && !prop.isJsonNull()){
            attentionresult = true;
        }
        results.put(TYPE.INDOOR_INSTALLATION, attentionresult);

        return results;
    }

     /**
     * check if string contains a valid guid
     */
    public static boolean isGuid(String guid) {
        try {
            // UUID.fromString never returns null, so a parsed string always yields true; null
            // input throws NullPointerException, which is not caught here.
            UUID tmp = UUID.fromString(guid);
            return tmp != null;

        } catch (IllegalArgumentException e) {
            Log.w(TAG, e);
            return false;
        }
    }

    public static UUID parseGuid(String guid, UUID defaultValue) {
        try {
            return UUID.fromString(guid);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e);
            return defaultValue;
        }
    }

    public static UUID parseGuid(String guid) {
        // Falls back to EntityHelper.GUID_EMPTY when the string is not a valid UUID.
        return parseGuid(guid, EntityHelper.GUID_EMPTY);
    }

    public static int getIntFromBoolean(boolean value) {
        return value ? 1 : 0;
    }

    public static boolean parseBoolean(int value) {
        // Any positive value is true; zero and negatives are false, matching the 1/0 from
        // getIntFromBoolean.
        return value > 0;
    }
}
