/*
 * Indexes map file records by continent, then country, then city, and also keeps every added
 * record in one flat list. Only six continent names are known. Each continent has a TreeMap of
 * countries, so country names come back sorted, and each country holds a TreeSet of records in
 * their natural order. The position-based lookups index into that same sorted order, so a list
 * built from getCountriesNames or getCitiesNames can map a tapped row back to its country or
 * record.
 */
package com.rallera.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class FileInfosTree {

	/**
	 * These strings are the only continent keys the constructor creates; they are public and not
	 * final, so lookups match only while callers use the same strings the constructor saw.
	 */
	public static String CONTINENT_EUROPE = "Europe"; 
	public static String CONTINENT_ASIA = "Asia";
	public static String CONTINENT_OCEANIA = "Oceania";
	public static String CONTINENT_AFRICA = "Africa";
	public static String CONTINENT_SOUTHAMERICA = "South America";
	public static String CONTINENT_NORTHAMERICA = "North America";
	private List<MapFileRegisterInfo> flatMapFiles = null;
	private Map<String, SortedMap<String, SortedSet<MapFileRegisterInfo>>> continents = new HashMap<String, SortedMap<String, SortedSet<MapFileRegisterInfo>>>();

	public FileInfosTree() {
		continents.put(CONTINENT_EUROPE,
				new TreeMap<String, SortedSet<MapFileRegisterInfo>>());
		continents.put(CONTINENT_ASIA,
				new TreeMap<String, SortedSet<MapFileRegisterInfo>>());
		continents.put(CONTINENT_OCEANIA,
				new TreeMap<String, SortedSet<MapFileRegisterInfo>>());
		continents.put(CONTINENT_AFRICA,
				new TreeMap<String, SortedSet<MapFileRegisterInfo>>());
		continents.put(CONTINENT_SOUTHAMERICA,
				new TreeMap<String, SortedSet<MapFileRegisterInfo>>());
		continents.put(CONTINENT_NORTHAMERICA,
				new TreeMap<String, SortedSet<MapFileRegisterInfo>>());
		flatMapFiles = new ArrayList<MapFileRegisterInfo>();
	}

	/**
	 * A record whose continent is not one of the six keys is left out of the tree but still added
	 * to the flat list. The country's TreeSet drops a record that compares equal to one it holds,
	 * while the flat list keeps it. The result is true in every case.
	 */
	public boolean addRecord(MapFileRegisterInfo record) {
		String continent = record.getContinent();
		String country = record.getCountry();
		Map<String, SortedSet<MapFileRegisterInfo>> theContinent = continents
				.get(continent);
		if (theContinent != null) {
			SortedSet<MapFileRegisterInfo> theCountry = theContinent
					.get(country);
			if (theCountry == null) {
				SortedSet<MapFileRegisterInfo> newCountry = new TreeSet<MapFileRegisterInfo>();
				newCountry.add(record);
				theContinent.put(country, newCountry);
			} else {
				theCountry.add(record);
			}
		}
		flatMapFiles.add(record);
		return true;
	}

	public void addAllRecords(List<MapFileRegisterInfo> mapFiles) {
		for (MapFileRegisterInfo inf : mapFiles) {
			addRecord(inf);
		}
	}

	public Map<String, SortedSet<MapFileRegisterInfo>> getCountries(
			String continent) {
		return continents.get(continent);
	}

	public List<String> getCountriesNames(String continent) {
		// Throws NullPointerException for a continent outside the six keys. Example: Europe
		// holding Germany and France gives [France, Germany].
		return new ArrayList<String>(continents.get(continent).keySet());
	}

	public SortedSet<MapFileRegisterInfo> getCities(String continent,
			String country) {
		SortedSet<MapFileRegisterInfo> returnValue = null;
		Map<String, SortedSet<MapFileRegisterInfo>> con = continents
				.get(continent);
		if (con != null) {
			returnValue = con.get(country);

		}
		return returnValue;
	}

	public MapFileRegisterInfo[] getCitiesArray(String continent,
			String country) {
		Set<MapFileRegisterInfo> cities = getCities(continent, country);
		if (cities != null) {
			MapFileRegisterInfo[] citiesArray = new MapFileRegisterInfo[cities
					.size()];
			int index = 0;
			for (MapFileRegisterInfo cit : cities) {
				citiesArray[index] = cit;
				index++;
			}
			return citiesArray;
		} else {
			return null;
		}
	}

	public String[] getCitiesNames(String continent, String country) {
		Set<MapFileRegisterInfo> cities = getCities(continent, country);
		if (cities != null) {
			String[] citiesNames = new String[cities.size()];
			int index = 0;
			for (MapFileRegisterInfo cit : cities) {
				citiesNames[index] = cit.getCity();
				index++;
			}
			return citiesNames;
		} else {
			return null;
		}
	}

	public String getCountryByContinentAndPosition(String continent, int pos) {
		// With that example, pos 1 returns "Germany"; a pos out of range throws
		// IndexOutOfBoundsException.
		return getCountriesNames(continent).get(pos);
	}

	public MapFileRegisterInfo getCityByContinentCountryAndPosition(
			String continent, String country, int pos) {
		MapFileRegisterInfo[] citiesArray = getCitiesArray(continent, country);
		// getCitiesArray returns null for an unknown continent or country, which makes this throw
		// NullPointerException; the array has the TreeSet's sorted order, the same order
		// getCitiesNames uses.
		return citiesArray[pos];
	}

	public List<MapFileRegisterInfo> getFlatMapFiles() {
		return flatMapFiles;
	}

	public void setFlatMapFiles(List<MapFileRegisterInfo> flatMapFiles) {
		this.flatMapFiles = flatMapFiles;
	}
}
