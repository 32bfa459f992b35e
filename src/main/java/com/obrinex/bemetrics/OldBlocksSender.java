package com.obrinex.bemetrics;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends every stored block but the current one, which is still being written to.
 */
class OldBlocksSender {

    private final Activity activity;
    private final String currentBlockId;

    OldBlocksSender(Activity activity, String currentBlockId) {
        this.activity = activity;
        this.currentBlockId = currentBlockId;
    }

    void send(List<String> blockIds) {
        List<String> oldBlockIds = new ArrayList<>(blockIds);
        oldBlockIds.remove(currentBlockId);
        SessionSender.getInstance(activity).send(oldBlockIds);
    }
}
