// Stand-in for the in-app billing helper's checked exception.
package com.mv.cloudfeedlr.inappbilling.util;

public class IabException extends Exception {

	public IabException(String message) {
		super(message);
	}
}
