/*
 * Connects PhotoEditActivityV2's view fields to the views in its layout, and later detaches them.
 * The constructors look up each view by resource id under a source view, cast it to the field's
 * type and store it directly into the activity's fields. unbind reverses this by setting each of
 * those same fields to null. The binding keeps the activity in target until unbind, which can
 * succeed only once.
 */
package com.gallanor.xprint.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gallanor.xprint.R;
import com.gallanor.xprint.widget.BidirctionSeekbar;

public class PhotoEditActivityV2_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind; unbind treats null here as a sign of an earlier call.
   */
  private PhotoEditActivityV2 target;

  /**
   * Uses the window's decor view as the search root, so the activity's content view must already
   * be set when this runs.
   */
  @UiThread
  public PhotoEditActivityV2_ViewBinding(PhotoEditActivityV2 target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PhotoEditActivityV2_ViewBinding(PhotoEditActivityV2 target, View source) {
    this.target = target;

    // Each lookup raises an error naming the quoted field if the id is not found under source or
    // the view has another type. The rotate and flip "group" fields are bound as ImageView, so the
    // layout must hold ImageViews at those ids.
    target.mAdjustGroup = Utils.findRequiredViewAsType(source, R.id.photo_edit_adjust_group, "field 'mAdjustGroup'", LinearLayout.class);
    target.mPortraitImg = Utils.findRequiredViewAsType(source, R.id.photo_edit_portrait_img, "field 'mPortraitImg'", ImageView.class);
    target.mLandscapeIme = Utils.findRequiredViewAsType(source, R.id.photo_edit_landscape_img, "field 'mLandscapeIme'", ImageView.class);
    target.mLandscapeTextView = Utils.findRequiredViewAsType(source, R.id.photo_edit_landscape_txt, "field 'mLandscapeTextView'", TextView.class);
    target.mPortraitTextView = Utils.findRequiredViewAsType(source, R.id.photo_edit_portrait_txt, "field 'mPortraitTextView'", TextView.class);
    target.mFrameGroup = Utils.findRequiredViewAsType(source, R.id.photo_edit_frame_group, "field 'mFrameGroup'", LinearLayout.class);
    target.photo_clip_cancel_btn = Utils.findRequiredViewAsType(source, R.id.photo_clip_cancel_btn, "field 'photo_clip_cancel_btn'", TextView.class);
    target.photo_clip_ok_btn = Utils.findRequiredViewAsType(source, R.id.photo_clip_ok_btn, "field 'photo_clip_ok_btn'", TextView.class);
    target.mFilterRecyclerView = Utils.findRequiredViewAsType(source, R.id.edit_filter_recyclerview, "field 'mFilterRecyclerView'", RecyclerView.class);
    target.mFilterGroup = Utils.findRequiredViewAsType(source, R.id.edit_filter_group, "field 'mFilterGroup'", LinearLayout.class);
    target.mSeekbar = Utils.findRequiredViewAsType(source, R.id.photo_edit_seekbar, "field 'mSeekbar'", BidirctionSeekbar.class);
    target.mFunctionTextView = Utils.findRequiredViewAsType(source, R.id.edit_photo_function_text, "field 'mFunctionTextView'", TextView.class);
    target.mResetTextView = Utils.findRequiredViewAsType(source, R.id.edit_photo_reset_text, "field 'mResetTextView'", TextView.class);
    target.photo_edit_portrait_group = Utils.findRequiredViewAsType(source, R.id.photo_edit_portrait_group, "field 'photo_edit_portrait_group'", LinearLayout.class);
    target.photo_edit_landscape_group = Utils.findRequiredViewAsType(source, R.id.photo_edit_landscape_group, "field 'photo_edit_landscape_group'", LinearLayout.class);
    target.photo_edit_rotate_group = Utils.findRequiredViewAsType(source, R.id.photo_edit_rotate_group, "field 'photo_edit_rotate_group'", ImageView.class);
    target.photo_edit_flip_group = Utils.findRequiredViewAsType(source, R.id.photo_edit_flip_group, "field 'photo_edit_flip_group'", ImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is copied to a local and the field cleared before the views are nulled, so a
    // second call throws rather than touching the activity again.
    PhotoEditActivityV2 target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the fields drops the activity's references to its views; none of them may be used
    // after unbind.
    target.mAdjustGroup = null;
    target.mPortraitImg = null;
    target.mLandscapeIme = null;
    target.mLandscapeTextView = null;
    target.mPortraitTextView = null;
    target.mFrameGroup = null;
    target.photo_clip_cancel_btn = null;
    target.photo_clip_ok_btn = null;
    target.mFilterRecyclerView = null;
    target.mFilterGroup = null;
    target.mSeekbar = null;
    target.mFunctionTextView = null;
    target.mResetTextView = null;
    target.photo_edit_portrait_group = null;
    target.photo_edit_landscape_group = null;
    target.photo_edit_rotate_group = null;
    target.photo_edit_flip_group = null;
  }
}
