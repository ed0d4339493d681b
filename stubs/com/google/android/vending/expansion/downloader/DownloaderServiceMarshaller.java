// Part of a small replacement for the APK-expansion downloader library, which no registry serves
// here: only the members that the project calls.
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class DownloaderServiceMarshaller {

	// The service's only message: its replyTo is the client's messenger.
	public static IDownloaderService CreateProxy ( final Messenger service ) {
		return new IDownloaderService () {
			@Override
			public void onClientUpdated ( Messenger clientMessenger ) {
				Message msg = Message.obtain ();
				msg.replyTo = clientMessenger;
				try {
					service.send ( msg );
				} catch ( RemoteException e ) {
					e.printStackTrace ();
				}
			}
		};
	}
}
