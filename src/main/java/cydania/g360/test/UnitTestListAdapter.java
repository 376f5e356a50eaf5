/*
 * Renders each TestResult as a row from row_test_item. GenericEntityAdapter is given that layout;
 * this class creates the holder in getViewHolder and fills it in setLayoutForItem with the name,
 * the result name in a status colour, and the description.
 */
package cydania.g360.test;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.listAdapters.GenericEntityAdapter;

import java.util.List;

public class UnitTestListAdapter extends GenericEntityAdapter<TestResult, UnitTestListAdapter.TestViewHolder> {

    public UnitTestListAdapter(Context context, List<TestResult> objects) {
        super(context, R.layout.row_test_item, objects);
    }

    @Override
    protected void setLayoutForItem(int position, TestResult item, TestViewHolder viewHolder) {

        viewHolder.tvClass.setText(item.getName());
        viewHolder.tvResult.setText(item.getResult().name());
        viewHolder.tvResult.setTextColor(getResultColor(item));
        viewHolder.tvDetails.setText(item.getDescription());
    }

    @Override
    protected TestViewHolder getViewHolder(View parentView) {
        return new TestViewHolder(parentView);
    }

    /**
     * Successful is shown in dark green and Skipped in dark grey. Every other result value falls
     * to the red default, so it looks like a failure.
     */
    int getResultColor(TestResult result) {

        switch (result.getResult()) {
            case Successful:
                return getContext().getResources().getColor(R.color.GreenDark);
            case Skipped:
                return getContext().getResources().getColor(R.color.DarkGrey);
            default:
                return getContext().getResources().getColor(R.color.DarkerRed);
        }
    }

    /**
     * Keeps the three TextViews found in a row view, so they are looked up once when the holder is
     * created.
     */
    class TestViewHolder {

        TextView tvClass;
        TextView tvResult;
        TextView tvDetails;

        TestViewHolder(View row) {
            tvClass = row.findViewById(R.id.TextViewTestedClass);
            tvResult = row.findViewById(R.id.TextViewResult);
            tvDetails = row.findViewById(R.id.TextViewDetails);
        }
    }
}
