/*
 * Posts an unsubscribe for one feed id on a thread of its own. A failure is only logged, with no
 * retry and nothing stored.
 */
package com.mv.cloudfeedlr.commafeed;

import android.util.Log;

class UnsubscribeThread extends Thread {
	
	final CommaFeedService service;
	final String feedId;
	
	UnsubscribeThread(CommaFeedService service, String feedId){
		this.service = service;
		this.feedId = feedId;
	}
	
	public void run() {
		if (!service.sendUnsubscribe(new FeedIdRequest(feedId)))
		{
			Log.e("CommafeedService", "error unsubscribing from " + feedId);
		}
	}	
}
