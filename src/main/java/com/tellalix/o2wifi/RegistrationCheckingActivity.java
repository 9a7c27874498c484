/*
 * Hands straight over to MapViewActivity and finishes itself, so this activity is never left on
 * the back stack.
 */
package com.tellalix.o2wifi;

import android.content.Intent;
import android.os.Bundle;

import com.tellalix.mvolveappcore.MMActivity;
import com.tellalix.o2wifi.map.MapViewActivity;

public class RegistrationCheckingActivity extends MMActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = new Intent(RegistrationCheckingActivity.this,MapViewActivity.class);
		startActivity(intent);
		finish();
	}
	
}
