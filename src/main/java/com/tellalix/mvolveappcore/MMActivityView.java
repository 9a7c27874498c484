/*
 * Shows a full-size overlay on top of a view group while some work runs, and takes it away again.
 * startActivityForViewGroup builds the overlay on first use: a clickable layer holding a coloured
 * backing frame and an inflated loading layout. It tags the overlay with a fixed id and attaches
 * it to the group, so later calls find it again by that id. stopActivityForViewGroup detaches the
 * overlay only while it is visible, so the next start builds a new one.
 */
package com.tellalix.mvolveappcore;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * A view to let the user know that an activity is running.
 */
public class MMActivityView {
	
	/**
	 * Fixed id by which the overlay is found again inside a view group;
	 * getActivityViewForViewGroup returns null when none is attached.
	 */
	private static final int MMACTIVITYVIEW_ID = 1000;
	private static final int MMACTIVITYVIEWTEXT_ID = 1001;

	protected static View getActivityViewForViewGroup(ViewGroup viewgroup) {
		return viewgroup.findViewById(MMACTIVITYVIEW_ID);
	}

	public static void startActivityForViewGroup(ViewGroup viewgroup,String message) {
		RelativeLayout av = (RelativeLayout)getActivityViewForViewGroup(viewgroup);
		FrameLayout back = null;
		if (av==null) {
			MMApplication app = MMApplication.getMMApplication();
			Context context = MMApplication.getMMApplicationContext();
			av = new RelativeLayout(context);
			av.setId(MMACTIVITYVIEW_ID);
			av.setGravity(Gravity.CENTER);
			av.setVisibility(View.GONE);
			// Clickable so that touches on the overlay are consumed instead of reaching the views
			// beneath it.
			av.setClickable(true);
			back = new FrameLayout(context);
			back.setBackgroundColor(app.getActivityViewBackgroundColor());
			av.addView(back,new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout loadingLayout = (RelativeLayout)inflater.inflate(R.layout.mvolveappcore_mmactivityview,null);
			TextView tview = (TextView)loadingLayout.findViewById(R.id.loadingtxt);
			// The text view gets its own fixed id so that a later start can set the message
			// through the overlay alone.
			tview.setId(MMACTIVITYVIEWTEXT_ID);
			RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
			rllp.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);
			av.addView(loadingLayout, rllp);
			viewgroup.addView(av,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT)); 
		}
		// Only a hidden overlay is shown and given a new message; an empty message keeps the
		// current text.
		if (av!=null && av.getVisibility()!=View.VISIBLE) {  
			if (!MMString.isEmpty(message)) { 
				((TextView)av.findViewById(MMACTIVITYVIEWTEXT_ID)).setText(message);
			}
			Animation animation = new AlphaAnimation(0.0f, 0.4f);
			// Keeps the backing frame at 0.4 alpha after the fade ends instead of returning to
			// full opacity.
			animation.setFillAfter(true);
			animation.setDuration(MMApplication.getMMApplication().getActivityViewFadePeriod());
			back.setAnimation(animation);
			av.setVisibility(View.VISIBLE);
			back.startAnimation(animation);
		}
	}	
	
	public static void stopActivityForViewGroup(ViewGroup viewgroup) {
		View av = getActivityViewForViewGroup(viewgroup);
		if (av!= null && av.getVisibility()==View.VISIBLE) {
			Animation animation = new AlphaAnimation(0.4f,0f);
			animation.setDuration(MMApplication.getMMApplication().getActivityViewFadePeriod());
			viewgroup.removeView(av);
		}
	}
	
}
