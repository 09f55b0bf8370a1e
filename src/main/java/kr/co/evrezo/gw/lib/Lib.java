/*
 * Static helpers shared by the app. They cover exception logging, merging JSON arrays, number
 * parsing that never throws, a touch listener that tints a pressed ImageView, density conversion,
 * looking up string resources by name and telephony ids. They also acquire a wake lock, report
 * Wi-Fi state and search running services and tasks. The only state shared between calls is the
 * PowerManager and the wake lock, both replaced on each cpuWakeUp call.
 */
package kr.co.evrezo.gw.lib;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONArray;

public class Lib {

	/**
	 * Return values of getNetworkType.
	 */
	public static final int NETWORK_WIFI = 0;
	public static final int NETWORK_NO_WIFI = 1;
	public static final int PROGRESS_DIALOG  = 0;	
	public static final int BOOKMARK_CHECK = 2;
	public static final int NETWORT_CHECK = 1;
	
	private static PowerManager pm;
	static ProgressDialog progressDialog;
	private static PowerManager.WakeLock pw;
	
	private static Toast mToast = null;
	
	public static void logException(Exception e) {
		logException(e, "AndroidRuntime");
	}

	/**
	 * Logs toString, then each stack frame at error level under the given tag; causes are not
	 * walked.
	 */
	public static void logException(Exception e, String tag) {
		Log.e(tag, "[" + e.toString() + "]");
		StackTraceElement[] sts = e.getStackTrace();
		for (StackTraceElement st : sts) {
			Log.e(tag, st.toString());
		}
	}

	/**
	 * Appends array2's elements to array1 in place, after its existing ones. array1 is created
	 * only when array2 has an element, so a null array1 with an empty array2 returns null. array2
	 * must not be null.
	 */
	public static JSONArray jsonArrayAppend(JSONArray array1, JSONArray array2) throws Exception {
		for (int i = 0; i < array2.length(); i++) {
			if (array1 == null)
				array1 = new JSONArray();
			array1.put(array2.get(i));
		}
		return array1;
	}

	/**
	 * Returns null for null, non-numeric or out-of-range input: "12" gives 12 and "1.5" gives
	 * null.
	 */
	public static Integer parseInteger(String s) {
		Integer tmp = null;
		try {
			tmp = Integer.parseInt(s);
		} catch (Exception e) {

		}
		return tmp;
	}
	
	/**
	 * Returns 0 on failure, which cannot be told apart from a parsed "0".
	 */
	public static int parseInt(String s) {
		int tmp = 0;
		try {
			tmp = Integer.parseInt(s);
		} catch (Exception e) {

		}
		return tmp;
	}

	/**
	 * Returns null when parsing fails, including for null input.
	 */
	public static Double parseDouble(String s) {
		Double tmp = null;
		try {
			tmp = Double.parseDouble(s);
		} catch (Exception e) {

		}
		return tmp;
	}

	public static View.OnTouchListener getImageFilterTouchListener() {
		return new OnImageFilterTouchListener();
	}
	
	public static View.OnTouchListener getImageFilterTouchListener(int color) {
		return new OnImageFilterTouchListener(color);
	}	
	
	/**
	 * Tints the ImageView on press and clears the tint on release, or when a move leaves the
	 * view's bounds. The no-argument constructor leaves color at 0, which is fully transparent.
	 * Returning false lets the view's own touch handling, such as clicks, still run.
	 */
	private static class OnImageFilterTouchListener implements View.OnTouchListener {
		
		private int color;
		
		OnImageFilterTouchListener(){
			
		}
		
		OnImageFilterTouchListener(int color){
			this.color = color;
		}
		
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				((ImageView) v).setColorFilter(color);
				break;
			case MotionEvent.ACTION_UP:
				((ImageView) v).setColorFilter(Color.TRANSPARENT);
				break;
			case MotionEvent.ACTION_MOVE:
				if (event.getX() < 0 || event.getY() < 0 || event.getX() > v.getWidth() || event.getY() > v.getHeight()) {
					((ImageView) v).setColorFilter(Color.TRANSPARENT);
				}
				break;
			}

