/*
 * Receives table-change events from the Mosys sync objects it registers with on construction and
 * routes them to two optional listeners. Chat tables go to the chat listener. Contact, task-slot
 * and document changes go to the sync listener, and a list of tables is checked to decide whether
 * that listener should start a plain background reload or one that also covers resources and
 * tasks. A lazily created shared instance comes from getInstance, and the listeners are replaced
 * through setters. SyncTableInfo wraps per-table row counts, keyed by table name in syncTables,
 * and maps a few upper-case table names to display text, icons and type codes.
 */
package cydania.g360.logic.datahandler;

import android.content.Context;
import android.util.Log;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.interfaces.IOnNewChatDataListener;
import cydania.g360.interfaces.ISyncListener;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.mosys.IMosysSyncInfo;
import dravaria.android.aMobis.mosys.MosysTableChanges;
import dravaria.android.aMobis.mosys.MosysTableInfo;
import dravaria.android.aMobis.webServiceData.sync.SyncObject;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectMosys;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SyncDataHandler implements IMosysSyncInfo {

    /**
     * Shared instance, created on the first getInstance call and reused afterwards.
     */
    private static SyncDataHandler instance;

    private static String TAG = "SyncDataHandler";
    private ISyncListener syncListener;
    private IOnNewChatDataListener chatListener;

    private Map<String, SyncTableInfo> syncTables;

    /**
     * Codes passed to ISyncListener.onNewSyncInfoReceived; checkTablesForReloadCache sends only
     * TYPE_BACKGROUND_RELOAD and TYPE_BACKGROUND_RELOAD_RES.
     */
    public static final int TYPE_BACKGROUND_RELOAD_TASK = 1;
    public static final int TYPE_TABLEINFO = 2;
    public static final int TYPE_BACKGROUND_RELOAD = 3;
    public static final int TYPE_BACKGROUND_RELOAD_RES = 4;
    private TaskDataHandler newTaskHandler;

    // Constructor
    public SyncDataHandler() {
        // Registers this handler for change events on both the "MobisContacts" sync object and the
        // all-tables Mosys sync object; a missing object (null) is skipped, and a present one is
        // assumed to be a SyncObjectMosys by the cast.
        SyncObject m_syncObject_Chat = Controller.get().getSyncObject("MobisContacts");
        if (m_syncObject_Chat != null) {
            ((SyncObjectMosys) m_syncObject_Chat).RegisterSyncInfo(this);
        }

        SyncObject m_syncObject_MosysAll = Controller.get().Mosys_getSyncObject();
        if (m_syncObject_MosysAll != null) {
            ((SyncObjectMosys) m_syncObject_MosysAll).RegisterSyncInfo(this);
        }

        syncTables = new HashMap<String, SyncTableInfo>();

    }

    /**
     * Sync Singleton
     *
     * @return SyncData Singleton Object
     */
    public static SyncDataHandler getInstance() {
        // Return the instance
        if (instance == null) {
            instance = new SyncDataHandler();
        }
        return instance;
    }

    /**
     * Shows a status bar notification about the newly loaded tasks
     *
     * @param moment activity used for the notification
     */
    public void doNotifyActionBarNewTasks(ActMoment moment) {
        // Requires newTaskHandler to be non-null, and resetSyncInfo sets it to null. Exactly one
        // loaded slot shows that slot's own info string; any other count, including zero, shows
        // the count text followed by the number, e.g. three slots give the count text plus " 3".
        List newTasks = newTaskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter();
        if (newTasks.size() == 1) {
            NotificationHandler.doNotifyActionBar(moment, 1000, R.drawable.logo_statusbar_new,
                    R.drawable.ic_plus_circle_white_24dp, ActMoment.getCustomString(moment, R.string.BC_NEWTERMINDATA),
                    ((TaskSlot) newTasks.get(0)).getNotificationInfoString(moment));
        } else {
            NotificationHandler.doNotifyActionBar(moment, 1000, R.drawable.logo_statusbar_new,
                    R.drawable.ic_plus_circle_white_24dp, ActMoment.getCustomString(moment, R.string.BC_NEWTERMINDATA),
                    ActMoment.getCustomString(moment, R.string.BC_NEWTERMINCOUNT) + " " + newTasks.size());
        }
    }

    /**
     * Package-private reset that drops all stored per-table counts and the task handler reference.
     */
    void resetSyncInfo() {
        syncTables.clear();
        newTaskHandler = null;
    }

    /**
     * <p>
     * MosysTableChange
     * <table border="1">
     * <tr>
     * <td bgcolor="#ffff00">Event occurred if some data in registered
     * tables was modified.</td>
     * </tr>
     * </table>
     * <p>
     * <br>
     * <br>
     */
    @Override
    public void MosysTableChanges(MosysTableChanges changes) {
        // Logs TRUE when at least one table is affected by this change set, otherwise FALSE.
        Log.w(TAG, "Changes for publication "
                + changes.getPublicationName()
                + ": "
                + (changes.AffectedTables.size() > 0 ? "TRUE" : "FALSE"));
        // Chat routing runs first and independently of the sync listener, so chat updates still
        // arrive when no sync listener is set.
        if (chatListener != null) {
            checkChatMessageData(changes);
        }
        if (syncListener != null) {
            syncListener.checkContactsPub(changes);
            // Task-slot changes are forwarded only when Resource2TaskSlot appears in this change
            // set at all, whatever its row counts.
            if (changes.getMosysTableInfo("Resource2TaskSlot") != null) {
                MosysTableInfo mtInfo = changes.getMosysTableInfo("Resource2TaskSlot");
                syncListener.checkTaskSlotChanges(mtInfo);
            }

            // deleted or updated documents -> local files have to be synced
            if (changes.getMosysTableInfo("EntityBlob") != null) {
                MosysTableInfo mtInfo = changes.getMosysTableInfo("EntityBlob");
                // Because && binds tighter than ||, each size check is guarded by its own null
                // check. Only deleted or updated blobs start a local file sync; inserts alone do
                // not.
                if (mtInfo.RowsDeleted != null && mtInfo.RowsDeleted.size() > 0 ||
                        mtInfo.RowsUpdated != null && mtInfo.RowsUpdated.size() > 0) {
                    syncListener.needSyncLocalFiles();
                }
            }

            // Runs only inside the non-null syncListener branch; checkTablesForReloadCache calls
            // syncListener without its own null check and relies on this.
            checkTablesForReloadCache(changes);

        } else
            Logger.warning("No Sync Listener set!");
    }

    /**
     * has relevant data changed? -> reload code cache
     *
     * @param changes
     */
    private void checkTablesForReloadCache(MosysTableChanges changes) {

        // Set when any listed table has at least one inserted, updated or deleted row; a table
        // absent from the change set is skipped.
        boolean reloadNeeded = false;
        // Set only by Resource changes; it later also clears the resource caches.
        boolean reloadNeeded_Res = false;
        // Set by TaskSlotComment or Resource2TaskSlot changes; it picks the resource/task reload
        // type but clears no cache.
        boolean reloadNeeded_Tasks = false;

        if (changes.getMosysTableInfo("EntityBlob") != null &&
                hasTableChanges(changes.getMosysTableInfo("EntityBlob"))) {
            reloadNeeded = true;
        }

        if (changes.getMosysTableInfo("Resource") != null &&
                hasTableChanges(changes.getMosysTableInfo("Resource"))) {
            reloadNeeded = true;
            reloadNeeded_Res = true;
        }

        if (changes.getMosysTableInfo("Address") != null &&
                hasTableChanges(changes.getMosysTableInfo("Address"))) {
            reloadNeeded = true;
        }

        if (changes.getMosysTableInfo("Contact") != null &&
                hasTableChanges(changes.getMosysTableInfo("Contact"))) {
            reloadNeeded = true;
        }

        if (changes.getMosysTableInfo("ResourceType") != null &&
                hasTableChanges(changes.getMosysTableInfo("ResourceType"))) {
            reloadNeeded = true;
        }

        if (changes.getMosysTableInfo("State") != null &&
                hasTableChanges(changes.getMosysTableInfo("State"))) {
            reloadNeeded = true;
        }

        if (changes.getMosysTableInfo("TaskSlotComment") != null &&
                hasTableChanges(changes.getMosysTableInfo("TaskSlotComment"))) {
            reloadNeeded = true;
            reloadNeeded_Tasks = true;
        }

        if (changes.getMosysTableInfo("Task") != null &&
                hasTableChanges(changes.getMosysTableInfo("Task"))) {
            reloadNeeded = true;
        }

        if (changes.getMosysTableInfo("Resource2TaskSlot") != null &&
                hasTableChanges(changes.getMosysTableInfo("Resource2TaskSlot"))) {
            reloadNeeded = true;
            reloadNeeded_Tasks = true;
        }

        if (changes.getMosysTableInfo("TaskDescription") != null &&
                hasTableChanges(changes.getMosysTableInfo("TaskDescription"))) {
            reloadNeeded = true;
        }

        if (changes.getMosysTableInfo("WorkingTimeModel") != null &&
                hasTableChanges(changes.getMosysTableInfo("WorkingTimeModel"))) {
            reloadNeeded = true;
        }

        if (changes.getMosysTableInfo("WorkingTimeModelAssignment") != null &&
                hasTableChanges(changes.getMosysTableInfo("WorkingTimeModelAssignment"))) {
            reloadNeeded = true;
        }

        if (changes.getMosysTableInfo("Identifier") != null &&
                hasTableChanges(changes.getMosysTableInfo("Identifier"))) {
            reloadNeeded = true;
        }

        if (changes.getMosysTableInfo("IdentifierAssignment") != null &&
                hasTableChanges(changes.getMosysTableInfo("IdentifierAssignment"))) {
            reloadNeeded = true;
        }

        if (changes.getMosysTableInfo("TextLookup") != null &&
                hasTableChanges(changes.getMosysTableInfo("TextLookup"))) {
            reloadNeeded = true;
        }

        if (changes.getMosysTableInfo("ResourcePositionLink") != null &&
                hasTableChanges(changes.getMosysTableInfo("ResourcePositionLink"))) {
            reloadNeeded = true;
        }

        if (changes.getMosysTableInfo("Project") != null &&
                hasTableChanges(changes.getMosysTableInfo("Project"))) {
            reloadNeeded = true;
        }


        if (reloadNeeded) {
            // Example: only Address rows changed sends TYPE_BACKGROUND_RELOAD; a TaskSlotComment
            // change sends TYPE_BACKGROUND_RELOAD_RES; a Resource change sends
            // TYPE_BACKGROUND_RELOAD_RES and then clears both resource caches, after the listener
            // has been notified.
            if (reloadNeeded_Res || reloadNeeded_Tasks) {
                syncListener.onNewSyncInfoReceived(SyncDataHandler.TYPE_BACKGROUND_RELOAD_RES);

                if (reloadNeeded_Res) {
                    ResourceDataHandler.getInstance().clearResourceCache();
                    ResourceDataHandler.getInstance().clearResourceStateInfoCache();
                }
            } else {
                syncListener.onNewSyncInfoReceived(SyncDataHandler.TYPE_BACKGROUND_RELOAD);
            }
        }
    }

    /**
     * Check if the last changes are connected to the chat
     *
     * @param changes
     */
    private void checkChatMessageData(MosysTableChanges changes) {
        // Check if Chat Messages or Receivers have changed
        boolean hasChatMessageChanges = (changes
                .getMosysTableInfo("ChatMsg") != null) ? true
                : false;
        // Presence of the table in the change set is enough to trigger the callback, even with no
        // rows, unlike hasTableChanges; a table that is absent is passed to the listener as null.
        boolean hasChatReceiverChanges = (changes
                .getMosysTableInfo("ChatMsgReceiver") != null) ? true
                : false;

        // Reset/renew Chat-Data to show new messages / active receivers
        if (hasChatMessageChanges || hasChatReceiverChanges)
            chatListener.onNewChatDataReceived(
                    changes.getMosysTableInfo("ChatMsg"),
                    changes.getMosysTableInfo("ChatMsgReceiver"));

        // Check if there were changes to ChatGroups or Resolutions of the Mobis
        // Contacts
        boolean hasChatGroupChanges = (changes
                .getMosysTableInfo("ChatGroup") != null) ? true
                : false;
        // Same presence rule for groups: either ChatGroup or ChatGroupResolution being present
        // triggers one callback carrying both infos, the missing one as null.
        boolean hasChatGroupResChanges = (changes
                .getMosysTableInfo("ChatGroupResolution") != null) ? true
                : false;

        if (hasChatGroupChanges || hasChatGroupResChanges)
            chatListener.onNewChatGroupInfoReceived(
                    changes.getMosysTableInfo("ChatGroup"),
                    changes.getMosysTableInfo("ChatGroupResolution"));
    }

    /**
     * Adds a MosysTableInfo to the map of synced tables
     *
     * @param syncInfo A Sync Object containing the data received from the sync
     */
    private void addMosysTableInfo(MosysTableInfo syncInfo) {
        // Re-creates the map if it is null, so it works even after the map has been dropped. All
        // three row lists of syncInfo are read without null checks and must be non-null.
        if (syncTables == null)
            syncTables = new HashMap<String, SyncTableInfo>();

        // Add or Update table-data -> overwrites old entry with the same table
        // name
        syncTables.put(
                syncInfo.getTableName(),
                new SyncTableInfo(syncInfo.getTableName(),
                        syncInfo.RowsInserted.size(),
                        syncInfo.RowsUpdated.size(),
                        syncInfo.RowsDeleted.size()));
    }

    /**
     * Check if a table has any cahnged data
     *
     * @param tableInfo
     * @return true if there is at least one change to the table
     */
    private static boolean hasTableChanges(MosysTableInfo tableInfo) {
        // Reads all three row lists without null checks, so each must be non-null; for example, 0
        // inserts, 0 updates and 1 delete returns true.
        return (tableInfo.RowsInserted.size() > 0
                || tableInfo.RowsUpdated.size() > 0 || tableInfo.RowsDeleted.size() > 0);
    }

    /**
     * Replaces the single sync listener; null turns off all non-chat routing and makes change
     * events log a warning.
     */
    public void setSyncInfoListener(ISyncListener newListener) {
        syncListener = newListener;
    }

    /**
     * Replaces the single chat listener; null turns off chat routing.
     */
    public void setNewChatDataListener(IOnNewChatDataListener newListener) {
        chatListener = newListener;
    }

    /**
     * Indicates how many new data entries were found for each table
     * receiving/changing data
     *
     * @class
     */
    public class SyncTableInfo {
        /**
         * Inner non-static class, so each instance holds a reference to its SyncDataHandler.
         * tableName is compared against upper-case literals, so the mapped texts, icons and types
         * apply only when the stored name is upper case.
         */
        private String tableName;
        private long updates, deletes, inserts;

        /**
         * getType returns only SYNC_TASKSLOT, SYNC_TASKSLOTCOMMENTS, SYNC_DOCUMENTS or SYNC_TOUR,
         * and -1 for any other table.
         */
        public static final int SYNC_TASKSLOT = 0;
        public static final int SYNC_TASKACTIVITY = 2;
        public static final int SYNC_TASKRESOURCE = 3;
        public static final int SYNC_DOCUMENTS = 4;
        public static final int SYNC_FORMDATA = 5;
        public static final int SYNC_TASKSLOTCOMMENTS = 6;
        public static final int SYNC_PROJECT = 7;
        public static final int SYNC_DYNAMIC_VALUES = 8;
        public static final int SYNC_VEHICLE = 9;
        public static final int SYNC_RESOURCE = 10;
        public static final int SYNC_TOUR = 11;

        /**
         * Argument order is inserts, updates, deletes, which differs from the field declaration
         * order; callers must keep this order.
         */
        public SyncTableInfo(String tableName, long insertUpdates,
                             long updateUpdates, long deleteUpdates) {
            this.tableName = tableName;
            this.updates = updateUpdates;
            this.deletes = deleteUpdates;
            this.inserts = insertUpdates;
        }

        public String getSyncInfoText() {
            return tableName;
        }

        public long getUpdates() {
            return updates;
        }

        public long getDeletes() {
            return deletes;
        }

        public long getInserts() {
            return inserts;
        }

        /**
         * get a descriptive text representation of the table
         *
         * @param c
         * @return
         */
        public String getDescription(Context c) {
            // Case-sensitive match against the upper-cased name; an unmatched table returns its
            // raw name as the description.
            if (tableName.equals("Resource2TaskSlot".toUpperCase())) {
                return ActMoment.getCustomString(c, R.string.Menu_TaskSimple);
            } else if (tableName.equals("TaskSlotComment".toUpperCase())) {
                return ActMoment.getCustomString(c, R.string.BC_NEWCOMMENTDATA);
            } else if (tableName.equals("EntityBlob".toUpperCase())) {
                return ActMoment.getCustomString(c, R.string.DOCUMENTS);
            } else if (tableName.equals("Tour".toUpperCase())) {
                return ActMoment.getCustomString(c, R.string.TOURS);
            }

            return tableName;
        }

        public int getImageResourceForType() {
            if (tableName.equals("Resource2TaskSlot".toUpperCase())) {
                return R.drawable.ic_clipboard_text_blue_48dp;
            } else if (tableName.equals("TaskSlotComment".toUpperCase())) {
                return R.drawable.ic_message_text_blue_48dp;
            } else if (tableName.equals("EntityBlob".toUpperCase())) {
                return R.drawable.ic_file_document_blue_48dp;
            } else if (tableName.equals("Tour".toUpperCase())) {
                return R.drawable.ic_map_blue_48dp;
            }

            // Fallback icon for any table not matched above.
            return R.drawable.ic_autorenew_blue_48dp;
        }

        /**
         * Has any new data rows for the table
         *
         * @return true if there are any updates to the table
         */
        public boolean hasChangedData() {
            // Deleted rows do not count here, so 0 inserts, 0 updates and 5 deletes gives false,
            // unlike hasTableChanges in the outer class.
            if (inserts != 0 || updates != 0)
                return true;
            else
                return false;
        }

        public int getType() {
            if (tableName.equals("Resource2TaskSlot".toUpperCase())) {
                return SYNC_TASKSLOT;
            } else if (tableName.equals("TaskSlotComment".toUpperCase())) {
                return SYNC_TASKSLOTCOMMENTS;
            } else if (tableName.equals("EntityBlob".toUpperCase())) {
                return SYNC_DOCUMENTS;
            } else if(tableName.equals("Tour".toUpperCase())) {
                return SYNC_TOUR;
            }
            return -1;
        }
    }
}
