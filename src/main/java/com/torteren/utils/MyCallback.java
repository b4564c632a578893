/*
 * Event codes that GPSTracker passes to its one callback method, one int per kind of GPS change.
 */
package com.torteren.utils;

public interface MyCallback {
	public int GPS_EVENT_STATUS = 1;
	public int GPS_EVENT_STOPPED = 2;
	public int GPS_LOCATION_CHANGED = 3;
	public int GPS_OUT_OF_SERVICE = 4;
	public int GPS_TEMPORARILY_UNAVAILABLE = 5;
	public int GPS_UNEXPECTED_ERROR = 6;
	
	public void GPSTrackerCallback(int event);
}
