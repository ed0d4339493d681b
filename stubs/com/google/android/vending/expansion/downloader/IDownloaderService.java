// Part of a small replacement for the APK-expansion downloader library, which no registry serves
// here: only the members that the project calls.
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService {
	// Tells the service where to send its states from now on.
	void onClientUpdated ( Messenger clientMessenger );
}
