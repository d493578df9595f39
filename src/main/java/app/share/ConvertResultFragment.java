package app.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.ubiris.twdcompass.R;

import app.adapters.DatumSpinnerAdapter;
import app.adapters.InputPagerAdapter;
import app.audio.Coordinate;
import app.audio.CoordinateConverter;
import app.audio.CoordinateConverter.ConversionResult;
import app.audio.LocaleHelper;
import app.audio.ReportHelper;
import app.audio.WaypointHelper;
import app.dialogs.ItemPickerDialogFragment;
import app.dialogs.WarningDialogFragment;
import app.geo.Datum;
import app.geo.GeoCoordinate;
import app.geo.PlanarCoordinate;
import app.ui.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.evvirel.twdcompass.view.InlineViewPager;

/**
 * Shows one WGS84 location converted to geographic coordinates (WGS84, TWD67) and TM2 planar
 * coordinates (TWD97, TWD67). Each set is shown in a pager linked to a datum spinner, and the last
 * chosen datum is saved in Settings.
 */
public class ConvertResultFragment extends BaseCompassFragment {

    // Request code of the map selection dialog
    private static final int REQUEST_MAP_SELECTION = 2343;

    private View rootView;

    // WGS84 coordinates
    private Location location;
    private ConversionResult conversion;

    // Coordinate spinners
    private Spinner geoSpinner;
    private Spinner tm2Spinner;

    // Coordinate pager
    private InlineViewPager geoPager;
    private InlineViewPager tm2Pager;

    /**
     * Create geo coordinate view
     *
     * @param geoCoordinate Coordinates to display.
     * @return Coordinate view.
     */
    private View createGeoResultView(LayoutInflater inflater, ViewGroup root, GeoCoordinate geoCoordinate) {
        // Create coordinate
        Coordinate coordinate = new Coordinate(geoCoordinate.latitude, geoCoordinate.longitude);

        // Add view inside
        View view = inflater.inflate(R.layout.include_geo_result, root, false);

        // Decimal
        findTextView(view, R.id.lat_deg, R.string.latitude).setText(coordinate.getLatitudeDecimal());
        findTextView(view, R.id.lon_deg, R.string.longitude).setText(coordinate.getLongitudeDecimal());

        // Degree min
        findTextView(view, R.id.lat_deg_min, R.string.latitude).setText(coordinate.getLatitudeDegreesMinutesHemisphere(true));
        findTextView(view, R.id.lon_deg_min, R.string.longitude).setText(coordinate.getLongitudeDegreesMinutesHemisphere(true));

        // Degree min sec
        findTextView(view, R.id.lat_deg_min_sec, R.string.latitude).setText(coordinate.getLatitudeDmsHemisphere(true));
        findTextView(view, R.id.lon_deg_min_sec, R.string.longitude).setText(coordinate.getLongitudeDmsHemisphere(true));

        // Degree min sec fraction
        findTextView(view, R.id.lat_deg_min_sec_dec, R.string.latitude).setText(coordinate.getLatitudeDmsFractionHemisphere(true));
        findTextView(view, R.id.lon_deg_min_sec_dec, R.string.longitude).setText(coordinate.getLongitudeDmsFractionHemisphere(true));

        return view;
    }

    /**
     * Create TM2 coordinate view
     *
     * @param planarCoordinate Coordinate to display.
     * @return Coordinate view.
     */
    private View createTm2ResultView(LayoutInflater inflater, ViewGroup root, PlanarCoordinate planarCoordinate) {
        // Add view inside
        View view = inflater.inflate(R.layout.include_tm2_result, root, false);

        // Set values
        findTextView(view, R.id.easting, R.string.easting).setText(ReportHelper.formatCoordinate(planarCoordinate.easting));
        findTextView(view, R.id.northing, R.string.northing).setText(ReportHelper.formatCoordinate(planarCoordinate.northing));

        return view;
    }

    /**
     * Fragments are recreated through this no-arg constructor, so all input must come from the
     * arguments bundle.
     */
    public ConvertResultFragment() {
        // Required to be empty
    }

    /**
     * Add a waypoint to OruxMaps
     * @param context Context to access OruxMaps.
     */
    private void saveWaypoint(FragmentActivity context) {
        // The waypoint uses the original WGS84 location, not a converted datum.
        WaypointHelper.addWaypoint(context, location);
    }

    /**
     * Show map choices, or open location in map app when no waypoint app exists
     * @param context Context to open the map app.
     * @param view View to be clicked.
     */
    private void showMapChoices(FragmentActivity context, View view) {
        // The two picker items have positions 0 and 1. onActivityResult maps them to the waypoint and map
        // actions, so this order and those cases must change together.
        if (WaypointHelper.hasWaypointApp(context)) {
            // Show selections
            ItemPickerDialogFragment.show(getParentFragmentManager(), this, REQUEST_MAP_SELECTION, null,
                    new String[]{
                            getString(R.string.create_oruxmaps_waypoint),
                            getString(R.string.show_on_map_app)
                    }, 0);
        } else {
            // Open map app
            openInMapApp(context);
        }
    }

    /**
     * Create a new instance.
     *
     * @param location Location as WGS84 coordinate.
     * @return Initialized fragment.
     */
    public static ConvertResultFragment newInstance(Location location) {
        Bundle b = new Bundle();
        // The "location" key must match the key that onCreate reads back.
        b.putParcelable("location", location);
        ConvertResultFragment f = new ConvertResultFragment();
        f.setArguments(b);
        return f;
    }

