package com.tellalix.hybridexample;

import com.tellalix.mvolveapphybrid.MMHybridApplication;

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
}
