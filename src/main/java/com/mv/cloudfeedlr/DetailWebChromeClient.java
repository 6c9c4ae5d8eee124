/*
 * Mirrors WebView load progress into the detail fragment's `progressBar` and hides the bar at 100.
 * `DetailWebViewClient` shows it again on each new page load.
 */
package com.mv.cloudfeedlr;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

class DetailWebChromeClient extends WebChromeClient {
	final ArticleDetailFragment fragment;
	DetailWebChromeClient(ArticleDetailFragment fragment)
	{
		this.fragment = fragment;
	}
	@Override
	public void onProgressChanged(WebView view, int progress) {
		fragment.progressBar.setProgress(progress);
		if (progress == 100) {
			fragment.progressBar.setVisibility(View.GONE);
		}
		super.onProgressChanged(view, progress);
	}

}
