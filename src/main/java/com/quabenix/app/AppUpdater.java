/*
 * Checks a remote JSON release manifest at most once a day, or whenever the page asks, and offers
 * any higher version in a dialog. Accepting downloads the APK on a single worker thread, hashing
 * it as it is written. The file is kept only if its SHA-256 matches the manifest and the archive
 * has the installed package name, exactly the announced version code, a higher version than
 * installed, and the same signer set. It is then renamed to a versioned cache file and handed to
 * the system installer. The busy flag is set and cleared on the UI thread, so one check or
 * download runs at a time, and pendingInstall carries the file across a visit to the
 * install-permission settings that the activity reports back through onPermissionResult.
 */
package com.quabenix.app;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
  Verifies update metadata and bytes, then delegates installation to Android's
  package installer.
**/
final class AppUpdater {
	/**
	 * Request code for the unknown-sources settings screen; MainActivity matches it in
	 * onActivityResult to call onPermissionResult.
	 */
	static final int INSTALL_PERMISSION_REQUEST = 721;

	/**
	 * 150 MiB, i.e. 157,286,400 bytes; a download that reads past this fails.
	 */
	private static final long MAX_APK_BYTES = 150L * 1024L * 1024L;
	/**
	 * Automatic checks within 24 hours of the last successful one are skipped.
	 */
	private static final long CHECK_INTERVAL = TimeUnit.HOURS.toMillis(24L);

	private final MainActivity activity;
	private final SharedPreferences preferences;
	/**
	 * One thread, so a manifest read and an APK download never overlap; close() shuts it down.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	/**
	 * True from the start of a check or download until its posted result runs on the UI thread.
	 */
	private boolean busy;
	/**
	 * Verified APK waiting while the user visits the install-permission settings; consumed once by
	 * onPermissionResult.
	 */
	private File pendingInstall;

	AppUpdater(MainActivity activity) {
		this.activity = activity;
		preferences = activity.getSharedPreferences("standalone_updates", Context.MODE_PRIVATE);
	}

	/**
	 * Manual checks always query and toast every outcome; automatic ones are silent and rate
	 * limited.
	 */
	void check(boolean manual) {
		if (busy) {
			if (manual) message("An update check or download is already running.");
			return;
		}

		long last = preferences.getLong("checked", 0L);
		long now = System.currentTimeMillis();
		// A stored time later than now fails last <= now, so the check runs instead of being
		// postponed; e.g. last = now - 3h skips, last = now - 25h checks.
		if (!manual && last <= now && now - last < CHECK_INTERVAL) return;

		busy = true;
		if (manual) message("Checking for updates…");

		worker.execute(() -> {
			try {
				Release release = readRelease();
				int installed = version(installedPackage());
				// Saved only after both the manifest and the installed package were read, so a
				// failed check leaves the next automatic one due.
				preferences.edit().putLong("checked", System.currentTimeMillis()).apply();

				onActivity(() -> {
					busy = false;
					// Offered only for a strictly higher version code than installed.
					if (release.versionCode > installed) offer(release);
					else if (manual) message("Recipe Keep is up to date.");
				});
			} catch (Exception ignored) {
				// Any failure, from network errors to a malformed manifest, gets one generic
				// message, and only for manual checks.
				onActivity(() -> {
					busy = false;
					if (manual) message("Could not check for updates. Try again when online.");
				});
			}
		});
	}

	/**
	 * Falls back to a default prompt when the manifest has no notes; the positive button starts
	 * download on the UI thread.
	 */
	private void offer(Release release) {
		String notes = release.notes.isEmpty()
				? "Download the new version?"
				: release.notes;
		new AlertDialog.Builder(activity)
				.setTitle("Recipe Keep " + release.versionName + " is available")
				.setMessage(notes)
				.setNegativeButton("Later", null)
				.setPositiveButton("Download update", (dialog, button) -> download(release))
				.show();
	}

