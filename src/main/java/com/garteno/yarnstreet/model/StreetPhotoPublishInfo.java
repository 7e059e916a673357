/*
 * Holds what a user is putting together as a street photo post: an ordered list of photo Uris,
 * plus each photo's source Uri and tag list, along with text, place and city. The two maps are
 * keyed by Uri.getPath(), so Uris with the same path share entries. addPhoto, removePhoto and
 * setPhotoList keep the list and both maps in step. getPhotoList returns a new list, and
 * getPhotoTagList clones each tag.
 */
package com.garteno.yarnstreet.model;

import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StreetPhotoPublishInfo {

	/**
	 * Gives the photo order; the maps below hold per-photo data by path.
	 */
	private List<Uri> photoList = new ArrayList<Uri>();
	private Map<String, List<TagInfo>> bigPhotoTagMap = new HashMap<String, List<TagInfo>>();
	private Map<String, Uri> srcPhotoMap = new HashMap<String, Uri>();

	private String streetPhotoContent;
	private String publishPlace;
	private String city;

	public void addPhoto(Uri photoUri, Uri srcPhotoUri) {
		photoList.add(photoUri);
		srcPhotoMap.put(photoUri.getPath(), srcPhotoUri);
		// Re-adding an existing path resets its tags to an empty list.
		bigPhotoTagMap.put(photoUri.getPath(), new ArrayList<TagInfo>());
	}

	public void removePhoto(Uri photoUri) {
		// The list is matched by Uri equality, while the maps are matched by path.
		photoList.remove(photoUri);
		srcPhotoMap.remove(photoUri.getPath());
		bigPhotoTagMap.remove(photoUri.getPath());
	}

	public List<Uri> getPhotoList() {
		// Returns a fresh list, so callers cannot reorder or edit the stored one.
		List<Uri> retList = new ArrayList<Uri>();
		for (Uri photoUri : photoList) {
			retList.add(photoUri);
		}
		return retList;
	}

	public List<Uri> getSrcPhotoList() {
		List<Uri> retList = new ArrayList<Uri>();
		for (Uri photoUri : photoList) {
			// Photos with no recorded source appear as null, keeping positions aligned with
			// getPhotoList.
			retList.add(srcPhotoMap.get(photoUri.getPath()));
		}
		return retList;
	}

	public Uri getSrcPhotoUri(Uri photoUri) {
		return srcPhotoMap.get(photoUri.getPath());
	}

	/**
	 * Reverse lookup by source path. If several photos share a source, which one is returned
	 * depends on the map's iteration order. Photos with no recorded source never match. Returns
	 * null when nothing matches.
	 */
	public Uri getPhotoUri(Uri srcPhotoUri) {
		String photoUriStr = null;
		for (Map.Entry<String, Uri> photoEntry : srcPhotoMap.entrySet()) {
			if (photoEntry.getValue() != null && srcPhotoUri.getPath().equals(photoEntry.getValue().getPath())) {
				photoUriStr = photoEntry.getKey();
			}
		}
		for (Uri photoUri : photoList) {
			if (photoUri.getPath().equals(photoUriStr)) {
				return photoUri;
			}
		}
		return null;
	}

	/**
	 * Keeps tags and sources for paths still among photoMap' keys and drops the rest. The list
	 * order then comes from cmpPhotoList. New paths get an empty tag list, and their source is
	 * looked up by Uri equality, not by path.
	 */
	public void setPhotoList(List<Uri> cmpPhotoList, Map<Uri, Uri> photoMap) {
		List<Uri> delList = new ArrayList<Uri>();
		for (Uri oldUri : photoList) {
			boolean isDel = true;
			for (Uri newUri : photoMap.keySet()) {
				if (oldUri.getPath().equals(newUri.getPath())) {
					isDel = false;
				}
			}
			if (isDel) {
				delList.add(oldUri);
			}
		}
		for (Uri photoUri : delList) {
			bigPhotoTagMap.remove(photoUri.getPath());
			srcPhotoMap.remove(photoUri.getPath());
		}

		photoList.clear();
		photoList.addAll(cmpPhotoList);
		for (Uri photoUri : photoList) {
			if (!bigPhotoTagMap.containsKey(photoUri.getPath())) {
				bigPhotoTagMap.put(photoUri.getPath(), new ArrayList<TagInfo>());
			}
			if (!srcPhotoMap.containsKey(photoUri.getPath())) {
				srcPhotoMap.put(photoUri.getPath(), photoMap.get(photoUri));
			}
		}
	}

	public List<TagInfo> getPhotoTagList(Uri photoUri) {
		List<TagInfo> retList = new ArrayList<TagInfo>();
		// Each tag is cloned, so edits by the caller do not reach stored tags. An unknown path
		// gives an empty list.
		if (bigPhotoTagMap.get(photoUri.getPath()) != null) {
			for (TagInfo tagInfo : bigPhotoTagMap.get(photoUri.getPath())) {
				retList.add(tagInfo.clone());
			}
		}
		return retList;
	}

	public int getPhotoSum() {
		return photoList.size();
	}

	/**
	 * Only tags of listed photos are counted. This relies on each listed path having a tag list,
	 * which addPhoto and setPhotoList create.
	 */
	public int getTagSum() {
		int sum = 0;
		for (Uri photoUri : photoList) {
			List<TagInfo> tagInfoList = bigPhotoTagMap.get(photoUri.getPath());
			sum += tagInfoList.size();
		}
		return sum;
	}

	public void setPhotoTagList(Uri photoUri, List<TagInfo> tagInfoList) {
		// Stores the given list object itself, not a copy.
		bigPhotoTagMap.put(photoUri.getPath(), tagInfoList);
	}

	public String getStreetPhotoContent() {
		return streetPhotoContent;
	}

	public void setStreetPhotoContent(String streetPhotoContent) {
		this.streetPhotoContent = streetPhotoContent;
	}

	public String getPublishPlace() {
		return publishPlace;
	}

	public void setPublishPlace(String publishPlace) {
		this.publishPlace = publishPlace;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

}
