/*
 * Lists subscription products in a horizontal list and starts a purchase when one is tapped. The
 * fragment is registered on the EventBus from onCreate to onDestroy: a cancelled purchase hides
 * the progress overlay, and success or error reloads the list. onResume calls refresh while
 * productsLoaded is false, and configureView resets that flag so each new view loads once. refresh
 * shows the overlay, fetches product details, and on the UI thread wraps each product in an
 * ItemOrSeparator, handing the items to the adapter with current purchases and the default month
 * price. Toolbar visibility is set through setToolbarVisibility and kept across recreation in
 * saved state.
 */
package com.lorbelix.lorbelix_android.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.adapters.SubscriptionAdapter;
import com.lorbelix.lorbelix_android.events.PurchaseCancelledEvent;
import com.lorbelix.lorbelix_android.events.PurchaseErrorEvent;
import com.lorbelix.lorbelix_android.events.PurchaseSuccessEvent;
import com.lorbelix.lorbelix_android.models.ItemOrSeparator;
import com.lorbelix.lorbelix_android.services.SubscriptionServiceV2;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionFragment extends MainPageFragment {

    /**
     * Callback the adapter uses to report a tapped product.
     */
    public interface ProductListener {
        void productClicked(ProductDetails product);
    }

    private static final String TAG = "SubscriptionFragment";
    private static final String BUNDLE_KEY_SHOW_TOOLBAR = "show_toolbar";
    private static final long ANIMATE_DURATION = 300;

    private View progressView;
    private SubscriptionAdapter adapter;
    private boolean productsLoaded;
    /**
     * Defaults to true, can be changed by setToolbarVisibility before showing, and is restored
     * from the saved bundle in onCreate.
     */
    private boolean isToolbarVisible = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration spans onCreate to onDestroy, matching the unregister there, so it outlives
        // each view.
        EventBus.getDefault().register(this);
        if (savedInstanceState != null) {
            // The false default applies only when the bundle lacks the key.
            isToolbarVisible = savedInstanceState.getBoolean(BUNDLE_KEY_SHOW_TOOLBAR, false);
        }

        // The adapter is built once here, so it survives view recreation, and configureView
        // attaches it to each new RecyclerView.
        adapter = new SubscriptionAdapter(getContext(), new ProductListener() {
            @Override
            public void productClicked(ProductDetails product) {
                getServices().getSubscriptionService().purchaseProduct(getActivity(), product, new SubscriptionServiceV2.ProductCallback() {
                    @Override
                    public void onSuccess() {
                        Log.d(TAG, "Purchase success");
                        // A successful purchase closes this screen through the activity's back
                        // press, but only while the fragment is attached.
                        if (getActivity() != null) {
                            Log.d(TAG, "close subscription fragment");
                            getActivity().onBackPressed();
                        }
                    }

                    @Override
                    public void onError(String reason) {
                        Log.d(TAG, String.format("Purchase error %s", reason));
                    }
                });
                // Tracking is recorded as soon as the purchase is requested, not when it
                // completes.
                getServices().getTrackingService().trackSubscriptionSelected(0);
            }
        });
        getServices().getTrackingService().trackSubscriptionOpened();

    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected void configureView(View view, Bundle savedInstanceState) {
        super.configureView(view, savedInstanceState);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.subscription_recycler_view);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.subscription_toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toolbar's back arrow pops this fragment through the fragment service.
                getServices().getFragmentService().popFragment();
            }
        });

        if (!isToolbarVisible) {
            toolbar.setVisibility(View.GONE);
        }

        progressView = view.findViewById(R.id.subscription_progress_container);

        // Reset so the onResume after a view is recreated loads the products again.
        productsLoaded = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        if (!productsLoaded) {
            refresh();
        }
    }

    private void refresh() {
        Log.d(TAG, "refresh");

        showProgress();
        getServices().getSubscriptionService().getProductDetails(new SubscriptionServiceV2.ProductCallbackObject<List<ProductDetails>>() {
            @Override
            public void onSuccess(final List<ProductDetails> productDetails) {
                Log.d(TAG, String.format("getProductDetails success, got %d items", productDetails.size()));

                // Results are moved onto the UI thread before views are touched, and a fragment no
                // longer attached to an activity drops them.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            List<ItemOrSeparator<ProductDetails>> items = new ArrayList<>();
                            for (ProductDetails details : productDetails) {
                                items.add(ItemOrSeparator.createItem(details));
                            }
                            List<Purchase> purchases = getServices().getSubscriptionService().getPurchasesArray();
                            long defaultMonthPrice = getServices().getSubscriptionService().getDefaultMonthPrice();
                            // Set only on success, so after an error the next onResume retries the
                            // load.
                            productsLoaded = true;
                            adapter.setItems(items, purchases, defaultMonthPrice);
                        }
                    });
                } else {
                    Log.d(TAG, "getProductDetails not Activity");
                }
            }

            @Override
            public void onError(final String reason, final boolean updateNeeded) {
                // As in onSuccess, the error is shown on the UI thread, and a detached fragment
                // drops it.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideProgress();
                            getServices().getErrorService().defaultErrorHandler(reason);
                            // The update dialog is shown after the generic error handling, only
                            // when the service reports an update is needed.
                            if (updateNeeded) {
                                showUpdateNeededDialog();
                            }
                        }
                    });
                }
            }
        });
    }

    private void showUpdateNeededDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.play_update_needed));
        builder.setPositiveButton(getString(R.string.common_ok), null);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }


    @Override
    protected int getIconResId() {
        return R.drawable.ic_subscription_black_24dp;
    }

    @Override
    protected int getTitleTextResId() {
        return R.string.main_subscription_title;
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_subscription;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the toolbar flag is saved, and onCreate reads it back.
        outState.putBoolean(BUNDLE_KEY_SHOW_TOOLBAR, isToolbarVisible);
    }

    private void showProgress() {
        // If the overlay is already visible the fade-in is not restarted, so repeated calls do not
        // flicker.
        if (progressView.getVisibility() != View.VISIBLE) {
            progressView.setAlpha(0f);
            progressView.setVisibility(View.VISIBLE);
            // The listener hideProgress left on the animator is cleared, or it would hide the
            // overlay when this fade-in ends.
            progressView.animate()
                    .alpha(1.0f)
                    .setDuration(ANIMATE_DURATION)
                    .setListener(null)
                    .start();
        }
    }

    private void hideProgress() {
        // Fades the overlay out and then sets it GONE; the cancel handler also sets it GONE so an
        // interrupted fade does not leave an invisible overlay in place.
        progressView.animate()
                .alpha(0.0f)
                .setDuration(ANIMATE_DURATION)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationCancel(Animator animation) {
                        super.onAnimationCancel(animation);
                        progressView.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        progressView.setVisibility(View.GONE);
                    }
                })
                .start();
    }

    /**
     * Returns this for chaining; a saved bundle overrides the value in onCreate.
     */
    public SubscriptionFragment setToolbarVisibility(boolean visible) {
        isToolbarVisible = visible;
        return this;
    }

    /**
     * A cancel only clears the overlay, while success and error reload so the adapter gets fresh
     * purchases.
     */
    public void onEvent(PurchaseCancelledEvent event) {
        hideProgress();
    }

    public void onEvent(PurchaseSuccessEvent event) {
        refresh();
    }

    public void onEvent(PurchaseErrorEvent event) {
        refresh();
    }
}
