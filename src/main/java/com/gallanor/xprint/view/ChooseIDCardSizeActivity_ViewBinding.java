/*
 * Fills the activity's eight public view fields from its layout, and clears them again on unbind.
 * Each lookup uses an id and the expected view class. The activity calls ButterKnife.bind after
 * setContentView, and binding must come before any use of these fields.
 */
package com.gallanor.xprint.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gallanor.xprint.R;

public class ChooseIDCardSizeActivity_ViewBinding implements Unbinder {
  private ChooseIDCardSizeActivity target;

  @UiThread
  public ChooseIDCardSizeActivity_ViewBinding(ChooseIDCardSizeActivity target) {
    // Uses the window's decor view as the search root, so the ids are found anywhere in the
    // content set by setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public ChooseIDCardSizeActivity_ViewBinding(ChooseIDCardSizeActivity target, View source) {
    this.target = target;

    // The required lookup fails with an exception that names the field when the id is missing or
    // the view has a different class, so a layout change surfaces here rather than as a later
    // null.
    target.visa_us = Utils.findRequiredViewAsType(source, R.id.id_card_visa_us, "field 'visa_us'", FrameLayout.class);
    target.visa_jp = Utils.findRequiredViewAsType(source, R.id.id_card_visa_jp, "field 'visa_jp'", FrameLayout.class);
    target.visa_world = Utils.findRequiredViewAsType(source, R.id.id_card_visa_world, "field 'visa_world'", FrameLayout.class);
    target.small_one = Utils.findRequiredViewAsType(source, R.id.id_card_type_small_one, "field 'small_one'", LinearLayout.class);
    target.type_one = Utils.findRequiredViewAsType(source, R.id.id_card_type_one, "field 'type_one'", LinearLayout.class);
    target.big_one = Utils.findRequiredViewAsType(source, R.id.id_card_type_big_one, "field 'big_one'", LinearLayout.class);
    target.small_two = Utils.findRequiredViewAsType(source, R.id.id_card_type_small_two, "field 'small_two'", LinearLayout.class);
    target.type_two = Utils.findRequiredViewAsType(source, R.id.id_card_type_two, "field 'type_two'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ChooseIDCardSizeActivity target = this.target;
    // A null target marks a binding that was already cleared, so a second unbind throws instead of
    // quietly doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // The reference is dropped before the fields are cleared, so any later call hits the check
    // above.
    this.target = null;

    target.visa_us = null;
    target.visa_jp = null;
    target.visa_world = null;
    target.small_one = null;
    target.type_one = null;
    target.big_one = null;
    target.small_two = null;
    target.type_two = null;
  }
}
