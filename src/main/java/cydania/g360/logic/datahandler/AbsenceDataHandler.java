/*
 * Supplies a calendar week view with absences and public holidays read from the database. Both
 * lists are fetched once through DaoFactory and kept in the singleton until clear() drops them, so
 * later calls see database changes only after clear(). The date filters pick the entries for one
 * date. The two create methods then change those entries in place, setting start, end, name and
 * colour. Because Absence and Holiday are WeekViewEvent objects, each one is then appended to the
 * caller's event list.
 */
package cydania.g360.logic.datahandler;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.absence.Absence;
import cydania.g360.data.absence.AbsenceType;
import cydania.g360.data.absence.Holiday;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.controls.WeekViewEvent;
import cydania.g360.util.DateHelpers;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AbsenceDataHandler {

    private static AbsenceDataHandler instance;
    private List<Absence> absenceList;
    private List<Holiday> holidayList;

    /**
     * Creates the shared instance lazily on first call; every caller then shares the same cached
     * lists.
     */
    public static AbsenceDataHandler getInstance() {
        if (instance == null) {
            instance = new AbsenceDataHandler();
        }
        return instance;
    }

    /**
     * returns a List of Absences from Database
     * @return List<Absence>
     */
    public List<Absence> getAbsenceList(){
        // Loaded only while the cache is empty; the same list object is returned on every later
        // call, so a caller that modifies it changes the cache.
        if (absenceList == null) {
            absenceList = DaoFactory.getInstance().createAbsenceDao().getAll();
        }
        return absenceList;
    }


    /**
     * returns a List of Holidays from Database
     * @return List<Holiday>
     */
    public List<Holiday> getHolidayList(){
        if (holidayList == null) {
            holidayList = DaoFactory.getInstance().createHolidayDao().getAll();
        }
        return holidayList;
    }


    /**
     * Returns a filtered List of Absence by a given Date
     * @param   date    Date
     * @return  List<Absence>
     */
    public List<Absence> getAbsenceListOnDate(final Date date) {
        List<Absence> filteredAbsenceOnDateList = new ArrayList<Absence>();

        // The requested date and each absence's bounds all pass through
        // DateHelpers.getDayStartDate, so the test compares values normalised the same way.
        Date onlyDateValue = new Date(DateHelpers.getDayStartDate(date.getTime()));
        for (Absence absenceData:getAbsenceList()) {
            Date from = new Date(DateHelpers.getDayStartDate(absenceData.getFrom()));
            Date to = new Date(DateHelpers.getDayStartDate(absenceData.getTo()));
            // Keeps an absence when the normalised date equals its normalised start or end, or
            // lies strictly between them. For example, an absence from Monday to Wednesday matches
            // a Tuesday through the third test, and an absence whose from and to normalise to the
            // same value matches only that value.
            if ((from.compareTo(onlyDateValue) == 0) || (to.compareTo(onlyDateValue) == 0) || ((from.compareTo(onlyDateValue) < 0) && (to.compareTo(onlyDateValue) > 0))) {
                filteredAbsenceOnDateList.add(absenceData);
            }
        }
        return filteredAbsenceOnDateList;
    }


    /**
     * Returns a filtered List of Holidays by a given Date
     * @param   date    Date
     * @return  List<Holiday>
     */
    public List<Holiday> getHolidayListOnDate(final Date date) {
        List<Holiday> filteredHolidayOnDateList = new ArrayList<Holiday>();

        Date onlyDateValue = new Date(DateHelpers.getDayStartDate(date.getTime()));
        for (Holiday holidayData:getHolidayList()) {
            Date dayValid = new Date(DateHelpers.getDayStartDate(holidayData.getDayValid()));
            // A holiday has a single date, dayValid, so only exact equality of the normalised
            // values selects it.
            if ((dayValid.compareTo(onlyDateValue) == 0)) {
                filteredHolidayOnDateList.add(holidayData);
            }
        }
        return filteredHolidayOnDateList;
    }


    /**
     * Transforms the List of Holidays to a List of WeekCalendarObjects
     * @param holidayList
     *
     */
    public void createHolidayWeekCalendarOBjects(Context context, List<Holiday> holidayList, List<WeekViewEvent> events) {
        // Changes each Holiday in place: its event span runs from getDayStartDate to getDayEndDate
        // of dayValid, its title is the description and its colour is BlueTrans. A null events
        // list still updates the holidays but collects nothing.
        for (Holiday data:holidayList) {

            Calendar startTimeCal = Calendar.getInstance();
            startTimeCal.setTime(new Date(DateHelpers.getDayStartDate(data.getDayValid())));

            Calendar stopTimeCal = Calendar.getInstance();
            stopTimeCal.setTime(new Date(DateHelpers.getDayEndDate(data.getDayValid())));

            data.setStartTime(startTimeCal);
            data.setEndTime(stopTimeCal);

            data.setName( data.getDescription());
            data.setColor(context.getResources().getColor(R.color.BlueTrans));

            if (events != null) {
                events.add(data);
            }

        }
    }

    public void createAbsenceWeekCalendarObjects(Context context, List<Absence> absenceList, List<WeekViewEvent> events) {
        for (Absence data:absenceList) {

            Calendar startTimeCal = Calendar.getInstance();
            // Unlike holidays, absences keep their exact from and to timestamps, so the event
            // spans the stored times.
            startTimeCal.setTime(new Date(data.getFrom()));

            Calendar stopTimeCal = Calendar.getInstance();
            stopTimeCal.setTime(new Date(data.getTo()));

            data.setStartTime(startTimeCal);
            data.setEndTime(stopTimeCal);

            // Name and colour come from the absence type. Its signal colour string is parsed and
            // given alpha 75 of 255, e.g. "#FF0000" becomes argb(75, 255, 0, 0). An empty or
            // unparseable colour, or a missing type, falls back to BlueTrans, and a missing type
            // also takes the custom ABSENCE string as the name.
            AbsenceType absType = data.getAbsenceType();
            if (absType != null) {
                data.setName( absType.getName());
                if (!TextUtils.isEmpty(absType.getSignalColor())) {
                    try {
                        int color= Color.parseColor(absType.getSignalColor());
                        data.setColor(Color.argb(75, Color.red(color), Color.green(color), Color.blue(color)));
                    } catch (Exception e) {
                        data.setColor(context.getResources().getColor(R.color.BlueTrans));
                    }

                } else {
                    data.setColor(context.getResources().getColor(R.color.BlueTrans));
                }
            } else {
                data.setName(ActMoment.getCustomString(context, R.string.ABSENCE));
                data.setColor(context.getResources().getColor(R.color.BlueTrans));
            }

            // A non-empty comment is appended on a new line after the name set above.
            if (!TextUtils.isEmpty(data.getComment())) {
                data.setName(data.getName() + "\n" + data.getComment());
            }

            if (events != null) {
                events.add(data);
            }
        }
    }

    /**
     * Drops both caches so the next getter call rereads the database.
     */
    public void clear() {
        absenceList = null;
        holidayList = null;
    }

}
