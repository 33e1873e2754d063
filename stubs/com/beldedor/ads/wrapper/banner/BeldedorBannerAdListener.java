// Stand-in for the ad network's banner listener, which no registry serves: only the members that
// the plug-in calls.
package com.beldedor.ads.wrapper.banner;

public interface BeldedorBannerAdListener {

    void onClicked();

    void onDisplayed();

}
