package app.county.data;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

public class KmlReader {
    /**
     * Reads the counties file: each {@code <county>} holds one KML document as the text of its
     * {@code <kml>} element, kept in file order.
     */
    public static CountyCollection read(InputStream in) throws XmlPullParserException, IOException {
        final CountyCollection collection = new CountyCollection();
        try (InputStream stream = in) {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("kml")) {
                    collection.getEntries().add(new CountyEntry(new KmlData(parser.nextText())));
                }
            }
        }
        return collection;
    }
}
