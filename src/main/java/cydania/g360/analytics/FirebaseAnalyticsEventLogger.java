/*
 * Sends analytics to Firebase Analytics. logLoginEvent first sets user properties: device, app
 * name and version, logged-in user, account and web-service host. It then passes the login event
 * to logEvent, so events logged afterwards carry those properties. logEvent sends an event only
 * when the ENABLE_SEND_GOOGLE_ANALYTICS_EVENT preference is true, and turns the event object into
 * a Bundle of parameters.
 */
package cydania.g360.analytics;

import android.content.Context;
import android.os.Build;

import com.google.firebase.analytics.FirebaseAnalytics;

import cydania.g360.activities.MomentApp;
import cydania.g360.data.Mandator;
import cydania.g360.data.resources.Resource;
import cydania.g360.logic.MomentWebService;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.BundleUtils;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.Date;
import java.util.Locale;

public class FirebaseAnalyticsEventLogger implements IAnalyticsEventLogger {

    public static final String USER_PROPERTY_DEVICE = "device";
    public static final String USER_PROPERTY_USER_ID = "userId";
    public static final String USER_PROPERTY_USER_CREATED = "userCreated";
    public static final String USER_PROPERTY_USER_CREATED_DAYS = "userCreatedDays";
    public static final String USER_PROPERTY_ACCOUNT_ID = "accountId";
    public static final String USER_PROPERTY_ACCOUNT_NAME = "accountName";
    public static final String USER_PROPERTY_HIST_INSTANCE = "host_instance";
    public static final String USER_PROPERTY_APP_NAME = "app_name";
    public static final String USER_PROPERTY_APP_VERSION = "app_version";
    public static final String USER_PROPERTY_ACCOUNT_LANGUAGE = "accountLanguage";

    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Kept for the preference lookup in logEvent and for reaching the application object in
     * logLoginEvent.
     */
    private Context context;

    public FirebaseAnalyticsEventLogger(Context context) {

        this.context = context;
        this.mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void logLoginEvent(AnalyticsEvent login) {

        // device information
        mFirebaseAnalytics.setUserProperty(USER_PROPERTY_DEVICE, Build.MANUFACTURER + " " + Build.MODEL);

        // App, user and account properties depend on Controller and ResourceDataHandler, so they
        // are skipped when Controller isn't initialized. The device and host properties are still
        // set.
        if (Controller.isInitialized()) {
            // Fallback app name, used when the MandatoryName property is null.
            String name = "Cydania.360 Enterprise";
            // app name
            if (Controller.get().GetProperty("MandatoryName") != null) {
                name = Controller.get().GetProperty("MandatoryName");
            }
            mFirebaseAnalytics.setUserProperty(USER_PROPERTY_APP_NAME, name);

            // version
            mFirebaseAnalytics.setUserProperty(USER_PROPERTY_APP_VERSION, Controller.get().appData_GetVersion() );

            // user properties
            Resource mobilelogin = ResourceDataHandler.getInstance().getMobileLoginResource();

            if (mobilelogin != null) {
                // getId() must be non-null here, or toString throws.
                mFirebaseAnalytics.setUserProperty(USER_PROPERTY_USER_ID, mobilelogin.getId().toString());

                Date date = mobilelogin.getCreateDate();
                if (date != null) {
                    mFirebaseAnalytics.setUserProperty(USER_PROPERTY_USER_CREATED, date.toString());
                    // Whole days since the user was created; integer division drops the fraction.
                    // Created 36 hours ago: 129600000 / 86400000 = 1.
                    mFirebaseAnalytics.setUserProperty(USER_PROPERTY_USER_CREATED_DAYS, String.valueOf((System.currentTimeMillis() - date.getTime()) / (1000 * 60 * 60 * 24)) );
                }
            }

            // account data
            Mandator mandator = ResourceDataHandler.getInstance().getMandator();
            if (mandator != null) {
                mFirebaseAnalytics.setUserProperty(USER_PROPERTY_ACCOUNT_ID, mandator.getId().toString());
                mFirebaseAnalytics.setUserProperty(USER_PROPERTY_ACCOUNT_NAME, mandator.getName());

                // Get default locale
                Locale currentLocale = Locale.getDefault();
                // Comes from the device's default locale, not from the mandator. The name is shown
                // in the default display language.
                mFirebaseAnalytics.setUserProperty(USER_PROPERTY_ACCOUNT_LANGUAGE, currentLocale.getDisplayLanguage());
            }
        }

        // host instance of the web service
        MomentWebService webService = ((MomentApp) context.getApplicationContext()).getWebService();

        if (webService != null) {
            mFirebaseAnalytics.setUserProperty(USER_PROPERTY_HIST_INSTANCE, webService.getBaseDomain().replaceFirst("^(https?://)", ""));
        }
        // login event
        this.logEvent(login);
    }

    public void logEvent(AnalyticsEvent event) {

        // This gate covers every event, the login event included. The user properties above are
        // set whether or not it is open.
        if (PreferenceHelper.getBoolean(context, "ENABLE_SEND_GOOGLE_ANALYTICS_EVENT", false)) {
            mFirebaseAnalytics.logEvent(event.getEvent(), BundleUtils.objectToBundle(event));
        }
    }
}
