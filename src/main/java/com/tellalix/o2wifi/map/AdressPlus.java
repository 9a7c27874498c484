package com.tellalix.o2wifi.map;

import android.location.Address;

import java.util.Locale;

/**
 * A geocoded address with the box around it.
 */
public class AdressPlus extends Address {

	private final GeoBox box;

	public AdressPlus(double latitude, double longitude, GeoBox box) {
		super(Locale.UK);
		setLatitude(latitude);
		setLongitude(longitude);
		this.box = box;
	}

	public GeoBox getBox() {
		return box;
	}
}
