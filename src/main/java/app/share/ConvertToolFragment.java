/*
 * Lets the user type a coordinate in one of several input formats and reports its conversion to a
 * listener. onCreateView builds four input pages: geographic degrees, minutes and seconds, TM2
 * easting and northing, radio grid, and Taipower string. It binds each EditText to a preference
 * key so its text is restored and saved, and it maps every CoordinateFormat to its page's input
 * list. Each text change saves the text and calls updateConversion with the current format.
 * setFormat, run from onResume, moves the pager to that format's page and reruns the conversion.
 */
package app.share;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.adapters.InputPagerAdapter;
import app.audio.CoordinateConverter;
import app.audio.TaipowerParser;
import app.dialogs.HelpDialogFragment;
import app.geo.CoordinateFormat;
import app.geo.Datum;
import app.geo.GeoCoordinate;
import app.geo.PlanarCoordinate;

import com.ubiris.twdcompass.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.evvirel.twdcompass.SettingsActivity;
import org.evvirel.twdcompass.view.CustomViewPager;

public class ConvertToolFragment extends BaseCompassFragment {

    /**
     * Set in onCreate, before onCreateView, because bindInput's InputWatcher reads saved text from
     * it and writes edits back to it.
     */
    private SharedPreferences prefs;
    /**
     * Current input format; it picks the pager page, the list that clearInputs empties and the
     * branch that updateConversion converts.
     */
    private CoordinateFormat format;
    private ConversionListener listener;
    /**
     * Last successful conversion. A later failed parse leaves it unchanged, but the listener is
     * then given null instead.
     */
    private CoordinateConverter.ConversionResult conversionResult;

    // Layout stuff
    private CustomViewPager pager;

    /**
     * Two formats that share a page map to the same list object, so looking up either datum gives
     * the same fields.
     */
    private Map<CoordinateFormat, List<EditText>> formatInputs = new TreeMap<CoordinateFormat, List<EditText>>();

    private TextView geoHint;
    private TextView tm2Hint;

    private TextView geoWarning;
    private TextView tm2Warning;
    private TextView radioWarning;
    private TextView taipowerWarning;

    private EditText latDegInput;
    private EditText latMinInput;
    private EditText latSecInput;
    private EditText lonDegInput;
    private EditText lonMinInput;
    private EditText lonSecInput;
    private EditText eastingInput;
    private EditText northingInput;
    private EditText radioEastingInput;
    private EditText radioNorthingInput;
    private EditText radioValueInput;
    private EditText taipowerInput;

    /**
     * Updates the conversion result if conversion is successful.
     *
     * @param format the format that should be converted.
     * @return true if conversion was successful.
     */
    private boolean updateConversion(CoordinateFormat format) {
        // Becomes false when the selected format's parser returns null or the format matches no
        // case.
        boolean valid = true;

        // All four parsers run whatever the format, so the warning view on every page is refreshed
        // on each call, not only the visible one.
        GeoCoordinate coordinateWgs84 = parseWgs84();
        PlanarCoordinate coordinateTm2 = parseTm2();
        PlanarCoordinate coordinateRadio = parseRadio();
        PlanarCoordinate coordinateTaipower = parseTaipower();
        switch (format) {
            // Both geographic formats read the same parsed geo inputs; only the hint text and the
            // datum passed to the converter differ.
            case WGS84GEO:
                geoHint.setText(R.string.convert_tool_wgs84_geo_hint);
                if (coordinateWgs84 != null) {
                    conversionResult = CoordinateConverter.convertToDatum(Datum.WGS84, coordinateWgs84);
                } else {
                    valid = false;
                }
                break;
            case TWD67GEO:
                geoHint.setText(R.string.convert_tool_twd67_geo_hint);
                if (coordinateWgs84 != null) {
                    conversionResult = CoordinateConverter.convertToDatum(Datum.TWD67, coordinateWgs84);
                } else {
                    valid = false;
                }
                break;
            case TWD97TM2:
                tm2Hint.setText(R.string.convert_tool_twd97_tm2_hint);
                if (coordinateTm2 != null) {
                    conversionResult = CoordinateConverter.convertToTm2(Datum.TWD97, coordinateTm2);
                } else {
                    valid = false;
                }
                break;
            case TWD67TM2:
                tm2Hint.setText(R.string.convert_tool_twd67_tm2_hint);
                if (coordinateTm2 != null) {
                    conversionResult = CoordinateConverter.convertToTm2(Datum.TWD67, coordinateTm2);
                } else {
                    valid = false;
                }
                break;
            // The radio formats set no hint, since the radio page has no hint view bound in
            // onCreateView.
            case TWD97RADIO:
                if (coordinateRadio != null) {
                    conversionResult = CoordinateConverter.convertToTm2(Datum.TWD97, coordinateRadio);
                } else {
                    valid = false;
                }
                break;
            case TWD67RADIO:
                if (coordinateRadio != null) {
                    conversionResult = CoordinateConverter.convertToTm2(Datum.TWD67, coordinateRadio);
                } else {
                    valid = false;
                }
                break;
            case TAIPOWER:
                if (coordinateTaipower != null) {
                    // A Taipower coordinate is converted as a TWD67 TM2 coordinate.
                    conversionResult = CoordinateConverter.convertToTm2(Datum.TWD67, coordinateTaipower);
                } else {
                    valid = false;
                }
                break;
            default:
                valid = false;
                break;
        }

        if (listener != null) {
            // The listener sees null on failure, never the stale conversionResult, and it is
            // called even when nothing converted.
            listener.onConversionChanged(format, valid ? conversionResult : null);
        }

        return valid;
    }

