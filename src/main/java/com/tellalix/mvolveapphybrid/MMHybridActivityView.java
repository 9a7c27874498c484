/*
 * Shows and removes a loading overlay inside a given ViewGroup. startActivityForViewGroup looks
 * for an overlay already in the group by a fixed id, or builds one: a tinted full-size background
 * plus either an inflated text layout (type "1") or a widget created by reflection from the
 * configuration file (any other type but "0"). It then adds the overlay to the group and fades the
 * background in. The last text, type, activity, position and overlay are kept in static fields
 * shared by every group, which reDrawLoading reuses. stopActivityForViewGroup hides any widget
 * recorded for the overlay and removes the overlay from the group.
 */
package com.tellalix.mvolveapphybrid;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellalix.mvolveappcore.MMActivity;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMReflection;
import com.tellalix.mvolveappcore.MMXMLElement;

import java.util.HashMap;

public class MMHybridActivityView {

	/**
	 * Fixed id lets getActivityViewForViewGroup find an overlay already in a group, so a second
	 * start call does not add another.
	 */
	private final static int MMACTIVITYVIEW_ID = 1000;
	private final static int MMACTIVITYVIEWTEXT_ID = 1001;
	protected static String _text = null;
	protected static Point _point = null;
	protected static RelativeLayout _av = null;
	protected static RelativeLayout _loadingLayout = null;
	protected static String _type = null;
	protected static Activity _activity = null;

	/**
	 * Maps each overlay to the widget shown in it, so stopActivityForViewGroup can hide the widget
	 * and drop the entry.
	 */
	protected static HashMap<RelativeLayout,MMWidget> _widgets = new HashMap<RelativeLayout,MMWidget>();

	// Positions the loading layout once it has been measured, then unregisters itself.
	private static ViewTreeObserver.OnGlobalLayoutListener _listener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {
			// Width stays zero until the layout is measured, so the listener stays registered
			// until a layout pass gives a real size.
			if (_loadingLayout.getWidth() > 0) {
				RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				// A point of (-1,-1) means no position is set, and the layout is centred. With
				// point (200,300) and a 100x40 layout, the margins are 150 and 280, which centres
				// the layout on the point.
				if ((_point != null) && ((_point.x != -1) || (_point.y != -1))) {
					rllp.leftMargin = _point.x - _loadingLayout.getWidth() / 2;
					rllp.topMargin = _point.y - _loadingLayout.getHeight() / 2;
				} else
					rllp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				_loadingLayout.setLayoutParams(rllp);
				_loadingLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		}
	};

	protected static View getActivityViewForViewGroup(ViewGroup vg) {
		return vg.findViewById(MMACTIVITYVIEW_ID);
	}

	@SuppressLint("InflateParams")
	public static void startActivityForViewGroup(ViewGroup vg, String text, String type, Activity activity) {
		MMHybridApplication app = MMHybridApplication.getMMHybridApplication();
		Context ctx = MMHybridApplication.getMMApplicationContext();
		_av = (RelativeLayout) getActivityViewForViewGroup(vg);
		// A null type becomes "0", which gives the background with no content.
		_type = (type == null) ? "0" : type;
		_text = text;
		_activity = activity;
		_point = MMHybridApplication.getMMHybridApplication().getMMHybridConfigurationFile().getActivityPosition();
		
		FrameLayout back = null;
		if (_av == null) {
			_av = new RelativeLayout(ctx);
			_av.setId(MMACTIVITYVIEW_ID);

			_av.setGravity(Gravity.CENTER);
			_av.setVisibility(View.GONE);
			_av.setClickable(true);

			back = new FrameLayout(ctx);
			back.setBackgroundColor(app.getActivityViewBackgroundColor());
			_av.addView(back, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// "1" uses the built-in layout and "0" adds nothing; any other value is looked up as a
			// widget entry in the configuration.
			if (_type.equals("1")) {
				_loadingLayout = (RelativeLayout)inflater.inflate(R.layout.mvolveappcore_mmactivityview, null);
				TextView text_alvId = (TextView)_loadingLayout.findViewById(R.id.loadingtxt);
				text_alvId.setId(MMACTIVITYVIEWTEXT_ID);
				text_alvId.setText(text);
				_av.addView(_loadingLayout);
				_loadingLayout.getViewTreeObserver().addOnGlobalLayoutListener(_listener);
			} else if (!_type.equals("0")) {
				try {
					MMXMLElement conf = app.getMMHybridConfigurationFile().getWidget(type);
					Class<?>[] types = new Class<?>[] { MMXMLElement.class, MMActivity.class };
					String mClass = conf.getElementForKey("class")._foundCharacters;
					// The class named by the entry's "class" element is built through its
					// (MMXMLElement, MMActivity) constructor.
					MMWidget widget = (MMWidget)MMReflection.newInstance(mClass, types, conf, activity);
					widget.show(_point, _av);
					_widgets.put(_av,widget);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			vg.addView(_av, new ViewGroup.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		}
		// A newly built overlay starts GONE, so it fades in here; an overlay that is already
		// visible is left unchanged.
		if (_av != null && _av.getVisibility() != View.VISIBLE) {
			// The background fades from transparent to 0.4 alpha, and fill-after keeps it at 0.4.
			Animation al = new AlphaAnimation(0.0F, 0.4F);
			al.setFillAfter(true);
			al.setDuration(MMApplication.getMMApplication().getActivityViewFadePeriod());
			back.setAnimation(al);

			_av.setVisibility(View.VISIBLE);
			back.startAnimation(al);
		}
	}

	public static void reDrawLoading(ViewGroup vg) {
		// Stopping first removes a visible overlay, so the start call rebuilds it from the saved
		// static values.
		stopActivityForViewGroup(vg);
		startActivityForViewGroup(vg, _text, _type, _activity);
	}

	public static void stopActivityForViewGroup(ViewGroup vg) {
		View av = getActivityViewForViewGroup(vg);
		// Only a visible overlay is acted on.
		if (av != null && av.getVisibility() == View.VISIBLE) {
			MMWidget widget = _widgets.get(av);
			if (widget != null) {
				widget.hide(vg);
				_widgets.remove(av);
			}
			Animation al = new AlphaAnimation(0.4F, 0.0F);
			al.setDuration(MMApplication.getMMApplication().getActivityViewFadePeriod());

			// After removal the overlay's id no longer matches anything in the group, so the next
			// start builds a new overlay.
			vg.removeView(av);
		}
	}
}
