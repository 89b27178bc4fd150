package garrovo.barapp.jukebox;

import android.content.Context;
import android.content.Intent;

/**
 * Push registration constants plus a helper that broadcasts text to the UI.
 */
public final class CommonUtilities {
	
	// give your server registration url here
    static final String SERVER_URL = "https://www.pushserver.example/barapp/register-device.php"; 

    // Google project id
    static final String SENDER_ID = "YOUR_SENDER_ID"; 

    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCM";

    static final String DISPLAY_MESSAGE_ACTION =
            "com.androidhive.pushnotifications.DISPLAY_MESSAGE";

    static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     * 
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // Receivers must register for DISPLAY_MESSAGE_ACTION and read EXTRA_MESSAGE to get the
        // text.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        context.sendBroadcast(intent);
    }
}
