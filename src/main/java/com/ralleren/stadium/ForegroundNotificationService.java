/*
 * Keeps a foreground service with an ongoing notification and, while started, repeatedly registers
 * a RallerenSDK symbol detector for short listening windows. Each newly detected symbol from 10 to
 * 14 posts a fixed text as a high-priority message notification, and symbol 15 stops the service.
 * The static start, stop and setNotificationSettings methods go through MainActivity.mContext and
 * deliver start or stop actions to onStartCommand. The icon, title, text and intent they store are
 * shared by both kinds of notification, so settings should be in place before start. A Timer
 * restarted on every command sends a stop every eight hours, and a generation counter lets only
 * the newest listening thread keep looping.
 */
package com.ralleren.stadium;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.ralleren.sdk.RallerenSDK;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Foreground service that keeps a notification up while listening for RallerenSDK symbols and posts
 * a message notification for each mapped symbol.
 */
public class ForegroundNotificationService extends Service {
    /**
     * onStartCommand switches on these action strings, and both of them arrive through
     * startForegroundService.
     */
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";

    /**
     * The ongoing notification uses CHANNEL_ID at low importance and messages use
     * MESSAGE_CHANNEL_ID at high importance. Both channels share CHANNEL_NAME.
     */
    private static final String CHANNEL_ID = "future_sport_israel";
    private static final String MESSAGE_CHANNEL_ID = "0";
    private static final String CHANNEL_NAME = "Ultrasonic Sensor";

    /**
     * These are symbol values passed to onSymbolDetected. Any other value is still stored in
     * mLastSymbol but posts nothing.
     */
    private static final int DESTROY_SYMBOL = 15;
    private static final int SYMBOL_MESSAGE_A = 14;
    private static final int SYMBOL_MESSAGE_B = 13;
    private static final int SYMBOL_MESSAGE_C = 12;
    private static final int SYMBOL_MESSAGE_D = 11;
    private static final int SYMBOL_MESSAGE_E = 10;

    private static final String MESSAGE_A = "The live demo tour is about to start, please make your way to the elevators going to the first floor";
    private static final String MESSAGE_B = "Lunch is served. Please join us at the Diamond Hall on the 4th floor.";
    private static final String MESSAGE_C = "The seminar sessions are about to begin in 10 minutes where lunch was served.";
    private static final String MESSAGE_D = "Think Tanks (parallel sessions) is about to begin on the 5th floor.";
    private static final String MESSAGE_E = "Please join us from wrap up and drinks on the 4th floor, hosted by HYPE.";

    /**
     * 3,600,000 ms per hour times 8 gives 28,800,000 ms, which is eight hours and fits in an int
     * before widening.
     */
    private static final long SERVICE_TIMER = 3_600_000 * 8;

    /**
     * These are static so setNotificationSettings can store them before any instance exists. They
     * are read each time a notification is built.
     */
    private static PendingIntent mContentIntent;
    private static String mContentTitle;
    private static String mContentText;
    private static int mSmallIconID;
    private long mLastUpdate = 0;
    /**
     * Starts at -1 so the first detected symbol always differs from it.
     */
    private int mLastSymbol = -1;

    /**
     * Set true in startForegroundService and false in stopForegroundService. stop() does nothing
     * while it is false, and the listening loop exits once it is false.
     */
    private static boolean mIsStarted;
    /**
     * Counts the listening loops started, so that only the newest one keeps running.
     */
    private static volatile int mListenerGeneration;

    Timer timer = new Timer();
    /**
     * Starts at 2 and increases with each message, so every message gets its own notification and
     * none reuses id 1, which the foreground notification holds.
     */
    int notificationId = 2;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends the start action. The service is started in the foreground, so it has to call
     * startForeground soon, which showRecordingNotification does.
     */
    static synchronized void start() {
        Intent serviceIntent = new Intent(MainActivity.mContext, ForegroundNotificationService.class);
        serviceIntent.setAction(ACTION_START_FOREGROUND_SERVICE);
        ContextCompat.startForegroundService(MainActivity.mContext, serviceIntent);
    }

    static synchronized void stop() {
        // Returns early when the service is not started, so neither the timer nor symbol 15 sends
        // a stop action to an idle service.
        if (!mIsStarted) return;
        Intent serviceIntent = new Intent(MainActivity.mContext, ForegroundNotificationService.class);
        serviceIntent.setAction(ACTION_STOP_FOREGROUND_SERVICE);
        ContextCompat.startForegroundService(MainActivity.mContext, serviceIntent);
    }

