/*
 * Tracks GPS fixes from the Android LocationManager, keeps the newest fix and the last saved fix,
 * and writes a fix to the GPS database at most once per tracking interval. The constructor takes
 * its database and settings from Controller and then calls enableGPSListener, which registers this
 * object as the listener on the main thread, posting RequestLocationUpdatesDelegate when called
 * from another thread. The LocationListener callbacks move _state between the provider status
 * values and announce each change through sendGpsIntent with a numeric code. Several methods lock
 * on this object, and the delegate locks on it too, so registration and disabling happen in order.
 */
package dravaria.android.aMobis.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import dravaria.android.aMobis.db.DBException;
import dravaria.android.aMobis.db.GpsDB;
import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevelInternal;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;

import java.util.Vector;

/*
 * Controller class of GPS Positions
 * Saves positions into the GPS database at tracking intervals
 * Also finds the last known valid location
 */
public class GPSController implements LocationListener {
    private static final String TAG = "mobis_" + GPSController.class.getSimpleName();
    /**
     * These three values equal the LocationProvider status constants of the same names, so
     * onStatusChanged can store the provider status in _state directly; GPS_STATE_NOT_INIT lies
     * outside that range and holds only until enableGPSListener runs in the constructor.
     */
    public static final int OUT_OF_SERVICE = 0;
    public static final int TEMPORARILY_UNAVAILABLE = 1;
    public static final int AVAILABLE = 2;
    public static final int GPS_STATE_NOT_INIT = 5;
    /**
     * Time of the last database save on the SystemClock.elapsedRealtime clock; -1 means nothing
     * was saved yet, so the first fix received while listening passes the interval check.
     */
    private long _lastPositionSaveTime = -1;
    private LocationManager _lm = null;
    private boolean _trackLocation = true;
    /**
     * Newest fix received while listening; it is cleared when listening is off, when the provider
     * is disabled or reports out of service, and by getCurrentLocation whenever the state is not
     * AVAILABLE.
     */
    private Location _location;
    /**
     * Last fix actually written by onLocationChanged; fixes that arrive inside the tracking
     * interval do not update it.
     */
    private Location _lastValidLocation;
    /**
     * True between enableGPSListener and disableGPSListener; the posted delegate and
     * onStatusChanged both check it.
     */
    private boolean _enabled = true;
    private int _state = GPS_STATE_NOT_INIT;
    private long _trackingIntervalMS;
    private long _minTimeMS;
    private float _minDistanceMeters;
    private GpsDB _gpsDB = null;
    private String user;

    /**
     * All fields are set before enableGPSListener, which reads _minTimeMS and _minDistanceMeters
     * when it registers; the state argument becomes the listening flag checked in
     * onLocationChanged, not _state.
     */
    public GPSController(String user, long trackingInterval, long minTime, float minDIstance,
            boolean state) throws IllegalArgumentException,
            IllegalArgumentException, RuntimeException, SecurityException, DBException {

        _gpsDB = Controller.get().getGpsDB();
        this.user = user;
        _trackingIntervalMS = trackingInterval;
        _minTimeMS = minTime;
        _minDistanceMeters = minDIstance;
        _trackLocation = state;

        enableGPSListener();
    }

