package dravaria.android.aMobis.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.DateHelpers;
import dravaria.android.aMobis.util.StringHelpers;

import java.util.Date;
import java.util.Vector;

/**
 * Database interface class for storing and gets a log message.
 * 
 */
public class LogDB extends Database {

	/**
	 * String tag for logging.
	 */
	public static final String TAG = "mobis_" + LogDB.class.getSimpleName();
	public static final int DB_VERSION = 170; 
	
	public static final String TABEL_NAME_MOBIS_APPLOG = "MOBIS_AppLog";
	
	/**
	 * Subclass for creation and access to a database.
	 * 
	 * @param n
	 *            name of database.
	 * @param parent
	 *            handler owning this database.
	 */
	public LogDB(String n, DBHandler parent) throws DBException {
		super(n, parent);
	}

	@Override
	public void createTables() throws DBException {
		execSQL("CREATE TABLE IF NOT EXISTS " + TABEL_NAME_MOBIS_APPLOG + " ( "
				+ "\t[id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
				+ "\t[date_utc] NUMERIC NOT NULL, "
				+ "\t[log_level] INTEGER NOT NULL, " + "\t[message] TEXT NOT NULL, "
				+ "\t[context] TEXT NULL, "
				+ "\t[user] TEXT NULL, " + "\t[package] TEXT NULL, "
				+ "\t[version] TEXT NULL, "
				+ "\t[details] TEXT NULL" + " );");
	}

	@Override
	public void deleteTables() throws DBException {
		execSQL("DROP TABLE IF EXISTS " + TABEL_NAME_MOBIS_APPLOG + ";");
	}

	public void LogMessage(int logLevel, String message, String context, String pack,
			String version, String user, String details) throws DBException {
		ContentValues insertValues = new ContentValues();
		insertValues.put("date_utc", DateHelpers.getUTCfromDate(Controller.get()
				.clock_getCurrentTimeMillis()) / 1000L);
		insertValues.put("log_level", logLevel);
		insertValues.put("message", message);
		insertValues.put("context", context);
		if (pack == null) {
			insertValues.putNull("package");
		} else {
			insertValues.put("package", pack);
		}

		if (version == null) {
			insertValues.putNull("version");
		} else {
			insertValues.put("version", version);
		}

		if (user == null) {
			insertValues.putNull("user");
		} else {
			insertValues.put("user", user);
		}

		if (details == null) {
			insertValues.putNull("details");
		} else {
			insertValues.put("details", details);
		}

		db.insert(TABEL_NAME_MOBIS_APPLOG, null, insertValues);
	}

	public class LogLineValues {
		public Vector<String> LogLines;
		public long MaxRowId;
	}

	public LogLineValues GetLogLines() {
		LogLineValues logLines = new LogLineValues();
		logLines.LogLines = new Vector<String>();
		
		Cursor cursor = null;
		try {
			cursor = db.query(TABEL_NAME_MOBIS_APPLOG, new String[] { "id",
					"date_utc", "log_level", "message", "context",
					"user", "package", "version", "details" }, null, null, null,
					null, "id");

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					while (cursor.moveToNext()) {
						logLines.MaxRowId = cursor.getLong(0);

						long date_utc = cursor.getLong(1);
						String log_level = cursor.getString(2);
						String message = cursor.getString(3);
						String context = cursor.getString(4);
						String user = cursor.getString(5);
						String pack = cursor.getString(6);
						String version = cursor.getString(7);
						String details = cursor
								.getString(8);

						Date dTimeStamp = new Date();
						dTimeStamp.setTime(date_utc * 1000L);

						String formattedDate = DateHelpers
								.generate_CultureInvariant_String(dTimeStamp);

						if (message != null)
							message = StringHelpers.toXmlString(message);
						else
							message = "";
						if (context != null) {
							context = StringHelpers.toXmlString(context);
						} else {
							context = "";
						}
						if (user != null) {
							user = StringHelpers.toXmlString(user);
						} else {
							user = "";
						}

						String sLogLine = "<ll>" + "<d>" + formattedDate
								+ "</d>" + "<l>" + log_level + "</l>"
								+ "<m>" + message + "</m>" + "<c>"
								+ context + "</c>"
								+ "<p>"
								+ (pack != null ? StringHelpers.toXmlString(pack) : "")
								+ "</p>" + "<v>"
								+ (version != null ? StringHelpers.toXmlString(version) : "")
								+ "</v>" + "<u>" + user + "</u>"
								+ "<dtl>"
								+ (details != null ? StringHelpers.toXmlString(details) : "")
								+ "</dtl>" + "</ll>";
						try {							
							logLines.LogLines.add(sLogLine.replaceAll(
									"[^\u0009\r\n\u0020-\uD7FF\uE000-\uFFFD]",
									""));
						} catch (Exception ex) {
							//if removing the invalid xml-chars fails, keep the line as it is
							logLines.LogLines.add(sLogLine);
						}
					}
				}
				cursor.close();
			}
		} catch (Exception ex) {
			Log.e(TAG, ex.getMessage(), ex);
			if (cursor != null) {
				try {
					cursor.close();
				} catch (Exception ex2) {
					Log.e(TAG, ex2.getMessage(), ex2);
				}
			}

		}
		return logLines;
	}

	public boolean deleteSynchronizedLogLines(long maxRowId) throws DBException {
		return db.delete(TABEL_NAME_MOBIS_APPLOG, "id <= ?",
				new String[] { "" + maxRowId }) > 0; // "" + in order to convert to string.
	}
	
	public boolean deleteAllLogLines() throws DBException {
		return db.delete(TABEL_NAME_MOBIS_APPLOG, null, null) > 0;
	}
}
