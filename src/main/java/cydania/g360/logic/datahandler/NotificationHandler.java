/*
 * Runs a singleton background checker that raises reminders and alerts through a listener. A
 * java.util.Timer fires a ScheduledTimerCheck every five seconds. Each tick runs the inactivity
 * check first and then, only while no sync is running, checks for sync, time recording limits,
 * tours, tasks, repeated sound, network, statistics, timezone, chat and cloud uploads. When an
 * alert fires, a volatile per-area flag stops it from being raised again until the UI clears the
 * flag, and snoozed alerts are held as ReminderInfo entries keyed by entity id and notification
 * ID. Static helpers post notifications, play sounds and vibrate, and two dialog fragments show
 * the time-model warnings and record a snooze when closed.
 */
package cydania.g360.logic.datahandler;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import cydania.g360.R;
import cydania.g360.activities.ActChats;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.chat.ChatController;
import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.state.ResourceStateInfo;
import cydania.g360.data.state.StateModel;
import cydania.g360.data.state.WorkingTimeModel;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.db.StatisticLogHandler;
import cydania.g360.db.daos.AbstractDao;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.interfaces.INotificationListener;
import cydania.g360.util.CollectionHelper;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.Logger;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * New Notification Handler based on the TIMER Class
 */
public class NotificationHandler {
	/**
	 * Timer period in milliseconds between two runs of ScheduledTimerCheck; startTimer passes it
	 * together with a 50 ms initial delay.
	 */
	private static final int INTERVAL_MILLI = 5000;
	/**
	 * Minimum gap of 30 seconds between two actions of checkNetworkOnTrigger, measured on the
	 * system clock rather than the Controller clock.
	 */
	private static final int INTERVAL_NETWORKONTRIGGER = 30000;
	/**
	 * One hour (1000 * 60 * 60 = 3,600,000 ms); checkLastSuccessfulSync compares the time since
	 * lastSuccessfulSync against it before asking the listener for a database dump.
	 */
	private static final int INTERVAL_DB_DUMB = 1000 * 60 * 60;
	private static final int INTERVAL_SOUNDNOTIFY_SECONDS = 30;
	
	/**
	 * Tag for android.util.Log output; most other messages go through Logger.info instead.
	 */
	private static String TAG = "NOTIFICATIONS";
	/**
	 * Shared instance, created by the first getInstance call and returned by every later one.
	 */
	private static NotificationHandler instance;
	/**
	 * Null while stopped; startTimer only creates a timer when this is null, so repeated starts do
	 * not stack up extra timers.
	 */
	private Timer scheduledTimer;
	/**
	 * Receives every alert. The timer callbacks run on the Timer's own background thread, not the
	 * UI thread, so implementations must switch threads before touching views.
	 */
	private INotificationListener listener;
	
	/**
	 * These IDs serve three purposes: they are the NotificationManager IDs for status bar entries,
	 * the codes passed to the listener, and the remindType stored in ReminderInfo to tell apart
	 * snoozes for the same entity.
	 */
	public static final int MESSAGE_ID_NEWDATA = 1000;
	public static final int MESSAGE_ID_MAXSTATE = 1001;
	public static final int MESSAGE_ID_MAXTASK = 1002;
	public static final int MESSAGE_ID_NEXTTASK = 1003;
	public static final int MESSAGE_ID_NEWTEXTMESSAGE = 1004;
	public static final int MESSAGE_ID_MAXPAUSE = 1005; 
	public static final int MESSAGE_ID_PREWORKTIMEEXEEDED = 1006;
	public static final int MESSAGE_ID_MAXDAYEXCEEDED = 1007;
	public static final int MESSAGE_ID_NEWTASKS = 1009;
	public static final int MESSAGE_ID_NEWTASKCOMMENT = 1010;
	/**
	 * Snooze records. The list is null until addToReminder first creates it, and
	 * getReminderInfoById treats null as "no reminders". It is only touched inside the
	 * synchronized helpers, because the timer thread reads it while dialogs write it.
	 */
	private ArrayList<ReminderInfo> reminderInfos;
	
	/**
	 * Application used as the Context for preferences, system services and DAO calls, since the
	 * timer thread has no activity of its own.
	 */
	private MomentApp app;
    /**
     * Set after onMaxInactivityTimeExceeded fires so the inactivity alert is raised only once.
     * refreshInactivityTimer clears it again. It is volatile because the timer thread sets it and
     * the UI thread clears it.
     */
    private volatile boolean isUIRequest_General;
	/**
	 * Block new time and task checks while a dialog for that area is open.
	 * setTimeRecordingUIRequestDone and setTaskUIRequestDone clear them;
	 * checkNotificationResumeState re-raises the pending dialog when they are set.
	 */
	private volatile boolean isUIRequest_Time, isUIRequest_Task;
	/**
	 * Controller clock time, in milliseconds, when the next repeated sound is due.
	 * checkRepeatedSoundNotification moves it forward by one interval each time the sound plays.
	 */
	private long nextRepeatedSoundNotificationTimeStamp;
	/**
	 * Turns the repeated sound on. setRepeatedSoundNotifier sets it; disableRepeatedSoundNotifier
	 * and checkNotificationResumeState clear it.
	 */
	private boolean repeatedSoundNotification;
	/**
	 * System time of the last network action; 0 means none yet, so the first enabled tick acts at
	 * once.
	 */
	private long lastNetworkOnCheck;
	/**
	 * When true, the inactivity check uses maxTeamInactivityTimerSec instead of the
	 * GENERAL_MAX_INACTIVTY preference.
	 */
	private boolean checkTeamContextTimer;
	/**
	 * Inactivity limit in seconds for team mode. It is read once in the constructor with a default
	 * of 15, so later changes to the preference are not picked up by this instance.
	 */
	private int maxTeamInactivityTimerSec;
    /**
     * Controller clock time of the last sync reminder; 0 means none yet, so the first enabled
     * check fires immediately.
     */
    private long lastNeedSyncCheck;
	private boolean passwordChangeRequestDone = false;
	
	private static final boolean DUMP = false;

	/**
	 * The app argument is used only when the instance is first created; later calls ignore it and
	 * return the existing handler.
	 */
	public static NotificationHandler getInstance(MomentApp app) {
		if (instance == null) {
			instance = new NotificationHandler(app);
		}
		return instance;
	}

