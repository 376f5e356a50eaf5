/*
 * Collects styling values for a map feature, keyed by Property, and turns them into a JSON object
 * string. The addProperty overloads and addOffset filter and convert what they accept. serialize
 * writes each entry under a lowercase JSON key and empties the collection as it goes, so a built
 * style serializes once.
 */
package cydania.g360.cydania.leafletbridge.features;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class Style {

    public enum Property {
        Color, Opacity, Weight, FillColor, FillOpacity, DashArray, OffsetX, OffsetY, Rotation
    }

    private HashMap<Style.Property, Object> propertyList;

    public Style() {
        propertyList = new HashMap<>();
    }

    public void addProperty(Property property, String data) {
        propertyList.put(property, data);
    }

    /**
     * Only the two opacities accept a double; any other property is silently ignored.
     */
    public void addProperty(Property property, double data) {
        if (property == Property.Opacity || property == Property.FillOpacity) {
            propertyList.put(property, data);
        }
    }

    /**
     * Colors keep only the low 24 bits as an uppercase hex string, dropping alpha: 0xFF3366CC
     * becomes "#3366CC" and -1 becomes "#FFFFFF". Any other property is stored as the Integer.
     */
    public void addProperty(Property property, int data) {
        if (property == Property.Color || property == Property.FillColor) {
            data &= 0xFFFFFF;
            String hex = String.format("#%06X", (0xFFFFFF & data));
            propertyList.put(property, hex);
        } else
            propertyList.put(property, data);
    }

    /**
     * Takes the same path as the int overload, for the two offsets only, and ignores any other
     * property.
     */
    public void addOffset(Property property, int offset) {
        if (property == Property.OffsetX || property == Property.OffsetY) {
            propertyList.put(property, offset);
        }
    }

    public String serialize() {
        JSONObject ret = new JSONObject();

        try {
            Iterator<HashMap.Entry<Property, Object>> iterator = propertyList.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<Property, Object> entry = iterator.next();
                Property key = entry.getKey();
                Object data = entry.getValue();

                switch (key) {
                    case Color:
                        ret.put("color", data);
                        break;
                    case Opacity:
                        ret.put("opacity", data);
                        break;
                    case Weight:
                        ret.put("weight", data);
                        break;
                    case FillColor:
                        // Only a null FillColor turns fill off; for other keys, org.json's put
                        // with a null value removes the key, so they are simply left out.
                        if (data == null)
                            ret.put("fill", false);
                        else
                            ret.put("fillColor", data);
                        break;
                    case FillOpacity:
                        ret.put("fillOpacity", data);
                        break;
                    case DashArray:
                        ret.put("dashArray", data);
                        break;
                    case OffsetX:
                        ret.put("offsetx", data);
                        break;
                    case OffsetY:
                        ret.put("offsety", data);
                        break;
                    case Rotation:
                        ret.put("rotation", data);
                }

                // Entries are removed after being written, so a second serialize yields {}; if a
                // put throws, for example on a NaN opacity, the loop stops and the unwritten
                // entries stay.
                iterator.remove();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret.toString();
    }

}
