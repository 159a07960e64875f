/*
 * Builds and sends one Volley JSON request through fluent setters, then handles the reply
 * according to the request code. Beacon and rule listings are paged: the first page clears the
 * local table, each page is inserted, and the "next" link is followed until it is null. Once two
 * listings have reached their last page, the static success counter equals SYNCED_ALL, the sync
 * listener gets onSuccess, and the data-present flag is stored. On error, static flags are set and
 * a one-shot network listener is registered; when the network returns, it reinitializes the SDK if
 * the last attempt failed and posts pending webhooks. setRequestCode must be called before setUrl,
 * because setUrl reads the code.
 */
package com.zensadex.beaconstac.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.RequiresApi;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zensadex.beaconstac.Beaconstac;
import com.zensadex.beaconstac.DB.AnalyticsDB;
import com.zensadex.beaconstac.DB.BeaconsDB;
import com.zensadex.beaconstac.DB.RuleDB;
import com.zensadex.beaconstac.core.ErrorCodes;
import com.zensadex.beaconstac.core.MSException;
import com.zensadex.beaconstac.interfaces.MSSyncListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlConnectionBuilder {

    private Context context = null;
    private String url = null;
    /**
     * Pages handled so far for this builder; a value of zero means the next reply is the first
     * page, whose arrival clears the table.
     */
    private int pageCount;
    /**
     * GET by default; only setRequestType("POST") changes it.
     */
    private int requestType = Request.Method.GET;
    private JSONObject jsonObject = null;
    /**
     * Message placed in every MSException this builder passes to the listener.
     */
    private String EXCEPTION_MESSAGE = "";
    /**
     * -1 matches no request code, so setUrl appends the organization query and onResponse ignores
     * the reply.
     */
    private int requestCode = -1;
    /**
     * Identifies the analytics header whose events are deleted after an ANALYTICS_POST reply.
     */
    private long headerID;
    private MSException msException;
    /**
     * Static, so shared by all builders: each listing that reaches its last page adds one, and it
     * is reset to zero when it reaches SYNCED_ALL or when any request fails.
     */
    private static int success = 0;
    private int currentOrg = 0;
    private MSSyncListener msSyncListener;
    private ArrayList<Long> organizations = null;
    private static final int SYNCED_ALL = 2 ;
    /**
     * Set by every error and cleared by every beacon or rule reply; retryFetch reinitializes only
     * while it is true.
     */
    private static boolean initializationFailed = false ;

    //Listeners for retrying requests when connected to network
    private ConnectivityManager.OnNetworkActiveListener networkActiveListener ;
    /**
     * Lets the retry run only once per failure; every error resets it to false.
     */
    private static boolean networkActiveListenerReceived = false ;
    /**
     * True while the default-network-active listener is registered with ConnectivityManager.
     */
    private static boolean networkActiveSet = false ;
    /**
     * True while either kind of network listener is registered, so repeated errors do not register
     * a second one.
     */
    private static boolean networkListenerAdded = false ;

    /**
     * Without a listener, outcomes are reported to nobody, and EXCEPTION_MESSAGE stays empty.
     */
    public UrlConnectionBuilder(Context context) {
        this.context = context;
    }

    public UrlConnectionBuilder(Context context, MSSyncListener msSyncListener, String EXCEPTION_MESSAGE) {
        this.context = context;
        this.msSyncListener = msSyncListener;
        this.EXCEPTION_MESSAGE = EXCEPTION_MESSAGE;
    }

    /**
     * Only the exact string "POST" changes the method; any other value keeps the current one, and
     * null throws NullPointerException.
     */
    public UrlConnectionBuilder setRequestType(String requestType) {
        if (requestType.equals("POST"))
            this.requestType = Request.Method.POST;

        return this;
    }

    public UrlConnectionBuilder setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /**
     * Listing requests get the organization from preferences: a stored id of 42 gives url +
     * "?organization=42", and no stored id (-1) gives "?organization=ALL".
     */
    public UrlConnectionBuilder setUrl(String url) {
        if (requestCode != MSConstants.VolleyRequests.ANALYTICS_POST &&
                requestCode != MSConstants.VolleyRequests.WEBHOOK_POST &&
                requestCode != MSConstants.VolleyRequests.WEBHOOK_POST_PENDING)
            this.url = url + addOrgIdToURL(MSSharedPreference.getLong(context, MSConstants.ORGANIZATION_ID, -1));
        else this.url = url;

        return this;
    }

    public UrlConnectionBuilder setPageCount(int pageCount) {
        this.pageCount = pageCount;
        return this;
    }

    public UrlConnectionBuilder setJsonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
        return this;
    }

    public UrlConnectionBuilder setHeaderID(long headerID) {
        this.headerID = headerID;
        return this;
    }

    public void request() {
        request(null);
    }

    /**
     * A null argument means the builder's own url; paging passes the next link instead, so
     * callbacks and pageCount stay on the same instance.
     */
    private void request(String reqUrl) {
        if (reqUrl == null) {
            reqUrl = url;
        }


        final JsonObjectRequest jsObjRequest = new JsonObjectRequest(requestType, reqUrl, jsonObject,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        // parseNetworkResponse yields a null response for an "ok" body, so such
                        // replies skip the switch.
                        if (response != null)
                            switch (requestCode) {


                                case MSConstants.VolleyRequests.LIST_OF_BEACONS:
                                    try {
                                        // Only the first page replaces the stored beacons.
                                        if (pageCount++ == 0)
                                            BeaconsDB.getInstance(context).deleteTable();
                                        BeaconsDB.getInstance(context).insertBeacons(response);

                                        // org.json returns "null" for a JSON null, which marks the
                                        // last page. A missing "next" throws and is reported as a
                                        // JSON exception.
                                        if (!response.getString("next").matches("null")) {
                                            String url = response.getString("next");
                                            url = validateUrl(url);
                                            // Joined with '&' when the link has a query already.
                                            url = url + addOrgIdToURL(MSSharedPreference.getLong(context, MSConstants.ORGANIZATION_ID, -1)).replace("?", url.contains("?") ? "&" : "?");

                                            // Re-entering request on this instance keeps pageCount
                                            // above zero, so later pages are appended rather than
                                            // replacing the table.
                                            request(url);

                                        } else {
                                            // The second listing to reach its last page brings the
                                            // shared counter to SYNCED_ALL and triggers the
                                            // success report.
                                            setSuccess();
                                            if(success == SYNCED_ALL){
                                                success = 0 ;
                                                if (msSyncListener != null)
                                                    msSyncListener.onSuccess();

                                                MSSharedPreference.setFact(UrlConnectionBuilder.this.context, MSConstants.IS_DATA_PRESENT, true);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        // A JSON error reports failure but leaves the shared
                                        // success counter unchanged.
                                        msException = new MSException(EXCEPTION_MESSAGE, ErrorCodes.JSON_EXCEPTION);
                                        if (msSyncListener != null)
                                            msSyncListener.onFailure(msException);
                                    }
                                    // Any handled listing reply clears the failure flag, so a
                                    // later network event will not reinitialize.
                                    initializationFailed = false ;

                                    break;
                                // Same paging and success handling as the beacon branch, applied
                                // to RuleDB.
                                case MSConstants.VolleyRequests.LIST_OF_RULES:
                                    try {
                                        if (pageCount++ == 0)
                                            RuleDB.getInstance(context).deleteTable();

                                        RuleDB.getInstance(context).insertRules(response);

                                        if (!response.getString("next").matches("null")) {
                                            String url = response.getString("next");
                                            url = validateUrl(url);
                                            url = url + addOrgIdToURL(MSSharedPreference.getLong(context, MSConstants.ORGANIZATION_ID, -1)).replace("?", url.contains("?") ? "&" : "?");

                                            request(url);

                                        } else {
                                            setSuccess();
                                            if(success == SYNCED_ALL) {
                                                success = 0;
                                                if (msSyncListener != null)
                                                    msSyncListener.onSuccess();

                                                MSSharedPreference.setFact(UrlConnectionBuilder.this.context, MSConstants.IS_DATA_PRESENT, true);
                                            }
                                        }
                                    } catch (JSONException e) {
                                        msException = new MSException(EXCEPTION_MESSAGE, ErrorCodes.JSON_EXCEPTION);
                                        if (msSyncListener != null)
                                            msSyncListener.onFailure(msException);
                                    }
                                    initializationFailed = false ;
                                    break;

                                case MSConstants.VolleyRequests.ANALYTICS_POST:
                                    // Receiving the reply is enough; the events under this header
                                    // are deleted without reading the response body.
                                    AnalyticsDB.getInstance(context).deleteEventsAndHeader(headerID);
                                    break;
                            }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // Resetting the counter makes a partly finished sync count again from
                        // zero, and clearing the received flag lets the next network event run the
                        // retry.
                        initializationFailed = true ;
                        success = 0 ;
                        networkActiveListenerReceived = false ;


                        //Check if the sdk is already listening for network resume
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !networkListenerAdded) {
                            addNetworkActiveListener() ;
                        } else if (!networkListenerAdded) {
                            addConnectionChangeReceiver();
                        }



                        // On failure, callers still get onSuccess if a previous sync stored data;
                        // otherwise they get a response failure.
                        if (msSyncListener != null) {
                            if (MSSharedPreference.getFact(context, MSConstants.IS_DATA_PRESENT, false))
                                msSyncListener.onSuccess();
                            else {
                                msException = new MSException(EXCEPTION_MESSAGE, ErrorCodes.JSON_RESPONSE_FAILURE);
                                msSyncListener.onFailure(msException);
                            }
                        }
                    }
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                final Map<String, String> headers = new HashMap<>();
                // The token is read from preferences on each send; with none stored, the header
                // becomes "Token ".
                headers.put("Content-Type", "application/json");
                headers.put("Authorization", "Token " + MSSharedPreference.getString(context, MSConstants.DEVELOPER_TOKEN, ""));
                return headers;
            }

            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    // UTF-8 is supported on every Java platform, so the catch exists only to
                    // satisfy the checked exception; any body other than "ok" is parsed as JSON by
                    // JsonObjectRequest.
                    parsed = new String(response.data, "UTF-8");
                    if (parsed.equals("ok"))
                        return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
                    else
                        return super.parseNetworkResponse(response);

                } catch (UnsupportedEncodingException e) {
                    return Response.error(new ParseError(e));
                }

            }

        };
        // 10000 ms timeout, one retry, and a backoff multiplier of 1.0, so the retry keeps the
        // same timeout.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1.0f));
        // The application context is passed so the queue does not hold the caller's context.
        VolleySingleton.getInstance(context.getApplicationContext()).addToRequestQueue(jsObjRequest);
    }

    /**
     * Callers compare the shared counter with SYNCED_ALL immediately after incrementing it.
     */
    synchronized private void setSuccess() {
        success++;
    }

    private String validateUrl(String url) {
        if (url.contains("http://"))
            url = url.replace("http://", "https://");
        return url;
    }

    /**
     * The argument is unboxed for the comparison; -1 means no stored organization and selects ALL.
     */
    private String addOrgIdToURL(Long org) {
        if (org != -1) {
            return "?organization=" + org;
        } else
            return "?organization=ALL";

    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void addNetworkActiveListener() {

        networkListenerAdded = true ;

        // The callback may fire many times; work is posted to the main looper and guarded by
        // networkActiveListenerReceived so the retry runs once.
        networkActiveListener = new ConnectivityManager.OnNetworkActiveListener() {
            @Override
            public void onNetworkActive() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        if (!networkActiveListenerReceived) {

                            retryFetch();
                            Util.postPendingWebhooks(context);

                            // Unregistering clears both static flags, so a later error can
                            // register the listener again.
                            removeListener();
                            networkActiveListenerReceived = true ;

                        }
                    }
                }) ;

            }
        } ;
        // Prevents registering the listener with ConnectivityManager a second time while one is
        // active.
        if (!networkActiveSet) {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null)
                connectivityManager.addDefaultNetworkActiveListener(networkActiveListener);

            networkActiveSet = true;
        }
    }

    private void addConnectionChangeReceiver() {
        networkListenerAdded = true ;
        // After its first connected event, the receiver unregisters itself and clears
        // networkListenerAdded.
        IntentFilter stateChangeFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(connectionChangeReceiver,stateChangeFilter) ;

    }

    private final BroadcastReceiver connectionChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {

            // Only a connected network triggers the retry; other connectivity changes are ignored.
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);

            if (networkInfo.isConnected()) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {

                        if (!networkActiveListenerReceived) {
                            retryFetch() ;
                            Util.postPendingWebhooks(context);

                            context.unregisterReceiver(connectionChangeReceiver) ;
                            networkListenerAdded = false ;
                            networkActiveListenerReceived = true ;

                        }

                    }
                }) ;
            }
        }
    };

    /**
     * Reinitializes only when the last request failed, a developer token is stored and location
     * permission is held; an MSException is only printed.
     */
    private void retryFetch() {

        if (initializationFailed) {
            String devToken = MSSharedPreference.getString(context, MSConstants.DEVELOPER_TOKEN, "");
            if (devToken.length() != 0 && Util.checkLocationPermission(context)) {
                try {
                    Beaconstac.initialize(context, devToken, msSyncListener);
                } catch (MSException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears both flags so the next error registers a fresh listener.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void removeListener() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager != null)
            connectivityManager.removeDefaultNetworkActiveListener(networkActiveListener);

        networkActiveSet = false ;
        networkListenerAdded = false ;
    }
}
