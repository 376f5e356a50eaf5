/*
 * Builds JavaScript source text for a map page and reads values back from it. The objectify
 * overloads turn Java values into JS literals: escaped quoted strings, plain numbers and booleans,
 * [lat,lng] arrays and base64 data URIs. buildCall joins such literals into a statement on the
 * interface object. unserialize goes the other way, turning JSON text into LatLng, Bounds,
 * JSONObject or Coordinate. All members except serialize are static, and none of them share
 * mutable state.
 */
package cydania.g360.cydania.leafletbridge.helper;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.leafletbridge.features.Bounds;
import cydania.g360.cydania.leafletbridge.features.LatLng;
import cydania.g360.cydania.leafletbridge.features.Style;

import java.io.ByteArrayOutputStream;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class JsHelper {

    /**
     * Prefix for every statement built by buildCall, so buildCall("zoomIn") gives
     * "interface.zoomIn();".
     */
    private static final String interfaceName = "interface";

    /**
     * Wraps the escaped text in single quotes, so it's becomes 'it\'s'; a null value comes out as
     * 'null' because String.format prints null as that word.
     */
    public static String quote(String val) {
        return String.format("'%s'", escapeJsString(val));
    }

    private static String escapeJsString(String val) {
        if (val == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(val.length() + 16);
        for (int i = 0; i < val.length(); i++) {
            char c = val.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '<': sb.append("\\u003C"); break;
                case '>': sb.append("\\u003E"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format(Locale.ROOT, "\\u%04X", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
    /**
     * Passes the text through with no quotes or escaping, so it lands in the script as raw source.
     */
    public static String quote1(String val) { return String.format("%s", val); }

    public static String objectify(String obj) {
        return quote(obj);
    }
    public static String objectify1(String obj) {
        return quote1(obj);
    }

    public static String objectify(int obj) {
        return String.valueOf(obj);
    }

    /**
     * String.valueOf already gives JS-readable numbers such as 1.0E10, and NaN and Infinity also
     * match JS global names.
     */
    public static String objectify(double obj) {
        return String.valueOf(obj);
    }

    /**
     * Latitude comes first, with eight decimals, and Locale.ROOT forces '.' as the separator, so
     * lat 52.5 and lng 13.4 give [52.50000000,13.40000000].
     */
    public static String objectify(LatLng obj) {
        return String.format(Locale.ROOT, "[%.8f,%.8f]", obj.getLatitude(), obj.getLongitude());
    }

    public static String objectify(Style obj) {
        return obj.serialize();
    }

    public static String objectify(byte[] obj) {
        // Base64.DEFAULT breaks its output into lines, which are stripped next so the quoted
        // literal stays on one line.
        String dataobj = "data:image/jpeg;base64, " + Base64.encodeToString(obj, Base64.DEFAULT);
        dataobj = dataobj.replace("\n", "");
        dataobj = objectify(dataobj);
        return dataobj;
    }

    public static String objectify(Bitmap bitmap) {

        long s2 = System.currentTimeMillis();

        Bitmap circleBitmap = bitmap;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the bytes; the elapsed
        // time is logged under the IMAGE tag.
        circleBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
        byte[] byteArray = byteArrayOutputStream .toByteArray();
        String dataobj = "data:image/jpeg;base64, " + Base64.encodeToString(byteArray, Base64.DEFAULT);
        dataobj = dataobj.replace("\n", "");
        dataobj = objectify(dataobj);

        long e2 = System.currentTimeMillis();

        Log.d("IMAGE", "OBJECTIVY DUR: " + (e2-s2) + " ms");

        return dataobj;
    }

    /**
     * This method objectifies a bitmap for performantly adding the tiles for a mbtile download to the map.
     */
    public static String objectifyTileBitmap(byte[] obj) {
        // Unlike objectify(byte[]), this returns the bare data URI with no quotes or escaping.
        String dataobj = "data:image/jpeg;base64, " + Base64.encodeToString(obj, Base64.DEFAULT);
        dataobj = dataobj.replace("\n", "");
        return dataobj;
    }

    /**
     * Arguments are joined by commas as given, so each must already be a JS literal;
     * buildCall("setZoom", "5") gives "interface.setZoom(5);", and with no arguments the join is
     * empty, giving "interface.setZoom();".
     */
    public static String buildCall(String functionName, String... arguments) {
        return String.format("%s.%s(%s);", interfaceName, functionName, TextUtils.join(",", arguments));
    }

    public static String buildCall(String functionName) {
        return String.format("%s.%s();", interfaceName, functionName);
    }

    public static String valueOf(Object obj) {
        return String.valueOf(obj);
    }

    // TODO: this is not the perfect solution, for this we need serialisation / deserialisation objects
    public static Object unserialize(Object obj, String data) {
        // The target type is chosen by substring match on obj.toString(), tested in the order
        // LatLng, Bounds, JSONObject, Coord. Passing LatLng.class matches the first branch, and
        // the package name is part of that string. Input matching none of them returns null.
        String name = obj.toString();
        if (name.contains("LatLng")) {
            JSONObject json;
            try {
                json = new JSONObject(data);
                // Expects {"lat":..,"lng":..}; malformed JSON or a missing key is logged and
                // yields null.
                return LatLng.create(json.getDouble("lat"), json.getDouble("lng"));
            } catch (JSONException e) {
                Log.e("LEAFLET BRIDGE", "DESERIALIZE FAILED: NAME: "+ name + " DATA:" + data);
                return null;
            }
        } else if (name.contains("Bounds")) {
            try {
                Bounds bounds = new Bounds();
                JSONObject json = new JSONObject(data);
                // Bounds needs nested northEast and southWest objects, each holding lat and lng.
                JSONObject northEast = json.getJSONObject("northEast");
                JSONObject southWest = json.getJSONObject("southWest");
                bounds.setNorthEast(LatLng.create(northEast.getDouble("lat"), northEast.getDouble("lng")));
                bounds.setSouthWest(LatLng.create(southWest.getDouble("lat"), southWest.getDouble("lng")));
                return bounds;
            } catch (JSONException e) {
                Log.e("LEAFLET BRIDGE", "DESERIALIZE FAILED: NAME: "+ name + " DATA:" + data);
                return null;
            }
        } else if (name.contains("JSONObject")) {
            try {
                return new JSONObject(data);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else if (name.contains("Coord")) {
            try {
                JSONObject json = new JSONObject(data);
                // Requires x, y and z; any exception, not just JSONException, is printed and
                // yields null.
                return new Coordinate(json.getDouble("x"), json.getDouble("y"), json.getDouble("z"));
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Produces the same {"lat","lng"} shape that unserialize reads. org.json rejects NaN or
     * infinite doubles, in which case the error is printed and a partial object is returned.
     */
    public JSONObject serialize(LatLng latLng) {
        JSONObject json = new JSONObject();
        try {
            json.put("lat", latLng.getLatitude());
            json.put("lng", latLng.getLongitude());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static String objectify(boolean flag){
        // Gives the JS boolean literals directly instead of quoting them.
        return flag ? "true" : "false";
    }
}
