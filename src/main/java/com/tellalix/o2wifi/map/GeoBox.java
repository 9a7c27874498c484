package com.tellalix.o2wifi.map;

/**
 * The box around a geocoded place, in degrees.
 */
public class GeoBox {

	public double north;
	public double south;
	public double east;
	public double west;

	public GeoBox(double north, double south, double east, double west) {
		this.north = north;
		this.south = south;
		this.east = east;
		this.west = west;
	}
}
