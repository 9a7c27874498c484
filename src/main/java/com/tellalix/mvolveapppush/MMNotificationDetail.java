/*
 * Shows one notification's date and message full screen, styled from the app's push settings, with
 * a back image that only finishes the activity. The notification arrives serialized in the intent
 * under the key "notification", as sent by the notification center. Date and message text are
 * filled in after styling whether or not settings exist.
 */
package com.tellalix.mvolveapppush;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellalix.mvolveappcore.MMActivity;
import com.tellalix.mvolveappcore.MMApplication;
import com.tellalix.mvolveappcore.MMPushInfos;
import com.tellalix.mvolveapppush.MMPushManager.MMNotification;

public class MMNotificationDetail extends MMActivity {

	private ImageView back;
	private ImageView icon;
	
	private TextView date;
	private TextView message;
	
	private RelativeLayout layout;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mvolveapppush_notification_detail);
		
		// The extra must be present, because the setText calls near the end dereference it.
		MMNotification notif = (MMNotification) getIntent().getSerializableExtra("notification");
		
		layout = (RelativeLayout) findViewById(R.id.mvolveapppush_notifdetail_layout);
		date = (TextView) findViewById(R.id.mvolveapppush_notifdetail_date);
		message = (TextView) findViewById(R.id.mvolveapppush_notifdetail_message);
		back = (ImageView) findViewById(R.id.mvolveapppush_notifdetail_back);
		icon = (ImageView) findViewById(R.id.mvolveapppush_notifdetail_icon);
		

		MMPushInfos infos = MMApplication.getMMApplication().getPushInfos();
		
		if(infos != null) {
			Bitmap bm = null;
			
			String color = infos.getNotificationCenterDetailDateTextColor();
			if(color != null) {
				date.setTextColor(Color.parseColor(color));
			}
			color = infos.getNotificationCenterDetailMessageTextColor();
			if(color != null) {
				message.setTextColor(Color.parseColor(color));
			}
			// Reuses the notification center's background color for the whole detail screen.
			color = infos.getNotificationCenterBackgroundColor();
			if(color != null) {
				layout.setBackgroundColor(Color.parseColor(color));
			}			
			
			// Each font falls back to the read font asset and then to the normal system default,
			// so setTypeface always receives a non-null value.
			Typeface font = infos.getNotificationCenterDetailDateTextFont();

			if(font == null) {
				try {
					font = Typeface.createFromAsset(getResources().getAssets(), "mvolveapppush_read_font");
				}catch(Exception e) {}
				finally {
					if(font == null) {
						font = Typeface.defaultFromStyle(Typeface.NORMAL);
					}
				}
			}
			date.setTypeface(font);
			
			font = infos.getNotificationCenterDetailMessageTextFont();
			
			if(font == null) {
				try {
					font = Typeface.createFromAsset(getResources().getAssets(), "mvolveapppush_read_font");
				}catch(Exception e) {}
				finally {
					if(font == null) {
						font = Typeface.defaultFromStyle(Typeface.NORMAL);
					}
				}
			}
			message.setTypeface(font);
			
			// There is no bundled fallback here: without a configured bitmap, the back and icon
			// views keep what the inflated layout gives them.
			bm = infos.getNotificationCenterHeaderBackBackground();
			if(bm != null) {
				back.setImageBitmap(bm);
			}
			
			bm = infos.getNotificationCenterCellIcon();
			if(bm != null) {
				icon.setImageBitmap(bm);
			}
		}
		
		date.setText(notif.getFormattedDate());
		message.setText(notif.getMessage());
		
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
