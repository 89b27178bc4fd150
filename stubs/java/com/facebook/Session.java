/*
 * Stand-in for Facebook's Android SDK (not Facebook's code): the logged-in user of the local
 * graph ("me") and the permissions granted to the app. New permissions are asked for through
 * LoginActivity, and granted when its RESULT_OK comes back through onActivityResult; until its
 * result comes back, a request is pending and asking again throws, as in the SDK. Used on the
 * main thread; the request threads only call isOpened().
 */
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		private final Activity activity;
		private final List<String> permissions;
		private int requestCode;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
			this.permissions = new ArrayList<String>(permissions);
		}

		public NewPermissionsRequest setRequestCode(int requestCode) {
			this.requestCode = requestCode;
			return this;
		}

		// The stand-in has one permission screen, whatever the behaviour.
		public NewPermissionsRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
			return this;
		}
	}

	private static Session activeSession;

	private final List<String> permissions = new ArrayList<String>();
	// Read by the request threads.
	private volatile boolean opened;
	private NewPermissionsRequest pendingRequest;

	private Session() {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		session.permissions.addAll(Graph.permissions());
		session.opened = true;
		activeSession = session;
		if (callback != null) {
			callback.call(session, SessionState.OPENED, null);
		}
		return session;
	}

	public boolean isOpened() {
		return opened;
	}

	public void closeAndClearTokenInformation() {
		opened = false;
		permissions.clear();
		pendingRequest = null;
		if (activeSession == this) {
			activeSession = null;
		}
	}

	public List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	// The stand-in has one permission screen, for read and publish permissions alike.
	public void requestNewReadPermissions(NewPermissionsRequest request) {
		requestNewPublishPermissions(request);
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (pendingRequest != null) {
			throw new UnsupportedOperationException(
					"Session: an attempt was made to request new permissions for a session that has a pending request.");
		}
		pendingRequest = request;
		Intent intent = new Intent(request.activity, LoginActivity.class);
		intent.putExtra("permissions", request.permissions.toArray(new String[0]));
		request.activity.startActivityForResult(intent, request.requestCode);
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		NewPermissionsRequest request = pendingRequest;
		if (request == null || request.requestCode != requestCode) {
			return false;
		}
		pendingRequest = null;
		if (resultCode == Activity.RESULT_OK) {
			for (String permission : request.permissions) {
				if (!permissions.contains(permission)) {
					permissions.add(permission);
				}
			}
			Graph.grant(request.permissions);
		}
		return true;
	}
}
