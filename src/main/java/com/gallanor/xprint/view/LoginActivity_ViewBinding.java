/*
 * Connects LoginActivity's annotated fields to views. The constructors look up each id in a source
 * view, by default the window's decor view, and assign it with a type check; unbind nulls the same
 * fields. The binder holds the activity until unbind clears it, so a second unbind throws
 * IllegalStateException. LoginActivity gets this through ButterKnife.bind in onCreate and calls
 * unbind in onDestroy.
 */
package com.gallanor.xprint.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gallanor.xprint.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target) {
    // Searches the whole window, so setContentView must already have run.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType fails when the id is absent or the view has another type; the string
    // names the field in that error.
    target.mSendVerifyNumberBtn = Utils.findRequiredViewAsType(source, R.id.login_send_verfity_number_btn, "field 'mSendVerifyNumberBtn'", TextView.class);
    target.mLoginNumberText = Utils.findRequiredViewAsType(source, R.id.login_phone_number, "field 'mLoginNumberText'", EditText.class);
    target.mVerifyNumberText = Utils.findRequiredViewAsType(source, R.id.login_verify_number, "field 'mVerifyNumberText'", EditText.class);
    target.mLoginBtn = Utils.findRequiredViewAsType(source, R.id.login_confirm_btn, "field 'mLoginBtn'", Button.class);
    target.tv_xieyi_right = Utils.findRequiredViewAsType(source, R.id.tv_xieyi_right, "field 'tv_xieyi_right'", TextView.class);
    target.checkbox = Utils.findRequiredViewAsType(source, R.id.checkbox, "field 'checkbox'", CheckBox.class);
    // These two are assigned as plain View, so only their presence is checked.
    target.view_login = Utils.findRequiredView(source, R.id.view_login, "field 'view_login'");
    target.view_code = Utils.findRequiredView(source, R.id.view_code, "field 'view_code'");
    target.relative_country = Utils.findRequiredViewAsType(source, R.id.relative_country, "field 'relative_country'", RelativeLayout.class);
    target.tv_country = Utils.findRequiredViewAsType(source, R.id.tv_country, "field 'tv_country'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginActivity target = this.target;
    // Guards against unbinding twice; target is cleared before the fields are nulled.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSendVerifyNumberBtn = null;
    target.mLoginNumberText = null;
    target.mVerifyNumberText = null;
    target.mLoginBtn = null;
    target.tv_xieyi_right = null;
    target.checkbox = null;
    target.view_login = null;
    target.view_code = null;
    target.relative_country = null;
    target.tv_country = null;
  }
}
