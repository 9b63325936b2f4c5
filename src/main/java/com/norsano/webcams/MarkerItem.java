/*
 * Holds one cluster circle's count and map position.
 */
package com.norsano.webcams;

public class MarkerItem {
	public int count;
	public double latitude;
	public double longitude;
}
