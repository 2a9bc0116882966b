package se.obvonia.android.mobitime.tools.Activities;

import android.view.View;
import android.widget.ListView;

import butterknife.internal.Utils;

import se.obvonia.android.mobitime.baseActivities.ActivityX_ViewBinding;

/**
 * Binds the settings list (android.R.id.list) to its field.
 */
public class ToolsActivity_ViewBinding extends ActivityX_ViewBinding {
  private ToolsActivity target;

  public ToolsActivity_ViewBinding(ToolsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public ToolsActivity_ViewBinding(ToolsActivity target, View source) {
    super(target, source);

    this.target = target;

    target.listView = Utils.findRequiredViewAsType(source, android.R.id.list, "field 'listView'", ListView.class);
  }

  @Override
  public void unbind() {
    ToolsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.listView = null;

    super.unbind();
  }
}
