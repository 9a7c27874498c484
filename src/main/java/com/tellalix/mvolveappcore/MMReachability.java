/*
 * Reports network reachability from ConnectivityManager each time it is asked. Once the first
 * observer is added, it registers one shared receiver for connectivity broadcasts through
 * MMBroadcastManager. On each broadcast the receiver reads the status and the connected network
 * types afresh, then passes the same values to every observer and afterwards to MMApplication. The
 * receiver stays registered after the last observer is removed, until MMBroadcastManager
 * unregisters all receivers.
 */
package com.tellalix.mvolveappcore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

/**
 * Network reachability: asked of the system on each call, and watched, once an observer is added,
 * to tell the observers and the application of each change on the main thread.
 */
@SuppressWarnings("deprecation")
public class MMReachability {

	/**
	 * These are the codes getStatus returns; any active connected network that is not Wi-Fi, such
	 * as mobile or ethernet, counts as WWAN.
	 */
	public static final int NONE = 0;
	public static final int WIFI = 1;
	public static final int WWAN = 2;

	public interface MMReachabilityObserver {
		void reachabilityDidChange(int status, ArrayList<Integer> networkTypes);
	}

	protected static ArrayList<MMReachabilityObserver> _observers = new ArrayList<MMReachabilityObserver>();

	protected static BroadcastReceiver _receiver = new BroadcastReceiver() {
		@Override public void onReceive(Context context, Intent intent) {
			int status = getStatus();
			ArrayList<Integer> networks = getNetworkTypes();
			// Iterates over a copy, so an observer may add or remove observers inside its callback
			// without a ConcurrentModificationException.
			for (MMReachabilityObserver observer : new ArrayList<MMReachabilityObserver>(_observers)) { observer.reachabilityDidChange(status, networks); }
			MMApplication.applicationReachabilityDidChange(status, networks);
		}
	};

	protected static ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager)MMApplication.getMMApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	//NONE, WIFI or WWAN, from the active network
	public static int getStatus() {
		NetworkInfo info = getConnectivityManager().getActiveNetworkInfo();
		// No active network, or one that is not yet connected, counts as NONE.
		if (info == null || !info.isConnected()) { return NONE; }
		return (info.getType() == ConnectivityManager.TYPE_WIFI) ? WIFI : WWAN;
	}

	//Types of the connected networks
	public static ArrayList<Integer> getNetworkTypes() {
		ArrayList<Integer> types = new ArrayList<Integer>();
		for (NetworkInfo info : getConnectivityManager().getAllNetworkInfo()) {
			// Values are ConnectivityManager TYPE_ constants, for example TYPE_WIFI and
			// TYPE_MOBILE when both are up; the list is empty when nothing is connected.
			if (info.isConnected()) { types.add(info.getType()); }
		}
		return types;
	}

	public static boolean isInternetReachable() {
		return getStatus() != NONE;
	}

	public static boolean isInternetNotReachable() {
		return !isInternetReachable();
	}

	public static void addObserver(MMReachabilityObserver observer) {
		// Checking MMBroadcastManager's list registers the receiver only once; after
		// unregisterAllReceivers clears that list, the next addObserver registers it again.
		if (!MMBroadcastManager._receivers.contains(_receiver)) {
			MMBroadcastManager.registerReceiver(MMApplication.getMMApplicationContext(), _receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
		// An observer added twice is called twice per change, and removeObserver drops only one
		// occurrence.
		_observers.add(observer);
	}

	public static void removeObserver(MMReachabilityObserver observer) {
		_observers.remove(observer);
	}

}
