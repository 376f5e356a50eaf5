/*
 * Provides a generic base for data-access objects that read and write one SQLite table of entities
 * through MosysDB, plus static helpers for schema checks and SQL IN-clause building. Subclasses
 * supply the table name, a row-to-entity mapping (getObject) and an entity-to-ContentValues
 * mapping; reads such as getAll, getById and getByGuids all end in get(where, sortColumn,
 * rowLimit), which builds the SELECT and maps each row. Instance operations go through
 * getDbInternal, which uses the database named by alternativeDataBaseName when that handler is
 * registered and otherwise the default "MosysController" database. Static helpers and the
 * transaction methods always use the default database. save() assigns a fresh id when the entity
 * has none, notifies DaoFactory.saveListener, and then inserts or updates depending on whether the
 * id was missing.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.db.StatisticLogHandler;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.db.DBException;
import dravaria.android.aMobis.db.MosysDB;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

public abstract class AbstractDao<T extends AbstractMomentEntity, TId extends Serializable> {

    /**
     * Field names and string values differ in places (MOSYS_TASKSLOT is "Resource2TaskSlot",
     * MOSYS_PROJECTENTRY is "ProjectTimeEntry", MOSYS_TASKCOMMENT is "TaskSlotComment"), so read
     * the value rather than inferring it from the field name.
     */
    public static final String MOSYS_ACTIVITY = "Activity";
    public static final String MOSYS_ADDRESS = "Address";
    public static final String MOSYS_CHAT_GROUP = "ChatGroup";
    public static final String MOSYS_CHAT_GROUP_RESOLUTION = "ChatGroupResolution";
    public static final String MOSYS_CHAT_MESSAGE = "ChatMsg";
    public static final String MOSYS_CHAT_MESSAGE_RECEIVER = "ChatMsgReceiver";
    public static final String MOSYS_CONTACT = "Contact";
    public static final String MOSYS_DRIVERASSIGNMENT = "DriverAssignment";
    public static final String MOSYS_GEOOBJECT = "GeoObject";
    public static final String MOSYS_GEOOBJECTCATEGORY = "GeoObjectCategory";
    public static final String MOSYS_GEOPOINT = "GeoPoint";
    public static final String MOSYS_IDENTIFIER = "Identifier";
    public static final String MOSYS_IDENTIFIERASSIGNMENT = "IdentifierAssignment";
    public static final String MOSYS_LOGIN = "Login";
    public static final String MOSYS_LOGININFO = "LoginInfo";
    public static final String MOSYS_NTRIPSETTINGS = "NtripSettings";
    public static final String MOSYS_PROJECT = "Project";
    public static final String MOSYS_PROJECT2USER = "Project2User";
    public static final String MOSYS_PROJECTENTRY = "ProjectTimeEntry";
    public static final String MOSYS_PROJECTTYPE = "ProjectType";
    public static final String MOSYS_RESOURCE = "Resource";
    public static final String MOSYS_RESOURCE2GROUP = "Resource2Group";
    public static final String MOSYS_RESOURCEGROUP = "ResourceGroup";
    public static final String MOSYS_RESOURCEPOSITIONLINK = "ResourcePositionLink";
    public static final String MOSYS_RESOURCETYPE = "ResourceType";
    public static final String MOSYS_TASK = "Task";
    public static final String MOSYS_TASK2CHECKLIST = "Task2Checklist";
    public static final String MOSYS_TASKACTIVITY = "TaskActivity";
    public static final String MOSYS_TASKACTIVITYENTRY = "TaskActivityEntry";
    public static final String MOSYS_TASKDESCRIPTION = "TaskDescription";
    public static final String MOSYS_TASKSLOT = "Resource2TaskSlot";
    public static final String MOSYS_TASKSLOTARTICLE = "TaskSlotArticle";
    public static final String MOSYS_TASKSLOTRESOURCE = "TaskSlotResource";
    public static final String MOSYS_TASKSLOTSTATEHISTORY = "TaskSlotStateHistory";
    public static final String MOSYS_TEXTLOOKUP = "TextLookup";
    public static final String MOSYS_TIMEZONE_ASSIGNMENT = "TimezoneAssignment";
    public static final String MOSYS_TOUR = "Tour";
    public static final String MOSYS_VALUECHECKITEM = "ValueCheckItem";
    public static final String MOSYS_CHECKLIST = "CheckList";
    public static final String MOSYS_CHECKLISTITEM = "CheckListItem";
    public static final String MOSYS_STATE = "State";
    public static final String MOSYS_TASKCOMMENT = "TaskSlotComment";
    public static final String MOSYS_WORKINGTIMEMODEL = "WorkingTimeModel";
    public static final String MOSYS_WORKINGTIMEMODELASSIGNMENT = "WorkingTimeModelAssignment";
    public static final String MOSYS_MAPSERVICE = "MapService";
    public static final String MOSYS_MAPCONNECTION = "MapConnection";
    public static final String MOSYS_MBTILES = "Mbtile";
    public static final String MOSYS_PROJECT2MAPSERVICE = "Project2MapService";
    public static final String MOSYS_PROJECT2MBTILES = "Project2Mbtile";
    public static final String MOSYS_ENTITYHISTORY = "EntityHistory";
    public static final String MOSYS_MANDATOR = "Mandator";
    public static final String MOSYS_ENTITYBLOB = "EntityBlob";
    public static final String MOSYS_ENTITYBLOBCONTENT = "EntityBlobContent";
    public static final String MOSYS_DYNAMIC_VALUE = "DynamicValue";
    public static final String MOSYS_STATISTIC_LOG = "StatisticLog";
    public static final String MOSYS_FORMINSTANCE = "FormInstance";
    public static final String MOSYS_VALUE = "Value";
    public static final String MOSYS_VALBINARY = "ValueBinary";

    public static final String MOSYS_ABSENCE = "Absence";
    public static final String MOSYS_ABSENCETYPE = "AbsenceType";
    public static final String MOSYS_HOLIDAY = "Holiday";

    /**
     * Uppercased once at class initialisation, giving "ABSTRACTDAO".
     */
    public static final String TAG = "AbstractDao".toUpperCase();
    /**
     * get() warns only when elapsed time is strictly greater than this, so a query taking exactly
     * 5000 ms does not warn.
     */
    public static final int DB_ACCESS_WARNING_LEVEL_MILLIS = 5000;
    public static final int DB_UPDATE = 1;
    public static final int DB_INSERT = 2;
    /**
     * When non-empty and a handler of this name is registered, getDbInternal routes every instance
     * query, count, delete and save to that database.
     */
    private String alternativeDataBaseName;
    /**
     * Only stored and returned by its accessors; the queries in this class always take their table
     * name from getTableName().
     */
    private String alternativeTableName;

    public AbstractDao() {
    }

    /**
     * Values are joined with commas exactly as given, without quoting, so string values must
     * already be SQL literals; for example field "oid" with ["1","2"] gives "oid in (1,2)", and an
     * empty list gives "oid in ()".
     */
    public static String getInListClause(String field, List<String> sqlList) {
        StringBuilder builder = new StringBuilder();
        for (String s : sqlList) {
            builder.append(String.format("%s,", s));
        }
        // The empty check keeps substring from being called with an end index of -1; otherwise it
        // drops the trailing comma.
        String inFilter = builder.length() == 0 ? "" : builder.substring(0, builder.length() - 1);
        return String.format("%s in (%s)", field, inFilter);
    }

    /**
     * Each UUID is written as X'…', SQLite's blob literal form, so the matched column must hold
     * ids as blobs; two UUIDs give "col in (X'…',X'…')".
     */
    public static String getUUIDsInListClause(String field, List<UUID> uuidList) {
        StringBuilder builder = new StringBuilder();
        for (UUID u : uuidList) {
            builder.append(String.format("X'%s',", UUIDHelper.ToQueryString(u)));
        }
        String inFilter = builder.length() == 0 ? "" : builder.substring(0, builder.length() - 1);
        return String.format("%s in (%s)", field, inFilter);
    }

    /**
     * Always the handler registered as "MosysController", regardless of any alternative database
     * set on an instance.
     */
    public static MosysDB getDb() throws DBException {
        return (MosysDB) Controller.get().getDBHandler("MosysController").getDatabase();
    }

    /**
     * Returns null when no handler with this name is registered, so callers must check before use.
     */
    public static MosysDB getDb(String dbName) throws DBException {
        if (Controller.get().getDBHandler(dbName) != null) {
            return (MosysDB) Controller.get().getDBHandler(dbName).getDatabase();
        }

        return null;
    }

    public static boolean checkColumnExists(String tableName, String columnName) {
        try {
            boolean columnExists = false;
            String query = "PRAGMA table_info(" + tableName + ")";

            Cursor c = getDb().rawQuery(query, null);

            if (c != null) {

                if (c.getCount() > 0) {
                    while (c.moveToNext()) {

                        String name = c.getString(c.getColumnIndex("name"));
                        if (name.equals(columnName)) {
                            columnExists = true;
                            break;
                        }
                    }
                }

                c.close();
            }

            return columnExists;

        } catch (DBException e1) {
            e1.printStackTrace();
        }

        return false;
    }

    /**
     * True when sqlite_master has any entry whose tbl_name matches, using a bound parameter; false
     * on no match, null cursor or DBException.
     */
    public static boolean checkTableExists(String tableName) {
        try {
            String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
            Cursor c = getDb().get_db().rawQuery(query, new String[]{tableName});

            if (c != null) {

                int count = c.getCount();
                if (count > 0) {
                    c.close();
                    return true;
                } else {
                    c.close();
                    return false;
                }
            }
        } catch (DBException e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * Logs one XML "Table" element per table of the default database under the tag MOSYSTABLEINFO,
     * with its columns joined by ";". It runs in two phases: all table names are collected and
     * their cursor closed first, then each table is inspected on its own.
     */
    public static void getTableConfig() {
        try {

            ArrayList<String> tables = new ArrayList<String>();
            Cursor cTables = null;
            try {
                String query = "SELECT name FROM sqlite_master WHERE type='table'";

                cTables = AbstractDao.getDb().rawQuery(query, null);

                if (cTables.moveToFirst()) {
                    while (cTables.isAfterLast() == false) {

                        String tablename = cTables.getString(cTables
                                .getColumnIndex("name"));
                        // Tables and columns whose names begin with "__mosys" are left out of the
                        // log.
                        if (!tablename.startsWith("__mosys")) //$NON-NLS-1$
                            tables.add(cTables.getString(cTables.getColumnIndex("name"))); //$NON-NLS-1$
                        cTables.moveToNext();
                    }
                }
            } catch (DBException e1) {

                // A failure while listing tables leaves the list empty or partial, so fewer or no
                // tables are logged.
                e1.printStackTrace();
            } finally {
                if (cTables != null)
                    cTables.close();
            }

            for (String table : tables) {

                Cursor c = null;
                String columns = ""; //$NON-NLS-1$
                try {
                    String query = "PRAGMA table_info(" + table + ")"; //$NON-NLS-1$ //$NON-NLS-2$

                    c = AbstractDao.getDb().rawQuery(query, null);

                    if (c != null) {

                        if (c.getCount() > 0) {
                            while (c.moveToNext()) {

                                String name = c.getString(c.getColumnIndex("name")); //$NON-NLS-1$

                                if (!name.startsWith("__mosys")) //$NON-NLS-1$
                                {
                                    // The separator is added only after the first column, so three
                                    // columns give "a;b;c" without a leading ";".
                                    if (!TextUtils.isEmpty(columns)) //$NON-NLS-1$
                                        columns += ";"; //$NON-NLS-1$
                                    columns += name;
                                }
                            }
                        }
                    }
                } catch (DBException e) {

                    e.printStackTrace();
                } finally {
                    if (c != null)
                        c.close();
                }
                kXMLElement dbTable = new kXMLElement();
                dbTable.setTagName("Table"); //$NON-NLS-1$
                dbTable.addProperty("Name", table); //$NON-NLS-1$
                dbTable.addProperty("Columns", columns); //$NON-NLS-1$
                Log.i("MOSYSTABLEINFO", dbTable.toString()); //$NON-NLS-1$
            }
        }

        finally {
        }
    }

    /**
     * Unlike the static overload, this uses getDbInternal and this DAO's own table; any exception,
     * including a missing table, is logged and gives false.
     */
    public boolean checkColumnExists(String columnName) {

        try {
            MosysDB db = getDbInternal();
            List<String> columns = db.getColumnNames(getTableName());

            for (String col : columns) {
                if (col.equals(columnName)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            Logger.error("Error reading column names in checkColumnExists() method.", ex);
        }
        return false;
    }

    /**
     * Starts the transaction on the default database from getDb(), not on getDbInternal(), and
     * only prints failures, so callers cannot tell whether it started.
     */
    public void openTransaction() {
        try {
            getDb().startTransaction();
        } catch (DBException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Returns false on any exception, so callers can detect a failed commit or rollback.
     */
    public boolean endTransaction(boolean commit) {
        try {
            getDb().endTransaction(commit);
            return true;
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        return false;
    }

    /**
     * Like the static checkTableExists, but on the named database; returns false when no handler
     * with that name exists.
     */
    public boolean checkTableExists(String tableName, String dbName) {
        try {
            String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
            MosysDB mdb = getDb(dbName);

            if (mdb != null) {
                Cursor c = mdb.get_db().rawQuery(query, new String[]{tableName});

                if (c != null) {

                    int count = c.getCount();
                    if (count > 0) {
                        c.close();
                        return true;
                    } else {
                        c.close();
                        return false;
                    }
                }
            }
        } catch (DBException e1) {
            e1.printStackTrace();
        }
        return false;
    }

    public String getAlternativeTableName() {
        return alternativeTableName;
    }

    public void setAlternativeTableName(String alternativeTableName) {
        this.alternativeTableName = alternativeTableName;
    }

    public String getAlternativeDataBaseName() {
        return alternativeDataBaseName;
    }

    public void setAlternativeDataBaseName(String alternativeDataBaseName) {
        this.alternativeDataBaseName = alternativeDataBaseName;
    }

    /**
     * Default filter used by getAll and by get() when the where clause is empty; subclasses may
     * override it to narrow what "all" means.
     */
    protected String getAllQuery() {
        return "1=1";
    }

    /**
     * Select list for get(); a subclass narrowing this must keep getObject reading only the
     * columns that remain.
     */
    protected String getColumns() {
        return "*";
    }

    /**
     * Id column used by getByIds, delete and the update branch of save.
     */
    protected String getIdColumn() {
        return "oid";
    }

    public List<T> get(String where) {
        return get(where, "", 0);
    }

    public List<T> get(String where, int limit) {
        return get(where, "", limit);
    }

    public List<T> get(String where, String sortColumn) {
        return get(where, sortColumn, 0);
    }

    /**
     * Builds "Select <columns> From <table> Where <where> [order by <sort>] [LIMIT n]"; for
     * example where "", sort "name" and limit 10 on table Task give "Select * From Task Where 1=1
     * order by name LIMIT 10". A rowLimit of zero or less adds no LIMIT.
     */
    public List<T> get(String where, String sortColumn, int rowLimit) {

        String selectSql = "";
        List<T> elements = new ArrayList<T>();
        long start = System.currentTimeMillis();
        Cursor cursor = null;
        try {

            String sortClause = TextUtils.isEmpty(sortColumn) ? "" : String.format("order by %s", sortColumn);

            if (TextUtils.isEmpty(where))
                where = getAllQuery();

            selectSql = String.format("Select %s From %s Where %s %s", getColumns(), getTableName(), where, sortClause);

            if (rowLimit > 0) {
                selectSql += " LIMIT " + rowLimit;
            }

            cursor = getDbInternal().rawQuery(selectSql, null);
            // moveToFirst is false for an empty result, which yields an empty list rather than
            // null.
            if (cursor.moveToFirst()) {
                do {
                    T element = getObject(cursor);
                    elements.add(element);
                } while (cursor.moveToNext());
            }
        } catch (Exception fse) {
            Logger.error("Error executing get() method.", fse);
            // Null, not an empty list, signals failure to callers, and it also suppresses the
            // statistics entry below.
            elements = null;
        } finally {
            if (cursor != null) cursor.close();
        }
        // Entries record the elapsed time, the row count and the SQL text with the caller's stack
        // trace.
        if (DaoFactory.isUseStatisticLog()) {
            if (elements != null)
                StatisticLogHandler.getInstance().saveStatisticLog(this, 1, (int) (System.currentTimeMillis() - start), elements.size(), 0, 0, selectSql, Thread.currentThread().getStackTrace());

        }
        // Measured again after statistics logging, so the warning duration includes time spent
        // logging.
        long duration = System.currentTimeMillis() - start;
        if (duration > DB_ACCESS_WARNING_LEVEL_MILLIS) {
            Logger.warning("DB access max duration level (" + DB_ACCESS_WARNING_LEVEL_MILLIS + ") exceeded!", "Table: " + getTableName() + " | Duration: " + duration + " ms");
        }
        return elements;
    }

    /**
     * Public access to the protected getTableName().
     */
    public String reportTableName() {
        return getTableName();
    }

    /**
     * Runs the SQL unchanged, so its result columns must match what getObject reads; unlike get(),
     * it neither records statistics nor warns on slow queries.
     */
    public List<T> getRaw(String sql) {
        String selectSql = "";
        List<T> elements = new ArrayList<T>();
        Cursor cursor = null;
        try {

            selectSql = sql;
            cursor = getDbInternal().rawQuery(selectSql, null);
            if (cursor.moveToFirst()) {
                do {
                    T element = getObject(cursor);
                    elements.add(element);
                } while (cursor.moveToNext());
            }
        } catch (Exception fse) {
            // on error the rows read so far are returned
            Logger.error("Error executing getRaw() method.", fse);
        } finally {
            if (cursor != null) cursor.close();
        }
        return elements;
    }

    /**
     * Passes getAllQuery() explicitly, matching what get() would use for an empty where.
     */
    public List<T> getAll(String sortColumn) {

        return get(getAllQuery(), sortColumn);
    }

    public List<T> getAll() {

        return get(getAllQuery(), "");
    }

    /**
     * Wraps the id in a one-element list and returns the first match or null; with duplicate ids
     * the row returned depends on unsorted query order.
     */
    public T getById(TId entityId) {

        List<T> entities = getByIds(EntityHelper.<TId>entityToList(entityId));

        return EntityHelper.<T>listIsNullOrEmpty(entities) ? null : entities.get(0);
    }

    public List<T> getByIds(List<TId> entityIdList) {

        return getByIds(entityIdList, null);
    }

    public List<T> getByIds(List<TId> entityIdList, String sortColumn) {

        return getByIds(entityIdList, sortColumn, null);
    }

    /**
     * A null or empty list returns an empty list without querying. The path is chosen by the
     * runtime class of the first id: UUIDs become blob literals through getByGuids, and anything
     * else is converted to strings and inserted unquoted, which suits numeric ids.
     */
    public List<T> getByIds(List<TId> entityIdList, String sortColumn, String where) {
        if (EntityHelper.listIsNullOrEmpty(entityIdList)) return new ArrayList<>();

        if (entityIdList.get(0).getClass() == UUID.class)
            return getByGuids(getIdColumn(), (List<UUID>) (List) entityIdList, where, sortColumn);

        List<String> entityIdStringList = EntityHelper.entitiesToStringList(entityIdList);

        return getByStrings(getIdColumn(), entityIdStringList, where, sortColumn);
    }

    /**
     * Values go into the IN list verbatim, so text values must carry their own quotes.
     */
    public List<T> getByColumn(String columnName, List<String> columnValues) {

        return getByStrings(columnName, columnValues, null, null);
    }

    /**
     * Returns the first match for one GUID, or null when none match.
     */
    public T getByGuid(String column, UUID guid, String where, String sortColumn) {

        List<T> entities = getByGuids(column, EntityHelper.<UUID>entityToList(guid), where, sortColumn);

        return EntityHelper.<T>listIsNullOrEmpty(entities) ? null : entities.get(0);
    }

    public List<T> getAllByGuid(String column, UUID guid, String where, String sortColumn) {
        return getByGuids(column, EntityHelper.<UUID>entityToList(guid), where, sortColumn);
    }

    public List<T> getAllByGuid(String column, UUID guid) {

        return getByGuids(column, EntityHelper.<UUID>entityToList(guid), null, null);
    }

    public T getByGuid(String column, UUID guid) {

        return getByGuid(column, guid, null, null);
    }

    public List<T> getByGuids(String column, List<UUID> guidList) {

        return getByGuids(column, guidList, null, null);
    }

    /**
     * Appends the extra filter with " AND " and no parentheses, so a where containing OR must be
     * parenthesised by the caller, because AND binds tighter than OR.
     */
    public List<T> getByGuids(String column, List<UUID> guidList, String where, String sortColumn) {

        return get(getUUIDsInListClause(column, guidList) + (where != null && !where.equals("") ? " AND " + where : ""), sortColumn);
    }

    /**
     * Same combination as getByGuids, but the values are placed as given by getInListClause.
     */
    protected List<T> getByStrings(String column, List<String> valueList, String where, String sortColumn) {

        return get(getInListClause(column, valueList) + (where != null && !where.equals("") ? " AND " + where : ""), sortColumn);
    }

    /**
     * Counts all rows with no filter; getAllQuery() is not applied here.
     */
    public int getCount() {

        return getCount(null);
    }

    /**
     * Returns -1 when the query fails or yields no row, so -1 is distinct from an empty table's 0.
     */
    public int getCount(String where) {

        Cursor result = null;
        int count = -1;
        try {
            String query = "select count(1) from " + getTableName() + (TextUtils.isEmpty(where) ? "" : " Where " + where);
            result = getDbInternal().rawQuery(query, null);
            if (result.moveToFirst()) {
                count = result.getInt(0);
            }
        } catch (Exception fse) {
            Logger.error("Error executing getCount() method.", fse);
        } finally {
            if (result != null) result.close();
        }

        return count;
    }

    /**
     * Matches rows by comparing hex(<id column>) with LIKE against element.getIdArgs(); a null id
     * is refused without touching the database.
     */
    public boolean delete(T element) {
        try {
            if (element.getId() == null) {
                Logger.error("Cannot delete entity of type " + element.getClass().getSimpleName() + " because entity id is null");
                return false;
            } else {
                return getDbInternal().delete(getTableName(), "hex(" + getIdColumn() + ") like ?", element.getIdArgs());
            }
        } catch (Exception ex) {
            Logger.error("Cannot delete entity of type " + element.getClass().getSimpleName() + ". Error: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Saves with statistics logging and the client write method both enabled.
     */
    public int save(T element) {

        return save(element, true);
    }

    public int save(T entity, boolean logStatistic) {
        return save(entity, logStatistic, true);
    }

    /**
     * Return codes: -2 when entityToContentValues returns null, -1 when it throws or the write
     * fails or throws, 1 when the non-client write succeeds, and otherwise the value from
     * client_InserOrUpdateRow.
     */
    public int save(T entity, boolean logStatistic, boolean useClientMethod) {
        try {
            long start = System.currentTimeMillis();
            boolean insert = false;
            // Insert versus update is decided only by a null id here; the new id is set on the
            // entity in place, so the ContentValues carry it and the caller sees it even if the
            // write later fails.
            if (entity.getId() == null) {
                insert = true;
                TId newId = getNewIdForEntity(entity);
                entity.setId(newId);
            }
            // The listener is called before the write, so it fires even for saves that then fail.
            if (DaoFactory.saveListener != null) {
                DaoFactory.saveListener.onEntitySaved(entity, entity.getClass());
            }

            ContentValues values;
            try {

                values = entityToContentValues(entity);

                if (values != null) {

                } else {
                    Logger.error("Cannot save entity of type " + entity.getClass().getSimpleName() + " because contentvalues not set!");
                    return -2;
                }
            } catch (Exception e) {
                Logger.error("Cannot save entity of type " + entity.getClass().getSimpleName() + "! ContentValue Error: " + e.getMessage());
                e.printStackTrace();
                return -1;
            }

            boolean ok;
            int id = -2;
            if (useClientMethod) {
                if (insert) {
                    // Insert passes no where clause; the update branch below matches the existing
                    // row by hex(<id column>) LIKE the id arguments.
                    id = getDbInternal().client_InserOrUpdateRow(getTableName(), values, null, null);
                } else {
                    id = getDbInternal().client_InserOrUpdateRow(getTableName(), values, "hex(" + getIdColumn() + ") like ?", entity.getIdArgs());
                }
            } else {
                if (insert)
                    ok = getDbInternal().insertOrUpdate(getTableName(), values, null, null);
                else
                    ok = getDbInternal().insertOrUpdate(getTableName(), values, "hex(" + getIdColumn() + ") like ?", entity.getIdArgs());
                if (ok) {
                    id = 1;
                } else {
                    id = -1;
                }
            }
            if (DaoFactory.isUseStatisticLog()) {
                // Logged only when the result is positive and the caller asked for statistics; an
                // insert is marked with 1, an update with 0.
                if (id > 0 && logStatistic)
                    StatisticLogHandler.getInstance().saveStatisticLog(this, 1, (int) (System.currentTimeMillis() - start), 0, 1, insert ? 1 : 0, "save Entity " + entity.getClass().getSimpleName(), Thread.currentThread().getStackTrace());

            }
            return id;
        } catch (Exception ex) {
            Logger.error("Cannot save Entity of type " + entity.getClass().getSimpleName(), ex);
            ex.printStackTrace();
        }
        return -1;
    }

    /**
     * Picks the id by element.getIdType(): a random UUID, a random int from the full int range
     * (negatives included), or an empty string for any other type.
     */
    private TId getNewIdForEntity(T element) {

        Class<?> newIdType = element.getIdType();

        if (newIdType == UUID.class)
            return (TId) UUID.randomUUID();
        else if (newIdType == Integer.class)
            return (TId) Integer.valueOf(new Random().nextInt());
        else
            return (TId) "";
    }

    /**
     * Falls back to getDb() when no alternative name is set or its handler is not registered.
     */
    public MosysDB getDbInternal() throws DBException {

        if (!TextUtils.isEmpty(alternativeDataBaseName) && Controller.get().getDBHandler(alternativeDataBaseName) != null) {
            return (MosysDB) Controller.get().getDBHandler(alternativeDataBaseName).getDatabase();
        }

        return getDb();
    }

    /**
     * Called once per row while get() and getRaw() iterate, so it must read the current row
     * without moving the cursor, or rows would be skipped.
     */
    protected abstract T getObject(Cursor cursor) throws Exception;

    /**
     * Returning null makes save() return -2; throwing makes it return -1.
     */
    protected abstract ContentValues entityToContentValues(T element) throws Exception;

    /**
     * True only when the cursor has the column and its value is not SQL NULL, which lets getObject
     * tolerate a narrowed getColumns().
     */
    public boolean isColumnAvailableAndNotNull(String column, Cursor cursor) {
        return cursor.getColumnIndex(column) != -1 && !cursor.isNull(cursor.getColumnIndex(column));
    }

    /**
     * The table every query, count, delete and save in this class addresses.
     */
    protected abstract String getTableName();

    /**
     * Reads each __mosysTableName from __mosysPublicationTableInfo in the database chosen by
     * getDbInternal; a DBException propagates to the caller, and the cursor is closed in finally.
     */
    public List<String> getTableNames() throws DBException {
        MosysDB db = getDbInternal();
        List<String> res = new ArrayList<String>();
        Cursor c = db.rawQuery("SELECT __mosysTableName FROM __mosysPublicationTableInfo", null);
        try {
            while (c.moveToNext()) {
                res.add(c.getString(0));
            }
        } finally {
            c.close();
        }

        return res;
    }
}
