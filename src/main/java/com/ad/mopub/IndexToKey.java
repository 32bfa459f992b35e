/*
 * Adapts Mopub.keyAt into an Rx function that turns an integer index into the key at that position
 * of the bound JSON object.
 */
package com.ad.mopub;

import org.json.JSONObject;

import rx.functions.Func1;

final class IndexToKey implements Func1 {
    private final JSONObject object;

    private IndexToKey(JSONObject object) {
        this.object = object;
    }

    public static Func1 create(JSONObject object) {
        return new IndexToKey(object);
    }

    @Override
    public Object call(Object i) {
        return Mopub.keyAt(object, (Integer) i);
    }
}
