/*
 * Keeps a single street-photo publish draft in static fields, tagged with the uuid it was stored
 * under.
 */
package com.garteno.yarnstreet.util;

import com.garteno.yarnstreet.model.StreetPhotoPublishInfo;

import java.io.Serializable;

/**
 * 临时存储街拍发布数据，按uuid区分
 */
public class PublishDataManager implements Serializable {
	private static class SingletonHolder {
		private static final PublishDataManager INSTANCE = new PublishDataManager();

		private static StreetPhotoPublishInfo streetPhotoPublishInfo = null;
		private static String uuid = null;
	}

	public static PublishDataManager getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private PublishDataManager() {
	}

	public void setStreetPhotoPublishInfo(String uuid, StreetPhotoPublishInfo streetPhotoPublishInfo) {
		SingletonHolder.uuid = uuid;
		SingletonHolder.streetPhotoPublishInfo = streetPhotoPublishInfo;
	}

	/**
	 * Returns the held draft only for a matching uuid. A different uuid discards the draft and
	 * starts a new empty one under that uuid; for example, after set("b", d), get("a") returns a
	 * fresh object, not d. A null uuid throws.
	 */
	public StreetPhotoPublishInfo getStreetPhotoPublishInfo(String uuid) {
		if (!uuid.equals(SingletonHolder.uuid)) {
			SingletonHolder.streetPhotoPublishInfo = new StreetPhotoPublishInfo();
			SingletonHolder.uuid = uuid;
		}
		return SingletonHolder.streetPhotoPublishInfo;
	}
}
