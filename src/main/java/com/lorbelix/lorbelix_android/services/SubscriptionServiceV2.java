/*
 * Connects to Google Play Billing, loads the subscription products listed in the user's profile
 * and the Google account's current purchases, launches purchases and forwards receipts to the
 * backend. Loading follows a fixed chain: connect, fetch the profile, query product details, then
 * query purchases, and only then are the queued ProductCallbackObjects answered. Purchases from
 * either the purchases query or the billing listener go through handlePurchases, which caches
 * them, sends receipts and, once the backend accepts them, refreshes the profile and posts a
 * PurchaseSuccessEvent. Two flags stop duplicate connects and product queries. At most one
 * purchase callback is pending at a time.
 */
package com.lorbelix.lorbelix_android.services;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.lorbelix.lorbelix_android.Promise;
import com.lorbelix.lorbelix_android.Utils;
import com.lorbelix.lorbelix_android.events.PurchaseSuccessEvent;
import com.lorbelix.lorbelix_android.models.Profile;
import com.lorbelix.lorbelix_android.models.PromoCodePayload;
import com.lorbelix.lorbelix_android.models.Receipt;
import com.lorbelix.lorbelix_android.models.ReceiptPayload;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// All billingClient products are "subs" (subscription) even if not recurring payments
public class SubscriptionServiceV2 {

    final private static String PRODUCT_TYPE_SUBSCRIPTION = "subs";
    final private static String PRODUCT_TYPE_INAPP = "inapp";
    final private static String TAG = "SUBSERVV2";

    /**
     * Pending callback for the purchase flow now running; it is answered once and cleared by
     * onPurchasesUpdated or by the already-owned branch, and while it is set further
     * purchaseProduct calls are ignored.
     */
    private ProductCallback productPurchaceCallback;

    /**
     * Last product details result, replaced on every details response even when it failed; read by
     * getDefaultMonthPrice and when building receipts.
     */
    private List<ProductDetails> productDetailsArray;
    /**
     * Last purchase list from either the purchases query or the billing listener; null until the
     * first one arrives.
     */
    private List<Purchase> purchasesArray;
    private boolean gotPurchasesOnce;
    private final ProfileService profileService;
    private final SystemService systemService;
    private final BackendService backendService;
    private final TrackingService trackingService;
    private final BillingClient billingClient;
    private Activity activity;
    /**
     * True from startConnection until setup finishes or the service disconnects, so repeated
     * connect requests during that time do nothing.
     */
    private boolean connectionInProgress = false;

    /**
     * True while the profile, details and purchases chain runs; callers arriving meanwhile only
     * queue their callback and wait for the running query.
     */
    private boolean productsQueryInProgress = false;
    /**
     * Callers waiting for product details; each is answered once, by success or error, and then
     * the list is cleared.
     */
    private ArrayList<ProductCallbackObject<List<ProductDetails>>> productCallbackObjects;

    public List<Purchase> getPurchasesArray() {
        return purchasesArray;
    }

    public SubscriptionServiceV2(final Activity activity, final ProfileService profileService,
                                 final SystemService systemService,
                                 final BackendService backendService, final TrackingService trackingService) {
        this.activity = activity;
        this.profileService = profileService;
        this.systemService = systemService;
        this.backendService = backendService;
        this.trackingService = trackingService;

        // Order of callbacks:
        // - fetch products `queryProductDetailsAsync(params, onProductDetailsResponse)`
        //   - onProductDetailsResponse -> getPurchases
        //     - onQueryPurchasesResponse -> productCallbackSuccess
        // Purchase:
        // -> Launch flow `launchBillingFlow(activity, flowParams)`
        //   - onPurchasesUpdated -> handle purchase/refresh
        //     - handlePurchases + sendSubscriptionReceiptsToLorbelix
        productCallbackObjects = new ArrayList<ProductCallbackObject<List<ProductDetails>>>();

        // The purchasesUpdatedListener field initializer has already run before this constructor
        // body, so the listener passed here is not null.
        billingClient = BillingClient.newBuilder(activity)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        // Starting the connection here means a successful setup immediately loads products and
        // purchases, even before anyone has called getProductDetails.
        connectBilling();
    }

