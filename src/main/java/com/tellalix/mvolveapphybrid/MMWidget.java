/*
 * Base type for widgets that are built from an XML configuration element and tied to an activity.
 * A reflective factory picks the concrete subclass named in that configuration. Subclasses supply
 * their category, their show, hide and update behaviour, and two lists of pictures and videos to
 * fetch, one before display and one after. The factory calls a constructor taking (configuration,
 * activity), so every subclass must keep that signature to be created this way.
 */
package com.tellalix.mvolveapphybrid;

import android.graphics.Point;
import android.view.ViewGroup;

import com.tellalix.mvolveappcore.MMActivity;
import com.tellalix.mvolveappcore.MMReflection;
import com.tellalix.mvolveappcore.MMString;
import com.tellalix.mvolveappcore.MMXMLElement;

import java.util.ArrayList;

abstract public class MMWidget {
	
	public static enum MMWidgetCategory {
		MMWidgetCategoryNone,
		MMWidgetCategoryMenu,
		MMWidgetCategoryProgress
	}

	public static enum MMWidgetDownloadItemType {
		MMWidgetDownloadItemTypeNone,
		MMWidgetDownloadItemTypePicture,
		MMWidgetDownloadItemTypeVideo
	}
	
	/**
	 * Immutable record pairing a download kind with a key and a URL; the two static factory
	 * methods fix the kind.
	 */
	public static class MMWidgetDownloadItem {	
		
		protected MMWidgetDownloadItemType _type = MMWidgetDownloadItemType.MMWidgetDownloadItemTypeNone;
		protected String _key = null;
		protected String _url = null;
		
		protected MMWidgetDownloadItem(MMWidgetDownloadItemType type,String key,String url) {
			_type = type;
			_key = key;
			_url = url;
		}
		
		public static MMWidgetDownloadItem newPictureItem(String key,String url) {
			return new MMWidgetDownloadItem(MMWidgetDownloadItemType.MMWidgetDownloadItemTypePicture,key,url);
		}
		
		public static MMWidgetDownloadItem newVideoItem(String key,String url) {
			return new MMWidgetDownloadItem(MMWidgetDownloadItemType.MMWidgetDownloadItemTypeVideo,key,url);
		}

		public MMWidgetDownloadItemType getType() {
			return _type;
		}
		
		public String getKey() {
			return _key;
		}

		public String getUrl() {
			return _url;
		}
		
	}
	
	/**
	 * This is a non-static inner class, so a list can only be created through a widget instance.
	 */
	public class MMWidgetDownloadItems {
		
		protected ArrayList<MMWidgetDownloadItem> _items = new ArrayList<MMWidgetDownloadItem>();
		
		public Integer getItemsCount() {
			return _items.size();
		}
		
		public void addPicture(String key,String url) {
			// An item whose key or URL MMString.isEmpty reports as empty is dropped without
			// notice, so the count can be lower than the number of add calls.
			if (!(MMString.isEmpty(key) || MMString.isEmpty(url))) {
				_items.add(MMWidgetDownloadItem.newPictureItem(key,url));
			}
		}
		 
		public void addVideo(String key,String url) {
			if (!(MMString.isEmpty(key) || MMString.isEmpty(url))) {
				_items.add(MMWidgetDownloadItem.newVideoItem(key,url));
			}
		}
		
		public MMWidgetDownloadItem getItem(Integer index) {
			// An index at or past the end yields null instead of throwing; for example, index 2 on
			// a two-item list returns null.
			return (index < _items.size() ? _items.get(index) : null);
		}
		
	}
	
	private static String CLASS_KEY = "class";
	private static String NAME_KEY = "name";
	
	protected MMActivity _activity = null;
	protected MMXMLElement _configuration = null;
	/**
	 * Starts true and changes only through setFinished.
	 */
	protected boolean _finished = true;
	protected String _name = "undefined";
	
	public MMWidget(MMXMLElement configuration,MMActivity activity) {
		_activity = activity;
		_configuration = configuration;
		if (_configuration != null) {
			// Without a name element, the name stays "undefined".
			MMXMLElement nm = configuration.getElementForKey(NAME_KEY);
			if (nm != null) {
				_name = nm.getFoundCharacters();
			}
		}
	}

	public static MMWidget newInstance(MMXMLElement configuration,MMActivity activity) {
		MMWidget retval = null;
		try {
			// A null configuration throws here and is caught below, so the factory returns null.
			// It also returns null when there is no class element or when the named class cannot
			// be built.
			MMXMLElement nm = configuration.getElementForKey(CLASS_KEY);
			if (nm != null) {
				Class<?>[] types = new Class<?>[] { MMXMLElement.class, MMActivity.class };
				retval = (MMWidget)MMReflection.newInstance(nm.getFoundCharacters(),types,configuration,activity);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}
	
	public MMActivity getActivity() {
		return _activity;
	}
	
	public MMXMLElement getConfiguration() {
		return _configuration;
	}
	
	public String getName() {
		return _name;
	}

	public boolean isFinished() {
		return _finished;
	}
	
	public void setFinished(boolean finished) {
		_finished = finished;
	}
	
	public abstract MMWidgetCategory getCategory();
	
	public abstract void show(ViewGroup parent);
	public abstract void hide(ViewGroup parent);
	public abstract void update(Point position);
	
	public abstract void show(Point relPos,ViewGroup parent);
	
	public abstract MMWidgetDownloadItems getPreLoads();
	public abstract MMWidgetDownloadItems getPostLoads();

	public void setProgress(float value) {}
	public void update() {}
}
