/*
 * Geocodes a place name: the name is URL-encoded onto the service URL, the JSON answer is read
 * result by result into AdressPlus objects with their viewport as a GeoBox, and the delegate gets
 * either the whole list or a single failure.
 */
package com.tellalix.o2wifi.map;

import com.tellalix.mvolveappcore.MMJSONDocument;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds places by name through the geocoding service, with their point and box. The answer comes
 * back on the calling thread's looper.
 */
public class GeoCoderPlus {

	public static final String GEOCODER_URL = "http://geocoder.example/geocode/json?region=uk&address=";

	public interface GeoCoderResponse {
		void RequestFinished(List<AdressPlus> adresses);
		void RequestFailed();
	}

	/**
	 * Each failure path ends in RequestFailed and gives no partial list: a bad encoding, an error
	 * from the request, or any result that lacks a field.
	 */
	public static void getFromLocationName(String location, final GeoCoderResponse response) {
		try {
			MMJSONDocument.createMMJSONDocument(GEOCODER_URL + URLEncoder.encode(location, "UTF-8"), new MMJSONDocument.MMJSONDocumentDelegate() {
				@Override public void didFinish(MMJSONDocument document) {
					List<AdressPlus> adresses = new ArrayList<AdressPlus>();
					try {
						JSONArray results = document.getJSONArray("results");
						for (int i = 0; i < results.length(); i++) {
							JSONObject geometry = results.getJSONObject(i).getJSONObject("geometry");
							JSONObject point = geometry.getJSONObject("location");
							JSONObject northeast = geometry.getJSONObject("viewport").getJSONObject("northeast");
							JSONObject southwest = geometry.getJSONObject("viewport").getJSONObject("southwest");
							// GeoBox takes north, south, east, west: the northeast corner gives
							// north and east, the southwest corner gives south and west.
							GeoBox box = new GeoBox(northeast.getDouble("lat"), southwest.getDouble("lat"), northeast.getDouble("lng"), southwest.getDouble("lng"));
							adresses.add(new AdressPlus(point.getDouble("lat"), point.getDouble("lng"), box));
						}
					}
					catch (Exception e) { response.RequestFailed(); return; }
					response.RequestFinished(adresses);
				}
				@Override public void didFail(MMJSONDocument document, Throwable throwable) {
					response.RequestFailed();
				}
			});
		}
		catch (Exception e) { response.RequestFailed(); }
	}
}
