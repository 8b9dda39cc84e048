/*
 * Plain data holder for a stock-generation record; every field except id is text.
 */
package com.lorrirex.stockrefill.data;

public class StockGenerate {
    public StockGenerate() {
    }
    public Long id;
    public String product_id;
    public String status;
    public String ref;
    public String name;
    public String remark;
    public String vm_slot_id;
    public String total;
    public String generate_by;
}
