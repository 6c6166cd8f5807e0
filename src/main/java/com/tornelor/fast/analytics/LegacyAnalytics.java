/*
 * Keeps a persistent queue of Google Analytics collect hits in shared preferences and sends the
 * hits one at a time. Each event method builds a pipe-separated key/value string from
 * buildBaseParams plus its own fields. queueHit stores that string through saveHit and then starts
 * sendQueued. sendQueued pops the oldest record with popNextHit, splits it on | into the parameter
 * array of a HitRequest, and calls itself again from the response callback until the queue is
 * empty. The sending flag keeps a single chain running at a time. A hit that contains sc followed
 * by start is replaced by a delayed session-end pageview, and countQueued together with popNextHit
 * reports the backlog size as a queueSent event once the queue drains.
 */
package com.tornelor.fast.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;

import com.tornelor.fast.connection.ConnectionSender;
import com.tornelor.fast.connection.HitRequest;
import com.tornelor.fast.listener.ResponseListener;
import com.tornelor.fast.tools.CampaignInfo;
import com.tornelor.fast.utils.AppInfoProvider;
import com.tornelor.fast.utils.StaticHelper;

import java.net.URLEncoder;
import java.util.Locale;
import java.util.UUID;

@Deprecated
public class LegacyAnalytics {
    /**
     * Lazily created singleton; getInstance is the only place in this class that assigns it.
     */
    public static LegacyAnalytics instance = null;
    private static String traceTag;
    /**
     * Number of stored records measured by countQueued at the last screen view. popNextHit reports
     * this number as a queueSent event once the list is empty, then resets it to zero.
     */
    private int queuedCount=0;
    /**
     * True while a send chain runs. While it is set, sendQueued called with pack false returns at
     * once, so new hits are only stored and the running chain picks them up. The chain clears the
     * flag when it finds no context, no network, or nothing left to send.
     */
    private boolean sending=false;
    /**
     * Refreshed from Debug.DEBUG_ANALYTICS on each buildBaseParams call. It gates console logging
     * and stack traces, and it selects the tid used by buildBaseParams.
     */
    private boolean debugEnabled=false;
    public static LegacyAnalytics getInstance()
    {
        if(instance==null)
        {
            instance=new LegacyAnalytics();
            instance.sending=false;
        }
        return instance;
    }
    /**
     * Turns any run of adjacent separators into one by replacing doubled separators and recursing
     * until none remain, because a single replace pass can leave pairs behind. For example, a,
     * three separators, b becomes a, two separators, b, and then a, one separator, b. This keeps
     * empty records out of the split list.
     */
    private String collapseSeparators(String sample)
    {
        traceTag="FAST_TID_A2_NULL";
        if(!isEnabled()) return sample;
        String working = sample;
        try {
            if (working.contains("----AZA--------AZA----")) {
                working = working.replace("----AZA--------AZA----", "----AZA----");
                working=collapseSeparators(working);
            }
        }
        catch(Throwable e) {
            if(debugEnabled)e.printStackTrace();
        }
        return working;
    }

