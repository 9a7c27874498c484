/*
 * A WebView that logs each touch event's action code before normal handling. It can also replay
 * its current scroll position through onScrollChanged with old and new offsets equal, so
 * overriding code reacts to the position without any scroll delta.
 */
package com.tellalix.mvolveapphybrid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.WebView;

public class MMHybridWebView extends WebView {
		
	public MMHybridWebView(Context context) {
		super(context);
	}

	public MMHybridWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MMHybridWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		Log.e("","onTouchEvent : "+event.getAction());
	    return super.onTouchEvent(event);
	}

	// re-dispatches the current scroll position to onScrollChanged
	public void applyScrolling() {
		onScrollChanged(getScrollX(), getScrollY(), getScrollX(), getScrollY());
	}

}
