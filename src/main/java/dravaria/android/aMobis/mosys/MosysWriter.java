/*
 * Builds the XML upload message of a sync exchange by writing elements onto a caller-supplied
 * XmlSerializer. Every method is static and keeps no state of its own; the one shared field is the
 * _caller progress listener that WriteSync notifies. WriteStart must run before the other writers
 * and WriteEnd after them, because those two open and close the document and its mobis-sync root
 * element. WriteTables first writes the column headers, then row data read through MosysDB
 * cursors. It returns a map from table name to the MosysSyncItem rows it sent, with deleted row
 * guids under the key "__mosysTombstone".
 */
package dravaria.android.aMobis.mosys;

import android.database.Cursor;
import android.text.TextUtils;

import dravaria.android.aMobis.db.MosysDB;
import dravaria.android.aMobis.db.mosys.SyncTable;
import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevelInternal;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.mosys.ICallBackMosys.MosysProcessPhase;
import dravaria.android.aMobis.mosys.ICallBackMosys.MosysTypeOfChange;
import dravaria.android.aMobis.mosys.MosysException.MosysErrorType;
import dravaria.android.aMobis.util.Base64;
import dravaria.android.aMobis.util.DateHelpers;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.UUIDHelper;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import org.xmlpull.v1.XmlSerializer;

public class MosysWriter
{

    /**
     * Tag passed to every Controller log call in this class.
     */
    private final static String TAG = "mobis_" + MosysWriter.class.getSimpleName();
    /**
     * Static, so one listener is shared by every call in the process; when non-null, WriteSync
     * reports each table it starts, and null turns the notifications off.
     */
    public static ICallBackMosys _caller = null;

    /**
     * Declares UTF-8 with standalone set to true, then opens the root element that WriteEnd
     * closes.
     */
    public static void WriteStart(XmlSerializer ser) throws IOException
    {
        ser.startDocument("utf-8", true);
        ser.startTag("", "mobis-sync");
    }

    /**
     * XmlSerializer.endDocument closes any still-open tags and flushes the output, so nothing
     * should be written after this call.
     */
    public static void WriteEnd(XmlSerializer ser) throws IOException
    {
        ser.endTag("", "mobis-sync");
        ser.endDocument();
    }

