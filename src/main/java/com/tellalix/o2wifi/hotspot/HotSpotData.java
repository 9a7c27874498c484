/*
 * Holds one hotspot's address, coordinates and a distance figure, and lets it travel between
 * screens as a Parcelable or be serialized. The constructor fills everything except the distance,
 * so the distance reads 0.0 until a caller sets it. writeToParcel and the private Parcel
 * constructor must agree on the Bundle keys, and CREATOR links the two. sortByDistance orders a
 * list using those distances.
 */
package com.tellalix.o2wifi.hotspot;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A fixed serialVersionUID keeps serialized forms readable as long as the field layout stays the
 * same.
 */
public class HotSpotData implements Parcelable, Serializable{

	private static final long serialVersionUID = 4829490633320610287L;

	private String _id;
	private String _postcode;
	private String _name;
	private String _adress1;
	private String _adress2;
	private String _town_city;
	private String _county;
	private String _country;
	private double _latitude;
	private double _longitude;
	/**
	 * The distance is not set by the public constructor; it is filled in through setDistance or
	 * restored from a parcel.
	 */
	private double _distance;
	
	public HotSpotData(String id,String postcode,String name,String adress1,String adress2,String town_city,String county,String country,double latitude,double longitude) {
		this._id = id;
		this._postcode = postcode;
		this._name = name;
		this._adress1 = adress1;
		this._adress2 = adress2;
		this._town_city = town_city;
		this._country = country;
		this._county = county;
		this._latitude = latitude;
		this._longitude = longitude;
	}
	
	/**
	 * Sorts the caller's list in place and returns that same list, not a copy. For example,
	 * distances [3.0, NaN, 1.5] come out as [1.5, 3.0, NaN].
	 */
	public static List<HotSpotData> sortByDistance(List<HotSpotData> ls){
		Comparator<HotSpotData> comp = new Comparator<HotSpotData>() {

			@Override
			public int compare(HotSpotData object1, HotSpotData object2) {
				// NaN distances are sorted to the end
				return Double.isNaN(object1.getDistance()) && Double.isNaN(object2.getDistance()) ? 0 :
					(Double.isNaN(object1.getDistance()) ? 1 : 
					(Double.isNaN(object2.getDistance()) ? -1 : Double.compare(object1.getDistance(), object2.getDistance())));
			}
		};
		// Collections.sort is stable, so hotspots with equal distances keep their input order.
		Collections.sort(ls, comp);
		return ls;
	}
	
	public void setDistance(double dist){
		_distance = dist;
	}
	
	public double getDistance(){
		return _distance;
	}

	public String getId() {
		return this._id;
	}

	public void setId(String _id) {
		this._id = _id;
	}

	public String getPostcode() {
		return _postcode;
	}

	public void setPostcode(String _postcode) {
		this._postcode = _postcode;
	}

	public String getName() {
		return _name;
	}

	public void setName(String _name) {
		this._name = _name;
	}

	public String getAdress1() {
		return _adress1;
	}

	public void setAdress1(String _adress1) {
		this._adress1 = _adress1;
	}

	public String getAdress2() {
		return _adress2;
	}

	public void setAdress2(String _adress2) {
		this._adress2 = _adress2;
	}

	public String getTown_city() {
		return _town_city;
	}

	public void setTown_city(String _town_city) {
		this._town_city = _town_city;
	}

	public String getCounty() {
		return _county;
	}

	public void setCounty(String _county) {
		this._county = _county;
	}

	public String getCountry() {
		return _country;
	}

	public void setCountry(String _country) {
		this._country = _country;
	}

	public double getLatitude() {
		return _latitude;
	}

	public void setLatitude(double _latitude) {
		this._latitude = _latitude;
	}

	public double getLongitude() {
		return _longitude;
	}

	public void setLongitude(double _longitude) {
		this._longitude = _longitude;
	}
	
	@Override
	public int describeContents() {
		// Zero means the parcel carries no file descriptors.
		return 0;
	}
	
	public static final Parcelable.Creator<HotSpotData> CREATOR
			= new Parcelable.Creator<HotSpotData>() {
		public HotSpotData createFromParcel(Parcel in) {
			return new HotSpotData(in);
		}

		public HotSpotData[] newArray(int size) {
			return new HotSpotData[size];
		}
	};
	
	public String toString(){
		return "name:"+_name+";"+"adress1:"+_adress1+";"+"latitude:"+_latitude+";"+"longitude:"+_longitude+""+"distance:"+_distance;
	}
	
	/**
	 * All fields go into one Bundle keyed by name, so the read side finds values by key rather
	 * than by write order. Any key renamed here must be renamed in the Parcel constructor too.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		Bundle b = new Bundle();
		b.putString("id", _id);
		b.putString("postcode", _postcode);
		b.putString("name", _name);
		b.putString("adress1", _adress1);
		b.putString("adress2", _adress2);
		b.putString("towncity", _town_city);
		b.putString("county", _county);
		b.putString("country", _country);
		b.putDouble("latitude", _latitude);
		b.putDouble("longitude", _longitude);
		b.putDouble("distance", _distance);
		parcel.writeBundle(b);
		
	}
	
	/**
	 * Reads back the Bundle written by writeToParcel; a missing double key reads as 0.0 and a
	 * missing string key as null.
	 */
	private HotSpotData(Parcel in){
		Bundle bundle = in.readBundle();
		_id = bundle.getString("id");
		_postcode = bundle.getString("postcode");
		_name = bundle.getString("name");
		_adress1 = bundle.getString("adress1");
		_adress2 = bundle.getString("adress2");
		_town_city = bundle.getString("towncity");
		_country = bundle.getString("country");
		_county = bundle.getString("county");
		_latitude = bundle.getDouble("latitude");
		_longitude = bundle.getDouble("longitude");
		_distance = bundle.getDouble("distance");
	}

}
