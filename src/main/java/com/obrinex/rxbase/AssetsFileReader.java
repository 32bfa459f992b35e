/*
 * Waits for the first activity creation, reads the config asset through that activity as UTF-8
 * text, parses it into a JSON object and publishes it on the bus. A read or parse failure goes to
 * the error callback and is logged instead.
 */
package com.obrinex.rxbase;

import android.annotation.SuppressLint;
import android.content.Context;

import com.obrinex.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * On the first created activity, publishes the asset app_config.json on "app_config_json".
 */
@SuppressLint("CheckResult")
public class AssetsFileReader {
    private static final String TAG = "AssetsFileReader";
    private static final String APP_CONFIG = "app_config.json";

    public static void init() {
        // take(1) means later activities never reread the file; init must run before the first
        // activity is created, because onCreated replays nothing.
        ActivityCallback.onCreated
                .take(1)
                .map(activity -> readAsset(activity, APP_CONFIG))
                .map(text -> new JSONObject(text))
                .subscribe(json -> Rx.publish("app_config_json", TAG, json), e -> Logger.e(TAG, e));
    }

    private static String readAsset(Context context, String name) throws IOException {
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at end of stream; writing only n bytes keeps stale buffer contents
            // from a short read out of the result.
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
            // The bytes are decoded in one go, so a multibyte character split across two 4096-byte
            // reads stays intact.
            return out.toString("UTF-8");
        }
    }
}
