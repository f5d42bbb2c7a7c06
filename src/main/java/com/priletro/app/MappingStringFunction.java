/*
 * Adapts a NativeCalls list builder to java.util.function.Function; the mode fixed at construction
 * chooses which builder receives the string.
 */
package com.priletro.app;

import java.util.function.Function;

public final class MappingStringFunction implements Function {
    public final int mode;

    public MappingStringFunction(int i) {
        this.mode = i;
    }

    @Override
    public final Object apply(Object obj) {
        int i = this.mode;
        // A non-String argument throws ClassCastException here.
        String str = (String) obj;
        // Mode 0 picks newCandidateList, and every other value, including negatives, picks
        // newEarlyList.
        switch (i) {
            case 0:
                return NativeCalls.newCandidateList(str);
            default:
                return NativeCalls.newEarlyList(str);
        }
    }
}
