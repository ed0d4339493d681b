// Part of a small replacement for the APK-expansion downloader library, which no registry serves
// here: only the members that the project calls.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

/**
 * What the download service tells the app: its state, its progress, and, on connecting, the
 * service's messenger.
 */
public interface IDownloaderClient {
	// Helpers.getDownloaderStringResourceIDFromState reads these as indexes, in this order.
	int STATE_FETCHING_URL = 1;
	int STATE_CONNECTING = 2;
	int STATE_DOWNLOADING = 3;
	int STATE_COMPLETED = 4;
	int STATE_PAUSED_NETWORK_UNAVAILABLE = 5;
	int STATE_FAILED_UNLICENSED = 6;
	int STATE_FAILED_FETCHING_URL = 7;
	int STATE_FAILED_SDCARD_FULL = 8;
	int STATE_FAILED_CANCELED = 9;
	int STATE_FAILED = 10;

	void onServiceConnected ( Messenger m );

	void onDownloadStateChanged ( int newState );

	void onDownloadProgress ( DownloadProgressInfo progress );
}
