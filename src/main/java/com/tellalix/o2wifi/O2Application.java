/*
 * Sets up the shared MMApplication for this app: RegistrationCheckingActivity is the main
 * activity, SplashVideo2 is the splash screen with a timeout of 0, and the rating prompt is turned
 * on. getVoteInfos returns an anonymous MMVoteInfos that passes each getter on to this class's
 * public methods, so changing those methods changes what the prompt shows and counts.
 */
package com.tellalix.o2wifi;

import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMVoteInfos;

import uk.co.o2.android.wifi.R;

public class O2Application extends MMApplication {
		
		@Override
		public Class<?> getMainActivityClass() {
			return RegistrationCheckingActivity.class;
		}
		
		@Override
		public Class<?> getSplashScreenActivityClass() {
			return SplashVideo2.class;
		}
		
		@Override
		public int getSplashScreenTimeout() {
			return 0;
		}
		
		@Override
		public boolean isVoteEnabled() {
			return true;
		}

		// The rating prompt reads its texts and counts from these methods.
		@Override
		public MMVoteInfos getVoteInfos() {
			return new MMVoteInfos() {
				@Override public String getDialogMessage() { return O2Application.this.getDialogMessage(); }
				@Override public String getDialogTitle() { return O2Application.this.getDialogTitle(); }
				@Override public String getLaterButtonLabel() { return O2Application.this.getLaterButtonLabel(); }
				@Override public String getNoButtonLabel() { return O2Application.this.getNoButtonLabel(); }
				@Override public String getYesButtonLabel() { return O2Application.this.getYesButtonLabel(); }
				@Override public int getDaysUntilPrompt() { return O2Application.this.getDaysUntilPrompt(); }
				@Override public int getEventsUntilPrompt() { return O2Application.this.getEventsUntilPrompt(); }
				@Override public int getUsesUntilPrompt() { return O2Application.this.getUsesUntilPrompt(); }
				@Override public int getTimeBeforeReminding() { return O2Application.this.getTimeBeforeReminding(); }
			};
		}

	    public String getDialogMessage() {
	        // The message is the only text taken from string resources; the title and button
	        // labels are fixed literals.
	        return getString(R.string.enjoy_using);
	    }

	    public String getDialogTitle() {
	        return "Rate ";
	    }

	    public String getLaterButtonLabel() {
            return "Later";
	    }

	    public String getNoButtonLabel() {
            return "No, thanks";
	    }

	    public String getYesButtonLabel() {
            return "Yes";
	    }

	    public int getDaysUntilPrompt() {
	        // Days and events both return -1, while uses and reminding time both return 10; all
	        // four reach the prompt only through getVoteInfos.
	        return -1;
	    }

	    public int getEventsUntilPrompt() {
	        return -1;
	    }

	    public int getUsesUntilPrompt() {
	        return 10;
	    }
	    
	    public int getTimeBeforeReminding() {
		return 10;
	    }

	    public Boolean isCookiesEnabled() {
	        return false;
	    }
	}
