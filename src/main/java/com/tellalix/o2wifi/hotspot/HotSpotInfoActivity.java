/*
 * Shows the details of one hotspot received in the launching intent and moves it to the front of a
 * static recently-viewed list, which is loaded from MMCache and saved back to it. It also offers
 * two actions: sharing through its own chooser dialog, whose message text depends on the chosen
 * app, and directions in the Maps app. The static init and remove methods work on the same shared
 * list and cache key, so other code can load or wipe the history without an instance.
 */
package com.tellalix.o2wifi.hotspot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMString;
import com.tellalix.o2wifi.BaseActivity;
import com.tellalix.o2wifi.Utils;
import com.tellalix.o2wifi.map.MapViewActivity;

import java.util.ArrayList;
import java.util.List;

import uk.co.o2.android.wifi.R;

public class HotSpotInfoActivity extends BaseActivity {
	/**
	 * The list is static, so every instance and caller shares it; index 0 is the most recently
	 * viewed hotspot. init may replace this reference with the list loaded from the cache.
	 */
	public static ArrayList<HotSpotData> recentlyViewed = new ArrayList<HotSpotData>();
	private ImageView menu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.coreMetricsFirePageView(this, "O2 Wifi Hotspot Details", "O2 Wifi Hotspot details");
		setContentView(R.layout.hotspotinfo);
		Utils.setFruTigerFont(((TextView)findViewById(R.id.textView1)),true);
		Utils.setFruTigerFont(((TextView)findViewById(R.id.textView2)));
		Utils.setFruTigerFont(((TextView)findViewById(R.id.name)));
		Utils.setFruTigerFont(((TextView)findViewById(R.id.adress)));
		Utils.setFruTigerFont(((TextView)findViewById(R.id.adress2)));
		Utils.setFruTigerFont(((TextView)findViewById(R.id.phone)));
		Utils.setFruTigerFont(((TextView)findViewById(R.id.distance)));
		Utils.setFruTigerFont(((TextView)findViewById(R.id.textView4)));
		Utils.setFruTigerFont(((TextView)findViewById(R.id.textView5)));
		Utils.setFruTigerFont(((TextView)findViewById(R.id.textView3)));
		
		
		// The saved list is loaded before it is changed and saved again.
		init();
		// The launching intent must carry a HotSpotData under "target"; it is rebuilt through
		// CREATOR.
		final HotSpotData hotspot = getIntent().getParcelableExtra("target");
		// Entries are matched by exact latitude and longitude equality, not by id. The index of
		// the last match is kept. With [A, B, C], viewing B again gives present=1, and removal
		// plus insertion then yields [B, A, C].
		int present = -1;
		for(int i=0; i<recentlyViewed.size(); i++){
			if(recentlyViewed.get(i).getLatitude() == hotspot.getLatitude() && recentlyViewed.get(i).getLongitude() == hotspot.getLongitude()){
				present = i;
			}
		}
		if(present != -1){
			recentlyViewed.remove(present);
		}
		// A location not already in the list makes the list one entry longer.
		recentlyViewed.add(0,hotspot);
		((TextView)findViewById(R.id.name)).setText(hotspot.getName());
		((TextView)findViewById(R.id.adress)).setText(hotspot.getAdress1());
		((TextView)findViewById(R.id.adress2)).setText(hotspot.getAdress2()+(MMString.isEmpty(hotspot.getAdress2()) ? "" : ", ")+hotspot.getTown_city());
		((TextView)findViewById(R.id.phone)).setText(hotspot.getPostcode());
		((TextView)findViewById(R.id.distance)).setText(Utils.convertDistanceInUsedUnit(this, hotspot.getDistance()));
		
		// A distance of exactly 0 is the unset default, so the field is hidden. INVISIBLE keeps
		// its layout space, whereas GONE would not.
		findViewById(R.id.distance).setVisibility(hotspot.getDistance() == 0d ? View.INVISIBLE : View.VISIBLE);
		
		findViewById(R.id.sharelayout).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
				
				sharingIntent.setType("text/plain");
				
