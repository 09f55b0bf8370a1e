/*
 * Robolectric tests that drive NotificationService through its push intent and check the
 * notifications it posts. Each push first resolves the action against the manifest, then runs
 * create and startCommand on the service and expects it to stop itself. The results are then read
 * from the shadow NotificationManager, which keys each notification by its id. setUp zeroes the
 * service's static per-division counters so every test starts counting at 1. The second test sends
 * the posted PendingIntent the way a tap would and follows it into SimpleWebViewActivity to check
 * the URL its WebView loaded.
 */
package kr.co.evrezo.gw.demon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import kr.co.evrezo.gw.R;
import kr.co.evrezo.gw.SimpleWebViewActivity;

@RunWith(RobolectricTestRunner.class)
public class NotificationServiceTest {
	private Application app;
	private ShadowNotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// The counters are static fields, so without this reset a count left by an earlier test
		// would change the numbers the title assertions expect.
		NotificationService.mailCnt = 0;
		NotificationService.messageCnt = 0;
		NotificationService.chatCnt = 0;
		NotificationService.signCnt = 0;
	}

	/** Starts the service that the manifest registers for the push action. */
	private NotificationService push(String division, String message) {
		// setPackage makes the intent match only this app's components, so resolveService below
		// finds the manifest entry for the action.
		Intent intent = new Intent(NotificationService.SERVICE_NAME).setPackage(app.getPackageName());
		intent.putExtra("division", division).putExtra("message", message);
		// buildService constructs the service directly and would run even with no manifest entry,
		// so this check is what proves the action is registered for NotificationService.
		assertEquals(NotificationService.class.getName(), app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
		NotificationService service = Robolectric.buildService(NotificationService.class, intent).create().startCommand(0, 1).get();
		// The service must call stopSelf once it has handled the command.
		assertTrue(shadowOf(service).isStoppedBySelf());
		return service;
	}

	/**
	 * The message must appear both as the content text and as the ticker, while the title carries
	 * the division and its count.
	 */
	private void assertPosted(int id, String title, String message) {
		Notification n = notifications.getNotification(id);
		assertEquals(title, shadowOf(n).getContentTitle().toString());
		assertEquals(message, shadowOf(n).getContentText().toString());
		assertEquals(message, n.tickerText.toString());
	}

	@Test
	public void pushPostsOneNotificationPerDivision() {
		push("mail", "first mail");
		// getLatestWakeLock returns the most recently created lock, so this checks that handling a
		// push acquires a wake lock and keeps it held.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertPosted(NotificationService.MAIL, "Groupware - \uba54\uc77c 1\uac74", "first mail");

		// A second mail reuses the MAIL id and replaces the first, so the size stays 1 while the
		// count in the title goes from 1 to 2.
		push("mail", "second mail");
		assertEquals(1, notifications.size());
		assertPosted(NotificationService.MAIL, "Groupware - \uba54\uc77c 2\uac74", "second mail");

		push("message", "note");
		push("chat", "talk");
		push("sign", "approve");
		// An unknown division is posted under id 0 with the bare "Groupware" title, so the five
		// pushes here give five distinct ids and five notifications.
		push("unknown", "other");
		assertEquals(5, notifications.size());
		assertPosted(NotificationService.MESSAGE, "Groupware - \ucabd\uc9c0 1\uac74", "note");
		assertPosted(NotificationService.CHAT, "Groupware - \ucc44\ud305 1\uac74", "talk");
		assertPosted(NotificationService.SIGN, "Groupware - \uacb0\uc7ac 1\uac74", "approve");
		assertPosted(0, "Groupware", "other");
	}

	@Test
	public void tapOpensTheDivisionPage() throws Exception {
		// Two pushes on SIGN: the tap must carry the later message, "approve", which shows the
		// PendingIntent's extras are replaced rather than kept from the first post.
		push("sign", "earlier");
		push("sign", "approve");
		// Robolectric records the activity started by send() on the application shadow, where
		// getNextStartedActivity reads it.
		notifications.getNotification(NotificationService.SIGN).contentIntent.send();

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(SimpleWebViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("sign", started.getStringExtra("division"));
		assertEquals("approve", started.getStringExtra("message"));

		// setup runs the activity through create, so onCreate has already loaded gw_url followed
		// by the division extra, "sign" here.
		SimpleWebViewActivity activity = Robolectric.buildActivity(SimpleWebViewActivity.class, started).setup().get();
		// The WebView is the only view passed to setContentView, so it is the first child of
		// android.R.id.content.
		WebView web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(app.getString(R.string.gw_url) + "sign", shadowOf(web).getLastLoadedUrl());
	}
}
