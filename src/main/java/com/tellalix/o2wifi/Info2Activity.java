package com.tellalix.o2wifi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tellalix.mvolveappcore.MMDialogBuilder;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMReachability;

import java.io.IOException;

import uk.co.o2.android.wifi.R;

public class Info2Activity extends Activity implements InfoActivity.HTMLPageDownloader {
	private static final String HOWTO_URL = "http://pages.example/pa/htr_android";
	public static final String FAQ_URL = "http://pages.example/pa/290085";
	public static final String TANDC_URL = "http://pages.example/pa/290408";
	public static final String CONTACT_URL = "http://pages.example/pa/testemail-android/email/USERADDRESS";

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.infos2);
		Utils.setFruTigerFont((TextView) findViewById(R.id.textView1), true);
		Utils.setFruTigerFont((TextView) findViewById(R.id.title));

		// The index also picks the title from InfoActivity.itemstxt, so it must be a valid
		// position in that array.
		final int index = getIntent().getExtras().getInt("index");

		((TextView) findViewById(R.id.title)).setText(InfoActivity.itemstxt[index]);

		final WebView wview = (WebView) findViewById(R.id.webView1);
		wview.getSettings().setJavaScriptEnabled(true);
		wview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		wview.setBackgroundColor(Color.parseColor("#082356"));
		wview.setWebViewClient(webviewClient);

		String url = "";
        switch (index) {
            case 1:
                url = HOWTO_URL;
                break;
            case 2:
                url = FAQ_URL;
                Utils.coreMetricsFirePageView(this, "O2 Wifi FAQ", "O2 Wifi Info");
                break;
            case 3:
                // Puts the stored mail in place of the USERADDRESS token in the contact URL.
                url = CONTACT_URL.replace("USERADDRESS",
                        PersonnalDatas.get().mail);
                Utils.coreMetricsFirePageView(this, "O2 Wifi Contact Us",
                        "O2 Wifi Info");
                break;
            case 4:
                url = TANDC_URL;
                Utils.coreMetricsFirePageView(this, "O2 Wifi Terms - Info",
                        "O2 Wifi Info");
                break;
            default:
                break;
        }

		// Only the contact page stops when offline. The other pages carry on, since they can be
		// served from the cache or fall back to a bundled asset.
		if (index == 3
				&& MMReachability.isInternetNotReachable()) {
			MMDialogBuilder.createDialog(this, "",
					getString(R.string.sorry_noconnexion), "OK",
					new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, "");

		} else {
			// Delays passed to the fetch are 10 for indexes 1 and 3, 30 for index 2, and 0 for
			// index 4 or any other index.
			int delay = 0;
			if (index == 1 || index == 3) {
				delay = 10;
			} else if (index == 2) {
				delay = 30;
			}

			// Kept in _prog so onPageFinished can dismiss it once the first page render completes.
			_prog = createProgressDialog();
			_prog.show();

			Utils.getCachedHTMLFile(this, url, Info2Activity.this, delay);
		}
	}

	@Override
	public void pageDownloaded(final String url, final String html) {
		MMLog.e("pageDownloaded", "html : " + html);
		MMLog.e("pageDownloaded", "url : " + url);

		((WebView) findViewById(R.id.webView1)).loadDataWithBaseURL(url, html,
				"text/html", "utf-8", null);
	}

	@Override
	public void pageFailed(final String url) {
		String assetfilename = null;
		// E.g. a failed FAQ_URL loads "FAQ.html" from assets and sends it through pageDownloaded,
		// keeping the original URL as the base.
		if (url.equals(FAQ_URL) || url.equals(TANDC_URL)
				|| url.equals(HOWTO_URL)) {
			if (url.equals(FAQ_URL)) {
				assetfilename = "FAQ.html";
			} else if (url.equals(TANDC_URL)) {
				assetfilename = "TANDC.html";
			} else {
				assetfilename = "HOWTO.html";
			}
		}

		if (assetfilename != null) {
			try {
				final String htmltext = Utils.convertInputStreamToString(getAssets()
				        .open(assetfilename));
				pageDownloaded(url, htmltext);
			} catch (final IOException e1) {
				e1.printStackTrace();
			}

		} else {
			// Any URL without a bundled asset, such as the filled-in contact URL, is fetched again
			// through Utils.getHTMLFile instead of the cache.
			int delay = 0;
			if (url.equals(FAQ_URL) || url.equals(TANDC_URL)
					|| url.equals(HOWTO_URL)) {
				delay = 10;
			} else if (url.equals(CONTACT_URL)) {
				delay = 30;
			}

			Utils.getHTMLFile(this, url, Info2Activity.this, delay);
		}
	}

	/**
	 * Set to null after dismissal so later onPageFinished calls do not dismiss it again.
	 */
	private ProgressDialog _prog = null;

	private ProgressDialog createProgressDialog() {
		final ProgressDialog prog = new ProgressDialog(this);
		prog.setMessage("Loading...");
		prog.setIndeterminate(true);
		prog.setCancelable(false);
		return prog;
	}

	private WebViewClient webviewClient = new WebViewClient() {

		private String header = "o2info://";

		@Override
		public void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);
			try {
				if (_prog != null) {
					_prog.dismiss();
					_prog = null;
				}
			} catch (final Exception e) {

			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
		        final String url) {
			MMLog.e("", "shouldOverrideUrlLoading " + url);

			if (url.startsWith(header)) {

				if (url.contains("faqs")) {
					// Finishing before starting replaces the current page with the FAQ rather than
					// stacking another copy on top.
					finish();
					final Intent intent = new Intent(view.getContext(),
							Info2Activity.class);
					intent.putExtra("index", 2);
					startActivity(intent);
				}
				return true;
			} else if (url.startsWith("mailto:")) {
				final String[] mail = url.split(":");

				final Intent emailIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { mail[1] });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
						"");
				try {
					view.getContext().startActivity(emailIntent);
				} catch (final Exception e) {
				}
			} else {

				// Any other link opens in an external app. If no app can handle it, the exception
				// is swallowed and nothing happens.
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), "text/html");

				try {
					view.getContext().startActivity(intent);
				} catch (final Exception e) {
				}
			}

			// True for every URL, so the WebView never navigates away from the HTML it was given.
			return true;
		}
	};
}
