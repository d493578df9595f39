/*
 * Starts the compass screen, which is a DonateActivity, and checks that the donate menu item
 * appears only once product details are known. Its dialog lists each product as title, price in
 * brackets, a line break, then the description.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.SkuDetails;

import org.evvirel.twdcompass.CompassActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class DonateActivityTest {
    @Test
    public void donateItemShowsOnlyKnownProducts() throws Exception {
        DonateActivity activity = Robolectric.buildActivity(CompassActivity.class).setup().get();
        // Idling lets the billing client's answer arrive before the product list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The real billing client answers "billing unavailable": no product, no donate item.
        assertTrue(activity.skus.isEmpty());
        assertFalse(activity.donateItem.isVisible());

        // Product details are handed in directly, built from JSON that SkuDetails parses into id,
        // type, price, title and description.
        activity.onSkuDetailsLoaded(Collections.singletonList(new SkuDetails("{\"productId\":\"donate_small\","
                + "\"type\":\"inapp\",\"price\":\"NT$30\",\"title\":\"Coffee\",\"description\":\"A cup\"}")));
        assertTrue(activity.donateItem.isVisible());
        // Selecting the item must open the product dialog, read after idling as the latest dialog.
        activity.onOptionsItemSelected(activity.donateItem);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Coffee (NT$30)\nA cup", dialog.getListView().getAdapter().getItem(0).toString());
    }
}
