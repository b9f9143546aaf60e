/*
 * Names the states of loading, expanding and saving a playlist: running, finished, failed and, for
 * the first two, cancelled.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

/**
 * The steps and results of a playlist manager's work, stored by name in its shared preferences.
 */
public enum PlaylistStatus {
  UNKNOWN,
  LOADING,
  FRESH,
  STALE,
  NOT_FOUND,
  ERROR_LOADING,
  CANCELLED_LOADING,
  EXPANDING,
  EXPANDED,
  ERROR_EXPANDING,
  CANCELLED_EXPANDING,
  SAVING,
  SAVED,
  ERROR_SAVING
}
