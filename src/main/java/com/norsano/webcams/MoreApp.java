package com.norsano.webcams;

import android.widget.TableLayout;

/**
 * Data record for one listed app: its platform, id, name, icon, per-store install values and an
 * attached TableLayout.
 */
public class MoreApp {
	public String os;
	public int id;
	public String name;
	public String icon;
	public String install_apple_appstore;
	public String install_google_play;
	public String install_amazon_appstore;
	public String install_windows_store;
	public String install_direct;
	public TableLayout tableLayout;

}
