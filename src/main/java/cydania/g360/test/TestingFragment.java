/*
 * Runs on-device DAO tests from a shared fragment layout that has a result list, two buttons and a
 * commit checkbox. onCreateView inflates the layout, creates the subclass's adapter, stores the
 * controls and then calls the subclass's init, which must set uiHandler and wire the buttons. Each
 * test launch disables the buttons and clears the list, then starts a DaoTestTask on a background
 * thread. The task posts every TestResult as MSG_RESULT and ends with MSG_TASK_FINISHED, which
 * carries the total time and the result list. Writing modes run inside a database transaction,
 * which is committed only if the checkbox was ticked when the test started.
 */
package cydania.g360.test;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cydania.g360.R;
import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.db.daos.AbstractDao;
import cydania.g360.db.daos.AbstractDaoFactory;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.db.daos.EntityHistoryEntryDao;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.db.DBException;
import dravaria.android.aMobis.dualClient.Controller;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.Test;

public abstract class TestingFragment extends Fragment {

    /**
     * Target for the task's messages; the base class leaves it null and init is expected to assign
     * it. While it is null the task still runs but posts nothing, so nothing in this class enables
     * the buttons again.
     */
    protected Handler uiHandler;

    /**
     * Created fresh by getAdapter on every onCreateView, so a recreated view starts with an empty
     * list; setStatus counts its items.
     */
    protected UnitTestListAdapter adapter;

    protected Button button01;
    protected Button button02;
    protected CheckBox checkBox;

    /**
     * Disabling also blanks the counters with "--" so old numbers are not shown while a task runs.
     * Enabling leaves the counters untouched, so callers follow it with setStatus().
     */
    void setViewState(boolean enabled) {
        button01.setEnabled(enabled);
        button02.setEnabled(enabled);

        if (! enabled) {
            setStatus(-1, "--", getView());
        }
    }

    /**
     * Recounts from the adapter's current items; the time argument is -1, so the time field shows
     * -1.
     */
    void setStatus() {
        setStatus(-1, null, getView());
    }

    /**
     * Empty or null text selects the counting branch, and any other text is written into all five
     * fields. A null view changes nothing. Example: 10 items, 6 successful and 1 Skipped give
     * Total 10, Passed 6, Skipped 1 and Failed 3.
     */
    void setStatus(int time, String textInsteadOfNumber, View view) {
        if (view != null && TextUtils.isEmpty(textInsteadOfNumber)) {

            // Before onCreateView has created the adapter there is nothing to count, so the labels
            // keep their old text.
            if (adapter == null) {
                return;
            }

            int passed, skipped, failed;
            passed = skipped = failed = 0;

            int total = adapter.getCount();
            for (int i = 0; i < total; i++) {

                TestResult currentResult = adapter.getItem(i);

                if (currentResult.wasSuccessful()) {
                    passed++;
                }
                else if (currentResult.getResult() == TestResult.Result.Skipped) {
                    skipped++;
                }
            }

            // Failures are not counted directly: every item that is neither successful nor Skipped
            // counts as failed.
            failed = total - passed - skipped;

            ((TextView) view.findViewById(R.id.TVTestsTotal)).setText("Total: " + total);
            ((TextView) view.findViewById(R.id.TVTestsFailed)).setText("Failed: " + failed);
            ((TextView) view.findViewById(R.id.TVTestsPassed)).setText("Passed: " + passed);
            ((TextView) view.findViewById(R.id.TVTestsSkipped)).setText("Skipped: " + skipped);

            ((TextView) view.findViewById(R.id.TVTestsTotalTime)).setText("Time total: " + time);
        }
        else if (view != null) {
            ((TextView) view.findViewById(R.id.TVTestsTotal)).setText("Total: " + textInsteadOfNumber);
            ((TextView) view.findViewById(R.id.TVTestsFailed)).setText("Failed: " + textInsteadOfNumber);
            ((TextView) view.findViewById(R.id.TVTestsPassed)).setText("Passed: " + textInsteadOfNumber);
            ((TextView) view.findViewById(R.id.TVTestsSkipped)).setText("Skipped: " + textInsteadOfNumber);

            ((TextView) view.findViewById(R.id.TVTestsTotalTime)).setText("Time total: " + textInsteadOfNumber);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_test, container, false);

        // The placeholder text is needed here because the adapter does not exist yet, and the
        // counting branch would return without writing anything.
        setStatus(-1, "--", view);

        ListView list = view.findViewById(R.id.TestListView);
        adapter = getAdapter();
        list.setAdapter(adapter);

        // The controls are stored before init so the subclass can attach listeners to them.
        button01 = view.findViewById(R.id.BtnTest01);
        button02 = view.findViewById(R.id.BtnTest02);
        checkBox = view.findViewById(R.id.CBCommitDB);

        init(view);

        return view;
    }

