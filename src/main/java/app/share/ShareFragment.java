/*
 * Builds a location message from the fix passed in its arguments, shows it in a preview view owned
 * by the host activity, and hands it to a messaging app or a share chooser. onCreate reads the
 * method and location. onCreateView binds views and restores saved settings, and onStart fills the
 * time field and a distance-sorted fire department list. Every field edit, spinner pick or
 * checkbox change goes through refreshPreview, which rebuilds the text through updateSmsMode or
 * updateIntentMode. The send button sends exactly the preview text; when the sending activity
 * reports success, the free text and SOS fields are saved and the activity finishes.
 */
package app.share;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ubiris.twdcompass.R;

import app.audio.ContactPhones;
import app.audio.CopyTextHelper;
import app.audio.Coordinate;
import app.audio.CoordinateConverter;
import app.audio.CountyLocator;
import app.audio.LocaleHelper;
import app.audio.UnitConverter;
import app.dialogs.ItemPickerDialogFragment;
import app.dialogs.WarningDialogFragment;
import app.geo.CityPhoneNumber;
import app.geo.CoordinateDisplayFormat;
import app.geo.Datum;
import app.geo.GeoCoordinate;
import app.geo.MapCoordinateSystem;
import app.geo.TaiwanCity;
import app.geo.UnitSystem;
import app.ui.Settings;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Also acts as the contacts loader callback: onCreateLoader queries all contacts, and
 * onLoadFinished turns them into suggestion rows for the recipient field. refreshPreview and
 * everything that reaches it read views bound in onCreateView, so none of them may run before that
 * method.
 */
