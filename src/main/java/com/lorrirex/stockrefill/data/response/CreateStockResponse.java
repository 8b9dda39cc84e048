/*
 * Adds to the inherited status and message a single stock_generate value and a list of VmStock
 * records.
 */
package com.lorrirex.stockrefill.data.response;

import com.lorrirex.stockrefill.data.StockGenerate;
import com.lorrirex.stockrefill.data.orm.VmStock;

import java.util.List;

public class CreateStockResponse extends BaseResponse {
    public StockGenerate stock_generate;
    public List<VmStock> stocks;
}
