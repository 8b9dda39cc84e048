/*
 * Same shape as the product-create response: inherited fields plus a Long-keyed VmProduct map.
 */
package com.lorrirex.stockrefill.data.response;

import com.lorrirex.stockrefill.data.orm.VmProduct;

import java.util.HashMap;

public class ProductResponse extends BaseResponse {
    public HashMap<Long, VmProduct> result;
}
