/* Stand-in for the MobileCore ad SDK: told when the offerwall is ready. */
package com.ironsource.mobilcore;

public interface IOnOfferwallReadyListener {
	void onOfferWallReady();
}
