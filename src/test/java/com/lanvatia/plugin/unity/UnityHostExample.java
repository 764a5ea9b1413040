/*
 * A single test with no assertions that drives the plug-in in the order a game would and prints
 * what happens. It waits for MainActivity's unpacking flag, sends a batch of calls from the Unity
 * thread, then prints the answers to queries. After tearing the activity down, it repeats a
 * shorter sequence with LanvatiaLight, which keeps a differently named unpacking flag in the same
 * preferences file.
 */
package com.lanvatia.plugin.unity;

import static com.lanvatia.plugin.unity.UnityThread.call;
import static com.lanvatia.plugin.unity.UnityThread.run;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.lanvatia.plugin.unity.light.LanvatiaLight;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: plays the hosts' part around the plug-in. Robolectric, as Android, launches MainActivity;
 * then a Unity script calls it from Unity's thread, and later drives LanvatiaLight over an activity of
 * its own. Log lines (tag "Unity" shows what reaches the game) and the queries' answers go to stdout.
 * Run: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	/**
	 * Prints one query with its answer, so the output reads like a script's trace.
	 */
	private static void print(String query, Object answer) {
		System.out.println("Unity script: " + query + " = " + answer);
	}

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// Waits until the unpacking flag is false, exactly as MainActivityTest's launch does.
		UnityThread.idleUntil(() -> !activity.getSharedPreferences("com.lanvatia.plugin.unity", Context.MODE_PRIVATE)
				.getBoolean("com.lanvatia.plugin.unity.SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES", true));
		// fileList gives the top-level names in the internal files directory.
		System.out.println("Unpacked: " + String.join(", ", activity.fileList()));

		run(() -> {
			activity.setGameObjectForCallback("Game");
			activity.setOfferwallReadyListener();
			activity.setStickeezReadyListener();
			activity.showOfferwall();
			activity.showOfferwall(true);
			activity.refreshOffers();
			activity.openUrl("https://example.com/offers", true);
			activity.setWidgetTextProperty("w1", "MAIN_TEXT", "Coins");
			activity.setWidgetIconResource("w1", "app_icon");
			activity.showWidget("w1");
			activity.setEmphasizedWidget("w1");
			activity.openSliderMenu(true);
		});
		// call runs the query on a fresh Unity thread and returns its answer once that thread is
		// done.
		print("isOfferwallReady()", call(activity::isOfferwallReady));
		print("isSliderMenuOpen()", call(activity::isSliderMenuOpen));
		print("getWidgetTextProperty(w1, MAIN_TEXT)", call(() -> activity.getWidgetTextProperty("w1", "MAIN_TEXT")));
		run(() -> {
			activity.closeSliderMenu(true);
			activity.hideWidget("w1");
			activity.showStickee();
		});
		print("isStickeeReady()", call(activity::isStickeeReady));
		print("isStickeeShowing()", call(activity::isStickeeShowing));
		print("isStickeeShowingOffers()", call(activity::isStickeeShowingOffers));
		run(() -> activity.hideStickee());
		print("isStickeeShowing()", call(activity::isStickeeShowing));

		// No idle follows the broadcast here. It is delivered when the next run serves the main
		// looper.
		activity.sendBroadcast(new Intent("com.ironsource.mcslidermenu.MCWidgetCallbackAction").putExtra("callbackId", "w1"));
		run(() -> activity.showOfferwallOnExit(true));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		System.out.println("Back key with the exit offerwall: finishing=" + activity.isFinishing());
		// Tears the activity down before the LanvatiaLight part, which needs no MainActivity.
		controller.pause().stop().destroy();

		// LanvatiaLight: a Unity script creates it over Unity's own activity.
		Activity unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
		// LanvatiaLight is expected to find its activity through this field, so the field is set
		// before any call.
		UnityPlayer.currentActivity = unityActivity;
		LanvatiaLight light = new LanvatiaLight();
		run(() -> {
			light.setGameObjectForCallback("Game");
			// Per LanvatiaLightTest, a log level of 0 gives DEBUG and 1 gives PRODUCTION.
			light.init("YOUR_DEV_HASH", 0);
			light.addOnOfferwallReadyListener();
			light.showOfferwall();
			light.showOfferwall(true);
		});
		print("LanvatiaLight isOfferwallReady()", call(light::isOfferwallReady));
		run(() -> light.openUrl("https://example.com/offers", false));
		// This key differs from MainActivity's. It reads true, the default, until LanvatiaLight
		// has written false after copying.
		System.out.println("LanvatiaLight needs to copy preloader.zip again: " + unityActivity.getSharedPreferences("com.lanvatia.plugin.unity",
				Context.MODE_PRIVATE).getBoolean("com.lanvatia.plugin.unity.SHARED_PREFS_KEY_FALLBACK_FILES", true));
	}
}
