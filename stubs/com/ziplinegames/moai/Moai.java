// Stand-in for the Moai engine, which can't be had here and is not rebuilt: there is no native
// library and no script runs. Each call only logs its name and arguments through MoaiLog.
package com.ziplinegames.moai;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;

public class Moai {

	public enum ApplicationState {
		APPLICATION_PAUSED,
	}

	private static void log ( String name, Object... args ) {
		MoaiLog.i ( "Moai." + name + Arrays.toString ( args ));
	}

	public static void AppOpenedFromURL ( String url ) { log ( "AppOpenedFromURL", url ); }
	public static void createContext () { log ( "createContext" ); }
	public static void detectGraphicsContext () { log ( "detectGraphicsContext" ); }
	public static void endSession () { log ( "endSession" ); }
	public static void finish () { log ( "finish" ); }
	public static void init () { log ( "init" ); }
	public static void initGameSaver ( String path ) { log ( "initGameSaver", path ); }
	public static void loadPackage ( String path ) { log ( "loadPackage", path ); }
	public static void onActivityResult ( int requestCode, int resultCode, Intent intent ) { log ( "onActivityResult", requestCode, resultCode, intent ); }
	public static void onCreate ( Activity activity ) { log ( "onCreate", activity ); }
	public static void onDestroy () { log ( "onDestroy" ); }
	public static void onPause () { log ( "onPause" ); }
	public static void onResume () { log ( "onResume" ); }
	public static void onStart () { log ( "onStart" ); }
	public static void onStop () { log ( "onStop" ); }
	public static void registerScriptExtensions () { log ( "registerScriptExtensions" ); }
	public static void render () { log ( "render" ); }
	public static void setApplicationState ( ApplicationState state ) { log ( "setApplicationState", state ); }
	public static void setCacheDirectory ( String path ) { log ( "setCacheDirectory", path ); }
	public static void setDocumentDirectory ( String path ) { log ( "setDocumentDirectory", path ); }
	public static void setScreenSize ( int width, int height ) { log ( "setScreenSize", width, height ); }
	public static void setWorkingDirectory ( String path ) { log ( "setWorkingDirectory", path ); }
	public static void update () { log ( "update" ); }

	// No script takes the back key, so the activity's default handling applies.
	public static boolean backButtonPressed () {
		log ( "backButtonPressed" );
		return false;
	}
}
