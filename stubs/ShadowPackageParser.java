package com.quabenix.app;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.CodeSigner;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

/**
  Stand-in for the device's package parser, which Robolectric cannot run for
  signed archives: the archive is parsed with flags 0 through Robolectric, and
  signatures are the APK's v1 (JAR) signers, read and verified with java.util.jar.
  null where the archive is unsigned or fails to parse or verify.
**/
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowPackageParser extends ShadowApplicationPackageManager {
	@Implementation
	@Override
	protected PackageInfo getPackageArchiveInfo(String path, int flags) {
		PackageInfo info = super.getPackageArchiveInfo(path, 0);
		if (info == null) return null;
		Set<Signature> signers = new LinkedHashSet<>();
		try (JarFile jar = new JarFile(path, true)) {
			byte[] buffer = new byte[8192];
			for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
				JarEntry entry = entries.nextElement();
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
				// Reading an entry to its end verifies it against the signature; a tampered entry throws.
				try (InputStream input = jar.getInputStream(entry)) {
					while (input.read(buffer) != -1) {}
				}
				CodeSigner[] entrySigners = entry.getCodeSigners();
				if (entrySigners == null) return null;
				for (CodeSigner signer : entrySigners) {
					signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
				}
			}
		} catch (Exception failed) {
			return null;
		}
		if (signers.isEmpty()) return null;
		info.signatures = signers.toArray(new Signature[0]);
		return info;
	}
}
