package f.x;

import android.content.Context;
import android.os.PowerManager;

/** One per process: the settings and the wake locks. */
public class AppManager {
	private static AppManager appManager;
	private final SettingInfo settingInfo = new SettingInfo();
	private Context context;
	private PowerManager.WakeLock dbWakeLock;
	private PowerManager.WakeLock wakeLock;

	public static synchronized AppManager getAppManager() {
		if (appManager == null) {
			appManager = new AppManager();
		}
		return appManager;
	}

	public SettingInfo getSettingInfo() {
		return settingInfo;
	}

	/** Handed in by the start before the first wake-lock call. */
	public void setContext(Context context) {
		this.context = context.getApplicationContext();
	}

	private PowerManager.WakeLock newWakeLock(int levelAndFlags, String tag) {
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		return pm.newWakeLock(levelAndFlags, tag);
	}

	/** Keeps the screen on while the resource screen is in front. */
	public synchronized void acquireDBWakeLock() {
		if (dbWakeLock == null) {
			dbWakeLock = newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "f.x:db");
		}
		dbWakeLock.acquire();
	}

	/** Both onPause and onDestroy call this, so only a held lock is released. */
	public synchronized void releaseDBWakeLock() {
		if (dbWakeLock != null && dbWakeLock.isHeld()) {
			dbWakeLock.release();
		}
	}

	/** The game's wake lock, taken once the resources are ready and never twice. */
	public synchronized void acquireWakeLock() {
		if (wakeLock == null) {
			wakeLock = newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "f.x:game");
			wakeLock.acquire();
		}
	}
}
