/*
 * Checks that a location fix is mapped to the county whose boundary outline, loaded from the app's
 * shipped data, contains it. Points outside every outline give null.
 */
package app.audio;

import android.location.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.geo.TaiwanCity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class CountyLocatorTest {
    /**
     * Wraps the coordinates in a Location with provider "gps" and passes it, with the application
     * context, to the locator.
     */
    private static TaiwanCity find(double lat, double lon) {
        final Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        return CountyLocator.findCounty(RuntimeEnvironment.getApplication(), fix);
    }

    @Test
    public void findsTheCountyOfAFixOnTheShippedBoundaries() {
        // Taipei 101 also lies in New Taipei's simplified outline: the earlier entry wins
        assertEquals(TaiwanCity.TAIPEI_CITY, find(25.0330, 121.5654));
        assertEquals(TaiwanCity.PENGHU_COUNTY, find(23.5667, 119.5785));
        assertEquals(TaiwanCity.HSINCHU_CITY, find(24.8016, 120.9716));
        // This point lies close to the previous one, so the test also tells the two Hsinchu
        // entries apart.
        assertEquals(TaiwanCity.HSIHCHU_COUNTY, find(24.8270, 121.0129));
        assertEquals(TaiwanCity.KINMEN_COUNTY, find(24.43, 118.32));
        assertEquals(TaiwanCity.LIANJIANG_COUNTY, find(26.16, 119.95));
        // A point that no outline contains gives null rather than the nearest county.
        assertNull(find(24.0, 119.0));
    }
}
