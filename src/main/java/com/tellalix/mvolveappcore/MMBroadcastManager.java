package com.tellalix.mvolveappcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import java.util.ArrayList;

/**
 * Keeps the receivers that the framework registers, so that the application can unregister them
 * all when it stops.
 */
public class MMBroadcastManager {

	protected static ArrayList<BroadcastReceiver> _receivers = new ArrayList<BroadcastReceiver>();

	//Registering a receiver and keeping it
	public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
		context.registerReceiver(receiver, filter);
		_receivers.add(receiver);
	}

	//Unregistering every kept receiver
	public static void unregisterAllReceivers(Context context) {
		for (BroadcastReceiver receiver : _receivers) {
			try { context.unregisterReceiver(receiver); }
			catch (IllegalArgumentException e) { MMLog.e("MMBroadcastManager", "Receiver already unregistered"); }
		}
		_receivers.clear();
	}

}
