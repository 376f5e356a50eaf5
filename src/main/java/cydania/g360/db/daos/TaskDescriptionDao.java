/*
 * Reads TaskDescription rows through TaskDescription.getObjectFromCursor and can attach each
 * description's active files.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.task.TaskDescription;
import cydania.g360.db.daointerfaces.ITaskDescriptionDao;
import cydania.g360.util.EntityHelper;

import java.util.List;
import java.util.UUID;

public class TaskDescriptionDao extends AbstractDao<TaskDescription, UUID> implements ITaskDescriptionDao {

    @Override
    protected TaskDescription getObject(Cursor cur) {
        return TaskDescription.getObjectFromCursor(cur);
    }

    @Override
    protected ContentValues entityToContentValues(TaskDescription row) {
        return null;
    }

    @Override
    protected String getTableName() {
        return "TaskDescription";
    }

    /**
     * Loads every description, then runs one EntityBlob query per description for blobs whose
     * EntityGuid is its id and active = 1. 50 descriptions mean 50 extra queries.
     */
    @Override
    public List<TaskDescription> getAllWithFiles() {
        final List<TaskDescription> result = getAll();

        for (final TaskDescription description : result) {
            description.setTdFiles(DaoFactory.getInstance().createEntityBlobDao()
                    .getByGuids("EntityGuid", EntityHelper.entityToList(description.getId()),
                                 "active = 1", null));
        }

        return result;
    }
}
