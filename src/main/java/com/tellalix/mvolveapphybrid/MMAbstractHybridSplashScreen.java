package com.tellalix.mvolveapphybrid;

import android.os.Handler;

import com.tellalix.mvolveappcore.MMAbstractSplashScreen;

/**
 * Abstract class for changing exist individual splash screen.
 */
public abstract class MMAbstractHybridSplashScreen extends MMAbstractSplashScreen {

	/**
	 * When the splash screen is dismissed, this function shows the content
	 * of the main activity.
	 */
	@Override
	public void dismiss() {
		MMHybridActivity activity = MMHybridApplication.getMMHybridApplication() == null ? null : 
			MMHybridApplication.getMMHybridApplication().getMMHybridActivity();
		if ( activity != null )
			activity.showContentAfterSplash();
		super.dismiss();
	}


	/**
	 * Runs dismiss() on the second of two signals that share _canHide. The first signal only sets
	 * the flag, and the second one dismisses.
	 */
	protected void hide() {
		if (_timeout > 0 &&
		( MMHybridApplication.getMMHybridApplication() == null || 
			MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile()
				.getSplashscreenType() == 0 ) ) {
			// Waits out the rest of _timeout. With _timeout 3000 and 1200 ms already gone, this
			// fires after 1800 ms and counts as one signal.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					if (_canHide)
						dismiss();
					else
						_canHide = true;
				}
			}, _timeout - (System.currentTimeMillis() - _startTime));
		}
		if (_canHide)
			dismiss();
		else
			_canHide = true;
	}
	
	@Override
	public boolean isHybrid() { return true; }
}
