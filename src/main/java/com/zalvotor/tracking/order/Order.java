/*
 * Holds an order and serializes it to JSON, nesting the basket's own JSON.
 */
package com.zalvotor.tracking.order;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Order {

    private String orderNumber;
    private String status;
    private Basket basket;
    private String currency;
    private String orderPrice;
    private String customerGroup;
    private String deliveryConditions;
    private String paymentConditions;

    /**
     * The short constructor leaves customerGroup, deliveryConditions and paymentConditions null,
     * and the JSON then leaves them out.
     */
    public Order(String orderNumber, String status, String orderPrice, String currency, Basket basket) {
        this.orderNumber = orderNumber;
        this.status = status;
        this.orderPrice = orderPrice;
        this.currency = currency;
        this.basket = basket;
    }

    public Order(String orderNumber, String status, String orderPrice, String currency,
                 Basket basket, String customerGroup, String deliveryConditions,
                 String paymentConditions) {
        this.orderNumber = orderNumber;
        this.status = status;
        this.orderPrice = orderPrice;
        this.currency = currency;
        this.basket = basket;
        this.customerGroup = customerGroup;
        this.deliveryConditions = deliveryConditions;
        this.paymentConditions = paymentConditions;
    }

    public JSONObject getJsonObject() throws JSONException {

        // TextUtils.isEmpty is true for null and for "", so both throw here. Callers must handle
        // JSONException.
        if (TextUtils.isEmpty(orderNumber)) {
            throw new JSONException("orderNumber is empty");
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("orderNumber", orderNumber);
        jsonObject.put("status", status);
        jsonObject.put("orderPrice", orderPrice);
        jsonObject.put("currency", currency);
        // Basket must be non-null. Any exception the basket's serialization throws propagates to
        // the caller.
        jsonObject.put("basket", basket.getJsonObject());

        // org.json's put drops a key whose value is null, so these three keys appear only when
        // set.
        jsonObject.put("customerGroup", customerGroup);
        jsonObject.put("deliveryConditions", deliveryConditions);
        jsonObject.put("paymentConditions", paymentConditions);

        return jsonObject;
    }
}
