package garrovo.barapp.jukebox;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.facebook.HttpMethod;
import com.facebook.LoginActivity;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;

import barbackend.BarBackend;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Runs the app under Robolectric against the stand-ins of stubs/: the bar's backend replacement
 * (HTTPS on port 443 for each test, reached via stubs/hosts) and the Facebook and GCM stand-ins.
 */
@RunWith(AppTestCase.Runner.class)
public abstract class AppTestCase {

	/**
	 * Robolectric, with the app's Apache HttpClient 4.5 taken whole from the class path: the few
	 * org.apache.http classes of Android's own jar would stand in for its HTTPS socket factory.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	BarBackend backend;

	@Before
	public void startBackend() throws IOException {
		backend = BarBackend.start(443, "stubs/backend/bar.properties");
	}

	@After
	public void stopBackendAndLogOut() throws Exception {
		backend.stop();
		// The app's static state outlives a test.
		MainActivity.userfbid = MainActivity.userbarappid = MainActivity.firstname = "";
		MainActivity.lastname = MainActivity.username = "";
		MainActivity.activePoints = MainActivity.totalPoints = "0";
		if (Session.getActiveSession() != null)
			Session.getActiveSession().closeAndClearTokenInformation();
		// So does the Facebook stand-in's graph: the next test reads it again from its file.
		Field graph = Class.forName("com.facebook.Graph").getDeclaredField("data");
		graph.setAccessible(true);
		graph.set(null, null);
	}

	/** Runs the main looper until the condition holds, while the app's threads answer. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	static MainActivity startApp() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** The app started, with the Facebook stand-in's user logged in. */
	static MainActivity loggedInApp() throws Exception {
		MainActivity main = startApp();
		main.findViewById(R.id.mainfacebook).performClick();
		waitFor(() -> MainActivity.userfbid.length() > 0);
		return main;
	}

	/** Waits for the app to start this screen, then starts it with the intent it was given. */
	static <T extends Activity> T next(Class<T> screen) throws Exception {
		Intent intent = nextIntent(screen);
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	static Intent nextIntent(Class<?> screen) throws Exception {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals(screen.getName(), started[0].getComponent().getClassName());
		return started[0];
	}

	/** Answers the Facebook stand-in's permission screen; gives the request code it was asked with. */
	static int answerFacebook(Activity activity, int resultCode) throws Exception {
		nextIntent(LoginActivity.class);
		ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(asked.intent, resultCode, null);
		return asked.requestCode;
	}

	/** The user's Facebook feed, read through the stand-in. */
	static JSONArray feed() throws Exception {
		final Response[] answer = new Response[1];
		Request.executeBatchAsync(new Request(Session.getActiveSession(), "me/feed", null, HttpMethod.GET,
				new Request.Callback() {
					public void onCompleted(Response response) {
						answer[0] = response;
					}
				}));
		waitFor(() -> answer[0] != null);
		return answer[0].getGraphObject().getInnerJSONObject().getJSONArray("data");
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void waitForDialog(final String message) throws Exception {
		waitFor(() -> dialog() != null && message.equals(String.valueOf(shadowOf(dialog()).getMessage())));
	}

	/** Types into the latest dialog's field and presses its OK, whose request runs off the main thread. */
	static void enter(String text) throws Exception {
		AlertDialog dialog = dialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		while (dialog.isShowing())
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertSame("answered during the click", dialog, dialog());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls the backend replacement as another of the bar's users would. */
	static String call(String path, String query) throws IOException {
		URL url = new URL("https://www.barapp-server.example/barapp/" + path + "?" + query);
		try (InputStream in = url.openStream()) {
			return new String(in.readAllBytes(), UTF_8);
		}
	}
}
