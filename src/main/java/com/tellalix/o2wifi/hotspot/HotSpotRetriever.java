/*
 * Fetches hotspot lists in three ways. The first is a paged download of the whole list, which is
 * cached and time-stamped in shared preferences. The second loads the cached copy and falls back
 * to the bundled list.json asset. The third is a single search around a coordinate, guarded by a
 * timer. Each result reaches the caller through HotSpotDownloaderResponse as one downloadFinished
 * or one downloadFailed. All three paths use extractHotSpots, which turns the data.results array
 * of a JSON reply into HotSpotData objects. The whole-list download writes the cache under the
 * same key that loadLocalHotSpotList reads, so a later local load prefers the downloaded list over
 * the asset.
 */
package com.tellalix.o2wifi.hotspot;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.tellalix.mvolveappcore.MMCache;
import com.tellalix.mvolveappcore.MMJSONDocument;
import com.tellalix.mvolveappcore.MMLog;
import com.tellalix.mvolveappcore.MMReachability;
import com.tellalix.mvolveappcore.MMString;
import com.tellalix.o2wifi.RegistrationActivity;
import com.tellalix.o2wifi.Utils;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HotSpotRetriever
{

	/**
	 * Milliseconds the coordinate search waits before it reports failure.
	 */
	private static final int TIMEOUT = 5000;

	private static final String LOCAL_HOTSPOTLIST_PATH = "list.json";
	private static String CLIENTID = "tellalix";
	private static String hotspotdownloadPref = "hotspotdownloadPref";
	private static String hotspotLastDLDate = "hotspotLastDLDate";
	/**
	 * Days between whole-list downloads. It is multiplied in int arithmetic below, where 10 gives
	 * 864,000,000 ms and a value of 25 or more would pass the int range.
	 */
	private static int DLDaysInterval = 10;

	public static interface HotSpotDownloaderResponse
	{
		public void downloadFinished(ArrayList<HotSpotData> hotspotList);

		public void downloadFailed();
	}

	/**
	 * Starts the whole-list download only when the last recorded download is older than
	 * DLDaysInterval and the network is reachable. With no stored time the default of 0 makes the
	 * first call download. On success the list is cached and the time is stored. On failure
	 * nothing is written, so the next call tries again.
	 */
	public static void checkForHotspotListDownload(final Context ctx)
	{
		SharedPreferences prefs = ctx.getSharedPreferences(hotspotdownloadPref, Context.MODE_PRIVATE);
		
		long lastDL = prefs.getLong(hotspotLastDLDate, 0);
		
		if((lastDL + DLDaysInterval * 24 * 60 * 60 * 1000) < System.currentTimeMillis()
				&& MMReachability.isInternetReachable())
		{
			downloadWholeHotSpotList(ctx, new HotSpotDownloaderResponse()
			{
				
				@Override
				public void downloadFinished(ArrayList<HotSpotData> hotspotList)
				{
					MMCache.putPermanentObjectRemovingBefore(hotspotList, "hotspotList", "hotspotList");
					MMLog.e("", "downloadWholeHotSpotList  SAVED " + System.currentTimeMillis());
					ctx.getSharedPreferences(hotspotdownloadPref,Context.MODE_PRIVATE).edit().putLong(hotspotLastDLDate, System.currentTimeMillis()).commit();
				}
				
				@Override
				public void downloadFailed()
				{
					
				}
			});
		}
	}
	
	/**
	 * Runs the same age and reachability test as checkForHotspotListDownload without starting a
	 * download.
	 */
	public static boolean canMakeUpdate(final Context ctx)
	{
		SharedPreferences prefs = ctx.getSharedPreferences(hotspotdownloadPref, Context.MODE_PRIVATE);
		
		long lastDL = prefs.getLong(hotspotLastDLDate, 0);
		
		return ((lastDL + DLDaysInterval * 24 * 60 * 60 * 1000) < System.currentTimeMillis()
				&& MMReachability.isInternetReachable());
	}

	/**
	 * The bound of 100 only lets the first page through (0 < 100); later pages use the total_count
	 * the server reports.
	 */
	private static void downloadWholeHotSpotList(final Context ctx, final HotSpotDownloaderResponse delegate)
	{
		int offset = 0;
		int hotspotNb = 100;
		downloadPartOfWholeHotSpotList(ctx, offset, hotspotNb,delegate, new ArrayList<HotSpotData>());
	}

	/**
	 * Fetches one page of 500 hotspots at offset, appends it to the shared HSList and calls itself
	 * with the next offset until offset reaches hotspotNb. For a total_count of 1200 the offsets
	 * are 0, 500 and 1000; at 1500 the list goes to downloadFinished on the worker thread of the
	 * last page. A failed page calls downloadFailed, and the pages gathered so far are dropped.
	 */
	static void downloadPartOfWholeHotSpotList(final Context ctx, final int offset,
			final int hotspotNb, final HotSpotDownloaderResponse delegate, final ArrayList<HotSpotData> HSList)
	{
		if(offset < hotspotNb)
		{
			String url = RegistrationActivity.find_all_url;
			
			// Placeholders in the template are replaced by client, device and MAC values, with
			// colons in the MAC turned into dashes. Signing runs after every substitution, on the
			// final URL.
			url = url.replace("CLIENTID", CLIENTID)
					.replace("DEVICEID", Utils.getString(ctx, "deviceID"))
					.replace("MACADDRESS", Utils.getString(ctx, "macadress").replaceAll(":", "-"));
			
			
			url = url.replace("MPNVALUE", URLEncoder.encode(Utils.getString(ctx, "phoneNumber")))
					.replace("LIMITVALUE", "500")
					.replace("OFFSETVALUE", ""+offset);
			url = Utils.getO2MD5SignedUrl(url);

			MMJSONDocument.createMMJSONDocument(url, new MMJSONDocument.MMJSONDocumentDelegate()
			{


				@Override
				public void didFinish(final MMJSONDocument document)
				{
					MMLog.e("", "downloadPARTHotSpotList DLFinished " + System.currentTimeMillis());
					// If total_count is missing or not a number the loop assumes 4000 hotspots,
					// which means up to eight pages of 500.
					int HSNB = 4000;
					try
					{
						HSNB = Integer.parseInt(document.getJSONObject("data").getString("total_count"));
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
					}
					final int finalHSNB = HSNB;
					
					// Parsing and the next request run on a low-priority thread. Each page is
					// appended before the next one is requested, so pages are added one after
					// another in offset order.
					Thread savingThread = new Thread(new Runnable()
					{
						
						@Override
						public void run()
						{
							HSList.addAll(extractHotSpots(document));
							downloadPartOfWholeHotSpotList(ctx, offset+500, finalHSNB, delegate, HSList);
						}
					});
					savingThread.setPriority(Thread.MIN_PRIORITY);
					savingThread.start();
				}

				@Override
				public void didFail(final MMJSONDocument document, final Throwable throwable)
				{
					delegate.downloadFailed();
				}
			});
		}
		else
		{
			MMLog.e("", "downloadWHOLEHotSpotList size:"+HSList.size()+" DLFinished " + System.currentTimeMillis());
			
			delegate.downloadFinished(HSList);
		}
	}

	/**
	 * Loads the list on a background thread and reports on the calling thread through a Handler,
	 * so the caller's thread needs a Looper. The cached download is preferred; the bundled asset
	 * is the fallback.
	 */
	public static void loadLocalHotSpotList(final Context c, final HotSpotDownloaderResponse delegate)
	{

		final Handler handler = new Handler();

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{

				ArrayList<HotSpotData> arrayresult = null;
				
				
				Object cachedList = MMCache.getPermanentObject("hotspotList", "hotspotList");
				try
				{
					// A failed cast is swallowed and leaves arrayresult null, which sends the load
					// to the asset. An empty cached list is not null and is returned as it is.
					arrayresult = (ArrayList<HotSpotData>) cachedList;
				}
				catch (Exception e){
					
				}
				if(arrayresult != null)
				{
					MMLog.e("", "loadLocalHotSpotList : THE ONE CACHED ");
				}
				else
				{
					MMLog.e("", "loadLocalHotSpotList BEGIN: " + System.currentTimeMillis());

					
					MMJSONDocument tmp;
					// If the asset cannot be opened or parsed, arrayresult stays null and the
					// caller gets downloadFailed.
					try
					{
						InputStream input;

						input = c.getAssets().open(LOCAL_HOTSPOTLIST_PATH);

						tmp = new MMJSONDocument(MMString.streamToString(input));

						arrayresult = extractHotSpots(tmp);
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
						
					}
					MMLog.e("", "loadLocalHotSpotList : THE ONE EMBED ");
					MMLog.e("", "loadLocalHotSpotList END TO LOAD, BEGIN TO EXTRACT: " + System.currentTimeMillis());

				}
				final ArrayList<HotSpotData> arrayresultresponse = arrayresult;

				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						if (arrayresultresponse != null)
						{
							delegate.downloadFinished(arrayresultresponse);
						}
						else
						{
							delegate.downloadFailed();
						}

					}
				});
			}
		}).start();

	}

	/**
	 * Searches around one coordinate with a fixed radius and reports once. A delayed message with
	 * what 404 acts as a timer. Whichever of timeout, success or failure comes first consumes or
	 * removes that message, so later outcomes are ignored.
	 */
	public static void downloadHotSpotListByCoord(final Context ctx, final double lati, final double longi,
			int dist, final HotSpotDownloaderResponse delegate)
	{
		String url = RegistrationActivity.find_by_coord.replace("%lat", "" + String.valueOf(lati)).replace("%lon",
				"" + String.valueOf(longi)).replace("%distance", "20");
		// the search distance is fixed; dist is not used
		
		url = url.replace("CLIENTID", CLIENTID)
				.replace("DEVICEID", Utils.getString(ctx, "deviceID"))
				.replace("MACADDRESS", Utils.getString(ctx, "macadress").replaceAll(":", "-"));
		
		
		url = url.replace("MPNVALUE", URLEncoder.encode(Utils.getString(ctx, "phoneNumber")));
		url = Utils.getO2MD5SignedUrl(url);
		
		MMLog.e("", "CALL de " + url);
		// Created on the calling thread, so that thread needs a Looper; when the timer message
		// arrives after TIMEOUT it reports failure.
		final Handler handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				switch (msg.what)
				{
					case 404:
						delegate.downloadFailed();
					break;
					default:
						super.handleMessage(msg);
				}
			}
		};
		Message msg = Message.obtain();
		msg.what = 404;
		handler.sendMessageDelayed(msg, TIMEOUT);
		MMJSONDocument.createMMJSONDocument(url, new MMJSONDocument.MMJSONDocumentDelegate()
		{

			@Override
			public void didFinish(final MMJSONDocument document)
			{
				// A response after the timeout has fired is dropped: the delegate already heard of it
				if (!handler.hasMessages(404)) return;
				try
				{
					// An empty results array counts as a failure, not as an empty success.
					if(document.getJSONObject("data").getJSONArray("results").length()==0){
						didFail(document, null);
						return;
					}
					
					ArrayList<HotSpotData> ls = extractHotSpots(document);
					// Success needs at least one hotspot whose first entry has a non-zero
					// coordinate; the timer is cancelled before the delegate is told.
					if(!ls.isEmpty() && (ls.get(0).getLatitude() != 0d || ls.get(0).getLongitude() != 0d)){
						handler.removeMessages(404);
						delegate.downloadFinished(ls);
					}
					else{
						didFail(null, null);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					didFail(document, null);
				}
			}

			@Override
			public void didFail(final MMJSONDocument document, final Throwable throwable)
			{
				// Once the timer has fired or a result was delivered, the pending message is gone
				// and this call does nothing.
				if (!handler.hasMessages(404)) return;
				handler.removeMessages(404);
				delegate.downloadFailed();
			}
		});
	}

	/**
	 * Builds a HotSpotData from each entry of data.results. A missing string field throws inside
	 * the loop and ends it, so only the entries read before it are returned. If data or results is
	 * missing, the list is empty. Entries whose latitude and longitude are both exactly 0 are
	 * skipped. A missing coordinate comes back as NaN from optDouble, which is not 0, so such
	 * entries are kept.
	 */
	static ArrayList<HotSpotData> extractHotSpots(MMJSONDocument document)
	{
		MMLog.e("", "extractHotSpots BEGIN: " + System.currentTimeMillis());
		final ArrayList<HotSpotData> ls = new ArrayList<HotSpotData>();


		try
		{
			JSONArray array = document.getJSONObject("data").getJSONArray("results");

			for (int i = 0; i < array.length(); i++)
			{
				JSONObject obj = array.getJSONObject(i);

				HotSpotData dat = new HotSpotData(obj.getString("venue_id"), obj.getString("postcode"), obj
						.getString("name"), obj.getString("address1"), obj.getString("address2"), obj
						.getString("town_city"), obj.getString("county"), obj.getString("country"), obj
						.optDouble("latitude"), obj.optDouble("longitude"));
				if(!Double.isNaN(obj.optDouble("distance"))){
					// A present distance is scaled by 1600, so 0.5 becomes 800; without one,
					// setDistance is not called.
					dat.setDistance(obj.optDouble("distance") * 1600);
				}
				if(obj.optDouble("latitude") != 0d || obj.optDouble("longitude") != 0d){
					ls.add(dat);
				}
				

			}
		}
		catch (JSONException e1)
		{

			e1.printStackTrace();
		}
		MMLog.e("", "extractHotSpots END: " + System.currentTimeMillis());
		MMLog.e("", "loadLocalHotSpotList END: " + System.currentTimeMillis());
		return ls;
	}

}
