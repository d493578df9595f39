package app.audio;

import android.content.Context;
import android.location.Location;
import android.net.Uri;

import com.ubiris.twdcompass.R;

import app.geo.UnitSystem;

import java.util.Locale;

public class LocaleHelper {
    // South, west, north, east edges of Taiwan with Penghu, of Kinmen and of Matsu
    private static final double[][] TAIWAN_AREAS = {
            {21.8, 119.3, 25.4, 122.1},
            {24.3, 118.1, 24.6, 118.6},
            {25.9, 119.8, 26.5, 120.6},
    };

    public static boolean isInTaiwan(Location location) {
        for (double[] area : TAIWAN_AREAS) {
            if (location.getLatitude() >= area[0] && location.getLongitude() >= area[1]
                    && location.getLatitude() <= area[2] && location.getLongitude() <= area[3]) {
                return true;
            }
        }
        return false;
    }

    // "lat,lon" with six decimals
    static String formatLatLon(Location location) {
        return String.format(Locale.ENGLISH, "%.6f,%.6f", location.getLatitude(), location.getLongitude());
    }

    public static String getLocationUrl(Context context, Location location) {
        return "https://maps.google.com/maps?q=" + formatLatLon(location);
    }

    /**
     * A geo: URI for map apps; with a label it also asks for a pin named after the app.
     */
    public static String buildMapUri(Context context, Location location, boolean withLabel) {
        final String latLon = formatLatLon(location);
        return "geo:" + latLon + (withLabel
                ? "?q=" + latLon + "(" + Uri.encode(context.getString(R.string.app_name)) + ")" : "");
    }

    /**
     * The altitude in whole metres, or in whole feet for the imperial system.
     */
    public static String formatAltitude(Context context, Location location, UnitSystem unit) {
        final double altitude = unit == UnitSystem.METRIC ? location.getAltitude()
                : new UnitConverter().convertLength(UnitSystem.METRIC, unit, location.getAltitude());
        return String.valueOf(Math.round(altitude));
    }

    // The device language is Taiwan's Chinese
    public static boolean isLocalLocale() {
        return isLocalizationSupported() && "TW".equals(Locale.getDefault().getCountry());
    }

    // Localized coordinate symbols exist for Chinese only
    public static boolean isLocalizationSupported() {
        return "zh".equals(Locale.getDefault().getLanguage());
    }

    public static boolean isCoordLocalizable() {
        return isLocalizationSupported();
    }
}
