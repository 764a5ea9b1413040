/* Stand-in for the MobileCore ad SDK: receives the offerwall's answer. */
package com.ironsource.mobilcore;

public interface CallbackResponse {
	enum TYPE {
		OFFERWALL_NOT_READY, OFFERWALL_ALREADY_SHOWING, OFFERWALL_BACK, OFFERWALL_QUIT, OFFERWALL_NO_CONNECTION, OFFERWALL_SHOW_ERROR
	}

	void onConfirmation(TYPE responseType);
}
