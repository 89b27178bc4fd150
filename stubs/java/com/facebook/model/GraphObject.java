/*
 * Stand-in for Facebook's Android SDK (not Facebook's code): the JSON body of a Graph answer.
 */
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {

	JSONObject getInnerJSONObject();
}
