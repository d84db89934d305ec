/*
 * Connects PrintStatusActivity's view fields to their layout views and routes clicks on the
 * second-photo button to printAnotherPhoto. The constructor fills every field from the given root
 * view. unbind sets each of those fields back to null and removes the click listener, so the
 * activity keeps no view references afterwards. The binding has to be built before the fields are
 * used, and it can be unbound only once.
 */
package com.gallanor.xprint.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.gallanor.xprint.R;

public class PrintStatusActivity_ViewBinding implements Unbinder {
  private PrintStatusActivity target;

  /**
   * Kept so that unbind can remove the listener; the activity has no field of its own for this
   * button.
   */
  private View printAnotherBtnView;

  @UiThread
  public PrintStatusActivity_ViewBinding(PrintStatusActivity target) {
    // Resolves every view under the activity's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PrintStatusActivity_ViewBinding(final PrintStatusActivity target, View source) {
    this.target = target;

    // Each required lookup throws if its id is absent or the view is not the requested class, so a
    // layout missing any of these views fails here rather than at first use.
    target.mInidictatorGroup = Utils.findRequiredViewAsType(source, R.id.print_status_indicator_group, "field 'mInidictatorGroup'", LinearLayout.class);
    target.mMaskGroup = Utils.findRequiredViewAsType(source, R.id.print_status_mask_group, "field 'mMaskGroup'", FrameLayout.class);
    target.mResumeGroup = Utils.findRequiredViewAsType(source, R.id.print_status_resume_group, "field 'mResumeGroup'", LinearLayout.class);
    target.mBottomGroup = Utils.findRequiredViewAsType(source, R.id.print_status_bottom_group, "field 'mBottomGroup'", LinearLayout.class);
    target.mSuccessGroup = Utils.findRequiredViewAsType(source, R.id.print_status_menu_success_group, "field 'mSuccessGroup'", LinearLayout.class);
    target.mIndicatorText = Utils.findRequiredViewAsType(source, R.id.print_status_indicator_text, "field 'mIndicatorText'", TextView.class);
    target.mTargetPhoto = Utils.findRequiredViewAsType(source, R.id.print_page_photo, "field 'mTargetPhoto'", ImageView.class);
    target.mYellowMaskView = Utils.findRequiredViewAsType(source, R.id.print_status_mask_yellow, "field 'mYellowMaskView'", ImageView.class);
    target.mMagentaMaskView = Utils.findRequiredViewAsType(source, R.id.print_status_mask_magenta, "field 'mMagentaMaskView'", ImageView.class);
    target.mCyanMaskView = Utils.findRequiredViewAsType(source, R.id.print_status_mask_cyan, "field 'mCyanMaskView'", ImageView.class);
    target.mOverCoatMaskView = Utils.findRequiredViewAsType(source, R.id.print_status_mask_over_coat, "field 'mOverCoatMaskView'", ImageView.class);
    target.mWhiteMaskView = Utils.findRequiredViewAsType(source, R.id.print_status_mask_white, "field 'mWhiteMaskView'", ImageView.class);
    target.print_status_print_more_btn = Utils.findRequiredViewAsType(source, R.id.print_status_print_more_btn, "field 'print_status_print_more_btn'", LinearLayout.class);
    target.print_status_back_btn = Utils.findRequiredViewAsType(source, R.id.print_status_back_btn, "field 'print_status_back_btn'", LinearLayout.class);
    View view;
    // The quoted text names the method that needs this view and appears in the error if the view
    // is missing.
    view = Utils.findRequiredView(source, R.id.print_page_button_second_photo, "method 'printAnotherPhoto'");
    printAnotherBtnView = view;
    // The debouncing listener ignores further clicks until the main thread has run the re-enable
    // step posted after the first one, so a burst of rapid taps calls printAnotherPhoto once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.printAnotherPhoto();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    PrintStatusActivity target = this.target;
    // Clearing target first makes a repeated unbind throw instead of touching fields that are
    // already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mInidictatorGroup = null;
    target.mMaskGroup = null;
    target.mResumeGroup = null;
    target.mBottomGroup = null;
    target.mSuccessGroup = null;
    target.mIndicatorText = null;
    target.mTargetPhoto = null;
    target.mYellowMaskView = null;
    target.mMagentaMaskView = null;
    target.mCyanMaskView = null;
    target.mOverCoatMaskView = null;
    target.mWhiteMaskView = null;
    target.print_status_print_more_btn = null;
    target.print_status_back_btn = null;

    // Removing the listener drops the button's reference to the anonymous listener, which holds
    // the activity.
    printAnotherBtnView.setOnClickListener(null);
    printAnotherBtnView = null;
  }
}
