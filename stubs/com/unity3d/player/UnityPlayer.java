/*
 * Stand-in for the Unity engine's player view, so that the plug-in runs without Unity. It draws
 * nothing and runs no game: each call is logged under the tag "Unity", and UnitySendMessage logs
 * gameObject.method(message), which is how a run sees what reaches the game.
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
	private static final String LOG_TAG = "Unity";

	/** Unity's activity, which plug-ins find here. */
	public static Activity currentActivity;

	public UnityPlayer(Context context) {
		super(context);
	}

	/** The player settings; empty, so callers' defaults apply. */
	public Bundle getSettings() {
		return new Bundle();
	}

	public void init(int glesMode, boolean trueColor8888) {
		Log.d(LOG_TAG, "init(" + glesMode + ", " + trueColor8888 + ")");
	}

	public void pause() {
		Log.d(LOG_TAG, "pause()");
	}

	public void resume() {
		Log.d(LOG_TAG, "resume()");
	}

	public void quit() {
		Log.d(LOG_TAG, "quit()");
	}

	public void configurationChanged(Configuration newConfig) {
		Log.d(LOG_TAG, "configurationChanged(" + newConfig + ")");
	}

	public void windowFocusChanged(boolean hasFocus) {
		Log.d(LOG_TAG, "windowFocusChanged(" + hasFocus + ")");
	}

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.d(LOG_TAG, gameObject + "." + method + "(" + message + ")");
	}
}
