/*
 * Stand-in for Facebook's Android SDK (not Facebook's code): how a permission request may log
 * in. The stand-in has a single permission screen, so the choice changes nothing.
 */
package com.facebook;

public enum SessionLoginBehavior {
	SSO_WITH_FALLBACK
}