    /**
     * Connecting again is how the service recovers after a disconnect; on success it restarts the
     * whole product and purchase load.
     */
    private void connectBilling() {
        Log.d(TAG, "connectBilling");

        if (connectionInProgress) {
            Log.d(TAG, "connectBilling already in progress");

        } else {
            connectionInProgress = true;
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    Log.d(TAG, String.format("onBillingSetupFinished %d", billingResult.getResponseCode()));

                    connectionInProgress = false;

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        // The BillingClient is ready. You can query purchases here.
                        Log.d(TAG, "connectBilling OK -> get products");
                        getProductDetailsAndPurchasesInternal();

                    } else {
                        // Only the callers queued so far are told; the next getProductDetails call
                        // tries to connect again.
                        productCallbackError("Error connecting to Google Play", false);
                    }
                }

                @Override
                public void onBillingServiceDisconnected() {
                    // The connection is restarted on the next request
                    // (getProductDetailsAndPurchasesInternal calls connectBilling when not ready).
                    Log.d(TAG, "connectBilling onBillingServiceDisconnected");

                    connectionInProgress = false;
                    productCallbackError("Google Play Disconnected", false);
                }
            });
        }
    }

    /**
     * Asks only for subscription purchases. The list goes to handlePurchases whatever the response
     * code, and the callback only reports whether that code was OK.
     */
    private void getPurchases(@Nullable ProductCallback callback) {
        Log.d(TAG, "getPurchases");
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(PRODUCT_TYPE_SUBSCRIPTION).build(), new PurchasesResponseListener() {
            @Override
            public void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> list) {
                boolean retVal = billingResult.getResponseCode()
                        == BillingClient.BillingResponseCode.OK;
                Log.d(TAG, String.format("getPurchases onQueryPurchasesResponse %d, count %d", billingResult.getResponseCode(), list.size()));

                handlePurchases(list);

                if (callback != null) {
                    if (retVal) {
                        callback.onSuccess();
                    } else {
                        callback.onError("getPurchases Fetching purchases failed");
                    }
                }
            }
        });
    }

    /**
     * Replaces the cached purchases with the given list, including an empty one. Receipts are only
     * sent when the list has entries, and purchaseSuccess runs only after the backend accepts
     * them.
     */
    private void handlePurchases(List<Purchase> list) {
        if (list.size() == 0) {
            Log.d(TAG, "handlePurchases purchases count = 0");
        }
        for (Purchase purchase : list) {
            Log.d(TAG, "handlePurchases got purchase: " + purchase);
        }
        purchasesArray = list;

        if (purchasesArray.size() > 0) {
            // Purchase success is handled once the receipts have been sent to the backend
            Log.d(TAG, "handlePurchases send receipts to backend");
            sendSubscriptionReceiptsToLorbelix().then(new Promise.Callback<Object>() {
                @Override
                public Object run(Object arg) throws Throwable {
                    purchaseSuccess();
                    return null;
                }
            });

        }
    }

    /**
     * Receives the result of a launched purchase flow. hasItems is true only when the list is
     * non-null and non-empty, so a canceled flow with a null or empty list reports "Purchase not
     * made" to the pending callback.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> list) {
            Log.d(TAG, String.format("onPurchasesUpdated %d, count %d", billingResult.getResponseCode(), list != null ? list.size() : 0));

            boolean hasItems = false;
            if (list != null) {
                for (Purchase purchase : list) {
                    Log.d(TAG, "got purchases: " + purchase);
                    hasItems = true;
                }
            }

            if (list != null) {
                handlePurchases(list);
            }

            if (productPurchaceCallback != null) {
                if (hasItems) {
                    productPurchaceCallback.onSuccess();
                } else {
                    productPurchaceCallback.onError("Purchase not made");
                }

                // Cleared after one answer, so a later update with no purchase flow running
                // reaches no caller and purchaseProduct can be used again.
                productPurchaceCallback = null;
            }

        }
    };

    /**
     * Fetches the profile and acts only while it still says "free": it clears the profile cache
     * and posts PurchaseSuccessEvent so screens reload it. A profile that already has another
     * membership causes no event, so repeated purchase updates do not repeat the refresh.
     */
    private void purchaseSuccess() {
        Log.d(TAG, "purchaseSuccess");

        // Clear profile memory cache + send success event
        // We don't want to use cached version on next
        // profileService.getProfile(true)
        profileService.getProfile().then(new Promise.Callback<Profile>() {
            @Override
            public Object run(@Nullable Profile profile) {
                if (profile == null) {
                    Log.d(TAG, "purchaseSuccess profile fetching failed!");
                } else {
                    if (profile.getMembership().equals("free")) {
                        Log.d(TAG, "purchaseSuccess profile is membership 'free' -> refresh!");
                        profileService.clearCache();
                        EventBus.getDefault().post(new PurchaseSuccessEvent());

                    } else {
                        Log.d(TAG, "purchaseSuccess profile is already premium");
                    }
                }
                return null;
            }
        });
    }

    /**
     * Returns the price, in micros, of the first pricing phase of the first offer of the monthly
     * product. It returns 0 when no details are loaded, and 19990000 (19.99 in currency units, as
     * micros divide by 1,000,000) when details exist but the monthly product is missing or has no
     * offers.
     */
    public long getDefaultMonthPrice() {
        Log.d(TAG, "getDefaultMonthPrice");

        if (productDetailsArray == null || productDetailsArray.size() == 0) {
            Log.d(TAG, "getDefaultMonthPrice array == null or empty");
            return 0;

        } else {
            for (ProductDetails details : productDetailsArray) {

                if (details.getProductId().equals("com.lorbelix.subscription.monthly")) {

                    List<ProductDetails.SubscriptionOfferDetails> list = details.getSubscriptionOfferDetails();
                    // Choose first subscription option
                    if (list != null && list.size() > 0) {

                        List<ProductDetails.PricingPhase> pricingPhaseList = list.get(0).getPricingPhases().getPricingPhaseList();
                        // Use the first pricing phase
                        long retValue = pricingPhaseList.get(0).getPriceAmountMicros();

                        Log.d(TAG, String.format("getDefaultMonthPrice found price: %d", retValue));

                        return retValue;
                    }
                }
            }

            Log.d(TAG, "getDefaultMonthPrice could not find com.lorbelix.subscription.monthly!");
            // Fallback monthly price in micros
            return 19990000;
        }
    }

    /**
     * Queues the callback and starts a load only if none is running, so three quick calls make one
     * query and all three callers get the same result. A null callback still starts a load and is
     * useful just to refresh the caches.
     */
    public void getProductDetails(@Nullable ProductCallbackObject<List<ProductDetails>> productCallbackObject) {
        Log.d(TAG, "getProductDetails");

        if (productCallbackObject != null) {
            productCallbackObjects.add(productCallbackObject);
        }

        if (productsQueryInProgress) {
            Log.d(TAG, String.format("getProductDetails already %d callbacks, don't do new query", productCallbackObjects.size()));
            return;
        }

        getProductDetailsAndPurchasesInternal();
    }

    /**
     * When the client isn't ready this only starts a connection, and the setup callback calls back
     * into this method. productsQueryInProgress stays false here, so more callers during
     * connecting come back here as well, and the connectionInProgress guard keeps them from
     * starting a second connection.
     */
    private void getProductDetailsAndPurchasesInternal() {
        Log.d(TAG, "getProductDetailsInternal");

        if (!billingClient.isReady()) {
            Log.d(TAG, "getProductDetails start billingClient not ready -> try to connect");
            connectBilling();

        } else {
            productsQueryInProgress = true;

            Log.d(TAG, "getProductDetails get Profile");

            Promise profilePromise = profileService.getProfile();
            profilePromise.then(new Promise.Callback<Profile>() {
                @Override
                public Object run(@Nullable Profile profile) {

                    if (profile == null) {
                        Log.d(TAG, "getProductDetails profile fetching failed!");
                        productCallbackError("Error getting profile", false);
                        productsQueryInProgress = false;

                    } else {
                        // The product ids to query come from the backend profile, not from
                        // constants in the app.
                        getProductDetailsOfList(profile.getProductList());
                    }
                    return null;
                }

            }).error(new Promise.Callback() {
                @Override
                public Object run(Object arg) {
                    Log.d(TAG, "getProductDetailsAndPurchasesInternal getProfile error");
                    productsQueryInProgress = false;
                    return null;
                }
            });
        }
    }

    /**
     * Answers every queued caller with the same message and flag, then clears the queue. The
     * in-progress flag is only reset here when someone was waiting, which is why the callers reset
     * it too.
     */
    private void productCallbackError(String message, Boolean fatal) {
        Log.d(TAG, String.format("productCallbackError %d callbacks", productCallbackObjects.size()));

        if (productCallbackObjects.size() > 0) {
            for (ProductCallbackObject productCallbackObject : productCallbackObjects) {
                productCallbackObject.onError(message, fatal);
            }

            productCallbackObjects.clear();
            productsQueryInProgress = false;
        }
    }

    private void productCallbackSuccess(List<ProductDetails> list) {
        Log.d(TAG, String.format("productCallbackSuccess %d callbacks", productCallbackObjects.size()));

        if (productCallbackObjects.size() > 0) {
            for (ProductCallbackObject callbackObject : productCallbackObjects) {
                callbackObject.onSuccess(list);
            }

            productCallbackObjects.clear();
            productsQueryInProgress = false;
        }
    }


    /**
     * Queries details for every id in the profile list as a subscription product. When the
     * response is OK, it fetches purchases before answering callers, so by the time they get the
     * details, purchasesArray and the receipt sending have already been started.
     */
    private void getProductDetailsOfList(List<String> productList) {

        ArrayList<QueryProductDetailsParams.Product> skuList = new ArrayList<> ();
        for (String product : productList) {
            skuList.add(QueryProductDetailsParams.Product
                    .newBuilder()
                    .setProductId(product)
                    .setProductType(BillingClient.ProductType.SUBS)
                    .build());

            Log.d(TAG, String.format("getProductDetails add to query: %s", product));
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(skuList).build();

        billingClient.queryProductDetailsAsync(
                params,
        new ProductDetailsResponseListener() {
            @Override
            public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList) {
                // Stored before the result code is checked, so a failed response also replaces the
                // cache, possibly with an empty list.
                productDetailsArray = productDetailsList;

                boolean retValue = billingResult.getResponseCode()
                        == BillingClient.BillingResponseCode.OK;

                Log.d(TAG, String.format("onProductDetailsResponse %d, count %d", billingResult.getResponseCode(), productDetailsList.size()));

                if (retValue) {
                    // get current purchases for this google user
                    getPurchases(new ProductCallback() {
                        @Override
                        public void onSuccess() {
                            Log.d(TAG, "getPurchases success");
                            productCallbackSuccess(productDetailsArray);
                            productsQueryInProgress = false;
                        }

                        @Override
                        public void onError(String string) {
                            Log.d(TAG, "getPurchases error");
                            productCallbackError("Fetching purchases failed", false);
                            productsQueryInProgress = false;
                        }
                    });

                } else {

                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED) {
                        // The only error marked fatal: the device cannot use subscriptions at all,
                        // whereas other failures may succeed on a retry.
                        productCallbackError("Google Play not supported", true);

                    } else {
                        productCallbackError("Fetching products failed", false);

                    }
                    productsQueryInProgress = false;
                }
            }
        });
    }

    /**
     * Starts the Play purchase dialog for the product using the token of its first subscription
     * offer. A product with no offers fails at once through the callback and leaves no pending
     * callback behind.
     */
    public void purchaseProduct(Activity activity, ProductDetails skuDetails, final ProductCallback productCallback) {

        // Make sure that older product callback does not make callback
        if (productPurchaceCallback != null) {
            Log.d(TAG, "Calling purchaseProduct when productPurchaceCallback already set");
            return;
        }


        List<ProductDetails.SubscriptionOfferDetails> list = skuDetails.getSubscriptionOfferDetails();
        if (list != null && list.size() != 0) {
            // Stored before launching, so onPurchasesUpdated can answer it. A null productCallback
            // leaves nothing pending, so it does not block later purchases.
            productPurchaceCallback = productCallback;
        } else {
            if (productCallback != null) {
                productCallback.onError("No offer available");
            }
            // No purchase was made.
            return;
        }


        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                Collections.singletonList(
                        BillingFlowParams.ProductDetailsParams.newBuilder()
                                .setProductDetails(skuDetails)
                                .setOfferToken(list.get(0).getOfferToken())
                                .build()
                );


        // Launch purchase flow
        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(productDetailsParamsList)
                        .build();

        BillingResult responseCode = billingClient.launchBillingFlow(activity, billingFlowParams);

        Log.d(TAG, String.format("purchaseProduct result %d", responseCode.getResponseCode()));
        // When the product is already owned no purchase update follows, so the profile refresh and
        // the success callback are done here. Other launch results leave the callback pending
        // until onPurchasesUpdated arrives.
        if (responseCode.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // Already owned is treated as success
            purchaseSuccess();
            Log.d(TAG, "Item already bought");
            if (productPurchaceCallback != null) {
                // Callback success manually
                productPurchaceCallback.onSuccess();
                productPurchaceCallback = null;
            }
        }

    }

    /**
     * Builds one receipt per product id in each cached purchase that has loaded details. For
     * example, a purchase of [A] with details [A, B] gives one receipt, and a purchase of [C]
     * gives none. If either cache is null, or no purchases exist, it resolves at once with an
     * empty list and nothing is sent.
     */
    public Promise sendSubscriptionReceiptsToLorbelix() {
        Log.d(TAG, "sendSubscriptionReceiptsToLorbelix");

        List<Receipt> receiptArray = new ArrayList<Receipt> ();
        if (purchasesArray == null) {
            Log.d(TAG, "sendSubscriptionReceiptsToLorbelix purchasesArray == null");
            return Promise.resolve(receiptArray);
        }

        if (productDetailsArray == null) {
            Log.d(TAG, "sendSubscriptionReceiptsToLorbelix productDetailsArray == null");
            return Promise.resolve(receiptArray);
        }

        Log.d(TAG, String.format("sendSubscriptionReceiptsToLorbelix purchasesArray size %d productDetail size %d", purchasesArray.size(), productDetailsArray.size()));

        for (Purchase purchase : purchasesArray) {

            for (String productId : purchase.getProducts()) {
                for (ProductDetails productDetail : productDetailsArray) {
                    if (productDetail.getProductId().equals(productId)) {
                        Receipt receipt = Receipt.create(productDetail, purchase);
                        receiptArray.add(receipt);

                        Log.d(TAG, "sendSubscriptionReceiptsToLorbelix found matching product");
                        // Stops at the first details entry with the id, so duplicate details
                        // entries still produce only one receipt per product id.
                        break;
                    }
                }
            }
        }

        if (purchasesArray.size() == 0) {
            Log.d(TAG, "sendSubscriptionReceiptsToLorbelix purchasesArray.size == 0");
            return Promise.resolve(receiptArray);

        } else {
            return sendSubscriptionReceiptsToLorbelix(receiptArray);
        }
    }

    /**
     * An empty receipt list resolves without a backend request. Otherwise it sends all receipts in
     * one request and resolves with the same list once the backend call succeeds; a failure
     * rejects the promise, so callers such as handlePurchases then skip purchaseSuccess.
     */
    private Promise sendSubscriptionReceiptsToLorbelix(List<Receipt> receiptArray) {

        if (receiptArray.isEmpty()) {
            return Promise.resolve(receiptArray);
        } else {
            // Create promise
            final Promise.Deferred deferred = Promise.defer();
            backendService.sendReceipts(ReceiptPayload.create(receiptArray), Utils.promisifiedRetrofitCallback(deferred));
            return deferred.promise.then(new Promise.Callback<Object>() {
                @Override
                public Object run(Object arg) throws Throwable {
                    return receiptArray;
                }
            });
        }
    }


    /**
     * Posts the code to the backend; the promise resolves or rejects with the backend call's own
     * result.
     */
    public Promise sendPromoCode(String promoCode) {
        final Promise.Deferred deferred = Promise.defer();
        backendService.postPromoCode(PromoCodePayload.create(promoCode), Utils.promisifiedRetrofitCallback(deferred));
        return deferred.promise;
    }

    public String getSubscriptionRemainingString() {
        return "TODO";
    }


    public interface ProductCallback {
        void onSuccess();
        void onError(String string);
    }

    /**
     * fatal is true only for FEATURE_NOT_SUPPORTED from the details query; every other failure
     * here passes false.
     */
    public interface ProductCallbackObject<TYPE> {
        void onSuccess(TYPE value);
        void onError(String string, boolean fatal);
    }

}
