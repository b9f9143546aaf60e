/*
 * Holds one track's fixed details; fileName is the text after the last slash of the location, or
 * the whole location when it has no slash, so "a/b/c.mp3" gives "c.mp3", and any query stays in
 * it.
 */
package com.brisaza.DJ_remix_truck_oleng_viral;

/**
 * One track of a playlist.
 */
public class AudioItem
{
  public final String title;
  public final String description;
  /**
   * The track's URL
   */
  public final String location;
  /**
   * The last part of the location
   */
  public final String fileName;
  public final String type;

  public AudioItem(String location, String title, String description, String type)
  {
    this.location = location;
    this.title = title;
    this.description = description;
    this.type = type;
    fileName = location.substring(location.lastIndexOf('/') + 1);
  }
}
