/*
 * Routes each analytics call from the app to up to two backends, the GtagAnalytics and
 * LegacyAnalytics singletons, chosen per call by the configuration flags Analytics.GA4 and
 * Analytics.UA. Both flags are read on every call, so both backends fire when both are set. Page
 * and screen views reach only the legacy backend, and session start reaches only GtagAnalytics.
 */
package com.tornelor.fast.analytics;

import android.content.Context;

import com.tornelor.fast.utils.StaticHelper;

public class AnalyticsFacade {
    private static String traceTag;
    public static String getClientParams(Context ctx)
    {
        traceTag="FAST_TID_A2_NULL";
        // GA4 is checked first and wins when both flags are set: the result is the GA4 client id
        // plus an ocid parameter carrying the legacy stored UUID. With neither flag set, the
        // result is null.
        if(StaticHelper.getBooleanElement("Analytics.GA4"))
        {
            return GtagAnalytics.getInstance().getClientId(ctx)+"&ocid="+LegacyAnalytics.getInstance().getOrCreateUuid(ctx);
        }
        if(StaticHelper.getBooleanElement("Analytics.UA"))
            return LegacyAnalytics.getInstance().buildParamString(ctx);
        return null;
    }
    public static void sendNotification(Context ctx,int notificationID, boolean isGmg, boolean click)
    {
        traceTag="FAST_TID_A2_VOID";
        // isGmg picks the category and click picks the action, with the id as a string label: id
        // 7, isGmg false, click true gives Notification_GetBack, click, "7".
        if(StaticHelper.getBooleanElement("Analytics.GA4"))
            GtagAnalytics.getInstance().trackEvent(ctx,((isGmg) ? "Notification_GMG" : "Notification_GetBack"),((click) ? "click" : "load"),""+notificationID);
        if(StaticHelper.getBooleanElement("Analytics.UA"))
            LegacyAnalytics.getInstance().sendNotificationEvent(ctx,notificationID,isGmg,click);
    }
    public static void sendOpenPage(Context ctx,String pageName)
    {
        traceTag="FAST_TID_A2_VOID";
        // A page open is reported as a GetMoreGames event with action openPage and the page name
        // as label.
        sendGetMoreGames(ctx,"openPage",pageName);
    }

    public static void sendGetMoreGames(Context ctx,String action, String label)
    {
        traceTag="FAST_TID_A2_VOID";
        if(StaticHelper.getBooleanElement("Analytics.GA4"))
            GtagAnalytics.getInstance().trackEvent(ctx,"GetMoreGames",action,label);
        if(StaticHelper.getBooleanElement("Analytics.UA"))
            LegacyAnalytics.getInstance().sendGetMoreGamesEvent(ctx,action,label);
    }
    public static void sendStartPageView(Context ctx)
    {
        traceTag="FAST_TID_A2_VOID";
        if(StaticHelper.getBooleanElement("Analytics.UA"))
            LegacyAnalytics.getInstance().sendStartPageView(ctx);
    }
    public static void sendPageView(Context ctx,String nextURL)
    {
        traceTag="FAST_TID_A2_VOID";
        // nextURL is appended unchanged after the legacy base parameters, so it must already be a
        // pipe-separated key/value sequence that starts with the hit type.
        if(StaticHelper.getBooleanElement("Analytics.UA"))
            LegacyAnalytics.getInstance().sendPageView(ctx,nextURL);
    }
    public static void sendScreenView(Context ctx)
    {
        traceTag="FAST_TID_A2_VOID";
        if(StaticHelper.getBooleanElement("Analytics.UA"))
            LegacyAnalytics.getInstance().sendScreenView(ctx);
    }
    public static void sendGameStart(Context ctx)
    {
        traceTag="FAST_TID_A2_VOID";
        if(StaticHelper.getBooleanElement("Analytics.GA4"))
            GtagAnalytics.getInstance().trackEvent(ctx,"Game_Behavior","gameStart","game_start");
        if(StaticHelper.getBooleanElement("Analytics.UA"))
            LegacyAnalytics.getInstance().sendGameStart(ctx);
    }
    public static void sendSessionStart(Context ctx)
    {
        traceTag="FAST_TID_A2_VOID";
        if(StaticHelper.getBooleanElement("Analytics.GA4"))
            GtagAnalytics.getInstance().resumeQueue(ctx,true);
    }
}
