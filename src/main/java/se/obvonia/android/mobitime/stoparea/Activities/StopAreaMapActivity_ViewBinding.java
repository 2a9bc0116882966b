/*
 * Connects StopAreaMapActivity's annotated fields to views found by id under a root view and
 * routes clicks on the street view button to onShowStreetViewClick. unbind undoes this by clearing
 * each field and the click listener, then lets the parent class release its own bindings.
 */
package se.obvonia.android.mobitime.stoparea.Activities;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;
import se.obvonia.android.mobitime.baseActivities.ActivityX_ViewBinding;

public class StopAreaMapActivity_ViewBinding extends ActivityX_ViewBinding {
  /**
   * Held until unbind; null afterwards marks the bindings as cleared.
   */
  private StopAreaMapActivity target;

  /**
   * Kept so unbind can still remove the click listener after the activity's field has been
   * cleared.
   */
  private View viewBtnStreetView;

  public StopAreaMapActivity_ViewBinding(StopAreaMapActivity target) {
    // Without a given root, the activity window's decor view is searched.
    this(target, target.getWindow().getDecorView());
  }

  public StopAreaMapActivity_ViewBinding(final StopAreaMapActivity target, View source) {
    super(target, source);

    this.target = target;

    // Each lookup fails if the id is absent, and the typed lookups also check the view's class.
    target.informationBackground = Utils.findRequiredView(source, R.id.vehicle_information_header, "field 'informationBackground'");
    target.informationTextView = Utils.findRequiredViewAsType(source, R.id.textView1, "field 'informationTextView'", TextView.class);
    target.vehicleStatusTextView = Utils.findRequiredViewAsType(source, R.id.textView2, "field 'vehicleStatusTextView'", TextView.class);
    target.latnesTextView = Utils.findRequiredViewAsType(source, R.id.textView3, "field 'latnesTextView'", TextView.class);
    target.stopAreaTextView = Utils.findRequiredViewAsType(source, R.id.textView0, "field 'stopAreaTextView'", TextView.class);
    target.vehicleDeptimeTimeTextView = Utils.findRequiredViewAsType(source, R.id.textView00, "field 'vehicleDeptimeTimeTextView'", TextView.class);
    target.latenesImageView = Utils.findRequiredViewAsType(source, R.id.imageView1, "field 'latenesImageView'", ImageView.class);
    target.vehicleName = Utils.findRequiredViewAsType(source, R.id.vehicleName, "field 'vehicleName'", TextView.class);
    target.loadingMapProgress = Utils.findRequiredView(source, R.id.loadingMapProgress, "field 'loadingMapProgress'");
    View view;
    // Looked up once, then used both to fill the field and to attach the click listener.
    view = Utils.findRequiredView(source, R.id.btnStreetView, "field 'btnStreetView' and method 'onShowStreetViewClick'");
    target.btnStreetView = Utils.castView(view, R.id.btnStreetView, "field 'btnStreetView'", Button.class);
    viewBtnStreetView = view;
    // The debouncing listener drops rapid repeat clicks, so one burst of taps opens street view
    // only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onShowStreetViewClick();
      }
    });
  }

  @Override
  public void unbind() {
    StopAreaMapActivity target = this.target;
    // A second unbind throws, because the first one nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.informationBackground = null;
    target.informationTextView = null;
    target.vehicleStatusTextView = null;
    target.latnesTextView = null;
    target.stopAreaTextView = null;
    target.vehicleDeptimeTimeTextView = null;
    target.latenesImageView = null;
    target.vehicleName = null;
    target.loadingMapProgress = null;
    target.btnStreetView = null;

    viewBtnStreetView.setOnClickListener(null);
    viewBtnStreetView = null;

    super.unbind();
  }
}
