/*
 * Gives the app's screens a shared options menu. The base inflates R.menu.menu and maps four item
 * ids to starting the info, map, recently viewed and account activities. Each target is started
 * from the application context, and the current activity stays beneath it.
 */
package com.tellalix.o2wifi;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.tellalix.o2wifi.hotspot.RecentlyViewedActivity;
import com.tellalix.o2wifi.map.MapViewActivity;

import uk.co.o2.android.wifi.R;

public abstract class BaseActivity extends Activity {
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.info:
			final Intent intent = new Intent(getApplicationContext(),
					InfoActivity.class);
			startActivity(intent);
			break;
		case R.id.find:
			final Intent intent2 = new Intent(getApplicationContext(),
					MapViewActivity.class);
			startActivity(intent2);
			break;
		case R.id.viewed:
			final Intent intent3 = new Intent(getApplicationContext(),
					RecentlyViewedActivity.class);
			startActivity(intent3);
			break;
		case R.id.account:
			final Intent intent4 = new Intent(getApplicationContext(),
					AccountActivity.class);
			startActivity(intent4);
			break;
		}
		// Returns true for every item, including unmatched ids, so the selection is always
		// reported as handled.
		return true;
	}
}