    /**
     * Plays the default notification ringtone once. The MediaPlayer is not kept anywhere, so the
     * completion listener is what frees it. The player is prepared synchronously, so the calling
     * thread waits while the ringtone loads.
     */
    public static void playNotificationSound(Context context) {
        MediaPlayer mp = null;
        try {
			// Sound is on by default; a stored false for this key silences it. doVibrate reads the
			// same key.
			if(!PreferenceHelper.getBoolean(context, "GENERAL_NOTIFICATIONSOUND", true))
				return;

			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			mp = new MediaPlayer();
			mp.reset();

			mp.setDataSource(context, notification);
			// The stream type has to be set before prepare(), which is why it comes after
			// setDataSource but ahead of the prepare call.
			mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);

			mp.prepare();

			// The player is released once playback ends, because no other reference to it would
			// allow a later release.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mp.start();
		} catch (Exception e) {
			// If setup failed part way, this releases the native player that was already created;
			// any exception leaves the method without sound.
			if (mp != null)
				mp.release();
			e.printStackTrace();
		}
	}

    /**
     * Vibrates for the given milliseconds unless GENERAL_NOTIFICATIONSOUND is false, so one
     * setting controls both sound and vibration. Exceptions are only printed.
     */
    public static void doVibrate(Context context, long millis) {
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

            if (!settings.getBoolean("GENERAL_NOTIFICATIONSOUND", true))
				return;

			Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
			// getSystemService can return null on devices without a vibrator, so the call is
			// skipped in that case.
			if (v != null)
				v.vibrate(millis);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Posts a status bar notification on the channel named by notification_channel_id. Tapping it
     * reopens the activity class that posted it, on top of its declared parent stack, and the
     * notification then removes itself.
     */
    public static void doNotifyActionBar(Activity context, int notificationID, int icon, int iconSmall, String title,
            String message) {
		Bitmap bm = BitmapFactory.decodeResource(context.getResources(), icon);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, context.getString(R.string.notification_channel_id)).setSmallIcon(iconSmall)
				.setLargeIcon(bm).setContentTitle(title).setContentText(message);
		// The target is the same activity class as the caller, so a notification posted from
		// ActMoment leads back to ActMoment.
		Intent resultIntent = new Intent(context, context.getClass());

        // For chat messages, this records that the message icon needs refreshing;
        // checkChatNotifications consumes the flag on a later tick.
        if (notificationID == MESSAGE_ID_NEWTEXTMESSAGE)
            ChatController.getInstance().setNotifyMessageIconOnResume(true);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		// Adds the back stack for the Intent (but not the Intent itself)
		stackBuilder.addParentStack(context.getClass());

		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(resultIntent);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent slot per target intent
        // and updates it. FLAG_IMMUTABLE gives the mutability flag that current Android versions
        // require.
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		mBuilder.setContentIntent(resultPendingIntent);
		mBuilder.setAutoCancel(true);
		Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        mBuilder.setSound(uri);
        // The timestamp comes from the Controller clock, the same time source that all reminder
        // checks compare against.
        mBuilder.setWhen(Controller.get().clock_getCurrentTimeMillis());

        // Blue ARGB light (0xff0000ff), on for 1000 ms and off for 5000 ms.
        mBuilder.setLights(0xff0000ff, 1000, 5000);
		mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);

        NotificationManager myNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting with an existing ID replaces that notification, so repeated chat alerts under
        // MESSAGE_ID_NEWTEXTMESSAGE show up as a single updated entry.
        myNotificationManager.notify(notificationID, mBuilder.build());
    }

	/**
	 * Removes the status bar entry posted under this ID; checkNotificationResumeState calls it
	 * before showing the same alert in the app.
	 */
	public static void doCancelActionBarNotification(Context context, int notificationID) {
		NotificationManager myNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		myNotificationManager.cancel(notificationID);

    }

    /**
     * @return Notification object
     */
    public static Notification buildNotification(Context context, String contentTitle, String contentText, int colorRes,
            int icon, PendingIntent pIntentCreation) {
        // From Android O onwards a channel ID is required, so the builder takes it; older versions
        // use the constructor without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            return new Notification.Builder(context, context.getString(R.string.notification_channel_id))
                    .setContentTitle(contentTitle).setContentText(contentText).setColor(colorRes)
                    .setSmallIcon(icon).setContentIntent(pIntentCreation).build();
        else
            return new Notification.Builder(context).setContentTitle(contentTitle).setContentText(contentText)
                    .setColor(colorRes).setSmallIcon(icon).setContentIntent(pIntentCreation).build();
    }

    /**
     * Large icon used for the chat notifications in checkChatNotifications.
     */
    public static int getNotificationIcon() {
        return R.drawable.logo_silhoutte;
	}

	/**
	 * Preference values are read once here: the snooze length for the warning dialogs (default 15
	 * minutes) and the team inactivity limit (default 15 seconds).
	 */
	public NotificationHandler(MomentApp app) {
		this.app = app;
		
		reminderIntervalMin = PreferenceHelper.getInt(app, "NOTIFICATION_INTERVAL", 15);
        maxTeamInactivityTimerSec = PreferenceHelper.getInt(app, "GENERAL_TEAM_MAX_INACTIVITY", 15);
	}
	
	public void setNotificationListener(INotificationListener listener){
		this.listener = listener;
	}

	/**
	 * Does nothing while a timer already exists. Before the first tick it resets the inactivity
	 * clock and lastSuccessfulSync, so both are measured from the time of start. The context goes
	 * to the task for the cloud upload check, which casts it to Activity.
	 */
	public void startTimer(Context context) {
		if (scheduledTimer == null) {
			refreshInactivityTimer();
			lastSuccessfulSync = Controller.get().clock_getCurrentTimeMillis();
					
			scheduledTimer = new Timer();
			ScheduledTimerCheck t = new ScheduledTimerCheck();
			t.setContext(context);
			// Timer.schedule with a period runs with fixed delay: the first run comes after 50 ms
			// and each later run comes 5000 ms after the previous one was due, all on the Timer's
			// single thread.
			scheduledTimer.schedule(t, 50, INTERVAL_MILLI);
			
			Logger.info("NOFICATION HANDLER STARTED!");
		}
	}
	
	/**
	 * A cancelled Timer cannot be scheduled again, so the field is cleared and the next startTimer
	 * builds a new one.
	 */
	public void stopTimer() {
		if (scheduledTimer != null) {
			scheduledTimer.cancel();
			scheduledTimer = null;
		}
	}
	
	/**
	 * Brings pending alerts back into the UI. It stops the repeated sound and resets the
	 * inactivity clock if an inactivity alert was open. For open task or time alerts it removes
	 * the status bar copy and calls the listener again with the stored notification ID.
	 */
	public void checkNotificationResumeState(){
		repeatedSoundNotification = false;
		
		if (this.isUIRequest_General)
			refreshInactivityTimer();
		
		if (isUIRequest_Task && listener != null) {
			// The stored currentTaskNotificationID names both the status bar entry to cancel and
			// the alert to re-raise.
			doCancelActionBarNotification(app, currentTaskNotificationID);
			
			// GET CURRENT TASK SLOT FOR NOTIFICATION
			TaskSlot currentTaskSlot = DaoFactory.getInstance().createTaskSlotDao().getSingleWithAllInfo(app.getCurrentTaskId(), app);
			
			listener.onNewTaskNotification(currentTaskNotificationID, currentTaskSlot, false);
		}
		
		if (isUIRequest_Time && listener != null) {
			doCancelActionBarNotification(app, currentTimeNotificationID);
			
			listener.onNewTimeRecordingNotification(currentTimeNotificationID);
		}
	}
	
	/**
	 * TimerTask holding the check sequence. It reads and writes the outer handler's fields
	 * directly, and its run method sets the order of the checks.
	 */
	class ScheduledTimerCheck extends TimerTask {
		private Context context;
		
		@Override
		public void run() {
			long currentTimeStamp = System.currentTimeMillis();
			
			try {
				// The inactivity check runs even during a sync; everything below waits until
				// Mosys_SyncRunning reports false.
				checkGeneralNotifications();
				
				if (!Controller.get().Mosys_SyncRunning()) {
                    checkNeedSync();
                    checkTimeRecordingNotifications();
                    checkTourNotifications();
					checkTaskNotifications();
					checkRepeatedSoundNotification();
					checkNetworkOnTrigger();

				    checkStatisticLogSync();
                    checkTimezoneSetting();
                    checkChatNotifications();
                    checkCloudStorageBG();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		
		/**
		 * Stores the context passed by startTimer; checkCloudStorageBG needs it to be an Activity
		 * so it can post work to the UI thread.
		 */
		public void setContext(Context context) {
			this.context = context;
		}
		

        /**
         * Uploads pending external files in the background only when all of these hold: both
         * storage settings are on, files are waiting, Mosys_isDirty is false, Wi-Fi is connected
         * and a context exists. Each condition that fails only logs a reason, and the next tick
         * tries again.
         */
        private void checkCloudStorageBG() {
            //if ENABLED AND within ON WIFI
            if (MomentApp.getBooleanSetting("MODULE_EXTERNAL_STORAGE" , app)
                    && MomentApp.getBooleanSetting("BLOB_EXTERNAL_STORAGE_WIFI_AUTO", app)) {

                    //AND there are files we should upload
                    if (ExternalFileStorageHandler.getInstance().hasFiles(app)) {
                        //then we have to sync database first
                        if(!Controller.get().Mosys_isDirty()) {

                            //check if we're on wifi
                            final ConnectivityManager connectivityManager =
                                    (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
                            // Uses the legacy per-type NetworkInfo query to read whether the Wi-Fi
                            // connection is currently up.
                            boolean isWifi =
                                    connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
                            if(isWifi && context!= null){

                                //now run this in the UI thread
                                ((Activity) context).runOnUiThread(new Runnable() {public void run() {
                                    //upload all external files
                                    if (!ExternalFileStorageHandler.getInstance().uploadAllFiles(
                                            app, new Handler(new Handler.Callback() {
                                                @Override
                                                public boolean handleMessage(Message message) {
                                                    //if file uploaded
                                                    if (message.what == 101) {


                                                        //retrieve blob infos to mark the uploaded file as stored in the cloud
                                                        List<EntityBlob> notUploadedFileBlobs = ExternalFileStorageHandler.getInstance().getAsEntityBlobList(app);
                                                        if (!EntityHelper.listIsNullOrEmpty(notUploadedFileBlobs)) {
                                                            String filename = message.getData().getString("FILENAME");
                                                            for (EntityBlob eBlob : notUploadedFileBlobs) {
                                                                if(eBlob.getName().equals(filename)){
                                                                    eBlob.setStatus(12);
                                                                    //inform the listener about the stored blob
                                                                    listener.onExternalCloudStorage(eBlob);
                                                                    // The loop stops at the first matching name, so if
                                                                    // several blobs share a name only the first is
                                                                    // marked.
                                                                    break;
                                                                }
                                                            }
                                                        }
                                                    } else if (message.what == 102) {
                                                        String error = message.getData().getString("ERROR");
                                                            Logger.info("CLOUDSTORAGE - UPLOAD FILE FAILED!" + error);
                                                    } else if (message.what == 103) {
                                                            Logger.info("CLOUDSTORAGE - ALL UPLOADS DONE: " +
                                                                    "SUCCESS: " + ExternalFileStorageHandler.getInstance().getFilesUploaded() +
                                                                    " FAILED: " + (ExternalFileStorageHandler.getInstance().getTotalFilesToLoad() - ExternalFileStorageHandler.getInstance().getFilesUploaded()));
                                                    }
                                                    // Returning false marks the message as not consumed
                                                    // by the callback, so the Handler's own
                                                    // handleMessage still runs.
                                                    return false;
                                                }
                                            }))) {
                                        Logger.info("CLOUDSTORAGE - UPLOAD ALREADY RUNNING!");
                                    } else {
                                            Logger.info("CLOUDSTORAGE - UPLOAD STARTED! FILES: " + ExternalFileStorageHandler.getInstance().getFiles(app).size());
                                    }
                                }
                                });
                            }else{
                                Logger.info("CLOUDSTORAGE: NO WIFI ACTIVE TO HANDLE AUTO TRANSFER!");
                            }
                        }else{
                            Logger.info("CLOUDSTORAGE: MOSYS DIRTY! SYNC DATA FIRST BEFORE CLOUD TRANSFER!");
                        }
                    }else{
                        Logger.info("CLOUDSTORAGE: NO FILES FOUND TO BE SYNCED TO CLOUD!");
                    }
            }else{
                Logger.info("CLOUDSTORAGE: WIFI AUTO STORE DISABLED!");
            }
        }


        /**
         * Sends a sync reminder every GENERAL_BACKGROUND_SYNC_CHECK minutes; 0, the default, turns
         * it off. With 10 the listener fires on the first check and then again once 600,000 ms
         * have passed since the last firing.
         */
        private void checkNeedSync() {
            int needSyncCheck = PreferenceManager.getDefaultSharedPreferences(app)
                    .getInt("GENERAL_BACKGROUND_SYNC_CHECK", 0);
            if (needSyncCheck != 0 && (lastNeedSyncCheck == 0 || Controller.get().clock_getCurrentTimeMillis()
                    - lastNeedSyncCheck > needSyncCheck * 60000L)) {
                listener.onNeedSyncNotification();
                lastNeedSyncCheck = Controller.get().clock_getCurrentTimeMillis();
				Logger.info("NEED SYNC CHECK TRIGGERED! NEXT CHECK IN " + needSyncCheck + " MIN");
            } else if (needSyncCheck != 0){
				Logger.info("SYNC CHECK INTERVAL: " + needSyncCheck + " MIN not reached!");
            } else if (needSyncCheck == 0){
				Logger.info("SYNC CHECK INTERVAL: NOT ACTIVE!");
            }
        }

        /**
         * While the app is in the foreground with a listener, new pushes are cleared and shown as
         * a dialog. Otherwise, when the listener is ActMoment, a status bar notification is
         * posted: the message text for one unread message, or the count for more. The push is
         * then cleared too, so it is posted once.
         */
        private void checkChatNotifications() {
            // Clearing the push before showing the dialog stops the next tick, five seconds later,
            // from opening the dialog again.
            if(!app.isPause() && ChatController.getInstance().isNewPush() && listener != null){


                ChatController.getInstance().resetNewPushMessages(app);
                listener.showChatMessageDialog();
            }else if(ChatController.getInstance().isNewPush() && listener instanceof ActMoment){

                ActMoment actMon = (ActMoment) listener;
                int countUnreadMessages = ChatController.getInstance().getCountUnreadMessages();
                // With zero unread messages no notification is posted, but the push flag below is
                // still cleared.
                if(countUnreadMessages == 1) {
                    String msgTitle = ActMoment.getCustomString(actMon, R.string.PUSHTEXTNEWMESSAGE);
                    String msgText = ChatController.getInstance().getLastUnreadMessage().getMessage().getText_content();
                    doNotifyActionBar(actMon, NotificationHandler.MESSAGE_ID_NEWTEXTMESSAGE, NotificationHandler
                            .getNotificationIcon(), R.drawable.ic_email_blue_24dp, msgTitle, msgText);
                }else if(countUnreadMessages > 1){
                    String msgTitle = ActMoment.getCustomString(actMon, R.string.PUSHTEXTNEWMESSAGE);
                    String msgText = countUnreadMessages+" "+ActMoment.getCustomString(actMon, R.string.CHAT_NUMUNREAD);
                    doNotifyActionBar(actMon, NotificationHandler.MESSAGE_ID_NEWTEXTMESSAGE, NotificationHandler
                            .getNotificationIcon(), R.drawable.ic_email_blue_24dp, msgTitle, msgText);
                }
                ChatController.getInstance().setIsNewPush(false);
            }

            // The flag set by doNotifyActionBar is consumed here by refreshing the status bar
            // message icon. It stays set while the chat screen is the listener.
            if(ChatController.getInstance().hasToNotifyMessageIconOnResume() && !(listener instanceof ActChats)){
                ChatController.getInstance().getStatusBarUpdater().onMessageIconChanged();
                ChatController.getInstance().setNotifyMessageIconOnResume(false);
            }
        }

        /**
         * Fires onMaxInactivityTimeExceeded once when no activity has been recorded for longer
         * than the limit. The limit is in seconds and comes from the team value or from
         * GENERAL_MAX_INACTIVTY, where 0 disables the check.
         */
        private void checkGeneralNotifications(){
			int inactivtyLimit = 0;
			
			if (checkTeamContextTimer) {
				inactivtyLimit = maxTeamInactivityTimerSec;
			} else {
				inactivtyLimit = PreferenceHelper.getInt(app, "GENERAL_MAX_INACTIVTY", 0);
			}

			if (!isUIRequest_General && inactivtyLimit != 0) {
				final long now = Controller.get().clock_getCurrentTimeMillis();
				
				// Example: with a limit of 300 s and lastActivityTime at T, the alert fires on the
				// first tick where now is later than T + 300,000 ms. Each earlier tick logs the
				// idle seconds instead.
				if (lastActivityTime + inactivtyLimit * 1000 < now) {
					Logger.info("GENERAL CHECK: MAX INACTIVE CHECK FAILED! INACTIVE TIME(SEC): " + (now - lastActivityTime)/1000 
							+ " - EXCEEDES MAX TIME(SEC): " + inactivtyLimit + "!");
					
					listener.onMaxInactivityTimeExceeded();
					// Setting the flag makes later ticks skip this check until
					// refreshInactivityTimer resets both the clock and the flag.
					isUIRequest_General = true;
				} else {
					Logger.info("GENERAL CHECK: MAX INACTIVE CHECK - OK! CURRENT INACTIVE TIME(SEC): " + (now - lastActivityTime)/1000);
				}
			} else {
				Logger.info("GENERAL CHECK: MAX INACTIVE CHECK NOT ACTIVATED!");
			}
		}

		// Checks the running time recording state against the max state duration,
		// the max day hours and the max pause time of the working time model
		private void checkTimeRecordingNotifications() {
			// While a time alert is open, no time check runs, so at most one time dialog is
			// pending at a time.
			if (isUIRequest_Time) {
				Logger.info("TIME CHECK: NOTIFICATION DIALOG ACTIVE - NO NEED TO CHECK OTHERS!");
			} else if (PreferenceManager.getDefaultSharedPreferences(app).getBoolean("CHECK_TIMEMODEL", false) && app.isTimeRecordingActive()) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
                ResourceStateInfo currentRSI = ResourceDataHandler.getInstance().getResourceStateInfoForResource(Controller.get().Mosys_GetParkey());
                // GET THE CURRENT TIME MODEL TO CHECK (WHAT RULES TO APPLY !?! )
                WorkingTimeModel pausemodel = null;
				
				// The working time model is looked up only when the resource state carries a model
				// ID; without it the day-hours and pause checks are skipped.
				if (currentRSI != null && currentRSI.getWorkingModelId() != null)
					pausemodel = StateMachineHandler.getInstance().getWorkingTimeModelById(currentRSI.getWorkingModelId());
                if (currentRSI != null && currentRSI.hasRunningState()) {
					
					if (prefs.getInt("STATE_MAXDURATION", 0) != 0) {
						int maxStateDuration = prefs.getInt("STATE_MAXDURATION", 0);
						// Minutes since the running state began, rounded down. Example: begun at
						// 10:00 and now 18:30 gives 510, which fires when STATE_MAXDURATION is
						// 480.
						long minutesRunning = (Controller.get().clock_getCurrentTimeMillis() - currentRSI.getCurrentState().getBeginTime())/60000L;

						// This check keeps no ReminderInfo, so it fires again each time the time
						// flag is cleared while the state is still over the limit.
						if (minutesRunning >= maxStateDuration) {
							Logger.info("TIME CHECK: MAX DUR CHECK FAILED! RUNNING DUR(MIN): " + minutesRunning
									+ " - EXCEEDES MAX DUR(MIN): " + maxStateDuration + " !");
							
							// MAX TIME EXCEEDED!
							currentTimeNotificationID = MESSAGE_ID_MAXSTATE;
							listener.onNewTimeRecordingNotification(currentTimeNotificationID);
							
							isUIRequest_Time = true;
							
							return;
						} else {
							Logger.info("TIME CHECK: MAX DUR CHECK OK - RUNNING STATE DUR (MIN): " + minutesRunning
									+ " MAX DUR(MIN): " + maxStateDuration);
						}
					} else {
						Logger.info("TIME CHECK: MAX STATE DURATION CHECK NOT ACTIVATED!");
					}
					
					if (pausemodel != null) {
						
						// CHECK THE CONFIGURED MAXIMUM DAY TIME WITH THE RUNNING STATE
						StateModel model = StateMachineHandler.getInstance().getStateModelById(currentRSI.getModelId(), currentRSI.getModelVersion());
						// RECORDING TYPES: 1 = LZ, 2 = NLZ, 5 = INACTIVE
						int recordingType = model.getStateDescriptionById(currentRSI.getCurrentState().getStateDescriptionId()).getRecordingType();

                        String key = " - REMINDER DEACTIVATED!";

                        // The daily maximum applies to every recording type except 2; type 2
                        // states are handled by the pause check further down.
                        if (recordingType != 2) {

                            // Minutes spent today in the current state description. Types 1 and 5
                            // count together: a type 1 state adds today's type 5 minutes, and the
                            // reverse. Example: 400 + 90 = 490 minutes, which is more than 8 hours
                            // × 60 = 480, so the alert fires.
                            int durationSum = currentRSI.getUserStatesDurationForStateDescriptionOnDate(currentRSI.getCurrentState().getStateDescriptionId(), new Date(Controller.get().clock_getCurrentTimeMillis()));
                            if (recordingType == 1 && model.hasRecordingType(5)) {
                                int inactiveDuration =
                                        currentRSI.getUserStatesDurationForRecordingTypeOnDate(5, new Date(Controller.get()
                                                .clock_getCurrentTimeMillis()), model);

                                durationSum+=inactiveDuration;
                            }else if (recordingType == 5 && model.hasRecordingType(1)) {
                                int lzDuration =
                                        currentRSI.getUserStatesDurationForRecordingTypeOnDate(1, new Date(Controller.get()
                                                .clock_getCurrentTimeMillis()), model);
                                durationSum+=lzDuration;
                            }

                            if (durationSum > pausemodel.getMax_hours_day() * 60) {
                                // Snoozes are keyed by the running state's ID, so a new state
                                // entry starts without a snooze.
                                ReminderInfo reminderInfo = getReminderInfoById(currentRSI.getCurrentState().getId(), MESSAGE_ID_MAXDAYEXCEEDED);

                                // Fires when no snooze exists, or when the snooze is active and
                                // its time has passed. A snooze stored with remind false keeps
                                // this alert silent for that state.
                                if (reminderInfo == null || (reminderInfo.isRemind() && reminderInfo.getNextreminder() < Controller.get()
                                        .clock_getCurrentTimeMillis())) {
                                    Logger.info("TIME CHECK: MAX DAY MODEL TIME CHECK FAILED! RUNNING DUR(MIN): " + durationSum
                                            + " - EXCEEDES MAX DUR(H): " + pausemodel.getMax_hours_day() + " !");

                                    // MAX DAY TIME EXCEEDED!
                                    currentTimeNotificationID = MESSAGE_ID_MAXDAYEXCEEDED;
                                    listener.onNewTimeRecordingNotification(currentTimeNotificationID);

                                    isUIRequest_Time = true;

                                    return;
                                } else {
                                    // Logs the whole minutes left until the snooze ends, rounded
                                    // down.
                                    String reminderInfoText = " - NEXT REMINDER IN MIN: " + (reminderInfo.nextreminder - Controller.get()
                                            .clock_getCurrentTimeMillis()) / 60000L + "!";

                                    if (!reminderInfo.isRemind()) {
                                        reminderInfoText = key;
                                    }

									Logger.info("TIME CHECK: MAX DAY MODEL TIME CHECK OK - " + reminderInfoText);
								}
                            } else {
                                Logger.info(
                                        "TIME CHECK: MAX DAY MODEL TIME CHECK FOR STATE OK - CURRENT TOTAL DUR (MIN): " + durationSum + " MAX DAY MODEL DUR(H): "
                                                + pausemodel.getMax_hours_day());
                            }
                        } else {
                            Logger.info("TIME CHECK: NO NEED TO CHECK MAX DAY HOURS - NOT IN LZ!");
                        }

						// NLZ WITH MAX PAUSE TIME IS ACTIVATED AND CURRENT STATE IS A NLZ
						if (recordingType == 2 && pausemodel.getMax_minutes_pause_day() > 0) {
                            int duration = currentRSI.getUserStatesDurationForStateDescriptionOnDate(currentRSI.getCurrentState().getStateDescriptionId(), new Date
                                    (Controller.get().clock_getCurrentTimeMillis()));
							
							// Uses >=, so reaching the limit exactly already counts as exceeded,
							// while the day-hours check above needs a strictly larger sum.
							if (duration >= pausemodel.getMax_minutes_pause_day()) {

                                ReminderInfo reminderInfo = getReminderInfoById(currentRSI.getCurrentState().getId(), MESSAGE_ID_MAXPAUSE);

								if (reminderInfo == null || (reminderInfo.isRemind() && reminderInfo.getNextreminder() < Controller.get().clock_getCurrentTimeMillis())){
									Logger.info("TIME CHECK: MAX PAUSE CHECK FAILED! RUNNING DUR(MIN): " + duration
											+ " - EXCEEDES MAX DUR(MIN): " + pausemodel.getMax_minutes_pause_day() + " !");
									
									// MAX PAUSE TIME EXCEEDED!
									currentTimeNotificationID = MESSAGE_ID_MAXPAUSE;
									listener.onNewTimeRecordingNotification(currentTimeNotificationID);
									
									// There is no return here because this is the last time check
									// of the method.
									isUIRequest_Time = true;
								}else {

                                    String reminderInfoText = " - NEXT REMINDER IN MIN: " + (reminderInfo.nextreminder - Controller.get()
                                            .clock_getCurrentTimeMillis()) / 60000L + "!";

                                    if (!reminderInfo.isRemind()) {
                                        reminderInfoText = key;
                                    }

									Logger.info("TIME CHECK: MAX PAUSE CHECK OK - " + reminderInfoText);
								}


                            } else {
                                Logger.info("TIME CHECK: MAX PAUSE CHECK FOR STATE OK - RUNNING PAUSE DUR (MIN): " + duration
										+ " MAX PAUSE DUR(MIN): " + pausemodel.getMax_minutes_pause_day());
							}
						} else {
							Logger.info("TIME CHECK: NO NEED TO CHECK MAX PAUSE - NOT IN STATE GROUP NLZ OR PAUSE CHECK NOT ACTIVE!");
						}
					} else {
						Logger.info("TIME CHECK: NO NEED TO CHECK TIME MODEL NOTIFICATIONS - NO WORKING TIME MODEL FOUND!");		
					}
				} else {
					Logger.info("TIME CHECK: NO NEED TO CHECK TIME NOTIFICATIONS - NO RUNNING STATE FOUND!");
				}
			} else {
				Logger.info("TIME CHECK: NO NEED TO CHECK TIME NOTIFICATIONS - TIME RECORDING NOT ACTIVE OR CHECK DEACTIVED!");
			}
		}

        /**
         * Reports new tour slots only when the tour module is on and the task module is off. It
         * passes the number of distinct tour_oid values among those slots to the listener. This is
         * the one check that tests the listener for null first.
         */
        private void checkTourNotifications() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

			if (prefs.getBoolean("MODULE_TASK_ACTIVE", false)) {
                Logger.info("TOUR CHECK: Tasks are also active, so checking tour only gets overwritten!");
				return;
            } else if (!prefs.getBoolean("MODULE_TOUR_ACTIVE", false)) {
                Logger.info("TOUR CHECK: Checking tours not necessary, because Tour-Module is inactive!");
                return;
            }

            List<TaskSlot> ts = DaoFactory.getInstance().createTaskSlotDao().getNewTourTaskSlots();
            if (!CollectionHelper.isEmpty(ts)) {
                // Count the different tours among the new tour slots
                int tourDifferentTypeCount = CollectionHelper.countFields("tour_oid", ts);

                Log.d(TAG, "Different tours: " + tourDifferentTypeCount);

                if (listener != null)
                    listener.onNewTourNotification(tourDifferentTypeCount, ts);
            } else {
                Log.d(TAG, "No new tours slots available");
            }
        }

		/**
		 * Runs the task checks in a fixed order: new tasks, new comments, overrun of planned
		 * duration, next task start, and pre-work time. Any alert that fires returns at once, so
		 * at most one task alert is raised per tick. None of these checks sets isUIRequest_Task;
		 * callers set it through setTaskUIRequest.
		 */
		private void checkTaskNotifications() {
			if (isUIRequest_Task) {
                Log.w(TAG, "TASK CHECK: NOTIFICATION DIALOG ACTIVE - NO NEED TO CHECK OTHERS!");
                return;
            }

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

			// ONLY IF TASK MODULE ACTIVE
			if (!prefs.getBoolean("MODULE_TASK_ACTIVE", false)) {
				Logger.info("TASK CHECK: NO NEED TO CHECK TASK NOTIFICATIONS - TASK MODULE NOT ACTIVE!");
				return;
			}

            if (prefs.getBoolean("TASK_SHOW_NEWTASK_NOTIFICATION", true)) {
                // The user gets notifications for newly created tasks -> Check this
                List<TaskSlot> tsNewTasks = DaoFactory.getInstance().createTaskSlotDao().getTaskSlotsWithMissingConfirmation(app, false);

                if (tsNewTasks.size() > 0) {
					// All new tasks share one snooze entry, stored under EntityHelper.GUID_EMPTY
					// with the type MESSAGE_ID_NEWTASKS.
					ReminderInfo reminderInfo = getReminderInfoById(EntityHelper.GUID_EMPTY, MESSAGE_ID_NEWTASKS);

                    Logger.info("TASK CHECK: NEW TASK FOUNDS: " + tsNewTasks.size());

					// USER WILL BE REMINDED
					if (reminderInfo == null || (reminderInfo.isRemind() && reminderInfo.getNextreminder() < Controller.get().clock_getCurrentTimeMillis())) {
						currentTaskNotificationID = MESSAGE_ID_NEWTASKS;
						listener.onNewTaskNotification(currentTaskNotificationID, null, true);
					} else {
						String reminderInfoText = " - NEXT REMINDER IN MIN: " + (reminderInfo.nextreminder - Controller.get()
								.clock_getCurrentTimeMillis()) / 60000L
								+ "!";

						if (!reminderInfo.isRemind()) {
							reminderInfoText = " - REMINDER DEACTIVATED!";
						}

						Logger.info("TASK CHECK: NEW TASK CHECK OK " + reminderInfoText);
					}

                    // The method returns whenever new tasks exist, even when their alert is
                    // snoozed, so the comment, duration, next-task and pre-work checks only run
                    // once no unconfirmed tasks remain.
                    return;
                }

                Logger.info("TASK CHECK: NEW TASK CHECK OK!");
            }

            // User gets informed for newly added comments to his tasks
            if (prefs.getBoolean("TASK_COMMENT_ENABLED", true)) {
                // Comment alerts keep no snooze, so they fire on every tick that reaches this
                // point while unconfirmed comments exist.
                List<?> newTaskComments = DaoFactory.getInstance().createTaskCommentDao().getTaskCommentToBeConfirmed();

                if (newTaskComments.size() > 0) {
                    Logger.info("TASK COMMENT CHECK: NEW TASK COMMENTS FOUNDS: " + newTaskComments.size());

                    currentTaskNotificationID = MESSAGE_ID_NEWTASKCOMMENT;
                    listener.onNewTaskNotification(currentTaskNotificationID, null, true);

                    return;
                } else {
                    Logger.info("TASK COMMENT CHECK: CHECK OK!");
                }
            }

            if (prefs.getBoolean("TASK_MAXDURATIONCHECK", false)) {
                // Only slots returned for state 1 with client status 1 and a planned start take
                // part in the overrun check.
                List<TaskSlot> tsActive = DaoFactory.getInstance().createTaskSlotDao().getAllByTaskSlotState(1, app);
                if (tsActive != null && tsActive.size() > 0){
                    for (TaskSlot taskSlot : tsActive) {
                        //get planned duration of task slot
						if (taskSlot.getPlannedFrom() != null && taskSlot.getClientStatus() == 1) {
							// Planned minutes come from the planned start and end, and actual
							// minutes run from the recording start. Example: planned 9:00–10:00 is
							// 60 minutes; started at 9:05 and now 10:10 gives 65 minutes, so the
							// alert fires.
							long plannedMinutes = (taskSlot.getPlannedTo().getTime() - taskSlot.getPlannedFrom().getTime()) / 60000;
							long duration = (Controller.get().clock_getCurrentTimeMillis() - taskSlot.getRecordingStartDate().getTime()) / 60000;
							
							ReminderInfo reminderInfo = getReminderInfoById(taskSlot.getId(), MESSAGE_ID_MAXTASK);
							
							if (plannedMinutes < duration) {
								if (reminderInfo == null || (reminderInfo.isRemind() && reminderInfo.getNextreminder() < Controller.get().clock_getCurrentTimeMillis())) {
									Logger.info("TASK CHECK: MAX TASK DURATION CHECK FAILED! RUNNING DUR(MIN): " + duration
									        + " - EXCEEDES PLANNED DUR(MIN): " + plannedMinutes + "!");
									
									// EXCEEDED!
									currentTaskNotificationID = MESSAGE_ID_MAXTASK;
									listener.onNewTaskNotification(MESSAGE_ID_MAXTASK,
                                        taskSlot, true);
									// The first overrunning slot that is not snoozed raises the
									// alert; any slots after it wait for a later tick.
									return;
								} else {
									String reminderInfoText = " - NEXT REMINDER IN MIN: " + (reminderInfo.nextreminder - Controller.get()
                                            .clock_getCurrentTimeMillis()) / 60000L
                                            + "!";

									if (!reminderInfo.isRemind()) {
										reminderInfoText = " - REMINDER DEACTIVATED!";
									}
									
									Logger.info("TASK CHECK: MAX TASK DURATION CHECK OK " + reminderInfoText);
								}
							} else {
								Logger.info("TASK CHECK: MAX TASK DURATION CHECK OK - PLANNED DUR(MIN): " + plannedMinutes
								        + " CURRENT RUNNING DUR(MIN): " + duration);
							}
                        }
                    }
                } else {
                    Logger.info("TASK CHECK: MAX TASK DURATION CHECK OK! NO ACTIVE TASKS FOUND");
                }
            } else {
                Logger.info("TASK CHECK: MAX TASK DURATION CHECK NOT ACTIVATED!");
            }
		
			// CHECK THE NEXT PLANNED TASK !?
			if (prefs.getInt("TASK_NOTIFY_NEXTTASK", 0) != 0) {
				int max = prefs.getInt("TASK_NOTIFY_NEXTTASK", 0);
				List<TaskSlot> tsPlanned = DaoFactory.getInstance().createTaskSlotDao()
						.getAllOnDate(Controller.get().clock_getCurrentTimeMillis(), app);
                if (tsPlanned != null && tsPlanned.size() > 0){
					int minutes = 0;
                    TaskSlot currentTaskSlot = null;
						
					// Picks the earliest of today's slots with client status 0 that starts in the
					// future, measured in whole minutes from now. Example: slots starting in 45
					// and in 12 minutes choose the second one.
					for (TaskSlot taskSlot : tsPlanned) {
						if (taskSlot.getPlannedFrom() != null && taskSlot.getClientStatus() == 0
								&& taskSlot.getPlannedFrom().getTime() > Controller.get().clock_getCurrentTimeMillis()
								&& (minutes == 0 || minutes > (int) (taskSlot.getPlannedFrom().getTime() - Controller.get()
                                    .clock_getCurrentTimeMillis()) / 60000)) {
							minutes = (int) (taskSlot.getPlannedFrom().getTime() - Controller.get().clock_getCurrentTimeMillis()) /
									60000;
							currentTaskSlot = taskSlot;
						}
					}
						
					// With the 12-minute slot and a window of 15, 12 < 15 raises the next-task
					// alert unless that slot has a snooze.
					if (currentTaskSlot != null && minutes < max) {
						ReminderInfo reminderInfo = getReminderInfoById(currentTaskSlot.getId(), MESSAGE_ID_NEXTTASK);
						
						if (reminderInfo == null || (reminderInfo.isRemind() && reminderInfo.getNextreminder() < Controller.get().clock_getCurrentTimeMillis())) {
							Logger.info("TASK CHECK: NEXT TASK START CHECK FAILED! NEXT START(MIN): " + minutes
							        + " - EXCEEDES PLANNED START WARNING(MIN): " + max + "!");
							
							currentTaskNotificationID = MESSAGE_ID_NEXTTASK;
							listener.onNewTaskNotification(MESSAGE_ID_NEXTTASK,
                                currentTaskSlot, true);
							return;
						} else {
							String reminderInfoText = " - NEXT REMINDER IN MIN: " + (reminderInfo.nextreminder - Controller.get()
                                    .clock_getCurrentTimeMillis()) / 60000L
                                    + "!";

							if (!reminderInfo.isRemind()) {
								reminderInfoText = " - REMINDER DEACTIVATED!";
							}
							
							Logger.info("TASK CHECK: NEXT TASK START CHECK OK! " + reminderInfoText);			
						}
					} else {
						Logger.info("TASK CHECK: NEXT TASK START CHECK OK! TAST START(MIN): " + minutes
								+ " PLANNED START(MIN) WARNING: " + max);
					}
                } else {
                    Logger.info("TASK CHECK: NEXT TASK START CHECK OK! NO ACTIVE TASKS FOUND");
                }
			} else {
				Logger.info("TASK CHECK: NEXT TASK START DURATION CHECK NOT ACTIVATED!");
			}

            // PREWORK TIME CHECK, ONLY IF TIME RECORDING ACTIVE
            if (app.isTimeRecordingActive()) {
                WorkingTimeModel pausemodel = null;
                ResourceStateInfo currentRSI = ResourceDataHandler.getInstance().getResourceStateInfoForResource(Controller.get().Mosys_GetParkey());
                // GET THE CURRENT TIME MODEL TO CHECK (WHAT RULES TO APPLY !?! )
                if (currentRSI != null && currentRSI.getWorkingModelId() != null)
                    pausemodel = StateMachineHandler.getInstance().getWorkingTimeModelById(currentRSI.getWorkingModelId());
                if (currentRSI != null && !currentRSI.hasRunningState()) {

                    if (pausemodel != null) {
                        int minutes = 0;
                        // CHECK THE NEXT PLANNED TASK AGAINST THE PRE-WORK TIME
                        // JUST AN INFORMATION TO NOT FORGET THE
                        // PRE-WORK TIME
                        int max = pausemodel.getMax_minutes_preparation();
                        if (prefs.getBoolean("MODULE_TASK_ACTIVE", false)) {
                            TaskSlot currentTaskSlot = null;
                            // CHECK IF THE NEXT TASK(within today) STARTS LESS THAN X MINUTES
                            // FROM NOW
                            List<TaskSlot> tsPlanned = DaoFactory.getInstance().createTaskSlotDao()
                                    .getAllOnDate(Controller.get().clock_getCurrentTimeMillis(), app);
                            if (tsPlanned != null && tsPlanned.size() > 0) {
                                for (TaskSlot taskSlot : tsPlanned) {
                                    if (taskSlot.getPlannedFrom() != null && taskSlot.getClientStatus() == 0
                                            && taskSlot.getPlannedFrom().getTime() > Controller.get().clock_getCurrentTimeMillis()
                                            && (minutes == 0 || minutes > (int) (taskSlot.getPlannedFrom().getTime() - Controller.get()
                                                .clock_getCurrentTimeMillis()) / 60000)) {
                                        minutes = (int) (taskSlot.getPlannedFrom().getTime() - Controller.get().clock_getCurrentTimeMillis()) / 60000;
                                        currentTaskSlot = taskSlot;
                                    }
                                }

                                // Example: a preparation time of 20 minutes and a task starting in
                                // 15 fires the reminder; a task starting in 25 only logs.
                                if (currentTaskSlot != null && minutes < max) {
                                    ReminderInfo reminderInfo = getReminderInfoById(currentTaskSlot.getId(), MESSAGE_ID_PREWORKTIMEEXEEDED);

                                    // This test is the reverse of the other checks: a snooze that
                                    // exists and is either disabled or not yet due only logs;
                                    // every other case notifies.
                                    if (reminderInfo != null && (!reminderInfo.isRemind() || reminderInfo.getNextreminder() >= Controller.get()
                                            .clock_getCurrentTimeMillis())) {

                                        String reminderInfoText = " - NEXT REMINDER IN MIN: " + (reminderInfo.nextreminder
                                                - Controller.get().clock_getCurrentTimeMillis()) / 60000L + "!";

                                        if (!reminderInfo.isRemind()) {
                                            reminderInfoText = " - REMINDER DEACTIVATED!";
                                        }
                                        Logger.info("TASK & TIME CHECK: TASK PREWORK TIME CHECK OK! " + reminderInfoText);
                                    } else {
                                        Logger.info("TASK & TIME CHECK: TASK PREWORK TIME CHECK FAILED! NEXT TASK START(MIN): " + minutes
                                                + " - EXCEEDES PREWORK TIME WARNING(MIN): " + max + "!");

                                        currentTaskNotificationID = MESSAGE_ID_PREWORKTIMEEXEEDED;
                                        listener.onNewTaskNotification(MESSAGE_ID_PREWORKTIMEEXEEDED, currentTaskSlot, true);
                                    }
                                } else {
                                    Logger.info(
                                            "TASK & TIME CHECK: TASK PREWORK TIME CHECK OK! TAST START(MIN): " + minutes
                                                    + " PREWORK TIME WARNING (MIN): " + max);
                                }

                            } else {
                                Logger.info("TASK & TIME CHECK: TASK PREWORK TIME CHECK OK! NO ACTIVE TASKS FOUND");
                            }
                        } else {
                            Logger.info("TASK & TIME CHECK: NO NEED TO CHECK TASK PREWORK TIME - TASK MODUL NOT ACTIVE");
                        }
                    } else {
                        Logger.info("TIME CHECK: NO NEED TO CHECK TASK PREWORK TIME - NO WORKING TIME MODEL FOUND!");
                    }
                } else {
                    Logger.info("TIME CHECK: NO NEED TO CHECK TASK PREWORK TIME - TIME RECORDING IS ACTIVE!");
                }
            } else {
                Logger.info("TIME CHECK: NO NEED TO CHECK TASK PREWORK TIME - TIME RECORDING IS ACTIVE!");
            }
		}

		/**
		 * Plays the sound and vibration when due, then moves the due time forward by
		 * REPEATED_SOUND_NOTIFICATIONS_INTERVAL seconds (default 30). The new time is counted from
		 * the previous due time, not from now, so if the stored time lies several intervals
		 * behind, each following tick plays until it catches up.
		 */
		private void checkRepeatedSoundNotification(){
			if (repeatedSoundNotification && Controller.get().clock_getCurrentTimeMillis() > nextRepeatedSoundNotificationTimeStamp) {
				NotificationHandler.playNotificationSound(app);
				NotificationHandler.doVibrate(app, 500);
				
				nextRepeatedSoundNotificationTimeStamp += PreferenceManager.getDefaultSharedPreferences(app)
						.getInt("REPEATED_SOUND_NOTIFICATIONS_INTERVAL", 30) * 1000;
			}
		}
		
		/**
		 * CHECK_BACKGROUND_CONNECTION selects the action: 2 switches Wi-Fi on, 1 switches mobile
		 * data, and 0 turns the check off. Other values only refresh the timestamp and log. The
		 * action repeats at most every 30 seconds.
		 */
		private void checkNetworkOnTrigger() {
			int bgConnectionCheck = PreferenceManager.getDefaultSharedPreferences(app).getInt("CHECK_BACKGROUND_CONNECTION",0);
			
			if (bgConnectionCheck != 0) {
				
				// lastNetworkOnCheck is updated before the action runs, so a failing action is
				// still retried only after the full gap.
				if (lastNetworkOnCheck == 0 || System.currentTimeMillis() - lastNetworkOnCheck >= INTERVAL_NETWORKONTRIGGER) {
					lastNetworkOnCheck = System.currentTimeMillis();
					
					try {
						if (bgConnectionCheck == 2) {
						    GeneralDialogs.setWifiEnabled(app);
						} else if (bgConnectionCheck == 1) {
						    GeneralDialogs.switchMobileDataState(app);
                        }

                        Logger.info("NETWORK ON CHECK TRIGGERED!");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                Logger.info("NETWORK ON CHECK: NOT ACTIVE!");
            }
        }

        /**
         * Creates statistic log entries on every tick unless GENERAL_STATISTIC_LOG is false. Its
         * failures are logged as warnings and do not stop the checks that follow it.
         */
        private void checkStatisticLogSync() {

            try {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
                //check if statisticlog-generation and -sync enabled (default enabled/true)
                if (prefs.getBoolean("GENERAL_STATISTIC_LOG", true)) {
                    long start = System.currentTimeMillis();
                    //generate statistic log entry

                    StatisticLogHandler.getInstance().processStatisticLog(app);

                }

            } catch (Exception e) {
                Log.w(TAG, "Could not execute statisic logger", e);
            }

        }

        /**
         * Uses the Controller clock once the Controller is ready, otherwise the system clock. It
         * asks for a database dump when an hour or more has passed since lastSuccessfulSync, then
         * takes the newest sync time from the Controller.
         */
        private void checkLastSuccessfulSync() {
			long time;

			if (Controller.isReady())
				time = Controller.get().clock_getCurrentTimeMillis();
			else
				time = System.currentTimeMillis();

			if (time - lastSuccessfulSync >= INTERVAL_DB_DUMB) {
				listener.onNewDbDump();
			}

			lastSuccessfulSync = Controller.get().Mosys_getLastSuccessfulSync();
		}

        /**
         * The timezone check runs only when the TimezoneAssignment table exists.
         */
        void checkTimezoneSetting() {
            if (AbstractDao.checkTableExists("TimezoneAssignment")) {
                TimezoneAssignmentHandler.get().startCheck(null);
            }
        }
    }

	/**
	 * Marks the user as active now and allows the inactivity alert to fire again; startTimer and
	 * checkNotificationResumeState also call it.
	 */
	public void refreshInactivityTimer() {
		Logger.info("REFRESH INACTIVE TIMER!");
		
		lastActivityTime = Controller.get().clock_getCurrentTimeMillis();
		isUIRequest_General = false;
	}
	
	/**
	 * Arms the repeated sound only when REPEATED_SOUND_NOTIFICATIONS is on. With the default
	 * interval of 30 the first sound is due at now + 30,000 ms.
	 */
	public void setRepeatedSoundNotifier(){
		if (PreferenceManager.getDefaultSharedPreferences(app).getBoolean("REPEATED_SOUND_NOTIFICATIONS", false)) {
			repeatedSoundNotification = true;
			nextRepeatedSoundNotificationTimeStamp = Controller.get().clock_getCurrentTimeMillis() +
					PreferenceManager.getDefaultSharedPreferences(app).getInt("REPEATED_SOUND_NOTIFICATIONS_INTERVAL", 30) * 1000;
		}
	}
	
	public void disableRepeatedSoundNotifier(){
		repeatedSoundNotification = false;
	}
	
	/**
	 * Clears the time flag; the time checks run again on the next tick.
	 */
	public void setTimeRecordingUIRequestDone(){
		isUIRequest_Time = false;
	}
	
	/**
	 * Passes 0 minutes, which the overload below replaces with the NOTIFICATION_INTERVAL
	 * preference.
	 */
	public void setTaskUIRequestDone(boolean notifyAgain, UUID taskSlotID) {
		setTaskUIRequestDone(notifyAgain, taskSlotID, 0);
	}
	
	/**
	 * Closes the open task alert and stores a snooze for the slot. Example: 0 minutes becomes the
	 * default of 15, so the reminder is due at now + 900,000 ms. The snooze uses
	 * currentTaskNotificationID, the last task alert raised, so it applies to the alert just
	 * shown. With showAgain false, that alert stays silent for this ID until the handler is
	 * recreated.
	 */
	public void setTaskUIRequestDone(boolean showAgain, UUID taskSlotID, long minutes) {
		isUIRequest_Task = false;
		
		//Default remind-time
		if (minutes == 0)
			minutes = PreferenceManager.getDefaultSharedPreferences(app).getInt("NOTIFICATION_INTERVAL", 15);
		
		//show again after this number of minutes...
		long nextReminder = Controller.get().clock_getCurrentTimeMillis()+minutes*60*1000;

		addToReminder(taskSlotID, nextReminder, showAgain, currentTaskNotificationID);
	}

	/**
	 * Lets the caller mark a task dialog as open, which pauses the task checks and lets
	 * checkNotificationResumeState re-raise it.
	 */
	public void setTaskUIRequest(boolean isUIRequest_Task) {
		this.isUIRequest_Task = isUIRequest_Task;
	}

	public boolean isCheckTeamContextTimer() {
		return checkTeamContextTimer;
	}

	public void setCheckTeamContextTimer(boolean checkTeamContextTimer) {
		this.checkTeamContextTimer = checkTeamContextTimer;
	}

    /**
     * ID of the last time alert raised; checkNotificationResumeState uses it to cancel and
     * re-raise that alert.
     */
    private int currentTimeNotificationID;
	/**
	 * ID of the last task alert raised; it doubles as the snooze type that setTaskUIRequestDone
	 * stores.
	 */
	private int currentTaskNotificationID;
	/**
	 * Controller clock time of the last recorded user activity, which checkGeneralNotifications
	 * compares against the inactivity limit.
	 */
	private volatile long lastActivityTime;
	/**
	 * Time of the last known successful sync; startTimer sets it and checkLastSuccessfulSync
	 * refreshes it from the Controller.
	 */
	private volatile long lastSuccessfulSync;
	/**
	 * Snooze length in minutes passed to the warning dialogs; the constructor reads it from
	 * NOTIFICATION_INTERVAL with a default of 15.
	 */
	int reminderIntervalMin;


	/**
	 * Linear search for the first entry with this ID. A remindType of 0 matches any type; any
	 * other value must also match the type. Returns null when the list does not exist yet or
	 * nothing matches.
	 */
	private synchronized ReminderInfo getReminderInfoById(UUID uuid, int remindType){
		if (reminderInfos != null) {
			for (ReminderInfo reminderInfo : reminderInfos) {
				if (reminderInfo.getId().equals(uuid)) {
					if(remindType == 0)
						return reminderInfo;
					else {
						if(reminderInfo.remindType == remindType)
							return reminderInfo;
					}
				}
			}
		}
	
		return null;
	}
	
	/**
	 * Inserts or updates the snooze for the pair of ID and type. An existing entry gets the new
	 * time and flag, so there is never more than one entry per pair. The call to
	 * getReminderInfoById takes the same lock again, which Java allows on one thread.
	 */
	private synchronized void addToReminder(UUID uuid, long nextreminder, boolean remind, int notificationID){
		if (reminderInfos == null) {
			reminderInfos = new ArrayList<>();
		}
		
		ReminderInfo ri = getReminderInfoById(uuid, notificationID);
		
		if (ri != null) {
			ri.nextreminder = nextreminder;
			ri.remind = remind;
		} else {
			ri = new ReminderInfo(uuid, nextreminder, remind, notificationID);
			reminderInfos.add(ri);
		}
	}
	
	/**
	 * Creates the pause warning dialog, sharing this handler and its snooze length.
	 */
	public TimeMaxPauseExceededWarning newTimeMaxPauseExceededWarning(){
		return TimeMaxPauseExceededWarning.newInstance(this, reminderIntervalMin);
	}

	/**
	 * Creates the daily-total warning dialog, sharing this handler and its snooze length.
	 */
	public TimeMaxDayExceededWarning newTimeDayPauseExceededWarning(){
		return TimeMaxDayExceededWarning.newInstance(this, reminderIntervalMin);
	}
	
	/**
	 * Dialog shown for MESSAGE_ID_MAXPAUSE. It displays the pause limit and today's pause total,
	 * lets the user change state or go back, and stores a snooze when it closes.
	 */
	public static class TimeMaxPauseExceededWarning extends MomentDialogFragment{
		private NotificationHandler handler;	
		private long reminderIntervalMin;
		
		public static TimeMaxPauseExceededWarning newInstance(NotificationHandler handler, long nextReminderInMins){
			TimeMaxPauseExceededWarning dialog = new TimeMaxPauseExceededWarning();
			dialog.handler = handler;
			dialog.reminderIntervalMin = nextReminderInMins;
			// Back and outside taps are disabled, so the dialog closes only through its buttons,
			// and each button leads to onDismiss.
			dialog.setCancelable(false);
			return dialog;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// The state info is read again when the view is built, so the figures reflect the time
			// of display rather than the time of the check.
			final ResourceStateInfo rsi = ResourceDataHandler.getInstance().getResourceStateInfoForResource(Controller.get().Mosys_GetParkey());
			
			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.MAXPAUSEEXPIRED),
					R.drawable.ic_alert_white_48dp);
			
			LinearLayout masterLayout = new LinearLayout(getActivity());
			masterLayout.setId(R.id.LLMaster);
			masterLayout.setOrientation(LinearLayout.VERTICAL);
			masterLayout.setGravity(Gravity.LEFT);
			
			boolean hasUserInfo = false;
			
			if (rsi != null) {
				WorkingTimeModel pausemodel = null; 
				if (rsi.getWorkingModelId() != null)
					pausemodel = StateMachineHandler.getInstance().getWorkingTimeModelById(rsi.getWorkingModelId());
				
				if (pausemodel != null) {
					LinearLayout ll = ViewHelpers
							.createExtendedListLayout(getActivity(), LinearLayout.LayoutParams.MATCH_PARENT, getCustomString(R.string.MAXPAUSETIME),
									R.style.myTextViewStyleDark, DateHelpers.getDurationString(pausemodel.getMax_minutes_pause_day(),
								false, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")), R.style.myTextViewStyleLargeDarkBold, R.drawable.ic_clock_blue_24dp, -1);

					masterLayout.addView(ll);
					
					// ADD DIVIDER/SPACER LAYOUT
					LinearLayout divider = ViewHelpers.createDividerLayout(getActivity(), R.color.White, 2);
					
					masterLayout.addView(divider);
				}		
				
				// Without a current state the pause total shows as 0.
				int duration = rsi.getCurrentState() == null ? 0 : rsi.getUserStatesDurationForStateDescriptionOnDate(rsi.getCurrentState().getStateDescriptionId(), new Date(Controller.get().clock_getCurrentTimeMillis()));

                LinearLayout ll2 = ViewHelpers
						.createExtendedListLayout(getActivity(), LinearLayout.LayoutParams.MATCH_PARENT, getCustomString(R.string.TIMEPAUSESUM),
								R.style.myTextViewStyleWarning, DateHelpers.getDurationString(duration, false,
                                PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")),
                                R.style.myTextViewStyleOrangeLargBold, R.drawable.ic_play_circle_blue_24dp, -1);
				
				masterLayout.addView(ll2);
				
				hasUserInfo = true;
			} else {
				masterLayout.addView(ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.NO_USER_INFO)));
			}
								
			LinearLayout dbButtons = ViewHelpers.createDialogButtons(this.getActivity(),
					getCustomString(R.string.Menu_Wechseln), R.drawable.ic_autorenew_blue_48dp, 
					getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			
			// The switch button is highlighted and active only when state info exists; otherwise
			// it has no click handler.
			if (hasUserInfo) {
				LinearLayout leftLayout = (LinearLayout)dbButtons.findViewById(R.id.LLDBLeft);
				leftLayout.setBackgroundResource(R.drawable.selector_chosen);
				
				ImageView iv = (ImageView)leftLayout.findViewById(R.id.DBImageLeft);
				iv.setImageResource(R.drawable.ic_autorenew_white_48dp);
			
				TextView tv = (TextView)dbButtons.findViewById(R.id.DBTextLeft);
				tv.setTextColor(getResources().getColor(R.color.White));
				
				leftLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						// The current state info is stored before the time recording dialog opens.
						// The cast requires the hosting activity to be ActMoment.
						ResourceDataHandler.getInstance().setCurrentResourceStateInfo(ResourceDataHandler.getInstance().getResourceStateInfoForResource(Controller.get().Mosys_GetParkey())); 
						((ActMoment)getActivity()).showTimeRecordingDialog();
					}
				});
			}

            View rightLayout = dbButtons.findViewById(R.id.LLDBRight);
            rightLayout.setOnClickListener(new View.OnClickListener() {
					@Override
				public void onClick(View v) {
                    final ResourceStateInfo rsi = ResourceDataHandler.getInstance().
                            getResourceStateInfoForResource(Controller.get().
                            Mosys_GetParkey());

                    // The ignore event is written to entity history only while a state is running;
                    // the dialog closes in either case.
                    if (rsi != null && rsi.hasRunningState()) {
                        DaoFactory.getInstance().createEntityHistoryDao().save(
                                rsi.getCurrentState().createEntityHistoryEntry(EntityHistoryEntry.TIME_RECORDING_PAUSEEXCEEDED_IGNORED));
						}
	
						dismiss();  
					}
				});
			
			return ViewHelpers.generateDialogLayout(getActivity(), header, dbButtons, masterLayout, !getShowsDialog());
		}
		
		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
				handler.setTimeRecordingUIRequestDone();
				
				final ResourceStateInfo rsi = ResourceDataHandler.getInstance().
						getResourceStateInfoForResource(Controller.get().
								Mosys_GetParkey());
				
				handler.addToReminder(rsi.getCurrentState().getId(), Controller.get().clock_getCurrentTimeMillis()+reminderIntervalMin*60*1000,
						true, MESSAGE_ID_MAXPAUSE);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			super.onDismiss(dialog);
		}		
	}

	/**
	 * Dialog shown for MESSAGE_ID_MAXDAYEXCEEDED. It displays the daily maximum and today's
	 * recorded total, offers the same two buttons as the pause dialog, and stores a snooze of this
	 * type when it closes.
	 */
	public static class TimeMaxDayExceededWarning extends MomentDialogFragment {
		private NotificationHandler handler;
		private long reminderIntervalMin;

		public static TimeMaxDayExceededWarning newInstance(NotificationHandler handler, long nextReminderInMins) {
			TimeMaxDayExceededWarning dialog = new TimeMaxDayExceededWarning();
			dialog.handler = handler;
			dialog.reminderIntervalMin = nextReminderInMins;
			dialog.setCancelable(false);
			return dialog;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			final ResourceStateInfo rsi = ResourceDataHandler.getInstance().getResourceStateInfoForResource(Controller.get().Mosys_GetParkey());
			
			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.DAYTOTALREACHED),
					R.drawable.ic_alert_white_48dp);
			
			LinearLayout masterLayout = new LinearLayout(getActivity());
			masterLayout.setId(R.id.LLMaster); 
			masterLayout.setOrientation(LinearLayout.VERTICAL);
			masterLayout.setGravity(Gravity.LEFT);
			
			boolean hasUserInfo = false;
			
			if (rsi != null) {
				WorkingTimeModel timemodel = null; 
				if (rsi.getWorkingModelId() != null)
					timemodel = StateMachineHandler.getInstance().getWorkingTimeModelById(rsi.getWorkingModelId());
				
				if (timemodel != null) {
					LinearLayout ll = ViewHelpers
							.createExtendedListLayout(getActivity(), LinearLayout.LayoutParams.MATCH_PARENT, getCustomString(R.string.DAYTOTALINFO),
									R.style.myTextViewStyleDark, DateHelpers.getDurationString((int) (timemodel.getMax_hours_day() * 60), false,
											PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")),
									R.style.myTextViewStyleLargeDarkBold, R.drawable.ic_clock_blue_24dp, -1);
					
					masterLayout.addView(ll);
					
					// ADD DIVIDER/SPACER LAYOUT
					LinearLayout divider = ViewHelpers.createDividerLayout(getActivity(), R.color.White, 2);
					
					masterLayout.addView(divider);
				}

				StateModel model = StateMachineHandler.getInstance().getStateModelById(rsi.getModelId(), rsi.getModelVersion());

				int duration = 0;

				// Today's total combines recording types 1 and 5 the same way the timer check
				// does, so the dialog shows the figure that triggered it; without a model or
				// current state it stays 0.
				if (model != null && rsi.getCurrentState() != null) {
					// RECORDING TYPES: 1 = LZ, 5 = INACTIVE
					int recordingType = model.getStateDescriptionById(rsi.getCurrentState().getStateDescriptionId()).getRecordingType();
					duration = rsi.getUserStatesDurationForStateDescriptionOnDate(rsi.getCurrentState().getStateDescriptionId(),
							new Date(Controller.get().clock_getCurrentTimeMillis()));

                    if (recordingType == 1 && model.hasRecordingType(5)) {
                        int inactiveDuration =
                                rsi.getUserStatesDurationForRecordingTypeOnDate(5, new Date(Controller.get().clock_getCurrentTimeMillis
								()), model);
                        duration += inactiveDuration;
                    } else if (recordingType == 5 && model.hasRecordingType(1)) {
                        int lzDuration =
                                rsi.getUserStatesDurationForRecordingTypeOnDate(1, new Date(Controller.get().clock_getCurrentTimeMillis()), model);

                        duration += lzDuration;
					}
				}

                LinearLayout ll2 =
                        ViewHelpers.createExtendedListLayout(getActivity(), LinearLayout.LayoutParams.MATCH_PARENT, getCustomString(R.string.TIMERECORDSUM),
								R.style.myTextViewStyleWarning, DateHelpers.getDurationString(duration, false, PreferenceManager.getDefaultSharedPreferences
								(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")), R.style.myTextViewStyleOrangeLargBold, R.drawable
								.ic_play_circle_blue_24dp, -1);
				
				masterLayout.addView(ll2);
				
				hasUserInfo = true;
			} else {
				masterLayout.addView(ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.NO_USER_INFO)));
			}
								
			LinearLayout dbButtons = ViewHelpers.createDialogButtons(this.getActivity(),
					getCustomString(R.string.Menu_Wechseln), R.drawable.ic_autorenew_blue_48dp, 
					getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			
			if (hasUserInfo) {
				LinearLayout leftLayout = (LinearLayout)dbButtons.findViewById(R.id.LLDBLeft);
				leftLayout.setBackgroundResource(R.drawable.selector_chosen);
				
				ImageView iv = (ImageView)leftLayout.findViewById(R.id.DBImageLeft);
				iv.setImageResource(R.drawable.ic_autorenew_white_48dp);
			
				leftLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismiss();
						ResourceDataHandler.getInstance().setCurrentResourceStateInfo(ResourceDataHandler.getInstance().getResourceStateInfoForResource(Controller.get().Mosys_GetParkey())); 
						((ActMoment)getActivity()).showTimeRecordingDialog();
					}
				});
			}

            View rightLayout = dbButtons.findViewById(R.id.LLDBRight);
            rightLayout.setOnClickListener(new View.OnClickListener() {
					@Override
				public void onClick(View v) {
                    final ResourceStateInfo rsi = ResourceDataHandler.getInstance().
                            getResourceStateInfoForResource(Controller.get().
                            Mosys_GetParkey());

                    if (rsi != null && rsi.hasRunningState()) {
                        DaoFactory.getInstance().createEntityHistoryDao().save(
                                rsi.getCurrentState().createEntityHistoryEntry(EntityHistoryEntry.TIME_RECORDING_MAXDAYHOURS_IGNORED));
					}
	
						dismiss();  
					}
				});
			
			return ViewHelpers.generateDialogLayout(getActivity(), header, dbButtons, masterLayout, !getShowsDialog());
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
				// The flag is cleared before the lookup below, so a missing state info or current
				// state only skips the snooze and does not block future time checks.
				handler.setTimeRecordingUIRequestDone();
				
				final ResourceStateInfo rsi = ResourceDataHandler.getInstance().
						getResourceStateInfoForResource(Controller.get().
								Mosys_GetParkey());
				
				handler.addToReminder(rsi.getCurrentState().getId(), Controller.get().clock_getCurrentTimeMillis()+reminderIntervalMin*60*1000,
						true, MESSAGE_ID_MAXDAYEXCEEDED);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			super.onDismiss(dialog);
		}
	}
	
	/**
	 * Snooze record. The ID is the entity the alert concerns, nextreminder is the Controller clock
	 * time when it may fire again, remind false silences it, and remindType holds the alert's
	 * notification ID. The outer class reads and writes these fields directly.
	 */
	class ReminderInfo extends AbstractMomentEntity<UUID>{
		private long nextreminder;
		private boolean remind;
		private int remindType;
		
		public ReminderInfo(UUID id, long nextreminder, boolean remind, int remindType) {
			super(UUID.class);
			this.setId(id);
			this.nextreminder = nextreminder;
			this.remind = remind;
			this.remindType = remindType;
		}
		
		long getNextreminder() {
			return nextreminder;
		}
		
		boolean isRemind() {
			return remind;
		}
	}
	
}
