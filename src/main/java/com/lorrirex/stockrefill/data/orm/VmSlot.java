/*
 * One machine slot in VM_SLOT, with grid position, label and last product.
 */
package com.lorrirex.stockrefill.data.orm;

import com.orm.dsl.Table;

@Table(name="VM_SLOT")
public class VmSlot {

    public Long id;
    public Long last_product_id;
    public Long vm_id;
    public Integer row_no;
    public Integer col_no;
    public String label;
}
