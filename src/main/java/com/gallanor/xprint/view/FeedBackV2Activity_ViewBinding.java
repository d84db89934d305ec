/*
 * Fills the feedback activity's view fields with views looked up by resource id under a root view,
 * and clears them again in unbind. Each lookup also checks the view's class, and the quoted field
 * name labels the error raised when a view is absent or of another type. The bindings can be
 * cleared only once, because the stored target is dropped before the fields are nulled.
 */
package com.gallanor.xprint.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gallanor.xprint.R;

public class FeedBackV2Activity_ViewBinding implements Unbinder {
  private FeedBackV2Activity target;

  @UiThread
  public FeedBackV2Activity_ViewBinding(FeedBackV2Activity target) {
    // The decor view holds the activity's content only after setContentView has run, so this
    // constructor must be called after that.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public FeedBackV2Activity_ViewBinding(FeedBackV2Activity target, View source) {
    this.target = target;

    // The lookup throws rather than returning null, so every field below is non-null once the
    // constructor returns.
    target.mPhotoGroup = Utils.findRequiredViewAsType(source, R.id.feed_back_photo_group, "field 'mPhotoGroup'", GridView.class);
    target.mSoftwareGroup = Utils.findRequiredViewAsType(source, R.id.feed_back_software_group, "field 'mSoftwareGroup'", RecyclerView.class);
    target.mHardwareGroup = Utils.findRequiredViewAsType(source, R.id.feed_back_hardware_group, "field 'mHardwareGroup'", RecyclerView.class);
    target.mTextLenCalculator = Utils.findRequiredViewAsType(source, R.id.feed_back_text_length_calculator, "field 'mTextLenCalculator'", TextView.class);
    target.mDescription = Utils.findRequiredViewAsType(source, R.id.feed_back_description, "field 'mDescription'", EditText.class);
    target.tv_num = Utils.findRequiredViewAsType(source, R.id.tv_num, "field 'tv_num'", TextView.class);
    target.spinner = Utils.findRequiredViewAsType(source, R.id.spinner, "field 'spinner'", Spinner.class);
    target.iv_tag = Utils.findRequiredViewAsType(source, R.id.iv_tag, "field 'iv_tag'", ImageView.class);
    target.tv_version = Utils.findRequiredViewAsType(source, R.id.tv_version, "field 'tv_version'", TextView.class);
    target.linear_hw = Utils.findRequiredViewAsType(source, R.id.linear_hw, "field 'linear_hw'", LinearLayout.class);
    target.linear_sw = Utils.findRequiredViewAsType(source, R.id.linear_sw, "field 'linear_sw'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is read into a local first, so the fields can still be cleared after the stored
    // reference is dropped.
    FeedBackV2Activity target = this.target;
    // A second unbind fails here, because the first call set the target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each field stops the activity from keeping its views after teardown.
    target.mPhotoGroup = null;
    target.mSoftwareGroup = null;
    target.mHardwareGroup = null;
    target.mTextLenCalculator = null;
    target.mDescription = null;
    target.tv_num = null;
    target.spinner = null;
    target.iv_tag = null;
    target.tv_version = null;
    target.linear_hw = null;
    target.linear_sw = null;
  }
}