    /**
     * Each argument replaces the stored value only when it is non-null. For example, (null,
     * "Title", null, null) changes only the title. An icon ID that getResourceName cannot resolve
     * throws NotFoundException, which is caught, so the previous icon stays.
     */
    static synchronized void setNotificationSettings(Integer smallIconId, String title, String text, PendingIntent contentIntent) {
        try {
            if (smallIconId != null && MainActivity.mContext.getResources().getResourceName(smallIconId) != null)
                mSmallIconID = smallIconId;
        } catch (Resources.NotFoundException ignored) {
        }
        mContentTitle = title == null ? mContentTitle : title;
        mContentText = text == null ? mContentText : text;
        mContentIntent = contentIntent == null ? mContentIntent : contentIntent;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Under START_STICKY the system can restart the service with a null intent. In that case
        // no action runs, but the timer is still rescheduled.
        if (intent != null) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_START_FOREGROUND_SERVICE:
                    startForegroundService();
                    break;
                case ACTION_STOP_FOREGROUND_SERVICE:
                    stopForegroundService();
                    break;
            }
        }
        // Each command replaces the Timer and its repeating stop, so repeated starts do not stack
        // timers. The first stop fires eight hours after the last command.
        timer.cancel();
        timer = new Timer();
        // The stop repeats every eight hours, and calls made while the service is not started
        // return immediately.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                stop();
            }
        }, SERVICE_TIMER, SERVICE_TIMER);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Cancelling here keeps the timer thread from calling stop() after the service is gone.
        timer.cancel();
        super.onDestroy();
    }

    private void startForegroundService() {
        // The flag must be true before setRallerenListener, or the new thread's loop would exit on
        // its first check.
        mIsStarted = true;
        showRecordingNotification(mSmallIconID, mContentTitle, mContentText, mContentIntent);
        setRallerenListener();
    }

    private void stopForegroundService() {
        mIsStarted = false;
        // Removes the ongoing notification and ends the service. onDestroy then cancels the timer.
        stopForeground(true);
        stopSelf();
    }

    private void showRecordingNotification(int icon, String title, String message, PendingIntent intent) {
        Log.d("DebugApp", "showRecordingNotification");
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26, so older versions rely on the builder's
        // priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW);
            // Configure the notification channel.
            channel.setDescription(CHANNEL_NAME);

            channel.enableLights(true);

            channel.setLightColor(Color.RED);

            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MainActivity.mContext, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(intent)
                .setOngoing(true)
                .setGroup("OR");
        // Id 1 ties this notification to the foreground state, and setOngoing keeps the user from
        // dismissing it.
        startForeground(1, notificationBuilder.build());
    }

    private void showMessageNotification(int icon, String title, String message, PendingIntent intent) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(MESSAGE_CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
            // Configure the notification channel.
            channel.setDescription(CHANNEL_NAME);

            channel.enableLights(true);

            channel.setLightColor(Color.GREEN);

            channel.enableVibration(true);
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(MainActivity.mContext, MESSAGE_CHANNEL_ID)
                .setSmallIcon(icon)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(intent);

        // BigTextStyle lets a long message expand past the one-line content text.
        Notification summaryNotification = new NotificationCompat.BigTextStyle(notificationBuilder)
                // Overrides ContentText
                .bigText(message)
                .build();
        // The post-increment hands out 2, 3, 4 and so on, one id per posted message.
        notificationManager.notify(notificationId++, summaryNotification);
    }

    RallerenSDK.SymbolDetector symbolDetector = new RallerenSDK.SymbolDetector() {
        @Override
        public void onSymbolDetected(int symbol) {
            // symbol detected
            mLastUpdate = System.currentTimeMillis();
            // Only consecutive repeats are dropped. For example, 14, 14, 13, 14 posts A, B, A. The
            // last symbol carries over between listening windows, so a symbol heard again in a
            // later window posts nothing.
            if (mLastSymbol == symbol) return;
            mLastSymbol = symbol;
            switch (symbol) {
                case SYMBOL_MESSAGE_A:
                    showMessageNotification(mSmallIconID, mContentTitle, MESSAGE_A, mContentIntent);
                    break;
                case SYMBOL_MESSAGE_B:
                    showMessageNotification(mSmallIconID, mContentTitle, MESSAGE_B, mContentIntent);
                    break;
                case SYMBOL_MESSAGE_C:
                    showMessageNotification(mSmallIconID, mContentTitle, MESSAGE_C, mContentIntent);
                    break;
                case SYMBOL_MESSAGE_D:
                    showMessageNotification(mSmallIconID, mContentTitle, MESSAGE_D, mContentIntent);
                    break;
                case SYMBOL_MESSAGE_E:
                    showMessageNotification(mSmallIconID, mContentTitle, MESSAGE_E, mContentIntent);
                    break;
                case DESTROY_SYMBOL:
                    // Sends the stop action. The listening loop then ends at its next check once
                    // mIsStarted is false.
                    stop();
                    break;
            }
        }
    };

    /**
     * Duty cycle of 3 s listening and 27 s idle, which gives a 30 s period. The loop ends at the
     * first check after mIsStarted becomes false, or after a newer loop has started, up to about
     * 30 s later.
     */
    private void setRallerenListener() {
        // Each call takes a new number, so any older thread sees a mismatch at its next check and
        // ends.
        final int generation = ++mListenerGeneration;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (mIsStarted && generation == mListenerGeneration) {
                    // Registers the detector for a 3 s window and clears it afterwards, so
                    // detections are reported only inside that window.
                    RallerenSDK.addSymbolDetector(symbolDetector);
                    Log.d("DebugStadium", "addSymbolDetector");
                    try {
                        Thread.sleep(3_000);
                    } catch (InterruptedException ignored) {
                    }
                    RallerenSDK.clearSymbolDetectors();
                    Log.d("DebugStadium", "removeSymbolDetector");
                    try {
                        Thread.sleep(27_000);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }).start();
    }

    public static boolean isStarted() {
        return mIsStarted;
    }
}
