/*
 * One stock unit in VM_STOCK, with static helpers that build random stock codes whose first block
 * carries the machine id.
 */
package com.lorrirex.stockrefill.data.orm;

import com.orm.dsl.Table;

import java.util.Random;

@Table(name="VM_STOCK")
public class VmStock {
    public Long id;
    public String code;
    public String date_created;
    public String machine_order_id;
    public String status;
    public String expiry_date;
    public String date_modified;

    public Long vm_id;
    public Long product_id;
    public Long vm_slot_id;

    public String generate_id;
    public String generate_ref;

    public Integer upload_status = 0;
    public Integer updated = 1;

    /**
     * Builds digit characters, each drawn from a 30-character alphabet without I, O, X, 0, 1 or 6;
     * a count of zero or less gives an empty string.
     */
    public static String random(int digit) {
        Random rand = new Random();
        String chars = "ABCDEFGHJKLMNPQRSTUVWYZ2345789";
        StringBuilder sb = new StringBuilder();
        while (--digit >= 0) {
            int i = rand.nextInt(chars.length());
            sb.append(chars.charAt(i));
        }
        return sb.toString();
    }

    public static String getCode(VmStock stock) {

        String end = String.valueOf(stock.vm_id);
        // Pad the machine id to four characters with random ones
        String start = random(4 - end.length());

        // For vm_id 12 the first block is two random characters followed by 12, making four blocks
        // of four; an id longer than four digits is kept whole with no padding.
        return start + end + "-" + random(4) + "-" + random(4) + "-" + random(4);
    }
}
