// Stand-in for the ad network's banner wrapper, which no registry serves: it shows a placeholder
// strip with the placement id, "loads" it by a post to the main looper and reports display and
// taps to its listener. Only the members that the plug-in calls.
package com.beldedor.ads.wrapper.banner;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class BannerAdWrapper {
    private final TextView bannerView;
    private BeldedorBannerAdListener listener;

    public BannerAdWrapper(Context context, String placementId) {
        bannerView = new TextView(context);
        bannerView.setText(placementId);
        bannerView.setTextColor(Color.WHITE);
        bannerView.setBackgroundColor(Color.rgb(0, 90, 160));
        bannerView.setGravity(Gravity.CENTER);
        bannerView.setPadding(40, 30, 40, 30);
        bannerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClicked();
                }
            }
        });
        // The load ends on the main looper, after the caller has registered the wrapper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {

            @Override
            public void run() {
                if (listener != null) {
                    listener.onDisplayed();
                }
            }
        });
    }

    public void setBeldedorBannerAdListener(BeldedorBannerAdListener listener) {
        this.listener = listener;
    }

    public View getBannerView() {
        return bannerView;
    }
}
