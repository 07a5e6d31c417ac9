// Stand-in for the Taku (AnyThink) ad SDK, written from what TakuReflectiveAdProvider calls; not the SDK itself.
package com.anythink.core.api;

import android.content.Context;

public final class ATSDK {
    private static String appId;
    private static String appKey;

    private ATSDK() {
    }

    public static void init(Context context, String appId, String appKey) {
        ATSDK.appId = appId;
        ATSDK.appKey = appKey;
    }

    public static String getAppId() {
        return appId;
    }

    public static String getAppKey() {
        return appKey;
    }

    static boolean isInitialized() {
        return appId != null && !appId.trim().isEmpty() && appKey != null && !appKey.trim().isEmpty();
    }
}
