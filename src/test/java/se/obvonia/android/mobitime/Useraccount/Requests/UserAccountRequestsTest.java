/*
 * Calls UserAccountRequests against the server that StandInServerRule runs, following an account
 * through register, verify, fetch, login and logout. UserAccountHandler.sentCode reads the code
 * the server issued for an attribute. The tests pass that code back as the token, together with
 * the hash that the register or login reply carried.
 */
package se.obvonia.android.mobitime.Useraccount.Requests;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.obvonia.android.mobitime.Useraccount.Models.UserAccountAttribute;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountResponse;
import se.obvonia.android.mobitime.util.datamodels.UserSession;
import se.obvonia.android.net.HttpException;
import se.obvonia.stubs.server.StandInServerRule;
import se.obvonia.stubs.server.UserAccountHandler;

@RunWith(RobolectricTestRunner.class)
public class UserAccountRequestsTest {

	@Rule
	public final StandInServerRule server = new StandInServerRule();

	private static UserAccountResponse register(String phone) throws Exception {
		return UserAccountRequests.registerAccountAttribute(new UserAccountAttribute(UserAccountAttribute.TYPE_PHONE, phone), null, 0);
	}

	@Test
	public void fetchGivesTheSignupTextsAndAVerifiedSessionsAccount() throws Exception {
		// Without a session the reply carries the signup texts and no session.
		UserAccountResponse anonymous = UserAccountRequests.getUserAccount(null, 0);
		assertTrue(anonymous.texts.ua_accept_pul.startsWith("I accept"));
		assertNull(anonymous.session);

		UserAccountResponse registered = register("+46700000001");
		UserSession session = new UserSession(registered.session);
		// A registered but unverified attribute is missing from the fetched account, and it
		// appears as verified only after its code is confirmed.
		assertEquals(0, UserAccountRequests.getUserAccount(session, 0).attributes.length);
		UserAccountRequests.verifyAccountAttribute(session, UserAccountHandler.sentCode("+46700000001"), registered.hash, 0);
		UserAccountResponse fetched = UserAccountRequests.getUserAccount(session, 0);
		assertEquals(registered.session, fetched.session);
		assertEquals("+46700000001", fetched.attributes[0].value);
		assertTrue(fetched.attributes[0].verified);
	}

	@Test
	public void registeredAttributeIsVerifiedOnlyWithTheIssuedToken() throws Exception {
		UserAccountResponse registered = register("+46700000002");
		assertEquals(UserAccountResponse.STATUS_OK, registered.status);
		assertEquals("A code was sent to +46700000002. Enter it to confirm.", registered.message);
		assertFalse(registered.attributes[0].verified);
		UserSession session = new UserSession(registered.session);
		String token = UserAccountHandler.sentCode("+46700000002");

		// The wrong token only has to differ from the issued one, so if the code happens to be
		// 000000, 000001 is used.
		String wrong = token.equals("000000") ? "000001" : "000000";
		UserAccountResponse refused = UserAccountRequests.verifyAccountAttribute(session, wrong, registered.hash, 0);
		assertEquals(UserAccountResponse.STATUS_REFUSED, refused.status);
		assertEquals("Wrong code.", refused.message);
		// The right token is refused too when it comes with a hash other than the one the register
		// reply gave.
		assertEquals(UserAccountResponse.STATUS_REFUSED,
				UserAccountRequests.verifyAccountAttribute(session, token, "not the hash", 0).status);

		UserAccountResponse verified = UserAccountRequests.verifyAccountAttribute(session, token, registered.hash, 0);
		assertEquals(UserAccountResponse.STATUS_OK, verified.status);
		assertTrue(verified.attributes[0].verified);
		// The token is used up.
		assertEquals(UserAccountResponse.STATUS_REFUSED,
				UserAccountRequests.verifyAccountAttribute(session, token, registered.hash, 0).status);
	}

	@Test
	public void loginOpensANewSessionOfTheAccountAndLogoutForgetsIt() throws Exception {
		UserAccountAttribute email = new UserAccountAttribute(UserAccountAttribute.TYPE_EMAIL, "a@example.org");
		// Logging in with an email that no account has is refused.
		assertEquals(UserAccountResponse.STATUS_REFUSED, UserAccountRequests.login(email, null, 0).status);
		String first = UserAccountRequests.registerAccountAttribute(email, null, 0).session;

		UserAccountResponse login = UserAccountRequests.login(email, null, 0);
		assertEquals(UserAccountResponse.STATUS_OK, login.status);
		// A login opens a new session rather than the one that registering returned, and its
		// attribute is confirmed with the login reply's hash.
		assertNotEquals(first, login.session);
		UserSession session = new UserSession(login.session);
		UserAccountRequests.verifyAccountAttribute(session, UserAccountHandler.sentCode("a@example.org"), login.hash, 0);
		assertEquals("a@example.org", UserAccountRequests.getUserAccount(session, 0).attributes[0].value);

		UserAccountRequests.logout(session, 0, false);
		// After logout a fetch with the session returns none, and verifying with it fails with an
		// HttpException.
		assertNull(UserAccountRequests.getUserAccount(session, 0).session);
		try {
			UserAccountRequests.verifyAccountAttribute(session, "123456", login.hash, 0);
			fail("verify of a forgotten session");
		} catch (HttpException expected) {
		}
	}
}
