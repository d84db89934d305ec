/*
 * Connects SnapshotConfirmActivity to its layout. The constructor looks up the image view and the
 * two buttons in a source view, stores the image in the activity's field, and attaches debounced
 * click listeners that call the activity's cancel and confirm methods. unbind reverses all of
 * this, and the button views are kept in fields so their listeners can be removed then.
 */
package com.gallanor.xprint.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gallanor.xprint.R;

public class SnapshotConfirmActivity_ViewBinding implements Unbinder {
  private SnapshotConfirmActivity target;

  private View view2131231192;

  private View view2131231193;

  @UiThread
  public SnapshotConfirmActivity_ViewBinding(SnapshotConfirmActivity target) {
    // When only the activity is given, views are looked up under the window's decor view, so the
    // layout must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SnapshotConfirmActivity_ViewBinding(final SnapshotConfirmActivity target, View source) {
    this.target = target;

    View view;
    // A required lookup throws if the id is absent from the layout; the quoted text names the
    // field or method in that error.
    target.mSnapshotImg = Utils.findRequiredViewAsType(source, R.id.snapshot_img, "field 'mSnapshotImg'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.snapshot_cancel, "method 'cancelSnapShot'");
    view2131231192 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.cancelSnapShot();
      }
    });
    view = Utils.findRequiredView(source, R.id.snapshot_confirm, "method 'snapshot_confirm'");
    view2131231193 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.snapshot_confirm();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SnapshotConfirmActivity target = this.target;
    // A second unbind throws because the first call nulled target, so the cleanup runs only once.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSnapshotImg = null;

    view2131231192.setOnClickListener(null);
    view2131231192 = null;
    view2131231193.setOnClickListener(null);
    view2131231193 = null;
  }
}
