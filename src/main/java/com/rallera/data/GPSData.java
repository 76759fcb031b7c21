/*
 * Stores one track point and supplies the arithmetic and text forms built on it. Coordinates are
 * kept twice: latitude and longitude as strings, which only the text formatters use, and
 * origLatitude and origLongitude in degrees, which calculateDistance converts to radians.
 * calculateIncline builds on calculateDistance and the altitude field, while calculateTime works
 * from the stored dates. A point therefore needs its date and orig coordinates set before those
 * helpers run. copy moves most of one point's values into another instance.
 */
package com.rallera.data;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GPSData{

	private String latitude;
	private String longitude;
	private double speed;
	private double altitude;
	private boolean active;
	private double origLatitude;
	private double origLongitude;
	private double timeFromStart;
	private double distanceFromStart;
	private long key;
	private Date date;
	private boolean savedOnServer;
	private double incline;
	private int trackSegmentOrder;

	public String formatForRMS(){
		return "latitude: "+latitude+" longitude: "+longitude+" speed: "+speed+" altitude: "+altitude+" active: "+active+" timeFromStart: "+timeFromStart +" distanceFromStart: "+distanceFromStart;
	}
	
	public String formatForWeb(){
		return "?param=GLatLng("+latitude+","+longitude+")"; 
	}
	
	public String formatForWebWithSpeed() {
		return formatForWeb()+ "&speed="+speed+"&timeFromStart="+timeFromStart+"&distanceFromStart="+distanceFromStart;
	}

	/**
	 * Produces exactly the same text as formatForRMS.
	 */
	public String formatForLog() {
		return "latitude: "+latitude+" longitude: "+longitude+" speed: "+speed+" altitude: "+altitude+" active: "+active+" timeFromStart: "+timeFromStart +" distanceFromStart: "+distanceFromStart;
	}

	/**
	 * With isPrivate true, latitude, longitude and altitude are sent as 0, while incline,
	 * distance, speed, time and segment order are still sent. date must be set, since it is
	 * formatted as dot-separated year to second.
	 */
	public String formatForAppEngine(boolean isPrivate) {
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
		String returnValue;
		if(isPrivate){
			returnValue =  "?latitude=0&longitude=0&altitude=0&incline="+incline+"&distance="+
			distanceFromStart+"&speed="+speed+"&time="+timeFromStart+
			"&currentTime="+formatter.format(date)+"&trackSegmentOrder="+trackSegmentOrder;
		} else {
			returnValue = "?latitude="+latitude+"&longitude="+longitude+"&altitude="+altitude+"&incline="+incline+"&distance="+
			distanceFromStart+"&speed="+speed+"&time="+timeFromStart+
			"&currentTime="+formatter.format(date)+"&trackSegmentOrder="+trackSegmentOrder;
		}
		return returnValue;
	}
	
	public static double calculateTime(GPSData data1, GPSData data2){
		Date date1 = data1.getDate();
		Date date2 = data2.getDate();
		// The millisecond gap becomes hours, e.g. 5,400,000 ms -> 5400 s -> 1.5 h; the result is
		// negative when data2 is earlier than data1.
		double deltaHours = ((date2.getTime() - date1.getTime()) / 1000.0)/60.0/60.0;
		return deltaHours;
	}
	
	public static double calculateTime(Date date1, Date date2){
		double deltaHours = ((date2.getTime() - date1.getTime()) / 1000.0)/60.0/60.0;
		return deltaHours;
	}

	// Haversine great-circle distance in kilometres
	public static double calculateDistance(GPSData data1,
			GPSData data2) {
		// Reads the orig coordinates in degrees, not the string fields; fixCoord returns its input
		// unchanged. The result is 6371 times the angle, so one degree of latitude along a
		// meridian comes to about 111.19 km.
		double lat1 = Math.toRadians(fixCoord(data1.getOrigLatitude()));
		double long1 = Math.toRadians(fixCoord(data1.getOrigLongitude()));
		double lat2 = Math.toRadians(fixCoord(data2.getOrigLatitude()));
		double long2 = Math.toRadians(fixCoord(data2.getOrigLongitude()));
		double deltaLat = lat2 - lat1;
		double deltaLong = long2 - long1;
		double haversine = Math.sin(deltaLat / 2) * Math.sin(deltaLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(deltaLong / 2)
				* Math.sin(deltaLong / 2);
		double angularDistance = 2 * Math.atan2(Math.sqrt(haversine), Math
				.sqrt(1 - haversine));
		double earthRadiusKm = 6371;
		return earthRadiusKm * angularDistance;
	}

	// Keeps the previous incline for very short or implausibly steep segments
	public static double calculateIncline(GPSData data1,
			GPSData data2) {
		double incline = 0;
		double distance = calculateDistance(data1, data2);
		// Coincident points (distance 0) give 0 rather than data1's incline.
		if(distance != 0){
			if(distance < 0.05){
				incline = data1.getIncline();
			} else {
				// Divides the altitude change by ten times the km distance, e.g. 20 over 0.5 km
				// gives 20 / 5 = 4. A 0.04 km step, or a result of 40 or more in either direction,
				// falls back to data1's incline.
				incline =  ((data2.getAltitude() - data1.getAltitude())/(10 * distance));
				
				if(Math.abs(incline)>=40){
					incline = data1.getIncline();
				}
			}
		}
		// Prints on every call to standard output.
		System.out.println("Distance: " + distance + " Altitude Difference " + (data2.getAltitude() - data1.getAltitude()) +" incline " + incline);
		return incline;
	}
	
	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double speed) {
		this.speed = speed;
	}

	/**
	 * Elevation and altitude are one field, so setElevation and setAltitude overwrite each other.
	 */
	public double getElevation() {
		return altitude;
	}

	public void setElevation(double altitude) {
		this.altitude = altitude;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public double getAltitude() {
		return altitude;
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public double getOrigLatitude() {
		return origLatitude;
	}

	public void setOrigLatitude(double origLatitude) {
		this.origLatitude = origLatitude;
	}

	public double getOrigLongitude() {
		return origLongitude;
	}

	public void setOrigLongitude(double origLongitude) {
		this.origLongitude = origLongitude;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public double getTimeFromStart() {
		return timeFromStart;
	}

	public void setTimeFromStart(double timeFromStart) {
		this.timeFromStart = timeFromStart;
	}

	public double getDistanceFromStart() {
		return distanceFromStart;
	}

	public void setDistanceFromStart(double distanceFromStart) {
		this.distanceFromStart = distanceFromStart;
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
	
	private static double fixCoord(double initParam) {
		return initParam;
	}

	

	public double getIncline() {
		return incline;
	}

	public void setIncline(double incline) {
		this.incline = incline;
	}

	public int getTrackSegmentOrder() {
		return trackSegmentOrder;
	}

	public void setTrackSegmentOrder(int trackSegmentOrder) {
		this.trackSegmentOrder = trackSegmentOrder;
	}
	
	/**
	 * Copies all fields except active, key and savedOnServer, which keep the target's values. The
	 * Date object is shared rather than cloned, and setElevation rewrites the altitude that was
	 * set just before it.
	 */
	public static void copy(GPSData from, GPSData to){
		to.setAltitude(from.getAltitude());
		to.setDate(from.getDate());
		to.setDistanceFromStart(from.getDistanceFromStart());
		to.setElevation(from.getElevation());
		to.setIncline(from.getIncline());
		to.setLatitude(from.getLatitude());
		to.setLongitude(from.getLongitude());
		to.setOrigLatitude(from.getOrigLatitude());
		to.setOrigLongitude(from.getOrigLongitude());
		to.setSpeed(from.getSpeed());
		to.setTimeFromStart(from.getTimeFromStart());
		to.setTrackSegmentOrder(from.getTrackSegmentOrder());
		
	}


}
