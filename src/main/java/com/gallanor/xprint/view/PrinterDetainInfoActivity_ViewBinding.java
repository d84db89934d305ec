/*
 * Connects PrinterDetainInfoActivity's annotated fields to the views of its layout.
 * ButterKnife.bind(this) in the activity reaches this class through its name. The two-argument
 * constructor looks up each id under a source view, casts the view to the field's type and assigns
 * it. unbind clears the same fields, and the target reference, again.
 */
package com.gallanor.xprint.view;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.gallanor.xprint.R;

public class PrinterDetainInfoActivity_ViewBinding implements Unbinder {
  /**
   * Held only between construction and unbind. unbind sets it to null, which marks the binding as
   * cleared.
   */
  private PrinterDetainInfoActivity target;

  @UiThread
  public PrinterDetainInfoActivity_ViewBinding(PrinterDetainInfoActivity target) {
    // Without an explicit source view, the lookup starts from the activity window's decor view, so
    // this works only after setContentView.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public PrinterDetainInfoActivity_ViewBinding(PrinterDetainInfoActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws when the id is missing or the view has another type, naming
    // the field in the message. A layout change therefore fails here, not later.
    target.mDeviceNameTv = Utils.findRequiredViewAsType(source, R.id.printer_detail_name, "field 'mDeviceNameTv'", TextView.class);
    target.mConnectStatusTv = Utils.findRequiredViewAsType(source, R.id.printer_detail_connection_status, "field 'mConnectStatusTv'", TextView.class);
    target.mBatteryLevelTv = Utils.findRequiredViewAsType(source, R.id.printer_detail_battery_level, "field 'mBatteryLevelTv'", TextView.class);
    target.mPrintablePhotoCountTv = Utils.findRequiredViewAsType(source, R.id.printer_detail_printable_photo_acount, "field 'mPrintablePhotoCountTv'", TextView.class);
    target.mFirmwareVerionTv = Utils.findRequiredViewAsType(source, R.id.printer_detail_firmware_version, "field 'mFirmwareVerionTv'", TextView.class);
    target.mDeviceManufactureTv = Utils.findRequiredViewAsType(source, R.id.printer_detail_productor, "field 'mDeviceManufactureTv'", TextView.class);
    target.mSerialNumberTv = Utils.findRequiredViewAsType(source, R.id.printer_detail_serial_number, "field 'mSerialNumberTv'", TextView.class);
    target.relative_close = Utils.findRequiredViewAsType(source, R.id.relative_close, "field 'relative_close'", RelativeLayout.class);
    target.iv_status = Utils.findRequiredViewAsType(source, R.id.iv_status, "field 'iv_status'", ImageView.class);
    target.iv_level = Utils.findRequiredViewAsType(source, R.id.iv_level, "field 'iv_level'", ImageView.class);
    // view_line is declared as a plain View, so it needs no cast.
    target.view_line = Utils.findRequiredView(source, R.id.view_line, "field 'view_line'");
  }

  @Override
  @CallSuper
  public void unbind() {
    PrinterDetainInfoActivity target = this.target;
    // A second call to unbind throws, because the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDeviceNameTv = null;
    target.mConnectStatusTv = null;
    target.mBatteryLevelTv = null;
    target.mPrintablePhotoCountTv = null;
    target.mFirmwareVerionTv = null;
    target.mDeviceManufactureTv = null;
    target.mSerialNumberTv = null;
    target.relative_close = null;
    target.iv_status = null;
    target.iv_level = null;
    target.view_line = null;
  }
}
