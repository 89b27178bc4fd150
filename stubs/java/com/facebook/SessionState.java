/*
 * Stand-in for Facebook's Android SDK (not Facebook's code): the states a Session reports to its
 * StatusCallback.
 */
package com.facebook;

public enum SessionState {
	OPENED
}
