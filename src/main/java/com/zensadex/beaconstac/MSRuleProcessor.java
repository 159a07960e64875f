/*
 * Decides which scanned rules should fire and then fires them. processRule keeps only active rules
 * whose dwell time has passed, folds each rule's custom attributes into one boolean, and triggers
 * a match at once or after a Handler delay. Triggering logs the rule, shows a notification on a
 * background thread, posts or queues a webhook and calls the app callback. Event history is shared
 * through MSSharedPreference facts ("lastEvent", "lastCamponDate", "lastRegionEnterDate",
 * "nearbeacon"), and the static lock, queue and request counter are shared by every instance.
 */
package com.zensadex.beaconstac;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zensadex.beaconstac.DB.NotificationsDB;
import com.zensadex.beaconstac.DB.PendingWebhookDB;
import com.zensadex.beaconstac.DB.WebhookDB;
import com.zensadex.beaconstac.models.MRule;
import com.zensadex.beaconstac.models.MSCustomAttribute;
import com.zensadex.beaconstac.models.MSNotification;
import com.zensadex.beaconstac.models.MSRule;
import com.zensadex.beaconstac.models.Webhook;
import com.zensadex.beaconstac.scanner.utils.MSLogger;
import com.zensadex.beaconstac.utils.MSConstants;
import com.zensadex.beaconstac.utils.MSSharedPreference;
import com.zensadex.beaconstac.utils.UrlConnectionBuilder;
import com.zensadex.beaconstac.utils.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class MSRuleProcessor {

    /**
     * Each constant's int is what gets compared with the stored "lastEvent" fact, so these numbers
     * must match the values written to that fact.
     */
    public static enum MSEventType {
        MSEventTypeNone(0), MSEventTypeCampOn(1), MSEventTypeExitBeacon(2), MSEventTypeExitRegion(3);

        public int value;
        MSEventType(int value) {
            this.value = value;
        }
    }

    private static final String TAG = MSRuleProcessor.class.getSimpleName();
    /**
     * Static, so it is created on the first construction and then shared by every later instance.
     */
    private static RequestQueue queue;
    private Context mAppContext;
    private MSBLEService msBleService;

    /**
     * Holds every Handler made by startTimer; clearHandlerArray only empties this list and does
     * not remove callbacks already posted to those handlers.
     */
    private ArrayList<Handler> handlerArray;

    public ArrayList<Handler> getHandlerArray() { return handlerArray; }

    void clearHandlerArray() {
        handlerArray.clear();
    }

    /**
     * Acts only when the last event was an exit-beacon event: it blanks "nearbeacon" and resets
     * "lastCamponDate" to 0.
     */
    private void clearEventFacts() {
        if(getLastEvent() == MSEventType.MSEventTypeExitBeacon.value) {
            MSSharedPreference.setFactDict(mAppContext, "nearbeacon", "");
            MSSharedPreference.setFactDict(mAppContext, "lastCamponDate", 0L);
        }
    }

    MSRuleProcessor(Context context) {
        // msBleService stays null for any other kind of context, and triggerRule then skips
        // logTrigger.
        if (context instanceof MSBLEService) {
            msBleService = (MSBLEService)context;
        }
        this.mAppContext = context;

        if (queue == null)
            queue = Volley.newRequestQueue(mAppContext);

        if (handlerArray == null)
            handlerArray = new ArrayList<>();
    }

    private static final Object lock = new Object();

    /**
     * Rules are handled in list order, and each one may trigger at once or schedule a timer while
     * still holding the lock.
     */
    void processRule(ArrayList<MSRule> ruleResults) {
        // synchronized - Only one processRule at a time since evaluations are based on facts
        synchronized (lock) {
            for (int i = 0; i < ruleResults.size(); i++) {
                MSRule rule = ruleResults.get(i);
                // Only rules in state "A" are considered, and only once evaluateDwellTimeExpired
                // agrees for the current last event.
                if (rule.getState().equals("A") && evaluateDwellTimeExpired(rule.getDwellTime())) {
                    Boolean result = null;
                    ArrayList<MSCustomAttribute> customAttributes = rule.getCustomAttributes();
                    if(customAttributes == null || customAttributes.size() == 0) {
                        result = true; // no custom attributes on rule
                    } else {
                        result = (customAttributes.get(0).getOperand() != 1); // OR chains start false, AND chains start true
                        // Attributes are folded left to right with no precedence. Example: [AND
                        // a=false, OR b=true] starts true, then true&&false=false, then
                        // false||true=true, so the rule fires. Because of short-circuiting, a
                        // condition after a true OR or a false AND is never evaluated. An operand
                        // other than 1 or 2 forces false, but a later OR can still turn it true.
                        for (MSCustomAttribute attribute : customAttributes) {
                            switch(attribute.getOperand()) {
                                case 1:
                                    result = result || evaluateCondition(attribute);
                                    break;
                                case 2:
                                    result = result && evaluateCondition(attribute);
                                    break;
                                default:
                                    result = false;
                                    break;
                            }
                        }
                    }
                    // result is always set by this point, so unboxing it cannot hit null.
                    if (result) {
                        // check dwellTime, now or timer for later?
                        if ((getLastEvent() == MSEventType.MSEventTypeExitBeacon.value) || (getLastEvent() == MSEventType.MSEventTypeExitRegion.value)){
                            triggerRule(rule);
                        } else if (rule.getDwellTime() == 0) {
                            triggerRule(rule);
                        } else {
                            startTimer(rule.getDwellTime(), rule);
                        }
                    }
                }
            }
        }
    }

    /**
     * An unknown attribute type counts as a failed condition.
     */
    private  boolean evaluateCondition(MSCustomAttribute customAttribute){
        switch (customAttribute.getAttributeType()){
            case MSCustomAttribute.CUSTOM_ATTRIBUTE_NUMERIC:
                return evaluateNumericCondition(customAttribute);
            case MSCustomAttribute.CUSTOM_ATTRIBUTE_TIME:
                return evaluateTimeCondition(customAttribute);
            case MSCustomAttribute.CUSTOM_ATTRIBUTE_STRING:
                return evaluateStringCondition(customAttribute);
            default:
                return false;
        }
    }

    private int getLastEvent(){
        return MSSharedPreference.getFactDict(mAppContext, "lastEvent", MSEventType.MSEventTypeNone.value);
    }

    /**
     * dwellTime is in seconds. Example: lastCamponDate 1,000,000 ms and dwell 30 give true once
     * now is at or past 1,030,000 ms. A missing date reads as 0 and passes. Any other last event
     * (none or camp-on) always passes, because the wait is then done by startTimer instead.
     */
    private boolean evaluateDwellTimeExpired(int dwellTime){
        boolean result = false;
        if (getLastEvent() == MSEventType.MSEventTypeExitBeacon.value) {
            long interval = MSSharedPreference.getFactDict(mAppContext, "lastCamponDate", 0L);
            result = System.currentTimeMillis() >= (interval + (dwellTime * 1000));
        } else if(getLastEvent() == MSEventType.MSEventTypeExitRegion.value) {
            long interval = MSSharedPreference.getFactDict(mAppContext, "lastRegionEnterDate", 0L);
            result = System.currentTimeMillis() >= (interval + (dwellTime * 1000));
        } else {
            result = true;
        }
        return result;
    }

    /**
     * The fact is the app's filter value stored under the attribute name, and a missing fact gives
     * false. A non-integer fact or value throws NumberFormatException, which is not caught in this
     * class. An unlisted operator leaves the result false.
     */
    private boolean evaluateNumericCondition(MSCustomAttribute customAttribute){
        boolean result = false;
        String fact = Beaconstac.getInstance().getFilterValue(customAttribute.getName());
        if (fact != null) {
            int factValue = Integer.parseInt(fact);
            int value = Integer.parseInt(customAttribute.getValue());
            switch (customAttribute.getOperator()) {
                case MSCustomAttribute.LESS_THAN: result = factValue < value; break;
                case MSCustomAttribute.LESS_THAN_EQUAL_TO: result = factValue <= value; break;
                case MSCustomAttribute.GREATER_THAN: result = factValue > value; break;
                case MSCustomAttribute.GREATER_THAN_EQUAL_TO: result = factValue >= value; break;
                case MSCustomAttribute.EQUAL_TO: result = factValue == value; break;
            }
        }
        return result;
    }

    /**
     * All four operators ignore case. A missing fact gives false even for the negated operators,
     * and an unlisted operator also gives false.
     */
    private boolean evaluateStringCondition(MSCustomAttribute customAttribute){
        boolean result = false;
        int operator = customAttribute.getOperator();
        String factValue = Beaconstac.getInstance().getFilterValue(customAttribute.getName());
        String value = customAttribute.getValue();
        if (factValue != null) {
            switch (operator) {
                case MSCustomAttribute.MATCHES:
                    result = factValue.equalsIgnoreCase(value);
                    break;
                case MSCustomAttribute.NOT_MATCHES:
                    result = ! factValue.equalsIgnoreCase(value);
                    break;
                case MSCustomAttribute.CONTAINS:
                    result = factValue.toLowerCase().contains(value.toLowerCase());
                    break;
                case MSCustomAttribute.NOT_CONTAINS:
                    result = ! factValue.toLowerCase().contains(value.toLowerCase());
                    break;
            }
        }
        return result;
    }

    /**
     * Compares the attribute's own "HH:MM" value, in 24-hour local time, with the current clock;
     * no stored fact is read. Example: value "14:30" at 14:10 makes BEFORE true and AFTER false.
     * At exactly 14:30 both are false.
     */
    private boolean evaluateTimeCondition(MSCustomAttribute customAttribute){
        boolean result = false;
        Calendar cal = Calendar.getInstance();
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);
        int currentMinutes = cal.get(Calendar.MINUTE);
        String factSetByUser = customAttribute.getValue();
        if (factSetByUser != null) {
            int factHour = Integer.parseInt(factSetByUser.split(":")[0]);
            int factMinutes = Integer.parseInt(factSetByUser.split(":")[1]);
            switch (customAttribute.getOperator()) {
                case MSCustomAttribute.BEFORE:
                    result = (factHour > currentHour || (factHour == currentHour && factMinutes > currentMinutes));
                    break;
                case MSCustomAttribute.AFTER:
                    result = (factHour < currentHour || (factHour == currentHour && factMinutes < currentMinutes));
                    break;
            }
        }
        return result;
    }

    private void startTimer(int dwellTime, final MSRule rule){
        // new Handler() binds to the calling thread's Looper, so the delayed trigger runs on that
        // thread after dwellTime*1000 ms.
        Handler handler = new Handler();
        handlerArray.add(handler);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Fires without re-checking the rule's conditions, and runs outside the
                // processRule lock.
                triggerRule(rule);
            }
        }, dwellTime * 1000);
    }

    /**
     * Steps run in a fixed order: log, notification, webhook, app callback, and finally clearing
     * the event facts. A notification or webhook ID of 0 means the rule has none.
     */
    private void triggerRule(MSRule rule){
        if(msBleService != null)
            msBleService.logTrigger(rule);
        if (rule.getNotification() != 0) {
            MSNotification notification = NotificationsDB.getInstance(mAppContext).getNotificationsByID(rule.getNotification());
            // notification should come from a separate thread
            showDefaultNotification(notification);
        }
        if (rule.getWebhook() != 0) {
            executeWebhook(WebhookDB.getInstance(mAppContext).getWebhookByID(rule.getWebhook()));
        }
        if (Beaconstac.getInstance().beaconScannerCallbacks != null) {
            Beaconstac.getInstance().beaconScannerCallbacks.onRuleTriggered(new MRule(rule));
        }
        clearEventFacts(); // dont retrigger rules w/o another event
    }

    private void showDefaultNotification(final MSNotification notification) {
        // The media image is fetched over the network, so the whole notification is built on its
        // own thread rather than the caller's.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Uri uri = null;
                    String mediaURL = notification.getMedia_urls();
                    Bitmap[] remote_picture = new Bitmap[1];
                    int notificationID = 1101; //just a dummy notification Id
                    String notificationTitle = notification.getTitle();
                    String notificationBody = notification.getBody();
                    String ok_action = null;
                    // A non-empty ok action wins; otherwise the card URL is used as the tap
                    // target.
                    if (notification.getOk_action() != null && !notification.getOk_action().equals("")) {
                        ok_action = notification.getOk_action();
                    } else {
                        ok_action = notification.getCardUrl();
                    }
                    try {
                        uri = Uri.parse(ok_action);
                    } catch (Exception e) {
                        MSLogger.error("Invalid url");
                    }
                    // The chosen URL travels to NotificationHandler as the "url" extra when the
                    // notification is tapped.
                    Intent openUrl = new Intent(mAppContext, NotificationHandler.class);
                    openUrl.putExtra("url", ok_action);
                    Notification.Builder mBuilder = new Notification.Builder(mAppContext.getApplicationContext());
                    //setting Notification Icon
                    mBuilder.setSmallIcon(mAppContext.getApplicationInfo().icon)
                            .setContentText(notificationBody)
                            .setContentTitle(notificationTitle)
                            .setOnlyAlertOnce(true)
                            .setAutoCancel(true);

                    // Each notification takes a new request code. Under FLAG_UPDATE_CURRENT, this
                    // keeps one PendingIntent from overwriting another's "url" extra. It is taken
                    // under a lock, since each notification has its own thread.
                    final int code;
                    synchronized (MSRuleProcessor.class) {
                        code = requestcode++;
                    }
                    PendingIntent pendingIntent = PendingIntent.getActivity(mAppContext.getApplicationContext(),
                            code,
                            openUrl,
                            PendingIntent.FLAG_UPDATE_CURRENT);
                    try {
                        // This blocks the worker thread until the download ends. On an IOException
                        // the error is logged and the picture stays null.
                        InputStream picture = (InputStream) new URL(mediaURL).getContent();
                        remote_picture[0] = BitmapFactory.decodeStream(picture);
                        picture.close();
                    } catch (IOException e) {
                        MSLogger.error(e.getMessage());
                    }
                    // The big-picture style is applied only when the notification has a non-empty
                    // media URL.
                    if (!notification.getMedia_urls().equals("")) {
                        Notification.BigPictureStyle notiStyle = new Notification.BigPictureStyle();
                        notiStyle.setBigContentTitle(notificationTitle);
                        notiStyle.setSummaryText(notificationBody);
                        notiStyle.bigPicture(remote_picture[0]);
                        //picture set to large icon when the notification is closed
                        //picture set to big pic when pulled down
                        mBuilder.setLargeIcon(remote_picture[0])
                                .setStyle(notiStyle)
                                .build();
                    }
                    // The tap intent is attached only when there is a non-empty URL to open.
                    if (!(ok_action == null || ok_action.equals(""))) {
                        mBuilder.setContentIntent(pendingIntent);
                    }
                    mBuilder.setDefaults(Notification.DEFAULT_SOUND);
                    // When the app has set its own beaconstacNotification, the builder is handed
                    // to it and nothing is posted here.
                    if (Beaconstac.getInstance().beaconstacNotification == null) {
                        NotificationManager notificationManager = (NotificationManager) mAppContext.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
                        assert notificationManager != null;
                        // The ID grows with the request code, e.g. code 0 gives 1102 and code 1
                        // gives 1103, so successive notifications do not replace each other.
                        notificationManager.notify(notificationID + code + 1, mBuilder.build());
                    } else {
                        //development override by app developer for notification
                        Beaconstac.getInstance().beaconstacNotification.notificationTrigger(mBuilder);
                    }
                } catch (NullPointerException e) {
                    // Any failure while building or posting is printed, and no notification is
                    // shown.
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Shared by all instances and changed only inside the MSRuleProcessor.class lock in
     * showDefaultNotification.
     */
    private static int requestcode = 0;

    /**
     * With a network, the rule's key values are merged with the app's extra values and a
     * millisecond "timestamp", then sent as a JSON POST to the webhook URL. Without a network,
     * only the webhook ID and the current time are recorded in PendingWebhookDB.
     */
    private void executeWebhook(Webhook webhook){
        if (Util.isNetworkAvailable(mAppContext)) {
            HashMap<String, String> additionalData = Beaconstac.getInstance().getAdditionalWebhookValues();
            HashMap<String, String> webhookData = webhook.getKeyValues();
            // Extra values overwrite rule keys that have the same name, and the timestamp is
            // written last, so it overwrites both.
            webhookData.putAll(additionalData);
            webhookData.put("timestamp",String.valueOf(System.currentTimeMillis()));
            JSONObject body = new JSONObject();
            try {
                // Each value is added as a string, so the JSON body holds only string fields.
                for (String key : webhookData.keySet()) {
                    String value = webhookData.get(key);
                    body.put(key, value);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new UrlConnectionBuilder(mAppContext).setRequestCode(MSConstants.VolleyRequests.WEBHOOK_POST)
                    .setRequestType("POST")
                    .setUrl(webhook.getUrl())
                    .setJsonObject(body)
                    .request();
        } else {
            PendingWebhookDB.getInstance(mAppContext).addPending(webhook.getId(), System.currentTimeMillis());
        }
    }
}
