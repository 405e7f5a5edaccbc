package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient:billing, which no
 * reachable registry serves). It sells from the small product table below and answers unpaid: a
 * purchase flow completes only for a product that a test has paid for with
 * {@link #recordPurchase(Context, String)}; otherwise the listener hears USER_CANCELED.
 * recordPurchase is the only way to make a purchase, and only tests call it.
 * Also for tests only, neither of which buys anything: {@link #withdrawOffers(Context, String)}
 * lists a product with no offer, and {@link #dropSupport(Context)} makes product queries answer
 * FEATURE_NOT_SUPPORTED, as on a device whose Play Store is too old.
 * Every answer arrives on the main thread.
 */
public class BillingClient {

    public interface BillingResponseCode {
        int FEATURE_NOT_SUPPORTED = -2;
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface ProductType {
        String SUBS = "subs";
    }

    /** The store's products, all subscriptions: id, name, price in micros, currency, billing period. */
    private static final String[][] PRODUCTS = {
            {"com.lorbelix.subscription.monthly", "Lorbelix Monthly", "19990000", "EUR", "P1M"},
            {"com.lorbelix.subscription.yearly", "Lorbelix Yearly", "149990000", "EUR", "P1Y"},
    };

    /** The purchases recorded on each device (application), in the order they were made. */
    private static final Map<Context, List<Purchase>> PURCHASES = new WeakHashMap<>();
    /** Test-only, per device: the products listed with no offer; null for a device without billing support. */
    private static final Map<Context, Set<String>> WITHOUT_OFFERS = new WeakHashMap<>();

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    /** Test-only: records that the user of this device paid for the product. */
    public static void recordPurchase(Context context, String productId) {
        purchases(context.getApplicationContext()).add(new Purchase(productId));
    }

    /** Test-only: the store lists the product with no offer on this device. */
    public static void withdrawOffers(Context context, String productId) {
        Set<String> products = WITHOUT_OFFERS.get(context.getApplicationContext());
        if (products == null) {
            products = new HashSet<>();
            WITHOUT_OFFERS.put(context.getApplicationContext(), products);
        }
        products.add(productId);
    }

    /** Test-only: this device's Play Store does not support subscriptions. */
    public static void dropSupport(Context context) {
        WITHOUT_OFFERS.put(context.getApplicationContext(), null);
    }

    private static List<Purchase> purchases(Context applicationContext) {
        List<Purchase> list = PURCHASES.get(applicationContext);
        if (list == null) {
            list = new ArrayList<>();
            PURCHASES.put(applicationContext, list);
        }
        return list;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Setup always succeeds here and onBillingServiceDisconnected is never called, unlike the real
     * client, which connects to the Play Store service and can fail or lose that connection.
     */
    public void startConnection(final BillingClientStateListener stateListener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
                stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
                                         final ProductDetailsResponseListener responseListener) {
        final List<ProductDetails> found = new ArrayList<>();
        Set<String> withdrawn = WITHOUT_OFFERS.containsKey(context) ? WITHOUT_OFFERS.get(context) : new HashSet<String>();
        final boolean supported = withdrawn != null;
        for (QueryProductDetailsParams.Product wanted : params.productList) {
            for (String[] row : PRODUCTS) {
                if (supported && row[0].equals(wanted.productId) && ProductType.SUBS.equals(wanted.productType)) {
                    found.add(new ProductDetails(row[0], row[1], Long.parseLong(row[2]), row[3], row[4], !withdrawn.contains(row[0])));
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onProductDetailsResponse(new BillingResult(supported ? BillingResponseCode.OK : BillingResponseCode.FEATURE_NOT_SUPPORTED), found);
            }
        });
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener responseListener) {
        // Every product in the table is a subscription, so only a "subs" query finds purchases.
        final List<Purchase> found = new ArrayList<>();
        if (ProductType.SUBS.equals(params.productType)) {
            found.addAll(purchases(context));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found);
            }
        });
    }

    /** Opens the flow; the user pays nothing here, so it completes only what a test recorded. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // The activity is ignored and no purchase screen opens, unlike the real client, which
        // shows Play's purchase screen in that activity.
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        final List<Purchase> paid = new ArrayList<>();
        for (Purchase purchase : purchases(context)) {
            if (purchase.getProducts().contains(productId)) {
                paid.add(purchase);
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (paid.isEmpty()) {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED), null);
                } else {
                    listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), paid);
                }
            }
        });
        return new BillingResult(BillingResponseCode.OK);
    }

    public static class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /** Pending purchases never occur here: recorded purchases are complete. */
        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * A missing listener is accepted here; the real build() throws IllegalArgumentException
         * without one.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
