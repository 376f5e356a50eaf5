/*
 * Keeps a list of running timers, each pairing a text view with a start time, a display mode and a
 * label string. On each handleGui call it rewrites every timer's text with the time elapsed since
 * that timer's start. When built with a status bar, it looks up the clock view once in the
 * constructor and writes the inherited clock value to it on each pass. Timers are added one at a
 * time and are removed either all at once or by matching view id.
 */
package cydania.g360.gui;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.time.GuiHandler;

import java.util.ArrayList;

public class TimesGuiHandler extends GuiHandler
{
	private boolean hasStatusBar;
	private ArrayList<TimeObject> times;
	private TextView tvClock = null;

	public TimesGuiHandler(Activity act, boolean hasStatusBar)
	{
		super(act);
		this.hasStatusBar = hasStatusBar;
		times = new ArrayList<>();
		if(hasStatusBar) tvClock = (TextView) act.findViewById(R.id.tvClock);
	}

	public void addTimer(TimeObject to)
	{
		times.add(to);
	}

	public void removeTimer()
	{
		times.clear();
	}

    /**
     * Removes the first timer whose view has the same id as the given view.
     * @param textView view of the timer to remove
     */
	public void removeTimer(TextView textView)
	{
        // Stays -1 when no timer's view id matches, so nothing is removed; if several timers share
        // the id, only the first one goes.
        int timeToRemove = -1;

        for(int i = 0; i < times.size(); i++)
        {
            TimeObject timeObject = times.get(i);

            if(timeObject.timeView.getId() == textView.getId())
            {
                timeToRemove = i;
                break;
            }
        }

		// Remove ONLY the time view with the specified textView id
		if(timeToRemove != -1)
        {
            times.remove(timeToRemove);
        }
	}

	@Override
	public void handleGui()
	{
	    if(hasStatusBar)
        {
            if(tvClock != null) tvClock.setText(clock);
            else Logger.error("Error tvClock == null");
        }

		if(times.size() > 0)
		{
			for (TimeObject to : times)
			{
				int mode = to.getMode();

				// Elapsed millis since the timer's start, measured on the controller clock; e.g.
				// start 1000 and now 61000 give 60000, which is then formatted with the timer's
				// mode and labels.
				long date = Controller.get().clock_getCurrentTimeMillis() - to.getStart();
				((TextView) to.timeView).setText(DateHelpers.getDurationStringFromMillis(date, mode, to.getTimeLabels()));
			}
		}
	}

	public static class TimeObject
	{
		private long start;
		private int mode;
		private View timeView;
		private String timeLabels;

		/**
		 * Only a TextView is accepted, so the cast of timeView in handleGui always holds.
		 */
		public TimeObject(TextView v, long start, int mode, String timeLabels)
		{
			this.timeView = v;
			this.start = start;
			this.mode = mode;
			this.timeLabels = timeLabels;
		}

		public long getStart()
		{
			return start;
		}

		public int getMode()
		{
			return mode;
		}

		public String getTimeLabels() {
			return timeLabels;
		}
	}
}
