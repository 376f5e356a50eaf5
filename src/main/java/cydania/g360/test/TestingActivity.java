/*
 * Hosts the test screens and provides assertion helpers that turn JUnit's Assert calls into
 * TestResult objects instead of letting the AssertionError escape. Each helper names the result
 * after message, sets the description and runs the assertion. On success it marks the result
 * Successful with an expected/got line; on failure it marks it Error and appends the assertion's
 * message or a fixed fallback. onCreate only connects a ViewPager holding TestingPagerAdapter's
 * fragments to the sliding tab header.
 */
package cydania.g360.test;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import cydania.g360.R;
import cydania.g360.gui.controls.SlidingTabLayout;

import org.junit.Assert;

public class TestingActivity extends FragmentActivity {

    private static final String TAG = "TestingActivity";

    /**
     * Catching AssertionError keeps a failing check from propagating to the caller; the returned
     * result records the failure instead.
     */
    static TestResult assertFalse(String message, String description, boolean value) {
        TestResult testResult = new TestResult(message);
        testResult.setDescription(description);
        try {
            Assert.assertFalse(value);
            testResult.setResult(true);
            testResult.appendDetails("Expected: <false> got: <false>");
        } catch (AssertionError ex) {
            testResult.setResult(false);
            // Assert.assertFalse without a message throws an AssertionError whose message is null,
            // so a fixed expected/got text takes its place.
            if (ex.getMessage() != null) {
                testResult.appendDetails(ex.getMessage());
            } else {
                testResult.appendDetails("Expected: <false> got: <true>");
            }
        }
        return testResult;
    }

    static TestResult assertTrue(String message, String description, boolean value) {
        TestResult testResult = new TestResult(message);
        testResult.setDescription(description);
        try {
            Assert.assertTrue(value);
            testResult.setResult(true);
            testResult.appendDetails("Expected: <true> got: <true>");
        } catch (AssertionError ex) {
            testResult.setResult(false);
            if (ex.getMessage() != null) {
                testResult.appendDetails(ex.getMessage());
            } else {
                testResult.appendDetails("Expected: <true> got: <false>");
            }
        }
        return testResult;
    }

    static TestResult assertNotNull(String message, String description, Object value) {
        TestResult testResult = new TestResult(message);
        testResult.setDescription(description);
        try {
            Assert.assertNotNull(value);
            testResult.setResult(true);
            // Reached only after assertNotNull has passed, so value is non-null and its simple
            // class name is reported.
            testResult.appendDetails(String.format("Expected: <not null> got: <%s>", value.getClass().getSimpleName()));
        } catch (AssertionError ex) {
            testResult.setResult(false);
            if (ex.getMessage() != null) {
                testResult.appendDetails(ex.getMessage());
            } else {
                testResult.appendDetails("Expected: <not null> got: <null>");
            }
        }
        return testResult;
    }

    static TestResult assertEquals(String message, String description, Object expected, Object skipValue, Object value) {
        TestResult testResult = new TestResult(message);
        testResult.setDescription(description);
        try {
            // The skip check runs before any assertion. With skipValue 0 and value 0 the result is
            // Skipped even if expected is 5, and a null skipValue disables skipping.
            if (skipValue != null && skipValue.equals(value)) {
                testResult.setResult(TestResult.Result.Skipped);
                testResult.appendDetails("Skipped");
            } else {
                // JUnit's assertEquals treats two nulls as equal and otherwise compares with
                // equals, so a null expected with a null value succeeds.
                Assert.assertEquals(expected, value);
                testResult.setResult(true);
                testResult.appendDetails(String.format("Expected: <%s> got: <%s>", expected, value));
            }
        } catch (AssertionError ex) {
            testResult.setResult(false);
            // Unlike the boolean helpers, there is no fallback text here; JUnit's equality
            // failures carry a message such as expected:<5> but was:<3>.
            testResult.appendDetails(ex.getMessage());
        }
        return testResult;
    }

    static TestResult assertNotEquals(String message, String description, Object expected, Object skipValue, Object value) {
        TestResult testResult = new TestResult(message);
        testResult.setDescription(description);
        try {
            if (skipValue != null && skipValue.equals(value)) {
                testResult.setResult(TestResult.Result.Skipped);
                testResult.appendDetails("Skipped");
            } else {
                // Fails when expected and value are equal, including when both are null, unless
                // the skip check above has already marked the result Skipped.
                Assert.assertNotEquals(expected, value);
                testResult.setResult(true);
                testResult.appendDetails(String.format("Result should differ from <%s> got: <%s>", expected, value));
            }
        } catch (AssertionError ex) {
            testResult.setResult(false);
            testResult.appendDetails(ex.getMessage());
        }
        return testResult;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);

        // Setup Sliding Tabs:
        ViewPager mViewPager = (ViewPager) findViewById(R.id.formsViewPager);
        SlidingTabLayout mTabsContainer = (SlidingTabLayout) findViewById(R.id.formsPagerHeader);

        // adapter:
        TestingPagerAdapter adapter = new TestingPagerAdapter(getSupportFragmentManager());

        // The pager gets its adapter and first page before it is passed to the tab header with
        // setViewPager.
        mViewPager.setAdapter(adapter);
        mViewPager.setCurrentItem(0);
        mTabsContainer.setSelectedIndicatorColors(getResources().getColor(R.color.White));
        mTabsContainer.setDistributeEvenly(true);
        mTabsContainer.setViewPager(mViewPager);
    }

}
