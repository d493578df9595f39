/*
 * Checks that the KML parser groups points by folder and by placemark, and reads each coordinate
 * tuple as longitude, latitude and an optional altitude.
 */
package app.county.data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class KmlParserTest {
    @Test
    public void readsEachRingAsLonLatTuplesPerPlacemarkAndFolder() throws Exception {
        // The text mixes newline, space and tab separators, puts an altitude on one tuple, has a
        // placemark without a polygon and ends with an empty folder.
        final List<KmlFolder> folders = new KmlParser("<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
                + "<Folder><name>A</name><Placemark><Polygon><outerBoundaryIs><LinearRing><coordinates>\n"
                + "  121.5,25.0,12 121.6,25.1\t121.5,25.2\n</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>"
                + "<Placemark><coordinates>119.5,23.5</coordinates></Placemark></Folder><Folder/></Document></kml>")
                .getFolders();
        assertEquals(2, folders.size());
        // The empty folder is still listed, with no placemarks.
        assertEquals(0, folders.get(1).getPlacemarks().size());
        final List<KmlPlacemark> placemarks = folders.get(0).getPlacemarks();
        assertEquals(2, placemarks.size());
        final List<KmlPoint> ring = placemarks.get(0).getPoints();
        assertEquals(3, ring.size());
        // The first tuple 121.5,25.0,12 is read as longitude then latitude, and the altitude 12 is
        // not kept.
        assertEquals(25.0, ring.get(0).getLatitude(), 0);
        assertEquals(121.5, ring.get(0).getLongitude(), 0);
        assertEquals(25.2, ring.get(2).getLatitude(), 0);
        // A bare coordinates element directly under a placemark is also read.
        assertEquals(23.5, placemarks.get(1).getPoints().get(0).getLatitude(), 0);
    }
}
