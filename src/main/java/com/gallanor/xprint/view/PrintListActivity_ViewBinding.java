/*
 * Connects PrintListActivity's three bound fields to their views and sets them back to null on
 * unbind.
 */
package com.gallanor.xprint.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gallanor.xprint.R;

public class PrintListActivity_ViewBinding implements Unbinder {
  private PrintListActivity target;

  @UiThread
  public PrintListActivity_ViewBinding(PrintListActivity target) {
    // Uses the activity's decor view as the root for every lookup.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PrintListActivity_ViewBinding(PrintListActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view has the wrong type; the quoted text
    // names the field in that error.
    target.mListView = Utils.findRequiredViewAsType(source, R.id.printer_list_listview, "field 'mListView'", ListView.class);
    target.view = Utils.findRequiredView(source, R.id.view, "field 'view'");
    target.printer_list_add_group = Utils.findRequiredViewAsType(source, R.id.printer_list_add_group, "field 'printer_list_add_group'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    PrintListActivity target = this.target;
    // A second unbind throws instead of silently passing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.view = null;
    target.printer_list_add_group = null;
  }
}
