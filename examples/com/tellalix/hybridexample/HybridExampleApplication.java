package com.tellalix.hybridexample;

import com.tellalix.mvolveappcore.MMPushInfos;
import com.tellalix.mvolveapphybrid.MMHybridActivity;
import com.tellalix.mvolveapphybrid.MMHybridApplication;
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

	@Override public String getVersionFileUrl() {
		return "http://hybrid.example/version.xml";
	}

	@Override public String getConfigurationFileUrl() {
		return "http://hybrid.example/config.xml";
	}

	//Push as in the push example; a notification opens its link in the app
	@Override public MMPushInfos getPushInfos() {
		return new ExamplePushInfos() {
			@Override public Class<?> getNotificationStatusBarClass() { return MMHybridActivity.class; }
		};
	}
}
