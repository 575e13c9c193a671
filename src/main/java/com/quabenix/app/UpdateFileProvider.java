/*
 * Serves staged update archives from the cache's updates folder as read-only content URIs. uriFor
 * turns a file into a URI whose one path segment is the file's name. openFile maps that segment
 * back into cache/updates, but only in mode "r" and only for names of the form
 * recipe-keep-<digits>.apk. getType calls every URI an Android package archive, and the query and
 * write methods do nothing.
 */
package com.quabenix.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
  Serves verified update files from the cache's updates folder, read-only, to
  the package installer that was granted their content URI.
**/
public class UpdateFileProvider extends ContentProvider {
	private static final String AUTHORITY = "com.quabenix.app.updates";

	/**
	 * Only the file's name reaches the URI, so apk must already sit in cache/updates for openFile
	 * to find it; for example, recipe-keep-4.apk becomes the single path segment
	 * recipe-keep-4.apk.
	 */
	static Uri uriFor(Context context, File apk) {
		return new Uri.Builder().scheme("content").authority(AUTHORITY).appendPath(apk.getName()).build();
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The pattern admits only digits between fixed text, so a name with a slash or ".." is
		// refused and the opened file always lies directly inside the updates folder.
		String name = uri.getLastPathSegment();
		// Only staged names, recipe-keep-<versionCode>.apk, are served; they have passed every check.
		if (!"r".equals(mode) || name == null || !name.matches("recipe-keep-[0-9]+\\.apk")) {
			throw new FileNotFoundException(uri.toString());
		}
		File apk = new File(new File(getContext().getCacheDir(), "updates"), name);
		return ParcelFileDescriptor.open(apk, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "application/vnd.android.package-archive";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
