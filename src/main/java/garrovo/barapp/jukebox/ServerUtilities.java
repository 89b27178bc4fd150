/*
 * Sends device registration and unregistration requests to the backend as URL-encoded form POSTs
 * and records the outcome with GCMRegistrar. register and register_account build a parameter map
 * from their arguments and from static fields of MainActivity. They then call post in a loop of up
 * to five attempts, sleeping a randomized, doubling delay after each failure. unregister makes a
 * single attempt through post, while unregister_device builds its own form with Apache HttpClient.
 * post encodes the map and writes it over HttpURLConnection; if reading the response fails, it
 * opens a new connection and sends once more.
 */
package garrovo.barapp.jukebox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Helper class used to communicate with the server.
 */
public final class ServerUtilities {

	static final String UNREGISTER_URL = "https://www.jukebox-backend.example/barapp/unregister-device.php";
	/**
	 * Total number of post calls that register and register_account make before giving up; no
	 * sleep follows the last failed attempt.
	 */
	private static final int MAX_ATTEMPTS = 5;
	/**
	 * Base delay before the first retry. A random 0–999 ms is added once per call, so the first
	 * sleep lies between 2000 and 2999 ms.
	 */
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	/**
	 * Shared by both registration methods to jitter the initial backoff.
	 */
	private static final Random random = new Random();