    private void openInMapApp(FragmentActivity context) {
        // Build geo uri
        String geoUrl = LocaleHelper.buildMapUri(context, location, true);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(geoUrl));
        // If no app handles ACTION_VIEW for the geo URI, a warning is shown instead of letting the
        // exception escape.
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            WarningDialogFragment.show(context, null, getString(R.string.no_map_app));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetch arguments
        location = getArguments().getParcelable("location");
        // The conversion is computed once from the WGS84 location. onCreateView reads its wgs84, twd67,
        // twd97Tm2 and twd67Tm2 fields, so it must be set before onCreateView runs.
        conversion = CoordinateConverter.convertToDatum(
                Datum.WGS84,
                new GeoCoordinate(location.getLatitude(), location.getLongitude()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
       // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_convert_result, root, false);

        // Create geo coordinate datum spinner
        String[] geoDatumNames = getResources().getStringArray(R.array.convert_result_geo_datums);
        geoSpinner = (Spinner) findView(rootView, R.id.geo_spinner);
        geoSpinner.setAdapter(new DatumSpinnerAdapter(getActivity(), geoDatumNames));

        // Create geo coordinate list pager
        geoPager = (InlineViewPager) findView(rootView, R.id.geo_pager);
        // Pages are added in the order WGS84, then TWD67. This must match the order of
        // convert_result_geo_datums, because the spinner selection and the saved datum both use
        // the array index.
        List<View> geoViews = new ArrayList<>();
        geoViews.add(createGeoResultView(inflater, geoPager, conversion.wgs84));
        geoViews.add(createGeoResultView(inflater, geoPager, conversion.twd67));
        geoPager.setAdapter(new InputPagerAdapter(geoViews));
        // The saved datum is then selected by its index in the name array. indexOf gives -1 when
        // the saved name is not in the array.
        geoPager.linkSpinner(geoSpinner);

        // Select geo datum
        geoSpinner.setSelection(Arrays.asList(geoDatumNames).indexOf(Settings.getConvertGeoDatum(getActivity()).name()));

        // Handle geo coordinate pager changes
        geoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Not used
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Not used
            }

            // Datum.valueOf throws IllegalArgumentException unless each entry of
            // convert_result_geo_datums is exactly the name of a Datum constant. A page is stored
            // as geoDatumNames[position], so the page order must match the array order.
            @Override
            public void onPageSelected(int position) {
                // Remember geo datum
                Settings.setConvertGeoDatum(getActivity(), Datum.valueOf(geoDatumNames[position]));
            }
        });

        // Create TM2 coordinate datum spinner
        String[] tm2DatumNames = getResources().getStringArray(R.array.convert_result_tm2_datums);
        tm2Spinner = (Spinner) findView(rootView, R.id.tm2_spinner);
        tm2Spinner.setAdapter(new DatumSpinnerAdapter(getActivity(), tm2DatumNames));

        // Create TM2 coordinate list pager
        tm2Pager = (InlineViewPager) findView(rootView, R.id.tm2_pager);
        // Pages are added in the order TWD97, then TWD67. This must match the order of
        // convert_result_tm2_datums.
        List<View> tm2Views = new ArrayList<>();
        tm2Views.add(createTm2ResultView(inflater, tm2Pager, conversion.twd97Tm2));
        tm2Views.add(createTm2ResultView(inflater, tm2Pager, conversion.twd67Tm2));
        tm2Pager.setAdapter(new InputPagerAdapter(tm2Views));
        tm2Pager.linkSpinner(tm2Spinner);

        // Select tm2 datum
        tm2Spinner.setSelection(Arrays.asList(tm2DatumNames).indexOf(Settings.getConvertTm2Datum(getActivity()).name()));

        // Handle tm2 coordinate pager changes
        tm2Pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Not used
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Not used
            }

            // The same rule applies here: convert_result_tm2_datums entries must be Datum constant
            // names, in the same order as the TM2 pages.
            @Override
            public void onPageSelected(int position) {
                // Remember tm2 datum
                Settings.setConvertTm2Datum(getActivity(), Datum.valueOf(tm2DatumNames[position]));
            }
        });

        // Handle FAB
        FragmentActivity context = getActivity();
        context.findViewById(R.id.fab).setOnClickListener(v -> showMapChoices(context, v));

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Show hint
        Activity activity = getActivity();
        if (activity != null) {
            Snackbar
                    .make(activity.findViewById(android.R.id.content), R.string.convert_result_hint, Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_MAP_SELECTION:
                FragmentActivity context = getActivity();
                // The action is skipped if the dialog was cancelled or the fragment no longer has
                // an activity.
                if (resultCode == Activity.RESULT_OK && context != null) {
                    // A missing position defaults to -1 and falls through to the no-op case.
                    switch (data.getIntExtra(ItemPickerDialogFragment.EXTRA_POSITION, -1)) {
                        case 0:
                            // Add waypoint
                            saveWaypoint(context);
                            break;
                        case 1:
                            // Open in map app
                            openInMapApp(context);
                            break;
                        default:
                            // Do nothing.
                    }
                }
                break;
            default:
                // Do nothing
        }
        // The superclass still receives every result, including the ones handled here.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
