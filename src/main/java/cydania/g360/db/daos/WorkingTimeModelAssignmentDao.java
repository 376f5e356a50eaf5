/*
 * Reads a resource's working-time model assignment from the WorkingTimeModelAssignment table.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.state.WorkingTimeModelAssignment;
import cydania.g360.db.daointerfaces.IWorkingTimeModelAssignmentDao;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class WorkingTimeModelAssignmentDao extends AbstractDao<WorkingTimeModelAssignment, UUID> implements IWorkingTimeModelAssignmentDao {

    @Override
    protected WorkingTimeModelAssignment getObject(Cursor cursor) {
        // Only the id and model_oid are read from the row, and other fields keep their defaults.
        WorkingTimeModelAssignment assignment = new WorkingTimeModelAssignment();
        assignment.setId(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("oid"))));
        assignment.setModel_oid(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("model_oid"))));
        return assignment;
    }

    @Override
    protected ContentValues entityToContentValues(WorkingTimeModelAssignment obj) {
        return null;
    }

    @Override
    public WorkingTimeModelAssignment getAssignmentForResource(UUID resourceID) {
        // Looks up the single assignment whose r_oid equals the given resource id.
        return getByGuid("r_oid", resourceID);
    }

    @Override
    protected String getTableName() {
        return "WorkingTimeModelAssignment";
    }
}
