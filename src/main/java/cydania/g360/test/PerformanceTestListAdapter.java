/*
 * Renders performance TestResults: each row shows the test name, the readable execution time
 * colored by speed, and the outcome name with the description on a second line when one is set.
 */
package cydania.g360.test;

import android.content.Context;
import android.text.TextUtils;

import cydania.g360.R;

import java.util.List;

public class PerformanceTestListAdapter extends UnitTestListAdapter {

    public PerformanceTestListAdapter(Context context, List<TestResult> objects) {
        super(context, objects);
    }

    @Override
    protected void setLayoutForItem(int position, TestResult item, TestViewHolder holder) {
        holder.tvClass.setText(item.getName());
        holder.tvResult.setText(item.getReadableTime());
        holder.tvResult.setTextColor(getResultColor(item));
        holder.tvDetails.setText(item.getResult().name());
        if(!TextUtils.isEmpty(item.getDescription())) {
            holder.tvDetails.append("\n" + item.getDescription());
        }
    }

    @Override
    int getResultColor(TestResult testResult) {
        // The thresholds are in milliseconds: below 100 is green, 100 to 999 is orange, and 1000
        // and above is red. For example, 250 ms falls into the second branch and shows orange.
        if(testResult.getExecutionTime() < 100) {
            return getContext().getResources().getColor(R.color.GreenDark);
        } else if(testResult.getExecutionTime() < 1000) {
            return getContext().getResources().getColor(R.color.Orange);
        }
        else return getContext().getResources().getColor(R.color.DarkerRed);
    }
}
