package com.quabenix.app;

final class BuildConfig {
	static final String UPDATE_MANIFEST_URL = "https://releases.quabenix.example/latest.json";
}
