/*
 * Shows subscription products from the billing library as cards, each with a localized name,
 * colour and price line picked from the billing period of its first pricing phase. Non-monthly
 * products also show a per-month price, computed from the micro amount and prefixed with a
 * currency symbol. Products found in the current purchase list get a disabled subscribe button.
 * setItems replaces products, purchases and a default monthly price together, then rebinds
 * everything.
 */
package com.lorbelix.lorbelix_android.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.lorbelix.lorbelix_android.R;
import com.lorbelix.lorbelix_android.fragments.SubscriptionFragment;
import com.lorbelix.lorbelix_android.models.ItemOrSeparator;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class SubscriptionAdapter extends RecyclerView.Adapter<SubscriptionAdapter.ViewHolderBase> {

    static class ViewHolderBase extends RecyclerView.ViewHolder {
        public ViewHolderBase(View itemView) {
            super(itemView);
        }
    }

    private static final String TAG = "SubscriptionAdapter";

    private static class ProductViewHolder extends ViewHolderBase {

        public final LinearLayout discountCorner;
        public final TextView discountLabel;
        public final TextView name;
        public final TextView monthPrice;
        public final TextView preDescription;
        public final TextView descriptionPrice;
        public final TextView description;
        public final LinearLayout container;
        public final Button subscribeButton;
        public ProductDetails product;

        public ProductViewHolder(View view) {
            super(view);

            name = (TextView) view.findViewById(R.id.list_item_subscription_name);
            monthPrice = (TextView) view.findViewById(R.id.list_item_subscription_month_price);
            preDescription = (TextView) view.findViewById(R.id.list_item_subscription_pre_description);
            descriptionPrice = (TextView) view.findViewById(R.id.list_item_subscription_description_price);
            description = (TextView) view.findViewById(R.id.list_item_subscription_description);
            discountLabel = (TextView) view.findViewById(R.id.list_item_subscription_discount_label);
            discountCorner = (LinearLayout) view.findViewById(R.id.list_item_subscription_discount_corner);
            container  = (LinearLayout) view.findViewById(R.id.list_item_subscription_container);
            subscribeButton = (Button) view.findViewById(R.id.list_item_subscription_subscribe);
        }
    }

    private final Context context;
    /**
     * Receives the product held by a row when its subscribe button is tapped.
     */
    private final SubscriptionFragment.ProductListener listener;
    private List<ItemOrSeparator<ProductDetails>> items;
    private List<Purchase> purchases;
    private long defaultMonthPrice;

    public SubscriptionAdapter(Context context, SubscriptionFragment.ProductListener listener) {
        this.context = context;
        this.listener = listener;
        this.items = new ArrayList<>();
    }

    @Override
    public ViewHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view;

        view = inflater.inflate(R.layout.list_item_subscription, parent, false);
        ProductViewHolder viewHolder = new ProductViewHolder(view);
        // The click handler reads viewHolder.product when tapped, so it reports whatever product
        // the recycled holder was last bound to.
        viewHolder.subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.productClicked(viewHolder.product);
            }
        });
        return viewHolder;
    }

    /**
     * Uses the first pricing phase of the first offer and returns null when the product has no
     * subscription offers.
     */
    private ProductDetails.PricingPhase getBasePricingPhase(ProductDetails productDetails) {
        List<ProductDetails.SubscriptionOfferDetails> offerDetailsList = productDetails.getSubscriptionOfferDetails();
        if (offerDetailsList != null && offerDetailsList.size() > 0) {
            ProductDetails.SubscriptionOfferDetails offerDetails = offerDetailsList.get(0);
            return offerDetails.getPricingPhases().getPricingPhaseList().get(0);
        }
        return null;
    }

    /**
     * Divides by 10,000 and then by 100, converting micros to currency units, and formats with the
     * default locale, at most two decimals. For example, 4990000 micros gives 4.99.
     */
    private String getFormattedPriceFromMicro(double microPrice) {
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);
        return format.format((microPrice / 10000d) / 100);
    }

    /**
     * Currency.getInstance expects an ISO 4217 currency code, as the pricing phase supplies, and
     * throws IllegalArgumentException for an unknown code.
     */
    public String getCurrency(String countryCode) {
        Currency currency = Currency.getInstance(countryCode);
        return currency.getSymbol();
    }

    @Override
    public void onBindViewHolder(ViewHolderBase holder, int position) {

        ProductViewHolder productHolder = (ProductViewHolder) holder;
        ProductDetails product = items.get(position).getItem();
        boolean isPurchased = isActiveSubscription(product);

        productHolder.product = product;
        productHolder.itemView.setClickable(false);

        int months = 0;
        int color = R.color.background_subscription_item;
        String nameProduct = product.getName();

        ProductDetails.PricingPhase basePricingPhase = getBasePricingPhase(product);
        String billingPeriod = basePricingPhase.getBillingPeriod();
        // Billing periods are ISO 8601 durations. Any period other than these four leaves months
        // at 0, which selects the default name and colour below.
        if (billingPeriod.equals("P1M")) {
            months = 1;
        } else if (billingPeriod.equals("P3M")) {
            months = 3;
        } else if (billingPeriod.equals("P6M")) {
            months = 6;
        } else if (billingPeriod.equals("P1Y")) {
            months = 12;
        }

        switch (months){
            case 1:
                color = R.color.background_subscription_item;
                nameProduct = context.getString(R.string.subscription_product_monthly_name);
                break;
            case 3:
                color = R.color.background_subscription_item_medium_dark;
                nameProduct = context.getString(R.string.subscription_product_three_months_name);
                break;
            case 6:
                color = R.color.background_subscription_item_darker;
                nameProduct = context.getString(R.string.subscription_product_six_months_name);
                break;
            case 12:
                color = R.color.background_subscription_item_darkest;
                nameProduct = context.getString(R.string.subscription_product_annual_name);
                break;
            default:
                color = R.color.background_subscription_item;
                nameProduct = product.getName();
                break;
        }

        productHolder.name.setText(nameProduct);

        // The monthly product is recognised by its exact product id, not by its billing period.
        boolean isMonthlyProduct = product.getProductId().equals("com.lorbelix.subscription.monthly");

        long priceAmount;
        long monthPriceAmount;
        priceAmount = basePricingPhase.getPriceAmountMicros();
        // Integer division of micros per month. For example, a six-month price of 29940000 micros
        // gives 4990000, shown as 4.99; an unknown period gives 0, which is logged and shown as
        // "-".
        monthPriceAmount = months == 0? 0: priceAmount / months;
        if (monthPriceAmount == 0) {
            Log.e(TAG, String.format("UNKNOWN MONTH PRICE FOR PRODUCT: %s", product.getProductId()));
        }

        String monthPrice =  monthPriceAmount == 0 ? "-" : getFormattedPriceFromMicro(monthPriceAmount);

        if (!isMonthlyProduct && defaultMonthPrice > 0 && months > 0) {
            double oldmonthPriceAmount = basePricingPhase.getPriceAmountMicros();
        }

        String currency = getCurrency(basePricingPhase.getPriceCurrencyCode());
        String priceFormat;

        // The monthly product shows only its full formatted price, while the others show the
        // per-month price and their full price as the description price.
        if (isMonthlyProduct) {
            priceFormat = basePricingPhase.getFormattedPrice();
            productHolder.descriptionPrice.setText(priceFormat);
            productHolder.monthPrice.setVisibility(View.GONE);
            productHolder.preDescription.setVisibility(View.GONE);
            String description = context.getString(R.string.subscription_product_every_month);
            productHolder.description.setText(description);
        } else {
            priceFormat = basePricingPhase.getFormattedPrice();
            productHolder.monthPrice.setText(currency+ monthPrice);
            productHolder.descriptionPrice.setText(priceFormat);
            productHolder.monthPrice.setVisibility(View.VISIBLE);
            productHolder.preDescription.setVisibility(View.VISIBLE);
            productHolder.description.setText(context.getString(R.string.subscription_product_monthly_price_format));
        }

        productHolder.container.setBackgroundResource(isPurchased? R.color.background_subscription_item_darkest: R.color.background_subscription_item);
        // A product already in the purchase list cannot be subscribed to again from this row.
        productHolder.subscribeButton.setEnabled(!isPurchased);
        productHolder.container.setBackgroundResource(color);


        // Only annual cards recolour their text, and nothing resets it, so a recycled holder bound
        // to another product keeps the light text.
        if (months == 12) {
            int endColor = ContextCompat.getColor(context, R.color.background_subscription_light);
            productHolder.name.setTextColor(endColor);
            productHolder.monthPrice.setTextColor(endColor);
            productHolder.preDescription.setTextColor(endColor);
            productHolder.descriptionPrice.setTextColor(endColor);
            productHolder.description.setTextColor(endColor);
        }
    }

    /**
     * Returns true when any purchase lists this product's id; a null product or a null or empty
     * purchase list returns false.
     */
    private boolean isActiveSubscription(ProductDetails product) {
        if (product == null) {
            return false;
        }
        if (purchases != null && purchases.size() != 0) {
            for (Purchase entry : purchases) {
                if (entry.getProducts().contains(product.getProductId())) {
                    return true;
                }
            }
        }
        return false;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Replaces all three inputs together and rebinds every row, since purchase state affects each
     * card.
     */
    public void setItems(List<ItemOrSeparator<ProductDetails>> items, List<Purchase> purchases, long defaultMonthPrice) {
        this.items = items;
        this.purchases = purchases;
        this.defaultMonthPrice = defaultMonthPrice;
        notifyDataSetChanged();
    }

}
