/*
 * Wraps one MoPub banner view and drives it entirely through named messages on the Rx bus.
 * "banner_enable" builds the view and publishes it on "banner_get". "banner_load" fetches an ad
 * into it, and "banner_disable" or "disable_ad" destroy it. The view is created lazily and reused
 * until disableAd clears it, so a load only works after an enable. The listener callbacks publish
 * load, failure and click results back to the bus.
 */
package com.ad.mopub;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.ad.wrapper.Rx;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;
import com.ssd.utils.Dips;
import com.ssd.utils.Logger;
import com.ssd.utils.Strings;

import java.util.Map;

import rx.Observable;

/**
 * Ad class for handling Mopub banner ads.
 */
public class Banner implements MoPubView.BannerAdListener {
    private static final String SDK = "Mopub";
    private static final String TAG = "SSDLOG-Mopub-banner";
    private MoPubView moPubView;
    private int width, height;
    private String adUnitId = "";
    private String adTabletUnitId = "";
    private RelativeLayout.LayoutParams bannerParams;
    private Activity activity;

    /**
     * Ad class for handling Mopub banner ads.
     *
     * @param activity       Activity
     * @param adUnitId       String - ad unit id
     * @param adTabletUnitId String - ad unit id for tablet sized screens
     */
    Banner(Activity activity, String adUnitId, String adTabletUnitId) {
        this.activity = activity;
        this.adUnitId = adUnitId;
        this.adTabletUnitId = adTabletUnitId;

        // share() lets the four takeUntil operators below use one upstream subscription to the
        // destroy event instead of one each.
        Observable<Activity> activityOnDestroy = Rx.subscribeToLifecycle(activity, "activity_on_destroy")
                .share();

        Rx.subscribeToLifecycle(activity, "activity_on_resume");
        Rx.subscribeToLifecycle(activity, "activity_on_pause");

        Observable<Void> disableAd = Rx.subscribeVoid("disable_ad");

        // The payload is a Map whose "value" entry must be a Boolean: true picks the 320x50 phone
        // unit, false the 728x90 tablet unit. Any other type makes cast emit an error, which ends
        // this subscription.
        Rx.subscribe("banner_enable")
                .takeUntil(activityOnDestroy)
                .takeUntil(disableAd)
                .map((m) -> ((Map) m).get("value"))
                .cast(Boolean.class)
                .subscribe((x) -> enableAd(x));

        Rx.subscribe("banner_disable")
                .takeUntil(activityOnDestroy)
                .takeUntil(disableAd)
                .subscribe((x) -> disableAd());

        // loadBanner ignores the Activity taken from the map, because the refresh acts on the view
        // already built by enableAd.
        Rx.subscribe("banner_load")
                .takeUntil(activityOnDestroy)
                .takeUntil(disableAd)
                .cast(Map.class)
                .subscribe((m) -> loadBanner((Activity) m.get("Activity")));

        // This subscription lives until activity destroy, so it can still tear down the view after
        // the others have ended, and at destroy it tears the view down.
        disableAd
                .takeUntil(activityOnDestroy)
                .doOnCompleted(this::disableAd)
                .subscribe((v) -> disableAd());
    }

    /**
     * Only the first call after creation or after disableAd sets the size and ad unit. Later calls
     * return the existing view whatever standardBanner is. For example, enableAd(true) followed by
     * enableAd(false) still returns the 320x50 view until disableAd runs.
     */
    private View initBanner(boolean standardBanner) {
        if (moPubView == null) {
            String adId;
            if (standardBanner) {
                height = 50;
                width = 320;
                adId = adUnitId;
            } else {
                height = 90;
                width = 728;
                adId = adTabletUnitId;
            }

            // A null or empty id is logged, and null becomes "" before setAdUnitId.
            if (Strings.isStringEmptyOrNull(adId)) {
                Logger.e(TAG, "Mopub AdUnitId is empty");
                adId = "";
            }

            // The sizes are in dips and are converted to pixels for this activity, so the banner
            // keeps its physical size across screen densities.
            bannerParams = new RelativeLayout.LayoutParams(
                    Dips.dipsToIntPixels(width, activity),
                    Dips.dipsToIntPixels(height, activity));

            Logger.i(TAG, "Banner size: " + width + "x" + height);

            Logger.i(TAG, "Banner init: " + width + "x" + height);
            moPubView = new MoPubView(activity);
            moPubView.setAdUnitId(adId);
            moPubView.setLayoutParams(bannerParams);
            // With autorefresh off, new ads arrive only through forceRefresh in loadBanner.
            moPubView.setAutorefreshEnabled(false);
            // Registering this object routes MoPub's callbacks to the onBanner methods below.
            moPubView.setBannerAdListener(this);
            moPubView.setTesting(false);
        }

        return moPubView;
    }

    /**
     * Without a view, the request is reported on "banner_failed" instead of loading anything.
     */
    public void loadBanner(Activity activity) {
        if (moPubView != null) {
            moPubView.forceRefresh();
        } else {
            Logger.e(TAG, "View is null");
            Rx.publish("banner_failed", SDK, "value", "moPubView is null");
        }
    }

    /**
     * The null check makes repeated calls harmless. This runs on "banner_disable", on
     * "disable_ad", and once more when that stream completes at activity destroy.
     */
    public void disableAd() {
        if (moPubView != null) {
            moPubView.destroy();
            moPubView = null;
        }
    }

    public void enableAd(boolean standardBanner){
        // The view is published so the host can place it in a layout. It is sent with TAG rather
        // than SDK as the sender.
        Rx.publish("banner_get", TAG, "value", initBanner(standardBanner));
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {

        Rx.publish("banner_loaded", SDK, "value", banner);

    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        Rx.publish("banner_failed", SDK, "value", errorCode.toString());
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        Rx.publish("banner_clicked", SDK);
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {

    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {

    }
}
