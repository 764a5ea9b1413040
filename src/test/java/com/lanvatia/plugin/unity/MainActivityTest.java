package com.lanvatia.plugin.unity;

import static com.lanvatia.plugin.unity.UnityThread.call;
import static com.lanvatia.plugin.unity.UnityThread.logs;
import static com.lanvatia.plugin.unity.UnityThread.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.ironsource.mobilcore.CallbackResponse;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * needToCopy reads this flag with a default of true, so the flag counts as set until the
	 * activity writes false after a complete unpack.
	 */
	private static final String NEED_TO_COPY = "com.lanvatia.plugin.unity.SHARED_PREFS_KEY_NEED_TO_COPY_FALLBACK_FILES";

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	/** Starts MainActivity as Android does, lets its first-launch unpacking end, names the game object. */
	private void launch(String gameObject) throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		// The condition is checked between rounds of serving the main looper, so unpacking that
		// finishes on the main thread gets to run; this fails after 10 s if unpacking never
		// succeeds.
		UnityThread.idleUntil(() -> !needToCopy());
		// Runs on the Unity thread, as a game script would call it.
		run(() -> activity.setGameObjectForCallback(gameObject));
	}

	private boolean needToCopy() {
		SharedPreferences prefs = activity.getSharedPreferences("com.lanvatia.plugin.unity", Context.MODE_PRIVATE);
		return prefs.getBoolean(NEED_TO_COPY, true);
	}

	/**
	 * Unpacking writes into the app's internal files directory, so paths here are relative to it.
	 */
	private File file(String path) {
		return new File(activity.getFilesDir(), path);
	}

	@Test
	public void launchInitsMobileCoreAndHostsUnityView() throws Exception {
		launch("Game");
		// The token is only reported as set or not, and the three explicit units leave out
		// ALL_UNITS. Readiness therefore comes from OFFERWALL and STICKEEZ.
		assertTrue(logs("MobileCore").contains("init(token set=true, DEBUG, [OFFERWALL, SLIDER, STICKEEZ])"));
		// The layout id is looked up by name at run time, so the expected log line matches
		// whatever id the build assigned.
		assertTrue(logs("MobileCore").contains("setContentViewWithSlider(" + activity.getResources()
				.getIdentifier("activity_main", "layout", activity.getPackageName()) + ")"));
		ViewGroup layout = activity.findViewById(activity.getResources().getIdentifier("layout", "id", activity.getPackageName()));
		assertTrue(layout.getChildAt(0) instanceof UnityPlayer);
		ViewGroup root = (ViewGroup) layout.getParent();
		// The last child of the root is expected to be the view whose resource name is
		// "linearLayout".
		assertEquals("linearLayout", activity.getResources().getResourceEntryName(root.getChildAt(root.getChildCount() - 1).getId()));
		// Unity plug-ins find the hosting activity through this static field.
		assertSame(activity, UnityPlayer.currentActivity);
	}

	@Test
	public void firstLaunchUnpacksAssetsAndNextLaunchSkipsIt() throws Exception {
		launch("Game");
		assertTrue(file("offerwall_assets/offerwall.html").isFile());
		assertTrue(file("logo.txt").isFile());
		assertTrue(file("preloader.zip").isFile());
		assertTrue(file("preloader/pages/index.html").isFile());
		assertFalse(needToCopy());

		// logo.txt is deleted so that a second copy would show up. Its absence after the relaunch
		// proves the cleared flag makes unpacking skip.
		assertTrue(file("logo.txt").delete());
		controller.pause().stop().destroy();
		launch("Game");
		assertFalse(file("logo.txt").exists());
	}

	@Test
	public void failedUnpackingKeepsTheFlag() throws Exception {
		// AsyncTask work now runs inline when the task starts, so unpacking is over by the time
		// setup returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		controller = Robolectric.buildActivity(MainActivity.class);
		activity = controller.get();
		// A directory named preloader.zip blocks copying that asset. logo.txt is still copied, but
		// the flag stays true.
		assertTrue(file("preloader.zip").mkdirs());
		controller.setup();
		// The condition is true at once, so this only serves the main looper one more time.
		UnityThread.idleUntil(() -> true);
		assertTrue(file("logo.txt").isFile());
		assertTrue(needToCopy());

		// The preloader is copied, but a file named like its folder makes the extraction fail.
		assertTrue(file("preloader.zip").delete() && file("preloader").createNewFile());
		controller.pause().stop().destroy();
		// The activity field still holds the first, destroyed activity. That is enough for file
		// and needToCopy, which only use the app's files directory and preferences.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		UnityThread.idleUntil(() -> true);
		assertTrue(file("preloader.zip").isFile());
		assertTrue(needToCopy());
	}

	@Test
	public void offerwallAnswersReachTheGame() throws Exception {
		launch("Game");
		assertTrue(call(() -> activity.isOfferwallReady()));
		run(() -> {
			activity.showOfferwall();
			activity.showOfferwall(true);
		});
		assertEquals(2, logs("Unity").stream().filter("Game.OnConfirmation(OFFERWALL_QUIT)"::equals).count());
		run(() -> {
			activity.setOfferwallReadyListener();
			activity.refreshOffers();
		});
		assertEquals(2, logs("Unity").stream().filter("Game.OnOfferwallReady()"::equals).count());
	}

	@Test
	public void everyConfirmationTypeIsForwardedByName() throws Exception {
		launch("Game");
		for (CallbackResponse.TYPE type : CallbackResponse.TYPE.values()) {
			// Called straight from the test thread, as the SDK's callback would be. Each of the
			// six types must reach the game under its own name.
			activity.onConfirmation(type);
			assertTrue(type.name(), logs("Unity").contains("Game.OnConfirmation(" + type.name() + ")"));
		}
	}

	/**
	 * A full press is sent, key down then key up.
	 */
	private void pressBack() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backKeyShowsOfferwallOnExitAndItsAnswerFinishes() throws Exception {
		launch("Game");
		run(() -> activity.showOfferwallOnExit(true));
		pressBack();
		// forceShow is false on the exit path. The test then expects the QUIT answer to finish the
		// activity rather than reach the game.
		assertTrue(logs("MobileCore").contains("showOfferWall(forceShow=false) -> OFFERWALL_QUIT"));
		assertFalse(logs("Unity").contains("Game.OnConfirmation(OFFERWALL_QUIT)"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backKeyWithoutOfferwallOnExitShowsNothing() throws Exception {
		launch("Game");
		run(() -> activity.showOfferwallOnExit(false));
		pressBack();
		assertFalse(logs("MobileCore").stream().anyMatch(line -> line.startsWith("showOfferWall")));
	}

	@Test
	public void readyListenersReachTheGame() throws Exception {
		launch("Game");
		run(() -> {
			activity.setOfferwallReadyListener();
			activity.setStickeezReadyListener();
		});
		// The casing differs between the two method names, and the game must define them exactly
		// as written.
		assertTrue(logs("Unity").containsAll(Arrays.asList("Game.OnOfferwallReady()", "Game.onStickeezReady()")));
	}

	@Test
	public void openUrlStartsAView() throws Exception {
		launch("Game");
		run(() -> activity.openUrl("https://example.com/offers", true));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("https://example.com/offers"), started.getData());
	}

	@Test
	public void sliderMenuAndWidgets() throws Exception {
		launch("Game");
		run(() -> activity.openSliderMenu(true));
		assertTrue(call(() -> activity.isSliderMenuOpen()));
		run(() -> activity.toggleSliderMenu(false));
		assertFalse(call(() -> activity.isSliderMenuOpen()));
		run(() -> {
			// The property is given as a name and must match one of MAIN_TEXT, SECONDARY_TEXT or
			// BADGE_TEXT.
			activity.setWidgetTextProperty("w1", "BADGE_TEXT", "3");
			activity.showWidget("w1");
			activity.hideWidget("w1");
			activity.setEmphasizedWidget("w1");
			activity.setWidgetIconResource("w1", "app_icon");
		});
		assertEquals("3", call(() -> activity.getWidgetTextProperty("w1", "BADGE_TEXT")));
		// The icon is passed by drawable name and reaches the SDK as the resource id that
		// getIdentifier gives for it.
		assertTrue(logs("MobileCore").containsAll(Arrays.asList("showWidget(w1)", "hideWidget(w1)", "setEmphasizedWidget(w1)",
				"setWidgetIconResource(w1, " + activity.getResources().getIdentifier("app_icon", "drawable", activity.getPackageName()) + ")")));
	}

	@Test
	public void unknownWidgetPropertyAndDrawableAreSkipped() throws Exception {
		launch("Game");
		run(() -> {
			activity.setWidgetTextProperty("w1", "TITLE", "x");
			activity.setWidgetIconResource("w1", "no_such_icon");
		});
		assertEquals("", call(() -> activity.getWidgetTextProperty("w1", "TITLE")));
		// Neither the unknown property nor the missing drawable produces any setWidget call to the
		// SDK.
		assertFalse(logs("MobileCore").stream().anyMatch(line -> line.startsWith("setWidget")));
	}

	private void clickWidget(String callbackId) throws Exception {
		// The action and the "callbackId" extra are what the activity's receiver listens for.
		// Idling the looper delivers the broadcast.
		activity.sendBroadcast(new Intent("com.ironsource.mcslidermenu.MCWidgetCallbackAction").putExtra("callbackId", callbackId));
		UnityThread.idleUntil(() -> true);
	}

	@Test
	public void widgetClickReachesTheGame() throws Exception {
		launch("Game");
		clickWidget("w1");
		assertTrue(logs("Unity").contains("Game.OnWidgetClick(w1)"));
	}

	@Test
	public void emptyCallbackIdOrNoGameObjectSendsNothing() throws Exception {
		launch("Game");
		clickWidget("");
		// With the game object cleared, the click, the confirmation and the stickee ready call
		// that follow must all be dropped.
		run(() -> activity.setGameObjectForCallback(null));
		clickWidget("w1");
		activity.onConfirmation(CallbackResponse.TYPE.OFFERWALL_BACK);
		run(() -> activity.setStickeezReadyListener());
		// The pattern accepts any game-object prefix, so no line from the empty id or the null
		// object can slip through.
		assertFalse(logs("Unity").stream().anyMatch(line -> line.matches(".*\\.(OnWidgetClick|OnConfirmation|onStickeezReady)\\(.*")));
	}

	@Test
	public void stickeeShowsAndHides() throws Exception {
		launch("Game");
		assertTrue(call(() -> activity.isStickeeReady()));
		run(() -> activity.showStickee());
		assertTrue(call(() -> activity.isStickeeShowing()));
		assertTrue(call(() -> activity.isStickeeShowingOffers()));
		run(() -> activity.hideStickee());
		assertFalse(call(() -> activity.isStickeeShowing()));
	}

	@Test
	public void lifecycleReachesUnityPlayer() throws Exception {
		launch("Game");
		controller.windowFocusChanged(false).configurationChange(new Configuration(activity.getResources().getConfiguration()));
		// finish comes before destroy, so the activity is finishing when the lifecycle callbacks
		// run.
		activity.finish();
		controller.pause().stop().destroy();
		assertTrue(logs("Unity").containsAll(Arrays.asList("init(1, false)", "resume()", "windowFocusChanged(false)", "pause()")));
		assertTrue(logs("Unity").stream().anyMatch(line -> line.startsWith("configurationChanged(")));
		// Exactly two quit() calls reach the player between finishing and destroying.
		assertEquals(2, logs("Unity").stream().filter("quit()"::equals).count());
		// Every receiver the activity registered must be gone after destroy.
		assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().isEmpty());
	}
}
