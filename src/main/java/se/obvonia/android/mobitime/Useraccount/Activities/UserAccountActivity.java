/*
 * Runs the user account flow on one screen. On a fresh start it fetches the server's texts on a
 * worker thread behind a spinner, then shows SignupFragment with them. Continue pushes the
 * register fragment onto the back stack. Register and logout run on worker threads, update the
 * shared session, and report back in a dialog. The session is read on both the UI thread and
 * workers, and written by saveSession from workers.
 */
package se.obvonia.android.mobitime.Useraccount.Activities;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentFactory;
import androidx.fragment.app.FragmentTransaction;

import java.util.Arrays;
import java.util.List;

import se.obvonia.android.helpers.Async;
import se.obvonia.android.helpers.DialogMessages;
import se.obvonia.android.helpers.LogUtils;
import se.obvonia.android.helpers.PbDB;
import se.obvonia.android.helpers.TransactionCommitHelper;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.Useraccount.Fragments.SignupFragment;
import se.obvonia.android.mobitime.Useraccount.Fragments.UserAccountRegisterFragment;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountAttribute;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountResponse;
import se.obvonia.android.mobitime.Useraccount.Requests.UserAccountRequests;
import se.obvonia.android.mobitime.baseActivities.ActivityX;
import se.obvonia.android.mobitime.main.MobiTimeApplication;
import se.obvonia.android.mobitime.util.datamodels.UserSession;

/**
 * The user account screen: SignupFragment with the server's texts (getUserAccount), then on continue
 * UserAccountRegisterFragment, whose register and logout go through UserAccountRequests off the UI
 * thread and show the server's answer. The session is kept in PbDB under {@value #KEY_SESSION}.
 */
public class UserAccountActivity extends ActivityX implements SignupFragment.Callbacks,
		UserAccountRegisterFragment.UserAccountRegisterInterface {

	/**
	 * Holds the session id. When it is absent, the screen starts with no session.
	 */
	public static final String KEY_SESSION = "key_ua_session";
	public static final String KEY_TEXTS = "key_texts";

	/**
	 * Volatile because worker threads read it and saveSession replaces it from them.
	 */
	private volatile UserSession session;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A SignupFragment that the system makes again, after a rotation, gets this screen's callbacks too.
		getSupportFragmentManager().setFragmentFactory(new FragmentFactory() {
			@Override
			public Fragment instantiate(ClassLoader classLoader, String className) {
				return className.equals(SignupFragment.class.getName()) ? new SignupFragment(UserAccountActivity.this, UserAccountActivity.this)
						: super.instantiate(classLoader, className);
			}
		});
		// The factory must be set before super.onCreate, which restores saved fragments through
		// it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_layout_for_list);
		setToolbarTitle(R.string.ua_title);
		String id = new PbDB(this, PbDB.NAME.GLOBAL).getString(KEY_SESSION, null);
		session = id == null ? null : new UserSession(id);

		// Only on a fresh start; after recreation the fragment manager restores the shown
		// fragment, so nothing is fetched again.
		if (savedInstanceState == null) {
			startLoadingAnimation();
			Async.startWithRunnable(() -> {
				UserAccountResponse.Texts texts = null;
				try {
					texts = UserAccountRequests.getUserAccount(session, getLanguage()).texts;
				} catch (Exception e) {
					// On failure texts stays null, and the signup screen is shown with null texts.
					LogUtils.d("UserAccountActivity", "Server texts not fetched: " + e);
				}
				final UserAccountResponse.Texts fetched = texts;
				runOnUiThread(() -> {
					// The worker may finish after the screen has closed; then nothing is shown.
					if (isActivityDestoyedOrFinishing()) return;
					stopLoadingAnimation();
					showSignup(fetched);
				});
			});
		}
	}

	private void showSignup(UserAccountResponse.Texts texts) {
		Bundle arguments = new Bundle();
		arguments.putSerializable(KEY_TEXTS, texts);
		Fragment fragment = new SignupFragment(this, this);
		fragment.setArguments(arguments);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container, fragment, SignupFragment.TAG);
		TransactionCommitHelper.commit(getSupportFragmentManager(), transaction);
	}

	@Override
	public void onContinue() {
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container, new UserAccountRegisterFragment(), UserAccountRegisterFragment.TAG);
		// Back returns to the signup screen.
		transaction.addToBackStack(null);
		TransactionCommitHelper.commit(getSupportFragmentManager(), transaction);
	}

	@Override
	public void onShowPUL() {
		showDialog(this, getString(R.string.ua_pul_title), getString(R.string.ua_pul_text));
	}

	@Override
	public void onRegister(final List<UserAccountAttribute> attributes) {
		startLoadingAnimation();
		Async.startWithRunnable(() -> {
			StringBuilder answer = new StringBuilder();
			try {
				for (UserAccountAttribute attribute : attributes) {
					// Requests run one after another, so a later attribute is sent with any
					// session that an earlier response saved.
					UserAccountResponse response = UserAccountRequests.registerAccountAttribute(attribute, session, getLanguage());
					if (response.session != null) saveSession(response.session);
					answer.append(answer.length() > 0 ? "\n" : "").append(response.message);
				}
			} catch (Exception e) {
				// An exception ends the loop but keeps the earlier messages, e.g. a phone success
				// then an email failure gives "<phone message>\n<error text>".
				answer.append(answer.length() > 0 ? "\n" : "").append(DialogMessages.getErrorMessage(e));
			}
			showAnswer(answer.toString());
		});
	}

	@Override
	public void onLogout() {
		startLoadingAnimation();
		Async.startWithRunnable(() -> {
			UserAccountRequests.logout(session, getLanguage(), false);
			// Putting null removes the key from SharedPreferences, so the next start finds no
			// session.
			saveSession(null);
			showAnswer(getString(R.string.ua_logged_out));
		});
	}

	private void showAnswer(String message) {
		// stopLoadingAnimation moves itself onto the UI thread when called from a worker.
		stopLoadingAnimation();
		showDialog(this, message);
	}

	private void saveSession(String id) {
		session = id == null ? null : new UserSession(id);
		PbDB db = new PbDB(this, PbDB.NAME.GLOBAL);
		db.putString(KEY_SESSION, id);
		db.commit();
	}

	/** The language of the server's texts: the app language's place among the offered ones. */
	private int getLanguage() {
		// The index of the app's language among the supported codes, -1 if it is not among them,
		// e.g. codes {"sv", "en"} and app language "en" give 1.
		return Arrays.asList(MobiTimeApplication.getSupportedLanguagesCodes())
				.indexOf(MobiTimeApplication.instance.getLanguageCodeAndSetIfNotSet());
	}
}
