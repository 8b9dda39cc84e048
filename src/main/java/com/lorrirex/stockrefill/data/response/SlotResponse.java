/*
 * Inherited status and message plus a list of VmSlot records.
 */
package com.lorrirex.stockrefill.data.response;

import com.lorrirex.stockrefill.data.orm.VmSlot;

import java.util.List;

public class SlotResponse extends BaseResponse {
    public List<VmSlot> result;
}
