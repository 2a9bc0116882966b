/*
 * Binds StopAreaFragment's list, list card, two arrow images and map layout from the given view by
 * id, and clears them again on unbind. Each lookup is required, so a layout without one of these
 * ids makes the constructor throw instead of leaving a null field.
 */
package se.obvonia.android.mobitime.stoparea.Fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import se.obvonia.android.mobitime.R;

/**
 * Binds the list, its card, the two sort arrows and the map area of StopAreaFragment by id.
 */
public class StopAreaFragment_ViewBinding implements Unbinder {
  private StopAreaFragment target;

  public StopAreaFragment_ViewBinding(StopAreaFragment target, View source) {
    this.target = target;

    // The quoted string names the field in the error raised when the view is missing or of another
    // type.
    target.list = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'list'", ListView.class);
    target.listCard = Utils.findRequiredView(source, R.id.listCard, "field 'listCard'");
    target.arrowLine = Utils.findRequiredViewAsType(source, R.id.arrow_line, "field 'arrowLine'", ImageView.class);
    target.arrowTime = Utils.findRequiredViewAsType(source, R.id.arrow_time, "field 'arrowTime'", ImageView.class);
    target.mapLayout = Utils.findRequiredView(source, R.id.map_layout, "field 'mapLayout'");
  }

  @Override
  public void unbind() {
    StopAreaFragment target = this.target;
    // A second unbind throws, because the first one drops the target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.list = null;
    target.listCard = null;
    target.arrowLine = null;
    target.arrowTime = null;
    target.mapLayout = null;
  }
}
