/*
 * GeoObject is a map feature entity: geometry JSON, a bounding box, a center point, recording
 * metadata and descriptive attributes kept as an XML body string. Attributes are parsed from that
 * body into a cached list on first access through getAttributes. The mutators setBodyFromFormInfo,
 * mergeObjectAttributes and changeObjectAttributes edit the list and then rebuild body from it
 * with ObjectAttribute.getBodyFromAttributes, which keeps the string and the cache in step.
 * toContentValues flattens the entity into a database row, converting UUIDs to byte arrays and
 * millisecond timestamps to seconds, and image bytes are fetched lazily through the DAO layer.
 */
package cydania.g360.data.geoobjects;

import android.content.ContentValues;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.task.ObjectAttribute;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.data.value.Value;
import cydania.g360.db.daos.DaoFactory;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.UUIDHelper;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeoObject extends AbstractMomentEntity<UUID>
{
   private String name;
   private String description;
   /**
    * Holds one of the TYPE_ constants below; isPointType, isImageType and getFeatureTypeAsString
    * all switch on it.
    */
   private int type;
   private UUID category_id;
   private UUID parent_oid;
   private UUID creatorOid;
   /**
    * Kept in milliseconds in memory; toContentValues divides by 1000 when writing the row.
    */
   private long date_created;
   private double centerLat;
   private double centerLon;
   private double centerAlt;
   private UUID mandator_id;
   private boolean active;
   private String body;
   /**
    * Lazily filled cache of the attributes in body; null until the first getAttributes call, which
    * replaces it with an empty list.
    */
   private List<ObjectAttribute> attributes;
   private String geometry_json;
   private double radius;
   private int point_count;
   /**
    * Bounding box of the geometry; isValidCoordinate treats a zero minimum or maximum latitude as
    * having no box.
    */
   private double _minLat, _minLon, _maxLat, _maxLon;
   private UUID _projectOid;
   private UUID main_address_oid;
   private float rotation_degree;
   private float accuracy;
   private float depth;
   private float antenna_height;
   private String sensor_json;
   private String recordingMode;
   private UUID slot_oid;
   private UUID modifiedBy;
   private long date_modified;
   /**
    * Defaults to -1 and is written to the row unchanged, so a fresh object stores -1 rather than
    * leaving the column out.
    */
   private int point_index_ref = -1;

   /**
    * Milliseconds; zero means unset, and toContentValues then leaves the column out.
    */
   private long interface_released;

   /**
    * Loaded on demand by getImageData and never written by toContentValues.
    */
   private byte[] imageData;


   public static final String OBJECT_STATE_KEY = "OBJECT_STATE";


   public static final int TYPE_POLYGON = 1;
   public static final int TYPE_CIRCLE = 2;
   public static final int TYPE_POINT = 3;
   public static final int TYPE_LINE = 4;
   public static final int TYPE_MULTILINE = 5;
   public static final int TYPE_IMAGE = 6;
   public static final int TYPE_TEXT =  7;

   /**
    * Gives each new object a random UUID as its id, so two default-constructed objects never share
    * an id.
    */
   public GeoObject()
   {
      super(UUID.class);
      setId(UUID.randomUUID());
   }
   
   /**
    * Uses the given id as is, for example when rebuilding an object whose id is already known.
    */
   public GeoObject(UUID oid)
   {
      super(UUID.class);
      setId(oid);
   }
   
   public UUID getProjectOid()
   {
      return _projectOid;
   }

   public void setProjectOid(UUID _projectOid)
   {
      this._projectOid = _projectOid;
   }

   /**
    * Creates a clone of the given entity and creates a new uuid for the new clone.
    * @param cloneObject The entity to clone
    * @return The new clone.
    */
   public static GeoObject clone(GeoObject cloneObject)
   {
      // The clone gets a fresh random id, a creation time of now taken from the controller clock,
      // and is always active, whatever the source's state. The attribute cache, image data, point
      // count, main address, modifier and modification time are not copied; the clone rebuilds its
      // attributes from the copied body on its first getAttributes call.
      GeoObject clone = new GeoObject(UUID.randomUUID());
      clone.setProjectOid(cloneObject.getProjectOid());
      clone.setName(cloneObject.getName());
      clone.setDescription(cloneObject.getDescription());
      clone.setType(cloneObject.getType());
      clone.setCreatorOid(cloneObject.getCreatorOid());

      clone.setDate_created(Controller.get().clock_getCurrentTimeMillis());
      clone.setMandator_id(cloneObject.getMandator_id());
      clone.setActive(true);
      clone.setCategory_id(cloneObject.getCategory_id());

      clone.setBody(cloneObject.getBody());
      clone.setGeometry_json(cloneObject.getGeometry_json());
      clone.setSensor_json(cloneObject.getSensor_json());
      clone.setAccuracy(cloneObject.getAccuracy());
      clone.setAntenna_height(cloneObject.getAntenna_height());
      clone.setDepth(cloneObject.getDepth());
      clone.setBody(cloneObject.getBody());
      clone.setInterface_released(cloneObject.interface_released);
      clone.setRadius(cloneObject.getRadius());
      clone.setRecordingMode(cloneObject.getRecordingMode());
      clone.setRotation_degree(cloneObject.getRotation_degree());
      clone.setSlot_oid(cloneObject.getSlot_oid());
      clone.setParent_oid(cloneObject.getParent_oid());
      clone.setPoint_index_ref(cloneObject.getPoint_index_ref());

      clone.setMinLat(cloneObject.getMinLat());
      clone.setMaxLat(cloneObject.getMaxLat());
      clone.setCenterLat(cloneObject.getCenterLat());

      clone.setMinLon(cloneObject.getMinLon());
      clone.setMaxLon(cloneObject.getMaxLon());
      clone.setCenterLon(cloneObject.getCenterLon());

      clone.setCenterAlt(cloneObject.getCenterAlt());



      return clone;
   }



   
   public double getMinLat()
   {
      return _minLat;
   }


   public void setMinLat(double minLat)
   {
      this._minLat = minLat;
   }


   public double getMinLon()
   {
      return _minLon;
   }


   public void setMinLon(double minLon)
   {
      this._minLon = minLon;
   }


   public double getMaxLat()
   {
      return _maxLat;
   }


   public void setMaxLat(double maxLat)
   {
      this._maxLat = maxLat;
   }


   public double getMaxLon()
   {
      return _maxLon;
   }


   public void setMaxLon(double maxLon)
   {
      this._maxLon = maxLon;
   }


   public boolean isActive()
   {
      return active;
   }

   public void setActive(boolean active)
   {
      this.active = active;
   }

   public double getCenterAlt()
   {
      return centerAlt;
   }

   public void setCenterAlt(double centerAlt)
   {
      this.centerAlt = centerAlt;
   }

   public UUID getMain_address_oid()
   {
      return main_address_oid;
   }

   public void setMain_address_oid(UUID main_address_oid)
   {
      this.main_address_oid = main_address_oid;
   }

   public float getRotation_degree()
   {
      return rotation_degree;
   }

   public void setRotation_degree(float rotation_degree)
   {
      this.rotation_degree = rotation_degree;
   }

   public String getBody()
   {
      return body;
   }

   public void setBody(String body)
   {
      this.body = body;

   }


   /**
    * Parses body as XML and turns each child of its "attributes" node into an ObjectAttribute. The
    * cached list is replaced even when that node is missing, in which case it stays empty.
    */
   private void parseBody()
   {
      if (body != null)
      {
         kXMLElement xml = new kXMLElement();
         xml.parseString(body);
         attributes = new ArrayList<ObjectAttribute>();

         kXMLElement attrs = xml.get_kXMLNode("attributes");

         if (attrs != null)
         {
            for (kXMLElement attr : attrs.getChildren())
            {
               attributes.add(new ObjectAttribute(attr));
            }
         }
      }

   }

   public String getName()
   {
      return name;
   }

   public void setName(String name)
   {
      this.name = name;
   }

   public String getDescription()
   {
      return description;
   }

   public void setDescription(String description)
   {
      this.description = description;
   }

   public int getType()
   {
      return type;
   }

   public void setType(int type)
   {
      this.type = type;
   }

   public UUID getCreatorOid()
   {
      return creatorOid;
   }

   public void setCreatorOid(UUID creatorOid)
   {
      this.creatorOid = creatorOid;
   }

   public long getDate_created()
   {
      return date_created;
   }

   public void setDate_created(long date_created)
   {
      this.date_created = date_created;
   }

   public double getCenterLat()
   {
      return centerLat;
   }

   public void setCenterLat(double centerLat)
   {
      this.centerLat = centerLat;
   }

   public double getCenterLon()
   {
      return centerLon;
   }

   public void setCenterLon(double centerLon)
   {
      this.centerLon = centerLon;
   }

   public double getRadius()
   {
      return radius;
   }

   public void setRadius(double radius)
   {
      this.radius = radius;
   }

   /**
    * Returns a new empty list on every call.
    */
   public List<GeoPoint> getPolyPoints()
   {
      return new ArrayList<GeoPoint>();
   }

   public UUID getCategory_id()
   {
      return category_id;
   }

   public void setCategory_id(UUID category_id)
   {
      this.category_id = category_id;
   }

   public UUID getParent_oid()
   {
      return parent_oid;
   }

   public void setParent_oid(UUID parent_oid)
   {
      this.parent_oid = parent_oid;
   }

   public String getGeometry_json()
   {
      return geometry_json;
   }

   public void setGeometry_json(String geometry_json)
   {
      this.geometry_json = geometry_json;
   }

   public ArrayList<LatLng> getPolyPointLatLngs()
   {
      return new ArrayList<LatLng>();
   }

   public UUID getSlot_oid()
   {
      return slot_oid;
   }

   public void setSlot_oid(UUID slot_oid)
   {
      this.slot_oid = slot_oid;
   }


   /**
    * Both oid and original_id get the current id. Optional columns are put only when they have a
    * value: the UUID columns project_oid, main_address_oid, parent_oid, modified_by and slot_oid
    * when non-null, and the float columns when not NaN. A key missing from ContentValues is not
    * touched by an update and takes the column default on an insert.
    */
   public ContentValues toContentValues()
   {
      ContentValues cv = new ContentValues();
      cv.put("oid", UUIDHelper.UUIDToByteArray(getId()));
      cv.put("original_id", UUIDHelper.UUIDToByteArray(getId()));
      cv.put("name", name);
      cv.put("description", description);
      cv.put("type", type);
      cv.put("creator_e_oid", UUIDHelper.UUIDToByteArray(creatorOid));
      // Integer division truncates, e.g. 5500 ms is stored as 5 seconds.
      cv.put("date_created", date_created / 1000); // stored in seconds
      cv.put("mandator_id", UUIDHelper.UUIDToByteArray(mandator_id));
      cv.put("active", active);
      cv.put("center_radius", radius);
      cv.put("category_id", UUIDHelper.UUIDToByteArray(category_id));
      
      if(_projectOid != null)
      {
         cv.put("project_oid", UUIDHelper.UUIDToByteArray(_projectOid));
      }
      cv.put("body", body);
      cv.put("geometry_json", geometry_json);

      cv.put("min_lat", _minLat);
      cv.put("min_lon", _minLon);
      cv.put("max_lat", _maxLat);
      cv.put("max_lon", _maxLon);
      // Altitude of exactly 0 is treated like NaN and left out, so a row never stores a zero
      // altitude from here.
      if (centerAlt != 0 && !Double.isNaN(centerAlt))
      {
         cv.put("center_altitude", centerAlt);
      }
      cv.put("center_longitude", centerLon);
      cv.put("center_latitude", centerLat);

      cv.put("point_count", point_count);
      if (main_address_oid != null)
      {
         cv.put("main_address_oid", UUIDHelper.UUIDToByteArray(main_address_oid));
      }
      if (parent_oid != null)
      {
         cv.put("parent_oid", UUIDHelper.UUIDToByteArray(parent_oid));
      }

      // stored in seconds
      if (interface_released != 0){
         // Same truncation to seconds as date_created; skipped entirely when the field is still
         // zero.
         cv.put("interface_released", interface_released / 1000);
      }

      if(!Float.isNaN(depth))
      {
         cv.put("depth", depth);
      }

      if(!Float.isNaN(accuracy))
      {
         cv.put("accuracy", accuracy);
      }

      if (!Float.isNaN(antenna_height))
      {
         cv.put("antenna_height", antenna_height);
      }

      cv.put("sensor_json", sensor_json);
      cv.put("recording_mode", recordingMode);
      cv.put("point_index_ref", point_index_ref);

      if(modifiedBy != null)
      {
         cv.put("modified_by", UUIDHelper.UUIDToByteArray(modifiedBy));
      }

      // Unlike interface_released, written even when zero, so an unmodified object stores 0.
      cv.put("date_modified", date_modified / 1000);

      if(slot_oid != null){
         cv.put("slot_oid", UUIDHelper.UUIDToByteArray(slot_oid));
      }

      return cv;
   }
   
   @Override
   public String getEntityHistoryType()
   {
      return EntityHistoryEntry.TYPE_GEOOBJECT;
   }

   /**
    * True for point, circle and text objects; polygons, lines, multilines and images give false.
    */
   public boolean isPointType()
   {
      return this.type == TYPE_POINT || this.type == TYPE_CIRCLE || this.type == TYPE_TEXT;
   }
   
   /**
    * Get the attribute info from the body and cache it
    */
   public List<ObjectAttribute> getAttributes()
   {
      // The lazy parse runs only while the list is empty and body has text, so a body with no
      // attributes is reparsed on every call. Once the list holds entries, a later setBody does
      // not refresh it.
      if (attributes == null)
         attributes = new ArrayList<ObjectAttribute>();
      
      if (!StringHelpers.IsNullOrEmpty(body) && attributes.size() == 0)
         parseBody();
      
      return attributes;
   }

   public int getPoint_count()
   {
      return point_count;
   }

   public void setPoint_count(int point_count)
   {
      this.point_count = point_count;
   }

   /**
    * Sets values from the form info to create a usable body. 
    */
   public void setBodyFromFormInfo(FormInfo info, GeoObjectCategory obCat)
   {
      // Resetting the list first means that, when the form has no values, body is left as it was
      // and the next getAttributes parses it again.
      attributes = new ArrayList<ObjectAttribute>();
      if (info.getValues() != null && info.getValues().size() > 0)
      {
         // The outer loop runs over the category's descriptions, so the resulting attributes
         // follow the category's order, not the order of the form values. A description that
         // matches several values yields one attribute per value.
         for (ObjectAttributeDesc attrDesc : obCat.getAttributeDescriptions())
         {
            for (Value value : info.getValues())
            {
               if (value.get_vdOid().equals(attrDesc.getUuid()))
               {
                  ObjectAttribute attr = new ObjectAttribute(attrDesc, value.getValue(), value.getValue());
                  if (!TextUtils.isEmpty(value.getKey()))
                     attr.setKey(value.getKey());
                  
                  if (attrDesc.isGroup())
                  {
                     /*
                      * if there are group attributes, add them after the main attribute
                      */
                     for (ObjectAttributeDesc gAttrDesc : attrDesc.getGroupAttributes())
                     {
                        for (Value gValue : info.getValues())
                        {
                           // A group value is attached only when it belongs to the same structure
                           // as the parent value, or has no structure id at all, so repeated group
                           // entries stay with their own parent instance.
                           if (gValue.get_vdOid().equals(gAttrDesc.getUuid()) && (gValue.getStruct_oid() == null || gValue.getStruct_oid().equals(value.getId())))
                           {
                              ObjectAttribute gAttr = new ObjectAttribute(gAttrDesc, gValue.getValue(), gValue.getValue());
                              if (!TextUtils.isEmpty(gValue.getKey()))
                                 gAttr.setKey(gValue.getKey());
                              attr.addGroupAttribute(gAttr);
                           }
                        }
                     }
                     attr.setIsGroup(true);
                  }
                  attributes.add(attr);
               }

            }
         }
         
         // values that are not in the category e.g. automatic name and description
         for (Value value : info.getValues())
         {
            if (!TextUtils.isEmpty(value.getKey()) && value.getKey().equals("GEOOBJECTNAME"))
            {
               name = value.getValue();
            }
            else if (!TextUtils.isEmpty(value.getKey()) && value.getKey().equals("GEOOBJECTDESCRIPTION"))
            {
               description = value.getValue();
            }
         }

         
         
         if (attributes != null)
         {
            this.body = ObjectAttribute.getBodyFromAttributes(attributes);

            // Records the edit time in milliseconds and the current user. UUID.fromString throws
            // IllegalArgumentException if the controller's parkey is not a UUID string, after body
            // has already been rebuilt.
            date_modified = Controller.get().clock_getCurrentTimeMillis();
            modifiedBy = UUID.fromString(Controller.get().Mosys_GetParkey());
         }
      }
   }

   public UUID getMandator_id()
   {
      return mandator_id;
   }

   public void setMandator_id(UUID mandator_id)
   {
      this.mandator_id = mandator_id;
   }
   
   /**
    * Finds the matching ObjectAttribute by the desc.name in the list of attributes.
    * @param attrDesc
    */
   public ObjectAttribute getAttributeByDesc(ObjectAttributeDesc attrDesc)
   {
      // Matches on the attribute name, not the description's UUID, and returns the first match.
      // Going through getAttributes may trigger the lazy body parse.
      for (ObjectAttribute attribute : getAttributes())
      {
         if (attribute.getName().equals(attrDesc.getName()))
         {
            return attribute;
         }
      }
      
      return null;
   }
   
   /**
    * Finds the corresponding object attribute.
    * @param name
    */
   public ObjectAttribute getAttributeByName(String name)
   {
      // Exact, case-sensitive name comparison; first match wins; null when nothing matches.
      for (ObjectAttribute attr : getAttributes())
      {
         if (attr.getName().equals(name))
            return attr;
      }
      return null;
   }

   /**
    * Gets the attribute by key
    * @param key
    */
   public ObjectAttribute getAttributeByKey(String key)
   {
      for (ObjectAttribute attr : getAttributes())
      {
         // Attributes with an empty or null key are skipped, so an empty key never matches.
         if (!TextUtils.isEmpty(attr.getKey()) &&  attr.getKey().equals(key))
            return attr;
      }
      return null;
   }
   
   /**
    * Gets true if any of the given descriptions has no value on this geoobject. 
    * @param atrDescs
    */
   public boolean requireAttributeValuesForDesc(List<ObjectAttributeDesc> atrDescs)
   {
      if (getAttributes() == null)
         return true;
      
      // Stops at the first description whose attribute is missing or has an empty value. An empty
      // description list returns false.
      for (ObjectAttributeDesc desc : atrDescs)
      {
         ObjectAttribute attribute = getAttributeByDesc(desc);
         if (attribute == null || StringHelpers.IsNullOrEmpty(attribute.getValue()))
            return true;
      }
      
      return false;
   }

   /**
    * Takes the list of object attributes and merges it into the object attributes. If it merged at least one attribute
    * then it will called getBodyFromAttributes on the current attributes.
    * 
    * @param attributes The list of object attributes to merge. 
    * @return Gets true if it merged an object attribute.
    */
   public boolean mergeObjectAttributes(List<ObjectAttribute> attributes)
   {
      boolean merged = false;
      // When nothing is cached yet, the caller's list is adopted as the cache by reference, so
      // later changes the caller makes to that list show up here.
      if (getAttributes().size() == 0)
      {
         this.attributes = attributes;
         merged = true;
      }
      else
      {
         for (ObjectAttribute attribute : attributes)
         {
            // An incoming attribute whose name is unknown is appended as a new entry.
            if (getAttributeByName(attribute.getName()) == null)
            {
               getAttributes().add(attribute);
               merged = true;
            }
            else if (TextUtils.isEmpty(attribute.getKey()))
            {
               /*
                * if there is no key, then try to update the value. if same, then do nothing.
                */
               if (!attribute.getValue().equals(getAttributeByName(attribute.getName()).getValue()))
               {
                  getAttributeByName(attribute.getName()).setValue(attribute.getValue());
                  merged = true;
               }
            }
            else 
            {
               // Keyed attributes are looked up by an existing attribute whose name equals the
               // incoming key. For example, an incoming key OBJECT_STATE updates the attribute
               // named OBJECT_STATE if its value differs, and is appended if there is no such
               // attribute.
               ObjectAttribute oa = getAttributeByName(attribute.getKey());
               if (oa != null && !oa.getValue().equals(attribute.getValue()))
               {
                  oa.setValue(attribute.getValue());
                  merged = true;
               }
               else if (oa == null)
               {
                  getAttributes().add(attribute);
                  merged = true;
               }
            }
         }
      }

      // Body is rebuilt only when something changed, so a merge with no changes leaves body
      // untouched.
      if (merged)
      {
         this.body = ObjectAttribute.getBodyFromAttributes(getAttributes());
      }
      return merged;

   }
   
   /**
    * Looks for string <code>name="attr.name"</code> in geoObject's body and returns the value of the matching attribute if found. 
    * @param attr
    */
   public String getObjectAttributeValue(ObjectAttributeDesc attr)
   {
      // A plain text search on the body avoids parsing when the attribute name is not present. The
      // attribute is then matched by name through getAttributeByDesc, and an empty value is
      // reported as null.
      if (!TextUtils.isEmpty(body) && body.contains("name=\""+ attr.getName()+"\""))
      {
         ObjectAttribute objAttr = getAttributeByDesc(attr); 
         if (objAttr != null && !TextUtils.isEmpty(objAttr.getValue()))
            return objAttr.getValue();
      }
      return null;
   }

   /**
    * Gets the raw image data, loaded from the database on first access.
    */
   public byte[] getImageData() {
      // Cached after the first load; if the DAO returns null, the next call queries it again.
      if (imageData == null)
         imageData = DaoFactory.getInstance().createGeoObjectDao().loadImageBitmap(this);
      return imageData;
   }

   public boolean isImageType() {
      return type == TYPE_IMAGE;
   }

   /**
    * Keeps only the attributes matching the given descriptions and rebuilds the body from them. 
    */
   public void changeObjectAttributes(List<ObjectAttributeDesc> attrDesc)
   {
      if (attrDesc != null) {
         List<ObjectAttribute> modAttributes = new ArrayList<>();
         // The new list follows the order of the given descriptions and drops every attribute
         // without a matching description. An empty description list clears all attributes and
         // rebuilds an empty body, while a null list changes nothing.
         for (ObjectAttributeDesc desc : attrDesc) {
            ObjectAttribute attr = getAttributeByDesc(desc);
            if (attr != null)
               modAttributes.add(getAttributeByDesc(desc));
         }
         this.attributes = modAttributes;
         this.body = ObjectAttribute.getBodyFromAttributes(getAttributes());
      }

   }

   /**
    * Gets the key of the object state attribute.
    */
   public String getStateColorAttribute()
   {
      // Looks up the attribute named OBJECT_STATE and returns its key, which carries the state;
      // null when there is no such attribute.
      ObjectAttribute attribute = getAttributeByName(OBJECT_STATE_KEY);
      if (attribute != null)
         return attribute.getKey();
      return null;
   }

   /**
    * Gets the object attribute of object status.
    */
   public ObjectAttribute getAttributeObjectState()
   {
      return getAttributeByName(OBJECT_STATE_KEY);
   }

   public void setInterface_released(long interface_released) {
      this.interface_released = interface_released;
   }

   public float getDepth()
   {
      return this.depth;
   }

   public void setDepth(float depth)
   {
      this.depth = depth;
   }

   public float getAccuracy()
   {
      return this.accuracy;
   }

   public void setAccuracy(float accuracy)
   {
      this.accuracy = accuracy;
   }

   public float getAntenna_height()
   {
      return this.antenna_height;
   }

   public void setAntenna_height(float antenna_height)
   {
      this.antenna_height = antenna_height;
   }

   public String getSensor_json()
   {
      return this.sensor_json;
   }

   public void setSensor_json(String sensor_json){
      this.sensor_json = sensor_json;
   }

   public String getRecordingMode() {
      return recordingMode;
   }

   public void setRecordingMode(String recordingMode) {
      this.recordingMode = recordingMode;
   }

   public int getPoint_index_ref()
   {
      return this.point_index_ref;
   }

   public void setPoint_index_ref(int point_index_ref)
   {
      this.point_index_ref = point_index_ref;
   }

   public long getDate_modified()
   {
      return date_modified;
   }

   public void setDate_modified(long date_modified) {
      this.date_modified = date_modified;
   }

   public UUID getModifiedBy() {
      return modifiedBy;
   }

   public void setModifiedBy(UUID modifiedBy) {
      this.modifiedBy = modifiedBy;
   }

   /**
    * Copies the geometry of the given object to this GeoObject.
    */
   public void copyGeometrie(GeoObject object) {

      // Copies only geometry-related fields: JSON, center, recording mode and bounding box. Type,
      // radius, point count and rotation stay as they were.
      setGeometry_json(object.getGeometry_json());

      setCenterAlt(object.getCenterAlt());
      setCenterLat(object.getCenterLat());
      setCenterLon(object.getCenterLon());

      setRecordingMode(object.getRecordingMode());

      setMaxLat(object.getMaxLat());
      setMinLat(object.getMinLat());
      setMinLon(object.getMinLon());
      setMaxLon(object.getMaxLon());
   }

   public boolean isValidCoordinate()
   {
      // A freshly constructed object has all bounds at zero and so counts as invalid; a box whose
      // minimum or maximum latitude is exactly 0 does too.
      return _maxLat != 0 && _minLat != 0;
   }

   /**
    * Build the string, off all device names that were used to record the geometries.
    * The device names were store in the sensor json objects with the key "deviceType".
    * Multiple entries are sperated by a comma.
    * @return The string of recording devices.
    */
   public String getRecordingDeviceType(){

      List<String> deviceTypes = new ArrayList<>();

      // Expects sensor_json to be a JSON array of objects; e.g.
      // [{"deviceType":"A"},{"deviceType":"B"}] yields "A,B".
      if(!TextUtils.isEmpty(sensor_json)){

         try {
            JSONArray sensorArray = new JSONArray(sensor_json);

            for(int index = 0; index < sensorArray.length(); ++index){

               JSONObject object = sensorArray.getJSONObject(index);

               // getString throws JSONException when an entry lacks the key. The catch then ends
               // the loop, so entries after it are skipped while earlier ones are kept.
               String deviceType = object.getString("deviceType");
               if(!TextUtils.isEmpty(deviceType)){

                  deviceTypes.add(deviceType);
               }
            }
         } catch (JSONException e) {
            e.printStackTrace();
         }
      }

      // Returns an empty string when sensor_json is empty, is malformed, or has no device types.
      return String.join(",", deviceTypes);
   }

   /**
    * Gets the geometry type as string.
    */
   public String getFeatureTypeAsString(){

      String result;
      // Maps each TYPE_ constant to its display label; any other value, including the default 0 of
      // an unset type, gives "Undefined".
      switch (type){
         case GeoObject.TYPE_POLYGON:
            result = "Polygone";
            break;
         case GeoObject.TYPE_CIRCLE:
            result = "Circle";
            break;
         case GeoObject.TYPE_POINT:
            result = "Point";
            break;
         case GeoObject.TYPE_LINE:
            result = "Line";
            break;
         case GeoObject.TYPE_MULTILINE:
            result = "Multiline";
            break;
         case GeoObject.TYPE_IMAGE:
            result = "Image";
            break;
         case GeoObject.TYPE_TEXT:
            result = "Text";
            break;
         default:
            result = "Undefined";
            break;
      }
      return result;
   }
}
