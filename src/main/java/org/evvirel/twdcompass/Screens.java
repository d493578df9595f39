package org.evvirel.twdcompass;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import app.ui.DrawerMenuController;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ubiris.twdcompass.R;

import java.util.function.IntConsumer;

/** What the app's screens set up alike. */
final class Screens {

    /**
     * The toolbar as the action bar, with the toggle of the navigation drawer and its menu; the menu
     * follows the apps installed or removed meanwhile each time the screen resumes.
     */
    static void setUpDrawer(AppCompatActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        activity.setSupportActionBar(toolbar);
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(activity, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(toggle);
        toggle.syncState();
        DrawerMenuController menu = new DrawerMenuController(activity);
        menu.bind(R.id.nav_view, R.id.drawer_layout);
        activity.getLifecycle().addObserver((LifecycleEventObserver) (owner, event) -> {
            if (event == Lifecycle.Event.ON_RESUME) {
                menu.updateMenu();
            }
        });
    }

    /**
     * The behaviour of the bottom sheet, set to the given state; each time the sheet comes to rest
     * expanded or collapsed, that state is handed to save.
     */
    static BottomSheetBehavior<View> keepSheetState(View sheet, int state, IntConsumer save) {
        BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(sheet);
        behavior.setState(state);
        behavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View view, int newState) {
                if (newState == BottomSheetBehavior.STATE_EXPANDED || newState == BottomSheetBehavior.STATE_COLLAPSED) {
                    save.accept(newState);
                }
            }

            @Override
            public void onSlide(@NonNull View view, float offset) {
            }
        });
        return behavior;
    }
}
