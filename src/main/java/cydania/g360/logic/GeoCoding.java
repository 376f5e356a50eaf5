/*
 * Runs the platform Geocoder on a background thread as an AsyncTask and reports back through a
 * Handler message. setContext must be called before execute, because doInBackground builds the
 * Geocoder from the context and sends its result to the handler. In reverse mode the first
 * Location passed in is turned into an address, and a semicolon-separated position record is also
 * added. In position mode the stored address string is turned into latitude and longitude. The
 * outcome is carried in msg.what and the message's bundle.
 */
package cydania.g360.logic;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.dualClient.Controller;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GeoCoding extends AsyncTask<Location, Void, Void> {

	public static final int MODE_REVERSE = 0;
	public static final int MODE_POSITION = 1;

	private Context context;
	private List<Address> results;
	private Handler handler;
	private int mode;
	private String address;

	/**
	 * Without arguments the task works in reverse mode and needs a Location to be passed to
	 * execute.
	 */
	public GeoCoding() {
		super();
		this.mode = MODE_REVERSE;
	}

	public GeoCoding(int mode, String address) {

		this.mode = mode;
		this.address = address;

	}

	public void setContext(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	@Override
	protected Void doInBackground(Location... params) {

		Message msg = new Message();

		Geocoder coder = new Geocoder(context, Locale.getDefault());
		try {
			// Asks for at most one match, so only results.get(0) is ever used.
			if (mode == MODE_REVERSE)
				results = coder.getFromLocation(params[0].getLatitude(),
						params[0].getLongitude(), 1);
			else if (mode == MODE_POSITION) {
				// With a null address the results stay null, and the message gets the no-address
				// code.
				if (address != null)
					results = coder.getFromLocationName(address, 1);
			}

			Bundle bundle = new Bundle();

			if (results != null && results.size() > 0) {
				if (mode == MODE_REVERSE){
					bundle.putString("ADDRESS", getAddressString());
					// Adresse zur Position gefunden
					msg.what = 6;
				}
				else if (mode == MODE_POSITION) {
					Address address = results.get(0);

					double lat = address.getLatitude();
					double lon = address.getLongitude();

					// daten in bundle verpacken
					bundle.putDouble("MAPLAT", lat);
					bundle.putDouble("MAPLONG", lon);

					// zur Position bewegen
					msg.what = 46;
				}
			} else
				// keine Adresse gefunden
				msg.what = 23;

			// Location packen
			if (mode == MODE_REVERSE) {
				// Built even when no address was found. Example fields:
				// "<time>;48.1;11.5;520.0;0.0;12.0;12.0", holding the time, latitude, longitude,
				// altitude, speed and then the accuracy twice.
				String posinfo = DateHelpers
						.generate_CultureInvariant_String(new Date(Controller
								.get().clock_getCurrentTimeMillis()))
						+ ";";
				posinfo += params[0].getLatitude() + ";"
						+ params[0].getLongitude() + ";"
						+ params[0].getAltitude() + ";"
						+ params[0].getSpeed() + ";"
						+ params[0].getAccuracy() + ";"
						+ params[0].getAccuracy();

				bundle.putString("POSBUNDLE", posinfo);
			}

			// Bundle dem Parent übermitteln
			msg.setData(bundle);

		} catch (IOException e) {
			// After an IOException the bundle is never attached, so the handler gets only the
			// code.
			e.printStackTrace();
			msg.what = 23;
		}

		// message senden, mit daten gemäß MODE-Eigenschaft
		handler.sendMessage(msg);

		return null;
	}

	/**
	 * Stays null until doInBackground has run a lookup.
	 */
	public List<Address> getResult() {
		return results;
	}

	public String getAddressString() {

		String addressString = "";

		if (results != null && results.size() > 0) {
			Address address = results.get(0);

			// Joins the address lines in reverse order: lines "A" and "B" with max index 1 give
			// "B, A". The result is empty when there are no results.
			for (int i = address.getMaxAddressLineIndex(); i >= 0; i--) {

				addressString += address.getAddressLine(i);
				if (i != 0)
					addressString += ", ";
			}

		}
		return addressString;
	}

}
