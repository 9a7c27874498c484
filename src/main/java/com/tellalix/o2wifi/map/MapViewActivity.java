/*
 * Shows hotspot search results both on a map and in a paged list, and switches between them with a
 * button and the back key. Results come from three sources: a download around the device fix, a
 * download around a place typed in the search bar and geocoded, and a bundled local list used when
 * offline or when a download fails. Searches around a point store their results through
 * searchFinished, which keeps them in _lastRequestHotSpotList, places pins, refreshes
 * HSListAdapter and fits the map. The usenextgeoloc flag lets only the first location fix after
 * enableMyLocation start a search, and an 8-second fallback searches around a fixed point instead.
 * The progress dialog is shown before each request and dismissed through the handler on each
 * outcome.
 */
package com.tellalix.o2wifi.map;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMDialogBuilder;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMReachability;
import com.tellalix.mvolveappcore.MMReachability.MMReachabilityObserver;
import com.tellalix.mvolveappcore.MMString;
import com.tellalix.o2wifi.AccountActivity;
import com.tellalix.o2wifi.InfoActivity;
import com.tellalix.o2wifi.PersonnalDatas;
import com.tellalix.o2wifi.Utils;
import com.tellalix.o2wifi.hotspot.HotSpotData;
import com.tellalix.o2wifi.hotspot.HotSpotInfoActivity;
import com.tellalix.o2wifi.hotspot.HotSpotRetriever;
import com.tellalix.o2wifi.hotspot.HotSpotRetriever.HotSpotDownloaderResponse;
import com.tellalix.o2wifi.hotspot.RecentlyViewedActivity;
import com.tellalix.o2wifi.map.GeoCoderPlus.GeoCoderResponse;

import java.util.ArrayList;
import java.util.List;

import uk.co.o2.android.wifi.R;

public class MapViewActivity extends MapActivity {

	private MapView _map;

	/**
	 * This is the map's live overlay list, so adding or removing an overlay here changes what the
	 * map draws.
	 */
	private List<Overlay> mapOverlays;
	/**
	 * Holds the latest result list, which the position button, the offline filter and the unit
	 * check in onResume all read. It is null until the first search ends.
	 */
	private List<HotSpotData> _lastRequestHotSpotList;
	private HSListAdapter _adapter;

	private RelativeLayout _mapContainer;
	private Handler _handler = new Handler();
	/**
	 * It is static so that getMyLoc can hand it out, and each onCreate replaces it with an overlay
	 * bound to this instance's map.
	 */
	private static MyLocationOverlay _myLoc;

	/**
	 * When true, the next location fix starts searchAroundMyPosition and then clears the flag, so
	 * later fixes do not search again.
	 */
	private boolean usenextgeoloc = true;
	/**
	 * Number of nearest hotspots that refreshMapPosAndZoom fits into view.
	 */
	private int MAP_RESULT_PROXIMITY_NB = 10;
	/**
	 * Upper limit on the pins drawn by fillTheMap.
	 */
	private int MAP_RESULT_NB = 50;
	/**
	 * Search radius passed to every downloadHotSpotListByCoord call.
	 */
	private int DISTANCE_SEARCH = 20;
	/**
	 * Number of nearest local hotspots that a fallback search keeps.
	 */
	private int LOCAL_RESULT_NB = 250;

	private HSOverlays over;
	private ProgressDialog _progressDialog;
	private EditText searchbar;
	/**
	 * True until the first onResume has run.
	 */
	private boolean firstRun;
	/**
	 * Kept so that onDestroy can unregister the same observer.
	 */
	private MMReachabilityObserver observer;
	private ImageView menu;
	private ImageView myposButton;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (MMApplication.isDebug()) {
			setContentView(R.layout.map_debug);
		} else {
			setContentView(R.layout.map_prod);
		}
		getWindow().setBackgroundDrawable(null);

		firstRun = true;

		Utils.addO2SSID(this); // Add the O2 WiFi Connection Profile.