			return false;
		}
	};

	// ----------- 디바이스 해상도 --------------//

	public static float getDpiRate(Context context) {
		// Scale from dip to pixels, for example 1.5 on an hdpi screen.
		return context.getResources().getDisplayMetrics().density;
	}

	public static int dipToPixel(Context context, int dip) {
		// 10 dip at density 1.5 gives 15 px, and 3 dip gives 4.5, which rounds to 5.
		return Math.round(dip * getDpiRate(context));
	}

	public static int getResourceId(Context context, String type, String name) {
		// Returns 0 when no resource of that type and name exists.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	/**
	 * An unknown name makes getString(0) throw, and the catch returns a fixed fallback text. An
	 * empty resource returns a different fallback text.
	 */
	public static String getResourceStr(Context context, String name) {
		String rtnStr = null;
		try {
			Log.i("ctxLib1",getResourceId(context, "string", name)+"");
			rtnStr = context.getResources().getString(getResourceId(context, "string", name));
			Log.i("ctxLib2",name+"||"+rtnStr);
			if (rtnStr == null || rtnStr.length() < 1) {
				rtnStr = "NotTranslation";
			}
		} catch (Exception e) {
			rtnStr = "templete";
		}
		return rtnStr;
	}

	// android.permission.READ_PHONE_STATE
	public static String getDeviceId(Context context) {
			TelephonyManager tm = null;
			try {
				tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE); 
			} catch(Exception e) {
				Log.e("tag", "denied permission. add permission 'android.permission.READ_PHONE_STATE' in manifest : "+e);
			}
			return tm.getDeviceId();
	}

	// android.permission.READ_PHONE_STATE
	public static String getSimSerialNumber(Context context) {
			TelephonyManager tm = null;
			try {
				tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			} catch(Exception e) {
				Log.e("tag", "denied permission. add permission 'android.permission.READ_PHONE_STATE' in manifest : "+e);
			}
			return tm.getSimSerialNumber();
	}

	/**
	 * Each call makes and acquires a new lock for ten seconds, after which it releases itself, and
	 * overwrites the static reference to the earlier one. ACQUIRE_CAUSES_WAKEUP turns the screen on,
	 * and ON_AFTER_RELEASE keeps it lit briefly after release.
	 */
	public static void cpuWakeUp(Context context) {
		pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		// Needs the WAKE_LOCK permission.
		pw = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
				"\ub274\ubbf8\ub514\uc5b4 \ud478\uc2dc");
		pw.acquire(10 * 1000);
	}

	/**
	 * Looks only at Wi-Fi. A connection still being set up counts as Wi-Fi, and having no network
	 * at all also gives NETWORK_NO_WIFI.
	 */
	public static int getNetworkType(Context context) {
		int netType = 0;
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info_WIFI = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info_WIFI != null && info_WIFI.isConnectedOrConnecting()) {
			netType = NETWORK_WIFI;
		} else {
			netType = NETWORK_NO_WIFI;
		}
		return netType;
	}

	/**
	 * Returns the component of the first running service whose fully qualified class name equals
	 * className exactly, or null if there is none.
	 */
	public static ComponentName isServiceExisted(Context context, String className) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
		
		if (serviceList.size() > 0) {
			for (int i=0; i<serviceList.size(); i++) {
				RunningServiceInfo info = serviceList.get(i);
				ComponentName serviceName = info.service;
				
				if (serviceName.getClassName().equals(className)) {			
					return serviceName;
				}
			}
			return null;
		} else {
			return null;
		}
	}
	
	/**
	 * Runs the same exact class-name scan as isServiceExisted but returns only whether a match was
	 * found.
	 */
	public static boolean isServiceExist(Context context, String className) {
		ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningServiceInfo> serviceList = am.getRunningServices(Integer.MAX_VALUE);
		
		boolean exist = false;
		if (serviceList.size() > 0) {
			for (int i=0; i<serviceList.size(); i++) {
				RunningServiceInfo info = serviceList.get(i);
				ComponentName serviceName = info.service;
				
				if (serviceName.getClassName().equals(className)) {
					exist = true;
					return exist;
				}
			}
			return exist;
		} else {
			return exist;
		}
	}

	/**
	 * Compares each running task's base activity class name exactly; newer platform releases
	 * report only the caller's own tasks here.
	 */
	public static boolean isBaseActivityExist(Context context, String baseActivityName) {
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> taskList = activityManager.getRunningTasks(Integer.MAX_VALUE);
		
		boolean exist = false;
		if (taskList.size() > 0) {
			for (int i = 0; i < taskList.size(); i++) {
				RunningTaskInfo taskInfo = taskList.get(i);
				if (taskInfo.baseActivity.getClassName().equals(baseActivityName)) {
					exist = true;
					return exist;					
				} 
			} 
			return exist;
		} else {
			return exist;
		}
	}

	/**
	 * Matches on the package of each task's base activity, so any task rooted in that package
	 * counts.
	 */
	public static boolean isApplicationExist(Context context, String packageName) {
		ActivityManager activityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> taskList = activityManager.getRunningTasks(Integer.MAX_VALUE);
		
		boolean exist = false;
		if (taskList.size() > 0) {
			for (int i = 0; i < taskList.size(); i++) {
				RunningTaskInfo taskInfo = taskList.get(i);
				if (taskInfo.baseActivity.getPackageName().equals(packageName)) {
					exist = true;
					return exist;					
				} 
			} 
			return exist;
		} else {
			return exist;
		}		
	}

}
