/*
 * Connects to Play Billing, loads the details of the in-app products named in a string-array
 * resource, starts purchase flows and reports each result to one PurchaseListener. connect must
 * run first, because it stores the listener and builds the client that disconnect, launchPurchase
 * and consumption use. Purchases arrive through onPurchasesUpdated, which consumes each purchased
 * item and reports through onConsumed once consumption finishes. Pending, failed and cancelled
 * outcomes are reported straight away.
 */
package app.audio;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.ubiris.twdcompass.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Play Billing client for the in-app donation products: loads their details once connected, and
 * consumes each completed purchase so the same donation can be made again.
 */
public class BillingHelper implements PurchasesUpdatedListener {
    /**
     * VERIFY_FAILED covers both a purchase that is not in the PURCHASED state and a consume call
     * that did not return OK.
     */
    public enum PurchaseResult { SUCCESS, VERIFY_FAILED, CANCELED, ERROR }

    public interface PurchaseListener {
        void onSkuDetailsLoaded(List<SkuDetails> skuList);

        /**
         * skus is empty for CANCELED and ERROR, since those results are not tied to one purchase.
         */
        void onPurchaseResult(PurchaseResult result, List<String> skus);
    }

    private final Activity activity;
    /**
     * Replaced on every connect, and null until the first connect.
     */
    private BillingClient client;
    private PurchaseListener listener;

    public BillingHelper(Activity activity) {
        this.activity = activity;
    }

    /** A closed client cannot be reused, so each connect builds a new one. */
    public void connect(PurchaseListener listener) {
        this.listener = listener;
        client = BillingClient.newBuilder(activity).setListener(this).enablePendingPurchases().build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Without an OK setup no product query is made and the listener hears nothing.
                if (result.getResponseCode() != BillingResponseCode.OK) {
                    return;
                }
                SkuDetailsParams params = SkuDetailsParams.newBuilder()
                        .setSkusList(Arrays.asList(activity.getResources().getStringArray(R.array.donate_skus)))
                        .setType(BillingClient.SkuType.INAPP)
                        .build();
                client.querySkuDetailsAsync(params, (skuResult, skuList) -> {
                    // Only a successful query that returns a list reaches the listener; other
                    // query outcomes produce no call.
                    if (skuResult.getResponseCode() == BillingResponseCode.OK && skuList != null) {
                        listener.onSkuDetailsLoaded(skuList);
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    public void disconnect() {
        client.endConnection();
    }

    public void launchPurchase(SkuDetails skuDetails) {
        client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        int code = result.getResponseCode();
        if (code == BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Any other state, such as PENDING, is reported as VERIFY_FAILED instead of being
                // consumed.
                if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                    listener.onPurchaseResult(PurchaseResult.VERIFY_FAILED, purchase.getSkus());
                    continue;
                }
                ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                // The purchase is captured so its SKUs can be reported once the asynchronous
                // consume returns.
                client.consumeAsync(params, (consumeResult, token) -> onConsumed(consumeResult, purchase));
            }
        } else {
            // Any non-OK code, or OK with a null list, maps to ERROR unless it is USER_CANCELED.
            listener.onPurchaseResult(code == BillingResponseCode.USER_CANCELED
                    ? PurchaseResult.CANCELED : PurchaseResult.ERROR, Collections.emptyList());
        }
    }

    /**
     * Package-private and called from the consume callback; any non-OK consume code becomes
     * VERIFY_FAILED with the purchase's SKUs.
     */
    void onConsumed(BillingResult result, Purchase purchase) {
        listener.onPurchaseResult(result.getResponseCode() == BillingResponseCode.OK
                ? PurchaseResult.SUCCESS : PurchaseResult.VERIFY_FAILED, purchase.getSkus());
    }
}
