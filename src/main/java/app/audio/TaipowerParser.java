package app.audio;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads Taipower grid codes, GPPQQ RS TU[VW] with or without the space, as TWD67 TM2 metres.
 */
public class TaipowerParser {

    private static final Pattern CODE = Pattern.compile(
            "([A-HJ-RT-W])(\\d\\d)(\\d\\d) ?([A-H])([A-E])(\\d)(\\d)(?:(\\d)(\\d))?");

    // Zone rows from north to south; each row's south edge lies 50 km below the previous one.
    private static final String[] ZONE_ROWS = {"ABC", "DEF", "GH", "JKL", "MNO", "PQR", "TU", "VW"};

    /**
     * @param code trimmed, upper-cased text, e.g. "G8152 FC56"
     * @return {easting, northing} in TWD67 TM2 metres, or null if the text is not a grid code.
     */
    public static double[] parse(String code) {
        Matcher m = CODE.matcher(code);
        if (!m.matches()) {
            return null;
        }
        String zone = m.group(1);
        // West edge of the zone
        double x = "JMP".contains(zone) ? 90000 : "CF".contains(zone) ? 330000
                : "BEHLORUW".contains(zone) ? 250000 : 170000;
        double y = 0;
        for (int row = 0; row < ZONE_ROWS.length; row++) {
            if (ZONE_ROWS[row].contains(zone)) {
                y = 2750000 - row * 50000;
            }
        }
        x += Integer.parseInt(m.group(2)) * 800 + (m.group(4).charAt(0) - 'A') * 100
                + Integer.parseInt(m.group(6)) * 10;
        y += Integer.parseInt(m.group(3)) * 500 + (m.group(5).charAt(0) - 'A') * 100
                + Integer.parseInt(m.group(7)) * 10;
        if (m.group(8) != null) {
            x += Integer.parseInt(m.group(8));
            y += Integer.parseInt(m.group(9));
        }
        return new double[]{x, y};
    }
}