    /**
     * Updates the input format and shows the page.
     */
    private void showFormatPage() {
        // These page indexes must match the order in which onCreateView adds pages: geo 0, TM2 1, radio 2,
        // Taipower 3.
        switch (format) {
            case WGS84GEO:
            case TWD67GEO:
                pager.setCurrentItem(0);
                break;
            case TWD97TM2:
            case TWD67TM2:
                pager.setCurrentItem(1);
                break;
            case TWD97RADIO:
            case TWD67RADIO:
                pager.setCurrentItem(2);
                break;
            case TAIPOWER:
                pager.setCurrentItem(3);
                break;
            default:
                break;
        }
        // Reconverts after switching pages so the listener gets a result, or null, for the newly
        // selected format.
        updateConversion(format);
    }

    /**
     * Clears all input text.
     */
    private void clearInputs() {
        // Setting each field to null makes its InputWatcher fire, which saves an empty string and
        // reconverts once per field. For the geo formats this clears the one list shared by WGS84
        // and TWD67.
        for (EditText input : formatInputs.get(format)) {
            input.setText(null);
        }
    }

    /**
     * Returns true if any one of edit texts are empty.
     */
    private boolean anyEmpty(EditText... editTexts) {
        // Stops at the first field whose text has length zero. Text of only spaces counts as
        // filled, and a call with no fields returns false.
        for (EditText editText : editTexts) {
            if (editText.getText().toString().length() > 0) {
                continue;
            }
            return true;
        }
        return false;
    }

    private EditText bindInput(List<EditText> inputList, View layout, int id, String key) {
        // The text is restored before the listener is attached, so restoring saved input does not
        // trigger a save or a conversion while onCreateView is still building views.
        EditText input = (EditText) findView(layout, id);
        // The preference key is the class name plus the given suffix, for example the class name
        // followed by ".latDeg". Each suffix must stay unique so fields do not overwrite each
        // other's saved text.
        new InputWatcher(getClass().getName() + "." + key).restoreAndWatch(input);
        inputList.add(input);
        return input;
    }

