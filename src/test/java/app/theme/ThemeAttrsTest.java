/*
 * Checks theme attribute lookups against the app theme. A colour attribute resolves to its value,
 * and another attribute yields the given default. The named lookup throws for that same attribute,
 * and two theme colours blend by a fraction.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.ubiris.twdcompass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThemeAttrsTest {
    @Test
    public void resolvesAndBlendsTheAppThemeColors() {
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        // The View carries the themed context that blendViewColors reads. In the blend, red comes
        // out as (0x2E + 0xFF) / 2, about 0x96.
        View view = new View(context);

        assertEquals(0xFF2E7D32, ThemeAttrs.resolveAttr(context, R.attr.colorPrimary, 0));
        // The default 7 comes back for this attribute, so no value was read from the theme.
        assertEquals(7, ThemeAttrs.resolveAttr(context, R.attr.fastScrollEnabled, 7));
        assertEquals(0xFFFF8F00, ThemeAttrs.resolveNamedAttr(context, R.attr.colorAccent, "AppTheme"));
        assertThrows(IllegalArgumentException.class,
                () -> ThemeAttrs.resolveNamedAttr(context, R.attr.fastScrollEnabled, "AppTheme"));
        // Accent at half its alpha laid over the opaque primary.
        assertEquals(0xFF968618, ThemeAttrs.blendViewColors(view, R.attr.colorPrimary, R.attr.colorAccent, 0.5f));
    }
}
