package cydania.g360.data.geoobjects;

import android.text.TextUtils;
import android.util.Log;

import cydania.g360.data.task.ObjectAttribute;
import cydania.g360.data.task.ObjectAttributeDesc;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity to perform a search on a {@link GeoObject}.
 */
public class GeoObjectSearchable {

    private String body;
    private List<ObjectAttribute> attributes;

    /**
     * Only the raw body is stored here; the attributes are parsed later, on the first search whose
     * attribute name occurs in the body.
     */
    public GeoObjectSearchable(String string, String object_name) {
        this.body = string;
    }

    /**
     * Builds a new attribute list every time it runs. A body with no "attributes" node leaves the
     * list empty but not null, so the body is parsed only once.
     */
    private void parseBody(String body2) {
        kXMLElement element = new kXMLElement();
        element.parseString(body2);

        attributes = new ArrayList<>();
        if (element.get_kXMLNode("attributes") != null) {
            for (kXMLElement e : element.get_kXMLNode("attributes")
                    .getChildren()) {
                attributes.add(new ObjectAttribute(e));
            }
        }
    }

    /**
     * Returns {@link ObjectAttribute} based on an given {@link ObjectAttributeDesc}
     *
     * @param oad {@link ObjectAttributeDesc} to find the corresponding {@link ObjectAttribute}.
     * @return {@link ObjectAttribute}
     */
    public ObjectAttribute getAttributeByDesc(ObjectAttributeDesc oad) {
        // Returns the first attribute whose name equals the descriptor's name, or null when none
        // matches.
        for (ObjectAttribute attribute : attributes) {
            if (attribute.getName().equals(oad.getName())) {
                return attribute;
            }
        }
        return null;
    }

    /**
     * Compares an search string with an {@link ObjectAttributeDesc} in an {@link GeoObject}.
     *
     * @param oad           {@link ObjectAttributeDesc} to compare.
     * @param searchpattern {@link String} to search for.
     * @return <code>true</code> if compare is equal otherwise <code>false</code>
     */
    public boolean compareObjectAttributeQuery(ObjectAttributeDesc oad,
                                               String searchpattern) {
        long start = System.currentTimeMillis();

        // Checks the raw body for name="<attribute>" before parsing. Bodies that lack the key are
        // rejected without building the XML tree. Only this exact double-quoted form is
        // recognised.
        if (body.contains("name=\"" + oad.getName() + "\"")) {
            Log.i("SEARCH", "SEARCHRESULT: FIND KEY IN STRING: " + (System.currentTimeMillis() - start) + " ms");
            // Body parsen
            if (attributes == null) {
                start = System.currentTimeMillis();
                parseBody(body);
                Log.i("SEARCH", "SEARCHRESULT: PARSE TO XML: " + (System.currentTimeMillis() - start) + " ms");
            }

            start = System.currentTimeMillis();
            ObjectAttribute a = getAttributeByDesc(oad);

            boolean result = false;
            // A null or empty value never matches, even when the pattern is empty. Otherwise the
            // match is a case-insensitive substring test, e.g. "Main St" matches the pattern
            // "main".
            if (a != null && !TextUtils.isEmpty(a.getValue())) {
                result = a.getValue().toLowerCase()
                        .contains(searchpattern.toLowerCase());
            }
            Log.i("SEARCH", "SEARCHRESULT: FIND IN OBJECT AND COMPARE: " + (System.currentTimeMillis() - start) + " ms");
            return result;
        } else {
            Log.i("SEARCH", "SEARCHRESULT: FIND KEY IN STRING: " + (System.currentTimeMillis() - start) + " ms");
        }
        return false;
    }

}