				final PackageManager packageManager = getPackageManager();
				// Lists the installed activities that accept plain-text ACTION_SEND. The adapter
				// and the dialog click handler both index this same final list, so row positions
				// map directly to entries.
				final List<ResolveInfo> list = packageManager.queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY);
				
				for(ResolveInfo r : list){
					MMLog.d("", "package: " + r.activityInfo.packageName);
				}

				BaseAdapter arrayAdapter = new BaseAdapter(){

					@Override
					public View getView(int position, View convertView,
							ViewGroup parent) {
						
						// A new row is inflated for every call; convertView is not reused.
						View v = View.inflate(parent.getContext(), R.layout.choosercell, null);
						((ImageView)v.findViewById(R.id.appicon)).setImageDrawable(list.get(position).loadIcon(packageManager));
						((TextView)v.findViewById(R.id.appname)).setText(list.get(position).loadLabel(packageManager));
						return v;
					}

					@Override
					public long getItemId(int position) {
						return position;
					}

					@Override
					public Object getItem(int position) {
						// The item is just its position; the click handler looks up the
						// ResolveInfo in list itself.
						return position;
					}

					@Override
					public int getCount() {
						return list.size();
					}};
				
				AlertDialog.Builder builderSingle = new AlertDialog.Builder(HotSpotInfoActivity.this);
		        builderSingle.setTitle("Choose your app:");
		        builderSingle.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
						
						ResolveInfo appli = list.get(which);
						
						// Each template is filled with the hotspot name and town, giving a
						// subject, a short text and a long text.
						String subject = "I'm heading to %s in %s for free O2 Wifi";
						subject = String.format(subject, hotspot.getName(), hotspot.getTown_city());
						String txtshort = "I'm heading to %s in %s for free O2 Wifi. Care to join me?";
						txtshort = String.format(txtshort, hotspot.getName(), hotspot.getTown_city());
						String txtlong = "I'm heading to %s in %s for free O2 Wifi. Care to join me?\nGet this https://play.google.com/store/apps/details?id=uk.co.o2.android.wifi and once you've registered, you can use thousands of free O2 Wifi Hotspots.\nFind out more at o2wifi.co.uk.";
						txtlong = String.format(txtlong, hotspot.getName(), hotspot.getTown_city());
						
						// Branches are picked by substrings of the package name and checked in
						// order, so a package containing both "mail" and "message" takes the email
						// branch. Packages that match no branch get the short text with no
						// subject.
						if(appli.activityInfo.packageName.contains("mail") || appli.activityInfo.packageName.contains("android.gm") ){
							Utils.coreMetricsFireElement(HotSpotInfoActivity.this, "share by email", "O2 Wifi");
							sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
							sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, txtlong);
						}else if(appli.activityInfo.packageName.contains("twitter")){
							Utils.coreMetricsFireElement(HotSpotInfoActivity.this, "share by twitter", "O2 Wifi");
							sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, txtshort+" #o2wifi");
						}else if(appli.activityInfo.packageName.contains("android.mms") || appli.activityInfo.packageName.contains("message") || appli.activityInfo.packageName.contains("handcent")){
							Utils.coreMetricsFireElement(HotSpotInfoActivity.this, "share by SMS", "O2 Wifi");
							sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, txtshort);
						}else if(appli.activityInfo.packageName.contains("facebook.katana")){
							Utils.coreMetricsFireElement(HotSpotInfoActivity.this, "share by facebook", "O2 Wifi");
							sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, txtlong);
						}else{
							sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, txtshort);
						}
						// Binding the intent to the chosen package sends it straight to that app
						// without a second system chooser.
						sharingIntent.setPackage(appli.activityInfo.packageName);
						startActivity(sharingIntent);
						
					}
				});
		        builderSingle.create().show();
			}});
		
		findViewById(R.id.directionlayout).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// The current position is used only when the map screen's location helper exists
				// and has a last fix. Otherwise only the destination is sent, and Maps picks the
				// start point itself.
				Location loc = null;
				if(MapViewActivity.getMyLoc() != null)
					loc = MapViewActivity.getMyLoc().getLastFix();
				
				Intent intent = null;
				if(loc == null)
					intent = new Intent(android.content.Intent.ACTION_VIEW, 
							Uri.parse("http://maps.google.com/maps?daddr="+hotspot.getLatitude()+","+hotspot.getLongitude()));
				else
					intent = new Intent(android.content.Intent.ACTION_VIEW, 
							Uri.parse("http://maps.google.com/maps?saddr="+loc.getLatitude()+","+loc.getLongitude()+"&daddr="+hotspot.getLatitude()+","+hotspot.getLongitude()));
				// Naming an explicit component makes startActivity throw when that app or activity
				// is missing. The catch then ignores it, and the page-view metric fires only after
				// a successful start.
				intent.setClassName("com.google.android.apps.maps", "com.google.android.maps.MapsActivity");
				try {
					startActivity(intent);
					Utils.coreMetricsFirePageView(v.getContext(), "O2 Wifi Get Directions", "O2 Wifi Hotspot details");
				} catch (Exception e) {
					
				}
		}});
		menu = (ImageView) findViewById(R.id.floatMenu);
		menu.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                openOptionsMenu();
            }
        });
		
		// The floating button opens the options menu and is shown only on devices without a
		// hardware menu key.
		if(!Utils.hasMenuKey(this))
			menu.setVisibility(View.VISIBLE);
		
		// The whole updated list is written under the same names that init reads from.
		MMCache.putPermanentObjectRemovingBefore(recentlyViewed, "recentlyViewed", "recentlyViewed");
	}
	
	/**
	 * Loads from the cache only while the in-memory list is empty, so a list already filled this
	 * process is never overwritten. If the cached object is missing or any exception occurs, the
	 * current list stays as it is.
	 */
	public static void init(){
		if(recentlyViewed.isEmpty())
			try{Object obj = MMCache.getPermanentObject("recentlyViewed", "recentlyViewed");
				if(obj != null)
					recentlyViewed = ((ArrayList<HotSpotData>)obj);
			}catch (Exception e){
			}
	}
	
	/**
	 * Empties both the in-memory list and its cache entry; any exception is ignored, so the cache
	 * entry may remain after the list is cleared.
	 */
	public static void remove(){
		try{recentlyViewed.clear();
			MMCache.removePermanentForKey("recentlyViewed");
		}catch(Exception e){
		}
	}

}
