/*
 * Turns analytics events from the app and the Rx event bus into JSON strings and stores them under
 * block ids, which it rotates every 15 seconds. Incoming events first become (name, property map)
 * pairs in the replay buffer logEventBehavior. One pipeline waits until the library's parameters,
 * app JSON and config have each emitted once, then turns every buffered and later pair into a JSON
 * string carrying device and session fields. Each string goes through eventsWriter into
 * eventsStorage under the current requestId. A timer renews requestId on each tick and hands the
 * stored block ids to an OldBlocksSender.
 */
package com.obrinex.bemetrics;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.obrinex.rxbase.Rx;
import com.obrinex.utils.Logger;

import io.reactivex.Observable;
import io.reactivex.exceptions.OnErrorNotImplementedException;
import io.reactivex.subjects.BehaviorSubject;
import io.reactivex.subjects.ReplaySubject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("CheckResult")
class Session {

    static final String TAG = "bemetrics-session";
    static final String BEMETRICS = "bemetrics";
    static final long DEFAULT_INTERVAL_BETWEEN_REQUESTS = 15_000L;
    static final String FIELD_EVENT_NAME = "Event";

    /**
     * The static fields are shared by every Session instance, because the static pipelines read
     * them.
     */
    private static JSONObject event;
    /**
     * This is the current block id. The interval pipeline writes it, and both the storage writer
     * and sendEvent read it.
     */
    private static String requestId;
    private Context context;
    private String appId;
    /**
     * The constructor sets this. makeEventString dereferences it, so a Session must be constructed
     * before the first event string is built.
     */
    private static GeneralEventsParameters generalEventsParameters;
    private GeneralEventsParameters deviceInfo;

    private static BehaviorSubject<OldBlocksSender> oldBlocksSender = BehaviorSubject.create();
    private static BehaviorSubject<String> eventsWriter = BehaviorSubject.createDefault("");
    /**
     * This buffers up to the last 100 pairs, so events logged before the zip pipeline is ready are
     * replayed to it later; anything older than the last 100 is dropped.
     */
    private static ReplaySubject<Pair<String, Map<String, Object>>> logEventBehavior = ReplaySubject.createWithSize(100);
    /**
     * This holds the session id in seconds. The constructor sets it, and it is reset once when the
     * zip pipeline first fires.
     */
    private static BehaviorSubject<Long> sid = BehaviorSubject.createDefault(0L);
    /**
     * The default false is written into every event's disable_ad field.
     */
    private static BehaviorSubject<Boolean> disableAd = BehaviorSubject.createDefault(false);

    public Session(Context context, String id) {
        this.context = context;
        this.appId = id;
        generalEventsParameters = GeneralEventsParameters.getInstance(context);

        sid.onNext(GeneralEventsParameters.getSystemTimeInSeconds());
        Log.d(TAG, "new session " + sid);

    }

    /**
     * This wraps a fresh random UUID string in an Observable so the interval pipeline can flatMap
     * each tick to a new block id.
     */
    private static Observable<String> generateBlockId() {
        return Observable
                .just(UUID.randomUUID())
                .map(ts -> ts.toString());
    }

    /**
     * This takes only the first activity emitted, then pushes a new OldBlocksSender built with the
     * requestId current at that moment.
     */
    static void sendEvent() {


        BeMetrics.getActivity().take(1).doOnNext(activity -> {
            oldBlocksSender.onNext(new OldBlocksSender(activity, requestId));
        }).subscribe(f -> Logger.d(TAG, "oldBlocksSender handl"), e ->
                Logger.e(TAG, e.getMessage()));

    }

