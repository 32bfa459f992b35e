/*
 * Adapts a MoPub native ad to the BravoTra custom-event interface. load accepts only an Activity
 * context and starts a MoPubNative request. On success it reads the ad's raw JSON through
 * reflection and copies the click URL, trackers, texts and images into a BravoTra NativeAd, which
 * it hands to onNativeReady. registerViewForInteraction must run after a successful load. It
 * attaches a click handler that opens the stored link in a browser and reports the click. The two
 * calls share listener, context and bravoTraNativeAd through fields.
 */
package com.bravotra.sdk.customevents;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.bravotra.sdk.nativeads.ImageItem;
import com.bravotra.sdk.nativeads.NativeAd;
import com.bravotra.sdk.nativeads.TextItem;
import com.bravotra.sdk.nativeads.Tracker;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.RequestParameters;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads a MoPub native ad and repackages its JSON fields as a BravoTra NativeAd for the listener.
 */
public class MoPubmNative implements CustomEventNative {

    CustomEventNativeListener listener;
    Context context;
    Activity activity;
    /**
     * This stays null until onNativeLoad builds it. registerViewForInteraction checks it to detect
     * a call made before any load.
     */
    NativeAd bravoTraNativeAd = null;

    @Override
    public void load(Context context, CustomEventNativeListener listener, String networkID, List<Tracker> extraTrackers, Map<String, Object> params) {

        this.context = context;
        this.listener = listener;
        // A non-Activity context is rejected through the listener before any request is made, and
        // the fields stay as set above.
        if(context instanceof Activity)
            activity = (Activity)context;
        else{
            listener.onNativeError(new Exception("bravoTra >> MoPubNative error: must pass activity to loadInterstitial"));
            return;
        }

        MoPubNative.MoPubNativeNetworkListener moPubNativeListener = new MoPubNative.MoPubNativeNetworkListener() {

            @Override
            public void onNativeFail(NativeErrorCode errorCode) {
                Log.d("BravoTraNative", "BravoTra MoPubNative Custom >> fail " + errorCode);
                listener.onNativeError(new Exception("BravoTra MoPubNative Custom >> fail " + errorCode));
            }

            @Override
            public void onNativeLoad(com.mopub.nativeads.NativeAd nativeAd) {
                Log.d("BravoTraNative", "BravoTra MoPubNative Custom >> load");

                try {
                    // Clicks that MoPub detects on its own views are forwarded to the BravoTra
                    // listener. Impressions are ignored.
                    nativeAd.setMoPubNativeEventListener(new com.mopub.nativeads.NativeAd.MoPubNativeEventListener() {
                            @Override
                            public void onImpression(View view) {
                            }

                            @Override
                            public void onClick(View view) {
                                listener.onNativeClicked(MoPubmNative.this);
                            }
                        });
                    // the raw ad JSON is only reachable through a private field
                    Field f = nativeAd.getBaseNativeAd().getClass().getDeclaredField("mJsonObject");
                    f.setAccessible(true);

                    JSONObject ad = (JSONObject)f.get(nativeAd.getBaseNativeAd());
                    bravoTraNativeAd = new NativeAd();

                    // Both "clk" and "clktracker" are required, and a missing one is reported as
                    // an error. bravoTraNativeAd has already been assigned at this point, so it is
                    // non-null even when one of these errors is reported.
                    if(ad.has("clk")) {
                        bravoTraNativeAd.setLink(ad.getString("clk"));
                        List<Tracker> trackers = new ArrayList<Tracker>();

                        if(ad.has("clktracker")) {
                            trackers.add(new Tracker("tracker", ad.getString("clktracker")));
                            // If "imptracker" is not a JSON array, the failure is only logged and
                            // the click tracker is kept. The list ends up ordered as click
                            // tracker, then impression trackers, then extraTrackers.
                            if (ad.has("imptracker")) {
                                try {
                                    JSONArray imptrackers = ad.getJSONArray("imptracker");
                                    for (int i = 0; i < imptrackers.length(); i++) {
                                        trackers.add(new Tracker("imptracker", imptrackers.getString(i)));
                                    }
                                } catch (JSONException e) {
                                    Log.d("BravoTraNative", "BravoTra MoPubNative Custom >> imptracker json exception");
                                }
                            }
                            if (extraTrackers != null && extraTrackers.size() > 0)
                                trackers.addAll(extraTrackers);
                            bravoTraNativeAd.setTrackerList(trackers);
                            List<TextItem> textItems = new ArrayList<TextItem>();
                            // Only keys present in the JSON produce items, and "ctatext" is stored
                            // under the name "cta".
                            if (ad.has("ctatext"))
                                textItems.add(new TextItem("cta", ad.getString("ctatext")));
                            if (ad.has("text"))
                                textItems.add(new TextItem("text", ad.getString("text")));
                            if (ad.has("title"))
                                textItems.add(new TextItem("title", ad.getString("title")));
                            bravoTraNativeAd.setTexts(textItems);
                            List<ImageItem> imageItems = new ArrayList<ImageItem>();
                            // Images are stored with 0 for both dimensions, because the JSON
                            // supplies only their URLs.
                            if (ad.has("mainimage"))
                                imageItems.add(new ImageItem("mainimage", ad.getString("mainimage"), 0, 0));
                            if (ad.has("iconimage"))
                                imageItems.add(new ImageItem("iconimage", ad.getString("iconimage"), 0, 0));
                            bravoTraNativeAd.setImages(imageItems);
                            listener.onNativeReady(MoPubmNative.this, bravoTraNativeAd);
                        }else
                            listener.onNativeError(new Exception("no click tracker defined"));
                    }else
                        listener.onNativeError(new Exception("no click url defined"));
                }catch (NoSuchFieldException e) {         e.printStackTrace(); listener.onNativeError(e);
                } catch (IllegalAccessException e) {      e.printStackTrace(); listener.onNativeError(e);
                } catch (JSONException e) {               e.printStackTrace(); listener.onNativeError(e);
                }
            }

        };

        MoPubNative moPubNative = new MoPubNative(activity,networkID,moPubNativeListener);
        // The static renderer is registered before makeRequest is called. Its view binder is null.
        MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer = new MoPubStaticNativeAdRenderer(null);
        moPubNative.registerAdRenderer(moPubStaticNativeAdRenderer);

        // The request is built with no parameters set, so MoPub's defaults apply.
        final RequestParameters requestParameters = new RequestParameters.Builder()
                .build();

        moPubNative.makeRequest(requestParameters);
    }


