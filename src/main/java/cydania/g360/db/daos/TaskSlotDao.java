/*
 * Maps task slots to and from rows of the Resource2TaskSlot table and answers the app's slot
 * queries. Each write converts a TaskSlot into ContentValues, with dates stored as whole seconds
 * and ids as byte arrays. Each query method builds a SQL WHERE string and passes it to the
 * inherited get, getByGuids or getRaw helpers. Most list queries then pass their rows through
 * parseTaskSlotInfo, which nests sub slots under their parent slots and sorts the result.
 * getAllInfosForTaskSlot fills in comments, resources and files, each only when a matching
 * shared-preference flag is on.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import cydania.g360.data.resources.Resource;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.TaskSlotResource;
import cydania.g360.db.daointerfaces.ITaskSlotDao;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class TaskSlotDao extends AbstractDao<TaskSlot, UUID> implements ITaskSlotDao {

  /**
   * Mode values accepted by getAllByMode; any other value makes it return an empty list.
   */
  public static final int LOAD_ALL_PLANNED = 1;
  public static final int LOAD_ALL_UNPLANNED = 2;
  public static final int LOAD_ALL_TOURSLOTS = 3;
  public static final int LOAD_ALL_OPEN = 4;
  public static final int LOAD_ALL_FINISHED = 5;

  /**
   * Fills related data into the given slot in place. Each of the three kinds is gated by its own
   * default shared-preference flag, and each flag defaults to false, so nothing is loaded until a
   * setting turns it on.
   */
  private static void getAllInfosForTaskSlot(Context context, TaskSlot taskSlot) {
    boolean taskComment = PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("TASK_COMMENT_ENABLED", false);
    if (taskComment) {
      taskSlot.setTaskComments(DaoFactory.getInstance().createTaskCommentDao()
          .getByGuids("slot_oid", EntityHelper.entityToList(taskSlot.getId()), null, null));
    }

    boolean taskResource = PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("TASK_RESOURCE_ENABLED", false);
    if (taskResource) {
      List<TaskSlotResource> list = DaoFactory.getInstance().createTaskSlotResourceDao()
          .getByGuids("slot_oid", EntityHelper.entityToList(taskSlot.getId()), null, null);
      // A null link list leaves the slot's resources untouched, while an empty list sets an empty
      // resource list.
      if (list != null) {
        List<Resource> resources = new ArrayList<>();
        for (TaskSlotResource taskSlotResource : list) {
          // Runs one getById per link row, so a slot with five linked resources costs five extra
          // lookups after the link query.
          resources.add(DaoFactory.getInstance().createResourceDao()
              .getById(taskSlotResource.getR_oid()));
        }

        taskSlot.setSlotResources(resources);
      }
    }

    boolean taskFiles = PreferenceManager.getDefaultSharedPreferences(context)
        .getBoolean("TASK_HASFILES", false);
    if (taskFiles) {
      // Only blobs whose row has active = 1 are attached as slot files.
      taskSlot.setSlotFiles(DaoFactory.getInstance().createEntityBlobDao()
          .getByGuids("EntityGuid", EntityHelper.entityToList(taskSlot.getId()), "active = 1",
              null));
    }
  }

  /**
   * Public entry point for callers outside this DAO that already hold a slot and only need its
   * comments, resources and files.
   */
  public static void getInfoForSlot(Context context, TaskSlot slot) {
    getAllInfosForTaskSlot(context, slot);
  }

  @Override
  protected TaskSlot getObject(Cursor cursor) {
    return TaskSlot.getObjectFromCursor(cursor);
  }

  @Override
  protected ContentValues entityToContentValues(TaskSlot obj) {
    ContentValues values = new ContentValues();
    // The r_oid column is stamped with the current client key from Controller, not with a value
    // taken from the slot.
    values.put("r_oid", UUIDHelper.StringToByteArray(Controller.get().Mosys_GetParkey()));
    values.put("oid", UUIDHelper.UUIDToByteArray(obj.getId()));
    values.put("t_oid", UUIDHelper.UUIDToByteArray(obj.getTaskID()));
    values.put("status", obj.getClientStatus());
    if (obj.getValidFrom() != null) {
      // Milliseconds are turned into seconds by integer division, so 1700000000999 ms is stored as
      // 1700000000. The column names are bracketed because from and to are SQL keywords. A null
      // date leaves the column out.
      values.put("[from]", (obj.getValidFrom().getTime() / 1000));
    }
    if (obj.getValidTo() != null) {
      values.put("[to]", (obj.getValidTo().getTime() / 1000));
    }

    // For these long fields a value of 0 means unset, so the column is left out of the values.
    if (obj.getDeliveredDate() != 0) {
      values.put("deliveredDate", (obj.getDeliveredDate() / 1000));
    }
    if (obj.getDispositionDate() != 0) {
      values.put("dispositionDate", (obj.getDispositionDate() / 1000));
    }
    if (obj.getConfirmation_date() != 0) {
      values.put("confirmation_date", (obj.getConfirmation_date() / 1000));
    }

    values.put("isfixed", obj.isFix());
    values.put("creation_type", obj.getCreationType());
    // The planned date and the duration are written as a pair. Without a planned start, both are
    // stored as 0, and the LOAD_ALL_UNPLANNED query matches that through plannedDate = 0.
    if (obj.getPlannedFrom() != null) {
      values.put("plannedDate", obj.getPlannedFrom().getTime() / 1000);
      values.put("durationMinutes", obj.getDuration());
    } else {
      values.put("plannedDate", 0);
      values.put("durationMinutes", 0);
    }
    values.put("resolution", obj.getResolution());
    /* RecordingDuration(Minutes) */
    values.put("RecordingDurationMinutes", obj.getRecordingDurationMinutes());

    /* RecordingStartDate */
    if (obj.getRecordingStartDate() != null) {
      // Unlike the other optional dates, the recording start and end are written as explicit NULL
      // when absent, which clears any earlier value.
      values.put("RecordingStartDate", obj.getRecordingStartDate().getTime() / 1000);
    } else {
      values.putNull("RecordingStartDate");
    }

    /* RecordingEndDate */
    if (obj.getRecordingEndDate() != null) {
      values.put("RecordingEndDate", obj.getRecordingEndDate().getTime() / 1000);
    } else {
      values.putNull("RecordingEndDate");
    }

    if (obj.getCost_resource_oid() != null) {
      values.put("cost_resource_oid", UUIDHelper.UUIDToByteArray(obj.getCost_resource_oid()));
    }

    if (obj.getStatusUpdateDate() != null) {
      values.put("statusUpdateDate", obj.getStatusUpdateDate().getTime() / 1000);
    }

    // An empty client info string is treated like null and is not written.
    if (obj.getClientInfo() != null && !obj.getClientInfo().equals("")) {
      values.put("clientInfo", obj.getClientInfo());
    }

    if (obj.getGeoObjectId() != null) {
      values.put("geo_object_oid", UUIDHelper.UUIDToByteArray(obj.getGeoObjectId()));
    }

    if (obj.getParent_slot_oid() != null) {
      values.put("parent_slot_oid", UUIDHelper.UUIDToByteArray(obj.getParent_slot_oid()));
    }

    if (obj.getInvoicePrintDate() != 0) {
      values.put("invoice_date", (obj.getInvoicePrintDate() / 1000));
    }
    return values;
  }

  @Override
  public List<TaskSlot> getTaskSlotsWithMissingConfirmation(Context context, boolean withInfo) {
    List<TaskSlot> _contactTaskSlots = this
        .get("confirmation_date is null");

    if (withInfo) {
      return parseTaskSlotInfo(_contactTaskSlots, context);
    } else {
      return _contactTaskSlots;
    }

  }

  @Override
  protected String getTableName() {
    return "Resource2TaskSlot";
  }

  @Override
  public List<TaskSlot> getNewTourTaskSlots() {
    // Returns tour slots with no confirmation and status 0, 1 or 3, newest planned date first. The
    // result does not pass through parseTaskSlotInfo, so sub slots stay in the flat list.
    return get("tour_oid is not null and confirmation_date is null AND (status=0 OR status=1 OR status=3)", "plannedDate desc");
  }

  @Override
  public List<TaskSlot> getTourTaskSlots(UUID tourID, Context context) {
    List<UUID> ids = EntityHelper.entityToList(tourID);
    // The rows come back in tour_order, but parseTaskSlotInfo re-sorts them with TaskSlot's own
    // ordering. Because Collections.sort is stable, tour_order only decides among slots that
    // compare as equal.
    return parseTaskSlotInfo(getByGuids("tour_oid", ids, null, "tour_order"), context);
  }

  @Override
  public TaskSlot getSingleWithAllInfo(UUID id, Context con) {
    // A null id or a missing row both yield null rather than an exception.
    if (id == null) {
      return null;
    }
    TaskSlot item = getById(id);
    if (item == null) {
      return null;
    }

    // The slot's task, with all its data, is attached before the slot-level comments, resources
    // and files are added.
    item.setTask(
        DaoFactory.getInstance().createTaskDao().getTaskWithAllData(item.getTaskID(), con));
    getAllInfosForTaskSlot(con, item);
    return item;
  }


  @Override
  public List<TaskSlot> getAllByMode(int mode, Context context) {
    List<TaskSlot> _all = new ArrayList<>();

    if (mode == LOAD_ALL_PLANNED) {
      // A slot counts as planned when all three time columns are set, and any sub slot is included
      // regardless of its times.
      String query = "([from] is not null AND [to] is not null AND plannedDate is not null) or parent_slot_oid is not null";
      _all = get(query);
    } else if (mode == LOAD_ALL_UNPLANNED) {
      // The query selects slots with no usable planned date (null, 0, or a missing [from]) that
      // also have status 0. The parentheses make the status test apply to every case of the OR.
      String query = "(" + "plannedDate is null" + " OR " + " plannedDate = 0" + " OR " + "[from] is null" + ") AND status = 0";
      _all = get(query);
    } else if (mode == LOAD_ALL_TOURSLOTS) {
      String query = "tour_oid is not null";
      _all = get(query);
    } else if (mode == LOAD_ALL_OPEN) {
      // These open statuses, 0, 1 and 3, are the same set that getNewTourTaskSlots uses.
      String query = "status = 0 OR status = 1 OR status = 3";
      _all = get(query);
    } else if (mode == LOAD_ALL_FINISHED) {
      String query = "status = 2 OR status = 5";
      _all = get(query);
    }

    // For an unknown mode, the empty list passes through and an empty list is returned.
    return parseTaskSlotInfo(_all, context);
  }

  @Override
  public List<TaskSlot> getAllByTaskSlotState(int taskSlotState, Context context) {
    String query = "status = " + String.valueOf(taskSlotState);

    // State 2 is widened to include status 3, so an input of 2 produces the clause "(status = 2 OR
    // status = 3)".
    if (taskSlotState == 2) {
      query = "(" + query + " OR status = 3)";
    }

    List<TaskSlot> _all = get(query);
    return parseTaskSlotInfo(_all, context);
  }

  @Override
  public List<TaskSlot> getAllOnDate(long date, Context context) {
    // Matches slots whose range contains the given instant, with both ends inclusive; a date of
    // 1700000000500 ms is compared as 1700000000 seconds.
    String query = String.valueOf((date / 1000)) + " BETWEEN [from] AND [to]";
    List<TaskSlot> _all = get(query);
    return parseTaskSlotInfo(_all, context);
  }

  @Override
  public List<TaskSlot> getAllBetweenDates(long fromDate, long toDate, Context context) {
    // Only slots lying entirely inside the range match. For example, fromDate 1000000 and toDate
    // 2000000 give "1000 <= [from] AND 2000 >= [to]", and the rows are ordered by plannedDate.
    String query = String.valueOf((fromDate / 1000)) + " <= [from] AND "
        + String.valueOf((toDate / 1000)) + " >= [to]";
    List<TaskSlot> _all = get(query, "plannedDate");
    return parseTaskSlotInfo(_all, context);
  }

  public List<TaskSlot> getGeoObjectTasks(Context context) {

    // Only top-level slots linked to a geo object are selected.
    String query = "geo_object_oid is not null and parent_slot_oid is null";

    List<TaskSlot> _all = get(query);
    return parseTaskSlotInfo(_all, context);
  }

  @Override
  public List<TaskSlot> getByMosysGuids(List<UUID> ids) {

    // Builds one IN clause per id on the __mosys_row_guid column, with each id passed as its
    // string form, and joins the clauses with OR. For ids a and b the query reads "select * from
    // Resource2TaskSlot where <clause a> OR <clause b>".
    String query = "select * from Resource2TaskSlot where ";

    for (int i = 0; i < ids.size(); i++) {
      query += getInListClause("__mosys_row_guid", EntityHelper.entityToList(ids.get(i).toString()));

      if (i < ids.size() - 1) {
        query += " OR ";
      }
    }

    return getRaw(query);
  }

  // returns the top-level slots with their sub slots attached, sorted
  private List<TaskSlot> parseTaskSlotInfo(List<TaskSlot> _all, Context context) {
    // Slots without a parent become roots and the rest become children. A child whose parent is
    // not among the same rows is not attached anywhere, so it is absent from the returned list.
    List<TaskSlot> needToFinishList = new ArrayList<>();
    List<TaskSlot> subList = new ArrayList<>();
    for (TaskSlot slot : _all) {
      if (slot.getParent_slot_oid() == null) {
        needToFinishList.add(slot);
      } else {
        subList.add(slot);
      }
    }

    // add all subtasks to their parent slots
    if (subList.size() > 0) {
      for (TaskSlot subSlot : subList) {
        // Each child is attached to the first root with a matching id, found by linear search, so
        // the cost grows with children times roots.
        for (TaskSlot needToFinishSlot : needToFinishList) {
          if (needToFinishSlot.getId().equals(subSlot.getParent_slot_oid())) {
            needToFinishSlot.addSubTask(subSlot);
            break;
          }
        }
      }
    }

    // Only the roots are sorted, using TaskSlot's natural ordering.
    Collections.sort(needToFinishList);

    return needToFinishList;
  }

  public List<TaskSlot> getAllFutureTaskSlotForCostResource(UUID costResourceId, Context context) {
    // Uses the Controller clock in seconds and selects slots planned strictly after now that
    // belong to the given cost resource.
    String query = String.valueOf((Controller.get().clock_getCurrentTimeMillis() / 1000)) +
        " < plannedDate AND " + getUUIDsInListClause("cost_resource_oid", EntityHelper.entityToList(costResourceId));
    List<TaskSlot> _all = get(query);
    return parseTaskSlotInfo(_all, context);
  }
}
