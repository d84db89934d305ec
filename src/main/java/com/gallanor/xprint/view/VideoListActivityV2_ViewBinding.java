/*
 * Binds an activity's views into its fields and sends clicks on the back image to `returnBack`,
 * then undoes all of that in `unbind`. One constructor searches the window's decor view and the
 * other searches a given root view; both look up every id under that root. `unbind` clears the
 * stored target first, so any later call fails rather than touching fields again.
 */
package com.gallanor.xprint.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gallanor.xprint.R;

public class VideoListActivityV2_ViewBinding implements Unbinder {
  /**
   * Non-null only while bindings are live; `unbind` uses null here to detect a second call.
   */
  private VideoListActivityV2 target;

  /**
   * Kept so `unbind` can detach the click listener it installed.
   */
  private View tittleBarBackImg;

  @UiThread
  public VideoListActivityV2_ViewBinding(VideoListActivityV2 target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public VideoListActivityV2_ViewBinding(final VideoListActivityV2 target, View source) {
    this.target = target;

    View view;
    // A missing view or one of the wrong type throws, and the quoted text names the field in that
    // error.
    target.mContentGroup = Utils.findRequiredViewAsType(source, R.id.video_list_group, "field 'mContentGroup'", LinearLayout.class);
    target.guideTitle = Utils.findRequiredView(source, R.id.guide_title, "field 'guideTitle'");
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.video_recycler_view, "field 'mRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.tittle_bar_back_img, "method 'returnBack'");
    tittleBarBackImg = view;
    // The debouncing listener ignores a click that follows another too quickly, so `returnBack` is
    // not run twice for one double tap.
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
    VideoListActivityV2 target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mContentGroup = null;
    target.guideTitle = null;
    target.mRecyclerView = null;

    // The anonymous listener holds `target`, so it is detached before the reference is dropped.
    tittleBarBackImg.setOnClickListener(null);
    tittleBarBackImg = null;
  }
}
