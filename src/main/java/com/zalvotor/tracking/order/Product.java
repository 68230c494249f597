/*
 * Holds the id, name and price of one product, each kept as a string, and writes them out as JSON.
 */
package com.zalvotor.tracking.order;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product as it stands in an order line.
 */
public class Product {

    private String id;
    private String name;
    private String price;

    public Product(String id, String name, String price) {
        this.id = id;
        this.name = name;
        this.price = price;
    }

    /**
     * Null fields leave their keys out.
     */
    public JSONObject getJsonObject() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("id", id);
        jsonObject.put("name", name);
        // The price goes out as a JSON string, not a number, because it is stored as text.
        jsonObject.put("price", price);

        return jsonObject;
    }
}
