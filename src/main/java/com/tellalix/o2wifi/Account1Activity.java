/*
 * Settings screen that shows the saved distance unit and stores the spinner's choice when the
 * screen is paused. The choice is kept in the private "prefO2" preferences under "distance_unit"
 * as a spinner position, with 0 as the default.
 */
package com.tellalix.o2wifi;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Spinner;
import android.widget.TextView;

import uk.co.o2.android.wifi.R;

public class Account1Activity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Utils.coreMetricsFirePageView(this, "O2 Wifi Settings", "O2 Wifi My account");
		
		setContentView(R.layout.account1);
		Utils.setFruTigerFont((TextView)findViewById(R.id.textView1), true);
		Utils.setFruTigerFont((TextView)findViewById(R.id.textView2), true);
		Utils.setFruTigerFont((TextView)findViewById(R.id.textView3));

		SharedPreferences prefs = this.getSharedPreferences("prefO2", MODE_PRIVATE);
		// Default 0 selects the first spinner entry when nothing has been saved yet.
		final int distance_unit = prefs.getInt("distance_unit", 0);
		((Spinner)findViewById(R.id.distanceunitspinner)).setSelection(distance_unit);
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		final int distance_unit_index = ((Spinner)findViewById(R.id.distanceunitspinner)).getSelectedItemPosition();
		// Position 0 is reported as Miles and any other position as Kms.
		if(distance_unit_index == 0) {
			Utils.coreMetricsFireElement(this, "select Miles", "O2 Wifi");
		}
		else {
			Utils.coreMetricsFireElement(this, "select Kms", "O2 Wifi");
		}
		
		SharedPreferences prefs = this.getSharedPreferences("prefO2", MODE_PRIVATE);
		// Saved in onPause, so the choice is kept however the user leaves the screen.
		prefs.edit().putInt("distance_unit", distance_unit_index).commit();
	}
}
