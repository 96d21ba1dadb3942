/*
 * Builds the app-wide helper objects once, when the Android process starts, and hands them out
 * through static getters. Android runs `Application.onCreate` before any activity, service or
 * receiver is created, so code in those components sees the fields filled. Each helper gets the
 * application context, which lives as long as the process, rather than an activity context.
 */
package com.zalvitro.androidreader;

import android.app.Application;
import android.content.Context;

import com.zalvitro.androidreader.helpers.Analytics;
import com.zalvitro.androidreader.helpers.LibraryStore;
import com.zalvitro.androidreader.helpers.SessionStore;
import com.zalvitro.androidreader.helpers.SettingsStore;
import com.zalvitro.androidreader.helpers.StorageHelper;
import com.zalvitro.androidreader.helpers.Unzipper;
import com.zalvitro.androidreader.helpers.WebBridge;

public class Reader extends Application {
	
	/**
	 * Static so any class can reach the helpers without a context; each stays null until
	 * `onCreate` assigns it.
	 */
	private static WebBridge webBridge;
	private static SettingsStore settings;
	private static LibraryStore libraryStore;
	private static SessionStore userStore;
	private static StorageHelper contentCache;
	private static Unzipper unzipper;
	private static Analytics analytics;
	
	public static WebBridge getWebBridge() {
		return webBridge;
	}

	public static SettingsStore getSettings() {
		return settings;
	}
	
	public static Analytics getAnalytics() {
		return analytics;
	}
	
	public static LibraryStore getLibraryStore() {
		return libraryStore;
	}

	/**
	 * Returns the `SessionStore` instance, which is held in the field `userStore`.
	 */
	public static SessionStore getUserStore() {
		return userStore;
	}
	
	/**
	 * Returns the `StorageHelper` instance, which is held in the field `contentCache`.
	 */
	public static StorageHelper getContentCache() {
		return contentCache;
	}

	public static Unzipper getUnzipper() {
		return unzipper;
	}

	@Override
	public void onCreate() {
		// The superclass call comes first, as `Application` requires, before any helper is built.
		super.onCreate();
		Context applicationContext = getApplicationContext();
		webBridge = new WebBridge(applicationContext);
		settings = new SettingsStore(applicationContext);
		libraryStore = new LibraryStore(applicationContext);
		userStore = new SessionStore(applicationContext);
		contentCache = new StorageHelper(applicationContext);
		unzipper = new Unzipper(applicationContext);
		analytics = new Analytics(applicationContext);
	}

}
