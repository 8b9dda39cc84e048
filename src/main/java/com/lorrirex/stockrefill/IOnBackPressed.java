package com.lorrirex.stockrefill;

/**
 * A screen that wants the back press first. Returning true means it handled it.
 */
public interface IOnBackPressed {
    boolean onBackPressed();
}
