/*
 * Sends GA4-style analytics events from an Android app through a singleton that first gets a
 * client id from a hidden WebView and then sends a stored queue of hits one at a time. loadGtag
 * puts a 1×1 WebView into the activity and loads a tracker page; that page's script calls back
 * into JsBridge.androidMsg with a client id, which is saved in SharedPreferences before the
 * WebView is torn down. trackEvent builds an event object stamped with the current time and
 * appends it to the queue; loadQueue pulls the queue from SharedPreferences into memory and
 * saveQueue writes it back. resume starts the processQueue loop on the handler, which sends one
 * hit every 5 seconds and polls every 10 seconds while offline, while there is no client id or
 * while the queue is empty; pause cancels that loop and stores the queue. Most methods first
 * overwrite the shared static traceTag, and the client-id and tracking paths stop early when
 * LegacyAnalytics.isEnabled() is false.
 */
package com.tornelor.fast.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.tornelor.fast.connection.ConnectionSender;
import com.tornelor.fast.connection.HitRequest;
import com.tornelor.fast.listener.ResponseListener;
import com.tornelor.fast.tools.CampaignInfo;
import com.tornelor.fast.utils.AppInfoProvider;
import com.tornelor.fast.utils.StaticHelper;

import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class GtagAnalytics {

    /**
     * Every method below except the getter and the constructors stores a fixed string here on
     * entry, so getTraceTag reports the one set by the most recent call, including calls made from
     * the JavaScript bridge.
     */
    private static String traceTag;


    /**
     * Created lazily by getInstance; all queue and WebView state lives on this one object.
     */
    private static GtagAnalytics instance;

    /**
     * The WebView, its parent content frame and the activity are held only while a client-id
     * lookup is under way; destroyWebView or the bridge callback clears all three together.
     */
    private WebView webView;
    private ViewGroup contentView;
    private Activity activity;

    /**
     * Built with the no-argument Handler constructor, so it is bound to the Looper of whichever
     * thread first calls getInstance; every delayed processQueue pass is posted here, which lets
     * stopQueue cancel them all at once.
     */
    public Handler handler;



    // solo per Gtag
    private JSONArray queue;
    /**
     * True from the start of a processQueue pass until stopQueue runs or a self-closing loop finds
     * the queue empty; resumeQueue checks it so only one self-reposting loop runs.
     */
    private boolean busy;
    /**
     * When true, the loop ends as soon as it finds the queue empty instead of polling again after
     * 10 seconds.
     */
    private boolean selfClosing;



    private GtagAnalytics() {
        getTraceTag();
        handler = new Handler();
        // A null queue means it has not been read from SharedPreferences yet; loadQueue fills it
        // on first use and saveQueue sets it back to null.
        queue = null;
        busy = false;
        selfClosing = false;
    }

    public static GtagAnalytics getInstance() {

        traceTag = "FAST_TID_A3_NULL";
        // The first call constructs the instance and with it the Handler, so that call decides
        // which thread runs the queue loop.
        if(instance == null) {
            instance = new GtagAnalytics();
        }
        return instance;
    }

    /**
     * Starts a client-id lookup only when analytics are enabled, no id is stored yet, the activity
     * has a content view and the device is online; otherwise it returns without side effects. The
     * id arrives later, and only through JsBridge.androidMsg.
     */
    public void loadGtag(Activity activity) {

        traceTag = "FAST_TID_A3_VOID";

        // if needed add custom dimension here

        if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
        {
            System.out.println("FAST GA4 ANALYTICS preparing Gtag.");
        }

        if (!LegacyAnalytics.isEnabled()) {
            return;
        }

        // Once a client id is saved this returns at once, so no WebView is built or reloaded while
        // an id is stored.
        if (hasClientId(activity)) {
            return;
        }

        // ti serve la view
        this.activity =  activity;
        // The activity is kept so the bridge callback can save the id with it and remove the view
        // on its UI thread.
        contentView = activity.getWindow().findViewById(android.R.id.content);
        if( contentView == null ) {
            return;
        }

        // assicurati che abbiamo la connessione
        if( !AppInfoProvider.getInstance().isOnline(activity) ) {
            // Offline, the page could not load and no id would arrive; a later loadGtag call tries
            // again.
            return;
        }

        // An existing WebView is reused, so repeated calls before the id arrives don't stack new
        // views; attachWebView first moves it out of any earlier parent.
        if( webView == null )
            createWebView(activity);
        attachWebView(contentView);

        webView.loadUrl("https://ga4.tracker.example/index.html");


    }

    /**
     * Only records the event: it builds the payload and appends it to the in-memory queue but
     * sends nothing itself. The hit goes out when the processQueue loop reaches it, and it is
     * written to SharedPreferences only when stopQueue, via pause, calls saveQueue.
     */
    public void trackEvent(Context context, String categoryId, String actionId, String labelId) {

        traceTag = "FAST_TID_A3_VOID";

        if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
        {
            System.out.println("FAST GA4 ANALYTICS prepare Analytics Category: " + categoryId + " Action: " + actionId + " Label: " + labelId);
        }

        if (!LegacyAnalytics.isEnabled()) {
            return;
        }

        // assicurati di avere un context non morto
        if( context == null ) {
            return;
        }

        // adesso prepara il parametro
        JSONObject analytic = new JSONObject();
        try {
            // The timestamp lets processQueue drop entries older than 15 minutes (900000 ms).
            analytic.put("timer", System.currentTimeMillis());

            JSONArray events = new JSONArray();
            analytic.put("events", events);

            JSONObject event = new JSONObject();
            // The category serves as the GA4 event name and is repeated in event_category below.
            event.put("name", categoryId); // category

            // params is attached to the event before the event_* keys are added; the event holds
            // the same object, so those later puts still reach it.
            JSONObject params = addDeviceDimensions(context, new JSONObject());
            event.put("params", params);

            params.put("event_action", actionId); // action
            params.put("event_category", categoryId); // category
            params.put("event_label", labelId); // label

            events.put(event);

        }
        catch (Throwable e) {
            if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
            e.printStackTrace();
        }

        // metti in coda
        JSONArray _queue = loadQueue(context);
        try {
            _queue.put(analytic);
        }
        catch (Throwable e) {
            if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
            e.printStackTrace();
        }

        if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
        {
            System.out.println("FAST GA4 ANALYTICS launching queue");
        }

    }

    /**
     * Returns without changing anything while a loop is already running; selfClosing is set only
     * when a new loop actually starts.
     */
    public void resumeQueue(Context context, boolean selfClosingLastRequest) {

        traceTag = "FAST_TID_A3_VOID";

        if(busy)
            return;

        selfClosing = selfClosingLastRequest;

        if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
        {
            System.out.println("FAST GA4 ANALYTICS launch next queue");
        }
        processQueue(context);

    }

    /**
     * False when analytics are disabled, even if an id is stored, because getClientId checks the
     * same flag.
     */
    public boolean hasClientId(Context con) {

        traceTag = "FAST_TID_A3_FALSE";
        if (!LegacyAnalytics.isEnabled()) {
            return false;
        }
        return (getClientId(con) != null);
    }

    public String getTraceTag() {
        return traceTag;
    }

    /**
     * Reads the id written by saveClientId from the private Spaghetti_Analytics preferences; null
     * when analytics are disabled or no id was ever saved. The context must be non-null here,
     * unlike saveClientId, which returns on null.
     */
    public String getClientId(Context con) {

        traceTag = "FAST_TID_A3_NULL";
        if (!LegacyAnalytics.isEnabled()) {
            return null;
        }

        return con.getSharedPreferences("Spaghetti_Analytics", Context.MODE_PRIVATE).getString("ClientId", null);

    }

    /**
     * Stops the loop and writes the queue to SharedPreferences, so hits queued in memory are kept
     * while the activity is paused.
     */
    public void pause(Activity activity) {

        traceTag = "FAST_TID_A3_VOID";
        stopQueue(activity);

    }

    /**
     * Starts the loop with selfClosing false, so it keeps polling every 10 seconds until pause;
     * nothing happens if a loop is already running.
     */
    public void resume(Activity activity) {
        traceTag = "FAST_TID_A3_VOID";
        // gestisce la coda in aggiornamento
        resumeQueue(activity,false);

    }

    /**
     * Builds an ampersand-joined query string, with no leading ? or &, from the client id, app
     * info and campaign data, URL-encoding free-text values as UTF-8. It returns an empty string
     * when app info is missing or anything throws. Example: client id abc, AppName My App, no
     * other app fields and no campaign info or overrides gives
     * cid=abc&document_location=abc&an=My+App&document_title=My+App&cn=default&cs=default&operative_system=Android&city=not%20set&continent=not%20set&device_type=Mobile&isga4=1.
     */
    public String buildUrlParameters(Context context) {
        traceTag = "FAST_TID_A3_NULL";

        // crea il parametro
        String parameter = "";

        if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
        {
            System.out.println("FAST GA4 ANALYTICS getting Url parameter for GMG.");
        }


        // Called with null, so it returns a fresh object holding only campaign_name and
        // campaign_source.
        JSONObject campaignData = addCampaignData(null);


        JSONObject appInfo = AppInfoProvider.getInstance().getAppInfo(context);
        JSONObject gameInfo = new JSONObject();

        // Records whether anything has been written yet, so each field gets a leading & only when
        // it is not the first.
        boolean needJoin = false;

        if( appInfo != null ) {
            try {
                // documento
                StringBuilder documentBuilder = new StringBuilder();

                // cid=<web_gtag_id>
                try {
                    // The client id is also used as document_location, as processQueue does for
                    // params.document_location in every hit it sends.
                    String webClientId = getClientId(context);
                    if (webClientId != null) {
                        documentBuilder.append("cid=");
                        documentBuilder.append(webClientId);
                        documentBuilder.append("&document_location=");
                        documentBuilder.append(webClientId);
                        needJoin = true;
                    }
                } catch (Throwable e) {
                    // getClientId can throw before anything is appended, so the next field then
                    // starts without a separator.
                    needJoin = false;
                }

                if( appInfo.has( "AppName" )) {
                    if (needJoin)
                        documentBuilder.append("&");
                    String appInfoAppName = appInfo.getString("AppName");
                    // Encoded once and reused for both an and document_title; URLEncoder turns
                    // spaces into +, while the fixed not set values below are written already
                    // encoded as %20.
                    String encodedName = URLEncoder.encode(appInfoAppName, "UTF-8");

                    documentBuilder.append("an=");
                    documentBuilder.append(encodedName);

                    documentBuilder.append("&");
                    documentBuilder.append("document_title=");
                    documentBuilder.append(encodedName);

                    needJoin = true;
                }
                if( gameInfo.has( "GameVersion" )) {
                    if (needJoin)
                        documentBuilder.append("&");
                    String gameVersion = gameInfo.getString("GameVersion");
                    documentBuilder.append("av=");
                    documentBuilder.append(gameVersion);
                    needJoin = true;
                }
                if( campaignData.has( "campaign_name" )) {
                    if (needJoin)
                        documentBuilder.append("&");
                    documentBuilder.append("cn=");
                    documentBuilder.append(URLEncoder.encode(campaignData.getString("campaign_name"), "UTF-8"));
                    needJoin = true;
                }
                if( campaignData.has( "campaign_source" )) {
                    if (needJoin)
                        documentBuilder.append("&");
                    documentBuilder.append("cs=");
                    documentBuilder.append(URLEncoder.encode(campaignData.getString("campaign_source"), "UTF-8"));
                    needJoin = true;
                }

                if( appInfo.has( "Country" )) {
                    if (needJoin)
                        documentBuilder.append("&");
                    documentBuilder.append("country=");
                    documentBuilder.append(appInfo.getString("Country"));
                    needJoin = true;
                }

                if( appInfo.has( "Model" )) {
                    if (needJoin)
                        documentBuilder.append("&");
                    documentBuilder.append("device_model=");
                    documentBuilder.append(URLEncoder.encode(appInfo.getString("Model"), "UTF-8"));
                    needJoin = true;
                }
                if( appInfo.has( "CodeName" )) {
                    if (needJoin)
                        documentBuilder.append("&");
                    documentBuilder.append("os_version=");
                    documentBuilder.append(URLEncoder.encode(appInfo.getString("CodeName"), "UTF-8"));
                    needJoin = true;
                }

                // Only operative_system depends on whether anything came before it; every later
                // field follows at least one other, so their & is unconditional.
                if (needJoin)
                    documentBuilder.append("&");
                documentBuilder.append("operative_system=");
                documentBuilder.append("Android");

                documentBuilder.append("&");
                documentBuilder.append("city=");
                documentBuilder.append("not%20set");

                documentBuilder.append("&");
                documentBuilder.append("continent=");
                documentBuilder.append("not%20set");

                documentBuilder.append("&");
                documentBuilder.append("device_type=");
                documentBuilder.append("Mobile");

                documentBuilder.append("&");
                documentBuilder.append("isga4=");
                documentBuilder.append("1");

                parameter = documentBuilder.toString();



            }catch (Throwable e) {
                if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
                    e.printStackTrace();
                // Any failure, for example a JSONException or an unsupported encoding, discards
                // the partial string instead of returning half a query.
                parameter = "";
            }

        }

        if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
        {
            System.out.println("FAST GA4 ANALYTICS the Url parameter for GMG: " + parameter);
        }

        return parameter;


    }

    /**
     * Removes the WebView from the content frame, destroys it and drops every view and activity
     * reference. It does nothing if the WebView was already released, for example after JsBridge
     * got the id.
     */
    public void destroyWebView(Activity activity) {
        traceTag = "FAST_TID_A3_VOID";

        if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
        {
            System.out.println("FAST GA4 ANALYTICS destroying the WebView.");
        }

        // è già morto non serve fare altro
        if( webView == null )
            return;

        // contentView may already be null after an earlier teardown; it is looked up again from
        // the passed activity so the WebView can still be detached.
        if( contentView == null ) {
            contentView = activity.getWindow().findViewById(android.R.id.content);
        }
        if( contentView == null ) {
            return;
        }

        try {
            contentView.removeView(webView);
            webView.destroy();
        }
        catch (Throwable e) {
            // non serve fare altro
            if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
            e.printStackTrace();
        }
        // References are dropped even if removeView or destroy threw, so the next loadGtag builds
        // a fresh WebView.
        this.activity = null;
        contentView = null;
        webView = null;

    }



    /**
     * Fills sub with campaign fields and fixed values and, when app info is available, with
     * app_name and document_title from AppName plus country, lang, device_model and os_version. It
     * returns the same object it was given; a failure partway leaves whatever was already put.
     */
    private JSONObject addDeviceDimensions(Context con, JSONObject sub) {

        traceTag = "FAST_TID_A3_NULL";

        if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
        {
            System.out.println("FAST GA4 ANALYTICS adding custom dimension.");
        }

        // query app info
        try {

            // impostiamo campaign data
            sub = addCampaignData(sub);

            // operative system
            sub.put("operative_system", "Android");

            // processQueue overwrites this with the client id just before sending.
            sub.put("document_location", "not set" );

            sub.put("city", "not set");
            sub.put("continent", "not set");
            sub.put("device_type", "Mobile");


            JSONObject appInfo = AppInfoProvider.getInstance().getAppInfo(con);
            // Without app info, the campaign and fixed fields are still returned.
            if( appInfo == null ) {
                return sub;
            }

            if( appInfo.has( "AppName" )) {
                sub.put("app_name", appInfo.getString("AppName"));
                sub.put("document_title", appInfo.getString("AppName"));
            }
            if( appInfo.has( "Country" )) {
                sub.put("country", appInfo.getString("Country"));
            }
            // recupera il langage impostato
            if( appInfo.has( "Language" )) {
                sub.put("lang", appInfo.getString("Language"));
            }
            if( appInfo.has( "Model" )) {
                sub.put("device_model", appInfo.getString("Model"));

            }

            if( appInfo.has( "CodeName" )) {
                sub.put("os_version", appInfo.getString("CodeName"));

            }


        } catch (Throwable e) {
            if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
            e.printStackTrace();
        }

        if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
        {
            System.out.println("FAST GA4 ANALYTICS our custom dimension: " + sub.toString() );
        }

        // ritorna sempre la sottoparte
        return sub;

    }

    /**
     * Picks campaign name and source where later sources win: start from default, take
     * CampaignInfo when present, then each configured System string that is non-null. Name order:
     * CampaignInfo, EngineChannel, ForceCampaignName. Source order: CampaignInfo,
     * EngineCampaignSource, Channel, ForceCampaignSource. Example: CampaignInfo source store and
     * System.Channel web give source web, unless ForceCampaignSource is also set.
     */
    private JSONObject addCampaignData(JSONObject sub) {

        traceTag = "FAST_TID_A3_NULL";

        if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
        {
            System.out.println("FAST GA4 ANALYTICS getting campaign data.");
        }

        CampaignInfo campaignInfo = AppInfoProvider.getInstance().getCampaignInfo();
        String campaignName = "default";
        String campaignSource = "default";
        if( campaignInfo != null ) {
            campaignName = campaignInfo.getCampaignName();
            campaignSource = campaignInfo.getCampaignSource();
        }

        if (StaticHelper.getStringElement( "System.EngineChannel" ) != null) {
            campaignName = StaticHelper.getStringElement( "System.EngineChannel" );
        }

        if (StaticHelper.getStringElement( "System.ForceCampaignName" ) != null) {
            campaignName = StaticHelper.getStringElement( "System.ForceCampaignName" );
        }

        if (StaticHelper.getStringElement( "System.EngineCampaignSource" ) != null) {
            campaignSource = StaticHelper.getStringElement( "System.EngineCampaignSource" );
        }

        if (StaticHelper.getStringElement( "System.Channel" ) != null) {
            campaignSource = StaticHelper.getStringElement( "System.Channel" );
        }

        if (StaticHelper.getStringElement( "System.ForceCampaignSource" ) != null) {
            campaignSource = StaticHelper.getStringElement( "System.ForceCampaignSource" );
        }


        // A null sub gets a fresh object, which is how buildUrlParameters calls this method.
        if( sub == null ) {
            sub = new JSONObject();
        }

        try {

            sub.put("campaign_name", campaignName);
            sub.put("campaign_source", campaignSource);



        } catch (Throwable e) {
            if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
            e.printStackTrace();
        }

        if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
        {
            System.out.println("FAST GA4 ANALYTICS our campaign data: " + sub.toString() );
        }

        // ritorna sempre la sottoparte
        return sub;

    }

    /**
     * Called from androidMsg, so the synchronous commit runs on the WebView's JavaScript bridge
     * thread, not the UI thread. It does nothing with a null context, which happens once the
     * activity reference has been cleared.
     */
    private void saveClientId(Context con, String clientId) {

        traceTag = "FAST_TID_A3_VOID";

        if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
        {
            System.out.println("FAST GA4 ANALYTICS save Gtag ClientId.");
        }

        if (!LegacyAnalytics.isEnabled()) {
            return;
        }

        if( con == null )
            return;

        con.getSharedPreferences("Spaghetti_Analytics", Context.MODE_PRIVATE).edit().putString("ClientId", clientId).commit();


    }

    /**
     * Detaches the WebView from any current parent first, because addView throws
     * IllegalStateException for a view that already has one; the removeView on the target is a
     * no-op when the view was not there. The 1×1 size keeps the page loaded and running while it
     * covers a single pixel.
     */
    private void attachWebView(ViewGroup view) {

        traceTag = "FAST_TID_A3_VOID";

        if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
        {
            System.out.println("FAST GA4 ANALYTICS attaching the WebView.");
        }

        // assicurati che l'instanza sia ancora viva
        if( webView == null )
            return;
        if( view == null )
            return;

        // set webview visibility
        try {
            if( webView.getParent() != null )
                ((ViewGroup)webView.getParent()).removeView(webView);
            view.removeView(webView);
            view.addView(webView);
        } catch (Throwable e) {
            if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
            e.printStackTrace();
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(1, 1);
        webView.setLayoutParams(lp);

    }

    /**
     * Writes the in-memory queue as a JSON string under Queue and then drops it from memory, so
     * the next loadQueue reads it back. With no queue loaded it writes null, which
     * SharedPreferences treats as removing the key.
     */
    private void saveQueue(Context con) {

        traceTag = "FAST_TID_A3_VOID";

        if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
        {
            System.out.println("FAST GA4 ANALYTICS saving the queue.");
        }

        SharedPreferences prefs = con.getSharedPreferences("GA4_Analytics_Queue", Context.MODE_PRIVATE);
        String queueString = null;
        if( queue != null ) {
            try {
                queueString = queue.toString();
            }catch (Throwable e) {
                // non serve fare altro
                if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
                e.printStackTrace();
            }

            if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
            {
                System.out.println("FAST GA4 ANALYTICS our saved queue: " + queueString);
            }
        }
        prefs.edit().putString("Queue", queueString).commit();

        queue = null;

    }

    /**
     * Returns the cached array when there is one. Otherwise it reads the stored JSON, clears the
     * whole GA4_Analytics_Queue preferences file at once and parses the string, starting from an
     * empty array when nothing was stored. Because the stored copy is wiped on load, queued hits
     * exist only in memory until saveQueue runs again.
     */
    private JSONArray loadQueue(Context con) {

        traceTag = "FAST_TID_A3_NULL";

        // controlliamo la coda
        if( queue == null ) {

            if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
            {
                System.out.println("FAST GA4 ANALYTICS getting the queue.");
            }

            SharedPreferences prefs = con.getSharedPreferences("GA4_Analytics_Queue", Context.MODE_PRIVATE);

            String queueString = prefs.getString("Queue", null);

            // resettiamo subito la coda
            prefs.edit().clear().commit();

            try {
            queue = (queueString != null) ? new JSONArray(queueString) : new JSONArray();
            } catch (Throwable e) {
                if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
                e.printStackTrace();
            }

            if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
            {
                System.out.println("FAST GA4 ANALYTICS our loaded queue: " + queue.toString());
            }
        }

        return queue;

    }

    /**
     * JavaScript must be on for the tracker page to run and reach JSInterface. In debug mode,
     * console output is printed and remote WebView debugging is turned on, which applies to every
     * WebView in the app.
     */
    private void createWebView(Activity activity) {

        traceTag = "FAST_TID_A3_VOID";

        if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
        {
            System.out.println("FAST GA4 ANALYTICS preparing the WebView.");
        }

        webView = new WebView(activity);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);

        if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
        {
            WebView.setWebContentsDebuggingEnabled(true);
            webView.setWebChromeClient(new WebChromeClient() {
                public boolean onConsoleMessage(ConsoleMessage cm) {
                    Log.d("FAST", cm.message() + " -- From line " + cm.lineNumber() + " of "+ cm.sourceId() );
                    return super.onConsoleMessage(cm);
                }
            });
        }

        // interfaccia javascript
        JsBridge jsInterface = new JsBridge(webView);
        // Exposed to page script as window.JSInterface; only methods marked @JavascriptInterface,
        // here androidMsg, can be called from it.
        webView.addJavascriptInterface(jsInterface, "JSInterface");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
                {
                    System.out.println("FAST GA4 ANALYTICS SSL error: " + error.toString());
                }
                // Cancelling aborts the load instead of proceeding, so a page with a certificate
                // error delivers no client id.
                handler.cancel();
            }

        });

        // This client is set last, so it is the one in effect; it prints console messages only
        // when analytics debugging is on.
        webView.setWebChromeClient(new WebChromeClient() {

            public boolean onConsoleMessage(ConsoleMessage cm) {
                if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
                {
                System.out.println("FAST GA4 ANALYTICS" + cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId());
                }
                return super.onConsoleMessage(cm);
            }
        });

        if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
        {
            WebView.setWebContentsDebuggingEnabled(true);
        }

    }

    /**
     * Clears busy and removes every pending runnable from the handler. This ends the processQueue
     * loop, because a pass continues only through a posted runnable or a direct recursive call.
     * With a non-null context the queue is also stored and released from memory.
     */
    private void stopQueue(Context con) {

        traceTag = "FAST_TID_A3_VOID";

        // non gestiamo altro
        busy = false;


        // prima di tutto azzera il handler
        if( handler != null )
            handler.removeCallbacksAndMessages(null);

        if( con != null ) {

            // salva la coda comunque
            saveQueue(con);
        }

    }

    /**
     * Runs one pass of the send loop. Each pass ends in one of these ways: stopping (no context),
     * ending (self-closing with an empty queue), posting itself again after 10 s (offline, no
     * client id, empty queue or an exception) or after 5 s (one hit sent), or calling itself at
     * once after dropping an invalid or expired entry.
     */
    private void processQueue(Context con) {

        traceTag = "FAST_TID_A3_VOID";

        // Set before any check, so a resumeQueue call during this pass, or while a retry is
        // pending, does not start a second loop.
        busy = true;
        // hai un contesto ?
        if( con == null ) {
            // non è un problema, può capitare...

            // controlla che siamo stoppati
            if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
            {
                System.out.println("FAST GA4 ANALYTICS Context is dead, we have to wait till it's recreated.");
            }

            // Without a context the queue can't be saved, so it stays in memory; the loop starts
            // again only through another resumeQueue call.
            stopQueue(null);

            return;
        }

        // hai gli analytics da lanciare ?
        JSONArray queue = loadQueue(con);

        // hai la connessione ?
        if( !AppInfoProvider.getInstance().isOnline(con) )
        {
            // Offline, the queue stays in memory untouched and the whole pass runs again after 10
            // seconds.
            if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
            {
                System.out.println("FAST GA4 ANALYTICS we are offline, save the queue.");
            }

            // riprova più tardi
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
                    {
                        System.out.println("FAST GA4 ANALYTICS launch next queue");
                    }

                    processQueue(con);
                }
            }, 10000L);
            return;

        }

        // hai un clientID ? serve per il tracking
        // hai la connection
        String clientId = getClientId(con);
        // Hits are sent only with a client id; until loadGtag's WebView has delivered one, the
        // else branch just retries every 10 seconds without touching the queue.
        if( clientId != null )
        {

            // ok facciamo il tracking
            try {


                // hai un analytic da conteggiare ?
                if( queue.length() == 0 ) {

                    // prima di ciclare questa coda, controlla che non sia l'ultima
                    // che bisogna eseguire e ritorna se lo è
                    if( selfClosing == true ) {
                        if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
                        {
                            System.out.println("FAST GA4 ANALYTICS since it was a self closing request and we don't have any more data to send, kill this process.");
                        }

                        busy = false;
                        return;
                    }

                    // ricicla dopo un tot
                    if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
                    {
                        System.out.println("FAST GA4 ANALYTICS no more data to send. Will check later.");
                    }
                    // qua potresti eseguire anche operazioni periodiche relative a raggiungere altri dati.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
                            {
                                System.out.println("FAST GA4 ANALYTICS launch next queue");
                            }

                            processQueue(con);
                        }
                    }, 10000L);

                    return;
                }

                // Each entry is removed from the head before it is checked or sent, so it leaves
                // the queue whatever happens to it next.
                JSONObject analytic = (JSONObject) queue.remove(0);
                // controlla sull'analytic se è valida
                if( !analytic.has("timer") ) {
                    if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
                    {
                        System.out.println("FAST GA4 ANALYTICS this analytic does not have a timer, there is something wrong... " + analytic.toString());
                    }
                    // Immediate recursion moves on to the next entry without the usual delay.
                    processQueue(con);
                }
                else
                {

                    // controlla il timer su se è ancora valida
                    long timer = analytic.getLong("timer");
                    // Entries older than 15 minutes are skipped: one queued at 1,000,000 ms and
                    // reached at 1,950,000 ms is 950,000 ms old, which is over 900000, so it is
                    // dropped.
                    if( System.currentTimeMillis()-timer > 900000L )
                    {
                        if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
                        {
                            System.out.println("FAST GA4 ANALYTICS this analytic is ran out of time, skip it and continue. " + analytic.toString());
                        }
                        processQueue(con);
                    }
                    else
                    {


                        // completa con il clientid
                        if (clientId != null) {
                            analytic.put("client_id", clientId);

                            // Only the first event gets the client id as document_location,
                            // matching trackEvent, which builds one event per entry.
                            JSONObject event = analytic.getJSONArray("events").getJSONObject(0);
                            JSONObject params = event.getJSONObject("params");
                            params.put("document_location", clientId);
                        }

                        // rimuovi il timer
                        analytic.remove("timer");


                        // se esiste procedi
                        HitRequest request = new HitRequest();
                        // timer was removed just before this, so the body carries only client_id
                        // and events.
                        String bodyString = analytic.toString();

                        if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
                        {
                            System.out.println("FAST GA4 ANALYTICS sending " + bodyString);
                        }

                        request.body = bodyString;

                        // The result is only logged; the next pass is scheduled below without
                        // regard to onCompleted.
                        request.listener = new ResponseListener() {
                            @Override
                            public void onCompleted(String result, String error) {
                                if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
                                {
                                    System.out.println("FAST GA4 ANALYTICS onConnectionCompleted " + result + " " + error);
                                }
                            }

                            @Override
                            public void onBytes(byte[] data) {

                            }
                        };

                        // crea la connessione
                        ConnectionSender.send(request, new String[]{"https://www.google-analytics.com/mp/collect?measurement_id=G-XXXXXXXXXX&api_secret=YOUR_API_SECRET"});


                        // rianima la coda
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
                                {
                                    System.out.println("FAST GA4 ANALYTICS launch next queue");
                                }

                                // The next pass runs 5 seconds later, which spaces out sends at
                                // one hit per 5 seconds.
                                processQueue(con);
                            }
                        }, 5000L);
                    }
                }

            } catch (Throwable e) {

                // riprova più tardi
                handler.postDelayed(new Runnable() {
                    // Any exception in the pass, such as a missing events array or a non-object
                    // entry, schedules a retry after 10 seconds.
                    @Override
                    public void run() {
                        if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
                        {
                            System.out.println("FAST GA4 ANALYTICS launch next queue");
                        }

                        processQueue(con);
                    }
                }, 10000L);


                if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
                e.printStackTrace();

            }

        } else {

            if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
            {
                System.out.println("FAST GA4 ANALYTICS we don't have any clientID, save the queue.");
            }

            // non abbiamo alcun cid quindi non possiamo eseguire il tracking, riprova più tardi
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
                    {
                        System.out.println("FAST GA4 ANALYTICS launch next queue");
                    }

                    processQueue(con);
                }
            }, 10000L);


        }

    }

    /**
     * Given to the WebView as JSInterface; it keeps the WebView reference so the callback removes
     * the view it was created for.
     */
    class JsBridge {

        private WebView webView;

        public JsBridge(WebView webView) {
            this.webView = webView;
        }

        /**
         * Called by page script with a JSON string that must contain client_id; malformed JSON or
         * a missing key throws and is swallowed, leaving no id stored and the WebView in place.
         * WebView calls bridge methods on its own background thread, so the view teardown is
         * posted to the UI thread.
         */
        @JavascriptInterface
        public void androidMsg(String msg) {

            traceTag = "FAST_TID_A3_VOID";

            try {

                JSONObject jsonMsg = new JSONObject(msg);
                String clientId = jsonMsg.getString("client_id");
                if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
                {
                    System.out.println("FAST GA4 ANALYTICS getting Client Id " + clientId);
                }

                // Uses the outer activity field; if destroyWebView has already cleared it,
                // saveClientId gets null and stores nothing.
                saveClientId(activity, clientId);

                // rimuovi la webview
                if( (contentView != null) && (webView != null) && (activity != null) ) {
                    // Runs only while all three references are set, since destroyWebView may have
                    // released them already.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            traceTag = "FAST_TID_A3_VOID";
                            try {
                                contentView.removeView(webView);
                                webView.destroy();
                            } catch (Throwable e) {
                                // non serve fare altro
                                if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
                                e.printStackTrace();
                            }
                            activity = null;
                            contentView = null;
                            // The bridge's own webView field hides the outer one, so the outer
                            // field is named explicitly; clearing it lets the next loadGtag create
                            // a new WebView.
                            GtagAnalytics.this.webView = null;
                        }
                    });

                }


            } catch (Throwable e) {
                if( StaticHelper.getBooleanElement("Debug.DEBUG_ANALYTICS") )
                e.printStackTrace();
            }

        }
    }

}
