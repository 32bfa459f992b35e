/*
 * Bridges rewarded-video requests on the Rx event bus to the Vungle SDK for one placement. The
 * private constructor, reached through getInstance, subscribes to load and show requests. A load
 * either reports an ad that is already cached or asks Vungle to fetch one, and a show either plays
 * the ad or reports a failure. The load and play callbacks turn Vungle results for the same
 * placement into rewarded_loaded, rewarded_failed, rewarded_shown, rewarded_rewarded and
 * rewarded_closed events on Wrapper.events. Construction ends by publishing rewarded_init.
 */
package com.ad.vungle;

import com.ad.wrapper.Rx;
import com.ad.wrapper.Wrapper;
import com.ssd.utils.Logger;
import com.vungle.warren.AdConfig;
import com.vungle.warren.LoadAdCallback;
import com.vungle.warren.PlayAdCallback;
import com.vungle.warren.Vungle;

import rx.exceptions.OnErrorNotImplementedException;

public class RewardedVideo {
    private static final String TAG = "SSDLOG-VungleAdapter-rewarded";
    private static RewardedVideo instance;
    private String rewardedPlacementId;

    private RewardedVideo(String rewardedPlacementId) {
        Logger.d(TAG, "rewarded video init with placementId = " + rewardedPlacementId);
        this.rewardedPlacementId = rewardedPlacementId;

        // Load requests are split by SDK state. This subscription handles a request only when
        // Vungle.isInitialized() is true, and the next subscription answers the same event with
        // rewarded_failed when it is false.
        Rx.subscribe("load_rewarded_network").filter(dd -> Vungle.isInitialized())
                .subscribe(dd -> {
                    if (Vungle.canPlayAd(rewardedPlacementId)) {
                        Logger.d(TAG, "rewarded video loaded");
                        Rx.publish(Wrapper.events, "rewarded_loaded", VungleAdapter.VUNGLE);
                    } else {
                        Logger.d(TAG, "try reload rewarded video");
                        // rewardedLoadAdCallback is set by a field initializer, which Java runs
                        // before this constructor body, so it is already non-null when a load
                        // request arrives.
                        Vungle.loadAd(rewardedPlacementId, rewardedLoadAdCallback);
                    }
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        Rx.subscribe("load_rewarded_network").filter(dd -> !Vungle.isInitialized())
                .subscribe(dd -> {
                    Rx.publish(Wrapper.events, "rewarded_failed", VungleAdapter.VUNGLE, "value", "vungle not initialized");
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // Show requests are not filtered on initialization; canPlayAd alone decides, and an
        // unplayable placement is reported as rewarded_failed with the placement id in the
        // message.
        Rx.subscribe("show_rewarded_network")
                .subscribe(dd -> {
                    if (Vungle.canPlayAd(rewardedPlacementId)) {
                        Logger.d(TAG, "show rewarded video");
                        Vungle.playAd(rewardedPlacementId, new AdConfig(), rewardedPlayAdCallback);
                    } else {
                        String s = "fail show, rewarded video is not isAdPlayable. id = " + rewardedPlacementId;
                        Logger.d(TAG, s);
                        Rx.publish(Wrapper.events, "rewarded_failed", VungleAdapter.VUNGLE, "value", s);
                    }
                }, e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        Rx.publish("rewarded_init", VungleAdapter.VUNGLE);
    }

    /**
     * Returns one shared instance. The placement id only matters on the first call, and later
     * calls return the existing object whatever id they pass.
     */
    protected synchronized static RewardedVideo getInstance(String rewardedPlacementId) {
        if (instance == null) {
            synchronized (Video.class) {
                try {
                    instance = new RewardedVideo(rewardedPlacementId);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return instance;
    }

    /**
     * Each handler ignores ids other than this instance's placement, so results for other
     * placements publish nothing.
     */
    private final LoadAdCallback rewardedLoadAdCallback = new LoadAdCallback() {
        @Override
        public void onAdLoad(String id) {
            if (id.equals(rewardedPlacementId)) {
                Logger.d(TAG, id + " onAdLoad");
                Rx.publish(Wrapper.events, "rewarded_loaded", VungleAdapter.VUNGLE);
            }
        }

        @Override
        public void onError(String id, Throwable cause) {
            if (id.equals(rewardedPlacementId)) {
                Logger.d(TAG, id + " onError: " + cause.getMessage());
                Rx.publish(Wrapper.events, "rewarded_failed", VungleAdapter.VUNGLE, "value", " onError: " + cause.getMessage());
            }
        }
    };

    private final PlayAdCallback rewardedPlayAdCallback = new PlayAdCallback() {
        @Override
        public void onAdEnd(String id, boolean completed, boolean isCTAClicked) {
            if (id.equals(rewardedPlacementId)) {
                Logger.d(TAG, id + " onAdEnd. wasSuccessfulView = " + completed);
                // Only a completed view publishes rewarded_rewarded, with value 3, before
                // rewarded_closed; an incomplete view publishes just rewarded_closed.
                if (completed)
                    Rx.publish(Wrapper.events, "rewarded_rewarded", VungleAdapter.VUNGLE, "value", 3);
                Rx.publish(Wrapper.events, "rewarded_closed", VungleAdapter.VUNGLE);
            }
        }

        @Override
        public void onAdStart(String id) {
            if (id.equals(rewardedPlacementId)) {
                Logger.d(TAG, id + " onAdStart");
                Rx.publish(Wrapper.events, "rewarded_shown", VungleAdapter.VUNGLE);
            }
        }

        // A playback error is published as rewarded_closed, the same event as a normal end, and
        // never as rewarded_rewarded or rewarded_failed.
        @Override
        public void onError(String id, Throwable throwable) {
            if (id.equals(rewardedPlacementId)) {
                Logger.d(TAG, id + " onError become it close. error: " + throwable.getMessage());
                Rx.publish(Wrapper.events, "rewarded_closed", VungleAdapter.VUNGLE);
            }
        }
    };
}
