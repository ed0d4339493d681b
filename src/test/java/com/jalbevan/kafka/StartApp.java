package com.jalbevan.kafka;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app under Robolectric, doing the device's part and no more: mounts external storage,
 * links -Dobb=FILE in as the main expansion file, launches MoaiActivity as a launcher tap does,
 * runs and binds the service that it starts, gives the window focus, and prints the log and each
 * dialog shown. Not named like a test, so "mvn test" leaves it out:
 * mvn -q test -Dtest=StartApp [-Dobb=FILE]
 */
@RunWith ( RobolectricTestRunner.class )
public class StartApp {

	@Test
	public void start () throws Exception {
		ShadowLog.stream = System.out;
		String obb = System.getProperty ( "obb" );
		File main = mainExpansionFile ();
		if ( obb != null ) {
			Files.createSymbolicLink ( main.toPath (), Paths.get ( obb ).toAbsolutePath ());
		}
		launch ( launcherIntent ());
		for ( Dialog dialog : ShadowDialog.getShownDialogs ()) {
			System.out.println ( "Dialog: " + shadowOf (( AlertDialog ) dialog ).getTitle () + " / "
					+ shadowOf (( AlertDialog ) dialog ).getMessage ());
		}
	}

	static Intent launcherIntent () {
		return new Intent ( Intent.ACTION_MAIN ).addCategory ( Intent.CATEGORY_LAUNCHER )
				.setFlags ( Intent.FLAG_ACTIVITY_NEW_TASK );
	}

	// Mounts external storage and names the main expansion file there, without making it.
	static File mainExpansionFile () {
		ShadowEnvironment.setExternalStorageState ( Environment.MEDIA_MOUNTED );
		File dir = new File ( Environment.getExternalStorageDirectory (), "Android/obb/com.obralio.game3" );
		dir.mkdirs ();
		return new File ( dir, "main.1.com.obralio.game3.obb" );
	}

	static ActivityController<MoaiActivity> launch ( Intent intent ) {
		ActivityController<MoaiActivity> controller = Robolectric.buildActivity ( MoaiActivity.class, intent ).create ();
		runStartedService ();
		return controller.start ().resume ().visible ().windowFocusChanged ( true );
	}

	// Robolectric neither runs a started service nor binds to it: both are done as a device would.
	static ServiceController<KafkaDownloaderService> runStartedService () {
		Application app = RuntimeEnvironment.getApplication ();
		Intent intent = shadowOf ( app ).getNextStartedService ();
		if ( intent == null ) {
			return null;
		}
		ServiceController<KafkaDownloaderService> service = Robolectric.buildService ( KafkaDownloaderService.class, intent )
				.create ().startCommand ( 0, 1 );
		shadowOf ( app ).setComponentNameAndServiceForBindService ( intent.getComponent (), service.get ().onBind ( intent ));
		return service;
	}
}
