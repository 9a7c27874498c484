/*
 * Shows the recently viewed hotspots held in HotSpotInfoActivity.recentlyViewed as a list with one
 * extra final row. Tapping a hotspot row opens HotSpotInfoActivity with that hotspot as the target
 * extra. Tapping the final row calls HotSpotInfoActivity.remove() and rebuilds the adapter from
 * recentlyViewed. The inner adapter draws that final row as a clear button, or, when the list is
 * empty, as a lone no-recent-items notice.
 */
package com.tellalix.o2wifi.hotspot;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalix.mvolveappcore.MMString;
import com.tellalix.o2wifi.BaseActivity;
import com.tellalix.o2wifi.Utils;

import java.util.ArrayList;

import uk.co.o2.android.wifi.R;

public class RecentlyViewedActivity extends BaseActivity
{
	private ImageView menu;
	
	private HSListAdapter _adapter;
	
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		
		super.onCreate(savedInstanceState);
		Utils.coreMetricsFirePageView(this, "O2 Wifi Recently Viewed", "O2 Wifi Hotspot finder");
		setContentView(R.layout.recently);
		getWindow().setBackgroundDrawable(null);
		Utils.setFruTigerFont(((TextView) findViewById(R.id.TextView1)), true);
		// init() is called before recentlyViewed is read for the adapter.
		HotSpotInfoActivity.init();
		_adapter = new HSListAdapter(HotSpotInfoActivity.recentlyViewed);
		((ListView) findViewById(R.id.hotspotlist)).setAdapter(_adapter);



		((ListView) findViewById(R.id.hotspotlist)).setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				// The final row is the clear row, or the only row (the empty notice) when nothing
				// is listed; both call remove(). A new adapter is then set rather than notifying
				// the old one.
				if (position == _adapter.getCount() - 1)
				{

					HotSpotInfoActivity.remove();
					_adapter = new HSListAdapter(HotSpotInfoActivity.recentlyViewed);
					((ListView) findViewById(R.id.hotspotlist)).setAdapter(_adapter);
				}
				else
				{
					Intent hsinfo = new Intent(getApplicationContext(), HotSpotInfoActivity.class);
					// Here position is always below the list size, because the final row is handled
					// above.
					hsinfo.putExtra("target", (Parcelable) HotSpotInfoActivity.recentlyViewed.get(position));
					startActivity(hsinfo);

					overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_left);
				}
			}
			
		});
		
		// The on-screen menu button opens the options menu and is made visible only when
		// Utils.hasMenuKey returns false.
		menu = (ImageView) findViewById(R.id.floatMenu);
		menu.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				openOptionsMenu();
				
			}
		});
		
		if(!Utils.hasMenuKey(RecentlyViewedActivity.this)){
			menu.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Wraps the given list without copying it, so it reads the same ArrayList it was handed; null
	 * is replaced by an empty list.
	 */
	public class HSListAdapter extends BaseAdapter
	{
		private String CLEAR = "CLEAR";
		private ArrayList<HotSpotData> _hotspots;
		
		public HSListAdapter(ArrayList<HotSpotData> hslist){
			if(hslist == null){
				_hotspots = new ArrayList<HotSpotData> ();
			}else{
				_hotspots = hslist;
			}
		}
		
		@Override
		public int getCount()
		{
			// Adds one row for the clear button: 3 hotspots give 4 rows, with positions 0 to 2 for
			// cells and 3 for clear. An empty list still gives 1 row, for the notice.
			return _hotspots.isEmpty() ? 1 : _hotspots.size()+1;
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position itself, not the hotspot; the click handler reads recentlyViewed
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View ret = null;
			if(_hotspots.isEmpty()){
				ret = View.inflate(parent.getContext(), R.layout.norecently, null);
			}else{
				// The clear row is always inflated anew and tagged CLEAR, so a recycled view can
				// be told apart from a hotspot cell.
				if(position == _hotspots.size() && !_hotspots.isEmpty()){//case of Clear button
					convertView = View.inflate(parent.getContext(), R.layout.clear, null);
					
					Utils.setFruTigerFont(((TextView) convertView.findViewById(R.id.textView1)));
					
					convertView.setTag(CLEAR);
					convertView.setBackgroundResource(R.drawable.cell_rd_sh);
				}else{
					if(convertView == null) convertView = View.inflate(parent.getContext(), R.layout.recentlycell, null);
					
					// A recycled clear row has a different layout, so it is replaced by a fresh
					// cell. The tag is then reset to null to mark the view as a cell.
					if(convertView.getTag()!= null && convertView.getTag().equals(CLEAR)) convertView = View.inflate(parent.getContext(), R.layout.recentlycell, null);
					
					convertView.setTag(null);
					
					((TextView) convertView.findViewById(R.id.name)).setText((_hotspots.get(position).getName()));
					Utils.setFruTigerFont(((TextView) convertView.findViewById(R.id.name)));
					
					((TextView) convertView.findViewById(R.id.adress1)).setText((_hotspots.get(position).getAdress1()));
					Utils.setFruTigerFont(((TextView) convertView.findViewById(R.id.adress1)));
					
					((TextView) convertView.findViewById(R.id.adress2)).setText((_hotspots.get(position).getAdress2()) 
							+ ( MMString.isEmpty(_hotspots.get(position).getAdress2()) ? "": ", ")
							+ ((_hotspots.get(position).getTown_city())));
					// The second address line joins address2 and the town with a comma only when
					// address2 is non-empty: "Unit 4" and "Town" give "Unit 4, Town", and an empty
					// address2 gives just "Town".
					Utils.setFruTigerFont(((TextView) convertView.findViewById(R.id.adress2)));
					
					((TextView) convertView.findViewById(R.id.other)).setText(_hotspots.get(position).getPostcode());
					Utils.setFruTigerFont(((TextView) convertView.findViewById(R.id.other)));
					
					((TextView) convertView.findViewById(R.id.distance)).setText(Utils.convertDistanceInUsedUnit(parent.getContext(),  _hotspots.get(position).getDistance()));
					Utils.setFruTigerFont(((TextView) convertView.findViewById(R.id.distance)));
					// A distance of 0 hides the label with INVISIBLE, which keeps its space in the
					// layout.
					convertView.findViewById(R.id.distance).setVisibility(_hotspots.get(position).getDistance() == 0 ? View.INVISIBLE: View.VISIBLE);
					
					// Only the last hotspot cell gets the rounded-bottom drawable; the others get
					// the plain one.
					if(position == _hotspots.size()-1){
						convertView.setBackgroundResource(R.drawable.cell_rd_bot_light_sh);
					}else{
						convertView.setBackgroundResource(R.drawable.cell_light_sh);
					}
				}
				ret = convertView;
			}
			
			return ret;
		}
		
	}
	
}
