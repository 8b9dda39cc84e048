/*
 * Per-slot summary whose getProduct chooses one product id from the two stored ids.
 */
package com.lorrirex.stockrefill.data.response;

public class SlotSummary {
    public Long product_in_front;
    public Long last_product_id;
    public Integer count;

    /**
     * Takes product_in_front if positive, else last_product_id if positive, else 0; e.g. front
     * null and last 7 gives 7.
     */
    public Long getProduct() {
        if (product_in_front != null && product_in_front > 0) return product_in_front;
        if (last_product_id != null && last_product_id > 0) return last_product_id;
        return 0L;
    }
}
