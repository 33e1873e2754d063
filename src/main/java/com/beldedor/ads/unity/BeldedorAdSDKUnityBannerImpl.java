/*
 * Shows banner ads from a Unity game as overlays on an Android activity. Two FrameLayout
 * containers, one pinned to the top (position 0) and one to the bottom (position 1), are added
 * straight to the activity's WindowManager as panel windows and stay hidden until a banner is
 * attached. showBanner registers one wrapper per placement id in a shared map and builds the
 * container. When the ad reports it was displayed, the inner callback moves the banner view into
 * the matching container and tells Unity through PolyProxyCallback messages, while removeBanner
 * drops the wrapper and empties its container. setActivity must run first: showBanner, the
 * container builders and the attach and remove steps all do nothing while the activity is null.
 */
package com.beldedor.ads.unity;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.beldedor.ads.wrapper.banner.BeldedorBannerAdListener;
import com.beldedor.ads.wrapper.banner.BannerAdWrapper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One shared instance serves every placement, and so do the two containers, so banners at the same
 * position replace each other.
 */
public class BeldedorAdSDKUnityBannerImpl {
    /**
     * Host for the overlay windows, for UI-thread posting and for new wrappers; null until
     * setActivity is called.
     */
    private Activity activity;
    /**
     * Top container, built on the UI thread by createContainer; null until then, and null again if
     * adding its window failed.
     */
    private FrameLayout topLayout;
    /**
     * Bottom container, built like the top one and also moved by postUpdateToBottom when the
     * activity is full-screen.
     */
    private FrameLayout bottomLayout;

    /**
     * Target of the banner_didshow, banner_didclick and banner_didremove messages; every send is
     * skipped while this is null.
     */
    private PolyProxyCallback unityCallback;

    /**
     * Placement id to wrapper. Although the map is concurrent, showBanner and removeBanner also
     * lock on it so that each lookup and its insert or remove happen together.
     */
    private Map<String, BeldedorInnerBannerWrapper> bannerWrappers = new ConcurrentHashMap<String, BeldedorInnerBannerWrapper>(4);

    private static BeldedorAdSDKUnityBannerImpl instance;


