/*
 * Links FrameSelectActvitiy's three view fields to the views with matching ids, and sets them back
 * to null on unbind. The one-argument constructor searches the activity's decor view, and a
 * required view that is missing or of the wrong type makes the lookup fail.
 */
package com.gallanor.xprint.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gallanor.xprint.R;

public class FrameSelectActvitiy_ViewBinding implements Unbinder {
  private FrameSelectActvitiy target;

  @UiThread
  public FrameSelectActvitiy_ViewBinding(FrameSelectActvitiy target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public FrameSelectActvitiy_ViewBinding(FrameSelectActvitiy target, View source) {
    this.target = target;

    target.mFramesRecyclerView = Utils.findRequiredViewAsType(source, R.id.select_frame_scroller, "field 'mFramesRecyclerView'", RecyclerView.class);
    target.mSelectedIndicator = Utils.findRequiredViewAsType(source, R.id.select_frame_selecting_indicator, "field 'mSelectedIndicator'", ImageView.class);
    target.mVideoView = Utils.findRequiredViewAsType(source, R.id.select_frame_video_view, "field 'mVideoView'", VideoView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    FrameSelectActvitiy target = this.target;
    // A second unbind throws, because the first one sets target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mFramesRecyclerView = null;
    target.mSelectedIndicator = null;
    target.mVideoView = null;
  }
}
