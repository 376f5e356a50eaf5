/*
 * Reads and writes GeoObject rows in a SQLite table, turning cursor rows into GeoObject instances
 * in getObject and handing writes to the AbstractDao base through save and entityToContentValues.
 * The query methods build SQL where clauses from an active flag, project and category UUID
 * filters, creator and bounding-box overlap tests, then pass them to the inherited get methods.
 * Aggregate lookups (bounds, counts, point sums, distinct ids, image bytes) run raw SQL on
 * getDbInternal(), close the cursor in a finally block and log errors instead of throwing. Every
 * query reads the table named by getTableName, so an alternative table name redirects all of them
 * at once.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectSearchable;
import cydania.g360.cydania.construction.BoundingBox;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Entities are keyed by UUID; ids are stored as blobs and converted with UUIDHelper when rows are
 * read.
 */
public class GeoObjectDao extends AbstractDao<GeoObject, UUID> {

    @Override
    protected String getTableName() {

        // A non-empty alternative name takes priority, so every query in this class, including the
        // raw SQL ones, then targets that table instead of "GeoObject".
        if (!TextUtils.isEmpty(getAlternativeTableName()))
            return getAlternativeTableName();

        return "GeoObject";
    }

    @Override
    protected GeoObject getObject(Cursor cursor) {

        // Columns that every row must have are read without a presence check; getColumnIndex
        // returns -1 for a missing column, which then fails in the getter, so the table must carry
        // oid, name, description, type, the center, bounds, date_created, body, point_count and
        // mandator_id.
        GeoObject ret = new GeoObject(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("oid"))));
        ret.setName(cursor.getString(cursor.getColumnIndex("name")));
        ret.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        ret.setType(cursor.getInt(cursor.getColumnIndex("type")));
        ret.setCenterLat(cursor.getDouble(cursor.getColumnIndex("center_latitude")));
        ret.setCenterLon(cursor.getDouble(cursor.getColumnIndex("center_longitude")));
        // Only the column's presence is checked here, not a NULL value, unlike the optional
        // columns below, which go through isColumnAvailableAndNotNull.
        if (cursor.getColumnIndex("center_altitude") != -1)
            ret.setCenterAlt(cursor.getDouble(cursor
                    .getColumnIndex("center_altitude")));
        if(isColumnAvailableAndNotNull("geometry_json", cursor)){
            ret.setGeometry_json(cursor.getString(cursor.getColumnIndex("geometry_json")));
        }
        if(isColumnAvailableAndNotNull("category_id", cursor)){
            ret.setCategory_id(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("category_id"))));
        }
        if(isColumnAvailableAndNotNull("project_oid", cursor)){
            ret.setProjectOid(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("project_oid"))));
        }
        ret.setCenterLat(cursor.getDouble(cursor.getColumnIndex("center_latitude")));
        ret.setCenterLon(cursor.getDouble(cursor.getColumnIndex("center_longitude")));
        ret.setRadius(cursor.getDouble(cursor.getColumnIndex("center_radius")));
        ret.setMaxLat(cursor.getDouble(cursor.getColumnIndex("max_lat")));
        ret.setMinLat(cursor.getDouble(cursor.getColumnIndex("min_lat")));
        ret.setMaxLon(cursor.getDouble(cursor.getColumnIndex("max_lon")));
        ret.setMinLon(cursor.getDouble(cursor.getColumnIndex("min_lon")));
        if(isColumnAvailableAndNotNull("creator_e_oid", cursor)){
            ret.setCreatorOid(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("creator_e_oid"))));
        }
        // The stored value is multiplied by 1000 before it is set, so a stored 5 becomes 5000;
        // date_modified and interface_released are scaled the same way.
        ret.setDate_created(cursor.getLong(cursor.getColumnIndex("date_created")) * 1000);
        ret.setBody(cursor.getString(cursor.getColumnIndex("body")));
        ret.setPoint_count(cursor.getInt(cursor.getColumnIndex("point_count")));
        ret.setMandator_id(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("mandator_id"))));
        // A table without an active column yields false, so objects from such a table count as
        // inactive.
        ret.setActive(cursor.getColumnIndex("active") != -1 && cursor.getInt(cursor.getColumnIndex("active")) == 1);
        if(isColumnAvailableAndNotNull("main_address_oid", cursor)){
            ret.setMain_address_oid(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("main_address_oid"))));
        }
        if(isColumnAvailableAndNotNull("rotation_degree", cursor)){
            ret.setRotation_degree(cursor.getFloat(cursor.getColumnIndex("rotation_degree")));
        }
        if(isColumnAvailableAndNotNull("parent_oid", cursor)){
            ret.setParent_oid(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("parent_oid"))));
        }
        if(isColumnAvailableAndNotNull("interface_released", cursor)){
            ret.setInterface_released(cursor.getLong(cursor.getColumnIndex("interface_released")) * 1000);
        }
        // The accuracy, antenna height, recording mode and point index columns are read only when
        // depth is present and not NULL, and then without their own checks, so those columns must
        // exist whenever depth does.
        if (isColumnAvailableAndNotNull("depth", cursor)) {
            ret.setDepth(cursor.getFloat(cursor.getColumnIndex("depth")));
            ret.setAccuracy(cursor.getFloat(cursor.getColumnIndex("accuracy")));
            ret.setAntenna_height(cursor.getFloat(cursor.getColumnIndex("antenna_height")));
            if(isColumnAvailableAndNotNull("sensor_json", cursor)) {
                ret.setSensor_json(cursor.getString(cursor.getColumnIndex("sensor_json")));
            }
            ret.setRecordingMode(cursor.getString(cursor.getColumnIndex("recording_mode")));
            ret.setPoint_index_ref(cursor.getInt(cursor.getColumnIndex("point_index_ref")));
        }
        if (isColumnAvailableAndNotNull("modified_by", cursor))
            ret.setModifiedBy(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("modified_by"))));
        if (isColumnAvailableAndNotNull("date_modified", cursor))
            ret.setDate_modified(cursor.getLong(cursor.getColumnIndex("date_modified")) * 1000);
        if (isColumnAvailableAndNotNull("slot_oid", cursor))
            ret.setSlot_oid(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("slot_oid"))));

        return ret;
    }

    /**
     * Stamps interface_released before delegating the write to the base class: the current clock
     * time when the column exists, otherwise 0.
     */
    @Override
    public int save(GeoObject geoObject)
    {
        // if given Filed exists, set "interface released" to current time
        final String riColumn = "[interface_released]";

        // Any exception from the column check or the clock is swallowed, which leaves
        // interface_released at whatever the entity already held, and the save still goes ahead.
        try {
            if (checkColumnExists(riColumn))
                geoObject.setInterface_released(Controller.get().clock_getCurrentTimeMillis());
            else
                geoObject.setInterface_released(0);
        }catch (Exception ex) {};

        return super.save(geoObject);
    }

    @Override
    protected ContentValues entityToContentValues(GeoObject entity) {
        return entity.toContentValues();
    }

    /**
     * Restricts to objects whose creator_e_oid equals the parkey from Controller, which is parsed
     * with UUID.fromString and throws if it is not a valid UUID string, and to the given category;
     * the newest by date_created is the first row.
     */
    public GeoObject getNewestFromCategory(UUID category_id){
        String whereClause = getUUIDsInListClause("creator_e_oid", EntityHelper.entityToList(UUID.fromString(Controller.get().Mosys_GetParkey()))) +
                " AND " +
                getUUIDsInListClause("category_id", EntityHelper.entityToList(category_id));

        List<GeoObject> geoObjectList = get(whereClause, "date_created desc", 0);

        // An empty result gives null, so callers must handle the case of no matching object.
        if(geoObjectList.size() > 0){
            return geoObjectList.get(0);
        } else return null;
    }

    public GeoObject getLastModifiedFromCategory(UUID category_id){
        String whereClause = getUUIDsInListClause("creator_e_oid", EntityHelper.entityToList(UUID.fromString(Controller.get().Mosys_GetParkey()))) +
                " AND " +
                getUUIDsInListClause("category_id", EntityHelper.entityToList(category_id));

        // Leaves out rows never modified, where modified_by is NULL or an empty string, so
        // ordering by date_modified only ranks objects that have a modifier.
        whereClause += " AND modified_by IS NOT NULL AND modified_by != \"\"";

        List<GeoObject> geoObjectList = get(whereClause, "date_modified desc", 0);


        if(geoObjectList.size() > 0){
            return geoObjectList.get(0);
        } else return null;
    }

    /**
     * The shorter overloads fill in no category filter and/or showInactive false and defer to the
     * five-argument version.
     */
    public List<GeoObject> getFiltered(BoundingBox boundingBox, UUID project_id, int limit) {
       return getFiltered(boundingBox, project_id, null, limit, false);
    }

    public List<GeoObject> getFiltered(BoundingBox boundingBox, UUID project_id, List<UUID> categories, int limit) {
        return getFiltered(boundingBox, project_id, categories, limit, false);
    }

    public List<GeoObject> getFiltered(BoundingBox boundingBox, UUID project_id, int limit, boolean showInactive) {
        return getFiltered(boundingBox, project_id, null, limit, showInactive);
    }

    /**
     * Each optional filter is appended with a leading " AND", and a leading one is stripped at the
     * end. With showInactive true and only a project given, the clause " AND project..." becomes "
     * project...". With showInactive true and nothing else set, an empty clause is passed to get.
     */
    public List<GeoObject> getFiltered(BoundingBox boundingBox, UUID project_id, List<UUID> categories, int limit, boolean showInactive) {
        String whereClause = showInactive ? "" : " active = 1";
        if (project_id != null)
            whereClause += " AND " + getUUIDsInListClause("project_oid", EntityHelper.entityToList(project_id));
        // An empty category list is treated the same as null and adds no filter.
        if (categories != null && categories.size() > 0)
            whereClause += " AND " + getUUIDsInListClause("category_id", categories);
        if (boundingBox != null) {
            // X is compared with longitude and Y with latitude: the top-left corner gives the min
            // longitude and max latitude, the bottom-right the max longitude and min latitude.
            Double minX = boundingBox.getTopLeft().X;
            Double maxX = boundingBox.getBottomRight().X;
            Double minY = boundingBox.getBottomRight().Y;
            Double maxY = boundingBox.getTopLeft().Y;

            // The box filter is skipped if any corner component is null, so a partly filled box
            // returns unfiltered results rather than failing.
            if (minX != null && minY != null && maxX != null && maxY != null) {
                // An overlap test, not containment: an object matches when its own lat/lon box
                // intersects the query box. Locale.ENGLISH keeps '.' as the decimal separator, and
                // %f writes six decimals, so 13.4 becomes 13.400000.
                whereClause += " AND " +
                        String.format(Locale.ENGLISH, "max_lon >= %f AND min_lon <= %f AND max_lat >= %f AND min_lat <= %f", minX, maxX, minY, maxY);
            }
        }

        if (whereClause.startsWith(" AND"))
            whereClause = whereClause.substring(4);

        // A limit of 0 means no limit and uses the single-argument get.
        return limit != 0 ? get(whereClause, null, limit) : get(whereClause);
    }

    /**
     * Selects GeoObjects whose oid is mapped, via basemap_id_to_oid, to an id in basemap_index
     * whose min/max X/Y box overlaps the query box. The spatial test runs against basemap_index
     * and not against this table's own bound columns.
     */
    public List<GeoObject> getRTreeFiltered(BoundingBox boundingBox, int limit) {
        // Joined from basemap_index & basemap_id_to_oid where ids and boundingbox brings the oids back in subquery

        String whereClause = "oid in (select basemap_id_to_oid.oid from basemap_id_to_oid, basemap_index where basemap_id_to_oid.id = basemap_index.id";
        if (boundingBox != null) {
            Double minX = boundingBox.getTopLeft().X;
            Double maxX = boundingBox.getBottomRight().X;
            Double minY = boundingBox.getBottomRight().Y;
            Double maxY = boundingBox.getTopLeft().Y;

            if (minX != null && minY != null && maxX != null && maxY != null) {
                whereClause += " AND " +
                        String.format(Locale.ENGLISH, "basemap_index.maxX >= %f AND basemap_index.minX <= %f AND basemap_index.maxY >= %f AND basemap_index.minY <= %f", minX, maxX, minY, maxY);
            }
        }
        // Closes the subquery opened in the initial clause; it is appended whether or not a box
        // filter was added, so the SQL stays balanced.
        whereClause += ")";

        return get(whereClause, limit);
    }

    /**
     * Diagnostic dump that logs the rows for id 1 from basemap_index and basemap_id_to_oid and the
     * bounds of the matching BaseMap rows; it returns nothing and only logs on error.
     */
    public void checkRTreeIndex() {
        Cursor c = null;
        long before = System.currentTimeMillis();
        try {
            String sql = String.format("Select * From basemap_index where id = 1");
            c = getDbInternal().rawQuery(sql, null);

            while (c.moveToNext()) {
                String erg = "";

                //get all columns back
                for(int i = 0; i< c.getColumnCount(); i++)
                    erg += c.getString(i)+" ";

                Logger.info("BASEMAP INDEX TABLE RESULT: "+erg);
            }
            // The cursor is closed before being reassigned, because the finally block can only
            // close the last one.
            c.close();
            sql = String.format("Select * From basemap_id_to_oid where id = 1");
            c = getDbInternal().rawQuery(sql, null);

            while (c.moveToNext()) {
                // Assumes basemap_id_to_oid has an integer id in column 0 and a UUID blob in
                // column 1.
                String erg = "" + c.getInt(0)+" "+UUIDHelper.ByteArrayToUUID(c.getBlob(1));

                Logger.info("BASEMAP INDEX TABLE RESULT: "+erg);
            }
            c.close();
            c = getDbInternal().rawQuery("select min_lat,min_lon,max_lat,max_lon from BaseMap where oid in (select oid from basemap_id_to_oid where id = 1)", null);

            while (c.moveToNext()) {
                String erg = "";
                for(int i = 0; i< c.getColumnCount(); i++)
                    erg += c.getString(i)+" ";
                Logger.info("BASEMAP INDEX TABLE RESULT: "+erg);
            }

        }
        catch (Exception ex) {
            Logger.error("Error executing get() method.", ex);
        }
        finally {
            if (c != null)
                c.close();
        }
    }

    /**
     * Joins each type-1 object with its GeoPoint rows, aliasing the point oid as gp_oid so it does
     * not clash with go.oid; how getRaw assembles the joined rows is decided in the base class.
     */
    public List<GeoObject> getPolygons() {
        return getRaw("Select " +
                "go.oid, go.name, go.description, " +
                "go.type, " +
                "gp.oid AS gp_oid, gp.latitude, gp.longitude, " +
                "gp.go_oid, gp.rank " +
                "from GeoObject go, GeoPoint gp " +
                "where go.type=1 " +
                "and go.oid=gp.go_oid " +
                "order by go.go_oid, gp.rank");
    }

    /**
     * Collects each distinct non-null project_oid among active objects; on a query error the list
     * gathered so far is returned, possibly empty.
     */
    public List<UUID> getProject_oids() {
        List<UUID> oid_bytes = new ArrayList<>();
        String sql = "select distinct project_oid from " + getTableName() +
                     " where project_oid is not null AND active = 1";

        long before = System.currentTimeMillis();
        Cursor c = null;
        try {
            c = getDbInternal().rawQuery(sql, null);

            if (c.moveToFirst()) {
                do {
                    oid_bytes.add(UUIDHelper.ByteArrayToUUID(c.getBlob(0)));
                } while (c.moveToNext());
            }
        }
        catch (Exception ex) {
            Logger.error("Error executing getRaw() method.", ex);
        }
        finally {
            if (c != null)
                c.close();
        }

        return oid_bytes;
    }

    /**
     * Same pattern as getProject_oids, for category ids, with an optional project filter that is
     * left out when project_oid is null.
     */
    public List<UUID> getCategor_ids(UUID project_oid) {
        List<UUID> oid_bytes = new ArrayList<>();
        String sql = "select distinct category_id from " + getTableName() +
                " where category_id not null AND active = 1 ";
        sql += project_oid != null ? " AND " + getUUIDsInListClause("project_oid",
                EntityHelper.entityToList(project_oid)) : "";

        long before = System.currentTimeMillis();
        Cursor c = null;
        try {
            c = getDbInternal().rawQuery(sql, null);

            if (c.moveToFirst()) {
                do {
                    oid_bytes.add(UUIDHelper.ByteArrayToUUID(c.getBlob(0)));
                } while (c.moveToNext());
            }
        }
        catch (Exception ex) {
            Logger.error("Error executing getRaw() method.", ex);
        }
        finally {
            if (c != null)
                c.close();
        }
        return oid_bytes;
    }

    /**
     * Circles are the rows with type 2, without any active filter.
     */
    public List<GeoObject> getCircles() {
        return get("type=2");
    }

    /**
     * An aggregate query with no GROUP BY returns exactly one row even when nothing matches, so a
     * box is built unless the query throws, in which case null is returned.
     */
    public BoundingBox getProjectBounds(UUID project_oid) {
        String sql = "select MAX(max_lat), MAX(max_lon), MIN(min_lat), MIN(min_lon) from " + getTableName() +
                     " where active = 1 AND " + getUUIDsInListClause("project_oid", EntityHelper.entityToList(project_oid));

        long before = System.currentTimeMillis();
        BoundingBox boundingBox = null;
        Cursor c = null;

        try {
            c = getDbInternal().rawQuery(sql, null);

            if (c.moveToFirst()) {
                double maxLat = c.getDouble(0);
                double maxLon = c.getDouble(1);
                double minLat = c.getDouble(2);
                double minLon = c.getDouble(3);

                // Packs the extremes the way getFiltered reads them: top-left holds (min lon, max
                // lat) and bottom-right holds (max lon, min lat), so the result can be passed
                // straight back as a filter.
                Coordinate coord_min = new Coordinate(minLon, maxLat);
                Coordinate coord_max = new Coordinate(maxLon, minLat);

                boundingBox = new BoundingBox(coord_min, coord_max);
            }
        }
        catch (Exception ex) {
            Logger.error("Error executing getRaw() method.", ex);
        }
        finally {
            if (c != null)
                c.close();
        }
        Logger.info("QUERY " + getTableName(), " DURATION: " +
                (System.currentTimeMillis() - before) + " RAW QUERY: " + sql);

        return boundingBox;
    }

    /**
     * With a project the count covers active objects of that project in this table; with a null
     * project it counts every row of basemap_index instead.
     */
    public int countObjectsForProject(UUID project_oid) {
        String sql = project_oid != null ?
                "select count(*) from " + getTableName() + " where active = 1 AND " +
                getUUIDsInListClause("project_oid", EntityHelper.entityToList(project_oid)) :
                "select count(*)from basemap_index";

        long before = System.currentTimeMillis();
        int count = 0;
        Cursor c = null;
        try {
            c = getDbInternal().rawQuery(sql, null);

            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        }
        catch (Exception ex) {
            Logger.error("Error executing getRaw() method.", ex);
        }
        finally {
            if (c != null)
                c.close();
        }
        Logger.info("QUERY " + getTableName(), " DURATION: " +
                (System.currentTimeMillis() - before) + " RAW QUERY: " + sql);

        return count;
    }

    /**
     * Sums point_count over active objects, across every project when project_oid is null; errors
     * leave the result at 0.
     */
    public int countPointsForProject(UUID project_oid) {
        String sql = "select SUM(point_count) from " + getTableName() +
                     " where active = 1";

        sql += project_oid != null ? " AND " + getUUIDsInListClause("project_oid",
                EntityHelper.entityToList(project_oid)) : "";

        long before = System.currentTimeMillis();
        int count = 0;
        Cursor c = null;
        try {
            c = getDbInternal().rawQuery(sql, null);

            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        }
        catch (Exception ex) {
            Logger.error("Error executing getRaw() method.", ex);
        }
        finally {
            if (c != null)
                c.close();
        }
        Logger.info("QUERY " + getTableName(), " DURATION: " +
                (System.currentTimeMillis() - before) + " RAW QUERY: " + sql);

        return count;
    }

    public int countObjectsForCategory(UUID cat_id, UUID project_id) {
        return countObjectsForCategory(cat_id, project_id, -1);
    }

    /**
     * A type of -1 means any type; other values add an exact type match, e.g. 2 restricts the
     * count to circles.
     */
    public int countObjectsForCategory(UUID cat_id, UUID project_id, int type) {
        String sql = "select count(1) from " + getTableName() +
                     " where active = 1 AND " +
                     getUUIDsInListClause("category_id", EntityHelper.entityToList(cat_id)) +
                     " AND " +
                     getUUIDsInListClause("project_oid", EntityHelper.entityToList(project_id));
        if (type != -1)
            sql += " AND type = " + type;

        long before = System.currentTimeMillis();
        int count = 0;

        Cursor c = null;
        try {
            c = getDbInternal().rawQuery(sql, null);

            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        }
        catch (Exception ex) {
            Logger.error("Error executing getRaw() method.", ex);
        }
        finally {
            if (c != null)
                c.close();
        }
        Logger.info("QUERY " + getTableName(), " DURATION: " + (System.currentTimeMillis() - before) + " RAW QUERY: " + sql);

        return count;
    }

    public int countPointsForCategory(UUID cat_id, UUID project_id) {
        String sql = "select SUM(point_count) from " + getTableName() +
                     " where active = 1 AND " +
                     getUUIDsInListClause("category_id", EntityHelper.entityToList(cat_id)) +
                     " AND " +
                     getUUIDsInListClause("project_oid", EntityHelper.entityToList(project_id));

        long before = System.currentTimeMillis();
        int count = 0;
        Cursor c = null;
        try {
            c = getDbInternal().rawQuery(sql, null);

            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        }
        catch (Exception ex) {
            Logger.error("Error executing getRaw() method.", ex);
        }
        finally {
            if (c != null)
                c.close();
        }
        Logger.info("QUERY " + getTableName(), " DURATION: " +
                (System.currentTimeMillis() - before) + " RAW QUERY: " + sql);

        return count;
    }

    /**
     * Builds search entries of body text and oid string for active rows, matching the category_id
     * column against the given string through getInListClause; rows with an empty or null body are
     * skipped.
     */
    public List<GeoObjectSearchable> getSearchables(String project_oid) {
        List<GeoObjectSearchable> searchables = new ArrayList<>();
        String sql = "select body, oid from " + getTableName() +
                     " where active = 1 AND " +
                     getInListClause("category_id", EntityHelper.entityToList(project_oid));

        Cursor c = null;
        try {
            c = getDbInternal().rawQuery(sql, null);

            if (c.moveToFirst()) {
                do {
                    String id = UUIDHelper.ByteArrayToString(c.getBlob(c.getColumnIndex("oid")));
                    String body = c.getString(c.getColumnIndex("body"));

                    if (!TextUtils.isEmpty(body))
                        searchables.add(new GeoObjectSearchable(body, id));

                } while (c.moveToNext());
            }
        }
        catch (Exception ex) {
            Logger.error("Error executing getRaw() method.", ex);
        }
        finally {
            if (c != null)
                c.close();
        }

        return searchables;
    }

    /**
     * image_data is not read by getObject, so the image bytes are fetched on demand here; the
     * result is null when no row matches or the query fails.
     */
    public byte[] loadImageBitmap(GeoObject geoObj) {
        String sql = "select image_data from " + getTableName() +
                " where " + getUUIDsInListClause("oid", EntityHelper.entityToList(geoObj.getId()));

        long before = System.currentTimeMillis();
        byte[] binary = null;
        Cursor c = null;
        try {
            c = getDbInternal().rawQuery(sql, null);

            if (c.moveToFirst()) {
                binary = c.getBlob(c.getColumnIndex("image_data"));
            }
        }
        catch (Exception ex) {
            Logger.error("Error executing getRaw() method.", ex);
        }
        finally {
            if (c != null)
                c.close();
        }
        // The logged size uses integer division, so 2500 bytes shows as 2 kb and anything under
        // 1024 bytes as 0 kb.
        Logger.info("QUERY " + getTableName(),
                " DURATION: " + (System.currentTimeMillis() - before) + " RAW QUERY: " + sql
                        + (binary != null ? " SIZE: " + binary.length / 1024 + " kb" : ""));

        return binary;
    }

    /**
     * Active objects of one project created by the given parkey, newest first, with amount passed
     * to get as the row limit.
     */
    public List<GeoObject> getLatestCreatedObject(UUID project_oid, UUID parkey, int amount){
        String whereClause = "active = 1 AND " +
                getUUIDsInListClause("project_oid", EntityHelper.entityToList(project_oid)) + " AND " +
                getUUIDsInListClause("creator_e_oid", EntityHelper.entityToList(parkey));

        return get(whereClause, "date_created desc", amount);
    }
}
