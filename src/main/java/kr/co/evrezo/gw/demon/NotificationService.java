/*
 * Posts one status-bar notification for each start intent, then stops itself. onCreate keeps the
 * instance in a static field, and setNotification uses it as its context. onStartCommand passes
 * each intent to setNotification. The intent's division picks a per-division static counter, whose
 * new value goes into the title, and a fixed notification id. A later push of the same division
 * therefore replaces the earlier notification rather than adding one.
 */
package kr.co.evrezo.gw.demon;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import kr.co.evrezo.gw.SimpleWebViewActivity;
import kr.co.evrezo.gw.lib.Lib;

public class NotificationService extends Service {
	public static final String SERVICE_NAME = "kr.co.evrezo.gw.NotificationService";
	public static final int SIGN = 2147408301;
	public static final int MESSAGE = 2147408303;
	public static final int MAIL = 2147408304;
	public static final int CHAT = 2147408302;
	/**
	 * Nothing in this file resets these counters, so they keep counting pushes for as long as the
	 * class stays loaded, across service restarts.
	 */
	public static int signCnt = 0;
	public static int messageCnt = 0;
	public static int mailCnt = 0;
	public static int chatCnt = 0;
	private static Service mService;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mService = this;
	}

	@Override
	public void onStart(Intent intent, int start) {
		super.onStart(intent, start);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		this.setNotification(intent);
		// If the process dies before stopSelf runs, the system restarts the service and delivers
		// the same intent again.
		return START_REDELIVER_INTENT;
	}

	@SuppressWarnings("deprecation")
	public void setNotification(Intent intent) {
		// Turns the screen on for the new push before the notification is posted.
		Lib.cpuWakeUp(mService);

		NotificationManager nm = (NotificationManager) mService.getSystemService(Context.NOTIFICATION_SERVICE);

		CharSequence title = Lib.getResourceStr(mService, "app_name");
		CharSequence message = intent.getStringExtra("message");
		// Stays 0 when the division is none of the four, so such pushes all share notification id
		// 0 and request code 0.
		int notifyId = 0;
		int count = 0;
		// The intent must carry a "division" extra. Any value other than the four leaves notifyId
		// and count at 0 and the title without a count.
		if (intent.getStringExtra("division").equals("mail")) {
			notifyId = MAIL;
			count = ++mailCnt;
			// For example, the third mail push raises mailCnt to 3, and the title becomes the app
			// name, a separator, the mail label, 3 and a suffix.
			title = title + " - \uba54\uc77c " + count + "\uac74";
		} else if (intent.getStringExtra("division").equals("message")) {
			notifyId = MESSAGE;
			count = ++messageCnt;
			title = title + " - \ucabd\uc9c0 " + count + "\uac74";
		} else if (intent.getStringExtra("division").equals("chat")) {
			notifyId = CHAT;
			count = ++chatCnt;
			title = title + " - \ucc44\ud305 " + count + "\uac74";
		} else if (intent.getStringExtra("division").equals("sign")) {
			notifyId = SIGN;
			count = ++signCnt;
			title = title + " - \uacb0\uc7ac " + count + "\uac74";
		}

		Intent aIntent = new Intent();
		aIntent.setClass(mService, SimpleWebViewActivity.class);
		// All incoming extras are copied so the activity receives the same message and division;
		// FLAG_UPDATE_CURRENT puts this push's extras on the division's earlier pending intent.
		aIntent.putExtras(intent.getExtras());
		PendingIntent pIntent = PendingIntent.getActivity(mService, notifyId, aIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification n = new Notification(android.R.drawable.ic_dialog_email, message, System.currentTimeMillis());
		n.setLatestEventInfo(mService, title, message, pIntent);

		// The running count is shown in the title, so the badge number is left at 0.
		n.number = 0;
		nm.notify(notifyId, n);

		stopSelf();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