    /**
     * Tries to get a valid WGS84 geo coordinate.
     */
    private GeoCoordinate parseWgs84() {
        double lat;
        double lon;
        // Only the degree fields are required; empty minute and second fields count as zero
        // through parseDoubleOrZero.
        if (anyEmpty(this.latDegInput, this.lonDegInput)) {
            this.geoWarning.setText(R.string.convert_tool_input_incomplete);
            return null;
        }
        // allNumeric skips empty fields, so this check applies only to the fields that have text.
        if (!allNumeric(this.latDegInput, this.latMinInput, this.latSecInput,
                this.lonDegInput, this.lonMinInput, this.lonSecInput)) {
            this.geoWarning.setText(R.string.convert_tool_input_invalid);
            return null;
        }
        try {
            double latSec = parseDoubleOrZero(this.latSecInput);
            double latMin = parseDoubleOrZero(this.latMinInput);
            double latDeg = parseDoubleOrZero(this.latDegInput);
            double lonSec = parseDoubleOrZero(this.lonSecInput);
            double lonMin = parseDoubleOrZero(this.lonMinInput);
            double lonDeg = parseDoubleOrZero(this.lonDegInput);
            // Seconds are folded into minutes and then into degrees. For example, 23° 30' 36"
            // gives (36 / 60 + 30) / 60 = 0.51, then plus 23 = 23.51.
            lat = ((latSec / 60.0d) + latMin) / 60.0d;
            lat += latDeg;
            lon = ((lonSec / 60.0d) + lonMin) / 60.0d;
            lon += lonDeg;
        } catch (NumberFormatException e) {
            this.geoWarning.setText(R.string.convert_tool_input_invalid);
            return null;
        }
        // The bounds are inclusive: latitude 21 to 26 and longitude 120 to 122. Anything outside
        // returns null with the out-of-range warning.
        if (lat < 21.0d || lat > 26.0d || lon < 120.0d || lon > 122.0d) {
            this.geoWarning.setText(R.string.convert_tool_input_out_of_range);
            return null;
        }
        this.geoWarning.setText(null);
        return new GeoCoordinate(lat, lon);
    }

    public static ConvertToolFragment newInstance(CoordinateFormat coordinateFormat) {
        Bundle args = new Bundle();
        // The "format" key must match the one onCreate reads.
        args.putSerializable("format", coordinateFormat);
        ConvertToolFragment f = new ConvertToolFragment();
        f.setArguments(args);
        return f;
    }

    private double parseDoubleOrZero(EditText editText) {
        // An empty field yields 0.0. Otherwise Double.parseDouble is used, which also accepts
        // forms such as exponents and surrounding whitespace.
        return !anyEmpty(editText) ? Double.parseDouble(editText.getText().toString()) : 0.0d;
    }

