/*
 * Robolectric tests for the share screen. The start helper launches the activity with a share
 * method and a fixed GPS fix in the intent extras. The tests move the format spinners and read the
 * preview, find dialog fragments by tag and answer them, and recreate the activity through the
 * kept controller to check what survives. Intents started from the FAB and the menu are then
 * inspected. Contacts is a content provider registered under the contacts authority; its static
 * phones array, set before each action, decides which numbers the screen's queries see.
 */
package org.evvirel.twdcompass;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.ubiris.twdcompass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import app.share.ShareFragment.ShareMethod;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
    /**
     * This is the link form expected both as the fifth coordinate format and on the "Where:" line
     * added for SOS.
     */
    private static final String URL = "https://maps.google.com/maps?q=25.033000,121.565400";
    /**
     * The controller is kept so that tests can recreate the activity and check its saved state.
     */
    private ActivityController<ShareActivity> controller;
    private ShareActivity activity;

    private void start(ShareMethod method) {
        final Location fix = new Location("gps");
        fix.setLatitude(25.0330);
        fix.setLongitude(121.5654);
        // The previews below show this accuracy and altitude as "10 m" and "100 m".
        fix.setAccuracy(10);
        fix.setAltitude(100);
        fix.setTime(1700000000000L);
        controller = Robolectric.buildActivity(ShareActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class)
                        .putExtra("method", method).putExtra("location", fix)).setup();
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void select(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // The selection listener is delivered through the main looper, and idling it brings the
        // preview up to date.
        shadowOf(getMainLooper()).idle();
    }

    private DialogFragment dialog(String tag) {
        // Idling first lets pending fragment transactions commit; until then the dialog cannot be
        // found by its tag.
        shadowOf(getMainLooper()).idle();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    @Test
    public void sendsPreviewBySmsToTheFireDepartmentOfTheFixCounty() {
        start(ShareMethod.SMS);
        assertTrue(text(R.id.preview).startsWith(
                "Location: WGS84 25°01'59\"N,121°33'55\"E\nAccuracy: 10 m\nAltitude: 100 m\n"));
        // With the SMS method and no recipient yet, the FAB is disabled.
        assertFalse(activity.findViewById(R.id.fab).isEnabled());
        select(R.id.geo_format, 3);
        assertTrue(text(R.id.preview).startsWith("Location: WGS84 25.033000,121.565400\n"));
        select(R.id.coord_format, 1);
        // As the assertions show, coordinate format positions 0 to 4 are WGS84 degrees, TWD67
        // degrees, TWD97 TM2, TWD67 TM2 and the link. Geo format position 3 is decimal degrees.
        assertTrue(text(R.id.preview).startsWith("Location: TWD67 25.034790,121.557179\n"));
        select(R.id.coord_format, 2);
        assertTrue(text(R.id.preview).startsWith("Location: TWD97 X 307057, Y 2769552\n"));
        // The degree-style spinner is hidden while a TM2 format is chosen.
        assertEquals(View.GONE, activity.findViewById(R.id.geo_format).getVisibility());
        select(R.id.coord_format, 3);
        assertTrue(text(R.id.preview).startsWith("Location: TWD67 X 306227, Y 2769756\n"));
        select(R.id.coord_format, 4);
        assertTrue(text(R.id.preview).startsWith("Location: " + URL + "\n"));

        activity.findViewById(R.id.fire_departments).performClick();
        final DialogFragment picker = dialog("ItemPickerDialogFragment");
        final String[] items = picker.getArguments().getStringArray("items");
        assertEquals(23, items.length);
        assertEquals("Taipei City (+886932299702)", items[0]);
        assertEquals("Taipei City (+886963330119)", items[1]);
        assertTrue(items[2].startsWith("New Taipei City"));
        // The pick outlives a rotation
        ((AlertDialog) picker.getDialog()).getListView().performItemClick(null, 1, 1);
        activity = controller.recreate().get();
        ((AlertDialog) dialog("ItemPickerDialogFragment").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("+886963330119", text(R.id.recipient));
        // Choosing a fire department also ticks send_sos, and the preview then ends with the link
        // line.
        assertTrue(((CheckBox) activity.findViewById(R.id.send_sos)).isChecked());
        final String preview = text(R.id.preview);
        assertTrue(preview, preview.endsWith("Accuracy: 10 m\nWhere: " + URL));

        assertTrue(activity.findViewById(R.id.fab).isEnabled());
        activity.findViewById(R.id.fab).performClick();
        final Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        // The SMS goes to the picked number, with the preview text as its body.
        assertEquals("sms:+886963330119", sms.getDataString());
        assertEquals(preview, sms.getStringExtra("sms_body"));
        // An OK result from the SMS app finishes the share screen.
        shadowOf(activity).receiveResult(sms, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void switchesToOtherAppsInPlaceAndKeepsThatAfterRecreation() {
        start(ShareMethod.SMS);
        // The menu switches to sharing with other apps without restarting the activity, which
        // hides the SMS options and enables the FAB.
        shadowOf(activity).clickMenuItem(R.id.share_intent);
        assertEquals(View.GONE, activity.findViewById(R.id.sms_options).getVisibility());
        assertTrue(activity.findViewById(R.id.fab).isEnabled());
        activity.findViewById(R.id.fab).performClick();
        // The started intent wraps the ACTION_SEND intent in EXTRA_INTENT, so the send intent is
        // taken from that extra.
        final Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text(R.id.preview), send.getStringExtra(Intent.EXTRA_TEXT));

        // The other-apps mode survives recreation; switching back to SMS disables the FAB again
        // because no recipient is set.
        activity = controller.recreate().get();
        assertEquals(View.GONE, activity.findViewById(R.id.sms_options).getVisibility());
        shadowOf(activity).clickMenuItem(R.id.share_sms);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sms_options).getVisibility());
        assertFalse(activity.findViewById(R.id.fab).isEnabled());
    }

    /** Answers the contact list, the contact query and the phone query of ContactPhones. */
    public static class Contacts extends ContentProvider {
        /**
         * The field is static because Robolectric creates the provider instance itself; tests set
         * it before the screen queries.
         */
        static String[] phones;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A null projection on /contacts is the contact list query, which returns one row for
            // Ann with id 7. The notification URI makes a later notifyChange on the contacts URI
            // reach this cursor and reload the list.
            if (projection == null && uri.getPath().equals("/contacts")) {
                final MatrixCursor list = new MatrixCursor(new String[] {"_id", "display_name", "has_phone_number"});
                list.addRow(new Object[] {"7", "Ann", "1"});
                list.setNotificationUri(getContext().getContentResolver(), uri);
                return list;
            }
            // With a projection, the contact query must ask for two columns, since addRow rejects
            // a row of the wrong size. Otherwise, this is the phone query, and each number becomes
            // one data1 row.
            final MatrixCursor cursor = new MatrixCursor(projection != null ? projection : new String[] {"data1"});
            if (projection != null) {
                // The has-phone flag is "0" for an empty array, which is the case that leads to
                // the warning dialog.
                cursor.addRow(new Object[] {"7", phones.length > 0 ? "1" : "0"});
            } else {
                for (String phone : phones) {
                    cursor.addRow(new Object[] {phone});
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private void pickContact(String... phones) {
        Contacts.phones = phones;
        activity.findViewById(R.id.contacts).performClick();
        final Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The returned URI names contact 7, the id the provider answers with.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
    }

    @Test
    public void picksTheNumberOfAContact() throws InterruptedException {
        // Registering the provider under the contacts authority sends the resolver's contact
        // queries to Contacts.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        start(ShareMethod.SMS);
        // The screen asks for contacts once; granted, they fill the recipient's suggestions
        Contacts.phones = new String[] {"0911222333"};
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        final AutoCompleteTextView recipient = activity.findViewById(R.id.recipient);
        // Loading finishes off the main thread, so the loop polls up to 100 times at 20 ms (about
        // 2 s), idling the looper each time to deliver the result.
        for (int i = 0; i < 100 && recipient.getAdapter() == null; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        assertEquals("{Phone=0911222333, Name=Ann}", recipient.getAdapter().getItem(0).toString());
        // A change to the contacts loads them again, in place of the old ones
        Contacts.phones = new String[] {"0955666777"};
        // This is the same URI the list cursor registered for notifications, so the change
        // triggers a reload.
        activity.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
        for (int i = 0; i < 100 && recipient.getAdapter().getItem(0).toString().contains("0911"); i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idle();
        }
        // A count of one shows that the new list replaced the old one rather than being appended
        // to it.
        assertEquals(1, recipient.getAdapter().getCount());
        assertEquals("{Phone=0955666777, Name=Ann}", recipient.getAdapter().getItem(0).toString());

        // With a single number, the recipient is filled directly without a chooser.
        pickContact("0911222333");
        assertEquals("0911222333", text(R.id.recipient));

        pickContact("0933444555", "0922000111");
        // With two numbers, a chooser dialog appears; list position 1 gives 0933444555, the number
        // the query returned first.
        final DialogFragment chooser = dialog("NumberChooserDialogFragment");
        ((AlertDialog) chooser.getDialog()).getListView().performItemClick(null, 1, 1);
        assertEquals("0933444555", text(R.id.recipient));

        // A contact with no numbers produces the warning dialog instead of a recipient.
        pickContact();
        assertNotNull(dialog("WarningDialogFragment"));
    }
}
