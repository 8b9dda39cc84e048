/*
 * Holds two counts, available and expired, each a boxed Integer that may be null.
 */
package com.lorrirex.stockrefill.data.response;

public class AvailabilitySummary {
    public Integer available;
    public Integer expired;
}
