/*
 * Runs Vungle flex ads for one placement in answer to bus requests, behind an on/off switch. The
 * single instance from getInstance stores the placement id and prepares three request streams. A
 * load request reports a cached ad at once or else fetches one. A load request made while the SDK
 * is not initialized is reported as a failure. A show request plays only when an ad is ready.
 * Enabling subscribes to these streams and announces flex_init, and disabling cancels them. SDK
 * callbacks for this placement become flex_loaded, flex_failed, flex_shown and flex_close events,
 * and close requests are handled whether the switch is on or off.
 */
package com.ad.vungle;

import android.support.annotation.NonNull;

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

public class Flex {
    private static final String TAG = "SSDLOG-VungleAdapter-flex";
    /**
     * The single instance, created on the first getInstance call.
     */
    private static Flex instance;
    /**
     * Static, so the callbacks compare against the id given to the first instance.
     */
    private static String flexPlacementId;


    /**
     * Stream definitions built once in the constructor; they do nothing until subscribeFlexEvent
     * subscribes to them.
     */
    Observable<Map<String, Object>> showObservable;

    Observable<Map<String, Object>> loadObservable;
    Observable<Map<String, Object>> loadNotInitVungleObservable;

    /**
     * Static list shared by enable and disable; subscribeFlexEvent fills it and unsubscribe
     * empties it.
     */
    private static List<Subscription> listSubscription = new ArrayList<>();

    /**
     * Reports load results only for this placement; callbacks for other ids are ignored.
     */
    private final LoadAdCallback flexLoadAdCallback = new LoadAdCallback() {
        @Override
        public void onAdLoad(String id) {
            if (id.equals(flexPlacementId)) {
                Logger.d(TAG, id + " onAdLoad");
                Rx.publish(Wrapper.events, "flex_loaded", "Vungle");
            }
        }

        @Override
        public void onError(String id, Throwable throwable) {
            if (id.equals(flexPlacementId)) {
                Logger.d(TAG, id + " onError load");
                Rx.publish(Wrapper.events, "flex_failed", "Vungle", "value", "onError = " + throwable.getMessage());
            }
        }
    };

    /**
     * Play results for other placement ids are ignored, and the completed and CTA flags of onAdEnd
     * are not passed on.
     */
    private final PlayAdCallback flexPlayAdCallback = new PlayAdCallback() {
        @Override
        public void onAdEnd(@NonNull String id, boolean completed, boolean isCTAClicked) {
            if (id.equals(flexPlacementId)) {
                Logger.d(TAG, id + " onAdEnd");
                Rx.publish(Wrapper.events, "flex_close", "Vungle");
            }
        }

        @Override
        public void onAdStart(@NonNull String id) {
            if (id.equals(flexPlacementId)) {
                Logger.d(TAG, id + " onAdStart");
                Rx.publish(Wrapper.events, "flex_shown", "Vungle");
            }
        }

        // A play error is published as flex_close, not as a failure, so listeners see the same
        // event as at a normal end.
        @Override
        public void onError(String id, Throwable throwable) {
            if (id.equals(flexPlacementId)) {
                Logger.d(TAG, id + " onError become it close. error: " + throwable.getMessage());
                Rx.publish(Wrapper.events, "flex_close", "Vungle");
            }
        }
    };

