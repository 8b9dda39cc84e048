/*
 * Local VM_PRODUCT table of products, from which the stock list takes its names. updateAll saves a
 * batch of products on a new background thread, tags each with the current machine id, and updates
 * the row whose ID equals the map key instead of adding a second one.
 */
package com.lorrirex.stockrefill.data.orm;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.HashMap;
import java.util.Iterator;

@Table(name="VM_PRODUCT")
public class VmProduct {

    public Long id;
    public Long vmId;
    public String product_brand_id;
    public String product_category_id;
    public Long tax_id;
    public String name;
    public String fullname;
    public String description;
    public String image_url;
    public String currency;
    public Double price;
    public String code;
    public String sku;
    public String integration_code;
    public String status;
    public String attribute_status;
    public String client_code;
    public Integer isLocal = 0;
    public Integer updated = 1;

    public static void updateAll(Long currentVm, HashMap<Long, VmProduct> result) {

        // Returns at once, so callers cannot tell when the saves have finished; the map is read on
        // the worker thread and must not change while it runs.
        new Thread() {
            @Override
            public void run() {

                Iterator<Long> ks = result.keySet().iterator();

                while (ks.hasNext()) {
                    Long productId = ks.next();
                    VmProduct prd = result.get(productId);

                    // Null values in the map are skipped.
                    if (prd != null) {
                        prd.vmId = currentVm;

                        VmProduct exist = Select.from(VmProduct.class)
                                .where(Condition.prop("ID").eq(productId)).limit("1").first();

                        // Reuse the existing row so the save updates instead of inserting
                        if (exist != null) {
                            prd.id = exist.id;
                        }

                        SugarRecord.save(prd);
                    }
                }
            }
        }.start();
    }

    /**
     * Returns fullname, so a list that shows products displays their full names.
     */
    @Override
    public String toString() {
        return fullname;
    }
}
