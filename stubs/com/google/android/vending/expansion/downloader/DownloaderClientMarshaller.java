// Part of a small replacement for the APK-expansion downloader library, which no registry serves
// here: only the members that the project calls.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class DownloaderClientMarshaller {

	// What the service sends to a client's messenger: a state in arg1, or progress in the data.
	public static final int MSG_ONDOWNLOADSTATE_CHANGED = 1;
	public static final int MSG_ONDOWNLOADPROGRESS = 2;
	public static final String PARAM_OVERALL_TOTAL = "overallTotal";
	public static final String PARAM_OVERALL_PROGRESS = "overallProgress";

	/**
	 * Starts the service with the PendingIntent that reopens the app. No licence answer is ever
	 * stored, so a check, and with it the service, is always required: the answer is nonzero.
	 */
	public static int startDownloadServiceIfRequired ( Context context, PendingIntent notificationClient,
			Class<?> serviceClass ) throws NameNotFoundException {
		// Throws when the manifest doesn't declare the service.
		context.getPackageManager ().getServiceInfo ( new ComponentName ( context, serviceClass ), 0 );
		Intent intent = new Intent ( context, serviceClass );
		intent.putExtra ( DownloaderService.EXTRA_PENDING_INTENT, notificationClient );
		context.startService ( intent );
		return 1;
	}

	// The alarm's intent carries the PendingIntent that the first start was given.
	public static int startDownloadServiceIfRequired ( Context context, Intent notificationClient,
			Class<?> serviceClass ) throws NameNotFoundException {
		PendingIntent pending = notificationClient.getParcelableExtra ( DownloaderService.EXTRA_PENDING_INTENT );
		return startDownloadServiceIfRequired ( context, pending, serviceClass );
	}

	public static IStub CreateStub ( final IDownloaderClient client, final Class<?> serviceClass ) {
		return new IStub () {
			private final Messenger mMessenger = new Messenger ( new Handler ( Looper.getMainLooper (), msg -> {
				if ( msg.what == MSG_ONDOWNLOADPROGRESS ) {
					Bundle data = msg.getData ();
					client.onDownloadProgress ( new DownloadProgressInfo ( data.getLong ( PARAM_OVERALL_TOTAL ),
							data.getLong ( PARAM_OVERALL_PROGRESS )));
				}
				else {
					client.onDownloadStateChanged ( msg.arg1 );
				}
				return true;
			}));

			private final ServiceConnection mConnection = new ServiceConnection () {
				@Override
				public void onServiceConnected ( ComponentName name, IBinder service ) {
					client.onServiceConnected ( new Messenger ( service ));
				}

				@Override
				public void onServiceDisconnected ( ComponentName name ) {
				}
			};

			@Override
			public Messenger getMessenger () {
				return mMessenger;
			}

			@Override
			public void connect ( Context c ) {
				c.bindService ( new Intent ( c, serviceClass ), mConnection, Context.BIND_AUTO_CREATE );
			}

			@Override
			public void disconnect ( Context c ) {
				c.unbindService ( mConnection );
			}
		};
	}
}
