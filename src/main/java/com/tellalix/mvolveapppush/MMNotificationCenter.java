/*
 * Shows the stored push notifications as a styled list, unread ones first, and opens a detail
 * screen when one is tapped. onCreate finds the views, starts the cache and reads styling from the
 * app's push settings in initPushParameters. It then loads the combined list from MMPushManager
 * into a PushListAdapter that holds that same list object. Tapping an item marks it read both on
 * the shared list and in storage, then launches the detail activity. Styling values are kept in
 * fields so getView can pick the read or unread look for each row, and both the back button and
 * the back key call willFinish before closing.
 */
package com.tellalix.mvolveapppush;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tellalix.mvolveappcore.MMActivity;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.MMPushInfos;
import com.tellalix.mvolveapppush.MMPushManager.MMNotification;

import java.util.ArrayList;

public class MMNotificationCenter extends MMActivity {
	
	private TextView emptyText;
	private ListView list;
	private ImageView back;
	
	private ImageView headerImage;
	
	private TextView headerText;
	
	/**
	 * Optional bitmap backgrounds for cells, built in initPushParameters; they stay null when no
	 * bitmap is configured.
	 */
	private Drawable unreadBg;
	private Drawable readBg;
	
	/**
	 * Color strings passed to Color.parseColor in getView, so each must be in a format it accepts,
	 * such as #RRGGBB; null means the setting is absent and nothing is applied.
	 */
	private String unreadBgColor;
	private String readBgColor;
	
	private String unreadTxtColor;
	private String readTxtColor;
	
	private String unreadDateColor;
	private String readDateColor;
	
	/**
	 * After initPushParameters runs with settings present, both are non-null, because each falls
	 * back to an asset font and then to a system default.
	 */
	private Typeface unreadTxtFont;
	private Typeface readTxtFont;
	
	private PushListAdapter adapter;
	
	/**
	 * Icon drawn in every cell; it falls back to the application icon when none is configured.
	 */
	private Bitmap iconList;
	
	/**
	 * The adapter holds this same list object, so a read flag changed through this field shows
	 * after the adapter is notified.
	 */
	private ArrayList<MMNotification> notifications;
	
