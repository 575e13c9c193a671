/*
 * Drives MainActivity's standalone updater end to end on Robolectric against a local HTTPS server
 * that answers queued responses in order. Each test queues a JSON release manifest, and for
 * downloads the archive bytes, then calls the page bridge's checkForUpdates. It then waits for
 * toasts or dialogs by idling the main looper. The constructor hashes target/update.apk once, so
 * manifests can carry a matching or deliberately wrong sha256. The "checked" time in the
 * standalone_updates preferences gates the automatic check on resume, so tests that check by hand
 * set it to now first.
 */
package com.quabenix.app;

import static com.quabenix.app.Launch.await;
import static com.quabenix.app.Launch.bridge;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.os.Looper;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {
	/**
	 * Expected for both rejections in checksumMismatchOrChangedSignerIsRejected, whether the
	 * checksum or the signer fails.
	 */
	private static final String FAILED_DOWNLOAD = "Could not download or verify the update. Try again later.";
	private final byte[] apk;
	private final String sha256;
	private MockWebServer server;
	private SharedPreferences preferences;

	public AppUpdaterTest() throws Exception {
		apk = Files.readAllBytes(Path.of("target/update.apk"));
		// Lowercase hex SHA-256 of the archive, the form the manifest's sha256 field takes in
		// every test that expects the download to pass.
		sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(apk));
	}

	@Before
	public void start() throws Exception {
		server = Launch.server(443);
		// The installed package's signer becomes the release key's certificate; the signer test
		// later swaps it to make the archive's signer mismatch.
		Launch.installReleaseSigner(RuntimeEnvironment.getApplication());
		preferences = RuntimeEnvironment.getApplication().getSharedPreferences("standalone_updates", Context.MODE_PRIVATE);
	}

	@After
	public void stop() throws Exception {
		server.close();
	}

	/**
	 * %1$d reuses versionCode in versionName, so release(4, ...) gives versionName "0.4" and the
	 * dialog title "Recipe Keep 0.4 is available". Each call queues one response, taken by the
	 * next request.
	 */
	private void release(int versionCode, String sha256, String apkUrl) {
		server.enqueue(new MockResponse().setBody(String.format(
				"{\"versionCode\": %d, \"versionName\": \"0.%1$d\", \"sha256\": \"%s\", \"notes\": \"Faster search.\", \"apkUrl\": \"%s\"}",
				versionCode, sha256, apkUrl)));
	}

	// The automatic check on resume is skipped, as after a check less than a day ago.
	private MainActivity launchCheckedNow() {
		// commit writes synchronously, so the time is stored before setupActivity resumes the
		// activity and reads it.
		preferences.edit().putLong("checked", System.currentTimeMillis()).commit();
		return Robolectric.setupActivity(MainActivity.class);
	}

	/**
	 * await gives null after 20 seconds without a match, so a missing toast fails here as text
	 * versus null.
	 */
	private static void awaitToast(String text) throws InterruptedException {
		assertEquals(text, await(() -> text.equals(ShadowToast.getTextOfLatestToast()) ? text : null));
	}

	private static AlertDialog awaitDialog(String title) throws InterruptedException {
		return await(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// contentEquals is used because the dialog title is a CharSequence, possibly styled,
			// and not necessarily a String.
			return dialog != null && title.contentEquals(shadowOf(dialog).getTitle()) ? dialog : null;
		});
	}

	private static void accept(String title) throws InterruptedException {
		awaitDialog(title).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the button click posted to the main thread before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void manualCheckReportsUpToDateOrOffersTheNewRelease() throws Exception {
		MainActivity activity = launchCheckedNow();
		release(3, sha256, "recipe-keep.apk");
		bridge(activity, "checkForUpdates");
		// Read at once, not awaited: the toast is shown before any server reply arrives.
		assertEquals("Checking for updates…", ShadowToast.getTextOfLatestToast());
		awaitToast("Recipe Keep is up to date.");

		release(4, sha256, "recipe-keep.apk");
		bridge(activity, "checkForUpdates");
		assertEquals("Faster search.", shadowOf(awaitDialog("Recipe Keep 0.4 is available")).getMessage());
	}

	@Test
	public void invalidManifestFailsTheCheck() throws Exception {
		MainActivity activity = launchCheckedNow();
		long checked = preferences.getLong("checked", 0L);
		// Two bad manifests: a sha256 that is not a 64-digit hex digest, and an apkUrl over plain
		// http. Each must fail the check as a whole.
		for (String[] manifest : new String[][] {{"abc123", "recipe-keep.apk"}, {sha256, "http://releases.quabenix.example/a.apk"}}) {
			release(4, manifest[0], manifest[1]);
			bridge(activity, "checkForUpdates");
			awaitToast("Could not check for updates. Try again when online.");
			// Clears the first toast so the second round cannot pass on a stale match.
			ShadowToast.reset();
		}
		// A failed check must leave the last-checked time untouched, so a later automatic check is
		// not put off.
		assertEquals(checked, preferences.getLong("checked", 0L));
	}

	@Test
	public void automaticCheckRunsOnceADayAndAgainAfterTheClockWentBack() throws Exception {
		release(4, sha256, "recipe-keep.apk");
		// No "checked" time is preset here, so setup's resume runs the automatic check and gets
		// the one queued manifest.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		awaitDialog("Recipe Keep 0.4 is available");
		controller.pause().resume();
		// Leaves time for any wrongly started second request to reach the server before the count
		// is read.
		Thread.sleep(500);
		assertEquals(1, server.getRequestCount());

		// A "checked" time an hour ahead means the clock went back; the next resume must check
		// again rather than wait a day.
		preferences.edit().putLong("checked", System.currentTimeMillis() + 3_600_000L).commit();
		release(4, sha256, "recipe-keep.apk");
		controller.pause().resume();
		assertEquals(2, (int) await(() -> server.getRequestCount() == 2 ? 2 : null));
	}

	private File download(MainActivity activity, String sha256) throws Exception {
		// Clears earlier dialogs and toasts so the waits below match only this round's.
		ShadowAlertDialog.reset();
		ShadowToast.reset();
		release(4, sha256, "recipe-keep.apk");
		// The second queued response is the archive itself; accepting the offer fetches it after
		// the manifest.
		server.enqueue(new MockResponse().setBody(new Buffer().write(apk)));
		bridge(activity, "checkForUpdates");
		accept("Recipe Keep 0.4 is available");
		// The folder UpdateFileProvider serves from; callers inspect what the download left there.
		return new File(activity.getCacheDir(), "updates");
	}

	@Test
	public void verifiedUpdateGoesToTheInstallerOncePermitted() throws Exception {
		MainActivity activity = launchCheckedNow();
		File updates = download(activity, sha256);
		// Without install permission the app first asks, then opens the unknown-sources settings
		// screen for its own package.
		accept("Allow this app to install its update");
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
		assertEquals("package:com.quabenix.app", settings.getDataString());
		// Kept under the provider's name pattern, recipe-keep-<versionCode>.apk.
		assertArrayEquals(new String[] {"recipe-keep-4.apk"}, updates.list());

		shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
		// Granting permission and returning from settings must lead straight to the installer.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		// Reading through the content resolver goes through UpdateFileProvider's openFile, and it
		// must return exactly the downloaded bytes.
		try (InputStream input = activity.getContentResolver().openInputStream(install.getData())) {
			assertArrayEquals(apk, input.readAllBytes());
		}
	}

	@Test
	public void checksumMismatchOrChangedSignerIsRejected() throws Exception {
		MainActivity activity = launchCheckedNow();
		// A checksum that does not match the archive must leave the updates folder empty, with no
		// rejected file kept.
		File updates = download(activity, "0".repeat(64));
		awaitToast(FAILED_DOWNLOAD);
		assertArrayEquals(new String[0], updates.list());

		// A different installed signer makes the release-signed archive fail the signer check,
		// though its checksum matches.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.quabenix.app").signatures =
				new Signature[] {new Signature("0123abcd")};
		download(activity, sha256);
		awaitToast(FAILED_DOWNLOAD);
		assertArrayEquals(new String[0], updates.list());
	}
}
