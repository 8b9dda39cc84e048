/*
 * Status and message fields shared by the response classes that extend this class.
 */
package com.lorrirex.stockrefill.data.response;

public class BaseResponse {
    public String status;
    public String message;
}
