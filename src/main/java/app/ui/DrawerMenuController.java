/*
 * Drives a navigation drawer whose entries launch activities either in this app or in companion
 * packages. The constructor builds three MenuGroup records, each pairing a package name and an
 * optional install-page menu id with menu ids mapped to activity class names. bind must be called
 * once the layout is inflated: it finds the NavigationView and DrawerLayout, registers this object
 * as the selection listener and runs updateMenu. updateMenu then shows, hides or moves entries
 * depending on which package is current and which are installed. Selection handling and updateMenu
 * both use the views found by bind, so neither works before it.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.audio.PackageUtils;

import com.google.android.material.navigation.NavigationView;
import com.ubiris.twdcompass.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.evvirel.twdcompass.CompassActivity;
import org.evvirel.twdcompass.ConvertToolActivity;

public class DrawerMenuController implements NavigationView.OnNavigationItemSelectedListener {
    private final Activity activity;
    private NavigationView navigationView;
    private DrawerLayout drawerLayout;
    /**
     * Filled only by the constructor, so updateMenu and selection handling always walk the same
     * three groups in the same order.
     */
    private final List<MenuGroup> groups = new ArrayList<>();

    public DrawerMenuController(Activity activity) {
        this.activity = activity;
        addMenuItems();
    }

    private void addMenuItems() {
        // The first group uses this app's own package and install id 0; because its package always
        // equals activity.getPackageName(), updateMenu takes the own-package branch and never
        // looks up that id.
        groups.add(
                new MenuGroup.MenuGroupBuilder(activity)
                        .addActivity(R.id.nav_compass, CompassActivity.class)
                        .addActivity(R.id.nav_convert_tool, ConvertToolActivity.class)
                        .build()
        );

        // Companion groups read their package name from a string resource; the second id is the
        // menu item that opens that package's install page.
        groups.add(
                new MenuGroup.MenuGroupBuilder(activity, R.string.twmtcast_package, R.id.nav_install_twmtcast)
                        .addMenuOnly(R.id.nav_twmtcast)
                        .addActivityByName(R.id.nav_trip_weather, R.string.twmtcast_trip_weather)
                        .build()
        );

        groups.add(
                new MenuGroup.MenuGroupBuilder(activity, R.string.map_manager_package, R.id.nav_install_map_manager)
                        .addMenuOnly(R.id.nav_map_manager)
                        .build()
        );
    }

    /**
     * Links one menu id to a fully qualified activity class name; a null name marks a menu-only
     * entry.
     */
    private static class ActivityItem {
        private final String className;
        private final int menuItemId;
        ActivityItem(String className, int menuItemId) {
            this.className = className;
            this.menuItemId = menuItemId;
        }
    }

    /**
     * Group of entries sharing one package; groupMenuItemId is the install-page item, or 0 for the
     * app's own group.
     */
    private static class MenuGroup {
        private final String packageName;
        private final int groupMenuItemId;
        private final ActivityItem[] items;
        MenuGroup(String packageName, int groupMenuItemId, ActivityItem[] items) {
            this.packageName = packageName;
            this.groupMenuItemId = groupMenuItemId;
            this.items = items;
        }
        static class MenuGroupBuilder {
            private final Context context;
            private final String packageName;
            private final int groupMenuItemId;
            private final List<ActivityItem> items = new ArrayList<>();

            /**
             * Group for the running app: package taken from the context, no install item.
             */
            MenuGroupBuilder(Context context) {
                this.context = context;
                this.packageName = context.getPackageName();
                this.groupMenuItemId = 0;
            }

            MenuGroupBuilder(Context context, int packageNameRes, int groupMenuItemId) {
                this.context = context;
                this.packageName = context.getString(packageNameRes);
                this.groupMenuItemId = groupMenuItemId;
            }

            private MenuGroupBuilder addMenuOnly(int menuItemId) {
                // A null class name makes this entry visible in updateMenu whenever the package is
                // installed, whether or not the package declares any activities.
                items.add(new ActivityItem(null, menuItemId));
                return this;
            }

            /**
             * Resolves the name from a string resource when the group is built; for example,
             * package a.b with name .Trip gives a.b.Trip, while a fully qualified name is kept as
             * it is.
             */
            private MenuGroupBuilder addActivityByName(int menuItemId, int activityNameRes) {
                String activityName = context.getString(activityNameRes);
                // Names starting with "." are relative to the group's package
                if (activityName.startsWith(".")) {
                    activityName = this.packageName + activityName;
                }
                items.add(new ActivityItem(activityName, menuItemId));
                return this;
            }

            private MenuGroupBuilder addActivity(int menuItem, Class<?> activity) {
                // Class.getName gives the same form that updateMenu compares with
                // activity.getClass().getName().
                items.add(new ActivityItem(activity.getName(), menuItem));
                return this;
            }

            MenuGroup build() {
                // Copies the collected entries into an array, keeping the order they were added.
                return new MenuGroup(packageName, groupMenuItemId, items.toArray(new ActivityItem[0]));
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Every group and entry is scanned without stopping at a match, so an id that appears in
        // several entries launches each of them.
        for (MenuGroup group : groups) {
            for (ActivityItem activityItem : group.items) {
                if (item.getItemId() == activityItem.menuItemId) {
                    // For menu-only entries className is null and is passed on unchanged.
                    PackageUtils.launchActivity(
                            activity,
                            group.packageName,
                            activityItem.className
                    );
                }
            }
            // Checked once per group, so the install page opens once
            if (item.getItemId() == group.groupMenuItemId) {
                PackageUtils.openInstallPage(activity, group.packageName);
            }
        }
        // Any selection, matched or not, closes the drawer and is reported as handled.
        drawerLayout.closeDrawers();
        return true;
    }

    public void bind(int navigationViewId, int drawerLayoutId) {
        // Both ids must exist in the activity's layout; the views are kept for later updateMenu
        // calls and for selection handling.
        navigationView = activity.findViewById(navigationViewId);
        // A null tint list leaves the menu icons in their own colours.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(this);
        drawerLayout = activity.findViewById(drawerLayoutId);
        updateMenu();
    }

    /**
     * Can be run again after packages are installed or removed; for companion groups each pass
     * sets every entry's visibility afresh.
     */
    public void updateMenu() {
        for (MenuGroup group : groups) {
            if (activity.getPackageName().equals(group.packageName)) {
                // Hide the current activity's entry and show it in the drawer header instead
                for (ActivityItem activityItem : group.items) {
                    // Only entries carrying a class name equal to the running activity's can
                    // match; menu-only entries have a null name and never do.
                    if (activity.getClass().getName().equals(activityItem.className)) {
                        MenuItem item = navigationView.getMenu().findItem(activityItem.menuItemId);
                        item.setVisible(false);

                        // Requires a header view at index 0 with avatar and display_name children;
                        // the hidden entry's icon and title are copied into them.
                        View headerView = navigationView.getHeaderView(0);
                        ImageView avatarImageView = headerView.findViewById(R.id.avatar);
                        avatarImageView.setImageDrawable(item.getIcon());
                        TextView displayNameTextView = headerView.findViewById(R.id.display_name);
                        displayNameTextView.setText(item.getTitle());
                    }
                }
            }
            else {
                if (PackageUtils.isInstalled(
                        activity,
                        group.packageName
                )) {
                    // An installed package needs no install item.
                    navigationView.getMenu().findItem(group.groupMenuItemId).setVisible(false);
                    Set<String> activities = new TreeSet<>();
                    PackageInfo info = PackageUtils.getPackageInfo(
                            activity,
                            group.packageName
                    );
                    // When the package info or its activity array is null, the set stays empty and
                    // only menu-only entries remain visible. For example, with the package
                    // installed but no activity list returned, nav_twmtcast shows and
                    // nav_trip_weather is hidden.
                    if (info != null && info.activities != null) {
                        for (ActivityInfo activityInfo : info.activities) {
                            activities.add(activityInfo.name);
                        }
                    }

                    // Show only entries whose activity exists in the installed package
                    for (ActivityItem activityItem : group.items) {
                        navigationView.getMenu().findItem(activityItem.menuItemId)
                                .setVisible(activityItem.className == null || activities.contains(activityItem.className));
                    }
                } else {
                    // Without the package nothing can be launched, so every entry is hidden, and
                    // the install item is shown only when PackageUtils.canInstall returns true.
                    for (ActivityItem activityItem : group.items) {
                        navigationView.getMenu().findItem(activityItem.menuItemId).setVisible(false);
                    }
                    navigationView.getMenu().findItem(group.groupMenuItemId)
                            .setVisible(PackageUtils.canInstall(activity));
                }
            }
        }
    }
}
