/*
 * Stores and queries DriverAssignment rows, each linking an e_oid to a v_oid from date_from
 * onward. A row is open when date_to is null or 0 and closed when date_to is non-zero. Each lookup
 * builds one-element IN clauses from the given ids and takes the row with the latest date_from.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.driving.DriverAssignment;
import cydania.g360.db.daointerfaces.IDriverAssignmentDao;
import cydania.g360.util.DatabaseHelper;
import cydania.g360.util.EntityHelper;

import java.util.List;
import java.util.UUID;

public class DriverAssignmentDao extends AbstractDao<DriverAssignment, UUID>
		implements IDriverAssignmentDao {

	@Override
	protected String getTableName() {
		return "DriverAssignment";
	}

	@Override
	protected DriverAssignment getObject(Cursor c) {
		return DriverAssignment.getObjectFromCursor(c);
	}

	@Override
	protected ContentValues entityToContentValues(DriverAssignment entity) {
		ContentValues values = new ContentValues();

		DatabaseHelper.putUUID(values, "oid", entity.getId());
		DatabaseHelper.putUUID(values, "e_oid", entity.getE_oid());
		DatabaseHelper.putUUID(values, "v_oid", entity.getV_oid());
		DatabaseHelper.putDate(values, "date_from", entity.getDate_from());

		// A date_to of 0 marks an open assignment, so the column is left out of the values. The
		// queries treat a null and a 0 date_to alike.
		if (entity.getDate_to() != (long) 0) {
			DatabaseHelper.putDate(values, "date_to", entity.getDate_to());
		}

		return values;
	}

	@Override
	public List<DriverAssignment> getAllDriverAssigmentsForResourceId(
			UUID resourceId) {
		// Returns every assignment with this id as e_oid, with no open or closed filter, newest
		// date_from first.
		return getByGuids("e_oid", EntityHelper.entityToList(resourceId), null,
				"date_from desc");
	}

	/**
	 * If eType is 2 (vehicle), returns the current assignment of the vehicle,
	 * otherwise the current assignment of the user.
	 */
	@Override
	public DriverAssignment getCurrentDriverAssignmentForResourceId(
			UUID resourceId, int eType) {

		String byId = "";
		// The chosen column gets a one-element IN clause, and the open-assignment filter is
		// appended to it.
		if (eType == 2)
			byId = getUUIDsInListClause("v_oid",
					EntityHelper.entityToList(resourceId));
		else
			byId = getUUIDsInListClause("e_oid",
					EntityHelper.entityToList(resourceId));

		/* => filter current assignment!!! */
		List<DriverAssignment> assignments = get(byId
				+ " AND (date_to is null OR date_to = 0)", "date_from desc");

		// If several open rows match, the one with the latest date_from is returned; with none the
		// result is null.
		DriverAssignment assignment;
		if (assignments != null && assignments.size() > 0)
			assignment = assignments.get(0);
		else
			assignment = null;

		return assignment;
	}

	@Override
	public DriverAssignment getLastDriverAssignmentForUserAndVehicle(
			UUID userid, UUID vehicleid) {

		String whereByUserId = getUUIDsInListClause("e_oid",
				EntityHelper.entityToList(userid));

		String whereByVehicleId = getUUIDsInListClause("v_oid",
				EntityHelper.entityToList(vehicleid));

		// Both ids must match on the same row. Open rows are then excluded, and the latest closed
		// assignment is returned, or null.
		String where = whereByUserId + " AND " + whereByVehicleId;

		/* => filter CLOSED assignments only */
		List<DriverAssignment> da = get(where
				+ " AND date_to is not null AND date_to <> 0",
				"date_from desc");

		DriverAssignment lastAssignment;
		if (da != null && da.size() > 0) {
			lastAssignment = da.get(0);

		} else {
			lastAssignment = null;
		}

		return lastAssignment;
	}
}
