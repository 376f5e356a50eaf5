/*
 * Reads tours from the Tour table and selects the tours of one calendar day by their day_valid
 * value in seconds.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.task.Tour;
import cydania.g360.db.daointerfaces.ITourDao;

import java.util.List;
import java.util.UUID;

public class TourDao extends AbstractDao<Tour, UUID> implements ITourDao {



    @Override
    protected Tour getObject(Cursor cursor) {
        return Tour.getObjectFromCursor(cursor);
    }

    @Override
    public List<Tour> getDayTours(long pickedDay) {
        // The window is half-open and 86400 seconds long; for example, pickedDay 86400000 ms gives
        // start 86400 and end 172800, so a tour at exactly 172800 falls on the next day.
        long start = pickedDay / 1000;
        // one day later, in seconds
        long end = start + 24 * 60 * 60;

        String where = "day_valid >= " + String.valueOf(start) + " AND day_valid < " + String.valueOf(end);
        // Tours of the day are ordered by foreign_key.
        List<Tour> tours = get(where, "foreign_key");

        return tours;
    }

    @Override
    protected ContentValues entityToContentValues(Tour obj) {
        return null;
    }

    @Override
    protected String getTableName() {
        return "Tour";
    }
}
