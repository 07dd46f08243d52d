/*
 * Drives the start screen under Robolectric through its launch paths: a first launch that copies
 * the shipped assets to external storage, a later launch that finds them already there, too little
 * free space, an entry that cannot be written, and crash-log zipping. Each test stages files or
 * preferences on the emulated storage and then builds a fresh activity over a reset AppManager. It
 * checks screen text, files, dialogs, toasts and which wake lock is held, and waitFor pumps the
 * main looper for steps that finish on the copy thread.
 */
package f.x;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** The start with the tests' asset folder: v.json says 1 byte, v2.json 158334975 (150.99 MB). */
	public static class BigActivity extends MainActivity {
		@Override
		public void initSetting(boolean isReload) {
			super.initSetting(isReload);
			// Set after super.initSetting, which derives subGamePath from the mark, so assets come
			// from big/ and the tests expect the copies under big/res/.
			subGamePath = "big/";
		}
	}

	/** A start whose asset folder ships v2.json alone. */
	public static class V2OnlyActivity extends MainActivity {
		@Override
		public void initSetting(boolean isReload) {
			super.initSetting(isReload);
			// Same override pattern; the tests expect the copies under v2only/res/.
			subGamePath = "v2only/";
		}
	}

	private final Context app = RuntimeEnvironment.getApplication();
	private File gameDir;

	@Before
	public void setUp() throws Exception {
		// The spinner restarts itself on every end: frames would never stop coming.
		ShadowChoreographer.setPaused(true);
		// AppManager is one per process; each test is a new application.
		Field single = AppManager.class.getDeclaredField("appManager");
		single.setAccessible(true);
		// Clearing the field does more than reset the settings: acquireWakeLock only creates and
		// takes a lock while wakeLock is null, so a surviving instance would leave later tests
		// with no new "f.x:game" lock.
		single.set(null, null);
		// The same external files dir that MainActivity turns into SettingInfo's gameDir.
		gameDir = app.getExternalFilesDir(null);
	}

	private File res(String name) {
		// Where the tests expect the copies of the subgame1 assets: the sub-game folder under
		// gameDir, then the "res" dir name.
		return new File(gameDir, "subgame1/res/" + name);
	}

	private static void write(File file, String text) throws IOException {
		// Files.write needs the parent folders to exist already.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(UTF_8));
	}

	private String asset(String name) throws IOException {
		// Reads the shipped asset so a copy can be compared with it as text.
		try (InputStream is = app.getAssets().open("subgame1/" + name)) {
			return new String(is.readAllBytes(), UTF_8);
		}
	}

	/** Runs the main looper's tasks one at a time until done holds. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// A 20-second cap turns a copy that never finishes into a failed assertion instead of a
		// hung run.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// When idle, sleeping gives the copy thread time to post its next screen update;
			// otherwise one posted task runs per pass.
			if (main.isIdle()) {
				Thread.sleep(5);
			} else {
				main.runOneTask();
			}
		}
	}

	private static boolean gameLockHeld() {
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// Only counts when the latest lock created is the game lock, and it is held.
		return lock != null && "f.x:game".equals(shadowOf(lock).getTag()) && lock.isHeld();
	}

	private void laterLaunch() throws IOException {
		// Leaves both version files on SD, as an earlier copy would, so the tests using this start
		// past the first copy.
		write(res("v.json"), "{\"version\": \"1\"}");
		write(res("v2.json"), "{\"version\": \"1\"}");
	}

	@Test
	public void screenOpensWithSpinnerAndText() throws Exception {
		laterLaunch();
		// setup runs create, start and resume, so the resumed screen is what gets checked.
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		View loading = a.findViewById(R.id.loading);
		assertTrue(loading instanceof ImageView);
		assertEquals(View.VISIBLE, loading.getVisibility());
		// The spinner must carry an animation as soon as the screen opens.
		assertNotNull(loading.getAnimation());
		assertTrue(a.findViewById(R.id.textView2) instanceof TextView);
	}

	@Test
	public void screenWakeLockIsHeldOnlyWhileResumed() throws Exception {
		laterLaunch();
		org.robolectric.android.controller.ActivityController<MainActivity> c =
				Robolectric.buildActivity(MainActivity.class).setup();
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		// The tag check confirms the latest lock is the screen lock, not the game lock.
		assertEquals("f.x:db", shadowOf(lock).getTag());
		assertTrue(lock.isHeld());
		c.pause();
		assertFalse(lock.isHeld());
		// Destroy releases again; the isHeld guard in releaseDBWakeLock keeps that second call
		// from touching the lock.
		c.stop().destroy();
		assertFalse(lock.isHeld());
	}

	@Test
	public void firstLaunchCopiesEveryEntryThenEntersUpdate() throws Exception {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
		TextView text = a.findViewById(R.id.textView2);
		String label = a.getString(R.string.unzipRes);
		View loading = a.findViewById(R.id.loading);
		List<String> shown = new ArrayList<>();
		waitFor(() -> {
			// Each text seen along the way is kept so that a partial percentage can be checked
			// later.
			shown.add(text.getText().toString());
			// Done only when both hold: the game lock is taken and finishCopyProgress has hidden
			// the spinner.
			return gameLockHeld() && loading.getVisibility() == View.GONE;
		});
		// Printing is for reading the test output; no assertion depends on it.
		System.out.println("screen text: " + text.getText());
		try (java.util.stream.Stream<java.nio.file.Path> sd = Files.walk(res("").toPath())) {
			System.out.println("on the SD side, under " + res("") + ": "
					+ sd.map(f -> res("").toPath().relativize(f)).sorted().toList());
		}
		assertEquals(label + "100%", text.getText().toString());
		// At least one one- or two-digit percentage appears before the final 100%.
		assertTrue(shown.stream().anyMatch(s -> s.matches(label + "[0-9]{1,2}%")));
		// Expected only on a first launch; laterLaunchGoesStraightToUpdate checks that it is
		// absent.
		assertTrue(res(".nomedia").isFile());
		assertTrue(res("img").isDirectory());
		assertEquals(asset("img/a.txt"), Files.readString(res("img/a.txt").toPath()));
		assertEquals(asset("img/b.txt"), Files.readString(res("img/b.txt").toPath()));
		// An empty asset folder must still arrive as a folder.
		assertTrue(res("empty").isDirectory());
		assertEquals(asset("v.json"), Files.readString(res("v.json").toPath()));
	}

	@Test
	public void firstLaunchWithOnlyV2JsonCopiesThenEntersUpdate() throws Exception {
		Robolectric.buildActivity(V2OnlyActivity.class).create();
		waitFor(MainActivityTest::gameLockHeld);
		// With only v2.json shipped, the copy is still expected to finish and bring it over.
		assertTrue(new File(gameDir, "v2only/res/v2.json").isFile());
	}

	/** Each asset version meets its own file's SD copy: v2.json is in neither place, so 0 = 0. */
	@Test
	public void laterLaunchGoesStraightToUpdate() throws Exception {
		write(res("v.json"), "{\"version\": \"1\"}");
		Robolectric.buildActivity(MainActivity.class).create();
		// No looper pumping here: the game lock must already be held when create returns.
		assertTrue(gameLockHeld());
		assertFalse(res(".nomedia").exists());
	}

	/** No free space is registered; v2.json's size wins over v.json's single byte. */
	@Test
	public void notEnoughSpaceOffersRetryAndEnd() throws Exception {
		BigActivity a = Robolectric.buildActivity(BigActivity.class).setup().get();
		AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
		// The message shows the whole-MB need, 150.0, not the 150.99 MB size.
		assertTrue(shadowOf(first).getMessage().toString().contains("150.0 M"));
		first.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Lets the work posted by the click run before the next dialog is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(first, second);
		// Retrying with space still missing has to show a new dialog rather than move on.
		assertTrue(second.isShowing());
		second.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(second.isShowing());
		// The negative button on the retry dialog finishes the activity.
		assertTrue(a.isFinishing());
	}

	/** 150.99 MB rounds down to 150, which 150 free MB hold. */
	@Test
	public void spaceCheckRoundsDownToWholeMegabytes() throws Exception {
		// 150 * 256 blocks at the shadow's 4096-byte block size is 157286400 bytes, and
		// getAvailaleSize gives 157286400 / 1024 / 1024 = 150.
		ShadowStatFs.registerStats(gameDir, 100000, 150 * 256, 150 * 256);
		Robolectric.buildActivity(BigActivity.class).create();
		// No dialog at all means the space check passed.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		waitFor(MainActivityTest::gameLockHeld);
		assertTrue(new File(gameDir, "big/res/v.json").isFile());
	}

	@Test
	public void unwritableEntryIsRetriedThenTheAppRestarts() throws Exception {
		res("img/a.txt").mkdirs(); // a folder where the file goes: every write fails
		MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
		List<String> toasts = new ArrayList<>();
		waitFor(() -> {
			toasts.add(ShadowToast.getTextOfLatestToast());
			return ShadowProcess.wasKilled(Process.myPid());
		});
		// Sixteen toasts in all; the loop below checks the counts 1 to 15, each appearing in some
		// toast.
		assertEquals(16, ShadowToast.shownToastCount());
		for (int n = 1; n <= 15; n++) {
			String count = "+" + n + "\ufffd";
			assertTrue(count, toasts.stream().anyMatch(t -> t != null && t.contains(count)));
		}
		// The copy never reaches b.txt once a.txt keeps failing.
		assertFalse(res("img/b.txt").exists());
		Intent restart = shadowOf(a).getNextStartedActivity();
		// Exactly one restart intent is sent, and it names MainActivity.
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void crashLogsAreZippedWhenFlaggedWithADump() throws Exception {
		laterLaunch();
		File log = new File(gameDir, "log");
		// A .dmp file together with the crash flag "1" in the engine's preference file are what
		// trigger zipping.
		write(new File(log, "a.dmp"), "dump");
		write(new File(log, "log.txt"), "text");
		app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit()
				.putString("crash", "1").commit();
		Robolectric.buildActivity(MainActivity.class).create();
		// After zipping, the log folder itself is removed.
		assertFalse(log.exists());
		// The archive lands in gameDir under the log zip name, with each entry named after its
		// file.
		try (ZipFile zip = new ZipFile(new File(gameDir, "log.zip"))) {
			assertNotNull(zip.getEntry("a.dmp"));
			assertNotNull(zip.getEntry("log.txt"));
		}
		assertTrue(gameLockHeld());
	}

	@Test
	public void updateStepKeepsLogsWithoutFlagOrDumpAndTakesTheGameLockOnce() throws Exception {
		laterLaunch();
		File log = new File(gameDir, "log");
		write(new File(log, "log.txt"), "text");
		app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit()
				.putString("crash", "1").commit();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
		// The flag alone, with no dump, keeps the log folder.
		assertTrue(log.exists());
		PowerManager.WakeLock game = ShadowPowerManager.getLatestWakeLock();
		write(new File(log, "a.dmp"), "dump");
		app.getSharedPreferences("Cocos2dxPrefsFile", Context.MODE_PRIVATE).edit()
				.putString("crash", "0").commit();
		// A second call, now with a dump but the flag at "0", still leaves the logs alone.
		a.enterUpdateActivity();
		assertTrue(log.exists());
		assertFalse(new File(gameDir, "log.zip").exists());
		assertSame(game, ShadowPowerManager.getLatestWakeLock());
		// The lock object is unchanged and was held once, because acquireWakeLock does nothing
		// once wakeLock is set.
		assertEquals(1, shadowOf(game).getTimesHeld());
	}

	@Test
	public void backAndMenuAreSwallowed() throws Exception {
		laterLaunch();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // attaches the window
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// Back, both down and up, must not finish the screen.
		assertFalse(a.isFinishing());
		// Menu is consumed and returns true, while an ordinary key is passed on and returns false.
		assertTrue(a.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertFalse(a.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
	}

	@Test
	public void checkHasDmpWantsALowerCaseDmpSuffix() throws Exception {
		laterLaunch();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).create().get();
		File dumps = new File(gameDir, "dumps");
		String path = dumps.getPath() + "/";
		// The folder does not exist yet, so the answer is false.
		assertFalse(a.checkHasDmp(path));
		write(new File(dumps, "crash.DMP"), "x");
		// The suffix match is case-sensitive, so ".DMP" does not count.
		assertFalse(a.checkHasDmp(path));
		write(new File(dumps, "crash.dmp"), "x");
		assertTrue(a.checkHasDmp(path));
	}
}
