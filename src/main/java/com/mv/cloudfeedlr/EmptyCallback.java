package com.mv.cloudfeedlr;

final class EmptyCallback implements Callback {
	public void onMessage(String message, String color) {
	}

	public void onFinished() {
	}
}
