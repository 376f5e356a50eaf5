/*
 * A bound Android service that owns one NtripClient, streams correction data from a caster mount
 * point and republishes each received byte block through LiveData, while reporting connection
 * states with toasts, speech and an optional StatusListener. The active setting sits in a
 * MutableLiveData, is stored by id in preferences and is reloaded through the DAO, and
 * startStreaming needs it to be set. onCreate must run first, because it builds the main-thread
 * handler, the client and the speech manager that the other methods use. Stream callbacks post
 * their UI work to mainHandler, and isStop records whether the stream is stopped. Mount point
 * lists are fetched on a worker thread using the same client.
 */
package cydania.g360.cydania.ntrip;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.ntrip.NtripSettings;
import cydania.g360.db.daos.AbstractDao;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.db.daos.NtripSettingsDao;
import cydania.g360.cydania.ntrip.client.INtripMountPointsObserver;
import cydania.g360.cydania.ntrip.client.INtripStreamObserver;
import cydania.g360.cydania.ntrip.client.NtripClient;
import cydania.g360.cydania.ntrip.client.StreamMonitor;
import cydania.g360.util.CydaniaTextToSpeedManager;
import cydania.g360.util.PreferenceHelper;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.UUID;

public class NtripService extends Service {

    /**
     * Returned from onBind; in-process callers cast it to LocalBinder to reach this service
     * instance directly.
     */
    private IBinder binder = new LocalBinder();
    /**
     * Preference key under which the UUID string of the active setting is stored.
     */
    public static final String LOCATION_NTRIP_ACTIVE = "LOCATION_NTRIP_ACTIVE";
    private Handler mainHandler;
    private NtripClient client;
    private StatusListener statusListener;
    private CydaniaTextToSpeedManager ttsManager;
    /**
     * Limits the unauthorized notice and the stop it triggers to once per stream run; reset when
     * the stream stops or reconnection attempts run out.
     */
    private boolean unauthorizedMessageSpoken = false;



    public interface StatusListener {
        void onNtripStatusChanged(String status);
    }

    /**
     * Lazy cache for isEnable(): -1 means not yet checked, 1 means the settings table exists, 0
     * means it does not.
     */
    private int isEnable = -1;

    private MutableLiveData<byte[]> availableData = new MutableLiveData<>();
    /**
     * Null until the first connected or stopped report; false while connected, true once stopped
     * or after an error.
     */
    private MutableLiveData<Boolean> isStop = new MutableLiveData<>(null);
    private MutableLiveData<NtripSettings> activeNtripSetting = new MutableLiveData<>(null);
    private NtripSettingsDao dao = DaoFactory.getInstance().createNtripSettingsDao();

    public LiveData<byte[]> getAvailableData() {
        return availableData;
    }

    public LiveData<Boolean> getIsStopState() {
        return isStop;
    }


