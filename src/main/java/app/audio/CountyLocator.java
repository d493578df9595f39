/*
 * Finds which Taiwan county or city contains a device location. It reads the taiwan_counties raw
 * resource on every call. For each entry it parses the KML text into folders and placemarks, turns
 * each placemark's points into a polygon, and tests the location with PolyUtil.containsLocation.
 * The first containing placemark decides, and the entry's index is mapped to a TaiwanCity through
 * COUNTY_ORDER. A null result means there was no data or no match.
 */
package app.audio;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import app.county.data.CountyCollection;
import app.county.data.KmlFolder;
import app.county.data.KmlParser;
import app.county.data.KmlPlacemark;
import app.county.data.KmlPoint;
import app.county.data.KmlReader;
import app.geo.TaiwanCity;
import com.google.maps.android.PolyUtil;

import com.google.android.gms.maps.model.LatLng;
import com.ubiris.twdcompass.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CountyLocator {
    // Indexed in the same order as the entries of R.raw.taiwan_counties
    private static final TaiwanCity[] COUNTY_ORDER = {TaiwanCity.LIANJIANG_COUNTY, TaiwanCity.KINMEN_COUNTY, TaiwanCity.YILAN_COUNTY, TaiwanCity.CHANGHUA_COUNTY, TaiwanCity.NANTOU_COUNTY, TaiwanCity.YUNLIN_COUNTY, TaiwanCity.PINGTUNG_COUNTY, TaiwanCity.TAITUNG_COUNTY, TaiwanCity.HUALIEN_COUNTY, TaiwanCity.PENGHU_COUNTY, TaiwanCity.KEELUNG_CITY, TaiwanCity.HSINCHU_CITY, TaiwanCity.TAIPEI_CITY, TaiwanCity.NEW_TAIPEI_CITY, TaiwanCity.TAICHUNG_CITY, TaiwanCity.TAINAN_CITY, TaiwanCity.TAOYUAN_CITY, TaiwanCity.MIAOLI_COUNTY, TaiwanCity.HSIHCHU_COUNTY, TaiwanCity.CHIAYI_CITY, TaiwanCity.CHIAYI_COUNTY, TaiwanCity.KAOHSIUNG_CITY};

    public static TaiwanCity findCounty(Context context, Location location) {
        CountyCollection countyData = loadCountyData(context);
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        if (countyData == null) {
            Log.w("County", "Data has no counties");
            return null;
        }
        // The index is also the key into COUNTY_ORDER, which has 22 entries, so the resource must
        // not hold more entries than that.
        for (int index = 0; index != countyData.getEntries().size(); index++) {
            try {
                Iterator<KmlFolder> it = new KmlParser(countyData.getEntries().get(index).getKmlData().getText()).getFolders().iterator();
                while (it.hasNext()) {
                    for (KmlPlacemark placemark : it.next().getPlacemarks()) {
                        // With geodesic set to false, the polygon edges are treated as straight
                        // lines in the map projection rather than great-circle arcs.
                        if (PolyUtil.containsLocation(latLng, toLatLngs(placemark), false)) {
                            return COUNTY_ORDER[index];
                        }
                    }
                }
            } catch (Exception e) {
                // A parse failure in one entry is printed, and the loop goes on to the next entry.
                e.printStackTrace();
            }
        }
        Log.w("County", "Didn't match any county");
        return null;
    }

    private static CountyCollection loadCountyData(Context context) {
        try {
            // Any read failure returns null, which findCounty reports as having no counties.
            return KmlReader.read(context.getResources().openRawResource(R.raw.taiwan_counties));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static List<LatLng> toLatLngs(KmlPlacemark kmlPlacemark) {
        List<LatLng> latLngs = new ArrayList<>();
        for (KmlPoint point : kmlPlacemark.getPoints()) {
            latLngs.add(new LatLng(point.getLatitude(), point.getLongitude()));
        }
        return latLngs;
    }
}
