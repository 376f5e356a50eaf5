/*
 * Stores GPS fixes in a single SQLite table and returns them as semicolon-separated text lines.
 * getGPSPositions reads every row and records the first and last _id it returned in synch.
 * deleteSynchronizedGPSPositions then deletes that inclusive _id range, so a read that returned
 * rows has to come first; until then synch is null. Because AUTOINCREMENT ids only grow, rows
 * inserted after the read fall outside the recorded range and survive the delete.
 */
package dravaria.android.aMobis.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.location.Location;

import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.DateHelpers;
import dravaria.android.aMobis.util.StringHelpers;

import java.util.Date;
import java.util.Vector;

/**
 * Database interface class for gps positions.
 * 
 */
public class GpsDB extends Database {
	public static final int DB_VERSION = 168;
	private static final String GPS_POSITIONS = "GPS_Positions";
	
	/**
	 * First and last _id of the positions returned by the last call of getGPSPositions.
	 */
	private Vector<Integer> synch = null;
	
	/**
	 * Subclass for creation and access to a database.
	 * 
	 * @param n
	 *            name of database.
	 * @param parent
	 *            handler owning this database.
	 */
	public GpsDB(String n, DBHandler parent) throws DBException {
		super(n, parent);
	}

	@Override
	public void createTables() throws DBException {
		execSQL("CREATE TABLE IF NOT EXISTS "
				+ GPS_POSITIONS + " ("
				+ " \t_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ " \tspeed REAL, "
				+ " \ttimestamp INTEGER, "
				+ " \tlongitude REAL, "
				+ " \tlatitude REAL, "
				+ " \taltitude REAL, "
				+ " \tuser TEXT NOT NULL,  "
				+ " \taccuracy REAL" + " );");
	}

	@Override
	public void deleteTables() throws DBException {
		execSQL("DROP TABLE IF EXISTS " + GPS_POSITIONS + ";");
	}

	/**
	 * 
	 * Records a spot in the GPS_Positions table.
	 * 
	 */
	public boolean insertGPSPosition(String userName, Location location)
			throws DBException {
		ContentValues cv = new ContentValues();

		cv.put("altitude", location.getAltitude());
		// Converts metres per second to kilometres per hour, so 10 m/s is stored as 36.0.
		cv.put("speed", location.getSpeed() * 3.6); // m/s in km/h
		cv.put("timestamp", location.getTime());

		cv.put("accuracy", location.getAccuracy());
		// The user column is declared NOT NULL, so a null name puts a NULL into a column whose
		// constraint forbids it.
		if (userName != null) {
			cv.put("user", userName);
		} else {
			cv.putNull("user");
		}
		cv.put("longitude", location.getLongitude());
		cv.put("latitude", location.getLatitude());

		return insertOrUpdate(GPS_POSITIONS, cv, null, null);
	}

	public Vector<String> getGPSPositions() {
		Vector<String> gpsPositions = new Vector<String>();

        Cursor cursor = null;
        try {
          cursor = // SELECT  
               query(GPS_POSITIONS, 
            		 new String[] { "_id","speed", "timestamp", "longitude", "latitude", "altitude", "user", "accuracy" },
      	             null, 
      	             null, 
      	             null,
      	             null, 
      	             null);

          // On an empty table synch is not reset, so it keeps the range from an earlier read and a
          // later delete targets those ids again.
          if (cursor.getCount() > 0) {
        	  cursor.moveToFirst();
        	  synch = new Vector<Integer>();
        	  synch.add(new Integer(cursor.getInt(0)));
        	  for( int i = 0 ; i < cursor.getCount(); i++ ) {
        		  // Each line is UTC time;latitude;longitude;altitude;speed;accuracy;accuracy,
        		  // with column 7 written twice because it also fills the vertical-accuracy field.
        		  gpsPositions.add( DateHelpers.generate_CultureInvariant_UTCString(new Date(cursor.getLong(2))) + ";" +
        		  cursor.getString(4) + ";" + cursor.getString(3) +  // Lat + Long
        		  ";" + cursor.getString(5) + 
        		  ";" +  cursor.getString(1) + // Speed km/h
										";" + cursor.getString(7) + // Accuracy
										";" + cursor.getString(7) // VerticalAccuracy
        				  );
        		  cursor.moveToNext();	  
        	  }
        	  // last _id 
        	  cursor.moveToLast();
        	  synch.add(new Integer(cursor.getInt(0)));
          }
          
          
          cursor.close();

        } catch (Exception e) {
        	Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, DATABASE_TAG,
					e.toString(), StringHelpers.StacktraceToString(e));
        	if ( cursor != null )
        		cursor.close();
          // Null signals a failed read, unlike the empty vector returned for an empty table.
          return null;
        }		
        
        return gpsPositions;
	}
	
	public boolean deleteSynchronizedGPSPositions() throws DBException {
		// Both bounds are inclusive, so with synch holding 5 and 9, rows 5 through 9 are deleted.
		return this.delete(GPS_POSITIONS, "_id >= ? AND _id <= ?", new String[]{"" + String.valueOf(this.synch.get(0)), "" + String.valueOf(this.synch.get(1))});
	}
	
	public boolean deleteAllGPSPositions() throws DBException {
		return this.delete(GPS_POSITIONS, null, null);
	}
	
	public int getRowCount() {
		
		Cursor cursor = null;
        try {
	          cursor = // SELECT  
	               query(GPS_POSITIONS, 
	            		 new String[] { "_id"},
	      	             null, 
	      	             null, 
	      	             null,
	      	             null, 
	      	             null);

	          cursor.moveToFirst();
	          // The count does not depend on the earlier moveToFirst.
	          int result = cursor.getCount();
	          cursor.close();
	          return result;
		} catch (Exception e) {
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, DATABASE_TAG,
				e.toString(), StringHelpers.StacktraceToString(e));
				if ( cursor != null )
		    		cursor.close();
		  // On an error this returns 0, the same value as an empty table.
		  return 0;
	    }
			
	}
}
