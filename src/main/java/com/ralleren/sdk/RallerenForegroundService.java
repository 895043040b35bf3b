package com.ralleren.sdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

public class RallerenForegroundService extends Service {

	@Nullable
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
	public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";

	private static final String CHANNEL_ID = "ralleren_sdk";
	private static final String CHANNEL_NAME = "Ultrasonic Sensor";
	private static final String DEFAULT_NOTIFICATION_CONTENT_TEXT = "Ultrasonic sensor is running...";

	/**
	 * These defaults are computed when the class loads, so RallerenSDK.mContext must already be
	 * set.
	 */
	private static int mSmallIconID = RallerenSDK.mContext.getApplicationInfo().icon;
	private static String mContentTitle = RallerenSDK.mContext.getPackageManager()
			.getApplicationLabel(RallerenSDK.mContext.getApplicationInfo()).toString();
	private static String mContentText = DEFAULT_NOTIFICATION_CONTENT_TEXT;
	private static PendingIntent mContentIntent = createDefaultIntent();
	private static boolean mIsStarted;

	/**
	 * ContextCompat starts a plain service on API levels below O, where startForegroundService does
	 * not exist on Context.
	 */
	static synchronized void start() {
		Intent startIntent = new Intent(RallerenSDK.mContext, RallerenForegroundService.class);
		startIntent.setAction(ACTION_START_FOREGROUND_SERVICE);
		ContextCompat.startForegroundService(RallerenSDK.mContext, startIntent);
	}

	/**
	 * The stop request is sent as a start command with the stop action, and the service itself
	 * calls stopSelf. This is skipped if the service was never started. It is sent with
	 * startService, as the app is in the foreground then and the service does not call
	 * startForeground for it.
	 */
	static synchronized void stop() {
		if (!mIsStarted)
			return;

		Intent stopIntent = new Intent(RallerenSDK.mContext, RallerenForegroundService.class);
		stopIntent.setAction(ACTION_STOP_FOREGROUND_SERVICE);
		RallerenSDK.mContext.startService(stopIntent);
	}

	/**
	 * A null argument keeps the current value. An icon is accepted only if it resolves to a
	 * resource name, and an unknown ID is silently ignored.
	 */
	static synchronized void setNotificationSettings(Integer icon, String contentTitle,
															String contentText, PendingIntent contentIntent) {
		try {
			if (icon != null && RallerenSDK.mContext.getResources().getResourceName(icon) != null)
				mSmallIconID = icon;
		} catch (Resources.NotFoundException ignored) {}

		mContentTitle = contentTitle == null ? mContentTitle : contentTitle;
		mContentText = contentText == null ? mContentText : contentText;
		mContentIntent = contentIntent == null ? mContentIntent : contentIntent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();

			// A null action here would throw, because switch on a String calls hashCode on it.
			switch (action) {
				case ACTION_START_FOREGROUND_SERVICE:
					startForegroundService();
					break;
				case ACTION_STOP_FOREGROUND_SERVICE:
					stopForegroundService();
					break;
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	private void startForegroundService() {
		mIsStarted = true;
		showRecordingNotification(mSmallIconID, mContentTitle, mContentText, mContentIntent);
	}

	private void stopForegroundService() {
		mIsStarted = false;
		stopForeground(true);
		stopSelf();
	}

	private void showRecordingNotification(int smallIconID, String contentTitle,
										   String contentText, PendingIntent contentIntent) {
		NotificationManager notificationManager =
				(NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		// Notification channels exist only on API level O and above. Recreating the channel with
		// the same ID does not change the settings the user already has.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);

			channel.setDescription(CHANNEL_NAME);
			channel.enableLights(true);
			channel.setLightColor(Color.RED);
			channel.enableVibration(true);
			channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
			channel.setShowBadge(false);

			notificationManager.createNotificationChannel(channel);
		}

		Notification notification = new NotificationCompat
				.Builder(RallerenSDK.mContext, CHANNEL_ID)
				.setSmallIcon(smallIconID)
				.setContentTitle(contentTitle)
				.setContentText(contentText)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setContentIntent(contentIntent)
				.setOngoing(true)
				.build();

		// Notification ID 1 is reused, so repeated start commands replace one notification rather
		// than adding more.
		startForeground(1, notification);
	}

	/**
	 * A tap opens the app's launcher activity. The intent is immutable, so no one who is handed the
	 * PendingIntent can fill in another target.
	 */
	private static PendingIntent createDefaultIntent() {
		Intent notificationIntent = RallerenSDK.mContext.getPackageManager()
				.getLaunchIntentForPackage(RallerenSDK.mContext.getPackageName());
		if (notificationIntent == null)
			notificationIntent = new Intent();
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

		return PendingIntent.getActivity(RallerenSDK.mContext, 0,
				notificationIntent, PendingIntent.FLAG_IMMUTABLE);
	}

	public static boolean isStarted() {
		return mIsStarted;
	}
}
