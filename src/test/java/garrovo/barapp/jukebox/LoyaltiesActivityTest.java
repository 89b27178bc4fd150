/*
 * Tests the loyalty card, promo codes, gift redemption, the points history, the leaderboards and
 * the info screen, against the backend that call(...) reaches. Points are set up by calling the
 * backend scripts directly with Anna's query before the card is opened, so the card loads them
 * when it starts. Static helpers read the text of a view or the drawable resource an ImageView was
 * set from. Redemption results are passed back to the card by hand, through the card's shadow, so
 * that the card updates its score.
 */
package garrovo.barapp.jukebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class LoyaltiesActivityTest extends AppTestCase {

	/**
	 * The query identifies user 100001 under app id 7, the same fbid that the logged-in app uses.
	 */
	static final String ANNA = "fbid=100001&appid=7";

	/** The Facebook user's loyalty card, opened from the main screen. */
	static LoyaltiesActivity openCard() throws Exception {
		loggedInApp().findViewById(R.id.mainloyalties).performClick();
		return next(LoyaltiesActivity.class);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static int pictureOf(Activity screen, int id) {
		// Gives the drawable resource id the ImageView was set from, so tests compare it with
		// R.drawable constants.
		return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void loyaltyCardShowsThePointsAndWhichGiftsCanBeHad() throws Exception {
		// Promo code 7777 is worth 10 points, as promoCodeAddsItsPoints shows.
		call("perform-checkin.php", "code=7777&type=promotional&" + ANNA);
		LoyaltiesActivity card = openCard();
		assertEquals("10", text(card, R.id.loyaltiesscore));
		assertEquals("All time 10 jux", text(card, R.id.totalscore));
		// With 10 points, gift 2 is lit and collectable, while gift 3 still needs 10 more.
		assertEquals("collect", text(card, R.id.loyaltiesverticaltext2));
		assertEquals(R.drawable.gift2_lit, pictureOf(card, R.id.loyaltiesimage2));
		assertEquals("10 jux more", text(card, R.id.loyaltiesverticaltext3));
		assertEquals(R.drawable.gift3, pictureOf(card, R.id.loyaltiesimage3));

		// An unreachable gift starts nothing; a reachable one opens RedeemActivity with the gift
		// and the user's points.
		card.findViewById(R.id.loyaltiesimage3).performClick();
		assertNull(shadowOf(card).getNextStartedActivity());
		card.findViewById(R.id.loyaltiesimage2).performClick();
		HashMap<?, ?> gift = (HashMap<?, ?>) nextIntent(RedeemActivity.class).getSerializableExtra("HashMap");
		assertEquals("10", gift.get("gift_id"));
		assertEquals("10", gift.get("user_points"));
	}

	@Test
	public void promoCodeAddsItsPoints() throws Exception {
		LoyaltiesActivity card = openCard();
		card.findViewById(R.id.promobutton).performClick();
		// A wrong code leaves the score at 0.
		enter("1111");
		waitForDialog("The code you entered is not valid.");
		assertEquals("0", text(card, R.id.loyaltiesscore));

		card.findViewById(R.id.promobutton).performClick();
		enter("7777");
		waitForDialog("You got 10 loyalty points!");
		assertEquals("10", text(card, R.id.loyaltiesscore));
		assertEquals("All time 10 jux", text(card, R.id.totalscore));
		assertEquals("collect", text(card, R.id.loyaltiesverticaltext1));
		// The server's active points agree with the card.
		assertEquals("10", new JSONObject(call("getLoyalties1.php", ANNA)).getString("active_points"));
	}

	@Test
	public void redeemingAGiftSpendsItsPointsAndPostsIt() throws Exception {
		call("perform-checkin.php", "code=7777&type=promotional&" + ANNA);
		LoyaltiesActivity card = openCard();
		card.findViewById(R.id.loyaltiesimage1).performClick();
		Intent asked = nextIntent(RedeemActivity.class);
		// Built from the very intent the card sent, so that its result can later be fed back to
		// the card.
		RedeemActivity redeem = Robolectric.buildActivity(RedeemActivity.class, asked).setup().get();
		assertEquals("for coffee", text(redeem, R.id.redeemgifttext));

		redeem.findViewById(R.id.redeemnow).performClick();
		// Confirms the redemption, then dismisses the success dialog; the screen finishes with
		// result code 20.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialog("Enjoy your Coffee!");
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor(() -> redeem.isFinishing());
		assertEquals(20, shadowOf(redeem).getResultCode());
		// The server's active points drop from 10 to 5, so the coffee costs 5.
		assertEquals("5", new JSONObject(call("getLoyalties1.php", ANNA)).getString("active_points"));

		// The redemption is posted once Facebook lets the app publish.
		assertEquals(10, answerFacebook(redeem, Activity.RESULT_OK));
		waitForDialog("Successfully posted!");
		assertEquals(redeem.getString(R.string.redeem_message), feed().getJSONObject(0).getString("message"));

		// Feeding the result back updates both the static activePoints and the score shown on the
		// card.
		shadowOf(card).receiveResult(asked, 20, shadowOf(redeem).getResultIntent());
		assertEquals("5", MainActivity.activePoints);
		assertEquals("5", text(card, R.id.loyaltiesscore));
	}

	@Test
	public void redeemingWithoutLeaveToPublishPostsNothing() throws Exception {
		call("perform-checkin.php", "code=7777&type=promotional&" + ANNA);
		openCard().findViewById(R.id.loyaltiesimage1).performClick();
		RedeemActivity redeem = next(RedeemActivity.class);
		redeem.findViewById(R.id.redeemnow).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForDialog("Enjoy your Coffee!");
		// Cancelling the permission prompt means no post. The short sleep gives a stray post time
		// to appear, and the success dialog stays up.
		assertEquals(10, answerFacebook(redeem, Activity.RESULT_CANCELED));
		Thread.sleep(500);
		assertEquals(0, feed().length());
		assertEquals("Enjoy your Coffee!", shadowOf(dialog()).getMessage().toString());
	}

	@Test
	public void historyListsEachGainAndRedemption() throws Exception {
		// The history receives a gain of 10 by promo, a gain of 1 by check-in and a redemption of
		// 5, and lists them newest first.
		call("perform-checkin.php", "code=7777&type=promotional&" + ANNA);
		call("perform-checkin.php", "code=1234&type=checkin&" + ANNA);
		call("redeemGift.php", "gid=9&points=5&" + ANNA);
		openCard().findViewById(R.id.loyaltiesbottomleftrelative).performClick();
		ListView list = (ListView) next(HistoryActivity.class).findViewById(R.id.list);

		assertEquals(3, list.getAdapter().getCount());
		assertEquals("5 jux redeemed for coffee", text(list.getAdapter().getView(0, null, list), R.id.newslistitemtext));
		assertEquals("1 jux gained by checkin", text(list.getAdapter().getView(1, null, list), R.id.newslistitemtext));
		View promo = list.getAdapter().getView(2, null, list);
		assertEquals("10 jux gained by promotional", text(promo, R.id.newslistitemtext));
		// The row title is a date in dd-dd-yyyy form.
		assertTrue(text(promo, R.id.newslistitemtitle).matches("\\d\\d-\\d\\d-\\d{4}"));
	}

	@Test
	public void leaderboardsRankTheUsersWithTheUserLast() throws Exception {
		// A second user gets 10 points before the card opens.
		call("register-device.php", "token=m1&fbid=200002&fbname=Marco&fblast=Bianchi&appid=7");
		call("perform-checkin.php", "code=7777&type=promotional&fbid=200002&appid=7");
		LoyaltiesActivity card = openCard();
		// Waits until the backend ties Anna to the device before her check-in.
		waitFor(() -> "fbid:100001".equals(backend.deviceOwner("")));
		call("perform-checkin.php", "code=1234&type=checkin&" + ANNA);

		// This week Marco leads with 10 points and Anna is second with 1; her own row shows the
		// rank padded to " 2.".
		card.findViewById(R.id.lastweekleaderboard).performClick();
		LeaderboardActivity weekly = next(LeaderboardActivity.class);
		assertEquals(R.drawable.header1, pictureOf(weekly, R.id.leaderboardheader));
		ListView list = (ListView) weekly.findViewById(R.id.list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("Marco Bianchi", text(list.getAdapter().getView(0, null, list), R.id.leaderboardname));
		assertEquals(" 2.", text(weekly, R.id.leaderboardpositionyou));
		assertEquals("Anna Rossi", text(weekly, R.id.leaderboardnameyou));
		assertEquals("1 jux", text(weekly, R.id.leaderboardscoreyou));

		// All time uses the other header, and the first row is Marco's 10 jux.
		card.findViewById(R.id.alltimeleaderboard).performClick();
		LeaderboardActivity alltime = next(LeaderboardActivity.class);
		assertEquals(R.drawable.header2, pictureOf(alltime, R.id.leaderboardheader));
		assertEquals("10 jux", text(((ListView) alltime.findViewById(R.id.list)).getAdapter().getView(0, null, list), R.id.leaderboardscore));
	}

	@Test
	public void leaderboardWithNobodyOnItSaysSo() throws Exception {
		openCard().findViewById(R.id.alltimeleaderboard).performClick();
		// With nobody holding points, the board shows a dialog instead of a list.
		waitForDialog("No leaderboard data available!");
	}

	@Test
	public void ownRowShowsItsRankAfterNineListedUsers() throws Exception {
		// Ten rows with points from 19 down to 10, and Anna's fbid in rank 10.
		ArrayList<HashMap<String, String>> board = new ArrayList<HashMap<String, String>>();
		for (int rank = 1; rank <= 10; rank++) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("fb_id", rank == 10 ? "100001" : "2000" + rank);
			row.put("ac_id", "");
			row.put("fb_name", "User");
			row.put("fb_lastname", "" + rank);
			row.put("total_points", "" + (20 - rank));
			row.put("rank", "" + rank);
			board.add(row);
		}
		IntentList intentlist = new IntentList();
		intentlist.setList(board);
		// The static category is set before the activity is built, because LeaderboardActivity is
		// built directly here rather than opened from the card.
		LoyaltiesActivity.theCategory = "alltime";
		Intent intent = new Intent().putExtra("arraylist", intentlist);
		LeaderboardActivity leaderboard = Robolectric.buildActivity(LeaderboardActivity.class, intent).setup().get();
		// A two-digit rank is shown as "10." with no padding, unlike " 2.".
		assertEquals("10.", text(leaderboard, R.id.leaderboardpositionyou));
	}

	@Test
	public void infoExplainsHowJuxAreEarnedAndSpent() throws Exception {
		openCard().findViewById(R.id.loyaltiesinfo).performClick();
		String info = text(next(LoyaltiesInfoActivity.class), R.id.loyaltiesinfotext);
		assertTrue(info.contains("jux"));
		assertTrue(info.contains("gift"));
	}
}
