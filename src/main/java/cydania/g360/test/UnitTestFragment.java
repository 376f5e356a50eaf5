/*
 * Unit-test page. init creates the handler that receives DaoTestTask results and wires the two
 * buttons. The first button opens the DAO test menu, whose tests run in the background and stream
 * results through the handler. The second button runs string-helper checks directly on the UI
 * thread.
 */
package cydania.g360.test;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import dravaria.android.aMobis.util.StringHelpers;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class UnitTestFragment extends TestingFragment {

    public static UnitTestFragment newInstance(){
        return new UnitTestFragment();
    }

    @Override
    protected void init(View view) {
        // The no-argument Handler binds to the looper of the thread that creates it. init is
        // called from onCreateView on the main thread, so messages are handled where views may be
        // touched.
        uiHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {

                if (msg.what == MSG_RESULT && adapter != null) {
                    adapter.add((TestResult) msg.obj);
                }
                else if (msg.what == MSG_TASK_FINISHED && msg.obj != null) {
                    setViewState(true);
                    setStatus();

                    // The size counts results, not distinct DAOs: in the repeated modes each DAO
                    // appears MAX_RUNS times.
                    Toast.makeText(getActivity(), "Testing finished! Tested " + ((List) msg.obj).size() + " Daos.", Toast.LENGTH_SHORT).show();
                }
            }
        };

        button01.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTestDaoClick(v);
            }
        });

        button02.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTestStringsClick();
            }
        });
    }

    @Override
    protected UnitTestListAdapter getAdapter() {
        return new UnitTestListAdapter(getActivity(), new ArrayList<TestResult>());
    }

    /**
     * Makes three checks in sequence and adds each to the list: a non-empty string is not
     * null-or-empty, null is null-or-empty, and splitting the sentence at ',' gives "Hello" first.
     */
    @Test
    public void onTestStringsClick() {
        adapter.clear();

        TestResult result;

        String testString = "Hello, this is a test string!";

        result = TestingActivity.assertFalse(
                "StringHelpers.IsNullOrEmpty(String string)",
                "tested: " + testString,
                StringHelpers.IsNullOrEmpty(testString));

        adapter.add(result);

        // String concatenation prints null as "null", so the description reads "tested: null".
        testString = null;

        result = TestingActivity.assertTrue(
                "StringHelpers.IsNullOrEmpty(String string)",
                "tested: " + testString, StringHelpers.IsNullOrEmpty(testString));

        adapter.add(result);

        testString = "Hello, this is a test string!";

        result = TestingActivity.assertEquals(
                "StringHelpers.splitString(String str, char split)",
                testString + " splitted by " + "','" + " should return " + "'Hello'" + " on first place!",
                "Hello", null,
                StringHelpers.splitString(testString, ',').get(0));

        adapter.add(result);

        // setStatus() recounts the three results just added.
        setStatus();
    }
}
