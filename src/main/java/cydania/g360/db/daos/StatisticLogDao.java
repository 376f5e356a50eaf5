/*
 * Maps a StatisticLog onto the columns of the StatisticLog table, supplying the table name and the
 * column values that AbstractDao works with.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class StatisticLogDao extends AbstractDao<StatisticLog, UUID> {

	@Override
	protected ContentValues entityToContentValues(final StatisticLog row) {
		final ContentValues values = new ContentValues();

		// The UUID is stored in the byte form from UUIDHelper, as in the other DAOs here.
		values.put("oid", UUIDHelper.UUIDToByteArray(row.getId()));
		values.put("domainname", row.getDomainname());
		values.put("classname", row.getClassname());
		values.put("methodname", row.getMethodname());
		values.put("execution_count", row.getExecutionCount());
		values.put("execution_ms_code", row.getExecutionMsCode());
		values.put("execution_ms_query", row.getExecutionMsQuery());
		// Milliseconds become whole seconds by integer division: 5,400,999 ms is written as 5400.
		values.put("hour_valid", row.getHourValid() / 1000);
		values.put("records_read", row.getRecordsRead());
		values.put("records_written", row.getRecordsWritten());
		values.put("detail_info", row.getDetailInfo());
		values.put("records_inserted", row.getRecordsInserted());
		values.put("calling_class", row.getCallingClass());
		values.put("calling_method", row.getCallingMethod());

		return values;
	}

	@Override
	protected String getTableName() {
		return "StatisticLog";
	}

	@Override
	protected StatisticLog getObject(final Cursor cur) {
		StatisticLog log = null;

		return log;
	}
}
