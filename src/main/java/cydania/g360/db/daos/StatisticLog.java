/*
 * Holds one performance sample for a measured method under a UUID: the class and method measured,
 * its caller, how often it ran, its code and query times in milliseconds, record counts, free
 * detail text and a timestamp. An instance is built with a fresh random id, from every field at
 * once, or from the JSON that toJSON produces. The JSON pair carries only a subset of the fields.
 * StatisticLogDao turns an instance into a database row, and getKey gives a string for grouping
 * samples by measured class and caller.
 */
package cydania.g360.db.daos;

import cydania.g360.data.AbstractMomentEntity;

import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class StatisticLog extends AbstractMomentEntity<UUID> {
	private String _domainname;
	private String _classname;
	private String _methodname;
	private String _callingClass;
	private String _callingMethod;
	private String _detailInfo;

	private int _executionCount;
	private int _executionMsCode;
	private int _executionMsQuery;
	private int _recordsRead;
	private int _recordsWritten;
	private int _recordsInserted;

	/**
	 * Epoch milliseconds: toString hands it to Date.setTime, and StatisticLogDao stores it divided
	 * by 1000, so 7,200,000 becomes 7200 in the row.
	 */
	private long _hourValid;
	/**
	 * Kept only in memory, since neither toJSON nor StatisticLogDao writes it.
	 */
	private boolean delete;

	public StatisticLog() {
		super(UUID.class);
		// A random id lets each sample made this way become its own row.
		setId(UUID.randomUUID());
	}

	/**
	 * Stores the id and every field as given, without checks. The parameter order does not follow
	 * the field order: hourValid comes before the record counts, and detailInfo comes before
	 * recordsInserted. Check positions when calling it.
	 */
	public StatisticLog(final UUID guid, final String domainname,
						final String classname, final String methodname, final int executionCount,
						final int executionMsCode, final int executionMsQuery,
						final long hourValid, final int recordsRead, final int recordsWritten,
						final String detailInfo, final int recordsInserted, final String callingClass, final String callingMethod) {
		super(UUID.class);
		setId(guid);
		this._domainname = domainname;
		this._classname = classname;
		this._methodname = methodname;
		this._executionCount = executionCount;
		this._executionMsCode = executionMsCode;
		this._executionMsQuery = executionMsQuery;
		this._hourValid = hourValid;
		this._recordsRead = recordsRead;
		this._recordsWritten = recordsWritten;
		this._detailInfo = detailInfo;
		this._recordsInserted = recordsInserted;
		this._callingClass = callingClass;
		this._callingMethod = callingMethod;
	}

	/**
	 * Reads the keys that toJSON writes. toJSON writes no domain name, code time or inserted
	 * count, so those fields keep 0 or null here. If a key other than DETAILS is missing, reading stops there:
	 * earlier fields stay set and later ones keep their defaults.
	 */
	public StatisticLog(JSONObject jsonObject) {
		super(UUID.class);
		try {
			_classname = jsonObject.getString("CLASSNAME");
			_methodname = jsonObject.getString("METHODNAME");
			_executionCount = jsonObject.getInt("EXECUTIONCOUNT");
			_executionMsQuery = jsonObject.getInt("EXECUTIONQUERY");
			_hourValid = jsonObject.getLong("HOURVALID");
			_recordsRead = jsonObject.getInt("RECREAD");
			_recordsWritten = jsonObject.getInt("RECWRITE");
			_detailInfo = jsonObject.optString("DETAILS", null);
			_callingClass = jsonObject.getString("CALLINGCLASS");
			_callingMethod = jsonObject.getString("CALLINGMETHOD");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getDomainname() {
		return _domainname;
	}

	public void setDomainname(final String domainname) {
		this._domainname = domainname;
	}

	public String getClassname() {
		return _classname;
	}

	public void setClassname(final String classname) {
		this._classname = classname;
	}

	public String getMethodname() {
		return _methodname;
	}

	public void setMethodname(final String method) {
		this._methodname = method;
	}

	public int getExecutionCount() {
		return _executionCount;
	}

	public void setExecutionCount(final int executionCount) {
		this._executionCount = executionCount;
	}

	public int getExecutionMsCode() {
		return _executionMsCode;
	}

	public void setExecutionMsCode(final int executionMsCode) {
		this._executionMsCode = executionMsCode;
	}

	public int getExecutionMsQuery() {
		return _executionMsQuery;
	}

	public void setExecutionMsQuery(final int executionMsQuery) {
		this._executionMsQuery = executionMsQuery;
	}

	public long getHourValid() {
		return _hourValid;
	}

	public void setHourValid(final long hourValid) {
		this._hourValid = hourValid;
	}

	public int getRecordsRead() {
		return _recordsRead;
	}

	public void setRecordsRead(final int recordsRead) {
		this._recordsRead = recordsRead;
	}

	public int getRecordsWritten() {
		return _recordsWritten;
	}

	public void setRecordsWritten(final int recordsWritten) {
		this._recordsWritten = recordsWritten;
	}

	public String getDetailInfo() {
		return _detailInfo;
	}

	public void setDetailInfo(final String detailInfo) {
		this._detailInfo = detailInfo;
	}

	public int getRecordsInserted() {
		return _recordsInserted;
	}

	public void setRecordsInserted(final int recordsInserted) {
		this._recordsInserted = recordsInserted;
	}

	public String getCallingClass() {
		return _callingClass;
	}

	public void setCallingClass(final String callingClass) {
		this._callingClass = callingClass;
	}

	public String getCallingMethod() {
		return _callingMethod;
	}

	public void setCallingMethod(final String callingMethod) {
		this._callingMethod = callingMethod;
	}

	@Override
	public String toString() {
		// Date.toString renders the stored milliseconds in the default time zone.
		Date date = new Date();
		date.setTime(_hourValid);
		// Domain, method, caller, code time, inserted count and details are left out of this text.
		return _classname + " execution_count: "
				+ _executionCount
				+ " execution_ms_query: "
				+ _executionMsQuery
				+ " records_read: "
				+ _recordsRead
				+ " records_written: "
				+ _recordsWritten
				+ " hour_valid"
				+ date.toString();
	}

	/**
	 * Writes ten keys, the same ones the JSON constructor reads; the id, domain name, code time,
	 * inserted count and delete flag are not carried. org.json's put drops a key whose value is
	 * null. A null detail text therefore omits DETAILS, which the reader accepts. A null class
	 * name omits CLASSNAME, and the reader then sets no field.
	 */
	public JSONObject toJSON() {
		JSONObject jObj = new JSONObject();

		try {
			jObj.put("CLASSNAME", _classname);
			jObj.put("METHODNAME", _methodname);
			jObj.put("CALLINGCLASS", _callingClass);
			jObj.put("CALLINGMETHOD", _callingMethod);
			jObj.put("EXECUTIONCOUNT", _executionCount);
			jObj.put("EXECUTIONQUERY", _executionMsQuery);
			jObj.put("HOURVALID", _hourValid);
			jObj.put("RECREAD", _recordsRead);
			jObj.put("RECWRITE", _recordsWritten);
			jObj.put("DETAILS", _detailInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jObj;
	}

	public boolean isDelete() {
		return delete;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}

	/**
	 * Joins the class name, calling class and calling method with single spaces. The method name
	 * and domain are not part of the key, and a null field shows as the text null. Example: Sync,
	 * Main and run give Sync Main run.
	 */
	public String getKey() {
		return this._classname + " " + this._callingClass + " " + this._callingMethod;
	}
}
