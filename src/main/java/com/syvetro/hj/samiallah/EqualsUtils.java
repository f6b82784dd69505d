package com.syvetro.hj.samiallah;

public class EqualsUtils {

    /**
     * equals that lets either side be null; two nulls are equal.
     */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
