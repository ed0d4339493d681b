// Part of a small replacement for the APK-expansion downloader library, which no registry serves
// here: only the members that the project calls.
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo {
	public long mOverallTotal;
	public long mOverallProgress;

	public DownloadProgressInfo ( long overallTotal, long overallProgress ) {
		mOverallTotal = overallTotal;
		mOverallProgress = overallProgress;
	}
}
