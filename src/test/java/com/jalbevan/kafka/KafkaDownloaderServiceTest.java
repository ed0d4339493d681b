package com.jalbevan.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.obralio.game3.R;
import com.ziplinegames.moai.MoaiLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith ( RobolectricTestRunner.class )
public class KafkaDownloaderServiceTest {

	private final Application app = RuntimeEnvironment.getApplication ();
	private final ConnectivityManager connectivity = app.getSystemService ( ConnectivityManager.class );
	// Taken when the fields are set, before @Before clears the network, so the first test can
	// bring the same network back.
	private final NetworkInfo network = connectivity.getActiveNetworkInfo ();
	private ServiceController<KafkaDownloaderService> service;
	private PendingIntent reopen;
	private Intent alarm;

	// With no network, MoaiActivity starts the download, the service pauses and sets its alarm.
	@Before
	public void startWithoutANetwork () {
		shadowOf ( connectivity ).setActiveNetworkInfo ( null );
		StartApp.mainExpansionFile ();
		ActivityController<MoaiActivity> activity = Robolectric.buildActivity ( MoaiActivity.class, StartApp.launcherIntent ()).create ();
		// Peeked, not taken, because runStartedService takes this same intent next; the second
		// test expects the restart to carry this PendingIntent.
		reopen = shadowOf ( app ).peekNextStartedService ().getParcelableExtra ( DownloaderService.EXTRA_PENDING_INTENT );
		service = StartApp.runStartedService ();
		// Comes after runStartedService, which registers the service's binder for binding, so a
		// bind made from here on reaches this service.
		activity.start ();
		// Messenger handlers run on the main looper, so neither the connection nor the state is
		// delivered until it idles.
		shadowOf ( Looper.getMainLooper ()).idle ();
		alarm = shadowOf ( shadowOf ( app.getSystemService ( AlarmManager.class )).getNextScheduledAlarm ().operation ).getSavedIntent ();
	}

	@Test
	public void pausesWithoutANetworkUntilTheAlarmAndIsRefusedWithOne () {
		assertTrue ( ShadowLog.getLogsForTag ( MoaiLog.TAG ).stream ().anyMatch ( item -> item.msg.equals (
				"DownloadStateChanged : " + app.getString ( R.string.state_paused_network_unavailable ))));
		assertEquals ( KafkaAlarmReceiver.class.getName (), alarm.getComponent ().getClassName ());

		shadowOf ( connectivity ).setActiveNetworkInfo ( network );
		service.startCommand ( 0, 2 );
		shadowOf ( Looper.getMainLooper ()).idle ();
		assertEquals ( "Download failed", shadowOf ( ShadowAlertDialog.getLatestAlertDialog ()).getMessage ());
	}

	@Test
	public void theAlarmStartsTheServiceAgain () {
		shadowOf ( app ).clearStartedServices ();
		new KafkaAlarmReceiver ().onReceive ( app, alarm );
		Intent restarted = shadowOf ( app ).getNextStartedService ();
		assertEquals ( KafkaDownloaderService.class.getName (), restarted.getComponent ().getClassName ());
		assertEquals ( reopen, restarted.getParcelableExtra ( DownloaderService.EXTRA_PENDING_INTENT ));
	}
}
