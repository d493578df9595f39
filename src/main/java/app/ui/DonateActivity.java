/*
 * Offers in-app donations from an options-menu item. Once billing is connected in onStart,
 * BillingHelper reports product details through onSkuDetailsLoaded. That callback fills skus and
 * shows the donate item only when the list is non-empty. Choosing the item opens
 * DonateDialogFragment with those products, and picking a row calls back into the activity, which
 * asks BillingHelper to launch the purchase. The outcome returns through onPurchaseResult, is held
 * in pendingResult, and becomes a one-time message dialog in onPostResume; billing must exist
 * before onStart, so onCreate builds it.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.audio.BillingHelper;
import app.dialogs.WarningDialogFragment;
import app.geo.SkuDetailsHolder;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.SkuDetails;
import com.ubiris.twdcompass.R;

import java.util.ArrayList;
import java.util.List;

public class DonateActivity extends AppCompatActivity implements BillingHelper.PurchaseListener {
    /**
     * Products from the last onSkuDetailsLoaded call, in the order BillingHelper delivered them;
     * the dialog rows keep this order, so a row index selects the matching holder.
     */
    protected List<SkuDetailsHolder> skus = new ArrayList<>();
    /**
     * Cached by onPrepareOptionsMenu so that product details arriving later can toggle visibility;
     * null until the menu has been prepared.
     */
    protected MenuItem donateItem;
    private LocalBroadcastManager broadcastManager;
    protected BillingHelper billing;
    /**
     * Outcome waiting to be shown; null means there is nothing to report.
     */
    private BillingHelper.PurchaseResult pendingResult;

    /**
     * Reached from the nested dialog fragment, which may call this private method; hands the
     * wrapped SkuDetails to billing.
     */
    private void purchase(SkuDetailsHolder holder) {
        billing.launchPurchase(holder.getSkuDetails());
    }

    /**
     * Null until onCreate has run.
     */
    protected LocalBroadcastManager getBroadcastManager() {
        return broadcastManager;
    }

    @Override
    public void onPurchaseResult(BillingHelper.PurchaseResult result, List<String> skus) {
        // Only the result is kept and the product list is ignored; a second result before resuming
        // replaces the first, so only the latest is reported.
        pendingResult = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        billing = new BillingHelper(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.donate) {
            // Passes the live list; show copies it into an array at once, so a later refresh of
            // skus does not change an open dialog.
            DonateDialogFragment.show(getSupportFragmentManager(), getString(R.string.donate_title), skus);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // The purchase result arrives while paused; report it once the activity is resumed
        if (pendingResult != null) {
            int message;
            switch (pendingResult) {
                case SUCCESS:
                    message = R.string.donate_acknowledgement;
                    WarningDialogFragment.show(
                            this,
                            null,
                            getString(message)
                    );
                    break;
                case VERIFY_FAILED:
                    message = R.string.donate_verify_error;
                    WarningDialogFragment.show(
                            this,
                            null,
                            getString(message)
                    );
                    break;
                case CANCELED:
                    message = R.string.donate_canceled;
                    WarningDialogFragment.show(
                            this,
                            null,
                            getString(message)
                    );
                    break;
                case ERROR:
                    message = R.string.donate_order_error;
                    WarningDialogFragment.show(
                            this,
                            null,
                            getString(message)
                    );
                    break;
            }

            // Cleared after the switch so the same result is not shown again on the next resume.
            pendingResult = null;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        donateItem = menu.findItem(R.id.donate);
        if (donateItem != null) {
            // Hidden while no products are loaded, so this menu never offers an empty dialog.
            donateItem.setVisible(!skus.isEmpty());
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with disconnect in onStop; this activity is passed as the listener for product
        // and purchase callbacks.
        billing.connect(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        billing.disconnect();
    }

    @Override
    public void onSkuDetailsLoaded(List<SkuDetails> skuList) {
        // Replaces rather than appends, so a repeated load does not duplicate rows.
        skus.clear();
        for (SkuDetails sku : skuList) {
            skus.add(new SkuDetailsHolder(sku));
        }
        // If the menu is not prepared yet, onPrepareOptionsMenu applies the same visibility rule
        // later.
        if (donateItem != null) {
            donateItem.setVisible(!skus.isEmpty());
        }
    }

    public static class DonateDialogFragment extends DialogFragment {
        private void onItemSelected(SkuDetailsHolder[] items, DialogInterface dialog, int which) {
            SkuDetailsHolder item = items[which];
            // The cast requires the hosting activity to be a DonateActivity.
            DonateActivity activity = (DonateActivity) getActivity();
            activity.purchase(item);
        }

        public static void show(FragmentManager fm, String title, List<SkuDetailsHolder> items) {
            // The items travel as a Parcelable array in the fragment arguments, so they are
            // available again when the fragment is recreated.
            SkuDetailsHolder[] itemsArray = items.toArray(new SkuDetailsHolder[0]);
            Bundle args = new Bundle();
            args.putString("title", title);
            args.putParcelableArray("items", itemsArray);
            DonateDialogFragment frag = new DonateDialogFragment();
            frag.setArguments(args);
            frag.show(fm, "DonateDialogFragment");
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            SkuDetailsHolder[] items = (SkuDetailsHolder[]) getArguments().getParcelableArray("items");
            // Each row label is formatted from the product title, price and description through
            // donate_item_name; row i and items[i] stay aligned, which onItemSelected relies on.
            String[] itemsArray = new String[items.length];
            for (int i = 0; i < items.length; ++i) {
                SkuDetails sku = items[i].getSkuDetails();
                String name = getString(
                        R.string.donate_item_name,
                        sku.getTitle(),
                        sku.getPrice(),
                        sku.getDescription()
                );
                itemsArray[i] = name;
            }
            builder
                    .setTitle(getArguments().getString("title"))
                    .setItems(itemsArray, (dialogInterface, which) ->
                            onItemSelected(items, dialogInterface, which)
                    );
            return builder.create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
        }
    }
}
