/*
 * Simulates a moving location source: while the simulation is not paused, a java.util.Timer task
 * moves a Coordinate one step per tick and posts a Bundle with a Location and a checksummed
 * GGA-style NMEA sentence to the supplied Handler. The start/pause, direction, speed and exit
 * buttons bound by setMapActionListener change the shared fields isPaused, direction and
 * step_meter, which the timer task reads on its next tick. The simulation starts paused, so
 * startTimer alone produces no messages until the start button toggles isPaused.
 */
package cydania.g360.cydania.helper;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.ImageView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.DateHelpers;
import dravaria.android.aMobis.util.StringHelpers;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LocationServiceSimulation {
	protected Timer scheduledTimer;

	/**
	 * Values for Message.what; the timer posts ON_LOCATION_CHANGED and the exit button posts
	 * STOPSIM.
	 */
	public static final int ON_LOCATION_CHANGED = 100;
	public static final int STOPSIM = 101;
	public static final int ON_NEW_NMEA = 102;

	public static final int DIRECTION_NORTH = 4;
	public static final int DIRECTION_NORTHEAST = 7;
	public static final int DIRECTION_EAST = 1;
	public static final int DIRECTION_SOUTHEAST = 5;
	public static final int DIRECTION_SOUTH = 2;
	public static final int DIRECTION_SOUTHWEST = 6;
	public static final int DIRECTION_WEST = 3;
	public static final int DIRECTION_NORTHWEST = 8;

	private static final String TAG = "LOCATION SIMULATION";

	private Handler handler;
	private boolean isPaused;
	/**
	 * Read only once, when startTimer schedules the task, so changing it afterwards does not
	 * change the tick rate but does change the speed reported on each Location.
	 */
	private int interval_millis = 1000;
	private double step_meter = 5.0;
	private int direction = DIRECTION_SOUTHEAST;
	private Coordinate currentPoint;

	private enum Mode {
		GPS, NMEA
	}

	private final static String NMEA = "$GPGGA,%s,%f,N,0%f,E,1,08,0.9,545.4,M,46.9,M,,";

	/**
	 * The handler receives all messages from the Timer thread; start is the point the first step
	 * moves away from.
	 */
	public LocationServiceSimulation(Coordinate start, Handler handler) {
		this.handler = handler;
		currentPoint = start;
		isPaused = true;
	}

	/**
	 * Y is used as latitude and X as longitude, and accuracy is fixed at 1 metre, with the time
	 * taken from the Controller clock.
	 */
	public static Location getLocationFromPoint(Coordinate aPoint) {
		Location location = new Location("CUSTOM");
		location.setLatitude(aPoint.Y);
		location.setLongitude(aPoint.X);
		location.setTime(Controller.get().clock_getCurrentTimeMillis());
		location.setAccuracy(1);
		return location;
	}

	public void setInterval_millis(int interval_millis) {
		this.interval_millis = interval_millis;
	}

	public void setStep_meter(double step_meter) {
		this.step_meter = step_meter;
	}

	public void setDirection(int direction) {
		this.direction = direction;
	}

	public void startTimer() {
		// A second call while a timer exists does nothing, so only one task ever ticks per timer.
		if (scheduledTimer == null) {
			scheduledTimer = new Timer();
			// First tick after 50 ms, then every interval_millis milliseconds.
			scheduledTimer.schedule(new ScheduledTimerCheck(), 50, this.interval_millis);
			Logger.info("NOFICATION HANDLER STARTED!");
		}
	}

	class ScheduledTimerCheck extends TimerTask {
		@Override
		public void run() {

			// Catching everything keeps the Timer thread alive, since an exception escaping a
			// TimerTask terminates the timer.
			try {
				if (!isPaused) {
					Message message = new Message();
					Bundle b = createNextLocationWithNmea();
					message.what = ON_LOCATION_CHANGED;
					message.setData(b);
					handler.sendMessage(message);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		private Bundle createNextLocationWithNmea() {
			initNextPoint();
			Location theLocation = currentPoint.toLocation();
			theLocation.setProvider("SIMULATION");
			// Speed is distance per tick divided by tick length in seconds, for example 5 m every
			// 1000 ms gives 5 m/s and every 500 ms gives 10 m/s.
			theLocation.setSpeed((float) step_meter / (interval_millis / 1000f));

			Bundle bundle = new Bundle();
			bundle.putParcelable("LOCATION", theLocation);
			bundle.putString("NMEA", getNmeaFromCurrentPoint(currentPoint));

			return bundle;
		}

		/**
		 * Converts the configured step distance into degree offsets and moves the current point
		 * one step in the selected direction.
		 */
		private void initNextPoint() {
			// Converts metres to degrees on a sphere of radius 6378000 m, widened by
			// 1/cos(latitude) for longitude; for 5 m at the equator this is about 0.0000449
			// degrees, at 60 degrees latitude twice that, and where the ratio exceeds 1, as very
			// near a pole, Math.asin yields NaN.
			double lonStep = Math.asin(step_meter / (6378000 * Math.cos(currentPoint.Y * Math.PI / 180.0))) * 180.0 / Math.PI;
			double latStep = Math.asin(step_meter / 6378000) * 180.0 / Math.PI;
			setNextPoint(lonStep, latStep);
		}

		private String getNmeaFromCurrentPoint(Coordinate currentPoint) {
			// Both coordinates are scaled by 100, so 48.5 becomes 4850.0 in the sentence.
			double longitude = currentPoint.X * 100;
			double latitude = currentPoint.Y * 100;

			// Locale.US forces a dot as decimal separator; the time of day comes from the
			// Controller clock with its colons removed.
			String nmeaWithoutChecksum = String.format(
					Locale.US,
					NMEA,
					DateHelpers.getDaytimeFromTime(Controller.get().clock_getCurrentTimeMillis()).replaceAll(":", ""),
					latitude,
					longitude);
			// substring(1) drops the leading '$' so the checksum covers only the characters up to,
			// not including, the '*', written as two upper-case hex digits.
			return nmeaWithoutChecksum + "*" + String.format(Locale.US, "%02X", calculateNmeaChecksum(nmeaWithoutChecksum.substring(1)));
		}

		private int calculateNmeaChecksum(String nmeaSentenceWithoutDollarCharAndAsterisk) {
			int checksum = 0;
			// The checksum is the XOR of all bytes, so the result always fits in one byte (0 to
			// 255).
			for (byte b : nmeaSentenceWithoutDollarCharAndAsterisk.getBytes()) {
				checksum = checksum ^ b;

			}
			return checksum;
		}
	};

	public void stopTimer() {
		// Cancelling stops future ticks but leaves scheduledTimer set.
		final Timer checks_sched_canceled = scheduledTimer;
		if (checks_sched_canceled != null) {
			checks_sched_canceled.cancel();
		}
	}

	public void setMapActionListener(View sidebarLayout, final Context ctx) {
		View btnSimulationStart = sidebarLayout.findViewById(R.id.MapSimStart);
		btnSimulationStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles between paused and running; the icon shows the action the next tap
				// performs.
				isPaused = !isPaused;
				((ImageView) v).setImageResource(isPaused ? R.drawable.ic_play_circle_white_24dp
						: R.drawable.ic_pause_circle_white_24dp);
			}
		});

		View btnDirection = sidebarLayout.findViewById(R.id.MapSimDir);
		btnDirection.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDirectionMenu(v, ctx);
			}
		});

		View btnSpeed = sidebarLayout.findViewById(R.id.MapSimSpeed);
		btnSpeed.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				PickerDialogHandler.TextPickerDialog textPickerDialog = PickerDialogHandler.TextPickerDialog.newInstance(new PickerDialogHandler.OnTextPickedListener() {
					@Override
					public void onTextPicked(String filename) {
						try {
							// Empty input leaves step_meter unchanged, and text that does not
							// parse as a number is caught and printed, also leaving it unchanged.
							if (!StringHelpers.IsNullOrEmpty(filename)) {
								step_meter = Double.valueOf(filename);
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				});
				textPickerDialog.setInputMode(InputType.TYPE_CLASS_NUMBER);
				textPickerDialog.setHeaderText("Speed (m/s)");
				textPickerDialog.setText(String.valueOf(step_meter));
				// ctx must be an ActMoment, otherwise this cast throws ClassCastException.
				textPickerDialog.show(((ActMoment) ctx).getSupportFragmentManager(), "textpicker");
			}
		});

		View btnExit = sidebarLayout.findViewById(R.id.MapSimExit);
		btnExit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stops ticking before telling the handler, so no location message is posted after
				// STOPSIM.
				stopTimer();
				handler.sendEmptyMessage(STOPSIM);
			}
		});

	}

	private void showDirectionMenu(View v, Context context) {
		QuickActionBar qabRadius = new QuickActionBar(context);
		qabRadius.setViewMode(1);
		QuickAction north = new QuickAction("1", "NORTH");
		north.setShowSeperator(false);
		qabRadius.addQuickAction(north);

		QuickAction northeast = new QuickAction("2", "NORTHEAST");
		northeast.setShowSeperator(false);
		qabRadius.addQuickAction(northeast);

		QuickAction east = new QuickAction("3", "EAST");
		east.setShowSeperator(false);
		qabRadius.addQuickAction(east);

		QuickAction southeast = new QuickAction("4", "SOUTHEAST");
		southeast.setShowSeperator(false);
		qabRadius.addQuickAction(southeast);

		QuickAction south = new QuickAction("5", "SOUTH");
		south.setShowSeperator(false);
		qabRadius.addQuickAction(south);

		QuickAction southwest = new QuickAction("6", "SOUTHWEST");
		southwest.setShowSeperator(false);
		qabRadius.addQuickAction(southwest);

		QuickAction west = new QuickAction("7", "WEST");
		west.setShowSeperator(false);
		qabRadius.addQuickAction(west);

		QuickAction northwest = new QuickAction("8", "NORTHWEST");
		northwest.setShowSeperator(false);
		qabRadius.addQuickAction(northwest);

		qabRadius.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

			@Override
			public void onQuickActionClicked(QuickActionWidget widget, int position) {
				QuickAction action = widget.getQuickAction(position);
				// Menu ids "1" to "8" map to the direction constants; any other id leaves
				// direction unchanged.
				switch (action.getId()) {
				case "1":
					direction = DIRECTION_NORTH;
					break;
				case "2":
					direction = DIRECTION_NORTHEAST;
					break;
				case "3":
					direction = DIRECTION_EAST;
					break;
				case "4":
					direction = DIRECTION_SOUTHEAST;
					break;
				case "5":
					direction = DIRECTION_SOUTH;
					break;
				case "6":
					direction = DIRECTION_SOUTHWEST;
					break;
				case "7":
					direction = DIRECTION_WEST;
					break;
				case "8":
					direction = DIRECTION_NORTHWEST;
					break;
				}

			}
		});
		qabRadius.show(v);
	}

	/**
	 * Replaces currentPoint with a new Coordinate offset by the given steps according to the
	 * current direction; a direction value matching none of the constants leaves the point
	 * unchanged.
	 */
	public void setNextPoint(double lonStep, double latStep) {
		if (direction == DIRECTION_SOUTH) {
			currentPoint = new Coordinate(currentPoint.X - lonStep, currentPoint.Y);
		} else if (direction == DIRECTION_EAST) {
			currentPoint = new Coordinate(currentPoint.X, currentPoint.Y + latStep);
		} else if (direction == DIRECTION_NORTH) {
			currentPoint = new Coordinate(currentPoint.X + lonStep, currentPoint.Y);
		} else if (direction == DIRECTION_WEST) {
			currentPoint = new Coordinate(currentPoint.X, currentPoint.Y - latStep);
		} else if (direction == DIRECTION_SOUTHWEST) {
			currentPoint = new Coordinate(currentPoint.X - lonStep, currentPoint.Y - latStep);
		} else if (direction == DIRECTION_SOUTHEAST) {
			currentPoint = new Coordinate(currentPoint.X - lonStep, currentPoint.Y + latStep);
		} else if (direction == DIRECTION_NORTHWEST) {
			currentPoint = new Coordinate(currentPoint.X + lonStep, currentPoint.Y - latStep);
		} else if (direction == DIRECTION_NORTHEAST) {
			currentPoint = new Coordinate(currentPoint.X + lonStep, currentPoint.Y + latStep);
		}
	}

}
