/*
 * Robolectric tests that drive the coordinate conversion screen through its views. Degrees or TM2
 * metres typed into the input fields are converted, and the results fill the pages of two pagers
 * inside a bottom sheet whose state is read through BottomSheetBehavior. The type helper idles the
 * main looper after each edit so that work posted by the text watchers has run before anything is
 * asserted. The main test is one sequence in which each step relies on the inputs and the
 * remembered input format left by the step before. The last test calls the converter directly at
 * both poles.
 */
package org.evvirel.twdcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ubiris.twdcompass.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.audio.CoordinateConverter;
import app.audio.CoordinateConverter.ConversionResult;
import app.geo.CoordinateFormat;
import app.geo.Datum;
import app.geo.GeoCoordinate;
import app.ui.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConvertToolActivityTest {

    /**
     * Set at the start of each UI test; every helper reads views from it, so the helpers only work
     * after buildActivity has run.
     */
    private ConvertToolActivity activity;

    private void type(int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        // Without idling, the sheet state and the result pages would still reflect the text typed
        // before this edit.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of view id on each page of the result pager, in page order. */
    private List<String> pageTexts(int pagerId, int id) {
        // Each page is searched on its own below, because every page holds a view with the same id
        // and a single lookup would only reach the first page.
        ViewGroup pager = activity.findViewById(R.id.bottom_sheet).findViewById(pagerId);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            texts.add(ungrouped(((TextView) pager.getChildAt(i).findViewById(id)).getText()));
        }
        return texts;
    }

    /** Whole metres, whatever the grouping. */
    private static String ungrouped(CharSequence text) {
        // Removes a comma, dot or space only when it is followed by whole three-digit groups up to
        // the end of the text. For example, "2,769,552" and "2 769 552" both become "2769552",
        // while in "25.033000" the dot is followed by six digits with no separator between them,
        // so it stays.
        return text.toString().replaceAll("[,.\\s](?=\\d{3}(?:[,.\\s]\\d{3})*$)", "");
    }

    private int sheetState() {
        // The result is compared with the BottomSheetBehavior STATE_HIDDEN and STATE_COLLAPSED
        // constants.
        return BottomSheetBehavior.from(activity.findViewById(R.id.bottom_sheet)).getState();
    }

    @Test
    public void convertsTypedPositionIntoResultSheet() {
        activity = Robolectric.buildActivity(ConvertToolActivity.class).setup().get();
        // Before any input the sheet starts hidden.
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState());

        // Taipei 101 in WGS84 degrees: TWD97 TM2 is about E 307 km, N 2770 km; TWD67 lies about
        // 830 m west and 200 m north of it
        type(R.id.lat_deg, "25.0330");
        type(R.id.lon_deg, "121.5654");
        // Once both fields hold a valid position, the sheet collapses into view.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
        assertTrue(activity.findViewById(R.id.fab).isShown());
        // The first page is TWD97 and the second TWD67: 307057 minus 306227 is the 830 m westward
        // shift, and 2769756 minus 2769552 is the roughly 200 m northward shift.
        assertEquals(Arrays.asList("307057", "306227"), pageTexts(R.id.tm2_pager, R.id.easting));
        assertEquals(Arrays.asList("2769552", "2769756"), pageTexts(R.id.tm2_pager, R.id.northing));
        assertEquals("25.033000", pageTexts(R.id.geo_pager, R.id.lat_deg).get(0));
        assertEquals("121.565400", pageTexts(R.id.geo_pager, R.id.lon_deg).get(0));
        assertEquals("25°01'59\"N", pageTexts(R.id.geo_pager, R.id.lat_deg_min_sec).get(0));
        assertEquals("121°33'55\"E", pageTexts(R.id.geo_pager, R.id.lon_deg_min_sec).get(0));

        // Tapping a value copies it
        ((ViewGroup) activity.findViewById(R.id.tm2_pager)).getChildAt(0).findViewById(R.id.easting).performClick();
        // The copied text may carry grouping, so it is normalised in the same way as the page
        // texts.
        assertEquals("307057", ungrouped(((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText()));

        // Out of range hides the sheet and the map button, and they stay hidden
        type(R.id.lat_deg, "30");
        // Advancing the clock by a second also runs delayed tasks, so the hidden state is checked
        // after anything scheduled later has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState());
        assertFalse(activity.findViewById(R.id.fab).isShown());

        // Degree texts carry into the next minute and second without float error
        type(R.id.lat_deg, "24.0166666");
        // 0.0166666 degrees is 0.999996 minutes, which must print as 01.000' and 01'00" rather
        // than 00'59.99". Likewise 0.47 degrees is 28.2 minutes, which is 28'12.00".
        type(R.id.lon_deg, "121.47");
        assertTrue(activity.findViewById(R.id.fab).isShown());
        assertEquals("24°01.000'N", pageTexts(R.id.geo_pager, R.id.lat_deg_min).get(0));
        assertEquals("24°01'00\"N", pageTexts(R.id.geo_pager, R.id.lat_deg_min_sec).get(0));
        assertEquals("121°28'12.00\"E", pageTexts(R.id.geo_pager, R.id.lon_deg_min_sec_dec).get(0));

        // TWD97 TM2 input is chosen, remembered and converted back to the same point
        ((Spinner) activity.findViewById(R.id.format_spinner)).setSelection(CoordinateFormat.TWD97TM2.ordinal());
        // The selection listener runs on the main looper, so the looper is idled before the saved
        // format is read back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CoordinateFormat.TWD97TM2, Settings.getCoordInputFormat(activity));
        // These are the TWD97 values shown on the first page above, so converting them back must
        // give the same DMS texts as before.
        type(R.id.easting, "307057");
        type(R.id.northing, "2769552");
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, sheetState());
        assertEquals("25°01'59\"N", pageTexts(R.id.geo_pager, R.id.lat_deg_min_sec).get(0));
        assertEquals("121°33'55\"E", pageTexts(R.id.geo_pager, R.id.lon_deg_min_sec).get(0));

        // Clear empties the active page and hides the sheet
        shadowOf(activity).clickMenuItem(R.id.clear);
        shadowOf(Looper.getMainLooper()).idle();
        // After Clear, the easting input of the TM2 page is empty.
        assertEquals("", ((TextView) activity.findViewById(R.id.easting)).getText().toString());
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheetState());
    }

    @Test
    public void fabOpensMapAppOrAddsOruxMapsWaypoint() {
        activity = Robolectric.buildActivity(ConvertToolActivity.class).setup().get();
        type(R.id.lat_deg, "25.0330");
        type(R.id.lon_deg, "121.5654");

        activity.findViewById(R.id.fab).performClick();
        // With no handler registered for the waypoint intent, the FAB starts a plain geo: view
        // intent.
        Intent map = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        assertTrue(map.getDataString().startsWith("geo:25.033"));

        // With OruxMaps installed the FAB offers a waypoint first
        Intent orux = new Intent("com.oruxmaps.VIEW_MAP_ONLINE");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.orux.oruxmaps";
        info.activityInfo.name = "com.orux.oruxmaps.MainActivity";
        // Once the package manager reports a handler for this action, clicking the FAB shows a
        // choice dialog instead of starting the map intent at once.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(orux, info);
        activity.findViewById(R.id.fab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent waypoint = shadowOf(activity).getNextStartedActivity();
        assertEquals(orux.getAction(), waypoint.getAction());
        // Each waypoint extra is an array holding one entry.
        assertEquals(25.033, waypoint.getDoubleArrayExtra("targetLat")[0], 1e-9);
        assertEquals(121.5654, waypoint.getDoubleArrayExtra("targetLon")[0], 1e-9);
        assertEquals(1, waypoint.getStringArrayExtra("targetName").length);
    }

    @Test
    public void polesConvertLikeThePointsBesideThem() {
        for (double lat : new double[] {90, -90}) {
            ConversionResult pole = CoordinateConverter.convertToDatum(Datum.WGS84, new GeoCoordinate(lat, 0));
            ConversionResult beside = CoordinateConverter.convertToDatum(Datum.WGS84,
                    new GeoCoordinate(lat * 0.999999999, 0));
            assertEquals(beside.twd67.latitude, pole.twd67.latitude, 1e-6);
        }
    }
}
