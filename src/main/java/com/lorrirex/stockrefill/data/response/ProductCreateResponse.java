/*
 * Inherited status and message plus a map from Long keys to VmProduct records.
 */
package com.lorrirex.stockrefill.data.response;

import com.lorrirex.stockrefill.data.orm.VmProduct;

import java.util.HashMap;

public class ProductCreateResponse extends BaseResponse {
    public HashMap<Long, VmProduct> result;
}
