// Stand-in for the licence server, which can't be had here: it refuses every check, whatever
// the key and salt.
package com.google.android.vending.expansion.downloader.impl;

class LicenseServer {

	static boolean allowsAccess ( String packageName, String publicKey, byte[] salt ) {
		return false;
	}
}
