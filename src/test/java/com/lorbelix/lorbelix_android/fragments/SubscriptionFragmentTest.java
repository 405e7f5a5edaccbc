/*
 * Checks the subscription page and SubscriptionServiceV2 from the member's side. Each test starts
 * logged in and sets the billing answer first, through BillingClient's static hooks
 * (recordPurchase, withdrawOffers, dropSupport). It then acts on the page or the service and
 * checks the rows, dialogs and callbacks that follow. The helpers share the RunningApp state:
 * activity, backend and EMAIL. openSubscriptions navigates and waits for the list, product returns
 * a bound row, and kept filters what the backend stored for the member by its "kind" field.
 */
package com.lorbelix.lorbelix_android.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ProductDetails;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.RunningApp;
import com.lorbelix.lorbelix_android.services.SubscriptionServiceV2;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * J28: the subscription page and SubscriptionServiceV2 against the billing stand-in, which answers
 * unpaid unless the test records a purchase.
 */
public class SubscriptionFragmentTest extends RunningApp {
    /**
     * Product id of the first row; used to record a purchase, to withdraw its offer and to check
     * both the receipt and the first fetched product.
     */
    private static final String MONTHLY = "com.lorbelix.subscription.monthly";

    @Test
    public void theProfilesProductsShowTheirMonthlyPriceAndATapBuysNothingUnpaid() throws Exception {
        startLoggedIn();
        openSubscriptions();

        View monthly = product(0);
        View annual = product(1);
        assertEquals("Monthly", text(monthly, R.id.list_item_subscription_name));
        assertEquals("€19.99", text(monthly, R.id.list_item_subscription_description_price));
        assertEquals("Annual", text(annual, R.id.list_item_subscription_name));
        // Only the annual row is checked for a per-month price; €12.5 agrees with €149.99 over
        // twelve months (12.499…), rounded.
        assertEquals("€12.5", text(annual, R.id.list_item_subscription_month_price));
        assertEquals("€149.99", text(annual, R.id.list_item_subscription_description_price));

        // No purchase is recorded, so this tap must end without a receipt.
        product(0).findViewById(R.id.list_item_subscription_subscribe).performClick();
        // The "viewpurchase1" event proves the tap reached the backend. The following idle() lets
        // the remaining callbacks run before the three negative checks.
        await(() -> kept("event").toString().contains("viewpurchase1"));
        idle();
        assertTrue(activity.getSubscriptionService().getPurchasesArray().isEmpty());
        assertEquals(0, kept("googlereceipt").size());
        assertTrue(fragment(SubscriptionFragment.class).isResumed());
    }

    @Test
    public void aPurchaseTheTestRecordedSendsItsReceiptClosesThePageAndShowsAsOwned() throws Exception {
        startLoggedIn();
        openSubscriptions();

        // Must come before the tap, so the billing answer for MONTHLY is a paid purchase.
        BillingClient.recordPurchase(activity, MONTHLY);
        product(0).findViewById(R.id.list_item_subscription_subscribe).performClick();
        await(() -> kept("googlereceipt").size() > 0);
        // Path into the receipt: first googlereceipt record, its "purchases" array, then that
        // array's first entry.
        JsonObject receipt = kept("googlereceipt").get(0).getAsJsonObject().getAsJsonArray("purchases").get(0).getAsJsonObject();
        assertEquals(MONTHLY, receipt.get("product_id").getAsString());
        // Micro units are price × 1,000,000, so €19.99 gives 19990000.
        assertEquals(19990000, receipt.get("price_micro_units").getAsLong());
        assertFalse(receipt.get("purchase_token").getAsString().isEmpty());
        // A completed purchase leaves the subscription page for the live lessons main page.
        awaitResumed(LiveLessonsMainPageFragment.class);

        openSubscriptions();
        // On reopening, only the owned monthly product has its subscribe button disabled; the
        // annual one stays buyable.
        assertFalse(product(0).findViewById(R.id.list_item_subscription_subscribe).isEnabled());
        assertTrue(product(1).findViewById(R.id.list_item_subscription_subscribe).isEnabled());
    }

