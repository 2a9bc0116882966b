/*
 * Drives UserAccountActivity under Robolectric against the server that StandInServerRule runs,
 * through the signup part, the register part and logout. Results arrive later, so waitFor keeps
 * running the main looper until a condition holds. waitForDialog then reads the latest dialog's
 * message, and savedSession reads the session kept in the GLOBAL PbDB. start() opens a fresh
 * screen, and toRegister() also ticks the box and moves on to the register part.
 */
package se.obvonia.android.mobitime.Useraccount.Activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.Useraccount.Fragments.SignupFragment;
import se.obvonia.android.mobitime.Useraccount.Fragments.UserAccountRegisterFragment;
import se.obvonia.android.mobitime.Useraccount.Requests.UserAccountRequests;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.XConnector;
import se.obvonia.stubs.server.StandInServerRule;
import se.obvonia.stubs.server.UserAccountHandler;

@RunWith(RobolectricTestRunner.class)
public class UserAccountActivityTest {

	@Rule
	public final StandInServerRule server = new StandInServerRule();

	private ActivityController<UserAccountActivity> controller;
	private UserAccountActivity activity;

	/** Runs the main looper until the condition holds (10 s at most). */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds of 20 ms make the 10 s limit, and each round runs whatever the main looper
		// has queued so posted results can land.
		for (int i = 0; !condition.getAsBoolean(); i++) {
			assertTrue("timed out", i < 500);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}

	private <T extends View> T view(int id) {
		return activity.findViewById(id);
	}

	/** Starts the screen and waits for the signup part; the clock is past the first second of uptime. */
	private void start() throws InterruptedException {
		controller = Robolectric.buildActivity(UserAccountActivity.class).setup();
		activity = controller.get();
		waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag(SignupFragment.TAG) != null);
		// Moving the looper clock on two seconds keeps the first Continue tap clear of the
		// one-second spacing that the tests below check.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String underlined(TextView view) {
		Spanned text = (Spanned) view.getText();
		// Only the first underline span is read, so a text with none makes this throw.
		UnderlineSpan span = text.getSpans(0, text.length(), UnderlineSpan.class)[0];
		return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
	}

	private String waitForDialog() throws InterruptedException {
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
	}

	private String savedSession() {
		return new PbDB(activity, PbDB.NAME.GLOBAL).getString(UserAccountActivity.KEY_SESSION, null);
	}

	@Test
	public void signupShowsTheServerTextsElseTheLocalOnesWithTheLastWordUnderlined() throws Exception {
		start();
		assertTrue(this.<TextView>view(R.id.infoText).getText().toString().startsWith("With an account"));
		// With the server's texts, the underlined word is the last word of the server's checkbox
		// text.
		assertEquals("data", underlined(view(R.id.tvCheckbox)));

		// After the connector is pointed elsewhere, a new screen uses the app's own string
		// tr_16_820 and underlines "terms" instead.
		XConnector.setServer("http://127.0.0.1:1");
		start();
		assertEquals(activity.getString(R.string.tr_16_820), this.<TextView>view(R.id.infoText).getText().toString());
		assertEquals("terms", underlined(view(R.id.tvCheckbox)));
	}

	@Test
	public void continueFollowsTheBoxAndCallsOnContinueOnceASecond() throws Exception {
		start();
		CheckBox box = view(R.id.checkbox);
		assertFalse(view(R.id.btnContinue).isEnabled());
		box.setChecked(true);
		assertTrue(view(R.id.btnContinue).isEnabled());
		box.setChecked(false);
		assertFalse(view(R.id.btnContinue).isEnabled());
		box.setChecked(true);

		TextView button = view(R.id.btnContinue);
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(UserAccountRegisterFragment.TAG));
		// A second tap within the same second adds nothing, and once the clock has moved on a
		// second, a third tap pushes another entry.
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		button.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, activity.getSupportFragmentManager().getBackStackEntryCount());
	}

	@Test
	public void termsTextShowsTheTerms() throws Exception {
		start();
		click(R.id.tvCheckbox);
		assertEquals(activity.getString(R.string.ua_pul_text), waitForDialog());
	}

	@Test
	public void signupKeepsItsCallbacksAfterTheScreenIsRecreated() throws Exception {
		start();
		// recreate() gives a new activity, so views are looked up again through it, and the checks
		// below show the signup part's listeners still reach the new screen.
		activity = controller.recreate().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		click(R.id.tvCheckbox);
		assertEquals(activity.getString(R.string.ua_pul_text), waitForDialog());
		assertFalse(view(R.id.btnContinue).isEnabled());
		this.<CheckBox>view(R.id.checkbox).setChecked(true);
		assertTrue(view(R.id.btnContinue).isEnabled());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the terms tap blocks Continue for a second
		click(R.id.btnContinue);
		assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(UserAccountRegisterFragment.TAG));
	}

	private void toRegister() throws InterruptedException {
		start();
		this.<CheckBox>view(R.id.checkbox).setChecked(true);
		click(R.id.btnContinue);
		// The phone field exists only in the register layout, so finding it shows that the
		// register part is on screen.
		assertNotNull(view(R.id.attr_layout_phone));
	}

	@Test
	public void enteredPhoneAndEmailAreRegistered() throws Exception {
		toRegister();
		this.<EditText>view(R.id.attr_layout_phone).setText("+46700000011");
		// The code is recorded under the address without its spaces, so the input is trimmed
		// before sending. The dialog joins the server's message for each attribute with a newline.
		this.<EditText>view(R.id.attr_layout_email).setText(" b@example.org ");
		click(R.id.btnContinue);
		assertEquals("A code was sent to +46700000011. Enter it to confirm.\nA code was sent to b@example.org. Enter it to confirm.",
				waitForDialog());
		assertNotNull(UserAccountHandler.sentCode("+46700000011"));
		assertNotNull(UserAccountHandler.sentCode("b@example.org"));
		assertNotNull(savedSession());
	}

	@Test
	public void emptyFieldsAreRefusedAndNothingIsSent() throws Exception {
		toRegister();
		click(R.id.btnContinue);
		assertEquals(activity.getString(R.string.ua_enter_attribute), this.<EditText>view(R.id.attr_layout_phone).getError().toString());
		// The pause and idle give any started request time to answer, and after that neither a
		// dialog nor a saved session may appear.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(savedSession());
	}

	@Test
	public void logoutLogsOut() throws Exception {
		toRegister();
		this.<EditText>view(R.id.attr_layout_phone).setText("+46700000012");
		click(R.id.btnContinue);
		waitForDialog();
		UserSession session = new UserSession(savedSession());
		assertEquals(session.session, UserAccountRequests.getUserAccount(session, 0).session);
		// Resetting makes the next waitForDialog wait for the logout dialog rather than return the
		// code dialog at once.
		ShadowDialog.reset();

		click(R.id.btnLogout);
		assertEquals(activity.getString(R.string.ua_logged_out), waitForDialog());
		assertNull(savedSession());
		// The server has forgotten the session as well, since a fetch with it returns no session.
		assertNull(UserAccountRequests.getUserAccount(session, 0).session);
	}
}
