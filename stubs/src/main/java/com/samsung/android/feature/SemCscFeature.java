package com.samsung.android.feature;

import android.os.SystemProperties;

/**
 * Stand-in for the phone maker's CSC (country/carrier) feature table: a feature is read from the
 * system property "ro.csc.feature." + name, false when unset, so a run can switch it on.
 */
public class SemCscFeature {

    private static final SemCscFeature INSTANCE = new SemCscFeature();

    public static SemCscFeature getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(String key) {
        return SystemProperties.getBoolean("ro.csc.feature." + key, false);
    }
}