    /**
     * Only the first call's placement id and disable subject are used; later calls return the same
     * instance and ignore their arguments. An exception from the constructor is rethrown wrapped
     * in a RuntimeException.
     */
    protected static synchronized Flex getInstance(final String flexPlacementId, BehaviorSubject<Boolean> disableRx) {
        if (instance == null) {
            synchronized (Video.class) {
                try {
                    instance = new Flex(flexPlacementId, disableRx);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return instance;
    }

    /**
     * Called on the main thread with each distinct disable value: true cancels the request
     * subscriptions and false creates them.
     */
    private void handleDisable(Boolean disable) {
        if (disable) {
            unsubscribe();
        } else {
            subscribeFlexEvent();
        }
    }

    private Flex(String flexPlacementId, BehaviorSubject<Boolean> disableFlex) {
        Logger.d(TAG, "video init with placementId = " + flexPlacementId);
        Flex.flexPlacementId = flexPlacementId;

        // Ends when flex is disabled; the subject's current false does not end it.
        loadNotInitVungleObservable = Rx.subscribe("load_flex_network").takeUntil(disableFlex.filter(disable -> disable))
                .filter(c -> !Vungle.isInitialized());

        Observable<Map<String, Object>> closeObservable = Rx.subscribe("close_flex_network");

        // This subscription is not stored, so close requests reach Vungle even while flex is
        // disabled.
        closeObservable.subscribe(c -> {
                    Vungle.closeFlexViewAd(flexPlacementId);
                }, e
                        ->
                        {
                            throw new OnErrorNotImplementedException(e);
                        }
        );

        // Handles load requests only once the SDK is initialized; loadNotInitVungleObservable
        // covers the opposite case.
        loadObservable = Rx.subscribe("load_flex_network").filter(c -> Vungle.isInitialized())
                .doOnNext(c -> {
                    // An ad already cached for the placement is reported as loaded right away
                    if (Vungle.canPlayAd(flexPlacementId)) {
                        Rx.publish("flex_loaded", VungleAdapter.VUNGLE, "value", "VungleAdapter");
                    } else {
                        // The result arrives later through flexLoadAdCallback.
                        Vungle.loadAd(flexPlacementId, flexLoadAdCallback);
                    }
                });

        // A show request with no playable ad is dropped quietly, and no event is published.
        showObservable = Rx.subscribe("show_flex_network").filter(c -> Vungle.canPlayAd(flexPlacementId)).doOnNext(c -> {
            Logger.d(TAG, "show flex");
            // Start and end come back through flexPlayAdCallback as flex_shown and flex_close.
            Vungle.playAd(flexPlacementId, new AdConfig(), flexPlayAdCallback);
        });

        // distinctUntilChanged stops a repeated false from subscribing the streams twice. This
        // subscription is kept out of the list, so it lasts as long as the instance.
        disableFlex.distinctUntilChanged().observeOn(AndroidSchedulers.mainThread())
                .doOnNext(this::handleDisable).subscribe();
    }

    /**
     * Subscribing brings the prepared streams to life. Their work sits in doOnNext steps, so the
     * onNext handlers stay empty, and any stream error is rethrown.
     */
    private void subscribeFlexEvent() {
        Subscription loadSubscription = loadObservable.subscribe(c -> {
        }, e
                ->
                {
                    throw new OnErrorNotImplementedException(e);
                }
        );

        Subscription showSubscription = showObservable.subscribe(c -> {
        }, e
                ->
                {
                    throw new OnErrorNotImplementedException(e);
                }
        );

        Subscription loadNotInitVungleSubscription = loadNotInitVungleObservable.subscribe(c -> {
                    Rx.publish("flex_failed", "Vungle", "value", "vungle not initialized");
                }, e
                        ->
                        {
                            throw new OnErrorNotImplementedException(e);
                        }
        );

        // Published only after all three streams are subscribed.
        Rx.publish("flex_init", "Vungle");

        listSubscription.add(loadSubscription);
        listSubscription.add(showSubscription);
        listSubscription.add(loadNotInitVungleSubscription);
    }

    /**
     * Cancels the request subscriptions; takeLast(1) logs once per call, and not at all when
     * nothing was subscribed. The close subscription and the disable watcher are not touched.
     */
    private void unsubscribe() {
        Observable.from(listSubscription)
                .doOnNext(subscription -> subscription.unsubscribe())
                .takeLast(1)
                .subscribe(subscription -> Logger.d(TAG, " unsubscribe"));
        listSubscription.clear();
    }
}
