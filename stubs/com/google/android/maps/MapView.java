// Stand-in for Google Maps v1, a renderer that is not rebuilt: a view with no tiles that draws
// its overlays on a plain background, around the centre and span its controller sets.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

	GeoPoint center = new GeoPoint(0, 0);
	int latSpanE6 = 1000000;
	int lonSpanE6 = 1000000;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	public List<Overlay> getOverlays() { return overlays; }

	public MapController getController() { return controller; }

	//Screen position of a point in the current centre and span, with a margin around the span
	public Point toPixels(GeoPoint point) {
		int x = getWidth() / 2 + (int)((long)(point.getLongitudeE6() - center.getLongitudeE6()) * getWidth() * 4 / 5 / Math.max(1, lonSpanE6));
		int y = getHeight() / 2 - (int)((long)(point.getLatitudeE6() - center.getLatitudeE6()) * getHeight() * 4 / 5 / Math.max(1, latSpanE6));
		return new Point(x, y);
	}

	@Override protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (Overlay overlay : new ArrayList<Overlay>(overlays)) { overlay.draw(canvas, this, false); }
	}
}
