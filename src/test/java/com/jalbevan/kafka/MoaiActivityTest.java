package com.jalbevan.kafka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.View;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.ziplinegames.moai.MoaiLog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith ( RobolectricTestRunner.class )
public class MoaiActivityTest {

	// A file of this length starts the engine and one byte less starts the download, so the
	// activity takes it as the main file's size.
	private static final long MAIN_SIZE = 190944544L;

	static File placeMainFile ( long size ) throws IOException {
		File main = StartApp.mainExpansionFile ();
		// Mode "rw" creates the file when absent, and setLength gives it the length without
		// writing content, which is all the size check reads.
		try ( RandomAccessFile file = new RandomAccessFile ( main, "rw" )) {
			file.setLength ( size );
		}
		return main;
	}

	// What the engine stand-in and MoaiView were asked to do, in order.
	static List<String> engineCalls () {
		return ShadowLog.getLogsForTag ( MoaiLog.TAG ).stream ().map ( item -> item.msg )
				.filter ( msg -> msg.startsWith ( "Moai" )).collect ( Collectors.toList ());
	}

	@Test
	public void startsTheEngineWhenTheMainFileIsInPlace () throws Exception {
		File main = placeMainFile ( MAIN_SIZE );
		MoaiActivity activity = StartApp.launch ( StartApp.launcherIntent ()).get ();

		String files = activity.getFilesDir ().getAbsolutePath ();
		List<String> calls = engineCalls ();
		// subList(1, 6) compares entries 1 to 5, so whatever is logged first is not checked.
		assertEquals ( Arrays.asList ( "Moai.createContext[]", "Moai.init[]", "Moai.setDocumentDirectory[" + files + "]",
				"Moai.setWorkingDirectory[" + files + "/data]",
				"Moai.setCacheDirectory[" + activity.getCacheDir ().getAbsolutePath () + "]" ), calls.subList ( 1, 6 ));
		assertTrue ( shadowOf ( activity ).getContentView () instanceof MoaiView );
		// The asset is expected to be copied under the files directory, the same directory the
		// working directory points into.
		try ( InputStream asset = activity.getAssets ().open ( "data/config.lua" )) {
			assertEquals ( new String ( asset.readAllBytes ()), Files.readString ( new File ( files, "data/config.lua" ).toPath ()));
		}
		// If initGameSaver was never logged, saver is -1 and the check below compares the first
		// two calls, which can't match, so the test still fails.
		int saver = calls.indexOf ( "Moai.initGameSaver[" + activity.getApplicationInfo ().dataDir + "/savegame]" );
		assertEquals ( Arrays.asList ( "Moai.loadPackage[" + main + "]", "Moai.registerScriptExtensions[]" ),
				calls.subList ( saver + 1, saver + 3 ));
		// With the file in place, no download service is started.
		assertNull ( shadowOf ( activity ).getNextStartedService ());
	}

	@Test
	public void startsTheDownloadWithoutTheFileOrWithOneOfAnotherSize () throws Exception {
		// -1 stands for no file at all; MAIN_SIZE - 1 stands for a file one byte short.
		for ( long size : new long[] { -1, MAIN_SIZE - 1 }) {
			File main = size < 0 ? StartApp.mainExpansionFile () : placeMainFile ( size );
			Activity activity = Robolectric.buildActivity ( MoaiActivity.class, StartApp.launcherIntent ()).create ().get ();

			Intent service = shadowOf ( activity ).getNextStartedService ();
			assertEquals ( KafkaDownloaderService.class.getName (), service.getComponent ().getClassName ());
			PendingIntent reopen = service.getParcelableExtra ( DownloaderService.EXTRA_PENDING_INTENT );
			assertTrue ( shadowOf ( reopen ).isActivityIntent ());
			assertEquals ( MoaiActivity.class.getName (), shadowOf ( reopen ).getSavedIntent ().getComponent ().getClassName ());
			ProgressDialog dialog = ( ProgressDialog ) ShadowAlertDialog.getLatestAlertDialog ();
			assertTrue ( dialog.isShowing ());
			assertFalse ( shadowOf ( dialog ).isCancelable ());
			assertEquals ( "Downloading assets", shadowOf ( dialog ).getMessage ());
			// The short file stays on disk, and no file is made where none was.
			assertEquals ( size >= 0, main.exists ());
		}
		assertEquals ( Arrays.asList (), engineCalls ());
	}

