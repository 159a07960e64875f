/*
 * Receives a webhook response as a parsed JSON object.
 */
package com.zensadex.beaconstac.interfaces;

import org.json.JSONObject;

public interface Webhook {

    void onWebHookResponse(JSONObject data);
}
