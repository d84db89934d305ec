/*
 * Shows the stored details of one bound printer, chosen by the device name passed in the intent,
 * and lets the user drop that printer when it is not the one currently connected. onCreate binds
 * the views, reads the name and position extras, and wires the back button and the ignore handler.
 * It then calls init, which fills every field once from the first bound record whose deviceName
 * matches. Each connection-dependent field compares the name with PrinterRecord's current
 * connected name on its own. The ignore handler finds the record again, passes its name to the
 * application object, removes it and closes the screen.
 */
package com.gallanor.xprint.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gallanor.xprint.R;
import com.gallanor.xprint.utils.PrinterRecord;
import com.gallanor.xprint.widget.BatteryLevelUtil;
import com.gallanor.xprint.widget.NoDoubleClickListener;

public class PrinterDetainInfoActivity extends BaseView {
    /**
     * Key of the device-name extra. When it is missing or empty, init returns at once and the
     * views keep their layout defaults.
     */
    public static final String EXTRA_DEVICE__NAME = "device_name";
    /**
     * Key of the list-position extra. onCreate reads it, but the ignore handler overwrites the
     * value before using it.
     */
    public static final String PRINTLISTITEM = "print_position";
    @BindView(R.id.printer_detail_name)
    public TextView mDeviceNameTv;
    @BindView(R.id.printer_detail_connection_status)
    public TextView mConnectStatusTv;
    @BindView(R.id.printer_detail_battery_level)
    public TextView mBatteryLevelTv;
    @BindView(R.id.printer_detail_printable_photo_acount)
    public TextView mPrintablePhotoCountTv;
    @BindView(R.id.printer_detail_firmware_version)
    public TextView mFirmwareVerionTv;
    @BindView(R.id.printer_detail_productor)
    public TextView mDeviceManufactureTv;
    @BindView(R.id.printer_detail_serial_number)
    public TextView mSerialNumberTv;
    @BindView(R.id.relative_close)
    public RelativeLayout relative_close;
    @BindView(R.id.iv_status)
    public ImageView iv_status;
    @BindView(R.id.iv_level)
    public ImageView iv_level;
    @BindView(R.id.view_line)
    public View view_line;