    static {
        // This merges the bus topics with MISSED_EVENT maps whose id names the same topic. It
        // drops the app start, install and hide events, which logAppOpenEvent, logAppInstallEvent
        // and logAppHideEvent push directly instead. It then converts each remaining map with
        // makeMap into the replay buffer.
        Observable.mergeArray(
                Rx.subscribe("analytic_system_event"),
                Rx.subscribe(BeMetrics.MISSED_EVENT, Map.class).filter(event -> event.get("id")
                        .equals("analytic_system_event")),
                Rx.subscribe("analytic_log_event"),
                Rx.subscribe(BeMetrics.MISSED_EVENT, Map.class).filter(event -> event.get("id")
                        .equals("analytic_log_event")),
                Rx.subscribe("analytic_tech_event"),
                Rx.subscribe(BeMetrics.MISSED_EVENT, Map.class).filter(event -> event.get("id")
                        .equals("analytic_tech_event"))
        )
                .filter(e -> !e.get("event_name").equals(Event.APP_START_SYS.getName()))
                .filter(e -> !e.get("event_name").equals(Event.APP_INSTALL_SYS.getName()))
                .filter(e -> !e.get("event_name").equals(Event.APP_HIDE_SYS.getName()))
                .map(e -> Session.makeMap(e))
                .subscribe(p -> logEventBehavior.onNext(p), e -> {
                    // An error from any source is rethrown inside the error handler instead of
                    // being swallowed.
                    throw new OnErrorNotImplementedException(e);
                });

        Observable.merge(
                Rx.subscribe("analytic_log_timed_event"),
                Rx.subscribe(BeMetrics.MISSED_EVENT, Map.class).filter(event -> event.get("id")
                        .equals("analytic_log_timed_event")))
                .map(e -> Session.makeMap(e))
                .subscribe(p -> logEventBehavior.onNext(p), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // Custom events enter only when their "analytic" entry equals BEMETRICS. Ad events need no
        // such check.
        Observable.merge(
                Rx.subscribe("analytic_ad_event"),
                Rx.subscribe(BeMetrics.MISSED_EVENT, Map.class).filter(event -> event.get("id")
                        .equals("analytic_ad_event")),
                Rx.subscribe("analytic_custom_event").filter(e -> e.get("analytic")
                        .equals(BEMETRICS)),
                Rx.subscribe(BeMetrics.MISSED_EVENT, Map.class).filter(event -> event.get("id")
                        .equals("analytic_custom_event")).filter(e -> e.get("analytic").equals(BEMETRICS))
        )
                .map(e -> Session.makeMap(e))
                .subscribe(p -> logEventBehavior.onNext(p), e -> {
                    throw new OnErrorNotImplementedException(e);
                });

        // Each interval starts a new block id and tries to send the stored blocks
        Observable
                .interval(DEFAULT_INTERVAL_BETWEEN_REQUESTS, TimeUnit.MILLISECONDS)
                .startWith(0L)
                .flatMap(i -> generateBlockId())
                .doOnNext(id -> requestId = id)
                .doOnNext(id -> sendEvent())
                .doOnError(error -> Logger.e(TAG, error.getMessage()))
                .subscribe(id -> Logger.d(TAG, "start send oldBlock"), e-> e.printStackTrace());

        // zip emits once all four sources have emitted, and take(1) keeps only that first
        // combination. switchMap then subscribes to logEventBehavior afresh. Because it is a
        // ReplaySubject, the event that completed the zip and every earlier buffered one are
        // replayed, in order, before new events arrive.
        Observable
                .zip(BeMetrics.eventParamsInit, logEventBehavior, BeMetrics.appJson, BeMetrics.appConfig, (p1, event, p2, p3) -> event)
                .take(1)
                .doOnNext(a -> sid.onNext(GeneralEventsParameters.getSystemTimeInSeconds()))
                .switchMap(a -> logEventBehavior)
                .doOnNext(v-> Logger.d("logevent", v.first))
                .map(pairEventandMap -> makeEventProperties(pairEventandMap))
                .map(pairEventandProperties -> makeEventString(pairEventandProperties))
                .subscribe(p -> eventsWriter.onNext(p), e-> {
                    throw new OnErrorNotImplementedException(e);
                });

        // This runs whenever a new OldBlocksSender is pushed, but only if storage already holds
        // block ids. The id list is read twice, once for the check and once for send.
        oldBlocksSender
                .filter(a-> !BeMetrics.eventsStorage.readBlocksIds().isEmpty())
                .doOnNext(obs-> obs.send(BeMetrics.eventsStorage.readBlocksIds()))
                .doOnNext(x-> Logger.d(TAG, "try send old blocks. current: " + requestId))
                .subscribe();

        // skip(1) drops the default empty string that the BehaviorSubject replays on subscription,
        // so only real event strings are saved. Each one is stored under whichever requestId the
        // interval set last.
        eventsWriter
                .skip(1)
                .doOnNext(s -> BeMetrics.eventsStorage.save(requestId, s))
                .subscribe(s -> Logger.d(TAG, s));
    }

    /**
     * A missing "map" entry gives an empty map. Otherwise the entries are copied into a new
     * HashMap, so the pair does not share the caller's map object.
     */
    static Pair<String, Map<String, Object>> makeMap(Map<String, Object> e) {
        String event_name = (String) e.get("event_name");
        Map<String, Object> customData = (HashMap<String, Object>) e.get("map");
        Map<String, Object> map = new HashMap<>();
        if(customData!=null) {
            map.putAll(customData);
        }
        return Pair.create(event_name, map);
    }

    /**
     * Each entry becomes a {name, type, value} object. A null map, which logEvent(name) produces,
     * yields an empty array.
     */
    static Pair<String, JSONArray> makeEventProperties(Pair<String, Map<String, Object>> pairEventAndMap) {

        JSONArray data = new JSONArray();
        if (pairEventAndMap.second != null) {
            for (Map.Entry temp : pairEventAndMap.second.entrySet()) {
                JSONObject property = new JSONObject();
                try {
                    property.put("name", temp.getKey());

                    String type = "string";
                    // A null value is sent as the string "null".
                    Object o = String.valueOf(temp.getValue());
                    try {
                        // The type is taken from the last dotted segment of the value's class
                        // string. For example, "class java.lang.Long" gives "LONG", so the type is
                        // "int" and the value is clamped. A null value makes getClass throw, so
                        // the defaults remain.
                        String[] fullTypeName = temp.getValue().getClass().toString()
                                .split("\\.");
                        String typeName = fullTypeName[fullTypeName.length - 1].toUpperCase();
                        // A class name with no matching constant makes valueOf throw; the
                        // exception is caught, so type stays "string" and the value stays its
                        // String.valueOf text. A Character, for example, gives "CHARACTER", which
                        // no constant matches.
                        Type valueType = Type.valueOf(typeName);
                        type = valueType.type;
                        o = valueType.convert(temp.getValue());
                    } catch (Exception e) {
                        Logger.d(TAG, e.getMessage());
                    }

                    property.put("type", type);
                    property.put("value", o);

                    data.put(property);

                } catch (JSONException jex) {
                    jex.printStackTrace();
                    Logger.d(TAG, jex.getStackTrace().toString());
                }
            }
        }
        return Pair.create(pairEventAndMap.first, data);
    }

    static String makeEventString(Pair<String, JSONArray> pairEventAndProperties) {
        // The counter is incremented before it is read, so sequence_number is the new value. If
        // the counter is at 4, this event carries 5.
        BeMetrics.numberEvents.onNext(BeMetrics.numberEvents.getValue() + 1);
        JSONObject jo = new JSONObject();

        // Names that match no Event constant after uppercasing count as custom. "app_crash_sys"
        // maps to APP_CRASH_SYS and gives false, while "level_up" makes valueOf throw and leaves
        // true.
        boolean customEvent = true;
        try {
            customEvent = Event.valueOf(pairEventAndProperties.first.toUpperCase())
                    .getIsCustom();
        } catch (Exception e) {
        }

        Logger.d(TAG, "\n MAKE EVENT STRING");
        try {
            // If any put throws, the fields already added are kept, and the partial object is
            // still returned as the event string.
            jo.put("session_id", sid.getValue());
            jo.put("event_name", pairEventAndProperties.first);
            jo.put("event_properties", pairEventAndProperties.second);
            jo.put("timestamp", GeneralEventsParameters.getSystemTimeInSeconds());
            jo.put("sequence_number", BeMetrics.numberEvents.getValue());
            jo.put("device_manufacturer", generalEventsParameters.getManufacture());
            jo.put("device_model", generalEventsParameters.getModel());
            jo.put("os_name", generalEventsParameters.getOS());
            jo.put("platform", BeMetrics.getPlatform());
            jo.put("config_group_id", BeMetrics.getConfigGroupId());
            jo.put("os_version", generalEventsParameters.getOSVersion());
            jo.put("country", generalEventsParameters.getCountry());
            jo.put("language", generalEventsParameters.getLocale());
            jo.put("timezone_offset", generalEventsParameters.getTimezoneOffset());
            jo.put("connection_type", GeneralEventsParameters.getConnectionType());
            jo.put("timezone", generalEventsParameters.getTimezoneId());
            jo.put("carrier_name", generalEventsParameters.getCarrierName());
            jo.put("device_id", generalEventsParameters.getDeviceId());
            jo.put("device_name", generalEventsParameters.getDeviceName());
            // This field is always written as an empty string.
            jo.put("device_idfv", "");
            jo.put("device_idfa", generalEventsParameters.getGaidId());
            jo.put("screen_height", generalEventsParameters.getScreenHeight());
            jo.put("screen_width", generalEventsParameters.getScreenWidth());
            jo.put("bundle_id", generalEventsParameters.getBundle());
            jo.put("inner_id", BeMetrics.getInnerId());
            jo.put("version_name", BeMetrics.getMarketVersion());
            jo.put("technical_version", BeMetrics.getTechVersion());
            jo.put("library", BeMetrics.library.getValue().toString());
            jo.put("disable_ad", disableAd.getValue());
            jo.put("custom", customEvent);

        } catch (JSONException e) {
            e.printStackTrace();

        }

        return jo.toString();
    }

    // Number of trailing frames shared with the enclosing throwable's stack
    private static int countDuplicates(StackTraceElement[] currentStack, StackTraceElement[] parentStack) {
        int duplicates = 0;
        int parentIndex = parentStack.length;
        // Both arrays are walked backwards together, stopping at the first frame that differs or
        // when either array runs out. For a current stack [a,b,c,m] and a parent stack [x,c,m], m
        // and c match, then b differs from x, so the result is 2.
        for (int i = currentStack.length; --i >= 0 && --parentIndex >= 0; ) {
            StackTraceElement parentFrame = parentStack[parentIndex];
            if (parentFrame.equals(currentStack[i])) {
                duplicates++;
            } else {
                break;
            }
        }
        return duplicates;
    }

    public Context getContext() {
        return context;
    }

    public Long getSid() {
        return sid.getValue();
    }

    /**
     * Both this overload and logTimedEvent push the pair straight into the buffer, skipping
     * makeMap and the bus filters.
     */
    public void logEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logEvent(String eventName, Map<String, Object> params) {

        logEventBehavior.onNext(Pair.create(eventName, params));
    }

    public void logTimedEvent(String eventName) {
        logEvent(eventName, null);
    }

    public void logAppInstallEvent() {
        logEventBehavior.onNext(Pair.create(Event.APP_INSTALL_SYS.getName(), null));
    }

    public void logAppOpenEvent() {
        logEventBehavior.onNext(Pair.create(Event.APP_START_SYS.getName(), null));
    }

    public void logAppHideEvent() {
        logEventBehavior.onNext(Pair.create(Event.APP_HIDE_SYS.getName(), null));
    }

    public void logAppCrashEvent(Thread t, Throwable tr) {
        // The stacktrace property starts with the thread's toString, followed by the formatted
        // throwable chain.
        String stacktrace = t.toString() + "\n" + getStackTrace(tr, new StringBuilder(), "", null);
        Map<String, Object> properties = new HashMap<>();
        properties.put("stacktrace", stacktrace);
        logEventBehavior.onNext(Pair.create(Event.APP_CRASH_SYS.getName(), properties));
    }

    /**
     * Each throwable is appended to the same builder, with the trace of each cause following the
     * previous one. The returned string is the whole builder at that point.
     */
    private String getStackTrace(Throwable e, StringBuilder err, String indent, StackTraceElement[] parentStack) {
        err.append(e.toString());
        err.append("\n");

        StackTraceElement[] stack = e.getStackTrace();
        if (stack != null) {
            int duplicates = 0;
            if (parentStack != null) {
                duplicates = countDuplicates(stack, parentStack);
            }

            // Frames shared with the enclosing throwable are left out of the loop and summarised
            // as "... n more".
            for (int i = 0; i < stack.length - duplicates; i++) {
                err.append(indent);
                err.append("\tat ");
                err.append(stack[i].toString());
                err.append("\n");
            }

            if (duplicates > 0) {
                err.append(indent);
                err.append("\t... ");
                err.append(duplicates);
                err.append(" more\n");
            }
        }

        Throwable cause = e.getCause();
        if (cause != null) {
            err.append(indent);
            err.append("Caused by: ");
            // The current stack is passed as the parent so the cause's shared tail can be counted.
            // The indent is passed on unchanged.
            getStackTrace(cause, err, indent, stack);
        }

        return err.toString();
    }

    /**
     * The constant is chosen by the uppercased simple class name of a value. Its type string is
     * what makeEventProperties reports, and convert reshapes the value to match it.
     */
    public enum Type {

        BOOLEAN("int"), BYTE("int"),
        SHORT("int"), INTEGER("int"), LONG("int"),
        CHAR("string"), STRING("string"), FLOAT("float"),
        DOUBLE("float");

        private String type;

        Type(String s) {
            this.type = s;
        }

        public Object convert(Object o) {
            switch (this) {
                case BOOLEAN:
                    // true becomes 1 and false becomes 0.
                    o = ((Boolean) o) ? 1 : 0;
                    break;
                case BYTE:
                    break;
                case SHORT:
                    o = ((Short) o).intValue();
                    break;
                case INTEGER:
                    break;
                // For example, 3_000_000_000L becomes 2147483647 and 42L becomes 42.
                case LONG:
                    // clamp to the int range
                    o = ((Long) o) > Integer.MAX_VALUE ? Integer.MAX_VALUE :
                            ((Long) o) < Integer.MIN_VALUE ? Integer.MIN_VALUE : ((Long) o).intValue();
                    break;
                case CHAR:
                    o = o.toString();
                    break;
                case STRING:
                    o = o.toString();
                    break;
                case FLOAT:
                    break;
                case DOUBLE:
                    // A double is narrowed to float, so digits beyond float precision are lost.
                    o = ((Double) o).floatValue();
                    break;
            }
            return o;
        }
    }

    /**
     * Each constant here has isCustom false. makeEventString matches event names to these
     * constants by uppercasing them.
     */
    public enum Event {
        APP_INSTALL_SYS("app_install_sys", false),
        APP_START_SYS("app_start_sys", false),
        APP_HIDE_SYS("app_hide_sys", false),
        ADS_SHOW_SYS("ads_show_sys", false),
        ADS_CLICK_SYS("ads_click_sys", false),
        ADS_CLOSE_SYS("ads_close_sys", false),
        REWARD_SHOW_SYS("reward_show_sys", false),
        REWARD_CLICK_SYS("reward_click_sys", false),
        REWARD_CLOSE_SYS("reward_close_sys", false),
        REWARD_COMPLETE_SYS("reward_complete_sys", false),
        POLICY_ACCEPT_SYS("policy_accept_sys", false),
        POLICY_REVOKE_SYS("policy_revoke_sys", false),
        APP_CRASH_SYS("app_crash_sys", false);

        private String name;
        private boolean isCustom;

        Event(String s, boolean b) {
            this.name = s;
            this.isCustom = b;
        }

        public String getName() {
            return name;
        }

        public boolean getIsCustom() {
            return isCustom;
        }
    }
}
