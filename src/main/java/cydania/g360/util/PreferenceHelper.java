package cydania.g360.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class PreferenceHelper {

    /**
     * Saves a boolean value that was given
     */
    public static void saveBoolean(Context c, String key, boolean val) {

        SharedPreferences.Editor editor = PreferenceHelper.openEditor(c);
        // commit() writes to disk synchronously on the calling thread. saveLong, removePref and
        // updateLastNewsDate use apply(), which updates memory at once and writes later.
        editor.putBoolean(key, val).commit();
    }

    public static void updateLastNewsDate(Context context) {

        // Locale.UK keeps the digits ASCII, so the stored "yyyy-MM-dd" string does not depend on
        // the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.UK);
        openEditor(context)
                .putString("news.last.get.date", sdf.format(new Date()))
                .apply();
    }

    /**
     * Saves a String value that was given
     */
    public static void saveString(Context c, String key, String val) {

        SharedPreferences.Editor editor = PreferenceHelper.openEditor(c);
        editor.putString(key, val).commit();
    }

    /**
     * Saves a float value that was given
     */
    public static void saveFloat(Context c, String key, float val) {

        SharedPreferences.Editor editor = PreferenceHelper.openEditor(c);
        editor.putFloat(key, val).commit();
    }

    /**
     * Saves a int value that was given
     */
    public static void saveInt(Context c, String key, int val) {

        SharedPreferences.Editor editor = PreferenceHelper.openEditor(c);
        editor.putInt(key, val).commit();
    }

    /**
     * Saves a long value that was given
     */
    public static void saveLong(Context context, String s, long val) {

        SharedPreferences.Editor editor = openEditor(context);
        editor.putLong(s, val).apply();
    }

    /**
     * Returns long value for id
     *
     * @return long value
     */
    public static long getLong(Context context, String key) {
        // -1 when the key is missing.
        return getPrefs(context).getLong(key, -1);
    }

    /**
     * Returns the String of the Preference given by id
     */
    public static String getString(Context c, String key) {
        // "" when the key is missing.
        return getString(c, key, "");
    }

    /**
     * Returns the String of the Preference given by id
     */
    public static String getString(Context c, String key, String defaultVal) {
        SharedPreferences prefs = getPrefs(c);
        return prefs.getString(key, defaultVal);
    }

    /**
     * Returns the boolean value of a boolean preference . Default value is false.
     */
    public static boolean getBoolean(Context c, String key) {

        return getBoolean(c, key, false);
    }

    /**
     * Returns the boolean value of a boolean preference.
     *
     * @param def defaultVal
     */
    public static boolean getBoolean(Context c, String key, boolean def) {

        SharedPreferences prefs = PreferenceHelper.getPrefs(c);
        return prefs.getBoolean(key, def);
    }

    /**
     * Returns the Integer of an Integer Preference with the given default value.
     */
    public static int getInt(Context c, String key, int defaultVal) {

        return getPrefs(c).getInt(key, defaultVal);
    }

    /**
     * Returns the Integer of an Integer Preference. Default = 0
     */
    public static int getInt(Context c, String key) {

        return getPrefs(c).getInt(key, 0);
    }

    public static float getFloat(Context context, String layoutScalingPreferenceKey, int defaultValue) {
        // A stored float is returned as is. A missing key returns defaultValue undivided, so 100
        // gives 100.0.
        try {
            return getPrefs(context).getFloat(layoutScalingPreferenceKey, defaultValue);
        } catch (ClassCastException e) {

        }

        // Reached only when the key holds an int, which is read as a percentage: 150 gives 1.5.
        // The int default is then never used.
        return getPrefs(context).getInt(layoutScalingPreferenceKey, defaultValue) / 100f;
    }

    /**
     * Get float value, if default preference value isn't integer, first try to get float value and if this fails get integer value for
     * preference key, after devide by 100 for to get float 100%= 1
     */
    public static float getFloat(Context context, String layoutScalingPreferenceKey) {
        // A missing key gives 0.
        try {
            return getPrefs(context).getFloat(layoutScalingPreferenceKey, 0);
        } catch (ClassCastException e) {

        }

        return getPrefs(context).getInt(layoutScalingPreferenceKey, 0) / 100f;
    }

    /**
     * Removes the Preference Key and value
     */
    public static void removePref(Context c, String s) {
        SharedPreferences.Editor edit = openEditor(c);
        edit.remove(s).apply();
    }

    /**
     * Open Prefs and return Editor
     */
    public static SharedPreferences.Editor openEditor(Context c) {
        SharedPreferences prefs = getPrefs(c);
        return prefs.edit();
    }

    /**
     * Returns the default shared preferences.
     */
    public static SharedPreferences getPrefs(Context c) {
        return PreferenceManager.getDefaultSharedPreferences(c);
    }

}