    /**
     * pack is true for continuation calls made by this chain, which must get past the sending
     * guard; callers that start a chain pass false.
     */
    private void sendQueued(final Context context,boolean pack)
    {
        traceTag="FAST_TID_A2_VOID";
        if(!isEnabled()) return;
        try {
            if(sending && !pack) return;
            boolean noRefire=false;
            sending=true;
            if (context == null) {
                sending=false;
                return;
            }
            // When offline, the hits stay stored and are left for a later queueHit to send.
            if(!AppInfoProvider.getInstance().isNetworkAvailable(context))
            {
                sending=false;
                return;
            }
            // The record is removed from storage here, before it is sent, so it is not restored
            // whatever the response turns out to be.
            String toSend = popNextHit(context);

            if (toSend == null) {
                sending=false; return;
            }
            // Stray separators are stripped. An empty record, which popNextHit returns when the
            // list stays empty, ends the chain.
            toSend = toSend.replace("----AZA----", "");
            if (toSend.isEmpty()) {
                sending=false; return;
            }
            final String fireUrl = "https://www.google-analytics.com/collect";
            // A record alternates keys and values, e.g. v|1|t|event|ec|..., so the split gives the
            // HitRequest parameter array directly. A record with no | is dropped and the chain
            // moves on to the next one.
            final String[] payloads = toSend.split("\\|");
            if (payloads == null || payloads.length <= 1) {
                sendQueued(context,true); return;
            }
            try {
                boolean isGameStart = false;
                // Matches sc followed by start at any adjacent pair of elements, as produced by
                // sendStartPageView and sendScreenView.
                for (int number = 0; number < payloads.length; number++) {
                    if (payloads[number].equals("sc") && payloads[number + 1].equals("start")) {
                        isGameStart = true;
                        break;
                    }
                }
                if (isGameStart) {
                    // A session start is followed by a delayed session end hit instead of sending the start hit itself
                    noRefire = true;
                    // new Handler() binds to the looper of the calling thread. If posting fails,
                    // the inner catch clears sending, and because noRefire is already true,
                    // neither hit is sent.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs after 5000 ms with freshly built base params. sending stays set
                            // during the delay, so the queue is paused until this hit's response
                            // continues the chain.
                            String session = buildBaseParams(context);
                            session = session + "t|pageview|dp|/|sc|end";
                            final String[] flow = session.split("\\|");

                            HitRequest request = new HitRequest();
                            request.params = flow;
                            request.listener = new ResponseListener() {
                                @Override
                                public void onBytes(byte[] responseArray) {
                                }

                                @Override
                                public void onResponse(String code, String response) {
                                    if (debugEnabled) {
                                        System.out.println("FAST ANALYTICS " + code);
                                    }
                                    sendQueued(context,true);
                                }
                            };
                            ConnectionSender.send(request, new String[]{fireUrl});
                        }
                    }, 5000);
                }
            }
            catch(Throwable e){sending=false;}
            if (!noRefire) {
                HitRequest request = new HitRequest();
                request.params = payloads;
                request.listener = new ResponseListener() {
                    @Override
                    public void onBytes(byte[] responseArray) {
                    }

                    @Override
                    public void onResponse(String code, String response) {
                        if (debugEnabled) {
                            System.out.println("FAST ANALYTICS " + code);
                        }
                        // The chain continues on any response code, so a hit whose request fails
                        // is not sent again.
                        sendQueued(context,true);
                    }
                };
                ConnectionSender.send(request, new String[]{fireUrl});
            }
        }
        catch(Throwable e)
        {
            sending=false;
            if(debugEnabled)e.printStackTrace();
        }
    }
    private void saveHit(Context context,String hit)
    {
        traceTag="FAST_TID_A2_VOID";
        if(!isEnabled()) return;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    "Spaghetti_Analytics", Context.MODE_PRIVATE);
            // Each stored hit gets a trailing AzaTimer key holding the save time in milliseconds,
            // and this key goes out as an extra parameter.
            hit = hit + "|" + "AzaTimer|" + System.currentTimeMillis();
            if (debugEnabled)
                System.out.println("FAST ANALYTICS save " + hit);
            String existingHits = prefs.getString("AnalList", "");
            String[] hits = existingHits.split("----AZA----");
            if (debugEnabled)
                System.out.println("FAST ANALYTICS list before " + existingHits);
            // Caps the backlog before the new hit is appended: only the newest 100 records are
            // kept, so the list holds at most 101 records afterwards. For example, 120 stored
            // records keep indexes 20 to 119.
            if (hits.length >= 100) {
                String newList = "";
                for (int i = hits.length - 100; i < hits.length; i++) {
                    newList = newList + hits[i];
                    if (i < hits.length - 1)
                        newList = newList + "----AZA----";
                }
                existingHits = newList;
            }
            if (!existingHits.isEmpty())
                existingHits = existingHits + "----AZA----" + hit;
            else existingHits = hit;

            // Applied to the whole list so that no doubled separator is stored. commit writes
            // synchronously, so the popNextHit that follows in sendQueued sees the new hit.
            existingHits = collapseSeparators(existingHits);
            prefs.edit().putString("AnalList", existingHits).commit();
        }
        catch(Throwable e)
        {if(debugEnabled)e.printStackTrace();}
    }
    /**
     * Master switch read on each call. When it is off, the queue and send methods return early and
     * leave any stored hits in place.
     */
    public static boolean isEnabled()
    {
        traceTag="FAST_TID_A2_FALSE";
        return StaticHelper.getBooleanElement("Analytics.Enable");
    }
    /**
     * Removes and returns the oldest record, which is index 0 because saveHit appends. Returns
     * null when disabled, when the list is empty and no count is pending, or on error.
     */
    private String popNextHit(Context context)
    {
        traceTag="FAST_TID_A2_NULL";
        if(!isEnabled()) return null;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    "Spaghetti_Analytics", Context.MODE_PRIVATE);
            String existingHits = prefs.getString("AnalList", "");
            String[] hits=null;
            if (existingHits == null || existingHits.isEmpty()) {
                // With an empty list but a nonzero count from countQueued, a queueSent event
                // carrying that count is queued once and the count is reset before queueing, so
                // the nested call does not repeat it; the list is then read again, so that event
                // is the record popped below.
                if( queuedCount ==0)
                    return null;
                else {
                    if (!isEnabled()) { return null;}
                    try {
                        if(debugEnabled)
                        System.out.println("FAST ANALYTICS queue " + queuedCount);
                        String sample = buildBaseParams(context);
                        sample = sample + "t|event|ec|Game_Behavior|ea|queueSent|el|" + queuedCount;
                        queuedCount = 0;
                        // This point is reached from sendQueued with sending already set, so the
                        // sendQueued inside queueHit returns at once and only saveHit takes
                        // effect.
                        queueHit(context, sample);
                    } catch (Throwable e) {if(debugEnabled)e.printStackTrace();}
                    existingHits = prefs.getString("AnalList", "");
                }
            }
            // Splitting an empty string yields one empty element, so a list that is still empty
            // (the queueSent event was not stored) reaches here as a single empty record that
            // sendQueued later drops.
            hits = existingHits.split("----AZA----");
            if(debugEnabled)
            System.out.println("FAST ANALYTICS list before " + existingHits);
            existingHits = "";
            // Rebuilds the remainder from index 1 onward: records A, B, C return A and store B and
            // C joined by the separator, while a single record leaves an empty list.
            if (hits.length == 1)
                existingHits = "";
            else
                for (int i = 1; i < hits.length; i++) {
                    existingHits = existingHits + hits[i];
                    if (i < hits.length - 1)
                        existingHits = existingHits + "----AZA----";
                }
            String toReturn = hits[0];
            prefs.edit().putString("AnalList", existingHits).commit();
            if(debugEnabled)
            {
                System.out.println("FAST ANALYTICS found " + toReturn);
                System.out.println("FAST ANALYTICS list will be " + existingHits);
            }

            return toReturn;
        }
        catch(Throwable e) {
            if(debugEnabled)e.printStackTrace();
            if(debugEnabled)System.out.println("FAST ANALYTICS cahsed on send ");}
            if(debugEnabled)System.out.println("FAST ANALYTICS nothing found ");
        return null;
    }
    /**
     * Sets queuedCount to the number of stored records, or zero for an empty list or on error.
     * sendScreenView calls it before queueing its own hit, so with 3 stored records the later
     * queueSent event carries 3.
     */
    private void countQueued(Context context)
    {
        traceTag="FAST_TID_A2_VOID";
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                    "Spaghetti_Analytics", Context.MODE_PRIVATE);
            String existingHits = prefs.getString("AnalList", "");
            String[] hits = null;
            if (existingHits == null || existingHits.isEmpty()) {
                queuedCount = 0;
                return;
            }
            hits = existingHits.split("----AZA----");
            queuedCount = hits.length;
        }
        catch(Throwable e){queuedCount=0;}
    }
    /**
     * Builds the common prefix of every hit as pipe-separated key/value pairs ending with |, so
     * callers append t|... directly. Returns null when disabled or if any step throws; callers
     * that concatenate then get a string starting with null, which queueHit drops.
     */
    public String buildBaseParams(Context context)
    {
        getTraceTag();
        traceTag="FAST_TID_A2_NULL";
        if(!isEnabled()) return null;
        String ret=null;
        debugEnabled = StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS");
        try {
            StaticHelper.setup(context);
            String uniqueID = getOrCreateUuid(context);
            // Name precedence from lowest to highest: default, then the CampaignInfo values when
            // info exists, then System.EngineChannel and System.ForceCampaignName when non-null.
            // Source goes default, CampaignInfo, System.EngineCampaignSource, System.Channel,
            // System.ForceCampaignSource. For example, EngineChannel x together with
            // ForceCampaignName y gives cn y.
            String campaignName = "default";
            String campaignSource = "default";
            CampaignInfo info = AppInfoProvider.getInstance().getCampaignInfo();
            if (info != null) {
                campaignName = info.getCampaignName();
                campaignSource = info.getCampaignSource();
            }
            if (StaticHelper.getStringElement("System.EngineChannel") != null)
                campaignName = StaticHelper.getStringElement("System.EngineChannel");
            if(StaticHelper.getStringElement("System.ForceCampaignName")!=null)
                campaignName = StaticHelper.getStringElement("System.ForceCampaignName");

            if (StaticHelper.getStringElement("System.EngineCampaignSource") != null)
                campaignSource = StaticHelper.getStringElement("System.EngineCampaignSource");
            if (StaticHelper.getStringElement("System.Channel") != null)
                campaignSource = StaticHelper.getStringElement("System.Channel");
            if(StaticHelper.getStringElement("System.ForceCampaignSource")!=null)
                campaignSource = StaticHelper.getStringElement("System.ForceCampaignSource");

            String analyticsName=AppInfoProvider.getInstance().getAppName(context);
            if (StaticHelper.getStringElement("Analytics.ForceAnalyticsName") != null)
                analyticsName = StaticHelper.getStringElement("Analytics.ForceAnalyticsName");
            // Debug mode only swaps the tid value. Values are inserted unescaped, so a value
            // containing | shifts the key/value pairing when sendQueued splits the hit.
            if (debugEnabled) {
                ret =  "aip|0|v|1|tid|UA-00000000-4|cn|" + campaignName + "|cs|" + campaignSource + "|cid|" + uniqueID + "|an|" + analyticsName + "|aid|" + context.getPackageName() + "|av|" + StaticHelper.getStringElement("Analytics.Version") + "|";
            }
            else
                ret = "aip|0|v|1|tid|UA-00000000-3|cn|" + campaignName + "|cs|" + campaignSource + "|cid|" + uniqueID + "|an|" + analyticsName + "|aid|" + context.getPackageName() + "|av|" + StaticHelper.getStringElement("Analytics.Version") + "|";
        }
        catch(Throwable e){if(debugEnabled)e.printStackTrace();}
        return ret;
    }
    public void sendNotificationEvent(Context ctx, int notificationID, boolean isGmg, boolean click )
    {
        traceTag="FAST_TID_A2_VOID";
        if(!isEnabled()) return;
        try {
            String sample = buildBaseParams(ctx);
            String category="Notification_GMG";
            if(!isGmg)
                category="Notification_GetBack";
            // For id 7 with isGmg false and click false, this appends
            // t|event|ec|Notification_GetBack|el|7|ea|load.
            sample=sample+"t|event|ec|"+category+"|el|"+notificationID+"|ea|"+((click)?"click":"load");
            queueHit(ctx,sample);
        }
        catch(Throwable e){if(debugEnabled)e.printStackTrace();}

    }
    public void queueHit(final Context context,final String hit)
    {
        traceTag="FAST_TID_A2_VOID";
        if(!isEnabled()) return;
        // A hit starting with null comes from concatenating a null buildBaseParams result, and it
        // is dropped here. Saving comes before sending so the hit persists even when no send runs,
        // e.g. offline or while another chain is in progress.
        if(hit!=null && hit.startsWith("null")) return;
        saveHit(context,hit);
        sendQueued(context,false);
    }
    public void sendGetMoreGamesEvent(Context context,String action,String label)
    {
        traceTag="FAST_TID_A2_VOID";
        if(!isEnabled()) return;
        try
        {
            String baseParams=buildBaseParams(context);
            queueHit(context, baseParams + "t|event|ec|GetMoreGames|ea|" + action + "|el|" + label);
        }
        catch(Throwable e){if(debugEnabled)e.printStackTrace();}

    }
    public String getTraceTag(){return traceTag;}
    public void sendStartPageView(Context context)
    {
        traceTag="FAST_TID_A2_VOID";
        try {
            // The page carries sc|start, so sendQueued replaces this hit with a delayed
            // session-end pageview. This method does not check isEnabled itself; sendPageView
            // does.
            String analyticsName=AppInfoProvider.getInstance().getAppName(context);

            if(StaticHelper.getStringElement("Analytics.ForceAnalyticsName")!=null)
                analyticsName=StaticHelper.getStringElement("Analytics.ForceAnalyticsName");
            sendPageView(context,"t|pageview|dp|" + analyticsName + "|sc|start");
        }
        catch(Throwable t){t.printStackTrace();}

    }
    public void sendPageView(Context context,String page)
    {
        traceTag="FAST_TID_A2_VOID";
        if(!isEnabled()) return;
        try {
            // page is appended after the trailing | of the base params, so it must be a key/value
            // sequence that begins with the hit type.
            queueHit(context, buildBaseParams(context) + page);
        }
        catch(Throwable e){if(debugEnabled)e.printStackTrace();}
    }
    public String getOrCreateUuid(Context context)
    {
        // Creates a random UUID on first use and persists it, so the same client id is reused
        // across launches. It does not check isEnabled, which lets the facade attach it to the GA4
        // parameters too.
        SharedPreferences prefs = context.getSharedPreferences(
                "Spaghetti_Analytics", Context.MODE_PRIVATE);
        String cachedUuid = prefs.getString("UUID", null);
        if (cachedUuid == null) {
            cachedUuid = UUID.randomUUID().toString();
            prefs.edit().putString("UUID", cachedUuid).commit();
        }

        return cachedUuid;
    }
    /**
     * Same campaign and name precedence as buildBaseParams, but in query-string form; the campaign
     * values and the app name are URL-encoded, and the string ends with an empty av value.
     */
    public String buildParamString(Context context)
    {
        traceTag="FAST_TID_A2_NULL";
        if(!isEnabled()) return null;
        // Stays null when disabled or on failure, e.g. when a campaign value is null, since
        // URLEncoder.encode throws on null. cid is left unencoded.
        String ret=null;
        try {
            StaticHelper.setup(context);
            String uniqueID = getOrCreateUuid(context);
            String campaignName = "default";
            String campaignSource = "default";
            CampaignInfo info = AppInfoProvider.getInstance().getCampaignInfo();
            if (info != null) {
                campaignName = info.getCampaignName();
                campaignSource = info.getCampaignSource();
            }
            if (StaticHelper.getStringElement("System.EngineChannel") != null)
                campaignName = StaticHelper.getStringElement("System.EngineChannel");
            if (StaticHelper.getStringElement("System.ForceCampaignName") != null)
                campaignName = StaticHelper.getStringElement("System.ForceCampaignName");

            if (StaticHelper.getStringElement("System.EngineCampaignSource") != null)
                campaignSource = StaticHelper.getStringElement("System.EngineCampaignSource");
            if (StaticHelper.getStringElement("System.Channel") != null)
                campaignSource = StaticHelper.getStringElement("System.Channel");
            if (StaticHelper.getStringElement("System.ForceCampaignSource") != null)
                campaignSource = StaticHelper.getStringElement("System.ForceCampaignSource");

            String analyticsName = AppInfoProvider.getInstance().getAppName(context);
            if (StaticHelper.getStringElement("Analytics.ForceAnalyticsName") != null)
                analyticsName = StaticHelper.getStringElement("Analytics.ForceAnalyticsName");
            // URLEncoder uses form encoding, so a campaign name of summer sale becomes
            // cn=summer+sale.
            ret = "cid="+uniqueID+"&cn="+URLEncoder.encode(campaignName,"UTF-8")+"&cs="+URLEncoder.encode(campaignSource,"UTF-8")+"&an="+ URLEncoder.encode(analyticsName,"UTF-8")+"&av=";
        }
        catch(Throwable e){if(debugEnabled)e.printStackTrace();}
        return ret;
    }
    public void sendGameStart(Context context)
    {
        traceTag="FAST_TID_A2_VOID";
        if(!isEnabled()) return;
        try {
            String baseParams = buildBaseParams(context);
            // Queued through queueHit like any other event, so it waits behind older stored
            // records.
            queueHit(context, baseParams + "t|event|ec|Game_Behavior|ea|gameStart|el|game_start");
        }
        catch(Throwable e){if(debugEnabled)e.printStackTrace();}
    }
    public void sendScreenView(Context context)
    {
        traceTag="FAST_TID_A2_VOID";
        if(!isEnabled()) return;
        try {
            // Counted before this hit is queued, so the later queueSent value leaves out this
            // screen view.
            countQueued(context);
            String baseParams = buildBaseParams(context);
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            // Gives, for example, sr 1080x1920 and ul en-US; if the locale has no country, ul ends
            // with a bare dash. The pageview carries sc|start, so sendQueued sends a delayed
            // session-end pageview in its place.
            String language = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
            String model = Build.MODEL;
            queueHit(context, baseParams + "t|pageview|dp|/|sc|start|sr|" + width + "x" + height + "|ul|" + language + "|cd1|model|cm1|" + model + "|cd2|version|cm2|" + StaticHelper.currentVersion());
        }
        catch(Throwable e){if(debugEnabled)e.printStackTrace();}
    }
}
