/*
 * Connects SnapshotActivityV2 to its layout by looking up the texture preview and the flash image
 * into the activity's fields. It also attaches debounced click listeners that call the activity's
 * switchLight, takePicture, canceTakenSnapshot and switchCamera methods. Each clicked view is held
 * in a field so unbind can detach its listener later, and unbind clears fields and listeners once
 * and rejects a second call.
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
import com.gallanor.xprint.widget.AutoFitTextureView;

public class SnapshotActivityV2_ViewBinding implements Unbinder {
  private SnapshotActivityV2 target;

  private View view2131230884;

  private View view2131231215;

  private View view2131230780;

  private View view2131231211;

  @UiThread
  public SnapshotActivityV2_ViewBinding(SnapshotActivityV2 target) {
    // Searches from the window's decor view, so the activity's content view must be set before
    // binding.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public SnapshotActivityV2_ViewBinding(final SnapshotActivityV2 target, View source) {
    this.target = target;

    View view;
    // The required lookups throw with the quoted description if the id is missing or the view has
    // the wrong type.
    target.mTextureView = Utils.findRequiredViewAsType(source, R.id.camera_preview, "field 'mTextureView'", AutoFitTextureView.class);
    // The flash button is both a field and a click target, so it is found once and then cast for
    // the field.
    view = Utils.findRequiredView(source, R.id.flashing_switch_btn, "field 'mFlashImageView' and method 'switchLight'");
    target.mFlashImageView = Utils.castView(view, R.id.flashing_switch_btn, "field 'mFlashImageView'", ImageView.class);
    view2131230884 = view;
    // Debouncing drops repeat clicks that arrive in quick succession, so a rapid double tap does
    // not run the action twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.switchLight();
      }
    });
    view = Utils.findRequiredView(source, R.id.taken_snapshot_btn, "method 'takePicture'");
    view2131231215 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.takePicture();
      }
    });
    view = Utils.findRequiredView(source, R.id.cancel_taken_snapshot, "method 'canceTakenSnapshot'");
    view2131230780 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.canceTakenSnapshot();
      }
    });
    view = Utils.findRequiredView(source, R.id.switch_camera_facing, "method 'switchCamera'");
    view2131231211 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.switchCamera();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SnapshotActivityV2 target = this.target;
    // Nulling target first makes a second unbind fail here instead of touching cleared fields.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mTextureView = null;
    target.mFlashImageView = null;

    // Removing each listener drops the anonymous listener's reference to the activity before the
    // view field is cleared.
    view2131230884.setOnClickListener(null);
    view2131230884 = null;
    view2131231215.setOnClickListener(null);
    view2131231215 = null;
    view2131230780.setOnClickListener(null);
    view2131230780 = null;
    view2131231211.setOnClickListener(null);
    view2131231211 = null;
  }
}
