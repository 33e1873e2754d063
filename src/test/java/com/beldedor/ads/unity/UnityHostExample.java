/*
 * Runs the whole Unity flow once and prints instead of asserting: ShadowLog.stream copies Log
 * output, with logi's debug lines, to standard output, and the callback prints each event.
 */
package com.beldedor.ads.unity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * Plays Unity's part under Robolectric: hands in the player activity and a callback, shows a top
 * and a bottom banner, then removes one. Run it with `mvn -B test -Dtest=UnityHostExample`.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLog.stream = System.out;
        PolyProxy.setDebugMode(true);
        PolyProxy.setActivity(activity);
        PolyProxy.setUnityCallback(new PolyProxyCallback() {

            @Override
            public void invokeUnitySendMessage(String event, String message, String cpPlaceId) {
                System.out.println("Unity <- " + event + ": " + message + " [" + cpPlaceId + "]");
            }
        });
        // Both shows only queue their loads on the main looper.
        PolyProxy.showBanner("top_banner", 0);
        PolyProxy.showBanner("bottom_banner", 1);
        // Both loads run here; removing top_banner before this idle would leave it never attached,
        // as BannerBridgeTest shows.
        shadowOf(Looper.getMainLooper()).idle();
        PolyProxy.removeBanner("top_banner");
        shadowOf(Looper.getMainLooper()).idle();
    }
}
