/*
 * Checks that every purchase outcome the billing helper derives is passed to its listener as a
 * result name plus the product ids involved. The helper is built on a real activity and connected
 * first. Purchase updates and a consume callback are then fed straight into it. The listener
 * writes each callback into one list, which is compared in order at the end.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    /**
     * Builds a billing result that carries only the given response code.
     */
    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    /**
     * Builds a purchase from a small JSON order whose single product id is donate_small; only the
     * purchase state changes between calls.
     */
    private static Purchase purchase(int state) throws Exception {
        return new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"donate_small\",\"purchaseState\":" + state
                + ",\"purchaseToken\":\"token\"}", "signature");
    }

    @Test
    public void purchaseOutcomesReachTheListener() throws Exception {
        List<String> seen = new ArrayList<>();
        // The activity is created and brought through setup so the helper has a live activity to
        // work with.
        BillingHelper helper = new BillingHelper(Robolectric.buildActivity(Activity.class).setup().get());
        helper.connect(new BillingHelper.PurchaseListener() {
            @Override
            public void onSkuDetailsLoaded(List<SkuDetails> skuList) {
                seen.add("details " + skuList.size());
            }

            @Override
            public void onPurchaseResult(BillingHelper.PurchaseResult result, List<String> skus) {
                seen.add(result + " " + skus);
            }
        });
        // Runs the tasks waiting on the main looper, so whatever connect posted there is done
        // before any purchase arrives.
        shadowOf(Looper.getMainLooper()).idle();

        // Pending (state 4) is not completed; a completed one the unavailable store cannot consume.
        helper.onPurchasesUpdated(result(BillingResponseCode.OK), Arrays.asList(purchase(4)));
        helper.onPurchasesUpdated(result(BillingResponseCode.OK), Arrays.asList(purchase(0)));
        // A consume that succeeds yields SUCCESS, the third entry expected.
        helper.onConsumed(result(BillingResponseCode.OK), purchase(0));
        // Cancelling gives CANCELED with an empty product list, since no purchases come with it.
        helper.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        helper.onPurchasesUpdated(result(BillingResponseCode.ERROR), null);
        // An OK code with a null purchase list is still reported as ERROR, the same as a failing
        // code.
        helper.onPurchasesUpdated(result(BillingResponseCode.OK), null);
        // Disconnecting before the assertion adds no callbacks; six entries are expected.
        helper.disconnect();

        // No store here: no product details ever arrive.
        assertEquals(Arrays.asList("VERIFY_FAILED [donate_small]", "VERIFY_FAILED [donate_small]",
                "SUCCESS [donate_small]", "CANCELED []", "ERROR []", "ERROR []"), seen);
    }
}
