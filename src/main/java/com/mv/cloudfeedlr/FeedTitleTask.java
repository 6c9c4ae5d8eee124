/*
 * Fetches a feed's title from the current service off the UI thread, then puts it into the
 * subscription screen's title field.
 */
package com.mv.cloudfeedlr;

import android.os.AsyncTask;

class FeedTitleTask extends AsyncTask<String, Void, String> {

	final AddSubscriptionActivity activity;

	FeedTitleTask(AddSubscriptionActivity activity) {
		this.activity = activity;
	}

	protected String fetchTitle(String... url) {
		if (url.length > 0)
			return AppUtils.currentService.fetchFeedTitle(url[0]);
		return "";
	}

	protected void applyTitle(String title) {
		// The title is applied only when it is non-empty and the field is still blank, so text the
		// user typed is never overwritten.
		if (title != null && !title.isEmpty() && activity.titleField != null
				&& activity.titleField.getText().toString().isEmpty())
			activity.titleField.setText(title);
	}

	@Override
	protected String doInBackground(String... params) {
		return fetchTitle(params);
	}

	@Override
	protected void onPostExecute(String result) {
		applyTitle(result);
	}

}
