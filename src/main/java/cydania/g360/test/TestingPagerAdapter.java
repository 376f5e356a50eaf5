/*
 * Supplies the two test pages to a fragment pager: unit tests at POS_UNIT and performance tests at
 * POS_PERFORMANCE.
 */
package cydania.g360.test;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class TestingPagerAdapter extends FragmentPagerAdapter {

    public static final int POS_UNIT = 0;
    public static final int POS_PERFORMANCE = 1;

    private TestingFragment[] pages;

    public TestingPagerAdapter(FragmentManager fm) {
        super(fm);
        // The array length alone sets getCount to 2.
        pages = new TestingFragment[2];
    }

    @Override
    public Fragment getItem(int position) {

        // A stored page is returned when its slot is filled; otherwise a new fragment is built for
        // the position.
        if (pages != null && pages.length > position && pages[position] != null) {
            return pages[position];
        }

        switch (position) {
            case POS_UNIT:
                return UnitTestFragment.newInstance();
            case POS_PERFORMANCE:
                return PerformanceTestFragment.newInstance();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return pages == null ? 0 : pages.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Any position other than POS_UNIT gets the performance title.
        return position == POS_UNIT ? "Unit Tests" : "Performance Tests";
    }
}
