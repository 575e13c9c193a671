/*
 * Shows a single-page app from bundled assets in a WebView and connects it to native code. Text
 * shared in with ACTION_SEND is queued and passed to the page's acceptShare once the page has
 * loaded. Through the Android bridge, the page can request update checks and fetch HTTPS pages,
 * getting results back through receiveFetch. The lifecycle drives the updater: an automatic check
 * on every resume, the install-permission result forwarded, and worker threads shut down on
 * destroy.
 */
package com.quabenix.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
  Loads Recipe Keep from packaged assets. The page can retrieve web pages
  through a native request that only accepts HTTPS URLs.
**/
public class MainActivity extends Activity {
	private WebView view;
	private AppUpdater updater;
	/**
	 * Up to three bridge fetches run at once.
	 */
	private final ExecutorService network = Executors.newFixedThreadPool(3);
	/**
	 * Shared texts wait here until the page is ready; touched only on the UI thread.
	 */
	private final ArrayDeque<String> incoming = new ArrayDeque<>();
	private boolean ready;

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		getWindow().setStatusBarColor(0xFF100D0B);
		getWindow().setNavigationBarColor(0xFF100D0B);

		view = new WebView(this);
		view.getSettings().setJavaScriptEnabled(true);
		view.getSettings().setDomStorageEnabled(true);
		view.getSettings().setAllowFileAccess(false);
		view.getSettings().setAllowContentAccess(false);
		// Exposed to page scripts as Android; its methods run off the UI thread, hence the
		// runOnUiThread hops inside it.
		view.addJavascriptInterface(new Bridge(), "Android");
		view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView web, WebResourceRequest request) {
				Uri link = request.getUrl();
				if (request.isForMainFrame() && "https".equals(link.getScheme())) {
					try { startActivity(new Intent(Intent.ACTION_VIEW, link)); }
					catch (ActivityNotFoundException ignored) {}
				}
				return true;
			}

			@Override
			public void onPageFinished(WebView web, String url) {
				// From here on deliver() no longer waits, and it flushes whatever was queued
				// during loading.
				ready = true;
				deliver();
			}
		});
		setContentView(view);
		updater = new AppUpdater(this);

		// Only a fresh launch reads its intent, so a recreated activity does not queue the same
		// share again.
		if (state == null) receive(getIntent());
		view.loadUrl("file:///android_asset/index.html");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (updater != null) updater.check(false);
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onActivityResult(int request, int result, Intent data) {
		super.onActivityResult(request, result, data);
		if (request == AppUpdater.INSTALL_PERMISSION_REQUEST && updater != null) updater.onPermissionResult();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		receive(intent);
	}

	private void receive(Intent intent) {
		// Only ACTION_SEND intents carrying text are queued; all others are ignored.
		if (!Intent.ACTION_SEND.equals(intent.getAction())) return;
		CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
		if (text == null) return;
		// Bounds the length of text shared from other apps.
		incoming.add(text.subSequence(0, Math.min(text.length(), 40_000)).toString());
		deliver();
	}

	/**
	 * Drains the queue in arrival order; JSONObject.quote turns each text into a valid JavaScript
	 * string literal.
	 */
	private void deliver() {
		if (!ready) return;
		while (!incoming.isEmpty()) {
			view.evaluateJavascript("acceptShare(" + JSONObject.quote(incoming.remove()) + ")", null);
		}
	}

	@Override
	@SuppressWarnings("deprecation")
	public void onBackPressed() {
		// The page reports whether it handled back itself; any result other than true falls
		// through to the default behaviour.
		view.evaluateJavascript("goBackInApp()", result -> {
			if (!"true".equals(result)) MainActivity.super.onBackPressed();
		});
	}

	private class Bridge {
		@JavascriptInterface
		public void checkForUpdates() {
			runOnUiThread(() -> {
				if (!isDestroyed() && updater != null) updater.check(true);
			});
		}

		@JavascriptInterface
		public void fetch(int id, String requested) {
			network.execute(() -> {
				String body = null;
				try { body = download(requested); } catch (Exception ignored) {}
				String value = body == null ? "null" : JSONObject.quote(body);
				runOnUiThread(() -> {
					if (!isDestroyed()) view.evaluateJavascript("receiveFetch(" + id + "," + value + ")", null);
				});
			});
		}
	}

	/**
	 * Allows up to five redirects and rechecks each hop for HTTPS without user info. A 3xx without
	 * Location, a non-2xx status, or too many redirects throws. Bodies over 4,000,000 bytes are
	 * rejected; the rest is decoded as UTF-8 whatever the declared charset.
	 */
	private static String download(String requested) throws Exception {
		URL url = new URL(requested);
		for (int redirect = 0; redirect <= 5; redirect++) {
			if (!"https".equals(url.getProtocol()) || url.getUserInfo() != null) {
				throw new IllegalArgumentException("HTTPS URL required");
			}
			HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
			try {
				connection.setInstanceFollowRedirects(false);
				connection.setConnectTimeout(8000);
				connection.setReadTimeout(10000);
				connection.setRequestProperty("User-Agent", "QuabeNix/0.3");
				connection.setRequestProperty("Accept", "text/html, application/json, text/plain");
				int status = connection.getResponseCode();
				if (status >= 300 && status < 400) {
					String location = connection.getHeaderField("Location");
					if (location == null) break;
					url = new URL(url, location);
					continue;
				}
				if (status < 200 || status >= 300) break;
				try (InputStream input = connection.getInputStream();
						ByteArrayOutputStream output = new ByteArrayOutputStream()) {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = input.read(buffer)) != -1) {
						if (output.size() + read > 4_000_000) throw new IllegalStateException("Page too large");
						output.write(buffer, 0, read);
					}
					return new String(output.toByteArray(), StandardCharsets.UTF_8);
				}
			} finally {
				connection.disconnect();
			}
		}
		throw new IllegalStateException("Page unavailable");
	}

	@Override
	protected void onDestroy() {
		// Stops update work and pending fetches before the WebView is destroyed.
		if (updater != null) updater.close();
		network.shutdownNow();
		view.destroy();
		super.onDestroy();
	}
}
