/*
 * Collects device, locale, network and advertising-ID attributes once into a lazily created
 * singleton and exposes them through getters for event payloads. The constructor runs a single
 * RxJava chain: it resolves the device name, fills the plain fields in order, then looks up the
 * advertising ID and carrier name on a new thread, and finally pushes true into
 * BeMetrics.eventParamsInit. A static Context, replaced on every getInstance call, backs the
 * helpers that read live values: connection type, orientation and country. Callers should wait for
 * that signal before reading the advertising ID or carrier name.
 */
package com.obrinex.bemetrics;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obrinex.preferences.PreferenceStorage;
import com.obrinex.utils.Logger;
import com.obrinex.utils.Strings;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

@SuppressLint("CheckResult")
class GeneralEventsParameters {
    static final String TAG = "bemetrics-di";
    /**
     * Fallback ID returned by the settings-based advertising ID path when its limit_ad_tracking
     * check does not pass.
     */
    private static final String ERR_ID = "00000000-0000-0000-0000-000000000000";
    private static volatile GeneralEventsParameters instance;
    /**
     * Shared by the static helpers and by getOrientation and getDeviceLocale, so those see
     * whichever context was passed to getInstance most recently.
     */
    private static Context context;
    private String deviceName;
    private String deviceId;
    private String model;
    private String manufacture;
    private String osVersion;
    private String locale;
    /**
     * Hours east of UTC as a fraction, so half-hour zones keep their .5.
     */
    private float timezoneOffset;
    private String timezoneId;
    private String country;
    private String connectionType;
    private String carrierName;
    private String gaid;
    private boolean limitAdTrackingEnabled;
    private int width;
    private int height;
    private String bundle;

