/*
 * Stand-in for the MobileCore ad SDK, so that the plug-in runs without it. There is no ad server:
 * the state lives in this class, and each command is logged under the tag "MobileCore". The
 * offerwall and the stickee are ready once init named their unit (or ALL_UNITS); a shown offerwall
 * closes at once, since there is no wall to show.
 */
package com.ironsource.mobilcore;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MobileCore {
	private static final String LOG_TAG = "MobileCore";

	public enum AD_UNITS { ALL_UNITS, OFFERWALL, SLIDER, STICKEEZ }

	public enum LOG_TYPE { PRODUCTION, DEBUG }

	private static List<AD_UNITS> sUnits = new ArrayList<AD_UNITS>();
	private static OnReadyListener sOfferwallReadyListener;
	private static List<IOnOfferwallReadyListener> sOfferWallReadyListeners = new ArrayList<IOnOfferwallReadyListener>();
	private static boolean sStickeeShowing;
	private static Slider sSlider = new Slider();

	/** Starts the SDK afresh for the given units; none given means ALL_UNITS. */
	public static void init(Activity activity, String token, LOG_TYPE logType, AD_UNITS... units) {
		sUnits = units.length == 0 ? Arrays.asList(AD_UNITS.ALL_UNITS) : Arrays.asList(units);
		sOfferwallReadyListener = null;
		sOfferWallReadyListeners = new ArrayList<IOnOfferwallReadyListener>();
		sStickeeShowing = false;
		sSlider = new Slider();
		Log.d(LOG_TAG, "init(token set=" + (token != null && token.length() > 0) + ", " + logType + ", " + sUnits + ")");
	}

	private static boolean hasUnit(AD_UNITS unit) {
		return sUnits.contains(unit) || sUnits.contains(AD_UNITS.ALL_UNITS);
	}

	public static boolean isOfferwallReady() {
		return hasUnit(AD_UNITS.OFFERWALL);
	}

	public static boolean isStickeeReady() {
		return hasUnit(AD_UNITS.STICKEEZ);
	}

	public static void setOfferwallReadyListener(OnReadyListener listener) {
		Log.d(LOG_TAG, "setOfferwallReadyListener()");
		sOfferwallReadyListener = listener;
		if (isOfferwallReady()) listener.onReady(AD_UNITS.OFFERWALL);
	}

	public static void setStickeezReadyListener(OnReadyListener listener) {
		Log.d(LOG_TAG, "setStickeezReadyListener()");
		if (isStickeeReady()) listener.onReady(AD_UNITS.STICKEEZ);
	}

	public static void addOfferWallReadyListener(IOnOfferwallReadyListener listener, boolean flag) {
		Log.d(LOG_TAG, "addOfferWallReadyListener(" + flag + ")");
		sOfferWallReadyListeners.add(listener);
		if (isOfferwallReady()) listener.onOfferWallReady();
	}

	/** Tells the offerwall's listeners again that it is ready. */
	public static void refreshOffers() {
		Log.d(LOG_TAG, "refreshOffers()");
		if (!isOfferwallReady()) return;
		if (sOfferwallReadyListener != null) sOfferwallReadyListener.onReady(AD_UNITS.OFFERWALL);
		for (IOnOfferwallReadyListener listener : sOfferWallReadyListeners) listener.onOfferWallReady();
	}

	public static void showOfferWall(Activity activity, CallbackResponse callback) {
		showOfferWall(activity, callback, false);
	}

	public static void showOfferWall(Activity activity, CallbackResponse callback, boolean forceShow) {
		CallbackResponse.TYPE answer = isOfferwallReady() || forceShow
				? CallbackResponse.TYPE.OFFERWALL_QUIT : CallbackResponse.TYPE.OFFERWALL_NOT_READY;
		Log.d(LOG_TAG, "showOfferWall(forceShow=" + forceShow + ") -> " + answer);
		callback.onConfirmation(answer);
	}

	/**
	 * The internal flag is only logged here, and every URL leaves through an ACTION_VIEW intent;
	 * the SDK instead opens an internal URL in its own in-app browser.
	 */
	public static void openUrl(Activity activity, String url, boolean internal) {
		Log.d(LOG_TAG, "openUrl(" + url + ", internal=" + internal + ")");
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public static void showStickee(Activity activity) {
		sStickeeShowing = isStickeeReady();
		Log.d(LOG_TAG, "showStickee() -> showing=" + sStickeeShowing);
	}

	public static void hideStickee() {
		Log.d(LOG_TAG, "hideStickee()");
		sStickeeShowing = false;
	}

	public static boolean isStickeeShowing() {
		return sStickeeShowing;
	}

	public static boolean isStickeeShowingOffers() {
		return sStickeeShowing;
	}

	public static Slider getSlider() {
		return sSlider;
	}

	/** The slider menu beside the content view. */
	public static class Slider {
		private boolean mOpen;
		private final Map<String, String> mTexts = new HashMap<String, String>();

		public void setContentViewWithSlider(Activity activity, int layoutId) {
			Log.d(LOG_TAG, "setContentViewWithSlider(" + layoutId + ")");
			activity.setContentView(layoutId);
		}

		public void setContentViewWithSlider(Activity activity, int layoutId, int jsonRawId) {
			Log.d(LOG_TAG, "setContentViewWithSlider(" + layoutId + ", json=" + jsonRawId + ")");
			activity.setContentView(layoutId);
		}

		public void openSliderMenu(boolean animate) {
			Log.d(LOG_TAG, "openSliderMenu(" + animate + ")");
			mOpen = true;
		}

		public void closeSliderMenu(boolean animate) {
			Log.d(LOG_TAG, "closeSliderMenu(" + animate + ")");
			mOpen = false;
		}

		public void toggleSliderMenu(boolean animate) {
			Log.d(LOG_TAG, "toggleSliderMenu(" + animate + ")");
			mOpen = !mOpen;
		}

		public boolean isSliderMenuOpen() {
			return mOpen;
		}

		public void setWidgetTextProperty(String widgetId, MCEWidgetTextProperties property, String text) {
			Log.d(LOG_TAG, "setWidgetTextProperty(" + widgetId + ", " + property + ", " + text + ")");
			mTexts.put(widgetId + "/" + property, text);
		}

		public String getWidgetTextProperty(String widgetId, MCEWidgetTextProperties property) {
			String text = mTexts.get(widgetId + "/" + property);
			return text == null ? "" : text;
		}

		public void showWidget(String widgetId) {
			Log.d(LOG_TAG, "showWidget(" + widgetId + ")");
		}

		public void hideWidget(String widgetId) {
			Log.d(LOG_TAG, "hideWidget(" + widgetId + ")");
		}

		public void setEmphasizedWidget(String widgetId) {
			Log.d(LOG_TAG, "setEmphasizedWidget(" + widgetId + ")");
		}

		public void setWidgetIconResource(String widgetId, int resId) {
			Log.d(LOG_TAG, "setWidgetIconResource(" + widgetId + ", " + resId + ")");
		}
	}
}
