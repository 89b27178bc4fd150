/*
 * Stand-in for Facebook's Android SDK (not Facebook's code): the HTTP method of a Graph request.
 */
package com.facebook;

public enum HttpMethod {
	GET, POST
}
