/*
 * Drives the coordinate converter's input pages and checks the warning each page shows as its
 * fields are typed into. A page can warn that input is incomplete, invalid, out of range or a bad
 * radio value, or show an empty warning when the input is accepted. The helper page finds the
 * pager page that holds a field. The helper warning types into that page and reads its warning at
 * once, so the warning must update as each text changes. The radio and Taipower pages exist only
 * after the format spinner picks a radio format.
 */
package app.share;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.ubiris.twdcompass.R;

import app.geo.CoordinateFormat;

import org.evvirel.twdcompass.ConvertToolActivity;
import org.evvirel.twdcompass.view.CustomViewPager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConvertToolFragmentTest {

    private ConvertToolActivity activity;

    /** The input page that holds the first view with this id. */
    private View page(int id) {
        // The climb stops at the pager's child rather than the root, because several pages reuse
        // ids such as easting and northing, and later lookups must stay inside one page.
        View view = activity.findViewById(id);
        while (!(view.getParent() instanceof CustomViewPager)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /** Types the texts into the page's fields and returns the page's warning. */
    private String warning(View page, int[] ids, String... texts) {
        // Ids and texts pair by index, and the warning is read only after the last field is set.
        for (int i = 0; i < ids.length; i++) {
            ((TextView) page.findViewById(ids[i])).setText(texts[i]);
        }
        return ((TextView) page.findViewById(R.id.warning)).getText().toString();
    }

    @Test
    public void inputChecksWarnPerPage() {
        activity = Robolectric.buildActivity(ConvertToolActivity.class).setup().get();
        String incomplete = activity.getString(R.string.convert_tool_input_incomplete);
        String invalid = activity.getString(R.string.convert_tool_input_invalid);
        String outOfRange = activity.getString(R.string.convert_tool_input_out_of_range);
        String radioInvalid = activity.getString(R.string.convert_tool_input_radio_invalid);

        // Latitude/longitude: degrees required, minutes and seconds optional
        View geo = page(R.id.lat_deg);
        int[] geoIds = {R.id.lat_deg, R.id.lat_min, R.id.lon_deg, R.id.lon_sec};
        assertEquals(incomplete, warning(geo, geoIds, "25", "", "", ""));
        assertEquals(invalid, warning(geo, geoIds, "25", "1x", "121", ""));
        // Each out-of-range row changes one field of an otherwise accepted row: latitude 26, or
        // one second past 122 degrees of longitude.
        assertEquals(outOfRange, warning(geo, geoIds, "26", "1", "121", ""));
        assertEquals(outOfRange, warning(geo, geoIds, "25", "", "122", "1"));
        assertEquals("", warning(geo, geoIds, "25", "59.9", "121", "30"));

        // TM2 metres
        View tm2 = page(R.id.northing);
        int[] tm2Ids = {R.id.easting, R.id.northing};
        assertEquals(incomplete, warning(tm2, tm2Ids, "250000", ""));
        assertEquals(invalid, warning(tm2, tm2Ids, "250000", "27e"));
        // 139999 easting and 2900001 northing each fail alone while the other field stays in
        // range.
        assertEquals(outOfRange, warning(tm2, tm2Ids, "139999", "2700000"));
        assertEquals(outOfRange, warning(tm2, tm2Ids, "250000", "2900001"));
        assertEquals("", warning(tm2, tm2Ids, "360000", "2300000"));

        // The radio and Taipower pages join the pager once a radio format shows
        ((Spinner) activity.findViewById(R.id.format_spinner)).setSelection(CoordinateFormat.TWD67RADIO.ordinal());
        // Idling the main looper lets the spinner's selection reach its listener, so the extra
        // pages are added before they are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View radio = page(R.id.radio_value);
        int[] radioIds = {R.id.easting, R.id.northing, R.id.radio_value};
        assertEquals(incomplete, warning(radio, radioIds, "2", "27", ""));
        assertEquals(invalid, warning(radio, radioIds, "2", "x", "345678"));
        assertEquals(radioInvalid, warning(radio, radioIds, "2", "27", "3456789"));
        // Six characters that split into a half that is no integer
        assertEquals(invalid, warning(radio, radioIds, "2", "27", "12.456"));
        // 200000 + 345 * 100 = 234500, 2700000 + 678 * 100 = 2767800; 1 m steps reach past the window
        assertEquals("", warning(radio, radioIds, "2", "27", "345678"));
        assertEquals("", warning(radio, radioIds, "2", "27", "3456767890"));
        // By the same sum in 1 m steps, easting prefix 1 gives 100000 + 34567 = 134567, lower even
        // than the 139999 that already failed on the TM2 page.
        assertEquals(outOfRange, warning(radio, radioIds, "1", "27", "3456767890"));

        View taipower = page(R.id.taipower);
        int[] taipowerIds = {R.id.taipower};
        assertEquals(incomplete, warning(taipower, taipowerIds, ""));
        // Surrounding spaces and lower case are accepted, while one character fewer is invalid.
        assertEquals("", warning(taipower, taipowerIds, " g8152 fc56 "));
        assertEquals(invalid, warning(taipower, taipowerIds, "G8152 FC5"));
    }
}
