/*
 * Holds one entry of a map-file register: a start and end latitude/longitude pair, a file name,
 * and the continent, country, city and size read out of that name. parseFileRegisterRecord splits
 * a comma-separated line into the four coordinates and the name, then passes the name to
 * populateContinentCountryCity, which fills the place fields and size through the setters.
 * compareTo orders entries by place alone.
 */
package com.rallera.data;

import com.rallera.Utils;

import java.util.StringTokenizer;

public class MapFileRegisterInfo implements Comparable<MapFileRegisterInfo> {

	private double startLatitude;
	private double startLongitude;
	private double endLatitude;
	private double endLongitude;
	private String fileName;

	private String continent;
	private String country;
	private String city;
	private long fileSize;

	public MapFileRegisterInfo() {
	}

	public MapFileRegisterInfo(double s_lat, double s_lng, double e_lat,
			double e_lng, String fileName) {
		this.startLatitude = s_lat;
		this.startLongitude = s_lng;
		this.endLatitude = e_lat;
		this.endLongitude = e_lng;
		this.fileName = fileName;
	}

	/**
	 * Reads the first five comma tokens in order as start latitude, start longitude, end latitude,
	 * end longitude and file name, ignoring any after the fifth. Fewer than five tokens gives
	 * null, and a coordinate token that is not a number makes Double.parseDouble throw
	 * NumberFormatException out of this method. StringTokenizer skips empty tokens, so in "1,,2"
	 * later fields shift left.
	 */
	public static MapFileRegisterInfo parseFileRegisterRecord(String line) {
		StringTokenizer comaST = new StringTokenizer(line, ",");
		MapFileRegisterInfo returnValue = new MapFileRegisterInfo();
		if (comaST.hasMoreTokens()) {
			returnValue.setStartLatitude(Double.parseDouble(comaST.nextToken()));
			if (comaST.hasMoreTokens()) {
				returnValue.setStartLongitude(Double.parseDouble(comaST.nextToken()));
				if (comaST.hasMoreTokens()) {
					returnValue.setEndLatitude(Double.parseDouble(comaST.nextToken()));
					if (comaST.hasMoreTokens()) {
						returnValue.setEndLongitude(Double.parseDouble(comaST.nextToken()));
						if (comaST.hasMoreTokens()) {
							returnValue.setFileName(comaST.nextToken());
							populateContinentCountryCity(returnValue.getFileName(), returnValue);
						} else {
							returnValue = null;
						}
					} else {
						returnValue = null;
					}
				} else {
					returnValue = null;
				}
			} else {
				returnValue = null;
			}
		} else {
			returnValue = null;
		}
		return returnValue;
	}

	/**
	 * The name must split on underscores into at least seven tokens, otherwise nothing is set and
	 * continent, country and city stay null. Tokens four and five are continent and country, the
	 * last is the size plus a four-character extension, and every token between is joined with
	 * spaces into the city. Example: a_b_c_Europe_Spain_San_Sebastian_2048.map has 8 tokens, so
	 * the loop runs 8 - 6 = 2 times, giving city "San Sebastian" and size 2048.
	 */
	private static void populateContinentCountryCity(String fileFullName, MapFileRegisterInfo infoToPopulate) {
		String city = "";
		String element = "";
		StringTokenizer st = new StringTokenizer(fileFullName, "_");
		int numberOfTokens = st.countTokens();
		if (numberOfTokens >= 7) {
			//skip the three leading tokens
			st.nextElement();
			st.nextElement();
			st.nextElement();
			element = (String) st.nextElement();  //continent or South..America
			// Both American continents are matched case-insensitively and replaced by the
			// FileInfosTree constants; any other continent token is kept exactly as written.
			if ("SouthAmerica".equalsIgnoreCase(element)) {
				element = FileInfosTree.CONTINENT_SOUTHAMERICA;
			}
			if ("NorthAmerica".equalsIgnoreCase(element)) {
				element = FileInfosTree.CONTINENT_NORTHAMERICA;
			}
			String continent = element;
			element = (String) st.nextElement();  //country
			element = Utils.insertSpacesBeforeUpper(element);  //inserts spaces before upper case letters
			String country = element;
			for (int i = 1 ; i <= (numberOfTokens - 6) ; i++) {
				element = (String) st.nextElement();  //city
				city = city + " " + element;
			}
			city = city.trim();
			String fileEnding = (String) st.nextElement();
			fileEnding = fileEnding.trim();
			long fileSize = 0;
			// Dropping the last four characters turns "2048.map" into "2048"; if the rest is not a
			// number the exception is swallowed and the size stays 0.
			try {
				fileSize = Long.valueOf(fileEnding.substring(0, fileEnding.length() - 4));  //remove.map extension and parse
			} catch (NumberFormatException nfe) {}
			infoToPopulate.setContinent(continent);
			infoToPopulate.setCountry(country);
			infoToPopulate.setCity(city);
			infoToPopulate.setFileSize(fileSize);
		}
	}

	public double getStartLatitude() {
		return startLatitude;
	}

	public void setStartLatitude(double s_lat) {
		this.startLatitude = s_lat;
	}

	public double getStartLongitude() {
		return startLongitude;
	}

	public void setStartLongitude(double s_lng) {
		this.startLongitude = s_lng;
	}

	public double getEndLatitude() {
		return endLatitude;
	}

	public void setEndLatitude(double e_lat) {
		this.endLatitude = e_lat;
	}

	public double getEndLongitude() {
		return endLongitude;
	}

	public void setEndLongitude(double e_lng) {
		this.endLongitude = e_lng;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getContinent() {
		return continent;
	}

	public void setContinent(String continent) {
		this.continent = continent;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	/**
	 * Compares continent, then country, then city with case-sensitive String.compareTo;
	 * coordinates, file name and size are ignored, so two entries for the same place return 0 and
	 * a TreeSet would keep only one of them.
	 */
	@Override
	public int compareTo(MapFileRegisterInfo other) {


		return this.continent.compareTo(other.continent) != 0 ? this.continent.compareTo(other.continent) :
				this.country.compareTo(other.country) != 0 ? this.country.compareTo(other.country) : this.city.compareTo(other.city);

	}

	public long getFileSize() {
		return fileSize;
	}

	public void setFileSize(long fileSize) {
		this.fileSize = fileSize;
	}
}
