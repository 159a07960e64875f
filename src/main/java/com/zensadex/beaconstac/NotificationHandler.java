/*
 * Hands the notification's target to whichever app handles ACTION_VIEW for it, then closes at once
 * so no screen of its own stays open.
 */
package com.zensadex.beaconstac;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Opened by a tap on the SDK's default rule notification: opens the notification's URL, the extra
 * "url", and finishes. Without a URL it only finishes.
 */
public class NotificationHandler extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        // An empty extra counts as missing. Any other string is parsed as given.
        if (url != null && url.length() > 0) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        finish();
    }
}
