/*
 * Stores one recorded stretch of a track (times, distance, speed, place in its action, GPS points
 * and key) and turns its summary fields into URL query strings. formatForWeb writes only the two
 * times, while formatForAppEngine adds order, distance, speed and the rounded starting distance.
 * Neither string includes the locations, key or savedOnServer flag.
 */
package com.rallera.data;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * A single segment of an action's track.<br>
 * startTime - time when the segment started<br>
 * endTime - time when the segment ended<br>
 * locations - list of gps locations recorded<br>
 * savedOnServer - flag showing if this segment has already been sent to server<br>
 * orderInAction - number (position) of this segment in the action containing it<br>
 */
public class TrackSegment implements Serializable {

	/**
	 * Serialization also writes the locations list, so that list and its GPSData elements must be
	 * serializable for writeObject to succeed.
	 */
	private static final long serialVersionUID = 8763473438673367095L;
	private long key;
	private Date startTime;
	private Date endTime;
	private long distance;
	private double distanceAtStartOfSegment;
	private int orderInAction;
	private double speed;
	private List<GPSData> locations;
	private boolean savedOnServer;

	public TrackSegment() {
	}

	/**
	 * distanceAtStartOfSegment arrives as a long and is widened into the double field, while
	 * distance is kept as a long.
	 */
	public TrackSegment(Date startTime, Date endTime, long distance, double speed, List<GPSData> locations, long distanceAtStartOfSegment, int orderInAction, boolean savedOnServer) {
		this.startTime = startTime;
		this.endTime = endTime;
		this.distance = distance;
		this.distanceAtStartOfSegment = distanceAtStartOfSegment;
		this.orderInAction = orderInAction;
		this.speed = speed;
		this.locations = locations;
		this.savedOnServer = savedOnServer;
	}

	public String formatForWeb() {
		// Times are written as year.month.day.hour.minute.second on a 24-hour clock in the JVM's
		// default time zone; the string starts with "?&" followed directly by startTime.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");

		String returnString = "?" + "&startTime=" + formatter.format(getStartTime()) + "&endTime=" + formatter.format(getEndTime());
		return returnString;
	}

	@Override
	public String toString() {
		String returnString = " startTime: " + startTime + " endTime " + endTime + " distance " + distance + " speed " + speed;
		return returnString;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime; 
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public long getDistance() {
		return distance;
	}

	public void setDistance(long distance) {
		this.distance = distance;
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	public List<GPSData> getLocations() {
		return locations;
	}

	public void setLocations(List<GPSData> locations) {
		this.locations = locations;
	}

	public boolean isSavedOnServer() {
		return savedOnServer;
	}

	public void setSavedOnServer(boolean savedOnServer) {
		this.savedOnServer = savedOnServer;
	}

	public long getKey() {
		return key;
	}

	public void setKey(long key) {
		this.key = key;
	}

	public int getOrderInAction() {
		return orderInAction;
	}

	public void setOrderInAction(int orderInAction) {
		this.orderInAction = orderInAction;
	}

	public String formatForAppEngine() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");

		// Values are appended as their plain text; speed uses Double's default text, and
		// distanceAtStart is rounded to the nearest whole number by Math.round, so 1234.5 becomes
		// 1235.
		String returnString = "?" +	"orderInAction=" + orderInAction + "&startTime=" + formatter.format(startTime)
		+ "&endTime=" + formatter.format(endTime) + "&distance=" + distance + "&speed=" + speed + "&distanceAtStart=" + Math.round(distanceAtStartOfSegment);
		return returnString;
	}

	public double getDistanceAtStartOfSegment() {
		return distanceAtStartOfSegment;
	}

	public void setDistanceAtStartOfSegment(double distanceAtStartOfSegment) {
		this.distanceAtStartOfSegment = distanceAtStartOfSegment;
	}
}
