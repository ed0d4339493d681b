package com.jalbevan.kafka;

import android.content.Context;
import android.opengl.GLSurfaceView;

import com.ziplinegames.moai.Moai;
import com.ziplinegames.moai.MoaiLog;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The game's surface: sized to the display, with an OpenGL ES 2 context where the device has
 * one, and a renderer that drives the Moai engine.
 */
public class MoaiView extends GLSurfaceView {

	public MoaiView ( Context context, int width, int height, int glesVersion ) {
		super ( context );
		Moai.setScreenSize ( width, height );
		if ( glesVersion >= 0x20000 ) {
			setEGLContextClientVersion ( 2 );
		}
		setRenderer ( new MoaiRenderer ());
	}

	// True stops rendering at once; false starts it again.
	public void pause ( boolean paused ) {
		MoaiLog.i ( "MoaiView pause " + paused );
		if ( paused ) {
			onPause ();
		}
		else {
			onResume ();
		}
	}

	private static class MoaiRenderer implements GLSurfaceView.Renderer {

		@Override
		public void onSurfaceCreated ( GL10 gl, EGLConfig config ) {
			Moai.detectGraphicsContext ();
		}

		@Override
		public void onSurfaceChanged ( GL10 gl, int width, int height ) {
			Moai.setScreenSize ( width, height );
		}

		@Override
		public void onDrawFrame ( GL10 gl ) {
			Moai.update ();
			Moai.render ();
		}
	}
}
