/*
 * Holds a project type and the settings parsed from its XML config string. getObjectFromCursor
 * builds an active type from a row; the config is parsed lazily on the first call of
 * getAttributeDescriptions, which fills attribute descriptions, layout groups, preferred feature
 * class ids and the two accuracy thresholds in one pass. Until that call those values are null or
 * zero, so callers that read them must trigger the parse first, for example through
 * hasGenericDescription.
 */
package cydania.g360.data.project;

import android.database.Cursor;
import android.text.TextUtils;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.data.task.LayoutGroup;
import cydania.g360.data.task.ObjectAttributeDesc;

import dravaria.android.aMobis.util.UUIDHelper;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Beinhaltet den Projekt Typ z.B. "Assetdokumentation" oder "Breitbandnetze"
 */
public class ProjectType extends AbstractMomentEntity<UUID> {

    private String _name;
    private String _description;
    private String _config;
    /**
     * Both thresholds stay 0 unless parseConfig finds a non-empty accuracyWarning or accuracyLock
     * value.
     */
    private float _accWarning;
    private float _accLock;
    private boolean _active;

    /**
     * Null until parseConfig finds a non-empty preferredFeatureClasses entry.
     */
    private List<UUID> preferredFeatureClasses;
    private List<ObjectAttributeDesc> attributeDescriptions;

    /**
     * Null when the config has no layoutGroups node or that node has no children.
     */
    private List<LayoutGroup> layoutGroups;

    public ProjectType(UUID id, String name, String description, String config, boolean active) {
        super(UUID.class);
        this.setId(id);
        this._name = name;
        this._description = description;
        this._config = config;
        this._active = active;
    }

    public static ProjectType getObjectFromCursor(Cursor cursor) {
        // Get values from cursor.
        UUID oid = UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor
                .getColumnIndex("oid")));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String description = cursor.getString(cursor.getColumnIndex("description"));
        String config = cursor.getString(cursor.getColumnIndex("config"));

        // Rows loaded here are always marked active; no active column is read.
        ProjectType projectType = new ProjectType(oid, name, description, config, true);
        return projectType;
    }

    /**
     * Case-insensitive substring match on the name or, when present, the description; inactive
     * types never match. Example: "netz" matches the name "Breitbandnetze".
     */
    public boolean contains(String searchPhrase) {
        return getActive()
                && (getName().toUpperCase().contains(searchPhrase.toUpperCase()) || (getDescription() != null && getDescription()
                .toUpperCase().contains(searchPhrase.toUpperCase())));
    }

    public String getName() {
        return _name;
    }

    public void setName(String _name) {
        this._name = _name;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String _description) {
        this._description = _description;
    }

    public String getConfig() {
        return _config;
    }

    public void setConfig(String _config) {
        this._config = _config;
    }

    public float accWarning() {
        return _accWarning;
    }

    public float accLock() {
        return _accLock;
    }

    public boolean getActive() {
        return _active;
    }

    public void setActive(boolean _active) {
        this._active = _active;
    }

    /**
     * Calls getAttributeDescriptions, so it may parse the config as a side effect; true only when
     * at least one non-hidden attribute was found.
     */
    public boolean hasGenericDescription() {
        return this._config != null && getAttributeDescriptions().size() > 0;
    }

    public boolean hasCustomConfig() {
        return this._config != null;
    }

    /**
     * Any exception is printed and swallowed, leaving whatever was parsed before it;
     * attributeDescriptions is already non-null then, so the config is not parsed again. The steps
     * run in order, so an invalid UUID in preferredFeatureClasses stops the parse before the
     * accuracy values are read.
     */
    private void parseConfig() {
        try {

            if (_config != null) {
                attributeDescriptions = new ArrayList<>();

                kXMLElement root = new kXMLElement();
                root.parseString(_config);

                if (root.get_kXMLNode("taskAttributes") != null) {
                    for (kXMLElement e : root.get_kXMLNode("taskAttributes").getChildren()) {
                        ObjectAttributeDesc oad = new ObjectAttributeDesc(e);
                        // Attributes flagged as client-hidden are left out, so lookups by key do
                        // not find them either.
                        if (!oad.isClientHidden()) {
                            attributeDescriptions.add(oad);
                        }
                    }
                }

                if (root.get_kXMLNode("layoutGroups") != null && root.get_kXMLNode("layoutGroups").countChildren() > 0) {
                    layoutGroups = new ArrayList<>();
                    for (kXMLElement e : root.get_kXMLNode("layoutGroups").getChildren()) {
                        layoutGroups.add(new LayoutGroup(e));
                    }
                }

                if (root.get_kXMLNode("preferredFeatureClasses") != null) {
                    String s = root.get_childContent("preferredFeatureClasses");
                    if (!TextUtils.isEmpty(s)) {
                        // Splits on commas with any surrounding whitespace: "a , b,c" yields three
                        // ids.
                        String[] array = s.split("\\s*,\\s*");
                        List<String> list = new ArrayList<>(Arrays.asList(array));
                        preferredFeatureClasses = new ArrayList<>();
                        for (String id : list) {
                            preferredFeatureClasses.add(UUID.fromString(id));
                        }
                    }
                }

                if (root.get_kXMLNode("accuracyWarning") != null) {
                    String s = root.get_childContent("accuracyWarning");
                    if (!TextUtils.isEmpty(s)) {
                        this._accWarning = Float.parseFloat(s);
                    }
                }

                if (root.get_kXMLNode("accuracyLock") != null) {
                    String s = root.get_childContent("accuracyLock");
                    if (!TextUtils.isEmpty(s)) {
                        this._accLock = Float.parseFloat(s);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<UUID> getPreferredFeatureClasses() {
        return preferredFeatureClasses;
    }

    public List<ObjectAttributeDesc> getAttributeDescriptions() {
        // Parses only while the list is still null; without a config it returns an empty list, so
        // callers never get null.
        if (_config != null && attributeDescriptions == null) {
            parseConfig();
        } else {
            if (attributeDescriptions == null) {
                attributeDescriptions = new ArrayList<>();
            }
        }
        return attributeDescriptions;
    }

    public ObjectAttributeDesc getAttributeDescriptionByKey(String name) {
        // Searches only an already loaded list: before the first getAttributeDescriptions call it
        // returns null without parsing.
        if (attributeDescriptions != null) {
            for (ObjectAttributeDesc oad : getAttributeDescriptions()) {
                if (oad.getName().equals(name)) {
                    return oad;
                }
            }
        }
        return null;
    }

    public List<ObjectAttributeDesc> getMainVisibleAttributeDescriptions() {
        List<ObjectAttributeDesc> list = new ArrayList<>();
        for (ObjectAttributeDesc oad : getAttributeDescriptions()) {
            if (oad.isShowInMain()) {
                list.add(oad);
            }
        }
        return list;
    }

    public boolean isKlic() {
        // True for the exact names SYNFRA or DSP, or any name starting with klic in any letter
        // case, such as "KLIC-NL".
        return !TextUtils.isEmpty(_name) && (_name.equals("SYNFRA") | _name.equals("DSP") || _name.toLowerCase().startsWith("klic"));
    }

    //Projekttyp - SYNFRA oder DSP
    public boolean isSynfraDSP() {
        // Same exact-name test as isKlic, without the klic prefix case.
        return !TextUtils.isEmpty(_name) && _name.equals("SYNFRA") | _name.equals("DSP");
    }

    public List<LayoutGroup> getLayoutGroups() {
        return layoutGroups;
    }
}
