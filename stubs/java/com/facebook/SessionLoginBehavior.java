/*
 * Stand-in for Facebook's Android SDK (not Facebook's code): how a permission request may log
 * in. The stand-in has a single login screen, so the choice is only remembered.
 */
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
