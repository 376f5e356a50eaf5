/*
 * Reads TActivity rows from the Activity table and implements IActivityDao's lookup by task
 * description id.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.task.TActivity;
import cydania.g360.db.daointerfaces.IActivityDao;
import cydania.g360.util.EntityHelper;

import java.util.List;
import java.util.UUID;

public class ActivityDao extends AbstractDao<TActivity, UUID> implements IActivityDao {
	@Override
	protected TActivity getObject(Cursor cursor) {
		return TActivity.getObjectFromCursor(cursor);
	}

    @Override
    public List<TActivity> getActivitiesForTaskDescriptionId(UUID tdId) {
        // The single id is wrapped in a list because getByGuids matches a column against a list of
        // guids.
        List<UUID> filter = EntityHelper.entityToList(tdId);
        String orderBy = "name";

        // Matches td_oid against that one-element list, with an empty extra filter, and sorts the
        // activities by name.
        List<TActivity> result = getByGuids("td_oid", filter, "", orderBy);
        return result;
    }

    @Override
	protected ContentValues entityToContentValues(TActivity entity) {
		return null;
	}

	@Override
	protected String getTableName() {
		return "Activity";
	}
}