    @Override
    public void registerViewForInteraction(View layout){

        // A null layout is reported only when a listener exists. Before any load, listener is null
        // and the call simply returns.
        if(layout == null) {
            Log.d("BravoTraNative", "layout is null");
            if(listener == null)
                return;
            listener.onNativeError(new Exception("layout is null"));
            return;
        }
        // bravoTraNativeAd is checked first, so a call before load reports the same message
        // through either branch.
        if(bravoTraNativeAd == null) {
            Log.d("BravoTraNative", "please load before registerViewForInteraction");
            if(listener != null)
                listener.onNativeError(new Exception("please load before registerViewForInteraction"));
        }
        else if(context == null) {
            Log.d("BravoTraNative", "please load before registerViewForInteraction");
            if(listener != null)
                listener.onNativeError(new Exception("please load before registerViewForInteraction"));
        }else {
            // setOnClickListener replaces any click handler already set on the layout.
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        String click_url = bravoTraNativeAd.getLink();
                        Uri uri = Uri.parse(click_url);
                        // The stored link is opened with ACTION_VIEW, and FLAG_ACTIVITY_NEW_TASK
                        // starts it as a new task.
                        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
                        launchBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(launchBrowser);
                    } catch (Exception e) {
                        Log.d("BravoTraNative", "browser activity failed");
                    } catch (Throwable e) {
                        Log.d("BravoTraNative", "browser activity failed");
                    }
                    // The click is reported whether or not the browser opened. MoPub's own onClick
                    // above reports clicks through the same listener.
                    listener.onNativeClicked(MoPubmNative.this);
                }
            });
        }
    }


}
