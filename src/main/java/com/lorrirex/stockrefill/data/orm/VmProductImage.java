/*
 * Local VM_PRODUCT_IMAGE table of product image paths. updateAll saves a batch of images on a
 * background thread and treats each map key as a product id: when a row with that PRODUCTID
 * already exists, its id is reused so the save replaces it.
 */
package com.lorrirex.stockrefill.data.orm;

import com.orm.SugarRecord;
import com.orm.dsl.Table;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.util.HashMap;
import java.util.Iterator;

@Table(name="VM_PRODUCT_IMAGE")
public class VmProductImage {

    public Long id;
    public String page_title;
    public String product_id;
    public String slot;
    public String url_path;
    public Integer updated = 1;

    public static void updateAll(Long currentVm, HashMap<Long, VmProductImage> result) {

        new Thread() {
            @Override
            public void run() {

                Iterator<Long> ks = result.keySet().iterator();

                while (ks.hasNext()) {
                    Long productId = ks.next();
                    VmProductImage img = result.get(productId);

                    if (img != null) {
                        // Looks up by PRODUCTID, so at most one stored row per product is
                        // replaced, and any id the image carried in the map is overwritten.
                        VmProductImage exist = Select.from(VmProductImage.class)
                                .where(Condition.prop("PRODUCTID").eq(productId)).limit("1").first();

                        if (exist != null) {
                            img.id = exist.id;
                        }

                        SugarRecord.save(img);
                    }
                }
            }
        }.start();
    }

    @Override
    public String toString() {
        return url_path;
    }
}
