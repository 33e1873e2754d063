/*
 * Drives PolyProxy as Unity would under Robolectric, then checks the events sent back and the
 * views the bridge adds to the activity's window manager. Each test starts from a new banner
 * singleton and a callback that stores every event as "event|message|cpPlaceId". Banner loads
 * finish in tasks posted to the main looper, so tests idle that looper before looking for a shown
 * banner, and calls made before idling run ahead of the load.
 */
package com.beldedor.ads.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowViewConfiguration;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BannerBridgeTest {
    private final List<String> messages = new ArrayList<String>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Clears the static instance field by reflection so getInstance builds a new bridge, with
        // no banners or containers tied to an earlier test's activity.
        Field instance = BeldedorAdSDKUnityBannerImpl.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PolyProxy.setActivity(activity);
        PolyProxy.setUnityCallback(new PolyProxyCallback() {

            @Override
            public void invokeUnitySendMessage(String event, String message, String cpPlaceId) {
                messages.add(event + "|" + message + "|" + cpPlaceId);
            }
        });
    }

    private void idle() {
        // Runs the tasks already due on the main looper, such as the stub's posted load; delayed
        // tasks need idleFor instead.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the views added to the activity's window manager, skipping the decor view, for the
     * first whose window params have exactly this gravity: TOP|LEFT for position 0, BOTTOM|LEFT
     * for position 1.
     */
    private ViewGroup container(int gravity) {
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getWindowManager());
        for (View view : windowManager.getViews()) {
            if (view != activity.getWindow().getDecorView()
                    && ((WindowManager.LayoutParams) view.getLayoutParams()).gravity == gravity) {
                return (ViewGroup) view;
            }
        }
        throw new AssertionError("no container with gravity " + gravity);
    }

    private void assertShows(ViewGroup group, String cpPlaceId) {
        assertEquals(View.VISIBLE, group.getVisibility());
        assertEquals(1, group.getChildCount());
        assertEquals(cpPlaceId, ((TextView) group.getChildAt(0)).getText().toString());
    }

    @Test
    public void topBannerShowsAndANewPlacementReplacesIt() {
        PolyProxy.showBanner("top1", 0);
        idle();
        assertTrue(messages.contains("banner_didshow|Banner Ad onBannerDisplayed(), at:top1|top1"));
        assertShows(container(Gravity.TOP | Gravity.LEFT), "top1");

        // Same position again: the top container still holds one child, now top2, so the earlier
        // banner is replaced, not stacked.
        PolyProxy.showBanner("top2", 0);
        idle();
        assertShows(container(Gravity.TOP | Gravity.LEFT), "top2");
    }

    @Test
    public void bottomBannerMovesAboveTheNavigationBarInFullScreen() {
        // Full screen with no permanent menu key is the case in which the bottom container gets
        // repositioned.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        PolyProxy.showBanner("bottom1", 1);
        idle();
        assertTrue(messages.contains("banner_didshow|Banner Ad onBannerDisplayed(), at:bottom1|bottom1"));
        ViewGroup bottom = container(Gravity.BOTTOM | Gravity.LEFT);
        assertShows(bottom, "bottom1");

        // Lets 1.5 seconds of looper time pass, covering any delayed work, before the params are
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bottom.getLayoutParams();
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(screen);
        // The window is pinned from the top so its bottom edge meets the real screen height: a
        // 1920 px screen and a 150 px tall container give y = 1770.
        assertEquals(Gravity.TOP | Gravity.LEFT, params.gravity);
        assertTrue(bottom.getHeight() > 0);
        assertEquals(screen.y - bottom.getHeight(), params.y);
    }

    @Test
    public void bottomBannerKeepsItsGravityWithoutFullScreen() {
        ShadowViewConfiguration.setHasPermanentMenuKey(false);
        PolyProxy.showBanner("bottom1", 1);
        idle();
        ViewGroup bottom = container(Gravity.BOTTOM | Gravity.LEFT);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Without FLAG_FULLSCREEN the same wait leaves the gravity as BOTTOM|LEFT.
        assertEquals(Gravity.BOTTOM | Gravity.LEFT, ((WindowManager.LayoutParams) bottom.getLayoutParams()).gravity);
    }

    @Test
    public void bottomBannerLoadedBeforeItsContainerIsBuiltWaitsForTheNextShow() throws Exception {
        // The first show runs on another thread and is joined before idling, so its posts are
        // queued; the container is checked only after a second show from the main thread.
        Thread unity = new Thread(new Runnable() {

            @Override
            public void run() {
                PolyProxy.showBanner("bottom1", 1);
            }
        });
        unity.start();
        unity.join();
        idle();
        PolyProxy.showBanner("bottom1", 1);
        idle();
        assertShows(container(Gravity.BOTTOM | Gravity.LEFT), "bottom1");
    }

    @Test
    public void tapOnABannerTellsUnity() {
        PolyProxy.showBanner("top1", 0);
        idle();
        // The click event is checked without idling, so performClick reaches Unity synchronously.
        container(Gravity.TOP | Gravity.LEFT).getChildAt(0).performClick();
        assertTrue(messages.contains("banner_didclick|Banner Ad onBannerClick(), at:top1|top1"));
    }

    @Test
    public void removeEmptiesAndHidesTheContainerOrFailsForAnIdNotShown() {
        // An id never shown fails at once, before any idle, and gives the first message.
        PolyProxy.removeBanner("never");
        assertEquals("banner_didremove|removeBanner() fail, at:never|never", messages.get(0));

        PolyProxy.showBanner("bottom1", 1);
        idle();
        PolyProxy.removeBanner("bottom1");
        idle();
        ViewGroup bottom = container(Gravity.BOTTOM | Gravity.LEFT);
        assertEquals(View.GONE, bottom.getVisibility());
        assertEquals(0, bottom.getChildCount());
        assertEquals("banner_didremove|removeBanner() success, at:bottom1|bottom1", messages.get(messages.size() - 1));
    }

    @Test
    public void bannerRemovedBeforeItsAdLoadsIsNeverAttached() {
        // Removed before idling, so the stub's load task runs after the removal: nothing is
        // attached and no banner_didshow is sent, only the remove success.
        PolyProxy.showBanner("top1", 0);
        PolyProxy.removeBanner("top1");
        idle();
        assertEquals(0, container(Gravity.TOP | Gravity.LEFT).getChildCount());
        assertEquals("[banner_didremove|removeBanner() success, at:top1|top1]", messages.toString());
    }

    @Test
    public void debugModeTurnsThePluginLogOnAndOff() {
        // Logs are matched by the tag "banner ====>"; with debug on, showBanner logs before any
        // idle.
        PolyProxy.setDebugMode(true);
        PolyProxy.showBanner("top1", 0);
        assertFalse(ShadowLog.getLogsForTag("banner ====>").isEmpty());

        ShadowLog.reset();
        PolyProxy.setDebugMode(false);
        PolyProxy.showBanner("top2", 0);
        PolyProxy.removeBanner("top2");
        assertTrue(ShadowLog.getLogsForTag("banner ====>").isEmpty());
    }
}
