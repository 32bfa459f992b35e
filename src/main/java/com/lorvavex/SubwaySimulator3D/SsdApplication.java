/*
 * Initializes the Framework library from a static initializer with an embedded JSON configuration
 * and a list of wrapper classes, then registers activity-lifecycle and component callbacks when
 * the platform creates the application. Class initialization runs before the platform calls
 * onCreate on the instance, so Framework.init always precedes callback registration.
 */
package com.lorvavex.SubwaySimulator3D;

import android.app.Application;

import com.obrinex.bemetrics.BeMetrics;
import com.obrinex.framework.Framework;
import com.obrinex.gdpr.GDPRManager;
import com.obrinex.rxbase.ActivityCallback;
import com.obrinex.rxbase.ComponentCallback;
import com.obrinex.rxbase.Wrapper;

public class SsdApplication extends Application {

    /**
     * JSON configuration passed unchanged to Framework.init; this class reads none of its keys
     * itself.
     */
    static String appJson = "{\"orientation\":\"landscape\",\"inner_id\":\"android.573153.google-play\",\"build_name\":\"3.9.4\",\"platform\":\"android\",\"gdpr_support\":\"default\",\"auth_gdpr\":false,\"company_id\":31,\"public_api_key\":\"YOUR_PUBLIC_API_KEY\",\"main_privacy_domain\":\"https://privacy0.gamestudio.example/api/v3/privacy/\",\"reserve_privacy_domain\":\"https://privacy1.gamestudio.example/api/v3/privacy/\",\"build_tech_version\":433,\"main_analytics_domain\":\"https://bh0.gamestudio.example/receiver/api/v2/events\",\"reserve_analytics_domain\":\"https://bh1.gamestudio.example/receiver/api/v2/events\",\"versions\":{\"rxbase\":\"2.6.1\",\"sadmanager\":\"5.4.13\",\"acsconfig\":\"1.2.7\",\"adfactory\":\"2.4.4\",\"crosspromovideo\":\"2.1.7\",\"crosspromofs\":\"3.3.14\",\"crosspromonative\":\"2.3.0\",\"crosspromohtml\":\"1.0.2\",\"standardbannerbase\":\"2.2.6\",\"crosspromobanner\":\"2.1.5\",\"launchscreen\":\"6.0.8\",\"internalfs\":\"1.2.1\",\"analytic-base\":\"3.4.2\",\"bemetrics\":\"3.5.1\",\"framework-full\":\"5.7.27\",\"unity-analytic\":\"1.2.1\",\"unity-preference-storage\":\"1.0.0\",\"unity-sadmanager\":\"5.0.2\",\"unity-internetcheck\":\"1.0.1\",\"gdpr-unity\":\"3.3.4\",\"unity-gdpr\":\"2.1.1\",\"sadpurchase-base\":\"3.3.2\",\"unity-sadpurchase\":\"3.3.0\"},\"InnerID\":\"android.573153.google-play\",\"project_type\":\"unity\"}";

    /**
     * Assigned inside the init call expression, so it refers to the same array handed to
     * Framework.
     */
    static Class<? extends Wrapper>[] integrationClass;

    static {
        // Runs once per class load, when the class is initialized.
        Framework.init(appJson, integrationClass = new Class[]{BeMetrics.class, GDPRManager.class});
    }
    @Override
    public void onCreate()
    {
        super.onCreate();
        // From here on, the ActivityCallback receives lifecycle events for activities in this
        // process.
        registerActivityLifecycleCallbacks(new ActivityCallback());
        registerComponentCallbacks(new ComponentCallback());
    }
}
