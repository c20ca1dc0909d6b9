/*
 * Sets up the app process once at launch: crash reporting, logging and the Facebook SDK start
 * first, then the version name is read and the static instance is published. The app also owns the
 * download settings, which live in a private SharedPreferences file. The download directory and
 * the thread and slot counts feed initDownloader, which rebuilds the DownloadManager
 * configuration. Only setDownloadDir calls initDownloader again, so thread and slot changes reach
 * DownloadManager on the next initDownloader call.
 */
package cz.dorlevik.fastshare;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.aspsine.multithreaddownload.DownloadConfiguration;
import com.aspsine.multithreaddownload.DownloadManager;
import com.crashlytics.android.Crashlytics;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.FacebookSdk;

import cz.dorlevik.fastshare.log.Logger;
import cz.dorlevik.fastshare.services.account.UserManager;
import cz.dorlevik.fastshare.storage.StorageUtils;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.io.File;
import java.util.Locale;

public class App extends Application {
	
	/**
	 * Null until onCreate assigns it, so static callers such as ApiCallback need the Application
	 * to have been created.
	 */
	private static App instance ;
	
	/**
	 * Comes from the saved "download_path" or the StorageUtils default, and is handed to every
	 * DownloadConfiguration built here.
	 */
	private File downloadDir ;
	
	private String versionName ;


	
	@Override
    public void onCreate() {
		
		super.onCreate();		
		Fabric.with(new Fabric.Builder(getApplicationContext()).kits(new Kit[]{new Crashlytics()}).debuggable(true).build());
		
		Logger.initialize(getApplicationContext());
		
		// initializovat facebook sdk
		FacebookSdk.sdkInitialize(getApplicationContext());
		AppEventsLogger.activateApp(this);		
		
		// zjistit version aplikace
		try {
			
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionName = pInfo.versionName ;
			
		} 
		catch (PackageManager.NameNotFoundException e) {
			
			// The fallback keeps versionName non-null when the package lookup fails.
			versionName = "Unknown";
			e.printStackTrace();
		}
		
		// Static callers of getInstance see null until this assignment.
		instance = this ;
		
		// nacist nastaveni downloadu
		if ( getPreferences().contains("download_path") ) {
			// The key can be present with a null value; that case falls back to the default
			// directory below.
			String path = getPreferences().getString("download_path", null) ;
			if ( path != null ) {
				downloadDir = new File(path);
			}
			else {
				downloadDir = StorageUtils.getDownloadDirectory() ;
			}
		}
		else {
			downloadDir = StorageUtils.getDownloadDirectory() ;
		}
		
		
		// make sure download folder exists
		if ( !downloadDir.exists() ) {
			// Creates the full path before DownloadManager is configured with it.
			downloadDir.mkdirs();
			downloadDir.mkdir();
		}
		
		// inicializovat downloader
		initDownloader();
		
	}
	
	
	public static App getInstance() {
		return instance ;
	}
	
	
	
	public SharedPreferences getPreferences() {
		// Every getter and setter reopens this file, which is named after the package, so a value
		// written with apply() is what the next read sees.
		return getSharedPreferences( getPackageName() , Context.MODE_PRIVATE);
	}
	
	
	/**
	 * Metoda pro intializaci nova nastaveni downloaderu
	 */
	public void initDownloader() {
		
		DownloadConfiguration config = new DownloadConfiguration();
		
		config.setThreadNum(getDownloadThreads());
		
		// pocet vlaken downloadu
		int availableThreads = getDownloadThreads() - getDownloadSlots() ;
		// With the defaults, 1 thread minus 10 slots is -9, which becomes 1. With 5 threads and 3
		// slots the result is 2 + 1 = 3.
		if ( availableThreads < 0 ) {
			availableThreads = 1;
		}
		else {
			availableThreads += 1;
		}
		
		config.setMaxThreadNum(availableThreads);

		
		config.setDownloadDir(downloadDir);
		
		
		// A cookie is set only for a logged-in user; otherwise requests carry no session hash.
		if (UserManager.getInstance().getUser() != null) {
			config.setCookie(String.format(Locale.getDefault(), "FASTSHARE=%s", UserManager.getInstance().getUser().getHash()));
		}
		
		// inicializovat nastaveni
		DownloadManager.getInstance().init(getApplicationContext(), config);
		
		// Covers a directory that arrives through setDownloadDir, which skips the check in
		// onCreate.
		if ( downloadDir != null && !downloadDir.exists() ) {
			downloadDir.mkdirs();
			downloadDir.mkdir();
		}
	}
	
	
	public File getDownloadDir() {
		return downloadDir;
	}
	
	public void setDownloadDir(File downloadDir) {
		
		// Storing the absolute path lets the next onCreate restore this directory.
		this.downloadDir = downloadDir;
		// ulozit do preferences
		getPreferences().edit().putString("download_path", downloadDir.getAbsolutePath()).apply();
		
		// reinicializovat downloader se spravnou cestou
		initDownloader();
	}
	
	public boolean isMostDownloadsVisible() {
		return getPreferences().getBoolean("most_downloads_visible", false);
	}
	
	public void setMostDownloadsVisible(boolean mostDownloadsVisible) {
		getPreferences().edit().putBoolean("most_downloads_visible", mostDownloadsVisible).apply();
	}
	
	public boolean isMobileDataDownloads() {
		return getPreferences().getBoolean("mobile_data_downloads", false);
	}
	
	public void setMobileDataDownloads(boolean useMobileData) {
		getPreferences().edit().putBoolean("mobile_data_downloads", useMobileData).apply();
	}
	
	public int getDownloadSlots() {
		// With the default of 10 slots and the default of 1 thread, initDownloader ends up with a
		// maximum of 1 thread.
		return getPreferences().getInt("download_slots", 10);
	}
	
	public void setDownloadSlots(int downloadSlots) {
		getPreferences().edit().putInt("download_slots", downloadSlots).apply();
	}
	
	public int getDownloadThreads() {
		return getPreferences().getInt("download_threads", 1);
	}
	
	public void setDownloadThreads(int downloadThreads) {
		getPreferences().edit().putInt("download_threads", downloadThreads).apply();
	}
	
	
}
