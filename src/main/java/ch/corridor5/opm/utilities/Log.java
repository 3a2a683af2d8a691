/*
 * Sends app log calls to android.util.Log. Each call is tagged with the simple class name of the
 * caller object, or of the class itself when a Class is passed. Error and warning calls always
 * log, then pass the message to sendErrorReport; when the caller gives no throwable, a new
 * IllegalStateException is passed in its place. Info and debug calls log only while
 * Settings.isDebugBuild is set. A null instance fails in getClass.
 */
package ch.corridor5.opm.utilities;

public class Log {
	public static final int THROTTLE_MAXCOUNT = 5;
	/**
	 * 2 * 60 * 1000 = 120000 milliseconds, which is two minutes.
	 */
	public static final long THROTTLE_TIMELIMIT = 2 * 60 * 1000;

	private static long throttleTimestamp = 0;
	private static int counter = 0;

	/**
	 * Public and static, so every caller in the process shares this one flag.
	 */
	public static boolean collectingCustomData = false;

	public static void e(Object instance, String msg) {
		if (instance instanceof Class<?>) {
			android.util.Log.e(((Class<?>) instance).getSimpleName(), msg);
		} else {
			android.util.Log.e(instance.getClass().getSimpleName(), msg);
		}
		sendErrorReport(msg, new IllegalStateException());
	}

	public static void e(Object instance, String msg, Throwable e) {
		if (instance instanceof Class<?>) {
			android.util.Log.e(((Class<?>) instance).getSimpleName(), msg, e);
		} else {
			android.util.Log.e(instance.getClass().getSimpleName(), msg, e);
		}
		sendErrorReport(msg, e);
	}

	public static void w(Object instance, String msg) {
		if (instance instanceof Class<?>) {
			android.util.Log.w(((Class<?>) instance).getSimpleName(), msg);
		} else {
			android.util.Log.w(instance.getClass().getSimpleName(), msg);
		}
		sendErrorReport(msg, new IllegalStateException());
	}

	public static void w(Object instance, String msg, Throwable e) {
		if (instance instanceof Class<?>) {
			android.util.Log.w(((Class<?>) instance).getSimpleName(), msg, e);
		} else {
			android.util.Log.w(instance.getClass().getSimpleName(), msg, e);
		}
		sendErrorReport(msg, e);
	}

	public static void i(Object instance, String msg) {
		if (Settings.isDebugBuild) {
			if (instance instanceof Class<?>) {
				android.util.Log.i(((Class<?>) instance).getSimpleName(), msg);
			} else {
				android.util.Log.i(instance.getClass().getSimpleName(), msg);
			}
		}
	}

	public static void i(Object instance, String msg, Throwable e) {
		if (Settings.isDebugBuild) {
			if (instance instanceof Class<?>) {
				android.util.Log.i(((Class<?>) instance).getSimpleName(), msg, e);
			} else {
				android.util.Log.i(instance.getClass().getSimpleName(), msg, e);
			}
		}
	}

	public static void d(Object instance, String msg) {
		if (Settings.isDebugBuild) {
			if (instance instanceof Class<?>) {
				android.util.Log.d(((Class<?>) instance).getSimpleName(), msg);
			} else {
				android.util.Log.d(instance.getClass().getSimpleName(), msg);
			}
		}
	}

	public static void d(Object instance, String msg, Throwable e) {
		if (Settings.isDebugBuild) {
			if (instance instanceof Class<?>) {
				android.util.Log.d(((Class<?>) instance).getSimpleName(), msg, e);
			} else {
				android.util.Log.d(instance.getClass().getSimpleName(), msg, e);
			}
		}
	}

	public static boolean isDebugEnabled() {
		return Settings.isDebugBuild;
	}

	/**
	 * The finally block sets the flag back to false on every path, so it reads true only while the
	 * try body runs.
	 */
	private static void addCustomData(String customMsg) {
		if (!collectingCustomData) {
			try {
				collectingCustomData = true;
			} catch (Throwable e) {
				return;
			} finally {
				collectingCustomData = false;
			}
		}
	}

	private static void sendErrorReport(String msg, Throwable trowable) {
		boolean isDebugBuild = Settings.isDebugBuild;
	}
}
