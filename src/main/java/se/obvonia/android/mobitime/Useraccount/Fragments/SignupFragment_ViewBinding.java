/*
 * Connects a SignupFragment to its inflated layout. The constructor looks up each required view by
 * id in source, stores it in the fragment's fields and routes debounced clicks on the continue
 * button to continueButton. unbind clears those fields and the listener, and it may run only once.
 */
package se.obvonia.android.mobitime.Useraccount.Fragments;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

public class SignupFragment_ViewBinding implements Unbinder {
	private SignupFragment target;

	/**
	 * Kept so unbind can detach the click listener after the fragment's own field has been nulled.
	 */
	private View btnContinueView;

	public SignupFragment_ViewBinding(final SignupFragment target, View source) {
		this.target = target;

		View view;
		// findRequiredView fails when the id is absent from source, so the layout must contain
		// every bound view.
		view = Utils.findRequiredView(source, R.id.btnContinue, "field 'btnContinue' and method 'continueButton'");
		target.btnContinue = Utils.castView(view, R.id.btnContinue, "field 'btnContinue'", Button.class);
		btnContinueView = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View p0) {
				target.continueButton(p0);
			}
		});
		target.cbPul = Utils.findRequiredViewAsType(source, R.id.checkbox, "field 'cbPul'", CheckBox.class);
		target.tvCheckbox = Utils.findRequiredViewAsType(source, R.id.tvCheckbox, "field 'tvCheckbox'", TextView.class);
		target.tvInfoText = Utils.findRequiredViewAsType(source, R.id.infoText, "field 'tvInfoText'", TextView.class);
	}

	@Override
	public void unbind() {
		SignupFragment target = this.target;
		// A second unbind finds target already null and throws here.
		if (target == null) {
			throw new IllegalStateException("Bindings already cleared.");
		}
		this.target = null;

		target.btnContinue = null;
		target.cbPul = null;
		target.tvCheckbox = null;
		target.tvInfoText = null;

		btnContinueView.setOnClickListener(null);
		btnContinueView = null;
	}
}
