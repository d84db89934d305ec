/*
 * Connects IdCardPreviewActivity's mPreviewImg field to the R.id.id_card_preview_img ImageView,
 * searching the activity's decor view unless another root is given, and fails if that view is
 * absent or of another type. unbind clears the field and the stored target, and a second call
 * throws IllegalStateException.
 */
package com.gallanor.xprint.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gallanor.xprint.R;

public class IdCardPreviewActivity_ViewBinding implements Unbinder {
  private IdCardPreviewActivity target;

  @UiThread
  public IdCardPreviewActivity_ViewBinding(IdCardPreviewActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public IdCardPreviewActivity_ViewBinding(IdCardPreviewActivity target, View source) {
    this.target = target;

    target.mPreviewImg = Utils.findRequiredViewAsType(source, R.id.id_card_preview_img, "field 'mPreviewImg'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    IdCardPreviewActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mPreviewImg = null;
  }
}
