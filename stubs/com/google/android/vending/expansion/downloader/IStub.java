// Part of a small replacement for the APK-expansion downloader library, which no registry serves
// here: only the members that the project calls.
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

/** The client's side of the connection to the download service. */
public interface IStub {
	Messenger getMessenger ();

	void connect ( Context c );

	void disconnect ( Context c );
}
