/*
 * Tests LanvatiaLight driven over a plain Activity, which is published as
 * UnityPlayer.currentActivity before each test. They check that init copies the preloader only
 * while its preferences flag is unset, even for a new instance, and that init maps the number 0 to
 * DEBUG and 1 to PRODUCTION with ALL_UNITS. They also check that isOfferwallReady asked before
 * init waits for init, and that only closing confirmations are forwarded.
 */
package com.lanvatia.plugin.unity.light;

import static com.lanvatia.plugin.unity.UnityThread.call;
import static com.lanvatia.plugin.unity.UnityThread.logs;
import static com.lanvatia.plugin.unity.UnityThread.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ironsource.mobilcore.CallbackResponse;
import com.lanvatia.plugin.unity.UnityThread;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class LanvatiaLightTest {
	private Activity unityActivity;
	private LanvatiaLight light;

	@Before
	public void startUnityActivity() {
		unityActivity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = unityActivity;
		light = new LanvatiaLight();
	}

	private boolean needToCopy() {
		// This flag has a default of true, so it reads as unset until init has copied the
		// preloader.
		return unityActivity.getSharedPreferences("com.lanvatia.plugin.unity", Context.MODE_PRIVATE)
				.getBoolean("com.lanvatia.plugin.unity.SHARED_PREFS_KEY_FALLBACK_FILES", true);
	}

	@Test
	public void initCopiesPreloaderOnceThenInitsMobileCore() throws Exception {
		File page = new File(unityActivity.getFilesDir(), "preloader/pages/index.html");
		run(() -> {
			light.init("hash", 0);
			light.setGameObjectForCallback("Game");
			light.showOfferwall();
		});
		assertTrue(page.isFile());
		assertFalse(needToCopy());
		List<String> sdk = logs("MobileCore");
		// init must be the first SDK command logged, with showOfferWall right after it.
		assertEquals("init(token set=true, DEBUG, [ALL_UNITS])", sdk.get(0));
		assertTrue(sdk.get(1).startsWith("showOfferWall"));

		// The page is deleted and a new instance inits, this time with level 1. Because the flag
		// is already false, the page is not copied again.
		assertTrue(page.delete());
		LanvatiaLight again = new LanvatiaLight();
		run(() -> {
			again.init("hash", 1);
			again.openUrl("https://example.com", false);
		});
		assertFalse(page.exists());
		assertTrue(logs("MobileCore").contains("init(token set=true, PRODUCTION, [ALL_UNITS])"));
	}

	@Test
	public void offerwallAndUrlAfterInit() throws Exception {
		FutureTask<Boolean> askedBeforeInit = new FutureTask<Boolean>(light::isOfferwallReady);
		Thread unity = new Thread(askedBeforeInit);
		unity.start();
		while (unity.isAlive() && unity.getState() != Thread.State.WAITING) Thread.sleep(1);
		run(() -> {
			light.setGameObjectForCallback("Game");
			light.init("hash", 0);
			light.openUrl("https://example.com/offers", true);
			light.showOfferwall(true);
			light.addOnOfferwallReadyListener();
		});
		assertTrue(call(() -> light.isOfferwallReady()));
		UnityThread.idleUntil(askedBeforeInit::isDone);
		// The early query gets true, the state after init, and not an answer from before it.
		assertTrue(askedBeforeInit.get());
		Intent started = shadowOf(unityActivity).getNextStartedActivity();
		assertEquals("https://example.com/offers", started.getDataString());
		// The game method here is OnOfferWallReady, with a capital W, unlike MainActivity's
		// OnOfferwallReady.
		assertTrue(logs("Unity").containsAll(Arrays.asList("Game.OnConfirmation(OFFERWALL_QUIT)", "Game.OnOfferWallReady()")));
	}

	@Test
	public void onlyClosingConfirmationsAreForwarded() throws Exception {
		// Sent before any game object is set, so it leaves no line.
		light.onConfirmation(CallbackResponse.TYPE.OFFERWALL_BACK);
		light.setGameObjectForCallback("Game");
		for (CallbackResponse.TYPE type : CallbackResponse.TYPE.values()) light.onConfirmation(type);
		light.onOfferWallReady();
		// Of the six types, only BACK, QUIT and NO_CONNECTION are forwarded, in enum order.
		assertEquals(Arrays.asList("Game.OnConfirmation(OFFERWALL_BACK)", "Game.OnConfirmation(OFFERWALL_QUIT)",
				"Game.OnConfirmation(OFFERWALL_NO_CONNECTION)", "Game.OnOfferWallReady()"), logs("Unity"));
	}
}