    @Test
    public void aProductWithNoOfferIsNotSentToTheBillingFlow() throws Exception {
        startLoggedIn();
        // Withdrawn before the details are fetched, so MONTHLY arrives with no offer.
        BillingClient.withdrawOffers(activity, MONTHLY);
        final List<ProductDetails> products = new ArrayList<>();
        // Errors are ignored here, so the test relies on onSuccess delivering at least one
        // product.
        activity.getSubscriptionService().getProductDetails(new SubscriptionServiceV2.ProductCallbackObject<List<ProductDetails>>() {
            @Override
            public void onSuccess(List<ProductDetails> value) {
                products.addAll(value);
            }

            @Override
            public void onError(String string, boolean fatal) {
            }
        });
        await(() -> !products.isEmpty());

        final List<String> answers = new ArrayList<>();
        activity.getSubscriptionService().purchaseProduct(activity, products.get(0), new SubscriptionServiceV2.ProductCallback() {
            @Override
            public void onSuccess() {
                answers.add("bought");
            }

            @Override
            public void onError(String string) {
                answers.add(string);
            }
        });
        // Drains the main looper so purchaseProduct's callback has run before the answers are
        // checked.
        idle();
        assertEquals(MONTHLY, products.get(0).getProductId());
        // Exactly one answer, the error text; "bought" must never be added.
        assertEquals("[No offer available]", answers.toString());
    }

    @Test
    public void withoutBillingSupportThePageAsksToUpdatePlay() throws Exception {
        startLoggedIn();
        // Dropped before navigating, so the page's billing connection reports no support.
        BillingClient.dropSupport(activity);
        fragment(MainFragment.class).changeNavigationPage(R.id.nav_subscription);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.play_update_needed), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void leavingThePageBeforeBillingAnswersThatItIsNotSupportedKeepsTheAppRunning() throws Exception {
        startLoggedIn();
        BillingClient.dropSupport(activity);
        MainFragment main = fragment(MainFragment.class);

        // The page is left again before the billing answer arrives.
        main.changePage(MainFragment.Page.SubscriptionPage);
        // Commits the page change at once, so the page is resumed before any billing answer can
        // arrive.
        main.getChildFragmentManager().executePendingTransactions();
        assertTrue(fragment(SubscriptionFragment.class).isResumed());
        main.changePage(MainFragment.Page.LiveLessonsPage);
        main.getChildFragmentManager().executePendingTransactions();
        // Lets the late "not supported" answer arrive after the page is gone; no dialog may appear
        // and the live lessons page must stay resumed.
        idle();
        assertNull(fragment(SubscriptionFragment.class));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(fragment(LiveLessonsMainPageFragment.class).isResumed());
    }

    private void openSubscriptions() throws Exception {
        fragment(MainFragment.class).changeNavigationPage(R.id.nav_subscription);
        // Waiting for two items ensures both product rows exist before any test reads position 0
        // or 1.
        await(() -> fragment(SubscriptionFragment.class) != null && fragment(SubscriptionFragment.class).isResumed()
                && ((RecyclerView) view(R.id.subscription_recycler_view)).getAdapter().getItemCount() == 2);
    }

    /** The row of the product at this position, scrolled into view. */
    private View product(final int position) throws Exception {
        final RecyclerView list = view(R.id.subscription_recycler_view);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so the
        // list is scrolled first and the holder is awaited.
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        // Assumes the id names a TextView inside the row.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** What the backend kept of this kind from the member. */
    private JsonArray kept(String kind) {
        JsonArray found = new JsonArray();
        // Each kept record is a JSON object with a "kind" field; records of other kinds are
        // dropped, and order is kept.
        for (JsonElement record : backend.kept(EMAIL)) {
            if (kind.equals(record.getAsJsonObject().get("kind").getAsString())) {
                found.add(record);
            }
        }
        return found;
    }
}
