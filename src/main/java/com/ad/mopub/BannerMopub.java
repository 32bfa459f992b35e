/*
 * Connects a MoPub banner view to the app's Rx event bus and puts it behind an on/off switch. init
 * sets the ad unit id and the banner size, then watches the disable subject on the main thread. A
 * false value builds the view and subscribes to banner_load and banner_disable; a true value
 * cancels those subscriptions and destroys the view. The built view is published on banner_get,
 * and the load and disable handlers take the view from that topic, so a banner_load that arrives
 * before the view exists waits until the view appears. Ad callbacks are passed on as banner_*
 * events.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.subjects.BehaviorSubject;

public class BannerMopub {
    private static final String TAG = "SSDLOG-Mopub-banner";
    private static String adUnitIdBanner = "";
    /**
     * Holds the activity used as context when the view is sized and built. It is read with
     * getValue at build time, so it must hold an activity by then.
     */
    private static BehaviorSubject<Activity> currentActivity;
    /**
     * Banner size set by init; it is turned into pixel layout params when the view is built.
     */
    private static int height;
    private static RelativeLayout.LayoutParams bannerParams;
    private static int width;
    /**
     * The one live banner view. unsubscribe destroys it and sets it back to null, and that null is
     * what loadBanner and initBanner test for.
     */
    private static MoPubView moPubView;
    /**
     * Subscriptions made by createBanner; unsubscribe cancels and empties them together.
     */
    private static List<Subscription> listSubscription = new ArrayList<>();
    /**
     * Passes the view's ad events on to the bus; collapse and expand are only logged.
     */
    private static MoPubView.BannerAdListener bannerAdListener = new MoPubView.BannerAdListener() {
        @Override
        public void onBannerClicked(MoPubView moPubView) {
            Rx.publish("banner_clicked", "Mopub");
        }

        @Override
        public void onBannerCollapsed(MoPubView moPubView) {
            Logger.e(TAG, "onBannerCollapsed");
        }

        @Override
        public void onBannerExpanded(MoPubView moPubView) {
            Logger.e(TAG, "onBannerExpanded");
        }

        @Override
        public void onBannerFailed(MoPubView moPubView, MoPubErrorCode errorCode) {
            Rx.publish("banner_failed", "Mopub", "value", errorCode.toString());
        }

        @Override
        public void onBannerLoaded(MoPubView moPubView) {
            // The view itself is sent as the value.
            Rx.publish("banner_loaded", "Mopub", "value", moPubView);
        }
    };

    /**
     * Runs each time the banner is enabled. It builds a new view, wires load and disable requests
     * to it, then announces banner_init.
     */
    private static void createBanner(Activity activity) {
        Observable<Map<String, Object>> load;
        Observable<MoPubView> loaded;
        Subscription init;

        load = Rx.subscribe("banner_load");
        loaded = Rx.subscribe("banner_get", MoPubView.class);

        // combineLatest fires only after both banner_load and banner_get have emitted, and again
        // whenever either of them emits later. A load request that arrives before the view is
        // published is therefore served once the view arrives. Each firing calls loadBanner, which
        // refreshes whatever view is current.
        Subscription loadSubscription = Observable.combineLatest(load, loaded, (string, moPubView) -> moPubView)
                .subscribe(mpView -> loadBanner());

        // The view is built synchronously inside this subscribe call, on the caller's thread. Only
        // the banner_get publication is moved to the main thread.
        init = Observable.just(activity).map(activity1 -> {
            bannerParams = new RelativeLayout.LayoutParams(Dips.dipsToIntPixels(width, currentActivity.getValue()), Dips.dipsToIntPixels(height, currentActivity.getValue()));

            Logger.i(TAG, "Banner size: " + width + "x" + height);
            Logger.i(TAG, "Banner init: " + width + "x" + height);

            moPubView = new MoPubView(currentActivity.getValue());
            moPubView.setAdUnitId(adUnitIdBanner);
            moPubView.setLayoutParams(bannerParams);

            // With auto refresh off, an ad is fetched only through loadBanner's forceRefresh.
            moPubView.setAutorefreshEnabled(false);
            moPubView.setBannerAdListener(bannerAdListener);
            moPubView.setTesting(false);

            return moPubView;

        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(mopubView -> Rx.publish("banner_get", "Mopub", mopubView));

        Observable<Map<String, Object>> disable = Rx.subscribe("banner_disable");
        Observable<MoPubView> get = Rx.subscribe("banner_get", MoPubView.class);

        // withLatestFrom emits only if banner_get has already published a view, so a disable
        // request that comes earlier is dropped.
        Subscription disableSubscription = disable.withLatestFrom(get, (string, moPubView) -> moPubView)
                .subscribe(view -> view.destroy());

        // Sent only after the subscriptions above are in place.
        Rx.publish("banner_init", "Mopub");

        listSubscription.add(disableSubscription);
        listSubscription.add(init);
        listSubscription.add(loadSubscription);
        listSubscription.add(disableSubscription);
    }

    /**
     * Called on the main thread with each distinct value of the disable subject.
     */
    private static void handleDisable(Boolean disable, Activity activity) {
        if (disable) {
            unsubscribe();
        } else {
            createBanner(activity);
        }
    }

    /**
     * Must run before any enable value is handled, because createBanner reads the size, ad unit id
     * and activity set here.
     */
    static void init(BehaviorSubject<Activity> activity,
                     BehaviorSubject<Boolean> disableRx,
                     Boolean isSmart, String unitIdBanner) {
        currentActivity = activity;
        adUnitIdBanner = unitIdBanner;

        if (isSmart) {
            width = 320;
            height = 50;
        } else {
            width = 728;
            height = 90;
        }

        // distinctUntilChanged drops repeats, so two false values in a row do not build a second
        // view or double the subscriptions. This subscription is never stored, so it survives
        // unsubscribe and keeps the switch working.
        disableRx.distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(b -> handleDisable(b, currentActivity.getValue()))
                .subscribe();
    }

    /**
     * Builds the view lazily with the same settings as createBanner, and returns an existing view
     * unchanged. An empty or null ad unit id is logged and passed on as an empty string.
     */
    private static View initBanner() {
        String adUnitId = adUnitIdBanner;

        if (moPubView == null) {
            if (Strings.isStringEmptyOrNull(adUnitId)) {
                Logger.e(TAG, "Mopub AdUnitId is empty");
                adUnitId = "";
            }

            bannerParams = new RelativeLayout.LayoutParams(Dips.dipsToIntPixels(width, currentActivity.getValue()), Dips.dipsToIntPixels(height, currentActivity.getValue()));

            Logger.i(TAG, "Banner size: " + width + "x" + height);
            Logger.i(TAG, "Banner init: " + width + "x" + height);

            moPubView = new MoPubView(currentActivity.getValue());
            moPubView.setAdUnitId(adUnitId);
            moPubView.setLayoutParams(bannerParams);

            moPubView.setAutorefreshEnabled(false);
            moPubView.setBannerAdListener(bannerAdListener);
            moPubView.setTesting(false);
        }
        return moPubView;
    }

    /**
     * Asks the current view for an ad. With no view, the failure is reported on banner_failed
     * instead of being thrown.
     */
    public static void loadBanner() {
        if (moPubView != null) {
            moPubView.forceRefresh();
        } else {
            Logger.e(TAG, "View is null");
            Rx.publish("banner_failed", "Mopub", "value", "moPubView is null");
        }
    }

    private static void unsubscribe() {
        // Cancels every stored subscription. takeLast(1) makes the log line appear once, and not
        // at all when the list is empty.
        Observable.from(listSubscription)
                .doOnNext(subscription -> subscription.unsubscribe())
                .takeLast(1)
                .subscribe(subscription -> Logger.d(TAG, " unsubscribe"));
        // Clearing the list lets the next createBanner start empty.
        listSubscription.clear();

        if (moPubView != null) {
            // The view is destroyed and set to null, so loadBanner reports a failure until a new
            // view is built.
            moPubView.destroy();

            moPubView = null;
        }
    }
}
