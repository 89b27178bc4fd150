/*
 * Stand-in for Facebook's Android SDK (not Facebook's code): the answer to a Request, either a
 * graph object (code 200) or an error (code 400, no graph object) that getError() gives, null on
 * success. toString() prints the graph object as "state=" followed by its JSON, which
 * EventActivity looks for.
 */
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {

	private final GraphObject graphObject;
	private final FacebookRequestError error;

	private Response(GraphObject graphObject, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	static Response ok(final JSONObject json) {
		return new Response(new GraphObject() {
			public JSONObject getInnerJSONObject() {
				return json;
			}

			@Override
			public String toString() {
				return "GraphObject{state=" + json.toString() + "}";
			}
		}, null);
	}

	static Response error(String message) {
		return new Response(null, new FacebookRequestError(message));
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}

	@Override
	public String toString() {
		return "{Response:  responseCode: " + (error == null ? 200 : 400)
				+ ", graphObject: " + graphObject
				+ ", error: " + (error == null ? "null" : "{message: " + error.getErrorMessage() + "}") + "}";
	}
}
