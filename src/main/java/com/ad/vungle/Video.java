/*
 * Bridges interstitial requests on the Rx event bus to the Vungle SDK for one placement, with bus
 * subscriptions that follow an ad-disabled flag. The constructor only builds three observables,
 * for load, for load while Vungle is not initialized, and for show. Nothing listens until
 * disableAd emits false, when subscribeInterstitialEvent subscribes all three, publishes
 * interstitial_init and records the subscriptions. An emission of true unsubscribes them and
 * empties the list, and a later false subscribes again. The load and play callbacks map Vungle
 * results for the same placement to interstitial loaded, failed, shown and closed events.
 */
package com.ad.vungle;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.ssd.utils.Logger;
import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.OnErrorNotImplementedException;
import rx.subjects.BehaviorSubject;

public class Video {

    /**
     * These are built once and re-subscribed on each enable. Their work sits in doOnNext, so it
     * runs only while a subscription is held.
     */
    Observable<Map<String, Object>> loadObservable;
    Observable<Map<String, Object>> loadNotInitVungleObservable;
    Observable<Map<String, Object>> showObservable;
    private static Video instance;
    private static final String TAG = "SSDLOG-VungleAdapter-video";
    /**
     * Static list of the live subscriptions between an enable and the next disable; every disable
     * empties it.
     */
    private static List<Subscription> listSubscription = new ArrayList<>();
    /**
     * Static, and set in the constructor; every callback compares incoming ids against it.
     */
    private static String interstitialPlacementId;

    private Video(String interstitialPlacementId,
                  BehaviorSubject<Boolean> disableAd) {
        Logger.d(TAG, "video init with placementId = " + interstitialPlacementId);
        Video.interstitialPlacementId = interstitialPlacementId;

        loadNotInitVungleObservable = Rx.subscribe("load_interstitial_network").filter(dd -> !Vungle.isInitialized());

        loadObservable = Rx.subscribe("load_interstitial_network").filter(dd -> Vungle.isInitialized())
                .doOnNext(dd -> {
                    if (Vungle.canPlayAd(interstitialPlacementId)) {
                        Logger.d(TAG, "video loaded");
                        Rx.publish("interstitial_loaded", VungleAdapter.VUNGLE);
                    } else {
                        Logger.d(TAG, "try reload video");
                        Vungle.loadAd(interstitialPlacementId, videoLoadAdCallback);
                    }
                });

        showObservable = Rx.subscribe("show_interstitial_network")
                .doOnNext(dd -> {
                    if (Vungle.canPlayAd(interstitialPlacementId)) {
                        Logger.d(TAG, "show video");
                        Vungle.playAd(interstitialPlacementId, new AdConfig(), videoPlayAdCallback);
                    } else {
                        String s = "fail show, video is not isAdPlayable id = " + interstitialPlacementId;
                        Logger.d(TAG, s);
                        Rx.publish("interstitial_failed", VungleAdapter.VUNGLE, "value", s);
                    }
                });

        // Subscriptions are dropped while ads are disabled and restored when they are enabled again
        disableAd.distinctUntilChanged()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(disable -> handleDisable(disable))
                .subscribe();
    }

    /**
     * Returns one shared instance; both arguments are used only on the first call.
     */
    protected synchronized static Video getInstance(
            String interstitialPlacementId,
            BehaviorSubject<Boolean> disableAd) {

        if (instance == null) {
            synchronized (Video.class) {
                try {
                    instance = new Video(interstitialPlacementId, disableAd);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return instance;
    }

    /**
     * Set by a field initializer before the constructor body runs, so the load pipeline can hand
     * it to Vungle.loadAd.
     */
    private final LoadAdCallback videoLoadAdCallback = new LoadAdCallback() {
        @Override
        public void onAdLoad(String id) {
            if (id.equals(interstitialPlacementId)) {
                Logger.d(TAG, id + " onAdLoad");
                Rx.publish(Wrapper.events, "interstitial_loaded", VungleAdapter.VUNGLE);
            }
        }

        @Override
        public void onError(String id, Throwable cause) {
            if (id.equals(interstitialPlacementId)) {
                Logger.d(TAG, id + " onError: " + cause.getMessage());
                Rx.publish("interstitial_failed", VungleAdapter.VUNGLE, "value", "onError: " + cause.getMessage());
            }
        }
    };

    private final PlayAdCallback videoPlayAdCallback = new PlayAdCallback() {
        @Override
        public void onAdEnd(String id, boolean completed, boolean isCTAClicked) {
            // Any end of playback, completed or not, is reported as interstitial_closed; no
            // reward-style event depends on completion here.
            if (id.equals(interstitialPlacementId)) {
                Logger.d(TAG, id + " onAdEnd");
                Rx.publish(Wrapper.events, "interstitial_closed", VungleAdapter.VUNGLE);
            }
        }

        @Override
        public void onAdStart(String id) {
            if (id.equals(interstitialPlacementId)) {
                Logger.d(TAG, id + " onAdStart");
                Rx.publish(Wrapper.events, "interstitial_shown", VungleAdapter.VUNGLE);
            }
        }

        @Override
        public void onError(String id, Throwable throwable) {
            // A playback error is published as interstitial_closed, not as interstitial_failed.
            if (id.equals(interstitialPlacementId)) {
                Logger.d(TAG, id + " onError become it close. error: " + throwable.getMessage());
                Rx.publish(Wrapper.events, "interstitial_closed", VungleAdapter.VUNGLE);
            }
        }
    };

    /**
     * disableAd is passed through distinctUntilChanged first, so calls alternate and repeated
     * false values never subscribe twice. A first value of true just runs unsubscribe on an empty
     * list.
     */
    private void handleDisable(Boolean disable) {
        if (disable) {
            unsubscribe();
        } else {
            subscribeInterstitialEvent();
        }
    }

    /**
     * The load and show subscriptions have empty onNext handlers because their work is done in
     * doOnNext. The not-initialized path publishes its failure here instead. Errors in any
     * pipeline are rethrown.
     */
    private void subscribeInterstitialEvent() {
        Subscription loadSubscription = loadObservable
                .subscribe(dd -> {
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });
        Subscription showSubscription = showObservable
                .subscribe(dd -> {
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });
        Subscription loadNotInitVungleSubscription = loadNotInitVungleObservable
                .subscribe(dd -> {
                    Rx.publish("interstitial_failed", VungleAdapter.VUNGLE, "value", "vungle not initialized");
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });
        // Published on every enable, not only the first, so listeners can see interstitial_init
        // more than once.
        Rx.publish("interstitial_init", VungleAdapter.VUNGLE);
        listSubscription.add(loadSubscription);
        listSubscription.add(showSubscription);
        listSubscription.add(loadNotInitVungleSubscription);
    }

    private void unsubscribe() {
        // Unsubscribes each stored subscription in order. takeLast(1) makes the log line print
        // once, after the last one, and an empty list logs nothing.
        Observable.from(listSubscription)
                .doOnNext(sub -> sub.unsubscribe())
                .takeLast(1)
                .subscribe(sub ->
                        Logger.d(TAG, " unsubscribe")
                );
        // Clearing the list drops the ended subscriptions, so the next enable starts from an empty
        // list.
        listSubscription.clear();
    }
}
