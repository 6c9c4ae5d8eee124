package com.mv.cloudfeedlr.feedly;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FeedlyWebViewClient extends WebViewClient {

    final FeedlyLoginActivity activity;

    FeedlyWebViewClient(FeedlyLoginActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("http://localhost")) {
            Log.d("login", "redirect received");
            Pattern p = Pattern.compile("(?<=(http://localhost/\\?code=)).*(?=&)");
            Matcher m = p.matcher(url);
            if (m.find()) {
                String code = m.group(0);
                Log.d("login", "code received");
                new FeedlyTokenTask(activity).execute(code);
            }
            // Any localhost URL is kept from loading, even when no code was found.
            return true;
        }
        return false;
    }
}