    public synchronized void enableGPSListener() throws IllegalArgumentException,
            IllegalArgumentException, RuntimeException, SecurityException {

        _lm = (LocationManager) Controller.get().getSystemService(Context.LOCATION_SERVICE);

        // The provider check only picks the starting state: enabled gives TEMPORARILY_UNAVAILABLE
        // until a fix or status update marks it AVAILABLE, disabled gives OUT_OF_SERVICE;
        // registration below happens either way, so a later onProviderEnabled still reaches this
        // listener.
        boolean enabled = _lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (enabled == true) {
            _state = TEMPORARILY_UNAVAILABLE;
            Controller.get().getIntentSender().sendGpsIntent(16, null);
        } else {
            _state = OUT_OF_SERVICE;
            Controller.get().getIntentSender().sendGpsIntent(17, null);
        }

        // Register the listener with the Location Manager to receive location
        // updates
        // -> the request is made on the main (UI) thread
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // LocationManager delivers callbacks on the looper of the registering thread, so a
            // caller off the main looper hands the request to the main thread; the delegate waits
            // for this object's lock, so it runs only after this method returns.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new RequestLocationUpdatesDelegate(this);
            mainHandler.post(myRunnable);
        } else {
            // A SecurityException is only logged, and _enabled still becomes true although no
            // updates were registered.
            try {
                _lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        _minTimeMS, _minDistanceMeters, this);
            } catch (SecurityException e) {
                Log.e(TAG, e.getLocalizedMessage());
            }
        }
        _enabled = true;
    }

    /**
     * Runnable posted to the main thread by enableGPSListener to register the given listener
     * there.
     */
    private class RequestLocationUpdatesDelegate implements Runnable {
        LocationListener _locationListener;

        public RequestLocationUpdatesDelegate(LocationListener locationListener) {
            super();
            _locationListener = locationListener;
        }

        @Override
        public void run() {
            synchronized (GPSController.this) {
                // Skips registration if disableGPSListener ran between posting and running, so a
                // disabled controller does not start receiving fixes again.
                if (_enabled == false) {
                    return;
                }
                try {
                    _lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                            _minTimeMS, _minDistanceMeters, _locationListener);
                } catch (Exception ex) {
                    Controller.logMessageInternal(LogLevelInternal.Error, TAG,
                            "RequestLocationUpdatesDelegate.run(): " + ex.toString(),
                            StringHelpers.StacktraceToString(ex));
                }
            }
        }
    }

    public synchronized void disableGPSListener() {
        if (_lm != null) {
            // Both registration paths use this object as the listener, so this one call removes
            // either of them.
            _lm.removeUpdates(this);
        }

        _enabled = false;
        _state = OUT_OF_SERVICE;
        Controller.get().getIntentSender().sendGpsIntent(17, null);

    }

    public synchronized boolean isEnabled() {
        return _enabled;
    }

    public synchronized void setListening(boolean isSet) {
        _trackLocation = isSet;
    }

    public synchronized boolean isListening() {
        return _trackLocation;
    }

    /**
     * True once the provider is on, even before the first fix; isValid needs AVAILABLE.
     */
    public boolean isActive() {
        return (_state == AVAILABLE || _state == TEMPORARILY_UNAVAILABLE);
    }

    public boolean isValid() {
        return (_state == AVAILABLE);
    }

    public int getState() {
        return _state;
    }

    public Vector<String> getGPSPositions() throws GPSException {
        // A null result from the database becomes a GPSException, so callers never receive null.
        Vector<String> p_Result = _gpsDB.getGPSPositions();
        if (p_Result == null) {
            throw new GPSException("Error on Selecting GPSPositions");
        }
        return p_Result;
    }

    public void deleteGPSPositions() throws GPSException {
        boolean p_Deleted = false;
        // Both a DBException and a false result become a GPSException, keeping the database
        // message in the first case.
        try {
            p_Deleted = _gpsDB.deleteSynchronizedGPSPositions();
        } catch (DBException e) {
            throw new GPSException("Error on deleting all GPSPositions: " + e.getMessage());
        }
        if (p_Deleted == false) {
            throw new GPSException("Error on deleting all GPSPositions");
        }
    }

    /*
     * Returns null if GPS is not valid
     */
    public Location getCurrentLocation() {
        // Clearing _location here means an old fix stays hidden after the state drops, even if the
        // state returns to AVAILABLE before a new fix arrives.
        if (isValid() == false) {
            _location = null;
        }
        return _location;
    }

    /*
     * Returns last valid location return from the onLocationChanged method
     * Uses the last known location in the LocationManager if there was no
     * valid location returned from the onLocationChanged method during the
     * lifetime of this object.
     */
    public synchronized Location getLastValidLocation() {
        // Before any save, falls back to the GPS provider's last known fix, then the network
        // provider's; the result can still be null when neither has one.
        if (_lastValidLocation == null) {
            if (_lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) != null) {
                return _lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } else {
                return _lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } else {
            return _lastValidLocation;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        if (isListening() == true) {
            try {
                // elapsedRealtime keeps counting through deep sleep and is not moved by wall-clock
                // changes, so interval checks stay consistent.
                long currentTime = SystemClock.elapsedRealtime();
                synchronized (this) {
                    _location = location;
                }

                // At tracking intervals: save location to the GPS database
                if (_lastPositionSaveTime == -1
                        || (currentTime - _lastPositionSaveTime) >= _trackingIntervalMS) {

                    // Reached on the first fix or once the interval has passed: with a 60000 ms
                    // interval and a save at 100000, a fix at 150000 only updates _location, while
                    // one at 160000 is saved and becomes the new base time.
                    Controller.logMessageInternal(LogLevelInternal.Debug, TAG,
                            "Save location " + location.getLatitude() + ": "
                            + location.getLongitude() + " ACC: " + location.hasAccuracy() + ":"
                            + location.getAccuracy() + " into GPSPositions Table", TAG);

                    // If the insert throws, the catch below skips the save-time update, so the
                    // next fix tries the save again; the state is also left unchanged for that
                    // fix.
                    if (_gpsDB != null) {
                        _gpsDB.insertGPSPosition(user, location);
                    }
                    Controller.get().getIntentSender().sendGpsIntent(33, null);

                    synchronized (this) {
                        _lastValidLocation = location;
                        _lastPositionSaveTime = currentTime;
                    }
                }
                // Any fix while listening marks the provider AVAILABLE, saved or not; code 7 is
                // sent only on the change, not on every fix.
                if (_state != AVAILABLE) {
                    _state = AVAILABLE;
                    Controller.get().getIntentSender().sendGpsIntent(7, null);
                }
            } catch (Exception ex) {
                // log unexpected errors during tracking of the location
                Controller.logMessageInternal(LogLevelInternal.Error, TAG, "onLocationChanged: "
                        + ex.toString(), StringHelpers.StacktraceToString(ex));
            }
        } else {
            // Without listening no fix is kept or saved, and _state is left as it was.
            _location = null;
        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Uses the same code and state as a disabled provider in enableGPSListener; unlike
        // onStatusChanged it does not check _enabled.
        Controller.get().getIntentSender().sendGpsIntent(17, null);

        _state = OUT_OF_SERVICE;
        _location = null;
        Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "GPS Provider DISABLED", TAG);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Controller.get().getIntentSender().sendGpsIntent(16, null);

        _state = TEMPORARILY_UNAVAILABLE;
        Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "GPS Provider ENABLED", TAG);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "GPS Status changed: Provider: "
                + provider + "; Status: " + status, TAG);
        // Status updates are ignored after disableGPSListener, so a late callback cannot move the
        // state away from OUT_OF_SERVICE.
        if (_enabled == true) {
            _state = status;
            // A status outside the three known values is stored as it is and sends code 0.
            int actionName = 0;
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    actionName = 17;
                    _location = null;
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    actionName = 16;
                    break;
                case LocationProvider.AVAILABLE:
                    actionName = 7;
                    break;
            }
            Controller.get().getIntentSender().sendGpsIntent(actionName, null);
        }
    }
}
