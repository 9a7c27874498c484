/*
 * Default texts and thresholds for an app-rating prompt, which a subclass can override. Labels
 * come from MMApplication localized strings with an empty fallback. The numeric getters return
 * fixed values: 30 days, 20 uses, -1 events and 1 for reminding.
 */
package com.tellalix.mvolveappcore;

public class MMVoteInfos {
	
	public String getDialogMessage() {
		return MMApplication.getMMApplication().getLocalizedString("mvolveappraterMessage", "");
	}

	public String getDialogTitle() {
		return MMApplication.getMMApplication().getLocalizedString("mvolveappraterMessageTitle", "");
	}

	public String getLaterButtonLabel() {
		return MMApplication.getMMApplication().getLocalizedString("mvolveappraterLaterTitle", "");
	}

	public String getNoButtonLabel() {
		return MMApplication.getMMApplication().getLocalizedString("mvolveappraterCancelTitle", "");
	}

	public String getYesButtonLabel() {
		return MMApplication.getMMApplication().getLocalizedString("mvolveappraterRateTitle", "");
	}

	public int getDaysUntilPrompt() {
		return 30;
	}

	public int getEventsUntilPrompt() {
		return -1;
	}

	public int getUsesUntilPrompt() {
		return 20;
	}
	
	public int getTimeBeforeReminding() {
		return 1;
	}
}
