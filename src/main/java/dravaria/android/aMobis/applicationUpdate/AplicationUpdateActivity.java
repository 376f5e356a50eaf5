package dravaria.android.aMobis.applicationUpdate;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import dravaria.android.R;
import dravaria.android.aMobis.dualClient.Controller;

import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AplicationUpdateActivity extends Activity implements
		IApplicationUpdateEvents {

	private TextView _labelVersionInfo;
	private TextView _labelCopyrightInfo;
	private TextView _labelHeader;
	private ProgressBar _progressBar;
	private EditText _textBoxLog;

	private static final String TAG = "mobis_" + AplicationUpdateActivity.class.getSimpleName();
	/**
	 * Set from the bindService result in EnsureMobisService and cleared by CloseActivity and
	 * onDestroy, so unbindService runs at most once per binding.
	 */
	private boolean _serviceIsBound;

	/**
	 * If this option is true, then the app will be closed when this activity closes, including any other activities
	 */
	private boolean _closeAppOnExit;
	
	/**
	 * The update check is only started automatically on the first start of this activity
	 */
	private boolean _firstStartUp = true;
	
	/**
	 * Non-null only while an auto-close is pending; startUpdateCheck, CloseActivity, the timer
	 * task and onDestroy each cancel it and set it back to null.
	 */
	private Timer _closeTimer = null;
	
	/**
	 * Back presses are ignored while false; it becomes true when a check finishes or CloseActivity
	 * runs.
	 */
	boolean backEnabled = false;

	public static final String CLOSE_APP_ON_EXIT = "MobisAppUpdateCloseAppOnExit";	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mobis_charger);

		_labelVersionInfo = (TextView) this
				.findViewById(R.id.mobis_labelVersionInfo);
		_labelCopyrightInfo = (TextView) this
				.findViewById(R.id.mobis_labelCopyrightInfo);
		_labelHeader = (TextView) this.findViewById(R.id.mobis_labelHeader);
		_progressBar = (ProgressBar) this.findViewById(R.id.mobis_progressBar);
		_textBoxLog = (EditText) this.findViewById(R.id.mobis_textBoxLog);

		Calendar now = Calendar.getInstance();

		int year = now.get(Calendar.YEAR);

		// If the package lookup fails, info stays null and the version label keeps its layout
		// text.
		PackageInfo info = null;
		try {
			info = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
		}
		Resources res = getResources();

		if (info != null) {
			_labelVersionInfo.setText(String.format(
					res.getString(R.string.mobis_app_info_version),
					info.versionName));
		}

		_labelCopyrightInfo.setText(String.format(
				res.getString(R.string.mobis_app_info_copyright), year));

		_textBoxLog.append("\n" + res.getString(R.string.mobis_appupdate_msg_chargerinit));
		
		// Read from the launching intent, defaulting to false when the extra is absent.
		_closeAppOnExit = this.getIntent().getBooleanExtra(CLOSE_APP_ON_EXIT, false);
	}
	
	/**
	 * Logs the name of every installed package whose name contains "dravaria".
	 */
	public void GetAppsInfo() {
		PackageManager packageManager = this.getPackageManager();

		List<PackageInfo> packages = packageManager.getInstalledPackages(0);
		for (PackageInfo p : packages) {
			String p2 = p.packageName;
			if ( p2.contains("dravaria") ){
				Log.i(TAG, p2);
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// True here means the service was already running and initialized; otherwise the call has
		// started and bound it, and sc starts the check on connection.
		boolean serviceIsAlreadyStopped = EnsureMobisService();
		
		// Only the first onStart of this instance triggers a check; later restarts do not, and the
		// Run menu item starts it manually.
		if ( _firstStartUp){
			backEnabled = false;
			if ( serviceIsAlreadyStopped){
				startUpdateCheck();
			}			
			
			_firstStartUp = false;
		}
	}

	private void startUpdateCheck() {
		
		// Cancels a pending auto-close so a check rerun from the menu after a finished one is not
		// closed partway through.
		if ( _closeTimer != null ){
			_closeTimer.cancel();
			_closeTimer = null;
		}
		
		// This activity is both the context and the event sink; the callbacks below move every UI
		// change onto the UI thread, so they may be called from any thread.
		new AplicationUpdate(this, getWindow().getDecorView(), this)
				.CheckForUpdates(Controller.get().http_getService());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.mobis_chargermenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		int selItem = item.getItemId();
		
		if ( selItem == R.id.mobis_menuItemRun ){
			startUpdateCheck();
			return true;
		}
		else if ( selItem == R.id.mobis_menuItemClose ){
			CloseActivity();
			return true;
		}
		
		return super.onOptionsItemSelected(item);
		
	}

	// Appends log messages to the log text box
	private class LogMessageDelegate implements Runnable {

		String _message;

		public LogMessageDelegate(String message) {
			_message = message;
		}

		@Override
		public void run() {
			_textBoxLog.append("\n" + _message);
		}

	}

	@Override
	public void Log(String message) {
		// Each message goes on a new line below the existing log text.
		this.runOnUiThread(new LogMessageDelegate(message));
	}

	private class SetProgressBarDelegate implements Runnable {

		int _percent;

		public SetProgressBarDelegate(int percent) {
			_percent = percent;
		}

		@Override
		public void run() {
			_progressBar.setProgress(_percent);
		}
	}

	@Override
	public void Progress(int percent) {
		this.runOnUiThread(new SetProgressBarDelegate(percent));
	}


	/**
	 * Runs on the Timer's own thread, so it switches to the UI thread before touching the
	 * activity.
	 */
	private class CloseTimerTask extends TimerTask {

		@Override
		public void run() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The timer is scheduled to repeat, so cancelling it here makes the first run
					// the only one.
					if ( _closeTimer != null ){
						_closeTimer.cancel();
						_closeTimer = null;
					}
					
					CloseActivity();
				}
			});
		}

	}

	private class UpdateFinishedDelegate implements Runnable {

		boolean _success;

		public UpdateFinishedDelegate(boolean success) {
			_success = success;
		}

		@Override
		public void run() {

			if (_success) {
				// Green (0,128,0) marks success; red (255,0,0) marks failure.
				_labelHeader.setBackgroundColor(Color.rgb(0, 128, 0));
			} else {
				_labelHeader.setBackgroundColor(Color.rgb(255, 0, 0));
			}

			backEnabled = true;
			
			CloseTimerTask closeTimer = new CloseTimerTask();
			_closeTimer = new Timer();
			// First run after 20000 ms, with repeats every 20000 ms that the task itself cancels
			// on its first run.
			_closeTimer.schedule(closeTimer, 20000, 20000);

		}

	}

	private class StartIntentDelegate implements Runnable {

		Intent _intent;

		public StartIntentDelegate(Intent intent) {
			_intent = intent;
		}

		@Override
		public void run() {
			AplicationUpdateActivity.this.startActivity(_intent);
		}
	}

	@Override
	public void UpdateFinished(boolean success) {
		this.runOnUiThread(new UpdateFinishedDelegate(success));
	}

	@Override
	public void StartIntent(Intent intent) {
		this.runOnUiThread(new StartIntentDelegate(intent));
	}

	@Override
	public void onBackPressed() {
		// Until a check finishes or the activity closes, Back does nothing.
		if (backEnabled) {
			CloseActivity();
		}
	}

	private void CloseActivity() {
		
		backEnabled = true;
		
		boolean wasServiceBound = false;
		
		if ( _closeTimer != null ){
			_closeTimer.cancel();
			_closeTimer = null;
		}
		
		// If this activity bound the service, it unbinds and stops it here, and remembers that it
		// did so.
		if (_serviceIsBound) {
			unbindService(sc);
			Controller.get().stopSelf();
			_serviceIsBound = false;
			wasServiceBound = true;
		}
		
		if ( _closeAppOnExit ){
			
			// When this activity did not bind the service, it was already running, so it is reset
			// and stopped here before the app exits.
			if ( wasServiceBound == false ){
				
				Controller.get().Reset();
				Controller.get().stopSelf();
				
				
			}
			
			this.finish();
			
			// The Handler belongs to the UI thread; after 2000 ms the process is killed, which
			// ends the app's remaining activities and services with it.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			}, 2000);
			
		}
		else{
			this.finish();
		}
		
	}

	@Override
	protected void onDestroy() {
		if ( _closeTimer != null ){
			_closeTimer.cancel();
			_closeTimer = null;
		}
		// Only unbinds; unlike CloseActivity, this does not stop the service.
		if (_serviceIsBound) {
			unbindService(sc);
			_serviceIsBound = false;
		}
		super.onDestroy();
	}

	/**
	 * Connection for the bindService call in EnsureMobisService; a successful connection starts
	 * the update check.
	 */
	private ServiceConnection sc = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder binder) {
			startUpdateCheck();
		}

		public void onServiceDisconnected(ComponentName name) {
		}
	};

	/**
	 * Method returns the state of the service
	 * 
	 * @return true if already running and initialized, else false
	 */
	public boolean EnsureMobisService() {
		boolean ret = false;
		ActivityManager manager = (ActivityManager) this
				.getSystemService(Context.ACTIVITY_SERVICE);
		RunningServiceInfo serviceInfo = null;
		// Integer.MAX_VALUE scans all running services, matching on the Controller class name.
		for (RunningServiceInfo service : manager
				.getRunningServices(Integer.MAX_VALUE)) {
			if (Controller.class.getName()
					.equals(service.service.getClassName())) {
				serviceInfo = service;
				break;
			}
		}

		// A running but uninitialized service counts as not ready: startService is sent again, and
		// the service is bound unless already bound.
		if (serviceInfo != null && Controller.isInitialized())
			ret = true;
		else {
			this.startService(new Intent(this, Controller.class));
			if (!_serviceIsBound)
				_serviceIsBound = bindService(new Intent(this, Controller.class),
						sc, Context.BIND_AUTO_CREATE);
		}

		return ret;
	}

}
