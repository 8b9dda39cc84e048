/*
 * Inherited fields plus a map from Long keys to SlotSummary entries.
 */
package com.lorrirex.stockrefill.data.response;

import java.util.HashMap;

public class SlotStockSummaryResponse extends BaseResponse {
    public HashMap<Long, SlotSummary> result;
}
