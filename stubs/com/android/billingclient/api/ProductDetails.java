/*
 * Every value comes from the constructor's arguments, so prices, periods and offers are fixed by
 * BillingClient's table rather than fetched from the store.
 */
package com.android.billingclient.api;

import java.text.NumberFormat;
import java.util.Collections;
import java.util.Currency;
import java.util.List;

/**
 * Stand-in for Google Play Billing's ProductDetails: a subscription from BillingClient's product
 * table, with one offer of one pricing phase (none for a product a test listed without offers).
 */
public class ProductDetails {
    private final String productId;
    private final String name;
    private final List<SubscriptionOfferDetails> offers;

    ProductDetails(String productId, String name, long priceMicros, String currencyCode, String billingPeriod, boolean offered) {
        this.productId = productId;
        this.name = name;
        PricingPhase phase = new PricingPhase(priceMicros, currencyCode, billingPeriod);
        // The offer token is the product id with ":base" appended, where Play Billing supplies an
        // opaque string.
        this.offers = offered ? Collections.singletonList(new SubscriptionOfferDetails(productId + ":base", phase))
                : Collections.<SubscriptionOfferDetails>emptyList();
    }

    public String getProductId() {
        return productId;
    }

    public String getName() {
        return name;
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return offers;
    }

    public static class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhase phase) {
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(Collections.singletonList(phase));
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static class PricingPhase {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;
        private final String billingPeriod;

        PricingPhase(long priceAmountMicros, String priceCurrencyCode, String billingPeriod) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
            this.billingPeriod = billingPeriod;
        }

        public long getPriceAmountMicros() {
            return priceAmountMicros;
        }

        public String getPriceCurrencyCode() {
            return priceCurrencyCode;
        }

        /** The price in the device's locale, e.g. "€19.99". */
        public String getFormattedPrice() {
            // Formats with the device's default locale, whereas Play Billing returns a price
            // string already formatted by the store.
            NumberFormat format = NumberFormat.getCurrencyInstance();
            format.setCurrency(Currency.getInstance(priceCurrencyCode));
            return format.format(priceAmountMicros / 1000000d);
        }

        /** ISO 8601 period, e.g. "P1M" or "P1Y". */
        public String getBillingPeriod() {
            return billingPeriod;
        }
    }
}
