package com.mv.cloudfeedlr;

public interface Callback {
	void onMessage(String message, String color);

	void onFinished();
}