	/**
	 * Register this account/device pair within the server.
	 */
	static void register(final Context context, final String regId) {
		String serverUrl = "https://www.jukebox-backend.example/barapp/register-device.php";
		// Once GCM returns a registration id, we need to register on our server
		// As the server might be down, we will retry it a couple
		// times.

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", regId);
		params.put("platform", "android");
		params.put("appid",MainActivity.appid);

		// fbid takes precedence. accountid is sent only when userfbid has at most one character
		// and userbarappid has more than one; when both are that short, neither key is sent.
		if ((MainActivity.userfbid.length() > 1)) {
			params.put("fbid", MainActivity.userfbid);
		}else{
			if((MainActivity.userbarappid.length() > 1)){
				params.put("accountid", MainActivity.userbarappid);
			}

		}

		params.put("fbname", MainActivity.firstname);
		params.put("fblast", MainActivity.lastname);

		// Example: if nextInt returns 500, the sleeps are 2500, 5000, 10000 and 20000 ms, four
		// sleeps between five attempts, 37500 ms in all.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

		for (int i = 1; i <= MAX_ATTEMPTS; i++) {

			try {

				// post reports network and response failures as IOException, which leads to the
				// retry branch below; an IllegalArgumentException from a malformed URL is not
				// caught here and leaves the method.
				post(serverUrl, params);
				Log.e("params token", "[ "+params.get("token")+" ]");
				Log.e("params platform", "[ "+params.get("platform")+" ]");
				Log.e("params appid", "[ "+params.get("appid")+" ]");
				Log.e("params fbid", "[ "+params.get("fbid")+" ]");
				Log.e("params accountid", "[ "+params.get("accountid")+" ]");
				Log.e("params fbname", "[ "+params.get("fbname")+" ]");
				Log.e("params fblast", "[ "+params.get("fblast")+" ]");

				// Reached only when post returns normally, so the server-registered flag is set
				// only after a request completes.
				GCMRegistrar.setRegisteredOnServer(context, true);
				context.getString(R.string.server_registered);
				return;
			} catch (IOException e) {
				// Retry on any error.

				if (i == MAX_ATTEMPTS) {
					// Leaving here skips the sleep that would otherwise follow the final attempt.
					break;
				}
				try {
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// Restores the interrupt status for the caller and abandons registration
					// without setting the registered flag.
					Thread.currentThread().interrupt();
					return;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
		context.getString(R.string.server_register_error,
				MAX_ATTEMPTS);
	}

	/**
	 * Register this account/device pair within the server.
	 */
	static void register_account(final Context context, String email, 
			String name, String lastname, String password, 
			final String regId) {
		// Same retry and backoff flow as register, with the account credentials added to the form.
		String serverUrl = "https://www.jukebox-backend.example/barapp/registered-users/register-reg-device.php";
		// Once GCM returns a registration id, we need to register on our server
		// As the server might be down, we will retry it a couple
		// times.

		Map<String, String> params = new HashMap<String, String>();
		params.put("token", regId);
		params.put("platform", "android");
		params.put("appid",MainActivity.appid);

		params.put("name",name);
		params.put("lastname",lastname);
		params.put("email",email);
		params.put("password",password);

		// Same precedence as in register: fbid first, accountid only as a fallback, neither when
		// both are one character or shorter.
		if ((MainActivity.userfbid.length() > 1)){
			params.put("fbid", MainActivity.userfbid);
		}else{
			if((MainActivity.userbarappid.length() > 1)){
				params.put("accountid", MainActivity.userbarappid);
			}

		}

		params.put("fbname", MainActivity.firstname);
		params.put("fblast", MainActivity.lastname);

		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

		for (int i = 1; i <= MAX_ATTEMPTS; i++) {

				try {

					post(serverUrl, params);

					GCMRegistrar.setRegisteredOnServer(context, true);
					context.getString(R.string.server_registered);
					return;
				} catch (IOException e) {
					// Retry on any error.

					if (i == MAX_ATTEMPTS) {
						break;
					}
					try {
						Thread.sleep(backoff);
					} catch (InterruptedException e1) {
						Thread.currentThread().interrupt();
						return;
					}
					// increase backoff exponentially
					backoff *= 2;
				}
			}
			context.getString(R.string.server_register_error,
					MAX_ATTEMPTS);
		
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	static void unregister(final Context context, final String regId) {
		// Unlike the registration methods, this makes one attempt only; on failure the
		// server-registered flag is left unchanged.
		String serverUrl = UNREGISTER_URL;
		Map<String, String> params = new HashMap<String, String>();
		params.put("regId", regId);
		try {
			post(serverUrl, params);
			GCMRegistrar.setRegisteredOnServer(context, false);
			context.getString(R.string.server_unregistered);
		} catch (IOException e) {
			context.getString(R.string.server_unregister_error,
					e.getMessage());

		}
	}

	static void unregister_device(final Context context, final String deviceId , final String fbid) {

        // Sends the device id under both regId and token, together with fbid. It bypasses post,
        // ignores the response, and prints and swallows any exception, so callers get no failure
        // signal.
        HttpClient httpclient = new DefaultHttpClient();
        HttpPost httppost = new HttpPost("https://www.jukebox-backend.example/barapp/unregister-device.php");
        try {
            // Add your data
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("regId",deviceId));          
			nameValuePairs.add(new BasicNameValuePair("token",deviceId));
			nameValuePairs.add(new BasicNameValuePair("platform","android"));
			nameValuePairs.add(new BasicNameValuePair("appid",MainActivity.appid));
			nameValuePairs.add(new BasicNameValuePair("fbid",fbid));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            // Execute HTTP Post Request
            httpclient.execute(httppost);

        } catch (Exception e) {
            e.printStackTrace();
        }

	}

	/**
	 * Issue a POST request to the server, retrying once if reading the
	 * response fails.
	 * 
	 * @param endpoint
	 *            POST address.
	 * @param params
	 *            request parameters.
	 */
	public static void post(String endpoint, Map<String, String> params)
			throws IOException {
		URL url;
		try {
			// Turns a malformed endpoint into an unchecked IllegalArgumentException, which the
			// callers' IOException handlers do not intercept.
			url = new URL(endpoint);

		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Map.Entry<String, String>> iterator = params.entrySet().iterator();
		// constructs the POST body using the parameters
		while (iterator.hasNext()) {
			Map.Entry<String, String> param = iterator.next();
			bodyBuilder.append(param.getKey()).append('=')
			.append(Uri.encode(param.getValue()));
			// '&' goes only between entries, so an empty map produces an empty body.
			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}
		String body = bodyBuilder.toString();
		// The length is taken from these bytes because fixed-length streaming requires exactly
		// this many bytes to be written.
		byte[] bytes = body.getBytes();
		HttpURLConnection conn = null;
		try {

			conn = (HttpURLConnection) url.openConnection();

			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");

			// post the request
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();

			// getResponseCode performs the exchange; the status value is not examined, so any HTTP
			// reply counts as a completed request.
			try {
				// handle the response
				conn.getResponseCode();
			} catch (Exception e) {
				e.printStackTrace();

				// The retry rebuilds the same URL and body, drops the first connection and sends
				// once more; a second failure is printed and rethrown to the caller.
				try {
					url = new URL(endpoint);

				} catch (MalformedURLException es) {
					throw new IllegalArgumentException("invalid url: " + endpoint);
				}

				bodyBuilder = new StringBuilder();
				iterator = params.entrySet().iterator();
				// constructs the POST body using the parameters
				while (iterator.hasNext()) {
					Map.Entry<String, String> param = iterator.next();
					bodyBuilder.append(param.getKey()).append('=')
					.append(Uri.encode(param.getValue()));
					if (iterator.hasNext()) {
						bodyBuilder.append('&');
					}
				}
				body = bodyBuilder.toString();
				bytes = body.getBytes();
				conn.disconnect();
				conn = null;
				conn = (HttpURLConnection) url.openConnection();
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setFixedLengthStreamingMode(bytes.length);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded;charset=UTF-8");

				// post the request
				out = conn.getOutputStream();
				out.write(bytes);
				out.close();

				try {
					// handle the response
					conn.getResponseCode();
				} catch (Exception ed) {
					ed.printStackTrace();
					throw ed;
				}}

		} catch (Exception e) {
			// The catch is printed and rethrown; precise rethrow keeps the method's declared
			// exception type as IOException.
			e.printStackTrace();
			throw e;
		}

		finally {
			// Disconnects whichever connection is current; conn is null only if openConnection
			// itself failed.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Notifies UI to display a message.
	 * 
	 * @param context
	 *            application's context.
	 * @param message
	 *            message to be displayed.
	 */
	 static void displayMessage(Context context, String message) {
		 // Receivers must register for this exact action string and read the text under the
		 // "message" extra.
		 String DISPLAY_MESSAGE_ACTION =
				 "com.androidhive.pushnotifications.DISPLAY_MESSAGE";
		String
		 EXTRA_MESSAGE = "message";
		 Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
		 intent.putExtra(EXTRA_MESSAGE, message);
		 context.sendBroadcast(intent);
		
	 }

}
