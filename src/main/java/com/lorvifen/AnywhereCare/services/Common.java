/*
 * Static helpers for app preferences and web-service endpoints. Most settings come from the
 * default shared preferences. The endpoint choice is the exception: setActiveEndpoint reads it
 * from a private preference file and caches it in the static _environment. getEndpoint then
 * returns that environment's format string, whose first %s takes the service and second the
 * operation, and formatEndpoint fills both. The security message template takes two strings, key
 * then account.
 */
package com.lorvifen.AnywhereCare.services;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import javax.net.ssl.TrustManager;

public class Common {

    public static String getPrefParameters(Context context) {
        // Returns PROD when the key is absent.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("prefParameters", "PROD");
    }

    public static Boolean getPrefAVPermitted(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefAVPermitted", false);
    }
    public static void setPrefAVPermitted(Context context, boolean prefAVPermitted) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("prefAVPermitted", prefAVPermitted);
        // commit writes synchronously and blocks until the value is stored.
        editor.commit();
    }

    public static Boolean getPrefExperimentalUI(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("prefExperimentalUI", false);
    }

    // tags for pulling the endpoint prefs
    private static final String PARAMS = "PARAMS";

    /**
     * Empty until setActiveEndpoint runs; getEndpoint treats the empty value like PROD.
     */
    private static String _environment = "";

    public static void setActiveEndpoint(Activity activity) {
        SharedPreferences pref = activity.getSharedPreferences(
                "preference_file", Context.MODE_PRIVATE);

        String p = pref.getString(PARAMS, "");
        Log.d("Endpoint", "setActiveEndpoint: " + p);
        // Matching ignores case: dev gives DEV, qa or QATest give QATEST, and anything else,
        // including an absent key, gives PROD.
        switch (p.toUpperCase())
        {
            case "DEV":
                _environment = "DEV";
                break;
            case "QA":
            case "QATEST":
                _environment = "QATEST";
                break;
            default:
                _environment = "PROD";
                break;
        }
    }

    public static String getEndpoint(Context context) {
        String format = "";

        if (_environment.equals("DEV"))
            format = "https://dev.provider.example/webservices/%s.asmx?op=%s";
        else if (_environment.equals("QATEST"))
            format = "https://qatest.provider.example/webservices/%s.asmx?op=%s";
        else
            format = "https://www.portal.example/webservices/%s.asmx?op=%s";

        Log.d("Common", String.format("[%s] endpoint = %s", "prambs", format));
        return format;
    }


    public static String formatEndpoint(String endpoint, String service, String operation) {
        // The endpoint must have two %s slots. String.format ignores extra arguments and throws
        // when there are too few.
        return String.format(endpoint, service, operation);
    }

    public static String Key = "YOUR_SECURITY_KEY";
    public static String SECURITY_MESSAGE_PART = "<security><key>%s</key><version>1.0</version><userid /><account>%s</account></security>";

    public static TrustManager[] TRUST_MANAGERS;
}
