package com.mv.cloudfeedlr.inoreader;

import android.util.Log;

import com.mv.cloudfeedlr.service.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The s parameter comes from feedUrl. t comes from title when it is non-empty, and a comes
 * from parentTag unless parentTag is tag_all. title and parentTag must not be null.
 */
class SubscribeThread extends Thread {
    final InoReaderService service;
    final String feedUrl;
    final String title;
    final String parentTag;

    SubscribeThread(InoReaderService service, String feedUrl, String title, String parentTag) {
        this.service = service;
        this.feedUrl = feedUrl;
        this.title = title;
        this.parentTag = parentTag;
    }

    @Override
    public void run() {
        try {
            String url = String.format("%s", "ac=subscribe");
            url += "&s=" + URLEncoder.encode(feedUrl, "UTF-8");
            if (!title.isEmpty()) {
                url += "&t=" + URLEncoder.encode(title, "UTF-8");
            }
            if (!parentTag.equals("tag_all")) {
                url += "&a=" + URLEncoder.encode(parentTag, "UTF-8");
            }

            String result = HttpUtils.getRequest("https://www.inoreader.com/reader/api/0/subscription/edit?" + url, service.getAuthHeaders());
            // A failed subscribe is only logged. Nothing is stored for sync() to retry.
            if (!result.equals("OK")) {
                Log.e("InoReaderService", "error subscribing to feed " + feedUrl);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
