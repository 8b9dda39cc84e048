/*
 * Machine settings in the VM_SETTING table; cms_path is the base of the stock void request.
 */
package com.lorrirex.stockrefill.data.orm;

import com.orm.dsl.Table;

@Table(name="VM_SETTING")
public class VmSetting {

    public Long id;

    public String channel_code;
    public String channel_description;
    public String keycode;
    public String client_code;
    public String cms_path;
}
