/*
 * Parses KML text into folders of placemarks, each holding its coordinate points. It walks the
 * start tags in one pass and keeps the most recent Folder and Placemark, so each later placemark
 * or coordinates element attaches to whichever was opened last.
 */
package app.county.data;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public class KmlParser {
    private final List<KmlFolder> folders = new ArrayList<>();

    /**
     * Each Placemark joins the Folder it lies in; its {@code <coordinates>} hold whitespace-separated
     * "lon,lat[,alt]" tuples, read in order as one ring.
     */
    public KmlParser(String kml) throws XmlPullParserException, IOException {
        final XmlPullParser parser = Xml.newPullParser();
        KmlFolder folder = null;
        KmlPlacemark placemark = null;
        parser.setInput(new StringReader(kml));
        // Only start tags matter here; end tags and text events are skipped, and the text of a
        // coordinates element is read with nextText.
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            switch (parser.getName()) {
                case "Folder":
                    folders.add(folder = new KmlFolder());
                    break;
                case "Placemark":
                    folder.getPlacemarks().add(placemark = new KmlPlacemark());
                    break;
                case "coordinates":
                    // Trimming first stops leading whitespace from producing an empty tuple; for
                    // example, "121.5,25.0,0 121.6,25.1" gives two points.
                    for (String tuple : parser.nextText().trim().split("\\s+")) {
                        final String[] values = tuple.split(",");
                        // KML orders the values lon,lat, so index 1 is the latitude and index 0
                        // the longitude; any altitude is ignored.
                        placemark.getPoints().add(new KmlPoint(
                                Double.parseDouble(values[1]), Double.parseDouble(values[0])));
                    }
                    break;
            }
        }
    }

    public List<KmlFolder> getFolders() {
        return folders;
    }
}
