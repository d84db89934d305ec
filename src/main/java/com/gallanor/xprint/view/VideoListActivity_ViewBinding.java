/*
 * Connects VideoListActivity's annotated fields and click method to its views. The constructor
 * looks up the required views in the source view and wires the back image to returnBack through a
 * debouncing listener. unbind nulls those fields and detaches the listener, and calling it again
 * throws IllegalStateException.
 */
package com.gallanor.xprint.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gallanor.xprint.R;

public class VideoListActivity_ViewBinding implements Unbinder {
  private VideoListActivity target;

  private View view2131689967;

  @UiThread
  public VideoListActivity_ViewBinding(VideoListActivity target) {
    // Uses the window's decor view as the source, so the lookups search the whole activity layout.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VideoListActivity_ViewBinding(final VideoListActivity target, View source) {
    this.target = target;

    View view;
    target.mContentGroup = Utils.findRequiredViewAsType(source, R.id.video_list_group, "field 'mContentGroup'", LinearLayout.class);
    target.guideTitle = Utils.findRequiredView(source, R.id.guide_title, "field 'guideTitle'");
    view = Utils.findRequiredView(source, R.id.tittle_bar_back_img, "method 'returnBack'");
    view2131689967 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.returnBack();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    VideoListActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing target here is what makes a second unbind call fail the null check above.
    this.target = null;

    target.mContentGroup = null;
    target.guideTitle = null;

    view2131689967.setOnClickListener(null);
    view2131689967 = null;
  }
}