	private void download(Release release) {
		// Guards against a second tap starting a parallel download.
		if (busy) return;
		busy = true;
		message("Downloading the update…");

		worker.execute(() -> {
			File file = null;
			try {
				File directory = new File(activity.getCacheDir(), "updates");
				if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Create update directory");
				// Bytes go to a uniquely named temporary file, so an unverified download never
				// carries the final versioned name.
				file = File.createTempFile("incoming-", ".apk", directory);

				MessageDigest digest = MessageDigest.getInstance("SHA-256");
				HttpsURLConnection connection = openHttps(release.apkUrl, "application/vnd.android.package-archive");
				try (InputStream input = connection.getInputStream();
						FileOutputStream output = new FileOutputStream(file)) {
					byte[] buffer = new byte[32768];
					long total = 0L;
					int read;
					while ((read = input.read(buffer)) != -1) {
						// close() calls shutdownNow, which interrupts this thread; the check turns
						// that into an exception handled below.
						if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException();
						total += read;
						// Counted before writing, so the read that crosses the limit is never
						// written.
						if (total > MAX_APK_BYTES) throw new IOException("Update too large");
						digest.update(buffer, 0, read);
						output.write(buffer, 0, read);
					}
				} finally {
					connection.disconnect();
				}

				// The manifest hash was lowercased and hex() emits lowercase digits, so plain
				// string equality works.
				if (!release.sha256.equals(hex(digest.digest()))) throw new IOException("APK checksum mismatch");
				verifyPackage(file, release);

				// Renamed only after both checks pass, so a file with this name has been verified.
				File verified = new File(directory, "recipe-keep-" + release.versionCode + ".apk");
				if (!file.renameTo(verified)) throw new IOException("Could not stage APK");
				onActivity(() -> {
					busy = false;
					requestInstall(verified);
				});
			} catch (Exception ignored) {
				onActivity(() -> {
					busy = false;
					message("Could not download or verify the update. Try again later.");
				});
			} finally {
				// After a successful rename the temp path no longer exists, so only failed or
				// unstaged downloads are deleted here.
				if (file != null && file.exists()) file.delete();
			}
		});
	}

