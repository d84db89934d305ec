/*
 * Looks up the home screen's pager, its indicator row, the version badge image and the menu row by
 * id and stores them in HomeActivity's fields; unbind nulls the same four fields and the stored
 * target. The lookup must come after setContentView, since the single-argument constructor
 * searches the window's decor view. Each lookup throws if its view is absent or of another type.
 */
package com.gallanor.xprint.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gallanor.xprint.R;

public class HomeActivity_ViewBinding implements Unbinder {
  private HomeActivity target;

  @UiThread
  public HomeActivity_ViewBinding(HomeActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public HomeActivity_ViewBinding(HomeActivity target, View source) {
    this.target = target;

    target.mIndicatorGroup = Utils.findRequiredViewAsType(source, R.id.xp_home_indicator_group, "field 'mIndicatorGroup'", LinearLayout.class);
    // The pager is bound in the same pass as the indicator row, so both are set before the
    // constructor returns.
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.xp_home_pager, "field 'mViewPager'", ViewPager.class);
    target.iv_version_circle = Utils.findRequiredViewAsType(source, R.id.iv_version_circle, "field 'iv_version_circle'", ImageView.class);
    target.xp_home_menu_group = Utils.findRequiredViewAsType(source, R.id.xp_home_menu_group, "field 'xp_home_menu_group'", LinearLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    HomeActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Clearing the stored target first makes any later unbind throw at the check above.
    this.target = null;

    target.mIndicatorGroup = null;
    target.mViewPager = null;
    target.iv_version_circle = null;
    target.xp_home_menu_group = null;
  }
}
