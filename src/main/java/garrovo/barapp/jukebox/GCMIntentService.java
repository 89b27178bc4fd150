/*
 * Handles the GCM client library's callbacks for the sender in SENDER_ID: new and dropped
 * registration ids go to ServerUtilities, pushed messages go to CommonUtilities.displayMessage,
 * and errors go only to the log.
 */
package garrovo.barapp.jukebox;

import static garrovo.barapp.jukebox.CommonUtilities.SENDER_ID;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

/**
 * Receives GCM's registrations and messages: registrations go to the server, messages to the
 * screen.
 */
public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super(SENDER_ID);
	}

	@Override
	protected void onRegistered(Context context, String registrationId) {
		// Runs whenever GCM hands out an id, including the first register call that MainActivity
		// makes.
		ServerUtilities.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId) {
		ServerUtilities.unregister(context, registrationId);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		// Only the "message" extra is shown; a push without it passes null on.
		CommonUtilities.displayMessage(context, intent.getStringExtra("message"));
	}

	@Override
	protected void onError(Context context, String errorId) {
		Log.e(CommonUtilities.TAG, "GCM error: " + errorId);
	}
}
