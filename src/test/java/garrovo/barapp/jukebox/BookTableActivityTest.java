/*
 * Drives the table-booking form end to end under Robolectric, with a GreenMail SMTP server
 * catching what the form mails. Every test goes through book, which clicks from the main screen to
 * the events screen and on to the booking form, fills its four fields and submits. The tests then
 * check the dialog or toast the app shows, and the mailbox. The mailbox user is set before each
 * test, but only the tests that expect delivery start the server, so the failure test submits with
 * nothing listening.
 */
package garrovo.barapp.jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetupTest;

import jakarta.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BookTableActivityTest extends AppTestCase {

	/**
	 * JUnit 4 creates a new test instance for each test method, so each test gets its own server
	 * object.
	 */
	GreenMail mailServer = new GreenMail(ServerSetupTest.SMTP);
	/**
	 * Kept so that a test can change fields and submit again after book has returned.
	 */
	BookTableActivity booking;

	@Before
	public void holdTheBookingMailbox() {
		// SendTableBook logs in with the booking mailbox and the password that the build gives.
		mailServer.setUser("tablebooking@mail.example", "tablebooking@mail.example", "YOUR_MAIL_PASSWORD");
	}

	@After
	public void stopMailServer() {
		// Runs after every test, including the one that never called start.
		mailServer.stop();
	}

	/** The booking form for the next event, opened from its "book a table" bar, filled in and sent. */
	void book(String name, String phone) throws Exception {
		startApp().findViewById(R.id.mainevents).performClick();
		next(EventsActivity.class).findViewById(R.id.bookatablebar).performClick();
		booking = next(BookTableActivity.class);
		((EditText) booking.findViewById(R.id.nameedittext)).setText(name);
		((EditText) booking.findViewById(R.id.phoneedittext)).setText(phone);
		((EditText) booking.findViewById(R.id.peoplecomingedittext)).setText("4");
		((EditText) booking.findViewById(R.id.specialrequestedittext)).setText("A table by the window");
		// Only the name and phone vary between calls; the party size and the special request are
		// fixed, so the mailed body can be compared whole.
		booking.findViewById(R.id.bookatablesubmitbar).performClick();
	}

	@Test
	public void bookingMailsTheRequest() throws Exception {
		// Started before book so that the SMTP server is already listening when the form sends.
		mailServer.start();
		book("Mario Rossi", "+393331234567");
		waitForDialog("Your request was sent successfully!");

		MimeMessage mail = mailServer.getReceivedMessages()[0];
		assertTrue(mail.getSubject().startsWith("Table book from BarApp "));
		assertEquals("reservations@venue.example", mail.getAllRecipients()[0].toString());
		// The body is compared after turning CRLF into LF, because SMTP carries lines ended by
		// CRLF. The event line names the soonest upcoming event, the same one the events screen
		// shows first.
		assertEquals("EVENT: Jukebox Night Friday 17 May\nNAME: Mario Rossi\nPHONE: +393331234567"
				+ "\nNUMBER OF PEOPLE: 4\nSPECIAL REQUEST: A table by the window",
				GreenMailUtil.getBody(mail).replace("\r\n", "\n"));
	}

	@Test
	public void bookingReportsAMailThatCannotBeSent() throws Exception {
		// The server is not started here, so the send fails and the app shows its error dialog.
		book("Mario Rossi", "+393331234567");
		waitForDialog("A problem occured. Please try again.");
	}

	@Test
	public void bookingRefusesABadFormAndSendsNothingOffline() throws Exception {
		mailServer.start();
		// A single-word name is refused, while "Anna Rossi" gets past the name check in the next
		// step.
		book("Anna", "+393331234567");
		waitForDialog("The name you entered is not valid");

		((EditText) booking.findViewById(R.id.nameedittext)).setText("Anna Rossi");
		((EditText) booking.findViewById(R.id.phoneedittext)).setText("333 1234567");
		booking.findViewById(R.id.bookatablesubmitbar).performClick();
		waitForDialog("The phone number you entered is not valid");

		((EditText) booking.findViewById(R.id.phoneedittext)).setText("3331234567");
		// With no active network reported, the app shows a toast instead of a dialog, and the
		// mailbox count confirms that no mail went out.
		shadowOf((ConnectivityManager) booking.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		booking.findViewById(R.id.bookatablesubmitbar).performClick();
		assertEquals("There is a problem with your Internet connection.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, mailServer.getReceivedMessages().length);
	}
}
