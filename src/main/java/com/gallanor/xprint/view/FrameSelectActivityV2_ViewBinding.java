/*
 * Binds the activity's three view fields by id, as ButterKnife.bind does for the activity: each
 * lookup is required and typed, failing when the view is missing or of another type. The
 * one-argument constructor searches the window's decor view; unbind nulls the fields and throws
 * IllegalStateException on a second call.
 */
package com.gallanor.xprint.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gallanor.xprint.R;

public class FrameSelectActivityV2_ViewBinding implements Unbinder {
  private FrameSelectActivityV2 target;

  @UiThread
  public FrameSelectActivityV2_ViewBinding(FrameSelectActivityV2 target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public FrameSelectActivityV2_ViewBinding(FrameSelectActivityV2 target, View source) {
    this.target = target;

    target.mFramesRecyclerView = Utils.findRequiredViewAsType(source, R.id.select_frame_scroller, "field 'mFramesRecyclerView'", RecyclerView.class);
    target.mSelectedIndicator = Utils.findRequiredViewAsType(source, R.id.select_frame_selecting_indicator, "field 'mSelectedIndicator'", ImageView.class);
    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.select_frame_video_view, "field 'mVideoView'", TextureView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FrameSelectActivityV2 target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target first makes any later unbind hit the already-cleared check.
    this.target = null;

    target.mFramesRecyclerView = null;
    target.mSelectedIndicator = null;
    target.mVideoView = null;
  }
}
