/*
 * Formats a stored latitude and longitude as text in four forms: plain decimal, degrees with
 * decimal minutes, degrees-minutes-seconds, and seconds with hundredths. Each public getter picks
 * a value and a layout. The private split methods turn the absolute value into integer fields from
 * a single rounded count, and the format methods lay those fields out with marks taken either from
 * string resources or from the fixed SYMBOLS. The splits drop the sign, so the hemisphere getters
 * append an N/S or E/W letter instead, or return a localized hemisphere name.
 */
package app.audio;

import android.content.Context;

import com.ubiris.twdcompass.R;

import java.util.Locale;

public class Coordinate {
    /**
     * These are the fixed degree, minute and second marks used by the hemisphere variants, which
     * take no Context.
     */
    private static String[] SYMBOLS = {"°", "'", "\""};
    private double latitude;
    private double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    private String formatDecimal(double value) {
        // Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale, and %f
        // gives six decimals with the sign kept, so 25.033 becomes "25.033000".
        return String.format(Locale.ENGLISH, "%f", value);
    }

    private String formatDegreesMinutes(double value, String... symbols) {
        int[] parts = splitDegreesMinutes(value);
        // Minutes are zero-padded to two digits and thousandths to three, so 25.033 prints as
        // 25°01.980'.
        return String.format(Locale.ENGLISH, "%d%s%02d.%03d%s", parts[0], symbols[0], parts[1], parts[2], symbols[1]);
    }

    private String formatDegreesMinutesSeconds(double value, String... symbols) {
        int[] parts = splitDegreesMinutesSeconds(value);
        return String.format(Locale.ENGLISH, "%d%s%02d%s%02d%s", parts[0], symbols[0], parts[1], symbols[1], parts[2], symbols[2]);
    }

    private String formatDegreesMinutesSecondsFraction(double value, String... symbols) {
        int[] parts = splitDegreesMinutesSecondsFraction(value);
        return String.format(Locale.ENGLISH, "%d%s%02d%s%02d.%02d%s", parts[0], symbols[0], parts[1], symbols[1], parts[2], parts[3], symbols[2]);
    }

    private String[] getDmsSymbols(Context context) {
        // Reading the marks from resources lets them differ by locale.
        return new String[]{context.getString(R.string.degree), context.getString(R.string.minute), context.getString(R.string.second)};
    }

    // Degrees, minutes and thousandths of a minute, split from the rounded count of the smallest
    // unit so that no float error reaches the last field
    private int[] splitDegreesMinutes(double value) {
        long rounded = Math.round(Math.abs(value) * 60000.0d);
        // For 25.033 the count is 1501980, which gives 25 degrees, 1501 % 60 = 1 minute and 980
        // thousandths.
        return new int[]{(int) (rounded / 60000), (int) (rounded / 1000 % 60), (int) (rounded % 1000)};
    }

    // Degrees, minutes and seconds
    private int[] splitDegreesMinutesSeconds(double value) {
        long rounded = Math.round(Math.abs(value) * 3600.0d);
        // For 121.5654 the count 437635.44 rounds to 437635, which gives 121 degrees, 7293 % 60 =
        // 33 minutes and 55 seconds. Rounding before the split lets 59.6 seconds carry into the
        // next minute instead of printing as 60.
        return new int[]{(int) (rounded / 3600), (int) (rounded / 60 % 60), (int) (rounded % 60)};
    }

    // Degrees, minutes, seconds and hundredths of a second
    private int[] splitDegreesMinutesSecondsFraction(double value) {
        long rounded = Math.round(Math.abs(value) * 360000.0d);
        // The units here are hundredths of a second: 360000 per degree, 6000 per minute and 100
        // per second.
        return new int[]{(int) (rounded / 360000), (int) (rounded / 6000 % 60), (int) (rounded / 100 % 60), (int) (rounded % 100)};
    }

    public String getLatitudeDecimal() {
        return formatDecimal(this.latitude);
    }

    public String getLatitudeDegreesMinutes(Context context) {
        return formatDegreesMinutes(this.latitude, getDmsSymbols(context));
    }

    /**
     * The letter follows the unsigned figure, so with false a negative latitude prints the same as
     * its positive.
     */
    public String getLatitudeDegreesMinutesHemisphere(boolean withHemisphere) {
        String hemisphere = "";
        if (withHemisphere) {
            // Zero counts as north.
            hemisphere = this.latitude < 0.0d ? "S" : "N";
        }
        return formatDegreesMinutes(this.latitude, SYMBOLS) + hemisphere;
    }

    public String getLatitudeDms(Context context) {
        return formatDegreesMinutesSeconds(this.latitude, getDmsSymbols(context));
    }

    public String getLatitudeDmsFraction(Context context) {
        return formatDegreesMinutesSecondsFraction(this.latitude, getDmsSymbols(context));
    }

    public String getLatitudeDmsFractionHemisphere(boolean withHemisphere) {
        String hemisphere = "";
        if (withHemisphere) {
            hemisphere = this.latitude < 0.0d ? "S" : "N";
        }
        return formatDegreesMinutesSecondsFraction(this.latitude, SYMBOLS) + hemisphere;
    }

    public String getLatitudeDmsHemisphere(boolean withHemisphere) {
        String hemisphere = "";
        if (withHemisphere) {
            hemisphere = this.latitude < 0.0d ? "S" : "N";
        }
        return formatDegreesMinutesSeconds(this.latitude, SYMBOLS) + hemisphere;
    }

    public String getLatitudeHemisphereName(Context context) {
        // Picks one of two string resources by sign, and 0 reads as north.
        return context.getString(this.latitude < 0.0d ? R.string.latitude_south : R.string.latitude_north);
    }

    public String getLongitudeDecimal() {
        return formatDecimal(this.longitude);
    }

    public String getLongitudeDegreesMinutes(Context context) {
        return formatDegreesMinutes(this.longitude, getDmsSymbols(context));
    }

    public String getLongitudeDegreesMinutesHemisphere(boolean withHemisphere) {
        String hemisphere = "";
        if (withHemisphere) {
            // Zero counts as east.
            hemisphere = this.longitude < 0.0d ? "W" : "E";
        }
        return formatDegreesMinutes(this.longitude, SYMBOLS) + hemisphere;
    }

    public String getLongitudeDms(Context context) {
        return formatDegreesMinutesSeconds(this.longitude, getDmsSymbols(context));
    }

    public String getLongitudeDmsFraction(Context context) {
        return formatDegreesMinutesSecondsFraction(this.longitude, getDmsSymbols(context));
    }

    public String getLongitudeDmsFractionHemisphere(boolean withHemisphere) {
        String hemisphere = "";
        if (withHemisphere) {
            hemisphere = this.longitude < 0.0d ? "W" : "E";
        }
        return formatDegreesMinutesSecondsFraction(this.longitude, SYMBOLS) + hemisphere;
    }

    public String getLongitudeDmsHemisphere(boolean withHemisphere) {
        String hemisphere = "";
        if (withHemisphere) {
            hemisphere = this.longitude < 0.0d ? "W" : "E";
        }
        return formatDegreesMinutesSeconds(this.longitude, SYMBOLS) + hemisphere;
    }

    public String getLongitudeHemisphereName(Context context) {
        return context.getString(this.longitude < 0.0d ? R.string.longitude_west : R.string.longitude_east);
    }
}
