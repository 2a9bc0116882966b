/*
 * Shows a signup screen where the continue button stays disabled until the user ticks a checkbox.
 * onCreateView inflates and binds the layout. It fills the info text and checkbox label from the
 * serialized texts stored in the arguments under "key_texts", falling back to string resources,
 * and underlines the label's last word. Tapping the label calls the listener's onShowPUL, and
 * tapping continue calls Callbacks.onContinue. Both taps share one one-second debounce timestamp.
 */
package se.obvonia.android.mobitime.Useraccount.Fragments;

import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import se.obvonia.android.helpers.RunSafe;
import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountResponse;
import se.obvonia.android.mobitime.baseFragments.XFragment;

public class SignupFragment extends XFragment {

	public static final String TAG = "SignupFragment.tag";

	@BindView(R.id.btnContinue)
	protected Button btnContinue;
	@BindView(R.id.checkbox)
	protected CheckBox cbPul;
	@BindView(R.id.tvCheckbox)
	protected TextView tvCheckbox;
	@BindView(R.id.infoText)
	protected TextView tvInfoText;

	/**
	 * Elapsed-realtime milliseconds of the last accepted tap. The label and continue handlers
	 * share it, so a tap on either within 1000 ms of an accepted tap on the other is also dropped.
	 */
	private long mLastClickTime = 0;


	private Callbacks mCallbacks;
	private UserAccountRegisterFragment.UserAccountRegisterInterface listener;

	public SignupFragment() {

	}

	/**
	 * Only this constructor sets mCallbacks and listener; the no-argument constructor leaves both
	 * null.
	 */
	public SignupFragment(Callbacks callback, UserAccountRegisterFragment.UserAccountRegisterInterface listener) {
		this.mCallbacks = callback;
		this.listener = listener;
	}

	public interface Callbacks {
		void onContinue();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.signuppul, container, false);
		ButterKnife.bind(this, view);

		// Starts disabled; the checkbox listener below enables it when ticked and disables it
		// again when unticked.
		btnContinue.setEnabled(false);
		btnContinue.setText(getString(R.string.tr_34_25));

		RunSafe.setDebugContentDescription(R.string.runsafe_acceptcheckbox, cbPul);

		cbPul.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
				btnContinue.setEnabled(checked);
			}
		});

		// getArguments() must be non-null here. A missing "key_texts" entry yields null and
		// selects the string-resource fallback below.
		UserAccountResponse.Texts textForSignupFrag = (UserAccountResponse.Texts) getArguments().getSerializable("key_texts");

		if (textForSignupFrag != null) {
			tvInfoText.setText(textForSignupFrag.ua_description_create);
			// The %1$s format passes the HTML through unchanged, and Html.fromHtml then renders
			// the <u> tag as underlined text.
			tvCheckbox.setText(Html.fromHtml(String.format("%1$s", getUnderlinedLastWordHtml(textForSignupFrag.ua_accept_pul))));
		} else {
			tvInfoText.setText(getString(R.string.tr_16_820));
			tvCheckbox.setText(Html.fromHtml(String.format("%1$s", getUnderlinedLastWordHtml(getString(R.string.tr_16_821)))));
		}

		tvCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Preventing multiple clicks, using threshold of 1 second
				if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
					return;
				}
				mLastClickTime = SystemClock.elapsedRealtime();

				// Requires listener to be set, which only the two-argument constructor does.
				listener.onShowPUL();
			}
		});

		return view;
	}

	private String getUnderlinedLastWordHtml(String string) {

		String lastWord = string.substring(string.lastIndexOf(" ") + 1);
		String stringWithoutLastWord = string.substring(0, string.lastIndexOf(" "));

		return String.format("%1$s <u>%2$s</u>", stringWithoutLastWord, lastWord);
	}

	@OnClick(R.id.btnContinue)
	void continueButton(View v) {

		// Preventing multiple clicks, using threshold of 1 second
		if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
			return;
		}
		mLastClickTime = SystemClock.elapsedRealtime();

		// A continue tap does nothing beyond updating the timestamp when no Callbacks was given.
		if (mCallbacks != null) {
			mCallbacks.onContinue();
		}
	}
}
