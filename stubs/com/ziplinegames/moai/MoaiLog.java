// Stand-in for the Moai engine's log, which can't be had here: writes to android.util.Log.
package com.ziplinegames.moai;

import android.util.Log;

public class MoaiLog {

	public static final String TAG = "MoaiLog";

	public static void e ( String message ) {
		Log.e ( TAG, String.valueOf ( message ));
	}

	public static void i ( String message ) {
		Log.i ( TAG, message );
	}
}