    /**
     * Writes the sync-status element, with the status as an attribute and one child element per
     * field. The culture, version and protocol children are fixed literals and do not depend on
     * the culture that WriteSync later uses for formatting.
     */
    public static void WriteSyncStatus(XmlSerializer ser, String status, String errMsg, String shortErrMsg, String publicationName, Long requestUID, String startDateTimeString, String userName) throws IOException
    {

        Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "MOSYS_STATUS SEND TO SERVER: " + status, TAG);
        // The debug line is logged only for a non-empty error text, but the errormessage element
        // is written in every case.
        if (!errMsg.equals(""))
            Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "ERROR SEND TO SERVER: " + errMsg + " SHORT: " + shortErrMsg, TAG);

        ser.startTag("", "sync-status");
        ser.attribute("", "status", status);
        ser.startTag("", "errormessage");
        ser.attribute("", "msg", shortErrMsg);
        ser.text(errMsg);
        ser.endTag("", "errormessage");
        ser.startTag("", "uid");
        // A request id of 42 gives <uid>42</uid>; null gives an empty uid element, so the element
        // is always present.
        if (requestUID != null)
            ser.text(Long.toString(requestUID));
        else
            ser.text("");
        ser.endTag("", "uid");
        ser.startTag("", "publicationname");
        ser.text(publicationName);
        ser.endTag("", "publicationname");
        ser.startTag("", "startdatetime");
        // A null start time also becomes empty text rather than omitting startdatetime.
        if (startDateTimeString != null)
            ser.text(startDateTimeString);
        else
            ser.text("");
        ser.endTag("", "startdatetime");

        ser.startTag("", "username");
        ser.text(userName);
        ser.endTag("", "username");
        ser.startTag("", "culture");
        ser.text("en-US");
        ser.endTag("", "culture");
        ser.startTag("", "version");
        ser.text("aMosys.2.7.1");
        ser.endTag("", "version");
        ser.startTag("", "protocol");
        ser.text("7");
        ser.endTag("", "protocol");

        ser.endTag("", "sync-status");
    }

    /**
     * Writes one var element per entry, with name and value attributes. A null map still produces
     * an empty partitionvars element. Any failure is rethrown as MosysException with
     * MOSYS_DATA_SYNC_ERROR. Hashtable enumeration order is unspecified, so the order of the var
     * elements can differ between runs.
     */
    public static void WritePartitionVars(XmlSerializer ser, Hashtable<String, String> parkeys) throws IOException, MosysException
    {
        try
        {
            ser.startTag("", "partitionvars");
            if (parkeys != null)
            {
                Enumeration<String> enKeys = parkeys.keys();
                String actKey = "";
                Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "NUM PARKEYS: " + parkeys.size(), TAG);
                while (enKeys.hasMoreElements())
                {
                    actKey = enKeys.nextElement();
                    ser.startTag("", "var");
                    ser.attribute("", "name", actKey);
                    // Hashtable never holds null values, so the value looked up for an enumerated
                    // key is always present.
                    ser.attribute("", "value", parkeys.get(actKey));
                    ser.endTag("", "var");
                    Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "Parkey send: " + parkeys.get(actKey), TAG);

                }
            }
            ser.endTag("", "partitionvars");
        } catch (Exception ex)
        {
            throw new MosysException("Error on Writing PartitionVars To Server: " + ex.getMessage(), MosysErrorType.MOSYS_DATA_SYNC_ERROR);
        }
    }

    /**
     * Writes nothing at all for a null or empty map. Tables whose column list is null or empty are
     * skipped, so a map holding only such entries still yields an empty columndata element.
     * Columns are joined with semicolons: ["A","B"] becomes columns="A;B".
     */
    public static void WriteReInitColumnDataStructure(XmlSerializer ser, Map<String, ArrayList<String>> tablesToReInitColumnData) throws IllegalArgumentException, IllegalStateException, IOException
    {
        if (tablesToReInitColumnData != null && tablesToReInitColumnData.size() > 0)
        {
            ser.startTag("", "columndata");

            for (String tableName : tablesToReInitColumnData.keySet())
            {
                ArrayList<String> columnNames = tablesToReInitColumnData.get(tableName);
                if (columnNames != null && columnNames.size() > 0)
                {
                    ser.startTag("", "t");
                    ser.attribute("", "name", tableName);
                    ser.attribute("", "columns", TextUtils.join(";", columnNames));
                    ser.endTag("", "t");

                }
            }
            ser.endTag("", "columndata");
        }
    }

    /**
     * Writes one t element per table name under tablereinit. Unlike partitionvars, a null or empty
     * list produces no element at all.
     */
    public static void WriteReInitTableStructure(XmlSerializer ser, ArrayList<String> tablesToReInit) throws IllegalArgumentException, IllegalStateException, IOException
    {
        if (tablesToReInit != null && tablesToReInit.size() > 0)
        {
            ser.startTag("", "tablereinit");
            for (String tableName : tablesToReInit)
            {
                ser.startTag("", "t");
                ser.attribute("", "name", tableName);
                ser.endTag("", "t");
            }
            ser.endTag("", "tablereinit");
        }
    }

    /**
     * Same shape as the reinit list, under a partialsync element, and likewise omitted for a null
     * or empty list.
     */
    public static void WritePartialSyncStructure(XmlSerializer ser, ArrayList<String> partialSyncTables) throws IllegalArgumentException, IllegalStateException, IOException
    {
        if (partialSyncTables != null && partialSyncTables.size() > 0)
        {
            ser.startTag("", "partialsync");
            for (String tableName : partialSyncTables)
            {
                ser.startTag("", "t");
                ser.attribute("", "name", tableName);
                ser.endTag("", "t");
            }
            ser.endTag("", "partialsync");
        }
    }

    /**
     * Writes one table element per statistic, with inserted, updated and deleted counts. A null
     * map raises inside the try block and surfaces as MosysException, like any other failure here.
     */
    public static void WriteStatistics(XmlSerializer ser, Hashtable<String, MosysTableStatistic> tableSatistics) throws IOException, MosysException
    {
        try
        {
            ser.startTag("", "statistics");

            Enumeration<MosysTableStatistic> tableStatEnum = tableSatistics.elements();
            MosysTableStatistic tableStat = null;
            while (tableStatEnum.hasMoreElements())
            {
                tableStat = tableStatEnum.nextElement();
                // The log reads the counter fields directly, while the XML attributes below use
                // the getters.
                Controller.logMessageInternal(LogLevelInternal.Debug, TAG, " TABLESTATISTICS: " + tableStat.getTableName() + " UPDT:" + tableStat._updates + " INS: " + tableStat._inserts + " DEL: " + tableStat._deletes, TAG);
                ser.startTag("", "table");
                ser.attribute("", "name", tableStat.getTableName());
                ser.attribute("", "inserted", String.valueOf(tableStat.get_inserts()));
                ser.attribute("", "updated", String.valueOf(tableStat.get_updates()));
                ser.attribute("", "deleted", String.valueOf(tableStat.get_deletes()));
                // The partial attribute appears only when there was at least one partial update,
                // so a count of 0 leaves it out entirely.
                if (tableStat.get_partialUpdates() > 0)
                    ser.attribute("", "partial", String.valueOf(tableStat.get_partialUpdates()));
                ser.endTag("", "table");

            }

            ser.endTag("", "statistics");
        } catch (Exception ex)
        {
            throw new MosysException("Error on Writing Sync Statistics: " + ex.getMessage(), MosysErrorType.MOSYS_DATA_SYNC_ERROR);
        }

    }

    /**
     * Headers are written before the row data so that each urow's values can be matched to the
     * column order given in its table's tableheader. An empty table list still yields an empty
     * tables element and returns an empty map.
     */
    public static HashMap<String, Vector<MosysSyncItem>> WriteTables(MosysDB mdb, XmlSerializer ser, ArrayList<SyncTable> tables, String culture, boolean useStringGuid) throws IOException, MosysException
    {
        HashMap<String, Vector<MosysSyncItem>> tableToSyncItems = new HashMap<String, Vector<MosysSyncItem>>();

        ser.startTag("", "tables");

        // Get TableHeaders ...
        if (tables.size() > 0)
        {
            WriteHeaders(ser, tables);
            WriteSync(mdb, ser, tables, tableToSyncItems, culture, useStringGuid);
        } else
            Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "tables.getCount = 0 in WriteTables(...)", TAG);

        ser.endTag("", "tables");
        return tableToSyncItems;
    }

    /**
     * lastTable records the table being written so that the wrapped exception can name it.
     */
    public static void WriteHeaders(XmlSerializer ser, ArrayList<SyncTable> tables) throws IOException, MosysException
    {
        String lastTable = null;
        try
        {

            for (SyncTable sT : tables)
            {
                lastTable = sT.getTableName();
                ser.startTag("", "tableheader");
                ser.attribute("", "name", lastTable);
                // Column names arrive separated by ", " and are sent separated by ";": "ID, Name,
                // Price" becomes "ID;Name;Price".
                ser.text(sT.getColumnNames().replace(", ", ";"));
                ser.endTag("", "tableheader");
            }
        } catch (Exception ex)
        {
            throw new MosysException("Error on Writing TableHeader for Table: " + lastTable + " msg: " + ex.getMessage(), MosysErrorType.MOSYS_DATA_SYNC_ERROR);
        }
    }

    /**
     * Makes two passes over the tables: first every table's deletes, then every table's updates,
     * so all tabledeletes elements come before any tableupdates element. In each pass the callback
     * receives a 1-based table index and the total table count. The map passed in is filled and
     * also returned.
     */
    public static HashMap<String, Vector<MosysSyncItem>> WriteSync(MosysDB mdb, XmlSerializer ser, ArrayList<SyncTable> tables, HashMap<String, Vector<MosysSyncItem>> tableToSyncItems, String culture, boolean useGuidString) throws IOException, MosysException
    {
        String lastTable = null;
        try
        {
            // A single vector collects the deleted guids of all tables and is registered once
            // under the tombstone key.
            Vector<MosysSyncItem> mostc = new Vector<MosysSyncItem>();
            int numTables = tables.size();
            int tableIndex = 0;
            for (SyncTable t : tables)
            {
                tableIndex++;
                String deleteString = t.getDeleteData();
                // Tables whose delete data is null are skipped entirely, with no callback and no
                // element.
                if (deleteString != null)
                {
                    // First time we should create a vector for the tombstones,
                    // stored under the key __mosysTombstone
                    if (!tableToSyncItems.containsKey("__mosysTombstone"))
                        tableToSyncItems.put("__mosysTombstone", mostc);

                    // The start time is used only for the debug timing log at the end of the
                    // block.
                    long starttime = Controller.get().clock_getCurrentTimeMillis();
                    lastTable = t.getTableName();

                    if (_caller != null)
                        _caller.MosysProcessTableChanged(lastTable, MosysTypeOfChange.Delete, MosysProcessPhase.Upload, tableIndex, numTables);

                    ser.startTag("", "tabledeletes");
                    ser.attribute("", "name", lastTable);
                    ser.text(deleteString);
                    ser.endTag("", "tabledeletes");
                    // Add Rowguid to Tombstone-Vector
                    ArrayList<String> guids = t.getDeleteDataList();
                    // The delete string is written as it is, while the guid list supplies one
                    // MosysSyncItem per deleted row.
                    if (guids != null)
                    {
                        for (String guid : guids)
                        {
                            mostc.add(new MosysSyncItem(guid));
                        }
                    }

                    Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "TIME FOR WRITING " + t.getNumDeletes() + " DELETE RECORDS IN TABLE " + lastTable + ": " + (Controller.get().clock_getCurrentTimeMillis() - starttime), TAG);
                }
            }
        } catch (Exception ex)
        {
            // A failure here aborts before the update pass starts; output written up to that point
            // stays in the serializer.
            throw new MosysException("MOSYSWRITER: Exception on writing tabledeletes in table " + lastTable + ": " + ex.getMessage(), MosysErrorType.MOSYS_DATA_SYNC_ERROR);
        }
        try
        {
            // REAL values go through this formatter. Its pattern has no grouping and up to 60
            // optional fraction digits, so trailing zeros and exponents are dropped: 3.50 becomes
            // "3.5" with US symbols and "3,5" with GERMAN ones. Any culture other than de-DE uses
            // US symbols.
            DecimalFormat form = null;
            DecimalFormatSymbols symbol = null;
            Locale loc = Locale.US;
            if (culture.equals("de-DE"))
                loc = Locale.GERMAN;

            symbol = new DecimalFormatSymbols(loc);
            form = new DecimalFormat("0.############################################################", symbol);

            int numTables = tables.size();
            int tableIndex = 0;
            for (SyncTable t : tables)
            {
                tableIndex++;
                long starttime = Controller.get().clock_getCurrentTimeMillis();
                // The cursor returns the columns listed in getColumnNames, in that order; the
                // types split below must line up with those columns index by index.
                Cursor crs = mdb.getSyncDataFromTable(t.getTableName(), t.getColumnNames());

                // The finally block closes the cursor even when writing a row throws.
                try
                {
                    // Each table gets a fresh vector, but it is put into the map only when the
                    // cursor has rows, so tables without rows get no entry.
                    Vector<MosysSyncItem> mostc = new Vector<MosysSyncItem>();
                    lastTable = t.getTableName();
                    // Types use the same ", " separator as the column names, so types[i] describes
                    // cursor column i.
                    String[] types = t.getColumnTypes().split(", ");
                    if (crs != null)
                    {
                        if (crs.getCount() > 0)
                        {
                            if (_caller != null)
                                _caller.MosysProcessTableChanged(lastTable, MosysTypeOfChange.Update, MosysProcessPhase.Upload, tableIndex, numTables);
                            ser.startTag("", "tableupdates");
                            ser.attribute("", "name", lastTable);
                            tableToSyncItems.put(lastTable, mostc);
                            while (crs.moveToNext())
                            {
                                ser.startTag("", "urow");
                                // All columns except the last one are written as values
                                for (int i = 0; i < crs.getColumnCount() - 1; i++)
                                {
                                    // vString stays null for SQL NULL, and also when a typed
                                    // conversion yields nothing; either case is marked with the n
                                    // attribute below.
                                    String vString = null;
                                    if (!crs.isNull(i))
                                    {
                                        if (types[i].equals("GUID"))
                                        {
                                            // The flag chooses whether the GUID is read from a
                                            // stored string or from a blob; UUIDHelper turns
                                            // either into text.
                                            if (useGuidString)
                                            {
                                                vString = UUIDHelper.ToUUIDString(crs.getString(i));
                                            } else
                                            {
                                                vString = crs.getBlob(i) != null ? UUIDHelper.ByteArrayToString(crs.getBlob(i)) : null;
                                            }
                                        } else if (types[i].equals("MOSYSGUID"))
                                        {
                                            vString = crs.getBlob(i) != null ? UUIDHelper.ByteArrayToString(crs.getBlob(i)) : null;
                                        } else if (types[i].equals("BLOB"))
                                        {

                                            // For BLOB this string only marks the value as
                                            // non-null; the bytes themselves are sent in Base64
                                            // further down.
                                            vString = crs.getBlob(i) != null ? new String(crs.getBlob(i)).trim() : null;
                                        } else if (types[i].equals("BOOLEAN"))
                                        {
                                            // "1" becomes "true"; any other non-null text, such as
                                            // "0", becomes "false".
                                            vString = crs.getString(i) != null ? ((crs.getString(i).equals("1")) ? "true" : "false") : null;

                                        } else if (types[i].equals("DATETIME"))
                                        {
                                            // Formatter 8 is used for en-US and 9 for de-DE; any
                                            // other culture passes 0.
                                            int formatter = 0;
                                            if (culture.equals("en-US"))
                                                formatter = 8;
                                            else if (culture.equals("de-DE"))
                                                formatter = 9;

                                            // Stored values are seconds since the epoch and are
                                            // multiplied by 1000 to get milliseconds, so 86400
                                            // becomes 86400000 ms. A stored 0 counts as no value
                                            // and is sent as null.
                                            if (crs.getLong(i) != 0)
                                            {
                                                Date datum = new Date();
                                                datum.setTime(crs.getLong(i) * 1000);
                                                // The date is formatted in the database's time zone.
                                                vString = DateHelpers.generate_StringfromDate(datum, formatter, mdb.getTimeZone());
                                            } else
                                            {
                                                vString = null;
                                            }
                                        } else if (types[i].equals("DATETIMEOFFSET"))
                                        {
                                            int formatter = 0;
                                            if (culture.equals("en-US"))
                                                formatter = 8;
                                            else if (culture.equals("de-DE"))
                                                formatter = 9;

                                            // Same seconds conversion and zero-as-null rule as
                                            // DATETIME, but formatted by the offset helper without
                                            // passing the database time zone.
                                            if (crs.getLong(i) != 0)
                                            {
                                                Date datum = new Date();
                                                datum.setTime(crs.getLong(i) * 1000);
                                                vString = DateHelpers.generate_OffsetStringfromDate(datum, formatter);
                                            } else
                                            {
                                                vString = null;
                                            }

                                        } else
                                        {

                                            if (types[i].equals("REAL"))
                                            {
                                                vString = form.format(crs.getDouble(i));
                                            } else
                                            {
                                                // Every type not handled above is sent as the
                                                // cursor's string form.
                                                vString = crs.getString(i);
                                            }
                                        }
                                    }

                                    // There is one v element per value column, in header order.
                                    ser.startTag("", "v");
                                    // A null is written as an empty n attribute plus empty text;
                                    // an empty string has no n attribute, which keeps the two
                                    // cases apart.
                                    if (vString == null)
                                    {
                                        // Emergency: Value is null !
                                        ser.attribute("", "n", "");
                                        ser.text("");
                                    } else
                                    {
                                        // The bin attribute carries the byte count and a nested
                                        // bin element the Base64 text: 3 bytes give bin="3" and 4
                                        // Base64 characters.
                                        if (types[i].equals("BLOB"))
                                        {
                                            // Write Blob in Base64
                                            byte[] binary = crs.getBlob(i);
                                            ser.attribute("", "bin", String.valueOf(binary.length));
                                            ser.startTag("", "bin");
                                            ser.text(new String(Base64.encodeBytes(binary)));
                                            ser.endTag("", "bin");
                                        } else
                                        {
                                            // Check if string contains illegal Characters
                                            try
                                            {
                                                // If the serializer rejects the text with
                                                // IllegalArgumentException, the catch block below
                                                // rewrites the string and writes it again.
                                                ser.text(vString);

                                            } catch (IllegalArgumentException ex)
                                            {
                                                Controller.logMessageInternal(LogLevelInternal.Warn, TAG, "Illegal chars found. Try to replace it: " + ex.toString(), StringHelpers.StacktraceToString(ex));
                                                // Replace all invalid XML chars
                                                // with '?'
                                                // http://www.w3.org/TR/2000/REC-xml-20001006#charsets
                                                String corrString = new String(vString);
                                                char[] chars = vString.toCharArray();

                                                boolean foundNO = false;
                                                int max_NO_Chars = 0;
                                                for (int c = 0; c < chars.length; c++)
                                                {
                                                    boolean fineChar = ((chars[c] >= 0x20 && chars[c] <= 0xD7FF) || (chars[c] >= 0xE000 && chars[c] <= 0xFFFD)) || ((chars[c] == 0x9) || (chars[c] == 0xA) || (chars[c] == 0xD)) || ((chars[c] == '&') || (chars[c] == '>') || (chars[c] == '<') || (chars[c] == '"') || (chars[c] == '\''));
                                                    if (!fineChar)
                                                    {
                                                        // String.replace swaps every occurrence of that char
                                                        // at once, so later repeats of the same char are
                                                        // already handled.
                                                        corrString = corrString.replace(chars[c], '?');
                                                        if (!foundNO)
                                                        {
                                                            max_NO_Chars = c;
                                                            foundNO = true;
                                                        }
                                                    }
                                                }
                                                if (foundNO && max_NO_Chars < corrString.length())
                                                    corrString = corrString.substring(max_NO_Chars);
                                                ser.text(corrString);
                                            }
                                        }
                                    }
                                    ser.endTag("", "v");
                                }
                                // The two bookkeeping columns are found by name rather than by
                                // position. Each sent row is recorded with its row guid and client
                                // update time, so the caller gets back exactly which rows were
                                // uploaded.
                                long clientUpd = crs.getLong(crs.getColumnIndex("__mosys_clientupdatedate"));
                                mostc.add(new MosysSyncItem(UUIDHelper.ByteArrayToString(crs.getBlob(crs.getColumnIndex("__mosys_row_guid"))), clientUpd));

                                ser.endTag("", "urow");

                            }
                            ser.endTag("", "tableupdates");
                        }
                    }
                } finally
                {
                    if (crs != null)
                    {
                        crs.close();
                        Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "TIME FOR WRITING " + crs.getCount() + " UPDATE/INSERT RECORDS IN TABLE " + lastTable + ": " + (Controller.get().clock_getCurrentTimeMillis() - starttime), TAG);
                    }
                }
            }

            // Returns the same map that was passed in, now holding the tombstone entry and one
            // entry per table that had rows.
            return tableToSyncItems;
        } catch (Exception ex)
        {
            // lastTable is set only after the cursor query, so a query failure reports the
            // previously processed table, or null for the first one.
            Controller.logMessageInternal(LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
            throw new MosysException("MOSYSWRITER: Exception on writing Table updates on Table " + lastTable + ": " + ex.toString(), MosysErrorType.MOSYS_DATA_SYNC_ERROR);
        }

    }
}