	@Test
	public void downloadStatusReachesThePlayer () throws Exception {
		ActivityController<MoaiActivity> controller = StartApp.launch ( StartApp.launcherIntent ());
		MoaiActivity activity = controller.get ();
		// The progress dialog is the first one shown; the error dialog comes after it.
		ProgressDialog progress = ( ProgressDialog ) ShadowAlertDialog.getShownDialogs ().get ( 0 );

		// The service learnt the client's messenger on start and sent it the licence refusal.
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog ();
		assertEquals ( "Error", shadowOf ( error ).getTitle ());
		assertEquals ( "Download failed", shadowOf ( error ).getMessage ());

		// Behind the licence, as the service would send them.
		Field stub = MoaiActivity.class.getDeclaredField ( "mDownloaderClientStub" );
		stub.setAccessible ( true );
		Messenger client = (( IStub ) stub.get ( activity )).getMessenger ();
		Message message = Message.obtain ( null, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS );
		message.getData ().putLong ( DownloaderClientMarshaller.PARAM_OVERALL_TOTAL, MAIN_SIZE );
		// Half of MAIN_SIZE: 95472272 of 190944544 gives the progress of 50 checked below.
		message.getData ().putLong ( DownloaderClientMarshaller.PARAM_OVERALL_PROGRESS, 95472272L );
		client.send ( message );
		shadowOf ( Looper.getMainLooper ()).idle ();
		assertEquals ( 50, progress.getProgress ());

		// Placed before the completed state so that the relaunch finds the file.
		placeMainFile ( MAIN_SIZE );
		client.send ( Message.obtain ( null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED,
				IDownloaderClient.STATE_COMPLETED, 0 ));
		shadowOf ( Looper.getMainLooper ()).idle ();
		assertFalse ( progress.isShowing ());
		Intent relaunch = shadowOf ( activity ).getNextStartedActivity ();
		// The activity asks to be relaunched with CLEAR_TOP instead of starting the engine itself,
		// as the empty log after this shows.
		assertEquals ( Intent.FLAG_ACTIVITY_CLEAR_TOP, relaunch.getFlags () & Intent.FLAG_ACTIVITY_CLEAR_TOP );
		assertEquals ( Arrays.asList (), engineCalls ());
		StartApp.launch ( relaunch );
		assertTrue ( engineCalls ().contains ( "Moai.registerScriptExtensions[]" ));

		controller.stop ();
		// Stopping the activity is expected to unbind the stub's connection exactly once.
		assertEquals ( 1, shadowOf ( RuntimeEnvironment.getApplication ()).getUnboundServiceConnections ().size ());
	}

	// Pauses, resumes without focus until focus returns twice, and then goes through the rest.
	private static void followTheActivity ( ActivityController<MoaiActivity> controller ) {
		MoaiActivity activity = controller.get ();
		controller.pause ().windowFocusChanged ( false ).resume ();
		// Resuming without window focus must leave the view paused; the expected log holds only
		// one "MoaiView pause false" although focus comes back twice.
		assertFalse ( engineCalls ().contains ( "MoaiView pause false" ));
		controller.windowFocusChanged ( true ).windowFocusChanged ( false ).windowFocusChanged ( true );
		activity.onKeyDown ( KeyEvent.KEYCODE_BACK, new KeyEvent ( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ));
		// The menu key is expected to reach no engine call: the expected list shows nothing
		// between the back key and the URL.
		activity.onKeyDown ( KeyEvent.KEYCODE_MENU, new KeyEvent ( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU ));
		controller.newIntent ( new Intent ( Intent.ACTION_VIEW, Uri.parse ( "game3://level/2" )));
		activity.onActivityResult ( 1, Activity.RESULT_OK, null );
		assertFalse ( activity.onPrepareOptionsMenu ( null ));
		controller.stop ().destroy ();
	}

	@Test
	public void theRunningGameFollowsTheActivity () throws Exception {
		// First without the file where the service can't be found, so that no download starts and
		// onCreate goes on to start the engine; then with the file in place.
		Application app = RuntimeEnvironment.getApplication ();
		// The marshaller's getServiceInfo lookup is what fails here.
		shadowOf ( app.getPackageManager ()).removeService ( new ComponentName ( app, KafkaDownloaderService.class ));
		for ( boolean inPlace : new boolean[] { false, true }) {
			if ( inPlace ) {
				placeMainFile ( MAIN_SIZE );
			}
			ActivityController<MoaiActivity> controller = StartApp.launch ( StartApp.launcherIntent ());
			// Only the run with the file loads the package; both runs get the same lifecycle calls
			// afterwards.
			assertEquals ( inPlace, engineCalls ().stream ().anyMatch ( call -> call.startsWith ( "Moai.loadPackage" )));
			int hidden = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			// Both bits must be set, whatever other visibility flags are.
			assertEquals ( hidden, controller.get ().getWindow ().getDecorView ().getSystemUiVisibility () & hidden );
			// Clearing the log leaves only the calls made by followTheActivity for the comparison
			// below.
			ShadowLog.clear ();

			followTheActivity ( controller );
			// Both runs, with or without a package loaded, must give this same sequence.
			assertEquals ( Arrays.asList ( "Moai.onPause[]", "MoaiView pause true", "Moai.setApplicationState[APPLICATION_PAUSED]",
					"Moai.endSession[]", "Moai.onResume[]", "MoaiView pause false", "Moai.backButtonPressed[]",
					"Moai.AppOpenedFromURL[game3://level/2]", "Moai.onActivityResult[1, -1, null]", "Moai.onStop[]",
					"Moai.onDestroy[]", "Moai.finish[]" ), engineCalls ());
		}
	}

	@Test
	public void withoutTheDataFileTheActivitySkipsTheEngine () throws Exception {
		// Here the service is found and the file is missing, so the download starts and the
		// activity's lifecycle makes no engine or view call.
		followTheActivity ( StartApp.launch ( StartApp.launcherIntent ()));
		assertEquals ( Arrays.asList (), engineCalls ());
	}
}
