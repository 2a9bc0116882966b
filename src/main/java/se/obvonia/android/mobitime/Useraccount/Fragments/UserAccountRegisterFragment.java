package se.obvonia.android.mobitime.Useraccount.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import butterknife.ButterKnife;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.Useraccount.Models.UserAccountAttribute;
import se.obvonia.android.mobitime.baseFragments.XFragment;

/**
 * Takes a phone number and/or an e-mail address and hands them to the host to register on continue;
 * its logout link has the host log out. The host implements UserAccountRegisterInterface.
 */
public class UserAccountRegisterFragment extends XFragment {

	public static final String TAG = "UserAccountRegisterFragment.tag";

	protected RelativeLayout parentRelativeLayout;
	protected ScrollView scrollView;
	protected View attr_layout_phone;
	protected View attr_layout_email;
	protected Button btnContinue;
	protected TextView btnLogout;
	protected TextView tvInfoText;

	private UserAccountRegisterInterface listener;

	public interface UserAccountRegisterInterface {
		/** Shows the terms (the signup screen's accept text). */
		void onShowPUL();

		void onRegister(List<UserAccountAttribute> attributes);

		void onLogout();
	}

	@Override
	protected void onHandleFragmentAttatch(Context context) {
		listener = (UserAccountRegisterInterface) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_useraccount_register, container, false);
		ButterKnife.bind(this, view);
		btnContinue.setText(getString(R.string.tr_34_25));
		return view;
	}

	/** Registers each field that holds text; with both empty, asks for one and sends nothing. */
	void onBtnContinueClick(View v) {
		List<UserAccountAttribute> attributes = new ArrayList<UserAccountAttribute>();
		String phone = ((EditText) attr_layout_phone).getText().toString().trim();
		String email = ((EditText) attr_layout_email).getText().toString().trim();
		if (!phone.isEmpty()) {
			attributes.add(new UserAccountAttribute(UserAccountAttribute.TYPE_PHONE, phone));
		}
		if (!email.isEmpty()) {
			attributes.add(new UserAccountAttribute(UserAccountAttribute.TYPE_EMAIL, email));
		}
		if (attributes.isEmpty()) {
			((EditText) attr_layout_phone).setError(getString(R.string.ua_enter_attribute));
			return;
		}
		listener.onRegister(attributes);
	}

	void onBtnLogoutClick(View v) {
		listener.onLogout();
	}
}
