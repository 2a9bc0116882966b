/*
 * Wires JourneyDetailsMapActivity's views into its fields by resource id and routes the street
 * view button's clicks to onShowStreetViewClick. The one-argument constructor binds against the
 * window's decor view, and the superclass binding is set up before any field. unbind clears every
 * field, removes the click listener and calls the superclass unbind last, which also guards
 * against a second unbind.
 */
package se.obvonia.android.mobitime.journey.Activities;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX_ViewBinding;

/**
 * Binds the header views and the street view button of the journey map to their fields by id.
 */
public class JourneyDetailsMapActivity_ViewBinding extends ActivityX_ViewBinding {
  private JourneyDetailsMapActivity target;

  private View viewBtnStreetView;

  public JourneyDetailsMapActivity_ViewBinding(JourneyDetailsMapActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  /**
   * Each findRequired call throws when the id is absent from source, so the activity's layout must
   * be set before binding.
   */
  public JourneyDetailsMapActivity_ViewBinding(final JourneyDetailsMapActivity target, View source) {
    super(target, source);

    this.target = target;

    target.vehicleName = Utils.findRequiredViewAsType(source, R.id.vehicleName, "field 'vehicleName'", TextView.class);
    target.informationBackground = Utils.findRequiredView(source, R.id.vehicle_information_header, "field 'informationBackground'");
    target.informationTextView = Utils.findRequiredViewAsType(source, R.id.textView1, "field 'informationTextView'", TextView.class);
    target.vehicleStatusTextView = Utils.findRequiredViewAsType(source, R.id.textView2, "field 'vehicleStatusTextView'", TextView.class);
    target.latenesImageView = Utils.findRequiredViewAsType(source, R.id.imageView1, "field 'latenesImageView'", ImageView.class);
    target.latnesTextView = Utils.findRequiredViewAsType(source, R.id.textView3, "field 'latnesTextView'", TextView.class);
    target.loadingMapProgress = Utils.findRequiredViewAsType(source, R.id.loadingMapProgress, "field 'loadingMapProgress'", LinearLayout.class);
    target.linkPartDescTextView = Utils.findRequiredViewAsType(source, R.id.textViewPartDesc, "field 'linkPartDescTextView'", TextView.class);
    target.stopAreaTextView = Utils.findRequiredViewAsType(source, R.id.textView0, "field 'stopAreaTextView'", TextView.class);
    target.vehicleDeptimeTimeTextView = Utils.findRequiredViewAsType(source, R.id.textView00, "field 'vehicleDeptimeTimeTextView'", TextView.class);
    View view;
    // The button view is kept in its own field because unbind still has to remove its listener
    // after target.btnStreetView is cleared.
    view = Utils.findRequiredView(source, R.id.btnStreetView, "field 'btnStreetView' and method 'onShowStreetViewClick'");
    target.btnStreetView = Utils.castView(view, R.id.btnStreetView, "field 'btnStreetView'", Button.class);
    viewBtnStreetView = view;
    // The debouncing listener ignores further clicks until the current one has been handled, so a
    // quick double tap calls onShowStreetViewClick once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShowStreetViewClick();
      }
    });
  }

  @Override
  public void unbind() {
    JourneyDetailsMapActivity target = this.target;
    // A second unbind throws instead of clearing twice; the field is nulled before anything else
    // so the check holds.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.vehicleName = null;
    target.informationBackground = null;
    target.informationTextView = null;
    target.vehicleStatusTextView = null;
    target.latenesImageView = null;
    target.latnesTextView = null;
    target.loadingMapProgress = null;
    target.linkPartDescTextView = null;
    target.stopAreaTextView = null;
    target.vehicleDeptimeTimeTextView = null;
    target.btnStreetView = null;

    viewBtnStreetView.setOnClickListener(null);
    viewBtnStreetView = null;

    // Called last, so the base binding clears its own target only after this subclass is done.
    super.unbind();
  }
}
