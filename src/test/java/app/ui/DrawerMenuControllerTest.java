/*
 * Checks which navigation drawer entries the compass screen shows as a store and another app
 * appear in the package manager, and what those entries start. visibleEntries builds a new screen
 * each time, so package manager changes made before it take effect at creation. shownEntries only
 * re-reads the current drawer, and is used after a pause and resume. Entries are reported by
 * resource name in the order of the entries array, so each expected list follows that order.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.Menu;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.ubiris.twdcompass.R;

import org.evvirel.twdcompass.CompassActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DrawerMenuControllerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * This order fixes the order of every list compared below.
     */
    private final int[] entries = {R.id.nav_compass, R.id.nav_convert_tool, R.id.nav_twmtcast,
            R.id.nav_trip_weather, R.id.nav_install_twmtcast, R.id.nav_map_manager, R.id.nav_install_map_manager};
    private ActivityController<CompassActivity> controller;
    private Activity activity;

    /** The visible entries of a newly started compass screen's drawer. */
    private List<String> visibleEntries() {
        controller = Robolectric.buildActivity(CompassActivity.class).setup();
        activity = controller.get();
        // Activities started during start-up are cleared, so the next started activity is one
        // opened from the drawer.
        shadowOf(activity).clearNextStartedActivities();
        return shownEntries();
    }

    private List<String> shownEntries() {
        List<String> visible = new ArrayList<>();
        for (int id : entries) {
            if (drawer().findItem(id).isVisible()) {
                visible.add(app.getResources().getResourceEntryName(id));
            }
        }
        return visible;
    }

    private Menu drawer() {
        return ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
    }

    @Test
    public void entriesFollowTheStoreAndInstalledApps() {
        // The current screen moves into the header; other apps' entries need them or a store
        assertEquals(List.of("nav_convert_tool"), visibleEntries());
        // The compass entry is hidden from the list, and its title shows in the header's name
        // instead.
        TextView name = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0)
                .findViewById(R.id.display_name);
        assertEquals(app.getString(R.string.compass_nav_compass), name.getText().toString());

        // A store counts as present when something answers a view intent for this app's own store
        // page, and registering one makes both install entries appear.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "store.example";
        store.activityInfo.name = "store.example.Details";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + app.getPackageName())), store);
        assertEquals(List.of("nav_convert_tool", "nav_install_twmtcast", "nav_install_map_manager"), visibleEntries());
        // An install entry opens the store page of its app, once
        drawer().performIdentifierAction(R.id.nav_install_twmtcast, 0);
        assertEquals("market://details?id=" + app.getString(R.string.twmtcast_package),
                shadowOf(activity).getNextStartedActivity().getDataString());
        // A null here shows the install entry started exactly one activity.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Installing the other app with a trip weather activity replaces its install entry with
        // its open and trip weather entries, while the map manager install entry stays.
        PackageInfo twmtcast = new PackageInfo();
        twmtcast.packageName = app.getString(R.string.twmtcast_package);
        twmtcast.applicationInfo = new ApplicationInfo();
        twmtcast.applicationInfo.packageName = twmtcast.packageName;
        ActivityInfo weather = new ActivityInfo();
        weather.packageName = twmtcast.packageName;
        weather.name = twmtcast.packageName + ".TripWeatherActivity";
        twmtcast.activities = new ActivityInfo[]{weather};
        shadowOf(app.getPackageManager()).installPackage(twmtcast);
        // Back on the same screen after the install
        controller.pause().resume();
        assertEquals(List.of("nav_convert_tool", "nav_twmtcast", "nav_trip_weather", "nav_install_map_manager"),
                shownEntries());
        drawer().performIdentifierAction(R.id.nav_trip_weather, 0);
        // The trip weather entry starts the installed app's activity by class name.
        assertEquals(weather.name, shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
