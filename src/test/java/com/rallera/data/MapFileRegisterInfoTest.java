/*
 * Tests parsing register lines, four bounds and a zip file name, into MapFileRegisterInfo.
 * Continent, country, city and file size come from the name's underscore-separated parts, as the
 * cases show. Other tests cover FileInfosTree sorting records by country and city within each
 * continent, and every line of the app's raw map files register.
 */
package com.rallera.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Map file register records: the place read from the file name, and the tree sorting them. */
public class MapFileRegisterInfoTest {

    /**
     * Wraps a place in a file name with size 100 and fixed bounds 1,2,3,4, so tests vary only the
     * place.
     */
    private static MapFileRegisterInfo record(String place) {
        return MapFileRegisterInfo.parseFileRegisterRecord("1,2,3,4,traindiary_map_tiles_" + place + "_100.zip");
    }

    @Test
    public void aRecordNeedsFiveFieldsAndItsFileNameGivesThePlaceAndSize() {
        // Four fields with no file name give null rather than a partial record.
        assertNull(MapFileRegisterInfo.parseFileRegisterRecord("40.49,-74.26,40.92,-73.7"));
        MapFileRegisterInfo newYork = MapFileRegisterInfo.parseFileRegisterRecord(
                "40.49,-74.26,40.92,-73.7,traindiary_map_tiles_NorthAmerica_UnitedStates_New_York_6868.zip");
        assertEquals(40.49, newYork.getStartLatitude(), 0.0);
        assertEquals(-73.7, newYork.getEndLongitude(), 0.0);
        assertEquals("North America", newYork.getContinent());
        assertEquals("United States", newYork.getCountry());
        assertEquals("New York", newYork.getCity());
        assertEquals(6868, newYork.getFileSize());

        MapFileRegisterInfo rio = record("SouthAmerica_Brazil_Rio_de_Janeiro");
        assertEquals("South America", rio.getContinent());
        assertEquals("Rio de Janeiro", rio.getCity());
        assertEquals(100, rio.getFileSize());
    }

    @Test
    public void theTreeSortsCountriesAndCitiesWithinEachContinent() {
        FileInfosTree tree = new FileInfosTree();
        // Records are added out of order. Countries come back sorted by name, and cities by
        // position within a country, so Krakow is 0 and Warsaw 1.
        tree.addAllRecords(Arrays.asList(record("Europe_UnitedKingdom_London"), record("Europe_Poland_Warsaw"),
                record("Asia_Japan_Tokyo"), record("Europe_Poland_Krakow")));

        assertEquals(Arrays.asList("Poland", "United Kingdom"), tree.getCountriesNames("Europe"));
        assertEquals(Arrays.asList("Japan"), tree.getCountriesNames("Asia"));
        assertEquals("Krakow", tree.getCityByContinentCountryAndPosition("Europe", "Poland", 0).getCity());
        assertEquals("Warsaw", tree.getCityByContinentCountryAndPosition("Europe", "Poland", 1).getCity());
        assertEquals("London", tree.getCityByContinentCountryAndPosition("Europe", "United Kingdom", 0).getCity());
    }

    @Test
    public void everyLineOfTheAppsRegisterParsesIntoAKnownContinent() throws Exception {
        List<MapFileRegisterInfo> records = new ArrayList<MapFileRegisterInfo>();
        // The path is relative to the working directory, so the test must run from the module
        // root.
        for (String line : Files.readAllLines(Paths.get("src/main/res/raw/map_files_register.txt"), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty()) {
                MapFileRegisterInfo record = MapFileRegisterInfo.parseFileRegisterRecord(line);
                assertNotNull(line, record);
                // A fresh, empty tree is used, so a non-null country list means the continent is
                // one the tree sets up without records, and a misspelt continent fails here.
                assertNotNull(line, new FileInfosTree().getCountries(record.getContinent()));
                assertEquals(line, false, record.getCity().isEmpty() || record.getFileSize() <= 0);
                records.add(record);
            }
        }
        // The register must hold exactly five records, so adding or removing a line needs this
        // count changed.
        assertEquals(5, records.size());
    }
}