    private GeneralEventsParameters(Context context) {
        // Settings.Global.DEVICE_NAME exists from API 17; below that, or when the lookup throws,
        // the system property is used. RxJava 2 rejects a null returned from map, so a missing
        // setting also takes the onErrorReturn path.
        Observable<String> deviceNameString = Observable.just(context).map(c -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                return Settings.Global.getString(c.getContentResolver(), Settings.Global.DEVICE_NAME);
            }
            return getDeviceName();
        }).onErrorReturn(throwable -> getDeviceName());
        // The doOnNext steps run in order on the subscribing thread. An exception in any step goes
        // to the error consumer, so later fields keep their defaults and eventParamsInit is never
        // signalled.
        deviceNameString.doOnNext(deviceName -> this.deviceName = deviceName)
                .doOnNext(deviceName -> this.deviceId = getAndroidId(context))
                .doOnNext(deviceName -> this.model = Build.MODEL)
                .doOnNext(deviceName -> this.manufacture = Build.MANUFACTURER)
                .doOnNext(deviceName -> this.osVersion = Build.VERSION.RELEASE)
                .doOnNext(deviceName -> this.locale = Locale.getDefault().toString().substring(0, 2))
                .doOnNext(deviceName -> this.timezoneOffset = getDeviceTimeZoneOffset())
                .doOnNext(deviceName -> this.timezoneId = getDeviceTimeZoneId())
                .doOnNext(deviceName -> this.country = getDeviceLocale())
                .doOnNext(deviceName -> this.connectionType = getConnectionType())
                .doOnNext(deviceName -> this.width = Resources.getSystem().getDisplayMetrics().widthPixels)
                .doOnNext(deviceName -> this.height = Resources.getSystem().getDisplayMetrics().heightPixels)
                .doOnNext(deviceName -> this.bundle = context.getPackageName())
                .flatMap(v -> getAdvertIdObservable(context))
                .doOnNext(gaid -> this.gaid = gaid)
                .map(v -> (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
                .doOnNext(telephonyManager -> carrierName = telephonyManager.getNetworkOperatorName())
                .subscribe(scT -> BeMetrics.eventParamsInit.onNext(true), th -> Logger.e(TAG, "error", th));
    }

    public static GeneralEventsParameters getInstance(final Context context) {
        // Set before construction because getConnectionType and getDeviceLocale, called inside the
        // constructor's chain, read this static field rather than the constructor parameter.
        GeneralEventsParameters.context = context;
        // Double-checked locking on a volatile field means only the first caller's context builds
        // the instance.
        if (instance == null) {
            synchronized (GeneralEventsParameters.class) {
                if (instance == null) {
                    instance = new GeneralEventsParameters(context);
                }
            }
        }
        return instance;
    }

    public static long getSystemTimeInSeconds() {
        // Integer division truncates, so 12,999 ms gives 12.
        return System.currentTimeMillis() / 1000;
    }

    public static String getSystemTimeInSecondsString() {
        return String.valueOf(getSystemTimeInSeconds());
    }

    public static long getSystemTimeInMilliSeconds() {
        return System.currentTimeMillis();
    }

    public static String getSystemTimeInMilliSecondsString() {
        return String.valueOf(getSystemTimeInMilliSeconds());
    }

    public static String getConnectionType() {
        ConnectionType connectionType;
        int netType = -1;
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            // With no active network getActiveNetworkInfo returns null, the resulting
            // NullPointerException is caught and netType stays -1, which reports "no_connection".
            // Any type other than mobile, wifi or ethernet reports "unknown".
            netType = info.getType();
        } catch (Exception e) {
            Log.d(TAG, "", e);
        }
        switch (netType) {
            case -1:
                connectionType = ConnectionType.no_connection;
                break;
            case ConnectivityManager.TYPE_MOBILE:
                connectionType = ConnectionType.mobile;
                break;
            case ConnectivityManager.TYPE_WIFI:
                connectionType = ConnectionType.wifi;
                break;
            case ConnectivityManager.TYPE_ETHERNET:
                connectionType = ConnectionType.ethernet;
                break;
            default:
                connectionType = ConnectionType.unknown;
        }
        // Returns the enum's wire string, not its constant name, so mobile networks report "wwan".
        return connectionType.name;
    }

    public String getDeviceName() {
        String devName;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // get is static, so invoke needs no receiver.
            Object dev = get.invoke(null, "ro.product.device");
            // A null result from the property lookup is turned into an empty name.
            if (dev == null) {
                dev = "";
            }
            devName = (String) dev;
        } catch (Exception ignored) {
            ignored.printStackTrace();
            devName = "";
        }
        return devName;
    }


    public String getDeviceId() {
        return deviceId;
    }

    public String getGaidId() {
        return gaid;
    }

    public String getModel() {
        return model;
    }

    public String getManufacture() {
        return manufacture;
    }

    public String getOS() {
        return "android";
    }

    public String getOSVersion() {
        return osVersion;
    }

    public String getLocale() {
        return locale;
    }

    public float getTimezoneOffset() {
        return timezoneOffset;
    }

    public String getTimezoneId() {
        return timezoneId;
    }

    public String getCountry() {
        return country;
    }

    public String getCarrierName() {
        return carrierName;
    }

    public String getOrientation() {
        Orientation orientation = Orientation.undefined;
        // Read live on every call rather than cached. A value that matches no case reports
        // "undefined", and toString gives the constant's name.
        int currentOrientation = context.getResources().getConfiguration().orientation;
        switch (currentOrientation) {
            case Configuration.ORIENTATION_SQUARE:
                orientation = Orientation.square;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                orientation = Orientation.portrait;
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                orientation = Orientation.landscape;
                break;
        }
        return orientation.toString();
    }

    /**
     * Despite the name, this is not the system Android ID. A random UUID is stored in preferences
     * on first use, or whenever the stored value is empty, so it stays the same across launches
     * until app data is cleared.
     */
    private String getAndroidId(Context context) {
        String id;
        id = PreferenceStorage.getString(context, BeMetrics.DATA_PREFERENCE, BeMetrics.DEVICE_ID_KEY);
        if (Strings.isStringEmptyOrNull(id)) {
            id = UUID.randomUUID().toString();
            PreferenceStorage.putString(context, BeMetrics.DATA_PREFERENCE, BeMetrics.DEVICE_ID_KEY, id);
        }
        return id;
    }

    private Observable<String> getAdvertIdObservable(Context context) {
        return Observable.just("")
                .observeOn(Schedulers.newThread()).map(g -> getAdvertId(context)).doOnNext(gaid -> this.gaid = gaid);
    }

    private String getAdvertId(Context context) {
        String advertId;
        // Reads the manufacturer field, which the chain sets before it reaches the advertising ID
        // step.
        if ("Amazon".equals(getManufacture())) {
            advertId = getAmazonAdvertId(context);
        } else {
            advertId = getGoogleAdvertId(context);
        }
        return advertId;
    }

    private String getAmazonAdvertId(Context context) {
        String advertId;
        ContentResolver cr = context.getContentResolver();
        // Reads advertising_id only when limit_ad_tracking equals 1 (0 when the setting is
        // absent). Otherwise it returns ERR_ID.
        if (android.provider.Settings.Secure.getInt(cr, "limit_ad_tracking", 0) == 1) {
            advertId = android.provider.Settings.Secure.getString(cr, "advertising_id");
        } else {
            advertId = GeneralEventsParameters.ERR_ID;
        }
        return advertId;
    }

    private String getGoogleAdvertId(Context context) {
        String advertId;

        try {
            // The AdvertisingIdClient class is looked up by name, so this code compiles without
            // that library. When the library is absent, ClassNotFoundException yields "".
            Class<?> advertisingIdClientClass = Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
            Method getAdvertisingIdInfo = advertisingIdClientClass.getMethod("getAdvertisingIdInfo",
                    Context.class);
            Object adInfo = getAdvertisingIdInfo.invoke(null, context);
            Method isLimitAdTrackingEnabled = adInfo.getClass().getMethod("isLimitAdTrackingEnabled");
            Boolean isEnabled = (Boolean) isLimitAdTrackingEnabled.invoke(adInfo);
            // A null Boolean counts as false.
            limitAdTrackingEnabled = isEnabled != null && isEnabled;
            Method getId = adInfo.getClass().getMethod("getId");
            advertId = (String) getId.invoke(adInfo);

        } catch (ClassNotFoundException e) {
            advertId = "";
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            advertId = "";
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            advertId = "";
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            advertId = "";
            e.printStackTrace();
        }
        return advertId;
    }

    private float getDeviceTimeZoneOffset() {
        TimeZone tz = TimeZone.getDefault();
        Date newDate = new Date();
        // The offset includes daylight saving at the current instant. For example, 19,800,000 ms /
        // 3,600,000 gives 5.5.
        return tz.getOffset(newDate.getTime()) / (60 * 60 * 1000f);
    }

    private String getDeviceTimeZoneId() {
        String userGivenTimeZoneId = null;
        TimeZone tz = TimeZone.getDefault();
        if (tz != null) {
            userGivenTimeZoneId = tz.getID();
        }
        return userGivenTimeZoneId;
    }

    private String getDeviceLocale() {
        String locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the first entry of the locale list is used. Only its country code is
            // returned, e.g. "US", which may be empty.
            locale = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        } else {
            locale = context.getResources().getConfiguration().locale.getCountry();
        }
        return locale;
    }

    public int getScreenWidth() {
        // Width and height come from the system display metrics captured at construction, so a
        // later rotation does not change them.
        return width;
    }

    public int getScreenHeight() {
        return height;
    }

    public String getBundle() {
        return bundle;
    }

    private enum ConnectionType {
        wifi("wifi"),
        mobile("wwan"),
        ethernet("ethernet"),
        no_connection("no_connection"),
        unknown("unknown");
        /**
         * Wire value returned by getConnectionType.
         */
        String name;

        ConnectionType(String connectionType) {
            this.name = connectionType;
        }

    }

    private enum Orientation {
        portrait, landscape, square, undefined
    }
}
