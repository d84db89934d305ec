/*
 * Binds the snapshot screen: the CameraPreview field, plus three buttons whose clicks call
 * takenSnapshot, canceTakenSnapshot and switchCameraFacing on the activity. Each button is kept in
 * its own field here, not in the activity, so unbind can detach its listener. Clicks go through
 * DebouncingOnClickListener, which ignores a repeat click that comes right after another. Unbind
 * nulls the preview field, removes all three listeners and works only once.
 */
package com.gallanor.xprint.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gallanor.xprint.R;
import com.gallanor.xprint.widget.CameraPreview;

public class SnapshotActivity_ViewBinding implements Unbinder {
  private SnapshotActivity target;

  private View view2131493143;

  private View view2131493142;

  private View view2131493144;

  @UiThread
  public SnapshotActivity_ViewBinding(SnapshotActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SnapshotActivity_ViewBinding(final SnapshotActivity target, View source) {
    this.target = target;

    View view;
    target.mCameraPreview = Utils.findRequiredViewAsType(source, R.id.camera_preview, "field 'mCameraPreview'", CameraPreview.class);
    // findRequiredView only checks that the view exists; the quoted string names the method in the
    // error if it does not.
    view = Utils.findRequiredView(source, R.id.taken_snapshot_btn, "method 'takenSnapshot'");
    view2131493143 = view;
    // The listener calls the activity directly, so it is removed again in unbind.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.takenSnapshot();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_taken_snapshot, "method 'canceTakenSnapshot'");
    view2131493142 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.canceTakenSnapshot();
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_camera_facing, "method 'switchCameraFacing'");
    view2131493144 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.switchCameraFacing();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SnapshotActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first makes a second unbind throw instead of touching views already cleared.
    this.target = null;

    target.mCameraPreview = null;

    // Removing each listener stops the button keeping a reference to the activity and stops a late
    // click reaching it.
    view2131493143.setOnClickListener(null);
    view2131493143 = null;
    view2131493142.setOnClickListener(null);
    view2131493142 = null;
    view2131493144.setOnClickListener(null);
    view2131493144 = null;
  }
}
