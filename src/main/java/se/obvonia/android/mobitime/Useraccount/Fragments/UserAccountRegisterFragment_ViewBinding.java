/*
 * Connects a UserAccountRegisterFragment to its inflated layout. The constructor finds each
 * required view by id in source and assigns it to the fragment's fields. It also wires the
 * continue and logout views to onBtnContinueClick and onBtnLogoutClick through debounced click
 * listeners. unbind nulls all those fields, removes both listeners and may run only once per
 * binding.
 */
package se.obvonia.android.mobitime.Useraccount.Fragments;

import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class UserAccountRegisterFragment_ViewBinding implements Unbinder {
	private UserAccountRegisterFragment target;

	/**
	 * Both click views are held here so unbind can remove their listeners after the fragment's
	 * references are cleared.
	 */
	private View btnContinueView;
	private View btnLogoutView;

	public UserAccountRegisterFragment_ViewBinding(final UserAccountRegisterFragment target, View source) {
		this.target = target;

		View view;
		target.parentRelativeLayout = Utils.findRequiredViewAsType(source, R.id.parent_relativelayout, "field 'parentRelativeLayout'", RelativeLayout.class);
		target.scrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
		// These two layouts are bound as plain View, with no cast to a narrower type.
		target.attr_layout_phone = Utils.findRequiredView(source, R.id.attr_layout_phone, "field 'attr_layout_phone'");
		target.attr_layout_email = Utils.findRequiredView(source, R.id.attr_layout_email, "field 'attr_layout_email'");
		view = Utils.findRequiredView(source, R.id.btnContinue, "field 'btnContinue' and method 'onBtnContinueClick'");
		target.btnContinue = Utils.castView(view, R.id.btnContinue, "field 'btnContinue'", Button.class);
		btnContinueView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onBtnContinueClick(p0);
			}
		});
		view = Utils.findRequiredView(source, R.id.btnLogout, "field 'btnLogout' and method 'onBtnLogoutClick'");
		// The logout control is cast to TextView, not Button, so the view with this id must be a
		// TextView or a subclass of it.
		target.btnLogout = Utils.castView(view, R.id.btnLogout, "field 'btnLogout'", TextView.class);
		btnLogoutView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.onBtnLogoutClick(p0);
			}
		});
		target.tvInfoText = Utils.findRequiredViewAsType(source, R.id.infoText, "field 'tvInfoText'", TextView.class);
	}

	@Override
	public void unbind() {
		UserAccountRegisterFragment target = this.target;
		if (target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}
		// Nulled first, so a repeated unbind throws above instead of clearing fields a second
		// time.
		this.target = null;

		target.parentRelativeLayout = null;
		target.scrollView = null;
		target.attr_layout_phone = null;
		target.attr_layout_email = null;
		target.btnContinue = null;
		target.btnLogout = null;
		target.tvInfoText = null;

		btnContinueView.setOnClickListener(null);
		btnContinueView = null;
		btnLogoutView.setOnClickListener(null);
		btnLogoutView = null;
	}
}