	/**
	 * Starts the app's launch activity when MMApplication reports the app is not launched. Both
	 * exit paths call this before finishing.
	 */
	public void willFinish() {
		if(!MMApplication.isLaunched()) {
			Intent intent = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
			startActivity(intent);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mvolveapppush_notification_center);
		
		list = (ListView) findViewById(R.id.mvolveapppush_notifcenter_list);
		back = (ImageView) findViewById(R.id.mvolveapppush_notifcenter_back);
		
		headerImage = (ImageView) findViewById(R.id.mvolveapppush_notifcenter_header_image);
		headerText = (TextView) findViewById(R.id.mvolveapppush_notifcenter_header_text);
		
		emptyText = (TextView) findViewById(R.id.mvolveapppush_notifcenter_emptyview);
		// The label is set before the list is given it as its empty view, so an empty list shows
		// the configured text.
		emptyText.setText(MMApplication.getMMApplication().getPushInfos().getNotificationCenterEmptyLabel());
		
		list.setEmptyView(emptyText);
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				willFinish();
				finish();
			}
		});
		
		// The cache must be started before MMPushManager reads the stored notifications below.
		MMCache.start(getApplicationContext());
		// Runs after the findViewById calls because it styles those views directly.
		initPushParameters();
		
		notifications = MMPushManager.getNotifications();
		adapter = new PushListAdapter(notifications);
		list.setAdapter(adapter);
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Setting the flag on the shared list item makes the row restyle when onResume
				// refreshes the adapter. readNotification moves the stored copy from the unread
				// list to the read list, and items that are already read skip that storage write.
				if(!notifications.get(position).isRead()) {
					notifications.get(position).setRead(true);
					MMPushManager.readNotification(notifications.get(position));
				}
				
				// Uses the configured detail screen if there is one, otherwise the default
				// MMNotificationDetail.
				Class<?> dClass = MMApplication.getMMApplication().getPushInfos().getNotificationDetailClass();
				
				if(dClass == null) {
					dClass = MMNotificationDetail.class;
				}
				
				Intent intent = new Intent(getApplicationContext(), dClass);
				// MMNotification is Serializable and goes under the key "notification", which the
				// detail screen reads back.
				intent.putExtra("notification", notifications.get(position));
				startActivity(intent);
			}
		});
	}
	
	private void initPushParameters() {
		MMPushInfos infos = MMApplication.getMMApplication().getPushInfos();
		
		// When the settings are null, every style field stays null, so rows get no icon and keep
		// the look the layout gives them.
		if(infos != null) {
			String tmp = infos.getNotificationCenterBackgroundColor();
			if(tmp != null) {
				// Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
				// a malformed configured color fails onCreate.
				list.setBackgroundColor(Color.parseColor(tmp));
			}
			tmp = infos.getNotificationCenterEmptyTextColor();
			if(tmp != null) {
				emptyText.setTextColor(Color.parseColor(tmp));
			}
			tmp = infos.getNotificationCenterHeaderText();
			if(tmp != null) {
				headerText.setText(tmp);
			}
			tmp = infos.getNotificationCenterHeaderTextColor();
			if(tmp != null) {
				headerText.setTextColor(Color.parseColor(tmp));
			}
			
			readBgColor = infos.getNotificationCenterCellReadBackgroundColor();
			unreadBgColor = infos.getNotificationCenterCellUnreadBackgroundColor();
			readTxtColor = infos.getNotificationCenterCellReadTextColor();
			unreadTxtColor = infos.getNotificationCenterCellUnreadTextColor();
			readDateColor = infos.getNotificationCenterCellReadDateColor();
			unreadDateColor = infos.getNotificationCenterCellUnreadDateColor();
			
			readTxtFont = infos.getNotificationCenterCellReadTextFont();
			unreadTxtFont = infos.getNotificationCenterCellUnreadTextFont();

			// Fall back to the bundled asset font, then to the system default
			if(readTxtFont == null) {
				try {
					readTxtFont = Typeface.createFromAsset(getResources().getAssets(), "mvolveapppush_read_font");
				}catch(Exception e) {}
				finally {
					if(readTxtFont == null) {
						readTxtFont = Typeface.defaultFromStyle(Typeface.NORMAL);
					}
				}
			}
			
			// Same fallback chain as the read font, except the system default is bold, so unread
			// rows are bold when no font asset exists.
			if(unreadTxtFont == null) {
				try {
					unreadTxtFont = Typeface.createFromAsset(getResources().getAssets(), "mvolveapppush_unread_font");
				}catch(Exception e) {}
				finally {
					if(unreadTxtFont == null) {
						unreadTxtFont = Typeface.defaultFromStyle(Typeface.BOLD);
					}
				}
			}

			Typeface font = null;
			
			font = infos.getNotificationCenterEmptyTextFont();
			if(font != null) {
				emptyText.setTypeface(font);
			}
			
			Bitmap bm = infos.getNotificationCenterHeader();
			if(bm != null) {
				headerImage.setImageBitmap(bm);

			}
			else {
				headerImage.setImageResource(R.drawable.mvolveapppush_notifcenter_header);
			}
			bm = infos.getNotificationCenterHeaderBackBackground();
			if(bm != null) {
				back.setImageBitmap(bm);
			}
			else {
				back.setImageResource(R.drawable.mvolveapppush_notifcenter_backbutton);
			}
			
			bm = infos.getNotificationCenterCellDivider();
			if(bm != null) {
				// A configured divider bitmap is wrapped as a drawable; otherwise the bundled
				// divider drawable is used.
				list.setDivider(new BitmapDrawable(getResources(), bm));
			}
			else {
				list.setDivider(getResources().getDrawable(R.drawable.mvolveapppush_notifcenter_divider));
			}

			bm = infos.getNotificationCenterCellReadBackground();
			if(bm != null) {
				readBg = new BitmapDrawable(getResources(), bm);
			}
			
			bm = infos.getNotificationCenterCellUnreadBackground();
			if(bm != null) {
				unreadBg = new BitmapDrawable(getResources(), bm);
			}
			
			iconList = infos.getNotificationCenterCellIcon();
			
			if(iconList == null) {
				// Decodes the application's own icon resource as the fallback cell icon.
				iconList = BitmapFactory.decodeResource(getResources(), MMApplication.getMMApplicationInfo().icon);
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		willFinish();
		super.onBackPressed();
	}	
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes rows when returning from the detail screen so newly read items switch to the
		// read style; the null check covers the case where onCreate did not get as far as creating
		// the adapter.
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Reloads from storage on the UI thread, so it can be called from any thread. The adapter is
	 * rebuilt because the notifications field is reassigned and the old adapter still holds the
	 * previous reference.
	 */
	public void onNotificationReceived() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				notifications = MMPushManager.getNotifications();
				adapter = new PushListAdapter(notifications);
				list.setAdapter(adapter);
			}
		});
	}
	
	private class PushListAdapter extends BaseAdapter {

		private ArrayList<MMNotification> _notifs;
		
		public PushListAdapter(ArrayList<MMNotification> notifs) {
			_notifs = notifs;
		}
		
		@Override
		public int getCount() {
			return _notifs.size();
		}

		@Override
		public Object getItem(int position) {
			return _notifs.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MMNotification notif = (MMNotification) getItem(position);
			
			// Reuses a recycled row when the list supplies one, and inflates a new cell only
			// otherwise.
			if(convertView == null) {
				convertView = View.inflate(parent.getContext(), R.layout.mvolveapppush_notification_cell, null);
			}

			LinearLayout bg = (LinearLayout) convertView.findViewById(R.id.mvolveapppush_notifcentercell_bg);
			TextView date = (TextView) convertView.findViewById(R.id.mvolveapppush_notifcentercell_date);
			TextView message = (TextView) convertView.findViewById(R.id.mvolveapppush_notifcentercell_message);
			ImageView icon = (ImageView) convertView.findViewById(R.id.mvolveapppush_notifcentercell_icon);
			
			date.setText(notif.getFormattedDate());
			message.setText(notif.getMessage());
			icon.setImageBitmap(iconList);
			
			// Only non-null settings are applied. A background color is set after the drawable and
			// replaces it, so when both readBg and readBgColor exist, the color is what shows.
			if(notif.isRead()) {
				if(readBg != null) {
					bg.setBackgroundDrawable(readBg);
				}
				if(readBgColor != null) {
					bg.setBackgroundColor(Color.parseColor(readBgColor));
				}
				
				if(readDateColor != null) {
					date.setTextColor(Color.parseColor(readDateColor));
				}
				
				if(readTxtColor != null) {
					message.setTextColor(Color.parseColor(readTxtColor));
				}
				if(readTxtFont != null) {
					message.setTypeface(readTxtFont);
				}
			}
			else {
				
				if(unreadBg != null) {
					bg.setBackgroundDrawable(unreadBg);
				}
				if(unreadBgColor != null) {
					bg.setBackgroundColor(Color.parseColor(unreadBgColor));
				}
				
				if(unreadDateColor != null) {
					date.setTextColor(Color.parseColor(unreadDateColor));
				}
				
				if(unreadTxtColor != null) {
					message.setTextColor(Color.parseColor(unreadTxtColor));
				}
				if(unreadTxtFont != null) {
					message.setTypeface(unreadTxtFont);
				}
			}

			return convertView;
		}
		
	}

}