		// Records the unit in force now as last_distance_unit_used, so onResume can tell whether
		// the setting has since changed and the rows must be redrawn. Any value other than 0 is
		// stored as 1.
		if (getSharedPreferences("prefO2", Context.MODE_PRIVATE).getInt("distance_unit", 0) == 0) {
			getSharedPreferences("prefO2", Context.MODE_PRIVATE).edit()
					.putInt("last_distance_unit_used", 0).commit();
		} else {
			getSharedPreferences("prefO2", Context.MODE_PRIVATE).edit()
					.putInt("last_distance_unit_used", 1).commit();
		}

		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		HotSpotRetriever.checkForHotspotListDownload(this);
		// Floating menu button for devices without a menu key
		menu = (ImageView) findViewById(R.id.floatMenu);
		menu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();

			}
		});
		// The floating button only appears when the device has no hardware menu key.
		if (!Utils.hasMenuKey(this)) {
			menu.setVisibility(View.VISIBLE);
		}
		_progressDialog = new ProgressDialog(this);
		_progressDialog.setMessage(" Loading... ");
		_progressDialog.setIndeterminate(true);
		// Because it cannot be cancelled, only dismissProgressDialog closes it.
		_progressDialog.setCancelable(false);

		_map = (MapView) findViewById(R.id.mapview);

		_map.setBuiltInZoomControls(true);

		// The subclass logs sensor and provider callbacks, and it turns the first fix after
		// enableMyLocation into a search.
		_myLoc = new MyLocationOverlay(this, _map) {
			@Override
			public void onLocationChanged(Location location) {
				MMLog.d("", "onLocationChanged ");
				super.onLocationChanged(location);

				// Only the first fix after usenextgeoloc was set starts a search, and the flag is
				// cleared either way.
				if (usenextgeoloc) {
					searchAroundMyPosition();
				}
				usenextgeoloc = false;
			}

			@Override
			public void onAccuracyChanged(int sensor, int accuracy) {
				MMLog.d("", "onAccuracyChanged " + sensor + "  " + accuracy);
				super.onAccuracyChanged(sensor, accuracy);
			}

			@Override
			public void onProviderDisabled(String provider) {
				MMLog.d("", "onProviderDisabled " + provider);
				super.onProviderDisabled(provider);
			}

			@Override
			public void onSensorChanged(int sensor, float[] values) {
				MMLog.d("", "onSensorChanged" + sensor + "  " + values);
				super.onSensorChanged(sensor, values);
			}
		};
		mapOverlays = _map.getOverlays();
		// This overlay is added before the pin overlay, so the pins that fillTheMap adds later
		// draw above the location marker.
		mapOverlays.add(_myLoc);

		// Create the pin overlay
		over = new HSOverlays(_map, getResources().getDrawable(R.drawable.pin));

		// The adapter starts empty, so its single message row shows until the first result
		// arrives.
		_adapter = new HSListAdapter(null);
		((ListView) findViewById(R.id.hotSpotListView)).setAdapter(_adapter);
		((ListView) findViewById(R.id.hotSpotListView))
				.setOnItemClickListener(listClickListener);

		searchbar = (EditText) findViewById(R.id.searchbar);
		searchbar.setOnKeyListener(searchbarKeyListener);

		((ImageView) findViewById(R.id.searchbtn))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						launchSearchbarRequest();

					}
				});

		myposButton = (ImageView) findViewById(R.id.myposButton);
		// Giving the button focus keeps the search bar from taking focus at start.
		myposButton.requestFocus();
		myposButton.setOnClickListener(myPosBtnClickListener);

		ImageView listButton = (ImageView) findViewById(R.id.listButton);

		listButton.setOnClickListener(listBtnClickListener);

		// On an offline start, the list is shown, fix-triggered searches are blocked, and the list
		// is filled from the local copy. searchFinished gets a null point, so no pins are placed
		// and the map does not move.
		if (MMReachability.isInternetNotReachable()) {
			((EditText) findViewById(R.id.searchbar)).setHint(getString(R.string.searchbarhintdisconnected));
			showList();
			usenextgeoloc = false;
			showProgressDialog();
			HotSpotRetriever
					.loadLocalHotSpotList(
							MapViewActivity.this,
							new HotSpotDownloaderResponse() {

								@Override
								public void downloadFinished(
										ArrayList<HotSpotData> ls) {
									searchFinished(ls, null);
									MMLog.d("", "LS Count" + ls.size());
								}

								@Override
								public void downloadFailed() {
									dismissProgressDialog();
								}
							});

		}else {
			Utils.coreMetricsFirePageView(this, "O2 Wifi Map View",
					"O2 Wifi Hotspot finder");
			
		}

		// This only swaps the search bar hint between its offline and online text, and other
		// statuses leave the hint unchanged.
		MMReachability.addObserver(observer = new MMReachabilityObserver() {
			@Override
			public void reachabilityDidChange(int status,
					ArrayList<Integer> networkTypes) {
				if (status == MMReachability.NONE) {
					((EditText) findViewById(R.id.searchbar)).setHint(getString(R.string.searchbarhintdisconnected));
				} 
				if (status == MMReachability.WIFI || status == MMReachability.WWAN) {
					((EditText) findViewById(R.id.searchbar)).setHint(getString(R.string.searchbarhint));
				}
			}
		});

		LocationManager locmng = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Without GPS the user is asked to open location settings. Either answer, or the return
		// from settings, leads on to checkLocationProvider.
		if (!locmng.getProviders(true).contains(LocationManager.GPS_PROVIDER)) {
			createGPSAskPopup();
		} else {
			checkLocationProvider();
		}

		// Tracking requests are sent only when online. The one with the e-mail address is sent
		// only when an address is stored, and that address is substituted into its path.
		if (MMReachability.isInternetReachable()) {
			if (!MMString.isEmpty(PersonnalDatas.get().mail)) {
				Utils.getHTMLFile(
						this,
						"https://tracking.example/pl/svt/si/o2wifiapp/po/o2uk/pa/testemail-android/email/USERADDRESS"
								.replace("USERADDRESS",
										PersonnalDatas.get().mail), null, 30);
			}
			Utils.getHTMLFile(
					this,
					"http://tracking.example/pl/svt/po/o2uk/si/o2wifiapp/pa/290085",
					null, 10);
			Utils.getHTMLFile(
					this,
					"http://tracking.example/pl/svt/po/o2uk/si/o2wifiapp/pa/290408",
					null, 10);
		}
		
		MMApplication.getMMApplication().onActivityCreated(this);
	}

	OnItemClickListener listClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The message row and the 'more' row both carry a null tag, so tapping either one
			// shows ten more rows. On an empty list the size stays 0 and nothing changes.
			if (view.getTag() == null) {
				_adapter.increaseListSize();
			} else {

				Intent intent = new Intent(getApplicationContext(),
						HotSpotInfoActivity.class);
				// The position indexes the adapter's own copy, which lines up with the rows
				// because hotspot rows fill positions 0 to _listSize-1.
				intent.putExtra("target", (Parcelable) _adapter.getHotSpotList().get(position));
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in_left,
						R.anim.slide_out_left);
			}
		}
	};

	OnKeyListener searchbarKeyListener = new OnKeyListener() {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			// It acts on key release only, so one press of Enter sends one search. Returning false
			// still lets the text field handle the key.
			if ((event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
					&& (event.getAction() == KeyEvent.ACTION_UP)) {
				launchSearchbarRequest();

			}
			return false;
		}
	};

	OnClickListener myPosBtnClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Utils.coreMetricsFireElement(v.getContext(), "Current Position Button", "O2 Wifi");

			LocationManager locmng = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = locmng.getProviders(true);
			// While the map is shown, the button searches around the fix. While the list is shown,
			// it sorts the last results by distance from the current fix without downloading
			// anything.
			if (findViewById(R.id.hotSpotListView).getVisibility() == View.GONE) {
				if (providers.contains(LocationManager.GPS_PROVIDER)
						|| providers.contains(LocationManager.NETWORK_PROVIDER)) {
					searchAroundMyPosition();
				} else {
					createGPSAskPopup();
				}
			} else {
				if (providers.contains(LocationManager.GPS_PROVIDER)
						|| providers.contains(LocationManager.NETWORK_PROVIDER)) {
					// Without a fix or a list, the click does nothing.
					if (_myLoc != null && _myLoc.getMyLocation() != null && _lastRequestHotSpotList != null) {
						showProgressDialog();

						// GeoPoint gives microdegrees, which are divided by 1E6 to get degrees;
						// for example, 51508129 becomes 51.508129.
						computeDistance(
								_lastRequestHotSpotList,
								_myLoc.getMyLocation().getLatitudeE6() / 1E6,
								_myLoc.getMyLocation().getLongitudeE6() / 1E6);
						_lastRequestHotSpotList = HotSpotData
								.sortByDistance(_lastRequestHotSpotList);
						_adapter.refreshAdapter(_lastRequestHotSpotList);
						dismissProgressDialog();

					}
				} else {
					createGPSAskPopup();
				}

			}
		}
	};

	OnClickListener listBtnClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Returning to the map needs a connection, and offline only a dialog appears.
			if (_map.getVisibility() == View.VISIBLE) {
				showList();
			} else {
				if (MMReachability.isInternetReachable()) {
					showMap();
				} else {
					MMDialogBuilder.createDialog(MapViewActivity.this, "No connection", "You need an internet connection to display the map.");
				}
			}
		}
	};

	@Override
	protected void onResume() {
		if (firstRun) {
			onPause();
			firstRun = false;
		}

		super.onResume();

		// If the distance unit changed while the activity was away, the rows are redrawn, because
		// refreshAdapter resets _unit to -1 and getView then reads the preference again. The new
		// unit is then stored as the last one used.
		if (getSharedPreferences("prefO2", Context.MODE_PRIVATE).getInt("distance_unit", 0) != getSharedPreferences(
				"prefO2", Context.MODE_PRIVATE).getInt("last_distance_unit_used", 0)) {
			if (_lastRequestHotSpotList != null) _adapter.refreshAdapter(_lastRequestHotSpotList);
			getSharedPreferences("prefO2", Context.MODE_PRIVATE)
					.edit()
					.putInt(
							"last_distance_unit_used",
							getSharedPreferences("prefO2", Context.MODE_PRIVATE).getInt(
									"distance_unit", 0)).commit();

		}
		LocationManager locmng = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locmng.getProviders(true);
		// Location updates resume only when GPS is an enabled provider, and onStop turns them off.
		if (providers.contains(LocationManager.GPS_PROVIDER)) {
			_myLoc.enableMyLocation();
		}
	}

	@Override
	protected void onStop() {
		if (_myLoc != null) {
			_myLoc.disableMyLocation();
		}
		super.onStop();
	}
	@Override
	protected void onDestroy() {
		MMReachability.removeObserver(observer);
		super.onDestroy();
	}
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	/*
	 * Enables the location overlay and uses the next location fix.
	 * @param simulateLondon if no fix has been used after 8 seconds, fall
	 * back to a London position
	 */
	private void enableMyLocation(boolean simulateLondon) {
		MMLog.d("", "enableMyLocation");
		// Arms the next fix to start a search.
		usenextgeoloc = true;

		_myLoc.enableMyLocation();
		if (simulateLondon) {
			_handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// After 8000 ms the fixed point is used if there is still no fix, or if a fix
					// exists but has not yet started a search. A fix that has already searched
					// cleared usenextgeoloc, so the fallback is skipped.
					if (_myLoc.getMyLocation() == null || usenextgeoloc) {
						usenextgeoloc = false;
						makeAsIAmInLondon();
					}
				}
			}, 8000);
		}
	}

	/**
	 * Ask the user to turn on the location settings
	 */
	private void createGPSAskPopup() {
		MMDialogBuilder.createDialog(this, "GPS disabled", "Your GPS is turned off.\nDo you want to turn it on?", "Yes", new Runnable() {
			@Override
			public void run() {
				// Request code 0 is the value that onActivityResult checks in order to run
				// checkLocationProvider again on return.
				startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0);
			}
		}, "No", new Runnable() {
			
			@Override
			public void run() {
				checkLocationProvider();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 0) {
			checkLocationProvider();
		}
	}
	
	/**
	 * Chooses between waiting for a fix and the fixed-point fallback. GPS alone is enough, while
	 * network location also needs internet. With neither, the fallback runs only when online, and
	 * offline nothing is loaded here.
	 */
	private void checkLocationProvider() {
		MMLog.d("", "checkLocationProvider");
		LocationManager locmng = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = locmng.getProviders(true);
		if (providers.contains(LocationManager.GPS_PROVIDER)
				|| (providers.contains(LocationManager.NETWORK_PROVIDER) && !MMReachability.isInternetNotReachable())) {
			showProgressDialog();
			enableMyLocation(true);
		} else {
			usenextgeoloc = false;
			if (MMReachability.isInternetReachable()) {
				showProgressDialog();
				makeAsIAmInLondon();
			}
		}
	}

	private void makeAsIAmInLondon() {
		usenextgeoloc = false;
		// Loads the bundled list, measures each hotspot from the fixed point, keeps the nearest
		// LOCAL_RESULT_NB and passes the point on so pins and zoom follow it. A toast tells the
		// user that their position is unknown.
		HotSpotRetriever.loadLocalHotSpotList(this,
				new HotSpotDownloaderResponse() {

					@Override
					public void downloadFinished(ArrayList<HotSpotData> ls) {
						// Given in microdegrees, as GeoPoint expects, and divided by 1E6 below for
						// distanceBetween.
						final GeoPoint london = new GeoPoint(51508129, -128005);
						computeDistance(ls, london.getLatitudeE6() / 1E6,
								london.getLongitudeE6() / 1E6);
						Toast.makeText(
								MapViewActivity.this,
								"Sorry. We cannot find your current location. Try searching for a location.", Toast.LENGTH_LONG).show();
						// The subList end is bounded by the list size, so a list shorter than
						// LOCAL_RESULT_NB is kept whole and an empty list gives an empty view.
						searchFinished(
								HotSpotData.sortByDistance(ls).subList(
										0,
										Math.min(ls.size(),
												LOCAL_RESULT_NB)), london);

					}

					@Override
					public void downloadFailed() {
						dismissProgressDialog();
					}
				});
	}

	/**
	 * Compute distance from lati,longi to each hotspot, and set each modified
	 * hotspots.
	 */
	private void computeDistance(List<HotSpotData> ls, double lati, double longi) {
		// Distances are written into the hotspot objects themselves, so the caller's list carries
		// them on into sortByDistance and the adapter.
		for (int i = 0; i < ls.size(); i++) {
			HotSpotData hs = ls.get(i);
			// distanceBetween puts the distance in metres into element 0 of this array.
			float[] dist = new float[3];
			Location.distanceBetween(lati, longi, hs.getLatitude(),
					hs.getLongitude(), dist);
			hs.setDistance(dist[0]);
		}
	}

	private void showList() {
		Utils.coreMetricsFirePageView(this, "O2 Wifi List View", "O2 Wifi Hotspot finder");
		_map.setVisibility(View.GONE);
		findViewById(R.id.hotSpotListView).setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.listButton))
				.setImageResource(R.drawable.hotspot_map);
	}

	private void showMap() {
		Utils.coreMetricsFirePageView(this, "O2 Wifi Map View", "O2 Wifi Hotspot finder");
		_map.setVisibility(View.VISIBLE);

		findViewById(R.id.hotSpotListView).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.listButton))
				.setImageResource(R.drawable.hotspot_listview);
	}

	@Override
	public void onBackPressed() {
		// From the list, back returns to the map when online, and otherwise the activity's default
		// back handling runs.
		if (_map.getVisibility() == View.GONE
				&& MMReachability.isInternetReachable()) {
			showMap();
		} else {
			super.onBackPressed();
		}
	}

	private void showProgressDialog() {
		// Posting to the handler, which was created on the main thread, lets download callbacks
		// call this from any thread. Any exception from show is only logged.
		_handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					_progressDialog.show();
				} catch (Exception e) {
					MMLog.e("", "" + e.toString());
				}
			}
		});
	}

	private void dismissProgressDialog() {
		// Posted through the same handler as showProgressDialog, so a show and a dismiss run in
		// the order they were posted.
		_handler.post(new Runnable() {
			@Override
			public void run() {
				try {
					_progressDialog.dismiss();
				} catch (Exception e) {
					MMLog.e("", "" + e.toString());
				}
			}
		});
	}

	/**
	 * Offline, it works from the local list: it loads the list once, sorts it by distance when a
	 * fix exists, and shows it in the list only, without pins. Online, it needs a fix, in which
	 * case it centres the map on it and downloads nearby hotspots, falling back to the nearest
	 * local ones if the download fails. Without a fix it arms location tracking and waits.
	 */
	private void searchAroundMyPosition() {
		MMLog.d("", "searchAroundMyPosition");
		if (MMReachability.isInternetNotReachable()) {
			showList();

			if (_lastRequestHotSpotList == null) {

				showProgressDialog();
				HotSpotRetriever.loadLocalHotSpotList(this,
						new HotSpotDownloaderResponse() {

							@Override
							public void downloadFinished(
									ArrayList<HotSpotData> ls) {
								_lastRequestHotSpotList = ls;

								// Without a fix yet, the list stays in its own order
								if (_myLoc.getMyLocation() != null) {
									computeDistance(
											_lastRequestHotSpotList,
											_myLoc.getMyLocation()
													.getLatitudeE6() / 1E6,
											_myLoc.getMyLocation()
													.getLongitudeE6() / 1E6);
									_lastRequestHotSpotList = HotSpotData
											.sortByDistance(_lastRequestHotSpotList);
								}
								_adapter.refreshAdapter(_lastRequestHotSpotList);
								dismissProgressDialog();
							}

							@Override
							public void downloadFailed() {
								dismissProgressDialog();
							}
						});
			} else {
				// With a cached list, it only sorts again by the current fix. Without a fix,
				// nothing changes.
				if (_myLoc != null) {
					if (_myLoc.getMyLocation() != null) {
						showProgressDialog();
						computeDistance(
								_lastRequestHotSpotList,
								_myLoc.getMyLocation().getLatitudeE6() / 1E6,
								_myLoc.getMyLocation().getLongitudeE6() / 1E6);
						_lastRequestHotSpotList = HotSpotData
								.sortByDistance(_lastRequestHotSpotList);
						_adapter.refreshAdapter(_lastRequestHotSpotList);
						dismissProgressDialog();
					}
				}
			}

		} else {
			if (_myLoc.getMyLocation() != null) {
				_map.getController().animateTo(_myLoc.getMyLocation());
				showProgressDialog();
				HotSpotRetriever.downloadHotSpotListByCoord(MapViewActivity.this,
						_myLoc.getMyLocation().getLatitudeE6() / 1E6,
						_myLoc.getMyLocation().getLongitudeE6() / 1E6,
						DISTANCE_SEARCH, new HotSpotDownloaderResponse() {
							@Override
							public void downloadFinished(
									final ArrayList<HotSpotData> ls) {
								// The current fix is passed as the point, so pins are drawn and
								// the map fits the fix together with the nearest hotspots.
								searchFinished(ls, _myLoc.getMyLocation());
							}

							@Override
							public void downloadFailed() {
								MMLog.d("", "downloadFailed");
								HotSpotRetriever.loadLocalHotSpotList(
										MapViewActivity.this,
										new HotSpotDownloaderResponse() {

											@Override
											public void downloadFinished(
													ArrayList<HotSpotData> ls) {
												computeDistance(
														ls,
														_myLoc.getMyLocation()
																.getLatitudeE6() / 1E6,
														_myLoc.getMyLocation()
																.getLongitudeE6() / 1E6);
												// Same trimming as the fixed-point fallback: the
												// nearest LOCAL_RESULT_NB hotspots, or fewer if the
												// list is shorter.
												searchFinished(
														HotSpotData
																.sortByDistance(
																		ls)
																.subList(
																		0,
																		Math.min(
																				ls.size(),
																				LOCAL_RESULT_NB)),
														_myLoc.getMyLocation());
											}

											@Override
											public void downloadFailed() {
												dismissProgressDialog();
											}
										});
							}
						});
			} else {
				// With no fix yet, the dialog stays up until the armed fix or the 8-second
				// fallback starts a search.
				showProgressDialog();
				enableMyLocation(true);
			}
		}
	}

	/**
	 * Set the lastrequest list, fill the map, change the adapter, refresh the
	 * position and the zoom
	 * 
	 * @param ls
	 * @param geopoint
	 */
	private void searchFinished(List<HotSpotData> ls, GeoPoint geopoint) {
		MMLog.d("", "SEARCHFINISHED");
		// Pins are drawn only when a point is given, and the offline start passes null, so it gets
		// the list alone.
		_lastRequestHotSpotList = ls;
		if (geopoint != null) {
			fillTheMap(ls);
		}
		_adapter.refreshAdapter(ls);
		refreshMapPosAndZoom(geopoint, ls);
		dismissProgressDialog();
	}

	/**
	 * Replace the pin overlay with pins for the first hotspots of the list
	 * 
	 * @param lastRequestHotSpotList
	 */
	private void fillTheMap(List<HotSpotData> lastRequestHotSpotList) {

		// The overlay is removed and cleared before it is refilled, so it is never in the overlay
		// list twice and the old pins disappear.
		mapOverlays.remove(over);
		over.clear();
		ArrayList<HotSpotOverlay> overlays = new ArrayList<HotSpotOverlay>();
		// Only the first MAP_RESULT_NB hotspots get pins. On the fallback paths the list is sorted
		// nearest first, so those pins are the closest ones.
		for (int i = 0; i < Math
				.min(lastRequestHotSpotList.size(), MAP_RESULT_NB); i++) {
			overlays.add(new HotSpotOverlay(lastRequestHotSpotList.get(i)));
		}
		over.addOverlays(overlays);
		mapOverlays.add(over);

	}

	/**
	 * Centre and zoom the map on the span of geoPoint and the nearest
	 * hotspots of hotSpotList, then invalidate the map
	 * 
	 * @param geoPoint
	 * @param hotSpotList
	 */
	private void refreshMapPosAndZoom(GeoPoint geoPoint,
			List<HotSpotData> hotSpotList) {
		MMLog.d("", "refreshMapView");
		// Without a point or a list, only a redraw is requested.
		if (hotSpotList != null && geoPoint != null) {
			int centreLatitude;
			int minLatitude = Integer.MAX_VALUE;
			int maxLatitude = Integer.MIN_VALUE;

			int centreLongitude;
			int minLongitude = Integer.MAX_VALUE;
			int maxLongitude = Integer.MIN_VALUE;

			// The box spans the first MAP_RESULT_PROXIMITY_NB hotspots plus the point. With an
			// empty list only the point sets the bounds, so both spans are zero.
			for (HotSpotData hs : hotSpotList.subList(0,
					Math.min(hotSpotList.size(), MAP_RESULT_PROXIMITY_NB))) {

				// //////////LATITUDE////////
				if (hs.getLatitude() * 1e6 > maxLatitude) {
					maxLatitude = (int) (hs.getLatitude() * 1e6);
				}
				if (hs.getLatitude() * 1e6 < minLatitude) {
					minLatitude = (int) (hs.getLatitude() * 1e6);
				}
				// ////////////Longitude//////
				if (hs.getLongitude() * 1e6 > maxLongitude) {
					maxLongitude = (int) (hs.getLongitude() * 1e6);
				}
				if (hs.getLongitude() * 1e6 < minLongitude) {
					minLongitude = (int) (hs.getLongitude() * 1e6);
				}
			}
			if (geoPoint.getLatitudeE6() > maxLatitude) {
				maxLatitude = geoPoint.getLatitudeE6();
			}
			if (geoPoint.getLatitudeE6() < minLatitude) {
				minLatitude = geoPoint.getLatitudeE6();
			}

			if (geoPoint.getLongitudeE6() > maxLongitude) {
				maxLongitude = geoPoint.getLongitudeE6();
			}
			if (geoPoint.getLongitudeE6() < minLongitude) {
				minLongitude = geoPoint.getLongitudeE6();
			}
			// This is the midpoint in microdegrees; for example, latitudes 51400000 and 51600000
			// give 51500000.
			centreLatitude = (maxLatitude + minLatitude) / 2;
			centreLongitude = (maxLongitude + minLongitude) / 2;
			_map.getController().animateTo(
					new GeoPoint(centreLatitude, centreLongitude));
			_map.getController().zoomToSpan(Math.abs(maxLatitude - minLatitude),
					Math.abs(maxLongitude - minLongitude));
		}
		_map.postInvalidate();
	}

	/**
	 * Shows _listSize hotspot rows plus one 'more' row while some hotspots are still hidden, or a
	 * single message row when the list is empty. Rows are revealed ten at a time.
	 */
	public class HSListAdapter extends BaseAdapter {

		private ArrayList<HotSpotData> _hotspots;
		/**
		 * The distance unit is read lazily in getView, and -1 means it has not been read yet.
		 * refreshAdapter resets it, so a changed setting is picked up.
		 */
		private int _unit = -1;
		/**
		 * Backgrounds for the top row, the middle rows, and the row at index _listSize-1.
		 */
		private Drawable first = null;
		private Drawable normal = null;
		private Drawable last = null;
		private int _listSize;

		public HSListAdapter(ArrayList<HotSpotData> hslist) {
			first = getResources().getDrawable(R.drawable.cell_rd_top_light_sh);
			normal = getResources().getDrawable(R.drawable.cell_light_sh);
			last = getResources().getDrawable(R.drawable.cell_rd_bot_light_sh);

			_listSize = 10;
			if (hslist == null) {
				_hotspots = new ArrayList<HotSpotData>();
			} else {
				// The adapter keeps its own copy, so later changes to the caller's list do not
				// reach the rows.
				_hotspots = new ArrayList<HotSpotData>(hslist);
			}
		}

		public void refreshAdapter(List<HotSpotData> lastRequestHotSpotList) {
			_unit = -1;
			// Each new result starts again with at most ten rows.
			_listSize = Math.min(10, lastRequestHotSpotList.size());
			_hotspots.clear();
			_hotspots = new ArrayList<HotSpotData>(lastRequestHotSpotList);
			this.notifyDataSetChanged();
		}

		public void increaseListSize() {
			// The size grows by ten but never past the list length; for example, 23 hotspots show
			// 10, then 20, then 23 rows.
			_listSize = Math.min(_listSize + 10, _hotspots.size());
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// One extra row is counted for 'more' while not every hotspot is shown. For example,
			// 23 hotspots with _listSize 10 give 11 rows, and with _listSize 23 they give 23. An
			// empty list gives 1 row, the message.
			return _hotspots.isEmpty() ? 1
					: _listSize == _hotspots.size() ? _listSize : _listSize + 1;
		}

		public ArrayList<HotSpotData> getHotSpotList() {
			return _hotspots;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the hotspot, and callers look the hotspot up
			// through getHotSpotList.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (_unit == -1) {
				_unit = getSharedPreferences("prefO2", Context.MODE_PRIVATE).getInt(
						"distance_unit", 0);
			}

			if (_hotspots == null) {
				convertView = null;
			} else {
				// The message row is a new TextView with a null tag, so a tap on it goes to
				// increaseListSize and it is never reused as a hotspot row.
				if (_hotspots.isEmpty()) {
					TextView view = new TextView(parent.getContext());
					convertView = view;
					view.setText("No Hotspots matching your search.\nPlease try a different town name or postcode.");
					view.setTag(null);
					view.setGravity(Gravity.CENTER_HORIZONTAL);
				} else {
					// The row at index _listSize is the 'more' row, which exists only while some
					// hotspots are still hidden.
					if (position == _listSize && _listSize != _hotspots.size()) {
						convertView = View.inflate(parent.getContext(),
								R.layout.more, null);
						Utils.setFruTigerFont((TextView) convertView
								.findViewById(R.id.textView1));
						convertView.setTag(null);
						convertView.setBackgroundResource(R.drawable.cell_rd_sh);
					} else {

						HSListAdapterTagger tagger = null;
						// A recycled view is reused only if it carries a tagger. Message and
						// 'more' rows have null tags, so a fresh hotspot row is inflated in their
						// place.
						if ((convertView != null && convertView.getTag() == null)
								|| (convertView == null)) {
							convertView = View.inflate(parent.getContext(),
									R.layout.recentlycell, null);

							tagger = new HSListAdapterTagger();
							tagger.name = (TextView) convertView
									.findViewById(R.id.name);
							tagger.adress1 = (TextView) convertView
									.findViewById(R.id.adress1);
							tagger.adress2 = (TextView) convertView
									.findViewById(R.id.adress2);
							tagger.other = (TextView) convertView
									.findViewById(R.id.other);
							tagger.distance = (TextView) convertView
									.findViewById(R.id.distance);
							// Matches the middle background just set, so the checks below skip
							// setting it again.
							tagger.background = 1;

							Utils.setFruTigerFont(tagger.name);
							Utils.setFruTigerFont(tagger.adress1);
							Utils.setFruTigerFont(tagger.adress2);
							Utils.setFruTigerFont(tagger.other);
							Utils.setFruTigerFont(tagger.distance);

							convertView.setTag(tagger);
							convertView
									.setBackgroundResource(R.drawable.cell_light_sh);

						}
						if (tagger == null) {
							tagger = ((HSListAdapterTagger) convertView
									.getTag());
						}
						tagger.name.setText(_hotspots.get(position).getName());
						tagger.adress1.setText(_hotspots.get(position)
								.getAdress1());
						// A comma separates the second address line from the town only when that
						// line is not empty.
						tagger.adress2.setText(_hotspots.get(position)
								.getAdress2()
								+ ((MMString.isEmpty(_hotspots.get(position)
										.getAdress2())) ? "" : ", ")
								+ _hotspots.get(position).getTown_city());
						tagger.other.setText(_hotspots.get(position)
								.getPostcode());
						tagger.distance.setText(Utils
								.convertDistanceInMilesORKm(_hotspots.get(
										position).getDistance(), _unit == 0));
						// A distance of exactly 0 is hidden rather than shown.
						tagger.distance
								.setVisibility(_hotspots.get(position)
										.getDistance() == 0 ? View.INVISIBLE
										: View.VISIBLE);
						// The tagger remembers which background its view has (0 top, 1 middle, 2
						// bottom), so the drawable is swapped only when the row's role changes.
						// Position 0 is checked first, so a one-row list gets the top shape.
						if (position == 0) {
							if (tagger.background != 0) {
								convertView.setBackgroundDrawable(first);
								tagger.background = 0;
							}
						} else if (position == _listSize - 1) {
							if (tagger.background != 2) {
								convertView.setBackgroundDrawable(last);
								tagger.background = 2;
							}
						} else {
							if (tagger.background != 1) {
								convertView.setBackgroundDrawable(normal);
								tagger.background = 1;
							}

						}
					}
				}
			}

			return convertView;
		}
	}

	/**
	 * View holder stored as a hotspot row's tag. Its presence is how getView and the click
	 * listener tell hotspot rows from the message and 'more' rows.
	 */
	public static class HSListAdapterTagger {
		public TextView name;
		public TextView adress1;
		public TextView adress2;
		public TextView other;
		public TextView distance;
		/**
		 * Starts at -1 so that the first background check always sets a drawable.
		 */
		public int background = -1;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.info:

			Intent infoIntent = new Intent(getApplicationContext(),
					InfoActivity.class);
			startActivity(infoIntent);

			break;
		// Starts another instance of this map activity from the menu.
		case R.id.find:
			Intent intent = new Intent(getApplicationContext(),
					MapViewActivity.class);

			startActivity(intent);
			break;
		case R.id.viewed:
			Intent viewedIntent = new Intent(getApplicationContext(),
					RecentlyViewedActivity.class);
			startActivity(viewedIntent);
			break;
		case R.id.account:

			Intent accountIntent = new Intent(getApplicationContext(),
					AccountActivity.class);
			startActivity(accountIntent);

			break;
		default:
			break;
		}

		// Reports the selection as handled for every item, including ids that match no case.
		return true;
	}

	/**
	 * Returns the overlay made by the most recently created instance of this activity.
	 */
	public static MyLocationOverlay getMyLoc() {
		return _myLoc;

	}

	/**
	 * Filter the last requested hotspot list with the wanted text (matched
	 * against name, addresses, county, postcode and town) and show the
	 * result in the list.
	 * 
	 * @param name
	 */
	private void filterHotSpotNames(String name) {
		ArrayList<HotSpotData> ls = new ArrayList<HotSpotData>();

		if (_lastRequestHotSpotList != null) {
			for (int i = 0; i < _lastRequestHotSpotList.size(); i++) {
				HotSpotData hs = _lastRequestHotSpotList.get(i);
				if (hs.getName().toLowerCase()
						.contains(name.toLowerCase())
						|| hs.getAdress1().toLowerCase()
								.contains(name.toLowerCase())
						|| hs.getAdress2().toLowerCase()
								.contains(name.toLowerCase())
						|| hs.getCounty().toLowerCase()
								.contains(name.toLowerCase())
						|| hs.getPostcode().toLowerCase()
								.contains(name.toLowerCase())
						|| hs.getTown_city().toLowerCase()
								.contains(name.toLowerCase())) {
					// Each hotspot is added only once, even if the source list holds it twice, as
					// judged by equals.
					if (!ls.contains(_lastRequestHotSpotList.get(i))) {
						ls.add(_lastRequestHotSpotList.get(i));
					}
				}
			}
		}
		// Only the list changes, while pins and the map position stay as they were.
		_adapter.refreshAdapter(ls);
	}

	private void launchSearchbarRequest() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(searchbar.getWindowToken(),
				0);
		// Offline with the map shown, the list is brought up first, so the search falls through to
		// the local filter below.
		if (_map.getVisibility() == View.VISIBLE
				&& MMReachability.isInternetNotReachable()) {
			showList();
		}
		if (_map.getVisibility() == View.VISIBLE) {
			Utils.coreMetricsFireElement(this, "Hotspot Search Button", "O2 Wifi");

			showProgressDialog();
			launchLocalizedSearch(searchbar.getText().toString());
		} else {
			Utils.coreMetricsFireElement(this, "Word Search", "O2 Wifi");
			
			// The list view searches by geocoding when online and filters the last results by text
			// when offline.
			if (MMReachability.isInternetNotReachable()) {
				filterHotSpotNames(searchbar.getText().toString());
			} else {
				showProgressDialog();
				launchLocalizedSearch(searchbar.getText().toString());
			}
		}

	}

	/**
	 * Launch the geoCoder : launch requests with these location names (not
	 * coordinates)
	 * 
	 * @param location
	 */
	private void launchLocalizedSearch(String location) {
		// Geocodes the text, downloads hotspots around the first match and passes that point on,
		// so pins and zoom follow it. A failed download falls back to the nearest local hotspots.
		// The map moves to the match's box straight away, before the download returns.
		GeoCoderPlus.getFromLocationName(location,
				new GeoCoderResponse() {
					@Override
					public void RequestFinished(List<AdressPlus> adresses) {
						// Only the first address is used, and an empty result is handled as a
						// failure.
						if (!adresses.isEmpty()) {
							final GeoPoint point = new GeoPoint(
									(int) (adresses.get(0).getLatitude() * 1e6),
									(int) (adresses.get(0).getLongitude() * 1e6));

							MMLog.d("", "Google search result: " + point.getLatitudeE6() + "  " + point.getLongitudeE6());
							HotSpotRetriever.downloadHotSpotListByCoord(
									MapViewActivity.this,
									adresses.get(0).getLatitude(), adresses
											.get(0).getLongitude(),
									DISTANCE_SEARCH,
									new HotSpotDownloaderResponse() {
										@Override
										public void downloadFinished(
												final ArrayList<HotSpotData> ls) {
											searchFinished(ls, point);
										}

										@Override
										public void downloadFailed() {
											MMLog.d("", "downloadFailed");
											HotSpotRetriever
													.loadLocalHotSpotList(
															MapViewActivity.this,
															new HotSpotDownloaderResponse() {

																@Override
																public void downloadFinished(
																		ArrayList<HotSpotData> ls) {
																	computeDistance(
																			ls,
																			point.getLatitudeE6() / 1E6,
																			point.getLongitudeE6() / 1E6);
																	searchFinished(
																			HotSpotData
																					.sortByDistance(
																							ls)
																					.subList(
																							0,
																							Math.min(
																									ls.size(),
																									LOCAL_RESULT_NB)),
																			point);
																}

																@Override
																public void downloadFailed() {
																	dismissProgressDialog();
																}
															});
										}
									});

							_map.getController().animateTo(point);
							GeoBox box = adresses.get(0).getBox();

							// Zooms to the match's bounding box, with its sides converted from
							// degrees to microdegrees; for example, north 51.7 and south 51.3 give
							// a latitude span of 400000.
							_map.getController().zoomToSpan(
									(int) Math
											.abs((box.south - box.north) * 1e6),
									(int) Math.abs((box.west - box.east) * 1e6));
						} else {
							RequestFailed();
						}
					}

					@Override
					public void RequestFailed() {
						// Closes the dialog that the caller showed and tells the user the place
						// was not found.
						dismissProgressDialog();
						Toast.makeText(getApplicationContext(),
								"Requested location not found",
								Toast.LENGTH_SHORT).show();
					}
				});
	}
}
