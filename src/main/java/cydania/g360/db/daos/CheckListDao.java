/*
 * Reads checklists from the CheckList table. For a task it joins them through the Task2Checklist
 * link table and fills each checklist with its active items, which it loads through a
 * CheckListItemDao obtained from DaoFactory.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.checklist.CheckList;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.List;
import java.util.UUID;

public class CheckListDao extends AbstractDao<CheckList, UUID> {

	@Override
	protected String getTableName() {
		return "CheckList";
	}

	@Override
	protected CheckList getObject(Cursor c) {
		return CheckList.getObjectFromCursor(c);
	}

	public List<CheckList> loadCheckListForTask(UUID taskId) {
		// The task id is inlined as an SQL hex blob literal. Ordering by the link table's priority
		// returns the checklists in the order assigned to that task, not by any column of
		// CheckList.
		String query = "select cl.* from Task2Checklist rel, CheckList cl where rel.t_oid = X'"
			+ UUIDHelper.ToQueryString(taskId)
			+ "' AND rel.cl_oid = cl.oid order by rel.priority";

		List<CheckList> checklists = getRaw(query);

		for (CheckList checkList : checklists) {
			// Issues one item query per checklist, matching cl_oid to that checklist's id and
			// keeping only rows with active = 1, with no ordering passed.
			checkList.setItems(DaoFactory.getInstance().createCheckListItemDao().getByGuids("cl_oid", EntityHelper.entityToList(checkList.getId()), " And active = 1", null));
		}

		return checklists;
	}

	@Override
	protected ContentValues entityToContentValues(CheckList entity) {
		// inserts are not supported
		return null;
	}
}
