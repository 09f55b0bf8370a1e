/*
 * Robolectric tests for the static helpers in Lib: exception logging, JSON array merging, lenient
 * number parsing, a touch listener that tints an ImageView, density conversion, resource lookup by
 * name, telephony ids, a wake lock, network type, and lookups of running services and tasks. Each
 * test first puts the platform state it needs into Robolectric shadows (permissions, telephony
 * values, connectivity, ActivityManager lists), so every expected value is set within the test
 * itself.
 */
package kr.co.evrezo.gw.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuffColorFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import kr.co.evrezo.gw.R;

@RunWith(RobolectricTestRunner.class)
public class LibTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void logExceptionLogsEachStackLine() {
		Exception e = new IllegalStateException("broken");
		Lib.logException(e, "push");
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("push");
		// One log line for the exception itself, wrapped in brackets, then one line per stack
		// frame, all under the given tag.
		assertEquals(1 + e.getStackTrace().length, logs.size());
		assertEquals("[" + e + "]", logs.get(0).msg);
		assertEquals(e.getStackTrace()[0].toString(), logs.get(1).msg);
	}

	@Test
	public void jsonArrayAppendAddsInPlace() throws Exception {
		JSONArray first = new JSONArray("[1]");
		// jsonArrayAppend adds to its first argument and returns that same array. With a null
		// first argument it returns an array holding the second's items, and null when the second
		// is empty.
		assertSame(first, Lib.jsonArrayAppend(first, new JSONArray("[2,3]")));
		assertEquals("[1,2,3]", first.toString());
		assertEquals("[4]", Lib.jsonArrayAppend(null, new JSONArray("[4]")).toString());
		assertNull(Lib.jsonArrayAppend(null, new JSONArray()));
	}

	@Test
	public void parsersAreLenient() {
		// parseInteger and parseDouble return null for malformed or null input, while parseInt
		// returns 0 instead.
		assertEquals(Integer.valueOf(12), Lib.parseInteger("12"));
		assertNull(Lib.parseInteger("12a"));
		assertNull(Lib.parseInteger(null));
		assertEquals(-7, Lib.parseInt("-7"));
		assertEquals(0, Lib.parseInt("x"));
		assertEquals(Double.valueOf(1.5), Lib.parseDouble("1.5"));
		assertNull(Lib.parseDouble("one"));
	}

	private static boolean touch(View.OnTouchListener listener, ImageView view, int action, float x, float y) {
		// The event has time 0 and no meta state, so only its action and coordinates reach the
		// listener.
		return listener.onTouch(view, MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	private static int tint(ImageView view) {
		return ((PorterDuffColorFilter) view.getColorFilter()).getColor();
	}

	@Test
	public void touchListenerTintsWhilePressed() {
		ImageView view = new ImageView(app);
		view.layout(0, 0, 100, 100);
		View.OnTouchListener listener = Lib.getImageFilterTouchListener(Color.RED);

		// The listener returns false, so it never consumes the event. A down press tints the view
		// RED, a move to (90,10) inside the 100x100 bounds keeps the tint, and a move to x=120
		// outside clears it to TRANSPARENT.
		assertFalse(touch(listener, view, MotionEvent.ACTION_DOWN, 50, 50));
		assertEquals(Color.RED, tint(view));
		touch(listener, view, MotionEvent.ACTION_MOVE, 90, 10);
		assertEquals(Color.RED, tint(view));
		touch(listener, view, MotionEvent.ACTION_MOVE, 120, 10);
		assertEquals(Color.TRANSPARENT, tint(view));

		// Releasing inside the view also clears the tint.
		touch(listener, view, MotionEvent.ACTION_DOWN, 50, 50);
		touch(listener, view, MotionEvent.ACTION_UP, 50, 50);
		assertEquals(Color.TRANSPARENT, tint(view));
	}

	@Test
	@Config(qualifiers = "hdpi")
	public void dipToPixelScalesByDensity() {
		assertEquals(1.5f, Lib.getDpiRate(app), 0f);
		assertEquals(15, Lib.dipToPixel(app, 10));
	}

	@Test
	public void resourcesAreFoundByName() {
		// An unknown name gives id 0 from getResourceId, and getResourceStr then falls back to
		// "templete".
		assertEquals(R.string.app_name, Lib.getResourceId(app, "string", "app_name"));
		assertEquals(0, Lib.getResourceId(app, "string", "no_such_name"));
		assertEquals("Groupware", Lib.getResourceStr(app, "app_name"));
		assertEquals("templete", Lib.getResourceStr(app, "no_such_name"));
	}

	@Test
	public void phoneIdentifiersComeFromTelephony() {
		// Reading the device id and SIM serial needs READ_PHONE_STATE, so the permission is
		// granted before the shadow values are set.
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		shadowOf(tm).setSimSerialNumber("8982300000000000001");
		assertEquals("356938035643809", Lib.getDeviceId(app));
		assertEquals("8982300000000000001", Lib.getSimSerialNumber(app));
	}

	@Test
	public void cpuWakeUpHoldsScreenWakeLock() {
		Lib.cpuWakeUp(app);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// WakeLock has no getter for its flags, so mFlags is read by reflection. The lock must be
		// at SCREEN_BRIGHT level with ACQUIRE_CAUSES_WAKEUP so that it turns the screen on.
		int flags = ReflectionHelpers.getField(lock, "mFlags");
		assertTrue((flags & PowerManager.ACQUIRE_CAUSES_WAKEUP) != 0);
		assertEquals(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, flags & PowerManager.WAKE_LOCK_LEVEL_MASK);
		// Advancing the main looper by 11 seconds shows that the lock is released within that time
		// without any further call.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertFalse(lock.isHeld());
	}

	@Test
	@SuppressWarnings("deprecation")
	public void networkTypeTellsWifiApart() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The same WIFI slot is set to connected and then to disconnected, and the disconnected
		// state must give NETWORK_NO_WIFI.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(Lib.NETWORK_WIFI, Lib.getNetworkType(app));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertEquals(Lib.NETWORK_NO_WIFI, Lib.getNetworkType(app));
	}

	@Test
	public void runningServiceIsFoundByClassName() {
		String name = "kr.co.evrezo.gw.demon.NotificationService";
		// With no running services, isServiceExisted returns null and isServiceExist false. Once
		// the list holds two services, the one whose class name matches is returned even though it
		// is not first.
		assertNull(Lib.isServiceExisted(app, name));
		assertFalse(Lib.isServiceExist(app, name));

		RunningServiceInfo other = new RunningServiceInfo();
		other.service = new ComponentName("kr.co.evrezo.gw", "kr.co.evrezo.gw.Other");
		RunningServiceInfo push = new RunningServiceInfo();
		push.service = new ComponentName("kr.co.evrezo.gw", name);
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setServices(Arrays.asList(other, push));
		assertEquals(push.service, Lib.isServiceExisted(app, name));
		assertTrue(Lib.isServiceExist(app, name));
		assertNull(Lib.isServiceExisted(app, "kr.co.evrezo.gw.Missing"));
		assertFalse(Lib.isServiceExist(app, "kr.co.evrezo.gw.Missing"));
	}

	@Test
	public void runningTaskIsFoundByActivityOrPackage() {
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		// An empty task list first, then a single task based on SimpleWebViewActivity.
		// isBaseActivityExist matches the base activity's class name, while isApplicationExist
		// matches its package name.
		shadowOf(am).setTasks(Collections.<RunningTaskInfo>emptyList());
		assertFalse(Lib.isBaseActivityExist(app, "kr.co.evrezo.gw.SimpleWebViewActivity"));
		assertFalse(Lib.isApplicationExist(app, "kr.co.evrezo.gw"));

		RunningTaskInfo task = new RunningTaskInfo();
		task.baseActivity = new ComponentName("kr.co.evrezo.gw", "kr.co.evrezo.gw.SimpleWebViewActivity");
		shadowOf(am).setTasks(Collections.singletonList(task));
		assertTrue(Lib.isBaseActivityExist(app, "kr.co.evrezo.gw.SimpleWebViewActivity"));
		assertFalse(Lib.isBaseActivityExist(app, "kr.co.evrezo.gw.Other"));
		assertTrue(Lib.isApplicationExist(app, "kr.co.evrezo.gw"));
		assertFalse(Lib.isApplicationExist(app, "com.example.other"));
	}
}
