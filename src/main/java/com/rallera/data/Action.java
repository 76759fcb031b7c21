/*
 * Holds one recorded activity (type, start and end time, distance, speed, description, track
 * points and segments) and renders it either as a readable text block or as a query string.
 */
package com.rallera.data;

import com.rallera.Utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Action implements Serializable {

	private static final long serialVersionUID = -121905969042908625L;
	private Date startTime;
	private Date endTime;
	private String type;
	private long distance;
	private double speed;
	private String desription;
	private List<GPSData> locations = null;
	/**
	 * Not set by the constructor; stays null until setSegments.
	 */
	private List<TrackSegment> segments = null;
	private boolean savedOnServer;
	/**
	 * Not set by the constructor, so it is 0 until setKey.
	 */
	private long key;

	/**
	 * The locations list is stored as passed, so the caller and this object share it.
	 */
	public Action(Date startTime, Date endTime, String type, long distance,
			double speed, String desription, List<GPSData> locations,
			boolean savedOnServer) {
		super();
		this.startTime = startTime;
		this.endTime = endTime;
		this.type = type;
		this.distance = distance;
		this.speed = speed;
		this.desription = desription;
		this.locations = locations;
		this.savedOnServer = savedOnServer;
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

	public String getDesription() {
		return desription;
	}

	public void setDesription(String desription) {
		this.desription = desription;

	}

	@Override
	public String toString() {
		// Both dates must be set, as each is formatted as hour:minute:second day/month/year.
		// Distance is printed right before its unit with no space, e.g. 1500 gives "Distance:
		// 1500meters".
		String returnString = "Type:       "
				+ type
				+ "\n"
				+ "Start Time: "
				+ new SimpleDateFormat("HH:mm:ss dd/MM/yyyy")
						.format(startTime)
				+ "\n"
				+ "End Time:   "
				+ new SimpleDateFormat("HH:mm:ss dd/MM/yyyy").format(endTime)
				+ "\n" + "Distance:   " + distance + "meters \n" + "Speed:      "
				+ Utils.formatDouble2Digits(speed) + "km/h \n" + "Description:"
				+ desription;
		return returnString;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isSavedOnServer() {
		return savedOnServer;
	}

	/**
	 * Writes savedOnServer, the same field that setSavedOnServer writes.
	 */
	public void setSelected(boolean savedOnServer) {
		this.savedOnServer = savedOnServer;
	}

	public List<GPSData> getLocations() {
		return locations;
	}

	public void setLocations(List<GPSData> locations) {
		this.locations = locations;
	}

	public long getKey() {
		return key;
	}

	public void setKey(long key) {
		this.key = key;
	}

	public String formatForWeb() {
		// Gives e.g. "?actionType=<type>&startTime=...&distance=1500&endTime=...", both times as
		// dot-separated year to second. Values are appended as they are, with no URL encoding, and
		// both dates must be non-null.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
		return "?actionType=" + getType() + "&startTime="
				+ formatter.format(getStartTime()) + "&distance="
				+ getDistance() + "&endTime=" + formatter.format(getEndTime());
	}

	public List<TrackSegment> getSegments() {
		return segments;
	}

	public void setSegments(List<TrackSegment> segments) {
		this.segments = segments;
	}

	public void setSavedOnServer(boolean savedOnServer) {
		this.savedOnServer = savedOnServer;
	}
	
	
}
