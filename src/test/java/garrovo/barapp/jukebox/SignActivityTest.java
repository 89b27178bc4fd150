package garrovo.barapp.jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class SignActivityTest extends AppTestCase {

	MainActivity main;
	Intent asked;
	SignActivity sign;

	/** The sign-in screen, opened from the main screen for its result. */
	void openSignIn() throws Exception {
		main = startApp();
		main.findViewById(R.id.mainsignin).performClick();
		asked = nextIntent(SignActivity.class);
		sign = Robolectric.buildActivity(SignActivity.class, asked).setup().get();
	}

	void type(int field, String text) {
		((EditText) sign.findViewById(field)).setText(text);
	}

	void signIn(String email, String password) {
		type(R.id.emailEdittext, email);
		type(R.id.passwordEdittext, password);
		sign.findViewById(R.id.signInButton).performClick();
	}

	void waitForError(final String text) throws Exception {
		waitFor(() -> text.equals(((TextView) sign.findViewById(R.id.errormessage)).getText().toString()));
	}

	static void createAccount() throws Exception {
		call("registered-users/register-reg-device.php",
				"email=marco%40mail.example&password=secret1&name=Marco&lastname=Bianchi&token=t1&appid=7");
	}

	@Test
	public void signInWithAnAccountLogsIn() throws Exception {
		createAccount();
		openSignIn();
		signIn("marco@mail.example", "wrong12");
		waitForError("Wrong password");

		signIn("marco@mail.example", "secret1");
		waitForDialog("Successfully logged in!");
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> sign.isFinishing());
		assertEquals(101, shadowOf(sign).getResultCode());
		assertEquals("Marco", MainActivity.firstname);
		assertEquals("marco@mail.example", PreferenceManager.getDefaultSharedPreferences(main).getString("usermail", null));
		assertEquals("secret1", PreferenceManager.getDefaultSharedPreferences(main).getString("password", null));

		shadowOf(main).receiveResult(asked, 101, shadowOf(sign).getResultIntent());
		assertEquals("Marco Bianchi", MainActivity.username);
		assertEquals("accountid:" + MainActivity.userbarappid, backend.deviceOwner(""));
	}

	@Test
	public void anUnknownEmailSignsUpThenSignsIn() throws Exception {
		openSignIn();
		signIn("lucia@mail.example", "pass1234");
		waitForError("You are not registered. Please fill in the following form to register");
		assertEquals(View.VISIBLE, sign.findViewById(R.id.signuplayout).getVisibility());

		type(R.id.retypepasswordEdittext, "pass1234");
		type(R.id.firstnameEdittext, "Lucia");
		type(R.id.LastnameEdittext, "Verdi");
		sign.findViewById(R.id.signUpButton).performClick();
		assertTrue("signs in before the account is made", ShadowDialog.getLatestDialog().isShowing());
		waitForDialog("Successfully logged in!");
		assertEquals("Lucia", MainActivity.firstname);
		assertEquals("Verdi", MainActivity.lastname);
	}

	@Test
	public void signInAndSignUpCheckTheFormFirst() throws Exception {
		openSignIn();
		signIn("lucia.mail.example", "abc");
		waitForError("The email you entered is not valid.\nThe password you entered is too short.");

		signIn("lucia@mail.example", "pass1234");
		waitForError("You are not registered. Please fill in the following form to register");
		type(R.id.retypepasswordEdittext, "pass12345");
		type(R.id.firstnameEdittext, "L");
		type(R.id.LastnameEdittext, "Verdi");
		sign.findViewById(R.id.signUpButton).performClick();
		waitForError("The passwords do not match.\nThe name you entered is too short\n");
		assertEquals("false", call("registered-users/reg-user-login.php", "email=lucia%40mail.example&password=pass1234"));
	}

	@Test
	public void signInShowsAnErrorWhenTheServerCannotBeReached() throws Exception {
		openSignIn();
		backend.stop();
		signIn("marco@mail.example", "secret1");
		waitForError("Error 37 occured. Please try again.");
		backend = barbackend.BarBackend.start(443, "stubs/backend/bar.properties");
	}

	@Test
	public void forgotPasswordShowsTheServersAnswer() throws Exception {
		createAccount();
		openSignIn();
		type(R.id.emailEdittext, "marco@mail.example");
		sign.findViewById(R.id.forgotpassword).performClick();
		enter("marco@mail.example");
		waitForDialog("A new password has been sent to marco@mail.example.");
		assertEquals("wrong", call("registered-users/reg-user-login.php", "email=marco%40mail.example&password=secret1"));
	}
}
