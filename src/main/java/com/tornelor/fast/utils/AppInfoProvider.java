package com.tornelor.fast.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.tornelor.fast.tools.CampaignInfo;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Device, app and network facts for the analytics hits, and the install campaign that the host app
 * hands in from its install referrer.
 */
public class AppInfoProvider {

    private static AppInfoProvider instance;

    private CampaignInfo campaignInfo;

    /**
     * The campaign lives on this one instance. It lasts until setCampaignInfo is called again, and
     * the tests reset it after each run.
     */
    public static AppInfoProvider getInstance() {
        if( instance == null ) {
            instance = new AppInfoProvider();
        }
        return instance;
    }

    /**
     * True when the active network is connected.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager, or no active network, counts as offline.
        NetworkInfo network = (manager != null) ? manager.getActiveNetworkInfo() : null;
        return (network != null) && network.isConnected();
    }

    public boolean isOnline(Context context) {
        return isNetworkAvailable(context);
    }

    /**
     * The application label.
     */
    public String getAppName(Context context) {
        // loadLabel falls back to the package name when the app has no label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * AppName, Country and Language of the default Locale, Model, and CodeName (the Android
     * release); null when it cannot be built.
     */
    public JSONObject getAppInfo(Context context) {
        try {
            JSONObject info = new JSONObject();
            info.put("AppName", getAppName(context));
            // getCountry gives "" for a locale that has only a language.
            info.put("Country", Locale.getDefault().getCountry());
            info.put("Language", Locale.getDefault().getLanguage());
            info.put("Model", Build.MODEL);
            info.put("CodeName", Build.VERSION.RELEASE);
            return info;
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Null until the host app calls setCampaignInfo.
     */
    public CampaignInfo getCampaignInfo() {
        return campaignInfo;
    }

    /**
     * Null clears the campaign. The tests then show "default" sent for cn and cs.
     */
    public void setCampaignInfo(CampaignInfo campaignInfo) {
        this.campaignInfo = campaignInfo;
    }
}
