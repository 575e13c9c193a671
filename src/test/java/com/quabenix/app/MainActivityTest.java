/*
 * Exercises MainActivity's WebView host on Robolectric: the page load and its settings, the
 * "Android" bridge, how shared text reaches the page, link handling, the back key and the bridge's
 * fetch. Tests play the device or the page. They call the WebViewClient's callbacks directly and
 * invoke bridge methods by reflection through Launch.bridge. They read what the activity sent back
 * from ShadowWebView's last evaluated JavaScript or its callback.
 */
package com.quabenix.app;

import static com.quabenix.app.Launch.await;
import static com.quabenix.app.Launch.bridge;
import static com.quabenix.app.Launch.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Proxy;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static Intent share(String text) {
		// The same text/plain ACTION_SEND intent another app's share sheet would deliver.
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
	}

	@Test
	public void launchLoadsThePageWithTheBridge() {
		WebView view = webView(Robolectric.setupActivity(MainActivity.class));
		WebSettings settings = view.getSettings();
		assertEquals("file:///android_asset/index.html", shadowOf(view).getLastLoadedUrl());
		assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
		// Script and DOM storage stay on while file and content access stay off.
		assertFalse(settings.getAllowFileAccess() || settings.getAllowContentAccess());
		assertNotNull(shadowOf(view).getJavascriptInterface("Android"));
	}

	@Test
	public void sharedTextWaitsForThePageThenGoesQuotedAndCut() {
		// "Tea \"strong\"\n" is 13 characters, so the text has 40,013. The page gets the first
		// 40,000, still JSON-quoted, with the quotes and newline escaped.
		String text = "Tea \"strong\"\n" + "x".repeat(40_000);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, share(text)).setup();
		WebView view = webView(controller.get());
		ShadowWebView web = shadowOf(view);
		// Nothing is sent before onPageFinished; the share is held until the page can take it.
		assertNull(web.getLastEvaluatedJavascript());

		web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
		assertEquals("acceptShare(" + JSONObject.quote(text.substring(0, 40_000)) + ")", web.getLastEvaluatedJavascript());
		// Once the page has loaded, a new share is sent at once, without waiting for another page
		// load.
		controller.newIntent(share("Soup"));
		assertEquals("acceptShare(\"Soup\")", web.getLastEvaluatedJavascript());
	}

	@Test
	public void httpsLinksOpenOutsideAndNoLinkLoadsInside() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		WebView view = webView(activity);
		for (String link : new String[] {"http://example.com/", "https://example.com/soup"}) {
			// getUrl answers with the link; every other method returns true.
			WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] {WebResourceRequest.class},
					(proxy, method, arguments) -> method.getName().equals("getUrl") ? Uri.parse(link) : true);
			// Both links are taken over, so neither loads in the WebView; only the https one
			// starts an outside activity, checked below.
			assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, request));
		}
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("https://example.com/soup", started.getDataString());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void backStaysOnlyWhenThePageHandlesIt() {
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		ShadowWebView web = shadowOf(webView(activity));
		// Back asks the page through goBackInApp(); the callback's "true" keeps the activity and
		// "false" finishes it.
		activity.onBackPressed();
		assertEquals("goBackInApp()", web.getLastEvaluatedJavascript());
		web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
		assertFalse(activity.isFinishing());
		web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void fetchGivesTheBodyOfHttpsPagesAndNullOtherwise() throws Exception {
		// Port 0 takes a free port; the server's certificate is trusted for localhost.
		try (MockWebServer server = Launch.server(0)) {
			server.enqueue(new MockResponse().setBody("<title>Soup</title>"));
			server.enqueue(new MockResponse().setResponseCode(404).setBody("gone"));
			server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "http://localhost/page"));
			String page = "https://localhost:" + server.getPort() + "/page";
			MainActivity activity = Robolectric.setupActivity(MainActivity.class);
			ShadowWebView web = shadowOf(webView(activity));
			// Only a 200 gives a body, JSON-quoted with "/" escaped as "\/". The 404, the redirect
			// to http and the plain-http URL each give null. The first three cases use the three
			// queued responses in order.
			String[][] cases = {
					{page, "receiveFetch(1,\"<title>Soup<\\/title>\")"},
					{page, "receiveFetch(2,null)"},
					{page, "receiveFetch(3,null)"},
					{page.replace("https", "http"), "receiveFetch(4,null)"}};
			// The id passed to fetch comes back as receiveFetch's first argument, so each expected
			// reply names its own request.
			for (int id = 1; id <= cases.length; id++) {
				bridge(activity, "fetch", id, cases[id - 1][0]);
				String expected = cases[id - 1][1];
				assertEquals(expected, await(() -> expected.equals(web.getLastEvaluatedJavascript()) ? expected : null));
			}
		}
	}
}
