/*
 * Shows DAO performance results in a list. init hides the second button and sends the first
 * button's clicks to onTestDaoClick. getAdapter supplies a PerformanceTestListAdapter that starts
 * empty. initHandler installs uiHandler, which adds each arriving TestResult to that adapter and,
 * at the end of a run, re-enables the views and reports how many DAOs were tested.
 */
package cydania.g360.test;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class PerformanceTestFragment extends TestingFragment {

    public static PerformanceTestFragment newInstance() {
        return new PerformanceTestFragment();
    }

    @Override
    protected void init(View view) {
        // The handler is built before the click listener is set, so uiHandler already exists when
        // a run can be started from button01.
        initHandler();
        button02.setVisibility(View.GONE);
        button01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTestDaoClick(v);
            }
        });
    }

    @Override
    protected UnitTestListAdapter getAdapter() {
        return new PerformanceTestListAdapter(getActivity(), new ArrayList<TestResult>());
    }

    private void initHandler() {
        this.uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // 13: a single performance result arrived, 14: the test run finished
                if (msg.what == 13
                        && adapter != null) {
                    adapter.add((TestResult) msg.obj);
                } else if (msg.what == 14
                        && msg.obj != null) {
                    setViewState(true);
                    setStatus(msg.arg1, null, getView());
                    // The count in the toast is the size of the list carried in msg.obj, which the
                    // branch condition requires to be non-null.
                    Toast.makeText(getActivity(), "Testing finished! Tested " + ((List<?>) msg.obj).size()
                            + " Daos.", Toast.LENGTH_SHORT).show();
                }
            }
        };
    }
}
