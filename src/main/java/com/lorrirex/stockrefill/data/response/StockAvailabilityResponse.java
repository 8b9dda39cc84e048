/*
 * Inherited fields plus a map from Long keys to available and expired count pairs.
 */
package com.lorrirex.stockrefill.data.response;

import java.util.HashMap;

public class StockAvailabilityResponse extends BaseResponse {
    public HashMap<Long, AvailabilitySummary> result;
}
