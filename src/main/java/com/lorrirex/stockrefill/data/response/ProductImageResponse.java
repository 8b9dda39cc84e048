/*
 * Inherited status and message plus a map from Long keys to VmProductImage records.
 */
package com.lorrirex.stockrefill.data.response;

import com.lorrirex.stockrefill.data.orm.VmProductImage;

import java.util.HashMap;

public class ProductImageResponse extends BaseResponse {
    public HashMap<Long, VmProductImage> result;
}
