package com.sollavo.core.ui.ads;

import com.bralevio.v2.rc.R;
import com.sollavo.core.utils.SollavoApplication;

/**
 * Ad settings; here only the least time between two prerolls.
 */
public final class AdsManager {

    private AdsManager() {
    }

    /**
     * The least time between two prerolls in ms, from the resource ad_time_interval_ms.
     */
    public static long getAdTimeInterval() {
        // Read from the resources on every call, so getAppContext must already be set.
        return SollavoApplication.getAppContext().getResources().getInteger(R.integer.ad_time_interval_ms);
    }
}
