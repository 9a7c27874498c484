package com.tellalix.hybridexample;

import com.tellalix.mvolveappcore.MMPushInfos;
import com.tellalix.mvolveappcore.MMXMLElement;
import com.tellalix.mvolveapphybrid.MMHybridActivity;
import com.tellalix.mvolveapphybrid.MMHybridApplication;
import com.tellalix.mvolveapphybrid.MMHybridFragment;
import com.tellalix.mvolveapphybrid.MMWidget;
import com.tellalix.pushexample.ExamplePushInfos;

/**
 * One short example of a hybrid app: its screens are the web pages of its configuration, whose
 * newer versions it fetches from its site. Its files (version, configuration, pages, images,
 * scripts) are served by the stand-in server as hybrid.example.
 */
public class HybridExampleApplication extends MMHybridApplication {

	@Override public String[] getAvailableLocales() {
		return new String[] { "en", "fr" };
	}

	//Its site: links elsewhere are external, and open in the browser once the user agrees
	@Override public String getBaseUrl() {
		return "http://hybrid.example";
	}

	@Override public String getVersionFileUrl() {
		return "http://hybrid.example/version.xml";
	}

	@Override public String getConfigurationFileUrl() {
		return "http://hybrid.example/config.xml";
	}

	//Each tab has the banner widget, which its pages can hide and show
	@Override public MMHybridFragment createFragment(int tag, String url) {
		MMHybridFragment fragment = super.createFragment(tag, url);
		MMXMLElement banner = getMMHybridConfigurationFile().getWidgetsCount() == 0 ? null : getMMHybridConfigurationFile().getWidget("banner");
		if (banner != null) { fragment.addWidget("banner", MMWidget.newInstance(banner, getMMHybridActivity())); }
		return fragment;
	}

	//Push as in the push example; a notification opens its link in the app
	@Override public MMPushInfos getPushInfos() {
		return new ExamplePushInfos() {
			@Override public Class<?> getNotificationStatusBarClass() { return MMHybridActivity.class; }
		};
	}
}
