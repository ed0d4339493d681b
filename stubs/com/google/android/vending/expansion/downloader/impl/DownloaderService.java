// Part of a small replacement for the APK-expansion downloader library, which no registry serves
// here: only the members that the project calls.
// The download itself is not written: the licence check comes first, and its server's stand-in
// refuses every check.
package com.google.android.vending.expansion.downloader.impl;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {

	// Carries the PendingIntent that reopens the app.
	public static final String EXTRA_PENDING_INTENT = "EPI";

	// How long a download paused for the network waits before the alarm starts it again.
	private static final long RETRY_DELAY_MS = 60 * 1000;

	private int mState;
	private Messenger mClient;

	// The client's messenger arrives as the replyTo of DownloaderServiceMarshaller's message.
	private final Messenger mMessenger = new Messenger ( new Handler ( Looper.getMainLooper (), msg -> {
		mClient = msg.replyTo;
		sendState ();
		return true;
	}));

	public abstract String getPublicKey ();

	public abstract byte[] getSALT ();

	public abstract String getAlarmReceiverClassName ();

	@Override
	public IBinder onBind ( Intent intent ) {
		return mMessenger.getBinder ();
	}

	@Override
	public int onStartCommand ( Intent intent, int flags, int startId ) {
		NetworkInfo network = (( ConnectivityManager ) getSystemService ( CONNECTIVITY_SERVICE )).getActiveNetworkInfo ();
		if ( network == null || !network.isConnected ()) {
			setState ( IDownloaderClient.STATE_PAUSED_NETWORK_UNAVAILABLE );
			Intent alarm = new Intent ().setClassName ( this, getAlarmReceiverClassName ());
			alarm.putExtras ( intent );
			(( AlarmManager ) getSystemService ( ALARM_SERVICE )).set ( AlarmManager.RTC_WAKEUP,
					System.currentTimeMillis () + RETRY_DELAY_MS,
					PendingIntent.getBroadcast ( this, 0, alarm, PendingIntent.FLAG_UPDATE_CURRENT ));
		}
		else if ( !LicenseServer.allowsAccess ( getPackageName (), getPublicKey (), getSALT ())) {
			setState ( IDownloaderClient.STATE_FAILED_UNLICENSED );
		}
		return START_NOT_STICKY;
	}

	private void setState ( int state ) {
		mState = state;
		sendState ();
	}

	private void sendState () {
		if ( mClient == null ) {
			return;
		}
		try {
			mClient.send ( Message.obtain ( null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0 ));
		} catch ( RemoteException e ) {
			e.printStackTrace ();
		}
	}
}
