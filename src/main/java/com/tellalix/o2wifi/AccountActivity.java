package com.tellalix.o2wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellalix.mvolveappcore.MMDialogBuilder;
import com.tellalix.mvolveappcore.MMJSONDocument;
import com.tellalix.mvolveappcore.MMReachability;
import com.tellalix.mvolveappcore.MMString;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.o2.android.wifi.R;

public class AccountActivity extends BaseActivity {

	private WebView webview;
	private ImageView menu;

	@Override
	protected void onResume() {
		super.onResume();

		// Checked on every resume, so returning to this screen reloads the page. When offline, the
		// dialog's OK closes the screen.
		if (MMReachability.isInternetReachable()) {
			webview.loadUrl(RegistrationActivity.web_signin);
		} else {
			MMDialogBuilder.createDialog(this, "",
					getString(R.string.sorry_noconnexion), "OK",
					new Runnable() {
						@Override
						public void run() {
							finish();
						}
					}, "");

		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.coreMetricsFirePageView(this, "O2 Wifi My Account",
				"O2 Wifi My account");

		setContentView(R.layout.account);

		webview = (WebView) findViewById(R.id.webView1);
		webview.setVisibility(View.VISIBLE);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webview.setBackgroundColor(Color.parseColor("#082356"));
		webview.setWebChromeClient(new WebChromeClient() {
		});
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
			        final String url) {
				Log.e("", "url : " + url);

				if (url.startsWith("o2hotspot://")) {

					// save the phone number
					Utils.saveString(AccountActivity.this.getApplicationContext(),
							"phoneNumber",
							url
									.replace("o2hotspot://", "")
									.trim());

					//start the sending number service
                    Intent senddata = new Intent(AccountActivity.this,SendDataService.class);
                    startService(senddata);

					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

		menu = (ImageView) findViewById(R.id.floatMenu);
		menu.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View arg0) {
				openOptionsMenu();
			}
		});
		// The floating button appears only on devices without a hardware menu key, so the options
		// menu stays reachable everywhere.
		if (!Utils.hasMenuKey(this)) {
			menu.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Appends a placeholder row for this unregistered phone. Tapping it opens RegistrationActivity
	 * and closes this screen.
	 */
	protected void addThisUnknowedDevice() {
		final FrameLayout v = (FrameLayout) View.inflate(this,
				R.layout.devicecell2, null);
		((LinearLayout) findViewById(R.id.devicesverticallayout)).addView(v);
		((TextView) v.findViewById(R.id.phonename)).setText("Unregistered");
		Utils.setFruTigerFont((TextView) v.findViewById(R.id.phonename));
		((TextView) v.findViewById(R.id.creationdate))
				.setText("This device is not registered");
		Utils.setFruTigerFont((TextView) v.findViewById(R.id.creationdate));

		v.setBackgroundResource(R.drawable.cell_rd_bot_light_sh);
		v.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				final Intent intent = new Intent(v.getContext(),
						RegistrationActivity.class);
				v.getContext().startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Rows follow HashMap iteration order, which is not defined, so the order of devices on screen
	 * is not fixed.
	 */
	private void addDevices(final HashMap<String, Device> devs) {
		final ArrayList<Device> devices = new ArrayList<Device>();
		for (final Device d : devs.values()) {
			devices.add(d);
		}

		addDevices(devices);
	}

	private void addDevices(final ArrayList<Device> devs) {
		((LinearLayout) findViewById(R.id.devicesverticallayout))
				.removeAllViews();

		boolean thisdeviceisregistered = true;

		if (MMString.isEmpty(Utils.getString(this, "deviceID"))) {
			thisdeviceisregistered = false;
		}

		// When no deviceID is saved there is one extra row and indexes shift by one. E.g. 2
		// devices: deviceNb 3, so i=0 is the placeholder, i=1 is devs[0] and i=2 is devs[1].
		final int deviceNb = thisdeviceisregistered ? devs.size() : devs
				.size() + 1;

		for (int i = 0; i < deviceNb; i++) {

			final int index = thisdeviceisregistered ? i : i - 1;

			if (!thisdeviceisregistered && i == 0) {
				addThisUnknowedDevice();
			} else {

				final Device device = devs.get(index);

				final FrameLayout v = (FrameLayout) View.inflate(this,
						R.layout.devicecell, null);
				((LinearLayout) findViewById(R.id.devicesverticallayout))
						.addView(v);
				((TextView) v.findViewById(R.id.phonename)).setText(device.name);
				Utils.setFruTigerFont((TextView) v.findViewById(R.id.phonename));
				((TextView) v.findViewById(R.id.creationdate))
						.setText(device.docrea);
				Utils.setFruTigerFont((TextView) v
						.findViewById(R.id.creationdate));

				// Only the last row gets the rounded-bottom background. With no devices and no
				// deviceID, the placeholder is the only row and sets that background itself.
				if (i == deviceNb - 1) {
					v.setBackgroundResource(R.drawable.cell_rd_bot_light_sh);
				} else {
					v.setBackgroundResource(R.drawable.cell_light);
				}
				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(final View v) {
						final Intent intent = new Intent(AccountActivity.this,
								Account3Activity.class);
						intent.putExtra("device", device);
						startActivity(intent);
					}
				});
			}
		}
	}

	/**
	 * Serializable so a Device can travel in an Intent extra to Account3Activity. Its fields are
	 * public and mutated in place there.
	 */
	public static class Device implements Serializable {
		private static final long serialVersionUID = 1L;

		public Device(final String name, final String date, final int stat,
				final String deviceID) {
			this.name = name;
			docrea = date;
			status = stat;
			deviceId = deviceID;
		}

		public String name;
		public String docrea;
		public int status;
		public String deviceId;
	}

	/**
	 * Overrides finished as a no-op, so the subclasses in Account3Activity supply their own
	 * success handling.
	 */
	public static class O2BigDelegate extends RegistrationActivity.O2Delegate {

		public O2BigDelegate(final Context ctx) {
			super(ctx);
		}

		@Override
		public void finished(final MMJSONDocument result) {

		}

	}

}