    /**
     * Physical screen size in pixels, system bars included. API 17 and up use getRealSize, API 14
     * to 16 call getRawWidth and getRawHeight by reflection, and a failed reflective call or an
     * older API leaves the unset coordinates at 0.
     */
    private Point getRealScreenSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point outPoint = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(outPoint);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                try {
                    Class c = Display.class;
                    Method method = c.getMethod("getRawWidth");
                    outPoint.x = (Integer) method.invoke(display);
                    method = c.getMethod("getRawHeight");
                    outPoint.y = (Integer) method.invoke(display);
                } catch (IllegalAccessException ignored) {
                } catch (InvocationTargetException ignored) {
                } catch (NoSuchMethodException ignored) {
                }
            }
        }
        return outPoint;
    }

    /**
     * Creates the instance lazily under a class-level lock, so concurrent first calls share one
     * object.
     */
    public static BeldedorAdSDKUnityBannerImpl getInstance() {
        synchronized (BeldedorAdSDKUnityBannerImpl.class) {
            if (instance == null) {
                instance = new BeldedorAdSDKUnityBannerImpl();
            }
        }
        return instance;
    }


    /**
     * Type 0 builds the top container and type 1 the bottom one; any other value is ignored. The
     * window is added from the UI thread, and because runOnUiThread runs at once when already on
     * that thread, the container exists on return only for UI-thread callers; other callers get it
     * later.
     */
    private void createContainer(final int type) {
        if (activity != null) {
            if (type == 0) {
                if (topLayout == null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            topLayout = new FrameLayout(activity);
                            try {
                                addViewToWindow(topLayout, Gravity.TOP | Gravity.LEFT);
                            } catch (Throwable e) {
                                // Resetting to null lets a later createContainer call try again
                                // and makes the finally block skip hiding.
                                topLayout = null;
                                e.printStackTrace();
                                return;
                            } finally {
                                // Runs after a successful add as well, so a fresh container starts
                                // hidden and its empty window shows nothing until addAdViewToGroup
                                // makes it visible.
                                if (topLayout != null) {
                                    topLayout.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            } else if (type == 1) {
                if (bottomLayout == null) {
                    activity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            bottomLayout = new FrameLayout(activity);
                            try {
                                addViewToWindow(bottomLayout, Gravity.BOTTOM | Gravity.LEFT);
                            } catch (Throwable e) {
                                bottomLayout = null;
                                e.printStackTrace();
                                return;
                            } finally {
                                if (bottomLayout != null) {
                                    bottomLayout.setVisibility(View.GONE);
                                }
                            }
                        }
                    });
                }
            }
        }
    }


    /**
     * Acts only when the activity window is full-screen and a navigation bar height is found. It
     * then anchors v top-left at y equal to the real screen height minus the view height, for
     * example 1920 minus 150 gives 1770, so the banner's bottom edge meets the physical bottom of
     * the screen; otherwise the window stays where bottom gravity put it.
     */
    private void updateWindowViewToBottom(View v) {
        WindowManager window = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        Point screensize = getRealScreenSize(activity);
        boolean isFullScreen = isFullScreen(activity);

        int navht = getNavigationBarHeight(activity);
        if (navht > 0 && isFullScreen) {
            // The attribute id given as gravity is not kept; size, type and flags match those from
            // addViewToWindow, so only the position changes.
            WindowManager.LayoutParams params = createLayoutParams(android.R.attr.gravity);
            params.y = screensize.y - v.getHeight();
            params.gravity = Gravity.TOP | Gravity.LEFT;

            int[] locationOnScreen = new int[2];
            v.getLocationOnScreen(locationOnScreen);

            try {
                // Skips the update when the view's on-screen top already equals the target y, so
                // repeated calls cause no relayout; failures are only printed.
                if (params.y != locationOnScreen[1]) {
                    window.updateViewLayout(v, params);
                    PolyProxy.logi("banner ====>", "updateWindowViewToBottom ok");
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            PolyProxy.logi("banner ====>", "updateWindowViewToBottom, params.y:" + params.y + ", type: " + android.R.attr.gravity);
            PolyProxy.logi("banner ====>", "updateWindowViewToBottom, screenHt:" + screensize.y + ", navht: " + navht);
            PolyProxy.logi("banner ====>", "updateWindowViewToBottom, DefaultDisplayHt:" + window.getDefaultDisplay().getHeight());
            PolyProxy.logi("banner ====>", "updateWindowViewToBottom, measureht:" + v.getMeasuredHeight());
            PolyProxy.logi("banner ====>", "updateWindowViewToBottom, locationOnScreen[1]:" + locationOnScreen[1]);
            PolyProxy.logi("banner ====>", "updateWindowViewToBottom, isFullScreen:" + isFullScreen);
        }
    }


    /**
     * Adds v as a separate panel window over the activity; the only caller runs it on the UI
     * thread and handles a failed add.
     */
    private void addViewToWindow(View v, int gravity) {
        WindowManager window = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams params = createLayoutParams(gravity);
        window.addView(v, params);
    }

    /**
     * Replaces whatever the group holds with adView, centered horizontally at its own size, and
     * makes the group visible. Nothing happens if the group, view or activity is null, type is
     * only logged, and errors on the UI thread are printed and not rethrown.
     */
    private void addAdViewToGroup(final ViewGroup group, final View adView, final int type) {
        PolyProxy.logi("banner ====>", "addAdView adView is null:" + (adView == null));
        if (group != null && adView != null && activity != null) {
            final FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    PolyProxy.logi("banner ====>", "addAdView groupView removeAllViews, type:" + type);
                    try {
                        // Clearing first keeps one banner per container, so a later display at the
                        // same position replaces the earlier view.
                        group.removeAllViews();
                        PolyProxy.logi("banner ====>", "addAdView groupView groupView");
                        if (group.getVisibility() == View.INVISIBLE || group.getVisibility() == View.GONE) {
                            group.setVisibility(View.VISIBLE);
                        }
                        group.addView(adView, layoutParams);
                        group.requestLayout();
                        group.postInvalidate();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Checks only the FLAG_FULLSCREEN bit of the window attributes, not system UI visibility flags
     * set on views.
     */
    private boolean isFullScreen(Activity activity) {
        int flag = activity.getWindow().getAttributes().flags;
        return (flag & WindowManager.LayoutParams.FLAG_FULLSCREEN) == WindowManager.LayoutParams.FLAG_FULLSCREEN;
    }

    /**
     * Estimates the navigation bar size in pixels from named framework dimension resources. A bar
     * counts as present only when the device reports neither a permanent menu key nor a back key;
     * otherwise, or when the name is not found and getIdentifier gives 0, the result is 0.
     */
    private int getNavigationBarHeight(Context context) {
        boolean hasMenuKey = ViewConfiguration.get(context)
                .hasPermanentMenuKey();
        boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);

        if (!hasMenuKey && !hasBackKey) {
            //The device has a navigation bar
            Resources resources = context.getResources();
            int orientation = resources.getConfiguration().orientation;
            int resourceId = 0;
            // Portrait always reads navigation_bar_height. In landscape, large screens read the
            // landscape height, while smaller screens read navigation_bar_width, the bar's
            // thickness when it sits on the side.
            if (isLargeScreen(context)) {
                resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_height_landscape", "dimen", "android");
            } else {
                resourceId = resources.getIdentifier(orientation == Configuration.ORIENTATION_PORTRAIT ? "navigation_bar_height" : "navigation_bar_width", "dimen", "android");
            }
            if (resourceId > 0) {
                return resources.getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

    /**
     * True for the large and xlarge size classes, because the masked size values rise from small
     * to xlarge.
     */
    private boolean isLargeScreen(Context c) {
        return (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Full-width, content-height translucent panel over the activity's window. FLAG_NOT_FOCUSABLE
     * leaves key input with the activity, FLAG_NOT_TOUCH_MODAL passes touches outside the banner
     * to the windows behind it, and FLAG_LAYOUT_IN_SCREEN lets the panel be placed against the
     * full screen.
     */
    private WindowManager.LayoutParams createLayoutParams(int gravity) {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;

        params.type = WindowManager.LayoutParams.TYPE_APPLICATION_PANEL;
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.gravity = gravity;
        return params;
    }

    /**
     * Runs updateWindowViewToBottom twice on v's message queue: after 100 ms, once the new banner
     * has been laid out and has a height, and again after 1500 ms, so a height that changes after
     * the first pass is handled too.
     */
    private void postUpdateToBottom(final View v, int type) {
        v.postDelayed(new Runnable() {

            @Override
            public void run() {
                updateWindowViewToBottom(v);
            }
        }, 100);

        v.postDelayed(new Runnable() {

            @Override
            public void run() {
                updateWindowViewToBottom(v);
            }
        }, 1500);

    }


    /**
     * Containers already built keep the activity they were made with, since createContainer only
     * builds a missing one.
     */
    protected void setActivity(Activity activity) {
        this.activity = activity;
    }


    /**
     * Empties and hides the container on the UI thread; its window stays added, so a later banner
     * at that position reuses it.
     */
    protected void removeAdViewFromGroup(final ViewGroup group) {
        if (group != null && activity != null) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    try {
                        PolyProxy.logi("banner ====>", "removeAdViewFrom getChildCount:" + group.getChildCount());
                        group.removeAllViews();
                        group.setVisibility(View.GONE);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    protected void setUnityCallback(PolyProxyCallback callback) {
        unityCallback = callback;
    }

    protected void setDebugMode(boolean debug) {

    }

    /**
     * Clears the container at the wrapper's stored position, which removes whatever banner is
     * showing there, even one from another placement. banner_didremove is sent either way, with
     * fail text when the id was not registered.
     */
    protected void removeBanner(String cpPlaceId) {
        PolyProxy.logi("banner ====>", "removeBanner cpPlaceId:" + cpPlaceId);
        BeldedorInnerBannerWrapper bannerWrapper = null;
        synchronized (bannerWrappers) {
            if (bannerWrappers.containsKey(cpPlaceId)) {
                bannerWrapper = bannerWrappers.remove(cpPlaceId);
                PolyProxy.logi("banner ====>", "removeBanner :" + (bannerWrapper != null));
            }
        }

        if (bannerWrapper != null) {
            if (bannerWrapper.position == 0) {
                removeAdViewFromGroup(topLayout);
            } else if (bannerWrapper.position == 1) {
                removeAdViewFromGroup(bottomLayout);
            }

            if (unityCallback != null) {
                unityCallback.invokeUnitySendMessage("banner_didremove", "removeBanner() success, at:" + cpPlaceId, cpPlaceId);
            }
        } else {
            if (unityCallback != null) {
                unityCallback.invokeUnitySendMessage("banner_didremove", "removeBanner() fail, at:" + cpPlaceId, cpPlaceId);
            }
        }
    }

    /**
     * Reuses a wrapper already registered for cpPlaceId. Its stored position decides where the
     * view is attached, while the container for the position argument is still built. A new
     * wrapper gets its callback only after construction, so a display before that only sets the
     * flag checked below.
     */
    protected void showBanner(final String cpPlaceId, final int position) {

        if (activity != null) {
            BeldedorInnerBannerWrapper bannerWrapper = null;
            synchronized (bannerWrappers) {
                if (bannerWrappers.containsKey(cpPlaceId)) {
                    bannerWrapper = bannerWrappers.get(cpPlaceId);
                }
            }

            if (bannerWrapper == null) {
                PolyProxy.logi("banner ====>", "create bannerWrapper cpPlaceId:" + cpPlaceId + ", type: " + position);
                bannerWrapper = new BeldedorInnerBannerWrapper(activity, cpPlaceId);
                bannerWrapper.placeId = cpPlaceId;
                bannerWrapper.position = position;
                bannerWrapper.callback = innerCallback;
                synchronized (bannerWrappers) {
                    bannerWrappers.put(cpPlaceId, bannerWrapper);
                }
            }

            createContainer(position);

            // Picks up a display event that fired before the wrapper was registered or before the
            // container existed, once the container is built; clearing the flag first means each
            // display event attaches the view only once.
            if (bannerWrapper.displayed && (bannerWrapper.position == 0 ? topLayout : bottomLayout) != null) {
                bannerWrapper.displayed = false;

                // Unlike onBannerDisplayed, this path sends no banner_didshow message and
                // schedules no bottom reposition.
                if (bannerWrapper.position == 0) {
                    addAdViewToGroup(topLayout, bannerWrapper.getBannerView(), 0);
                } else if (bannerWrapper.position == 1) {
                    addAdViewToGroup(bottomLayout, bannerWrapper.getBannerView(), 1);
                }
            }

        }
    }

    /**
     * Receives wrapper events, so the container work and the Unity messages for displays and
     * clicks stay in this class.
     */
    private BeldedorInnerBannerWrapper.InnerCallback innerCallback = new BeldedorInnerBannerWrapper.InnerCallback() {

        @Override
        public boolean existWrapperByPlaceid(String cpPlaceId) {
            boolean exist = false;
            // The null check comes first because ConcurrentHashMap.get throws on a null key.
            if (cpPlaceId != null && bannerWrappers.get(cpPlaceId) != null) {
                exist = true;
            }

            PolyProxy.logi("banner ====>", "exist cpPlaceId:" + cpPlaceId + ",exist: " + exist);
            return exist;
        }

        @Override
        public void onBannerDisplayed(BeldedorInnerBannerWrapper bannerWrapper) {
            // Clearing displayed first stops a second attach of the same display event from
            // showBanner; a display event that arrives before its container is built stays pending
            // for showBanner.
            if (bannerWrapper.displayed && (bannerWrapper.position == 0 ? topLayout : bottomLayout) != null) {
                bannerWrapper.displayed = false;

                if (bannerWrapper.position == 0) {
                    addAdViewToGroup(topLayout, bannerWrapper.getBannerView(), 0);
                } else if (bannerWrapper.position == 1) {
                    addAdViewToGroup(bottomLayout, bannerWrapper.getBannerView(), 1);

                    // Only bottom banners are repositioned; the top container keeps its top
                    // gravity.
                    postUpdateToBottom(bottomLayout, Gravity.BOTTOM | Gravity.LEFT);
                }

                // Unity hears banner_didshow only when the view was attached here.
                if (unityCallback != null) {
                    unityCallback.invokeUnitySendMessage("banner_didshow", "Banner Ad onBannerDisplayed(), at:" + bannerWrapper.placeId, bannerWrapper.placeId);
                }
            }
        }

        @Override
        public void onBannerClick(BeldedorInnerBannerWrapper bannerWrapper) {
            if (unityCallback != null) {
                unityCallback.invokeUnitySendMessage("banner_didclick", "Banner Ad onBannerClick(), at:" + bannerWrapper.placeId, bannerWrapper.placeId);
            }
        }
    };

    /**
     * Ad wrapper that listens to its own display and click events. showBanner sets the fields
     * after construction: position 0 is top and 1 is bottom, and displayed marks a display event
     * not yet attached.
     */
    private static class BeldedorInnerBannerWrapper extends BannerAdWrapper implements BeldedorBannerAdListener {

        String placeId;
        int position;
        boolean displayed;
        InnerCallback callback;

        /**
         * The callback is still null here, so events before showBanner assigns it reach no
         * callback, and a display only sets the flag.
         */
        public BeldedorInnerBannerWrapper(Context context, String placementId) {
            super(context, placementId);
            setBeldedorBannerAdListener(this);
        }

        @Override
        public void onClicked() {
            // Clicks that arrive before the callback is set are dropped.
            if (callback != null) {
                callback.onBannerClick(this);
            }
        }

        /**
         * Sets displayed before the map check, so a display that arrives while the wrapper is not
         * in the map stays pending and showBanner attaches it later; after removeBanner the
         * wrapper is out of the map and is never attached again.
         */
        @Override
        public void onDisplayed() {
            displayed = true;
            if (callback != null) {
                if (callback.existWrapperByPlaceid(placeId)) {
                    callback.onBannerDisplayed(this);
                }
            }
        }

        /**
         * Implemented by innerCallback; the existence check lets a wrapper ignore displays once
         * its placement has been removed.
         */
        protected interface InnerCallback {

            boolean existWrapperByPlaceid(String cpPlaceId);

            void onBannerDisplayed(BeldedorInnerBannerWrapper bannerWrapper);

            void onBannerClick(BeldedorInnerBannerWrapper bannerWrapper);

        }

    }

}
