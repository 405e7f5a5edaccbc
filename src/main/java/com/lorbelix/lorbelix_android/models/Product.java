/*
 * Describes a purchasable product with a length in months, localized texts, a price held as a
 * string of micro units with its currency code, a type, display values and an optional purchase
 * receipt. The price methods parse the micro units, scale them to currency units and format them
 * with the default locale's NumberFormat. A one-character currency symbol is placed before the
 * number when the symbol is shown.
 */
package com.lorbelix.lorbelix_android.models;

import java.text.NumberFormat;
import java.util.Currency;

public class Product {
    private String id;
    private int numMonths;
    private String localizedName;
    private String localizedDescription;
    private String localizedDescriptionLabel;
    private String priceMicroUnits;
    private String currencyCode;
    private String type;
    private ProductPurchaseInfo receipt;
    private int discountSize;
    private int itemBackground;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getNumMonths() {
        return numMonths;
    }

    public void setNumMonths(int numMonths) {
        this.numMonths = numMonths;
    }

    public String getLocalizedName() {
        return localizedName;
    }

    public void setLocalizedName(String localizedName) {
        this.localizedName = localizedName;
    }

    public String getLocalizedDescription() {
        return localizedDescription;
    }

    public String getLocalizedDescriptionLabel() {
        return localizedDescriptionLabel;
    }

    public void setLocalizedDescription(String localizedDescription) {
        this.localizedDescription = localizedDescription;
    }

    public void setLocalizedDescriptionLabel(String localizedDescriptionLabel) {
        this.localizedDescriptionLabel = localizedDescriptionLabel;
    }

    public String getPriceMicroUnits() {
        return priceMicroUnits;
    }

    public void setPriceMicroUnits(String priceMicroUnits) {
        this.priceMicroUnits = priceMicroUnits;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setReceipt(ProductPurchaseInfo receipt) {
        this.receipt = receipt;
    }

    public ProductPurchaseInfo getReceipt() {
        return receipt;
    }

    /**
     * @return if product is purchased
     */
    public boolean isPurchased() {
        // Only the presence of a receipt counts; its purchaseState is not checked.
        return receipt != null;
    }

    /**
     * A one-month product shows no total. Otherwise a multi-character symbol is left out, and a
     * one-character symbol such as $ goes before the number, so 4.99 becomes $4.99 in a US locale.
     */
    public String getLocalizedPrice() {
        if (numMonths == 1) {
            return "";
        } else if (getCurrency().length() > 1) {
            return getFormattedPrice(getPrice());
        } else {
            return getCurrency() + getFormattedPrice(getPrice());
        }
    }

    /**
     * For example, "4995000" parses to 4995000; integer division by 10000 gives 499, and dividing
     * by 100.0 gives 4.99. parseLong throws NumberFormatException on a non-numeric string.
     */
    private double getPrice() {
        // micro units truncated to hundredths before converting
        return Long.parseLong(priceMicroUnits) / 10000 / 100.0;
    }

    /**
     * Uses the default locale's separators and grouping with at most two decimals, so 1234.5
     * prints as 1,234.5 in a US locale.
     */
    private String getFormattedPrice(double price) {
        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMaximumFractionDigits(2);
        return formatter.format(price);
    }

    /**
     * Divides the truncated total by the month count, so 59.88 over 12 months formats as 4.99; no
     * currency symbol is added here.
     */
    public String getLocalizedMonthPrice() {
        return getFormattedPrice(getPrice() / numMonths);
    }

    /**
     * The symbol depends on the default locale, and Currency.getInstance throws for a code that is
     * not an ISO 4217 code.
     */
    public String getCurrency() {
        return Currency.getInstance(currencyCode).getSymbol();
    }

    public int getDiscountSize() {
        return discountSize;
    }

    public void setDiscountSize(int discountSize) {
        this.discountSize = discountSize;
    }

    public int getItemBackground() {
        return itemBackground;
    }

    public void setItemBackground(int itemBackground) {
        this.itemBackground = itemBackground;
    }
}