public class ShareFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Used only for the contacts permission request; the other codes come back through
     * onActivityResult.
     */
    private static final int REQUEST_READ_CONTACTS = 0;
    private static final int REQUEST_FIRE_DEPARTMENT = 1;
    private static final int REQUEST_PICK_CONTACT = 2;
    private static final int REQUEST_SEND_SMS = 3;
    private static final int REQUEST_SHARE = 4;

    /**
     * Set in onCreate from the fix. It decides whether the fire department button is shown, which
     * coordinate format entries the spinner offers, and so how spinner positions map to
     * MapCoordinateSystem values.
     */
    private boolean inTaiwan;

    private View rootView;
    private TextView previewView;
    private TextView hintView;
    private AutoCompleteTextView recipientView;
    private Button fireDepartmentsButton;
    private EditText messageView;
    private CheckBox sosCheckBox;
    private CheckBox restrictCheckBox;
    private View smsOptionsView;
    private View geoFormatTitle;
    private Spinner geoFormatSpinner;
    private Spinner coordFormatSpinner;
    private View freeTextView;
    private View sosFieldsView;
    private EditText timeField;
    private EditText fromField;
    private EditText whoField;
    private EditText whatField;
    private EditText radioField;
    private FloatingActionButton sendButton;

    /**
     * The fix to share, read from the arguments in onCreate. Later code dereferences it without a
     * null check, so newInstance must be given a non-null location.
     */
    private Location location;
    /**
     * Parallel arrays filled in onStart in ascending distance order. Index i of the names shown in
     * the picker and index i of the phones belong to the same county, so the picker's position can
     * index the phones directly.
     */
    private String[] fireDepartmentNames;
    private String[] fireDepartmentPhones;

    /**
     * Set through newInstance and changeable by setMethod; it selects both the preview layout and
     * the send path.
     */
    private ShareMethod method;
    /**
     * In 7-bit mode, used only to check that the built text has no non-ASCII character before its
     * SMS length is computed.
     */
    private Charset asciiCharset = Charset.forName("ASCII");
    private DateFormat shortDateFormat = new SimpleDateFormat(
            "MM/dd HH:mm", Locale.ENGLISH);
    /**
     * Default-locale date and time, used for the last fix line of the normal message; the 7-bit
     * body uses isoDateFormat, which is fixed to Locale.ENGLISH, instead.
     */
    private DateFormat localeDateFormat = DateFormat.getDateTimeInstance();
    private DateFormat isoDateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
    /**
     * Backing list for the recipient suggestion adapter; each map holds one Name and Phone pair
     * and is rebuilt in place by onLoadFinished.
     */
    private ArrayList<Map<String, String>> contacts = new ArrayList<>();
    // Flag indicating whether SmsManager.divideMessage can be called.
    private boolean canDivideSms = true;
    // Flag indicating whether SmsMessage.calculateLength can be called.
    private boolean canCalculateSms = true;
    private UnitConverter unitConverter = new UnitConverter();
    /**
     * Stores the picked coordinate system and rebuilds the preview. In Taiwan the position indexes
     * MapCoordinateSystem.values() directly, so the Taiwan entry array must list formats in enum
     * order. Elsewhere only two entries exist: position 0 means WGS84_GEO and 1 means GMAP_URL,
     * the reverse of the mapping in onCreateView. A position with no mapping leaves the stored
     * format unchanged but still refreshes.
     */
    private AdapterView.OnItemSelectedListener coordFormatListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent,
                        final View view, final int position, final long id) {
                    if (inTaiwan) {
                        Settings.setShareCoordFormat(getActivity(),
                                MapCoordinateSystem.values()[position]);
                    } else {
                        final MapCoordinateSystem format;

                        switch (position) {
                            case 0:
                                format = MapCoordinateSystem.WGS84_GEO;
                                break;

                            case 1:
                                format = MapCoordinateSystem.GMAP_URL;
                                break;

                            default:
                                format = null;
                                break;
                        }

                        if (format != null) {
                            Settings.setShareCoordFormat(getActivity(),
                                    format);
                        }
                    }

                    refreshPreview();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
    /**
     * Stores the display format for latitude and longitude, taking position i as
     * CoordinateDisplayFormat.values()[i], the same index onCreateView uses for the initial
     * selection. The format only changes output when formatLocation builds a latitude/longitude
     * coordinate.
     */
    private AdapterView.OnItemSelectedListener geoFormatListener =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(final AdapterView<?> parent,
                        final View view, final int position, final long id) {
                    final CoordinateDisplayFormat format =
                            CoordinateDisplayFormat.values()[position];

                    Settings.setShareGeoFormat(getActivity(), format);
                    refreshPreview();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };

    /**
     * SMS opens a messaging app with the recipient and body; INTENT offers the text to any app
     * that accepts plain text.
     */
    public enum ShareMethod {
        SMS,
        INTENT,
    }

    /**
     * Lets the user choose among several numbers of one contact. The numbers travel in the
     * arguments bundle, and the choice goes back by calling setRecipient on the target fragment,
     * which must be a ShareFragment.
     */
    public static class NumberChooserDialogFragment extends DialogFragment {
        /**
         * which is the index of the tapped row, so it indexes the same array that built the list.
         */
        private void onNumberChosen(String[] numbers, DialogInterface dialog,
                int which) {
            final ShareFragment f = (ShareFragment) getTargetFragment();

            f.setRecipient(numbers[which]);
        }

        /**
         * The target fragment set here is how onNumberChosen finds the ShareFragment to update.
         */
        public static void show(FragmentManager fragmentManager,
                Fragment fragment, String[] numbers) {
            final Bundle args = new Bundle();
            final NumberChooserDialogFragment df =
                    new NumberChooserDialogFragment();

            args.putStringArray("numbers", numbers);
            df.setTargetFragment(fragment, 0);
            df.setArguments(args);
            df.show(fragmentManager, "NumberChooserDialogFragment");
        }

        /**
         * AlertDialog.Builder.setItems takes CharSequence[], so each String is placed into a new
         * array of that type.
         */
        private CharSequence[] toCharSequences(String[] in) {
            final CharSequence[] out = new CharSequence[in.length];

            for (int i = 0; i < in.length; i++) {
                out[i] = in[i];
            }

            return out;
        }

        /**
         * Reads the numbers back from the arguments rather than a field, so the list survives
         * recreation; each tap calls onNumberChosen with the tapped index.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final AlertDialog.Builder builder =
                    new AlertDialog.Builder(getActivity());
            final String[] numbers =
                    getArguments().getStringArray("numbers");

            builder.setTitle(R.string.share_choose_number_title)
                    .setItems(toCharSequences(numbers),
                            (dialog, which) -> onNumberChosen(
                                    numbers, dialog, which));

            return builder.create();
        }
    }

    /**
     * Pairs a county phone entry with its distance in metres from the fix, so onStart can sort the
     * entries nearest first.
     */
    private class DistanceEntry {
        CityPhoneNumber place;
        double distance;

        DistanceEntry(CityPhoneNumber place, double distance) {
            this.place = place;
            this.distance = distance;
        }
    }

    /**
     * The method is stored as a Serializable and the location as a Parcelable, so both survive
     * fragment recreation; onCreate reads them back.
     */
    public static ShareFragment newInstance(ShareMethod method,
            Location location) {
        final Bundle args = new Bundle();
        final ShareFragment f = new ShareFragment();

        args.putSerializable("method", method);
        args.putParcelable("location", location);
        f.setArguments(args);

        return f;
    }

    /**
     * Sends the preview text rather than rebuilding it, so what goes out is exactly what the user
     * last saw; the recipient is used only on the SMS path.
     */
    private void send() {
        final String recipient = recipientView.getText().toString();
        final String text = previewView.getText().toString().trim();

        switch (method) {
            case SMS:
                sendSms(recipient, text);
                break;

            case INTENT:
                shareByIntent(text);
                break;
        }
    }

    /**
     * Opens a messaging app through an sms: URI with the body in the sms_body extra, rather than
     * sending through SmsManager. The REQUEST_SEND_SMS code lets onActivityResult save the fields
     * and close on success.
     */
    private void sendSms(final String recipient, final String text) {
        final Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("sms:" + recipient));

        intent.putExtra("sms_body", text);
        startActivityForResult(intent, REQUEST_SEND_SMS);
    }

    /**
     * Wraps a plain-text ACTION_SEND in a chooser; onActivityResult handles its REQUEST_SHARE
     * result the same way as the SMS one.
     */
    private void shareByIntent(final String text) {
        final Intent intent = new Intent(Intent.ACTION_SEND);

        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivityForResult(Intent.createChooser(intent,
                getString(R.string.share_chooser_title)),
                REQUEST_SHARE);
    }

    /**
     * Central refresh, called by every input listener, by onResume and by setMethod. Only
     * WGS84_GEO and TWD67_GEO produce a latitude/longitude pair in formatLocation, so the geo
     * format controls are shown only for those two. The method-specific updater then rebuilds the
     * text, the hint and the send button.
     */
    private void refreshPreview() {
        boolean hasLatLng = false;

        switch (Settings.getShareCoordFormat(getActivity())) {
            case WGS84_GEO:
            case TWD67_GEO:
                hasLatLng = true;
                break;
        }

        if (hasLatLng) {
            geoFormatTitle.setVisibility(View.VISIBLE);
            geoFormatSpinner.setVisibility(View.VISIBLE);
        } else {
            geoFormatTitle.setVisibility(View.GONE);
            geoFormatSpinner.setVisibility(View.GONE);
        }

        switch (method) {
            case SMS:
                updateSmsMode();
                break;

            case INTENT:
                updateIntentMode();
                break;
        }
    }

    /**
     * Share mode needs no recipient and has no length limit, so the SMS controls are hidden and
     * the send button is always enabled once the body is in the preview.
     */
    private void updateIntentMode() {
        String text;

        smsOptionsView.setVisibility(View.GONE);
        hintView.setVisibility(View.GONE);
        restrictCheckBox.setVisibility(View.GONE);

        if (!sosCheckBox.isChecked()) {
            freeTextView.setVisibility(View.VISIBLE);
            sosFieldsView.setVisibility(View.GONE);
        } else {
            freeTextView.setVisibility(View.GONE);
            sosFieldsView.setVisibility(View.VISIBLE);
        }

        text = buildMessageBody();
        previewView.setText(text);
        sendButton.setImageDrawable(
                ContextCompat.getDrawable(getActivity(),
                        R.drawable.ic_share_white_48dp));
        sendButton.setEnabled(true);
    }

    /**
     * Builds either the 7-bit body or the normal body and shows its SMS length in the hint.
     * Sending is enabled only with a non-empty recipient and, in 7-bit mode, only for ASCII text
     * that fits in one message.
     */
    private void updateSmsMode() {
        String text;
        boolean sendable = true;

        smsOptionsView.setVisibility(View.VISIBLE);
        hintView.setVisibility(View.VISIBLE);
        restrictCheckBox.setVisibility(View.VISIBLE);

        // Once divideSmsMessage has failed and canDivideSms is false, 7-bit mode is forced off and
        // the box is disabled, matching what that method's catch block does.
        if (!sosCheckBox.isChecked()) {
            if (canDivideSms) {
                restrictCheckBox.setEnabled(true);
            } else {
                restrictCheckBox.setChecked(false);
                restrictCheckBox.setEnabled(false);
            }

            freeTextView.setVisibility(View.VISIBLE);
            sosFieldsView.setVisibility(View.GONE);
        } else {
            // SOS messages always use the full body, so 7-bit mode is cleared here. If the box was
            // checked, setChecked fires onRestrictChanged, which stores the off state and
            // re-enters refreshPreview; that nested pass finds the box already off, so it does not
            // recurse again.
            restrictCheckBox.setChecked(false);
            restrictCheckBox.setEnabled(false);
            freeTextView.setVisibility(View.GONE);
            sosFieldsView.setVisibility(View.VISIBLE);
        }

        // sendable starts true and can only be cleared: first by an empty recipient, then by the
        // 7-bit checks below.
        sendable = sendable && (recipientView.getText() != null) &&
                (recipientView.getText().length() != 0);

        if (restrictCheckBox.isChecked()) {
            text = buildSms7BitBody();

            // In 7-bit mode the text must be pure ASCII. For example, any non-ASCII character left
            // in the free text switches the hint to the incompatible message and blocks sending.
            if (asciiCharset.newEncoder().canEncode(text)) {
                // params follows SmsMessage.calculateLength: [0] is the message count and [2] the
                // code units left in the last message. The fallback path puts -1 in [2].
                final int[] params =
                        calculateSmsLength(text, false);
                final int n = params[0];
                final int fillRemains = params[2];

                // An n of 0 comes only from the fallback, when divideMessage also failed. The
                // count is then unknown, so the hint says so, but sending is not blocked here.
                if (n <= 0) {
                    hintView.setText(
                            R.string.share_sms_cant_calculate);
                } else if (n == 1) {
                    // With n equal to 1 from the fallback, fillRemains is -1, so the hint reports
                    // a full message even if space remains.
                    if (fillRemains <= 0) {
                        hintView.setText(
                                R.string.share_sms_text_full);
                    } else {
                        hintView.setText(
                                getString(
                                        R.string.share_sms_remains_length,
                                        fillRemains));
                    }
                } else {
                    // 7-bit mode allows only a single message, so two or more parts disable
                    // sending.
                    hintView.setText(R.string.share_sms_over_length);
                    sendable = false;
                }
            } else {
                hintView.setText(R.string.share_sms_7bit_incompatible);
                sendable = false;
            }
        } else {
            text = buildMessageBody();

            // Normal mode allows any number of parts and shows the remaining count only when it is
            // known. For example, n 2 with fillRemains 10 shows both numbers, while the fallback's
            // n 2 with fillRemains -1 shows only the count.
            final int[] params =
                    calculateSmsLength(text, false);
            final int n = params[0];
            final int fillRemains = params[2];

            if (n <= 0) {
                hintView.setText(R.string.share_sms_cant_calculate);
            } else {
                hintView.setText(
                        fillRemains >= 0
                            ? getString(R.string.share_sms_num_and_remains,
                                    n, fillRemains)
                            : getString(R.string.share_sms_num, n));
            }
        }

        previewView.setText(text);

        // A blocked send swaps in the do-not-disturb icon, disables the button and plays the shake
        // animation, which repeats on each refresh while the state lasts.
        if (sendable) {
            sendButton.setImageDrawable(
                    ContextCompat.getDrawable(getActivity(),
                            R.drawable.ic_send_white_48dp));
            sendButton.setEnabled(true);
        } else {
            sendButton.setImageDrawable(
                    ContextCompat.getDrawable(getActivity(),
                            R.drawable.ic_do_not_disturb_white_48dp));
            sendButton.setEnabled(false);

            final Animation animation =
                    AnimationUtils.loadAnimation(getActivity(),
                            R.anim.shake);

            sendButton.startAnimation(animation);
        }
    }

    /**
     * Prefers SmsMessage.calculateLength. After its first exception, canCalculateSms stays false
     * for this fragment, and every later call counts parts with divideSmsMessage instead,
     * returning {parts, -1, -1, -1}. If that also fails, the list is empty and the count is 0.
     * use7BitOnly is passed straight through to the platform call.
     */
    private int[] calculateSmsLength(final String content,
            final boolean use7BitOnly) {
        if (canCalculateSms) {
            try {
                return SmsMessage.calculateLength(content, use7BitOnly);
            } catch (Exception e) {
                Log.e("Share", "Failed to calculate length.", e);
                canCalculateSms = false;
            }
        }

        return new int[] {
            divideSmsMessage(content).size(),
            -1,
            -1,
            -1,
        };
    }

    /**
     * Converts the WGS84 fix to the other datums, prefixes a datum label, then appends either a
     * ready-made string (the map URL, or TM2 easting and northing rounded to whole numbers) or a
     * latitude/longitude Coordinate formatted below. A format with no case here yields an empty
     * string.
     */
    private String formatLocation(final Location location) {
        final CoordinateConverter.ConversionResult conv =
                CoordinateConverter.convertToDatum(
                        Datum.WGS84,
                        new GeoCoordinate(location.getLatitude(),
                                location.getLongitude()));
        final StringBuffer result = new StringBuffer();
        final Coordinate data;

        switch (Settings.getShareCoordFormat(getActivity())) {
            case GMAP_URL:
                data = null;
                result.append(LocaleHelper.getLocationUrl(getActivity(),
                            location));
                break;

            case WGS84_GEO:
                result.append("WGS84 ");
                data = new Coordinate(location.getLatitude(),
                        location.getLongitude());
                break;

            case TWD67_GEO:
                result.append("TWD67 ");
                data = new Coordinate(conv.twd67.latitude,
                        conv.twd67.longitude);
                break;

            case TWD97_TM2:
                result.append("TWD97 ");
                result.append(getString(R.string.tm2_coord,
                            Math.round(conv.twd97Tm2.easting),
                            Math.round(conv.twd97Tm2.northing)));
                data = null;
                break;

            case TWD67_TM2:
                result.append("TWD67 ");
                result.append(getString(R.string.tm2_coord,
                            Math.round(conv.twd67Tm2.easting),
                            Math.round(conv.twd67Tm2.northing)));
                data = null;
                break;

            default:
                data = null;
                break;
        }

        // Only WGS84_GEO and TWD67_GEO set data. The chosen display format joins latitude and
        // longitude with a comma, and a display format with no case leaves only the label.
        if (data != null) {
            switch (Settings.getShareGeoFormat(getActivity())) {
                case DM_DEC:
                    result.append(String.format(
                                "%s,%s",
                                data.getLatitudeDegreesMinutesHemisphere(true),
                                data.getLongitudeDegreesMinutesHemisphere(
                                    true)));
                    break;

                case DMS:
                    result.append(String.format(
                                "%s,%s",
                                data.getLatitudeDmsHemisphere(true),
                                data.getLongitudeDmsHemisphere(
                                    true)));
                    break;

                case DMS_DEC:
                    result.append(String.format(
                                "%s,%s",
                                data.getLatitudeDmsFractionHemisphere(true),
                                data.getLongitudeDmsFractionHemisphere(
                                    true)));
                    break;

                case DEC:
                    result.append(String.format(
                                "%s,%s",
                                data.getLatitudeDecimal(),
                                data.getLongitudeDecimal()));
                    break;
            }
        }

        return result.toString();
    }

    /**
     * Builds the normal message. In SOS mode, only non-empty fields become items, then altitude
     * and accuracy when the fix has them, then a where item with the map URL, all joined by the
     * separator string. Otherwise it writes the location, accuracy, altitude and last fix lines, a
     * blank line and the free text. The final trim drops the trailing newlines when the free text
     * is empty.
     */
    private String buildMessageBody() {
        final FragmentActivity activity = getActivity();
        final StringBuffer text;
        final String message;
        final UnitSystem unit =
                Settings.getDistanceUnit(activity);

        if (sosCheckBox.isChecked()) {
            final ArrayList<String> items = new ArrayList<String>();

            if (timeField.getText().length() > 0) {
                items.add(getString(R.string.share_gavin_tasi_time,
                            timeField.getText().toString()));
            }

            if (fromField.getText().length() > 0) {
                items.add(getString(R.string.share_gavin_tasi_from,
                            fromField.getText().toString()));
            }

            if (whoField.getText().length() > 0) {
                items.add(getString(R.string.share_gavin_tasi_who,
                            whoField.getText().toString()));
            }

            if (whatField.getText().length() > 0) {
                items.add(getString(R.string.share_gavin_tasi_what,
                            whatField.getText().toString()));
            }

            if (radioField.getText().length() > 0) {
                items.add(getString(R.string.share_gavin_tasi_freq,
                            radioField.getText().toString()));
            }

            // Altitude comes preformatted in the chosen unit; a unit with no case adds nothing.
            if (location.hasAltitude()) {
                final String altString = LocaleHelper.formatAltitude(
                        activity, location,
                        unit);

                switch (unit) {
                    case METRIC:
                        items.add(getString(R.string.share_gavin_tasi_altitude_meter,
                                    altString));
                        break;

                    case IMPERIAL:
                        items.add(getString(R.string.share_gavin_tasi_altitude_feet,
                                    altString));
                        break;
                }
            }

            if (location.hasAccuracy()) {
                // getAccuracy is in metres, so imperial output converts through unitConverter
                // before rounding; for example, 10 m becomes 33 ft.
                final double accuracyMeter = location.getAccuracy();

                switch (unit) {
                    case METRIC:
                        items.add(
                                getString(
                                    R.string.share_gavin_tasi_accuracy_meter,
                                    Math.round(accuracyMeter)));
                        break;

                    case IMPERIAL:
                        items.add(
                                getString(
                                    R.string.share_gavin_tasi_accuracy_feet,
                                    Math.round(
                                        unitConverter.convertLength(
                                            UnitSystem.METRIC,
                                            UnitSystem.IMPERIAL,
                                            accuracyMeter))));
                        break;
                }
            }

            // Always added last, so items is never empty and the joined SOS message always ends
            // with the location link.
            items.add(getString(R.string.share_gavin_tasi_where,
                        LocaleHelper.getLocationUrl(activity,
                            location)));

            text = new StringBuffer();

            // The separator goes only between items; for example, three items give item1, sep,
            // item2, sep, item3.
            for (int i = 0; i < items.size(); i++) {
                text.append(items.get(i));

                if (i != items.size() - 1) {
                    text.append(getString(R.string.share_gavin_tasi_sep));
                }
            }

            message = text.toString();
        } else {
            text = new StringBuffer();

            text.append(getString(R.string.share_body_location,
                        formatLocation(location)));
            text.append('\n');

            if (location.hasAccuracy()) {
                final double accuracyMeter = location.getAccuracy();

                switch (unit) {
                    case METRIC:
                        text.append(
                                getString(R.string.share_body_accuracy_meter,
                                    Math.round(accuracyMeter)));
                        break;

                    case IMPERIAL:
                        text.append(
                                getString(R.string.share_body_accuracy_feet,
                                    Math.round(
                                        unitConverter.convertLength(
                                            UnitSystem.METRIC,
                                            UnitSystem.IMPERIAL,
                                            accuracyMeter))));
                        break;
                }
            } else {
                text.append(getString(R.string.share_body_accuracy_unknown));
            }

            text.append('\n');

            if (location.hasAltitude()) {
                final String altString = LocaleHelper.formatAltitude(
                        activity, location,
                        unit);

                switch (unit) {
                    case METRIC:
                        text.append(
                                getString(R.string.share_body_altitude_meter,
                                    altString));
                        break;

                    case IMPERIAL:
                        text.append(
                                getString(R.string.share_body_altitude_feet,
                                    altString));
                        break;
                }
            } else {
                text.append(getString(R.string.share_body_altitude_unknown));
            }

            text.append('\n');
            text.append(getString(R.string.share_body_last_fix,
                        localeDateFormat.format(
                            new Date(location.getTime()))));
            text.append('\n');
            text.append('\n');
            text.append(getFreeText());
            message = text.toString();
        }

        return message.trim();
    }

    /**
     * Builds the 7-bit body: the same lines as the normal body minus altitude, with the ISO
     * timestamp. Every degree sign in the whole text, the free text included, becomes a 'd', so
     * 25°03' reads 25d03'. Other non-ASCII characters are left for updateSmsMode's ASCII check to
     * reject.
     */
    private String buildSms7BitBody() {
        final StringBuffer text = new StringBuffer();

        text.append(getString(R.string.share_7bit_location,
                    formatLocation(location).replace('\u00b0', 'd')));
        text.append('\n');

        if (location.hasAccuracy()) {
            final double accuracyMeter = location.getAccuracy();

            switch (Settings.getDistanceUnit(getActivity())) {
                case METRIC:
                    text.append(getString(R.string.share_7bit_accuracy_meter,
                            Math.round(accuracyMeter)));
                    break;

                case IMPERIAL:
                    text.append(
                            getString(R.string.share_7bit_accuracy_feet,
                                Math.round(
                                    unitConverter.convertLength(
                                        UnitSystem.METRIC,
                                        UnitSystem.IMPERIAL,
                                        accuracyMeter))));
                    break;
            }
        } else {
            text.append(getString(R.string.share_7bit_accuracy_unknown));
        }

        text.append('\n');
        text.append(getString(R.string.share_7bit_last_fix,
                    isoDateFormat.format(new Date(location.getTime()))));
        text.append('\n');
        text.append('\n');
        text.append(getFreeText());

        return text.toString().replace('\u00b0', 'd');
    }

    /**
     * Used only by the calculateSmsLength fallback. On its first exception, canDivideSms is
     * cleared for good and the hint and 7-bit box are hidden. Unchecking the box fires
     * onRestrictChanged, which stores the off state and refreshes. On failure it returns an empty
     * list, which callers read as a count of 0.
     */
    private ArrayList<String> divideSmsMessage(String content) {
        if (canDivideSms) {
            try {
                return SmsManager.getDefault().divideMessage(content);
            } catch (Exception e) {
                Log.e("Share", "Failed to divide message.", e);
                canDivideSms = false;
                hintView.setVisibility(View.GONE);
                restrictCheckBox.setChecked(false);
                restrictCheckBox.setVisibility(View.GONE);
            }
        }

        return new ArrayList<String>();
    }

    /**
     * Sets the initial value before attaching the watcher, so restoring a saved value triggers no
     * refresh; after that, every edit rebuilds the preview. A null value leaves the field empty.
     */
    private EditText bindEditText(int id, String value) {
        final EditText view = rootView.findViewById(id);

        view.setText(value);
        view.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                refreshPreview();
            }
        });

        return view;
    }

    /**
     * Selecting all lets the next typed character replace the number. setText also reaches the
     * recipient watcher, which saves the number in Settings and refreshes the preview.
     */
    private void setRecipient(String recipient) {
        recipientView.setText(recipient);
        recipientView.selectAll();
    }

    /**
     * Returns the message text, or an empty string when it is null or empty, so callers can append
     * the result directly.
     */
    private String getFreeText() {
        String freeText;

        if ((messageView.getText() == null) ||
                (messageView.getText().length() <= 0)) {
            freeText = "";
        } else {
            freeText = messageView.getText().toString();
        }

        return freeText;
    }

    /**
     * Without READ_CONTACTS it only requests the permission with REQUEST_READ_CONTACTS, and
     * onRequestPermissionsResult then opens the picker. With the permission, the system contact
     * picker answers through onActivityResult as REQUEST_PICK_CONTACT. A detached fragment does
     * nothing.
     */
    private void pickContact(View view) {
        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED) {
            requestPermissions(
                    new String[] {
                        Manifest.permission.READ_CONTACTS
                    },
                    REQUEST_READ_CONTACTS);
        } else {
            startActivityForResult(
                    new Intent(Intent.ACTION_PICK,
                        ContactsContract.Contacts.CONTENT_URI),
                    REQUEST_PICK_CONTACT);
        }
    }

    /**
     * Reads the number from the row's ccontNo view, which the SimpleAdapter in onLoadFinished
     * filled from the Phone key.
     */
    private void onContactPicked(AdapterView<?> parent, View view,
            int position, long id) {
        final TextView textView = view.findViewById(R.id.ccontNo);

        setRecipient(textView.getText().toString());
    }

    /**
     * Offers the fire department names in the distance order built in onStart; the choice comes
     * back to onActivityResult as REQUEST_FIRE_DEPARTMENT with the picked position.
     */
    private void onFireDepartmentsClicked(View view) {
        ItemPickerDialogFragment.show(getParentFragmentManager(), this,
                REQUEST_FIRE_DEPARTMENT,
                getString(R.string.share_fire_department_title),
                fireDepartmentNames, 0);
    }

    private void onSendClicked(View view) {
        send();
    }

    /**
     * Stores the SOS choice so onCreateView restores it, then rebuilds the preview, which switches
     * between the free text view and the SOS fields.
     */
    private void onSosChanged(CompoundButton v, boolean isChecked) {
        Settings.setSendSos(getActivity(), isChecked);
        refreshPreview();
    }

    private void setTimeToNow(View view) {
        timeField.setText(shortDateFormat.format(new Date()));
    }

    /**
     * Both time buttons write to timeField, whose watcher rebuilds the preview.
     */
    private void setTimeToLastFix(View view) {
        timeField.setText(shortDateFormat.format(location.getTime()));
    }

    /**
     * Orders entries by distance, ascending; the own county's distance of 0 puts it first.
     */
    private class DistanceComparator implements Comparator<DistanceEntry> {
        @Override
        public int compare(DistanceEntry a, DistanceEntry b) {
            return Double.compare(a.distance, b.distance);
        }
    }

    /**
     * Stores 7-bit mode for the next onCreateView and rebuilds the preview with the matching body.
     */
    private void onRestrictChanged(CompoundButton v, boolean isChecked) {
        Settings.setSms7BitMode(getActivity(), isChecked);
        refreshPreview();
    }

    /**
     * Reads what newInstance stored. inTaiwan must be known before onCreateView, which uses it to
     * choose the spinner entries and the fire department button's visibility.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        method =
                (ShareMethod) getArguments().getSerializable("method");
        location = getArguments().getParcelable("location");
        inTaiwan = LocaleHelper.isInTaiwan(location);
    }

    /**
     * Each phone row becomes one entry, so a contact with two numbers appears twice. Contacts
     * whose HAS_PHONE_NUMBER is 0 are skipped without a phone query. The cursor is the loader's:
     * it may come again, so it is read from the start and left open.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Cleared first, so a reload replaces the list the adapter shows instead of adding to it.
        contacts.clear();
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            final String name = data.getString(
                    data.getColumnIndex(
                        ContactsContract.Contacts.DISPLAY_NAME));
            final String contactId = data.getString(
                    data.getColumnIndex(ContactsContract.Contacts._ID));

            // HAS_PHONE_NUMBER is read as a string and parsed; the phone query then selects rows
            // by the contact id joined into the selection text.
            if (Integer.parseInt(data.getString(data.getColumnIndex(
                    ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                final Cursor phoneData =
                        getContext().getContentResolver().query(
                                ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                null,
                                (ContactsContract.CommonDataKinds.Phone.CONTACT_ID +
                                    " = " + contactId),
                                null,
                                null);

                while (phoneData.moveToNext()) {
                    final String phoneNumber = phoneData.getString(
                            phoneData.getColumnIndex(
                                ContactsContract.CommonDataKinds.Phone.NUMBER));
                    final Map<String, String> contact = new HashMap<>();

                    contact.put("Name", name);
                    contact.put("Phone", phoneNumber);
                    contacts.add(contact);
                }

                phoneData.close();
            }
        }

        // Maps the Name and Phone keys onto the two views of each suggestion row; onContactPicked
        // later reads the number back from ccontNo.
        final SimpleAdapter adapter = new SimpleAdapter(
                getContext(),
                contacts,
                R.layout.view_autocomplete,
                new String[] {
                    "Name",
                    "Phone",
                },
                new int[] {
                    R.id.ccontName,
                    R.id.ccontNo,
                });

        recipientView.setAdapter(adapter);
        recipientView.setOnItemClickListener((parent, view, position, id) ->
                onContactPicked(parent, view, position, id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_share, container, false);
        smsOptionsView = rootView.findViewById(R.id.sms_options);
        recipientView = rootView.findViewById(R.id.recipient);
        // Restored before the watcher is added, so the restore triggers neither a save nor a
        // refresh. After that, each change is saved in afterTextChanged and the preview is
        // rebuilt, which also re-checks whether SMS sending is allowed.
        recipientView.setText(Settings.getShareRecipient(getActivity()));
        recipientView.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                Settings.setShareRecipient(getActivity(), s.toString());
                refreshPreview();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            }
        });

        final Button contactsButton =
                rootView.findViewById(R.id.contacts);

        contactsButton.setOnClickListener((view) ->
                pickContact(view));

        fireDepartmentsButton =
                rootView.findViewById(R.id.fire_departments);
        fireDepartmentsButton.setVisibility(inTaiwan ? View.VISIBLE : View.GONE);

        geoFormatTitle = rootView.findViewById(R.id.geo_format_title);
        geoFormatSpinner = rootView.findViewById(R.id.geo_format);
        geoFormatSpinner.setAdapter(
                new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item,
                    getResources().getStringArray(
                        R.array.geo_format_entries)));
        // The initial selection is the enum index of the saved format, the same mapping
        // geoFormatListener uses.
        geoFormatSpinner.setSelection(
                Arrays.asList(CoordinateDisplayFormat.values()).indexOf(
                    Settings.getShareGeoFormat(getActivity())));
        geoFormatSpinner.setOnItemSelectedListener(geoFormatListener);

        // The entry array depends on inTaiwan, and coordFormatListener interprets positions to
        // match.
        final String[] coordFormats = getResources().getStringArray(
                inTaiwan
                    ? R.array.share_taiwan_coord_format_entries
                    : R.array.share_coord_format_entries);

        coordFormatSpinner = rootView.findViewById(R.id.coord_format);
        coordFormatSpinner.setAdapter(
                new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_spinner_dropdown_item,
                    coordFormats));

        final MapCoordinateSystem shareCoordFormat =
                Settings.getShareCoordFormat(getActivity());

        // In Taiwan, the saved system's enum index is the position. Elsewhere only GMAP_URL maps
        // to position 1; every other saved system shows position 0, and the stored setting itself
        // is not rewritten here.
        if (inTaiwan) {
            coordFormatSpinner.setSelection(
                    Arrays.asList(MapCoordinateSystem.values()).indexOf(
                        shareCoordFormat));
        } else {
            switch (shareCoordFormat) {
                case GMAP_URL:
                    coordFormatSpinner.setSelection(1);
                    break;

                default:
                case WGS84_GEO:
                    coordFormatSpinner.setSelection(0);
                    break;
            }
        }

        coordFormatSpinner.setOnItemSelectedListener(coordFormatListener);

        sosCheckBox = rootView.findViewById(R.id.send_sos);
        // Set before the listener is attached, so restoring the saved state neither stores it
        // again nor refreshes.
        sosCheckBox.setChecked(Settings.isSendSosEnabled(getActivity()));
        sosCheckBox.setOnCheckedChangeListener((v, isChecked) ->
                onSosChanged(v, isChecked));
        freeTextView = rootView.findViewById(R.id.free_text);
        messageView = bindEditText(R.id.message,
                Settings.getShareCustomText(getActivity()));

        sosFieldsView = rootView.findViewById(R.id.gavin_tsai);

        // SOS fields saved after the last successful send; optString gives an empty string for a
        // missing key.
        final JSONObject payload =
                Settings.getShareTasiPayload(getActivity());

        // Left empty here; onStart fills it with the fix time.
        timeField = bindEditText(R.id.time, null);

        final Button nowButton = rootView.findViewById(R.id.now);

        nowButton.setOnClickListener((view) ->
                setTimeToNow(view));

        final Button timeButton = rootView.findViewById(R.id.coord_time);

        timeButton.setOnClickListener((view) ->
                setTimeToLastFix(view));

        fromField = bindEditText(R.id.from,
                payload.optString("from"));
        whoField = bindEditText(R.id.who,
                payload.optString("who"));
        whatField = bindEditText(R.id.what,
                payload.optString("what"));
        radioField = bindEditText(R.id.radio,
                payload.optString("radio"));

        restrictCheckBox = rootView.findViewById(R.id.restrict);
        restrictCheckBox.setChecked(
                Settings.isSms7BitMode(getActivity()));
        restrictCheckBox.setOnCheckedChangeListener((v, isChecked) ->
                onRestrictChanged(v, isChecked));
        // hintView and restrictCheckBox must be bound before the calculateSmsLength probe below,
        // because a failing probe can fall through to divideSmsMessage, which hides and unchecks
        // them.
        hintView = rootView.findViewById(R.id.hint);

        // The preview and send button live in the host activity's bottom sheet and fab, not in
        // this fragment's layout, so the activity's layout must provide those ids.
        final View bottomSheet = getActivity().findViewById(R.id.bottom_sheet);

        previewView = bottomSheet.findViewById(R.id.preview);
        CopyTextHelper.setCopyOnClick(getContext(),
                previewView, R.string.share_preview);

        sendButton = getActivity().findViewById(R.id.fab);
        // Disabled until the first refreshPreview decides its state.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener((view) ->
                onSendClicked(view));

        // Call these method once to force initializing its try/catch
        // caches.
        calculateSmsLength("whatever", true);

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Switches between SMS and share mode without rebuilding views; refreshPreview uses the bound
     * views, so this must be called after onCreateView.
     */
    public void setMethod(ShareMethod newMethod) {
        method = newMethod;
        refreshPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The current permission state is checked rather than grantResults. With access, code 1
        // starts loader 1, whose onCreateLoader queries all contacts and feeds onLoadFinished. A
        // refusal answering code 1 turns further contact requests off through Settings.
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    getActivity().getSupportLoaderManager().initLoader(
                            1, null, this);
                    break;

                // pickContact asks with this code, so once access is granted the picker opens
                // without a second tap.
                case REQUEST_READ_CONTACTS:
                    startActivityForResult(
                            new Intent(Intent.ACTION_PICK,
                                ContactsContract.Contacts.CONTENT_URI),
                                REQUEST_PICK_CONTACT);
                    break;
            }
        } else if (requestCode == 1) {
            Settings.disableContactsRequest(getContext());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Rebuilds the preview so the hint and send button match the current fields whenever the
        // fragment resumes, for example after returning from the messaging app or chooser.
        refreshPreview();
        recipientView.requestFocus();
    }

    @Override
    public void onStart() {
        super.onStart();

        final FragmentActivity activity = getActivity();

        // Resets the time field to the fix time on every start, replacing earlier edits; its
        // watcher rebuilds the preview.
        timeField.setText(shortDateFormat.format(location.getTime()));

        // Each county gets its distance in metres from the fix to the county's city.getLocation()
        // point, except the county containing the fix, which gets 0 and so sorts first.
        final CityPhoneNumber[] numbers = ContactPhones.COUNTY_PHONES;

        fireDepartmentNames = new String[numbers.length];
        fireDepartmentPhones = new String[numbers.length];

        final DistanceEntry[] list = new DistanceEntry[numbers.length];
        final TaiwanCity myCounty = CountyLocator.findCounty(
                activity, location);

        for (int i = 0; i < ContactPhones.COUNTY_PHONES.length; i++) {
            final CityPhoneNumber county = ContactPhones.COUNTY_PHONES[i];
            final TaiwanCity city = county.getCity();
            final double distance;

            if (myCounty == city) {
                distance = 0;
            } else {
                final Location remote = new Location("");

                remote.setLatitude(city.getLocation().latitude);
                remote.setLongitude(city.getLocation().longitude);
                distance = remote.distanceTo(location);
            }

            list[i] = new DistanceEntry(county, distance);
        }

        // Arrays.sort on objects is stable, so counties at equal distance keep their COUNTY_PHONES
        // order.
        Arrays.sort(list, new DistanceComparator());

        for (int i = 0; i < list.length; i++) {
            final CityPhoneNumber number = list[i].place;
            final String phoneNumber = number.getPhone();

            // The picker label is the city name, a space, then the number in parentheses; the bare
            // number goes into the parallel phones array at the same index.
            fireDepartmentNames[i] =
                number.getCity().getName(activity) + " " +
                "(" + phoneNumber + ")";
            fireDepartmentPhones[i] = phoneNumber;
        }

        // Attached only here, after the arrays it shows have been filled.
        fireDepartmentsButton.setOnClickListener((view) ->
                onFireDepartmentsClicked(view));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries every contact with all columns; onLoadFinished then runs a separate phone query
        // for each contact.
        return new CursorLoader(
                getContext(),
                    ContactsContract.Contacts.CONTENT_URI,
                    null,
                    null,
                    null,
                    null);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final FragmentActivity activity = getActivity();

        if (activity == null) {
            return;
        }

        switch (requestCode) {
            case REQUEST_SEND_SMS:
            case REQUEST_SHARE:
                // A successful send stores the custom text and SOS fields, which onCreateView
                // restores next time, then finishes the activity; a cancelled send changes
                // nothing.
                if (resultCode == Activity.RESULT_OK) {
                    Settings.setShareCustomText(getActivity(),
                            messageView.getText().toString());
                    Settings.setShareTasiPayload(getActivity(),
                            fromField.getText().toString(),
                            whoField.getText().toString(),
                            whatField.getText().toString(),
                            radioField.getText().toString());

                    activity.finish();
                }

                break;

            case REQUEST_PICK_CONTACT:
                if (resultCode == Activity.RESULT_OK) {
                    final String[] phones =
                            ContactPhones.getContactPhones(
                                activity, data.getData());

                    // One number fills the recipient directly, several open
                    // NumberChooserDialogFragment, and none shows a warning.
                    if (phones.length == 1) {
                        setRecipient(phones[0]);
                    } else if (phones.length > 1) {
                        NumberChooserDialogFragment.show(
                                getParentFragmentManager(),
                                ShareFragment.this,
                                phones);
                    } else {
                        WarningDialogFragment.show(activity, null,
                                getString(R.string.share_no_phone_number_message));
                    }
                }

                break;

            case REQUEST_FIRE_DEPARTMENT:
                if (resultCode == Activity.RESULT_OK) {
                    final int position = data.getIntExtra(
                            ItemPickerDialogFragment.EXTRA_POSITION, -1);

                    // -1 is the default when the extra is missing, so that case is skipped.
                    if (position != -1) {
                        final String number = fireDepartmentPhones[position];

                        setRecipient(number);
                        // Also turns SOS mode on; the checkbox listener stores the choice and
                        // rebuilds the preview.
                        sosCheckBox.setChecked(true);
                    }
                }

                break;

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }
}
