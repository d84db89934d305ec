/*
 * Connects ResizeIdCardPhotoActivity's four annotated fields to their layout views. The lookup
 * starts from the window's decor view or from a given source view, and each view is checked
 * against the field's type. unbind nulls the fields and the target.
 */
package com.gallanor.xprint.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gallanor.xprint.R;
import com.gallanor.xprint.widget.ucrop.view.UCropView;

public class ResizeIdCardPhotoActivity_ViewBinding implements Unbinder {
  private ResizeIdCardPhotoActivity target;

  @UiThread
  public ResizeIdCardPhotoActivity_ViewBinding(ResizeIdCardPhotoActivity target) {
    // Requires the activity's content to be set already, because the lookup starts at the decor
    // view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ResizeIdCardPhotoActivity_ViewBinding(ResizeIdCardPhotoActivity target, View source) {
    this.target = target;

    // Throws when the crop view id is missing or has another type. onCreate relies on this field
    // right after binding.
    target.mUcropView = Utils.findRequiredViewAsType(source, R.id.resize_id_card_photo, "field 'mUcropView'", UCropView.class);
    target.mTittle = Utils.findRequiredViewAsType(source, R.id.resize_id_tittle, "field 'mTittle'", TextView.class);
    target.resize_id_cancel = Utils.findRequiredViewAsType(source, R.id.resize_id_cancel, "field 'resize_id_cancel'", TextView.class);
    target.resize_id_confirm = Utils.findRequiredViewAsType(source, R.id.resize_id_confirm, "field 'resize_id_confirm'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ResizeIdCardPhotoActivity target = this.target;
    // Guards against a second unbind once target has been cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mUcropView = null;
    target.mTittle = null;
    target.resize_id_cancel = null;
    target.resize_id_confirm = null;
  }
}
