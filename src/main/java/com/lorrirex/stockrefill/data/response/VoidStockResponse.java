/*
 * Adds no fields, so it carries only the inherited status and message.
 */
package com.lorrirex.stockrefill.data.response;

public class VoidStockResponse extends BaseResponse {
}
