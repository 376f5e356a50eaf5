/*
 * Records the device's UTC offset as timezone assignments in the database for the current
 * resource. startCheck allows at most one check per ten minutes of the controller clock and runs a
 * TimezoneAssignmentTask on the thread-pool executor. The task loads the assignment open at the
 * current time and creates one if none exists, or closes it and creates a new one when the offset
 * differs. It then hands the resulting assignment to the listener in onPostExecute. Errors are
 * logged, and whatever assignment was held at that point is returned.
 */
package cydania.g360.logic.datahandler;

import android.os.AsyncTask;

import cydania.g360.data.TimezoneAssignment;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.db.daos.TimezoneAssignmentDao;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.DateHelpers;

import java.util.TimeZone;
import java.util.UUID;

/**
 * Manages the process of saving time zones of the device in the database
 */
public class TimezoneAssignmentHandler {
    private static final String TAG = "TimezoneAssignmentHandler";
    /**
     * 10 × 60 × 1000 = 600,000 ms between checks.
     */
    private static final long CHECK_INTERVAL = 10 * 60 * 1000; // 10 min

    private static TimezoneAssignmentHandler instance;

    /**
     * Starts at 0, so the first call passes the interval test for any realistic clock value.
     */
    private long latestCheck;

    private TimezoneAssignmentHandler() {
    }

    public static TimezoneAssignmentHandler get() {
        if (instance == null)
            instance = new TimezoneAssignmentHandler();

        return instance;
    }

    /**
     * starts the check of the timezone if the timezone has changed
     * a new timezone assignment in created in the database and the old one gets an "valid to" time-stamp
     *
     * @param listener listener for feedback of the background task
     */
    void startCheck(TimezoneAssignmentTask.TimezoneListener listener) {
        // latestCheck is updated before the task runs, so calls within the next ten minutes are
        // skipped even if this check fails.
        long now = Controller.get().clock_getCurrentTimeMillis();
        if (now - latestCheck >= CHECK_INTERVAL) { // check at most once per interval
            latestCheck = Controller.get().clock_getCurrentTimeMillis();
            new TimezoneAssignmentTask(listener).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public static class TimezoneAssignmentTask extends AsyncTask<Void, Void, TimezoneAssignment> {

        private TimezoneListener listener;

        public TimezoneAssignmentTask(TimezoneListener listener) {
            this.listener = listener;
        }

        @Override
        protected TimezoneAssignment doInBackground(Void... params) {
            TimezoneAssignment assignment = null;
            try {
                long now = Controller.get().clock_getCurrentTimeMillis();
                // getOffset(now) includes daylight saving and is in milliseconds, e.g. 7,200,000
                // ms becomes 120 minutes.
                int deviceTimezoneOffset = TimeZone.getDefault().getOffset(now) / 60000; // ms to min
                // Used only to choose the daylight or standard short display name in createNew.
                boolean isInDayLight = DateHelpers.is_InDayLightSaving(now);

                TimezoneAssignmentDao dao = DaoFactory.getInstance().createTimezoneDao();
                // Finds the assignment of the current resource that is open at the current time,
                // or null if there is none.
                assignment = dao.getCurrentOpenTimeZoneAssignment(ResourceDataHandler.getInstance().getParkey(), Controller.get().clock_getCurrentTimeMillis());

                if (assignment == null) { // no assignment present
                    assignment = createNew(deviceTimezoneOffset, isInDayLight);
                    dao.save(assignment);
                    Logger.info("New Timezone: " + assignment.toString());
                } else if (assignment.getUtc_offset() != deviceTimezoneOffset) { // offset has changed
                    closeAssignment(assignment, dao);
                    Logger.info("Closed Timezone: " + assignment.toString());

                    // The old assignment is closed and saved before the new one starts, both at
                    // the current clock time.
                    assignment = createNew(deviceTimezoneOffset, isInDayLight);
                    dao.save(assignment);
                    Logger.info("New Timezone: " + assignment.toString());
                }
            } catch (Exception e) {
                // The returned assignment may be null, the fetched one, or a new one that was
                // created but not saved, depending on where the failure happened.
                Logger.error("Error on executing TimeZoneAssignmentCheck", e);
            }

            return assignment;
        }

        @Override
        protected void onPostExecute(TimezoneAssignment assignment) {
            // Runs on the main thread after doInBackground, so the listener may touch the UI.
            super.onPostExecute(assignment);
            Logger.info("Timezone-Check finished!");
            if (listener != null)
                listener.onTimezoneCheckFinished(assignment);
        }

        private void closeAssignment(TimezoneAssignment assignment, TimezoneAssignmentDao dao) {
            // Closing sets only the end time; active and the other fields are left unchanged.
            assignment.setDate_to(Controller.get().clock_getCurrentTimeMillis());
            dao.save(assignment);
        }

        private TimezoneAssignment createNew(int deviceTimezoneOffset, boolean isInDayLight) {
            TimezoneAssignment assignment = new TimezoneAssignment();
            assignment.setId(UUID.randomUUID());
            assignment.setR_oid(ResourceDataHandler.getInstance().getParkey());
            assignment.setDate_from(Controller.get().clock_getCurrentTimeMillis());
            assignment.setCreation_type(1);
            assignment.setUtc_offset(deviceTimezoneOffset);
            // Short display name of the default zone, chosen by the daylight-saving flag computed
            // at check time.
            assignment.setTimezone_name(TimeZone.getDefault().getDisplayName(isInDayLight, TimeZone.SHORT));
            assignment.setActive(true);
            return assignment;
        }

        public interface TimezoneListener {
            void onTimezoneCheckFinished(TimezoneAssignment assignment);
        }
    }
}
