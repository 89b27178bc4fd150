/*
 * Stand-in for Facebook's Android SDK (not Facebook's code): why a Request failed, as
 * Response.getError() gives it.
 */
package com.facebook;

public final class FacebookRequestError {

	private final String errorMessage;

	FacebookRequestError(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}
}
