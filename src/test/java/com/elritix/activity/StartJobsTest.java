/*
 * Drives LoadingActivity through start-up against the release the inherited backend publishes.
 * Without a usable update it reaches MainActivity after at least two seconds and finishes. A newer
 * release with verFlag "1" starts UpdateService, whose download progress shows in the activity and
 * ends in an install intent. Version names are compared part by part as numbers.
 */
package com.elritix.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;

import com.elritix.R;
import com.elritix.service.UpdateService;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Start, update, and how versions compare. */
public class StartJobsTest extends JobBase {

	@Test
	public void startOpensTheListAfterTwoSeconds() throws Exception {
		long start = System.currentTimeMillis();
		LoadingActivity loading = open(LoadingActivity.class);
		next(loading, MainActivity.class);
		// Timed from before the activity is opened, so this asserts the start screen stays up for
		// at least 2000 ms.
		assertTrue(System.currentTimeMillis() - start >= 2000);
		assertTrue(loading.isFinishing());

		// Neither of these malformed releases may stall start-up; each must still lead on to
		// MainActivity.
		backend.setRelease("", "0", new byte[10]); // a reply without a version number
		next(open(LoadingActivity.class), MainActivity.class);
		backend.setRelease("9.0", "", new byte[10]); // a newer release without a verFlag
		next(open(LoadingActivity.class), MainActivity.class);
	}

	@Test
	public void newReleaseDownloadsWithProgressAndAsksToInstall() throws Exception {
		backend.setRelease("9.0", "1", new byte[300000]);
		LoadingActivity loading = open(LoadingActivity.class);
		waitFor(() -> shadowOf(loading).peekNextStartedService() != null);
		assertEquals(View.VISIBLE, loading.findViewById(R.id.ll_progress).getVisibility());
		Intent start = shadowOf(loading).getNextStartedService();
		// Robolectric only records a started service and does not run it, so the test builds
		// UpdateService from the captured intent and runs its start command itself.
		UpdateService service = Robolectric.buildService(UpdateService.class, start).create()
				.startCommand(0, 1).get();
		waitFor(() -> text(loading, R.id.tv_progress).endsWith(" 100%"));
		assertEquals(100, ((ProgressBar) loading.findViewById(R.id.color_progressBar)).getProgress());
		waitFor(() -> shadowOf(service).peekNextStartedActivity() != null);
		Intent install = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(300000, new File(install.getData().getPath()).length());
	}

	@Test
	public void versionsCompareByTheirNumbers() throws Exception {
		// As strings, "1.9" sorts after "1.10". Compared part by part as numbers, 9 < 10, so 1.10
		// counts as newer and an update is offered.
		appVersion("1.9");
		backend.setRelease("1.10", "0", new byte[10]);
		LoadingActivity older = open(LoadingActivity.class);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("立即更新", offer.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
		offer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		next(older, MainActivity.class);

		appVersion("1.10");
		backend.setRelease("1.9", "0", new byte[10]);
		next(open(LoadingActivity.class), MainActivity.class);
		// The latest dialog is still the earlier object, which shows that no offer was made when
		// the installed 1.10 is newer than the published 1.9.
		assertSame(offer, ShadowAlertDialog.getLatestAlertDialog());
	}

	private static void appVersion(String versionName) {
		// Sets the versionName in the package info that Robolectric reports for "com.elritix", so
		// the app sees that version as installed.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo("com.elritix").versionName = versionName;
	}
}
