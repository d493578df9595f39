/*
 * Resolves the package's launch intent and checks that it names CompassActivity. It then starts
 * that activity with the same intent and checks the compass view and the action bar title. The
 * first check shows that the app's own Application subclass was created from the manifest.
 */
package org.evvirel.twdcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.ubiris.twdcompass.R;

import org.evvirel.twdcompass.view.CompassView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app as the manifest joins it: its Application, its launcher and the screen that opens. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherOpensTheCompassUnderTheAppsOwnApplication() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Application here is the class in this package, not android.app.Application.
        assertTrue(app instanceof Application);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(CompassActivity.class.getName(), launcher.getComponent().getClassName());
        CompassActivity activity = Robolectric.buildActivity(CompassActivity.class, launcher).setup().get();
        assertTrue(activity.findViewById(R.id.compass) instanceof CompassView);
        assertEquals(app.getString(R.string.app_name), activity.getSupportActionBar().getTitle());
    }
}