    /**
     * Identifies the printer in both init and the ignore handler.
     */
    private String mDeviceName;
    /**
     * Cast from getApplication in onCreate. The ignore handler gives it the name of the removed
     * device.
     */
    private CinnamonApplication cinnamonApplication;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_detail);
        // Must run after setContentView so the annotated fields find their views. init and the
        // listeners below dereference those fields.
        ButterKnife.bind(this);
        cinnamonApplication = (CinnamonApplication) getApplication();
        mDeviceName = getIntent().getStringExtra(EXTRA_DEVICE__NAME);
        // Defaults to -1 when the caller passes no position; the ignore handler looks it up again.
        printPosition = getIntent().getIntExtra(PRINTLISTITEM, -1);
        findViewById(R.id.tittle_bar_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        init();

        // This row can only be tapped while it is visible, and init shows it only for a printer
        // that is not the connected one.
        relative_close.setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_MyPrinterDetailVC_ignore") {
            @Override
            public void onNoDoubleClick(View v) {
                // Size of the bound list, with a null list counted as 0. Size 0 forces the index
                // below to -1, so the tap does nothing.
                int size = 0;
                if(PrinterRecord.getBoundPrinterRecords() == null){
                    size = 0;
                }else{
                    size = PrinterRecord.getBoundPrinterRecords().size();
                }
                // The list may have changed since the caller took the index (a printer connected
                // since reorders it), so the index of the record shown is taken again.
                PrinterRecord.Record shown = new PrinterRecord.Record();
                shown.deviceName = mDeviceName;
                // indexOf finds the entry through Record's equals, using a probe that has only
                // deviceName set. The result is -1 when no entry matches.
                printPosition = size > 0 ? PrinterRecord.getBoundPrinterRecords().indexOf(shown) : -1;
                // When the record is no longer in the list, the handler does nothing: there is no
                // toast and the screen stays open.
                if (printPosition >= 0 && printPosition < size) {
                    // The name is read from the list entry before removePrinterRecord is called
                    // with that same entry.
                    cinnamonApplication.setRemoveDeviceName(PrinterRecord.getBoundPrinterRecords().get(printPosition).deviceName);
                    PrinterRecord.removePrinterRecord(PrinterRecord.getBoundPrinterRecords()
                            .get(printPosition), PrinterDetainInfoActivity.this);
                    showToast("此设备已被忽略", 2);

                    finish();
                }
            }
        });
    }

    /**
     * Fills the detail fields from the bound records. The break at the end means only the first
     * record whose deviceName equals mDeviceName is used; if none matches, only the name is shown.
     */
    private void init() {
        if (TextUtils.isEmpty(mDeviceName)) {
            return;
        }
        mDeviceNameTv.setText(mDeviceName);
        for (PrinterRecord.Record record : PrinterRecord.getBoundPrinterRecords()) {
            if (!mDeviceName.equals(record.deviceName)){
                continue;
            }
            // The connected check is repeated for each field. Only the connected printer gets
            // battery text, a level icon and a printable count; the others get the same status
            // string in those text fields instead.
            mConnectStatusTv.setText(  mDeviceName.equals(PrinterRecord.getCurrentConnectedDeviceName())?"已连接":"未连接");
            iv_status.setImageResource(mDeviceName.equals(PrinterRecord.getCurrentConnectedDeviceName())?R.mipmap.xp_user_center_printer_on:R.mipmap.xp_user_center_printer_off);
            if(mDeviceName.equals(PrinterRecord.getCurrentConnectedDeviceName())){
                mBatteryLevelTv.setText(BatteryLevelUtil.getbatterylevel(record.batteryLevel) + "%");
            }else{
                mBatteryLevelTv.setText("未连接");
            }
            // The ignore row and its divider are hidden for the connected printer, so a connected
            // printer cannot be removed from this screen.
            relative_close.setVisibility(mDeviceName.equals(PrinterRecord.getCurrentConnectedDeviceName()) ? View.GONE : View.VISIBLE);
            view_line.setVisibility(mDeviceName.equals(PrinterRecord.getCurrentConnectedDeviceName()) ? View.GONE : View.VISIBLE);
            if(mDeviceName.equals(PrinterRecord.getCurrentConnectedDeviceName())){
                getBattery(iv_level,record.batteryLevel);
            }
            if(mDeviceName.equals(PrinterRecord.getCurrentConnectedDeviceName())){
                // Printable count is the BatteryLevelUtil value divided by 5 with integer
                // division, so a value of 57 shows 11 and 4 shows 0.
                mPrintablePhotoCountTv.setText(BatteryLevelUtil.getbatterylevel(record.batteryLevel)/5 + "张");
            }else{
                mPrintablePhotoCountTv.setText("未连接");
            }
            // The firmware version is shown as stored, with a "V" prefix.
            mFirmwareVerionTv.setText("V" + record.firmwareVersion);
            // Serial number display: serialString when it is non-empty; otherwise serialNumber
            // when it is positive; otherwise "0".
            if (!TextUtils.isEmpty(record.serialString)){
                if (record.serialString.toString().length() > 0){
                    mSerialNumberTv.setText(record.serialString);
                }else {
                    if (record.serialNumber > 0){
                        mSerialNumberTv.setText(""+record.serialNumber);
                    }else {
                        mSerialNumberTv.setText("0");
                    }
                }
            }else {
                if (record.serialNumber > 0){
                    mSerialNumberTv.setText(""+record.serialNumber);
                }else {
                    mSerialNumberTv.setText("0");
                }
            }

            // The manufacturer field shows sku when it is non-empty and "DMP100" otherwise.
            if (!TextUtils.isEmpty(record.sku)){
                if (record.sku.toString().length() > 0){
                    mDeviceManufactureTv.setText(record.sku);
                }else {
                    mDeviceManufactureTv.setText("DMP100");
                }
            }else {
                mDeviceManufactureTv.setText("DMP100");
            }
            break;
        }

    }

    /**
     * Starts as the intent extra and is replaced by a fresh lookup in the ignore handler.
     */
    private int printPosition;

    // Maps the raw battery reading to one of ten battery icons.
    private void getBattery(ImageView imageView, int batteryLevel) {
        // Readings above 709 fall into bands 10 wide. For example, 735 passes the > 729 && <= 739
        // test and gets icon 04. A reading of 709 or below gets icon 01, and anything from 790 up
        // gets icon 10. The icon is set as the view's background, not its image.
        if (batteryLevel > 709) {
            if (batteryLevel > 709 && batteryLevel <= 719) {
                imageView.setBackgroundResource(R.mipmap.px_usercenter_icon_power_02);
            } else if (batteryLevel > 719 && batteryLevel <= 729) {
                imageView.setBackgroundResource(R.mipmap.px_usercenter_icon_power_03);
            } else if (batteryLevel > 729 && batteryLevel <= 739) {
                imageView.setBackgroundResource(R.mipmap.px_usercenter_icon_power_04);
            } else if (batteryLevel > 739 && batteryLevel <= 749) {
                imageView.setBackgroundResource(R.mipmap.px_usercenter_icon_power_05);
            } else if (batteryLevel > 749 && batteryLevel <= 759) {
                imageView.setBackgroundResource(R.mipmap.px_usercenter_icon_power_06);
            } else if (batteryLevel > 759 && batteryLevel <= 769) {
                imageView.setBackgroundResource(R.mipmap.px_usercenter_icon_power_07);
            } else if (batteryLevel > 769 && batteryLevel <= 779) {
                imageView.setBackgroundResource(R.mipmap.px_usercenter_icon_power_08);
            } else if (batteryLevel > 779 && batteryLevel <= 789) {
                imageView.setBackgroundResource(R.mipmap.px_usercenter_icon_power_09);
            } else if (batteryLevel > 789) {
                imageView.setBackgroundResource(R.mipmap.px_usercenter_icon_power_10);
            }
        } else {
            imageView.setBackgroundResource(R.mipmap.px_usercenter_icon_power_01);
        }
    }
}
