/*
 * Supplies the result of one of three MainActivity boot fetches, chosen by mode: 0 calls
 * invokeFetchBootRequest60, 1 calls invokeFetchBootRequest61, and any other value calls
 * accessFetchBoot62. The result comes back as a plain Object because the class implements the raw
 * Supplier.
 */
package com.priletro.app;

import java.util.function.Supplier;

public final class MainActivitySupplier implements Supplier {
    public final int mode;
    public final MainActivity activity;

    public MainActivitySupplier(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override
    public final Object get() {
        switch (this.mode) {
            case 0:
                return MainActivity.invokeFetchBootRequest60(this.activity);
            case 1:
                return MainActivity.invokeFetchBootRequest61(this.activity);
            default:
                return MainActivity.accessFetchBoot62(this.activity);
        }
    }
}
