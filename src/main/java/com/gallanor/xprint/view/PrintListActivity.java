/*
 * Shows the list of bound printers held by PrinterRecord and walks the user through adding one in
 * a full-screen popup. The list adapter reads PrinterRecord on every count and row call, so the
 * list is refreshed by calling notifyDataSetChanged. That happens in onResume and in a broadcast
 * receiver that onCreate registers and onDestroy unregisters. The add popup keeps its progress in
 * the label of its next button: the first tap changes the help picture and the label, and the
 * second opens the system Bluetooth settings and closes the popup. Whether the device has an NFC
 * adapter decides which help images and bottom-bar height the popup uses.
 */
package com.gallanor.xprint.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.gallanor.xprint.R;
import com.gallanor.xprint.utils.LogUtil;
import com.gallanor.xprint.utils.PrinterRecord;
import com.gallanor.xprint.widget.NoDoubleClickListener;

public class PrintListActivity extends BaseView implements View.OnClickListener {

    /**
     * Holds no row data of its own; each count and row call reads PrinterRecord directly.
     */
    private PrinterAdator mAdaptor;
    @BindView(R.id.printer_list_listview)
    public ListView mListView;
    @BindView(R.id.printer_list_add_group)
    public TextView printer_list_add_group;
    private TextView mPairedPrinterText;
    private boolean mIsInSettingBTStatus = false;
    /**
     * Next button of the popup, whose label doubles as the step state read by addPrint; it stays
     * null until the popup has been shown once.
     */
    private TextView mPairedPrinterBtn;
    /**
     * Recreated on every call to showAddPrinterPopupWindow; onDestroy dismisses it if it is still
     * showing.
     */
    private PopupWindow mPairePrinterPopupWindow;
    @BindView(R.id.view)
    public View view;
    private ImageView iv_background;
    /**
     * Request code passed with the Bluetooth settings intent to startActivityForResult.
     */
    private final int JUMP_BLUETOOTH = 1994;
    private RelativeLayout relative_background;
    /**
     * Null on devices without NFC; the popup checks this to choose the NFC or non-NFC help images.
     */
    private NfcAdapter adapter;
    private RelativeLayout relative_bottom;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        LogUtil.LogD("onCreate PrinterListActivity");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer_list);
        // Must run after setContentView so the bound fields can be found in the inflated layout,
        // and before mListView is used just below.
        ButterKnife.bind(this);
        mAdaptor = new PrinterAdator();
        mListView.setAdapter(mAdaptor);
        NfcManager manager = (NfcManager) getSystemService(Context.NFC_SERVICE);
        // getDefaultAdapter returns null when the device has no NFC hardware, which is the case
        // the popup code tests for.
        adapter = manager.getDefaultAdapter();
        findViewById(R.id.tittle_bar_back_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        printer_list_add_group.setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_MyPrinterListVC_add") {
            @Override
            public void onNoDoubleClick(View v) {
                showAddPrinterPopupWindow();
            }
        });
        // mReceiverTag prevents a second registration and tells onDestroy whether there is a
        // receiver to unregister.
        if(!mReceiverTag){
            mReceiverTag = true;
            // Both actions get the same handling, since the receiver only refreshes the list.
            IntentFilter filter = new IntentFilter("jason.broadcast.action_printlist");
            filter.addAction("action.activity");
            registerReceiver(broadcastReceiver, filter);
        }

    }


    // show the popup in which will list the tip for adding  
    private void showAddPrinterPopupWindow() {
        // Built fresh on each show, so label changes made in an earlier popup are lost and the
        // steps start again from the layout's initial text.
        mPairePrinterPopupWindow =
                new PopupWindow(WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT);
        View contentView = getLayoutInflater().inflate(R.layout.popup_start_add_printer,
                null,
                false);
        // These fields are overwritten on each show, so addPrint always acts on the views of the
        // latest popup.
        mPairedPrinterBtn = (TextView) contentView.findViewById(R.id.popup_add_printer_next);
        mPairedPrinterBtn.setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_HTUserCenter_nextStep"){
            @Override
            public void onNoDoubleClick(View v) {
                addPrint();
            }
        });
        // The bottom bar and the next button both call addPrint, so either one advances the same
        // step.
        relative_bottom = (RelativeLayout) contentView.findViewById(R.id.relative_bottom);
        relative_bottom.setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_HTUserCenter_jumpSet") {
            @Override
            public void onNoDoubleClick(View v) {
                addPrint();
            }
        });
        iv_background = (ImageView) contentView.findViewById(R.id.iv_background);
        relative_background = (RelativeLayout) contentView.findViewById(R.id.relative_background);
        // Without NFC the bottom bar takes the title-height dimension, and with NFC it takes the
        // button-height dimension; both stretch to full width.
        if (adapter == null) {
            relative_background.setBackgroundResource(R.mipmap.xp_home_help_03_nonfc);
            ViewGroup.LayoutParams layoutParams = relative_bottom.getLayoutParams();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.alert_dialog_tittle_height);
            relative_bottom.setLayoutParams(layoutParams);
        } else {
            relative_background.setBackgroundResource(R.mipmap.xp_home_help_03_nfc);
            ViewGroup.LayoutParams layoutParams = relative_bottom.getLayoutParams();
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.alert_dialog_button_height);
            relative_bottom.setLayoutParams(layoutParams);
        }


        mPairePrinterPopupWindow.setContentView(contentView);


        // The top area, the lower area and the close text only dismiss the popup and change no
        // other state.
        View relative_top = contentView.findViewById(R.id.relative_top);
        relative_top.setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_HTUserCenter_addClose"){
            @Override
            public void onNoDoubleClick(View v) {
                mPairePrinterPopupWindow.dismiss();
            }
        });
        View relative_buttom = contentView.findViewById(R.id.relative_buttom);
        relative_buttom.setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_HTUserCenter_addClose") {
            @Override
            public void onNoDoubleClick(View v) {
                mPairePrinterPopupWindow.dismiss();
            }
        });
        contentView.findViewById(R.id.tv_close).setOnClickListener(new NoDoubleClickListener(this,"TAP_EVENT_HTUserCenter_addClose") {
            @Override
            public void onNoDoubleClick(View v) {
                mPairePrinterPopupWindow.dismiss();
            }
        });
       

        // Anchored to the decor view so the full-screen popup covers the whole activity window.
        mPairePrinterPopupWindow.showAtLocation(getWindow().
                        getDecorView(),
                Gravity.CENTER_VERTICAL,
                0,
                0);
    }





    /**
     * Two-step handler keyed on the next button's label. If the label equals home_next, the help
     * image switches to the 04 picture for NFC or non-NFC and the label becomes home_comming_set.
     * On the next tap the label matches home_comming_set, so Bluetooth settings open and the popup
     * closes. A label matching neither string does nothing. Requires that
     * showAddPrinterPopupWindow has already run, since it reads the popup's views.
     */
    private void addPrint() {
        if (mPairedPrinterBtn.getText().equals(getString(R.string.home_next))) {
            if (adapter == null) {
                iv_background.setBackgroundResource(R.mipmap.xp_home_help_04_nonfc);
            } else {
                iv_background.setBackgroundResource(R.mipmap.xp_home_help_04_nfc);
            }
            mPairedPrinterBtn.setText(R.string.home_comming_set);
        } else if (mPairedPrinterBtn.getText().equals(getString(R.string.home_comming_set))) {
            Intent intent = new Intent
                    (android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            startActivityForResult(intent, JUMP_BLUETOOTH);
            // Dismissed after launching so the popup is gone when the user comes back from
            // settings.
            mPairePrinterPopupWindow.dismiss();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        LogUtil.LogD("onResume begin PrinterListActivity");
        // Coming back from Bluetooth settings or from the detail screen lands here, so the rows
        // are redrawn from the current PrinterRecord state.
        mAdaptor.notifyDataSetChanged();
        // With zero bound printers both the list and the separate view bound to R.id.view are
        // hidden; otherwise both are shown.
        if(PrinterRecord.getBoundPrinterRecords().size() == 0) {
            view.setVisibility(View.GONE);
            mListView.setVisibility(View.GONE);
        }else {
            view.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.VISIBLE);
        }
        LogUtil.LogD("onResume finish PrinterListActivity");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.relative_top:
                mPairePrinterPopupWindow.dismiss();
                break;
            case R.id.relative_buttom:
                mPairePrinterPopupWindow.dismiss();
                break;
            case R.id.tv_close:
                mPairePrinterPopupWindow.dismiss();
                break;
            case R.id.relative_bottom:
                if (mPairedPrinterBtn.getText().equals(getString(R.string.home_next))) {
                    if (adapter == null) {
                        iv_background.setBackgroundResource(R.mipmap.xp_home_help_04_nonfc);
                    } else {
                        iv_background.setBackgroundResource(R.mipmap.xp_home_help_04_nfc);
                    }

                    mPairedPrinterBtn.setText(R.string.home_comming_set);
                } else if (mPairedPrinterBtn.getText().equals(getString(R.string.home_comming_set))) {
                    Intent intent = new Intent
                            (Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivityForResult(intent, JUMP_BLUETOOTH);
                    mPairePrinterPopupWindow.dismiss();
                }
                break;
            case R.id.popup_add_printer_next:
                if (mPairedPrinterBtn.getText().equals(getString(R.string.home_next))) {
                    if (adapter == null) {
                        iv_background.setBackgroundResource(R.mipmap.xp_home_help_04_nonfc);
                    } else {
                        iv_background.setBackgroundResource(R.mipmap.xp_home_help_04_nfc);
                    }

                    mPairedPrinterBtn.setText(R.string.home_comming_set);
                } else if (mPairedPrinterBtn.getText().equals(getString(R.string.home_comming_set))) {
                    Intent intent = new Intent
                            (Settings.ACTION_BLUETOOTH_SETTINGS);
                    startActivityForResult(intent, JUMP_BLUETOOTH);
                    mPairePrinterPopupWindow.dismiss();
                }

                break;
            default:
                break;

        }

    }

    /**
     * Caches a row's child views on the row itself through setTag, so recycled rows skip the
     * findViewById lookups.
     */
    class ViewHolder {
        ImageView imgView;
        TextView printerNameText;
        TextView usageStatusText;
        View view;
    }

    /**
     * Adapter without its own data: the count and every row come from
     * PrinterRecord.getBoundPrinterRecords() at the moment of each call, so new records appear
     * once notifyDataSetChanged runs.
     */
    class PrinterAdator extends BaseAdapter {
        public PrinterAdator() {
        }

        @Override
        public int getCount() {
            return PrinterRecord.getBoundPrinterRecords().size();
        }

        @Override
        public Object getItem(int i) {
            // No item object is handed out; rows are looked up by position instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            // The position itself serves as the row id.
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            final ViewHolder holder;
            // A null convertView means a new row, so it is inflated and given a holder; otherwise
            // the holder stored in its tag is reused.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.item_printer, null);
                holder = new ViewHolder();
                holder.imgView = (ImageView) view.findViewById(R.id.item_printer_connect_status_img);
                holder.printerNameText = (TextView) view.findViewById(R.id.item_printer_name);
                holder.usageStatusText = (TextView) view.findViewById(R.id.item_printer_usage_status);
                holder.view = view.findViewById(R.id.view);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            final String printerDeviceName = PrinterRecord.getBoundPrinterRecords().get(i).deviceName;
            holder.printerNameText.setText(printerDeviceName);
            // A row shows the connected text and icon only when a current device name exists and
            // exactly equals this row's name; with no connected device every row takes the second
            // branch.
            if (PrinterRecord.getCurrentConnectedDeviceName() != null &&
                    PrinterRecord.getCurrentConnectedDeviceName().equals(printerDeviceName)) {
                holder.usageStatusText.setText("\u5df2\u8fde\u63a5");
                holder.imgView.setImageDrawable(getResources().getDrawable(R.mipmap.xp_user_center_printer_on));
            } else {
                holder.usageStatusText.setText("\u672a\u8fde\u63a5");
                holder.imgView.setImageDrawable(getResources().getDrawable(R.mipmap.xp_user_center_printer_off));
            }

            // A new listener is set on each bind and replaces the one from the row's previous
            // position, so the captured name and position i always match what the row shows.
            view.setOnClickListener(new NoDoubleClickListener(PrintListActivity.this,"TAP_EVENT_HTUserCenterVC_printerDetail") {
                @Override
                public void onNoDoubleClick(View v) {
                    // The detail screen receives the device name and the list position as extras.
                    Intent intent = new Intent(PrintListActivity.this, PrinterDetainInfoActivity.class);
                    intent.putExtra("device_name", printerDeviceName);
                    intent.putExtra("print_position", i);
                    startActivity(intent);
                }
            });
            return view;
        }
    }

    /**
     * A broadcast with either registered action only redraws the list; the intent's contents are
     * not read.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            mAdaptor.notifyDataSetChanged();
        }
    };
    private boolean mReceiverTag = false;    //广播接受者标识


    @Override
    protected void onDestroy() {
        if (mPairePrinterPopupWindow != null && mPairePrinterPopupWindow.isShowing()) {
            mPairePrinterPopupWindow.dismiss();
        }
        super.onDestroy();
        if(mReceiverTag){
            mReceiverTag = false;
            unregisterReceiver(broadcastReceiver);
        }
    }
}
