/*
 * Pairs a product with a quantity and serializes them as a "product" object and a numeric
 * "quantity".
 */
package com.zalvotor.tracking.order;

import org.json.JSONException;
import org.json.JSONObject;

public class QuantifiedProduct {

    private Product product;
    private int quantity;

    public QuantifiedProduct(Product product, int quantity) {
        this.product = product;
        this.quantity = quantity;
    }

    public JSONObject getJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("product", product.getJsonObject());
        // Quantity is written unchecked, so zero or negative values pass through.
        jsonObject.put("quantity", quantity);

        return jsonObject;
    }
}