    protected abstract void init(View view);

    protected abstract UnitTestListAdapter getAdapter();

    /**
     * Shows a popup with five test actions. The id given to each QuickAction must match a case in
     * the switch; an id with no matching case does nothing.
     */
    void onTestDaoClick(View v) {

        QuickActionBar qAction = new QuickActionBar(getActivity());
        qAction.addQuickAction(new QuickAction("count", "testGetCount()"));
        qAction.addQuickAction(new QuickAction("id", "testGetById()"));
        qAction.addQuickAction(new QuickAction("save", "testNewAndSave()"));
        qAction.addQuickAction(new QuickAction("save1000", "test1000ValueSaves()"));
        qAction.addQuickAction(new QuickAction("cache", "testDaoCache()"));

        qAction.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {

                // The lookup uses the action's id rather than its position, so the cases do not
                // depend on the order in which the actions were added.
                String requestedButtonId = widget.getQuickAction(position).getId();

                switch (requestedButtonId) {
                    case "count":
                        onTestDaoGetCountClick();
                        break;
                    case "id":
                        onTestDaoGetByIdClick();
                        break;
                    case "save":
                        onTestDaoSaveClick();
                        break;
                    case "save1000":
                        onTestDaoSave1000Click();
                        break;
                    case "cache":
                        onTestDaoCacheClick();
                        break;
                }
            }
        });

        qAction.show(v);
    }

    /**
     * Each launcher follows the same order: lock the controls, empty the list so only this run's
     * results appear, then start a new task, because an AsyncTask instance can be executed only
     * once.
     */
    protected void onTestDaoGetByIdClick() {

        setViewState(false);

        adapter.clear();
        new DaoTestTask(uiHandler, DaoTestTask.Mode.GetById).execute();
    }

    protected void onTestDaoGetCountClick() {

        setViewState(false);

        adapter.clear();
        new DaoTestTask(uiHandler, DaoTestTask.Mode.GetCount).execute();
    }

    protected void onTestDaoSaveClick() {

        setViewState(false);

        adapter.clear();
        // The checkbox is read when the task is created, so ticking it during a run has no effect
        // on that run.
        new DaoTestTask(uiHandler, DaoTestTask.Mode.Save, checkBox.isChecked()).execute();
    }

    protected void onTestDaoSave1000Click() {

        setViewState(false);

        adapter.clear();
        new DaoTestTask(uiHandler, DaoTestTask.Mode.Save1000, checkBox.isChecked()).execute();
    }

    protected void onTestDaoCacheClick() {
        setViewState(false);

        adapter.clear();
        // The two-argument constructor sets commit to false, so the cache test's transaction is
        // never committed.
        new DaoTestTask(uiHandler, DaoTestTask.Mode.Cached).execute();
    }

    /**
     * Message codes read through Message.what by the subclass's handler.
     */
    protected static final int MSG_RESULT = 13;
    protected static final int MSG_TASK_FINISHED = 14;

    /**
     * A static nested task holds no reference to the fragment and reports back only through the
     * Handler it is given.
     */
    static class DaoTestTask extends AsyncTask<Void, Void, List<TestResult>> {

        private Handler uiHandler;
        private Mode mode;
        /**
         * Counts completed passes over the factory methods in the reflection branch, up to
         * MAX_RUNS.
         */
        private int count;
        private boolean commit;
        /**
         * Holds the wall-clock start time from onPreExecute until onPostExecute replaces it with
         * the elapsed milliseconds.
         */
        private long duration;
        /**
         * Start time of the single test being timed; it is reset before each test.
         */
        private long start;

        /**
         * Each factory method is tested this many times, so a factory with 5 declared methods
         * gives 15 results.
         */
        private static final int MAX_RUNS = 3;

        enum Mode {
            GetAll,
            GetCount,
            GetById,
            Save,
            Save1000,
            Cached
        }

        DaoTestTask(Handler h, Mode mode) {
            this(h, mode, false);
        }

        DaoTestTask(Handler h, Mode m, boolean commitDB) {
            super();

            uiHandler = h;
            mode = m;
            count = 0;
            commit = commitDB;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // onPreExecute runs on the UI thread before doInBackground, so this time also covers
            // thread hand-off.
            duration = System.currentTimeMillis();
        }

        @Override
        protected List<TestResult> doInBackground(Void... voids) {
            List<TestResult> results = new ArrayList<>();

            // Writing tests run inside a transaction, which is only committed if requested
            if (mode == Mode.Save || mode == Mode.Save1000 || mode == Mode.Cached) {
                // If no transaction can be opened, the task returns null. MSG_TASK_FINISHED then
                // carries a null list.
                if (!openTransaction()) {

                    return null;
                }
            }

            // Save1000 uses only the GeoObject DAO. The first stored entity, or null when there is
            // none, serves as the template for 1000 new entities, and each save is timed and
            // posted separately.
            if (mode == Mode.Save1000) {
                AbstractDao dao = DaoFactory.getInstance().createGeoObjectDao();

                List objects = dao.getAll();
                AbstractMomentEntity object = null;
                if (!EntityHelper.listIsNullOrEmpty(objects)) {
                    object = (AbstractMomentEntity) objects.get(0);
                }

                for (int i = 0; i < 1000; i++) {
                    start = System.currentTimeMillis();

                    TestResult result = executeSave1000(dao, object);

                    result.setExecutionTime(System.currentTimeMillis() - start);

                    results.add(result);

                    if (uiHandler != null) {
                        uiHandler.obtainMessage(MSG_RESULT, result).sendToTarget();
                    }
                }
            }
            else if (mode == Mode.Cached) {
                // The cache test produces one result. It is posted but not added to results, so
                // the finishing message carries an empty list in this mode.
                start = System.currentTimeMillis();

                EntityHistoryEntryDao dao = DaoFactory.getInstance().createEntityHistoryDao();

                TestResult res = executeCache(dao);

                res.setExecutionTime(System.currentTimeMillis() - start);

                if (uiHandler != null) {
                    uiHandler.obtainMessage(MSG_RESULT, res).sendToTarget();
                }
            }
            else {
                // Every method declared on AbstractDaoFactory is invoked with no arguments on the
                // DaoFactory singleton, and its return value is cast to AbstractDao. The order
                // comes from reflection, which Java does not specify.
                Method[] allMethods = AbstractDaoFactory.class.getDeclaredMethods();

                // count is a field, so a given task instance makes at most MAX_RUNS passes.
                while(count < MAX_RUNS) {
                    for (int i = 0; i < allMethods.length; i++) {

                        TestResult result = null;

                        try {
                            // Each timing includes the factory call as well as the test.
                            start = System.currentTimeMillis();

                            Method m = allMethods[i];

                            AbstractDao dao = (AbstractDao) m.invoke(DaoFactory.getInstance());

                            result = executeForMode(dao);

                            result.setExecutionTime(System.currentTimeMillis() - start);
                        }
                        catch (IllegalAccessException e) {
                            e.printStackTrace();
                        }
                        catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                        finally {
                            // executeGetCount can return null, and only non-null results are
                            // stored and posted.
                            if (result != null) {
                                results.add(result);

                                if (uiHandler != null) {
                                    uiHandler.obtainMessage(MSG_RESULT, result).sendToTarget();
                                }
                            }
                        }
                    }

                    count++;
                }
            }

            // The same three modes that opened a transaction close it here.
            if (mode == Mode.Save || mode == Mode.Save1000 || mode == Mode.Cached) {
                closeTransaction();
            }

            return results;
        }

        /**
         * Logs a DBException and returns false, which makes doInBackground abort before any test
         * runs.
         */
        private boolean openTransaction() {
            try {
                AbstractDao.getDb().startTransaction();

                return true;
            } catch (DBException e) {
                Log.e(AbstractDao.TAG, "Could not start transaction, aborting...", e);
                return false;
            }
        }

        /**
         * closes the associated db-transaction
         */
        private void closeTransaction() {
            try {
                // commit decides the endTransaction argument. Any exception is logged and
                // swallowed, so the results gathered so far are still returned.
                AbstractDao.getDb().endTransaction(commit);
                Log.i(AbstractDao.TAG, "DATABASE TRANSACTION RE-SET SUCCESSFULLY");
            } catch (Exception e) {
                Log.e(AbstractDao.TAG, "Could not end transaction!", e);
            }
        }

        /**
         * Only GetById and Save have their own case; GetCount and any other mode reach the default
         * and run getCount. A default placed first still matches only when no case does.
         */
        private TestResult executeForMode(AbstractDao dao) {

            TestResult result = null;

            switch (mode) {
                default:
                    result = executeGetCount(dao);
                    break;
                case GetById:
                    result = executeGetById(dao);
                    break;
                case Save:
                    result = executeSave(dao);
                    break;
            }

            return result;
        }

        /**
         * Reuses the first stored history entry, or builds a new one with a random UUID and the
         * current controller clock, and sets its r_oid from the resource parkey. It then saves the
         * entry and checks three things in order: the save result against -1 and -2, that the
         * cache is dirty after the save, and that a fresh getById copy is not dirty.
         */
        @Test
        private TestResult executeCache(EntityHistoryEntryDao dao) {

            final List<EntityHistoryEntry> entries = dao.getAll();
            EntityHistoryEntry entry;

            if (EntityHelper.listIsNullOrEmpty(entries)) {
                entry = new EntityHistoryEntry(UUID.randomUUID(),
                        EntityHelper.GUID_EMPTY,
                        null,
                        0,
                        Controller.get().clock_getCurrentTimeMillis(),
                        null,
                        EntityHelper.GUID_EMPTY,
                        "test");
            }
            else {
                entry = entries.get(0);
            }

            entry.setR_oid(ResourceDataHandler.getInstance().getParkey());

            int saveResult = dao.save(entry, false, false);
            TestResult result = TestingActivity.assertNotEquals(dao.getClass().getSimpleName(), "DAO save() should return a value geq 0, or skip on -2", -1, -2, saveResult);

            // Each failed check returns at once, so later checks never run against an entry that
            // failed the step before.
            if (!result.wasSuccessful()) {
                return result;
            }

            // update merges the new check into the running result, so the single returned
            // TestResult stands for every check made so far.
            result.update(TestingActivity.assertTrue(dao.getClass().getSimpleName(), "After saving entity, cache must be dirty!", entry.isCacheDirty()));

            if (!result.wasSuccessful()) {
                return result;
            }

            final EntityHistoryEntry updated = dao.getById(entry.getId());

            result.update(TestingActivity.assertFalse(dao.getClass().getSimpleName(), "After getting current user again, cache must not be dirty!", updated.isCacheDirty()));

            return result;
        }

        /**
         * Takes the first entity from dao.get(null, null, 1) and checks that getById with its id
         * returns something non-null. When the list is null or empty the result is Skipped, not
         * failed.
         */
        @Test
        private TestResult executeGetById(AbstractDao dao) {
            List list = dao.get(null, null, 1);

            // At least one entity must be present
            if (!EntityHelper.listIsNullOrEmpty(list)) {

                AbstractMomentEntity entity = (AbstractMomentEntity) list.get(0);

                Object testEntity = dao.getById(entity.getId());

                return TestingActivity.assertNotNull(dao.getClass().getSimpleName(), "DAO getById() should return a value not null, skip if count == 0", testEntity);
            }

            TestResult result = new TestResult(dao.getClass().getSimpleName());
            result.setResult(TestResult.Result.Skipped);
            result.setDescription("No Elements are available!");

            return result;
        }

        /**
         * TestHelper builds a new entity for this DAO class from the template. If it returns null,
         * the result is a failure with a fixed description and no save is attempted.
         */
        private TestResult executeSave1000(AbstractDao dao, AbstractMomentEntity entity) {
            TestResult result;
            AbstractMomentEntity o = TestHelper.getNewEntity(dao.getClass(), entity);

            if (o != null) {

                int saveResult = dao.save(o, false, false);

                result = TestingActivity.assertNotEquals(dao.getClass().getSimpleName(), "DAO save() should return a value geq 0, or skip on -2", -1, -2, saveResult);
            }
            else {
                result = new TestResult(dao.getClass().getSimpleName());
                result.setResult(false);
                result.setDescription("getNewEntity() not implemented!");
            }

            return result;
        }

        /**
         * Same as the 1000-save test but with no template entity. Whether the saved rows stay
         * depends on commit when the transaction ends.
         */
        @Test
        private TestResult executeSave(AbstractDao dao) {
            TestResult result;
            AbstractMomentEntity o = TestHelper.getNewEntity(dao.getClass());

            if (o != null) {

                int saveResult = dao.save(o, false, false);

                result = TestingActivity.assertNotEquals(dao.getClass().getSimpleName(), "DAO save() should return a value geq 0, or skip on -2", -1, -2, saveResult);
            }
            else {
                result = new TestResult(dao.getClass().getSimpleName());
                result.setResult(false);
                result.setDescription("getNewEntity() not implemented!");
            }

            return result;
        }

        /**
         * The count is checked against -1 through assertNotEquals. On success the details get
         * "Entities loaded: N" (42 rows give "Entities loaded: 42"); otherwise they get "0".
         */
        @Test
        private TestResult executeGetCount(AbstractDao dao) {

            int count = dao.getCount();
            TestResult res = TestingActivity.assertNotEquals(dao.getClass().getSimpleName(), "DAO getCount() should be geq zero", -1, null, count);

            // A null result from the assertion helper is returned unchanged, and the caller's
            // finally block then drops it.
            if (res != null) {
                String additionalInfo = "0";

                if (res.wasSuccessful()) {
                    additionalInfo = "Entities loaded: " + count;
                }

                res.appendDetails(additionalInfo);
            }

            return res;
        }

        /**
         * Runs on the UI thread after doInBackground. It sends the elapsed milliseconds as arg1,
         * cast to int, and the result list, which is null if the transaction could not be opened,
         * as obj.
         */
        @Override
        protected void onPostExecute(List<TestResult> testResults) {
            super.onPostExecute(testResults);

            duration = System.currentTimeMillis() - duration;

            if (uiHandler != null) {
                uiHandler.obtainMessage(MSG_TASK_FINISHED, (int) duration, -1, testResults).sendToTarget();
            }
        }
    }
}
