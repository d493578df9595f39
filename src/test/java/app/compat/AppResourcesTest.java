/*
 * Checks that colours and drawables loaded through the app's resource helper resolve against the
 * app theme.
 */
package app.compat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.ubiris.twdcompass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppResourcesTest {
    @Test
    public void loadsThemedColorsAndDrawables() {
        // Wrapping the application in AppTheme makes the theme attributes resolvable; the bare
        // application context lacks them.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);

        // A checked control takes colorControlActivated, which the theme takes from colorAccent.
        assertEquals(0xFFFF8F00, AppResources.getColorStateList(context, R.color.abc_tint_default)
                .getColorForState(new int[] {android.R.attr.state_enabled, android.R.attr.state_checked}, 0));
        // Loading this drawable through the themed context must give an object.
        assertNotNull(AppResources.getDrawable(context, R.drawable.abc_ic_ab_back_material));
    }
}
