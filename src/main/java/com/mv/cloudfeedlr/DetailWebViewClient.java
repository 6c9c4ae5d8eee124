/*
 * Makes the detail fragment's `progressBar` visible whenever a page starts loading.
 * `DetailWebChromeClient` hides it when progress reaches 100.
 */
package com.mv.cloudfeedlr;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class DetailWebViewClient extends WebViewClient {
	final ArticleDetailFragment fragment;
	DetailWebViewClient(ArticleDetailFragment fragment)
	{
		
		this.fragment = fragment;
	}
	@Override
	public void onPageStarted(WebView view, String url, Bitmap fav) {
		// show the progressbar on every load request
		fragment.progressBar.setVisibility(View.VISIBLE);
		super.onPageStarted(view, url, fav);
	}
}
