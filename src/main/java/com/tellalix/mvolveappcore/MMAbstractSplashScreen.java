package com.tellalix.mvolveappcore;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * The splash screen activity generic class... 
 * It is a single content view activity with time out and hardware back button management
 */
public abstract class MMAbstractSplashScreen extends MMActivity {
	
	//Static message for internal mechanism management
	protected final static int MMSPLASHSCREEN_DISMISS   = 0;
	/**
	 * Posted by dismiss() rather than finishing at once, so finish() runs on a later turn of the
	 * main looper, after didDismissSplashScreen() has started the main activity.
	 */
	protected final static int MMSPLASHSCREEN_FINISH    = 1;
	
	//Time out system mechanism
	protected static long 	_startTime;
	protected boolean     	_canHide 	= false;
	protected View        	_layout		= null;
	protected int         	_timeout 	= 0;
	
	//Handler to manage main activity...
	@SuppressLint("HandlerLeak")
	protected Handler _handler = new Handler() {
		// Created at field initialisation, so this handler is bound to the looper of the thread
		// building the activity. Unknown message codes fall back to default handling.
		@Override public void handleMessage(Message msg) {
			switch (msg.what) {
			case MMSPLASHSCREEN_DISMISS :
				dismiss();
			break;
			case MMSPLASHSCREEN_FINISH :
				//Finish activity
				if (!isFinishing()) { finish(); }
			break;
			default : super.handleMessage(msg);
			}
		}
	};
	
	//Advanced customization for progression
	public static enum ProgressPosition {
		PROGRESS_BOTTOM,
		PROGRESS_CENTER,
		PROGRESS_TOP,
	}
	
	//Advanced Customization for text position relative to progress...
	public static enum TextPosition {
		TEXT_BOTTOM,
		TEXT_LEFT,
		TEXT_TOP,
		TEXT_RIGHT,
	}
	
	//Create the activity content view
	public abstract View createContentView();
	
	//Whether the splash screen is hybrid (no timeout, no back dismissal) - must be extended in hybrid
	public boolean isHybrid() {
		// Subclasses return true to turn off both the timed dismissal and dismissal by the back
		// key.
		return false;
	}
	
	//Manage the creation event
	@Override public void onCreate(Bundle savedInstanceState) {
		//Record the start time
		_startTime = System.currentTimeMillis();
		//Shoud use the full display
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The window feature and flags are set before setContentView, because requestWindowFeature
		// throws once content has been added.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		//Application context
		MMApplication app = MMApplication.getMMApplication();
		//Create the layout
		_layout = createContentView();
		//Scale animation for Android
		Animation animation = new ScaleAnimation(0,1,0,1,MMDevice.getScreenPixelWidth()/2,MMDevice.getScreenPixelHeight()/2);
		// The layout grows from zero to full size around the screen centre over the fade period,
		// which is 100 ms by default.
		animation.setDuration(app.getSplashScreenFadePeriod());
		_layout.setAnimation(animation);
		//Set the layout
		setContentView(_layout);
		//Setup timeout
		_timeout = app.getSplashScreenTimeout() * 1000;
		// The timeout is configured in seconds: the default of 5 gives 5000 ms. Zero or a negative
		// value means there is no automatic dismissal.
		if (_timeout > 0) {
			//Do not hide if activity is herited (hybrid)
			if (!isHybrid()) {
				//Send a message to the handler after the given timeout to hide the view
				Message msg = new Message(); msg.what = MMSPLASHSCREEN_DISMISS; _handler.sendMessageDelayed(msg, _timeout);
			}
		} 
		super.onCreate(savedInstanceState);
	}
	
	//Setting the progression - must be extended in custom splash screen
	public void setProgress(float value) {
		//do nothing
	}
	
	//Removing the splash screen gracefully 
	public void dismiss() {
		//Dismissed gracefully 
		_canHide = false;
		//A pending timeout would dismiss it a second time
		_handler.removeMessages(MMSPLASHSCREEN_DISMISS);
		//Mark the splash screen as dismissed
		MMApplication.getMMApplication().didDismissSplashScreen();
		//Finish the activity
		Message msg = new Message(); msg.what = MMSPLASHSCREEN_FINISH; _handler.sendMessage(msg);
	}

	//Manage back event
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed, even in hybrid mode, so the system never closes the
		// splash on its own. Other keys return false.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && !isHybrid()) { dismiss(); }
		return (keyCode == KeyEvent.KEYCODE_BACK);
	}

}
