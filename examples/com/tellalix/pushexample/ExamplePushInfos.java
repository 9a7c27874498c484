/*
 * Push settings shared by both examples. Push is always on, the framework's notification centre
 * and detail activities serve as its screens, and the push service is chosen on each call from the
 * push.type system property. The hybrid example reuses these settings through an anonymous
 * subclass that changes only the status-bar notification's target class.
 */
package com.tellalix.pushexample;

import com.tellalix.mvolveappcore.MMPushInfos;
import com.tellalix.mvolveapppush.MMNotificationCenter;
import com.tellalix.mvolveapppush.MMNotificationDetail;

import java.util.ArrayList;
import java.util.Arrays;

import uk.co.o2.android.wifi.R;

/**
 * The push settings of the examples: Amazon SNS, or Urban Airship with the setting
 * -Dpush.type=UAS, and the framework's notification screens.
 */
public class ExamplePushInfos extends MMPushInfos {
	@Override public boolean isPushEnabled() { return true; }
	@Override public int getPushIcon() { return R.drawable.ic_launcher; }
	@Override public Class<?> getNotificationDetailClass() { return MMNotificationDetail.class; }
	@Override public Class<?> getNotificationCenterClass() { return MMNotificationCenter.class; }
	@Override public String getPushTitle() { return "Push example"; }
	/**
	 * Only the exact text UAS selects UAS; an absent property defaults to SNS, and because the
	 * comparison is case-sensitive, -Dpush.type=uas also gives SNS.
	 */
	@Override public MMPushType getPushType() { return System.getProperty("push.type", "SNS").equals("UAS") ? MMPushType.MMPushTypeUAS : MMPushType.MMPushTypeSNS; }
	@Override public String getSenderID() { return "123456789012"; }
	@Override public String getUASApplicationID() { return "push-example-app"; }
	@Override public String getUASApplicationKey() { return "push-example-key"; }
	/**
	 * Builds a new list on each call, so a caller may change it without affecting later results.
	 */
	@Override public ArrayList<String> getSNSTopicsArn() { return new ArrayList<String>(Arrays.asList("arn:aws:sns:us-east-1:123456789012:news", "arn:aws:sns:us-east-1:123456789012:offers")); }
	@Override public String getSNSSecretKey() { return "push-example-secret"; }
	@Override public String getSNSplatformApplicationArn() { return "arn:aws:sns:us-east-1:123456789012:app/GCM/push-example"; }
	@Override public String getSNSAccessKeyId() { return "AKIAPUSHEXAMPLE"; }
	/**
	 * Colours are #RRGGBB text: unread cells are tinted and read cells are white.
	 */
	@Override public String getNotificationCenterCellUnreadBackgroundColor() { return "#E3ECFA"; }
	@Override public String getNotificationCenterCellReadBackgroundColor() { return "#FFFFFF"; }
}
