/*
 * Shows a screen that lists five fixed information entries and, once its web view has finished
 * loading a page, adds that web view as an extra sixth row. onCreate builds a web view with
 * JavaScript on, whose client sends every link to an outside ACTION_VIEW intent. When a page
 * finishes, the client sets webviewpresent, moves the web view into the inflated holder layout and
 * installs a fresh adapter, so getCount now counts the extra row. Tapping row 0 opens
 * Account1Activity, and any other row opens Info2Activity with its position as "index". When views
 * are recycled, the adapter tells the web row apart from text cells by the view tag "WEB".
 */
package com.tellalix.o2wifi;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalix.mvolveappcore.MMLog;

import uk.co.o2.android.wifi.R;

public class InfoActivity extends BaseActivity {
	
	 /**
	  * The order matters: index 0 is the entry that opens Account1Activity, every other index is
	  * passed on as "index", and the array length is also the position of the web row.
	  */
	 public  static String[] itemstxt = new String[] {"Settings","How to register", "FAQ's", "Contact us", "Terms and conditions"};
	 
	 private final String WEB = "WEB";
	 
	 private InfoListAdapter _adapter;
	 private WebView _webview;
	 private LinearLayout _webviewLayout;
	 private WebViewClient _client; 
	 private ImageView menu;
	 
	 /**
	  * Becomes true only in onPageFinished and is never reset here, so from then on getCount adds
	  * one row.
	  */
	 private boolean webviewpresent = false;
	 
	 @SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Utils.coreMetricsFirePageView(this, "O2 Wifi Info", "O2 Wifi Info");
		
		_webview = new WebView(this);
		_webview.getSettings().setJavaScriptEnabled(true);
		_webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		_webview.setBackgroundColor(Color.TRANSPARENT);
		
		_webviewLayout = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.info_webview, null);
		
		
		_client = new WebViewClient(){
	       	public boolean shouldOverrideUrlLoading(WebView view, String url) { // every link is opened outside the app
	       		
        		MMLog.d("","shouldOverrideUrlLoading: "+ url);
					
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), "text/html");
					// Returning true stops the web view from loading the URL itself, so every
					// link, including redirects, leaves the app through the view's context.
					view.getContext().startActivity(intent);
					return true;
	       	}
	       	
	       	public void onPageFinished(WebView view, String url) {
	       		MMLog.e("","onPageFinished");
	       		super.onPageFinished(view, url);
	       		InfoActivity.this.webviewpresent=true;
	       		// A view can have only one parent, so removing it first keeps addView from
	       		// throwing if onPageFinished fires again; index 1 puts it after the first child of
	       		// webviewlayout.
	       		if (_webview.getParent() != null)
	       			((ViewGroup)_webview.getParent()).removeView(_webview);
	       		((LinearLayout)_webviewLayout.findViewById(R.id.webviewlayout)).addView(_webview, 1);
	       		
	       		// Rebuild the list so it shows the web view row
	       		_adapter = new InfoListAdapter();
	       		((ListView)findViewById(R.id.infoslist)).setAdapter(_adapter);
	       	}
		};
		
		_webview.setWebViewClient(_client);
		
		
		setContentView(R.layout.infos);
		  
		Utils.setFruTigerFont((TextView)findViewById(R.id.textView1),true);
	    
	    // Built while webviewpresent is still false, so the list starts with 5 rows.
	    _adapter = new InfoListAdapter();
	   		((ListView)findViewById(R.id.infoslist)).setAdapter(_adapter);
	    
	     ((ListView)findViewById(R.id.infoslist)).setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	 
	       @Override
	       public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
	    	   // Position 0 opens the account screen; for example, position 2 ("FAQ's") opens
	    	   // Info2Activity with index 2, and a tap on the web row at position 5 also goes
	    	   // there, with index 5.
	    	   if (position == 0) {
	    		   Intent intent = new Intent(InfoActivity.this,Account1Activity.class);
	    		   startActivity(intent);
	    	   }else {
	    		   Intent intent = new Intent(InfoActivity.this,Info2Activity.class);
	    		   intent.putExtra("index", position);
	    		   startActivity(intent);
	    	   }
	      }});
			
			menu = (ImageView)findViewById(R.id.floatMenu);	
			menu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openOptionsMenu();
				}
			});
			// The floating button that opens the options menu is shown only on devices without a
			// hardware menu key.
			if (!Utils.hasMenuKey(this))
				menu.setVisibility(View.VISIBLE);
	}
	
	 public class InfoListAdapter extends BaseAdapter{
			
			

			@Override
			public int getCount() {
				// Gives 5 rows, or 6 once a page has loaded.
				return itemstxt.length+(webviewpresent?1:0);
			}

			@Override
			public Object getItem(int position) {
				return  position;
			}

			@Override
			public long getItemId(int position) {
				return  position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Only position itemstxt.length, which is 5, is the web row, and it exists only
				// while webviewpresent is true.
				if (position == itemstxt.length) {
					
					// A recycled view without a tag is a text cell, so the single shared
					// _webviewLayout is used instead, tagged "WEB" and given the parent's width
					// and a fixed height of 600 px.
					if (convertView == null || (convertView != null && convertView.getTag() == null)){
		       			 convertView = _webviewLayout;
		       			 convertView.setTag(WEB);
		       			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(parent.getWidth(), 600);
		       			convertView.setLayoutParams(lp);
		       		}
					convertView.setBackgroundColor(Color.TRANSPARENT);
				}
				else {
				 // Text rows need R.id.text, so a new cell is inflated when there is no recycled
				 // view or when the recycled one is the tagged web layout.
				 if (convertView == null || (convertView != null && convertView.getTag() != null && convertView.getTag().equals(WEB))){
	       			 convertView = View.inflate(parent.getContext(), R.layout.infocell,
	    				        null);
	       		}
	 
				
				
				
				((TextView)convertView.findViewById(R.id.text)).setText(itemstxt[position]);
						
				Utils.setFruTigerFont((TextView)convertView.findViewById(R.id.text));
					
				
				// Position 4 ("Terms and conditions") gets the rounded bottom background, and all
				// other text rows get the plain cell background.
				if (position == itemstxt.length-1) {//if last
					convertView.setBackgroundResource(R.drawable.cell_rd_bot_light_sh);
				}else {
					convertView.setBackgroundResource(R.drawable.cell_light_sh);
				}
				}
			return convertView;
			}
			
	 }
	 
	 public interface HTMLPageDownloader {
			void pageDownloaded(String address, String data);
			void pageFailed(String error);
		}
}
