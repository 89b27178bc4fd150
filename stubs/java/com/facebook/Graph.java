/*
 * Stand-in for Facebook's Android SDK (not Facebook's code): the graph data behind Request and
 * Session. It is read once from the JSON file named by the system property "facebook.graph"
 * (default stubs/graph.json) and changed in memory only. answer() evaluates one request on it.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Graph {

	// SELECT col1, col2 FROM table WHERE column = "value" (or 'value')
	private static final Pattern FQL = Pattern.compile(
			"\\s*SELECT\\s+(\\w+(?:\\s*,\\s*\\w+)*)\\s+FROM\\s+(\\w+)\\s+WHERE\\s+(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')\\s*",
			Pattern.CASE_INSENSITIVE);
	private static final List<String> TABLES = Arrays.asList("event", "album", "photo");

	private static JSONObject data;

	private Graph() {
	}

	private static JSONObject data() {
		if (data == null) {
			String path = System.getProperty("facebook.graph", "stubs/graph.json");
			try {
				data = new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
			} catch (IOException | JSONException e) {
				throw new IllegalStateException("cannot read the graph data " + path, e);
			}
		}
		return data;
	}

	static synchronized List<String> permissions() {
		List<String> list = new ArrayList<String>();
		JSONArray granted = data().optJSONObject("me").optJSONArray("permissions");
		for (int i = 0; granted != null && i < granted.length(); i++) {
			list.add(granted.optString(i));
		}
		return list;
	}

	static synchronized void grant(List<String> permissions) {
		JSONObject me = data().optJSONObject("me");
		List<String> granted = permissions();
		for (String permission : permissions) {
			if (!granted.contains(permission)) {
				granted.add(permission);
			}
		}
		try {
			me.put("permissions", new JSONArray(granted));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The SDK sends each request over HTTP to Facebook; this stub computes it here from the
	 * in-memory graph instead. It answers only the six path and method pairs below, and any other
	 * pair gives an error Response rather than a real Graph answer.
	 */
	static synchronized Response answer(Session session, String graphPath, Bundle parameters, HttpMethod method) {
		String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		String[] parts = path.split("/");
		boolean loggedIn = session != null && session.isOpened();
		try {
			JSONObject result = null;
			if (method == HttpMethod.GET && path.equals("fql")) {
				result = fql(parameters == null ? null : parameters.getString("q"));
			} else if (method == HttpMethod.GET && path.equals("me") && loggedIn) {
				result = me();
			} else if (method == HttpMethod.GET && parts.length == 3 && parts[1].equals("attending")) {
				result = attending(parts[0], parts[2]);
			} else if (method == HttpMethod.POST && parts.length == 2 && loggedIn
					&& (parts[1].equals("attending") || parts[1].equals("declined"))) {
				result = rsvp(parts[0], parts[1]);
			} else if (method == HttpMethod.POST && path.equals("me/feed") && loggedIn) {
				result = post(parameters);
			} else if (method == HttpMethod.GET && path.equals("me/feed") && loggedIn) {
				result = new JSONObject().put("data", data().getJSONArray("feed"));
			}
			if (result == null) {
				return Response.error("cannot answer " + method + " " + graphPath);
			}
			// A copy, so later changes to the graph do not show through an earlier answer.
			return Response.ok(new JSONObject(result.toString()));
		} catch (JSONException e) {
			return Response.error(e.getMessage());
		}
	}

	private static JSONObject fql(String query) throws JSONException {
		Matcher m = query == null ? null : FQL.matcher(query);
		if (m == null || !m.matches() || !TABLES.contains(m.group(2).toLowerCase())) {
			return null;
		}
		String[] columns = m.group(1).split("\\s*,\\s*");
		String whereColumn = m.group(3);
		String value = m.group(4) != null ? m.group(4) : m.group(5);
		JSONArray table = data().getJSONArray(m.group(2).toLowerCase());

		Set<String> known = new HashSet<String>();
		for (int i = 0; i < table.length(); i++) {
			Iterator<String> keys = table.getJSONObject(i).keys();
			while (keys.hasNext()) {
				known.add(keys.next());
			}
		}
		List<String> asked = new ArrayList<String>(Arrays.asList(columns));
		asked.add(whereColumn);
		if (!known.containsAll(asked)) {
			return null;
		}

		JSONArray rows = new JSONArray();
		for (int i = 0; i < table.length(); i++) {
			JSONObject row = table.getJSONObject(i);
			Object cell = row.opt(whereColumn);
			if (cell == null || cell == JSONObject.NULL || !cell.toString().equals(value)) {
				continue;
			}
			JSONObject out = new JSONObject();
			for (String column : columns) {
				out.put(column, row.has(column) ? row.get(column) : JSONObject.NULL);
			}
			rows.put(out);
		}
		return new JSONObject().put("data", rows);
	}

	private static JSONObject me() throws JSONException {
		JSONObject me = data().getJSONObject("me");
		JSONObject out = new JSONObject();
		for (String key : new String[] {"id", "first_name", "last_name", "name"}) {
			out.put(key, me.get(key));
		}
		return out;
	}

	private static JSONObject event(String eid) throws JSONException {
		JSONArray events = data().getJSONArray("event");
		for (int i = 0; i < events.length(); i++) {
			if (events.getJSONObject(i).optString("eid").equals(eid)) {
				return events.getJSONObject(i);
			}
		}
		return null;
	}

	private static JSONObject attending(String eid, String uid) throws JSONException {
		JSONObject event = event(eid);
		if (event == null) {
			return null;
		}
		JSONArray rows = new JSONArray();
		if (indexOf(event.getJSONArray("attending"), uid) >= 0) {
			JSONObject me = data().getJSONObject("me");
			JSONObject row = new JSONObject().put("id", uid);
			if (uid.equals(me.getString("id"))) {
				row.put("name", me.getString("name"));
			}
			rows.put(row.put("rsvp_status", "attending"));
		}
		return new JSONObject().put("data", rows);
	}

	private static JSONObject rsvp(String eid, String list) throws JSONException {
		JSONObject event = event(eid);
		if (event == null) {
			return null;
		}
		String uid = data().getJSONObject("me").getString("id");
		for (String name : new String[] {"attending", "declined"}) {
			JSONArray uids = event.getJSONArray(name);
			int at;
			while ((at = indexOf(uids, uid)) >= 0) {
				uids.remove(at);
			}
		}
		event.getJSONArray(list).put(uid);
		return new JSONObject().put("success", true);
	}

	private static JSONObject post(Bundle parameters) throws JSONException {
		JSONObject me = data().getJSONObject("me");
		JSONArray feed = data().getJSONArray("feed");
		String id = me.getString("id") + "_" + (feed.length() + 1);
		JSONObject post = new JSONObject().put("id", id);
		for (String key : new String[] {"message", "place", "coordinates", "tags"}) {
			if (parameters != null && parameters.getString(key) != null) {
				post.put(key, parameters.getString(key));
			}
		}
		feed.put(post);
		return new JSONObject().put("id", id);
	}

	private static int indexOf(JSONArray array, String value) {
		for (int i = 0; i < array.length(); i++) {
			if (array.optString(i).equals(value)) {
				return i;
			}
		}
		return -1;
	}
}
