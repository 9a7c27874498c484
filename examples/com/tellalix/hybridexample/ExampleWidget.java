package com.tellalix.hybridexample;

import android.graphics.Color;
import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellalix.mvolveappcore.MMActivity;
import com.tellalix.mvolveappcore.MMXMLElement;
import com.tellalix.mvolveapphybrid.MMWidget;

/**
 * The example's widget, as an app would supply one: a banner with the widget's name and, once the
 * app reports progress, how far it has got. Its configuration names the images it wants fetched
 * before and after the app starts.
 */
public class ExampleWidget extends MMWidget {

	private final TextView banner;

	public ExampleWidget(MMXMLElement configuration, MMActivity activity) {
		super(configuration, activity);
		banner = new TextView(activity);
		banner.setBackgroundColor(Color.rgb(0x1F, 0x6F, 0xD1));
		banner.setTextColor(Color.WHITE);
		banner.setText(getName());
		setFinished(false);
	}

	public TextView getBanner() {
		return banner;
	}

	@Override public MMWidgetCategory getCategory() {
		return MMWidgetCategory.MMWidgetCategoryProgress;
	}

	@Override public void show(ViewGroup parent) {
		if (banner.getParent() == null) { parent.addView(banner); }
	}

	@Override public void show(Point relPos, ViewGroup parent) {
		show(parent);
	}

	@Override public void hide(ViewGroup parent) {
		parent.removeView(banner);
	}

	@Override public void update(Point position) {
	}

	//Finished once the app has got all the way
	@Override public void setProgress(float value) {
		banner.setText(getName() + " " + Math.round(value * 100) + "%");
		setFinished(value >= 1);
	}

	@Override public MMWidgetDownloadItems getPreLoads() {
		MMWidgetDownloadItems items = new MMWidgetDownloadItems();
		items.addPicture(getName() + "_image", getConfiguration().getElementForKey("image").getFoundCharacters());
		return items;
	}

	@Override public MMWidgetDownloadItems getPostLoads() {
		MMWidgetDownloadItems items = new MMWidgetDownloadItems();
		items.addPicture(getName() + "_thumbnail", getConfiguration().getElementForKey("thumbnail").getFoundCharacters());
		return items;
	}
}
