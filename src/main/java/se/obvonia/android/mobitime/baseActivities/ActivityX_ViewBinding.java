package se.obvonia.android.mobitime.baseActivities;

import android.view.View;

import butterknife.Unbinder;

/**
 * ActivityX binds no views itself; screens without their own binding get this one, and the others'
 * bindings extend it.
 */
public class ActivityX_ViewBinding implements Unbinder {
  private ActivityX target;

  public ActivityX_ViewBinding(ActivityX target) {
    this(target, target.getWindow().getDecorView());
  }

  public ActivityX_ViewBinding(ActivityX target, View source) {
    this.target = target;
  }

  @Override
  public void unbind() {
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;
  }
}
