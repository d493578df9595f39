package app.county.data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class KmlReaderTest {
    @Test
    public void readerKeepsEachCountyKmlTextInFileOrder() throws Exception {
        final CountyCollection counties = KmlReader.read(new ByteArrayInputStream(("<?xml version=\"1.0\"?><counties>"
                + "<county name=\"A\"><kml><![CDATA[<kml><Folder/></kml>]]></kml></county>"
                + "<county name=\"B\"><kml><![CDATA[<kml/>]]></kml></county></counties>").getBytes(StandardCharsets.UTF_8)));
        assertEquals(2, counties.getEntries().size());
        assertEquals("<kml><Folder/></kml>", counties.getEntries().get(0).getKmlData().getText());
        assertEquals("<kml/>", counties.getEntries().get(1).getKmlData().getText());
    }
}
