/*
 * Keeps the user's profile strings and a map of AccountActivity.Device entries as one Serializable
 * object in MMCache under the key pair "pdatas"/"pdatas"; commit writes it and get reads it back.
 */
package com.tellalix.o2wifi;

import com.tellalix.mvolveappcore.MMCache;

import java.io.Serializable;
import java.util.HashMap;

public class PersonnalDatas implements Serializable {

	/**
	 * Changing this value means objects that are already stored can no longer be deserialized into
	 * this class.
	 */
	private static final long serialVersionUID = -6080786717208565375L;

	public String title = "";
	public String forename = "";
	public String surename = "";
	public String postcode = "";
	public String mail = "";
	public String dob = "";
	public String countrycode = "";
	
	/**
	 * The whole map is serialized with the object, so every stored Device must be serializable
	 * too.
	 */
	public HashMap<String, AccountActivity.Device> devices = new HashMap<String, AccountActivity.Device>();
	
	public static void commit(PersonnalDatas p) {
		MMCache.putPermanentObjectRemovingBefore(p, "pdatas", "pdatas");
	}
	
	/**
	 * Returns a new empty instance when nothing is stored yet.
	 */
	public static PersonnalDatas get() {
		PersonnalDatas p = (PersonnalDatas) MMCache.getPermanentObject("pdatas","pdatas");
		if (p == null)
			return new PersonnalDatas();
		return p;
	}
}
