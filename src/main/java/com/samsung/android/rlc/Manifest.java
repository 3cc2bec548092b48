/*
 * Declares permission name strings as constants, so other code can use them without retyping the
 * literals.
 */
package com.samsung.android.rlc;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE="com.samsung.android.rlc.permission.C2D_MESSAGE";
        public static final String RMM_INIT="com.samsung.android.permission.RMM_INIT";
    }
}
