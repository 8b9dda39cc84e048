/*
 * Plain data holder for a vending machine's id, keycode and remark.
 */
package com.lorrirex.stockrefill.data;

public class Vm {
    public Long id;
    public String keycode;
    public String remark;
}
