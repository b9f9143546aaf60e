/*
 * A plain holder for one cached file: its name, length, download status, the position the status
 * was set at and a fully-cached flag. empty gives a fresh item with status READY, an empty file
 * name and zero numbers.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

/**
 * One item of an audio cache: the file it is stored in and the state of its download.
 */
public class CacheItem {

	/**
	 * A new item always starts as READY, because that is the field's initial value.
	 */
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	/**
	 * The name of the cached file in the cache directory (empty until one is given)
	 */
	public String filename = "";
	public int length;
	public Status status = Status.READY;
	/**
	 * The position the state was set at
	 */
	public int position;
	/**
	 * Set while the item's file is fully cached
	 */
	public boolean flag;

	/**
	 * Returns an item that is not in any cache
	 * @return a new empty item
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
