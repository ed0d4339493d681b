// Part of a small replacement for the APK-expansion downloader library, which no registry serves
// here: only the members that the project calls.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Environment;

import com.obralio.game3.R;

import java.io.File;

public class Helpers {

	// Indexed by the IDownloaderClient states, which number from 1 in this order.
	private static final int[] STATE_STRINGS = { R.string.state_unknown, R.string.state_fetching_url,
			R.string.state_connecting, R.string.state_downloading, R.string.state_completed,
			R.string.state_paused_network_unavailable, R.string.state_failed_unlicensed,
			R.string.state_failed_fetching_url, R.string.state_failed_sdcard_full,
			R.string.state_failed_cancelled, R.string.state_failed };

	// For example main.1.<package>.obb
	public static String getExpansionAPKFileName ( Context c, boolean mainFile, int versionCode ) {
		return ( mainFile ? "main." : "patch." ) + versionCode + "." + c.getPackageName () + ".obb";
	}

	/**
	 * True when the file is in <external storage>/Android/obb/<package>/ with exactly fileSize
	 * bytes. A file of another size is deleted only when deleteFileOnMismatch asks for it.
	 */
	public static boolean doesFileExist ( Context c, String fileName, long fileSize, boolean deleteFileOnMismatch ) {
		File file = new File ( Environment.getExternalStorageDirectory () + "/Android/obb/" + c.getPackageName (), fileName );
		if ( !file.exists ()) {
			return false;
		}
		if ( file.length () == fileSize ) {
			return true;
		}
		if ( deleteFileOnMismatch ) {
			file.delete ();
		}
		return false;
	}

	public static int getDownloaderStringResourceIDFromState ( int state ) {
		return ( state > 0 && state < STATE_STRINGS.length ) ? STATE_STRINGS[state] : R.string.state_unknown;
	}
}
