/*
 * Connects UserCenterActivity to the views of its layout. The two-argument constructor finds each
 * required view by id under a root view, checks its type and stores it in a field of the activity.
 * unbind later sets those same fields to null so the views can be released. The one-argument
 * constructor uses the activity window's decor view as the root. Each binding can be undone once:
 * unbind clears target first, and a second call throws.
 */
package com.gallanor.xprint.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gallanor.xprint.R;

public class UserCenterActivity_ViewBinding implements Unbinder {
  /**
   * Set only from construction until unbind; a null value marks the binding as already cleared.
   */
  private UserCenterActivity target;

  @UiThread
  public UserCenterActivity_ViewBinding(UserCenterActivity target) {
    // The decor view holds the whole window, so every id in the activity's content layout can be
    // found under it.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public UserCenterActivity_ViewBinding(UserCenterActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an exception when the id is missing or the view has
    // another class, and the quoted field text goes into that error. A layout lacking any of these
    // ids therefore fails while binding, not later through a null field.
    target.myLogout = Utils.findRequiredViewAsType(source, R.id.xp_home_user_center_logout_menu_group, "field 'myLogout'", LinearLayout.class);
    target.myVersion = Utils.findRequiredViewAsType(source, R.id.relative_version, "field 'myVersion'", RelativeLayout.class);
    target.myHelp = Utils.findRequiredViewAsType(source, R.id.xp_home_user_center_help_menu_group, "field 'myHelp'", RelativeLayout.class);
    target.myShopping = Utils.findRequiredViewAsType(source, R.id.xp_home_user_center_purchase_menu_group, "field 'myShopping'", RelativeLayout.class);
    target.myPrintList = Utils.findRequiredViewAsType(source, R.id.xp_home_user_center_printer_menu_group, "field 'myPrintList'", RelativeLayout.class);
    target.myPrintedPhoto = Utils.findRequiredViewAsType(source, R.id.xp_home_user_center_printed_photoes_group, "field 'myPrintedPhoto'", RelativeLayout.class);
    target.printerCounterTextView = Utils.findRequiredViewAsType(source, R.id.xp_home_album_menu_group_printer_number, "field 'printerCounterTextView'", TextView.class);
    target.versionNameTextView = Utils.findRequiredViewAsType(source, R.id.xp_home_user_center_version_name, "field 'versionNameTextView'", TextView.class);
    target.mPrintedPhotoNumberTv = Utils.findRequiredViewAsType(source, R.id.xp_home_album_menu_group_photo_number, "field 'mPrintedPhotoNumberTv'", TextView.class);
    target.xp_home_user_center_phone_name = Utils.findRequiredViewAsType(source, R.id.xp_home_user_center_phone_name, "field 'xp_home_user_center_phone_name'", TextView.class);
    target.iv_version_circle = Utils.findRequiredViewAsType(source, R.id.iv_version_circle, "field 'iv_version_circle'", ImageView.class);
    target.xp_home_user_center_share_permission = Utils.findRequiredViewAsType(source, R.id.xp_home_user_center_share_permission, "field 'xp_home_user_center_share_permission'", RelativeLayout.class);
    target.xp_home_user_center_information = Utils.findRequiredViewAsType(source, R.id.xp_home_user_center_information, "field 'xp_home_user_center_information'", RelativeLayout.class);
    target.tv_unread = Utils.findRequiredViewAsType(source, R.id.tv_unread, "field 'tv_unread'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // Copied to a local first, so the fields below can still be reached after this.target is
    // cleared.
    UserCenterActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields are touched, so a repeated call reaches the check above and
    // throws.
    this.target = null;

    // This list must name the same fields the constructor sets, or a view stays referenced after
    // unbind.
    target.myLogout = null;
    target.myVersion = null;
    target.myHelp = null;
    target.myShopping = null;
    target.myPrintList = null;
    target.myPrintedPhoto = null;
    target.printerCounterTextView = null;
    target.versionNameTextView = null;
    target.mPrintedPhotoNumberTv = null;
    target.xp_home_user_center_phone_name = null;
    target.iv_version_circle = null;
    target.xp_home_user_center_share_permission = null;
    target.xp_home_user_center_information = null;
    target.tv_unread = null;
  }
}
