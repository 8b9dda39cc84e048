/*
 * Inherited fields plus a map from Long keys to lists of VmStock records, so one key can hold
 * several.
 */
package com.lorrirex.stockrefill.data.response;

import com.lorrirex.stockrefill.data.orm.VmStock;

import java.util.HashMap;
import java.util.List;

public class StockResponse extends BaseResponse {
    public HashMap<Long, List<VmStock>> result;
}
