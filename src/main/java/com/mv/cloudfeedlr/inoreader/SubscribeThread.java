package com.mv.cloudfeedlr.inoreader;

import android.util.Log;

import com.mv.cloudfeedlr.service.HttpUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The s parameter comes from feedUrl. t comes from folderTag when it is non-empty, and a comes
 * from target unless target is tag_all. folderTag and target must not be null.
 */
class SubscribeThread extends Thread {
    final InoReaderService service;
    final String feedUrl;
    final String folderTag;
    final String target;

    SubscribeThread(InoReaderService service, String feedUrl, String folderTag, String target) {
        this.service = service;
        this.feedUrl = feedUrl;
        this.folderTag = folderTag;
        this.target = target;
    }

    @Override
    public void run() {
        try {
            String url = String.format("%s", "ac=subscribe");
            url += "&s=" + URLEncoder.encode(feedUrl, "UTF-8");
            if (!folderTag.isEmpty()) {
                url += "&t=" + URLEncoder.encode(folderTag, "UTF-8");
            }
            if (!target.equals("tag_all")) {
                url += "&a=" + URLEncoder.encode(target, "UTF-8");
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
