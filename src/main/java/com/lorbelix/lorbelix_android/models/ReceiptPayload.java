/*
 * Wraps a list of Receipt objects in the single field purchases; create assigns the given list as
 * is, without copying.
 */
package com.lorbelix.lorbelix_android.models;

import java.util.List;

public class ReceiptPayload {
    private List<Receipt> purchases;

    public static ReceiptPayload create(List<Receipt> receipts) {
        ReceiptPayload payload = new ReceiptPayload();
        payload.purchases = receipts;
        return payload;
    }

    public List<Receipt> getPurchases() {
        return purchases;
    }
}
