/* Stand-in for the MobileCore ad SDK: the text properties of a slider widget. */
package com.ironsource.mobilcore;

public enum MCEWidgetTextProperties {
	MAIN_TEXT, SECONDARY_TEXT, BADGE_TEXT
}