    /**
     * Returns false at the first non-empty field that Double.parseDouble rejects. Empty fields
     * always pass.
     */
    private boolean allNumeric(EditText... editTexts) {
        for (EditText editText : editTexts) {
            try {
                String string = editText.getText().toString();
                if (string.length() > 0) {
                    Double.parseDouble(string);
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }

    /**
     * Tries to get a valid RADIO coordinate.
     */
    private PlanarCoordinate parseRadio() {
        // All three radio fields are required, unlike the geo page, where minutes and seconds may
        // be empty.
        if (anyEmpty(radioEastingInput, radioNorthingInput, radioValueInput)) {
            radioWarning.setText(R.string.convert_tool_input_incomplete);
            return null;
        }
        if (!allNumeric(radioEastingInput, radioNorthingInput, radioValueInput)) {
            radioWarning.setText(R.string.convert_tool_input_invalid);
            return null;
        }
        String radioValue = radioValueInput.getText().toString();
        int digitCount = radioValue.length();
        // The length is counted in characters, so a value such as "12.456" passes here and
        // allNumeric but fails later in Integer.parseInt.
        if (digitCount != 6 && digitCount != 8 && digitCount != 10) {
            radioWarning.setText(R.string.convert_tool_input_radio_invalid);
            return null;
        }
        try {
            // The easting and northing fields are in units of 100000 m, and the radio value adds
            // the finer part below that.
            double easting = parseDoubleOrZero(radioEastingInput) * 100000;
            double northing = parseDoubleOrZero(radioNorthingInput) * 100000;
            // The value splits into equal easting and northing halves, scaled to metres by
            // precision. For example, easting 2, northing 26 and value "123456" give 200000 + 123
            // × 100 = 212300 and 2600000 + 456 × 100 = 2645600.
            switch (digitCount) {
                case 6:
                    easting += Integer.parseInt(radioValue.substring(0, 3)) * 100;
                    northing += Integer.parseInt(radioValue.substring(3)) * 100;
                    break;
                case 8:
                    easting += Integer.parseInt(radioValue.substring(0, 4)) * 10;
                    northing += Integer.parseInt(radioValue.substring(4)) * 10;
                    break;
                case 10:
                    easting += Integer.parseInt(radioValue.substring(0, 5));
                    northing += Integer.parseInt(radioValue.substring(5));
                    break;
            }
            // These are the same inclusive metre bounds that parseTm2 uses.
            if (easting < 140000 || easting > 360000 ||
                    northing < 2300000 || northing > 2900000) {
                radioWarning.setText(R.string.convert_tool_input_out_of_range);
                return null;
            }
            radioWarning.setText(null);
            return new PlanarCoordinate(easting, northing);
        } catch (NumberFormatException e) {
        }
        // Reached only when Integer.parseInt throws on a half of the radio value, for example one
        // that contains a decimal point.
        radioWarning.setText(R.string.convert_tool_input_invalid);
        return null;
    }

    /**
     * Tries to get a valid TM2 coordinate.
     */
    private PlanarCoordinate parseTm2() {
        // Both fields are required and read as metres; the range check below is inclusive.
        if (anyEmpty(eastingInput, northingInput)) {
            tm2Warning.setText(R.string.convert_tool_input_incomplete);
            return null;
        }
        if (!allNumeric(eastingInput, northingInput)) {
            tm2Warning.setText(R.string.convert_tool_input_invalid);
            return null;
        }
        try {
            double easting = parseDoubleOrZero(eastingInput);
            double northing = parseDoubleOrZero(northingInput);
            if (easting < 140000 || easting > 360000 ||
                    northing < 2300000 || northing > 2900000) {
                tm2Warning.setText(R.string.convert_tool_input_out_of_range);
                return null;
            }
            tm2Warning.setText(null);
            return new PlanarCoordinate(easting, northing);
        } catch (NumberFormatException e) {
        }
        // Reached only if parsing throws after allNumeric has passed.
        tm2Warning.setText(R.string.convert_tool_input_invalid);
        return null;
    }

    /**
     * Tries to get a valid Taipower TM2 coordinate.
     */
    private PlanarCoordinate parseTaipower() {
        if (anyEmpty(taipowerInput)) {
            taipowerWarning.setText(R.string.convert_tool_input_incomplete);
            return null;
        }
        // The text is trimmed and upper-cased before parsing. TaipowerParser returns null for
        // invalid text, otherwise an array of easting at index 0 and northing at index 1. No range
        // check is applied here.
        String input = taipowerInput.getText().toString().trim().toUpperCase();
        double[] eastingNorthing = TaipowerParser.parse(input);
        if (eastingNorthing == null) {
            taipowerWarning.setText(R.string.convert_tool_input_invalid);
            return null;
        }
        taipowerWarning.setText(null);
        return new PlanarCoordinate(eastingNorthing[0], eastingNorthing[1]);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // format comes from the "format" argument and is used by onResume through setFormat.
        format = (CoordinateFormat) getArguments().getSerializable("format");
        // Must be set here because onCreateView, which runs after onCreate, restores every input
        // from these preferences.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.tool, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without this, onCreateOptionsMenu is not called and the about, clear and setting items
        // never appear.
        setHasOptionsMenu(true);
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_convert_tool, container, false);

        // Map the fragment to different input formats
        List<View> pages = new ArrayList<View>();

        // WGS84/TWD67 page
        View geoLayout = inflater.inflate(R.layout.include_geo_input, root, false);
        pages.add(geoLayout);
        List<EditText> geoInputs = new ArrayList<EditText>();
        // Both geo formats share one list, so clearing either one clears the same six fields.
        formatInputs.put(CoordinateFormat.WGS84GEO, geoInputs);
        formatInputs.put(CoordinateFormat.TWD67GEO, geoInputs);
        // The geo and TM2 hints are rewritten by updateConversion to match the selected datum.
        geoHint = (TextView) findView(geoLayout, R.id.hint);
        latDegInput = bindInput(geoInputs, geoLayout, R.id.lat_deg, "latDeg");
        latMinInput = bindInput(geoInputs, geoLayout, R.id.lat_min, "latMin");
        latSecInput = bindInput(geoInputs, geoLayout, R.id.lat_sec, "latSec");
        lonDegInput = bindInput(geoInputs, geoLayout, R.id.lon_deg, "lonDeg");
        lonMinInput = bindInput(geoInputs, geoLayout, R.id.lon_min, "lonMin");
        lonSecInput = bindInput(geoInputs, geoLayout, R.id.lon_sec, "lonSec");
        geoWarning = (TextView) findView(geoLayout, R.id.warning);

        // TWD97/TWD67 page
        View tm2Layout = inflater.inflate(R.layout.include_tm2_input, root, false);
        pages.add(tm2Layout);
        List<EditText> tm2Inputs = new ArrayList<EditText>();
        formatInputs.put(CoordinateFormat.TWD97TM2, tm2Inputs);
        formatInputs.put(CoordinateFormat.TWD67TM2, tm2Inputs);
        tm2Hint = (TextView) findView(tm2Layout, R.id.hint);
        eastingInput = bindInput(tm2Inputs, tm2Layout, R.id.easting, "easting");
        northingInput = bindInput(tm2Inputs, tm2Layout, R.id.northing, "northing");
        tm2Warning = (TextView) findView(tm2Layout, R.id.warning);

        // RADIO page
        View radioLayout = inflater.inflate(R.layout.include_radio_input, root, false);
        pages.add(radioLayout);
        List<EditText> radioInputs = new ArrayList<EditText>();
        formatInputs.put(CoordinateFormat.TWD97RADIO, radioInputs);
        formatInputs.put(CoordinateFormat.TWD67RADIO, radioInputs);
        // The radio page reuses the easting and northing view ids, but the lookup is scoped to
        // radioLayout and the keys differ, so these fields stay separate from the TM2 ones.
        radioEastingInput = bindInput(radioInputs, radioLayout, R.id.easting, "radioEasting");
        radioNorthingInput = bindInput(radioInputs, radioLayout, R.id.northing, "radioNorthing");
        radioValueInput = bindInput(radioInputs, radioLayout, R.id.radio_value, "radioValue");
        radioWarning = (TextView) findView(radioLayout, R.id.warning);

        // TAIPOWER page
        View taipowerLayout = inflater.inflate(R.layout.include_taipower_input, root, false);
        pages.add(taipowerLayout);
        List<EditText> taipowerInputs = new ArrayList<EditText>();
        formatInputs.put(CoordinateFormat.TAIPOWER, taipowerInputs);
        taipowerInput = bindInput(taipowerInputs, taipowerLayout, R.id.taipower, "taipower");
        taipowerWarning = (TextView) findView(taipowerLayout, R.id.warning);

        pager = (CustomViewPager) findView(root, R.id.pager);
        pager.setAdapter(new InputPagerAdapter(pages));
        // With swiping disabled, the page changes only through setFormat and showFormatPage.
        pager.setPagingEnabled(false);
        return root;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.about:
                HelpDialogFragment.show(getParentFragmentManager());
                return true;
            case R.id.clear:
                // Only the current format's page is cleared; saved text on the other pages is
                // kept.
                clearInputs();
                return true;
            case R.id.setting:
                startActivity(new Intent(getContext(), SettingsActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the stored format, which selects its page and sends a fresh conversion to the
        // listener each time the fragment resumes.
        setFormat(format);
    }

    public void setListener(ConversionListener listener) {
        // May be null; updateConversion skips notifying when it is.
        this.listener = listener;
    }

    /**
     * This needs the views from onCreateView, since showFormatPage uses the pager and the input and warning
     * views.
     */
    public void setFormat(CoordinateFormat format) {
        this.format = format;
        showFormatPage();
    }

    public interface ConversionListener {
        void onConversionChanged(CoordinateFormat format, CoordinateConverter.ConversionResult conversionResult);
    }

    /**
     * Observes user input.
     */
    private class InputWatcher implements TextWatcher {

        /**
         * A preference key built by bindInput; the same key is used both to restore and to save.
         */
        private String key;

        public InputWatcher(String key) {
            this.key = key;
        }

        public void restoreAndWatch(EditText editText) {
            // A missing key returns null, which leaves the field empty.
            editText.setText(prefs.getString(key, null));
            editText.addTextChangedListener(this);
        }

        @Override
        public void afterTextChanged(Editable s) {
            // The save is applied asynchronously. The conversion then uses the fragment's current
            // format, not the page this field belongs to.
            prefs.edit().putString(key, s.toString()).apply();
            updateConversion(format);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
