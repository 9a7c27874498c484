package com.tellalix.mvolveapphybrid;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.widget.TextView;

import com.tellalix.hybridexample.HybridExampleApplication;
import com.tellalix.hybridexample.HybridHost;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@Config(application = HybridNavigationServerTest.TabHookApplication.class)
public class HybridNavigationServerTest extends HybridServerTestBase {

	//The example, with the app's hooks for a chosen tab and a page to show
	public static class TabHookApplication extends HybridExampleApplication {
		final List<String> chosen = new ArrayList<String>();
		MMHybridActivity shownIn;
		@Override public String willShowHtml(String url, String html, MMHybridActivity act) {
			shownIn = act;
			return null;
		}
		@Override public void userSelectMenu(int itemId, MMHybridFragment closingFrag, MMHybridFragment openingFrag) {
			chosen.add(itemId + " from " + closingFrag.getMenuItemId() + " to " + openingFrag.getMenuItemId());
		}
	}

	//The Back key pressed and let go
	private boolean back() {
		boolean handled = host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return handled;
	}

	@Test public void tabsFromTheMenuKeysAndTheLoadingOverlay() throws Exception {
		launchToPages(3);
		MMHybridFragment home = tab(0), news = tab(1), about = tab(2);
		HybridHost.pageFinished(home, "Hybrid example");
		assertSame(host.activity, ((TabHookApplication)host.app).shownIn);

		// The menu shows a tab, the app is told, and News (refresh 1) goes back to its home page
		news.loadUrl(SITE + "about.html", true);
		HybridHost.pageFinished(news, "This site serves");
		home.onOptionsItemSelected(new RoboMenuItem(1));
		waitFor(() -> news.isVisible() && home.isHidden() && about.isHidden());
		assertEquals("[1 from 0 to 1]", ((TabHookApplication)host.app).chosen.toString());
		HybridHost.pageFinished(news, "The example app now has three tabs");

		// The overlay shows while a page loads, with the loading text, and goes when it is shown
		news.loadUrl(SITE + "session.html", false);
		assertTrue(news.isLoading());
		assertEquals(host.app.getString(uk.co.o2.android.wifi.R.string.mvolveapphybridLoading),
			((TextView)MMHybridActivityView.getActivityViewForViewGroup(news.getRootView()).findViewById(1001)).getText().toString());
		// Menu is held back while loading; Back stops the load
		assertTrue(host.activity.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertTrue(back());
		assertFalse(news.isLoading());
		assertNull(MMHybridActivityView.getActivityViewForViewGroup(news.getRootView()));

		// Back goes back in the tab's history, then asks before quitting, then quits
		back();
		HybridHost.pageFinished(news, "This site serves");
		while (news.canGoBack()) {
			back();
			HybridHost.pageFinished(news, "The example app now has three tabs");
		}
		back();
		assertEquals("Press Back again to quit", ShadowToast.getTextOfLatestToast());
		assertFalse(host.activity.isFinishing());
		back();
		waitFor(() -> host.activity.isFinishing());
	}
}
