/*
 * Inherited status and message plus one Vm object and one VmSetting object.
 */
package com.lorrirex.stockrefill.data.response;

import com.lorrirex.stockrefill.data.Vm;
import com.lorrirex.stockrefill.data.orm.VmSetting;

public class VmResponse extends BaseResponse {
    public Vm vm;
    public VmSetting settings;
}
