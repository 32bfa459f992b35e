/*
 * Uploads stored events to the server in batches keyed by block id, with only one batch in flight
 * at a time. send records ids in a pending set; sendSidSet snapshots them into a batch and reads
 * its events from BeMetrics.eventsStorage. The events are POSTed through a Volley queue to the
 * main domain. A success or HTTP 400 deletes the batch's rows and removes its ids, then starts the
 * next batch if more ids arrived. Other statuses leave the batch pending; no response at all
 * schedules a retry after one minute against the other domain.
 */
package com.obrinex.bemetrics;

import android.content.Context;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

class SessionSender {

    static final String TAG = "bemetrics-session-s";
    /**
     * Retry delay in milliseconds: 1 * 60 * 1000 = 60000 ms, one minute.
     */
    static final int FAIL_SEND_RETRY = 1 * 60 * 1000;

    /**
     * volatile keeps the double-checked locking in getInstance from handing out a partly built
     * instance.
     */
    private static volatile SessionSender instance;

    private RequestQueue requestQueue;
    private String deviceId;
    private boolean isSend;

    /**
     * blockIdSet holds ids waiting for upload and blockIdSetSender the ids placed into a batch; as
     * LinkedHashSets, repeated ids collapse and insertion order is kept.
     */
    private Set<String> blockIdSet;
    private Set<String> blockIdSetSender;

    /**
     * The lock is taken only while instance is null, and the inner check stops two racing threads
     * from both constructing one; the Context of the first call is the one used.
     */
    public static SessionSender getInstance(Context context) {

        if (instance == null) {

            synchronized (SessionSender.class) {

                if (instance == null) {

                    instance = new SessionSender(context);
                }
            }
        }

        return instance;
    }

    private SessionSender(Context context) {

        requestQueue = Volley.newRequestQueue(context);

        deviceId = GeneralEventsParameters.getInstance(context).getDeviceId();

        blockIdSet = new LinkedHashSet<>();
        blockIdSetSender = new LinkedHashSet<>();
    }

    /**
     * While a batch is in flight, the new ids only wait in blockIdSet until sendNext starts the
     * next batch.
     */
    public void send(List<String> blockId) {

        blockIdSet.addAll(blockId);
        sendSidSet();
    }

    /**
     * isSend is cleared first so that the closing sendSidSet may start another batch. For example,
     * if batch [a, b] is in flight and send([c]) arrives meanwhile, afterwards only c remains and
     * goes out next.
     */
    private void sendNext(List<String> blocksId) {

        isSend = false;
        BeMetrics.eventsStorage.delete(blocksId);
        blockIdSet.removeAll(blocksId);
        blockIdSetSender.removeAll(blocksId);
        sendSidSet();
    }

    private void sendSidSet() {

        if (!isSend && !blockIdSet.isEmpty()) {

            blockIdSetSender.addAll(blockIdSet);
            // Copying into a fresh list keeps later changes to the sets out of the batch being
            // sent.
            List<String> listBlocksId = new ArrayList<String>();
            listBlocksId.addAll(blockIdSetSender);
            sendSession(listBlocksId);
        }
    }

    private void sendSession(final List<String> blocksId) {

        List<String> events = BeMetrics.eventsStorage.read(blocksId);

        // No stored events still goes through sendNext so the ids leave both sets; because they
        // are removed, the call chain stops unless new ids are pending.
        if (events.size() == 0) {
            Log.d(TAG, "no events to send for sid " + blocksId);
            sendNext(blocksId);
        } else {

            String eventsString = Utils.createStringFromArray(events);
            String eventsJsonArray = Utils.wrapSquareBrackets(eventsString);

            sendSession(BeMetrics.getMainDomain(), blocksId, eventsJsonArray);
        }
    }

    private void sendSession(final String url, final List<String> blocksId, final String eventsJsonArray) {

        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                Log.i(TAG, "successfully sent " + blocksId);
                sendNext(blocksId);
            }
        };

        Response.ErrorListener firstErrorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                Log.w(TAG, "error while send " + blocksId + ". " + error.toString());

                NetworkResponse networkResponse = error.networkResponse;
                if (networkResponse != null) {

                    Log.w(TAG, "status code: " + networkResponse.statusCode);

                    switch (networkResponse.statusCode) {

                        // HTTP 400 finishes the batch like a success: its rows are deleted and it
                        // is not sent again.
                        case 400:
                            sendNext(blocksId);
                            break;
                        // Any other status keeps the batch stored; the next interval sends it again.
                        default:
                            isSend = false;
                    }
                } else {

                    // No response at all: retry later, alternating between main and reserve domain
                    Timer myTimer = new Timer();
                    // isSend stays true during the wait, so new ids only accumulate until this
                    // retry settles.
                    myTimer.schedule(new TimerTask() {

                        @Override
                        public void run() {

                            // Cancelling inside the one-shot task lets the Timer's background
                            // thread end after this run.
                            myTimer.cancel();
                            Log.w(TAG, "trying to access reserve domain: " + BeMetrics.getReserveDomain());

                            // The domain alternates with the same body: a failed main-domain
                            // attempt retries on the reserve domain, and a failed reserve attempt
                            // retries on the main one.
                            String url2 = (url.equals(BeMetrics.getReserveDomain())) ? BeMetrics.getMainDomain() : BeMetrics.getReserveDomain();

                            sendSession(url2, blocksId, eventsJsonArray);
                        }
                    }, FAIL_SEND_RETRY);
                }
            }
        };

        SessionStringRequest sessionStringRequest = new SessionStringRequest(Request.Method.POST, url, listener, firstErrorListener);
        sessionStringRequest.setBody(eventsJsonArray);

        Log.i(TAG, "send " + blocksId);

        // Set before enqueueing; sendNext or an error status other than 400 clears it.
        isSend = true;
        requestQueue.add(sessionStringRequest);
    }
}
