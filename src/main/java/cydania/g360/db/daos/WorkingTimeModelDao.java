/*
 * Maps rows of the WorkingTimeModel table to WorkingTimeModel objects through AbstractDao, keyed
 * by UUID. getAllModels returns every row through the inherited getAll.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.state.WorkingTimeModel;
import cydania.g360.db.daointerfaces.IWorkingTimeModelDao;

import java.util.List;
import java.util.UUID;

public class WorkingTimeModelDao extends AbstractDao<WorkingTimeModel, UUID> implements IWorkingTimeModelDao {
    @Override
    protected WorkingTimeModel getObject(Cursor c) {
        // Column mapping comes from WorkingTimeModel.getObjectFromCursor.
        return WorkingTimeModel.getObjectFromCursor(c);
    }

    @Override
    protected ContentValues entityToContentValues(WorkingTimeModel entity) {
        return null;
    }

    @Override
    protected String getTableName() {
        return "WorkingTimeModel";
    }

    @Override
    public List<WorkingTimeModel> getAllModels() {
        return getAll();
    }
}
