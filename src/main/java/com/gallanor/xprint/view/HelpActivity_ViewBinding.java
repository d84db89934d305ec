/*
 * Binds four views of HelpActivity's layout to its fields, looking each up by id under a source
 * view, and clears them again on unbind. The one-argument constructor searches the window's decor
 * view, so the activity's content view must already be set. Unbind works once: a second call
 * throws.
 */
package com.gallanor.xprint.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gallanor.xprint.R;

public class HelpActivity_ViewBinding implements Unbinder {
  private HelpActivity target;

  @UiThread
  public HelpActivity_ViewBinding(HelpActivity target) {
    // The decor view holds the whole window tree, so any id in the content view is found under it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HelpActivity_ViewBinding(HelpActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view is of another class; the
    // quoted string names the field in that error.
    target.help_call_group = Utils.findRequiredViewAsType(source, R.id.help_call_group, "field 'help_call_group'", LinearLayout.class);
    target.help_feed_back = Utils.findRequiredViewAsType(source, R.id.help_feed_back, "field 'help_feed_back'", LinearLayout.class);
    target.help_tutorial = Utils.findRequiredViewAsType(source, R.id.help_tutorial, "field 'help_tutorial'", LinearLayout.class);
    target.mFAQListView = Utils.findRequiredViewAsType(source, R.id.help_faq_list, "field 'mFAQListView'", ListView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HelpActivity target = this.target;
    // Once target is nulled below, a repeated unbind stops here instead of clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.help_call_group = null;
    target.help_feed_back = null;
    target.help_tutorial = null;
    target.mFAQListView = null;
  }
}