    public NtripSettings getActiveNtripSetting() {
        return activeNtripSetting.getValue();
    }

    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    /**
     * Needs an active setting, otherwise it informs the user by toast and speech and returns. It
     * then applies the caster address and credentials, registers one observer under id 0 for the
     * setting's mount point and starts the stream.
     */
    public void startStreaming() {
        Log.d(NtripService.class.getName(), "Start NTRIP streaming");
        NtripSettings activeNtripSetting = getActiveNtripSetting();
        if (activeNtripSetting == null) {
            Log.d(NtripService.class.getName(), "No active NTRIP setting defined");
            String msg = ActMoment.getCustomString(NtripService.this,R.string.NTRIP_MSG_NO_ACTIVE_SETTING);
            android.widget.Toast.makeText(this, msg, android.widget.Toast.LENGTH_SHORT).show();
            ttsManager.speak(msg);
            return;
        }

        client.applySetting(activeNtripSetting.getCasterAddress(), activeNtripSetting.getPort(), activeNtripSetting.getUsername(), activeNtripSetting.getPassword());
        // Clearing first keeps repeated starts from stacking observers that would each toast and
        // publish every event.
        client.removeObservers();
        client.addObserver(0, activeNtripSetting.getMountpoint(), new INtripStreamObserver() {
            @Override
            public void onStateChanged(int state) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // CONNECTING only reports progress and leaves isStop unchanged, so
                        // isRunning stays false until CONNECTED arrives.
                        if (state == StreamMonitor.CONNECTING_STATE) {
                            String msg = ActMoment.getCustomString(NtripService.this,R.string.NTRIP_MSG_CONNECTING);
                            android.widget.Toast.makeText(NtripService.this, msg, android.widget.Toast.LENGTH_SHORT).show();
                            if (statusListener != null) statusListener.onNtripStatusChanged(msg);
                        } else if (state == StreamMonitor.CONNECTED_STATE) {
                            isStop.setValue(false);
                            String msg = ActMoment.getCustomString(NtripService.this,R.string.NTRIP_MSG_CONNECTED);
                            android.widget.Toast.makeText(NtripService.this, msg, android.widget.Toast.LENGTH_SHORT).show();
                            if (statusListener != null) statusListener.onNtripStatusChanged(msg);
                        } else if (state == StreamMonitor.STOPPED_STATE) {
                            isStop.setValue(true);
                            // Cleared so that an unauthorized error in the next run is reported
                            // and stops streaming again.
                            unauthorizedMessageSpoken = false;
                            String msg = ActMoment.getCustomString(NtripService.this,R.string.NTRIP_MSG_STOPPED);
                            android.widget.Toast.makeText(NtripService.this, msg, android.widget.Toast.LENGTH_SHORT).show();
                            if (statusListener != null) statusListener.onNtripStatusChanged(msg);
                        } else if (state == StreamMonitor.RECONNECTING_ATTEMPT_OVER_STATE) {
                            isStop.setValue(true);
                            unauthorizedMessageSpoken = false;
                            String msg = ActMoment.getCustomString(NtripService.this,R.string.NTRIP_MSG_RECONNECTING_ATTEMPT_OVER);
                            android.widget.Toast.makeText(NtripService.this, msg, android.widget.Toast.LENGTH_SHORT).show();
                            if (statusListener != null) statusListener.onNtripStatusChanged(msg);
                        }
                    }
                });
            }

            @Override
            public void onMessageAvailable(byte[] message) {
                // Decoded only for logging and the 404 check; observers of availableData still get
                // the raw bytes unchanged.
                String messageString = null;
                try {
                    messageString = new String(message, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Log.e(NtripService.class.getName(), "Unsupported encoding exception", e);
                }

                if (messageString != null) {
                    Log.d(NtripService.class.getName(), "Received data: " + messageString);

                    // Handle specific NTRIP server responses
                    if (messageString.contains("HTTP/1.1 404 Mountpoint of request not found")) {
                        Log.d(NtripService.class.getName(), "Mount point not found error detected");
                        handleMountPointNotFound();
                    }
                }

                // Post data to availableData regardless of message content
                availableData.postValue(message);
            }

            private void handleMountPointNotFound() {
                mainHandler.post(() -> {
                    String msg = ActMoment.getCustomString(NtripService.this, R.string.NTRIP_MOUNTPOINT_NOTFOUND);
                    android.widget.Toast.makeText(NtripService.this, msg, android.widget.Toast.LENGTH_LONG).show();
                    ttsManager.speak(msg);

                    // Stop streaming request
                    stopStreaming();
                });
            }

            @Override
            public void onError(Exception e) {
                Log.d(NtripService.class.getName(), "onError triggered");
                // postValue because this callback may run off the main thread; the stopped flag is
                // set before the queued UI handling runs.
                isStop.postValue(true);
                mainHandler.post(() -> {
                    String msg = e.getMessage();
                    Log.d(NtripService.class.getName(), "Error message: " + msg);

                    Log.d(NtripService.class.getName(), "Inside mainHandler post");

                    if (msg != null) {
                        Log.d(NtripService.class.getName(), "Displaying error toast: " + msg);
                        android.widget.Toast.makeText(NtripService.this, msg, android.widget.Toast.LENGTH_LONG).show();
                    } else {
                        Log.d(NtripService.class.getName(), "Error message is null");
                    }

                    // Only a message containing lowercase "unauthorized" stops the stream, and
                    // only on the first such error of the run; other errors just show their
                    // message.
                    if (msg != null && msg.contains("unauthorized") && !unauthorizedMessageSpoken) {
                        Log.d(NtripService.class.getName(), "Handling unauthorized error");
                        unauthorizedMessageSpoken = true;
                        String unauthorizedMsg = ActMoment.getCustomString(NtripService.this, R.string.NTRIP_UNAUTHORIZED);
                        Log.d(NtripService.class.getName(), "Unauthorized message: " + unauthorizedMsg);

                        if (NtripService.this != null) {
                            Log.d(NtripService.class.getName(), "Context is valid for toast");
                            android.widget.Toast.makeText(NtripService.this, unauthorizedMsg, android.widget.Toast.LENGTH_LONG).show();
                        } else {
                            Log.d(NtripService.class.getName(), "Context is null, cannot show toast");
                        }
                        Log.d(NtripService.class.getName(), "Calling stopStreaming");
                        stopStreaming();
                    } else {
                        Log.d(NtripService.class.getName(), "Unauthorized condition not met or already spoken");
                    }
                });
            }
        });

        client.startStreaming(activeNtripSetting.getMountpoint());
    }

    public void stopStreaming() {
        Log.d(NtripService.class.getName(), "Stop NTRIP streaming");

        if (client != null) {
            // The client is expected to report the resulting state through the observer, which
            // then updates isStop and the user.
            client.stopStreaming(null);
            Log.d(NtripService.class.getName(), "Client stopStreaming called");
        } else {
            Log.d(NtripService.class.getName(), "Client is null, cannot stop streaming");
        }
    }

    public boolean isRunning() {
        // Boolean.FALSE.equals treats null (no state reported yet) and true as not running.
        return Boolean.FALSE.equals(getIsStopState().getValue());
    }

    /**
     * Passes a GGA position sentence to the client; requires onCreate to have built the client.
     */
    public void sendGGAtoCaster(String ggaSentence) {
        client.setGGA(ggaSentence);
    }

    /**
     * The fetch runs on a new thread because it does network I/O. The observer is called on the
     * main thread.
     */
    public void fetchMountPoints(NtripSettings setting, INtripMountPointsObserver observer) {
        // A toast is shown from the calling thread before the worker starts, so this should be
        // called from the main thread.
        Toast.makeText(this, R.string.NTRIP_MSG_MOUNTPOINTS_FETCHING, Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Reconfigures the shared client with the given setting, which need not be the
                    // active one.
                    client.applySetting(setting.getCasterAddress(), setting.getPort(), setting.getUsername(), setting.getPassword());
                    List<String> mount_points = client.fetchMountPoints();
                    // On an empty list the observer is not called; the user sees only an error
                    // toast.
                    if (mount_points.isEmpty()) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(NtripService.this, R.string.NTRIP_MOUNTPOINTS_LISTERROR, Toast.LENGTH_SHORT).show();

                            }
                        });
                    } else {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                observer.onMountPointsAvailable(mount_points);
                                Toast.makeText(NtripService.this, R.string.NTRIP_MOUNTPOINTS_LOADED, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                } catch (Exception e) {
                    // Any failure, network or otherwise, is logged and its message shown in a
                    // toast on the main thread; the observer is not called.
                    Log.e("ERROR_FETCH_MOUNTPOINT",e.getMessage(), e);
                    final Exception ex = e;
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(NtripService.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * A missing or empty stored id leaves the current value untouched. setValue requires the main
     * thread, and a malformed id makes UUID.fromString throw IllegalArgumentException.
     */
    public void loadActiveNtripSetting() {
        String setting_id = PreferenceHelper.getString(NtripService.this, LOCATION_NTRIP_ACTIVE, null);
        if (!TextUtils.isEmpty(setting_id)) {
            NtripSettings setting = dao.getById(UUID.fromString(setting_id));
            activeNtripSetting.setValue(setting);
        }
    }

    public void saveActiveNtripSetting(NtripSettings setting) {
        // The setting must carry a non-null id; the id is written to preferences before the
        // in-memory value is replaced.
        PreferenceHelper.saveString(NtripService.this, LOCATION_NTRIP_ACTIVE, setting.getId().toString());
        activeNtripSetting.setValue(setting);
    }

    public List<NtripSettings> getNtripSettingsForCurrentUser() {
        return dao.getNtripSettingsForCurrentUser();
    }

    public boolean saveNtripSetting(NtripSettings setting) {
        // The DAO returns a count, so any positive result counts as saved.
        return dao.save(setting) > 0;
    }

    public boolean deleteNtripSetting(NtripSettings setting) {
        return dao.delete(setting);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Bound to the main looper so every toast, status callback and LiveData setValue posted
        // from stream or fetch threads runs on the UI thread.
        mainHandler = new Handler(Looper.getMainLooper());
        client = new NtripClient();

        // Initialize the ttsManager
        ttsManager = new CydaniaTextToSpeedManager(this);

        Log.d(NtripService.class.getName(), "Service created and mainHandler initialized");
    }

    @Override
    public void onDestroy() {
        // Stops the stream before shutting the client down and clearing it; later stopStreaming
        // calls find a null client and only log.
        stopStreaming();
        client.stop();
        client = null;

        // Shutdown the ttsManager if it's not null
        if (ttsManager != null) {
            ttsManager.shutdown();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public boolean isEnable() {
        if (this.isEnable == -1) {
            // Checked on the first call only; the result is cached for the life of the service.
            isEnable = AbstractDao.checkTableExists("NtripSettings") ? 1 : 0;
        }
        return isEnable == 1;
    }

    /**
     * Hands out the running service instance for same-process binding; it offers no cross-process
     * interface.
     */
    public class LocalBinder extends Binder {
        public NtripService getNtripService() {
            return NtripService.this;
        }
    }
}
