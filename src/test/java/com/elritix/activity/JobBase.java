/*
 * Shared base for the screen tests: it starts BackendServer before each test and offers steps that
 * drive views as a user would. Asynchronous work is awaited with waitFor, which idles the
 * Robolectric main looper and polls a condition, so a test waits on a visible result such as a
 * toast or a row count rather than on a fixed delay. MediaStoreStandIn and mediaStore let camera
 * and gallery flows resolve files without a real media database.
 */
package com.elritix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import backend.BackendServer;

import com.elritix.ElriTixApplication;
import com.elritix.R;
import com.elritix.adapter.PlantListAdapter;
import com.elritix.utils.MD5;
import com.elritix.widget.XListView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Starts the backend stand-in with a clean state and drives the screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class JobBase {
	protected BackendServer backend;

	@Before
	public void startBackend() throws Exception {
		// Started and reset for every test, so users, codes and projects from one test never reach
		// the next.
		backend = BackendServer.start();
		backend.reset();
		// The published release carries the app's own version from getVersion.
		backend.setRelease(ElriTixApplication.getInstance().getVersion(), "0", new byte[100000]);
		// These statics hold the logged-in user and outlive a single test, so they are cleared
		// here.
		ElriTixApplication.username = "";
		ElriTixApplication.gStatus = false;
	}

	/** Runs the main looper until the condition holds, at most 10 s. */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		// The deadline is wall-clock time, because the backend answers on other threads.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first lets posted callbacks run, so a condition is always checked after at
			// least one idle.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			// The deadline is checked after the condition, so a condition met in the last round
			// still passes.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	protected static void waitForToast(String text) throws Exception {
		// Compares with the latest toast only; a matching toast followed by another one does not
		// count.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static <T extends Activity> T open(Class<T> cls, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
		// Extras come as key, value pairs: ("flag", "1", "phoneNum", PHONE) gives two String
		// extras; an odd count throws when the missing value is read.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		// setup runs the lifecycle up to a resumed, visible screen.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Waits for the screen that the user was sent to, checks its class and opens it. */
	protected static <T extends Activity> T next(Activity from, Class<T> cls) throws Exception {
		// peek leaves the intent queued and the get below takes it off, so the next call to next
		// waits for a new start.
		waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		// The new screen gets the very intent, extras included.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	protected static XListView list(MainActivity m) {
		return m.findViewById(R.id.GW_xlv_list);
	}

	protected static PlantListAdapter adapter(MainActivity m) {
		// The list wraps PlantListAdapter in a HeaderViewListAdapter because of its header and
		// footer, so rows counts projects only.
		return (PlantListAdapter) ((HeaderViewListAdapter) list(m).getAdapter()).getWrappedAdapter();
	}

	protected static int rows(MainActivity m) {
		return adapter(m).getCount();
	}

	/** A finger pulls the list down from its top; the list takes the gesture at its first move. */
	protected static void pullDown(View list) {
		// All events share one down and event time; y steps 10, 40, 200, 400 at x 50, a pull of
		// 390 pixels in all.
		long t = SystemClock.uptimeMillis();
		int[][] pull = { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 40 }, { MotionEvent.ACTION_MOVE, 200 },
				{ MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } };
		for (int[] e : pull) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 50, e[1], 0));
		}
	}

	/** Passwords go out as MD5 of MD5. */
	protected static String md5(String pwd) {
		return MD5.strMD5(MD5.strMD5(pwd.getBytes()).getBytes());
	}

	/** A code other than the one the backend sent the user last. */
	protected String wrongCode(String user) {
		// The sent code is compared with "111111": if they are equal, "222222" is returned,
		// otherwise "111111", so the result never matches.
		return backend.code(user).equals("111111") ? "222222" : "111111";
	}

	/** A user the backend knows, logged in. */
	protected String logIn(String name, String pwd) {
		// Only the backend record and the static are set; no screen or saved password is touched.
		backend.addUser(name, md5(pwd));
		ElriTixApplication.username = name;
		return name;
	}

	/** Writes a w x h JPEG to f, as a camera or a photo album would, and returns its bytes. */
	protected static byte[] jpeg(File f, int w, int h) throws Exception {
		// mkdirs is needed for a camera output folder that may not exist yet.
		f.getParentFile().mkdirs();
		// A new TYPE_INT_RGB image is all black; only its size matters to the tests that check
		// widths.
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return Files.readAllBytes(f.toPath());
	}

	/** The width of the bitmap an ImageView shows, -1 when it shows none. */
	protected static int width(ImageView v) {
		return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : -1;
	}

	/**
	 * Stands in for the phone's MediaStore ("media"): a query gives the picked file's path in DATA,
	 * and its scan of a file (Android 11+ scans the file Uri of an ACTION_IMAGE_CAPTURE) answers with that file Uri.
	 */
	public static class MediaStoreStandIn extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider instance itself; mediaStore sets it
		 * before registering.
		 */
		static File picked;
		public boolean onCreate() { return true; }
		/**
		 * Every query, whatever its Uri or selection, returns one row whose DATA is the picked
		 * path, or null when none is set.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			c.addRow(new Object[] { picked == null ? null : picked.getPath() });
			return c;
		}
		/**
		 * Answers any call by wrapping the argument as a file Uri under EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle b = new Bundle();
			b.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return b;
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Writes are accepted and ignored.
		 */
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	protected static void mediaStore(File picked) {
		MediaStoreStandIn.picked = picked;
		// Registered under MediaStore.AUTHORITY, so the app's media queries and calls reach this
		// class.
		Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
	}
}
