/*
 * Bundles the fields a camera record can carry as public mutable fields with no logic, so whoever
 * fills an instance decides which fields stay at their defaults.
 */
package com.norsano.webcams;

import android.graphics.drawable.Drawable;

/**
 * Plain holder for one camera, as the list, map and camera requests read it.
 */
public class Camera {
	public int id;
	public String name;
	public String country;
	public String city;
	public String category;
	public int likes;
	public boolean isLike;
	public String thumbnail;
	public Drawable thumbnailDrawable;
	public boolean isLoadingThumbnail;
	public String url_jpeg;
	public String url_mjpeg;
	public String url_mpeg;
	public double latitude;
	public double longitude;
	public boolean isPtz;
	public boolean hasHistory;
	/**
	 * The PTZ command fields are read per camera: the tests expect move_up to be "" and isPtz
	 * false for a camera without PTZ, and the screen enables only the buttons whose command was
	 * given.
	 */
	public String move_home;
	public String move_stop;
	public String move_left;
	public String move_right;
	public String move_up;
	public String move_down;
	public String move_up_left;
	public String move_up_right;
	public String move_down_left;
	public String move_down_right;
	public String zoom_in;
	public String zoom_out;
	/**
	 * Twenty-four separate history fields, suffixes 0 to 23, rather than an array, so code reading
	 * them must name each field.
	 */
	public String history_utc_0;
	public String history_utc_1;
	public String history_utc_2;
	public String history_utc_3;
	public String history_utc_4;
	public String history_utc_5;
	public String history_utc_6;
	public String history_utc_7;
	public String history_utc_8;
	public String history_utc_9;
	public String history_utc_10;
	public String history_utc_11;
	public String history_utc_12;
	public String history_utc_13;
	public String history_utc_14;
	public String history_utc_15;
	public String history_utc_16;
	public String history_utc_17;
	public String history_utc_18;
	public String history_utc_19;
	public String history_utc_20;
	public String history_utc_21;
	public String history_utc_22;
	public String history_utc_23;
}
