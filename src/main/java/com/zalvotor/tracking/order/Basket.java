/*
 * Serializes a basket as JSON: its id under "id", and each product's own JSON under "products" in
 * list order.
 */
package com.zalvotor.tracking.order;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Basket {

    private String id;
    List<QuantifiedProduct> products;

    public Basket(String basketId, List<QuantifiedProduct> products) {
        id = basketId;
        this.products = products;
    }

    public JSONObject getJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);

        JSONArray jsonProductsArray = new JSONArray();
        // The products list must be non-null. An empty list gives an empty array.
        for (QuantifiedProduct product : products) {
            jsonProductsArray.put(product.getJsonObject());
        }

        jsonObject.put("products", jsonProductsArray);

        return jsonObject;
    }
}
