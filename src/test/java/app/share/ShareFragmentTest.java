/*
 * Opens the share screen with a fixed location fix and checks the message preview built from it
 * under different settings. The cases cover which fields an SOS message keeps, the one-SMS limit
 * of 7-bit mode, imperial units, and the reduced choices far outside Taiwan. Settings are written
 * before start because the screen reads them when it is created. start passes the fix and the SMS
 * method as intent extras, and each call builds a new screen.
 */
package app.share;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.ubiris.twdcompass.R;

import org.evvirel.twdcompass.ShareActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.geo.MapCoordinateSystem;
import app.ui.Settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShareFragmentTest {
    /**
     * Every SOS preview ends with this map link line, which gives the fix to six decimals.
     */
    private static final String WHERE = "Where: https://maps.google.com/maps?q=25.033000,121.565400";
    private final Context app = RuntimeEnvironment.getApplication();
    private ShareActivity activity;

    private void start(double lat, double lon, boolean measured) {
        final Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(1700000000000L);
        // Accuracy and altitude are set only for a measured fix, so the other case shows how
        // missing values are printed.
        if (measured) {
            fix.setAccuracy(10);
            fix.setAltitude(100);
        }
        activity = Robolectric.buildActivity(ShareActivity.class, new Intent(app, ShareActivity.class)
                .putExtra("method", ShareFragment.ShareMethod.SMS).putExtra("location", fix)).setup().get();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String preview() {
        return ((TextView) view(R.id.preview)).getText().toString();
    }

    @Test
    public void sosMessageLeavesOutEmptyFields() {
        Settings.setSendSos(app, true);
        Settings.setSms7BitMode(app, true);
        start(25.0330, 121.5654, true);
        // With SOS on, the restrict box starts unticked even though 7-bit mode is on, and the free
        // text box is hidden.
        assertFalse(((CheckBox) view(R.id.restrict)).isChecked());
        assertEquals(View.GONE, view(R.id.free_text).getVisibility());
        ((TextView) view(R.id.time)).setText("");
        ((TextView) view(R.id.who)).setText("2 hikers");
        // Empty Time, From, What and Radio fields leave no line at all, and the SOS order puts
        // Altitude before Accuracy.
        assertEquals("Who: 2 hikers\nAltitude: 100 m\nAccuracy: 10 m\n" + WHERE, preview());
        ((TextView) view(R.id.time)).setText("11/14 22:13");
        ((TextView) view(R.id.from)).setText("Paiyun");
        ((TextView) view(R.id.what)).setText("ankle");
        ((TextView) view(R.id.radio)).setText("144.64");
        assertEquals("Time: 11/14 22:13\nFrom: Paiyun\nWho: 2 hikers\nWhat: ankle\nRadio: 144.64\n"
                + "Altitude: 100 m\nAccuracy: 10 m\n" + WHERE, preview());

        start(25.0330, 121.5654, false);
        ((TextView) view(R.id.time)).setText("");
        // With no altitude or accuracy and Time cleared, only the map link remains.
        assertEquals(WHERE, preview());
    }

    @Test
    public void sevenBitModeSendsOnlyOneAsciiSms() {
        Settings.setShareRecipient(app, "0912345678");
        Settings.setSms7BitMode(app, true);
        start(25.0330, 121.5654, true);
        // The 7-bit preview writes d for the degree sign. 0.033 degrees is 1.98 minutes, so
        // 1'58.8" rounds to 59".
        assertTrue(preview().startsWith("Loc: WGS84 25d01'59\"N,121d33'55\"E\nAcc: 10 m\nFix: "));
        final String hint = ((TextView) view(R.id.hint)).getText().toString();
        assertTrue(hint, hint.matches("One SMS, \\d+ characters left"));
        assertTrue(view(R.id.fab).isEnabled());

        // The digits in the hint give the room left, so text of exactly that length must still fit
        // and one more character must not.
        final int left = Integer.parseInt(hint.replaceAll("\\D", ""));
        ((TextView) view(R.id.message)).setText(new String(new char[left]).replace('\0', 'x'));
        assertEquals("One SMS, no characters left", ((TextView) view(R.id.hint)).getText().toString());
        assertTrue(view(R.id.fab).isEnabled());
        ((TextView) view(R.id.message)).setText(new String(new char[left + 1]).replace('\0', 'x'));
        assertEquals("Too long for one SMS", ((TextView) view(R.id.hint)).getText().toString());
        assertFalse(view(R.id.fab).isEnabled());
        ((TextView) view(R.id.message)).setText("救命");
        assertEquals("Only plain ASCII text fits a 7-bit SMS", ((TextView) view(R.id.hint)).getText().toString());
        assertFalse(view(R.id.fab).isEnabled());

        ((CheckBox) view(R.id.restrict)).setChecked(false);
        assertTrue(((TextView) view(R.id.hint)).getText().toString().matches("\\d+ SMS, \\d+ characters left"));
        assertTrue(view(R.id.fab).isEnabled());
    }

    @Test
    public void imperialUnitsAndUnknownValues() {
        Settings.getPrefs(app).edit().putString(app.getString(R.string.unit_pref), "IMPERIAL").commit();
        start(25.0330, 121.5654, true);
        // Metres become whole feet: 10 / 0.3048 = 32.8 gives 33 and 100 / 0.3048 = 328.1 gives
        // 328. The normal message lists Accuracy before Altitude.
        assertTrue(preview(), preview().contains("\nAccuracy: 33 ft\nAltitude: 328 ft\n"));
        ((CheckBox) view(R.id.send_sos)).setChecked(true);
        // Ticking SOS on the screen rebuilds the preview in SOS order, with the map link last.
        assertTrue(preview().endsWith("Altitude: 328 ft\nAccuracy: 33 ft\n" + WHERE));

        // SOS is set off so the new screen shows the normal message, where each missing value
        // reads unknown.
        Settings.setSendSos(app, false);
        start(25.0330, 121.5654, false);
        assertTrue(preview().contains("\nAccuracy: unknown\nAltitude: unknown\n"));
    }

    @Test
    public void outsideTaiwanOffersOnlyWgs84AndTheMapLink() {
        Settings.setShareCoordFormat(app, MapCoordinateSystem.TWD97_TM2);
        // The fix lies far outside Taiwan while TM2 is the stored choice.
        start(35.6812, 139.7671, true);
        assertEquals(View.GONE, view(R.id.fire_departments).getVisibility());
        final Spinner formats = activity.findViewById(R.id.coord_format);
        // Only two formats remain and the first is selected. The preview shows that this first
        // format is WGS84, even though TM2 was stored.
        assertEquals(2, formats.getCount());
        assertEquals(0, formats.getSelectedItemPosition());
        // Without 7-bit mode the degree sign is used. 0.6812 degrees is 40.872 minutes, giving
        // 40'52". 0.7671 degrees is 46.026 minutes, giving 46'01.6", which rounds to 02".
        assertTrue(preview(), preview().startsWith("Location: WGS84 35°40'52\"N,139°46'02\"E\n"));
    }
}
