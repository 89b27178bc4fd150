/*
 * Stand-in for Facebook's Android SDK (not Facebook's code): a call to the Graph API. The
 * answer is computed from the local graph data (see Graph) on a background thread, and the
 * callback runs on the main thread.
 */
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final Session session;
	private final String graphPath;
	private final Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	public static void executeBatchAsync(Request... requests) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		for (final Request request : requests) {
			new Thread(new Runnable() {
				public void run() {
					final Response response = Graph.answer(request.session, request.graphPath,
							request.parameters, request.httpMethod);
					mainHandler.post(new Runnable() {
						public void run() {
							if (request.callback != null) {
								request.callback.onCompleted(response);
							}
						}
					});
				}
			}).start();
		}
	}
}
