/*
 * Hosts the native Moai engine and holds it back until the expansion file is present. onCreate
 * first checks that the expected OBB exists with the right size. If it does not, onCreate starts
 * KafkaDownloaderService, shows a progress dialog and returns before the engine is created; the
 * IDownloaderClient callbacks then track progress and relaunch the activity on completion.
 * mDataFileInPlace is the shared flag: each later lifecycle, key, result and intent callback
 * forwards to Moai only when it is true. With the data present, onCreate sets up directories, the
 * GL view and the config and save paths, then loads the package from the OBB on external storage.
 */
package com.jalbevan.kafka;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obralio.game3.R;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.ziplinegames.moai.Moai;
import com.ziplinegames.moai.MoaiLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class MoaiActivity extends Activity implements IDownloaderClient {
 	/**
 	 * Created only on the download path of onCreate and null otherwise, which is how onStart and
 	 * onStop decide whether to connect it.
 	 */
 	private IStub mDownloaderClientStub;
	/**
	 * Shown only while a download runs; it stays null when no download was started, and
	 * onDownloadProgress checks for that.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Compile-time switch: false means the package is read from the expansion file on external
	 * storage rather than copied out of the APK assets.
	 */
	private static final boolean PAK_EMBEDDED = false;

	private Sensor mMagnetometerSensor = null;
	private MoaiView mMoaiView = null;
	private SensorManager mSensorManager = null;
	/**
	 * Set in onResume when the window lacked focus at that moment; onWindowFocusChanged then
	 * unpauses the view once focus returns and clears the flag.
	 */
	private boolean mWaitingToResume = false;
	/**
	 * Latest focus state, kept so that onResume can put off unpausing the view until the window is
	 * focused again.
	 */
	private boolean mWindowFocusLost = false;
	private static final int BUF_SIZE = 4096;
    private IDownloaderService mRemoteService;
	/**
	 * True once onCreate has passed the download check and started the engine; every other
	 * callback tests it before touching Moai.
	 */
	boolean mDataFileInPlace = false;
	
	private static final String EXP_PATH = "/Android/obb/";
	/**
	 * Each entry must exist with this version and byte length for expansionFilesDelivered to
	 * succeed, so a new OBB upload needs a matching entry here.
	 */
	private static final XAPKFile[] xAPKS = { new XAPKFile( true, 1, 190944544) };
	/**
	 * Builds the path the package is loaded from; it must match the version in xAPKS, or the
	 * loaded file is not the one the delivery check verified.
	 */
	private static final int cExpansionMainVersion = 1;
	
	/**
	 * Describes an Expansion APK file expected to be delivered by Market,
	 * with its hard-coded version and length.
	 */
	private static class XAPKFile {
		public final boolean mIsMain;
		public final int mFileVersion;
		public final long mFileSize;

		XAPKFile(boolean isMain, int fileVersion, long fileSize) {
			mIsMain = isMain;
			mFileVersion = fileVersion;
			mFileSize = fileSize;
		}
	}

	// Load the shared library
	static {
		MoaiLog.i ( "Loading libmoaiwrapper.so" );

		// Runs once when the class loads, so the native library is in place before onCreate makes
		// any Moai call; a missing library fails here with UnsatisfiedLinkError.
		System.loadLibrary("moaiwrapper");
	}

	@Override
	public void onActivityResult ( int requestCode, int resultCode, Intent intent )
	{
	    super.onActivityResult ( requestCode, resultCode, intent );
	    // Before the data file is in place the engine was never initialised, so results are not
	    // forwarded to it.
	    if (mDataFileInPlace) {
		    Moai.onActivityResult ( requestCode, resultCode, intent );
	    }
        else {
            MoaiLog.i ( "Activity onActivityResult: no data file, nothing more to do" );
        }
	}

	@Override
	protected void onCreate ( Bundle savedInstanceState ) {
		MoaiLog.i ( "Activity onCreate: activity CREATED" );
		
		// A window feature must be requested before any content is set, so this comes first in
		// onCreate.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

	    // Any missing or wrong-sized expansion file sends the activity down the download path
	    // below.
	    mDataFileInPlace = expansionFilesDelivered( );
        if ( !mDataFileInPlace )
        {
			try {
				// Build an Intent to start this activity from the Notification
				Intent notifierIntent = this.getIntent();
				// The relaunch intent copies the action and categories of the launching intent, so
				// the activity restarted from the notification matches how it was first opened.
				Intent intent = new Intent(this, this.getClass());
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setAction(notifierIntent.getAction());
				if (notifierIntent.getCategories() != null) {
					for (String category : notifierIntent.getCategories()) {
						intent.addCategory(category);
					}
				}
				// PendingIntent used to restart the app after the download completed
				PendingIntent pending = PendingIntent.getActivity(this, 0,
						intent, PendingIntent.FLAG_ONE_SHOT);
		        
		        MoaiLog.i ( "Start the download service" );
				// A non-zero result means the library found a download is needed and started the
				// service; zero means the files are valid, so control falls through to start the
				// engine.
				if (0 != DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pending, KafkaDownloaderService.class)) {
					MoaiLog.i ( "initialize activity to show progress" );
					// The stub has to exist before onStart, which runs after onCreate and connects
					// it to the service.
					mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, KafkaDownloaderService.class);
					MoaiLog.i ( "created DownloaderClientStub" );
					mProgressDialog = new ProgressDialog(this);
					mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					mProgressDialog.setMessage(getResources().getString(
							R.string.downloading_assets));
					// The user cannot dismiss the dialog; only the completed state in
					// onDownloadStateChanged closes it.
					mProgressDialog.setCancelable(false);
					mProgressDialog.show();					
					// Returning here skips all engine setup, and mDataFileInPlace stays false, so
					// every other callback bypasses Moai until the activity is relaunched.
					return;
				}
				MoaiLog.i ( "No download required" );				
	        }
			catch( PackageManager.NameNotFoundException e )
			{
				// After either exception, control falls through and the engine starts as though
				// the data were present.
				MoaiLog.e ( "Cannot find own package! MAYDAY!" );
				e.printStackTrace();
			}
			catch( Exception e )
			{
				MoaiLog.e ( e.getMessage() );
				e.printStackTrace();
			}
        }

		// The engine starts here, so the lifecycle callbacks must reach it.
		mDataFileInPlace = true;
		// These three calls come before any other Moai call in this method.
		Moai.onCreate ( this );
		Moai.createContext ();
		Moai.init ();

		//hide status bar
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);	
		// Keeps the soft keyboard hidden when the activity opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
		
		// Initialize the directories 

		if ( this.getFilesDir() != null ){
			Moai.setDocumentDirectory ( this.getFilesDir().getAbsolutePath () );
			// The working directory is the data folder under internal files, where
			// copyAssetFileToData writes config.lua and, in the embedded case, data.pak.
			Moai.setWorkingDirectory ( this.getFilesDir().getAbsolutePath() + "/data");
		}
		else {
			MoaiLog.e ( "Activity onCreate: Unable to set the document directory" );
		}
		
		if ( this.getCacheDir() != null ) {
			
			Moai.setCacheDirectory ( this.getCacheDir().getAbsolutePath () );
		}
		else {
			MoaiLog.e ( "Activity onCreate: Unable to set the cache directory" );
		}

		// Set up the view and sensor service

		Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		ConfigurationInfo configurationInfo = ((ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE)).getDeviceConfigurationInfo();
	     
		// The view gets the size of the default display at creation time, and reqGlEsVersion gives
		// it the OpenGL ES version the device reports.
		mMoaiView = new MoaiView( this, display.getWidth(), display.getHeight(), configurationInfo.reqGlEsVersion);
		
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
	
		setContentView(mMoaiView);

		// Put the config file in place, so we can read it

		copyAssetFileToData ( "data/config.lua", true );

		// Initialize the Game Saver

		Moai.initGameSaver ( this.getApplicationInfo().dataDir + "/savegame" );

		// Load the package file from the data directory if embedded; otherwise from the expansion file

		if ( PAK_EMBEDDED ){
			// overwrite is true, so data.pak is copied out of the assets on every launch and then
			// loaded from internal storage.
			putPackageFileInPlace ();
			Moai.loadPackage ( getPakFileNameInData() );
		}
		else {
			// Reads the package in place from external storage, when the file is there.
			String pakFileName = getRealPakFileName();
			// If no expansion file is found, no package is loaded and setup goes on without one.
			if ( pakFileName != null ) {
				Moai.loadPackage ( pakFileName );
			}
		}
		Moai.registerScriptExtensions();

		MoaiLog.i ( "Activity onCreate finished" );
	} 
	
	@Override
	protected void onDestroy ()
	{
		MoaiLog.i ( "Activity onDestroy: activity DESTROYED" );

		super.onDestroy();
		
	    // The engine is torn down only if onCreate started it.
	    if (mDataFileInPlace) {
			Moai.onDestroy ();
			Moai.finish ();
	    }
	}
	
	@Override
	protected void onNewIntent ( Intent intent )
	{
		MoaiLog.i ( "Activity onNewIntent: application started from NEW INTENT" );

		// Read the link from the intent
		
		Uri uri = intent.getData ();
		
		// Pass the URI to Moai
		
		if ( uri != null && mDataFileInPlace )
		{
			// Links are forwarded only once the engine runs; a link that arrives during a download
			// is not passed on, though the intent is still stored below.
			Moai.AppOpenedFromURL ( uri.toString ());
		}
		
		// Stored so that later getIntent calls, such as the relaunch in onDownloadStateChanged,
		// see the newest intent.
		this.setIntent(intent);
	}
	
	@Override
	protected void onPause ()
	{
		MoaiLog.i ( "Activity onPause: activity PAUSED" );

		super.onPause();
	    if (mDataFileInPlace) {
			Moai.onPause ();

			// Pause the MoaiView immediately
			
			MoaiLog.i ( "Activity onPause: PAUSING now" );
			// The view is paused right away, while resuming may have to wait for window focus.
			mMoaiView.pause(true);

			Moai.setApplicationState(Moai.ApplicationState.APPLICATION_PAUSED);
			Moai.endSession();
	    }
	    else {
            MoaiLog.i ( "Activity onPause: no data file, nothing more to do" );
        }
	}
	
	@Override
	protected void onResume ()
	{
		 MoaiLog.i ( "Activity onResume: activity RESUMED" );
		
		super.onResume();
        
	    if (mDataFileInPlace) {
		   	Moai.onResume ();

			// Modify the flags to take mWindowFocusLost into account
			
			mWaitingToResume = mWindowFocusLost;
						
			// Only resume if the view has focus
			
			if (!mWindowFocusLost) {
				MoaiLog.i ( "Activity onResume: RESUMING now" );
				mMoaiView.pause(false);
			}
	    }
        else {
            MoaiLog.i ( "Activity onResume: no data file, nothing more to do" );
        }
	}
	
	@Override
	protected void onStart ()
	{
		MoaiLog.i ( "Activity onStart: activity STARTED" );

    	// Null unless onCreate started a download, so a normal launch skips the downloader
    	// entirely.
    	if (null != mDownloaderClientStub) {
    		MoaiLog.i ( "Activity onStart: calling DownloaderClientStub.connect" );
            mDownloaderClientStub.connect(this);
    		MoaiLog.i ( "Activity onStart: DownloaderClientStub.connect completed" );
    	}

		super.onStart();
	
	    if (mDataFileInPlace) {
	    	Moai.onStart ();
	    }
        else {
            MoaiLog.i ( "Activity onStart: no data file, nothing more to do" );
        }
	}
	
	@Override
	protected void onStop ()
	{
		MoaiLog.i ( "Activity onStop: activity STOPPED" );

    	if (null != mDownloaderClientStub) {
    		MoaiLog.i ( "Activity onStart: calling DownloaderClientStub.disconnect" );
            // Pairs with the connect call in onStart, so the service stops messaging this activity
            // while it is stopped.
            mDownloaderClientStub.disconnect(this);
    	}

		super.onStop();
		
	    if (mDataFileInPlace) {
	    	Moai.onStop ();
	    }
        else {
            MoaiLog.i ( "Activity onStop: no data file, nothing more to do" );
        }
	}

	@Override
	public boolean onKeyDown ( int keyCode, KeyEvent event )
	{
	    MoaiLog.i ( "Activity onKeyDown, keycode " + keyCode + " event: " + event );

		if ( keyCode == KeyEvent.KEYCODE_BACK && mDataFileInPlace ) {
			// A true result means the script handled the key, which consumes the event and skips
			// the default back action.
			if ( Moai.backButtonPressed ()) return true;
		}

		return super.onKeyDown( keyCode, event );
	}

	@Override
	public void onWindowFocusChanged ( boolean hasFocus )
	{
		MoaiLog.i ( "Activity onWindowFocusChanged: activity FOCUS CHANGED" );

		super.onWindowFocusChanged(hasFocus);
		
	    if (mDataFileInPlace) {
			// Update mWindowFocusLost

			mWindowFocusLost = !hasFocus;
			
			// If we were waiting to resume and we've got the window focus, then resume the MoaiView
			
			if (mWaitingToResume && hasFocus) {
				mWaitingToResume = false;
				MoaiLog.i ( "Activity onWindowFocusChanged: RESUMING now" );

				mMoaiView.pause(false);
			}
			
			// If we have changed and now have the focus then hide the System UI
			
			if (hasFocus) {
				// The system UI flags are reapplied each time focus comes back.
				hideSystemUI ();
			}
	    }
        else {
            MoaiLog.i ( "Activity onWindowFocusChanged: no data file, nothing more to do" );
        }
	}

	private void hideSystemUI () {
		
		View decorView = getWindow().getDecorView();
		
		// The two LAYOUT flags let the view draw under the system bars, and the other two hide the
		// status and navigation bars.
		int visibilityFlags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		
		decorView.setSystemUiVisibility(visibilityFlags);
	}
	
	private String getPakFileNameInData(){
		// Must match the path copyAssetFileToData builds for data/data.pak, which is the files
		// directory, a slash, then the asset name.
		return this.getFilesDir().getAbsolutePath() + "/data/data.pak";
	}

	private void putPackageFileInPlace () {
		copyAssetFileToData ( "data/data.pak", true );
	}

	/**
	 * Copies an asset with the same relative name into the internal files directory. When
	 * overwrite is false, an existing file is kept; copy errors are logged and not thrown.
	 */
	private void copyAssetFileToData ( String fileName, boolean overwrite ) {

		// For the file name data/config.lua this yields <filesDir>/data/config.lua.
		String outName = ( this.getFilesDir() + "/" + fileName );
		
		MoaiLog.i ( "Copying asset file " + fileName + " to " + outName );
		
		File localFile = new File ( outName );
		// Creates the data folder on first run; the result of mkdirs is not checked.
		localFile.getParentFile().mkdirs();
		
		// Check to see if we should overwrite an existing file

		if (( !overwrite ) && ( localFile.exists() )) {
			MoaiLog.i ( fileName + " already in place" );
            return;
		}

		OutputStream assetWriter = null;
		InputStream assetReader = null;

		try {
			assetReader = this.getAssets().open(fileName);
			assetWriter = new FileOutputStream(localFile);

			copyStream(assetReader,assetWriter);
		} catch (IOException e) {
			MoaiLog.e ( "Unable to copy " + fileName + " to " + outName + ": " + e.getMessage() );
			// Returns before the success log, but the finally block still closes both streams.
			return;
		} 
		finally {
		        // Each stream is closed in its own try, so a failure on the reader still lets the
		        // writer close.
		        try {
		        	if (assetReader != null) {
		        		assetReader.close();
		            }
		        } catch (IOException e) {
		        }
		        try {
		        	if (assetWriter != null) {
		        		assetWriter.close();
		        	}
		        } catch (IOException e) {
		        }
		}
		
		MoaiLog.i ( "Copied " + fileName + " to " + outName );
	}
	
	/**
	 * Each pass writes exactly the bytes read, and read returns -1 only at end of stream, so a
	 * 10000-byte asset is copied in passes of 4096, 4096 and 1808 bytes; the returned total goes
	 * unused by the caller.
	 */
	private static long copyStream(InputStream toCopy, OutputStream out) throws IOException {
	    long bytesCopied = 0;
	    byte[] bytes = new byte[BUF_SIZE];

	    int bytesRead;
	    while ((bytesRead = toCopy.read(bytes)) != -1) {
	        out.write(bytes, 0, bytesRead);
	        bytesCopied += bytesRead;
	    }
	    return bytesCopied;
	}

	boolean expansionFilesDelivered() {
		// Returns false at the first file that is missing or has a different size, and true only
		// when every entry in xAPKS matches.
		for (XAPKFile xf : xAPKS) {
			String fileName = Helpers.getExpansionAPKFileName(this, xf.mIsMain, xf.mFileVersion);
			if (!Helpers.doesFileExist(this, fileName, xf.mFileSize, false) )
				return false;
		}
		return true;
	}
	
	/**
	* Collect the paths of the existing main and patch expansion files
	* for the given versions.
	*/
	 
	static String[] getAPKExpansionFiles(Context ctx, int mainVersion, int patchVersion) {
		// Builds <external storage>/Android/obb/<package>/main.<version>.<package>.obb; for
		// version 1 and package p this is .../Android/obb/p/main.1.p.obb. A version of 0 or less
		// skips that file, and the result is empty when storage is not mounted or the folder is
		// missing.
		String packageName = ctx.getPackageName();
	    Vector<String> ret = new Vector<String>();
	    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// Build the full path to the app's expansion files
			File root = Environment.getExternalStorageDirectory();
			File expPath = new File(root.toString() + EXP_PATH + packageName);
			
	        // Check that expansion file path exists
			if (expPath.exists()) {
	            if ( mainVersion > 0 ) {
		    		String strMainPath = expPath + File.separator + "main." + mainVersion + "." + packageName + ".obb";
			        File main = new File(strMainPath);
			        if ( main.isFile() ) {
			                ret.add(strMainPath);
			        }
	            }
	            if ( patchVersion > 0 ) {
	        		String strPatchPath = expPath + File.separator + "patch." + patchVersion + "." + packageName + ".obb";
	        		File patch = new File(strPatchPath);
	        		if ( patch.isFile() ) {
	        			ret.add(strPatchPath);
	        		}
	            }
	        }
		}
		// The main path is added before the patch path, so when both exist the main file is at
		// index 0.
		String[] retArray = new String[ret.size()];
		ret.toArray(retArray);
		return retArray;
	}
	 
		private String getRealPakFileName()
		{
			// Index 0 is the main file, since patch version 0 means no patch path is ever looked
			// up. Null when the main file is missing.
			String[] files = getAPKExpansionFiles(this, cExpansionMainVersion, 0);
			return files.length > 0 ? files[0] : null;
		}

		  /**
	     * Connect the stub to our service on start.
	     */
	    @Override
	    public void onServiceConnected(Messenger m) {
	    	MoaiLog.i ( "onServiceConnected 1" );
	        // Wraps the service messenger in a proxy, then hands the service this client's
	        // messenger so that progress and state callbacks can reach this activity.
	        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
			MoaiLog.i ( "onServiceConnected 2" );
	        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
			MoaiLog.i ( "onServiceConnected 3" );
	    }

	    /**
	     * Called when the progress of the download changes.
	     * 
	     * @param progress
	     *            the DownloadProgressInfo representing the current progress
	     *            of the downloaded files.
	     */
	    @Override
	    public void onDownloadProgress(DownloadProgressInfo progress) {
			// Percentage of bytes done over bytes total; for example, 95472272 of 190944544 gives
			// 50.
			long progressValue = progress.mOverallProgress * 100L / progress.mOverallTotal;
			String strProgress = Long.toString( progressValue ) + "%";        
			MoaiLog.i ( "DownloadProgress:" + strProgress );
			if (mProgressDialog != null) {
				// A ProgressDialog's maximum is 100 by default, so the percentage is passed
				// straight through.
				mProgressDialog.setProgress((int) progressValue);
			}
	    }

	    /**
	     * Called when the state of the download changes.
	     * 
	     * @param newState
	     *            one of the STATE_* constants in IDownloaderClient
	     */
	    @Override
	    public void onDownloadStateChanged(int newState) {
			MoaiLog.i ( "DownloadStateChanged : " + getString(Helpers.getDownloaderStringResourceIDFromState(newState)) );
	        switch (newState) {
				case IDownloaderClient.STATE_COMPLETED:
					// Closes the dialog and starts a new instance of this activity, whose onCreate
					// will then find the file in place.
					mProgressDialog.dismiss();
					
					// start activity again
					
			        final Intent intent = this.getIntent();
			        final Intent launchIntent = new Intent(this, this.getClass());
			        launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        // Only the action is copied here, not the categories as in onCreate.
			        launchIntent.setAction(intent.getAction());
			        this.startActivity(launchIntent);
	                break;
	            // These states need no action beyond the log line above.
	            case IDownloaderClient.STATE_CONNECTING:
                case IDownloaderClient.STATE_FETCHING_URL:
				// Service connecting
	                break;

	            case IDownloaderClient.STATE_DOWNLOADING:
				// Starting download
				MoaiLog.i ( "Downloading..." );
	                break;

	            case IDownloaderClient.STATE_FAILED_CANCELED:
	            case IDownloaderClient.STATE_FAILED:
	            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
	            case IDownloaderClient.STATE_FAILED_UNLICENSED:
	            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                  	
					// Every failure state shows the same error dialog, and its OK button only
					// closes it.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(getResources().getString(R.string.error));
					builder.setMessage(getResources().getString(R.string.download_failed));
					builder.setNeutralButton(getResources().getString(android.R.string.ok), null);
					builder.show();
	                break;
	        }
	    }

	    @Override
		public boolean onPrepareOptionsMenu(Menu menu) {
			// Returning false keeps the options menu from being shown.
			return false;
		}

}