	/**
	 * Reads the archive with the same signing flags as the installed package. E.g. manifest
	 * versionCode 12 with 11 installed: the archive must report exactly 12, else it is rejected.
	 */
	private void verifyPackage(File file, Release release) throws Exception {
		PackageInfo installed = installedPackage();
		PackageInfo incoming = activity.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), signingFlags());
		if (incoming == null
				|| !installed.packageName.equals(incoming.packageName)
				|| version(incoming) != release.versionCode
				|| version(incoming) <= version(installed)) {
			throw new IOException("Unexpected APK package or version");
		}

		Signature[] installedSigners = signers(installed);
		Signature[] incomingSigners = signers(incoming);
		// Compared as sets, so signer order doesn't matter; an installed package with no readable
		// signers is rejected rather than matching an empty incoming set.
		if (installedSigners.length == 0 || !new HashSet<>(Arrays.asList(installedSigners))
				.equals(new HashSet<>(Arrays.asList(incomingSigners)))) {
			throw new IOException("APK signer changed");
		}
	}

	/**
	 * On API 26+ the app needs the user's per-app permission to request installs; without it the
	 * file is remembered and this package's settings screen opened.
	 */
	private void requestInstall(File apk) {
		if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
			new AlertDialog.Builder(activity)
					.setTitle("Allow this app to install its update")
					.setMessage("Android needs permission to open the verified update. Enable installation from Recipe Keep, then return to finish.")
					.setNegativeButton("Later", null)
					.setPositiveButton("Open Android settings", (dialog, button) -> {
						pendingInstall = apk;
						Intent settings = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
								Uri.fromParts("package", activity.getPackageName(), null));
						try {
							activity.startActivityForResult(settings, INSTALL_PERMISSION_REQUEST);
						} catch (ActivityNotFoundException ignored) {
							// Clears the pending file so a later result with this request code
							// installs nothing.
							pendingInstall = null;
							message("Android could not open the installer permission settings.");
						}
					})
					.show();
			return;
		}
		openInstaller(apk);
	}

	/**
	 * Reads and clears the pending file once; installs only if it still exists and permission is
	 * now granted, otherwise returns silently.
	 */
	void onPermissionResult() {
		File apk = pendingInstall;
		pendingInstall = null;
		if (apk != null && apk.isFile() && Build.VERSION.SDK_INT >= 26
				&& activity.getPackageManager().canRequestPackageInstalls()) {
			openInstaller(apk);
		}
	}

	private void openInstaller(File apk) {
		// Cache files can be removed between staging and this call, e.g. after the settings
		// detour.
		if (!apk.isFile()) {
			message("The downloaded update expired. Check for updates again.");
			return;
		}
		try {
			Uri uri = UpdateFileProvider.uriFor(activity, apk);
			Intent install = new Intent(Intent.ACTION_VIEW);
			install.setDataAndType(uri, "application/vnd.android.package-archive");
			// The URI is set both as data and as ClipData so the read grant below covers it.
			install.setClipData(ClipData.newRawUri("Recipe Keep update", uri));
			install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			activity.startActivity(install);
		} catch (ActivityNotFoundException | IllegalArgumentException | SecurityException ignored) {
			message("Android could not open the package installer.");
		}
	}

	private PackageInfo installedPackage() throws PackageManager.NameNotFoundException {
		return activity.getPackageManager().getPackageInfo(activity.getPackageName(), signingFlags());
	}

	/**
	 * API 28+ uses GET_SIGNING_CERTIFICATES, older ones GET_SIGNATURES; signers() reads the
	 * matching field.
	 */
	private static int signingFlags() {
		return Build.VERSION.SDK_INT >= 28
				? PackageManager.GET_SIGNING_CERTIFICATES
				: PackageManager.GET_SIGNATURES;
	}

	private static Signature[] signers(PackageInfo packageInfo) {
		Signature[] signers = Build.VERSION.SDK_INT >= 28 && packageInfo.signingInfo != null
				? packageInfo.signingInfo.getApkContentsSigners()
				: packageInfo.signatures;
		// An empty array rather than null lets callers compare lengths and sets directly.
		return signers == null ? new Signature[0] : signers;
	}

	@SuppressWarnings("deprecation")
	private static int version(PackageInfo packageInfo) {
		return packageInfo.versionCode;
	}

	private static Release readRelease() throws Exception {
		HttpsURLConnection connection = openHttps(new URL(BuildConfig.UPDATE_MANIFEST_URL), "application/json");
		try (InputStream input = connection.getInputStream();
				ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[4096];
			int read;
			while ((read = input.read(buffer)) != -1) {
				// Checked before writing, so e.g. 30,000 buffered bytes plus a 4,096-byte read is
				// rejected.
				if (output.size() + read > 32768) throw new IOException("Manifest too large");
				output.write(buffer, 0, read);
			}
			JSONObject manifest = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
			int versionCode = manifest.getInt("versionCode");
			String versionName = manifest.getString("versionName").trim();
			String sha256 = manifest.getString("sha256").toLowerCase(Locale.ROOT);
			String notes = manifest.optString("notes", "").trim();
			// Resolved against the final URL after redirects, so a relative apkUrl works; it must
			// still pass requireHttps.
			URL apkUrl = new URL(connection.getURL(), manifest.getString("apkUrl"));

			// versionName must be 1 to 50 characters, sha256 exactly 64 lowercase hex digits,
			// notes at most 2,000 characters.
			if (versionCode < 1 || versionName.isEmpty() || versionName.length() > 50
					|| !sha256.matches("[0-9a-f]{64}") || notes.length() > 2000) {
				throw new IOException("Invalid update manifest");
			}
			requireHttps(apkUrl);
			return new Release(versionCode, versionName, sha256, notes, apkUrl);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Follows redirects by hand so every hop passes requireHttps: at most six requests, the start
	 * plus five redirects. Returns the connection still open on 200, which the caller must
	 * disconnect; any other status, or a 3xx without Location, throws.
	 */
	private static HttpsURLConnection openHttps(URL start, String accept) throws IOException {
		URL current = start;
		for (int redirect = 0; redirect <= 5; redirect++) {
			requireHttps(current);
			HttpsURLConnection connection = (HttpsURLConnection) current.openConnection();
			connection.setInstanceFollowRedirects(false);
			connection.setConnectTimeout(8000);
			connection.setReadTimeout(10000);
			connection.setRequestProperty("Accept", accept);
			connection.setRequestProperty("Cache-Control", "no-cache");
			try {
				int code = connection.getResponseCode();
				if (code == HttpsURLConnection.HTTP_OK) return connection;
				String location = connection.getHeaderField("Location");
				connection.disconnect();
				if (code >= 300 && code < 400 && location != null) {
					current = new URL(current, location);
					continue;
				}
				throw new IOException("Update service returned " + code);
			} catch (IOException exception) {
				connection.disconnect();
				throw exception;
			}
		}
		throw new IOException("Too many redirects");
	}

	private static void requireHttps(URL url) throws IOException {
		// Rejects non-HTTPS schemes, URLs without a host, and URLs carrying user info.
		if (!"https".equals(url.getProtocol()) || url.getHost().isEmpty() || url.getUserInfo() != null) {
			throw new IOException("An HTTPS update URL is required");
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder output = new StringBuilder(bytes.length * 2);
		for (byte value : bytes) {
			// A byte is sign-extended before >>>, so masking with 15 keeps only the high nibble;
			// e.g. 0xAB gives "a" then "b".
			output.append(Character.forDigit((value >>> 4) & 15, 16));
			output.append(Character.forDigit(value & 15, 16));
		}
		return output.toString();
	}

	private void message(String text) {
		Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
	}

	private void onActivity(Runnable action) {
		activity.runOnUiThread(() -> {
			// Results arriving after the activity is finishing or destroyed are dropped, so no
			// dialog or toast targets a dead window.
			if (!activity.isFinishing() && !activity.isDestroyed()) action.run();
		});
	}

	void close() {
		worker.shutdownNow();
	}

	/**
	 * Manifest values as checked by readRelease.
	 */
	private static final class Release {
		final int versionCode;
		final String versionName;
		final String sha256;
		final String notes;
		final URL apkUrl;

		Release(int versionCode, String versionName, String sha256, String notes, URL apkUrl) {
			this.versionCode = versionCode;
			this.versionName = versionName;
			this.sha256 = sha256;
			this.notes = notes;
			this.apkUrl = apkUrl;
		}
	}
}
