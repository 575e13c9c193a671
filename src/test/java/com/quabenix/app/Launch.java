package com.quabenix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.KeyStore;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.tls.Certificates;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
  Starts Recipe Keep on Robolectric and does the device's part: it launches
  MainActivity, with the text of -Dshare as a share when given, reports the page
  as loaded and prints what the activity sends to the page. With
  stubs/release-server running, it also prints what the automatic update check shows.
  Run: mvn -q test -Dtest=Launch [-Dshare="Pancakes"]
**/
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		Path certificate = Path.of("target/release-server/cert.pem");
		if (Files.isRegularFile(certificate)) {
			trust(new HandshakeCertificates.Builder()
					.addTrustedCertificate(Certificates.decodeCertificatePem(Files.readString(certificate))).build());
		}
		String share = System.getProperty("share");
		Intent intent = share == null ? new Intent(Intent.ACTION_MAIN)
				: new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share);
		installReleaseSigner(RuntimeEnvironment.getApplication());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		WebView view = webView(activity);
		ShadowWebView web = shadowOf(view);
		System.out.println("Loaded: " + web.getLastLoadedUrl());
		web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
		System.out.println("Sent to the page: " + web.getLastEvaluatedJavascript());

		if (!Files.isRegularFile(certificate)) return;
		// The automatic check shows nothing but an offered update.
		String shown = await(() -> {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			return dialog == null ? null : shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage();
		});
		System.out.println("Update check: " + (shown == null ? "nothing offered" : shown));
	}

	static WebView webView(MainActivity activity) {
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	static void trust(HandshakeCertificates certificates) {
		HttpsURLConnection.setDefaultSSLSocketFactory(certificates.sslSocketFactory());
	}

	// An HTTPS server on 127.0.0.1 whose certificate, for localhost and the release host, is trusted.
	static MockWebServer server(int port) throws Exception {
		HeldCertificate certificate = new HeldCertificate.Builder()
				.addSubjectAlternativeName("localhost").addSubjectAlternativeName("releases.quabenix.example").build();
		trust(new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build());
		MockWebServer server = new MockWebServer();
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false);
		server.start(InetAddress.getByName("127.0.0.1"), port);
		return server;
	}

	// Calls the page's bridge as the page's JavaScript would.
	static void bridge(MainActivity activity, String name, Object... arguments) throws Exception {
		Object bridge = shadowOf(webView(activity)).getJavascriptInterface("Android");
		for (Method method : bridge.getClass().getMethods()) {
			if (!method.getName().equals(name)) continue;
			method.setAccessible(true);
			method.invoke(bridge, arguments);
		}
	}

	// The installed app's signer is the device's part: the release key's certificate.
	static Signature installReleaseSigner(Context context) throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream input = new FileInputStream("target/release.jks")) {
			keys.load(input, "release".toCharArray());
		}
		Signature signer = new Signature(keys.getCertificate("release").getEncoded());
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
				new Signature[] {signer};
		return signer;
	}

	// Runs the main looper until the value is there, for at most 20 seconds.
	static <T> T await(Supplier<T> value) throws InterruptedException {
		for (int round = 0; round < 200; round++) {
			shadowOf(Looper.getMainLooper()).idle();
			T result = value.get();
			if (result != null) return result;
			Thread.sleep(100);
		}
		return null;
	}
}
