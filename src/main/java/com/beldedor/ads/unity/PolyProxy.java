/*
 * Forwards each Unity call to the BeldedorAdSDKUnityBannerImpl singleton, fetched through
 * getInstance every time, so banner state lives there; only the debug flag is also kept here.
 */
package com.beldedor.ads.unity;

import android.app.Activity;
import android.util.Log;

/**
 * The plug-in's start: the public class whose static methods Unity calls. Each hands on to the
 * banner singleton; logi writes to the log only while debug mode is on.
 */
public class PolyProxy {
    /**
     * Static and false by default, so logi stays silent until setDebugMode(true).
     */
    private static boolean debugMode;

    public static void logi(String tag, String msg) {
        if (debugMode) {
            Log.i(tag, msg);
        }
    }

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
        BeldedorAdSDKUnityBannerImpl.getInstance().setDebugMode(debug);
    }

    public static void setActivity(Activity activity) {
        BeldedorAdSDKUnityBannerImpl.getInstance().setActivity(activity);
    }

    public static void setUnityCallback(PolyProxyCallback callback) {
        BeldedorAdSDKUnityBannerImpl.getInstance().setUnityCallback(callback);
    }

    /**
     * The tests use position 0 for the top container and 1 for the bottom one.
     */
    public static void showBanner(String cpPlaceId, int position) {
        BeldedorAdSDKUnityBannerImpl.getInstance().showBanner(cpPlaceId, position);
    }

    public static void removeBanner(String cpPlaceId) {
        BeldedorAdSDKUnityBannerImpl.getInstance().removeBanner(cpPlaceId);
    }
}
