package dravaria.android.aMobis.webServiceData.sync;

import dravaria.android.aMobis.db.GpsDB;
import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevelInternal;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.gps.GPSController;
import dravaria.android.aMobis.gps.GPSException;
import dravaria.android.aMobis.util.DateHelpers;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.webServiceClient.aMobisService;

import java.util.Date;
import java.util.Vector;

/**
 * GPS tracking: a GPSController stores the positions in the GPS database while listening, and
 * each sync sends the stored positions to the aMobis service (GpsData) and deletes the sent ones.
 */
public class SyncObjectGps extends SyncObjectService
{
	public static final String TAG = "mobis_SyncObjectGps";

	private GPSController _gpsHandler = null;
	private int _trackingInterval;
	private boolean _offlineTracking = false;
	private float _distance;
	/**
	 * Non-continuous tracking: the receiver is asked for a position only every _switchInterval ms.
	 */
	private boolean _switchMode = false;
	private long _switchInterval;
	private String _gpsSyncException = null;

	public SyncObjectGps(String name, aMobisService service, Controller controller)
	{
		super(name, service, controller);
	}

	@Override
	public void InitSyncObject() throws SyncException
	{
	}

	/**
	 * Tracking starts at login where Controller.GPS_startListening allows it (server login or
	 * offline tracking).
	 */
	@Override
	public void OnLogin()
	{
		super.OnLogin();
		try
		{
			ctr.GPS_startListening();
		}
		catch (GPSException e)
		{
			Controller.logMessageInternal(LogLevelInternal.Info, TAG, e.toString(), TAG);
		}
	}

	public void start_GPSListening() throws GPSException
	{
		try
		{
			if (_gpsHandler == null)
			{
				_gpsHandler = new GPSController(get_login(), _trackingInterval, _switchMode ? _switchInterval : 0, _distance, true);
			}
			else
			{
				_gpsHandler.enableGPSListener();
				_gpsHandler.setListening(true);
			}
		}
		catch (Exception e)
		{
			throw new GPSException("Error on starting GPS: " + e.toString());
		}
	}

	public void stop_GPSListening()
	{
		_gpsHandler.setListening(false);
		_gpsHandler.disableGPSListener();
	}

	/**
	 * Sends the stored positions on a thread of its own; Finish_Sync ends every attempt.
	 */
	@Override
	public void BeginSync() throws SyncException
	{
		super.BeginSync();
		new Thread(new Runnable() {
			@Override
			public void run()
			{
				SendPositions();
			}
		}).start();
	}

	private void SendPositions()
	{
		try
		{
			GpsDB gpsDB = ctr.getGpsDB();
			Vector<String> positions = gpsDB.getGPSPositions();
			if (positions == null)
				throw new GPSException("Error on Selecting GPSPositions");
			if (positions.size() > 0)
			{
				String timeStamp = DateHelpers.generate_CultureInvariant_UTCString(new Date(Controller.get().clock_getCurrentTimeMillis()));
				if (!get_service().SendGpsData(get_login(), get_deviceId(), get_applicationId(), get_userId(), timeStamp, positions))
					throw new SyncException("GPS data not accepted by the server", SyncException.SYNC_GPS);
				gpsDB.deleteSynchronizedGPSPositions();
			}
			_gpsSyncException = null;
			_syncRetryCounter = 0;
			set_lastSuccessfullSync(Controller.get().clock_getCurrentTimeMillis());
		}
		catch (Exception e)
		{
			Controller.logMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
			_gpsSyncException = e.toString();
			set_syncError(true);
			set_syncErrorMessage(_gpsSyncException);
			_syncRetryCounter++;
		}
		finally
		{
			Finish_Sync();
		}
	}

	public GPSController get_GPSHandler()
	{
		return _gpsHandler;
	}

	public void set_TrackingInterval(int trackingInterval)
	{
		_trackingInterval = trackingInterval;
	}

	public boolean is_OfflineTracking()
	{
		return _offlineTracking;
	}

	public void set_OfflineTracking(boolean offlineTracking)
	{
		_offlineTracking = offlineTracking;
	}

	public void set_Distance(float distance)
	{
		_distance = distance;
	}

	public boolean isSwitchMode()
	{
		return _switchMode;
	}

	public void setSwitchMode(boolean switchMode)
	{
		_switchMode = switchMode;
	}

	public void set_SwitchInterval(long switchInterval)
	{
		_switchInterval = switchInterval;
	}

	/**
	 * No configuration entry forbids the user to switch GPS, so this is always false.
	 */
	public boolean get_User_Denied_GPS()
	{
		return false;
	}

	public boolean isGPS_sync_Exception()
	{
		return _gpsSyncException != null;
	}

	public String getGPS_sync_Exception()
	{
		return _gpsSyncException;
	}
}
