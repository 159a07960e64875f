package com.zensadex.beaconstac.utils;

import android.content.Context;

import com.zensadex.beaconstac.Beaconstac;
import com.zensadex.beaconstac.DB.PendingWebhookDB;
import com.zensadex.beaconstac.models.Webhook;
import com.zensadex.beaconstac.scanner.utils.MSLogger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Network, permission and pending-webhook helpers of the SDK.
 */
public class Util {

    /**
     * @return true when there is an active, connected network
     */
    public static boolean isNetworkAvailable(Context context) {
        return MSReachability.connectedNetwork(context) != null;
    }

    /**
     * @return true when both location permissions are granted, as Beaconstac's constructor checks
     */
    public static boolean checkLocationPermission(Context context) {
        return com.zensadex.beaconstac.scanner.utils.Util.hasLocationPermission(context);
    }

    /**
     * Posts the webhooks that could not be sent while offline, then empties the pending table.
     * Each body is built as MSRuleProcessor.executeWebhook builds one, but keeps the "timestamp"
     * of the attempt that could not be sent.
     */
    public static void postPendingWebhooks(Context context) {
        if (!isNetworkAvailable(context)) {
            return;
        }
        PendingWebhookDB pendingWebhookDB = PendingWebhookDB.getInstance(context);
        for (Webhook webhook : pendingWebhookDB.getAllPendingWebhooks()) {
            HashMap<String, String> webhookData = webhook.getKeyValues();
            String timestamp = webhookData.get("timestamp");
            webhookData.putAll(Beaconstac.getInstance().getAdditionalWebhookValues());
            webhookData.put("timestamp", timestamp);
            JSONObject body = new JSONObject();
            try {
                for (String key : webhookData.keySet()) {
                    body.put(key, webhookData.get(key));
                }
            } catch (JSONException e) {
                MSLogger.error(e.getMessage());
            }
            new UrlConnectionBuilder(context)
                    .setRequestCode(MSConstants.VolleyRequests.WEBHOOK_POST_PENDING)
                    .setRequestType("POST")
                    .setUrl(webhook.getUrl())
                    .setJsonObject(body)
                    .request();
        }
        pendingWebhookDB.deleteAllData();
    }
}
